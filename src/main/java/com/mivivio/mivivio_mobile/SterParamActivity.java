/*
 * Shows the parameters of one menu, selected by index m, for the controller named in the Intent
 * from SterMainMenuActivity.openOption. The activity stores itself in the static ctx so that
 * update_val and refresh can be called while it is open. The action bar gets the menu title and an
 * icon read from app-private storage. Back removes every register address of the shown parameters
 * from the shared Comm_thread before closing.
 */
package com.mivivio.mivivio_mobile;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

public class SterParamActivity extends Activity {
	/**
	 * Set in onCreate and cleared in onBackPressed, so null means no parameter screen is active.
	 */
	public static SterParamActivity ctx = null;
	private int format = 0;
	private MivivioListParam list = null;
	private String ster = "";
	private String ster_old = "";
	private int m = -1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ster_param);
        
        ctx = this;
        
        // -1 means the extra is missing. Setup stops before the list is built, so update_val and
        // del_regs do nothing.
        m = getIntent().getIntExtra("menu", -1);
        if(m == -1) {
        	OnError("Błąd wewnętrzny!");
        	return;
        }
        
        BitmapDrawable icon;
        String icon_fn;

        icon_fn = getIntent().getStringExtra("menu_ico");
        ster_old = getIntent().getStringExtra("ster_old");
        getActionBar().setTitle(ster_old + " - " + getIntent().getStringExtra("menu_str"));
        try {
			// A missing name falls back to "menu.png". If the file is missing or cannot be read,
			// the fb_failed drawable is shown instead.
			if(icon_fn == null) icon_fn = "menu.png";
			java.io.FileInputStream is = ctx.openFileInput(icon_fn);
			icon = new BitmapDrawable(getResources(), is);
			is.close();
			getActionBar().setIcon(icon);
		} catch (Exception e) {
			getActionBar().setIcon(R.drawable.fb_failed);
		}
        
        ster = getIntent().getStringExtra("ster");
        format = getIntent().getIntExtra("format", 0);
        // The list reads the parameters of menu m for the controller's XML name, using the format
        // chosen by SterMainMenuActivity.
        list = new MivivioListParam(SterParamActivity.this,ster,m,format);
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu_2, menu);
    	return true;
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == R.id.action_default) {
    		try {
			    XmlHandler xh = new XmlHandler();
			    xh.del_disabled_menu(this, ster);
			    // Menus that come back shift the indexes, so this menu is looked up again by name.
			    m = xh.read_param(this, ster).get(0).find_menu(getIntent().getStringExtra("menu_str"));
			    list = new MivivioListParam(SterParamActivity.this,ster,m,format);
    		}
		    catch (Exception e) {
		    	OnError("Fatal error!");
		    }
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * Unregisters the addresses of each parameter in the current menu from SterMainMenuActivity.t,
     * according to its type. list, val, list_ico and time_short have one address. time and
     * time_short_prg have two, prg has four, and big_val has two plus a third when it is not null.
     * Any other type is skipped. Addresses are parsed with Integer.valueOf, so a non-numeric
     * address throws.
     */
    public void del_regs() {
    	if(list == null) return;
    	if(list.menu == null) return;
    	int i;
    	int cnt = list.menu.get_param_count();
    	String st;
    	for(i=0; i<cnt; i++) {
    		st = list.menu.getParam(i).getTyp();
    		if(st.equals("list") || st.equals("val") || st.equals("list_ico"))
    			SterMainMenuActivity.t.rem_reg(Integer.valueOf(list.menu.getParam(i).getAdres()));
    		else if(st.equals("time")) {
        		SterMainMenuActivity.t.rem_reg(Integer.valueOf(list.menu.getParam(i).getAdrGodz()));
        		SterMainMenuActivity.t.rem_reg(Integer.valueOf(list.menu.getParam(i).getAdrMin()));
    		}
        	else if(st.equals("time_short"))
        		SterMainMenuActivity.t.rem_reg(Integer.valueOf(list.menu.getParam(i).getAdres()));
        	else if(st.equals("time_short_prg")) {
        		SterMainMenuActivity.t.rem_reg(Integer.valueOf(list.menu.getParam(i).getAdrGodz1()));
        		SterMainMenuActivity.t.rem_reg(Integer.valueOf(list.menu.getParam(i).getAdrGodz2()));
        	}
        	else if(st.equals("prg")) {
        		SterMainMenuActivity.t.rem_reg(Integer.valueOf(list.menu.getParam(i).getAdrGodz1()));
        		SterMainMenuActivity.t.rem_reg(Integer.valueOf(list.menu.getParam(i).getAdrGodz2()));
        		SterMainMenuActivity.t.rem_reg(Integer.valueOf(list.menu.getParam(i).getAdrMin1()));
        		SterMainMenuActivity.t.rem_reg(Integer.valueOf(list.menu.getParam(i).getAdrMin2()));
        	}
        	else if(st.equals("big_val")) {
        		SterMainMenuActivity.t.rem_reg(Integer.valueOf(list.menu.getParam(i).getAddr1()));
        		SterMainMenuActivity.t.rem_reg(Integer.valueOf(list.menu.getParam(i).getAddr2()));
        		if(list.menu.getParam(i).getAddr3() != null)
            		SterMainMenuActivity.t.rem_reg(Integer.valueOf(list.menu.getParam(i).getAddr3()));
        	}
    	}
    	
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    /**
     * Registers are removed before ctx is cleared. The activity finishes directly without calling
     * super.onBackPressed.
     */
    @Override public void onBackPressed() {
        del_regs();
        ctx = null;
        this.finish();
    }
    
    /**
     * Passes a register value to the list, and does nothing before the list exists.
     */
    public void update_val(int addr, int val) {
    	if(list != null)
    		list.update(addr, val);
    }
    
    /**
     * Rebuilds the list from the stored controller name, menu index and format.
     */
    public void refresh() {
    	list = new MivivioListParam(SterParamActivity.this,ster,m,format);
    }
    
    /**
     * Makes a new Toast on the application context for each message. Failures are ignored.
     */
    public void OnError(String s) {
		try {
			Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}
}
