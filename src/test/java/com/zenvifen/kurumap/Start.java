/*
 * Starts MainActivity once through MainActivityTest.launch, either with a fix taken from the fix
 * system property or with GPS off. It then lets 3 s pass and prints what shows. That is the GPS
 * dialog's message when there is no fix. Otherwise it is the address, each toggle's state, the
 * map's type, traffic and buildings, the camera, and the blue dot's size and visibility.
 */
package com.zenvifen.kurumap;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a phone would, Robolectric being its host, and prints what the screen shows.
 * Run with -Dfix=latitude,longitude,speed in m/s,bearing; without it, GPS is off. It is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        String fix = System.getProperty("fix");
        Location location = null;
        if (fix != null) {
            // Needs four comma-separated numbers, as in -Dfix=35.6812,139.7671,0,0. Fewer values
            // throw ArrayIndexOutOfBoundsException, and text that is not a number throws
            // NumberFormatException.
            String[] f = fix.split(",");
            location = MainActivityTest.fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                    Float.parseFloat(f[2]), Float.parseFloat(f[3]));
        }
        MainActivity activity = MainActivityTest.launch(location);
        // Three seconds covers the dot's delay after a start, which MainActivityTest checks at
        // exactly 3000 ms, so the dot is printed as it settles.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        if (location == null) {
            // With GPS off, the screen expected is the enable-GPS dialog, so nothing else is
            // printed.
            System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            return;
        }
        System.out.println("Address: " + ((TextView) activity.findViewById(R.id.textViewAddress)).getText());
        for (int id : new int[] {R.id.toggleButtonSatellite, R.id.toggleButtonTraffic, R.id.toggleButtonTilt,
                R.id.toggleButtonBuilding, R.id.toggleButtonBearing}) {
            ToggleButton button = activity.findViewById(id);
            // getTextOn gives each button's label for its on state, which serves here as the
            // button's name.
            System.out.println(button.getTextOn() + ": " + (button.isChecked() ? "on" : "off"));
        }
        GoogleMap map = MainActivityTest.map(activity);
        CameraPosition camera = map.getCameraPosition();
        // Any map type other than hybrid is printed as normal.
        System.out.println("Map: " + (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID ? "hybrid" : "normal")
                + ", traffic " + map.isTrafficEnabled() + ", buildings " + map.isBuildingsEnabled());
        System.out.println("Camera: target " + camera.target.latitude + "," + camera.target.longitude
                + ", zoom " + camera.zoom + ", tilt " + camera.tilt + ", bearing " + camera.bearing);
        View blueDot = activity.findViewById(R.id.imageViewBlueDot);
        System.out.println("Blue dot: " + blueDot.getLayoutParams().width + "x" + blueDot.getLayoutParams().height
                + " px, " + (blueDot.getVisibility() == View.VISIBLE ? "visible" : "invisible"));
    }
}
