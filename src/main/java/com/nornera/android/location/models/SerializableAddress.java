package com.nornera.android.location.models;

import android.location.Address;

import java.io.Serializable;
import java.util.Locale;

/**
 * The parts of a geocoded address that the SDK keeps.
 */
public class SerializableAddress implements Serializable {

    /**
     * Address is Parcelable, not Serializable, so its parts are copied into these fields.
     */
    private String countryCode;
    private String countryName;
    private String adminArea;
    private String subAdminArea;
    private String locality;
    private String subLocality;
    private String thoroughfare;
    private String subThoroughfare;
    private String postalCode;
    /**
     * Locale is Serializable, so the locale is kept as it is.
     */
    private Locale locale;

    /**
     * Leaves every field null.
     */
    public SerializableAddress() {
    }

    /**
     * Copies the parts at construction, so later changes to the Address do not show here. A part
     * that Geocoder does not give stays null.
     */
    public SerializableAddress(Address address) {
        countryCode = address.getCountryCode();
        countryName = address.getCountryName();
        adminArea = address.getAdminArea();
        subAdminArea = address.getSubAdminArea();
        locality = address.getLocality();
        subLocality = address.getSubLocality();
        thoroughfare = address.getThoroughfare();
        subThoroughfare = address.getSubThoroughfare();
        postalCode = address.getPostalCode();
        locale = address.getLocale();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getAdminArea() {
        return adminArea;
    }

    public void setAdminArea(String adminArea) {
        this.adminArea = adminArea;
    }

    public String getSubAdminArea() {
        return subAdminArea;
    }

    public void setSubAdminArea(String subAdminArea) {
        this.subAdminArea = subAdminArea;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public void setSubLocality(String subLocality) {
        this.subLocality = subLocality;
    }

    public String getThoroughfare() {
        return thoroughfare;
    }

    public void setThoroughfare(String thoroughfare) {
        this.thoroughfare = thoroughfare;
    }

    public String getSubThoroughfare() {
        return subThoroughfare;
    }

    public void setSubThoroughfare(String subThoroughfare) {
        this.subThoroughfare = subThoroughfare;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
