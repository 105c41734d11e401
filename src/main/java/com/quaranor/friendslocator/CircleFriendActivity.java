/*
 * Lists the members of one circle, picked by the code passed in the starting intent. onCreate
 * stores that code and starts GetData, which shows a blocking progress dialog, posts the code to
 * the server and turns each "circledata" element into a GetSetCircle in the shared circle list.
 * When the task finishes, CustomAdapter shows that list; tapping a row opens FriendMapActivity
 * with the member's coordinates, name and address, and each row's share area sends an invite text
 * containing the circle code. A banner ad is set up on every resume unless ads are removed or the
 * device is offline.
 */
package com.quaranor.friendslocator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.quaranor.friendslocator.util.GetSetCircle;
import com.quaranor.friendslocator.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleFriendActivity extends Activity {

    /**
     * Static reference to this instance, handed to QuaranorClass.DoConsentProcess.
     */
    public static Activity circle_friend_activity;
    /**
     * Filled only by GetData's background work and read only after onPostExecute, by the adapter
     * and the click handlers.
     */
    ArrayList<GetSetCircle> circle;
    ListView list_friend;
    ProgressDialog progressDialog;
    JSONParser jsonParser;
    String code;

    AdView ad_mob_banner_view;
    AdRequest banner_adRequest;
    RelativeLayout rel_ad_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circlefriend);
        circle_friend_activity = this;

        circle = new ArrayList<GetSetCircle>();
        jsonParser = new JSONParser();

        Intent screenChangeIntent = getIntent();
        // The circle code from the caller is the only input to the server query.
        code = screenChangeIntent.getStringExtra("code");
        Log.d("code", "" + code);

        list_friend = (ListView) findViewById(R.id.list_friend);
        new GetData().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdMobConsent();
    }

    /**
     * With ads removed or the device offline, the ad layout is hidden; an EEA user without stored
     * consent goes through the consent process; everyone else gets the banner.
     */
    private void AdMobConsent() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
            if (QuaranorClass.isOnline(CircleFriendActivity.this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER")) {
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET")) {
                        LoadAd();
                    } else {
                        QuaranorClass.DoConsentProcess(CircleFriendActivity.this, circle_friend_activity);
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
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        // The "npa" extra is added only when non-personalised ads are chosen.
        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS")) {
            banner_adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            banner_adRequest = new AdRequest.Builder()
                    .build();
        }

        ad_mob_banner_view = (com.google.android.gms.ads.AdView) findViewById(R.id.banner_ad);
        ad_mob_banner_view.loadAd(banner_adRequest);
    }

    /**
     * This screen shows no interstitial; back runs the default handling and then finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BackScreen();
    }

    private void BackScreen() {
        finish();
    }

    private class GetData extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CircleFriendActivity.this);
            progressDialog.setMessage("Loading");
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... strings) {

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("circle_code", code));
            JSONObject json = jsonParser.makeHttpRequest("https://friends-api.example/getcirclefriend.php", "POST", pairs);
            Log.d("JsonObjectcircle", "" + json);
            // A null response ends the task early with an empty list; onPostExecute still runs,
            // dismisses the dialog and shows no rows.
            if (json == null) return null;
            try {
                JSONArray success = json.getJSONArray("circledata");
                {
                    for (int i = 0; i < success.length(); i++) {
                        JSONObject data = success.getJSONObject(i);
                        GetSetCircle GetSet = new GetSetCircle();
                        GetSet.setId(data.getString("id"));
                        // Name and User_name both come from "user_name"; Name is the one the list
                        // and the map screen use.
                        GetSet.setName(data.getString("user_name"));
                        GetSet.setCode(data.getString("circle_code"));
                        GetSet.setUser_id(data.getString("user_id"));
                        GetSet.setUser_name(data.getString("user_name"));
                        GetSet.setLatitude(data.getString("latitude"));
                        GetSet.setLongitude(data.getString("longitude"));
                        GetSet.setAddress(data.getString("address"));
                        circle.add(GetSet);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            progressDialog.dismiss();

            // The adapter is created only after the data is loaded, and getCount reads
            // circle.size() directly.
            CustomAdapter objAdapter = new CustomAdapter(CircleFriendActivity.this);
            list_friend.setAdapter(objAdapter);
            list_friend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    Intent intent = new Intent(CircleFriendActivity.this, FriendMapActivity.class);
                    String lat = circle.get(position).getLatitude();
                    String lng = circle.get(position).getLongitude();
                    String name = circle.get(position).getName();
                    String addr = circle.get(position).getAddress();
                    // Concatenating with "" turns a null value into the text "null", so each of
                    // the four extras is always a string.
                    intent.putExtra("latitude", "" + lat);
                    intent.putExtra("longitude", "" + lng);
                    intent.putExtra("name", "" + name);
                    intent.putExtra("address", "" + addr);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Shows the outer circle list directly rather than a copy.
     */
    public class CustomAdapter extends BaseAdapter {
        public class Holder {
            TextView txt_name;
            TextView txt_code;
            ImageView img_user;
            RelativeLayout rel_share;
        }

        String[] result;
        Context con;
        int[] imageId;
        private LayoutInflater inflater = null;

        public CustomAdapter(Activity context) {
            con = context;
            inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return circle.size();
        }

        /**
         * Returns the position itself rather than the element, and getItemId does the same.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView, so every row built gets its
            // own holder and listener.
            Holder holder = new Holder();
            View rowView;
            rowView = inflater.inflate(R.layout.friend_list, null);
            holder.txt_name = (TextView) rowView.findViewById(R.id.txt_name);
            holder.txt_code = (TextView) rowView.findViewById(R.id.txt_code);
            holder.txt_name.setText("Name: " + circle.get(position).getName());
            holder.txt_code.setText("Code: " + circle.get(position).getCode());
            Log.d("imageuser",""+circle.get(position).getImage());
            holder.rel_share = (RelativeLayout) rowView.findViewById(R.id.rel_share);
            // The tag stores the position so the click handler can read back which member the row
            // belongs to.
            holder.rel_share.setTag(position);
            holder.rel_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds an HTML body with the code and the name in bold, which Html.fromHtml
                    // turns into styled text. For code "ABC" and name "Home" the text reads "just
                    // enter this invite code ABC to join my circle Home".
                    String bodytext = "just enter this invite code <" + "b>" + circle.get(Integer.parseInt(holder.rel_share.getTag().toString())).getCode() + "</b" + "> to join my circle <" + "b>" + circle.get(Integer.parseInt(holder.rel_share.getTag().toString())).getName();
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Invite to " + getString(R.string.app_name));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(bodytext));
                    // The chooser lets the user pick the app that sends the invite.
                    startActivity(Intent.createChooser(sharingIntent, "Invite via"));
                }
            });
            return rowView;
        }
    }
}
