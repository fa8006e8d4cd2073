/*
 * Holds every attribute of one parameter as strings. Three optional multiplier factors are kept
 * both as text and as a parsed double. Three lists hold the entry texts, values and icons, filled
 * one item at a time and read by index. The count methods return -1 when those lists differ in
 * length. Getters return null until set, except the multipliers, which start at -1 and "-1".
 */
package com.mivivio.mivivio_mobile;

import java.util.ArrayList;
import java.util.List;

public class XmlDataParam {
	private String typ = null;
	private String nazwa = null, jednostka = null, adres = null;
	private String adres_godz = null, adres_min = null,
		adres_godz1 = null, adres_min1 = null,
		adres_godz2 = null, adres_min2 = null,
		adres_1 = null, adres_2 = null, adres_3 = null;
	/**
	 * Each factor starts at -1, matching the "-1" of its string copy on the next line.
	 */
	private double adres_1_mul = -1, adres_2_mul = -1, adres_3_mul = -1;
	private String adres_1_mul_str = "-1", adres_2_mul_str = "-1", adres_3_mul_str = "-1";
	private String format = null;
	private String edycja = null;
	private String min = null, max = null;

    /**
     * Entry i of the text, value and icon lists is read by the same index through the
     * get_param_list_* methods.
     */
    List<String> xml_param_list = new ArrayList<String>();
    List<String> xml_param_val = new ArrayList<String>();
    List<String> xml_param_ico = new ArrayList<String>();

    public String getAddr3_mul_str() {
    	return adres_3_mul_str;
    }

    public String getAddr2_mul_str() {
    	return adres_2_mul_str;
    }

    public String getAddr1_mul_str() {
    	return adres_1_mul_str;
    }
    
    public double getAddr3_mul() {
    	return adres_3_mul;
    }

    public double getAddr2_mul() {
    	return adres_2_mul;
    }

    public double getAddr1_mul() {
    	return adres_1_mul;
    }
    
    /**
     * The string is stored before parsing. Text that Double.valueOf rejects therefore throws
     * NumberFormatException after adres_1_mul_str has changed, while adres_1_mul keeps its old
     * value. An input of "0.1" sets both fields, to "0.1" and 0.1.
     */
    public void setAddr1_mul(String adres_1_mul) {
		this.adres_1_mul_str = adres_1_mul;
		this.adres_1_mul = Double.valueOf(adres_1_mul);
	}
	
    /**
     * setAddr2_mul and setAddr3_mul use the same order: text first, then the parse that may throw.
     */
    public void setAddr2_mul(String adres_2_mul) {
		this.adres_2_mul_str = adres_2_mul;
		this.adres_2_mul = Double.valueOf(adres_2_mul);
	}

    public void setAddr3_mul(String adres_3_mul) {
		this.adres_3_mul_str = adres_3_mul;
		this.adres_3_mul = Double.valueOf(adres_3_mul);
	}

    public String getAddr3() {
    	return adres_3;
    }

    public void setAddr3(String adres_3) {
    	this.adres_3 = adres_3;
    }

    public String getAddr2() {
    	return adres_2;
    }

    public void setAddr2(String adres_2) {
    	this.adres_2 = adres_2;
    }

    public String getAddr1() {
    	return adres_1;
    }

    public void setAddr1(String adres_1) {
    	this.adres_1 = adres_1;
    }
    
    /**
     * Returns the icon count only when texts, values and icons all have the same length. For
     * example, 4, 4 and 4 gives 4, while 4, 4 and 3 gives -1.
     */
    public int get_param_list_ico_count() {
    	int ret = -1;
    	
    	if(xml_param_list.size() == xml_param_val.size()
    		&& xml_param_list.size() == xml_param_ico.size())
    		ret = xml_param_ico.size();
    	return ret;
    }

    public String get_param_list_ico(int index) {
    	return xml_param_ico.get(index);
    }

    public void add_param_list_ico(String arg) {
    	xml_param_ico.add(arg);
    }

    public String get_param_list_val(int index) {
    	return xml_param_val.get(index);
    }

    public void add_param_list_val(String arg) {
    	xml_param_val.add(arg);
    }

    /**
     * Compares only texts with values and ignores icons. 4 texts and 4 values give 4 even with no
     * icons, while 4 texts and 3 values give -1.
     */
    public int get_param_list_count() {
    	int ret = -1;
    	
    	if(xml_param_list.size() == xml_param_val.size())
    		ret = xml_param_list.size();
    	return ret;
    }

    public String get_param_list_text(int index) {
    	return xml_param_list.get(index);
    }

    public void add_param_list(String arg) {
    	xml_param_list.add(arg);
    }

	public String getAdrGodz2() {
		return adres_godz2;
	}

	public void setAdrGodz2(String adres_godz2) {
		this.adres_godz2 = adres_godz2;
	}

	public String getAdrGodz1() {
		return adres_godz1;
	}

	public void setAdrGodz1(String adres_godz1) {
		this.adres_godz1 = adres_godz1;
	}

	public String getAdrGodz() {
		return adres_godz;
	}

	public void setAdrGodz(String adres_godz) {
		this.adres_godz = adres_godz;
	}

	public String getAdrMin2() {
		return adres_min2;
	}

	public void setAdrMin2(String adres_min2) {
		this.adres_min2 = adres_min2;
	}

	public String getAdrMin1() {
		return adres_min1;
	}

	public void setAdrMin1(String adres_min1) {
		this.adres_min1 = adres_min1;
	}

	public String getAdrMin() {
		return adres_min;
	}

	public void setAdrMin(String adres_min) {
		this.adres_min = adres_min;
	}

	public String getTyp() {
		return typ;
	}

	public void setTyp(String typ) {
		this.typ = typ;
	}
	
	public String getNazwa() {
		return nazwa;
	}

	public void setNazwa(String nazwa) {
		this.nazwa = nazwa;
	}

	public String getJedn() {
		return jednostka;
	}

	public void setJedn(String jednostka) {
		this.jednostka = jednostka;
	}

	public String getAdres() {
		return adres;
	}

	public void setAdres(String adres) {
		this.adres = adres;
	}
	
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getEdycja() {
		return edycja;
	}

	public void setEdycja(String edycja) {
		this.edycja = edycja;
	}
	
	public String getMin() {
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}
}
