/*
 * Flattens a StblKG into the shape Gson posts to the server: each private final field becomes a
 * JSON key of the same name, and both DateTime values are cut to their date part.
 */
package si.valrinia.next.mobile.android.biro.hotelier.structs;

import si.valrinia.next.mobile.common.logic.biro.catalogue.StblKG;

/** A guest as the company server takes it: the guest-book record with its dates as yyyy-MM-dd. */
public class Guest {

    private final String datumPrihoda;
    private final int uraPrihoda;
    private final String ime;
    private final String priimek;
    private final String datumRojstva;
    private final short spol;
    private final String drzava;
    private final String stevilkaOsebnegaDokumenta;
    private final String vrstaOsebnegaDokumenta;

    public Guest(StblKG kg) {
        // Joda's LocalDate.toString gives ISO yyyy-MM-dd, for example 1985-03-12; a null date on
        // the record throws NullPointerException here.
        datumPrihoda = kg.getDatumPrihoda().toLocalDate().toString();
        uraPrihoda = kg.getUraPrihoda();
        ime = kg.getIme();
        priimek = kg.getPriimek();
        datumRojstva = kg.getDatumRojstva().toLocalDate().toString();
        spol = kg.getSpol();
        drzava = kg.getDrzava();
        stevilkaOsebnegaDokumenta = kg.getStevilkaOsebnegaDokumenta();
        vrstaOsebnegaDokumenta = kg.getVrstaOsebnegaDokumenta();
    }
}
