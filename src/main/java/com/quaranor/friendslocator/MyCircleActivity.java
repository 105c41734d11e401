/*
 * Shows the user's circles fetched from a server and lets each one be shared as an invite, with
 * banner and interstitial ads around the list. onCreate stores the incoming invite code, reads the
 * user id saved in the "gps" preferences and starts GetData. GetData posts that id in the
 * background, fills the shared circle list, then binds CustomAdapter on the UI thread. onResume
 * runs the ad consent check every time. A back press shows a loaded interstitial and finishes once
 * it closes; otherwise it finishes at once.
 */
package com.quaranor.friendslocator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.quaranor.friendslocator.util.GetSetCircle;
import com.quaranor.friendslocator.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCircleActivity extends Activity {

    JSONParser jsonParser;
    ProgressDialog progressDialog;
    /**
     * Filled by the background task and read by the adapter only after onPostExecute; rows index
     * into it by position.
     */
    ArrayList<GetSetCircle> circle;
    String userid, username, code;

    /**
     * Static reference set in onCreate and handed to the consent process as the activity to act
     * on.
     */
    public static Activity my_circle_activity;

    AdRequest banner_adRequest, interstitial_adRequest;
    AdView ad_mob_banner_view;
    InterstitialAd ad_mob_interstitial;
    RelativeLayout rel_ad_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored under "code" in the "code" preferences file whether or not the intent carried the
        // extra, so a missing extra is logged and written as null.
        code = getIntent().getStringExtra("code");
        Log.d("code", "" + code);
        SharedPreferences sharedPreferences = getSharedPreferences("code", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("code", code);
        editor.apply();
        setContentView(R.layout.activity_mycircle);

        my_circle_activity = MyCircleActivity.this;
        jsonParser = new JSONParser();
        circle = new ArrayList<>();
        SharedPreferences sharedPreferences1 = getSharedPreferences("gps", MODE_PRIVATE);
        // When no name has been saved, userid and username stay null and the request sends user_id
        // with a null value.
        if (sharedPreferences1.getString("name", null) != null) {
            username = sharedPreferences1.getString("name", "No name defined");
            userid = sharedPreferences1.getString("id", "No name defined");
        }
        // Started only from onCreate, so the list is fetched once per activity creation, not on
        // each resume.
        new GetData().execute();
    }

    private class GetData extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss it; it stays up until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(MyCircleActivity.this);
            progressDialog.setMessage("Loading");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {

            List<NameValuePair> nameValuePair = new ArrayList<>();
            nameValuePair.add(new BasicNameValuePair("user_id", userid));

            JSONObject jsonObject = jsonParser.makeHttpRequest("https://circles.example/2016/app/getcircle.php", "POST", nameValuePair);
            // A failed request returns early, but onPostExecute still runs and binds an adapter
            // over an empty list.
            if (jsonObject == null) return null;
            try {
                // A missing key throws out of the loop, and circles added before it are kept. If
                // the third entry lacks circle_name, only the first two are shown.
                JSONArray jsonArray = jsonObject.getJSONArray("circledata");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    GetSetCircle ob = new GetSetCircle();
                    ob.setId(jsonObject1.getString("id"));
                    ob.setName(jsonObject1.getString("circle_name"));
                    ob.setCode(jsonObject1.getString("circle_code"));
                    ob.setUser_id(jsonObject1.getString("user_id"));
                    ob.setUser_name(jsonObject1.getString("user_name"));
                    circle.add(ob);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The result is always null; onPostExecute ignores its argument.
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Runs on the UI thread after doInBackground has finished adding to circle, so the
            // adapter sees the complete list.
            progressDialog.dismiss();
            ListView listView = (ListView) findViewById(R.id.list_circle);
            CustomAdapter customAdapter = new CustomAdapter(MyCircleActivity.this);
            listView.setAdapter(customAdapter);
        }
    }

    public class CustomAdapter extends BaseAdapter {

        String result[];
        Context context;
        int imageId[];
        private LayoutInflater inflater = null;

        public class Holder {
            TextView txt_name, txt_code;
            RelativeLayout rel_share;
        }

        public CustomAdapter(Activity mainActivity) {
            context = mainActivity;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            // Row count comes straight from the shared circle list, so it is zero when the fetch
            // failed.
            return circle.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a circle object; callers must look up circle
            // by index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new holder and a freshly inflated row are made on every call because convertView
            // is never reused.
            final Holder holder = new Holder();

            View rowView;

            rowView = inflater.inflate(R.layout.circle_list, null);
            holder.txt_name = (TextView) rowView.findViewById(R.id.txt_name);
            holder.txt_code = (TextView) rowView.findViewById(R.id.txt_code);

            holder.txt_name.setText("Name: " + circle.get(position).getName());
            holder.txt_code.setText("Code: " + circle.get(position).getCode());

            holder.rel_share = (RelativeLayout) rowView.findViewById(R.id.rel_share);
            // The position is stored as the tag so the click handler can parse it back and find
            // the matching circle.
            holder.rel_share.setTag(position);

            holder.rel_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Built as HTML so the code and name render bold. With code "AB12" and name
                    // "Family" the text is "just enter this invite code <b>AB12</b> to join my
                    // circle <b>Family".
                    String str = "just enter this invite code <b>" + circle.get(Integer.parseInt(holder.rel_share.getTag().toString())).getCode() + "</b> to join my circle <b>" + circle.get(Integer.parseInt(holder.rel_share.getTag().toString())).getName();

                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite to " + MyCircleActivity.this.getString(R.string.app_name));
                    // Html.fromHtml turns the markup into a styled CharSequence, so receiving apps
                    // get formatted text, not raw tags.
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(str));
                    // The chooser lets the user pick any app that accepts plain-text ACTION_SEND,
                    // under the title "Invite via".
                    startActivity(Intent.createChooser(sharingIntent, "Invite via"));
                }
            });

            return rowView;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so ads are re-requested each time the screen returns to the
        // foreground.
        AdMobConsent();
    }

    /**
     * Ads are hidden when removed or when offline. An EEA user without stored consent goes through
     * the consent process. Everyone else gets ads loaded.
     */
    private void AdMobConsent() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
            if (QuaranorClass.isOnline(MyCircleActivity.this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER")) {
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET")) {
                        LoadAd();
                    } else {
                        QuaranorClass.DoConsentProcess(MyCircleActivity.this, my_circle_activity);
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

    private void LoadAd() {
        try {
            Bundle npa = new Bundle();
            // The "npa" value of "1" asks AdMob for non-personalized ads; the bundle is attached
            // to both requests only when that preference is set.
            npa.putString("npa", "1");
            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS")) {
                banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, npa).build();
                interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, npa).build();
            } else {
                banner_adRequest = new AdRequest.Builder().build();
                interstitial_adRequest = new AdRequest.Builder().build();
            }
            ad_mob_banner_view = (AdView) findViewById(R.id.banner_ad);
            ad_mob_banner_view.loadAd(banner_adRequest);

            // Each call builds a new interstitial and replaces the previous one, so only the
            // latest resume's ad can be shown.
            ad_mob_interstitial = new InterstitialAd(MyCircleActivity.this);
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
                public void onAdClosed() {
                    super.onAdClosed();
                    // The interstitial is only shown from a back press, so closing it completes
                    // the pending exit.
                    BackScreen();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
        } catch (Exception e) {
            // Any failure while building or loading ads is printed and skipped, leaving the screen
            // usable without ads.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // While ads are enabled, leaving goes through the interstitial path, which finishes the
        // activity itself.
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
            ShowInterstitialAd();
        } else {
            BackScreen();
        }
    }

    private void ShowInterstitialAd() {
        // The interstitial is null when LoadAd never ran (offline, or consent still pending). In
        // that case, or while it is still loading, the activity finishes directly, so back is
        // never blocked.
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
        // Finishing returns to whatever activity launched this one.
        finish();
    }

}
