/*
 * Backs a ListView of named parameters, one row per name, where each row's type code picks a
 * layout, an editing style and the way its value is shown. Incoming register values go through
 * update(), which matches the address against the definitions in menu_sel, turns the value into
 * display text in list_sel_option and marks the row in list_updated. getView() then draws each row
 * from that shared per-row state. User edits flow from the row listeners into ask(), which
 * validates and encodes the entry and, once the user confirms, queues a write and marks the row
 * unknown until a new value arrives. While a field has focus or a trash icon is shown,
 * disable_data_changed pauses redraws, and tapping a shown trash icon records the parameter as
 * disabled and reloads the screen.
 */
package com.mivivio.mivivio_mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Extends ArrayAdapter<String>, so the items are the parameter names and getItem(position) returns
 * the name shown in a row. Every per-row list below is indexed by the row's original index, which
 * mIdMap and getItemId() hand out, and listeners recover that index from the name text in the row.
 * Names therefore have to be unique: a repeated name keeps only its last index in mIdMap, and
 * getCount() then reports fewer rows than the name list holds.
 */
public class ListDataParam extends ArrayAdapter<String> {

    /**
     * Row type codes, one per row in list_type and copied into ViewHolderParam.type, that
     * getView() compares to pick an init_* builder and a refresh_* filler. The _D types and
     * TYPE_BVAL build display-only rows with a TextView or ImageView instead of an editable field.
     * Inside MyListAdapter and MyAdapter, TYPE_LIST and TYPE_VAL are reused only as tags that tell
     * an empty drop-down row from a filled one.
     */
    static final int TYPE_LIST = 0;
    static final int TYPE_VAL = 1;
    static final int TYPE_ICON = 2;
    static final int TYPE_TIME = 3;
    static final int TYPE_PRG = 4;
    static final int TYPE_PRG_D = 5;
    static final int TYPE_VAL_D = 6;
    static final int TYPE_ICON_D = 7;
    static final int TYPE_BVAL = 8;
    static final int TYPE_TIME_SHORT = 9;
    static final int TYPE_TIME_SHORT_PRG = 10;
    /**
     * Maps each parameter name to its index in the constructor's list. Only the constructor fills
     * it, which is what lets hasStableIds() return true. getCount() returns its size, and every
     * listener looks its row up here by the text of the row's name view, so a name that is not a
     * key makes the unboxing of the lookup throw.
     */
    HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

    /**
     * Display text for each row, the state that update() writes and refresh_* reads. Time rows
     * hold "hh:mm", program rows "hh:mm.hh:mm" with '.' between the two halves, value rows the
     * formatted number and list rows the chosen entry text. The sentinel "_'?" marks a value that
     * is unknown or out of range and is drawn as a red "?". Focus listeners also overwrite an
     * entry with the text currently typed.
     */
    ArrayList<String> list_sel_option = new ArrayList<String>();
    /**
     * Text for each row's *_jedn view, indexed like the rows; it is only displayed.
     */
    ArrayList<String> list_str_jedn = null;
    /**
     * Type code per row, kept by reference from the caller and indexed by the row's original
     * index. It decides the layout, the refresh and how ask() parses input.
     */
    ArrayList<Integer> list_type = null;
    /**
     * String array per row. For list rows it is the spinner's entry list and for icon rows the
     * label of each icon. ask() searches it for the entered text to find a value in list_str_val
     * at the same index. Several init_* methods put element 0 into their fields as the first text
     * shown, so each array needs at least one element for those row types.
     */
    ArrayList<String[]> list_str_combo = null;
    /**
     * Values parallel to list_str_combo: entry k of a row's array is the value written when entry
     * k of the combo array is chosen. ask() parses the matching entry with Integer.valueOf.
     */
    ArrayList<String[]> list_str_val = null;
    /**
     * Icon file names per row, opened with ctx.openFileInput and decoded by convertBitmap(). A
     * file that cannot be opened falls back to the default list icon.
     */
    ArrayList<String[]> list_str_ico = null;
    /**
     * Selected icon per row as a decimal string. "0" means no selection. update() stores k+1 for a
     * match at index k of the parameter's value list, and the ico_dis code subtracts one before
     * indexing list_str_ico, so "3" shows the file at index 2.
     */
    ArrayList<String> list_str_ico_sel = null;
    /**
     * Receive flags per row, where 0 means no value has arrived yet. Value, list, icon and big
     * value rows become 1. Time rows OR in 0x01 for the hour part and 0x02 for the minute part,
     * and program rows 0x01, 0x02, 0x04 and 0x08 for their four registers. Once a time row reaches
     * 3 or a program row 15, the flags are left alone. List spinners send a write only once the
     * flag is non-zero, and icon spinners only when it is exactly 1.
     */
    ArrayList<Integer> list_updated = null;
    List<String> obj_to_del = null;
    /**
     * Last raw register value seen for each row's big_val parameter, one list per register, all
     * starting at 0. update() stores the incoming part and rebuilds the full number from all
     * stored parts, so a part that has not arrived yet counts as 0.
     */
    ArrayList<Integer> bval_addr1 = null, bval_addr2 = null, bval_addr3 = null;
    ArrayList<Integer> bval_addr1_mul = null, bval_addr2_mul = null, bval_addr3_mul = null;
    /**
     * Activity that hosts the list. It is used to inflate rows, open icon files, show errors
     * through OnError, build dialogs and reload the screen through refresh() after a parameter is
     * hidden.
     */
    private SterParamActivity ctx;

    XmlDataMenu menu_sel = null;
    /**
     * Passed, together with menu and the row's name, to XmlHandler.write_disabled_param when a row
     * is removed through its trash icon.
     */
    private String sterownik = null;
    private String menu = null;

    /**
     * FORMAT_MZ selects sign-magnitude values with bit 15 as the sign, both for display and for
     * entry. Any other value uses plain ints.
     */
    private int format = 0;
    /**
     * disable_data_changed is 1 while an edit field, spinner or icon has focus, or after a long
     * press shows a trash icon. update() still records incoming text then, but skips
     * notifyDataSetChanged(), so a redraw does not overwrite what the user is typing. Focus loss
     * and hide_trash() set it back to 0.
     */
    int disable_data_changed = 0, data_saved = 0;
    /**
     * The lists passed in are stored, not copied, and each must have an entry for every index in
     * lObjects. The per-row lists owned by this adapter get exactly one entry per name here, so
     * their indexes line up with mIdMap.
     */
    public ListDataParam(SterParamActivity ctx, int nResource, List<String> lObjects,
                         ArrayList<String[]> list_str_combo, ArrayList<String> list_str_jednostka,
                         ArrayList<Integer> list_type, String sterownik, String menu, XmlDataMenu menu_sel,
                         int mz_format, ArrayList<String[]> list_str_val, ArrayList<String[]> list_str_ico) {
        // ArrayAdapter keeps lObjects as its item list, so getItem(position) returns these names
        // in their given order.
        super(ctx, nResource, lObjects);

        list_updated = new ArrayList<Integer>();
        list_str_ico_sel = new ArrayList<String>();
        bval_addr1 = new ArrayList<Integer>();
        bval_addr2 = new ArrayList<Integer>();
        bval_addr3 = new ArrayList<Integer>();

        bval_addr1_mul = new ArrayList<Integer>();
        bval_addr2_mul = new ArrayList<Integer>();
        bval_addr3_mul = new ArrayList<Integer>();

        this.ctx = ctx;
        this.list_type = list_type;
        this.list_str_combo = list_str_combo;
        this.list_str_val = list_str_val;
        this.list_str_ico = list_str_ico;

        this.list_str_jedn = list_str_jednostka;
        this.menu = menu;
        this.sterownik = sterownik;
        this.menu_sel = menu_sel;
        format = mz_format;
        obj_to_del = lObjects;
        for (int i = 0; i < lObjects.size(); i++)
        {
            // A repeated name replaces the earlier mapping, while the lists below still grow by
            // one entry per name.
            mIdMap.put(lObjects.get(i), i);
            bval_addr1.add(0);
            bval_addr2.add(0);
            bval_addr3.add(0);
            // The placeholders give update() and refresh_* a '.' and ':' to split on before any
            // value arrives.
            if ((this.list_type.get(i) == TYPE_PRG) || (this.list_type.get(i) == TYPE_PRG_D) || (this.list_type.get(i) == TYPE_TIME_SHORT_PRG))
                list_sel_option.add("--:--.--:--");
            else if ((this.list_type.get(i) == TYPE_TIME) || (this.list_type.get(i) == TYPE_TIME_SHORT))
                list_sel_option.add("--:--");
            else list_sel_option.add("");
            // Each row starts as not received, so list and icon spinners ignore user selections
            // until update() has reported the row's current value.
            list_updated.add(0);
            // Icon rows (TYPE_ICON, TYPE_ICON_D) start with "0", no selection. Later code parses
            // that text as an int.
            if ((list_type.get(i) == TYPE_ICON) || (list_type.get(i) == TYPE_ICON_D))
                list_str_ico_sel.add("0");
            else list_str_ico_sel.add("");
        }
        // Asks the attached view to draw the initial rows with the placeholder texts.
        notifyDataSetChanged();
    }

    /**
     * Formats a plain int according to a pattern text from the parameter definition. The count of
     * X sets the minimum width, a leading 0 pads with zeros, and a trailing ".X" divides by 10 and
     * shows one decimal. For example, "XX.X" with 235 gives "23.5", "00X" with 7 gives "007", and
     * "XXX" with 7 gives "  7", which trim() turns into "7". A pattern not listed here leaves the
     * builder empty and returns "".
     */
    private String convert_u2(String format, int val)
    {
        StringBuilder sb = new StringBuilder();
        // Locale.US fixes the decimal point to '.', the form that Float.valueOf in ask() reads
        // back when a shown value is edited and sent again.
        Formatter form = new Formatter(sb, Locale.US);

        if(format.equals("X")) form.format("%1d", val);
        else if(format.equals("XX")) form.format("%2d", val);
        else if(format.equals("XXX")) form.format("%3d", val);
        else if(format.equals("XXXX")) form.format("%4d", val);
        else if(format.equals("XXXXX")) form.format("%5d", val);
        else if(format.equals("000X")) form.format("%04d", val);
        else if(format.equals("00X")) form.format("%03d", val);
        else if(format.equals("0X")) form.format("%02d", val);
        else if(format.equals("X.X")) form.format("%1.1f", (float)val/10f);
        else if(format.equals("XX.X")) form.format("%2.1f", (float)val/10f);
        else if(format.equals("XXX.X")) form.format("%3.1f", (float)val/10f);
        else if(format.equals("XXXX.X")) form.format("%4.1f", (float)val/10f);

        // Closing the Formatter leaves sb intact, and sb is read next.
        form.close();
        // trim() drops the spaces added by width-only patterns, so "%4d" with 42 returns "42".
        // Zero padding and a leading minus stay.
        return sb.toString().trim();
    }

    /**
     * Formats a sign-magnitude value, with bit 15 as the sign and the low 15 bits as the
     * magnitude. The same pattern table as convert_u2() then applies, with a '-' prepended. For
     * example, 0x8019 has sign 1 and magnitude 25, so "XX.X" gives "-2.5" and "XX" gives "-25".
     */
    private String convert_mz(String format, int val)
    {
        // The shift is arithmetic, so only values from 0x8000 to 0xFFFF give 1 here. An int that
        // is already negative, such as the -5 that update() makes from a sign-extended word, gives
        // -1, skips the mask and is printed by the plain branch as "-5". Values below 0x8000 give
        // 0.
        int sign = val >> 15;
        if(sign == 1) val &= 0x7FFF;

        StringBuilder sb = new StringBuilder();
        Formatter form = new Formatter(sb, Locale.US);

        if(format.equals("X"))
        {
            if(sign == 1) form.format("-%1d", val);
            else form.format("%1d", val);
        }
        else if(format.equals("XX"))
        {
            if(sign == 1) form.format("-%2d", val);
            else form.format("%2d", val);
        }
        else if(format.equals("XXX"))
        {
            if(sign == 1) form.format("-%3d", val);
            else form.format("%3d", val);
        }
        else if(format.equals("XXXX"))
        {
            if(sign == 1) form.format("-%4d", val);
            else form.format("%4d", val);
        }
        else if(format.equals("XXXXX"))
        {
            if(sign == 1) form.format("-%5d", val);
            else form.format("%5d", val);
        }
        else if(format.equals("000X"))
        {
            if(sign == 1) form.format("-%04d", val);
            else form.format("%04d", val);
        }
        else if(format.equals("00X"))
        {
            if(sign == 1) form.format("-%03d", val);
            else form.format("%03d", val);
        }
        else if(format.equals("0X"))
        {
            if(sign == 1) form.format("-%02d", val);
            else form.format("%02d", val);
        }
        else if(format.equals("X.X"))
        {
            float f_tmp = (float)val/10f;
            if(sign == 1) form.format("-%1.1f", f_tmp);
            else form.format("%1.1f", f_tmp);
        }
        else if(format.equals("XX.X"))
        {
            float f_tmp = (float)val/10f;
            if(sign == 1) form.format("-%2.1f", f_tmp);
            else form.format("%2.1f", f_tmp);
        }
        else if(format.equals("XXX.X"))
        {
            float f_tmp = (float)val/10f;
            if(sign == 1) form.format("-%3.1f", f_tmp);
            else form.format("%3.1f", f_tmp);
        }
        else if(format.equals("XXXX.X"))
        {
            float f_tmp = (float)val/10f;
            if(sign == 1) form.format("-%4.1f", f_tmp);
            else form.format("%4.1f", f_tmp);
        }

        // A pattern outside the table leaves the builder empty, and the method returns "".
        form.close();
        return sb.toString().trim();
    }

    /**
     * Counts the distinct names in mIdMap rather than the item list. Both agree when every name is
     * unique.
     */
    @Override
    public int getCount() {
        return mIdMap.size();
    }

    /**
     * Returns the name's index from the constructor, not the current position. getView() and the
     * refresh_* methods use it as the key into list_type, list_sel_option and the other per-row
     * lists.
     */
    @Override
    public long getItemId(int position) {
        String item = getItem(position);

        return mIdMap.get(item);
    }

    /**
     * Ids come from mIdMap, which no code here changes after the constructor, so a row keeps its
     * id for the adapter's lifetime.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Applies one received register value to every row whose parameter uses that address. For each
     * row it scans the definitions in menu_sel for one with the same name. It then compares addr
     * with the address or addresses that the definition's type declares. Each inner break leaves
     * only the definition loop, so a register used by several rows reaches all of them. lv is
     * needed only to reach visible rows of list types when a value has no matching entry.
     */
    public void update(ListView lv, int addr, int val)
    {
        int sel_type;
        for(int i = 0; i < getCount(); i++)
        {
            String current = getItem(i);
            // Fetched once per row; each call costs the number of rows times the number of
            // definitions.
            int param_count = menu_sel.get_param_count();
            for(int j = 0; j < param_count; j++)
            {
                if(current.equals(menu_sel.getParam(j).getNazwa()))
                {
                    // Both start as the unknown sentinel, so a value outside the defined range is
                    // shown as a red "?" instead of a stale number.
                    String str_tmp = "_'?", str_tmp_conv = "_'?";

                    if(menu_sel.getParam(j).getTyp().equals("val"))
                    {
                        // An address that is not a decimal number makes Integer.parseInt throw,
                        // and the exception leaves update() for the caller.
                        String val_zakres_param = menu_sel.getParam(j).getAdres();
                        if(val_zakres_param != null)
                        {
                            if(addr == Integer.parseInt(val_zakres_param))
                            {
                                int val_tmp = val;
                                // With FORMAT_MZ a negative value arrives sign-extended, with all
                                // bits from 15 upward set and the magnitude in the low 15 bits.
                                // Example: 0xFFFF8005 is masked to 5 and negated to -5. A value
                                // with only bit 15 set and the upper bits clear, such as 0x8005,
                                // does not match this test and is range-checked as 32773.
                                if ((format == Mivivio_ModbusTCPSystem.FORMAT_MZ)&&((val&0xffff8000) == 0xffff8000)) {
                                    val_tmp &= 0x00007fff;
                                    val_tmp = 0 - val_tmp;
                                }

                                // The limits are compared through Math.min and Math.max, so a
                                // definition with min and max swapped still bounds the value: min
                                // 50 and max -20 accept -20 to 50. The comparison uses raw
                                // register units, so limits for a "XX.X" pattern are in tenths.
                                int val_min = Integer.valueOf(menu_sel.getParam(j).getMin());
                                int val_max = Integer.valueOf(menu_sel.getParam(j).getMax());
                                if((Math.min(val_min, val_max) <= val_tmp)&&(Math.max(val_min, val_max) >= val_tmp))
                                {
                                    str_tmp = menu_sel.getParam(j).getFormat();
                                    // The same format flag that ask() uses for encoding selects
                                    // sign-magnitude display. With FORMAT_MZ, a value from 0x8000
                                    // to 0xFFFF that passed the range test is still printed
                                    // negative by convert_mz().
                                    if(format == Mivivio_ModbusTCPSystem.FORMAT_MZ) str_tmp_conv = convert_mz(str_tmp, val_tmp);
                                    else str_tmp_conv = convert_u2(str_tmp, val_tmp);
                                }
                                // Same text as before: the row is only marked received, and no
                                // redraw is requested.
                                if(str_tmp_conv.equals(list_sel_option.get(i)))
                                {
                                    if(list_updated.get(i) == 0) list_updated.set(i, 1);
                                    break;
                                }
                                // Example: register value 235 with pattern "XX.X" and plain format
                                // stores "23.5". A redraw follows only when disable_data_changed
                                // is 0.
                                list_sel_option.set(i, str_tmp_conv);
                                if(list_updated.get(i) == 0) list_updated.set(i, 1);
                                if(disable_data_changed == 0) notifyDataSetChanged();

                                break;
                            }
                        }
                    }
                    else if(menu_sel.getParam(j).getTyp().equals("list"))
                    {

                        // A list parameter maps the register value to an entry. The value is
                        // searched among the definition's list values, and the index found picks
                        // the entry text. For example, list values "0", "5" and "10" with value 10
                        // give index 2 and the third text. A negative value skips all of this and
                        // also leaves list_updated untouched.
                        String list_zakres_param = menu_sel.getParam(j).getAdres();
                        if(list_zakres_param != null) {
                            if (addr == Integer.parseInt(list_zakres_param)) {
                                int param_list_count = menu_sel.getParam(j).get_param_list_count();
                                if (val >= 0 && param_list_count >= 0) {
                                    boolean og_found = false;
                                    int c_v = val;
                                    for(int k = 0; k < param_list_count; k++)
                                    {
                                        // Integer.valueOf is unboxed for the comparison, so list
                                        // values compare as numbers. A list value that is not a
                                        // decimal number throws out of update().
                                        if(Integer.valueOf(menu_sel.getParam(j).get_param_list_val(k)) == c_v)
                                        {
                                            // From here on c_v holds the entry index instead of
                                            // the register value.
                                            c_v = k;
                                            og_found = true;
                                            break;
                                        }
                                    }
                                    if (og_found == false)
                                    {
                                        // Works on the visible child of row i. Rows off the screen
                                        // are only marked as received, and their text is kept.
                                        View row = lv.getChildAt(i - lv.getFirstVisiblePosition());
                                        if(row != null)
                                        {
                                            ViewHolderParam holder = (ViewHolderParam) row.getTag();
                                            if (holder.list_cb != null) {

                                                // Resetting only when the text is not yet the
                                                // sentinel keeps repeated unknown values from
                                                // reselecting the spinner each time.
                                                if(!"_'?".equals(list_sel_option.get(i)))
                                                {
                                                    list_sel_option.set(i, "_'?");
                                                    // The closed spinner shows the adapter's sel_item
                                                    // rather than its selection, so the sentinel is
                                                    // pushed into the adapter to draw the red "?".
                                                    MyListAdapter mspa = (MyListAdapter) holder.list_cb.getAdapter();
                                                    mspa.set_sel_item("_'?");
                                                    // Position 0 is the empty entry. Selecting it
                                                    // without the listener keeps this reset from being
                                                    // treated as a user choice, and the listener ignores
                                                    // position 0 anyway.
                                                    setSpinnerSelectionWithoutCallingListener(holder.list_cb, 0);
                                                    mspa.notifyDataSetChanged();
                                                }
                                            }
                                            // Display-only rows show list_sel_option directly, so
                                            // for them the sentinel is stored and a full redraw
                                            // draws the "?". While disable_data_changed is 1, the
                                            // old text is kept.
                                            if ((holder.edit_val_dis != null)) {
                                                if(!list_sel_option.get(i).equals("_'?"))
                                                {
                                                    if(disable_data_changed == 0)
                                                    {
                                                        list_sel_option.set(i, "_'?");
                                                        notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }
                                        if(list_updated.get(i) == 0) list_updated.set(i, 1);
                                        break;
                                    }

                                    // Unchanged text only marks the row received.
                                    if (list_sel_option.get(i).equals(menu_sel.getParam(j).get_param_list_text(c_v)))
                                    {
                                        if(list_updated.get(i) == 0) list_updated.set(i, 1);
                                        break;
                                    }
                                    list_sel_option.set(i, menu_sel.getParam(j).get_param_list_text(c_v));
                                    if(list_updated.get(i) == 0) list_updated.set(i, 1);
                                    if (disable_data_changed == 0) notifyDataSetChanged();
                                }
                                break;
                            }
                        }
                    }
                    else if(menu_sel.getParam(j).getTyp().equals("list_ico"))
                    {
                        // Icon lists follow the list branch, but the result is stored in
                        // list_str_ico_sel as index plus one instead of as text, which leaves "0"
                        // free for no selection.
                        String list_zakres_param = menu_sel.getParam(j).getAdres();
                        if(list_zakres_param != null)
                        {
                            if (addr == Integer.parseInt(list_zakres_param))
                            {
                                int param_list_ico_count = menu_sel.getParam(j).get_param_list_ico_count();
                                if (val >= 0 && param_list_ico_count >= 0)
                                {
                                    boolean og_found = false;
                                    int c_v = val;
                                    for(int k = 0; k < param_list_ico_count; k++)
                                    {
                                        if(Integer.valueOf(menu_sel.getParam(j).get_param_list_val(k)) == c_v)
                                        {
                                            c_v = k;
                                            og_found = true;
                                            break;
                                        }
                                    }
                                    if (og_found == false)
                                    {
                                        View row = lv.getChildAt(i - lv.getFirstVisiblePosition());
                                        if(row != null)
                                        {
                                            ViewHolderParam holder = (ViewHolderParam) row.getTag();
                                            if (holder.list_ico != null)
                                            {
                                                // For an editable icon row, the spinner and its
                                                // adapter are reset to position 0 without calling
                                                // the listener, so the reset cannot start a write.
                                                if(!list_str_ico_sel.get(i).equals("0"))
                                                {
                                                    list_str_ico_sel.set(i, "0");
                                                    MyAdapter mspa = (MyAdapter) holder.list_ico.getAdapter();
                                                    mspa.set_sel_item(0);
                                                    setSpinnerSelectionWithoutCallingListener(holder.list_ico, 0);
                                                    mspa.notifyDataSetChanged();
                                                }
                                            }
                                            // Display-only icon rows redraw from list_str_ico_sel,
                                            // so storing "0" and redrawing shows the file at index
                                            // 0, unless disable_data_changed is 1.
                                            if ((holder.list_ico_dis != null))
                                            {
                                                if(!list_str_ico_sel.get(i).equals("0"))
                                                {
                                                    if(disable_data_changed == 0)
                                                    {
                                                        list_str_ico_sel.set(i, "0");
                                                        notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }
                                        if(list_updated.get(i) == 0) list_updated.set(i, 1);
                                        break;
                                    }

                                    // Example: a match at index 0 is stored as "1", and
                                    // refresh_ico() then selects spinner position 1.
                                    if (list_str_ico_sel.get(i).equals(String.valueOf(c_v+1)))
                                    {
                                        if(list_updated.get(i) == 0) list_updated.set(i, 1);
                                        break;
                                    }
                                    list_str_ico_sel.set(i, String.valueOf(c_v+1));
                                    if(list_updated.get(i) == 0) list_updated.set(i, 1);
                                    if (disable_data_changed == 0) notifyDataSetChanged();
                                }
                                break;
                            }
                        }
                    }
                    else if(menu_sel.getParam(j).getTyp().equals("time"))
                    {
                        // A time parameter uses two registers: the hour register rewrites the part
                        // before ':' and the minute register the part after it. For example, from
                        // "--:--", hour 7 gives "07:--" and a following minute 5 gives "07:05".
                        // Values 0 to 9 get a leading zero and others are written as they are, so
                        // -3 or 123 appear unpadded.
                        String godz_zakres_param = menu_sel.getParam(j).getAdrGodz();
                        if(godz_zakres_param != null)
                        {
                            if (addr == Integer.parseInt(godz_zakres_param)) {
                                int sep_pos = list_sel_option.get(i).indexOf(":");
                                // After a confirmed write, ask() leaves "_'?", which has no ':'.
                                // The placeholder is therefore restored and sep_pos set to its
                                // colon at index 2.
                                if (sep_pos == -1) {
                                    list_sel_option.set(i, "--:--");
                                    sep_pos = 2;
                                }
                                String m_str = list_sel_option.get(i).substring(sep_pos);
                                String tmp_str;
                                if ((val >= 0) && (val < 10)) tmp_str = "0" + String.valueOf(val) + m_str;
                                else tmp_str = String.valueOf(val) + m_str;

                                // An unchanged text leaves both the text and the receive flags as
                                // they are.
                                if(list_sel_option.get(i).equals(tmp_str)) break;
                                list_sel_option.set(i, tmp_str);
                                sel_type = list_updated.get(i);
                                // Bit 0x01 records the hour part. Once both bits make 3, the flags
                                // are no longer touched.
                                if(sel_type != 3) list_updated.set(i, sel_type | 0x01);
                                if (disable_data_changed == 0) notifyDataSetChanged();
                                break;
                            }

                        }

                        // Reached only when the hour address is missing or differs, because a
                        // match above ends the scan with break.
                        String min_zakres_param = menu_sel.getParam(j).getAdrMin();
                        if(min_zakres_param != null)
                        {
                            if (addr == Integer.parseInt(min_zakres_param))
                            {
                                int sep_pos = list_sel_option.get(i).indexOf(":");
                                if (sep_pos == -1)
                                {
                                    list_sel_option.set(i, "--:--");
                                    sep_pos = 2;
                                }
                                // Keeps the hour and its colon, for example "07:" from "07:--",
                                // and appends the new minute.
                                String m_str = list_sel_option.get(i).substring(0, sep_pos+1);
                                String tmp_str;
                                if ((val >= 0) && (val < 10)) tmp_str = m_str + "0" + String.valueOf(val);
                                else tmp_str = m_str + String.valueOf(val);

                                if(list_sel_option.get(i).equals(tmp_str)) break;
                                list_sel_option.set(i, tmp_str);
                                sel_type = list_updated.get(i);
                                if(sel_type != 3) list_updated.set(i, sel_type | 0x02);
                                if (disable_data_changed == 0) notifyDataSetChanged();
                                break;
                            }
                        }


                    }
                    else if(menu_sel.getParam(j).getTyp().equals("time_short"))
                    {
                        // A short time packs hour and minute into one register: the high byte is
                        // val / 256 and the low byte val % 256. For example, 2590 gives 10 and 30,
                        // shown as "10:30". An hour above 24 or a minute above 59 is replaced by
                        // 0, so 7740, which splits into 30 and 60, shows "00:00".
                        String zakres_param = menu_sel.getParam(j).getAdres();
                        if(zakres_param != null)
                        {
                            if (addr == Integer.parseInt(zakres_param))
                            {
                                // The placeholder is restored when the text has no ':', as after
                                // ask() set the sentinel. The new text below is built from
                                // scratch, so only the comparison uses it.
                                int sep_pos = list_sel_option.get(i).indexOf(":");
                                if (sep_pos == -1)
                                {
                                    list_sel_option.set(i, "--:--");
                                }
                                int godzina = (val / 256);
                                int minuty = (val % 256);

                                if ((godzina > 24) || (godzina < 0)) godzina = 0;
                                if ((minuty > 59) || (minuty < 0)) minuty = 0;

                                String tmp_str;
                                if ((godzina >= 0) && (godzina < 10))
                                    tmp_str = "0" + String.valueOf(godzina) + ":";
                                else tmp_str = String.valueOf(godzina) + ":";
                                if ((minuty >= 0) && (minuty < 10))
                                    tmp_str += "0" + String.valueOf(minuty);
                                else tmp_str += String.valueOf(minuty);
                                if(list_sel_option.get(i).equals(tmp_str)) break;
                                list_sel_option.set(i, tmp_str);
                                sel_type = list_updated.get(i);
                                // A single register sets only bit 0x01, so this row's flags settle
                                // at 1.
                                if(sel_type != 3) list_updated.set(i, sel_type | 0x01);
                                if (disable_data_changed == 0) notifyDataSetChanged();
                                break;
                            }
                        }


                    }
                    else if(menu_sel.getParam(j).getTyp().equals("time_short_prg"))
                    {
                        // A short program row holds two packed "hh:mm" values, each from its own
                        // register and unpacked like time_short. The first register writes the
                        // half before '.' and the second the half after it. For example, from
                        // "--:--.--:--", a first register value of 2048 gives "08:00.--:--".
                        String godz_zakres_param1 = menu_sel.getParam(j).getAdrGodz1();
                        if(godz_zakres_param1 != null)
                        {
                            if (addr == Integer.parseInt(godz_zakres_param1))
                            {
                                // 5 is the index of '.' in the placeholder "--:--.--:--".
                                int sep_pos = list_sel_option.get(i).indexOf(".");
                                if (sep_pos == -1)
                                {
                                    list_sel_option.set(i, "--:--.--:--");
                                    sep_pos = 5;
                                }
                                int godzina = (val / 256);
                                int minuty = (val % 256);

                                if ((godzina > 24) || (godzina < 0)) godzina = 0;
                                if ((minuty > 59) || (minuty < 0)) minuty = 0;

                                String m_str = list_sel_option.get(i).substring(0, sep_pos);
                                String tmp_str;
                                if ((godzina >= 0) && (godzina < 10))
                                    tmp_str = "0" + String.valueOf(godzina) + ":";
                                else tmp_str = String.valueOf(godzina) + ":";
                                if ((minuty >= 0) && (minuty < 10))
                                    tmp_str += "0" + String.valueOf(minuty);
                                else tmp_str += String.valueOf(minuty);
                                // Only the first half is compared, so the second half plays no
                                // part in this test.
                                if(m_str.equals(tmp_str)) break;
                                list_sel_option.set(i, tmp_str + list_sel_option.get(i).substring(sep_pos));
                                sel_type = list_updated.get(i);
                                if(sel_type != 3) list_updated.set(i, sel_type | 0x01);
                                if (disable_data_changed == 0) notifyDataSetChanged();
                                break;
                            }
                        }
                        // Example: with "08:00.--:--", a second register value of 4400 splits into
                        // 17 and 48 and gives "08:00.17:48". Both halves set only bit 0x01.
                        String godz_zakres_param2 = menu_sel.getParam(j).getAdrGodz2();
                        if(godz_zakres_param2 != null)
                        {
                            if (addr == Integer.parseInt(godz_zakres_param2))
                            {
                                int sep_pos = list_sel_option.get(i).indexOf(".");
                                if (sep_pos == -1)
                                {
                                    list_sel_option.set(i, "--:--.--:--");
                                    sep_pos = 5;
                                }
                                int godzina = (val / 256);
                                int minuty = (val % 256);
                                if ((godzina > 24) || (godzina < 0)) godzina = 0;
                                if ((minuty > 59) || (minuty < 0)) minuty = 0;

                                String m_str = list_sel_option.get(i).substring(sep_pos+1);
                                String tmp_str;
                                if ((godzina >= 0) && (godzina < 10))
                                    tmp_str = "0" + String.valueOf(godzina) + ":";
                                else tmp_str = String.valueOf(godzina) + ":";
                                if ((minuty >= 0) && (minuty < 10))
                                    tmp_str += "0" + String.valueOf(minuty);
                                else tmp_str += String.valueOf(minuty);
                                if(m_str.equals(tmp_str)) break;
                                list_sel_option.set(i, list_sel_option.get(i).substring(0, sep_pos) + "." + tmp_str);
                                sel_type = list_updated.get(i);
                                if(sel_type != 3) list_updated.set(i, sel_type | 0x01);
                                if (disable_data_changed == 0) notifyDataSetChanged();
                                break;
                            }
                        }


                    }
                    else if(menu_sel.getParam(j).getTyp().equals("prg"))
                    {
                        // A program row uses four registers: hour and minute of a first time and
                        // of a second time, kept as "h1:m1.h2:m2". Each register replaces its own
                        // part and ORs in its bit: 0x01 first hour, 0x02 first minute, 0x04 second
                        // hour, 0x08 second minute. At 15 the flags stop changing.
                        String godz_zakres_param1 = menu_sel.getParam(j).getAdrGodz1();
                        if(godz_zakres_param1 != null)
                        {
                            if (addr == Integer.parseInt(godz_zakres_param1))
                            {
                                int sep_pos = list_sel_option.get(i).indexOf(".");
                                if (sep_pos == -1)
                                {
                                    list_sel_option.set(i, "--:--.--:--");
                                    sep_pos = 5;
                                }
                                // Takes the first half and keeps it from its colon on, so a first
                                // hour of 6 turns "--:--.--:--" into "06:--" plus ".--:--".
                                String m_str = list_sel_option.get(i).substring(0, sep_pos);
                                m_str = m_str.substring(m_str.indexOf(":"));
                                String tmp_str;
                                if ((val >= 0) && (val < 10)) tmp_str = "0" + String.valueOf(val) + m_str;
                                else tmp_str = String.valueOf(val) + m_str;

                                tmp_str += list_sel_option.get(i).substring(sep_pos);
                                if(list_sel_option.get(i).equals(tmp_str)) break;
                                list_sel_option.set(i, tmp_str);
                                sel_type = list_updated.get(i);
                                if(sel_type != 15) list_updated.set(i, sel_type | 0x01);
                                if (disable_data_changed == 0) notifyDataSetChanged();
                                break;
                            }
                        }

                        // Keeps the first hour and its colon, then appends the minute and the rest
                        // from '.'. For example, "06:--.--:--" with minute 30 becomes
                        // "06:30.--:--".
                        String min_zakres_param1 = menu_sel.getParam(j).getAdrMin1();
                        if(min_zakres_param1 != null)
                        {
                            if (addr == Integer.parseInt(min_zakres_param1))
                            {
                                int sep_pos = list_sel_option.get(i).indexOf(".");
                                if (sep_pos == -1)
                                {
                                    list_sel_option.set(i, "--:--.--:--");
                                    sep_pos = 5;
                                }
                                String m_str = list_sel_option.get(i).substring(0, sep_pos);
                                m_str = m_str.substring(0, m_str.indexOf(":") + 1);
                                String tmp_str;
                                if ((val >= 0) && (val < 10)) tmp_str = m_str + "0" + String.valueOf(val);
                                else tmp_str = m_str + String.valueOf(val);
                                tmp_str += list_sel_option.get(i).substring(sep_pos);

                                if(list_sel_option.get(i).equals(tmp_str)) break;
                                list_sel_option.set(i, tmp_str);
                                sel_type = list_updated.get(i);
                                if(sel_type != 15) list_updated.set(i, sel_type | 0x02);
                                if (disable_data_changed == 0) notifyDataSetChanged();
                                break;
                            }
                        }

                        // Rebuilds the second half from the new hour and the old ":minute" part,
                        // then puts back everything up to and including '.'. For example,
                        // "06:30.--:--" with hour 22 becomes "06:30.22:--".
                        String godz_zakres_param2 = menu_sel.getParam(j).getAdrGodz2();
                        if(godz_zakres_param2 != null)
                        {
                            if (addr == Integer.parseInt(godz_zakres_param2))
                            {
                                int sep_pos = list_sel_option.get(i).indexOf(".");
                                if (sep_pos == -1)
                                {
                                    list_sel_option.set(i, "--:--.--:--");
                                    sep_pos = 5;
                                }
                                String m_str = list_sel_option.get(i);
                                m_str = m_str.substring(sep_pos + 1);
                                m_str = m_str.substring(m_str.indexOf(":"));

                                String tmp_str;
                                if ((val >= 0) && (val < 10)) tmp_str = "0" + String.valueOf(val) + m_str;
                                else tmp_str = String.valueOf(val) + m_str;

                                tmp_str = list_sel_option.get(i).substring(0, sep_pos + 1) + tmp_str;

                                if(list_sel_option.get(i).equals(tmp_str)) break;
                                list_sel_option.set(i, tmp_str);
                                sel_type = list_updated.get(i);
                                if(sel_type != 15) list_updated.set(i, sel_type | 0x04);
                                if (disable_data_changed == 0) notifyDataSetChanged();
                                break;
                            }
                        }

                        // Keeps "hour:" of the second half and appends the minute, so
                        // "06:30.22:--" with 15 becomes "06:30.22:15".
                        String min_zakres_param2 = menu_sel.getParam(j).getAdrMin2();
                        if(min_zakres_param2 != null)
                        {
                            if (addr == Integer.parseInt(min_zakres_param2))
                            {
                                int sep_pos = list_sel_option.get(i).indexOf(".");
                                if (sep_pos == -1)
                                {
                                    list_sel_option.set(i, "--:--.--:--");
                                    sep_pos = 5;
                                }
                                String m_str = list_sel_option.get(i);
                                m_str = m_str.substring(sep_pos + 1);
                                m_str = m_str.substring(0, m_str.indexOf(":") + 1);
                                String tmp_str;
                                if ((val >= 0) && (val < 10)) tmp_str = m_str + "0" + String.valueOf(val);
                                else tmp_str = m_str + String.valueOf(val);

                                tmp_str = list_sel_option.get(i).substring(0, sep_pos + 1) + tmp_str;
                                if(list_sel_option.get(i).equals(tmp_str)) break;
                                list_sel_option.set(i, tmp_str);
                                sel_type = list_updated.get(i);
                                if(sel_type != 15) list_updated.set(i, sel_type | 0x08);
                                if (disable_data_changed == 0) notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    else if(menu_sel.getParam(j).getTyp().equals("big_val"))
                    {
                        // A big value is split over two or three registers. Each branch stores the
                        // incoming part for this row, rebuilds the number from all stored parts
                        // and checks it against min and max. A result outside the range keeps the
                        // sentinel text.
                        String zakres_param1 = menu_sel.getParam(j).getAddr1();
                        if(zakres_param1 != null) {
                            if (addr == Integer.parseInt(zakres_param1)) {
                                // min and max are parsed as ints and widened to double for
                                // comparison with the rebuilt value.
                                double val_min = Integer.valueOf(menu_sel.getParam(j).getMin());
                                double val_max = Integer.valueOf(menu_sel.getParam(j).getMax());
                                bval_addr1.set(i, val);
                                if(menu_sel.getParam(j).getAddr3() == null) // jesli dwa rejestry
                                {
                                    // With multipliers, the parts are weighted and summed; parts 3
                                    // and 10 with multipliers 65536 and 1 give 196618. The
                                    // decimals shown depend on the length of the last multiplier's
                                    // text. Three characters give one decimal and each extra
                                    // character one more, up to 8 decimals at 10 characters. Any
                                    // other length gives 9.
                                    if(menu_sel.getParam(j).getAddr1_mul() != -1)
                                    {
                                        double b_val = (bval_addr1.get(i) * menu_sel.getParam(j).getAddr1_mul()) +
                                                       (bval_addr2.get(i) * menu_sel.getParam(j).getAddr2_mul());

                                        if(menu_sel.getParam(j).getAddr2_mul() > 0)
                                        {
                                            str_tmp = "%f";
                                            if(menu_sel.getParam(j).getAddr2_mul_str().length() == 3) str_tmp = "%.1f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 4) str_tmp = "%.2f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 5) str_tmp = "%.3f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 6) str_tmp = "%.4f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 7) str_tmp = "%.5f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 8) str_tmp = "%.6f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 9) str_tmp = "%.7f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 10) str_tmp = "%.8f";
                                            else str_tmp = "%.9f";
                                            // Locale.ENGLISH keeps '.' as the decimal point
                                            // whatever the device language.
                                            str_tmp  = String.format(Locale.ENGLISH, str_tmp, b_val);
                                            if((Math.min(val_min, val_max) <= b_val)&&(Math.max(val_min, val_max) >= b_val))
                                            {
                                                str_tmp_conv = str_tmp;
                                            }
                                        }
                                        else
                                        {
                                            // Without a positive last multiplier, the sum is shown
                                            // with seven decimals.
                                            str_tmp = String.format(Locale.ENGLISH, "%.7f", b_val);
                                            if((Math.min(val_min, val_max) <= b_val)&&(Math.max(val_min, val_max) >= b_val))
                                            {
                                                str_tmp_conv = str_tmp;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Without multipliers, the parts are joined as decimal
                                        // digits: the first part times 10000 plus the second,
                                        // printed as eight zero-padded digits. For example, 12 and
                                        // 345 give 120345, shown as "00120345".
                                        double val_tmp = (bval_addr1.get(i) * 10000) + bval_addr2.get(i);
                                        str_tmp = String.format(Locale.ENGLISH, "%08d", (int)val_tmp);
                                        if((Math.min(val_min, val_max) <= val_tmp)&&(Math.max(val_min, val_max) >= val_tmp))
                                        {
                                            str_tmp_conv = str_tmp;
                                        }
                                    }
                                }
                                else
                                {
                                    if(menu_sel.getParam(j).getAddr1_mul() != -1)
                                    {
                                        double b_val = (bval_addr1.get(i) * menu_sel.getParam(j).getAddr1_mul()) +
                                                (bval_addr2.get(i) * menu_sel.getParam(j).getAddr2_mul()) +
                                                (bval_addr3.get(i) * menu_sel.getParam(j).getAddr3_mul());

                                        if(menu_sel.getParam(j).getAddr3_mul() > 0)
                                        {
                                            str_tmp = "%f";
                                            if(menu_sel.getParam(j).getAddr3_mul_str().length() == 3) str_tmp = "%.1f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 4) str_tmp = "%.2f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 5) str_tmp = "%.3f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 6) str_tmp = "%.4f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 7) str_tmp = "%.5f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 8) str_tmp = "%.6f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 9) str_tmp = "%.7f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 10) str_tmp = "%.8f";
                                            else str_tmp = "%.9f";
                                            str_tmp  = String.format(Locale.ENGLISH, str_tmp, b_val);
                                            if((Math.min(val_min, val_max) <= b_val)&&(Math.max(val_min, val_max) >= b_val))
                                            {
                                                str_tmp_conv = str_tmp;
                                            }
                                        }
                                        else
                                        {
                                            str_tmp = String.format(Locale.ENGLISH, "%.7f", b_val);
                                            if((Math.min(val_min, val_max) <= b_val)&&(Math.max(val_min, val_max) >= b_val))
                                            {
                                                str_tmp_conv = str_tmp;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Three parts without multipliers are joined as the first
                                        // times 1000000, plus the second times 100, plus the
                                        // third. The result is shown as six digits, ':' and two
                                        // digits. For example, 1, 23 and 45 give 1002345, shown as
                                        // "010023:45".
                                        double val_tmp = (bval_addr1.get(i) * 1000000) + (bval_addr2.get(i) * 100) +
                                                bval_addr3.get(i);
                                        str_tmp = String.format(Locale.ENGLISH, "%06d", (int)(val_tmp/100)) +
                                                ":" + String.format("%02d", (int)(val_tmp%100));
                                        if((Math.min(val_min, val_max) <= val_tmp)&&(Math.max(val_min, val_max) >= val_tmp))
                                        {
                                            str_tmp_conv = str_tmp;
                                        }
                                    }
                                }

                                // Only the first register's branch stores the rebuilt text and
                                // redraws. The branches for the other registers just keep their
                                // part.
                                if(str_tmp_conv.equals(list_sel_option.get(i)))
                                {
                                    if(list_updated.get(i) == 0) list_updated.set(i, 1);
                                    break;
                                }
                                list_sel_option.set(i, str_tmp_conv);
                                if(list_updated.get(i) == 0) list_updated.set(i, 1);
                                if(disable_data_changed == 0) notifyDataSetChanged();

                                break;
                            }

                        }
                        // Stores the second part and recomputes as the branch above does. It marks
                        // the row received only when the rebuilt text already equals the stored
                        // one, and it never writes list_sel_option itself.
                        String zakres_param2 = menu_sel.getParam(j).getAddr2();
                        if(zakres_param2 != null)
                        {
                            if (addr == Integer.parseInt(zakres_param2))
                            {
                                double val_min = Integer.valueOf(menu_sel.getParam(j).getMin());
                                double val_max = Integer.valueOf(menu_sel.getParam(j).getMax());
                                bval_addr2.set(i, val);
                                if(menu_sel.getParam(j).getAddr3() == null) // jesli dwa rejestry
                                {
                                    if(menu_sel.getParam(j).getAddr1_mul() != -1)
                                    {
                                        double b_val = (bval_addr1.get(i) * menu_sel.getParam(j).getAddr1_mul()) +
                                                (bval_addr2.get(i) * menu_sel.getParam(j).getAddr2_mul());

                                        if(menu_sel.getParam(j).getAddr2_mul() > 0)
                                        {
                                            str_tmp = "%f";
                                            if(menu_sel.getParam(j).getAddr2_mul_str().length() == 3) str_tmp = "%.1f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 4) str_tmp = "%.2f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 5) str_tmp = "%.3f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 6) str_tmp = "%.4f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 7) str_tmp = "%.5f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 8) str_tmp = "%.6f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 9) str_tmp = "%.7f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 10) str_tmp = "%.8f";
                                            else str_tmp = "%.9f";
                                            str_tmp  = String.format(Locale.ENGLISH, str_tmp, b_val);
                                            if((Math.min(val_min, val_max) <= b_val)&&(Math.max(val_min, val_max) >= b_val))
                                            {
                                                str_tmp_conv = str_tmp;
                                            }
                                        }
                                        else
                                        {
                                            str_tmp = String.format(Locale.ENGLISH, "%.7f", b_val);
                                            if((Math.min(val_min, val_max) <= b_val)&&(Math.max(val_min, val_max) >= b_val))
                                            {
                                                str_tmp_conv = str_tmp;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        double val_tmp = (bval_addr1.get(i) * 10000) + bval_addr2.get(i);
                                        str_tmp = String.format(Locale.ENGLISH, "%08d", (int)val_tmp);
                                        if((Math.min(val_min, val_max) <= val_tmp)&&(Math.max(val_min, val_max) >= val_tmp))
                                        {
                                            str_tmp_conv = str_tmp;
                                        }
                                    }
                                }
                                else
                                {
                                    if(menu_sel.getParam(j).getAddr1_mul() != -1)
                                    {
                                        double b_val = (bval_addr1.get(i) * menu_sel.getParam(j).getAddr1_mul()) +
                                                (bval_addr2.get(i) * menu_sel.getParam(j).getAddr2_mul()) +
                                                (bval_addr3.get(i) * menu_sel.getParam(j).getAddr3_mul());

                                        if(menu_sel.getParam(j).getAddr3_mul() > 0)
                                        {
                                            str_tmp = "%f";
                                            if(menu_sel.getParam(j).getAddr3_mul_str().length() == 3) str_tmp = "%.1f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 4) str_tmp = "%.2f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 5) str_tmp = "%.3f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 6) str_tmp = "%.4f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 7) str_tmp = "%.5f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 8) str_tmp = "%.6f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 9) str_tmp = "%.7f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 10) str_tmp = "%.8f";
                                            else str_tmp = "%.9f";
                                            str_tmp  = String.format(Locale.ENGLISH, str_tmp, b_val);
                                            if((Math.min(val_min, val_max) <= b_val)&&(Math.max(val_min, val_max) >= b_val))
                                            {
                                                str_tmp_conv = str_tmp;
                                            }
                                        }
                                        else
                                        {
                                            str_tmp = String.format(Locale.ENGLISH, "%.7f", b_val);
                                            if((Math.min(val_min, val_max) <= b_val)&&(Math.max(val_min, val_max) >= b_val))
                                            {
                                                str_tmp_conv = str_tmp;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        double val_tmp = (bval_addr1.get(i) * 1000000) + (bval_addr2.get(i) * 100) +
                                                bval_addr3.get(i);
                                        str_tmp = String.format(Locale.ENGLISH, "%06d", (int)(val_tmp/100)) +
                                                ":" + String.format("%02d", (int)(val_tmp%100));
                                        if((Math.min(val_min, val_max) <= val_tmp)&&(Math.max(val_min, val_max) >= val_tmp))
                                        {
                                            str_tmp_conv = str_tmp;
                                        }
                                    }
                                }

                                if(str_tmp_conv.equals(list_sel_option.get(i)) && (list_updated.get(i) == 0))
                                    list_updated.set(i, 1);
                                break;
                            }
                        }
                        // The third part is handled like the second: stored, recomputed and
                        // compared, without changing the shown text.
                        String zakres_param3 = menu_sel.getParam(j).getAddr3();
                        if(zakres_param3 != null)
                        {
                            if (addr == Integer.parseInt(zakres_param3))
                            {
                                double val_min = Integer.valueOf(menu_sel.getParam(j).getMin());
                                double val_max = Integer.valueOf(menu_sel.getParam(j).getMax());
                                bval_addr3.set(i, val);
                                if(menu_sel.getParam(j).getAddr3() == null) // jesli dwa rejestry
                                {
                                    if(menu_sel.getParam(j).getAddr1_mul() != -1)
                                    {
                                        double b_val = (bval_addr1.get(i) * menu_sel.getParam(j).getAddr1_mul()) +
                                                (bval_addr2.get(i) * menu_sel.getParam(j).getAddr2_mul());

                                        if(menu_sel.getParam(j).getAddr2_mul() > 0)
                                        {
                                            str_tmp = "%f";
                                            if(menu_sel.getParam(j).getAddr2_mul_str().length() == 3) str_tmp = "%.1f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 4) str_tmp = "%.2f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 5) str_tmp = "%.3f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 6) str_tmp = "%.4f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 7) str_tmp = "%.5f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 8) str_tmp = "%.6f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 9) str_tmp = "%.7f";
                                            else if(menu_sel.getParam(j).getAddr2_mul_str().length() == 10) str_tmp = "%.8f";
                                            else str_tmp = "%.9f";
                                            str_tmp  = String.format(Locale.ENGLISH, str_tmp, b_val);
                                            if((Math.min(val_min, val_max) <= b_val)&&(Math.max(val_min, val_max) >= b_val))
                                            {
                                                str_tmp_conv = str_tmp;
                                            }
                                        }
                                        else
                                        {
                                            str_tmp = String.format(Locale.ENGLISH, "%.7f", b_val);
                                            if((Math.min(val_min, val_max) <= b_val)&&(Math.max(val_min, val_max) >= b_val))
                                            {
                                                str_tmp_conv = str_tmp;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        double val_tmp = (bval_addr1.get(i) * 10000) + bval_addr2.get(i);
                                        str_tmp = String.format(Locale.ENGLISH, "%08d", (int)val_tmp);
                                        if((Math.min(val_min, val_max) <= val_tmp)&&(Math.max(val_min, val_max) >= val_tmp))
                                        {
                                            str_tmp_conv = str_tmp;
                                        }
                                    }
                                }
                                else
                                {
                                    if(menu_sel.getParam(j).getAddr1_mul() != -1)
                                    {
                                        double b_val = (bval_addr1.get(i) * menu_sel.getParam(j).getAddr1_mul()) +
                                                (bval_addr2.get(i) * menu_sel.getParam(j).getAddr2_mul()) +
                                                (bval_addr3.get(i) * menu_sel.getParam(j).getAddr3_mul());

                                        if(menu_sel.getParam(j).getAddr3_mul() > 0)
                                        {
                                            str_tmp = "%f";
                                            if(menu_sel.getParam(j).getAddr3_mul_str().length() == 3) str_tmp = "%.1f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 4) str_tmp = "%.2f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 5) str_tmp = "%.3f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 6) str_tmp = "%.4f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 7) str_tmp = "%.5f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 8) str_tmp = "%.6f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 9) str_tmp = "%.7f";
                                            else if(menu_sel.getParam(j).getAddr3_mul_str().length() == 10) str_tmp = "%.8f";
                                            else str_tmp = "%.9f";
                                            str_tmp  = String.format(Locale.ENGLISH, str_tmp, b_val);
                                            if((Math.min(val_min, val_max) <= b_val)&&(Math.max(val_min, val_max) >= b_val))
                                            {
                                                str_tmp_conv = str_tmp;
                                            }
                                        }
                                        else
                                        {
                                            str_tmp = String.format(Locale.ENGLISH, "%.7f", b_val);
                                            if((Math.min(val_min, val_max) <= b_val)&&(Math.max(val_min, val_max) >= b_val))
                                            {
                                                str_tmp_conv = str_tmp;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        double val_tmp = (bval_addr1.get(i) * 1000000) + (bval_addr2.get(i) * 100) +
                                                bval_addr3.get(i);
                                        str_tmp = String.format(Locale.ENGLISH, "%06d", (int)(val_tmp/100)) +
                                                ":" + String.format("%02d", (int)(val_tmp%100));
                                        if((Math.min(val_min, val_max) <= val_tmp)&&(Math.max(val_min, val_max) >= val_tmp))
                                        {
                                            str_tmp_conv = str_tmp;
                                        }
                                    }
                                }

                                if(str_tmp_conv.equals(list_sel_option.get(i)) && (list_updated.get(i) == 0))
                                    list_updated.set(i, 1);
                                break;
                            }
                        }


                    }

                }
            }
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // With no view to reuse, a row is built from the type of the row's original index. A type
        // not in the list leaves view null, which is returned as is.
        if (view == null)
        {
            // The id, not the position, indexes list_type, so a row's type follows its name.
            int id = (int)this.getItemId(position);
            if (list_type.get(id) == TYPE_PRG)
                view = init_list_prg(parent, position);
            else if (list_type.get(id) == TYPE_TIME)
                view = init_list_time(parent, position);
            else if (list_type.get(id) == TYPE_VAL)
                view = init_list_val(parent, position);
            else if (list_type.get(id) == TYPE_LIST)
                view = init_list_list(parent, position);
            else if (list_type.get(id) == TYPE_ICON)
                view = init_list_ico(parent, position);
            else if (list_type.get(id) == TYPE_VAL_D)
                view = init_list_val_dis(parent, position);
            else if (list_type.get(id) == TYPE_PRG_D)
                view = init_list_prg_dis(parent, position);
            else if (list_type.get(id) == TYPE_ICON_D)
                view = init_list_ico_dis(parent, position);
            else if (list_type.get(id) == TYPE_BVAL)
                view = init_list_bval(parent, position);
            else if (list_type.get(id) == TYPE_TIME_SHORT)
                view = init_list_time_short(parent, position);
            else if (list_type.get(id) == TYPE_TIME_SHORT_PRG)
                view = init_list_time_short_prg(parent, position);
            // A new row is filled in at once, with the values that have already arrived.
            return view == null ? view : getView(position, view, parent);
        }
        else
        {
            // A recycled view carries its ViewHolderParam as its tag. A view without one is handed
            // back untouched.
            ViewHolderParam holder = (ViewHolderParam) view.getTag();
            if(holder == null) return view;
            else
            {
                int id = (int)this.getItemId(position);
                // A recycled row of another type cannot be refilled, so a fresh one is inflated
                // for this row's type.
                if (list_type.get(id) != holder.type)
                {
                    if (list_type.get(id) == TYPE_PRG)
                        view = init_list_prg(parent, position);
                    else if (list_type.get(id) == TYPE_TIME)
                        view = init_list_time(parent, position);
                    else if (list_type.get(id) == TYPE_VAL)
                        view = init_list_val(parent, position);
                    else if (list_type.get(id) == TYPE_LIST)
                        view = init_list_list(parent, position);
                    else if (list_type.get(id) == TYPE_ICON)
                        view = init_list_ico(parent, position);
                    else if (list_type.get(id) == TYPE_VAL_D)
                        view = init_list_val_dis(parent, position);
                    else if (list_type.get(id) == TYPE_PRG_D)
                        view = init_list_prg_dis(parent, position);
                    else if (list_type.get(id) == TYPE_ICON_D)
                        view = init_list_ico_dis(parent, position);
                    else if (list_type.get(id) == TYPE_BVAL)
                        view = init_list_bval(parent, position);
                    else if (list_type.get(id) == TYPE_TIME_SHORT)
                        view = init_list_time_short(parent, position);
                    else if (list_type.get(id) == TYPE_TIME_SHORT_PRG)
                        view = init_list_time_short_prg(parent, position);

                }
                ViewHolderParam h = (ViewHolderParam) view.getTag();
                if(h == null) return view;
                // Copies the stored per-row state into the view. Every refresh_* also rebinds the
                // row's listeners.
                if (h.type == TYPE_PRG)
                    refresh_prg(h, position);
                else if (h.type == TYPE_TIME)
                    refresh_time(h, position);
                else if (h.type == TYPE_VAL)
                    refresh_val(h, position);
                else if (h.type == TYPE_LIST)
                    refresh_list(h, position);
                else if (h.type == TYPE_ICON)
                    refresh_ico(h, position);

                else if (h.type == TYPE_VAL_D)
                    refresh_val_dis(h, position);
                else if (h.type == TYPE_PRG_D)
                    refresh_prg_dis(h, position);
                else if (h.type == TYPE_ICON_D)
                    refresh_ico_dis(h, position);
                else if (h.type == TYPE_BVAL)
                    refresh_bval(h, position);
                else if (h.type == TYPE_TIME_SHORT)
                    refresh_time_short(h, position);
                else if (h.type == TYPE_TIME_SHORT_PRG)
                    refresh_time_short_prg(h, position);

                return view;
            }
        }
    }

    /**
     * Hides every trash icon that is showing in the list and lets redraws run again. v has to sit
     * directly inside a row whose parent is the ListView, because the grandparent is cast to
     * ListView. Every child must carry a ViewHolderParam whose trash_ico the init_* methods set.
     * Each visible icon fades out over 200 ms and is made INVISIBLE at the end, keeping its place
     * in the layout.
     */
    void hide_trash(View v)
    {
        // Cleared first so that update() may redraw again even though a long press had set it.
        disable_data_changed = 0;
        ListView parent = (ListView)v.getParent().getParent();
        if(parent == null) return;

        // Only the rows currently attached to the ListView are visited.
        int children = parent.getChildCount();
        for(int i = 0; i < children; i++)
        {
            final ViewHolderParam vh = (ViewHolderParam)parent.getChildAt(i).getTag();
            if(vh.trash_ico.getVisibility() == View.VISIBLE)
            {

                AlphaAnimation animation_hide_trash = new AlphaAnimation(1, 0);
                animation_hide_trash.setDuration(200);
                animation_hide_trash.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        vh.trash_ico.setVisibility(ImageView.INVISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                vh.trash_ico.startAnimation(animation_hide_trash);
            }
        }

    }

    /**
     * Accepts an optional '-', then digits, then an optional '.' followed by digits. "-12.5" and
     * "7" pass; "+3", ".5", "5.", "1e3" and "" fail.
     */
    public static boolean isNumeric(String str)
    {
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

    /**
     * Validates the text entered in row pos, turns it into one register address and value, and
     * queues the write after the user confirms. field selects the edited field. For TYPE_TIME, 1
     * is the hour and anything else the minute. For TYPE_PRG, 0..3 are hour 1, minute 1, hour 2 and
     * minute 2. TYPE_TIME_SHORT_PRG uses 0/1 for the first pair and 2/3 for the second, and
     * expects "hh:mm". Every rejection redraws, so the field shows the stored value again.
     */
    public void ask(final int pos, String str_input, int field)
    {
        // Read first, because both the parsing and the confirmation handler depend on the row's
        // type. pos is the row's original index from mIdMap.
        final int type = list_type.get(pos);
        final int addr;
        int val_min;
        int val_max;
        // -1 stays the marker for no value until a branch below assigns one.
        int val_u16 = -1;
        // Every parse inside throws on bad text, a missing address or a missing ':'. The catch
        // turns all of these into one generic error and a redraw.
        try {
            // value assigned to the entered text in the combo list, if any
            String[] arr_x = list_str_combo.get(pos);
            // Runs for every type. TYPE_LIST rows rely on it alone, while the other parsed types
            // overwrite its result below.
            for(int i = 0, len = arr_x.length; i < len; i++)
            {
                if(arr_x[i].equals(str_input))
                {
                    val_u16 = Integer.valueOf(list_str_val.get(pos)[i]);
                    break;
                }
            }
            switch (type) {
                case TYPE_VAL:
                    // Only patterns ending in ".X" change the scale of the entry; all others take
                    // it as an integer.
                    String sel_format = menu_sel.getParam(pos).getFormat();

                    // The entered text and both limits must pass isNumeric(). A limit such as
                    // "-20" passes, and text such as "abc" is reported as a format error.
                    if(!isNumeric(str_input))
                    {
                        ctx.OnError("Nieprawid\u0142owy format wprowadzanej warto\u015bci!");
                        notifyDataSetChanged();
                        return;
                    }
                    if(!isNumeric(menu_sel.getParam(pos).getMin()))
                    {
                        ctx.OnError("Nieprawid\u0142owy format wprowadzanej warto\u015bci!");
                        notifyDataSetChanged();
                        return;
                    }
                    if(!isNumeric(menu_sel.getParam(pos).getMax()))
                    {
                        ctx.OnError("Nieprawid\u0142owy format wprowadzanej warto\u015bci!");
                        notifyDataSetChanged();
                        return;
                    }

                    // Decimal patterns store tenths: the text is multiplied by 10 and the int cast
                    // truncates, so "23.5" becomes 235 and "23.57" also 235. For other patterns, a
                    // text with a decimal point passes isNumeric() but makes Integer.valueOf throw
                    // into the generic error.
                    if(sel_format.equals("XXXX.X") || sel_format.equals("XXX.X") ||
                            sel_format.equals("XX.X") || sel_format.equals("X.X"))
                        val_u16 = (int) (Float.valueOf(str_input) * 10);
                    else val_u16 = Integer.valueOf(str_input);

                    // The limits are compared in the same stored units as the converted entry, so
                    // for "XX.X" they are tenths, as in update(). A limit with a decimal point
                    // passes isNumeric() but makes Integer.valueOf throw, which ends in the
                    // generic error.
                    val_min = Integer.valueOf(menu_sel.getParam(pos).getMin());
                    val_max = Integer.valueOf(menu_sel.getParam(pos).getMax());

                    // As in update(), min and max may be given in either order.
                    if ((Math.min(val_min, val_max) > val_u16) || (Math.max(val_min, val_max) < val_u16)) {
                        ctx.OnError("Warto\u015b\u0107 spoza zakresu!");
                        notifyDataSetChanged();
                        return;
                    }

                    // With FORMAT_MZ a negative entry is encoded sign-magnitude, the reverse of
                    // convert_mz: -25 becomes 25 | 0x8000 = 0x8019. With any other format the
                    // negative int is sent as it is.
                    if (val_u16 < 0) if (format == Mivivio_ModbusTCPSystem.FORMAT_MZ) {
                        val_u16 = Math.abs(val_u16);
                        val_u16 |= 0x8000;
                    }
                    // The address is parsed only after validation, so a value error is reported
                    // before a bad address would be.
                    addr = Integer.valueOf(menu_sel.getParam(pos).getAdres());
                    break;
                // A list entry is written as the value that list_str_val holds for the chosen
                // text. A text not in the combo array keeps -1 and ends in the error branch.
                case TYPE_LIST:
                    addr = Integer.valueOf(menu_sel.getParam(pos).getAdres());
                    break;
                // The two fields of a time row go to separate registers. Hours are accepted from 0
                // to 23 and minutes from 0 to 59.
                case TYPE_TIME:
                    val_u16 = Integer.valueOf(str_input);

                    if(field == 1)
                    {
                        addr = Integer.valueOf(menu_sel.getParam(pos).getAdrGodz());
                        if (val_u16 > 23) {
                            ctx.OnError("Warto\u015b\u0107 spoza zakresu!");
                            notifyDataSetChanged();
                            return;
                        }
                        if (val_u16 < 0) {
                            ctx.OnError("Warto\u015b\u0107 spoza zakresu!");
                            notifyDataSetChanged();
                            return;
                        }
                    }
                    else
                    {
                        addr = Integer.valueOf(menu_sel.getParam(pos).getAdrMin());
                        if (val_u16 > 59) {
                            ctx.OnError("Warto\u015b\u0107 spoza zakresu!");
                            notifyDataSetChanged();
                            return;
                        }
                        if (val_u16 < 0) {
                            ctx.OnError("Warto\u015b\u0107 spoza zakresu!");
                            notifyDataSetChanged();
                            return;
                        }
                    }
                    break;
                // str_input here is already the value text that MyAdapter.get_id_val_from_fn()
                // found for the chosen file. Its "-1" for a missing file ends in the error branch.
                case TYPE_ICON:
                    addr = Integer.valueOf(menu_sel.getParam(pos).getAdres());
                    val_u16 = Integer.valueOf(str_input);
                    break;
                // The field picks the register, and its parity picks the limit: fields 0 and 2 are
                // hours up to 23, and fields 1 and 3 are minutes up to 59.
                case TYPE_PRG:
                {
                    if(field == 0)
                    {
                        addr = Integer.valueOf(menu_sel.getParam(pos).getAdrGodz1());
                    }
                    else if(field == 1)
                    {
                        addr = Integer.valueOf(menu_sel.getParam(pos).getAdrMin1());
                    }
                    else if(field == 2)
                    {
                        addr = Integer.valueOf(menu_sel.getParam(pos).getAdrGodz2());
                    }
                    else
                    {
                        addr = Integer.valueOf(menu_sel.getParam(pos).getAdrMin2());
                    }
                    val_u16 = Integer.valueOf(str_input);
                    if((field == 0) || (field == 2))
                    {
                        if (val_u16 > 23) {
                            ctx.OnError("Warto\u015b\u0107 spoza zakresu!");
                            notifyDataSetChanged();
                            return;
                        }
                        if (val_u16 < 0) {
                            ctx.OnError("Warto\u015b\u0107 spoza zakresu!");
                            notifyDataSetChanged();
                            return;
                        }
                    }
                    else
                    {
                        if (val_u16 > 59) {
                            ctx.OnError("Warto\u015b\u0107 spoza zakresu!");
                            notifyDataSetChanged();
                            return;
                        }
                        if (val_u16 < 0) {
                            ctx.OnError("Warto\u015b\u0107 spoza zakresu!");
                            notifyDataSetChanged();
                            return;
                        }
                    }
                }
                    break;
                // Packs "hh:mm" into one register as hours times 256 plus minutes, the reverse of
                // the unpacking in update(); "10:30" gives 2590. Hours up to 24 are accepted here,
                // unlike the 23 of TYPE_TIME. Text without ':' makes substring throw into the
                // generic error.
                case TYPE_TIME_SHORT:
                {
                    int sep_pos_time = str_input.indexOf(":");
                    int godzina_s = Integer.valueOf(str_input.substring(0, sep_pos_time));
                    int minuty_s = Integer.valueOf(str_input.substring(sep_pos_time + 1));
                    if ((godzina_s > 24) || (minuty_s > 59)) {
                        ctx.OnError("Warto\u015b\u0107 spoza zakresu!");
                        notifyDataSetChanged();
                        return;
                    }
                    if ((godzina_s < 0) || (minuty_s < 0)) {
                        ctx.OnError("Warto\u015b\u0107 spoza zakresu!");
                        notifyDataSetChanged();
                        return;
                    }
                    val_u16 = (godzina_s * 256) + minuty_s;
                    addr = Integer.valueOf(menu_sel.getParam(pos).getAdres());
                }
                break;
                case TYPE_TIME_SHORT_PRG:
                {
                    // Both fields of a pair send the same "hh:mm" text, so either one writes the
                    // whole packed time of its half.
                    if(field == 0 || field == 1 || field == 2 || field == 3)
                    {
                        int sep_pos_time = str_input.indexOf(":");
                        int godzina_s = Integer.valueOf(str_input.substring(0, sep_pos_time));
                        int minuty_s = Integer.valueOf(str_input.substring(sep_pos_time + 1));
                        if ((godzina_s > 24) || (minuty_s > 59)) {
                            ctx.OnError("Warto\u015b\u0107 spoza zakresu!");
                            notifyDataSetChanged();
                            return;
                        }
                        if ((godzina_s < 0) || (minuty_s < 0)) {
                            ctx.OnError("Warto\u015b\u0107 spoza zakresu!");
                            notifyDataSetChanged();
                            return;
                        }
                        val_u16 = (godzina_s * 256) + minuty_s;
                    }
                    // Fields 0 and 1 write the first time's register, and fields 2 and 3 the
                    // second's.
                    if(field == 0 || field == 1)
                    {
                        addr = Integer.valueOf(menu_sel.getParam(pos).getAdrGodz1());
                    }
                    else if (field == 2 || field == 3)
                    {
                        addr = Integer.valueOf(menu_sel.getParam(pos).getAdrGodz2());
                    }
                    else
                    {
                        addr = -1;
                    }
                }
                break;
                // Display-only and big value rows have no address to write, so they end in the
                // error branch.
                default:
                    addr = -1;
                    break;
            }
        }
        catch (Exception e){
            ctx.OnError("Wpisano z\u0142\u0105 warto\u015b\u0107!");
            notifyDataSetChanged();
            return;
        }
        // -1 also means "no value". Each of these ends in the error branch: a converted value of
        // exactly -1, a list text not found among the combo entries, a display-only row type, and
        // a field outside 0..3 for TYPE_TIME_SHORT_PRG.
        if((val_u16 != -1) && (addr != -1))
        {
            // Nothing is sent until the user confirms. The title, message and button texts are
            // fixed strings shown to the user.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle("Zapisz");
            builder.setMessage("Zapisa\u0107 zmiany?");

            // A final copy is needed because the click handler reads it after the method has
            // returned.
            final int val_u16_tmp = val_u16;
            builder.setPositiveButton("Tak", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // Queues COMMAND_WRITE with the register address and the encoded value. The
                    // call is skipped when SterMainMenuActivity.t is null, but the row is still reset
                    // below.
                    if(SterMainMenuActivity.t != null)
                        SterMainMenuActivity.t.add_command(Comm_thread.COMMAND_WRITE, addr, val_u16_tmp);
                    // The row is reset to unknown right after queuing, without a redraw here. The
                    // next in-range value that update() receives for the row then replaces the
                    // sentinel and is drawn.
                    if (type == TYPE_ICON) list_str_ico_sel.set(pos, "0");
                    list_sel_option.set(pos, "_'?");
                    dialog.dismiss();
                }
            });
            // Dismissing by back or an outside touch redraws the rows, so the field goes back to
            // the stored value instead of the unsent entry.
            builder.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            // Declining also redraws, which undoes the typed text.
            builder.setNegativeButton("Nie", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    notifyDataSetChanged();
                    dialog.dismiss();

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            ctx.OnError("Wpisano z\u0142\u0105 warto\u015b\u0107!");
            notifyDataSetChanged();
        }
    }

    /**
     * Cached views of one row, stored as the row's tag. Each init_* fills only the fields its
     * layout has and leaves the rest null, which is why update() checks list_cb, edit_val_dis,
     * list_ico and list_ico_dis for null before using them. type records which init_* built the
     * view, so getView() can tell whether a recycled row fits.
     */
    class ViewHolderParam {
        int type;
        TextView text_list_param;
        Spinner list_cb;
        TextView text_list_jedn;

        TextView text_val_param;
        EditText edit_val;
        TextView text_val_jedn;

        TextView text_prg_param;
        EditText edit_prg11;
        EditText edit_prg12;
        EditText edit_prg21;
        EditText edit_prg22;

        TextView text_time_param;
        EditText edit_time_h;
        EditText edit_time_m;
        TextView text_time_jedn;

        TextView text_ico_param;
        Spinner list_ico;
        TextView text_ico_jedn;

        TextView edit_val_dis;
        ImageView list_ico_dis;
        ImageView trash_ico;
    }

    /**
     * Changes a spinner's selection without letting its listener treat the change as a user
     * choice. The listener is removed at once. A posted task sets the selection and posts another
     * task that puts the listener back, so the listener returns only after the queue has moved
     * past the selection. A selection at or beyond the adapter's count is ignored.
     */
    private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int selection) {
        final OnItemSelectedListener listener = spinner.getOnItemSelectedListener();

        if (listener == null) {
            //just set default selection
            if(selection < spinner.getAdapter().getCount()) spinner.setSelection(selection, true);
            return;
        }

        spinner.setOnItemSelectedListener(null);
        spinner.post(new Runnable() {
            public void run() {
                // A listener present here means the spinner got one again after the removal above,
                // so this request neither selects nor restores anything.
                if(spinner.getOnItemSelectedListener() == null)
                {
                    if(selection < spinner.getAdapter().getCount()) spinner.setSelection(selection, true);

                    spinner.post(new Runnable() {
                        public void run() {
                            spinner.setOnItemSelectedListener(listener);
                        }
                    });
                }
            }
        });
    }
    /**
     * Spinner adapter for TYPE_LIST rows. The closed spinner shows sel_item, the row's stored
     * text, rather than the selected entry. The drop-down shows every entry with a check mark on
     * the one equal to sel_item, and shows position 0 as an empty row.
     */
    public class MyListAdapter extends ArrayAdapter<String> {
        /**
         * Maps entry text to its index. A repeated text keeps only its last index, and getItemId()
         * then returns that index for every copy.
         */
        HashMap<String, Integer> mIdMapAd = new HashMap<>();
        /**
         * Stored text of the row, possibly the sentinel "_'?". It must not be null, since both
         * view methods call equals on it.
         */
        String sel_item = null;
        public MyListAdapter(Context context, int resource, String[] objects, String item_sel) {
            super(context, resource, objects);

            for (int i = 0; i < objects.length; i++) {
                mIdMapAd.put(objects[i], i);
            }
            sel_item = item_sel;
        }
        public void set_sel_item(String item_sel)
        {
            sel_item = item_sel;
        }
        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            return mIdMapAd.get(item);
        }

        /**
         * Holder for spinner rows; within this adapter the name refers to this nested class, not
         * the outer one. type is TYPE_LIST for the empty row layout and TYPE_VAL for an entry with
         * a check mark.
         */
        class ViewHolderParam {
            ImageView ico;
            TextView txt;
            int type;
        }
        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return getCustomDDView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Draws the closed spinner. position is not used: the text comes only from sel_item, and
         * the sentinel is drawn as a red "?".
         */
        public View getCustomView(int position, View view, ViewGroup parent) {
            if (view == null)
            {
                final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = viewInflator.inflate(R.layout.spinner_dd_txt, parent, false);
                ViewHolderParam holder = new ViewHolderParam();
                holder.txt = (TextView) view.findViewById(R.id.spinner_txt);
                if(sel_item.equals("_'?"))
                {
                    holder.txt.setText("?");
                    holder.txt.setTextColor(Color.RED);
                }
                else
                {
                    holder.txt.setText(sel_item);
                    holder.txt.setTextColor(Color.WHITE);
                }
                view.setTag(holder);
                return view;
            }
            else
            {
                ViewHolderParam h = (ViewHolderParam) view.getTag();
                if(h == null) return view;
                {
                    if(sel_item.equals("_'?"))
                    {
                        h.txt.setText("?");
                        h.txt.setTextColor(Color.RED);
                    }
                    else
                    {
                        h.txt.setText(sel_item);
                        h.txt.setTextColor(Color.WHITE);
                    }
                    return view;
                }
            }
        }

        /**
         * Draws one drop-down row. Position 0 uses the empty layout and other positions the
         * check-mark layout. A recycled view whose layout kind does not fit the position is
         * replaced by a newly inflated one.
         */
        public View getCustomDDView(int position, View view, ViewGroup parent) {
            final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Index of this position's text, which equals position unless a text appears more than
            // once.
            int item_pos = (int)this.getItemId(position);
            if (view == null) {
                if (position == 0)
                {
                    view = viewInflator.inflate(R.layout.row_dd_null, parent, false);
                    ViewHolderParam holder = new ViewHolderParam();
                    holder.type = TYPE_LIST;
                    view.setTag(holder);
                    return view;
                }
                else
                {
                    view = viewInflator.inflate(R.layout.spinner_dd_ico_txt, parent, false);
                    ViewHolderParam holder = new ViewHolderParam();
                    holder.type = TYPE_VAL;
                    holder.txt = (TextView) view.findViewById(R.id.spinner_txt);
                    holder.ico = (ImageView) view.findViewById(R.id.spinner_ico);
                    String list_value = getItem(item_pos);
                    if(list_value.equals(sel_item)) holder.ico.setImageResource(R.drawable.fb_check);
                    else holder.ico.setImageResource(android.R.color.transparent);
                    holder.txt.setText(list_value);
                    view.setTag(holder);
                    return view;
                }
            }
            else {
                ViewHolderParam h = (ViewHolderParam) view.getTag();
                if (h == null) return view;
                else {
                    if(position == 0)
                    {
                        if(h.type == TYPE_VAL)
                        {
                            view = viewInflator.inflate(R.layout.row_dd_null, parent, false);
                            ViewHolderParam holder = new ViewHolderParam();
                            holder.type = TYPE_LIST;
                            view.setTag(holder);
                        }
                        return view;
                    }
                    else if(h.type == TYPE_LIST)
                    {
                        view = viewInflator.inflate(R.layout.spinner_dd_ico_txt, parent, false);
                        ViewHolderParam holder = new ViewHolderParam();
                        holder.type = TYPE_VAL;
                        holder.txt = (TextView) view.findViewById(R.id.spinner_txt);
                        holder.ico = (ImageView) view.findViewById(R.id.spinner_ico);
                        String list_value = getItem(item_pos);
                        if (list_value.equals(sel_item)) holder.ico.setImageResource(R.drawable.fb_check);
                        else holder.ico.setImageResource(android.R.color.transparent);
                        holder.txt.setText(list_value);
                        view.setTag(holder);
                        return view;
                    }
                    else
                    {
                        String list_value = getItem(item_pos);
                        if (list_value.equals(sel_item)) h.ico.setImageResource(R.drawable.fb_check);
                        else h.ico.setImageResource(android.R.color.transparent);
                        h.txt.setText(list_value);
                        return view;
                    }
                }
            }
        }
    }
    /**
     * Spinner adapter for TYPE_ICON rows. Its items are icon file names; list_str holds each
     * entry's label and list_val the value written when the entry is chosen, all indexed alike.
     * sel_item is the spinner index parsed from list_str_ico_sel, and the closed spinner shows the
     * icon at that index. Index 0 and entries named "empty" are drawn as empty rows.
     */
    public class MyAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> mIdMapAd = new HashMap<String, Integer>();
        ArrayList<String> list_str = null;
        ArrayList<String> list_val = null;
        ArrayList<String> list_fn = null;
        int sel_item = 0;

        public MyAdapter(Context context, int resource, String[] objects, String[] combo_x, String[] val_x, String sel_fn) {
            super(context, resource, objects);
            // With no file names, the three lists stay null and sel_item stays 0.
            if(objects == null) return;
            list_str = new ArrayList<String>();
            list_val = new ArrayList<String>();
            list_fn = new ArrayList<String>();
            // Bounded by the label array, so the value and file name arrays need at least as many
            // entries.
            for(int i = 0; i < combo_x.length; i++)
            {
                list_str.add(combo_x[i]);
                list_val.add(val_x[i]);
                list_fn.add(objects[i]);
                mIdMapAd.put(objects[i], i);
            }
            // Integer.valueOf throws for non-numeric text, which aborts building the row.
            sel_item = Integer.valueOf(sel_fn);
        }

        public void set_sel_item(int _sel_item)
        {
            sel_item = _sel_item;
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            return mIdMapAd.get(item);
        }

        class ViewHolderParam {
            ImageView ico;
            ImageView chb;
            TextView txt;
            int type;
        }
        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return getCustomDDView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomDDView(int position, View view, ViewGroup parent) {
            final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int item_pos = (int)this.getItemId(position);
            if (view == null) {
                // Index 0 and "empty" entries use the empty layout, so they show no icon or label.
                if (item_pos == 0 || getItem(item_pos).equals("empty")) {
                    view = viewInflator.inflate(R.layout.row_dd_null, parent, false);
                    ViewHolderParam holder = new ViewHolderParam();
                    holder.type = TYPE_LIST;
                    view.setTag(holder);
                    return view;
                } else {
                    view = viewInflator.inflate(R.layout.spinner_dd_ico_txt_cb, parent, false);
                    ViewHolderParam holder = new ViewHolderParam();
                    holder.type = TYPE_VAL;
                    holder.ico = (ImageView) view.findViewById(R.id.spinner_ico);
                    holder.chb = (ImageView) view.findViewById(R.id.spinner_chb);
                    holder.txt = (TextView) view.findViewById(R.id.spinner_txt);
                    holder.txt.setText(list_str.get(item_pos));

                    String icon_fn = getItem(item_pos);
                    Bitmap bitmap = null;
                    try {
                        // Opening a file that does not exist throws, and the catch shows the
                        // default icon. A file that cannot be decoded yields a null bitmap from
                        // convertBitmap(), which is passed on as it is without reaching the
                        // fallback.
                        bitmap = convertBitmap(ctx.openFileInput(icon_fn));
                        holder.ico.setImageBitmap(bitmap);
                    } catch (Exception err) {
                        try {
                            holder.ico.setImageResource(R.drawable.def_list_icon);
                        } catch (Exception err_nf) {
                        }
                    }
                    // The check mark goes on the entry whose index equals sel_item.
                    if(item_pos == sel_item) holder.chb.setImageResource(R.drawable.fb_check);
                    else holder.chb.setImageResource(android.R.color.transparent);
                    view.setTag(holder);
                    return view;
                }
            } else {
                ViewHolderParam h = (ViewHolderParam) view.getTag();
                if (h == null) return view;
                else {
                    if (item_pos == 0 || getItem(item_pos).equals("empty")) {
                        if(h.type == TYPE_VAL)
                        {
                            view = viewInflator.inflate(R.layout.row_dd_null, parent, false);
                            ViewHolderParam holder = new ViewHolderParam();
                            holder.type = TYPE_LIST;
                            view.setTag(holder);
                        }
                        return view;
                    } else {
                        if(h.type == TYPE_LIST)
                        {
                            view = viewInflator.inflate(R.layout.spinner_dd_ico_txt_cb, parent, false);
                            ViewHolderParam holder = new ViewHolderParam();
                            holder.type = TYPE_VAL;
                            holder.ico = (ImageView) view.findViewById(R.id.spinner_ico);
                            holder.chb = (ImageView) view.findViewById(R.id.spinner_chb);
                            holder.txt = (TextView) view.findViewById(R.id.spinner_txt);
                            holder.txt.setText(list_str.get(item_pos));

                            String icon_fn = getItem(item_pos);
                            Bitmap bitmap = null;
                            try {
                                bitmap = convertBitmap(ctx.openFileInput(icon_fn));
                                holder.ico.setImageBitmap(bitmap);
                            } catch (Exception err) {
                                try {
                                    holder.ico.setImageResource(R.drawable.def_list_icon);
                                } catch (Exception err_nf) {
                                }
                            }
                            if(item_pos == sel_item) holder.chb.setImageResource(R.drawable.fb_check);
                            else holder.chb.setImageResource(android.R.color.transparent);
                            view.setTag(holder);
                            return view;
                        }
                        else
                        {
                            String icon_fn = getItem(item_pos);
                            Bitmap bitmap = null;
                            try {
                                bitmap = convertBitmap(ctx.openFileInput(icon_fn));
                                h.ico.setImageBitmap(bitmap);
                            } catch (Exception err) {
                                try {
                                    h.ico.setImageResource(R.drawable.def_list_icon);
                                } catch (Exception err_nf) {
                                }
                            }
                            if(item_pos == sel_item) h.chb.setImageResource(R.drawable.fb_check);
                            else h.chb.setImageResource(android.R.color.transparent);
                            h.txt.setText(list_str.get(item_pos));
                            return view;
                        }
                    }
                }
            }
        }
        /**
         * Draws the closed spinner as the icon of list_fn at sel_item only, without a label,
         * whatever position the spinner reports.
         */
        public View getCustomView(int position, View view, ViewGroup parent) {

            if (view == null)
            {
                final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = viewInflator.inflate(R.layout.spinner_dd_ico, parent, false);
                ViewHolderParam holder = new ViewHolderParam();
                holder.ico = (ImageView) view.findViewById(R.id.spinner_ico);

                String icon_fn = list_fn.get(sel_item);
                Bitmap bitmap = null;
                try
                {
                    bitmap = convertBitmap(ctx.openFileInput(icon_fn));
                    holder.ico.setImageBitmap(bitmap);
                }
                catch(Exception err)
                {
                    try
                    {
                        holder.ico.setImageResource(R.drawable.def_list_icon);
                    }
                    catch(Exception err_nf) {}
                }
                view.setTag(holder);
                return view;
            }
            else
            {
                ViewHolderParam h = (ViewHolderParam) view.getTag();
                if(h == null) return view;
                {
                    String icon_fn = list_fn.get(sel_item);
                    Bitmap bitmap = null;
                    try
                    {
                        bitmap = convertBitmap(ctx.openFileInput(icon_fn));
                        h.ico.setImageBitmap(bitmap);
                    }
                    catch(Exception err)
                    {
                        try
                        {
                            h.ico.setImageResource(R.drawable.def_list_icon);
                        }
                        catch(Exception err_nf) {}
                    }
                }
                return view;
            }
        }

        /**
         * Returns the value text for a file name found in list_fn, or "-1" when the name is not
         * there. set_ico_listeners() passes it to ask() as the input of a TYPE_ICON row.
         */
        private String get_id_val_from_fn(String val_fn)
        {
            for (int i = 0, len = list_fn.size(); i < len; i++)
            {
                if(list_fn.get(i).equals(val_fn))
                {
                    return list_val.get(i);
                }
            }
            return "-1";
        }

        /**
         * Returns the index of a file name as text, or "-1" when the name is missing.
         * set_ico_listeners() compares the result with list_str_ico_sel.
         */
        private String get_val_from_fn(String val_fn)
        {
            for(int j = 0, len = list_fn.size(); j < len; j++) // no selectable index while an "empty" entry is present
            {
                if (list_fn.get(j).equals("empty")) return "-1";
            }
            for (int i = 0, len = list_fn.size(); i < len; i++)
            {
                if(list_fn.get(i).equals(val_fn))
                {
                    return String.valueOf(i);
                }
            }
            return "-1";
        }
    }

    /**
     * Builds a display-only program row from the value layout. The first combo entry is shown with
     * '.' replaced by " -- ", but only when it contains '.' after index 0; otherwise the layout's
     * own text stays. For example, "06:30.22:15" is shown as "06:30 -- 22:15".
     */
    private View init_list_prg_dis(ViewGroup parent, int position)
    {
        final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = viewInflator.inflate(R.layout.row_param_val_dis, parent, false);
        final ViewHolderParam holder = new ViewHolderParam();
        holder.type = TYPE_PRG_D;
        holder.trash_ico = (ImageView) view.findViewById(R.id.row_param_val_remove);
        holder.trash_ico.setVisibility(View.INVISIBLE);
        holder.edit_val_dis = (TextView) view.findViewById(R.id.row_param_val);
        String tmp_str = list_str_combo.get((int) this.getItemId(position))[0];
        int sep_pos = tmp_str.indexOf(".");
        if(sep_pos > 0)
        {
            tmp_str = tmp_str.replace(".", " -- ");
            holder.edit_val_dis.setText(tmp_str);
        }
        holder.text_val_param = (TextView) view.findViewById(R.id.row_param_val_name);
        holder.text_val_param.setText(getItem(position));
        holder.text_val_jedn = (TextView) view.findViewById(R.id.row_param_val_jedn);
        holder.text_val_jedn.setText(list_str_jedn.get((int) this.getItemId(position)));

        set_prg_dis_listeners(holder);

        view.setTag(holder);
        return view;
    }
    /**
     * Shows the stored text, then replaces it with the " -- " form when it holds '.' after index
     * 0. The placeholder "--:--.--:--" shows as "--:-- -- --:--", while the sentinel, having no
     * '.', is shown as it is.
     */
    private void refresh_prg_dis(ViewHolderParam h, int position)
    {
        int id = (int)this.getItemId(position);
        h.text_val_param.setText(getItem(id));
        h.text_val_jedn.setText(list_str_jedn.get(id));
        h.edit_val_dis.setText(list_sel_option.get(id));

        set_prg_dis_listeners(h);
        int sep_pos = list_sel_option.get(id).indexOf(".");
        if(sep_pos > 0)
        {
            String tmp_str = list_sel_option.get(id).replace(".", " -- ");
            h.edit_val_dis.setText(tmp_str);
        }
    }
    /**
     * Binds the row's gestures. A long press on the name fades the trash icon in over 500 ms and
     * sets disable_data_changed, so incoming values stop redrawing the list while the icon is
     * shown. A tap on the name or a touch on the value hides all trash icons again. Calling this
     * again, as each refresh does, replaces the earlier listeners.
     */
    private void set_prg_dis_listeners(final ViewHolderParam h)
    {
        h.trash_ico.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {

                AlphaAnimation animation1 = new AlphaAnimation(1, 0);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // At the end of the fade, the icon is hidden and its alpha reset. The
                        // parameter is then recorded as disabled for this sterownik and menu, and
                        // the screen is rebuilt with ctx.refresh(). A failing write is ignored,
                        // and the refresh still runs.
                        h.trash_ico.setVisibility(ImageView.INVISIBLE);
                        v.setAlpha(1);
                        try {
                            new XmlHandler().write_disabled_param(ctx, sterownik, menu, (String)h.text_val_param.getText());
                        }
                        catch (Exception err)
                        {
                        }
                        ctx.refresh();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                // The row layout is the icon's parent. Without one nothing is animated, and the
                // end callback that records the removal never runs.
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_val_name).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_val).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_val_jedn).startAnimation(animation1);
                    v.startAnimation(animation1);
                }
            }
        });

        // Returning false lets the touch go on to the view's normal handling after the trash icons
        // are hidden.
        h.edit_val_dis.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                hide_trash(v);
                return false;
            }
        });

        h.text_val_param.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                hide_trash(v);

            }
        });
        // Returning true consumes the long press, so the click listener above does not also fire.
        h.text_val_param.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(final View v) {

                hide_trash(v);
                disable_data_changed = 1;
                AlphaAnimation animation1 = new AlphaAnimation(0, 1);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.VISIBLE);
                    }

                });
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_val_remove).startAnimation(animation1);
                }

                return true;
            }
        });
    }
    /**
     * Builds a display-only value row showing the stored text, which is the empty placeholder
     * until a value has arrived.
     */
    private View init_list_val_dis(ViewGroup parent, int position)
    {
        final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = viewInflator.inflate(R.layout.row_param_val_dis, parent, false);
        final ViewHolderParam holder = new ViewHolderParam();
        holder.type = TYPE_VAL_D;
        holder.trash_ico = (ImageView) view.findViewById(R.id.row_param_val_remove);
        holder.trash_ico.setVisibility(View.INVISIBLE);
        holder.edit_val_dis = (TextView) view.findViewById(R.id.row_param_val);
        holder.edit_val_dis.setText(list_sel_option.get((int) this.getItemId(position)));
        holder.text_val_param = (TextView) view.findViewById(R.id.row_param_val_name);
        holder.text_val_param.setText(getItem(position));
        holder.text_val_jedn = (TextView) view.findViewById(R.id.row_param_val_jedn);
        holder.text_val_jedn.setText(list_str_jedn.get((int) this.getItemId(position)));

        set_val_dis_listeners(holder);

        view.setTag(holder);
        return view;
    }
    /**
     * The sentinel is drawn as a red "?" and any other text in white.
     */
    private void refresh_val_dis(ViewHolderParam h, int position)
    {
        int id = (int)this.getItemId(position);
        h.text_val_param.setText(getItem(id));
        h.text_val_jedn.setText(list_str_jedn.get(id));
        set_val_dis_listeners(h);
        String tmp_val = list_sel_option.get(id);
        if(tmp_val.equals("_'?"))
        {
            h.edit_val_dis.setText("?");
            h.edit_val_dis.setTextColor(Color.RED);
        }
        else
        {
            h.edit_val_dis.setText(tmp_val);
            h.edit_val_dis.setTextColor(Color.WHITE);
        }
    }
    /**
     * Same gestures as set_prg_dis_listeners(): a long press on the name shows the trash icon, and
     * a touch elsewhere hides it. Tapping the icon hides the parameter and reloads the screen.
     */
    private void set_val_dis_listeners(final ViewHolderParam h)
    {
        h.trash_ico.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {

                AlphaAnimation animation1 = new AlphaAnimation(1, 0);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.INVISIBLE);
                        v.setAlpha(1);
                        try {
                            new XmlHandler().write_disabled_param(ctx, sterownik, menu, (String)h.text_val_param.getText());
                        }
                        catch (Exception err)
                        {
                        }
                        ctx.refresh();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_val_name).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_val).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_val_jedn).startAnimation(animation1);
                    v.startAnimation(animation1);
                }
            }
        });

        h.edit_val_dis.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                hide_trash(v);
                return false;
            }
        });

        h.text_val_param.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                hide_trash(v);

            }
        });
        h.text_val_param.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(final View v) {

                hide_trash(v);
                disable_data_changed = 1;
                AlphaAnimation animation1 = new AlphaAnimation(0, 1);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.VISIBLE);
                    }

                });
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_val_remove).startAnimation(animation1);
                }

                return true;
            }
        });
    }

    /**
     * Builds a display-only icon row showing one file of list_str_ico. The stored selection is
     * one-based, so one is taken off before indexing, and "0" also maps to index 0. For example,
     * "3" shows the file at index 2, and a file that cannot be opened shows the default icon.
     */
    private View init_list_ico_dis(ViewGroup parent, int pos)
    {
        final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = viewInflator.inflate(R.layout.row_param_ico_dis, parent, false);
        final ViewHolderParam holder = new ViewHolderParam();
        holder.type = TYPE_ICON_D;
        holder.trash_ico = (ImageView) view.findViewById(R.id.row_param_ico_remove);
        holder.trash_ico.setVisibility(View.INVISIBLE);
        holder.list_ico_dis = (ImageView) view.findViewById(R.id.row_param_ico_dis);

        int sel_item = Integer.valueOf(list_str_ico_sel.get(pos));
        if(sel_item > 0) sel_item--;
        String icon_fn = list_str_ico.get(pos)[sel_item];
        Bitmap bitmap = null;
        try
        {
            bitmap = convertBitmap(ctx.openFileInput(icon_fn));
            holder.list_ico_dis.setImageBitmap(bitmap);
        }
        catch(Exception err)
        {
            holder.list_ico_dis.setImageResource(R.drawable.def_list_icon);
        }
        holder.text_ico_param = (TextView) view.findViewById(R.id.row_param_ico_name);
        holder.text_ico_param.setText(getItem(pos));
        holder.text_ico_jedn = (TextView) view.findViewById(R.id.row_param_ico_jedn);
        holder.text_ico_jedn.setText(list_str_jedn.get((int) this.getItemId(pos)));

        set_ico_dis_listeners(holder);
        view.setTag(holder);
        return view;
    }
    private void refresh_ico_dis(ViewHolderParam h, int pos)
    {
        int id = (int)this.getItemId(pos);
        set_ico_dis_listeners(h);
        h.text_ico_param.setText(getItem(id));
        h.text_ico_jedn.setText(list_str_jedn.get(id));

        // Any failure falls back to the default icon, whether a non-numeric selection, an index
        // beyond the file array or a missing file.
        try
        {
            int sel_item = Integer.valueOf(list_str_ico_sel.get(id));
            if(sel_item > 0) sel_item--;
            String icon_fn = list_str_ico.get(id)[sel_item];
            if (icon_fn == null)
            {
                h.list_ico_dis.setImageResource(R.drawable.def_list_icon);
            }
            else
            {
                Bitmap bitmap = convertBitmap(ctx.openFileInput(icon_fn));
                h.list_ico_dis.setImageBitmap(bitmap);
            }
        }
        catch (Exception err)
        {
            try
            {
                h.list_ico_dis.setImageResource(R.drawable.def_list_icon);
            }
            catch (Exception err_i2) {}
        }
    }
    /**
     * Same removal gestures as the other display-only rows. Here the image itself toggles
     * disable_data_changed on focus, and there is no touch listener to hide trash icons.
     */
    private void set_ico_dis_listeners(final ViewHolderParam h)
    {
        h.trash_ico.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {

                AlphaAnimation animation1 = new AlphaAnimation(1, 0);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.INVISIBLE);
                        v.setAlpha(1);
                        try
                        {
                            new XmlHandler().write_disabled_param(ctx, sterownik, menu, (String)h.text_ico_param.getText());
                        }
                        catch (Exception err)
                        {
                        }
                        ctx.refresh();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_ico_name).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_ico_dis).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_ico_jedn).startAnimation(animation1);
                    v.startAnimation(animation1);
                }
            }
        });

        h.list_ico_dis.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus on the image pauses redraws, and losing focus resumes them.
                if(hasFocus) disable_data_changed = 1;
                else disable_data_changed = 0;
            }
        });

        h.text_ico_param.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                hide_trash(v);

            }
        });
        h.text_ico_param.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(final View v) {

                hide_trash(v);
                disable_data_changed = 1;
                AlphaAnimation animation1 = new AlphaAnimation(0, 1);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.VISIBLE);
                    }

                });
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_ico_remove).startAnimation(animation1);
                }

                return true;
            }
        });
    }
    /**
     * Builds a display-only row for a big value, first showing combo entry 0 until refresh_bval()
     * puts the stored text in.
     */
    private View init_list_bval(ViewGroup parent, int position)
    {
        final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = viewInflator.inflate(R.layout.row_param_val_dis, parent, false);
        final ViewHolderParam holder = new ViewHolderParam();
        holder.type = TYPE_BVAL;
        holder.trash_ico = (ImageView) view.findViewById(R.id.row_param_val_remove);
        holder.trash_ico.setVisibility(View.INVISIBLE);
        holder.edit_val_dis = (TextView) view.findViewById(R.id.row_param_val);
        holder.edit_val_dis.setText(list_str_combo.get((int) this.getItemId(position))[0]);
        holder.text_val_param = (TextView) view.findViewById(R.id.row_param_val_name);
        holder.text_val_param.setText(getItem(position));
        holder.text_val_jedn = (TextView) view.findViewById(R.id.row_param_val_jedn);
        holder.text_val_jedn.setText(list_str_jedn.get((int) this.getItemId(position)));

        set_bval_dis_listeners(holder);

        view.setTag(holder);
        return view;
    }
    private void set_bval_dis_listeners(final ViewHolderParam h)
    {
        h.trash_ico.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {

                AlphaAnimation animation1 = new AlphaAnimation(1, 0);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.INVISIBLE);
                        v.setAlpha(1);
                        try {
                            new XmlHandler()
                                    .write_disabled_param(ctx, sterownik, menu, (String) h.text_val_param.getText());
                        } catch (Exception err) {
                        }
                        ctx.refresh();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                View tmp_view = (View) v.getParent();
                if (tmp_view != null) {
                    tmp_view.findViewById(R.id.row_param_val_name).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_val).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_val_jedn).startAnimation(animation1);
                    v.startAnimation(animation1);
                }
            }
        });

        h.edit_val_dis.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                hide_trash(v);
                return false;
            }
        });

        h.text_val_param.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                hide_trash(v);

            }
        });
        h.text_val_param.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(final View v) {

                hide_trash(v);
                disable_data_changed = 1;
                AlphaAnimation animation1 = new AlphaAnimation(0, 1);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.VISIBLE);
                    }

                });
                View tmp_view = (View) v.getParent();
                if (tmp_view != null) {
                    tmp_view.findViewById(R.id.row_param_val_remove).startAnimation(animation1);
                }

                return true;
            }
        });
    }
    /**
     * As in refresh_val_dis(), the sentinel shows as a red "?" and other text in white.
     */
    private void refresh_bval(ViewHolderParam h, int position)
    {
        int id = (int)this.getItemId(position);
        h.text_val_param.setText(getItem(id));
        h.text_val_jedn.setText(list_str_jedn.get(id));
        set_bval_dis_listeners(h);
        String tmp_val = list_sel_option.get(id);
        if(tmp_val.equals("_'?"))
        {
            h.edit_val_dis.setText("?");
            h.edit_val_dis.setTextColor(Color.RED);
        }
        else
        {
            h.edit_val_dis.setTextColor(Color.WHITE);
            h.edit_val_dis.setText(tmp_val);
        }
    }
    /**
     * Builds a short program row on the program layout, with four fields each first filled with
     * combo entry 0. The fields are editable only when the definition's getEdycja() text is
     * exactly "true"; any other text, including "True", disables them.
     */
    private View init_list_time_short_prg(ViewGroup parent, int position)
    {
        final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = viewInflator.inflate(R.layout.row_param_prg, parent, false);
        final ViewHolderParam holder = new ViewHolderParam();
        holder.type = TYPE_TIME_SHORT_PRG;
        holder.trash_ico = (ImageView) view.findViewById(R.id.row_param_prg_remove);
        holder.trash_ico.setVisibility(View.INVISIBLE);
        holder.edit_prg11 = (EditText) view.findViewById(R.id.row_param_prg_p11);
        holder.edit_prg11.setText(list_str_combo.get((int) this.getItemId(position))[0]);
        holder.edit_prg12 = (EditText) view.findViewById(R.id.row_param_prg_p12);
        holder.edit_prg12.setText(list_str_combo.get((int) this.getItemId(position))[0]);

        holder.edit_prg21 = (EditText) view.findViewById(R.id.row_param_prg_p21);
        holder.edit_prg21.setText(list_str_combo.get((int) this.getItemId(position))[0]);
        holder.edit_prg22 = (EditText) view.findViewById(R.id.row_param_prg_p22);
        holder.edit_prg22.setText(list_str_combo.get((int) this.getItemId(position))[0]);

        holder.text_prg_param = (TextView) view.findViewById(R.id.row_param_prg_name);
        holder.text_prg_param.setText(getItem(position));

        if(menu_sel.getParam(position).getEdycja().equals("true"))
        {
            holder.edit_prg11.setEnabled(true);
            holder.edit_prg12.setEnabled(true);
            holder.edit_prg21.setEnabled(true);
            holder.edit_prg22.setEnabled(true);
        }
        else
        {
            holder.edit_prg11.setEnabled(false);
            holder.edit_prg12.setEnabled(false);
            holder.edit_prg21.setEnabled(false);
            holder.edit_prg22.setEnabled(false);
        }

        set_prg_listeners(holder);

        view.setTag(holder);
        return view;
    }
    /**
     * Builds a program row with the same layout, initial texts and edit rule as the short program
     * row; only the type stored in the holder differs.
     */
    private View init_list_prg(ViewGroup parent, int position)
    {
        final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = viewInflator.inflate(R.layout.row_param_prg, parent, false);
        final ViewHolderParam holder = new ViewHolderParam();
        holder.type = TYPE_PRG;
        holder.trash_ico = (ImageView) view.findViewById(R.id.row_param_prg_remove);
        holder.trash_ico.setVisibility(View.INVISIBLE);
        holder.edit_prg11 = (EditText) view.findViewById(R.id.row_param_prg_p11);
        holder.edit_prg11.setText(list_str_combo.get((int) this.getItemId(position))[0]);
        holder.edit_prg12 = (EditText) view.findViewById(R.id.row_param_prg_p12);
        holder.edit_prg12.setText(list_str_combo.get((int) this.getItemId(position))[0]);

        holder.edit_prg21 = (EditText) view.findViewById(R.id.row_param_prg_p21);
        holder.edit_prg21.setText(list_str_combo.get((int) this.getItemId(position))[0]);
        holder.edit_prg22 = (EditText) view.findViewById(R.id.row_param_prg_p22);
        holder.edit_prg22.setText(list_str_combo.get((int) this.getItemId(position))[0]);

        holder.text_prg_param = (TextView) view.findViewById(R.id.row_param_prg_name);
        holder.text_prg_param.setText(getItem(position));

        if(menu_sel.getParam(position).getEdycja().equals("true"))
        {
            holder.edit_prg11.setEnabled(true);
            holder.edit_prg12.setEnabled(true);
            holder.edit_prg21.setEnabled(true);
            holder.edit_prg22.setEnabled(true);
        }
        else
        {
            holder.edit_prg11.setEnabled(false);
            holder.edit_prg12.setEnabled(false);
            holder.edit_prg21.setEnabled(false);
            holder.edit_prg22.setEnabled(false);
        }

        set_prg_listeners(holder);

        view.setTag(holder);
        return view;
    }
    /**
     * Splits the stored "h1:m1.h2:m2" text into the four fields, so "08:00.17:48" fills "08",
     * "00", "17" and "48". Text without '.' after index 0, such as the sentinel, leaves the fields
     * as they were. A half without ':' after index 0 leaves its two fields unchanged.
     */
    private void refresh_time_short_prg(ViewHolderParam h, int position)
    {
        int id = (int)this.getItemId(position);
        h.text_prg_param.setText(getItem(position));

        set_prg_listeners(h);
        int sep_pos = list_sel_option.get(id).indexOf(".");
        if(sep_pos > 0)
        {
            String pt1 = list_sel_option.get(id).substring(0, sep_pos);
            String pt2 = list_sel_option.get(id).substring(sep_pos + 1);
            int sep_pos_p = pt1.indexOf(":");
            if(sep_pos_p > 0)
            {
                h.edit_prg11.setText(pt1.substring(0, sep_pos_p));
                h.edit_prg12.setText(pt1.substring(sep_pos_p + 1));
            }
            sep_pos_p = pt2.indexOf(":");
            if(sep_pos_p > 0)
            {
                h.edit_prg21.setText(pt2.substring(0, sep_pos_p));
                h.edit_prg22.setText(pt2.substring(sep_pos_p + 1));
            }

        }

        if(menu_sel.getParam(id).getEdycja().equals("true"))
        {
            h.edit_prg11.setEnabled(true);
            h.edit_prg12.setEnabled(true);
            h.edit_prg21.setEnabled(true);
            h.edit_prg22.setEnabled(true);
        }
        else
        {
            h.edit_prg11.setEnabled(false);
            h.edit_prg12.setEnabled(false);
            h.edit_prg21.setEnabled(false);
            h.edit_prg22.setEnabled(false);
        }

    }
    /**
     * Same splitting as refresh_time_short_prg(): "06:30.22:15" fills "06", "30", "22" and "15",
     * and the placeholder fills "--" four times.
     */
    private void refresh_prg(ViewHolderParam h, int position)
    {
        int id = (int)this.getItemId(position);
        h.text_prg_param.setText(getItem(position));

        set_prg_listeners(h);
        int sep_pos = list_sel_option.get(id).indexOf(".");
        if(sep_pos > 0)
        {
            String pt1 = list_sel_option.get(id).substring(0, sep_pos);
            String pt2 = list_sel_option.get(id).substring(sep_pos + 1);
            int sep_pos_p = pt1.indexOf(":");
            if(sep_pos_p > 0)
            {
                h.edit_prg11.setText(pt1.substring(0, sep_pos_p));
                h.edit_prg12.setText(pt1.substring(sep_pos_p + 1));
            }
            sep_pos_p = pt2.indexOf(":");
            if(sep_pos_p > 0)
            {
                h.edit_prg21.setText(pt2.substring(0, sep_pos_p));
                h.edit_prg22.setText(pt2.substring(sep_pos_p + 1));
            }

        }

        if(menu_sel.getParam(id).getEdycja().equals("true"))
        {
            h.edit_prg11.setEnabled(true);
            h.edit_prg12.setEnabled(true);
            h.edit_prg21.setEnabled(true);
            h.edit_prg22.setEnabled(true);
        }
        else
        {
            h.edit_prg11.setEnabled(false);
            h.edit_prg12.setEnabled(false);
            h.edit_prg21.setEnabled(false);
            h.edit_prg22.setEnabled(false);
        }

    }
    /**
     * The field argument of ask() follows the field order: p11 is 0, p12 is 1, p21 is 2 and p22
     * is 3. For TYPE_TIME_SHORT_PRG each field sends its pair as "hh:mm"; for TYPE_PRG only the
     * field's own text is sent.
     */
    private void set_prg_listeners(final ViewHolderParam h)
    {
        // Reacts to the keyboard's Done action or to an Enter key press. Other actions return
        // false so the editor handles them.
        h.edit_prg11.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    // The row's index is found through its name text. A short program row sends
                    // this field and its partner as one "hh:mm", so "08" and "00" go as "08:00"; a
                    // program row sends only this field.
                    if(h.type == TYPE_TIME_SHORT_PRG) ask(mIdMap.get(h.text_prg_param.getText()), v.getText().toString() + ":" + h.edit_prg12.getText().toString(), 0);
                    else ask(mIdMap.get(h.text_prg_param.getText()), v.getText().toString(), 0);
                    // Dropping focus fires the focus listener with false, which sets
                    // disable_data_changed back to 0.
                    h.edit_prg11.clearFocus();
                    try
                    {
                        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(h.edit_prg11.getWindowToken(), 0);

                    }
                    catch(Exception err)
                    {

                    }

                    return true;
                }
                return false;
            }
        });
        // On focus, redraws are paused and the four fields are copied into the stored text, so
        // "06", "30", "22" and "15" become "06:30.22:15". update() then works on what is on
        // screen, and its new text is not drawn while redraws are paused. Failures of the lookup
        // are ignored.
        h.edit_prg11.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                {
                    disable_data_changed = 1;
                    try {
                        list_sel_option.set(mIdMap.get(h.text_prg_param.getText()), h.edit_prg11.getText().toString() + ":"
                                + h.edit_prg12.getText().toString() + "." + h.edit_prg21.getText().toString()
                                + ":" + h.edit_prg22.getText().toString());
                    }
                    catch (Exception err)
                    {
                    }
                }
                else {
                    disable_data_changed = 0;
                }
            }
        });

        h.edit_prg12.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if(h.type == TYPE_TIME_SHORT_PRG) ask(mIdMap.get(h.text_prg_param.getText()), h.edit_prg11.getText().toString() + ":" + v.getText().toString(), 1);
                    else ask(mIdMap.get(h.text_prg_param.getText()), v.getText().toString(), 1);
                    h.edit_prg12.clearFocus();
                    try {
                        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(h.edit_prg12.getWindowToken(), 0);

                    } catch (Exception err) {

                    }

                    return true;
                }
                return false;
            }
        });

        h.edit_prg12.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                {
                    disable_data_changed = 1;
                    try {
                        list_sel_option.set(mIdMap.get(h.text_prg_param.getText()), h.edit_prg11.getText().toString() + ":"
                                + h.edit_prg12.getText().toString() + "." + h.edit_prg21.getText().toString()
                                + ":" + h.edit_prg22.getText().toString());
                    }
                    catch (Exception err)
                    {
                    }
                }
                else {
                    disable_data_changed = 0;
                }
            }
        });
        // Touching a field hides any shown trash icon, and the touch itself still goes on to the
        // field.
        h.edit_prg12.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                hide_trash(v);
                return false;
            }
        });

        h.edit_prg21.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                hide_trash(v);
                return false;
            }
        });
        h.edit_prg21.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if(h.type == TYPE_TIME_SHORT_PRG) ask(mIdMap.get(h.text_prg_param.getText()), v.getText().toString() + ":" + h.edit_prg22.getText().toString(), 2);
                    else ask(mIdMap.get(h.text_prg_param.getText()), v.getText().toString(), 2);
                    h.edit_prg21.clearFocus();
                    try {
                        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(h.edit_prg21.getWindowToken(), 0);

                    } catch (Exception err) {

                    }

                    return true;
                }
                return false;
            }
        });

        h.edit_prg21.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                {
                    disable_data_changed = 1;
                    try {
                        list_sel_option.set(mIdMap.get(h.text_prg_param.getText()), h.edit_prg11.getText().toString() + ":"
                                + h.edit_prg12.getText().toString() + "." + h.edit_prg21.getText().toString()
                                + ":" + h.edit_prg22.getText().toString());
                    }
                    catch (Exception err)
                    {
                    }
                }
                else {
                    disable_data_changed = 0;
                }
            }
        });
        h.edit_prg22.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                hide_trash(v);
                return false;
            }
        });

        h.edit_prg22.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if(h.type == TYPE_TIME_SHORT_PRG) ask(mIdMap.get(h.text_prg_param.getText()), h.edit_prg21.getText().toString() + ":" + v.getText().toString(), 3);
                    else ask(mIdMap.get(h.text_prg_param.getText()), v.getText().toString(), 3);
                    h.edit_prg22.clearFocus();
                    try {
                        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(h.edit_prg22.getWindowToken(), 0);

                    } catch (Exception err) {

                    }

                    return true;
                }
                return false;
            }
        });

        h.edit_prg22.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                {
                    disable_data_changed = 1;
                    try {
                        list_sel_option.set(mIdMap.get(h.text_prg_param.getText()), h.edit_prg11.getText().toString() + ":"
                                + h.edit_prg12.getText().toString() + "." + h.edit_prg21.getText().toString()
                                + ":" + h.edit_prg22.getText().toString());
                    }
                    catch (Exception err)
                    {
                    }
                }
                else {
                    disable_data_changed = 0;
                }
            }
        });
        // Tapping the name hides trash icons and the keyboard, then redraws all rows, which
        // replaces unconfirmed typing with the stored values.
        h.text_prg_param.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                hide_trash(v);
                try {
                    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(h.edit_prg11.getWindowToken(), 0);

                } catch (Exception err) {

                }
                notifyDataSetChanged();

            }
        });
        // A long press shows this row's trash icon with a 500 ms fade-in and pauses redraws until
        // hide_trash() runs.
        h.text_prg_param.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(final View v) {

                hide_trash(v);
                disable_data_changed = 1;
                AlphaAnimation animation1 = new AlphaAnimation(0, 1);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.VISIBLE);
                    }

                });
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_prg_remove).startAnimation(animation1);
                }

                return true;
            }
        });

        // Fades out the name, all four fields, the three dividers and the icon, then hides the
        // parameter as in the other rows.
        h.trash_ico.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {

                AlphaAnimation animation1 = new AlphaAnimation(1, 0);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.INVISIBLE);
                        v.setAlpha(1);
                        try
                        {
                            new XmlHandler().write_disabled_param(ctx, sterownik, menu, (String)h.text_prg_param.getText());
                        }
                        catch (Exception err)
                        {
                        }
                        ctx.refresh();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });

                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_prg_name).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_prg_p11).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_prg_div_p1).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_prg_p12).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_prg_div).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_prg_p21).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_prg_div_p2).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_prg_p22).startAnimation(animation1);
                    v.startAnimation(animation1);
                }
            }
        });
    }

    /**
     * Builds a short time row on the time layout. Both fields start with combo entry 0 and are
     * editable only when getEdycja() is exactly "true".
     */
    private View init_list_time_short(ViewGroup parent, int position)
    {
        final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = viewInflator.inflate(R.layout.row_param_time, parent, false);
        final ViewHolderParam holder = new ViewHolderParam();
        holder.type = TYPE_TIME_SHORT;
        holder.trash_ico = (ImageView) view.findViewById(R.id.row_param_time_remove);
        holder.trash_ico.setVisibility(View.INVISIBLE);
        holder.edit_time_h = (EditText) view.findViewById(R.id.row_param_time_h);
        holder.edit_time_h.setText(list_str_combo.get((int) this.getItemId(position))[0]);
        holder.edit_time_m = (EditText) view.findViewById(R.id.row_param_time_m);
        holder.edit_time_m.setText(list_str_combo.get((int) this.getItemId(position))[0]);
        holder.text_time_param = (TextView) view.findViewById(R.id.row_param_time_name);
        holder.text_time_param.setText(getItem(position));

        if(menu_sel.getParam(position).getEdycja().equals("true"))
        {
            holder.edit_time_h.setEnabled(true);
            holder.edit_time_m.setEnabled(true);
        }
        else
        {
            holder.edit_time_h.setEnabled(false);
            holder.edit_time_m.setEnabled(false);
        }

        set_time_listeners(holder);
        view.setTag(holder);
        return view;
    }
    /**
     * Builds a time row with the same layout and rules as the short time row; only the stored type
     * differs.
     */
    private View init_list_time(ViewGroup parent, int position)
    {
        final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = viewInflator.inflate(R.layout.row_param_time, parent, false);
        final ViewHolderParam holder = new ViewHolderParam();
        holder.type = TYPE_TIME;
        holder.trash_ico = (ImageView) view.findViewById(R.id.row_param_time_remove);
        holder.trash_ico.setVisibility(View.INVISIBLE);
        holder.edit_time_h = (EditText) view.findViewById(R.id.row_param_time_h);
        holder.edit_time_h.setText(list_str_combo.get((int) this.getItemId(position))[0]);
        holder.edit_time_m = (EditText) view.findViewById(R.id.row_param_time_m);
        holder.edit_time_m.setText(list_str_combo.get((int) this.getItemId(position))[0]);
        holder.text_time_param = (TextView) view.findViewById(R.id.row_param_time_name);
        holder.text_time_param.setText(getItem(position));

        if(menu_sel.getParam(position).getEdycja().equals("true"))
        {
            holder.edit_time_h.setEnabled(true);
            holder.edit_time_m.setEnabled(true);
        }
        else
        {
            holder.edit_time_h.setEnabled(false);
            holder.edit_time_m.setEnabled(false);
        }

        set_time_listeners(holder);
        view.setTag(holder);
        return view;
    }
    /**
     * Splits the stored "hh:mm" into the two fields, so "10:30" gives "10" and "30". Text without
     * ':' after index 0, such as the sentinel, leaves the fields as they were.
     */
    private void refresh_time_short(ViewHolderParam h, int position)
    {
        int id = (int)this.getItemId(position);
        h.text_time_param.setText(getItem(position));

        set_time_listeners(h);
        int sep_pos = list_sel_option.get(id).indexOf(":");
        if(sep_pos > 0)
        {
            h.edit_time_h.setText(list_sel_option.get(id).substring(0, sep_pos));
            h.edit_time_m.setText(list_sel_option.get(id).substring(sep_pos + 1));
        }

        if(menu_sel.getParam(id).getEdycja().equals("true"))
        {
            h.edit_time_h.setEnabled(true);
            h.edit_time_m.setEnabled(true);
        }
        else
        {
            h.edit_time_h.setEnabled(false);
            h.edit_time_m.setEnabled(false);
        }

    }
    /**
     * Same splitting as refresh_time_short(); the placeholder "--:--" fills both fields with "--".
     */
    private void refresh_time(ViewHolderParam h, int position)
    {
        int id = (int)this.getItemId(position);
        h.text_time_param.setText(getItem(position));

        set_time_listeners(h);
        int sep_pos = list_sel_option.get(id).indexOf(":");
        if(sep_pos > 0)
        {
            h.edit_time_h.setText(list_sel_option.get(id).substring(0, sep_pos));
            h.edit_time_m.setText(list_sel_option.get(id).substring(sep_pos + 1));
        }

        if(menu_sel.getParam(id).getEdycja().equals("true"))
        {
            h.edit_time_h.setEnabled(true);
            h.edit_time_m.setEnabled(true);
        }
        else
        {
            h.edit_time_h.setEnabled(false);
            h.edit_time_m.setEnabled(false);
        }

    }

    /**
     * Binds editing and removal gestures for time rows. Done or Enter in a field calls ask(), and
     * focus pauses redraws and copies the two fields into the stored text as "h:m". A tap on the
     * name redraws to undo typing, and the long press and trash tap behave as in the other rows.
     */
    private void set_time_listeners(final ViewHolderParam h)
    {
        h.trash_ico.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {

                AlphaAnimation animation1 = new AlphaAnimation(1, 0);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.INVISIBLE);
                        v.setAlpha(1);
                        try
                        {
                            new XmlHandler().write_disabled_param(ctx, sterownik, menu, (String)h.text_time_param.getText());
                        }
                        catch (Exception err)
                        {
                        }
                        ctx.refresh();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });

                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_time_name).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_time_h).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_time_m).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_time_div).startAnimation(animation1);
                    v.startAnimation(animation1);
                }
            }
        });
        h.edit_time_h.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                hide_trash(v);
                return false;
            }
        });
        h.edit_time_h.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    // For TYPE_TIME, edit_time_h passes field 1 (hour) and edit_time_m passes field
                    // 0 (minute). TYPE_TIME_SHORT sends both fields as "hh:mm", and ask() ignores
                    // field for it.
                    if(h.type == TYPE_TIME_SHORT) ask(mIdMap.get(h.text_time_param.getText()), v.getText().toString() + ":" + h.edit_time_m.getText().toString(), 1);
                    else ask(mIdMap.get(h.text_time_param.getText()), v.getText().toString(), 1);
                    h.edit_time_h.clearFocus();
                    try
                    {
                        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(h.edit_time_h.getWindowToken(), 0);

                    }
                    catch(Exception err)
                    {

                    }

                    return true;
                }
                return false;
            }
        });

        // Example: fields "07" and "05" store "07:05" while the field has focus.
        h.edit_time_h.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                {
                    disable_data_changed = 1;
                    try {
                        list_sel_option.set(mIdMap.get(h.text_time_param.getText()),
                                h.edit_time_h.getText().toString() + ":" + h.edit_time_m.getText().toString());
                    }
                    catch (Exception err)
                    {
                    }
                }
                else {
                    disable_data_changed = 0;
                }
            }
        });
        h.edit_time_m.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                hide_trash(v);
                return false;
            }
        });

        h.edit_time_m.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if(h.type == TYPE_TIME_SHORT) ask(mIdMap.get(h.text_time_param.getText()), h.edit_time_h.getText().toString() + ":" + v.getText().toString(), 0);
                    else ask(mIdMap.get(h.text_time_param.getText()), v.getText().toString(), 0);
                    h.edit_time_m.clearFocus();
                    try
                    {
                        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(h.edit_time_m.getWindowToken(), 0);

                    }
                    catch(Exception err)
                    {

                    }

                    return true;
                }
                return false;
            }
        });

        h.edit_time_m.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                {
                    disable_data_changed = 1;
                    try {
                        list_sel_option.set(mIdMap.get(h.text_time_param.getText()),
                                h.edit_time_h.getText().toString() + ":" + h.edit_time_m.getText().toString());
                    }
                    catch (Exception err)
                    {
                    }
                }
                else {
                    disable_data_changed = 0;
                }
            }
        });

        h.text_time_param.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                hide_trash(v);
                try {
                    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(h.edit_time_h.getWindowToken(), 0);

                } catch (Exception err) {

                }
                // The redraw puts the stored time back into both fields.
                notifyDataSetChanged();

            }
        });
        h.text_time_param.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(final View v) {

                hide_trash(v);
                disable_data_changed = 1;
                AlphaAnimation animation1 = new AlphaAnimation(0, 1);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.VISIBLE);
                    }

                });
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_time_remove).startAnimation(animation1);
                }

                return true;
            }
        });
    }

    /**
     * Builds an icon row with a MyAdapter over the row's files, labels and values, and selects the
     * stored selection as a spinner position without starting a write. The spinner is enabled only
     * when getEdycja() is exactly "true".
     */
    private View init_list_ico(ViewGroup parent, int pos)
    {
        final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = viewInflator.inflate(R.layout.row_param_ico, parent, false);
        final ViewHolderParam holder = new ViewHolderParam();
        holder.type = TYPE_ICON;
        holder.trash_ico = (ImageView) view.findViewById(R.id.row_param_ico_remove);
        holder.trash_ico.setVisibility(View.INVISIBLE);
        holder.list_ico = (Spinner) view.findViewById(R.id.row_param_ico_spinner);
        // A non-numeric selection text makes the adapter's Integer.valueOf throw, which aborts
        // building the row.
        MyAdapter mspa = new MyAdapter(ctx, R.layout.spinner_dd_txt, list_str_ico.get((int) this.getItemId(pos)), list_str_combo.get((int) this.getItemId(pos)), list_str_val.get((int) this.getItemId(pos)), list_str_ico_sel.get((int) this.getItemId(pos)));

        holder.list_ico.setAdapter(mspa);

        setSpinnerSelectionWithoutCallingListener(holder.list_ico, Integer.valueOf(list_str_ico_sel.get((int) this.getItemId(pos))));
        holder.text_ico_param = (TextView) view.findViewById(R.id.row_param_ico_name);
        holder.text_ico_param.setText(getItem(pos));
        holder.text_ico_jedn = (TextView) view.findViewById(R.id.row_param_ico_jedn);
        holder.text_ico_jedn.setText(list_str_jedn.get((int) this.getItemId(pos)));

        if(menu_sel.getParam(pos).getEdycja().equals("true"))
        {
            holder.list_ico.setEnabled(true);
        }
        else
        {
            holder.list_ico.setEnabled(false);
        }

        set_ico_listeners(holder);
        view.setTag(holder);
        return view;
    }
    /**
     * A new adapter is built on each refresh, so the closed spinner and the check mark follow the
     * current list_str_ico_sel.
     */
    private void refresh_ico(ViewHolderParam h, int pos)
    {
        int id = (int)this.getItemId(pos);
        h.text_ico_param.setText(getItem(pos));
        h.text_ico_jedn.setText(list_str_jedn.get(id));

        set_ico_listeners(h);

        MyAdapter mspa = new MyAdapter(ctx, R.layout.spinner_dd_txt, list_str_ico.get((int) this.getItemId(pos)), list_str_combo.get((int) this.getItemId(pos)), list_str_val.get((int) this.getItemId(pos)), list_str_ico_sel.get(id));

        h.list_ico.setAdapter(mspa);
        setSpinnerSelectionWithoutCallingListener(h.list_ico, Integer.valueOf(list_str_ico_sel.get(id)));

        if(menu_sel.getParam(id).getEdycja().equals("true"))
        {
            h.list_ico.setEnabled(true);
        }
        else
        {
            h.list_ico.setEnabled(false);
        }

    }
    /**
     * Handles icon choices; position 0 is ignored. For any other choice, the file's index is
     * compared with the stored selection. If they differ and the row's flag is exactly 1, the
     * spinner is first set back to the stored selection without the listener, and then ask() is
     * called with the file's value. Exceptions are swallowed.
     */
    private void set_ico_listeners(final ViewHolderParam h)
    {
        h.list_ico.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                if(position == 0)
                {
                    return;
                }
                try {
                    String tmpval = null;
                    hide_trash(parent);

                    // Selection events with no row view, or with a view that has no id, are
                    // ignored.
                    if (view == null || view.getId() == 0) {

                    } else {

                        MyAdapter adapter = (MyAdapter) parent.getAdapter();
                        tmpval = adapter.get_val_from_fn(parent.getItemAtPosition(position).toString());
                        // get_val_from_fn() answers "-1" whenever the list holds an "empty" entry,
                        // which disables choosing in such a row.
                        if(tmpval.equals("-1")) return;
                        int pos_ico = mIdMap.get(h.text_ico_param.getText());
                        if(!tmpval.equals(list_str_ico_sel.get(pos_ico)))
                        {
                            if(list_updated.get(pos_ico) == 1)
                            {
                                setSpinnerSelectionWithoutCallingListener(h.list_ico, Integer.valueOf(list_str_ico_sel.get(pos_ico)));
                                ask(mIdMap.get(h.text_ico_param.getText()), adapter.get_id_val_from_fn(parent.getItemAtPosition(position).toString()), 0);
                            }
                        }
                    }
                } catch (Exception err) {

                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Focus on the spinner pauses redraws, so an open drop-down is not rebuilt under the user.
        h.list_ico.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    disable_data_changed = 1;
                }
                else
                {
                    disable_data_changed = 0;
                }
            }
        });

        h.text_ico_param.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                hide_trash(v);

            }
        });
        h.text_ico_param.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(final View v) {

                hide_trash(v);
                disable_data_changed = 1;
                AlphaAnimation animation1 = new AlphaAnimation(0, 1);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.VISIBLE);
                    }

                });
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_ico_remove).startAnimation(animation1);
                }

                return true;
            }
        });

        h.trash_ico.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {

                AlphaAnimation animation1 = new AlphaAnimation(1, 0);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.INVISIBLE);
                        v.setAlpha(1);
                        try {
                            new XmlHandler().write_disabled_param(ctx, sterownik, menu, (String)h.text_ico_param.getText());
                        }
                        catch (Exception err)
                        {
                        }
                        ctx.refresh();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_ico_name).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_ico_spinner).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_ico_jedn).startAnimation(animation1);
                    v.startAnimation(animation1);
                }
            }
        });

    }

    /**
     * Builds a list row whose MyListAdapter shows the stored text. The spinner's selection is set
     * only when refresh_list() runs.
     */
    private View init_list_list(ViewGroup parent, int pos)
    {
        final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = viewInflator.inflate(R.layout.row_param_list, parent, false);
        final ViewHolderParam holder = new ViewHolderParam();
        holder.type = TYPE_LIST;
        holder.trash_ico = (ImageView) view.findViewById(R.id.row_param_list_remove);
        holder.trash_ico.setVisibility(View.INVISIBLE);
        holder.list_cb = (Spinner) view.findViewById(R.id.row_param_list_spinner);

        MyListAdapter mspa = new MyListAdapter(ctx, R.layout.spinner_dd_ico_txt, list_str_combo.get((int) this.getItemId(pos)), list_sel_option.get((int) this.getItemId(pos)));
        holder.list_cb.setAdapter(mspa);

        holder.text_list_param = (TextView) view.findViewById(R.id.row_param_list_name);
        holder.text_list_param.setText(getItem(pos));
        holder.text_list_jedn = (TextView) view.findViewById(R.id.row_param_list_jedn);
        holder.text_list_jedn.setText(list_str_jedn.get((int) this.getItemId(pos)));

        if(menu_sel.getParam(pos).getEdycja().equals("true"))
        {
            holder.list_cb.setEnabled(true);
        }
        else
        {
            holder.list_cb.setEnabled(false);
        }

        set_list_listeners(holder);
        view.setTag(holder);
        return view;
    }

    private void refresh_list(ViewHolderParam h, int pos)
    {
        int id = (int)this.getItemId(pos);
        h.text_list_param.setText(getItem(pos));
        h.text_list_jedn.setText(list_str_jedn.get(id));

        set_list_listeners(h);

        // A new adapter per refresh carries the current stored text into the closed spinner.
        MyListAdapter mspa = new MyListAdapter(ctx, R.layout.spinner_dd_ico_txt, list_str_combo.get((int) this.getItemId(pos)), list_sel_option.get(id));
        h.list_cb.setAdapter(mspa);

        // getPosition() is -1 for text that is not an entry, such as the sentinel or the empty
        // placeholder. In that case the selection stays where it was.
        int tmp = mspa.getPosition(list_sel_option.get(id));
        if(tmp != -1) setSpinnerSelectionWithoutCallingListener(h.list_cb, tmp);

        if(menu_sel.getParam(id).getEdycja().equals("true"))
        {
            h.list_cb.setEnabled(true);
        }
        else
        {
            h.list_cb.setEnabled(false);
        }
    }
    /**
     * Handles list choices, ignoring position 0, the empty entry. Choosing an entry other than the
     * stored text starts ask() once the row has received a value. Unlike icon rows, the spinner
     * keeps the new choice until a redraw, which after a declined write restores the stored entry.
     */
    private void set_list_listeners(final ViewHolderParam h)
    {
        h.list_cb.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    disable_data_changed = 1;
                }
                else
                {
                    disable_data_changed = 0;
                }
            }
        });

        h.list_cb.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                if(position == 0)
                {
                    return;
                }
                try {
                    hide_trash(parent);

                    if (view == null || view.getId() == 0) {

                    } else {
                        int pos_list = mIdMap.get(h.text_list_param.getText());
                        if(!parent.getItemAtPosition(position).toString().equals(list_sel_option.get(pos_list)))
                        {
                            if(list_updated.get(pos_list) != 0)
                            {
                                ask(mIdMap.get(h.text_list_param.getText()), parent.getItemAtPosition(position).toString(), 0);
                            }
                        }
                    }
                } catch (Exception err) {

                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        h.text_list_param.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                hide_trash(v);

            }
        });
        h.text_list_param.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(final View v) {

                hide_trash(v);
                disable_data_changed = 1;
                AlphaAnimation animation1 = new AlphaAnimation(0, 1);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.VISIBLE);
                    }

                });
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_list_remove).startAnimation(animation1);
                }

                return true;
            }
        });

        h.trash_ico.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {

                AlphaAnimation animation1 = new AlphaAnimation(1, 0);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.INVISIBLE);
                        v.setAlpha(1);
                        try {
                            new XmlHandler().write_disabled_param(ctx, sterownik, menu, (String)h.text_list_param.getText());
                        }
                        catch (Exception err)
                        {
                        }
                        ctx.refresh();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_list_name).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_list_spinner).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_list_jedn).startAnimation(animation1);
                    v.startAnimation(animation1);
                }
            }
        });
    }
    /**
     * Builds a value row. The field starts with combo entry 0 and is editable only when
     * getEdycja() is exactly "true".
     */
    private View init_list_val(ViewGroup parent, int pos)
    {
        final LayoutInflater viewInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = viewInflator.inflate(R.layout.row_param_val, parent, false);
        final ViewHolderParam holder = new ViewHolderParam();
        holder.type = TYPE_VAL;
        holder.trash_ico = (ImageView) view.findViewById(R.id.row_param_val_remove);
        holder.trash_ico.setVisibility(View.INVISIBLE);
        holder.edit_val = (EditText) view.findViewById(R.id.row_param_val);
        holder.edit_val.setText(list_str_combo.get((int) this.getItemId(pos))[0]);
        holder.text_val_param = (TextView) view.findViewById(R.id.row_param_val_name);
        holder.text_val_param.setText(getItem(pos));
        holder.text_val_jedn = (TextView) view.findViewById(R.id.row_param_val_jedn);
        holder.text_val_jedn.setText(list_str_jedn.get((int) this.getItemId(pos)));

        if(menu_sel.getParam(pos).getEdycja().equals("true"))
        {
            holder.edit_val.setEnabled(true);
        }
        else
        {
            holder.edit_val.setEnabled(false);
        }

        set_val_listeners(holder);
        view.setTag(holder);
        return view;
    }

    /**
     * The sentinel shows as a red "?" in the edit field, and any other stored text in white.
     */
    private void refresh_val(ViewHolderParam h, int pos)
    {
        int id = (int)this.getItemId(pos);
        h.text_val_param.setText(getItem(pos));
        h.text_val_jedn.setText(list_str_jedn.get(id));

        set_val_listeners(h);
        String val_tmp = list_sel_option.get(id);
        if(val_tmp.equals("_'?"))
        {
            h.edit_val.setText("?");
            h.edit_val.setTextColor(Color.RED);
        }
        else
        {
            h.edit_val.setText(val_tmp);
            h.edit_val.setTextColor(Color.WHITE);
        }

    }

    /**
     * Binds a value row. Done or Enter sends the text to ask(), focus pauses redraws and stores
     * the typed text, and a tap on the name redraws to undo typing. The long press and trash tap
     * hide the parameter as in the other rows.
     */
    private void set_val_listeners(final ViewHolderParam h)
    {
        h.trash_ico.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {

                AlphaAnimation animation1 = new AlphaAnimation(1, 0);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.INVISIBLE);
                        v.setAlpha(1);
                        try {
                            new XmlHandler().write_disabled_param(ctx, sterownik, menu, (String)h.text_val_param.getText());
                        }
                        catch (Exception err)
                        {
                        }
                        ctx.refresh();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_val_name).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_val).startAnimation(animation1);
                    tmp_view.findViewById(R.id.row_param_val_jedn).startAnimation(animation1);
                    v.startAnimation(animation1);
                }
            }
        });
        h.edit_val.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                hide_trash(v);
                return false;
            }
        });
        h.edit_val.setOnEditorActionListener(new OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    // field is ignored for TYPE_VAL, so 0 is passed.
                    ask(mIdMap.get(h.text_val_param.getText()), v.getText().toString(), 0);
                    h.edit_val.clearFocus();
                    try
                    {
                        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(h.edit_val.getWindowToken(), 0);

                    }
                    catch(Exception err)
                    {

                    }

                    return true;
                }
                return false;
            }
        });
        // Storing the typed text on focus makes update() compare incoming values with it. An equal
        // value leaves it alone, and a different one is stored but not drawn while focus lasts.
        h.edit_val.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                {
                    disable_data_changed = 1;
                    try {
                        list_sel_option.set(mIdMap.get(h.text_val_param.getText()), h.edit_val.getText().toString());
                    }
                    catch (Exception err)
                    {
                    }
                }
                else {
                    disable_data_changed = 0;
                }
            }
        });

        h.text_val_param.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                hide_trash(v);

                try {
                    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(h.edit_val.getWindowToken(), 0);

                } catch (Exception err) {

                }
                notifyDataSetChanged();
            }
        });

        h.text_val_param.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(final View v) {

                hide_trash(v);
                disable_data_changed = 1;
                AlphaAnimation animation1 = new AlphaAnimation(0, 1);
                animation1.setDuration(500);
                animation1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                        h.trash_ico.setVisibility(ImageView.VISIBLE);
                    }

                });
                View tmp_view = (View)v.getParent();
                if(tmp_view != null)
                {
                    tmp_view.findViewById(R.id.row_param_val_remove).startAnimation(animation1);
                }

                return true;
            }
        });
    }

    /**
     * Decodes an image from an open file stream through its descriptor. It returns null for a null
     * stream or when decoding fails or throws. It closes any non-null stream in finally, so
     * callers pass the stream from openFileInput and do not close it themselves.
     */
    public static Bitmap convertBitmap(FileInputStream fs)
    {
        Bitmap bitmap = null;
        Bitmap b_tmp = null;

        try
        {
            if(fs != null)
            {
                b_tmp = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, null);
                bitmap = b_tmp;
            }
        }
        catch (Exception err)
        {

        }
        finally {
            if (fs != null)
            {
                try
                {
                    fs.close();
                } catch (Exception exp) {}
            }
        }
        return bitmap;
    }
}
