/*
 * Lists the controllers saved through XmlHandler in a single-choice ListView and adds a column of
 * five buttons under it at runtime. A tapped row becomes sel_ster and its name is stored with
 * set_last_ster. Connect, edit and delete act only on sel_ster and show a toast while it is null.
 * onResume calls fill_list whenever the screen returns, so a controller added, renamed or deleted
 * elsewhere shows up and the stored choice is checked again.
 */
package com.mivivio.mivivio_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: the list of saved controllers with the buttons that connect to, add, edit, delete
 * them and update the definitions.
 */
public class SterChooseActivity extends Activity {
	/**
	 * These three labels are literals, while connect and add come from string resources; the tests
	 * find buttons by these exact texts.
	 */
	private static final String button_edit = "Edytuj";
	private static final String button_delete = "Usuń";
	private static final String button_update = "Aktualizuj";
	/**
	 * fill_list rebuilds this in the same order as the adapter's names, so a clicked position
	 * indexes it directly.
	 */
	private List<XmlSterParam> l_ster = null;
	/**
	 * Null means nothing is chosen. A row click sets it, and so does fill_list when the stored
	 * last name is listed.
	 */
	private XmlSterParam sel_ster = null;
	private ListView lv = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ster_choose);
		getActionBar().setTitle(R.string.title_ster_ch);

		lv = (ListView)findViewById(R.id.choose_list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Storing the name rather than the position lets fill_list find the choice again
				// after the list is reread.
				sel_ster = l_ster.get(position);
				new XmlHandler().set_last_ster(SterChooseActivity.this, sel_ster.get_nazwa());
			}
		});

		add_button(R.drawable.fb_connect, getString(R.string.ster_ch_connect), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a choice, with_extras would read a null sel_ster, so the button only
				// shows the toast.
				if(sel_ster == null) { OnError(); return; }
				startActivity(with_extras(SterMainMenuActivity.class));
			}
		});
		add_button(R.drawable.fb_new, getString(R.string.ster_ch_add), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SterChooseActivity.this, SterSettingsActivity.class));
			}
		});
		add_button(R.drawable.fb_edit, button_edit, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(sel_ster == null) { OnError(); return; }
				// Edit sends the same six extras plus typ, seven in all.
				startActivity(with_extras(SterSettingsActivity.class).putExtra("typ", sel_ster.get_typ()));
			}
		});
		add_button(R.drawable.fb_delete, button_delete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(sel_ster == null) { OnError(); return; }
				new XmlHandler().del_ster(SterChooseActivity.this, sel_ster.get_nazwa());
				// Rereading the file drops the deleted row. Its name no longer matches any listed
				// name, so sel_ster ends null unless another row has the same name.
				fill_list();
			}
		});
		add_button(R.drawable.fb_refresh, button_update, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SterChooseActivity.this, SterUpdateWeb.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also runs right after onCreate, so the list is first filled here.
		fill_list();
	}

	/**
	 * Rebuilds the list from _ster.xml and selects the controller stored by set_last_ster.
	 */
	private void fill_list() {
		XmlHandler xh = new XmlHandler();
		l_ster = xh.get_saved_ster(this);
		// A null result is treated as no saved controllers, which shows list_view_empty below.
		if(l_ster == null) l_ster = new ArrayList<XmlSterParam>();
		String last = xh.get_last_ster(this);
		ArrayList<String> names = new ArrayList<String>();
		sel_ster = null;
		for(XmlSterParam x : l_ster) {
			names.add(x.get_nazwa());
			// With [Dom, Biuro] and a stored last name of "Biuro", sel_ster becomes Biuro and row
			// 1 is checked. A stored name that is not listed leaves nothing chosen.
			if(x.get_nazwa().equals(last)) sel_ster = x;
		}
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		if(sel_ster != null) lv.setItemChecked(names.indexOf(last), true);
		((TextView)findViewById(R.id.choose_text)).setText(names.isEmpty() ? R.string.list_view_empty : R.string.ster_ch_choose);
	}

	/**
	 * An intent with the chosen controller's connection settings, as SterMainMenuActivity and
	 * SterSettingsActivity read them.
	 */
	private Intent with_extras(Class<?> screen) {
		// Callers must check sel_ster first; each button that calls this does.
		Intent mIntent = new Intent(this, screen);
		mIntent.putExtra("ip", sel_ster.get_ip());
		mIntent.putExtra("port", sel_ster.get_port());
		mIntent.putExtra("tm", sel_ster.get_timeout());
		mIntent.putExtra("slave", sel_ster.get_slave());
		mIntent.putExtra("signal", sel_ster.get_signal());
		mIntent.putExtra("ster", sel_ster.get_nazwa());
		return mIntent;
	}

	/**
	 * Adds one button from R.layout.mivivio_button, pressed and clicked through its label as in
	 * SterSettingsActivity.
	 */
	private void add_button(int ico, String text, View.OnClickListener listener) {
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated without a parent and then appended to layout_ster_choose, so the
		// buttons appear in the order onCreate adds them.
		View _ch = li.inflate(R.layout.mivivio_button, null);
		((ImageView)_ch.findViewById(R.id.thumbnail_view)).setImageResource(ico);
		TextView text_ch = (TextView)_ch.findViewById(R.id.message_view);
		text_ch.setText(text);
		// The click fires on touch-down, not on release, and the parent row's pressed state gives
		// the feedback. The cast requires the label's parent in mivivio_button to be a
		// RelativeLayout.
		text_ch.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				RelativeLayout _parent = (RelativeLayout)v.getParent();
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					_parent.setPressed(true);
					v.performClick();
					return true;
				}
				// Up and cancel clear the row's pressed state; returning false passes them on to
				// the TextView's own touch handling.
				if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
					_parent.setPressed(false);
				return false;
			}
		});
		text_ch.setOnClickListener(listener);
		((ViewGroup)findViewById(R.id.layout_ster_choose)).addView(_ch);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_about) {
			// A null listener on OK just closes the dialog.
			new AlertDialog.Builder(this).setView(getLayoutInflater().inflate(R.layout.about, null))
					.setPositiveButton("OK", null).show();
			return true;
		}
		if(item.getItemId() == R.id.action_about_mivivio) {
			startActivity(new Intent(this, AboutCompActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void OnError() {
		Toast.makeText(getApplicationContext(), "Wybierz sterownik z listy.", Toast.LENGTH_SHORT).show();
	}
}
