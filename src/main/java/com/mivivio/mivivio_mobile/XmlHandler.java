/*
 * Keeps the app's controller setup in private XML files and turns controller definition files into
 * trees of menus and parameters. Saved controllers live in the FN_STER file, hidden menus and
 * parameters in FN_DISABLED, and the last chosen controller in FN_SEL as raw text. Each write
 * reads the whole file, changes the list in memory and rewrites the file. read_menu and read_param
 * parse a definition file named after a type, then drop whatever the FN_DISABLED list hides. The
 * pull parsers keep their current element in the text, data, data_menu, data_param and disabled
 * fields, so all parse calls on one instance share that state. Most public methods catch
 * exceptions and report failure as null, an empty string or a numeric code.
 */
package com.mivivio.mivivio_mobile;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlHandler {

	/**
	 * Names of the three fixed private files. Definition files are instead named at run time from
	 * a type plus ".xml".
	 */
	final static String FN_STER = "_ster.xml";
	final static String FN_DISABLED = "_disabled.xml";
	final static String FN_SEL = "_sel.xml";

	/**
	 * The sterownik, menu and parametry that parse is building. Each is replaced on its element's
	 * start tag and attached to its parent on the end tag.
	 */
	private XmlData data;
	private XmlDataMenu data_menu;
	private XmlDataParam data_param;
	/**
	 * The record read_x_disabled is filling. list_disabled is the list it fills, and that list is
	 * what the method returns.
	 */
	private XmlDataDisabled disabled;
	List<XmlDataDisabled> list_disabled;
	
	/**
	 * Content of the latest TEXT event, kept across events so a leaf's end tag can store it. All
	 * three parsers share it.
	 */
	private String text;
	
/*ODCZYT zdefiniowanych sterownikow*/
	public List<XmlSterParam> get_saved_ster(Context ctx) {
		// A missing file is first created empty, so openFileInput does not throw on a first run.
		// On any failure the result is null, not an empty list.
		try {	
			check_file_exist(ctx, FN_STER);
			FileInputStream fs = ctx.openFileInput(FN_STER);
			List<XmlSterParam> list_ster = parse_ster(fs);
			fs.close();
			return list_ster;
		} catch (Exception e) {}
		return null;
	}
	public String get_last_ster(Context ctx) {
		try {	
			// There is no check_file_exist here, so a missing file throws and yields "", the same
			// result as an empty file.
			FileInputStream fs = ctx.openFileInput(FN_SEL);
			// The buffer is sized by available() and filled by a single read. Decoding uses the
			// platform default charset, the same one getBytes() uses in set_last_ster.
			byte[] reader = new byte[fs.available()];
			fs.read(reader);
			fs.close();
			return new String(reader);
		} catch (Exception e) {}
		return "";
	}
/*ZAPIS zdefiniowanych sterownikow*/
	public void set_last_ster(Context ctx, String last_ster) {
		// MODE_PRIVATE truncates any earlier name, so the file holds only the latest one. Errors
		// are ignored.
		try {
			FileOutputStream fs;
			fs = ctx.openFileOutput(FN_SEL, Context.MODE_PRIVATE);
			fs.write(last_ster.getBytes());
			fs.close();
		} catch (Exception e) {}
	}

	
/*ZAPIS zdefiniowanych sterownikow*/
	public int set_saved_ster(Context ctx, String nazwa, String ip, String port, String timeout,String typ,String slave, String old_name, String signal) {
		// Returns 1 when the file was rewritten, 2 when adding a name that already exists, and 0
		// on any exception or failed write. With old_name set, the entry of that name is updated
		// in place, its name included. If no entry matches, nothing is added and 1 is still
		// returned.
		try {	
			// A new or empty file parses to an empty list, so the first controller can still be
			// added.
			check_file_exist(ctx, FN_STER);
			FileInputStream fs = ctx.openFileInput(FN_STER);
			List<XmlSterParam> list_ster = parse_ster(fs);
			fs.close();
			int len=list_ster.size();
			boolean add=true;
			
			// In edit mode add is cleared before the search, so an unknown old_name changes
			// nothing.
			if (old_name!=null) {
				add=false;
				for (int i=0; i<len; i++) {
					// Only the first entry named old_name is changed. The new nazwa is not
					// compared with the other entries, because the duplicate check below runs only
					// for additions.
					if (list_ster.get(i).get_nazwa().equals(old_name)) {
						list_ster.get(i).set_ip(ip);
						list_ster.get(i).set_port(port);
						list_ster.get(i).set_nazwa(nazwa);
						list_ster.get(i).set_timeout(timeout);
						list_ster.get(i).set_typ(typ);
						list_ster.get(i).set_slave(slave);
						list_ster.get(i).set_signal(signal);
						break;
					}
				}				
			} else {
				// Adding a name that is already present stops here with 2, before the file is
				// touched.
				for (int i=0; i<len; i++) {
					if (list_ster.get(i).get_nazwa().equals(nazwa)) {
						return(2);
					}
				}				
			}
			
			if (add) {
				XmlSterParam x=new XmlSterParam();
				x.set_nazwa(nazwa);
				x.set_ip(ip);
				x.set_port(port);
				x.set_timeout(timeout);
				x.set_typ(typ);
				x.set_slave(slave);
				x.set_signal(signal);
				
				list_ster.add(x);
			}			
			
			// The whole list, edited or extended, replaces the file. A false from writeXml_ster
			// falls through to 0.
			if (writeXml_ster(ctx,list_ster)) return(1);
		} catch (Exception e) {}
		return(0);
	}
	
	public List<XmlData> read_menu(Context ctx, String nazwa_ster) {
		List<XmlData>	list_xmlData=null;
		
		try {
			// A null list from get_saved_ster throws here and is caught, so the method returns
			// null.
			List<XmlSterParam> list_ster = get_saved_ster(ctx);
			int len=list_ster.size();
			for (int i=0; i<len; i++) {
				// The controller is found by its saved nazwa, and its typ names the definition
				// file: typ "abc" opens "abc.xml".
				if (nazwa_ster.equals(list_ster.get(i).get_nazwa())) {
					FileInputStream fs = ctx.openFileInput(list_ster.get(i).get_typ()+".xml");
					list_xmlData = parse(fs);
					fs.close();
					
					// len is reused from here on. This is harmless because this branch always
					// returns or throws to the catch, so the outer loop never tests len again.
					len=list_xmlData.size();
					// Only a definition with exactly one sterownik is accepted. check_valid_params
					// also looks only at element 0.
					if (len!=1) {
						return(null);
					}

					/* czesc do parametrow wewnatrz menu zrezygnowanych z wizualizacji (ukrytych)*/
					List<XmlDataDisabled> list_dis=read_disabled_param(ctx);if (list_dis==null) return(list_xmlData);
					len=list_dis.size();
					int len_m;
					int len_dis;
					for (int j=0; j<len; j++) {
						// Only menu-level entries (param null) are applied here; param-level
						// entries are left for read_param.
						if (list_dis.get(j).getParam()==null) {
							len_dis=list_xmlData.size();
							for (int k=0; k<len_dis; k++) {
								// Entries are matched against the definition's own ster_nazwa, not
								// against the saved controller name.
								if (list_dis.get(j).getSter().equals(list_xmlData.get(k).getNazwa())) {
									len_m=list_xmlData.get(k).get_menu_count();
									for (int l=0; l<len_m; l++) {
										if (list_dis.get(j).getMenu().equals(list_xmlData.get(k).getMenu(l).getNazwa())) {
											list_xmlData.get(k).remove_menu(l);
											len_m=list_xmlData.get(k).get_menu_count();
											// After a removal l is set to -1, so the loop restarts
											// at 0 over the shorter list and catches every menu of
											// that name. E.g. menus [M, N, M] with entry M:
											// removing index 0 gives [N, M], the scan restarts,
											// and removing index 1 gives [N].
											l=-1;
										}
									}
								}
							}
						}
					}
					/* czesc do parametrow wewnatrz menu zrezygnowanych z wizualizacji (ukrytych)*/

					return(list_xmlData);
				}
			}
		} catch (Exception e) {}
		return(null);
	}
	public List<XmlData> read_param(Context ctx, String nazwa_ster) {
		List<XmlData>	list_xmlData=null;
		
		try {
			// Unlike read_menu, the argument is the definition file's base name itself, and no
			// saved controller is looked up. Any number of sterownik elements is kept.
			FileInputStream fs = ctx.openFileInput(nazwa_ster+".xml");
			list_xmlData = parse(fs);
			fs.close();
			
/* czesc do parametrow wewnatrz menu zrezygnowanych z wizualizacji (ukrytych)*/
			List<XmlDataDisabled> list_dis=read_disabled_param(ctx);if (list_dis==null) return(list_xmlData);
			int len=list_dis.size();
			int len_m;
			int len_dis;
			int len_p;
			// Each disabled entry is applied to every matching sterownik and menu, removing either
			// one parameter or the whole menu.
			for (int j=0; j<len; j++) {
				len_dis=list_xmlData.size();
				for (int k=0; k<len_dis; k++) {
					if (list_dis.get(j).getSter().equals(list_xmlData.get(k).getNazwa())) {
						len_m=list_xmlData.get(k).get_menu_count();
						for (int l=0; l<len_m; l++) {
							if (list_dis.get(j).getMenu().equals(list_xmlData.get(k).getMenu(l).getNazwa())) {
								len_p=list_xmlData.get(k).getMenu(l).get_param_count();
								// A menu-level entry acts inside this loop on its first pass, so
								// it removes only menus that have at least one parameter.
								for (int m=0; m<len_p; m++) {
									if (list_dis.get(j).getParam()!=null) {
										if (list_dis.get(j).getParam().equals(list_xmlData.get(k).getMenu(l).getParam(m).getNazwa())) {
											list_xmlData.get(k).getMenu(l).remove_param(m);
											len_p=list_xmlData.get(k).getMenu(l).get_param_count();
											// m = -1 restarts the parameter scan after a removal,
											// so every parameter with a repeated name is removed.
											m=-1;
										}
									} else {
										// Whole-menu removal: break leaves the parameter loop, and
										// l = -1 restarts the menu scan at 0 over the shorter menu
										// list.
										list_xmlData.get(k).remove_menu(l);
										len_m=list_xmlData.get(k).get_menu_count();
										l=-1;
										break;
									}
								}
							}
						}
					}
				}
			}
/* czesc do parametrow wewnatrz menu zrezygnowanych z wizualizacji (ukrytych)*/

			return(list_xmlData);
		} catch (Exception e) {}
		return(null);
	}
	
/*USUWANIE*/
	public void del_ster (Context ctx, String nazwa) {
		try {
			// Every entry named nazwa is removed, and the scan restarts at 0 after each removal.
			List<XmlSterParam> list_ster=get_saved_ster(ctx);
			int len=list_ster.size();
			
			for (int i=0; i<len; i++) {
				if (nazwa.equals(list_ster.get(i).get_nazwa())) {
					list_ster.remove(i);
					len=list_ster.size();
					i=-1;
				}
			}
			
			// The file is deleted and rebuilt by re-adding each remaining entry in order through
			// set_saved_ster, which recreates the file and rewrites it once per entry. With no
			// entries left, the file stays absent until the next check_file_exist. An entry that
			// repeats an earlier name gets code 2 and is dropped.
			ctx.deleteFile(FN_STER);
			len=list_ster.size();
			for (int i=0; i<len; i++) {
				set_saved_ster(ctx, list_ster.get(i).get_nazwa(), list_ster.get(i).get_ip(), list_ster.get(i).get_port(), list_ster.get(i).get_timeout(), list_ster.get(i).get_typ(), list_ster.get(i).get_slave(), null, list_ster.get(i).get_signal());
			}
		} catch (Exception e) {}		
	}
	public void del_disabled_menu(Context ctx, String nazwa_ster) {
		try {	
			// Removes both the menu-level and the param-level entries of the controller, then
			// rewrites the whole file.
			check_file_exist(ctx, FN_DISABLED);
			FileInputStream fs = ctx.openFileInput(FN_DISABLED);
			List<XmlDataDisabled> list = read_x_disabled(fs);
			fs.close();
			int len=list.size();
			
			for (int i=0; i<len; i++) {
				if (nazwa_ster.equals(list.get(i).getSter())) {
					list.remove(i);
					len=list.size();
					i=-1;
				}
			}
			
			writeXml(ctx, list);
			
		} catch (Exception e) {}		
	}
	
/*ZAPIS */
	public void write_disabled_menu(Context ctx, String nazwa_ster, String nazwa_menu) {
		// Every entry with this controller and menu is removed, including param-level ones for
		// that menu, so the new menu-level entry replaces them. The new entry is appended at the
		// end.
		try {	
			check_file_exist(ctx, FN_DISABLED);
			
			FileInputStream fs = ctx.openFileInput(FN_DISABLED);
			List<XmlDataDisabled> list = read_x_disabled(fs);
			fs.close();
			int len=list.size();
			
			for (int i=0; i<len; i++) {
				if (nazwa_ster.equals(list.get(i).getSter()) && nazwa_menu.equals(list.get(i).getMenu())) {
					list.remove(i);
					len=list.size();
					i=-1;
				}
			}
			
			XmlDataDisabled disabled_data = new XmlDataDisabled();
			disabled_data.setMenu(nazwa_menu);
			disabled_data.setSter(nazwa_ster);
			list.add(disabled_data);
			
			writeXml(ctx, list);
			
		} catch (Exception e) {}
	}
	
	public void write_disabled_param(Context ctx, String nazwa_ster, String nazwa_menu, String nazwa_param) {
		// Only an entry with the same controller, menu and parameter is removed before the new one
		// is appended. Each such triple therefore appears once and moves to the end.
		try {	
			check_file_exist(ctx, FN_DISABLED);
			
			FileInputStream fs = ctx.openFileInput(FN_DISABLED);
			List<XmlDataDisabled> list = read_x_disabled(fs);
			fs.close();
			int len=list.size();
			
			for (int i=0; i<len; i++) {
				if (nazwa_ster.equals(list.get(i).getSter()) && nazwa_menu.equals(list.get(i).getMenu()) && nazwa_param.equals(list.get(i).getParam())) {
					list.remove(i);
					len=list.size();
					i=-1;
				}
			}
			
			XmlDataDisabled disabled_data = new XmlDataDisabled();
			disabled_data.setMenu(nazwa_menu);
			disabled_data.setSter(nazwa_ster);
			disabled_data.setParam(nazwa_param);
			list.add(disabled_data);
			writeXml(ctx, list);
			
		} catch (Exception e) {}
	}
	
	public void check_file_exist(Context ctx, String name) {
		// Creates an empty private file when name is absent from fileList, so a following
		// openFileInput finds it. A failed create is ignored, and that later open then throws
		// inside the caller's try.
		String flist[] = ctx.fileList();
		boolean is_file=false;
		
		for (String sflist : flist) {
			if (sflist.equals(name))
				is_file=true;
		}
		
		if (!is_file) {
			try {
				ctx.openFileOutput(name, Context.MODE_PRIVATE).close();
			} catch (Exception e) {}
		}
	}
	
/*ODCZYT plikow xml z wyswietlaniem selekcyjnym w zaleznosci od nazwy danego paragrafu*/ 
	private List<XmlDataDisabled> read_disabled_param(Context ctx) {
		// There is no file check, so a missing FN_DISABLED throws and null is returned; read_menu
		// and read_param treat null as nothing hidden.
		try {	
			FileInputStream fs = ctx.openFileInput(FN_DISABLED);
			List<XmlDataDisabled> list = read_x_disabled(fs);
			fs.close();
			return(list);
		} catch (Exception e) {}
		return(null);
	}
	private List<XmlDataDisabled> read_x_disabled(InputStream f) {
		try {	
			// A fresh list is made on each call, so lists returned earlier are not appended to.
			list_disabled = new ArrayList<XmlDataDisabled>();
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			xmlFactoryObject.setNamespaceAware(true); 
			XmlPullParser myParser = xmlFactoryObject.newPullParser();
			// A null encoding lets the parser detect the encoding from the input.
			myParser.setInput(f, null);
			int event = myParser.getEventType();
			
			while (event != XmlPullParser.END_DOCUMENT)  
			{
				// getName() is null for TEXT and document events, so name is used only in the tag
				// cases.
				String name=myParser.getName();
				switch (event){
					case XmlPullParser.START_TAG:
						if (name.equalsIgnoreCase("ster_nazwa")){
							// A new record starts at ster_nazwa, the first child writeXml emits in
							// each sterownik. A record without param_nazwa keeps param null, which
							// marks it as a menu-level entry.
							disabled = new XmlDataDisabled();
						}
						break;
					case XmlPullParser.END_TAG:
						if (name.equalsIgnoreCase("param_nazwa")){
							disabled.setParam(text);
						} else if (name.equalsIgnoreCase("ster_nazwa")) { 
							disabled.setSter(text);
						} else if (name.equalsIgnoreCase("menu_nazwa")) { 
							disabled.setMenu(text);
						} else if (name.equalsIgnoreCase("sterownik")) {
							// The record joins the list only when its sterownik closes. An
							// exception stops parsing and returns the records finished so far.
							list_disabled.add(disabled);
						}  
						break;
					case XmlPullParser.TEXT:
						text = myParser.getText();
						break;
				}            
				event = myParser.next();
			}           
		} catch (Exception e) {}
		return(list_disabled);
	}
	private void writeXml(Context ctx, List<XmlDataDisabled> list) {
		// The XML is built in a StringWriter and the file is opened only afterwards, so a failure
		// while serializing leaves the old file in place.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
	    try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", false);		

			int len=list.size();
			for (int i=0; i<len; i++) {
				// Each entry is a sterownik element holding ster_nazwa and menu_nazwa, plus
				// param_nazwa for param-level entries only. No root element wraps them.
				serializer.startTag("", "sterownik");
				
				serializer.startTag("", "ster_nazwa");
				serializer.text(list.get(i).getSter());
				serializer.endTag("", "ster_nazwa");

				serializer.startTag("", "menu_nazwa");
				serializer.text(list.get(i).getMenu());
				serializer.endTag("", "menu_nazwa");

				if (list.get(i).getParam()!=null) {
					serializer.startTag("", "param_nazwa");
					serializer.text(list.get(i).getParam());
					serializer.endTag("", "param_nazwa");
				}
				
				serializer.endTag("", "sterownik");
			}
			
			serializer.endDocument();	
			
			Writer fwriter = new BufferedWriter(new OutputStreamWriter(ctx.openFileOutput(FN_DISABLED, Context.MODE_PRIVATE), "UTF-8"));
			// U+FEFF written through the UTF-8 writer becomes a byte order mark at the start of
			// the file.
			fwriter.write(0xFEFF);
			fwriter.write(writer.toString());
			// Closing the buffered writer flushes it and closes the file stream.
			fwriter.close();
			writer.close();							
	    } catch (Exception e) {}
	}
	private List<XmlData> parse(InputStream f) {
		// Returns whatever sterownik elements were completed before any exception, so a broken
		// file can give a shorter or empty list.
		List<XmlData>	list_xmlData = new ArrayList<XmlData>();
		try {	
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			xmlFactoryObject.setNamespaceAware(true); 
			XmlPullParser myParser = xmlFactoryObject.newPullParser();
			myParser.setInput(f, null);
			int event = myParser.getEventType();
			
			// True between a start tag and the next TEXT event. It tells param_text whether its
			// element had any content.
			boolean is_empty_text=false;
			
			while (event != XmlPullParser.END_DOCUMENT)  
			{
				String name=myParser.getName();
				switch (event){
					case XmlPullParser.START_TAG:
						is_empty_text=true;
						
						// Container tags open a new current object in the shared fields. Their end
						// tags below attach it to its parent: parametry to data_menu, menu to
						// data, and sterownik to the result.
						if (name.equalsIgnoreCase("sterownik")){
							data = new XmlData();
						} else if (name.equalsIgnoreCase("menu")) { 
							data_menu = new XmlDataMenu();
						} else if (name.equalsIgnoreCase("parametry")) {
							data_param = new XmlDataParam();
						}
						break;
					case XmlPullParser.END_TAG:
						if (name.equalsIgnoreCase("parametry")){
							data_menu.add_param(data_param);
						} else if (name.equalsIgnoreCase("menu")) { 
							data.add_menu(data_menu);
						} else if (name.equalsIgnoreCase("sterownik")) {
							list_xmlData.add(data);
						} else if (name.equalsIgnoreCase("menu_nazwa")) {
							data_menu.setNazwa(text);
						} else if (name.equalsIgnoreCase("menu_icon")) {
							data_menu.setIco(text);
						} else if (name.equalsIgnoreCase("menu_set_adr")) {
							data_menu.set_adr_add(text);
						} else if (name.equalsIgnoreCase("menu_set_val")) {
							data_menu.set_val_add(text);
						} else if (name.equalsIgnoreCase("param_nazwa")) {
							data_param.setNazwa(text);
						} else if (name.equalsIgnoreCase("param_jedn")) {
							data_param.setJedn(text);
						} else if (name.equalsIgnoreCase("param_adres")) {
							data_param.setAdres(text);
						} else if (name.equalsIgnoreCase("param_adres_1")) {
							data_param.setAddr1(text);
						} else if (name.equalsIgnoreCase("param_adres_2")) {
							data_param.setAddr2(text);
						} else if (name.equalsIgnoreCase("param_adres_3")) {
							data_param.setAddr3(text);
						} else if (name.equalsIgnoreCase("param_adres_1_mul")) {
							data_param.setAddr1_mul(text);
						} else if (name.equalsIgnoreCase("param_adres_2_mul")) {
							data_param.setAddr2_mul(text);
						} else if (name.equalsIgnoreCase("param_adres_3_mul")) {
							data_param.setAddr3_mul(text);
						} else if (name.equalsIgnoreCase("param_edycja")) {
							data_param.setEdycja(text);
						} else if (name.equalsIgnoreCase("param_format")) {
							data_param.setFormat(text);
						} else if (name.equalsIgnoreCase("param_min")) {
							data_param.setMin(text);
						} else if (name.equalsIgnoreCase("param_max")) {
							data_param.setMax(text);
						} else if (name.equalsIgnoreCase("param_typ")) {
							data_param.setTyp(text);
						} else if (name.equalsIgnoreCase("param_adres_godz")) {
							data_param.setAdrGodz(text);
						} else if (name.equalsIgnoreCase("param_adres_min")) {
							data_param.setAdrMin(text);
						} else if (name.equalsIgnoreCase("param_adres_godz1")) {
							data_param.setAdrGodz1(text);
						} else if (name.equalsIgnoreCase("param_adres_min1")) {
							data_param.setAdrMin1(text);
						} else if (name.equalsIgnoreCase("param_adres_godz2")) {
							data_param.setAdrGodz2(text);
						} else if (name.equalsIgnoreCase("param_adres_min2")) {
							data_param.setAdrMin2(text);
						} else if (name.equalsIgnoreCase("param_text")) {
							// An empty param_text adds "" instead of the text left over from an
							// earlier element. E.g. <param_text>On</param_text><param_text/>
							// yields ["On", ""]. Only this tag has the guard.
							if (is_empty_text) {
								data_param.add_param_list("");
							} else {
								data_param.add_param_list(text);
							}
						} else if (name.equalsIgnoreCase("param_icon")) {
							// Like param_text, param_icon and param_val each append to their own
							// list in document order.
							data_param.add_param_list_ico(text);
						} else if (name.equalsIgnoreCase("param_val")) {
							data_param.add_param_list_val(text);
						} else if (name.equalsIgnoreCase("ster_nazwa")) { 
							data.setNazwa(text);
						} else if (name.equalsIgnoreCase("ster_format")) {
							data.setFormat(text);
						}  
						break;
					case XmlPullParser.TEXT:
						text = myParser.getText();
						is_empty_text=false;
						break;
				}            
				event = myParser.next();
			}           
		} catch (Exception e) {}
		
		return(list_xmlData);
	}
	private List<XmlSterParam> parse_ster(InputStream f) {
		List<XmlSterParam>	list_ster = new ArrayList<XmlSterParam>();
		try {	

			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			xmlFactoryObject.setNamespaceAware(true); 
			XmlPullParser myParser = xmlFactoryObject.newPullParser();
			myParser.setInput(f, null);
			int event = myParser.getEventType();
			// Unlike in parse, the current record is a local variable, set at each sterownik start
			// tag.
			XmlSterParam x=null;
			
			while (event != XmlPullParser.END_DOCUMENT)  
			{
				String name=myParser.getName();
				switch (event){
					case XmlPullParser.START_TAG:
						if (name.equalsIgnoreCase("sterownik")){
							x = new XmlSterParam();
						}
						break;
					case XmlPullParser.END_TAG:
						if (name.equalsIgnoreCase("nazwa")){
							x.set_nazwa(text);
						} else if (name.equalsIgnoreCase("ip")) { 
							x.set_ip(text);
						} else if (name.equalsIgnoreCase("port")) {
							x.set_port(text);
						} else if (name.equalsIgnoreCase("timeout")) {
							x.set_timeout(text);
						} else if (name.equalsIgnoreCase("typ")) {
							x.set_typ(text);
						} else if (name.equalsIgnoreCase("slave")) {
							x.set_slave(text);
						} else if (name.equalsIgnoreCase("signal")) {
							x.set_signal(text);
						} else if (name.equalsIgnoreCase("sterownik")) {
							// An entry joins the list when its sterownik closes; leaf tags it
							// lacks are simply not set.
							list_ster.add(x);
						}  
						break;
					case XmlPullParser.TEXT:
						text = myParser.getText();
						break;
				}            
				event = myParser.next();
			}           
		} catch (Exception e) {}
		
		return(list_ster);
	}
	/**
	 * Uses the same in-memory-first order as writeXml. The field order here does not matter to
	 * parse_ster, which matches by tag name. Returns false when serializing or writing fails.
	 */
	private boolean writeXml_ster(Context ctx, List<XmlSterParam> list) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
	    try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", false);		

			int len=list.size();
			for (int i=0; i<len; i++) {
				serializer.startTag("", "sterownik");
				
				serializer.startTag("", "nazwa");
				serializer.text(list.get(i).get_nazwa());
				serializer.endTag("", "nazwa");

				serializer.startTag("", "ip");
				serializer.text(list.get(i).get_ip());
				serializer.endTag("", "ip");
				
				serializer.startTag("", "port");
				serializer.text(list.get(i).get_port());
				serializer.endTag("", "port");

				serializer.startTag("", "timeout");
				serializer.text(list.get(i).get_timeout());
				serializer.endTag("", "timeout");
				
				serializer.startTag("", "slave");
				serializer.text(list.get(i).get_slave());
				serializer.endTag("", "slave");
				
				serializer.startTag("", "signal");
				serializer.text(list.get(i).get_signal());
				serializer.endTag("", "signal");
				
				serializer.startTag("", "typ");
				serializer.text(list.get(i).get_typ());
				serializer.endTag("", "typ");
				
				serializer.endTag("", "sterownik");
			}
			
			serializer.endDocument();	
			
			// Opening with MODE_PRIVATE truncates FN_STER only at this point, after the string is
			// complete.
			Writer fwriter = new BufferedWriter(new OutputStreamWriter(ctx.openFileOutput(FN_STER, Context.MODE_PRIVATE), "UTF-8"));
			fwriter.write(0xFEFF);
			fwriter.write(writer.toString());
			fwriter.close();
			writer.close();							
			// True is returned only after close, which flushes the buffered text to the file.
			return true;
	    } catch (Exception e) {}
	    return false;
	}

	/**
	 * Checks only the first sterownik of a parsed definition. Returns 0 when it passes, or else
	 * the code of the first failed check. Parameters are checked menu by menu in order, and each
	 * field's null test comes before its empty-string test, so equals is never called on null.
	 */
	public int check_valid_params(List<XmlData> xmlParam) {
	
	int len=xmlParam.size();
	// Codes: 1 is an empty list, 2 to 4 cover the controller name and format, 5 is no menus, 6 and
	// 7 cover the menu name, 10 is a menu without parameters, 11 is a missing typ and 57 is an
	// unknown typ. Each known typ has its own range below.
	if (len==0) return(1);
	
	if (xmlParam.get(0).getNazwa()==null || xmlParam.get(0).getFormat()==null) {
		return(2);
	} else if (xmlParam.get(0).getNazwa().equals("")) {
		return(3);
	} else if (!xmlParam.get(0).getFormat().equals("MZ") && !xmlParam.get(0).getFormat().equals("U2")) {
		return(4);
	}

	int menu_len = xmlParam.get(0).get_menu_count();
	if (menu_len==0) {
		return(5);
	}
	
	int param_len;
	String typ;
	int group_len;

	
	// E.g. format "U2" with one menu "Temp" holding one "val" parameter whose fields are all set
	// but whose min is "": every null test passes, the nazwa, adres, edycja and format tests pass,
	// and 23 is returned.
	for (int i=0; i<menu_len; i++) {
		XmlDataMenu menu=xmlParam.get(0).getMenu(i);
		if (menu.getNazwa()==null) {
			return(6);
		} else if (menu.getNazwa().equals("")) {
			return(7);
		} else {
			param_len=menu.get_param_count();
			if (param_len==0) {
				return(10);
			}
			
			for (int j=0; j<param_len; j++) {
				typ=menu.getParam(j).getTyp();
				if (typ==null) {
					return(11);
				} else if (typ.equals("val")) {
					if (menu.getParam(j).getNazwa()==null) {
						return(12);
					} else if (menu.getParam(j).getAdres()==null) {
						return(14);
					} else if (menu.getParam(j).getEdycja()==null) {
						return(15);
					} else if (menu.getParam(j).getFormat()==null) {
						return(16);
					} else if (menu.getParam(j).getMin()==null) {
						return(17);
					} else if (menu.getParam(j).getMax()==null) {
						return(18);
					} else if (menu.getParam(j).getNazwa().equals("")) {
						return(19);
					} else if (menu.getParam(j).getAdres().equals("")) {
						return(20);
					} else if (menu.getParam(j).getEdycja().equals("")) {
						return(21);
					} else if (menu.getParam(j).getFormat().equals("")) {
						return(22);
					} else if (menu.getParam(j).getMin().equals("")) {
						return(23);
					} else if (menu.getParam(j).getMax().equals("")) {
						return(24);
					}
				} else if (typ.equals("list")) {
					if (menu.getParam(j).getNazwa()==null) {
						return(25);
					} else if (menu.getParam(j).getAdres()==null) {
						return(26);
					} else if (menu.getParam(j).getEdycja()==null) {
						return(27);
					} else if (menu.getParam(j).getNazwa().equals("")) {
						return(28);
					} else if (menu.getParam(j).getAdres().equals("")) {
						return(29);
					} else if (menu.getParam(j).getEdycja().equals("")) {
						return(30);
					} else {
						group_len=menu.getParam(j).get_param_list_count();
						if (group_len==-1) {
							return(31);
						}
					}
				} else if (typ.equals("list_ico")) {
					if (menu.getParam(j).getNazwa()==null) {
						return(32);
					} else if (menu.getParam(j).getAdres()==null) {
						return(33);
					} else if (menu.getParam(j).getEdycja()==null) {
						return(34);
					} else if (menu.getParam(j).getNazwa().equals("")) {
						return(35);
					} else if (menu.getParam(j).getAdres().equals("")) {
						return(36);
					} else if (menu.getParam(j).getEdycja().equals("")) {
						return(37);
					} else {
						group_len=menu.getParam(j).get_param_list_ico_count();
						if (group_len==-1) {
							return(38);
						}
					}
				} else if (typ.equals("prg")) {
					if (menu.getParam(j).getNazwa()==null) {
						return(39);
					} else if (menu.getParam(j).getAdrGodz1()==null) {
						return(40);
					} else if (menu.getParam(j).getAdrGodz2()==null) {
						return(41);
					} else if (menu.getParam(j).getAdrMin1()==null) {
						return(42);
					} else if (menu.getParam(j).getAdrMin2()==null) {
						return(43);
					} else if (menu.getParam(j).getNazwa().equals("")) {
						return(44);
					} else if (menu.getParam(j).getAdrGodz1().equals("")) {
						return(45);
					} else if (menu.getParam(j).getAdrGodz2().equals("")) {
						return(46);
					} else if (menu.getParam(j).getAdrMin1().equals("")) {
						return(47);
					} else if (menu.getParam(j).getAdrMin2().equals("")) {
						return(48);
					}
				} else if (typ.equals("time")) {
					if (menu.getParam(j).getNazwa()==null) {
						return(49);
					} else if (menu.getParam(j).getEdycja()==null) {
						return(50);
					} else if (menu.getParam(j).getAdrGodz()==null) {
						return(51);
					} else if (menu.getParam(j).getAdrMin()==null) {
						return(52);
					} else if (menu.getParam(j).getNazwa().equals("")) {
						return(53);
					} else if (menu.getParam(j).getEdycja().equals("")) {
						return(54);
					} else if (menu.getParam(j).getAdrGodz().equals("")) {
						return(55);
					} else if (menu.getParam(j).getAdrMin().equals("")) {
						return(56);
					}
				} else if (typ.equals("big_val")) {
					if (menu.getParam(j).getNazwa()==null) {
						return(58);
					} else if (menu.getParam(j).getMin()==null) {
						return(59);
					} else if (menu.getParam(j).getMax()==null) {
						return(60);
					} else if (menu.getParam(j).getAddr1()==null) {
						return(61);
					} else if (menu.getParam(j).getAddr2()==null) {
						return(62);
					} else if (menu.getParam(j).getNazwa().equals("")) {
						return(63);
					} else if (menu.getParam(j).getMin().equals("")) {
						return(64);
					} else if (menu.getParam(j).getMax().equals("")) {
						return(65);
					} else if (menu.getParam(j).getAddr1().equals("")) {
						return(66);
					} else if (menu.getParam(j).getAddr2().equals("")) {
						return(67);
					} else if (menu.getParam(j).getAddr3()!=null) {
						if (menu.getParam(j).getAddr3().equals("")) {
							return(68);
						}
					}
				} else if (typ.equals("time_short")) {
					if (menu.getParam(j).getNazwa()==null) {
						return(69);
					} else if (menu.getParam(j).getEdycja()==null) {
						return(70);
					} else if (menu.getParam(j).getAdres()==null) {
						return(71);
					} else if (menu.getParam(j).getNazwa().equals("")) {
						return(72);
					} else if (menu.getParam(j).getEdycja().equals("")) {
						return(73);
					} else if (menu.getParam(j).getAdres().equals("")) {
						return(74);
					}
				} else if (typ.equals("time_short_prg")) {
					if (menu.getParam(j).getNazwa()==null) {
						return(75);
					} else if (menu.getParam(j).getAdrGodz1()==null) {
						return(76);
					} else if (menu.getParam(j).getAdrGodz2()==null) {
						return(77);
					} else if (menu.getParam(j).getNazwa().equals("")) {
						return(78);
					} else if (menu.getParam(j).getAdrGodz1().equals("")) {
						return(79);
					} else if (menu.getParam(j).getAdrGodz2().equals("")) {
						return(80);
					} else if (menu.getParam(j).getEdycja()==null) {
						return(81);
					} else if (menu.getParam(j).getEdycja().equals("")) {
						return(82);
					}
				} else {
					// Any typ not listed above fails the whole definition with 57.
					return(57);
				}
			}	
		}
	}
		
		
	// Reached only when every menu and parameter of element 0 has passed.
	return(0);
	}
}
