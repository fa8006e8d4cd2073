/*
 * Runs a Modbus TCP client on its own worker thread, which the constructor starts, against one
 * address and port, working through a shared list of read and write commands. Callers queue writes
 * with SetValueReg and read the local register copy with GetValueReg, which also marks a register
 * as watched; when the list runs dry, the worker turns the watched registers into block read
 * commands. Each command is sent as a framed request, the reply is matched by slave address and
 * transaction id, and the values land in the controller's REG_DATA array. Outcomes are posted as
 * integer codes to KolejkaZdarzen. Nothing connects until Conect or Reconect sets SystemStatus,
 * and AddSterownik must register a controller before its index is used.
 */
package com.mivivio.mivivio_mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements Runnable so the constructor can hand this object to a new Thread; run is the only
 * code that talks to the socket, while the public methods only change flags, the command list and
 * the register copies.
 */
class Mivivio_ModbusTCPSystem implements Runnable{

    //Interfejs odbiorcy zdarzeń systemu Modbus TCP
    public interface ListenerModbusTCPSystem extends EventListener {
        public abstract void Polaczony(int status);
        public abstract void AktualizacjaRejestrow(int status);
        public abstract void BladTimeout(int status);
        public abstract void BladKomunikacji(int status);
        public abstract void BladOdczytu(int status);
        public abstract void BladZapisu(int status);
        public abstract void Rozlaczony(int status);
    }

    /**
     * Codes put on KolejkaZdarzen: EVENT_CONNECTING at the start of each connect attempt,
     * EVENT_CONNECT once the socket is up, EVENT_ERR_TIMEOUT when no reply arrives in time,
     * EVENT_ERR_MDB when a reply arrives but fails its checks, and EVENT_ERR_READ or
     * EVENT_ERR_WRITE after every retry of a command has failed. These are instance fields, so
     * they are read through an object.
     */
    public final int EVENT_READ_ALL = 0;//odczyt rejestrów zakończony powodzeniem
    public final int EVENT_CONNECT = 1;
    /**
     * Posted by ClientClose only when an exit was requested, whereas EVENT_DISCONNECTED is posted
     * at once by Disconect(2).
     */
    public final int EVENT_DISCONNECT = 2;
    public final int EVENT_ERR_TIMEOUT = 3;
    public final int EVENT_ERR_MDB = 4;
    public final int EVENT_ERR_WRITE = 5;
    public final int EVENT_ERR_READ = 6;
    /**
     * Posted when run gives up after more than 50 closes in a row without a successful connect.
     */
    public final int EVENT_CONNECT_FAILED = 7;
    public final int EVENT_CONNECTING = 8;
    public final int EVENT_DISCONNECTED = 9;
    /**
     * Format liczb sterownika przekazywany do AddSterownik (U2 lub znak-moduł)
     */
    public static int FORMAT_U2 = 0;
    /**
     * AddSterownik compares its format argument only with FORMAT_MZ, so any other value selects
     * the U2 (two's complement) format.
     */
    public static int FORMAT_MZ = 1;
    /**
     * Maksymalna liczba sterowników
     */
    public static final int MAX_STER = 1;
    /**
     * Bazowy adres pierwszego rejestru w sterowniku
     * niezbędny do prawidłowej analizy odbieranego bufora
     */
    public int MDB_ADR_BAZOWY = Mivivio_Sterownik.ADR_BAZOWY;
    /**
     * Maksymalna liczba rejestrów w jednym bloku odczytu
     */
    private static int MBD_SIZE_OPTYMAL = 28;
    /**
     * Maksymalna przerwa (liczba nieodczytywanych rejestrów) w jednym bloku odczytu
     */
    private static int MBD_BREAK_OPTYMAL = 5;
    /**
     * Maksymalna liczba powtórzeń przy wystąpieniu błędów
     */
    private static int MBD_ERROR = 3;
    /**
     * Czas oczekiwania przed ponowieniem rozkazu po błędzie
     */
    private int ERROR_TIME_OUT = 500;
    /**
     * Maksymalny czas oczekiwania na odpowiedź
     */
    private int MDB_TIME_OUT = 5000;
    /**
     * Czas przygotowania do wysłania następnego rozkazu
     */
    private int MDB_TIME_NEXT_COMMAND = 200;
    /**
     * Czas przerwy po wysłaniu rozkazów z listy
     */
    private int MDB_TIME_BREAK = 200;
    /**
     * Liczba prób połączenia - po przekroczeniu system się rozłącza
     */
    private int MDB_STATR_CONECT = 5;
    /**
     * Reset to 0 by each successful connect in ClientOpen.
     */
    private int disconnect_retries = 0;
    /**
     * Set to 1 by Disconect with mode 1 or 2; the worker then returns after its next close, and
     * ClientClose posts EVENT_DISCONNECT. No code in this class sets it back to 0.
     */
    private int want_exit = 0;

    /**
     * Adres do jakiego podepniemy socket
     */
    private String Adres = "";
    /**
     * The standard Modbus TCP port; the constructor sets the same value again.
     */
    private int Port = 502;
    /**
     * True from a successful ClientOpen until ClientClose; the worker opens a socket only while
     * this is false.
     */
    private boolean PolaczenieTCP = false;
    /**
     * Cleared in the constructor, so the worker idles until Conect or a Reconect sets it;
     * Disconect clears it so that no new connection is opened.
     */
    private boolean SystemStatus = true;
    /**
     * True until the first successful connect. The attempt limit in ClientOpen applies only while
     * it is true, so once a link has worked, lost links are limited only by the close counter in
     * run.
     */
    private boolean NowePolaczenie = true;
    /**
     * Pending commands, run in order from the front; caller threads add to it and the worker takes
     * from it, each through methods synchronized on this object.
     */
    private LinkedList<Mivivio_MDBRozkaz> ListaRozkazow;
    /**
     * Starts at -1, rises with each add and falls with each successful removal;
     * AktualizacjaRejestrow lifts it to 0 when it is negative.
     */
    private int LicznikRozkazow = -1;
    /**
     * Counts every call to ClientOpen and is not reset in this class, so the attempt limit tested
     * against it covers the whole life of the object.
     */
    private int LicznikPolaczen = 0;
    /**
     * These two counters hold the frames written and the replies accepted; they are used only in
     * the log line printed at each refresh of the command list.
     */
    private int LicznikWyslane = 0;
    private int LicznikOdebrane = 0;
    /**
     * The command being executed. MDBreadODP and JavaToSterownik take the controller index from
     * it, so they may run only after run has set it.
     */
    private Mivivio_MDBRozkaz rMDB = null;
    /**
     * Close request raised by callers and by failed exchanges; run checks it before each command
     * and after each pass, and ClientClose clears it.
     */
    private boolean ZamknijPolaczenieTCP = false;
    /**
     * Set true before each wait for a reply, and cleared by the watcher thread in MDBreadODP once
     * reply bytes are available.
     */
    private boolean TimeOutMDB = true;
    /**
     * Raised once per command, not per retry, so every attempt of one command carries the same id.
     * After 65000 the next command gets 0 again, because 65000 + 1 = 65001 > 65000.
     */
    private int TransID = 0;
    /**
     * Sized by MAX_STER, so it holds one controller.
     */
    private Mivivio_Sterownik STEROWNIKI[] = new Mivivio_Sterownik[MAX_STER];
    private int IloscSterownikow = 0;
    private Socket Client;
    private InputStream m_InputStream;
    private OutputStream m_OutputStream;
    /**
     * An unbounded LinkedBlockingQueue, so add does not block the worker; a consumer takes the
     * codes in the order they were posted.
     */
    public BlockingQueue<Integer> KolejkaZdarzen = null;

    /**
     * Sets the defaults and starts the worker at once. SystemStatus is cleared before the thread
     * starts, so the worker wakes every 250 ms and does nothing until Conect is called.
     */
    public Mivivio_ModbusTCPSystem() {
        try {
            log("Init...");
            Adres = "localhost";
            Port = 502;
            SystemStatus = false;
            ZamknijPolaczenieTCP = false;
            PolaczenieTCP = false;
            ListaRozkazow = new LinkedList<Mivivio_MDBRozkaz>();
            ListaRozkazow.clear();

            KolejkaZdarzen = new LinkedBlockingQueue<Integer>();

            new Thread(this).start();

            log("Init...OK");
        } catch (Exception e) {
            log("ERROR Init.");
        }
    }

    public String GetAdresIP() {
        return (Adres);
    }

    /**
     * Queued commands are dropped, but the open socket stays until the next close, after which
     * ClientOpen connects to the new address.
     */
    public synchronized boolean SetAdresIP(String _adres) {
        Adres = _adres;
        ListaRozkazow.clear();
        log("SetAdresIP: " + _adres);
        return true;
    }

    public int GetPort() {
        return (Port);
    }

    /**
     * Works like SetAdresIP, but for the port.
     */
    public synchronized boolean SetPort(int _port) {
        Port = _port;
        ListaRozkazow.clear();
        log("SetPort: " + _port);
        return true;
    }

    public int GetTimeOut() {
        return (MDB_TIME_OUT);
    }

    /**
     * Milliseconds that MDBreadODP waits for the first bytes of a reply; reads after that are
     * still bounded by the 5000 ms socket timeout set in ClientOpen.
     */
    public boolean SetTimeOut(int _timeout) {
        MDB_TIME_OUT = _timeout;
        log("SetTimeOut: " + MDB_TIME_OUT);
        return true;
    }

    /**
     * Mode 1 or 2 makes the worker close and then end, and mode 2 also posts EVENT_DISCONNECTED at
     * once. Any other mode closes the link and clears SystemStatus, leaving the worker idle so
     * that Conect can reopen the link later.
     */
    public boolean Disconect(int tryb) {
        if ((tryb == 1) || (tryb == 2)) {
            want_exit = 1;
        }
        if (tryb == 2) KolejkaZdarzen.add(EVENT_DISCONNECTED);
        log("SYSTEM DISCONECT");
        SystemStatus = false;
        ZamknijPolaczenieTCP = true;
        return true;
    }

    /**
     * Only sets the flag, and the worker's next pass calls ClientOpen. Once run has returned,
     * after an exit request or the close limit, nothing acts on this flag.
     */
    public boolean Conect() {
        log("SYSTEM CONECT");
        SystemStatus = true;
        return true;
    }

    public boolean GetSystemStatus() {
        return (SystemStatus);
    }

    /**
     * Forces a close; since SystemStatus stays true, a later pass of the worker opens a new
     * socket. Each such close adds to disconnect_retries.
     */
    public boolean Reconect() {
        log("Reconect...");
        ZamknijPolaczenieTCP = true;
        SystemStatus = true;
        return true;
    }

    /**
     * Works like Reconect(), but first switches the address and drops the queued commands.
     */
    public synchronized boolean Reconect(String _adres) {
        log("Reconect...");
        Adres = _adres;
        ListaRozkazow.clear();
        ZamknijPolaczenieTCP = true;
        SystemStatus = true;
        return true;
    }

    /**
     * Works like Reconect(), but first switches the address and port and drops the queued
     * commands.
     */
    public synchronized boolean Reconect(String _adres, int _port) {
        log("Reconect...");
        Port = _port;
        Adres = _adres;
        ListaRozkazow.clear();
        ZamknijPolaczenieTCP = true;
        SystemStatus = true;
        return true;
    }

    /**
     * Stores the controller at the next free index and returns that index, which is the _numer the
     * other methods take. With MAX_STER = 1, a second call finds IloscSterownikow = 1, passes the
     * > MAX_STER test without logging, throws on STEROWNIKI[1], and returns -1 with the count
     * unchanged.
     */
    public int AddSterownik(String _nazwa, int _slave, int _max_adr, int _format) {
        try {
            if (IloscSterownikow > MAX_STER) log("ERROR AddSterownik - Maksymalna liczba sterownik\u00f3w =" + MAX_STER);
            boolean _format_MZ = false;
            if (_format == FORMAT_MZ) _format_MZ = true;
            STEROWNIKI[IloscSterownikow] = new Mivivio_Sterownik(_nazwa, _slave, _max_adr, _format_MZ);
            log("AddSterownik: " + _nazwa + " , Slave:" + STEROWNIKI[IloscSterownikow].Slave);
            return (IloscSterownikow++);
        } catch (Exception ex) {
            log("ERROR AddSterownik - " + IloscSterownikow);
            return -1;
        }
    }

    /**
     * No range check here: an index without a controller throws, while GetAdresSlave catches the
     * error and returns -1.
     */
    public String GetNazwaSterownika(int _numer) {
        return (STEROWNIKI[_numer].Nazwa);
    }

    public boolean SetNazwaSterownika(int _numer, String _nazwa) {
        STEROWNIKI[_numer].Nazwa = _nazwa;
        return true;
    }

    public int GetAdresSlave(int _numer) {
        try {
            return STEROWNIKI[_numer].Slave;
        } catch (Exception ex) {
            log("ERROR GetAdresSlave");
            return -1;
        }
    }

    /**
     * The cast to byte followed by the mask keeps the address in 0..255, so 300 becomes 44 and -1
     * becomes 255.
     */
    public boolean SetAdresSlave(int _numer, int _adres) {
        try {
            STEROWNIKI[_numer].Slave = unsignedByteToInt((byte) _adres);
        } catch (Exception ex) {
            log("ERROR SetAdresSlave");
            return false;
        }
        return true;
    }

    /**
     * Queues a block write and then updates the local copy at once, so GetValueReg returns the new
     * values before the device has answered. The command is queued before the copy is indexed, so
     * an out-of-range address leaves the write in the list while this method returns false.
     */
    public boolean SetValueReg(int _numer, int _adres, int[] _wartosci) {
        try {
            AddRozkaz(new Mivivio_MDBRozkaz(Mivivio_MDBRozkaz.WRITE_REG_MULTI, _numer, _adres, _wartosci));
            int i;
            for (i = 0; i < _wartosci.length; i++) {
                // The index into REG_DATA is the register address less MDB_ADR_BAZOWY. The raw
                // value is stored here; conversion to the controller's number format happens only
                // when the frame is built.
                STEROWNIKI[_numer].REG_DATA[(_adres - MDB_ADR_BAZOWY) + i] = (short) _wartosci[i];
            }
        } catch (Exception ex) {
            log("ERROR SetValueReg MULTI");
            return false;
        }
        return true;
    }

    /**
     * Single-register form of the method above, with the same order: the command is queued first,
     * then the local copy is updated.
     */
    public boolean SetValueReg(int _numer, int _adres, int _wartosc) {
        try {
            AddRozkaz(new Mivivio_MDBRozkaz(Mivivio_MDBRozkaz.WRITE_REG, _numer, _adres, _wartosc));
            STEROWNIKI[_numer].REG_DATA[(_adres - MDB_ADR_BAZOWY)] = (short) _wartosc;
        } catch (Exception ex) {
            log("ERROR SetValueReg");
            return false;
        }
        return true;
    }

    /**
     * Returns the stored 16-bit value sign-extended, so 0xFFFF reads as -1. It also marks the
     * register as watched, so the next refresh of the command list reads it from the device. The
     * error value 65536 lies outside the short range, so it cannot be taken for a stored value.
     */
    public int GetValueReg(int _numer, int _adres) {
        try {
            short wartosc_s;
            wartosc_s = STEROWNIKI[_numer].REG_DATA[(_adres - MDB_ADR_BAZOWY)];
            STEROWNIKI[_numer].REG_DATA_STATUS[_adres - MDB_ADR_BAZOWY] = true;

            return wartosc_s;
        } catch (Exception ex) {
            log("ERROR GetValueReg");
            return 65536;
        }
    }

    public boolean GetStatusReadReg(int _numer, int _adres) {
        try {
            return (STEROWNIKI[_numer].REG_DATA_STATUS[_adres - MDB_ADR_BAZOWY]);
        } catch (Exception ex) {
            log("ERROR GetStatusReadReg");
            return false;
        }
    }

    /**
     * Passing false drops the register from later block reads; passing true adds it, as
     * GetValueReg does.
     */
    public boolean SetStatusReadReg(int _numer, int _adres, boolean _status) {
        try {
            STEROWNIKI[_numer].REG_DATA_STATUS[_adres - MDB_ADR_BAZOWY] = _status;
        } catch (Exception ex) {
            log("ERROR SetStatusReadReg");
            return false;
        }
        return true;
    }

    /**
     * Each pass waits 250 ms, opens the socket when the system is enabled and not connected, then
     * runs commands until a close is requested. Every failed exchange raises a close, so the pass
     * closes the socket, and while SystemStatus is true a later pass reconnects.
     */
    @Override
    public void run() {
        while (true) {
            try {Thread.sleep(250);} catch (Exception ex) {};
            try {
                if ((PolaczenieTCP == false) && (SystemStatus == true)) ClientOpen();
                if (PolaczenieTCP == true) {
                    try {
                        // Slave address of the previous command, used only to print a separator in
                        // the log when it changes.
                        int i = 0;
                        while (true) {
                            if (ZamknijPolaczenieTCP) { break; }
                            // Null means the list is empty.
                            rMDB = GetRozkaz();
                            if (rMDB != null) {
                                if (i != STEROWNIKI[rMDB.Sterownik].Slave) {
                                    log("********************* Komunikacja z SLAVE > " + STEROWNIKI[rMDB.Sterownik].Slave + " *********************");
                                }
                                i = STEROWNIKI[rMDB.Sterownik].Slave;
                                try {
                                    if (!Client.isConnected()) {
                                        ZamknijPolaczenieTCP = true;
                                        log("ERROR Client.isConnected");
                                        break;
                                    }
                                } catch (Exception ex) {
                                    log("ERROR TEST Client.isConnected");
                                }
                                // For a read, Data is the register count, and the offset Adres -
                                // MDB_ADR_BAZOWY tells MDBreadODP where in REG_DATA the block
                                // starts. MDBread has already retried, so a false result ends the
                                // connection.
                                if (rMDB.Rozkaz == Mivivio_MDBRozkaz.READ_REG) {
                                    MDB_TIME_NEXT_COMMAND = 200;
                                    if (MDBread(STEROWNIKI[rMDB.Sterownik].Slave, rMDB.Adres, rMDB.Data, rMDB.Adres - MDB_ADR_BAZOWY) == true) {
                                        KolejkaZdarzen.add(EVENT_READ_ALL);
                                    } else {
                                        ZamknijPolaczenieTCP = true;
                                        try {KolejkaZdarzen.add(EVENT_ERR_READ);} catch (Exception ex) {log("ERROR zdarzenie Event_ERR_READ");};
                                    }
                                }
                                // Data holds the single value; the device's echo is written back
                                // into REG_DATA at the same offset.
                                if (rMDB.Rozkaz == Mivivio_MDBRozkaz.WRITE_REG) {
                                    MDB_TIME_NEXT_COMMAND = 200;
                                    if (MDBwrite(STEROWNIKI[rMDB.Sterownik].Slave, rMDB.Adres, rMDB.Data, rMDB.Adres - MDB_ADR_BAZOWY) != true) {
                                        ZamknijPolaczenieTCP = true;
                                        try {KolejkaZdarzen.add(EVENT_ERR_WRITE);} catch (Exception ex) {log("ERROR zdarzenie Event_ERR_READ");};
                                    }
                                }
                                if (rMDB.Rozkaz == Mivivio_MDBRozkaz.WRITE_REG_MULTI) {
                                    // Block writes get a longer pause before the next command: 300
                                    // ms instead of 200 ms.
                                    MDB_TIME_NEXT_COMMAND = 300;
                                    if (MDBwriteMulti(STEROWNIKI[rMDB.Sterownik].Slave, rMDB.Adres, rMDB.DataTab, rMDB.Adres - MDB_ADR_BAZOWY) != true) {
                                        ZamknijPolaczenieTCP = true;
                                        try {KolejkaZdarzen.add(EVENT_ERR_WRITE);} catch (Exception ex) {log("ERROR zdarzenie Event_ERR_READ");};
                                    }
                                }
                                try {Thread.sleep(MDB_TIME_NEXT_COMMAND);} catch (Exception ex) {}
                            } else {
                                //jeśli nie ma rozkazu na liście, dodajemy rozkazy odczytu obserwowanych rejestrów
                                try {
                                    log("Aktualizacja listy rozkaz\u00f3w...");
                                    log("Ramki wys\u0142ane=" + LicznikWyslane + " odebrane=" + LicznikOdebrane);
                                    // Queues reads only for watched registers; with none watched,
                                    // the list stays empty and the worker checks it every
                                    // MDB_TIME_BREAK ms.
                                    AktualizacjaRejestrow();
                                } catch (Exception ex) {
                                    log("ERROR Aktualizacja listy rozkaz\u00f3w...");
                                }
                                try {Thread.sleep(MDB_TIME_BREAK);} catch (Exception ex) {}
                            }
                        }
                    } catch (Exception ex) {
                        log("ERROR analiza rMDB");
                    }
                }
            } catch (Exception ex) {
                // Failures outside the command loop, such as in ClientOpen, force a close on this
                // pass.
                ZamknijPolaczenieTCP = true;
            }
            if (ZamknijPolaczenieTCP) {
                ClientClose();
                // An exit request ends the thread right after the close, so the close limit below
                // is not counted for it.
                if (want_exit == 1) {
                    try {Thread.sleep(250);} catch (Exception ex) {};
                    return;
                }
                // Counts the closes since the last successful connect, including those requested
                // by Reconect. The 51st in a row that is not an exit ends the worker with
                // EVENT_CONNECT_FAILED.
                disconnect_retries++;
                if (disconnect_retries > 50) {
                    KolejkaZdarzen.add(EVENT_CONNECT_FAILED);
                    return;
                }
            }
        }
    }

    /**
     * Appends at the tail. It is synchronized on this, the same lock held by GetRozkaz, the
     * address and port setters and ClientClose.
     */
    public synchronized void AddRozkaz(Mivivio_MDBRozkaz _rozkaz) {  //synchronizacja dostępu do listy
        try {
            ListaRozkazow.addLast(_rozkaz);
            LicznikRozkazow++;
        } catch (Exception ex) {
            log("ERROR AddRozkaz " + ex);
        }
    }

    /**
     * Puts the command at the head, so the worker runs it next, ahead of queued reads.
     */
    public synchronized void AddPriorRozkaz(Mivivio_MDBRozkaz _rozkaz) {  //synchronizacja dostępu do listy
        try {
            ListaRozkazow.addFirst(_rozkaz);
            LicznikRozkazow++;
        } catch (Exception ex) {
            log("ERROR AddPriorRozkaz " + ex);
        }
    }

    /**
     * getFirst throws on an empty list and the exception is swallowed, so the result is null and
     * the counter is left unchanged.
     */
    private synchronized Mivivio_MDBRozkaz GetRozkaz() {  //synchronizacja dostępu do listy
        Mivivio_MDBRozkaz wynik = null;
        try {
            wynik = ListaRozkazow.getFirst();
            ListaRozkazow.removeFirst();
            LicznikRozkazow--;
        } catch (Exception ex) {}
        return wynik;
    }

    private synchronized int GetLicznikRozkazow() {  //synchronizacja dostępu do listy
        return (LicznikRozkazow);
    }

    private synchronized void SetLicznikRozkazow(int _licznik) {  //synchronizacja dostępu do listy
        LicznikRozkazow = _licznik;
    }

    /**
     * Builds the 12-byte Modbus TCP request: a 6-byte MBAP header (transaction id, protocol id 0,
     * and length 6 for the unit id, the function and two 16-bit fields), followed by those fields,
     * all big-endian. For reads the two fields are start address and count; for a single write
     * they are address and value. For example, TransID 300 is sent as the bytes 1 and 44.
     */
    private boolean MDBsendData(int _slave, int _funkcja, int _adres, int _ilosc) {
        boolean wynik = true;
        try {
            try {
                // Socket.isConnected stays true once a socket has ever connected, so a dropped
                // peer shows up as an exception on write or read rather than here.
                if (!Client.isConnected()) {
                    ZamknijPolaczenieTCP = true;
                    log("ERROR MDBsendData - Client.isConnected");
                    wynik = false;
                    return wynik;
                }
            } catch (Exception ex) {
                log("ERROR MDBsendData TEST Client.isConnected");
            }
            // Drops bytes left from an earlier exchange, such as the tail of a rejected reply, so
            // that the next reply is parsed from its first byte.
            MDBclearInput();

            byte[] commandModbusBytes = {
                    (byte) (TransID / 256),                        //ID 1
                    (byte) (TransID % 256),                        //ID 2
                    (byte) 0x00,                //flaga
                    (byte) 0x00,                //
                    (byte) 0x00,                //liczba_danych
                    (byte) 6,
                    (byte) _slave,                //adres_slave : _slave
                    (byte) _funkcja,            //funkcja : _funkcja
                    (byte) (_adres >> 8),        //adres
                    (byte) _adres,
                    (byte) (_ilosc >> 8),        //liczba_danych
                    (byte) _ilosc
            };

            m_OutputStream.write(commandModbusBytes, 0, 12);

            m_OutputStream.flush();
            LicznikWyslane++;
            if (_funkcja == Mivivio_MDBRozkaz.WRITE_REG) log("> WRITE");
        } catch (Exception ex) {
            log("ERROR MDBsendData: " + ex);
            wynik = false;
        }
        return wynik;
    }

    /**
     * Builds a write-multiple request of 13 + 2n bytes for n values, where the MBAP length 7 + 2n
     * covers the unit id, function, address, count, byte count and data. For example, 3 values
     * give a 19-byte frame with length field 13 and byte count 6. Each value is converted to the
     * controller's format and sent high byte first.
     */
    private boolean MDBsendDataMulti(int _slave, int _funkcja, int _adres, int _wartosci[]) {
        boolean wynik = true;
        try {
            try {
                if (!Client.isConnected()) {
                    ZamknijPolaczenieTCP = true;
                    log("ERROR MDBsendDataMulti - Client.isConnected");
                    wynik = false;
                    return wynik;
                }
            } catch (Exception ex) {
                log("ERROR MDBsendDataMulti TEST Client.isConnected");
            }
            MDBclearInput();
            byte[] commandModbusBytes = new byte[_wartosci.length * 2 + 13];
            commandModbusBytes[0] = (byte) (TransID / 256);
            commandModbusBytes[1] = (byte) (TransID % 256);
            commandModbusBytes[2] = (byte) 0x00;              //flaga
            commandModbusBytes[3] = (byte) 0x00;               //
            commandModbusBytes[4] = (byte) ((_wartosci.length * 2 + 7) / 256);        //liczba_danych
            commandModbusBytes[5] = (byte) ((_wartosci.length * 2 + 7) % 256);        //liczba_danych
            commandModbusBytes[6] = (byte) _slave;                //adres_slave : _slave
            commandModbusBytes[7] = (byte) _funkcja;          //funkcja : _funkcja
            commandModbusBytes[8]  = (byte)(_adres >> 8);      //adres
            commandModbusBytes[9]  = (byte)_adres;
            commandModbusBytes[10] = (byte)(_wartosci.length >> 8);      //liczba_danych
            commandModbusBytes[11] = (byte)_wartosci.length;
            // The byte count field is one byte wide.
            commandModbusBytes[12] = (byte)(_wartosci.length * 2);      //liczba bajtów danych
            for (int i = 0; i < _wartosci.length; i++) {
                short wartosc = JavaToSterownik(_wartosci[i]);
                commandModbusBytes[13 + 2 * i] = (byte)(wartosc >> 8);
                commandModbusBytes[14 + 2 * i] = (byte)wartosc;
            }

            m_OutputStream.write(commandModbusBytes, 0, commandModbusBytes.length);
            m_OutputStream.flush();
            LicznikWyslane++;
            log("> " + _slave + ", " + _funkcja + ", " + _adres + ", " + _wartosci);
            if (_funkcja == Mivivio_MDBRozkaz.WRITE_REG_MULTI) log("> WRITE MULTI");
        } catch (Exception ex) {
            log("ERROR MDBsendDataMulti: " + ex);
            wynik = false;
        }
        return wynik;
    }

    /**
     * Takes one transaction id for all attempts and tries up to MBD_ERROR times, sleeping
     * ERROR_TIME_OUT after each failure, including the last. With the defaults, three timeouts
     * cost about 3 × (5000 + 500) = 16.5 s before the worker closes the link. Read replies carry
     * no address, so 0 is passed for the echo check.
     */
    private boolean MDBread(int _slave, int _rejestr, int _liczba_danych, int _data_wsk) {
        boolean wynik = false;
        try {
            TransID++;
            if (TransID > 65000) TransID = 0;
            log("TransID >" + TransID);
            for (int i = 0; i < MBD_ERROR; i++) {
                wynik = false;
                if (MDBsendData(_slave, Mivivio_MDBRozkaz.READ_REG, _rejestr, _liczba_danych)) {
                    wynik = MDBreadODP(_slave, Mivivio_MDBRozkaz.READ_REG, 0, _data_wsk);
                }
                if (wynik == false) log("MDBread - err:" + i + "/" + MBD_ERROR);
                if (wynik == true) {
                    // Moves i past the bound so the loop ends after a success.
                    i = MBD_ERROR + 1;
                } else {
                    Thread.sleep(ERROR_TIME_OUT);
                }
            }
        } catch (Exception ex) {
            log("ERROR MDBread " + ex);
        }
        return wynik;
    }

    /**
     * The value is converted to the controller's format before it goes into the frame; MDBreadODP
     * then checks the echoed address and stores the echoed value.
     */
    private boolean MDBwrite(int _slave, int _rejestr, int _dane, int _data_wsk) {
        boolean wynik = false;
        try {
            TransID++;
            if (TransID > 65000) TransID = 0;
            log("TransID >" + TransID);
            for (int i = 0; i < MBD_ERROR; i++) {
                wynik = false;
                if (MDBsendData(_slave, Mivivio_MDBRozkaz.WRITE_REG, _rejestr, JavaToSterownik(_dane))) {
                    wynik = MDBreadODP(_slave, Mivivio_MDBRozkaz.WRITE_REG, _rejestr, _data_wsk);
                }
                if (wynik == false) log("MDBwrite - err:" + i + "/" + MBD_ERROR);
                if (wynik == true) {
                    i = MBD_ERROR + 1;
                } else {
                    Thread.sleep(ERROR_TIME_OUT);
                }
            }
        } catch (Exception ex) {
            log("ERROR MDBwrite " + ex);
        }
        return wynik;
    }

    /**
     * Uses the same retry scheme as MDBread; the reply carries no values, so nothing is stored on
     * success.
     */
    private boolean MDBwriteMulti(int _slave, int _rejestr, int _dane[], int _data_wsk) {
        boolean wynik = false;
        try {
            TransID++;
            if (TransID > 65000) TransID = 0;
            log("TransID >" + TransID);
            for (int i = 0; i < MBD_ERROR; i++) {
                wynik = false;
                if (MDBsendDataMulti(_slave, Mivivio_MDBRozkaz.WRITE_REG_MULTI, _rejestr, _dane)) {
                    wynik = MDBreadODP(_slave, Mivivio_MDBRozkaz.WRITE_REG_MULTI, _rejestr, _data_wsk);
                }
                if (wynik == false) log("MDBwriteMulti - err:" + i + "/" + MBD_ERROR);
                if (wynik == true) {
                    i = MBD_ERROR + 1;
                } else {
                    Thread.sleep(ERROR_TIME_OUT);
                }
            }
        } catch (Exception ex) {
            log("ERROR MDBwriteMulti " + ex);
        }
        return wynik;
    }

    /**
     * Waits up to MDB_TIME_OUT for a reply, then reads the MBAP header, checks the unit id and
     * transaction id against the request, checks the function code, reads the rest of the frame,
     * and stores any register values in REG_DATA from offset _data_wsk onward. A timeout posts
     * EVENT_ERR_TIMEOUT, and any other failure posts EVENT_ERR_MDB.
     */
    private boolean MDBreadODP(int _slave, int _funkcja, int _rejestr, int _data_wsk) {
        // A body longer than this buffer makes readFully throw, and the exchange fails.
        byte[] in_Data = new byte[264];        //bufor odbiorczy
        boolean wynik = true;
        try {
            TimeOutMDB = true;
            try {
                if (!Client.isConnected()) {
                    ZamknijPolaczenieTCP = true;
                    log("ERROR MDBreadODP - Client.isConnected");
                    wynik = false;
                    return wynik;
                }
            } catch (Exception ex) {
                log("ERROR MDBreadODP TEST Client.isConnected");
            }
            //wątek czeka na pierwsze bajty odpowiedzi; brak odpowiedzi w czasie MDB_TIME_OUT oznacza timeout
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // Three available bytes count as the start of a reply; the rest is
                            // taken with blocking reads bounded by the socket timeout.
                            if (m_InputStream.available() >= 3) {
                                TimeOutMDB = false;
                                break;
                            } else { try {Thread.sleep(50);} catch (Exception ex) {}}
                        }
                    } catch (Exception ex) {}
                }
            };
            thread.start();
            thread.join(MDB_TIME_OUT);
            if (TimeOutMDB == false) {                                    //odpowiedź od slave'a
                // The transaction id is big-endian, so the bytes 1 and 44 give 300.
                int mdbTran_ID = m_InputStream.read() * 256;
                mdbTran_ID += m_InputStream.read();             //Odebrany Transaction ID
                // The protocol id and the high length byte are read to keep the stream aligned;
                // only the low length byte is used below.
                int mdbProtocolID = m_InputStream.read();       //identyfikator protokołu - starszy bajt
                int mdbProtocolID_lo = m_InputStream.read();    //identyfikator protokołu - młodszy bajt
                int mdbLen_hi = m_InputStream.read();           //długość ramki - starszy bajt
                int mdbLenght = m_InputStream.read();           //długość ramki - młodszy bajt
                log("Tid=" + mdbTran_ID + " / " + TransID);
                int mdbAdres = m_InputStream.read();
                // A reply is accepted only when both the unit id and the transaction id match the
                // request. Otherwise its remaining bytes stay in the stream until MDBclearInput
                // drops them before the next send.
                if ((mdbAdres == _slave) && (mdbTran_ID == TransID)) {
                    int mdbFunkcja = m_InputStream.read();
                    // Modbus exception replies carry the function code with its top bit set, so
                    // they also fail here.
                    if (mdbFunkcja != _funkcja) {
                        log("MDBreadODP - nieprawid\u0142owa funkcja: " + mdbFunkcja);
                        wynik = false;
                    } else {
                        LicznikOdebrane++;
                        int iloscBajtow = -1;

                        //normalny odczyt rejestrów
                        if (mdbFunkcja == Mivivio_MDBRozkaz.READ_REG) {
                            m_InputStream.read();                       //liczba bajtów danych (pomijana)
                            iloscBajtow = mdbLenght - 3;                //pomijamy adres, funkcję i liczbę bajtów
                        }

                        // A single-write echo holds address and value, so length 6 leaves 4 bytes,
                        // and a matching address cuts that to 2 so that the echoed value is
                        // stored. With a different address, 4 bytes stay counted but only 2
                        // remain, so the second getShort throws and the exchange fails.
                        if (mdbFunkcja == Mivivio_MDBRozkaz.WRITE_REG) {
                            iloscBajtow = mdbLenght - 2;
                        }

                        // A block-write reply leaves the same 4 bytes: the address and the
                        // register count.
                        if (mdbFunkcja == Mivivio_MDBRozkaz.WRITE_REG_MULTI) {
                            iloscBajtow = mdbLenght - 2;
                        }

                        // The body may arrive in several segments, so it is read in full; a reply
                        // cut short ends in the read timeout and a failed exchange.
                        new java.io.DataInputStream(m_InputStream).readFully(in_Data, 0, iloscBajtow);
                        ByteBuffer readInputMDBByteBuffer = ByteBuffer.allocate(iloscBajtow);
                        readInputMDBByteBuffer.put(in_Data, 0, iloscBajtow);
                        readInputMDBByteBuffer.position(0);

                        //jeśli WRITE i odesłany adres się zgadza, to pomijamy pierwsze bajty
                        if (mdbFunkcja != Mivivio_MDBRozkaz.READ_REG) {
                            short odeslanyAdres = readInputMDBByteBuffer.getShort();
                            if (odeslanyAdres == _rejestr) {
                                iloscBajtow -= 2;
                            }
                            // A block write reply echoes the address and the register count, and
                            // carries no register value.
                            if (mdbFunkcja == Mivivio_MDBRozkaz.WRITE_REG_MULTI) iloscBajtow = 0;
                        }
                        // Each value passes through JavaToSterownik, which also decodes
                        // sign-magnitude input, and register i is stored at _data_wsk + i.
                        synchronized (STEROWNIKI[rMDB.Sterownik].REG_DATA) {
                            for (int i = 0; i < (iloscBajtow / 2); i++) {
                                short wartosc = readInputMDBByteBuffer.getShort();
                                STEROWNIKI[rMDB.Sterownik].REG_DATA[(_data_wsk + i)] = JavaToSterownik(wartosc);
                            }
                        }
                    }
                } else {
                    wynik = false;
                    if (mdbAdres != _slave) {
                        log("MDBreadODP - nieprawid\u0142owy adres: " + mdbAdres + ", :" + _slave);
                    }
                    if (mdbTran_ID != TransID) {
                        log("MDBreadODP - nieprawid\u0142owy TransID >" + TransID + ", <" + mdbTran_ID);
                    }
                }
            } else {
                wynik = false;
                log("MDBreadODP - TimeOut:" + MDB_TIME_OUT);
                try {KolejkaZdarzen.add(EVENT_ERR_TIMEOUT);} catch (Exception ex) {log("ERROR zdarzenie Event_ERR_TIMEOUT");};
            }
        } catch (Exception ex) {
            log("ERROR MDBreadODP " + ex);
            wynik = false;
        }
        // Posts only when bytes did arrive, so a timeout already reported as EVENT_ERR_TIMEOUT is
        // not reported again.
        if ((wynik == false) && (TimeOutMDB == false)) {
            try {KolejkaZdarzen.add(EVENT_ERR_MDB);} catch (Exception ex) {log("ERROR zdarzenie Event_ERR_MDB");};
        }
        return wynik;
    }

    /**
     * For a controller whose TYP_LICZB flag is set, converts between two's complement and
     * sign-magnitude, and the same formula works in both directions. Sending -5 gives -5 + 32768 =
     * 32763, negated to -32763, whose 16 bits are 0x8005. Receiving 0x8005, which is -32763 as a
     * short, gives 5, negated to -5. Non-negative values pass unchanged, and rMDB must already
     * name the controller.
     */
    private short JavaToSterownik(int _int) {
        short wartosc = (short) _int;
        if ((STEROWNIKI[rMDB.Sterownik].TYP_LICZB == true) && (_int < 0)) {
            //liczba ujemna, a sterownik używa formatu znak-moduł
            wartosc = (short) (_int + 32768);
            //odwracamy jej znak
            wartosc *= -1;
        }
        return wartosc;
    }

    /**
     * Takes only what is already buffered, without blocking; read may take fewer bytes than
     * available reports, and the rest is left for the next drain.
     */
    private void MDBclearInput() throws IOException {
        try {
            if (m_InputStream.available() > 0) {
                int iloscBajtow = m_InputStream.available();
                byte[] in_Data = new byte[iloscBajtow];
                m_InputStream.read(in_Data, 0, iloscBajtow);
                log("MDBclearInput "+ iloscBajtow);
            }
        } catch (Exception ex) {
            log("ERROR MDBclearInput");
        }
    }

    /**
     * Posts EVENT_CONNECTING and counts the attempt. Before the first success, the sixth attempt
     * (LicznikPolaczen 6 > MDB_STATR_CONECT 5) calls Disconect(2), yet this attempt still runs;
     * even if it connects, the close request makes run close the socket at once and end the
     * worker.
     */
    private void ClientOpen() {
        log("ClientOpen " + Adres + ":" + Port);
        KolejkaZdarzen.add(EVENT_CONNECTING);
        try {
            log("\u0141\u0105czenie...");
            LicznikPolaczen++;
            if ((NowePolaczenie == true) && (LicznikPolaczen > MDB_STATR_CONECT)) {
                Disconect(2);
            }
        } catch (Exception ex) {
            log("ERROR ClientOpen: " + ex);
            PolaczenieTCP = false;
            ZamknijPolaczenieTCP = true;
        }

        try {
            Client = new Socket();

            // Connecting waits at most 3000 ms. The 5000 ms read timeout set next bounds each
            // blocking read in MDBreadODP, where a SocketTimeoutException fails the exchange.
            Client.connect(new InetSocketAddress(Adres, Port),3000);

            Client.setSoTimeout(5000);
            // Nagle's algorithm stays on; each frame goes out in one write followed by flush.
            Client.setTcpNoDelay(false);

            if (Client.isConnected()) {
                log("PO\u0141\u0104CZONY z " + Client.getInetAddress() + ":" + Client.getPort());
                m_InputStream = Client.getInputStream();
                m_OutputStream = Client.getOutputStream();
                PolaczenieTCP = true;
                NowePolaczenie = false;
                disconnect_retries = 0;
                try {KolejkaZdarzen.add(EVENT_CONNECT);} catch (Exception ex) {log("ERROR zdarzenie Event_CONECT");}
            }
        } catch (Exception ex) {
            log("ERROR ClientOpen: " + ex);
            PolaczenieTCP = false;
            // A failed connect is closed and tried again on a later pass, until the attempts
            // above pass MDB_STATR_CONECT (or, after a lost link, the close limit in run).
            ZamknijPolaczenieTCP = true;
        }
    }

    /**
     * Clears the flags first so that the next pass of run can reopen; closing a socket's input
     * stream also closes the socket. Queued commands are dropped, including writes not yet sent,
     * and the REG_DATA values those writes set stay as written.
     */
    private synchronized void ClientClose() {
        log("ClientClose " + Adres + ":" + Port);
        try {
            PolaczenieTCP = false;
            ZamknijPolaczenieTCP = false;
        } catch (Exception ex) {
            log("ERROR ClientClose: " + ex);
        }
        try {
            m_InputStream.close();
        } catch (Exception ex) {
            log("ERROR ClientClose: " + ex);
        }
        try {
            m_OutputStream.close();
        } catch (Exception ex) {
            log("ERROR ClientClose: " + ex);
        }
        try {
            ListaRozkazow.clear();
        } catch (Exception ex) {
            log("ERROR ClientClose: " + ex);
        }
        try {if (want_exit == 1) KolejkaZdarzen.add(EVENT_DISCONNECT);} catch (Exception ex) {log("ERROR zdarzenie Event_DISCONECT");}
    }

    /**
     * Turns the watched flags of one controller into block read commands. Starting at
     * MDB_ADR_BAZOWY, each watched register opens a block; the scan adds each later watched
     * register together with the gap before it, and stops when the gap exceeds MBD_BREAK_OPTYMAL
     * or the block would exceed MBD_SIZE_OPTYMAL. Unwatched registers after the last watched one
     * are not read, and the next search starts right after the block.
     */
    public void AktualizacjaRejestrow(int _nrSter) {
        log("AktualizacjaRejestrow: " + STEROWNIKI[_nrSter].Nazwa);
        try {
            if (GetLicznikRozkazow() < 0) SetLicznikRozkazow(0);
            int i, limit_rej;
            for (i = MDB_ADR_BAZOWY; i < STEROWNIKI[_nrSter].MAX_ADR; i += limit_rej) {
                limit_rej = 1;
                if (STEROWNIKI[_nrSter].REG_DATA_STATUS[i - MDB_ADR_BAZOWY] == true) {
                    //szukamy bloku rejestrów do odczytu jednym rozkazem
                    int iloscRejestrow = 0;
                    boolean aktywnaPetla = false;
                    int adresPoczatkowy = i;
                    int licznikPrzerw = 0;
                    // With the defaults (28, 5) and watched offsets 0, 1 and 4, the block grows to
                    // 1, 2, then 5 after two gap registers, and stops after six more unwatched
                    // registers or at MAX_ADR, giving one read of 5 registers. Watched offsets 0
                    // and 8 instead give two reads of 1 register each, since the gap reaches 6.
                    for (int j = (i - MDB_ADR_BAZOWY); j < (STEROWNIKI[_nrSter].MAX_ADR - MDB_ADR_BAZOWY); j++) {
                        if (STEROWNIKI[_nrSter].REG_DATA_STATUS[j] == true) {
                            iloscRejestrow += licznikPrzerw + 1;
                            if (iloscRejestrow > MBD_SIZE_OPTYMAL) {
                                break;
                            } else {
                                aktywnaPetla = true;
                                licznikPrzerw = 0;
                            }
                        } else {
                            // The scan starts at register i, which is watched, so this branch does
                            // not run and the block starts at i.
                            if (aktywnaPetla == false) {
                                adresPoczatkowy++;
                            } else {
                                licznikPrzerw++;
                                if ((licznikPrzerw > MBD_BREAK_OPTYMAL) || ((licznikPrzerw + iloscRejestrow) > MBD_SIZE_OPTYMAL)) {
                                    break;
                                }
                            }
                        }
                    }
                    AddRozkaz(new Mivivio_MDBRozkaz(Mivivio_MDBRozkaz.READ_REG, _nrSter, adresPoczatkowy, iloscRejestrow));
                    log("Dodano rejestry: " + adresPoczatkowy + " ... " + (adresPoczatkowy + iloscRejestrow - 1));
                    i = adresPoczatkowy;
                    limit_rej = iloscRejestrow;
                }
            }
        } catch (Exception ex) {
            log("ERROR AktualizacjaRejestrow: " + _nrSter + " " + ex);
        }
    }

    /**
     * Synchronized, so caller threads that add commands wait until the reads for every controller
     * are queued.
     */
    public synchronized void AktualizacjaRejestrow() {
        try {
            for (int i = 0; i < IloscSterownikow; i++) {
                AktualizacjaRejestrow(i);
            }
        } catch (Exception ex) {
            log("ERROR AktualizacjaRejestrow");
        }
    }

    /**
     * Takes the largest block in registers and the largest gap. The size is clamped to 1..64 and
     * stored less one, and the gap is clamped to 0..half the size. For example, (28, 5) stores 27
     * and 5, so blocks hold at most 27 registers, and (10, 8) stores 9 and 5. Both fields are
     * static, so every instance shares the new values.
     */
    public void SetOptymalMDB(int _optymal_size, int _optymal_break) {
        if (_optymal_size < 1) _optymal_size = 1;
        if (_optymal_size > 64) _optymal_size = 64;
        MBD_SIZE_OPTYMAL = _optymal_size - 1;
        if (_optymal_break < 0) _optymal_break = 0;
        if (_optymal_break > (_optymal_size / 2)) {
            _optymal_break = _optymal_size / 2;
        }
        MBD_BREAK_OPTYMAL = _optymal_break;
    }

    /**
     * Masks to the unsigned value 0..255, so (byte)-1 gives 255.
     */
    private final int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * The body is empty, so every log call in this class discards its text.
     */
    public void log(String text) {
    }

}//end Mivivio_ModbusTCPSystem
