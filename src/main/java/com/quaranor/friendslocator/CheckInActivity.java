/*
 * Shows the user's check-in place on a map and tells the other users at that address about it.
 * onCreate reads the user's name and id and the last saved place from the "gps" preferences,
 * falling back to fixed values when no latitude is saved. It then starts GetAllData, which posts
 * the address to the server and collects the registration ids, addresses and names it returns into
 * three parallel vectors. When that task finishes it starts GeneratePush, which sends one push
 * request per collected id using the regId, username and loc fields set just before. The map
 * centres on the saved coordinates once ready, the share button sends a PNG snapshot of it, and
 * back presses may pass through an interstitial ad first.
 */
package com.quaranor.friendslocator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.google.android.gms.maps.model.LatLng;
import com.quaranor.friendslocator.util.JSONParser;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Static reference to the current instance, set in onCreate and handed to
     * QuaranorClass.DoConsentProcess together with the context.
     */
    public static Activity check_in_activity;
    SharedPreferences prefs;
    String user_name, user_id;
    /**
     * Check-in details loaded in onCreate; mLatitude and mLongitude stay strings until onMapReady
     * parses them. regId, username and loc are overwritten by GetAllData and later read by
     * GeneratePush.
     */
    String regId, username, loc, mLatitude, mLongitude, address, name, code, id;
    RelativeLayout rel_main;

    JSONParser jsonParser;
    /**
     * Parallel vectors filled in the same order by GetAllData, so index i in each belongs to the
     * same server row; only vctarr is read afterwards.
     */
    Vector<String> vctarr;
    Vector<String> vctloc;
    Vector<String> vctuser;

    TextView txt_location;
    Button btn_close, btn_share;

    GoogleMap mGoogleMap;
    SupportMapFragment mapFragment;

    InterstitialAd ad_mob_interstitial;
    AdRequest interstitial_adRequest;
    AdView ad_mob_banner_view;
    AdRequest banner_adRequest;
    RelativeLayout rel_ad_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);
        check_in_activity = this;

        prefs = getSharedPreferences("gps", MODE_PRIVATE);
        String str = prefs.getString("name", null);
        Log.d("stringval", "" + str);
        // Name and id are read only when a name is stored; otherwise user_name and user_id stay
        // null.
        if (str != null) {
            user_name = prefs.getString("name", "No name defined");//"No name defined" is the default value.
            user_id = prefs.getString("id", "No name defined");
            Log.d("userdetail", user_id + "::" + user_name);
        }

        jsonParser = new JSONParser();
        vctarr = new Vector<String>();
        vctloc = new Vector<String>();
        vctuser = new Vector<String>();
        prefs = getSharedPreferences("gps", MODE_PRIVATE);
        String latitude = prefs.getString("lat", null);
        // The saved latitude alone decides where all six place values come from: with it, each is
        // read from preferences; without it, every one takes the fixed value below, so the map
        // always has coordinates to parse.
        if (latitude != null) {
            address = prefs.getString("address", null);
            code = prefs.getString("circle_code", null);
            name = prefs.getString("namee", null);
            mLatitude = prefs.getString("lat", null);
            mLongitude = prefs.getString("lng", null);
            id = prefs.getString("idd", null);
        } else {
            address = "Sample Street";
            code = "RiQje3";
            mLatitude = "21.221295";
            mLongitude = "72.8081229";
            name = "thanks";
            id = "10";
        }

        btn_close = (Button) findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button goes through the same path as the back key, so it can show the
                // interstitial before finishing.
                onBackPressed();
            }
        });
        txt_location = (TextView) findViewById(R.id.txt_location);
        txt_location.setText(address);

        // The fetch runs in the background and does not wait for the map, so pushes can go out
        // even when the map never loads.
        new GetAllData().execute();

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        // When Play services are not available, an error dialog with request code 10 is shown
        // instead and mGoogleMap stays null, which makes the share button do nothing.
        if (status != ConnectionResult.SUCCESS) {
            int requestCode = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
            dialog.show();
        } else {

            mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.location_map);
            mapFragment.getMapAsync(this);
        }

        btn_share = (Button) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback()
                {

                    Bitmap bitmap;

                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        bitmap = snapshot;
                        try {
                            // The current time in milliseconds makes each snapshot file name
                            // distinct.
                            FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + "MyMapScreen" + System.currentTimeMillis() + ".png");

                            // above: the external storage path (where image will be stored) + name of image

                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                            // PNG is lossless, so the quality value of 90 is ignored by compress.
                            out.close();
                            // The bitmap is also inserted into the media store, and the content
                            // URI string it returns is what gets shared, not the file written
                            // above.
                            String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "title", null);
                            Uri screenshotUri = Uri.parse(path);
                            final Intent emailIntent1 = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            emailIntent1.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                            emailIntent1.putExtra(Intent.EXTRA_SUBJECT, "Location");
                            emailIntent1.setType("image/png");
                            startActivity(emailIntent1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            QuaranorClass.ShowErrorToast(CheckInActivity.this, "Sorry! unable to share the map!");
                        }
                    }
                };
                // A snapshot can only be taken once onMapReady has stored the map.
                if (mGoogleMap != null) {
                    mGoogleMap.snapshot(callback);
                }
            }
        });
    }

    /**
     * The location permission is not checked here; the annotation only silences the lint warning
     * for setMyLocationEnabled.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setMyLocationEnabled(true);

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider != null) {
            locationManager.getLastKnownLocation(provider);
        }

        if (mGoogleMap != null) {
            // Uses the coordinates chosen in onCreate: the camera jumps to them at zoom 10, then
            // animates in to zoom 15 over 2000 ms.
            LatLng position = new LatLng(Double.parseDouble(mLatitude), Double.parseDouble(mLongitude));
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 10));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
            if (mGoogleMap == null) {
                QuaranorClass.ShowInfoToast(CheckInActivity.this, "Sorry! unable to create maps!");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ads are set up again on every resume, so a consent change takes effect the next time the
        // screen is shown.
        AdMobConsent();
    }

    /**
     * With ads removed or the device offline, the ad layout is hidden; an EEA user without stored
     * consent goes through the consent process; everyone else gets ads loaded.
     */
    private void AdMobConsent() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
            if (QuaranorClass.isOnline(CheckInActivity.this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER")) {
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET")) {
                        LoadAd();
                    } else {
                        QuaranorClass.DoConsentProcess(CheckInActivity.this, check_in_activity);
                    }
                } else {
                    LoadAd();
                }
            } else {
                rel_ad_layout = (RelativeLayout) findViewById(R.id.ad_layout);
                rel_ad_layout.setVisibility(View.GONE);
            }
        } else {
            rel_ad_layout = (RelativeLayout) findViewById(R.id.ad_layout);
            rel_ad_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one banner request and one interstitial request; only when non-personalised ads are
     * chosen do both carry the "npa" extra.
     */
    private void LoadAd() {
        try {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS")) {
                banner_adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                interstitial_adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                banner_adRequest = new AdRequest.Builder()
                        .build();
                interstitial_adRequest = new AdRequest.Builder()
                        .build();
            }

            ad_mob_banner_view = (com.google.android.gms.ads.AdView) findViewById(R.id.banner_ad);
            ad_mob_banner_view.loadAd(banner_adRequest);

            ad_mob_interstitial = new InterstitialAd(CheckInActivity.this);
            ad_mob_interstitial.setAdUnitId(QuaranorHelper.ad_mob_interstitial_id);
            ad_mob_interstitial.loadAd(interstitial_adRequest);
            // The listener is what finishes the screen after an ad: closing the interstitial calls
            // BackScreen.
            ad_mob_interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int i) {
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    BackScreen();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * super is never called; the screen closes only through BackScreen, either at once or after
     * the interstitial is closed.
     */
    @Override
    public void onBackPressed() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
            ShowInterstitialAd();
        } else {
            BackScreen();
        }
    }

    /**
     * Falls back to finishing at once when no interstitial was created, for example because LoadAd
     * never ran while offline or awaiting consent, or when it has not finished loading.
     */
    private void ShowInterstitialAd() {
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


    /**
     * First of two chained tasks: finds the users at the check-in address, then starts
     * GeneratePush.
     */
    private class GetAllData extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts the address and copies regId, address and user_name from each "circledata" element
         * into the vectors. A JSONException stops the loop but keeps the rows already added, and
         * the return value is not used.
         */
        @Override
        protected Integer doInBackground(String... params) {

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            Log.d("circle_name", "" + name);
            pairs.add(new BasicNameValuePair("address", address));
            JSONObject json = jsonParser.makeHttpRequest("https://friends-api.example/getallpush.php", "POST", pairs);
            Log.d("JsonObjectcheckin", "" + json);
            try {
                JSONArray success = json.getJSONArray("circledata");
                {
                    for (int i = 0; i < success.length(); i++) {
                        JSONObject data = success.getJSONObject(i);
                        regId = data.getString("regId");
                        loc = data.getString("address");
                        username = data.getString("user_name");
                        vctloc.add(loc);
                        vctuser.add(username);
                        vctarr.add(regId);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Each pass overwrites regId, username and loc, and only the last index starts
         * GeneratePush, so one push task runs per fetch and none when no ids came back. For
         * example, with 3 ids the loop runs i = 0, 1, 2 and starts the task at i = 2 with username
         * set to user_name + " check-in to " and loc set to address.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            for (int i = 0; i < vctarr.size(); i++) {
                regId = vctarr.get(i);
                username = user_name + " check-in to ";
                loc = address;
                if (i == vctarr.size() - 1) {
                    new GeneratePush().execute();
                }
            }
        }
    }

    /**
     * Second task in the chain; relies on GetAllData having filled vctarr and set username and
     * loc.
     */
    private class GeneratePush extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // one push for each user checked in there
            for (String regId : vctarr) {
                // Every request carries the same username and loc; only the regId changes, and
                // each response is ignored.
                List<NameValuePair> pair = new ArrayList<NameValuePair>();
                pair.add(new BasicNameValuePair("regId", regId));
                pair.add(new BasicNameValuePair("username", username));
                pair.add(new BasicNameValuePair("loc", loc));
                jsonParser.makeHttpRequest("https://friends-api.example/sendpush.php", "POST", pair);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {

        }
    }
}
