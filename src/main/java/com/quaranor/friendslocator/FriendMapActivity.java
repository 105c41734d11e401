/*
 * Shows one friend's position on a Google map and handles ads around that screen. onCreate reads
 * latitude, longitude, name and address as string extras and, if Play services are available,
 * requests the map asynchronously; onMapReady then places a blue marker with its info window open
 * and zooms in on it. onResume runs the ad consent check, which either hides the ad area, starts
 * the consent process, or loads a banner and an interstitial. A back press shows the loaded
 * interstitial and finishes the activity when it closes, otherwise it finishes at once.
 */
package com.quaranor.friendslocator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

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
import com.google.android.gms.maps.model.MarkerOptions;

public class FriendMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    String mLatitude, mLongitude;
    String name, address;
    SupportMapFragment mapFragment;
    GoogleMap mGoogleMap;
    /**
     * Set in onCreate to the latest instance and handed to the consent process in AdMobConsent.
     */
    public static Activity friend_map_activity;
    RelativeLayout rel_ad_layout;
    AdView ad_mob_banner_view;
    InterstitialAd ad_mob_interstitial;
    AdRequest banner_adRequest,interstitial_adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendmap);
        friend_map_activity = this;
        Intent intentData = getIntent();
        mLatitude = intentData.getStringExtra("latitude");
        mLongitude = intentData.getStringExtra("longitude");
        name = intentData.getStringExtra("name");
        address = intentData.getStringExtra("address");
        Log.d("latlong",mLatitude+"::"+mLongitude);
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        if (status != ConnectionResult.SUCCESS) {
            int requestCode = 10;
            // On this path the map is never requested, so onMapReady does not run and no marker is
            // shown.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
            dialog.show();
        } else {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_map));
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * The annotation only silences the lint check; enabling the my-location layer still needs
     * location permission at run time.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setMyLocationEnabled(true);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider != null) {
            locationManager.getLastKnownLocation(provider);
        }
        if (mGoogleMap != null) {
            LatLng mPosition;
            try {
                // The extras are strings: "12.5" and "77.6" give LatLng(12.5, 77.6), while a
                // missing extra makes parseDouble throw NullPointerException and a non-number
                // throws NumberFormatException, both ending here with no marker.
                mPosition = new LatLng(Double.parseDouble(mLatitude), Double.parseDouble(mLongitude));
            } catch (NullPointerException | NumberFormatException e) {
                return;
            }
            mGoogleMap.addMarker(new MarkerOptions()
                    .position(mPosition)
                    .title(name)
                    .snippet(address)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                    .draggable(false)).showInfoWindow();
            // The camera jumps to zoom 10 on the friend and then animates to zoom 15 over 2000 ms,
            // giving a zoom-in effect.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPosition, 10));
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
            if (mGoogleMap == null) {
                QuaranorClass.ShowErrorToast(this, "Sorry! unable to create maps!");
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdMobConsent();
    }

    private void AdMobConsent() {
        // With REMOVE_ADS set or the device offline, the ad area is hidden; online, non-EEA users
        // get ads at once, while EEA users get them only after consent is recorded, otherwise the
        // consent process starts.
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")){
            if (QuaranorClass.isOnline(this)){
                if (FastSave.getInstance().getBoolean("EEA_USER")){
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET")){
                        LoadAd();
                    }else {
                        QuaranorClass.DoConsentProcess(this,friend_map_activity);
                    }
                }else {
                    LoadAd();
                }
            }else {
                rel_ad_layout= (RelativeLayout)findViewById(R.id.ad_layout);
                rel_ad_layout.setVisibility(View.GONE);
            }
        }else {
            rel_ad_layout= (RelativeLayout)findViewById(R.id.ad_layout);
            rel_ad_layout.setVisibility(View.GONE);
        }
    }

    private void LoadAd() {
        try {
            //Banner Ad
            Bundle extras = new Bundle();
            // The "npa" = "1" extra asks AdMob for non-personalized ads; it is attached only when
            // SHOW_NON_PERSONALIZE_ADS is set.
            extras.putString("npa", "1");
            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS")){
                banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,extras).build();
                interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,extras).build();
            }else {
                banner_adRequest = new AdRequest.Builder().build();
                interstitial_adRequest = new AdRequest.Builder().build();
            }
            ad_mob_banner_view = (AdView) findViewById(R.id.banner_ad);
            ad_mob_banner_view.loadAd(banner_adRequest);
            //Interstitial Ad
            ad_mob_interstitial = new InterstitialAd(this);
            ad_mob_interstitial.setAdUnitId(QuaranorHelper.ad_mob_interstitial_id);
            ad_mob_interstitial.loadAd(interstitial_adRequest);
            ad_mob_interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {

                }

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                // Closing the interstitial is what finishes the activity when the back press
                // showed the ad.
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    BackScreen();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // With ads removed, back finishes at once; otherwise the exit may go through the
        // interstitial.
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
            ShowInterstitialAd();
        } else {
            BackScreen();
        }
    }

    private void ShowInterstitialAd(){
        // The interstitial is null when LoadAd never ran (ads hidden, offline or consent pending),
        // and may be unloaded if its request has not finished or failed; both cases finish
        // directly so back always leaves the screen.
        if (ad_mob_interstitial != null) {
            if (ad_mob_interstitial.isLoaded()) {
                ad_mob_interstitial.show();
            } else {
                BackScreen();
            }
        }else {
            BackScreen();
        }
    }
    /**
     * The single exit point used by the back press, the fallback paths and the ad close callback.
     */
    private void BackScreen(){
        finish();
    }
}
