/*
 * Holds one order line as mutable fields with plain getters and setters: text codes and names,
 * BigDecimal amounts and a VAT value. It also carries a list of lines of the same type, used as
 * the recipe's component products, so one line can own child lines. The fields have package
 * access, so code in this package can read or write them directly without going through the
 * accessors. Only preparare, idEtapa, cantitatePlatita, the flags and the child list have starting
 * values, so all the other fields start null.
 */
package com.example.mobilewaitersl;

import java.math.BigDecimal;
import java.util.ArrayList;

public class pozcom {
    /**
     * Of these strings, only preparare and idEtapa have initializers, so they are non-null on a
     * new object; the rest stay null until they are set.
     */
    String cod, denumire, cod_produs, um, stare_prod, cod_gest, den_gest, standard, nr_intpoz, tip, obspoz, preparare = "", idEtapa = "" ;
    /**
     * None of these amounts has an initial value, so each is null until set; code that does
     * arithmetic on them must set them first.
     */
    BigDecimal poz, cantitate, pu, nr_bon, pu_vanzare, procent, suma;
    Integer k_tva;
    /**
     * Starts at zero rather than null, so a new line reports nothing paid yet and can be used in
     * BigDecimal arithmetic at once.
     */
    BigDecimal cantitatePlatita = BigDecimal.ZERO;
    /**
     * A primitive flag, so it is false on a new object and can never be null.
     */
    boolean fDiscount = false;

    /**
     * Each instance creates its own empty list, so lines never share a child list unless
     * setProduseRetetaList passes the same one to several lines.
     */
    ArrayList<pozcom> produseRetetaList = new ArrayList<pozcom> ();
    /**
     * Both flags are false on a new object; they are independent of whether produseRetetaList has
     * entries.
     */
    boolean isRetetaVar = false, e_fix = false;

    public BigDecimal getSuma() {
        return suma;
    }

    public void setSuma(BigDecimal suma) {
        this.suma = suma;
    }

    /**
     * Integer, not int, so this can return null when no VAT value was set.
     */
    public Integer getK_tva() {
        return k_tva;
    }

    public void setK_tva(Integer k_tva) {
        this.k_tva = k_tva;
    }

    public boolean isfDiscount() {
        return fDiscount;
    }

    public void setfDiscount(boolean fDiscount) {
        this.fDiscount = fDiscount;
    }

    public BigDecimal getCantitatePlatita() {
        return cantitatePlatita;
    }

    public void setCantitatePlatita(BigDecimal cantitatePlatita) {
        this.cantitatePlatita = cantitatePlatita;
    }

    public BigDecimal getPoz() {
        return poz;
    }

    public void setPoz(BigDecimal poz) {
        this.poz = poz;
    }

    public String getCod() {
        return cod;
    }

    public void setCod(String cod) {
        this.cod = cod;
    }

    public String getDenumire() {
        return denumire;
    }

    public void setDenumire(String denumire) {
        this.denumire = denumire;
    }

    public String getCod_produs() {
        return cod_produs;
    }

    public void setCod_produs(String cod_produs) {
        this.cod_produs = cod_produs;
    }

    public String getUm() {
        return um;
    }

    public void setUm(String um) {
        this.um = um;
    }

    public BigDecimal getCantitate() {
        return cantitate;
    }

    public void setCantitate(BigDecimal cantitate) {
        this.cantitate = cantitate;
    }

    public BigDecimal getPu() {
        return pu;
    }

    public void setPu(BigDecimal pu) {
        this.pu = pu;
    }

    public String getStare_prod() {
        return stare_prod;
    }

    public void setStare_prod(String stare_prod) {
        this.stare_prod = stare_prod;
    }

    public String getCod_gest() {
        return cod_gest;
    }

    public void setCod_gest(String cod_gest) {
        this.cod_gest = cod_gest;
    }

    public String getDen_gest() {
        return den_gest;
    }

    public void setDen_gest(String den_gest) {
        this.den_gest = den_gest;
    }

    public BigDecimal getNr_bon() {
        return nr_bon;
    }

    public void setNr_bon(BigDecimal nr_bon) {
        this.nr_bon = nr_bon;
    }

    public BigDecimal getPu_vanzare() {
        return pu_vanzare;
    }

    public void setPu_vanzare(BigDecimal pu_vanzare) {
        this.pu_vanzare = pu_vanzare;
    }

    public String getStandard() {
        return standard;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }

    public String getNr_intpoz() {
        return nr_intpoz;
    }

    public void setNr_intpoz(String nr_intpoz) {
        this.nr_intpoz = nr_intpoz;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public BigDecimal getProcent() {
        return procent;
    }

    public void setProcent(BigDecimal procent) {
        this.procent = procent;
    }

    public String getObspoz() {
        return obspoz;
    }

    public void setObspoz(String obspoz) {
        this.obspoz = obspoz;
    }

    public String getPreparare() {
        return preparare;
    }

    public void setPreparare(String preparare) {
        this.preparare = preparare;
    }

    public String getIdEtapa() {
        return idEtapa;
    }

    public void setIdEtapa(String idEtapa) {
        this.idEtapa = idEtapa;
    }

    public boolean isRetetaVar() {
        return isRetetaVar;
    }

    public void setRetetaVar(boolean isRetetaVar) {
        this.isRetetaVar = isRetetaVar;
    }

    /**
     * Returns the stored list itself, so adding to or removing from it changes this line's
     * children.
     */
    public ArrayList<pozcom> getProduseRetetaList() {
        return produseRetetaList;
    }

    /**
     * Stores the given reference, not a copy, so later changes the caller makes to that list show
     * up here too.
     */
    public void setProduseRetetaList(ArrayList<pozcom> produseRetetaList) {
        this.produseRetetaList = produseRetetaList;
    }

    public boolean isE_fix() {
        return e_fix;
    }

    public void setE_fix(boolean e_fix) {
        this.e_fix = e_fix;
    }
}
