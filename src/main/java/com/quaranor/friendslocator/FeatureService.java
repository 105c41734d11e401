package com.quaranor.friendslocator;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.quaranor.friendslocator.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Started-only service (onBind returns null) that, every ten minutes, sends the GPSTracker
 * location and the user name to the server.
 */
public class FeatureService extends Service {
    String code,name;
    GPSTracker gps;
    double latitude, longitude;
    JSONParser jsonParser;
    Handler handler = new Handler();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        jsonParser = new JSONParser();

        // a new start replaces the loop of the earlier one
        handler.removeCallbacksAndMessages(null);
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // Extras are read again on each run from the intent captured at start, so they
                    // keep the values of that start; a restart by the system delivers that intent again.
                    code = intent.getStringExtra("code");
                    name = intent.getStringExtra("uname");
                    Log.d("codeservice",code+"::"+name);
                    gps = new GPSTracker(getApplicationContext());
                    // Without a location, latitude and longitude keep the previous run's values,
                    // or 0.0 before any fix.
                    if (gps.canGetLocation()) {
                        try {
                            latitude = gps.getLatitude();
                            longitude = gps.getLongitude();
                            Log.d("service latlng", "" + latitude);
                        } catch (Exception e) {
                            Log.d("exception", "" + e);
                        }
                    }

                    // the first run registers the tracker, later runs only update it
                    SharedPreferences prefslogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // The flag, one per user name, is in the default shared preferences, so it outlives
                    // the service; once addtrackdata has seen the server accept the registration, every
                    // run here sends updatetrackdata.
                    if (prefslogin.getBoolean("firstTime" + name, false) == false) {
                        new addtrackdata().execute();
                    }else {
                        new updatetrackdata().execute();
                    }
                    handler.postDelayed(this, 10 * 60 * 1000); // repeat the Runnable every 10 minutes
                }catch (NullPointerException e){
                }

            }
        };

        // The first run comes 600,000 ms (ten minutes) after start, not at once.
        handler.postDelayed(runnable, 10 * 60 * 1000); //delay before execute Runnable for the first time
        return START_REDELIVER_INTENT;

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    class updatetrackdata extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Only name and coordinates are sent; circle_code goes only with addtrackdata.
            params.add(new BasicNameValuePair("name", name));
            params.add(new BasicNameValuePair("latitude", latitude + ""));
            params.add(new BasicNameValuePair("longitude", longitude + ""));

            JSONObject json = jsonParser.makeHttpRequest("https://friendslocator.example/2016/app/updatetrack.php", "POST", params);

            Log.d("JsonObject12", "" + json);
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);

        }
    }
    class addtrackdata extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", name));
            params.add(new BasicNameValuePair("circle_code", code));
            params.add(new BasicNameValuePair("latitude", latitude + ""));
            params.add(new BasicNameValuePair("longitude", longitude + ""));

            JSONObject json = jsonParser.makeHttpRequest("https://friendslocator.example/2016/app/tracker.php", "POST", params);

            Log.d("JsonObject12", "" + json);
            if (json != null && json.optInt("success") == 1) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putBoolean("firstTime" + name, true);
                editor.commit();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);

        }
    }


}
