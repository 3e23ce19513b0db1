/*
 * Robolectric tests that start MainActivity with GPS on or off and a chosen fix. They drive it by
 * advancing the main looper's clock, feeding new fixes, touching the map view and clicking its
 * toggle buttons. They then check the camera, the address text, the blue dot, dialogs, toasts and
 * saved preferences. launch sets the GPS state and the last fix before the activity is built, so
 * both are in place when it starts. Every camera check reads the one GoogleMap kept by the map
 * fragment.
 */
package com.zenvifen.kurumap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.zenvifen.googlemaputility.CustomMapFragment;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address line expected for a fix at 35.6812, 139.7671, as the geocoder answers it in
     * these runs.
     */
    static final String TOKYO = "1-9-1 Marunouchi, Chiyoda City, Tokyo 100-0005, Japan";

    /** Sets GPS as the device would, on with a last known fix or off without one, and starts the app. */
    static MainActivity launch(Location fix) {
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, fix != null);
        if (fix != null) {
            // simulateLocation also makes this fix the provider's last known location, and it
            // happens before the activity exists, so no listener of the activity hears it.
            locationManager().simulateLocation(fix);
        }
        // setup() takes the activity through create, start, resume and visible, so the returned
        // activity is already showing.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ShadowLocationManager locationManager() {
        // All helpers go through this shadow of the application's LocationManager to switch GPS
        // and feed fixes.
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    static Location fix(double latitude, double longitude, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setBearing(bearing);
        // Stamps the fix with Robolectric's elapsed-realtime clock, which moves forward only as
        // the tests idle the looper, so each fix is as fresh as the moment it is made.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static Location tokyo() {
        return fix(35.6812, 139.7671, 0, 0);
    }

    static GoogleMap map(MainActivity activity) {
        // getMap returns the fragment's single GoogleMap, so every call here sees the same camera
        // and settings.
        return ((CustomMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentGoogleMap)).getMap();
    }

    /** Lets seconds pass, then a new fix arrive through the location manager. */
    private static void move(double seconds, Location fix) {
        // For example, 1 second becomes 1000 ms. Idling advances the clock and runs whatever falls
        // due before the fix arrives.
        ShadowLooper.idleMainLooper((long) (seconds * 1000), TimeUnit.MILLISECONDS);
        locationManager().simulateLocation(fix);
        // Runs anything that the fix's delivery queued, so the camera and text are current when
        // the caller checks them.
        ShadowLooper.idleMainLooper();
    }

    private static double latitude(MainActivity activity) {
        return map(activity).getCameraPosition().target.latitude;
    }

    private static String address(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewAddress)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now. The event enters through the view's
        // dispatchTouchEvent, so a wrapping layout sees it before its children do.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void assertDotShowsAfter(View blueDot, long millis) {
        // Passes only if the dot turns visible in the last 100 ms of the wait. For 3000, it must
        // still be invisible at 2900 ms and visible at 3000 ms, both counted from the call.
        ShadowLooper.idleMainLooper(millis - 100, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, blueDot.getVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, blueDot.getVisibility());
    }

    @Test
    public void startFollowsTheLastFixAndShowsTheDotAfterThreeSeconds() {
        // The camera is read straight after setup, with no fix delivered since the start, so its
        // target must come from the last known fix.
        MainActivity activity = launch(tokyo());
        CameraPosition camera = map(activity).getCameraPosition();
        assertEquals(35.6812, camera.target.latitude, 1e-9);
        assertEquals(139.7671, camera.target.longitude, 1e-9);
        assertEquals(TOKYO, address(activity));
        assertDotShowsAfter(activity.findViewById(R.id.imageViewBlueDot), 3000);
    }

    @Test
    public void destroyStopsTheAdReloads() {
        locationManager().simulateLocation(tokyo());
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // getNextScheduledTaskTime gives Duration.ZERO when nothing is queued on the main looper,
        // so no repeating work outlives destroy().
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void startWithGpsOffAsksToEnableIt() {
        // With no fix, GPS is off and there is no last known location, and the dialog must already
        // be showing once setup returns.
        launch(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enable GPS and restart app.", shadowOf(dialog).getMessage());
    }

    @Test
    public void speedLowersZoomAndShrinksTheDot() {
        MainActivity activity = launch(tokyo());
        View blueDot = activity.findViewById(R.id.imageViewBlueDot);
        // Standing still, the zoom is 19 and the dot is 40 px wide.
        assertEquals(19, map(activity).getCameraPosition().zoom, 1e-6);
        assertEquals(40, blueDot.getLayoutParams().width);
        move(1, fix(35.6813, 139.7671, 10, 0));
        // 10 m/s is 22.3694 mph, so the expected zoom is 19 − 0.05 × 22.3694 ≈ 17.8815.
        assertEquals(19 - 0.05 * 22.3694, map(activity).getCameraPosition().zoom, 1e-4);
        // At this speed the dot's height must drop from 40 to 31 px.
        assertEquals(31, blueDot.getLayoutParams().height);
    }

    @Test
    public void fixesJustPastTheDeadlineAreSkipped() {
        MainActivity activity = launch(tokyo());
        // Fixes arrive 9, 11, 13 and 24 s after launch. Those at 9 and 13 s must move the camera,
        // and those at 11 and 24 s must be skipped.
        move(9, fix(35.6813, 139.7671, 0, 0));
        assertEquals(35.6813, latitude(activity), 1e-9);
        move(2, fix(35.6814, 139.7671, 0, 0));
        assertEquals(35.6813, latitude(activity), 1e-9);
        move(2, fix(35.6815, 139.7671, 0, 0));
        assertEquals(35.6815, latitude(activity), 1e-9);
        // The deadline is now 10 s after that refresh: 11 s after it is just past.
        move(11, fix(35.6816, 139.7671, 0, 0));
        assertEquals(35.6815, latitude(activity), 1e-9);
    }

    @Test
    public void aFixWithNoAddressAsksForAReboot() {
        // The geocoder is expected to have no place near 0, 0, so the address view shows this
        // request instead of an address.
        assertEquals("Phone needs to be rebooted", address(launch(fix(0, 0, 0, 0))));
    }

    @Test
    public void dragHoldsTheMapUntilTapped() {
        MainActivity activity = launch(tokyo());
        // Waits out the 3 s until the dot shows, so the drag can be seen to hide it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // getView() is the MapWrapperLayout that CustomMapFragment returns, so these events pass
        // its drag check before they reach the map's own view.
        View mapView = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentGoogleMap).getView();
        View blueDot = activity.findViewById(R.id.imageViewBlueDot);
        float x = mapView.getWidth() / 2, y = mapView.getHeight() / 2;
        touch(mapView, MotionEvent.ACTION_DOWN, x, y);
        // A move a whole width to the right takes the pointer off the view, so the UP after it is
        // not a click and the map stays held.
        touch(mapView, MotionEvent.ACTION_MOVE, x + mapView.getWidth(), y);
        touch(mapView, MotionEvent.ACTION_UP, x + mapView.getWidth(), y);
        assertEquals("Tap on the map to resume", address(activity));
        assertEquals(View.INVISIBLE, blueDot.getVisibility());
        // A fix that arrives during the hold must leave the camera at the start fix.
        move(1, fix(35.6813, 139.7671, 0, 0));
        assertEquals(35.6812, latitude(activity), 1e-9);
        assertEquals("Tap on the map to resume", address(activity));

        // A DOWN and UP in place is a click on the map's own view, which the stub map turns into a
        // map click. The click is posted, hence the idle before the checks.
        touch(mapView, MotionEvent.ACTION_DOWN, x, y);
        touch(mapView, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
        // After the tap, the camera catches up to the fix that came during the hold.
        assertEquals(35.6813, latitude(activity), 1e-9);
        assertEquals(TOKYO, address(activity));
        // After resuming, the dot takes 1500 ms rather than the 3000 ms it takes at a start.
        assertDotShowsAfter(blueDot, 1500);
    }

    @Test
    public void aTapResumesAfterADragWithoutAFixAtStart() {
        // Built without launch, so no GPS state or last fix is set before the start, and the first
        // fix comes a second later through move.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        move(1, tokyo());
        View mapView = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentGoogleMap).getView();
        // From the corner, a move two widths to the right leaves the view, so only the second DOWN
        // and UP counts as a tap.
        touch(mapView, MotionEvent.ACTION_DOWN, 0, 0);
        touch(mapView, MotionEvent.ACTION_MOVE, mapView.getWidth() * 2, 0);
        touch(mapView, MotionEvent.ACTION_UP, mapView.getWidth() * 2, 0);
        touch(mapView, MotionEvent.ACTION_DOWN, 0, 0);
        touch(mapView, MotionEvent.ACTION_UP, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(TOKYO, address(activity));
        assertDotShowsAfter(activity.findViewById(R.id.imageViewBlueDot), 1500);
    }

    @Test
    public void optionsReachTheMap() {
        MainActivity activity = launch(tokyo());
        // performClick flips each toggle's checked state and runs its click listener.
        activity.findViewById(R.id.toggleButtonTraffic).performClick();
        activity.findViewById(R.id.toggleButtonBuilding).performClick();
        activity.findViewById(R.id.toggleButtonTilt).performClick();
        assertTrue(map(activity).isTrafficEnabled());
        assertTrue(map(activity).isBuildingsEnabled());
        assertEquals(65, map(activity).getCameraPosition().tilt, 1e-6);

        View bearingButton = activity.findViewById(R.id.toggleButtonBearing);
        bearingButton.performClick();
        // With bearing on, a fix moving at 2 m/s heading 90 turns the camera to 90.
        move(1, fix(35.6813, 139.7671, 2, 90));
        assertEquals(90, map(activity).getCameraPosition().bearing, 1e-6);
        // The next fix, at 1 m/s heading 180, must leave the bearing at 90.
        move(1, fix(35.6814, 139.7671, 1, 180));
        assertEquals(90, map(activity).getCameraPosition().bearing, 1e-6);
        // Turning bearing off puts the camera back to 0 at once, without a new fix.
        bearingButton.performClick();
        assertEquals(0, map(activity).getCameraPosition().bearing, 1e-6);
    }

    @Test
    public void satelliteAsksFirstAndCancelTurnsItBackOff() {
        MainActivity activity = launch(tokyo());
        ToggleButton satellite = activity.findViewById(R.id.toggleButtonSatellite);
        // Turning satellite on first opens a dialog, and the answer settles the button, the
        // preference and the map type.
        satellite.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(satellite.isChecked());
        // getPreferences(MODE_PRIVATE) reads the activity's own preference file, where the choice
        // is kept under prefSatellite.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("prefSatellite", false));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(activity).getMapType());

        satellite.performClick();
        // This time the positive answer keeps satellite on and switches the map to hybrid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("prefSatellite", false));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(activity).getMapType());
    }

    @Test
    public void optionsComeBackAtTheNextStart() {
        // The second launch builds a new activity, which must show the traffic choice made in the
        // first.
        launch(tokyo()).findViewById(R.id.toggleButtonTraffic).performClick();
        MainActivity activity = launch(tokyo());
        assertTrue(((ToggleButton) activity.findViewById(R.id.toggleButtonTraffic)).isChecked());
        assertTrue(map(activity).isTrafficEnabled());
    }

    @Test
    public void menuInflatesAndGpsChangesShowToasts() {
        MainActivity activity = launch(tokyo());
        // The PopupMenu only supplies an empty Menu to inflate into, and its anchor view plays no
        // part in that.
        assertTrue(activity.onCreateOptionsMenu(new PopupMenu(activity, activity.findViewById(R.id.adView)).getMenu()));
        // Switching the provider while the activity runs must show these toasts once the looper
        // has run.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals("Disabled provider gps", ShadowToast.getTextOfLatestToast());
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowLooper.idleMainLooper();
        assertEquals("Enabled new provider gps", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-mdpi")
    public void addressTextSizeFollowsScreenWidth() {
        // At mdpi a dp is one pixel and the default font scale is 1, so 22 px of text means 22 sp
        // on a screen 720 dp wide.
        assertEquals(22, ((TextView) launch(tokyo()).findViewById(R.id.textViewAddress)).getTextSize(), 1e-6);
    }
}
