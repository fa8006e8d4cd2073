/*
 * Holds one parsed data set: a name, a format string and an ordered list of XmlDataMenu entries.
 * getMenu and remove_menu pass their index straight to that list.
 */
package com.mivivio.mivivio_mobile;

import java.util.ArrayList;
import java.util.List;

public class XmlData {
	private String nazwa = null;
	private String format = null;
	
	private List<XmlDataMenu> xml_menu = new ArrayList<XmlDataMenu>();  
	
	public void remove_menu(int position) {
		xml_menu.remove(position);		
	}
	
	/**
	 * Linear search that returns the index of the first menu whose name equals nazwa, or -1 when
	 * none does.
	 */
	public int find_menu(String nazwa) {
		int cnt = xml_menu.size();
		
		for(int i=0;i<cnt;i++)
			if(nazwa.equals(xml_menu.get(i).getNazwa()))
				return i;

		return -1;
	}
	
	public void add_menu(XmlDataMenu menu) {
		xml_menu.add(menu);
	}

	public int get_menu_count() {
		return xml_menu.size();
	}
	
	public XmlDataMenu getMenu(int position) {
		return xml_menu.get(position);
	}
	
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
	
	public String getNazwa() {
		return nazwa;
	}

	public void setNazwa(String nazwa) {
		this.nazwa = nazwa;
	}
}
