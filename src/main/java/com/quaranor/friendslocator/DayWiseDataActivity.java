/*
 * Shows one tracked person's last position as a map marker with an info window, and keeps
 * reporting the current time to a server every minute. onCreate reads the intent extras and the
 * "gps" preferences, works out how long ago the data was recorded, starts the map load and starts
 * a timer. Each timer tick stamps the date and time and runs GetData, which posts the stored
 * fields and copies the server's reply back into those same fields. GetData then redraws the
 * marker through InitializeMap, so the timer thread, the background task and the main thread all
 * share these fields. Ads load on resume, and leaving the screen can show an interstitial first.
 */
package com.quaranor.friendslocator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quaranor.friendslocator.util.JSONParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DayWiseDataActivity extends AppCompatActivity implements OnMapReadyCallback{

	/**
	 * Set in onCreate and passed to the consent process as the activity to show it on.
	 */
	public static Activity day_wise_activity;

	GoogleMap mGoogleMap;

	SupportMapFragment mapFragment;

	JSONParser jsonParser;

	/**
	 * Filled from the intent in onCreate, then overwritten by every server reply in GetData; date
	 * and time are also rewritten by each timer tick.
	 */
	String id, mLatitude, mLongitude, address, dayid, date, starttime, time;

	SharedPreferences prefs;

	TextView txt_username;

	String username, ampm;
	/**
	 * Elapsed time since timedata, computed once in onCreate and never refreshed; only days is
	 * read later, by the info window.
	 */
	long days, hours, minutes, seconds;
	Date currentTime1;

	String timedata;

	Timer timer;

	// Admob Ads..
	AdView ad_mob_banner_view;
	InterstitialAd ad_mob_interstitial;
	AdRequest banner_adRequest,interstitial_adRequest;

	RelativeLayout rel_ad_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daywisedata);

		day_wise_activity = this;

		jsonParser = new JSONParser();

		Intent intent = getIntent();

		id = intent.getStringExtra("id");
		mLatitude = intent.getStringExtra("lat");
		mLongitude = intent.getStringExtra("lng");
		address = intent.getStringExtra("address");
		starttime = intent.getStringExtra("time");
		username = intent.getStringExtra("username");
		timedata = intent.getStringExtra("timedata");

		prefs = getSharedPreferences("gps", MODE_PRIVATE);

		// A "time" saved in the "gps" preferences takes priority over the intent's start time.
		if (prefs.getString("time", null) != null) {
			starttime = prefs.getString("time", null);
		}
		// dayid comes only from preferences and is sent to the server under the key "id".
		dayid = prefs.getString("dayid", null);

		currentTime1 = Calendar.getInstance().getTime();

		// timedata is read as epoch milliseconds, and each unit is the floored division of the one
		// before it: 200,000,000 ms gives 200,000 s, then 3,333 min, 55 h and 2 days. A missing or
		// non-numeric timedata makes Long.parseLong throw.
		seconds = (currentTime1.getTime() - Long.parseLong(timedata)) / 1000;
		minutes = seconds / 60;
		hours = minutes / 60;
		days = hours / 24;

		// When Play services are unavailable, the error dialog uses request code 10 and no map is
		// requested, so mGoogleMap stays null and InitializeMap draws nothing.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

		// Showing status
		if (status != ConnectionResult.SUCCESS) { // Google Play Services are not available

			// google playservice error
			GooglePlayServicesUtil.getErrorDialog(status, DayWiseDataActivity.this, 10).show();

		} else { // Google Play Services are available

			// load map into fragment
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_map);
			mapFragment.getMapAsync(this);
		}

		txt_username = (TextView) findViewById(R.id.txt_username);
		txt_username.setText(username);

		// Send the current time to the server every minute
		timer = new Timer();
		// Runs on the Timer's own thread, not the UI thread, so ampm, date and time are written
		// off the main thread.
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {

				Time mTime = new Time(Time.getCurrentTimezone());
				mTime.setToNow();
				// Hours 12 to 23 are marked PM and the hour is written in 12-hour form with
				// zero-padded minutes, so 14:05 becomes "02:05 PM".
				if (mTime.hour > 11)
					ampm = "PM";
				else
					ampm = "AM";

				// Time.month is zero-based, so 1 is added; the result is day/month/year without
				// zero padding.
				date = mTime.monthDay + "/" + (mTime.month + 1) + "/" + mTime.year;
				time = mTime.format("%I:%M")+" "+ampm;

				// A new GetData is created on each tick because an AsyncTask instance can be
				// executed only once.
				new GetData().execute();

			}
		};
		// The first run is immediate, then the task repeats every 60,000 ms (one minute) until
		// onDestroy cancels the timer.
		timer.schedule(doAsynchronousTask, 0, 60000);

	}

	@SuppressLint("MissingPermission")
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Only stores the map and turns on the my-location layer; the tracked marker first appears
		// after GetData's first reply reaches InitializeMap.
		mGoogleMap = googleMap;
		mGoogleMap.setMyLocationEnabled(true);

		// Getting LocationManager object from System Service LOCATION_SERVICE
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Creating a criteria object to retrieve provider
		Criteria criteria = new Criteria();

		// Getting the name of the best provider
		String provider = locationManager.getBestProvider(criteria, true);

		// Getting Current Location From GPS
		if (provider != null) {
			locationManager.getLastKnownLocation(provider);
		}
	}
	private void InitializeMap() {

		if (mGoogleMap != null) {

			// Both coordinates are parsed from the strings last set by the intent or the server; a
			// non-numeric value throws, and onPostExecute catches it.
			final LatLng latLng = new LatLng(Double.parseDouble(mLatitude), Double.parseDouble(mLongitude));

			MarkerOptions maker = new MarkerOptions();

			maker.position(latLng);

			// 270 is a hue in degrees on the default marker's colour wheel.
			maker.icon(BitmapDescriptorFactory.defaultMarker(270));

			// the marker of the previous reply goes
			mGoogleMap.clear();
			mGoogleMap.addMarker(maker);

			// The camera jumps to zoom 10 at the point, then animates to zoom 15 over 2000 ms.
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));

			mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);


			// check if map is created successfully or not
			if (mGoogleMap == null) {
				QuaranorClass.ShowErrorToast(DayWiseDataActivity.this, "Sorry! unable to create maps!");
			}

			// getInfoWindow returns null, so the map keeps its default window frame and fills it
			// with the view from getInfoContents.
			mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}

				@Override
				public View getInfoContents(Marker marker) {
					View v = getLayoutInflater().inflate(R.layout.windowlayout, null);

					TextView tvLatLng = (TextView)v.findViewById(R.id.txt_time);

					TextView tvadd = (TextView)v.findViewById(R.id.txt_add);

					// Uses the days value from onCreate, so a record at least a day old always
					// shows its age; otherwise the start and end times are joined with a colon.
					if (days > 0) {
						tvLatLng.setText("Last track " + days + " days ago");
					}
					else{
						tvLatLng.setText(starttime+":"+time);
					}

					tvadd.setText(address);

					return v;
				}
			});
		}
	}

	private class GetData extends AsyncTask<String, Integer, Integer> {



		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {

			List<NameValuePair> params1 = new ArrayList<NameValuePair>();

			params1.add(new BasicNameValuePair("listid", id));
			params1.add(new BasicNameValuePair("id", dayid));
			params1.add(new BasicNameValuePair("address", address));
			params1.add(new BasicNameValuePair("lat", mLatitude));
			params1.add(new BasicNameValuePair("lng", mLongitude));
			params1.add(new BasicNameValuePair("starttime", starttime));
			params1.add(new BasicNameValuePair("endtime", time));
			params1.add(new BasicNameValuePair("date", date));

			// If the reply lacks a key, the JSONException stops the copy at that key, so fields
			// copied before it keep their new values and the rest keep their old ones.
			JSONObject json = jsonParser.makeHttpRequest("https://server.example/upadatetime.php", "POST", params1);
			Log.d("JsonObjectupdatenew", "" + json);
			try {
				address = json.getString("address");
				mLatitude = json.getString("lat");
				mLongitude = json.getString("lng");
				starttime = json.getString("starttime");
				time = json.getString("endtime");
				date = json.getString("date");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread after doInBackground, so the map can be touched here.
			Log.d("dataday", address + "::" + mLatitude + "::" + mLongitude + "::" + starttime + "::" + time + "::" + date);

			try {
				// Exceptions from drawing are caught and printed, so one bad reply does not stop
				// later ticks from redrawing.
				InitializeMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Ad Mob Consent...
		AdMobConsent();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks; a GetData that is already running still completes and
		// calls InitializeMap.
		timer.cancel();
		super.onDestroy();
	}

	// admob consent..
	private void AdMobConsent() {

		// Ads load only if removal was not bought and the device is online; EEA users without
		// stored consent get the consent process instead, and in the offline or purchased cases
		// the ad area is hidden.
		if (!FastSave.getInstance().getBoolean("REMOVE_ADS"))  // If not purchase for remove ads..
		{
			// Internet Avalable or not..
			if (QuaranorClass.isOnline(this)) {
				// is eea user or not..
				if (FastSave.getInstance().getBoolean("EEA_USER")) {
					// consent dialog set or not..
					if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET")) {
						// Load Ads..
						LoadAd();
					} else {
						// Load consent dialog..
						QuaranorClass.DoConsentProcess(this, day_wise_activity);
					}
				} else {
					// Load Ads..
					LoadAd();
				}
			} else {
				rel_ad_layout = (RelativeLayout) findViewById(R.id.ad_layout);
				rel_ad_layout.setVisibility(View.GONE);
			}
		} else // If purchase for remove ads..
		{
			rel_ad_layout = (RelativeLayout) findViewById(R.id.ad_layout);
			rel_ad_layout.setVisibility(View.GONE);
		}
	}
	private void LoadAd() {
		try
		{
			// Create a Bundle
			Bundle extras = new Bundle();
			// The "npa" = "1" extras are attached only when the non-personalised flag is set;
			// otherwise plain requests are built.
			extras.putString("npa", "1");

			if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS")) {
				banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
				interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
			} else {
				banner_adRequest = new AdRequest.Builder().build();
				interstitial_adRequest = new AdRequest.Builder().build();
			}

			ad_mob_banner_view = (AdView) findViewById(R.id.banner_ad);
			ad_mob_banner_view.loadAd(banner_adRequest);

			ad_mob_interstitial = new InterstitialAd(this);
			ad_mob_interstitial.setAdUnitId(QuaranorHelper.ad_mob_interstitial_id);
			ad_mob_interstitial.loadAd(interstitial_adRequest);

			// Closing the interstitial calls BackScreen, so a back press that shows the ad still
			// ends the screen once the ad is dismissed.
			ad_mob_interstitial.setAdListener(new AdListener() {
				public void onAdLoaded() {
					// Code to be executed when an ad finishes loading.

				}
				@Override
				public void onAdFailedToLoad(int errorCode) {
					// Code to be executed when an ad request fails.

				}
				@Override
				public void onAdOpened() {
					// Code to be executed when the ad is displayed.
					super.onAdOpened();
				}
				@Override
				public void onAdClosed() {
					// Code to be executed when when the interstitial ad is closed.
					super.onAdClosed();

					BackScreen();

				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	@Override
	public void onBackPressed() {
		// With ads enabled, going back first tries the interstitial; with ads removed, the screen
		// finishes at once.
		if (!FastSave.getInstance().getBoolean("REMOVE_ADS"))  // Not purchase for remove ads..
		{
			ShowInterstitialAd();
		}
		else {
			BackScreen();
		}
	}
	private void ShowInterstitialAd() {
		// Falls back to finishing directly when no interstitial was created, for example when the
		// ad area was hidden or consent is pending, or when it has not finished loading.
		if (ad_mob_interstitial != null) {
			if (ad_mob_interstitial.isLoaded()) {
				ad_mob_interstitial.show();
			} else {
				BackScreen();
			}
		} else {
			BackScreen();
		}
	}
	private void BackScreen() {

		finish();
	}
}
