/*
 * Holds the state of one device: its name, slave number, a 512-entry register table with a flag
 * array of the same size, and network, status and error counters. The constructor fills every
 * register with -9999. getValue maps an absolute address onto the table by subtracting ADR_BAZOWY.
 */
package com.mivivio.mivivio_mobile;

public class Mivivio_Sterownik {

    public String Nazwa;
    public int Slave;
    public int MAX_REG_TAB = 512; //Max tablica rejestrów
    public int MAX_ADR;
    public short[] REG_DATA = new short[MAX_REG_TAB]; //tablica na rejestry
    public boolean[] REG_DATA_STATUS = new boolean[MAX_REG_TAB];
    public boolean StatusNET = false;
    public boolean StatusMDB = false;
    public int StatusREG = 0;
    public int LicznikBledow = 0; //Licznik błedów
    public static int ADR_BAZOWY = 4000; //Adres bazowy rejestrów
    public boolean TYP_LICZB;
    public final boolean KONWERT = true;
    public final boolean NO_KONWERT = false;

    public Mivivio_Sterownik(String nazwa, int slave, int max_adr, boolean typ_liczb) {

        try {
            Nazwa = nazwa;
            Slave = slave;
            MAX_ADR = max_adr;
            TYP_LICZB = typ_liczb;
            synchronized (REG_DATA) { //czesc krytyczna, ustawienie tablicy na stale wartosc
                for (int i = 0; i < MAX_REG_TAB; i++) {
                    REG_DATA[i] = -9999;
                }
            }
            log("init Sterownik...OK");
        } catch (Exception n) {

            log("ERROR init Sterownik");
        }
    }

    public static void log(String t) {

        try {

            System.out.println("Sterownik: " + t);

        } catch (Exception e) {
        }
    }

    public synchronized int getValue(int adres) {
        // Example: adres 4010 reads REG_DATA[10]; an address below 4000, or at 4512 or above,
        // throws ArrayIndexOutOfBoundsException.
        return REG_DATA[adres - ADR_BAZOWY];
    }
}
