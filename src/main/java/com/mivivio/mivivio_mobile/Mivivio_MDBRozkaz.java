/*
 * Holds one register command for a device: a command code, the device number, a start address, and
 * either one value or an array of values. The static fields name the read, single-write and
 * multi-write codes.
 */
package com.mivivio.mivivio_mobile;

public class Mivivio_MDBRozkaz {

    public int Adres;
    public int Rozkaz;
    public int Sterownik;
    public int Data;
    public int[] DataTab;
    public static int WRITE_REG = 6;
    public static int READ_REG = 3;
    public static int WRITE_REG_MULTI = 16;

    //Rozkaz dla pojedynczego rejestru
    public Mivivio_MDBRozkaz(int rozkaz, int sterownik, int adres, int data) {

        this.Rozkaz = rozkaz;
        this.Sterownik = sterownik;
        this.Data = data;
        this.Adres = adres;
    }

    //Rozkaz do zapisu większej ilosci rejestrow
    public Mivivio_MDBRozkaz(int rozkaz, int sterownik, int adres, int[] data_tab) {

        // The rozkaz argument is not stored: this constructor always sets WRITE_REG_MULTI and
        // leaves Data at 0.
        this.Rozkaz = WRITE_REG_MULTI;
        this.Sterownik = sterownik;
        this.DataTab = data_tab;
        this.Adres = adres;
    }
}
