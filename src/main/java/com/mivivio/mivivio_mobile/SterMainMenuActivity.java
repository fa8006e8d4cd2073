/*
 * Loads a controller's menu definition and shows it as a list, using connection settings and the
 * controller name passed in the Intent. Setup runs in order: check the Intent extras, read the
 * menu with XmlHandler and validate it, pick the data format, then start Notif_srv and a
 * Comm_thread. The thread is kept in the static field t so that SterParamActivity can reach the
 * same connection. Choosing a menu entry re-reads the definition and opens SterParamActivity for
 * that menu. Back queues a disconnect and stops the service.
 */
package com.mivivio.mivivio_mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

public class SterMainMenuActivity extends Activity {
	/**
	 * Parsed menu definition. It is null until read_menu succeeds and is replaced when the default
	 * menu is restored.
	 */
	List<XmlData> xdata = null;
	private String ip;
	private String port;
	private String tm;
	private String slave;
	private String signal;
	/**
	 * Shared connection thread, also used by SterParamActivity.del_regs. When the menu is empty it
	 * is not replaced, so it keeps any earlier instance, or null.
	 */
	public static Comm_thread t = null;
	/**
	 * Starts as the Intent's "ster" value, then is overwritten with the name from the first XML
	 * entry.
	 */
	String sterownik;
	/**
	 * Keeps the Intent's controller name, which is the key that read_menu is called with when the
	 * menu is read again.
	 */
	String sterownik_old;
	MivivioList list = null;
	/**
	 * Holds a Mivivio_ModbusTCPSystem format constant that is chosen in onCreate and passed on to
	 * SterParamActivity.
	 */
	private int format = 0;
	private Toast mToast = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ster_mainmenu);
     
        // One Toast is reused, so OnError only replaces its text and onBackPressed can cancel it.
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        
        ip = getIntent().getStringExtra("ip");
        port = getIntent().getStringExtra("port");
        tm = getIntent().getStringExtra("tm");
        slave = getIntent().getStringExtra("slave");
        signal = getIntent().getStringExtra("signal");
        // Any empty extra stops setup before the title, thread or list are created. OnError does
        // not close the activity.
        if(ip.equals("") || port.equals("") ||tm.equals("") || slave.equals("") || signal.equals("")) {
        	OnError("Błąd danych!");
        	return;
        }
        sterownik = getIntent().getStringExtra("ster");
        if(sterownik == null) {
        	OnError("Błąd danych!");
        	return;
        }
        getActionBar().setTitle(sterownik + " - Menu");
        
        sterownik_old = sterownik;
        
        try {
		    XmlHandler xh = new XmlHandler();
		    xdata = xh.read_menu(SterMainMenuActivity.this, sterownik);
		    // A value of 0 or less counts as valid. Each code from 1 to 82 has its own message
		    // below. Any positive code, including one above 82, returns before the thread starts.
		    int r = xh.check_valid_params(xdata);
		    if(r > 0) {
		    	if(r == 1) OnError("Błąd xml! Brak sterownika.");
		    	if(r == 2) OnError("Błąd xml! Brak nazwy sterownika lub formatu.");
		    	if(r == 3) OnError("Błąd xml! Pusta nazwa sterownika.");
		    	if(r == 4) OnError("Błąd xml! Błędny format danych sterownika.");
		    	if(r == 5) OnError("Błąd xml! Brak menu.");
		    	if(r == 6) OnError("Błąd xml! Brak nazwy menu.");
		    	if(r == 7) OnError("Błąd xml! Pusta nazwa menu.");
		    	if(r == 8) OnError("Błąd xml! Brak ikony menu.");
		    	if(r == 9) OnError("Błąd xml! Pusta ikona menu.");
		    	if(r == 10) OnError("Błąd xml! Brak parametrów.");
		    	
		    	if(r == 11) OnError("Błąd xml! Brak typu parametru.");
		    	if(r == 12) OnError("Błąd xml! Brak nazwy parametru typu wartość.");
		    	if(r == 13) OnError("Błąd xml! Brak jednostki parametru typu wartość.");
		    	if(r == 14) OnError("Błąd xml! Brak adresu parametru typu wartość.");
		    	if(r == 15) OnError("Błąd xml! Brak edycji parametru typu wartość.");
		    	if(r == 16) OnError("Błąd xml! Brak formatu parametru typu wartość.");
		    	if(r == 17) OnError("Błąd xml! Brak min parametru typu wartość.");
		    	if(r == 18) OnError("Błąd xml! Brak max parametru typu wartość.");
		    	if(r == 19) OnError("Błąd xml! Pusta nazwa parametru typu wartość.");
		    	if(r == 20) OnError("Błąd xml! Pusty adres parametru typu wartość.");
		    	if(r == 21) OnError("Błąd xml! Pusta edycja parametru typu wartość.");
		    	if(r == 22) OnError("Błąd xml! Pusty format parametru typu wartość.");
		    	if(r == 23) OnError("Błąd xml! Pusta min parametru typu wartość.");
		    	if(r == 24) OnError("Błąd xml! Pusta max parametru typu wartość.");
		    	
		    	if(r == 25) OnError("Błąd xml! Brak nazwy parametru typu lista.");
		    	if(r == 26) OnError("Błąd xml! Brak adresu parametru typu lista.");
		    	if(r == 27) OnError("Błąd xml! Brak edycji parametru typu lista.");
		    	if(r == 28) OnError("Błąd xml! Pusta nazwa parametru typu lista.");
		    	if(r == 29) OnError("Błąd xml! Pusty adres parametru typu lista.");
		    	if(r == 30) OnError("Błąd xml! Pusta edycja parametru typu lista.");
		    	if(r == 31) OnError("Błąd xml! Brak wartości w parametrze typu lista.");
		    	
		    	if(r == 32) OnError("Błąd xml! Brak nazwy parametru typu lista ikon.");
		    	if(r == 33) OnError("Błąd xml! Brak adresu parametru typu lista ikon.");
		    	if(r == 34) OnError("Błąd xml! Brak edycji parametru typu lista ikon.");
		    	if(r == 35) OnError("Błąd xml! Pusta nazwa parametru typu lista ikon.");
		    	if(r == 36) OnError("Błąd xml! Pusty adres parametru typu lista ikon.");
		    	if(r == 37) OnError("Błąd xml! Pusta edycja parametru typu lista ikon.");
		    	if(r == 38) OnError("Błąd xml! Brak wartości w parametrze typu lista ikon.");
		    	
		    	if(r == 39) OnError("Błąd xml! Brak nazwy parametru typu przedział.");
		    	if(r == 40) OnError("Błąd xml! Brak adresu G1 parametru typu przedział.");
		    	if(r == 41) OnError("Błąd xml! Brak adresu G2 parametru typu przedział.");
		    	if(r == 42) OnError("Błąd xml! Brak adresu M1 parametru typu przedział.");
		    	if(r == 43) OnError("Błąd xml! Brak adresu M2 parametru typu przedział.");

		    	if(r == 44) OnError("Błąd xml! Pusta nazwa parametru typu przedział.");
		    	if(r == 45) OnError("Błąd xml! Pusty adres G1 parametru typu przedział.");
		    	if(r == 46) OnError("Błąd xml! Pusty adres G2 parametru typu przedział.");
		    	if(r == 47) OnError("Błąd xml! Pusty adres M1 parametru typu przedział.");
		    	if(r == 48) OnError("Błąd xml! Pusty adres M2 parametru typu przedział.");
		    	
		    	if(r == 49) OnError("Błąd xml! Brak nazwy parametru typu czas.");
		    	if(r == 50) OnError("Błąd xml! Brak edycji parametru typu czas.");
		    	if(r == 51) OnError("Błąd xml! Brak adresu G parametru typu czas.");
		    	if(r == 52) OnError("Błąd xml! Brak adresu M parametru typu czas.");

		    	if(r == 53) OnError("Błąd xml! Pusta nazwa parametru typu czas.");
		    	if(r == 54) OnError("Błąd xml! Pusta edycja parametru typu czas.");
		    	if(r == 55) OnError("Błąd xml! Pusty adres G parametru typu czas.");
		    	if(r == 56) OnError("Błąd xml! Pusty adres M parametru typu czas.");
		    	
		    	if(r == 57) OnError("Błąd xml! Nieobsługiwany typ parametru.");
		    	
		    	if(r == 58) OnError("Błąd xml! Brak nazwy parametru typu licznik.");
		    	if(r == 59) OnError("Błąd xml! Brak min parametru typu licznik.");
		    	if(r == 60) OnError("Błąd xml! Brak max parametru typu licznik.");
		    	if(r == 61) OnError("Błąd xml! Brak adresu 1 parametru typu licznik.");
		    	if(r == 62) OnError("Błąd xml! Brak adresu 2 parametru typu licznik.");
		    	
		    	if(r == 63) OnError("Błąd xml! Pusta nazwa parametru typu licznik.");
		    	if(r == 64) OnError("Błąd xml! Pusta wartość min parametru typu licznik.");
		    	if(r == 65) OnError("Błąd xml! Pusta wartość max parametru typu licznik.");
		    	if(r == 66) OnError("Błąd xml! Pusty adres 1 parametru typu licznik.");
		    	if(r == 67) OnError("Błąd xml! Pusty adres 2 parametru typu licznik.");
		    	if(r == 68) OnError("Błąd xml! Pusty adres 3 parametru typu licznik.");
		    	
		    	if(r == 69) OnError("Błąd xml! Brak nazwy parametru typu czas 1 rejestr.");
		    	if(r == 70) OnError("Błąd xml! Brak edycji parametru typu czas 1 rejestr.");
		    	if(r == 71) OnError("Błąd xml! Brak adresu parametru typu czas 1 rejestr.");

		    	if(r == 72) OnError("Błąd xml! Pusta nazwa parametru typu czas 1 rejestr.");
		    	if(r == 73) OnError("Błąd xml! Pusta edycja parametru typu czas 1 rejestr.");
		    	if(r == 74) OnError("Błąd xml! Pusty adres parametru typu czas 1 rejestr.");
		    	
		    	if(r == 75) OnError("Błąd xml! Brak nazwy parametru typu czas 1 rejestr przedział.");
		    	if(r == 76) OnError("Błąd xml! Brak adresu 1 parametru typu czas 1 rejestr przedział.");
		    	if(r == 77) OnError("Błąd xml! Brak adresu 2 parametru typu czas 1 rejestr przedział.");

		    	if(r == 78) OnError("Błąd xml! Pusta nazwa parametru typu czas 1 rejestr przedział.");
		    	if(r == 79) OnError("Błąd xml! Pusty adres 1 parametru typu czas 1 rejestr przedział.");
		    	if(r == 80) OnError("Błąd xml! Pusty adres 2 parametru typu czas 1 rejestr przedział.");
		    	if(r == 81) OnError("Błąd xml! Brak edycji parametru typu czas 1 rejestr przedział.");
		    	if(r == 82) OnError("Błąd xml! Pusta edycja parametru typu czas 1 rejestr przedział.");
		    	
		    	return;
		    }
        }
        catch (Exception e) {
        	// Any exception from reading or validating ends up here, so the thread and service are
        	// not started.
        	OnError("Problem z odczytem pliku z danymi!");
        	return;
        }
		    
        // U2 is the default. MZ is used only when the first entry's format string is exactly "MZ",
        // for example "MZ" gives FORMAT_MZ and "mz" gives FORMAT_U2.
        format = Mivivio_ModbusTCPSystem.FORMAT_U2;
		// The service and connection start only when the menu has at least one entry.
		if(xdata.size() > 0) {
			if(xdata.get(0).getFormat().equals("MZ")) {
				format = Mivivio_ModbusTCPSystem.FORMAT_MZ;
			}
			// From here on, sterownik is the name defined in the XML, not the one from the Intent.
			sterownik = xdata.get(0).getNazwa();
			startService(new Intent(SterMainMenuActivity.this, Notif_srv.class));
			t = new Comm_thread(SterMainMenuActivity.this, ip, port, tm, slave, signal);
			t.start();
			// COMMAND_CONNECT is queued right after start. onBackPressed queues
			// COMMAND_DISCONNECT on the same thread.
			t.add_command(Comm_thread.COMMAND_CONNECT, 0, 0);
		}
		// The list is built even when xdata is empty.
		if(xdata != null)
			list = new MivivioList(this,xdata,sterownik);
		else
			OnError("Brak menu do wyświetlenia!");
    }
    
    /**
     * Opens the parameter screen for the menu named menu_name. The connection must be up
     * (connected not 0), otherwise only a message is shown. The definition is re-read under
     * sterownik_old, and the first entry whose find_menu gives an index other than -1 is used.
     * That index is passed as "menu" together with both controller names, the format, and the
     * menu's title and icon. If no entry matches, nothing happens.
     */
    public void OnOpenOption(String menu_name) {
    	int i;
    	int r;
    	if(t.connected == 0) {
    		OnError("Poczekaj na połączenie ze sterownikiem.");
    		return;
    	}
    	
    	List<XmlData> lst = null;
		try {
		    XmlHandler xh = new XmlHandler();
		    // The file is read by the Intent's name, not by the XML name stored in sterownik.
		    lst = xh.read_menu(this, sterownik_old);
		}
		catch (Exception e) {
        	OnError("Problem z odczytem pliku z danymi!");
        	return;
        }
		if(lst == null) {
			OnError("Problem z odczytem pliku z danymi!");
			return;
		}
		
		int cnt = lst.size();
		for(i=0; i<cnt; i++) {
			r = lst.get(i).find_menu(menu_name);
			if(r != -1) {
				Intent mIntent = new Intent(SterMainMenuActivity.this, SterParamActivity.class);
				mIntent.putExtra("ster", sterownik);
				mIntent.putExtra("ster_old", sterownik_old);
				mIntent.putExtra("format", format);
				mIntent.putExtra("menu", r);
				mIntent.putExtra("menu_str", lst.get(i).getMenu(r).getNazwa());
				mIntent.putExtra("menu_ico", lst.get(i).getMenu(r).getIco());
		        startActivity(mIntent);
		        return;
			}
		}
    }
    
    /**
     * Uses the same menu_2 resource as SterParamActivity.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu_2, menu);
    	return true;
    }
    
    /**
     * For action_default, del_disabled_menu runs with the XML name, and then the menu is re-read
     * under the Intent name. If validation fails, the existing list is left as it is and no
     * message is shown.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == R.id.action_default) {
    		try {
			    XmlHandler xh = new XmlHandler();
			    xh.del_disabled_menu(this, sterownik);
			    xdata = xh.read_menu(SterMainMenuActivity.this, sterownik_old);
			    int r = xh.check_valid_params(xdata);
			    if(r > 0)
			    	return true;
			    
			    if(xdata != null) {
			    	list = new MivivioList(this,xdata,sterownik);
			    }
    		}
		    catch (Exception e) {
		    	// An exception shows a generic message and the current list stays.
		    	OnError("Fatal error!");
		    }
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * Cancels any pending Toast, queues COMMAND_DISCONNECT on the shared thread if one exists,
     * stops Notif_srv and finishes. The disconnect is only queued, so the thread handles it after
     * the activity is gone.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        
        if(mToast != null)
        	mToast.cancel();
        
        if(t != null)
        	t.add_command(Comm_thread.COMMAND_DISCONNECT, 0, 0);
        
        stopService(new Intent(SterMainMenuActivity.this, Notif_srv.class));
        this.finish();
    }
    
    /**
     * Stops Notif_srv without touching the connection thread.
     */
    public void end_notif() {
    	stopService(new Intent(SterMainMenuActivity.this, Notif_srv.class));
    }
    
    /**
     * Shows s by reusing the shared Toast. If mToast was never set, the exception is swallowed and
     * nothing is shown.
     */
    public void OnError(String s) {
		try {
			mToast.setText(s);
			mToast.show();
		} catch (Exception e) {
		}
	}
}
