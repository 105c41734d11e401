/*
 * Joins the user to a circle using a code that arrives by one of three routes: typed text, an
 * external scanner launched by intent, or the embedded camera scanner view. Each route stores the
 * code in codejoin and starts CircleData. CircleData posts the code together with the location
 * from the launching intent and the user's id, name and image name read from the "gps" shared
 * preferences. On failure it shows a toast and resumes the camera preview; on success it shows an
 * interstitial or finishes. Ad loading and back handling follow the same flag and consent checks
 * as the invite screen, and permissions are requested once on create.
 */
package com.quaranor.friendslocator;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.zxing.Result;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.quaranor.friendslocator.util.JSONParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinCircleActivity extends Activity implements ZXingScannerView.ResultHandler {

    Button btn_submit,btn_scan;
    EditText edt_code;
    ZXingScannerView mScannerView;
    /**
     * Captured once in onCreate, so every join attempt from this screen sends the same time,
     * formatted by Date.toString.
     */
    Date currentTime1;
    DBAdapter myDbHelper;

    /**
     * username and userid stay null when no "name" preference exists; imagename falls back to an
     * empty string instead.
     */
    String username, userid, imagename;

    private IntentIntegrator qrScan;
    SQLiteDatabase db;


    // Progress Dialog
     ProgressDialog progressDialog;

    // Creating JSON Parser object
    JSONParser jsonParser;
    /**
     * codejoin is shared between the input routes and CircleData, which reads it in
     * doInBackground, so it must be assigned before execute is called.
     */
    String latitude,longitude,address,codejoin;

    public static Activity join_circle_activity = null;

    AdView ad_mob_banner_view;
    InterstitialAd ad_mob_interstitial;

    AdRequest interstitial_adRequest;
    AdRequest banner_adRequest;
    RelativeLayout rel_ad_layout;
    RelativeLayout rel_main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_joincircle);

        join_circle_activity = JoinCircleActivity.this;

        // The permission check completes asynchronously, and both outcomes only clear
        // QuaranorHelper.is_ad_closed, so nothing on this screen waits for or blocks on a denial.
        CheckPermission();

        qrScan = new IntentIntegrator(this);

        currentTime1 = Calendar.getInstance().getTime();

        jsonParser = new JSONParser();

        //getting intent data other activity
        Intent intent = getIntent();
        latitude = intent.getStringExtra("latitude");
        longitude = intent.getStringExtra("longitude");
        address = intent.getStringExtra("address");

        //get profile value of gps app
        SharedPreferences sharedPreferences = JoinCircleActivity.this.getSharedPreferences("gps", Context.MODE_PRIVATE);

        // When "name" exists but "id" does not, userid becomes the literal text "No name defined".
        if (sharedPreferences.getString("name", null) != null) {
            username = sharedPreferences.getString("name", "No name defined");
            Log.d("stringval", "" + username);
            userid = sharedPreferences.getString("id", "No name defined");
        }

        if (sharedPreferences.getString("imagename", null) != null) {
            imagename = sharedPreferences.getString("imagename", null);
            Log.d("imagename", "" + sharedPreferences.getString("imagename", null));
        } else {
            imagename = "";
        }

        edt_code=(EditText)findViewById(R.id.edt_code);
        btn_submit=(Button)findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty field is rejected; whitespace-only input passes and is
                // sent as the code.
                if(edt_code.getText().toString().equals(""))
                {
                    edt_code.setError("Enter code");
                }
                else
                {
                    codejoin=edt_code.getText().toString();
                    new CircleData().execute();
                }
            }
        });

        btn_scan=(Button)findViewById(R.id.btn_scan);
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Launches the external scanner; its result returns through onActivityResult,
                    // not through handleResult.
                    qrScan.initiateScan();
            }
        });

        mScannerView = (ZXingScannerView) findViewById(R.id.zxing);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //retrieve scan result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null) {
            //we have a result
            if (scanningResult.getContents() == null) {

                QuaranorClass.ShowErrorToast(JoinCircleActivity.this, "Result Not Found!");

            } else {
                try {
                        // Text that parses as a JSON object is shown in a toast and sent
                        // re-serialized as the code. Anything else, for example ABC123, which does
                        // not start with a brace, throws and is sent unchanged.
                        JSONObject object=new JSONObject(scanningResult.getContents());
                        QuaranorClass.ShowErrorToast(JoinCircleActivity.this, ""+object);
                        codejoin=object.toString();
                        new CircleData().execute();
                    }
                    catch (JSONException e)
                    {
                        // the invite QR holds the plain circle code
                        codejoin=scanningResult.getContents();
                        new CircleData().execute();
                    }
            }
        } else {

            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause and restarted in onResume.
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.v("TAG", rawResult.getText()); // Prints scan results
        Log.v("TAG", rawResult.getBarcodeFormat().toString()); // Prints the scan format (qrcode)

        // The embedded scanner's raw text becomes the code with no JSON check. Its preview is
        // resumed again only in CircleData's failure branch.
        codejoin=rawResult.getText();
        new CircleData().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads are decided on every resume before the camera restarts, so the consent flow can
        // start while the scanner is running.
        AdMobConsent();
        // The handler is registered again on each resume, paired with startCamera here and
        // stopCamera in onPause.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume

    }

    private void AdMobConsent()
    {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {

            if (QuaranorClass.isOnline(JoinCircleActivity.this)) {

                if (FastSave.getInstance().getBoolean("EEA_USER")) {

                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET")) {

                        LoadAd();

                    } else {

                        QuaranorClass.DoConsentProcess(JoinCircleActivity.this, join_circle_activity);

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

    private void LoadAd()
    {
        try
        {
            Bundle extras = new Bundle();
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

            ad_mob_interstitial.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded()
                {

                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {

                }

                @Override
                public void onAdOpened()
                {
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed()
                {
                    super.onAdClosed();

                    BackScreen();
                }

            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {

            ShowInterstitialAd();

        } else {

            BackScreen();

        }
    }

    private void ShowInterstitialAd()
    {
        if (ad_mob_interstitial != null)
        {
            if (ad_mob_interstitial.isLoaded())
            {
                ad_mob_interstitial.show();

            } else {

                BackScreen();

            }

        } else {

            BackScreen();

        }
    }

    private void BackScreen()
    {
        finish();
    }

    private void CheckPermission()
    {
        // Both callbacks behave the same, so the granted or denied outcome does not change what
        // this screen does.
        PermissionListener permissionlistener = new PermissionListener()
        {
            @Override
            public void onPermissionGranted()
            {
                Log.e("Permission:", "Permission Granted!");
                QuaranorHelper.is_ad_closed = false;
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions)
            {
                Log.e("Permission:", "Permission Denied!");
                QuaranorHelper.is_ad_closed = false;
            }
        };

        TedPermission.with(JoinCircleActivity.this)

                .setPermissionListener(permissionlistener)

                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)

                .check();
    }

    /**
     * Each route creates a new task. The blocking dialog runs on the UI thread, the request runs
     * in the background, and the result handling returns to the UI thread.
     */
    class CircleData extends AsyncTask<String, String, String> {
        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(JoinCircleActivity.this);
            progressDialog.setMessage("Loading");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        /**
         * Sends the join request for the circle code to the server and answers its success flag
         */
        @Override
        protected String doInBackground(String... args) {

            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Values come straight from the intent and preferences and may be null; they are added
            // as they are.
            params.add(new BasicNameValuePair("address", address));

            params.add(new BasicNameValuePair("circle_code", codejoin));
            params.add(new BasicNameValuePair("user_id", userid));
            params.add(new BasicNameValuePair("user_name", username));
            params.add(new BasicNameValuePair("latitude", latitude));
            params.add(new BasicNameValuePair("longitude", longitude));
            params.add(new BasicNameValuePair("image", imagename));

            // Uses the time captured in onCreate, not the time of this request.
            params.add(new BasicNameValuePair("time", String.valueOf(currentTime1)));

            // getting JSON string from URL
            JSONObject json = jsonParser.makeHttpRequest("https://circles.example/add_circledata.php", "POST", params);

            // Check your log cat for JSON reponse
            Log.d("JsonObject12", "" + json);

            // Returns null when there is no response; otherwise returns the "success" field as a
            // string, which optString makes empty when the field is missing.
            return json == null ? null : json.optString("success");
        }


        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);

            // dismiss the dialog after the request is done
            progressDialog.dismiss();

            // Only the exact string "1" counts as joined; null, "", "0" or any other value shows
            // the error and reopens scanning.
            if (!"1".equals(file_url)) {

                QuaranorClass.ShowErrorToast(JoinCircleActivity.this, "Unable to join circle!");
                // Resume scanning
                mScannerView.resumeCameraPreview(JoinCircleActivity.this);

            } else if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {

                // On success with ads enabled, leaving the screen waits for the interstitial to
                // close, or happens at once when none is loaded.
                ShowInterstitialAd();

            } else {

                BackScreen();

            }

        }
    }
}
