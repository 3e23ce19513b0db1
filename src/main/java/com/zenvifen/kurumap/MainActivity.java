/*
 * Keeps a map centred on the device's GPS position, sizes the dot, zoom and optional heading from
 * the current speed, and shows the street address in a text view. onCreate finds the views and
 * restores five toggle settings from preferences. If GPS is on and a last location exists, it
 * starts a repeating ad reload and forces a first map update; if GPS is off, a dialog ends the
 * app. Location updates flow through onLocationChanged, which sets okToRefreshMap from a timing
 * window and the drag flag and then calls refreshMap. Dragging the map pauses camera and address
 * updates until the map is tapped, and toggle taps save the settings and redraw through
 * updateOptions.
 */
package com.zenvifen.kurumap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zenvifen.googlemaputility.CustomMapFragment;
import com.zenvifen.googlemaputility.MapWrapperLayout;

import java.io.InputStream;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements
		LocationListener {
    private LocationManager locationManager;
    private String address;
    private GoogleMap map;
    private Location currentLocation;
    private String provider;
    private TextView textViewAddress;
    private ToggleButton toggleButtonSatellite;
    private ToggleButton toggleButtonTraffic;
    private ToggleButton toggleButtonTilt;
    private ToggleButton toggleButtonBuilding;
    private ToggleButton toggleButtonBearing;
    private ImageView blueDot;
    /**
     * Kept across refreshes: it takes the GPS heading only while the heading toggle is on and
     * speed exceeds 3 mph, so at lower speeds the last heading stays, and it is reset to 0 when
     * the toggle is off.
     */
    private float bearing = 0;
    private AdView adView;
 	private AdRequest adRequest;
	private String googleAPIKey;
	/**
	 * timeNow is reused for every update. timeNextUpdate is the deadline that onLocationChanged
	 * compares against, and it starts 10 s after onCreate.
	 */
	private Time timeNow;
	private Time timeNextUpdate;
	/**
	 * A boxed Boolean, so it is set to true in onCreate before refreshMap can unbox it; unboxing a
	 * null here would throw.
	 */
	private Boolean okToRefreshMap;
	/**
	 * Set by a drag and cleared by a map tap; while it is true, onLocationChanged forces
	 * okToRefreshMap to false.
	 */
	private boolean mapDragged = false;
	/**
	 * Only the ad-reload runnable is posted here, so onDestroy can cancel it. The dot timers use
	 * their own Handlers and are not cancelled.
	 */
	private final Handler handler = new Handler();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		textViewAddress = (TextView) findViewById(R.id.textViewAddress);
		toggleButtonSatellite = (ToggleButton) findViewById(R.id.toggleButtonSatellite);
		toggleButtonTraffic = (ToggleButton) findViewById(R.id.toggleButtonTraffic);
		toggleButtonTilt = (ToggleButton) findViewById(R.id.toggleButtonTilt);
		toggleButtonBuilding = (ToggleButton) findViewById(R.id.toggleButtonBuilding);
		toggleButtonBearing = (ToggleButton) findViewById(R.id.toggleButtonBearing);
		blueDot = (ImageView) findViewById(R.id.imageViewBlueDot);
		// Get a handle to the Map Fragment
		CustomMapFragment customMapFragment = (CustomMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragmentGoogleMap);
		// Hides the dot and stops the camera from following, so location updates don't pull the
		// view back while the user pans.
		customMapFragment.setOnDragListener(new MapWrapperLayout.OnDragListener() {

			@Override
			public void onDrag(MotionEvent motionEvent) {
				textViewAddress.setText("Tap on the map to resume");
				blueDot.setVisibility(View.INVISIBLE);
				okToRefreshMap = false;
				mapDragged = true;
			}
		});
		map = customMapFragment.getMap();
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		adView = (AdView) this.findViewById(R.id.adView);
		adRequest = new AdRequest.Builder().build();
		setTextSize();
		// Must run after the toggle buttons are found, since it sets their checked state, which
		// refreshMap and savePreferences later read.
		loadPreferences();//Load prefs taken from shared prefs
		timeNow = new Time();
		timeNow.setToNow();
		timeNextUpdate = new Time();
		// The first deadline is 10 s after start, so every update in the first 10 s refreshes the
		// map.
		timeNextUpdate.set(timeNow.toMillis(true)+10000);
		okToRefreshMap = true;
		if (locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
			// Define the criteria how to select the locatioin provider 
			Criteria criteria = new Criteria();
		    // With empty criteria and enabledOnly false, any provider may be chosen for the last
		    // known location, while live updates in onResume always come from GPS_PROVIDER.
		    provider = locationManager.getBestProvider(criteria, false);
		    Location location = locationManager.getLastKnownLocation(provider);
		    //set listeners for map
		    this.setListeners();
		    // Without a last known fix, ads, the dot timer and the API key lookup are all
		    // skipped. Location updates from onResume still call refreshMap.
		    if (location != null) {
		    	// The first ad loads at once; the runnable below handles each later reload.
		    	adView.loadAd(adRequest);
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						adView.loadAd(adRequest);
						// The runnable re-posts itself, so the ad reloads every 60 s until onDestroy.
						handler.postDelayed(this, 60000);
					}
				};
				
				handler.postDelayed(runnable, 60000);
				//keep screen on
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				//show blue dot after 3 seconds
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The dot becomes visible at zero size; refreshMap sets its real size from
						// the speed on each call.
						blueDot.getLayoutParams().height = 0;
						blueDot.getLayoutParams().width = 0;
						blueDot.setVisibility(View.VISIBLE);
					}
				}, 3000);
				ApplicationInfo ai;
				try {
					// The key comes from the manifest meta-data; if the package lookup fails, it
					// is left as an empty string.
					ai = this.getApplicationContext().getPackageManager().getApplicationInfo(this.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
					googleAPIKey = ai.metaData.getString("com.google.android.maps.v2.API_KEY");
				} catch (PackageManager.NameNotFoundException e) {
					googleAPIKey = "";
				}
				//force initial update of map info.
				this.onLocationChanged(location);
				//repeat loading options (satellite, traffic, etc.)
				this.updateOptions();
		    }
	    }
	    else
	    {
	    	// With GPS off, no map listeners are set and no location is read, so the dialog is the
	    	// only way forward.
	    	buildAlertMessageNoGps();
	    }
    }

    /**
     * Creates the menu if necessary.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Asks for GPS updates at most every 400 ms and 1 m. The refreshMap call redraws from the
    	// last known location, if there is one, without waiting for a new update.
    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,400, 1, this);
    	refreshMap();
    	adView.resume();
    }

    @Override
	protected void onPause()
    {
    	// Paired with the request in onResume, so location updates arrive only while the activity
    	// is in the foreground.
    	locationManager.removeUpdates(this);
    	adView.pause();
    	super.onPause();
    }

    @Override
    protected void onDestroy() {
      // A null token removes every pending callback on this handler, which stops the 60 s ad loop.
      handler.removeCallbacksAndMessages(null);
      adView.destroy();
      super.onDestroy();
    }
    
    @Override
	public void onLocationChanged(Location location) {
    	// Any exception while handling an update is shown in the address view instead of
    	// propagating.
    	try
    	{
    		timeNow.setToNow();
    		// Each fix recomputes okToRefreshMap, but after a drag none refreshes the map until
    		// the map is tapped. Fixes before timeNextUpdate refresh the map. Fixes 0 to 2000 ms after it
    		// are skipped. Later fixes refresh and move the deadline 10 s ahead. With the deadline
    		// at T+10000, a fix at T+11000 is skipped, and one at T+12500 refreshes and moves the
    		// deadline to T+22500.
    		if (timeNow.toMillis(true)-timeNextUpdate.toMillis(true) < 0)
    		{
    			okToRefreshMap = true;
    		}
    		else if (timeNow.toMillis(true)-timeNextUpdate.toMillis(true) > 2000)
    		{
        		timeNextUpdate.set(timeNow.toMillis(true)+10000);
    			okToRefreshMap = true;
    		}
    		else
    		{
    			okToRefreshMap = false;
    		}
    		// A drag overrides the timing window, so an update inside the refresh window still
    		// leaves the camera where the user panned.
    		okToRefreshMap = okToRefreshMap && !mapDragged;
	    	currentLocation = location;
	    	// Called even when okToRefreshMap is false, so the dot size still follows the speed on
	    	// every update.
	    	refreshMap();
    	}
    	catch (Exception ex)
    	{
    		textViewAddress.setText("ERR(loc): " + ex.getMessage());
    	}
    }
    
    @Override
	public void onProviderDisabled(String provider) {
      // Only a short toast is shown; location updates are not re-requested here.
      Toast.makeText(this, "Disabled provider " + provider,
          Toast.LENGTH_SHORT).show();
    }
    
    @Override
	public void onProviderEnabled(String provider) {
      Toast.makeText(this, "Enabled new provider " + provider,
          Toast.LENGTH_SHORT).show();
    }
    
    @Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
    
    private void setListeners()
    {
    	// A tap ends drag mode. Refresh is allowed again, the camera moves back to the current
    	// location at once, and the dot reappears 1.5 s later.
    	map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						blueDot.setVisibility(View.VISIBLE);
					}
				}, 1500);
				okToRefreshMap = true;
				mapDragged = false;
				refreshMap();
			}
		});
    }
    
    private void setTextSize()
    {
    	Display display = getWindowManager().getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);
    	// Picks the text size from the screen width in pixels using strict thresholds. For
    	// example, a width of 720 gives 22, exactly 1000 gives 26, and 480 falls through to 16.
    	if (size.x > 1000)
    	{
    		textViewAddress.setTextSize(28);
    	}
    	else if (size.x > 900)
    	{
    		textViewAddress.setTextSize(26);
    	}
    	else if (size.x > 800)
    	{
    		textViewAddress.setTextSize(24);
    	}
    	else if (size.x > 700)
    	{
    		textViewAddress.setTextSize(22);
    	}
    	else if (size.x > 600)
    	{
    		textViewAddress.setTextSize(20);
    	}
    	else if (size.x > 500)
    	{
    		textViewAddress.setTextSize(18);
    	}
    	else
    	{
    		textViewAddress.setTextSize(16);
    	}
    }
    
    /**
     * The dialog can't be cancelled, so the only way out is Ok, which ends the process with
     * System.exit(0).
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Enable GPS and restart app.")
               .setCancelable(false)
               .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        System.exit(0);
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void loadPreferences(){
    	// These are activity-private preferences, and the keys must match those written in
    	// savePreferences.
    	SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
		toggleButtonSatellite.setChecked(sharedPref.getBoolean("prefSatellite", false));
		toggleButtonTraffic.setChecked(sharedPref.getBoolean("prefTraffic", false));
		toggleButtonTilt.setChecked(sharedPref.getBoolean("prefTilt", false));
		toggleButtonBuilding.setChecked(sharedPref.getBoolean("prefBuilding", false));
		toggleButtonBearing.setChecked(sharedPref.getBoolean("prefBearing", false));
    }

    private void savePreferences(){
    	SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("prefSatellite", toggleButtonSatellite.isChecked());
		editor.putBoolean("prefTraffic", toggleButtonTraffic.isChecked());
		editor.putBoolean("prefTilt", toggleButtonTilt.isChecked());
		editor.putBoolean("prefBuilding", toggleButtonBuilding.isChecked());
		editor.putBoolean("prefBearing", toggleButtonBearing.isChecked());
		// commit writes synchronously before returning, so the settings are stored before
		// refreshMap runs in updateOptions.
		editor.commit();
    }

    private void refreshMap()
    {
    	// no location fix yet
    	if (currentLocation == null)
    	{
    		return;
    	}
		// Converts m/s to mph. For example, 10 m/s is 22.37 mph, which gives a dot size of
		// (int)(40 - 8.95) = 31; the size reaches 0 at 100 mph.
		double speed = currentLocation.getSpeed()*2.23694;//in mph
		blueDot.getLayoutParams().height = (int) (40-0.4*speed);
		blueDot.getLayoutParams().width  = (int) (40-0.4*speed);
    	// The camera, map layers and address change only while refresh is allowed; the dot resize
    	// above happens on every call.
    	if (okToRefreshMap)
    	{
    		try
    		{
    	    	map.setTrafficEnabled(toggleButtonTraffic.isChecked());
    			map.setBuildingsEnabled(toggleButtonBuilding.isChecked());
    			if (toggleButtonSatellite.isChecked())
    			{
    				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    			}
    			else
    			{
    				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    			}
    			//set camera position.
    			float tilt = 0;
    			if (toggleButtonTilt.isChecked()){
    				tilt = (float) 65.0;
    			}
    			if (toggleButtonBearing.isChecked())
    			{
    				// Speed is in mph here, so the GPS heading is used only above 3 mph.
    				if (speed > 3)
    				{
    					bearing = currentLocation.getBearing();
    				}
    			}
    			else
    			{
    				bearing = 0;
    			}
    			// The zoom is 19 when stationary and drops 0.05 per mph. For example, 60 mph gives
    			// 16.
    			float zoom = (float) (19-0.05*speed);
    	        LatLng currentLatLng;
    	    	if(currentLocation != null){
    			   currentLatLng = new LatLng( currentLocation.getLatitude(), currentLocation.getLongitude() );
    			   CameraPosition cameraPosition = new CameraPosition.Builder()
     		      	.bearing(bearing)
     		      	.zoom(zoom)  
     		      	.tilt(tilt)
     		      	.target(currentLatLng)
     		      	.build();
    			   map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
     		    }
    	  	   	//update address
            	try{
            	   // Asks for at most one address. An empty result makes get(0) throw, and the
            	   // catch below then replaces the address text.
            	   Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
                   address = gcd.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1)
                   .get(0).getAddressLine(0);
            	   textViewAddress.setText(address);
            	}
            	catch (Exception err)
            	{
            		textViewAddress.setText("Phone needs to be rebooted");
            	}
    		}
    		catch (Exception ex)
        	{
        		// Catches failures from the map calls; the message is shown in place of the
        		// address.
        		textViewAddress.setText("ERR(map): " + ex.getMessage());
        	}
    	}
    }
    
    /**
     * Turning satellite view on asks for confirmation first. Cancel unchecks the button without
     * saving, and Yes saves and redraws. Turning it off saves and redraws at once.
     */
    public void toggleSatellite(View view)
    {
		if (toggleButtonSatellite.isChecked()){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage("This will use a large amount of data.  Are you sure you want to turn this on?" )
	    	.setCancelable(false)
	    	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    		@Override
				public void onClick(DialogInterface dialog, int id) {
	    			dialog.dismiss();
	    			updateOptions();
	    		}
	    	})
	    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    		@Override
				public void onClick(DialogInterface dialog, int id) {
	    			toggleButtonSatellite.setChecked(false);
	    			dialog.dismiss();
	    		}
	    	});
	    	AlertDialog alert = builder.create();
	    	alert.show();
	    }
		else
		{
			updateOptions();
		}
    }
    
    /**
     * Click handler for the other toggle buttons; it takes a View parameter so the layout can call
     * it.
     */
    public void updateOptions(View view)
    {
    	updateOptions();
    }
    
    /**
     * Saves first so the stored settings match what refreshMap then draws.
     */
    private void updateOptions()
    {
    	this.savePreferences();
    	this.refreshMap();
    }

    /**
     * A class, to download Google Address
     */
    private class GetAddress extends AsyncTask<String, Void, String>
    {
        /**
         * Builds a reverse-geocoding request from currentLocation, reads the whole reply into a
         * string, and takes the first result whose formatted_address is non-empty. The result is
         * stored in the outer address field and also returned.
         */
        @Override
        protected String doInBackground(String... params) 
        {
        	 // The country code from the default locale is appended as the language parameter.
        	 final String REQUEST_URL = "http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=" + Locale.getDefault().getCountry();                  
        	          
        	 StringBuilder stringBuilder = new StringBuilder();
        	 // Locale.ENGLISH makes the coordinates format with a dot decimal separator whatever
        	 // the device locale is.
        	 String formattedLink = String.format(Locale.ENGLISH,REQUEST_URL , currentLocation.getLatitude() , currentLocation.getLongitude());
        	 HttpGet httpGet = new HttpGet(formattedLink);
        	 HttpClient client = new DefaultHttpClient();
        	 HttpResponse httpResponse;
        	  
        	 try 
        	 {
        	  // Cleared first, so a reply whose status isn't OK returns an empty string.
        	  address = "";
        	  httpResponse = client.execute(httpGet);
        	  HttpEntity entity = httpResponse.getEntity();
        	  InputStream stream = entity.getContent();
        	  int b;
        	  while ((b = stream.read()) != -1) 
        	  {
        	   stringBuilder.append((char) b);
        	  }
        	   
        	  JSONObject jsonObject = new JSONObject(stringBuilder.toString());
       	   	  String status = jsonObject.getString("status");
       	   	  if ("OK".equalsIgnoreCase(status))
       	   	  {
       	   		  JSONArray results = jsonObject.getJSONArray("results");
       	   		  for (int i = 0; i < results.length(); i++) 
       	   		  {
       			     JSONObject resultJson = results.getJSONObject(i);
       			     address = resultJson.getString("formatted_address");
       			     if (address.length() > 0)
       			     {
       			    	 // Setting i to the length ends the loop after the first non-empty
       			    	 // address.
       			    	 i = results.length();
       			     }
       			  }
       	   	  }
        	 }
         			 
         	 catch (Exception e) 
         	 {
         	  // On any failure, the error text becomes the address, and onPostExecute shows it.
         	  address = ("Err: " + e.getMessage());
         	 }

        	 return address;
        }
 
        @Override
        protected void onPostExecute(String result) 
        {
        	// Shows only the text before the first comma. For example, "1 Main St, Town" displays
        	// "1 Main St", and an empty address leaves the view unchanged.
        	if ((address != null) && (!address.isEmpty()))
        	{
        		String[] addressParts = address.split(",");
        		textViewAddress.setText(addressParts[0]);
        	}
        }
    }
}
