/*
 * Shows the name and email passed in the launching Intent in editable fields, and on Save or
 * Continue posts the name to a login endpoint in a background task, then stores the returned name
 * and id in the "gps" preferences and opens HomeActivity. Editing either field reveals the hidden
 * Save button, though both buttons start the same task. On each resume, FastSave flags decide
 * whether the ad area is hidden, the consent process runs, or a native ad is loaded and bound into
 * an inflated ad view. The name, id and progress dialog are fields shared between the UI thread
 * and the task.
 */
package com.quaranor.friendslocator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.quaranor.friendslocator.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDisplayActivity extends Activity {

    EditText edt_name, edt_email;
    Button btn_continue, btn_save;
    /**
     * Set in onCreate before anything else runs, so AdMobConsent can pass it to the consent
     * process as the activity.
     */
    public static Activity profile_display_activity;
    RelativeLayout rel_native_ad;
    AdRequest native_ad_request;

    /**
     * name starts as the Intent value. onPreExecute replaces it with the field text, and a
     * successful response replaces it with the server's name. id is only ever set from the
     * response.
     */
    String name, id, email;
    JSONParser jsonParser;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiledisplay);
        profile_display_activity = this;
        init();
        GetData();
    }

    private void init() {
        jsonParser = new JSONParser();
        edt_name = findViewById(R.id.edt_name);
        edt_email = findViewById(R.id.edt_email);
        btn_continue = findViewById(R.id.btn_continue);
        btn_save = findViewById(R.id.btn_save);

        // Save stays hidden until the user changes a field.
        btn_save.setVisibility(View.GONE);
    }

    private void GetData() {
        Intent i = getIntent();
        name = i.getStringExtra("name");
        email = i.getStringExtra("email");

        // The text is set before the watchers below are added, so filling in the Intent values
        // does not reveal Save. Registering the watchers first would show it at once.
        edt_name.setText(name);
        edt_email.setText(email);

        edt_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change shows Save, including an edit that restores the original text.
                // Nothing hides it again.
                btn_save.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edt_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btn_save.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save and Continue do the same thing, and each tap starts a separate task.
                new AddUserTask().execute();
            }
        });

        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AddUserTask().execute();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only the first, so returning to the screen requests a
        // fresh ad.
        AdMobConsent();
    }

    private void AdMobConsent() {
        // Outcomes: REMOVE_ADS set or offline hides ad_layout. A non-EEA user, or an EEA user with
        // ADS_CONSENT_SET, loads an ad. An EEA user without consent goes through the consent
        // process and no ad is loaded here.
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
            if (QuaranorClass.isOnline(this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER")) {
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET")) {
                        LoadUnifiedNativeAd();
                    } else {
                        QuaranorClass.DoConsentProcess(this, profile_display_activity);
                    }
                } else {
                    LoadUnifiedNativeAd();
                }
            } else {
                rel_native_ad = findViewById(R.id.ad_layout);
                rel_native_ad.setVisibility(View.GONE);
            }
        } else {
            rel_native_ad = findViewById(R.id.ad_layout);
            rel_native_ad.setVisibility(View.GONE);
        }
    }

    private void LoadUnifiedNativeAd() {
        // When an ad arrives, the listener inflates ad_unified and replaces whatever
        // native_ad_layout held. A reload on a later resume therefore swaps the ad rather than
        // stacking it.
        AdLoader.Builder builder = new AdLoader.Builder(this, QuaranorHelper.ad_mob_native_ad_id);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                FrameLayout frameLayout = findViewById(R.id.native_ad_layout);
                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
                PopulateUnifiedNativeAdView(unifiedNativeAd, adView);
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        });

        // Video ads start with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                // A failure is only logged, and the ad container keeps whatever it showed before.
                Log.e("Unified Native:", "Failed to load native ad!");
            }
        }).build();

        // The "npa"="1" extra is attached only when SHOW_NON_PERSONALIZE_ADS is set, which asks
        // AdMob for non-personalized ads.
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS")) {
            native_ad_request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            native_ad_request = new AdRequest.Builder()
                    .build();
        }
        adLoader.loadAd(native_ad_request);
    }

    /**
     * Registers each asset view with the ad view, fills in or hides each one according to what the
     * ad supplies, and calls setNativeAd last so the fully built view is bound.
     */
    private void PopulateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        VideoController vc = nativeAd.getVideoController();
        // The callback only defers to the default behaviour and adds nothing.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        View adAppIcon = adView.findViewById(R.id.ad_app_icon);
        View adHeadline = adView.findViewById(R.id.ad_headline);
        View adBody = adView.findViewById(R.id.ad_body);
        View adStars = adView.findViewById(R.id.ad_stars);
        View adPrice = adView.findViewById(R.id.ad_price);
        View adStore = adView.findViewById(R.id.ad_store);
        View adAdvertiser = adView.findViewById(R.id.ad_advertiser);
        View adCallToAction = adView.findViewById(R.id.ad_call_to_action);

        adView.setIconView(adAppIcon);
        adView.setHeadlineView(adHeadline);
        adView.setBodyView(adBody);
        adView.setStarRatingView(adStars);
        adView.setPriceView(adPrice);
        adView.setStoreView(adStore);
        adView.setAdvertiserView(adAdvertiser);
        adView.setCallToActionView(adCallToAction);


        MediaView mediaView = adView.findViewById(R.id.ad_media);
        ImageView mainImageView = adView.findViewById(R.id.ad_image);

        // Video ads use the MediaView and hide the static image. Otherwise the first image is
        // shown in the ImageView, or the image is hidden when the ad has none.
        if (vc.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
            Log.e("Native Ad:", "Video status: Ad contains a %.2f:1 video asset.");
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);
            if (nativeAd.getImages().isEmpty()) {
                mainImageView.setVisibility(View.GONE);
            } else {
                mainImageView.setImageDrawable(nativeAd.getImages().get(0).getDrawable());
            }
            Log.e("Native Ad:", "Video status: Ad does not contain a video asset.");
        }


        ((TextView) adHeadline).setText(nativeAd.getHeadline());
        ((TextView) adBody).setText(nativeAd.getBody());
        ((Button) adCallToAction).setText(nativeAd.getCallToAction());

        // A missing icon uses GONE and gives up its space. The optional text and rating assets
        // below use INVISIBLE, which keeps their layout space.
        if (nativeAd.getIcon() == null) {
            adAppIcon.setVisibility(View.GONE);
        } else {
            ((ImageView) adAppIcon).setImageDrawable(nativeAd.getIcon().getDrawable());
            adAppIcon.setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adPrice.setVisibility(View.INVISIBLE);
        } else {
            adPrice.setVisibility(View.VISIBLE);
            ((TextView) adPrice).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adStore.setVisibility(View.INVISIBLE);
        } else {
            adStore.setVisibility(View.VISIBLE);
            ((TextView) adStore).setText(nativeAd.getStore());
        }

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

        adBody.setVisibility(View.VISIBLE);

        // Store and price are hidden unconditionally here, overriding the visibility the null
        // checks above just chose.
        adStore.setVisibility(View.GONE);
        adPrice.setVisibility(View.GONE);
        adView.setNativeAd(nativeAd);
    }


    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity, and BackScreen calls finish() as well.
        super.onBackPressed();
        BackScreen();
    }

    private void BackScreen() {
        finish();
    }

    /**
     * An inner class, so it reads and writes the activity's fields directly: name, id, jsonParser
     * and progressDialog.
     */
    class AddUserTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is created for each run and stored in the shared field that
            // onPostExecute dismisses.
            progressDialog = new ProgressDialog(ProfileDisplayActivity.this);
            progressDialog.setTitle("Wait...");
            progressDialog.show();
            // The field text is read here on the UI thread, because doInBackground must not touch
            // views.
            name = edt_name.getText().toString();
        }

        @Override
        protected String doInBackground(String... strings) {
            List<NameValuePair> values = new ArrayList<>();
            // Only the name carries data; password and desc are always sent empty.
            values.add(new BasicNameValuePair("name", name));
            values.add(new BasicNameValuePair("password", ""));
            values.add(new BasicNameValuePair("desc", ""));

            JSONObject json = jsonParser.makeHttpRequest("https://api.example/login.php", "POST", values);
            Log.d("JsonObject", "" + json);
            // A null response makes the task result null, which onPostExecute reports as a sign-in
            // failure.
            if (json == null) {
                return null;
            }
            try {
                // If "name" or "id" is missing, getString throws and the method falls through to
                // return null. On success the server's name overwrites the typed one.
                name = json.getString("name");
                id = json.getString("id");

                Log.d("nameid", name+"::"+id);
                return id;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            // A null result covers both no response and a response without the expected fields;
            // either way nothing is stored and the screen stays open.
            if (s == null) {
                QuaranorClass.ShowErrorToast(ProfileDisplayActivity.this, "Sorry! unable to sign in!");
                return;
            }

            SharedPreferences sp = getSharedPreferences("gps", MODE_PRIVATE);
            SharedPreferences.Editor et = sp.edit();
            et.putString("name", name);
            et.putString("id", id);
            // commit() writes synchronously, so the name and id are already stored when
            // HomeActivity starts.
            et.commit();

            Intent iHome = new Intent(ProfileDisplayActivity.this, HomeActivity.class);
            // This activity is not finished, so it stays on the back stack beneath HomeActivity.
            startActivity(iHome);
        }
    }
}
