/*
 * Lets the user reach the profile screen by Google sign-in or by typing an email, and asks for
 * runtime permissions along the way. onCreate requests permissions, builds a Google API client
 * that asks for the email address and is tied to this activity's lifecycle, and wires two buttons.
 * Sign-in results from the silent attempt in onStart and from the sign-in screen both end up in
 * handleSignInResult. onResume may check permissions again and runs the ad consent check, and back
 * press asks for confirmation before closing.
 */
package com.quaranor.friendslocator;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.quaranor.friendslocator.util.JSONParser;

import java.util.ArrayList;

/**
 * Entry screen for the account. Google sign-in forwards name and email to ProfileDisplayActivity;
 * a typed email goes to the same profile screen.
 */
public class EmailActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener{

    /**
     * Built in onCreate; enableAutoManage connects and disconnects it with the activity's
     * lifecycle and sends failures to onConnectionFailed.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Request code for the sign-in screen, matched again in onActivityResult.
     */
    private static final int RC_SIGN_IN = 7;

    Button btn_continue, btn_gmail;

    EditText edt_email;

    /**
     * Set in onCreate and passed to the consent process as the activity to show it on.
     */
    public static Activity email_activity;

    JSONParser jsonParser;

    String id, email, name, personName, personPhotoUrl;

    ProgressDialog progressDialog;

    /**
     * True until the first start has run the silent sign-in; a recreated screen does not run it.
     */
    boolean silent_sign_in_pending;

    // Admob Ads..
    AdView ad_mob_banner_view;
    AdRequest banner_adRequest;
    RelativeLayout rel_ad_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);

        email_activity = this;
        // A non-null savedInstanceState means the activity is being recreated, for example after
        // rotation, so the silent attempt is not repeated.
        silent_sign_in_pending = savedInstanceState == null;

        // Runs on every create, before the sign-in client exists.
        CheckPermission();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // The first argument is the activity whose lifecycle manages the client; the second
        // receives connection failures.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this,this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        jsonParser = new JSONParser();

        edt_email = (EditText)findViewById(R.id.edt_email);

        btn_continue = (Button)findViewById(R.id.btn_continue);

        btn_gmail = (Button)findViewById(R.id.btn_gmail);

        btn_gmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // The outcome comes back through onActivityResult with request code 7.
                startActivityForResult(signInIntent, RC_SIGN_IN);

            }
        });

        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only an empty field is rejected; any other text, including spaces, is passed on
                // as the email.
                if (edt_email.getText().toString().equals("")) {

                    edt_email.setError("Enter Email");

                } else {

                    Intent i = new Intent(EmailActivity.this, ProfileDisplayActivity.class);
                    i.putExtra("email", edt_email.getText().toString() + "");
                    startActivity(i);
                    // Finishing removes this screen, so going back from the profile screen does
                    // not return here on this path.
                    finish();
                }
            }
        });

    }

    /**
     * On failure it only logs and the user stays here. On success it starts the profile screen
     * with name and email, but unlike the typed-email path it does not finish this activity.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("result", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {

            GoogleSignInAccount acct = result.getSignInAccount();
            Log.e("result", "display name: " + acct.getDisplayName());

            personName = acct.getDisplayName();

            // getPhotoUrl can be null when the account has no photo, so the null check avoids
            // calling toString on it.
            personPhotoUrl = acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : null;

            email = acct.getEmail();

            Intent intent = new Intent(EmailActivity.this,ProfileDisplayActivity.class);
            intent.putExtra("name",personName);
            intent.putExtra("email",email);

            startActivity(intent);

            Log.e("result", "Name: " + personName + ", email: " + email
                    + ", Image: " + personPhotoUrl);

        }

    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        // Failure is only logged; the buttons stay active.
        Log.d("result", "onConnectionFailed:" + connectionResult);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Silent sign-in runs on the first start only, so a user already signed in goes straight to
        // ProfileDisplayActivity without tapping, and stays here on coming back from it.
        if (!silent_sign_in_pending) {
            return;
        }
        silent_sign_in_pending = false;
        // isDone is true when a cached result is ready now; otherwise the result arrives later
        // through the callback.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {

            Log.d("result", "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {

            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    handleSignInResult(googleSignInResult);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only request code 1 is handled and its outcome is only logged; an empty grantResults
            // array counts as denied.
            case 1: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("yes", "yes");

                } else {

                    Log.d("yes", "no");


                }
                return;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("request_code", "" + requestCode);
        // The returned data is not read; a silent sign-in is run again to fetch the account once
        // the sign-in screen has finished, and other request codes do nothing.
        if (requestCode == RC_SIGN_IN) {

            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            if (opr.isDone()) {

                Log.d("result", "Got cached sign-in");
                GoogleSignInResult result = opr.get();
                handleSignInResult(result);
            } else {

                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult googleSignInResult) {
                        handleSignInResult(googleSignInResult);
                    }
                });
            }

        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // If Ad closed..
        if (QuaranorHelper.is_ad_closed) {
            Log.e("onResume:", "Ask for permissions!");

            // Check Permission...
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                CheckPermission();
            }
        } else {
            Log.e("onResume:", "Don't ask for permissions!");
        }
        // Ad Mob Consent...
        AdMobConsent();
    }

    // admob consent..
    private void AdMobConsent() {

        // Loads the banner only if removal was not bought and the device is online; EEA users
        // without stored consent get the consent process instead, and in the offline or purchased
        // cases the ad area is hidden.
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
                        QuaranorClass.DoConsentProcess(this, email_activity);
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

        // Create a Bundle
        Bundle extras = new Bundle();
        // The "npa" = "1" extras are attached only when the non-personalised flag is set.
        extras.putString("npa", "1");

        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS")) {
            banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            banner_adRequest = new AdRequest.Builder().build();
        }

        ad_mob_banner_view = (AdView) findViewById(R.id.banner_ad);

        // Only a banner is loaded on this screen; there is no interstitial here.
        ad_mob_banner_view.loadAd(banner_adRequest);
    }


    @Override
    public void onBackPressed() {
        ExitDialog();
    }

    /**
     * Reuses the dialog_rate layout with the transparent style and replaces its header, message
     * and button texts with exit wording.
     */
    public void ExitDialog(){

        final Dialog exit_dialog = new Dialog(this, R.style.TransparentBackground);
        exit_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exit_dialog.setContentView(R.layout.dialog_rate);

        Button dialog_conform_btn_yes = (Button) exit_dialog.findViewById(R.id.dialog_conform_btn_yes);
        Button dialog_conform_btn_no = (Button) exit_dialog.findViewById(R.id.dialog_conform_btn_no);

        TextView dialog_conform_txt_header = (TextView) exit_dialog.findViewById(R.id.dialog_conform_txt_header);
        TextView dialog_conform_txt_message = (TextView) exit_dialog.findViewById(R.id.dialog_conform_txt_message);

        // The font is loaded from assets each time the dialog is built and applied to all four
        // views.
        Typeface text_font = Typeface.createFromAsset(this.getAssets(), QuaranorHelper.roboto_font_path);
        dialog_conform_btn_yes.setTypeface(text_font);
        dialog_conform_btn_no.setTypeface(text_font);

        dialog_conform_txt_header.setTypeface(text_font);
        dialog_conform_txt_message.setTypeface(text_font);

        dialog_conform_txt_header.setText("Exit");
        dialog_conform_txt_message.setText("Are you sure you want to exit from application?");
        dialog_conform_btn_yes.setText("Exit");
        dialog_conform_btn_no.setText("Cancel");

        dialog_conform_btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Finishing closes only this activity; the dialog is then dismissed so it does not
                // outlive the window.
                finish();

                exit_dialog.dismiss();
            }
        });
        dialog_conform_btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel only closes the dialog and leaves the screen as it was.
                exit_dialog.dismiss();
            }
        });

        exit_dialog.show();

    }
    private void CheckPermission(){

        // Grant and denial are handled the same way: each logs and clears is_ad_closed, so
        // onResume stops asking.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Log.e("Permission:","Permission Granted!");
                QuaranorHelper.is_ad_closed = false;
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Log.e("Permission:","Permission Denied!");
                QuaranorHelper.is_ad_closed = false;
            }
        };
        // TedPermission checks these six permissions and prompts only for the missing ones, then
        // reports back to the listener above.
        TedPermission.with(this)
                .setPermissions(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.GET_ACCOUNTS)
                .setPermissionListener(permissionlistener)
                .check();
    }
}
