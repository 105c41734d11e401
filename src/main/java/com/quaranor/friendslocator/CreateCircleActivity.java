/*
 * Lets the user name a new circle, registers it with a remote server and records it in a local
 * SQLite table, then leaves the screen. A six-character random code is made in onCreate. Location
 * and address come from intent extras, and the user name, id and image come from the "gps"
 * preferences; all of these sit in fields that the submit handler and the background tasks read.
 * Submit starts two HTTP-posting AsyncTasks, inserts a local row on the UI thread, then starts a
 * task that reads the table back. Task completions and back presses go through ShowInterstitialAd
 * or BackScreen, which finish the activity. On each resume, FastSave flags decide whether
 * interstitial and native ads are loaded.
 */
package com.quaranor.friendslocator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.quaranor.friendslocator.util.GetSetCircle;
import com.quaranor.friendslocator.util.JSONParser;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CreateCircleActivity extends Activity {

    /**
     * Static handle set in onCreate and passed to QuaranorClass.DoConsentProcess when an EEA user
     * has not yet given ad consent.
     */
    public static Activity create_circle_activity;
    Cursor cur = null;
    ProgressDialog progressDialog;
    EditText edt_name;
    Button btn_submit;
    /**
     * State shared by onCreate, the click handler and all three tasks. getList later overwrites
     * name, id and code with values from the rows it reads.
     */
    String circle_name, username, userid, address, imagename, id, name, code, latitude, longitude;
    JSONParser jsonParser;
    /**
     * 62-symbol alphabet (digits, upper and lower case) that randomString draws each character
     * from.
     */
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static SecureRandom rnd = new SecureRandom();
    DBAdapter myDbHelper;
    SQLiteDatabase db;
    /**
     * Filled by getList with one GetSetCircle per circledata row; its size picks the message and
     * the exit path in getList.onPostExecute.
     */
    ArrayList<GetSetCircle> FileList;

    // Admob Interstitial Ads
    InterstitialAd ad_mob_interstitial;

    // request Ads for Interstitial Ads
    AdRequest interstitial_adRequest;

    // create object for relativelayout for Ads
    RelativeLayout rel_native_ad;

    // Admob Native Advance Unified Ads
    AdRequest native_ad_request;

    /**
     * Taken once in onCreate, not at submit, and sent by CircleData as the Date's toString text.
     */
    Date currentTime1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_createcircle);

        create_circle_activity = CreateCircleActivity.this;

        currentTime1 = Calendar.getInstance().getTime();

        jsonParser = new JSONParser();

        Intent intent = getIntent();
        latitude = intent.getStringExtra("latitude");
        longitude = intent.getStringExtra("longitude");
        address = intent.getStringExtra("address");

        // The same "gps" preferences file also receives the generated circle code in randomString.
        SharedPreferences sh = getSharedPreferences("gps", Context.MODE_PRIVATE);

        // username and userid are set only when a "name" entry exists; otherwise both stay null
        // for the posts and the local insert.
        if (sh.getString("name", null) != null) {
            username = sh.getString("name", "No name defined");
            userid = sh.getString("id", "No name defined");
            Log.d("stringval", userid+"::"+username);
        }
        // imagename falls back to an empty string, so CircleData never sends a null image value.
        if (sh.getString("imagename", null) != null) {
            imagename = sh.getString("imagename", null);
            Log.d("imagename", sh.getString("imagename", null) + "");
        } else {
          imagename = "";
        }

        FileList = new ArrayList<>();

        edt_name = (EditText) findViewById(R.id.edt_name);
        btn_submit = (Button) findViewById(R.id.btn_submit);

        // Generated once per activity instance, so pressing submit again reuses the same code.
        code = randomString(6);

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty field is rejected; a name made only of spaces passes.
                if (edt_name.getText().toString().equals("")) {
                    edt_name.setError("Enter Name Please");
                } else {
                    circle_name = edt_name.getText().toString();

                    // CreateCircle and CircleData run in the background, but CreateCircleData runs
                    // here on the UI thread before getList starts, so the new row is already
                    // written when getList reads the table. Any of the three tasks may reach
                    // ShowInterstitialAd or BackScreen first and end the activity.
                    new CreateCircle().execute();
                    new CircleData().execute();
                    CreateCircleData();
                    new getList().execute();

                }
            }
        });
    }

    // Generates a random circle code and stores it in the preferences
    String randomString(int len) {
        // Each of the len characters is picked uniformly from AB, so len 6 gives 62^6, about 56.8
        // billion, possible codes.
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        // Also sets the code field directly, so code is valid even before the return value is
        // assigned.
        code = sb.toString();
        Log.d("random", sb.toString() + "");

        SharedPreferences preferences = getSharedPreferences("gps", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("code", sb.toString());
        // commit writes synchronously, so the code is stored before onCreate continues.
        editor.commit();

        return sb.toString();
    }

    /**
     * Opens the bundled database through DBAdapter and inserts one circledata row. The name column
     * gets the user's name, not the circle name typed by the user.
     */
    private void CreateCircleData() {

        myDbHelper = new DBAdapter(this);

        try {
            myDbHelper.createDataBase();
        } catch (IOException ioe) {
            // A failure to create the database aborts with an Error here, while getList only logs
            // the same failure.
            throw new Error("Unable TO Create DataBase");
        }
        try {
            myDbHelper.openDataBase();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        db = myDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", username);
        cv.put("code", code);
        cv.put("address", address);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);

        db.insert("circledata", null, cv);
        myDbHelper.close();
    }

    /**
     * Posts the circle name, code and owner to the add_circle endpoint behind a progress dialog.
     */
    class CreateCircle extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is kept in a field because CircleData's onPostExecute dismisses this same
            // instance.
            progressDialog = new ProgressDialog(CreateCircleActivity.this);
            progressDialog.setTitle("Wait...");
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> params1 = new ArrayList<NameValuePair>();

            params1.add(new BasicNameValuePair("circle_name", circle_name));
            params1.add(new BasicNameValuePair("circle_code", code));
            params1.add(new BasicNameValuePair("user_id", userid));
            params1.add(new BasicNameValuePair("user_name", username));

            // The server reply is only logged; doInBackground returns null, so onPostExecute
            // always gets null.
            JSONObject jsonObject = jsonParser.makeHttpRequest("https://server.example/2016/app/add_circle.php", "POST", params1);

            Log.d("JsonObject", "" + jsonObject);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            progressDialog.dismiss();

            // With REMOVE_ADS set the activity finishes at once; otherwise the interstitial path
            // decides when it finishes.
            if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
                ShowInterstitialAd();
            } else {
                BackScreen();
            }
        }
    }

    /**
     * Posts the user's location, address, image name and creation time for the new circle code.
     */
    class CircleData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            List<NameValuePair> params1 = new ArrayList<NameValuePair>();

            params1.add(new BasicNameValuePair("address", address));
            params1.add(new BasicNameValuePair("circle_code", code));
            params1.add(new BasicNameValuePair("user_id", userid));
            params1.add(new BasicNameValuePair("user_name", username));
            params1.add(new BasicNameValuePair("latitude", latitude));
            params1.add(new BasicNameValuePair("longitude", longitude));
            params1.add(new BasicNameValuePair("image", imagename));
            params1.add(new BasicNameValuePair("time", "" + currentTime1));

            JSONObject jsonObject = jsonParser.makeHttpRequest("https://server.example/2016/app/add_circledata.php", "POST", params1);

            Log.d("JsonObject12", "" + jsonObject);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog exists here because execute runs CreateCircle's onPreExecute on the UI
            // thread before CircleData is started.
            progressDialog.dismiss();

            if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
                ShowInterstitialAd();
            } else {
                BackScreen();
            }
        }
    }

    /**
     * Reads every circledata row into FileList in the background, then reports on the UI thread
     * whether any rows exist.
     */
    private class getList extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(String... params) {

            // Cleared first so repeated submits don't pile up entries from earlier reads.
            FileList.clear();

            DBAdapter myDbHelper = new DBAdapter(CreateCircleActivity.this);

            try {
                myDbHelper.createDataBase();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            try {
                myDbHelper.openDataBase();
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
            // Reassigns the shared db field, which CreateCircleData also uses.
            db = myDbHelper.getReadableDatabase();

            try {
                // Selects all rows, not just the one inserted for this circle.
                cur = db.rawQuery("select * from circledata;", null);

                Log.d("SIZWA", "" + cur.getCount());

                if (cur.getCount() != 0) {

                    if (cur.moveToFirst()) {

                        do {
                            GetSetCircle getSetCircle = new GetSetCircle();

                            // These write the activity's own fields, so after the loop code holds
                            // the last row's code instead of the generated one.
                            name = cur.getString(cur.getColumnIndex("name"));
                            id = cur.getString(cur
                                    .getColumnIndex("id"));
                            code = cur.getString(cur
                                    .getColumnIndex("code"));

                            getSetCircle.setName(name);
                            getSetCircle.setId(id);
                            getSetCircle.setCode(code);

                            FileList.add(getSetCircle);

                        } while (cur.moveToNext());

                    }

                }
                cur.close();
                db.close();
                myDbHelper.close();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {


            // After at least one row the screen shows a toast and then exits; with none it shows a
            // toast and stays open.
            if (FileList.size() != 0) {

                QuaranorClass.ShowInfoToast(CreateCircleActivity.this, "Data available!");

                if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
                    ShowInterstitialAd();
                } else {
                    BackScreen();
                }
            } else {
                QuaranorClass.ShowInfoToast(CreateCircleActivity.this, "Data not available!");
            }


        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so a new interstitial and native ad are requested each time the
        // activity comes back.
        this.AdMobConsent();
    }

    /**
     * Ads load only when REMOVE_ADS is off and the device is online. EEA users also need
     * ADS_CONSENT_SET; without it the consent flow runs and no ads load. In every other case the
     * ad layout is hidden.
     */
    private void AdMobConsent() {

        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {

            if (QuaranorClass.isOnline(CreateCircleActivity.this)) { // check for internet connect

                if (FastSave.getInstance().getBoolean("EEA_USER")) {

                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET")) {
                        this.LoadAd();
                        this.LoadUnifiedNativeAd();
                    } else {
                        QuaranorClass.DoConsentProcess(CreateCircleActivity.this, create_circle_activity);
                    }
                } else {
                    this.LoadAd();
                    this.LoadUnifiedNativeAd();
                }
            } else {
                // Offline, the native ad area is removed from the layout instead of staying empty.
                rel_native_ad = (RelativeLayout) this.findViewById(R.id.ad_layout);
                rel_native_ad.setVisibility(View.GONE);
            }
        } else {
            rel_native_ad = (RelativeLayout) this.findViewById(R.id.ad_layout);
            rel_native_ad.setVisibility(View.GONE);
        }
    }

    private void LoadAd() {
        try {

            Bundle bundle = new Bundle();
            // This extras bundle is attached only when SHOW_NON_PERSONALIZE_ADS is set.
            bundle.putString("npa", "1");

            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS")) { // show non personalize ads
                interstitial_adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                        .build();
            } else {
                interstitial_adRequest = new AdRequest.Builder().build();
            }

            // A fresh interstitial replaces any earlier one on each call.
            ad_mob_interstitial = new InterstitialAd(CreateCircleActivity.this);
            ad_mob_interstitial.setAdUnitId(QuaranorHelper.ad_mob_interstitial_id);
            ad_mob_interstitial.loadAd(interstitial_adRequest);
            ad_mob_interstitial.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int error) {

                }

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdOpened() {

                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    // Closing a shown interstitial is what finishes the activity on the ad path.
                    BackScreen();
                }
            });

        } catch (Exception e) {
            // If loading throws, ad_mob_interstitial may stay null, and ShowInterstitialAd then
            // finishes directly.
            e.printStackTrace();
        }
    }

    private void LoadUnifiedNativeAd() {


        // Builds a loader that inflates ad_unified for each loaded native ad and places it in
        // native_ad_layout.
        AdLoader.Builder ad_builder = new AdLoader.Builder(this, QuaranorHelper.ad_mob_native_ad_id);
        ad_builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    // OnUnifiedNativeAdLoadedListener implementation.
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        FrameLayout frameLayout =
                                (FrameLayout) findViewById(R.id.native_ad_layout);
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                .inflate(R.layout.ad_unified, null);
                        PopulateUnifiedNativeAdView(unifiedNativeAd, adView);
                        // Clears the frame so a newer ad replaces the old one instead of stacking.
                        frameLayout.removeAllViews();
                        frameLayout.addView(adView);
                    }

                });


        // Video assets in native ads start with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        ad_builder.withNativeAdOptions(adOptions);

        AdLoader ad_loader = ad_builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("Unified Native:", "Failed to load native ad!");
            }
        }).build();

        Bundle bundle = new Bundle();
        bundle.putString("npa", "1");

        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS")) { // show non personalize ads
            native_ad_request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                    .build();
        } else {
            native_ad_request = new AdRequest.Builder().build();
        }
        ad_loader.loadAd(native_ad_request);
    }

    /**
     * Binds each asset view to the ad, fills the texts and images, and sets visibility for the
     * assets the ad lacks.
     */
    private void PopulateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        // Get the video controller for the ad.
        VideoController vc = nativeAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Set other ad assets.
        View mainAdHeadline = adView.findViewById(R.id.ad_app_icon);
        View adHeadline = adView.findViewById(R.id.ad_headline);
        View adBody = adView.findViewById(R.id.ad_body);
        View adStars = adView.findViewById(R.id.ad_stars);
        // Despite its name, adCallToAction holds the price view; the real call-to-action button is
        // adcall.
        View adCallToAction = adView.findViewById(R.id.ad_price);
        View adstore = adView.findViewById(R.id.ad_store);
        View adAdvertiser = adView.findViewById(R.id.ad_advertiser);
        View adcall = adView.findViewById(R.id.ad_call_to_action);


        adView.setIconView(mainAdHeadline);
        adView.setHeadlineView(adHeadline);
        adView.setBodyView(adBody);
        adView.setStarRatingView(adStars);
        adView.setPriceView(adCallToAction);
        adView.setStoreView(adstore);
        adView.setAdvertiserView(adAdvertiser);
        adView.setCallToActionView(adcall);

        // The media view and the plain image view share a slot; whichever one the ad doesn't use
        // is hidden.
        MediaView mediaView = (MediaView) adView.findViewById(R.id.ad_media);

        ImageView mainImageView = (ImageView) adView.findViewById(R.id.ad_image);

        // Shows the media view for video ads, otherwise the first image, if it has one.
        if (vc.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);

            Log.e("Native Ad:", "Video status: Ad contains a %.2f:1 video asset.");
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            List<NativeAd.Image> images = nativeAd.getImages();
            // With no images, the image view is hidden rather than left blank.
            if (images.isEmpty()) {
                mainImageView.setVisibility(View.GONE);
            } else {
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            }

            Log.e("Native Ad:", "Video status: Ad does not contain a video asset.");
        }

        ((TextView) adHeadline).setText(nativeAd.getHeadline());
        ((TextView) adBody).setText(nativeAd.getBody());
        ((Button) adcall).setText(nativeAd.getCallToAction());

        // A missing icon hides the icon view; otherwise the icon drawable is shown.
        if (nativeAd.getIcon() == null) {
            mainAdHeadline.setVisibility(View.GONE);
        } else {
            ((ImageView) mainAdHeadline).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            mainAdHeadline.setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adCallToAction.setVisibility(View.INVISIBLE);
        } else {
            adCallToAction.setVisibility(View.VISIBLE);
            ((TextView) adCallToAction).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adstore.setVisibility(View.INVISIBLE);
        } else {
            adstore.setVisibility(View.VISIBLE);
            ((TextView) adstore).setText(nativeAd.getStore());
        }

        // getStarRating returns a Double, so a null check is needed before calling floatValue.
        if (nativeAd.getStarRating() == null) {
            adStars.setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adStars).setRating(nativeAd.getStarRating().floatValue());
            adStars.setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adAdvertiser.setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adAdvertiser).setText(nativeAd.getAdvertiser());
            adAdvertiser.setVisibility(View.VISIBLE);
        }

        // These run after the checks above, so store and price are always hidden and the body
        // always shown, whatever the ad contains.
        adBody.setVisibility(View.VISIBLE);
        adstore.setVisibility(View.GONE);
        adCallToAction.setVisibility(View.GONE);

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Back goes through the same exit path as task completion, so a loaded interstitial shows
     * before the screen closes.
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
     * Finishes at once if no interstitial exists or it isn't loaded yet; when one is shown,
     * onAdClosed finishes the activity.
     */
    private void ShowInterstitialAd() { // Show Admob Interstitial Ads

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

    /**
     * Every exit path in this activity ends here.
     */
    private void BackScreen() {
        finish();
    }
}
