// Stand-in for the device's geocoding service, for Robolectric runs: it answers the address of
// the nearest place in places.csv beside this file (latitude,longitude,address line) when that
// place lies within 1 km, and no address otherwise.
package com.zenvifen.kurumap;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PlaceGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> addresses = new ArrayList<Address>();
        float nearest = 1000;
        for (String line : Files.readAllLines(Paths.get("stubs/test/com/zenvifen/kurumap/places.csv"))) {
            String[] place = line.split(",", 3);
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude, Double.parseDouble(place[0]), Double.parseDouble(place[1]), distance);
            if (distance[0] <= nearest) {
                nearest = distance[0];
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, place[2]);
                addresses.clear();
                addresses.add(address);
            }
        }
        return addresses;
    }
}
