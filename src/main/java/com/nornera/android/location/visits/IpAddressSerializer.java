/*
 * Turns a CountryCodeSet into a one-entry map whose key "ipn" holds its country codes.
 */
package com.nornera.android.location.visits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IpAddressSerializer
{

    public static Map<String, Serializable> toMap(CountryCodeSet countryCodeSet)
    {
        Map<String, Serializable> map = new HashMap<>();
        // Copying into an ArrayList gives a Serializable list that the map can hold.
        ArrayList<?> countryCodes = new ArrayList<>(countryCodeSet.getCountryCodes());
        map.put("ipn", countryCodes);
        return map;
    }
}
