/*
 * Plain holder for one disabled entry, naming its controller, menu and parameter as in the item
 * shown below. Each field stays null until its setter is called.
 */
package com.mivivio.mivivio_mobile;

public class XmlDataDisabled {
//	<item>
//    <ster><![CDATA[192.168.1.178##502]]></ster>
//	  <menu>Texts</menu>
//	  <param>0102</param>
//	</item>
	
	private String sterownik;
	private String menu;
	private String parametr;
	
	public String getSter() {
		return sterownik;
	}

	public void setSter(String sterownik) {
		this.sterownik = sterownik;
	}

	public String getMenu() {
		return menu;
	}

	public void setMenu(String menu) {
		this.menu = menu;
	}

	public String getParam() {
		return parametr;
	}

	public void setParam(String parametr) {
		this.parametr = parametr;
	}
}
