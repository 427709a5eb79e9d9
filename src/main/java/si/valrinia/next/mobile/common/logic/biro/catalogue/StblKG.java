/*
 * Holds one guest-book entry as a mutable bean with a getter and setter per field and no checks.
 * Guest reads every getter to build what DllMiscApi posts. An unset string is left out of the
 * JSON, since Gson skips nulls by default. Unset numbers go out as 0, and an unset date makes the
 * Guest constructor throw.
 */
package si.valrinia.next.mobile.common.logic.biro.catalogue;

import org.joda.time.DateTime;

/** A record of the guest book. */
public class StblKG {

    /**
     * Guest keeps only the calendar date of this value, taken in the value's own zone; the time of
     * day is dropped.
     */
    private DateTime datumPrihoda;
    private int uraPrihoda;
    private String ime;
    private String priimek;
    private DateTime datumRojstva;
    private short spol;
    private String drzava;
    private String stevilkaOsebnegaDokumenta;
    private String vrstaOsebnegaDokumenta;

    public DateTime getDatumPrihoda() { return datumPrihoda; }
    public void setDatumPrihoda(DateTime datumPrihoda) { this.datumPrihoda = datumPrihoda; }
    public int getUraPrihoda() { return uraPrihoda; }
    public void setUraPrihoda(int uraPrihoda) { this.uraPrihoda = uraPrihoda; }
    public String getIme() { return ime; }
    public void setIme(String ime) { this.ime = ime; }
    public String getPriimek() { return priimek; }
    public void setPriimek(String priimek) { this.priimek = priimek; }
    public DateTime getDatumRojstva() { return datumRojstva; }
    public void setDatumRojstva(DateTime datumRojstva) { this.datumRojstva = datumRojstva; }
    public short getSpol() { return spol; }
    public void setSpol(short spol) { this.spol = spol; }
    public String getDrzava() { return drzava; }
    public void setDrzava(String drzava) { this.drzava = drzava; }
    public String getStevilkaOsebnegaDokumenta() { return stevilkaOsebnegaDokumenta; }
    public void setStevilkaOsebnegaDokumenta(String stevilkaOsebnegaDokumenta) { this.stevilkaOsebnegaDokumenta = stevilkaOsebnegaDokumenta; }
    public String getVrstaOsebnegaDokumenta() { return vrstaOsebnegaDokumenta; }
    public void setVrstaOsebnegaDokumenta(String vrstaOsebnegaDokumenta) { this.vrstaOsebnegaDokumenta = vrstaOsebnegaDokumenta; }
}
