/*
 * Holds seven string settings, each stored by its own setter and read back by a getter that turns
 * a null value into an empty string, so readers never get null.
 */
package com.mivivio.mivivio_mobile;

public class XmlSterParam {

    /**
     * All fields start as null and stay so until their setter is called.
     */
    private String nazwa, ip, port, signal, timeout, typ, slave;

    /**
     * Setters store the value as given, null included.
     */
    public void set_nazwa(String _nazwa) {nazwa = _nazwa;}
    public void set_ip(String _ip) {ip = _ip;}
    public void set_port(String _port) {port = _port;}
    public void set_timeout(String _timeout) {timeout = _timeout;}
    public void set_typ(String _typ) {typ = _typ;}
    public void set_slave(String value) {slave = value;}
    public void set_signal(String value) {signal = value;}

    /**
     * An unset slave reads back as "".
     */
    public String get_slave() {
        return (slave == null ? "" : slave);
    }
    public String get_nazwa() {
        return (nazwa == null ? "" : nazwa);
    }
    public String get_ip() {
        return (ip == null ? "" : ip);
    }
    public String get_port() {
        return (port == null ? "" : port);
    }
    public String get_timeout() {
        return (timeout == null ? "" : timeout);
    }
    public String get_typ() {
        return (typ == null ? "" : typ);
    }
    public String get_signal(){ return (signal == null ? "" :  signal);}

}
