/*
 * Holds the ten address fields of a SerializableAddress under the JSON keys named in their
 * @JsonKey tags, so an address can move between the model and JSON. The model constructor copies
 * every field across, and toModel builds a new SerializableAddress from the fields. The locale is
 * the only value converted on the way, kept as a string through LocaleUtils in both directions.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.location.models.SerializableAddress;
import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;
import com.nornera.android.core.private_.LocaleUtils;

/**
 * Stores the details of an address
 */
public class AddressJson extends JsonConfig
{
    /**
     * Holds the country code from getCountryCode, not the display name, which sits in countryName
     * under "country_name".
     */
    @JsonKey(key = "country")
    private String country;

    @JsonKey(key = "country_name")
    private String countryName;

    @JsonKey(key = "admin_area")
    private String adminArea;

    @JsonKey(key = "sub_admin_area")
    private String subAdminArea;

    @JsonKey(key = "locality")
    private String locality;

    @JsonKey(key = "sub_locality")
    private String subLocality;

    @JsonKey(key = "thoroughfare")
    private String thoroughfare;

    @JsonKey(key = "sub_thoroughfare")
    private String subThoroughfare;

    @JsonKey(key = "postal_code")
    private String postalCode;

    @JsonKey(key = "locale")
    private String locale;


    /**
     * Leaves every field null.
     */
    public AddressJson() {
    }

    public AddressJson(@NonNull SerializableAddress model) {
        country = model.getCountryCode();
        countryName = model.getCountryName();
        adminArea = model.getAdminArea();
        subAdminArea = model.getSubAdminArea();
        locality = model.getLocality();
        subLocality = model.getSubLocality();
        thoroughfare = model.getThoroughfare();
        subThoroughfare = model.getSubThoroughfare();
        postalCode = model.getPostalCode();
        // Locale is the one value kept as text; toModel turns it back with
        // LocaleUtils.stringToLocale.
        locale = LocaleUtils.localeToString(model.getLocale());
    }

    public SerializableAddress toModel()
    {
        // Each call returns a new model, so changes made to it do not touch this object's fields.
        SerializableAddress model = new SerializableAddress();
        model.setCountryCode(country);
        model.setCountryName(countryName);
        model.setAdminArea(adminArea);
        model.setSubAdminArea(subAdminArea);
        model.setLocality(locality);
        model.setSubLocality(subLocality);
        model.setThoroughfare(thoroughfare);
        model.setSubThoroughfare(subThoroughfare);
        model.setPostalCode(postalCode);
        model.setLocale(LocaleUtils.stringToLocale(locale));
        return model;
    }
}
