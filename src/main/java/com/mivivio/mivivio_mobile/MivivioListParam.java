package com.mivivio.mivivio_mobile;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the rows of the parameter list for one controller menu. It also registers each row's
 * register addresses for reading over the connection held in SterMainMenuActivity.t.
 */
public class MivivioListParam {

    XmlData xdata = null;
    XmlDataMenu menu = null;
    /**
     * These six lists are parallel: add_to_adapter appends exactly one entry to each, so index i
     * in every list describes the same row. Append to them only through add_to_adapter.
     */
    final ArrayList<String> list_str_text = new ArrayList<String>();
    final ArrayList<Integer> list_type = new ArrayList<Integer>();
    final ArrayList<String[]> list_str_combo = new ArrayList<String[]>();
    final ArrayList<String[]> list_str_combov = new ArrayList<String[]>();
    final ArrayList<String[]> list_str_comboi = new ArrayList<String[]>();
    final ArrayList<String> list_str_jedn = new ArrayList<String>();
    private SterParamActivity ctx = null;
    private ListView listv = null;
    private int format = 0;

    /**
     * Reads the definitions for nazwa_ster, picks the menu at menu_index, queues its preset
     * writes, then adds one row per supported parameter. If no matching definition is found, it returns before
     * any adapter or scroll listener is set.
     */
    public MivivioListParam(SterParamActivity ctx, String nazwa_ster, int menu_index, int format) {

        this.ctx = ctx;
        this.format = format;

        // Any exception while reading leaves xdata null and ends in the early return below.
        try {

            XmlHandler xms = new XmlHandler();
            List<XmlData> sterownik = xms.read_param(this.ctx, nazwa_ster);

            if (sterownik == null) {
                return;
            }
            // There is no break, so if several entries carry the same name, the last one wins.
            for (int i = 0, len = sterownik.size(); i < len; i++) {
                if (sterownik.get(i).getNazwa().equals(nazwa_ster)) {
                    this.xdata = sterownik.get(i);

                }
            }

        } catch (Exception w) {
        }

        if (xdata == null) {
            return;
        }

        menu = xdata.getMenu(menu_index);

        int set_cnt = menu.set_adr_cnt();

        //Ustaw addr dla TCP
        for (int i = 0; i < set_cnt; i++) {
            if (SterMainMenuActivity.t != null) {
                try {
                    // Each preset pair is sent as COMMAND_WRITE with address and value. An entry
                    // whose strings do not parse is skipped on its own without stopping the rest.
                    SterMainMenuActivity.t.add_command(Comm_thread.COMMAND_WRITE, Integer.valueOf(menu.set_adr_get(i)), Integer.valueOf(menu.set_val_get(i)));
                } catch (Exception w) {
                }
            }
        }

        int nrP = menu.get_param_count();
        // Rows follow the order of the parameters in the menu. Only the exact string "true" makes
        // a row editable. A type not listed here adds no row and registers nothing.
        for (int i = 0; i < nrP; i++) {

            String typ = menu.getParam(i).getTyp();
            // A read-only list is shown as a plain read-only value (TYPE_VAL_D), not as a list.
            if (typ.equals("list")) {
                if (menu.getParam(i).getEdycja().equals("true")) {
                    add_list(menu.getParam(i));
                } else {
                    add_val_d(menu.getParam(i));
                }

            } else if (typ.equals("val")) {
                if (menu.getParam(i).getEdycja().equals("true")) {
                    add_val(menu.getParam(i));
                } else {
                    add_val_d(menu.getParam(i));
                }

            } else if (typ.equals("list_ico")) {
                if (menu.getParam(i).getEdycja().equals("true")) {
                    add_ico(menu.getParam(i));
                } else {
                    add_ico_d(menu.getParam(i));
                }

            } else if (typ.equals("time")) {
                if (menu.getParam(i).getEdycja().equals("true")) {
                    add_time(menu.getParam(i));
                } else {
                    add_time_d(menu.getParam(i));
                }

            } else if (typ.equals("time_short")) {
                if (menu.getParam(i).getEdycja().equals("true")) {
                    add_time_short(menu.getParam(i));
                } else {
                    add_time_short_d(menu.getParam(i));
                }

            } else if (typ.equals("time_short_prg")) {
                if (menu.getParam(i).getEdycja().equals("true")) {
                    add_time_short_prg(menu.getParam(i));
                } else {
                    add_time_short_prg_d(menu.getParam(i));
                }

            } else if (typ.equals("prg")) {
                if (menu.getParam(i).getEdycja().equals("true")) {
                    add_prg(menu.getParam(i));
                } else {
                    add_prg_d(menu.getParam(i));
                }

            } else if (typ.equals("big_val")) {
                // big_val is always added the same way, whatever its edit flag.
                add_bval(menu.getParam(i));
            }
        }

        ListDataParam adapter = new ListDataParam(ctx, R.layout.spinner_dd_txt, list_str_text, list_str_combo, list_str_jedn, list_type, xdata.getNazwa(), menu.getNazwa(), menu, this.format, list_str_combov, list_str_comboi);
        listv = (ListView) this.ctx.findViewById(R.id.listParam);
        listv.setAdapter(adapter);
        listv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hiding starts only when the user drags with a finger; a fling or idle state
                // leaves the icons as they are.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    // trash icon as visible state will be hidden
                    hide_trash(view);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Registers one address to be read. Does nothing when no connection object exists, and any
     * error from set_reg is dropped.
     */
    private void add_reg_tcp(int addr) {
        try {
            if (SterMainMenuActivity.t != null) {

                SterMainMenuActivity.t.set_reg(addr);
            }
        } catch (Exception w) {
        }
    }

    /**
     * list_val and list_ico must hold at least as many items as list_text. The arrays are sized by
     * list_text, and extra items are ignored. typ is one of the ListDataParam.TYPE_* row types.
     */
    private void add_to_adapter(String param_name, ArrayList<String> list_text, ArrayList<String> list_val, ArrayList<String> list_ico, String jedn, int typ) {

        //Dodaj typ
        list_str_text.add(param_name);
        list_type.add(typ);

        //Dodaj listę elementów zwrotnych
        String[] param_list_text = new String[list_text.size()];
        for (int i = 0; i < list_text.size(); i++) {
            param_list_text[i] = list_text.get(i);
        }
        list_str_combo.add(param_list_text);

        //Dodaj listę wartości
        String[] param_list_val = new String[list_text.size()];
        for (int i = 0; i < list_text.size(); i++) {
            param_list_val[i] = list_val.get(i);
        }
        list_str_combov.add(param_list_val);

        //Dodaj listę ikon
        String[] param_list_ico = new String[list_text.size()];
        for (int i = 0; i < list_text.size(); i++) {
            param_list_ico[i] = list_ico.get(i);
        }
        list_str_comboi.add(param_list_ico);

        list_str_jedn.add(jedn);
    }

    private void add_list(XmlDataParam xp) {

        //Dodaj TEXT
        ArrayList<String> param_list_text = new ArrayList<String>();
        ArrayList<String> param_list_val = new ArrayList<String>();
        ArrayList<String> param_list_ico = new ArrayList<String>();

        // Empty first entry, so option j from the definition sits at index j+1 of the row's
        // arrays.
        param_list_text.add("");
        param_list_val.add("");
        param_list_ico.add("");

        int nrLp = xp.get_param_list_count();
        for (int j = 0; j < nrLp; j++) {

            param_list_text.add(xp.get_param_list_text(j));
            param_list_val.add(xp.get_param_list_val(j));
            param_list_ico.add("");
        }

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_LIST);
        // Address strings must be plain integers. A NumberFormatException here is not caught and
        // leaves the constructor.
        add_reg_tcp(Integer.valueOf(xp.getAdres()));
    }

    private void add_bval(XmlDataParam xp) {

        //Dodaj TEXT NAZWA
        ArrayList<String> param_list_text = new ArrayList<String>();
        // Placeholders shown until a register value arrives.
        param_list_text.add("0");

        //Dodaj VAL WARTOSC
        ArrayList<String> param_list_val = new ArrayList<String>();
        param_list_val.add("0");

        //Dodaj ICO
        ArrayList<String> param_list_ico = new ArrayList<String>();
        param_list_ico.add("");

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_BVAL);

        //Dodaj TCP
        add_reg_tcp(Integer.valueOf(xp.getAddr1()));
        add_reg_tcp(Integer.valueOf(xp.getAddr2()));
        if (xp.getAddr3() != null) {
            add_reg_tcp(Integer.valueOf(xp.getAddr3()));
        }
    }

    private void add_val(XmlDataParam xp) {

        //Dodaj TEXT NAZWA
        ArrayList<String> param_list_text = new ArrayList<String>();
        param_list_text.add("0");

        //Dodaj VAL WARTOSC
        ArrayList<String> param_list_val = new ArrayList<String>();
        param_list_val.add("0");

        //Dodaj ICO
        ArrayList<String> param_list_ico = new ArrayList<String>();
        param_list_ico.add("");

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_VAL);

        //Dodaj TCP
        add_reg_tcp(Integer.valueOf(xp.getAdres()));
    }

    private void add_val_d(XmlDataParam xp) {

        //Dodaj TEXT NAZWA
        ArrayList<String> param_list_text = new ArrayList<String>();
        param_list_text.add("0");

        //Dodaj VAL WARTOSC
        ArrayList<String> param_list_val = new ArrayList<String>();
        param_list_val.add("0");

        //Dodaj ICO
        ArrayList<String> param_list_ico = new ArrayList<String>();
        param_list_ico.add("");

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_VAL_D);

        //Dodaj TCP
        add_reg_tcp(Integer.valueOf(xp.getAdres()));
    }

    private void add_time_d(XmlDataParam xp) {

        //Dodaj TEXT NAZWA
        ArrayList<String> param_list_text = new ArrayList<String>();
        // Placeholder in hh:mm form. The getAdrGodz register is registered before the getAdrMin
        // register.
        param_list_text.add("00:00");

        //Dodaj VAL WARTOSC
        ArrayList<String> param_list_val = new ArrayList<String>();
        param_list_val.add("0");

        //Dodaj ICO
        ArrayList<String> param_list_ico = new ArrayList<String>();
        param_list_ico.add("");

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_VAL_D);

        //Dodaj TCP
        add_reg_tcp(Integer.valueOf(xp.getAdrGodz()));
        add_reg_tcp(Integer.valueOf(xp.getAdrMin()));
    }

    private void add_time(XmlDataParam xp) {

        //Dodaj TEXT NAZWA
        ArrayList<String> param_list_text = new ArrayList<String>();
        param_list_text.add("00:00");

        //Dodaj VAL WARTOSC
        ArrayList<String> param_list_val = new ArrayList<String>();
        param_list_val.add("0");

        //Dodaj ICO
        ArrayList<String> param_list_ico = new ArrayList<String>();
        param_list_ico.add("");

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_TIME);

        //Dodaj TCP
        add_reg_tcp(Integer.valueOf(xp.getAdrGodz()));
        add_reg_tcp(Integer.valueOf(xp.getAdrMin()));
    }

    private void add_time_short_d(XmlDataParam xp) {

        //Dodaj TEXT NAZWA
        ArrayList<String> param_list_text = new ArrayList<String>();
        param_list_text.add("00:00");

        //Dodaj VAL WARTOSC
        ArrayList<String> param_list_val = new ArrayList<String>();
        param_list_val.add("0");

        //Dodaj ICO
        ArrayList<String> param_list_ico = new ArrayList<String>();
        param_list_ico.add("");

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_VAL_D);

        //Dodaj TCP
        add_reg_tcp(Integer.valueOf(xp.getAdres()));
    }

    private void add_time_short(XmlDataParam xp) {

        //Dodaj TEXT NAZWA
        ArrayList<String> param_list_text = new ArrayList<String>();
        param_list_text.add("00:00");

        //Dodaj VAL WARTOSC
        ArrayList<String> param_list_val = new ArrayList<String>();
        param_list_val.add("0");

        //Dodaj ICO
        ArrayList<String> param_list_ico = new ArrayList<String>();
        param_list_ico.add("");

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_TIME_SHORT);

        //Dodaj TCP
        add_reg_tcp(Integer.valueOf(xp.getAdres()));
    }

    private void add_time_short_prg_d(XmlDataParam xp) {

        //Dodaj TEXT NAZWA
        ArrayList<String> param_list_text = new ArrayList<String>();
        // Two-time placeholder. For this type only getAdrGodz1 and getAdrGodz2 are registered,
        // with no minute addresses.
        param_list_text.add("00:00.00:00");

        //Dodaj VAL WARTOSC
        ArrayList<String> param_list_val = new ArrayList<String>();
        param_list_val.add("0");

        //Dodaj ICO
        ArrayList<String> param_list_ico = new ArrayList<String>();
        param_list_ico.add("");

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_PRG_D);

        //Dodaj TCP
        add_reg_tcp(Integer.valueOf(xp.getAdrGodz1()));
        add_reg_tcp(Integer.valueOf(xp.getAdrGodz2()));
    }

    private void add_time_short_prg(XmlDataParam xp) {

        //Dodaj TEXT NAZWA
        ArrayList<String> param_list_text = new ArrayList<String>();
        param_list_text.add("00:00.00:00");

        //Dodaj VAL WARTOSC
        ArrayList<String> param_list_val = new ArrayList<String>();
        param_list_val.add("0");

        //Dodaj ICO
        ArrayList<String> param_list_ico = new ArrayList<String>();
        param_list_ico.add("");

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_TIME_SHORT_PRG);

        //Dodaj TCP
        add_reg_tcp(Integer.valueOf(xp.getAdrGodz1()));
        add_reg_tcp(Integer.valueOf(xp.getAdrGodz2()));
    }

    private void add_ico_d(XmlDataParam xp) {

        //Dodaj TEXT NAZWA
        ArrayList<String> param_list_text = new ArrayList<String>();

        //Dodaj VAL WARTOSC
        ArrayList<String> param_list_val = new ArrayList<String>();

        //Dodaj ICO
        ArrayList<String> param_list_ico = new ArrayList<String>();

        int nrLp = xp.get_param_list_ico_count();
        for (int j = 0; j < nrLp; j++) {
            // Text and value lists are read up to the icon count, so the definition needs at least
            // that many texts and values. Unlike add_ico, there is no leading entry, so option j
            // stays at index j.
            param_list_text.add(xp.get_param_list_text(j));
            param_list_val.add(xp.get_param_list_val(j));
            param_list_ico.add(xp.get_param_list_ico(j));
        }

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_ICON_D);

        //Dodaj TCP
        add_reg_tcp(Integer.valueOf(xp.getAdres()));
    }

    private void add_ico(XmlDataParam xp) {

        //Dodaj TEXT NAZWA
        ArrayList<String> param_list_text = new ArrayList<String>();

        //Dodaj VAL WARTOSC
        ArrayList<String> param_list_val = new ArrayList<String>();

        //Dodaj ICO
        ArrayList<String> param_list_ico = new ArrayList<String>();

        // The leading placeholder shifts option j to index j+1, as in add_list.
        param_list_text.add("0");
        param_list_val.add("0");
        param_list_ico.add("");

        int nrLp = xp.get_param_list_ico_count();
        for (int j = 0; j < nrLp; j++) {
            param_list_text.add(xp.get_param_list_text(j));
            param_list_val.add(xp.get_param_list_val(j));
            param_list_ico.add(xp.get_param_list_ico(j));
        }

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_ICON);

        //Dodaj TCP
        add_reg_tcp(Integer.valueOf(xp.getAdres()));
    }

    private void add_prg_d(XmlDataParam xp) {

        //Dodaj TEXT NAZWA
        ArrayList<String> param_list_text = new ArrayList<String>();
        param_list_text.add("00:00.00:00");

        //Dodaj VAL WARTOSC
        ArrayList<String> param_list_val = new ArrayList<String>();
        param_list_val.add("0");

        //Dodaj ICO
        ArrayList<String> param_list_ico = new ArrayList<String>();
        param_list_ico.add("");

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_PRG_D);

        //Dodaj TCP
        add_reg_tcp(Integer.valueOf(xp.getAdrGodz1()));
        add_reg_tcp(Integer.valueOf(xp.getAdrMin1()));
        add_reg_tcp(Integer.valueOf(xp.getAdrGodz2()));
        add_reg_tcp(Integer.valueOf(xp.getAdrMin2()));
    }

    private void add_prg(XmlDataParam xp) {

        //Dodaj TEXT NAZWA
        ArrayList<String> param_list_text = new ArrayList<String>();
        param_list_text.add("00:00.00:00");

        //Dodaj VAL WARTOSC
        ArrayList<String> param_list_val = new ArrayList<String>();
        param_list_val.add("0");

        //Dodaj ICO
        ArrayList<String> param_list_ico = new ArrayList<String>();
        param_list_ico.add("");

        add_to_adapter(xp.getNazwa(), param_list_text, param_list_val, param_list_ico, xp.getJedn(), ListDataParam.TYPE_PRG);

        //Dodaj TCP
        add_reg_tcp(Integer.valueOf(xp.getAdrGodz1()));
        add_reg_tcp(Integer.valueOf(xp.getAdrMin1()));
        add_reg_tcp(Integer.valueOf(xp.getAdrGodz2()));
        add_reg_tcp(Integer.valueOf(xp.getAdrMin2()));
    }

    /**
     * Forwards a new value of register addr to the adapter. Works only after the constructor has
     * set the adapter on listv.
     */
    public void update(int addr, int val) {
        // get the list's ListDataParam adapter
        ListDataParam adapter = (ListDataParam) listv.getAdapter();
        // update list view item
        adapter.update(listv, addr, val);


    }

    /**
     * Hide remove icon which is visible.
     *
     * @param view list view whose visible cells are checked
     */
    void hide_trash(AbsListView view) {
        // get visible list cell's count
        int cells = view.getChildCount();
        // Only rows currently on screen are checked. Every child's tag must be a
        // ListDataParam.ViewHolderParam.
        for (int i = 0; i < cells; i++) {
            final ListDataParam.ViewHolderParam vh = (ListDataParam.ViewHolderParam) view.getChildAt(i).getTag();
            if (vh.trash_ico.getVisibility() == View.VISIBLE) {
                // make visibility of trash remove icon invisible
                // initialize alpha animation to make view disappear
                AlphaAnimation animation = new AlphaAnimation(1, 0);
                // set animation duration
                animation.setDuration(100);
                // set animation listener
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    // The fade does not keep its end state, so the icon would return to full
                    // opacity. Setting INVISIBLE at the end keeps it hidden while keeping its
                    // layout space.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // after animation finish view will be made invisible
                        vh.trash_ico.setVisibility(View.INVISIBLE);
                    }
                });
                // start animation on trash icon view
                vh.trash_ico.startAnimation(animation);
            }
        }
    }
}
