/*
 * Form for adding or editing one controller's connection settings: IP, port, timeout, slave, a
 * signal switch and a type picked from a spinner. onCreate reads these settings from intent
 * extras. When any of six of them is missing it opens an empty form; otherwise it prefills the
 * fields and selects the stored type. The spinner lists the .xml files in the app's private files
 * directory, which is where SterUpdateWeb downloads to, shown without their extension. The save
 * button runs OnSave, which checks the fields with the regex helpers and passes them to
 * XmlHandler.
 */
package com.mivivio.mivivio_mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SterSettingsActivity extends Activity {
//	Controller connection parameters
	private String g_ip = null, g_port = null, g_tm = null, g_nazwa = null, g_typ = null, g_slave = null;
	private String g_signal = null;
	private static final String button_save = "Zapisz";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ster_settings);
		
		g_ip = getIntent().getStringExtra("ip");
		g_port = getIntent().getStringExtra("port");
		g_tm = getIntent().getStringExtra("tm");
		g_nazwa = getIntent().getStringExtra("ster");
		g_typ = getIntent().getStringExtra("typ");
		g_slave = getIntent().getStringExtra("slave");
		g_signal = getIntent().getStringExtra("signal");
		
		// Add mode needs only one of these six extras to be missing; edit mode needs all six.
		if(g_ip == null || g_port == null || g_tm == null
				|| g_nazwa == null || g_typ == null
						|| g_slave == null) {
			// Adding new
			Spinner sp = (Spinner)findViewById(R.id.spinnerSettSter);
			ArrayList<String> _v_files = new ArrayList<String>();
			int i;

			// File.list returns null when the directory can't be listed, and the spinner then
			// stays empty.
			String _files[] = get_sett_xml();

			if(_files != null) {
					for(i=0;i<_files.length;i++) {
					String _fn = _files[i];
					// Strips the four-character extension, so "boiler.xml" becomes "boiler". The
					// filter in get_sett_xml guarantees an .xml suffix in any letter case, so the
					// name is at least four characters long.
					_fn = _fn.substring(0, _fn.length() - 4);
					_v_files.add(_fn);       	
				}
			}

			MyListAdapter madapter = new MyListAdapter(this, R.layout.spinner_dd_txt, _v_files);
			sp.setAdapter(madapter);
		}
		else {
			getActionBar().setTitle("Zmień ustawienia");
			// Editing an existing controller

			EditText edt = (EditText)findViewById(R.id.editSettName);
			edt.setText(g_nazwa);
			edt = (EditText)findViewById(R.id.editSettIP);
			edt.setText(g_ip);
			edt = (EditText)findViewById(R.id.editSettPort);
			edt.setText(g_port);
			edt = (EditText)findViewById(R.id.editSettTimeout);
			edt.setText(g_tm);
			edt = (EditText)findViewById(R.id.editSettSlave);
			edt.setText(g_slave);

			Switch sw = (Switch)findViewById(R.id.switchSignal);
			// Only the exact string "true" checks the switch. OnSave writes back one of the same
			// two strings.
			if(g_signal.equals("true"))
				sw.setChecked(true);
			else
				sw.setChecked(false);

			Spinner sp = (Spinner)findViewById(R.id.spinnerSettSter);
			ArrayList<String> _v_files = new ArrayList<String>();
			int i;

			String _files[] = get_sett_xml();

			if(_files != null) {
				for(i=0;i<_files.length;i++) {
					String _fn = _files[i];
					_fn = _fn.substring(0, _fn.length() - 4);
					_v_files.add(_fn);       	
				}
			}

			MyListAdapter madapter = new MyListAdapter(this, R.layout.spinner_dd_txt, _v_files);
			sp.setAdapter(madapter);
			// getPosition returns -1 when no listed file matches the stored type; the spinner then
			// keeps its default selection.
			int spinnerPosition = madapter.getPosition(g_typ);
			if(spinnerPosition != -1)
				sp.setSelection(spinnerPosition);
		}

		// Builds the save button from the shared mivivio_button layout and appends it as the last
		// child of layout_ster_settings.
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup btngroup = (ViewGroup)findViewById(R.id.layout_ster_settings);
		View _ch = null;

//		Save - button
		_ch = li.inflate(R.layout.mivivio_button, null);
		ImageView image_ch = (ImageView)_ch.findViewById(R.id.thumbnail_view);
		image_ch.setImageResource(R.drawable.fb_save);
		TextView text_ch = (TextView)_ch.findViewById(R.id.message_view);
		text_ch.setText(button_save);
		// Gives the whole button a pressed look while its label is touched, because the touch
		// lands on the text and not on its parent. The click fires on ACTION_DOWN through
		// performClick, so saving starts on press rather than on release. Returning true consumes
		// the down event, so the view's own touch handling does not also process it.
		text_ch.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev)
			{
				boolean handled = false;
				// The cast requires the label's direct parent in mivivio_button to be a
				// RelativeLayout.
				RelativeLayout _parent = (RelativeLayout)v.getParent();

				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					_parent.setPressed(true);
					v.performClick();
					handled = true;
				} else if (ev.getAction() == MotionEvent.ACTION_UP ||
						ev.getAction() == MotionEvent.ACTION_CANCEL) {
					_parent.setPressed(false);
				}

				return handled;
			}
		});
		text_ch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
        		OnSave();
			}
        	});
        btngroup.addView(_ch);
	}
	
    /**
     * Returns the names in the app's private files directory that end in .xml, ignoring letter
     * case. It skips names starting with an underscore, such as the _ster.xml, _sel.xml and
     * _disabled.xml that SterUpdateWeb leaves in place.
     */
    private String[] get_sett_xml() {
    	FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename)
            {
        		// Locale.ENGLISH keeps lowercasing independent of the device language, so
        		// "MENU.XML" still passes.
        		String lowercaseName = filename.toLowerCase(Locale.ENGLISH);
    			if (lowercaseName.startsWith("_"))
    				return false;
    			if (lowercaseName.endsWith(".xml"))
    				return true;
               return false;
            }
          };

          return this.getFilesDir().list(filter);
    }
    
	/**
	 * One to five digits and nothing else, because matches() needs the whole input to match. "502"
	 * passes, while "" and "50a" fail. The numeric range is not checked, so "99999" also passes.
	 */
	private static final String PORT_PATTERN = "(\\d{1,5})";
	
	/**
	 * Returns true only when the whole string matches IPADDRESS_PATTERN. The pattern is compiled
	 * again on each call.
	 */
	public boolean validate(final String ip){
		  Pattern pattern;
		  Matcher matcher;
		  pattern = Pattern.compile(IPADDRESS_PATTERN);
		  matcher = pattern.matcher(ip);
		  return matcher.matches();	    	    
	}

	public boolean validate_port(final String port){
		  Pattern pattern;
		  Matcher matcher;
		  pattern = Pattern.compile(PORT_PATTERN);
		  matcher = pattern.matcher(port);
		  return matcher.matches();	    	    
	}

	/**
	 * Two to five digits: "5" fails and "1000" passes. OnSave applies it to the timeout field.
	 */
	private static final String TM_PATTERN = "(\\d{2,5})";
	
	public boolean validate_tm(final String tm){
		  Pattern pattern;
		  Matcher matcher;
		  pattern = Pattern.compile(TM_PATTERN);
		  matcher = pattern.matcher(tm);
		  return matcher.matches();	    	    
	}

	/**
	 * Checks run in order: name, then IP, then port, then timeout. A failed check returns before
	 * finish(), so the form stays open for correction. Every other path, including an exception,
	 * reaches finish().
	 */
	public void OnSave() {

		try {
			EditText edt = (EditText)findViewById(R.id.editSettName);
			String nazwa_sgs = edt.getText().toString();
			edt = (EditText)findViewById(R.id.editSettPort);
			String port_sgs = edt.getText().toString();
			edt = (EditText)findViewById(R.id.editSettIP);
			String ip_sgs = edt.getText().toString();
			edt = (EditText)findViewById(R.id.editSettSlave);
			String slave_sgs = edt.getText().toString();
			edt = (EditText)findViewById(R.id.editSettTimeout);
			String timeout_st = edt.getText().toString();

			String signal_sgs = null;
			Switch sw = (Switch)findViewById(R.id.switchSignal);
			if(sw.isChecked())
				signal_sgs = "true";
			else
				signal_sgs = "false";

			if(nazwa_sgs == null) {
				OnError("Błąd podczas zapisywania ustawień.");
				return;
			}
			else if(nazwa_sgs.equals("")) {
				OnError("Wprowadź nazwę sterownika.");
				return;
			}
			// An empty IP is rejected by name here. Port and timeout rely on their patterns alone,
			// and those patterns already reject an empty string.
			if(ip_sgs == null) {
				OnError("Błąd podczas zapisywania ustawień.");
				return;
			}
			else if(ip_sgs.equals("") || !validate(ip_sgs)) {
				OnError("Wprowadź poprawny IP sterownika.");
				return;
			}
			else if(port_sgs == null) {
				OnError("Błąd podczas zapisywania ustawień.");
				return;
			}
			else if(!validate_port(port_sgs)) {
				OnError("Wprowadź poprawny port sterownika.");
				return;
			}
			else if(!validate_tm(timeout_st)) {
				OnError("Wprowadź poprawny timeout sterownika.");
				return;
			}

			// The selected item is a type name, which is a file name without .xml.
			Spinner sp = (Spinner)findViewById(R.id.spinnerSettSter);
			String sel_ster = sp.getSelectedItem().toString();

			// The return codes handled below are 2 for a name already in use, 0 for a save failure
			// and 1 for success. Any other value reaches finish() without a message.
			XmlHandler _xmlHandler = new XmlHandler();
			int _set_ster = _xmlHandler.set_saved_ster(this, 
					nazwa_sgs, ip_sgs, port_sgs, timeout_st, sel_ster, slave_sgs, g_nazwa, signal_sgs);

			if(_set_ster == 2) {
				OnError("Sterownik o takiej nazwie już istnieje.");
				return;
			}
			else if(_set_ster == 0) {
				OnError("Błąd podczas zapisywania ustawień.");
				return;
			}
			else if(_set_ster == 1) {
				// Records the saved name via set_last_ster, then shows the saved message through
				// the same toast helper that reports errors.
				_xmlHandler.set_last_ster(this, nazwa_sgs);
				OnError("Zapisano...");
			}

		} catch (Exception e) {
			OnError("Błąd podczas zapisywania ustawień.");
		}

		finish();
	}

    /**
     * Shows the text as a short toast. It uses the application context rather than the activity,
     * which finish() may already be closing. Any exception from the toast is swallowed.
     */
    private void OnError(String text) {
    	try {
    		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    	} catch (Exception e) {
    	}    	
    }
	
	private static final String IPADDRESS_PATTERN = 
	        "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    
	/**
	 * Spinner adapter that draws both the closed spinner and its drop-down rows with
	 * spinner_dd_txt. It caches each row's TextView in a ViewHolderParam tag. As an inner class it
	 * can call the activity's getSystemService.
	 */
	public class MyListAdapter extends ArrayAdapter<String> 
	{

		public MyListAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
		}

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }
	
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
    		return getCustomView(position, convertView, parent);
	    }

	    public View getCustomView(int position, View convertView, ViewGroup parent) {
	    	// A new view is inflated against parent without being attached, because the spinner
	    	// attaches the returned view itself.
	    	if(convertView == null) {
	        	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view = inflater.inflate(R.layout.spinner_dd_txt,  parent, false);
	            ViewHolderParam holder = new ViewHolderParam();
	            
	            holder.txt = (TextView)view.findViewById(R.id.spinner_txt);
	            holder.txt.setText(getItem(position));
	            view.setTag(holder);
	            return view;
	    	}
	    	else {
	            ViewHolderParam holder = (ViewHolderParam)convertView.getTag();
	            // A recycled view with no holder tag is returned as it is and keeps its previous
	            // text.
	            if(holder == null)
	            	return convertView;
	        	
	            holder.txt.setText(getItem(position));
	            return convertView;
	    	}
	    }

	  class ViewHolderParam {
	        TextView txt;
	    }
	}
}
