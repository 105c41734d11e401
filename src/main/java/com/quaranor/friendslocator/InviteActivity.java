/*
 * Shows the circle code and name passed in the launching intent, draws that code as a square QR
 * image, and opens a share chooser with a ready-made invite text. Each time the screen resumes,
 * stored flags, connectivity and consent decide whether the ad area is hidden, the consent flow
 * starts, or a banner and an interstitial are requested. Pressing back shows a loaded interstitial
 * before leaving, and closing that ad is what finishes the screen. When no ad is ready, or ads are
 * removed, back finishes right away.
 */
package com.quaranor.friendslocator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.quaranor.friendslocator.util.QRCodeEncoder;

public class InviteActivity extends Activity {

    TextView txt_code,txt_name;
    String code,crname;
    Button invite;

    ImageView img_scan;

    /**
     * Static handle to the most recently created instance, set in onCreate and passed to
     * QuaranorClass.DoConsentProcess together with the activity itself.
     */
    public static Activity invite_activity = null;

    AdView ad_mob_banner_view;
    /**
     * Stays null until LoadAd succeeds in creating it; ShowInterstitialAd treats null as no ad and
     * finishes directly.
     */
    InterstitialAd ad_mob_interstitial;

    AdRequest interstitial_adRequest;
    AdRequest banner_adRequest;
    RelativeLayout rel_ad_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        invite_activity = InviteActivity.this;

        Intent intent=getIntent();
        code=intent.getStringExtra("code");
        crname=intent.getStringExtra("name");
        txt_code=(TextView)findViewById(R.id.txt_code);
        txt_name=(TextView)findViewById(R.id.txt_crname);
        invite=(Button)findViewById(R.id.invite);
        img_scan=(ImageView)findViewById(R.id.img_scan);

        // A missing "code" extra makes getStringExtra return null, which string concatenation
        // renders as the text "null" in bold.
        txt_code.setText(Html.fromHtml("Circle Code: <b>" + code + "</b>"));
        txt_name.setText(crname);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendintent = new  Intent();
                sendintent.setAction(Intent.ACTION_SEND);
                sendintent.setType("text/plain");
                sendintent.putExtra(Intent.EXTRA_SUBJECT, "Invite to " + getString(R.string.app_name));
                // The store link is built from getPackageName, so it follows the installed
                // application id rather than a fixed value.
                sendintent.putExtra(Intent.EXTRA_TEXT, "To join my circle " + crname + " use circle code " + code + ". Open this app click on join circle and enter this circle code. Download this app from: https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(sendintent, "Invite via"));
            }
        });


        WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        // The QR side is three quarters of the shorter screen side, so it fits in either
        // orientation. For example, 1080x1920 gives 1080 * 3 / 4 = 810 pixels, with integer
        // division dropping any fraction.
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3 / 4;

        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(code, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), smallerDimension);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            img_scan.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

    }
    @Override
    protected void onResume() {
        super.onResume();

        // Ads are decided on every resume, so a return from the consent flow or regained
        // connectivity triggers a new load, and each load creates a fresh interstitial.
        AdMobConsent();

    }

    private void AdMobConsent()
    {
        // Order of checks: REMOVE_ADS or being offline hides the ad area. EEA users without stored
        // consent go through the consent process and load nothing here. Everyone else loads ads.
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {

            if (QuaranorClass.isOnline(InviteActivity.this)) {

                if (FastSave.getInstance().getBoolean("EEA_USER")) {

                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET")) {

                        LoadAd();

                    } else {

                        QuaranorClass.DoConsentProcess(InviteActivity.this, invite_activity);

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

            // The extras bundle is attached only when SHOW_NON_PERSONALIZE_ADS is set; otherwise
            // both requests are built without extras.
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

            // Closing the interstitial finishes the screen, which completes the back navigation
            // that ShowInterstitialAd deferred.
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
            // Exceptions are only logged. If one occurs before the interstitial is assigned, the
            // field keeps its previous value and back press falls through to finishing.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // With ads removed, back finishes at once; otherwise finishing waits for the interstitial
        // to close when one is ready.
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {

            ShowInterstitialAd();

        } else {

            BackScreen();

        }
    }

    private void ShowInterstitialAd()
    {
        // Both cases without a ready ad finish immediately, so a back press always leaves the
        // screen eventually.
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
}
