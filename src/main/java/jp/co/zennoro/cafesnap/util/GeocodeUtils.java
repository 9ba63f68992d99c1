/*
 * Geocodes a place name with Japanese-locale results and returns the first of up to five matches
 * whose country code is Japan's ("JP"). Returns null when none matches or when the geocoder throws
 * an IOException.
 */
package jp.co.zennoro.cafesnap.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocodeUtils {
    public static Address findJapaneseAddress(Context context, String locationName) {
        Geocoder geocoder = new Geocoder(context, Locale.JAPAN);
        try {
            List<Address> result = geocoder.getFromLocationName(locationName, 5);
            for(Address address : result) {
                if (Locale.JAPAN.getCountry().equals(address.getCountryCode())) {
                    return address;
                }
            }
        } catch (IOException e) {
            Logger.logError("Error: " + e);
        }
        return null;
    }
}
