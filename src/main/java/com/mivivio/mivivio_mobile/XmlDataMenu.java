/*
 * Holds one menu: its name, icon, an ordered list of XmlDataParam entries, and paired address and
 * value lists that are filled separately and read by index.
 */
package com.mivivio.mivivio_mobile;

import java.util.ArrayList;
import java.util.List;

public class XmlDataMenu {
	private String nazwa = null, ico = null;

	List<String> set_addr = new ArrayList<String>();
	List<String> set_val = new ArrayList<String>();
	List<XmlDataParam> xml_param = new ArrayList<XmlDataParam>();  

	/**
	 * Counts pairs only when both lists have the same length. 3 addresses with 3 values gives 3,
	 * but 3 addresses with 2 values gives 0, so a loop bounded by this count reads no pairs rather
	 * than running past the shorter list.
	 */
	public int set_adr_cnt() {
		if(set_addr.size() == set_val.size())
			return set_addr.size();
		else
			return 0;
	}
	
	public String set_adr_get(int index) {
		return set_addr.get(index);
	}

	public void set_adr_add(String arg) {
		set_addr.add(arg);
	}

	public String set_val_get(int index) {
		return set_val.get(index);
	}

	public void set_val_add(String arg) {
		set_val.add(arg);
	}
	
	public void remove_param(int position) {
		xml_param.remove(position);		
	}

	public int get_param_count() {
		return xml_param.size();
	}
	
	public XmlDataParam getParam(int position) {
		return xml_param.get(position);
	}
	
	public void add_param(XmlDataParam param) {
		xml_param.add(param);
	}
	
	public String getIco() {
		return ico;
	}

	public void setIco(String ico) {
		this.ico = ico;
	}

	public String getNazwa() {
		return nazwa;
	}

	public void setNazwa(String nazwa) {
		this.nazwa = nazwa;
	}
}
