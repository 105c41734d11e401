/*
 * Shows the check-in places stored on the server for the saved user and handles the ads and back
 * navigation around that list. onCreate reads the user id from the "gps" preferences and starts
 * the getplace task. That task posts the id, fills the shared place list from the "checkindata"
 * array, and then attaches a CustomAdapter that reads the same list. Each onResume reruns the
 * consent check, which loads a banner and interstitial, starts the consent process, or hides the
 * ad area. With ads on, a back press shows a loaded interstitial, and closing it finishes the
 * screen; otherwise the screen finishes at once.
 */
package com.quaranor.friendslocator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import org.json.JSONObject;

public class AllPlacesActivity extends Activity {

    /**
     * Static handle on the most recently created instance, passed to the consent process as the
     * activity to act on.
     */
    public static Activity all_places_activity;
    JSONParser jsonParser;
    String userid, username;
    ListView list_places;
    ArrayList<GetSetCircle> place;
    InterstitialAd ad_mob_interstitial;
    AdView ad_mob_banner_view;
    AdRequest interstitial_adRequest;
    AdRequest banner_adRequest;
    RelativeLayout rel_ad_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_allplaces);

        all_places_activity = this;

        // When no "name" is stored, username and userid stay null, and the request in getplace
        // sends a null user_id.
        SharedPreferences mm = getSharedPreferences("gps", Context.MODE_PRIVATE);
        if (mm.getString("name", null) != null) {
            username = mm.getString("name", "No name defined");
            userid = mm.getString("id", "No name defined");
            Log.d("userid", userid + "");

        }

        jsonParser = new JSONParser();
        // Created before the task starts, because doInBackground clears and fills this list and
        // the adapter reads it by position.
        place =new ArrayList<GetSetCircle>();

        list_places = (ListView) findViewById(R.id.list_places);
        new getplace().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdMobConsent();


    }

    /**
     * There are four outcomes. Removed ads or an offline device hide the ad_layout container, and
     * an EEA user with no stored consent goes to the consent process. Every other case loads ads.
     * This runs on every resume, so consent given elsewhere takes effect the next time this screen
     * returns.
     */
    private void AdMobConsent() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
            if (QuaranorClass.isOnline(AllPlacesActivity.this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER")) {
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET")) {

                        LoadAd();

                    } else {
                        // Ask for consent
                        QuaranorClass.DoConsentProcess(AllPlacesActivity.this, all_places_activity);
                    }

                } else {
                    LoadAd();
                }
            } else {
                // No Connection. So hide banner ad area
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

            // The "npa" extra set to "1" asks the ad network for non-personalized ads; it is
            // attached only when the SHOW_NON_PERSONALIZE_ADS flag is set.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS")) {

                banner_adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                interstitial_adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

            } else {
                banner_adRequest = new AdRequest.Builder().build();
                interstitial_adRequest = new AdRequest.Builder().build();

            }

            // Set Ad Banner : @banner_adRequest
            ad_mob_banner_view = (AdView) findViewById(R.id.banner_ad);
            ad_mob_banner_view.loadAd(banner_adRequest);


            // Set Interstitial Ad : @interstitial_adRequest
            ad_mob_interstitial = new InterstitialAd(this);
            ad_mob_interstitial.setAdUnitId(QuaranorHelper.ad_mob_interstitial_id);

            ad_mob_interstitial.loadAd(interstitial_adRequest);

            ad_mob_interstitial.setAdListener(new AdListener() {
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    // Closing the interstitial is what ends the screen after a back press, so the
                    // ad is shown before leaving.
                    BackScreen();

                }

                @Override
                public void onAdFailedToLoad(int errCode) {
                }

                @Override
                public void onAdLoaded() {
                }

            });
        } catch (Exception e) {
            // Any failure while building or loading ads is only printed; the place list works
            // without ads.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS"))
            ShowInterstitialAd();
        else
            BackScreen();
    }

    /**
     * Finishes directly when no interstitial was created (for example, ads were never loaded
     * because the device was offline) or when it has not finished loading, so back always leaves
     * the screen.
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
     * Adapter over the outer place list. It holds no copy, so it is set only after getplace has
     * finished filling that list.
     */
    public class CustomAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        String result[];
        int imageId[];
        Context context;

        public CustomAdapter(Activity mainActivity) {
            context = mainActivity;
            inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return place.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the place; callers that need the place read
            // place.get(position).
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class Holder {
            TextView txt_address;

            TextView txt_name;
            ImageView img;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused; only the circle
            // name and address are filled in.
            Holder holder = new Holder();
            View rowView;
            rowView =

                    inflater.inflate(R.layout.placelist, null);
            holder.txt_name = (TextView) rowView.findViewById(R.id.txt_name);
            holder.txt_address = (TextView) rowView.findViewById(R.id.txt_location);


            holder.txt_name.setText("Cir. name: "+place.get(position).getName());
            holder.txt_address.setText("Address: "+place.get(position).getAddress());


            return rowView;
        }

    }

    /**
     * Fetches all check-ins for userid off the UI thread, then shows them, or an error toast, on
     * the UI thread.
     */
    private class getplace extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Cleared first so that a rerun does not append to earlier results.
            place.clear();


            List<NameValuePair> params = new ArrayList<NameValuePair>();
            Log.d("JsonObjectplace", userid + "");
            params.add(new BasicNameValuePair("user_id", userid));
            JSONObject jsonObject = jsonParser.makeHttpRequest("https://server.example/api/getallcheckkin.php", "POST", params);
            Log.d("JsonObjectplace", jsonObject + "");

            // A null response or a missing key throws inside this block and is swallowed, and
            // records parsed before the failing one stay in the list. For example, if the third of
            // five records lacks "lat", two places are shown.
            try {
                JSONArray array = jsonObject.getJSONArray("checkindata");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject1 = array.getJSONObject(i);
                    final GetSetCircle getSetCircle = new GetSetCircle();

                    getSetCircle.setId(jsonObject1.getString("id"));
                    getSetCircle.setAddress(jsonObject1.getString("address"));
                    getSetCircle.setCode(jsonObject1.getString("circle_code"));
                    getSetCircle.setUser_id(jsonObject1.getString("user_id"));
                    getSetCircle.setUser_name(jsonObject1.getString("user_name"));
                    getSetCircle.setLatitude(jsonObject1.getString("lat"));
                    getSetCircle.setLongitude(jsonObject1.getString("lng"));
                    getSetCircle.setName(jsonObject1.getString("circle_name"));


                    Log.d("codenew", "" + jsonObject1.getString("circle_code"));
                    place.add(getSetCircle);
                }
            } catch (Exception e) {
            }


            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            Log.d("spindata", "yes" + place.size());
            // Zero places covers both an empty array and a failed request; both give the same
            // toast and no adapter is set.
            if (place.size() == 0) {
                QuaranorClass.ShowErrorToast(AllPlacesActivity.this, "No place found!");
            } else {


                CustomAdapter adapter = new CustomAdapter(AllPlacesActivity.this);
                list_places.setAdapter(adapter);
            }

        }

    }

}
