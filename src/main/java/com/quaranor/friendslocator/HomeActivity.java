/*
 * Runs the app's main map screen. It finds the device position, loads the user's circles from a
 * web service, and shows the members of the selected circle as round photo markers on a Google map
 * and as rows in a bottom-sheet list. onCreate sets up the layout, drawer, permissions and daily
 * alarms. onResume calls ButtonMethod, which wires the buttons, starts the list tasks and starts a
 * five-minute timer that reports the user's time and reloads the members. GetList picks the
 * current circle into currentcode and currentname, and getcircle uses that code to refill the
 * shared circle list and redraw from it.
 */
package com.quaranor.friendslocator;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.appizona.yehiahd.fastsave.FastSave;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.squareup.picasso.Picasso;
import com.quaranor.friendslocator.firebase.EveningReceiver;
import com.quaranor.friendslocator.firebase.MorningReceiver;
import com.quaranor.friendslocator.util.ConnectionDetector;
import com.quaranor.friendslocator.util.CustomMarker;
import com.quaranor.friendslocator.util.GetSetCircle;
import com.quaranor.friendslocator.util.JSONParser;
import com.quaranor.friendslocator.util.NotificationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own map callback. onMapReady hands over the GoogleMap that InitializeMap and
 * the zoom helpers draw on, so markers can only be drawn after that callback has run.
 */
public class HomeActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Fragment tags. CURRENT_TAG holds one of them, and loadHomeFragment looks that tag up in the
     * support fragment manager.
     */
    private static final String TAG_HOME = "home";
    private static final String TAG_PHOTOS = "photos";
    private static final String TAG_MOVIES = "movies";
    private static final String TAG_NOTIFICATIONS = "notifications";
    private static final String TAG_SETTINGS = "settings";

    /**
     * Static, so every instance shares it. selectNavMenu checks the drawer menu item at this
     * index, so the value must stay below the menu's item count.
     */
    public static int navItemIndex = 0;//index to identify current nav menu item
    /**
     * Static, so it survives a recreated activity. onCreate resets it only on a fresh start, and
     * the settings item changes it.
     */
    public static String CURRENT_TAG = TAG_HOME;

    /**
     * Alphabet for randomString: 10 digits, 26 uppercase and 26 lowercase letters, 62 characters
     * in all.
     */
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * One shared SecureRandom picks each character of randomString.
     */
    static SecureRandom rnd = new SecureRandom();

    private Toolbar toolbar;
    ProgressDialog progressDialog;
    ImageView img_profile, img_data;
    Geocoder geocoder;
    List<Address> addresses;

    String address, user_name, user_id;
    String latitudenew, longitudenew;
    /**
     * Scratch fields. GetCircleList overwrites id, code, name and the lat/lng strings for every
     * row it reads. setdatetime fills time and ampm. GetCheckIn fills the checkin and check_in
     * values that its onPostExecute writes to preferences.
     */
    String id, code, name, time, ampm, latat, lngat, idat, checkinid,
            check_inuid, check_inuname, checkinname, checkincode, checkinadd, checkinlat, checkinlng, addressat, codeat, nameat;
    TextView txt_code, txt_crname, txt_username;
    /**
     * dayid is the server id of the day record, taken from preferences or from GetData.
     * currentcode and currentname identify the selected circle and stay null until GetList finds
     * at least one circle.
     */
    String dayid, currentcode, currentname;
    /**
     * Set in ButtonMethod to the 'gps' preferences file. The check-in handler and InitializeMap
     * read it, so ButtonMethod has to run before either of them.
     */
    SharedPreferences prefs;
    RelativeLayout rel_behave;
    JSONParser jsonParser;
    Handler mHandler;
    GPSTracker gps;
    /**
     * Cursor and database handle used by GetCircleList. Both are closed when its query finishes
     * normally.
     */
    Cursor cur = null;
    SQLiteDatabase db;
    DrawerLayout drawer_layout;
    NavigationView navigationView;
    CustomAdapter adapter1;
    /**
     * output holds the last round bitmap made by getcirclebitmap. Callers read this field right
     * after the call instead of using the return value.
     */
    Bitmap bmImg, output;
    /**
     * FileList1 holds the local database rows for the current circle and is rebuilt by each
     * GetCircleList run.
     */
    ArrayList<GetSetCircle> FileList1, FilList;
    /**
     * Member photos downloaded by getimage. There is one entry per circle member, in order, up to
     * the first failed download.
     */
    ArrayList<Bitmap> bitmapArray;
    ConnectionDetector cd;
    boolean isInternetPresent = false;
    /**
     * Index of the member currently being drawn in InitializeMap. getimage also logs it.
     */
    int val;
    /**
     * Static reference to the most recently created instance. NextScreen finishes it before
     * starting a new one, and AdMobConsent passes it to the consent process.
     */
    public static Activity home_activity;
    /**
     * Parallel vectors filled by GetList. Index i in each vector describes the same circle, and
     * the spinner position indexes them directly.
     */
    Vector<String> vctid, vctcode, vctname;
    Vector<Integer> vctnameint;
    Spinner spin;
    Button btn_invite, btn_checkin, btn_chat, btn_circle, btn_share_code, btn_join;
    private CameraUpdate cu;
    private GoogleMap googleMap;
    /**
     * Marker table keyed by CustomMarker. zoomAnimateLevelToFitMarkers fits the camera to the
     * coordinates of every key. InitializeMap clears the table before it redraws.
     */
    private HashMap<CustomMarker, Marker> markersHashMap;
    /**
     * Static list of the selected circle's members. getcircle replaces its contents on the main
     * thread; InitializeMap, CustomAdapter and the list click handler read it by index.
     */
    public static ArrayList<GetSetCircle> circle;
    /**
     * Chooses the destination in NextScreen: 1 home, 2 places, 3 my circle, 4 check-in, 5 invite.
     * It is set immediately before each NextScreen call.
     */
    int nextval;
    /**
     * Created in GetRegID only when no Firebase registration id is stored yet. onResume registers
     * it for two actions and onPause unregisters it.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private View navHeader;
    private BottomSheetBehavior bottomSheetBehavior;
    String regId;
    ListView listdata;
    MarkerOptions markerOptions;
    AdView ad_mob_banner_view;
    AdRequest banner_adRequest;
    RelativeLayout rel_dialog_native_ad;
    Marker newMark;
    private Iterator<Map.Entry<CustomMarker, Marker>> iter;
    /**
     * currentTime is stamped on each timer tick and sent by getupdatetime. currentTime1 is set
     * once in init and is the reference point for the "last track" ages shown by CustomAdapter.
     */
    Date currentTime, currentTime1;
    CustomMarker customMarkerOne;
    /**
     * Age parts computed per row in CustomAdapter.getView. Because they are fields, they keep the
     * values of the last row drawn.
     */
    long seconds, minutes, hours, days;
    /**
     * Device position from GPSMethod. Both stay 0.0 when GPSTracker cannot give a fix.
     */
    double latitude, longitude;
    /**
     * Five-minute refresh timer. ButtonMethod creates it and onPause cancels it.
     */
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only takes effect before setContentView, so these two window calls
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);
        home_activity = HomeActivity.this;
        // Permits every operation on this thread, so disk and network work on the main thread is
        // not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bitmapArray = new ArrayList<>();
        // Warns about a missing connection before any network task starts. Nothing below is
        // skipped when the warning appears.
        CheckInternet();
        setdatetime();
        GetRegID();
        // init must come before setUpNavigationView and loadHomeFragment, because it looks up
        // drawer_layout, navigationView and navHeader, which both of them use.
        init();
        setUpNavigationView();
        // Only on a fresh start. After a restore, the static navItemIndex and CURRENT_TAG keep
        // their values.
        if (savedInstanceState == null) {
            navItemIndex = 0;
            CURRENT_TAG = TAG_HOME;
            loadHomeFragment();
        }
        // Fills latitude, longitude and address before onResume runs ButtonMethod. The join,
        // create and check-in handlers set up there pass these values on.
        GPSMethod();
        // The daily morning and evening alarms are scheduled only while the REMOVE_ADS flag in
        // FastSave is false.
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
            MorningTask();
            EveningTask();
        }
    }

    /**
     * Shows a long Snackbar on the coordinator layout when ConnectionDetector reports no
     * connection. The flag is stored in isInternetPresent.
     */
    private void CheckInternet() {
        cd = new ConnectionDetector(getApplicationContext());
        isInternetPresent = cd.isConnectingToInternet();
        if (!isInternetPresent) {
            CoordinatorLayout co = (CoordinatorLayout) findViewById(R.id.co);
            Snackbar.make(co, "Please check internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on every onResume. It reloads the user from the 'gps' preferences, wires the
     * drawer-header and screen buttons, starts GetList and GetCircleList, starts the five-minute
     * refresh timer, and requests a day id if none is stored. onPause cancels the timer, so each
     * resume starts a fresh one.
     */
    private void ButtonMethod() {
        prefs = getSharedPreferences("gps", MODE_PRIVATE);
        // user_name and user_id are set only when a name is stored. The chat registration and the
        // header text below both use user_name.
        if (prefs.getString("name", null) != null) {
            user_name = prefs.getString("name", "No name defined");
            user_id = prefs.getString("id", "No name defined");
        }
        btn_invite = (Button) findViewById(R.id.btn_invite);
        btn_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Invite goes through NextScreen to InviteActivity, carrying the current circle
                // code and name.
                nextval = 5;
                NextScreen();
            }
        });
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!defaultSharedPreferences.getBoolean("firstTime", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstTime", true);
            editor.commit();
        }
        // Firebase must receive the context before RegisterFBChat creates any Firebase reference.
        Firebase.setAndroidContext(this);
        RegisterFBChat();
        btn_chat = (Button) findViewById(R.id.btn_chat);
        btn_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, UsersActivity.class));
            }
        });
        spin = (Spinner) findViewById(R.id.spinner);
        // Both tasks use AsyncTask.execute. GetCircleList reads currentcode, which GetList sets
        // only later, in its onPostExecute on the main thread.
        new GetList().execute();
        new GetCircleList().execute();
        btn_circle = (Button) navHeader.findViewById(R.id.btn_circlenew);
        btn_circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, CreateCircleActivity.class);
                // The create and join screens get the position and address as strings. A null
                // address arrives as the text "null".
                intent.putExtra("latitude", "" + latitude);
                intent.putExtra("longitude", "" + longitude);
                intent.putExtra("address", "" + address);
                startActivity(intent);
            }
        });
        img_profile = (ImageView) navHeader.findViewById(R.id.img_profile);
        // The profile photo is loaded with Picasso from the server path stored under 'imagename',
        // with spaces encoded as %20. Without a stored name, a default circle drawable is shown.
        if (prefs.getString("imagename", null) != null) {
            Picasso.with(getApplicationContext()).load("http://friendslocator-api.example/" + prefs.getString("imagename", null).replace(" ", "%20")).into(img_profile);
        } else {
            img_profile.setImageResource(R.drawable.circle);
        }
        img_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, ProfileDisplayActivity.class);
                intent.putExtra("name", user_name);
                startActivity(intent);
            }
        });

        btn_share_code = (Button) navHeader.findViewById(R.id.btn_share_code);
        btn_join = (Button) navHeader.findViewById(R.id.btn_circlejoin);
        btn_join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, JoinCircleActivity.class);
                intent.putExtra("latitude", "" + latitude);
                intent.putExtra("longitude", "" + longitude);
                intent.putExtra("address", "" + address);
                startActivity(intent);
            }
        });

        rel_behave = (RelativeLayout) findViewById(R.id.bottomSheetLayout);
        // This thread only creates and schedules the Timer. The ticks themselves run on the
        // Timer's own thread.
        Thread splashTread = new Thread() {
            @Override
            public void run() {
                timer = new Timer();
                TimerTask showContents = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Each tick stamps currentTime for getupdatetime, then reloads the
                            // current circle's members, which redraws the map and the list.
                            currentTime = Calendar.getInstance().getTime();
                            new getupdatetime().execute();
                            new getcircle().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // First run is immediate, then every 5 * 60 * 1000 = 300000 ms, which is five
                // minutes.
                timer.schedule(showContents, 0, 5 * 60 * 1000);
            }
        };
        splashTread.start();
        btn_checkin = (Button) findViewById(R.id.btn_checkin);
        btn_checkin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GetCheckIn stores the last check-in address under 'address'. An empty string
                // means no check-in yet, so the equals call below never receives a null receiver.
                if (prefs.getString("address", null) != null) {
                    addressat = prefs.getString("address", null);
                } else {
                    addressat = "";
                }
                // A circle must be selected. At the same address as the last check-in, the
                // check-in screen opens directly; otherwise GetCheckIn posts a new check-in and
                // then opens it. Example: stored "A" and current "B" causes a POST, while stored
                // "B" and current "B" skips it.
                if (currentcode != null) {
                    if (addressat.equals(address)) {
                        Intent intent = new Intent(HomeActivity.this, CheckInActivity.class);
                        startActivity(intent);
                    } else {
                        new GetCheckIn().execute();
                    }
                } else {
                    QuaranorClass.ShowInfoToast(HomeActivity.this, "No circle create yet!");
                }
            }
        });
        // The day record is created only once. GetData runs while no dayid is stored, and its
        // onPostExecute saves the id it receives.
        if (prefs.getString("dayid", null) != null) {
            dayid = prefs.getString("dayid", null);
            Log.d("regid", "" + dayid);
        } else {
            new GetData().execute();
        }
        txt_code = (TextView) navHeader.findViewById(R.id.txt_code);
        // Shows currentcode and currentname as they are right now. GetList and the spinner rewrite
        // these texts once a circle is chosen.
        txt_code.setText(Html.fromHtml("Cr.code: " + "" + "<b>" + currentcode + "</b>"));
        txt_crname = (TextView) navHeader.findViewById(R.id.txt_username);
        txt_crname.setText(Html.fromHtml("Cr.Name: " + "" + "<b>" + currentname + "</b>"));
        btn_share_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The message is built at click time, so it names the circle selected then and
                // adds a store address built from the package name.
                String desc = "To join my circle " + currentname + " use circle code " + currentcode + ". Open this app click on join circle and enter this circle code. Download this app from: https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite to " + getString(R.string.app_name));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(desc));
                startActivity(Intent.createChooser(sharingIntent, "Invite via"));
            }
        });

        txt_username = (TextView) navHeader.findViewById(R.id.txt_name);
        // Capitalizes the first letter, e.g. "abc" becomes "Abc". user_name must be a non-empty
        // string at this point.
        txt_username.setText(user_name.substring(0, 1).toUpperCase() + user_name.substring(1));
    }

    /**
     * Reads one fix from GPSTracker and reverse-geocodes it to the first address line. If location
     * is unavailable, the settings alert is shown and the fields keep their old values. A geocoder
     * I/O error or an empty result leaves address unchanged, which is null on the first run.
     */
    private void GPSMethod() {
        gps = new GPSTracker(this);
        if (gps.canGetLocation()) {
            try {
                latitude = gps.getLatitude();
                longitude = gps.getLongitude();
            } catch (Exception e) {
                Log.d("exception", "" + e);
            }
            Log.d("latlong", "" + latitude + "::" + longitude);
            try {
                geocoder = new Geocoder(this, Locale.getDefault());
                // Asks for at most one match, so index 0 is the only entry the next lines can
                // read.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);// 1 num of possible location returned
                try {
                    // An empty result list throws IndexOutOfBoundsException here, and the catch
                    // below leaves address as it was.
                    address = addresses.get(0).getAddressLine(0);
                    String city = addresses.get(0).getLocality();
                    String state = addresses.get(0).getAdminArea();
                    String country = addresses.get(0).getCountryName();
                    String postalCode = addresses.get(0).getPostalCode();
                    String knownName = addresses.get(0).getFeatureName(); // Only if available else return NULL
                    Log.d("address", "" + address);
                } catch (IndexOutOfBoundsException e) {
                }
            } catch (IOException e1) {
            }
        } else {
            // No fix is possible, so GPSTracker shows its prompt to enable location in settings.
            gps.showSettingsAlert();
        }
    }

    /**
     * Runs its body only on the first call per install, while FIRSTRUN in the default preferences
     * is absent or true. It generates a six-character code, which randomString also saves as
     * 'code' in the 'gps' file, then clears the flag so later calls do nothing.
     */
    private void firsttimerun() {
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prfs.getBoolean("FIRSTRUN", true)) {
            String code = randomString(6);
            SharedPreferences.Editor editor = prfs.edit();
            editor.putBoolean("FIRSTRUN", false);
            editor.commit();
        }
    }

    /**
     * Allocates the collections and helpers that the tasks fill, and looks up the drawer views.
     * The runtime permission request uses code 1, which onRequestPermissionsResult handles.
     */
    private void init() {
        currentTime1 = Calendar.getInstance().getTime();
        Log.d("currenttime", "" + currentTime1);
        int permsRequestCode = 1;
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, perms, permsRequestCode);
        vctid = new Vector<String>();
        vctname = new Vector<String>();
        vctcode = new Vector<String>();
        vctnameint = new Vector<Integer>();
        circle = new ArrayList<>();
        jsonParser = new JSONParser();
        FilList = new ArrayList<GetSetCircle>();
        FileList1 = new ArrayList<GetSetCircle>();
        mHandler = new Handler();
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // navHeader is the drawer's header view. Most of ButtonMethod's buttons and texts are
        // found inside it, so this line must run before ButtonMethod.
        navHeader = navigationView.getHeaderView(0);
    }

    /**
     * Uses the Firebase token stored in the 'ah_firebase' file. When none is stored yet, it builds
     * a receiver that subscribes to the 'global' topic on 'registrationComplete' and logs the new
     * id; onResume registers that receiver.
     */
    private void GetRegID() {
        SharedPreferences prfes = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        Log.d("tokennew", "" + prfes.getString("regId", null));

        if (prfes.getString("regId", null) != null) {
            regId = prfes.getString("regId", null);
            Log.d("regid123", "" + regId);
        } else {
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("intentaction", "" + intent.getAction());
                    // The action strings here must match the IntentFilters that onResume
                    // registers.
                    if (intent.getAction().equals("registrationComplete")) {
                        FirebaseMessaging.getInstance().subscribeToTopic("global");
                        DisplayFireBaseRegId();
                    } else if (intent.getAction().equals("pushNotification")) {
                        String message = intent.getStringExtra("message");
                    }
                }
            };
        }
        DisplayFireBaseRegId();
    }

    private void setdatetime() {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        if (now.hour > 11) {
            ampm = "PM";
        } else {
            ampm = "AM";
        }
        time = now.format("%I:%M") + " " + ampm;
    }

    /**
     * Only logs the stored token and changes no state.
     */
    private void DisplayFireBaseRegId() {
        SharedPreferences prfs = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = prfs.getString("regId", null);
        Log.e("regid", "FireBase reg id: " + regId);
    }

    @Override
    protected void onPause() {
        // The receiver and timer are torn down here because onResume sets them up again on every
        // resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        if (timer != null) timer.cancel();
        super.onPause();
    }

    /**
     * Builds len characters, each drawn uniformly from AB's 62 by SecureRandom; len 6 gives one of
     * 62^6, about 56.8 billion, codes. Side effect: the result is also saved as 'code' in the
     * 'gps' preferences, replacing any code stored there.
     */
    String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        Log.d("random", "" + sb.toString());
        SharedPreferences prefs = getSharedPreferences("gps", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("code", sb.toString());
        editor.commit();
        return sb.toString();
    }

    /**
     * Maps each drawer item to a screen. The items that return true early (rate, privacy policy,
     * logout) skip the check mark and loadHomeFragment at the end; the other items fall through to
     * them.
     */
    private void setUpNavigationView() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.home:
                        // Home, places and my circle go through NextScreen with nextval 1, 2 and
                        // 3.
                        nextval = 1;
                        NextScreen();
                        break;
                    case R.id.nav_places:
                        nextval = 2;
                        NextScreen();
                        break;
                    case R.id.nav_movies:
                        nextval = 3;
                        NextScreen();
                        break;
                    case R.id.nav_notifications:
                        break;
                    case R.id.nav_settings:
                        // Settings records its index and tag before opening SettingsActivity.
                        navItemIndex = 4;
                        CURRENT_TAG = TAG_SETTINGS;
                        Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        drawer_layout.closeDrawers();
                        break;
                    case R.id.nav_about_us:
                        // Rating is delegated to QuaranorClass.RateApp.
                        QuaranorClass.RateApp(HomeActivity.this);
                        drawer_layout.closeDrawers();
                        return true;
                    case R.id.nav_privacy_policy:
                        Intent i = new Intent(HomeActivity.this, PrivacyPolicyActivity.class);
                        startActivity(i);
                        drawer_layout.closeDrawers();
                        return true;
                    case R.id.nav_logout:
                        drawer_layout.closeDrawers();
                        // Confirmation dialog. "Yes" removes only the stored name, which is the
                        // key ButtonMethod checks before loading the user, then opens
                        // EmailActivity.
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(HomeActivity.this);
                        builder1.setMessage("Are you sure you want to Logout?")
                                .setCancelable(false)
                                .setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                getSharedPreferences("gps", MODE_PRIVATE).edit().remove("name").commit();
                                                Intent intent = new Intent(HomeActivity.this, EmailActivity.class);
                                                startActivity(intent);
                                            }
                                        })
                                .setNegativeButton("No",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                        return true;
                    case R.id.nav_track:
                        Intent intent1 = new Intent(HomeActivity.this, CircleFriendActivity.class);
                        // The circle code is sent as text, so an unset code arrives as "null".
                        intent1.putExtra("code", "" + currentcode);
                        startActivity(intent1);
                        break;
                    default:
                        navItemIndex = 0;
                }
                // Whatever this toggle does, the setChecked(true) call after it leaves the item
                // checked.
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                } else {
                    menuItem.setChecked(true);
                }
                menuItem.setChecked(true);
                loadHomeFragment();
                return true;
            }
        });
        // Drawer toggle tied to the toolbar. syncState below draws its icon to match the current
        // drawer state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawer_layout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    /**
     * Dispatches on nextval; values other than 1 to 5 do nothing. For 1, the static home_activity
     * is finished and a new HomeActivity is started, which reloads the screen from scratch.
     */
    public void NextScreen() {
        if (nextval == 1) {
            if (home_activity != null) {
                home_activity.finish();
            }
            startActivity(new Intent(HomeActivity.this, HomeActivity.class));
        } else if (nextval == 2) {
            startActivity(new Intent(HomeActivity.this, AllPlacesActivity.class));
        } else if (nextval == 3) {
            Intent intent = new Intent(HomeActivity.this, MyCircleActivity.class);
            intent.putExtra("code", currentcode);
            startActivity(intent);
        } else if (nextval == 4) {
            startActivity(new Intent(HomeActivity.this, CheckInActivity.class));
        } else if (nextval == 5) {
            Intent intent = new Intent(HomeActivity.this, InviteActivity.class);
            intent.putExtra("code", "" + currentcode);
            intent.putExtra("name", "" + currentname);
            startActivity(intent);
        }
    }

    /**
     * Redraws every marker from circle. It clears the map and marker table, shows the device
     * position when circle is empty, then adds one round 80x80 marker per member and refits the
     * camera after each one. Members without an image get the default icon at once; members with
     * one get their photo after a background download, so those markers appear later.
     */
    private void InitializeMap() {
        googleMap.clear();
        setUpMarkersHashMap();
        markersHashMap.clear();
        Log.d("circlesize234", "" + circle.size());
        if (circle.size() == 0) {
            Log.d("latitudecur", "" + latitude);
            Log.d("latitudecur", "" + longitude);
            customMarkerOne = new CustomMarker("markerOne", latitude, longitude);
            // getcirclebitmap writes its result to output, which the next line scales to 80 by 80
            // pixels.
            getcirclebitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user));
            markerOptions = new MarkerOptions().position(new LatLng(customMarkerOne.getCustomMarkerLatitude(), customMarkerOne.getCustomMarkerLongitude())).icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(output,80,80, false))).title("title");
            newMark = googleMap.addMarker(markerOptions);
            newMark.showInfoWindow();
            addMarkerToHashMap(customMarkerOne, newMark);
            zoomToMarkers(btn_checkin);
        }
        for (int k = 0; k < circle.size(); k++) {
            Log.d("circlelatlng", "" + circle.get(k).getImage());
            // Coordinates are stored as strings and parsed here. A non-numeric value throws, which
            // ends the loop; getcircle catches and logs the exception.
            customMarkerOne = new CustomMarker("markerOne", Double.parseDouble(circle.get(k).getLatitude()), Double.parseDouble(circle.get(k).getLongitude()));
            // An empty image string selects the bundled user icon.
            if (circle.get(k).getImage().equals("")) {
                Log.d("circlelatlng1", "yes");
                Log.d("circlelatlng2", "" + circle.get(k).getImage());
                getcirclebitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user));
                markerOptions = new MarkerOptions().position(new LatLng(customMarkerOne.getCustomMarkerLatitude(), customMarkerOne.getCustomMarkerLongitude())).icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(output,80,80, false))).title(circle.get(k).getUser_name());
                newMark = googleMap.addMarker(markerOptions);
                newMark.showInfoWindow();
                addMarkerToHashMap(customMarkerOne, newMark);
                zoomToMarkers(btn_checkin);
            } else {
                Log.d("valval", "" + val);
                // val and customMarkerOne are fields reused by every iteration, so the values the
                // download thread needs are copied into final locals below.
                val = k;
                Log.d("valval", user_id+":::"+circle.get(val).getUser_id());
                String sat = "";
                // For the signed-in user, the image name stored in preferences under 'image_name'
                // takes priority over the server copy.
                if (user_id.equals(circle.get(val).getUser_id())) {
                    if (prefs.getString("image_name", null) != null) {
                        sat = prefs.getString("image_name", null);
                    } else {
                        sat = circle.get(val).getImage();
                    }
                } else {
                    sat = circle.get(val).getImage();
                }
                // The image is fetched off the main thread; the marker is added on it once it is there
                final String image = sat, title = circle.get(val).getUser_name();
                final CustomMarker marker = customMarkerOne;
                // The download runs off the main thread. Marker changes return to the main thread
                // through runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        Log.d("imageurl", "http://friendslocator-api.example/" + image.replace(" ", "%20"));
                        final Bitmap icon = getBitmapFromURL("http://friendslocator-api.example/" + image.replace(" ", "%20"));
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A failed download gives a null icon. getcirclebitmap then
                                // throws, this catch logs the exception, and that member gets no
                                // marker.
                                try {
                                    // Use the downloaded image as the round marker icon
                                    getcirclebitmap(icon);
                                    markerOptions = new MarkerOptions().position(new LatLng(marker.getCustomMarkerLatitude(), marker.getCustomMarkerLongitude())).icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(output,80,80, false))).title(title);
                                    newMark = googleMap.addMarker(markerOptions);
                                    newMark.showInfoWindow();
                                    addMarkerToHashMap(marker, newMark);
                                    zoomToMarkers(btn_checkin);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * Blocking download and decode of one image, so it must run off the main thread. Returns null
     * on an I/O error; BitmapFactory also returns null when the bytes cannot be decoded.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored for InitializeMap and the zoom helpers. The field stays null until this callback
        // runs.
        this.googleMap = googleMap;
    }

    /**
     * Crops bitmap to the ellipse inscribed in its bounds. An opaque oval is drawn on a
     * transparent canvas, then SRC_IN keeps source pixels only where the oval is; a 200x200 photo
     * becomes a 200x200 circle with transparent corners. The result goes to output, the input is
     * recycled and must not be used afterwards, and a null input throws.
     */
    private Bitmap getcirclebitmap(Bitmap bitmap) {
        output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent so the corners stay empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The oval's colour does not matter, only its coverage, because SRC_IN uses the
        // destination's alpha alone.
        canvas.drawOval(rectF, paint);
        // SRC_IN keeps the photo only where the oval was painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        bitmap.recycle();
        Log.d("output", "" + output);
        return output;
    }

    /**
     * Fits the camera to all markers. It is called after each marker is added, so the view widens
     * as markers arrive.
     */
    public void zoomToMarkers(View v) {
        zoomAnimateLevelToFitMarkers(70);
    }

    /**
     * Lazy creation, so addMarkerToHashMap also works before InitializeMap has run.
     */
    public void setUpMarkersHashMap() {
        if (markersHashMap == null) {
            markersHashMap = new HashMap<CustomMarker, Marker>();
        }
    }

    public void addMarkerToHashMap(CustomMarker customMarker, Marker marker) {
        setUpMarkersHashMap();
        markersHashMap.put(customMarker, marker);
    }

    /**
     * Puts the coordinates of every CustomMarker key into a bounds builder and moves the camera to
     * show them. newLatLngBounds(bounds, 100, 100, 4) targets a 100 by 100 pixel box with 4 pixels
     * of padding. The table must hold at least one marker, because building empty bounds throws.
     */
    public void zoomAnimateLevelToFitMarkers(int padding) {
        iter = markersHashMap.entrySet().iterator();
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        CustomMarker customMarker;
        Map.Entry<CustomMarker, Marker> pairs;
        while (iter.hasNext()) {
            pairs = iter.next();
            customMarker = pairs.getKey();
            LatLng ll = new LatLng(customMarker.getCustomMarkerLatitude(), customMarker.getCustomMarkerLongitude());
            b.include(ll);
        }
        LatLngBounds bounds = b.build();
        Log.d("bounds", "" + bounds);
        cu = CameraUpdateFactory.newLatLngBounds(bounds, 100, 100, 4);
        // animateCamera starts an animation, and moveCamera then jumps to the same target at once.
        googleMap.animateCamera(cu);
        googleMap.moveCamera(cu);
    }

    private void selectNavMenu() {        //Selecting appropriate nav menu item
        // navItemIndex must be a valid index into the drawer menu, or getItem throws.
        navigationView.getMenu().getItem(navItemIndex).setChecked(true);
    }

    private void setToolbarTitle() {  //Setting toolbar title
        // An empty title keeps the toolbar free of text.
        getSupportActionBar().setTitle("");
    }

    /**
     * No fragment is added here. It closes the drawer and refreshes the options menu, returning
     * early when a fragment tagged CURRENT_TAG already exists.
     */
    private void loadHomeFragment() {    // load home fragment
        selectNavMenu();      //Selecting appropriate nav menu item
        setToolbarTitle();    //Setting toolbar title
        // if user select the current navigation menu again, don't do anything just close the navigation drawer
        if (getSupportFragmentManager().findFragmentByTag(CURRENT_TAG) != null) {
            drawer_layout.closeDrawers();
            return;
        }
        drawer_layout.closeDrawers();
        //Refresh toolbar menu
        invalidateOptionsMenu();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1 is init's request. Only the first result, coarse location, is checked, and either
        // outcome is only logged.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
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

    /**
     * Fetches the whole users tree from the Firebase REST endpoint with Volley. If the tree is
     * empty or has no key equal to user_name, a password child is written under user_name and
     * LoginFBChat runs once the write completes; an existing user goes straight to LoginFBChat.
     * Each call builds a new request queue.
     */
    public void RegisterFBChat() {
        StringRequest request = new StringRequest(Request.Method.GET, "https://your-firebase-project.firebaseio.com/users.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Firebase reference = new Firebase("https://your-firebase-project.firebaseio.com/users");
                        Firebase.CompletionListener login = new Firebase.CompletionListener() {
                            @Override
                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                LoginFBChat();
                            }
                        };
                        // The Firebase REST API returns the literal text null for a path with no
                        // data.
                        if (s.equals("null")) {
                            reference.child(user_name).child("password").setValue("12345", login);
                        } else {
                            try {
                                JSONObject obj = new JSONObject(s);
                                if (!obj.has(user_name))
                                    reference.child(user_name).child("password").setValue("12345", login);
                                else
                                    LoginFBChat();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors are only printed, and the chat registration is skipped
                        // for this resume.
                        System.out.println("" + error);
                    }
                }
        );
        RequestQueue requestQueue = Volley.newRequestQueue(HomeActivity.this);
        requestQueue.add(request);
    }

    /**
     * Fetches the users tree again. When user_name exists with the expected password, it copies
     * the name and password into the static UserDetails fields. An empty tree shows a "User not
     * found" error toast instead.
     */
    public void LoginFBChat() {
        StringRequest request = new StringRequest(Request.Method.GET, "https://your-firebase-project.firebaseio.com/users.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if (s.equals("null")) {
                            QuaranorClass.ShowErrorToast(HomeActivity.this, "User not found!");
                        } else {
                            try {
                                JSONObject obj = new JSONObject(s);
                                if (obj.has(user_name) && obj.getJSONObject(user_name).getString("password").equals("12345")) {
                                    UserDetails.username = user_name;
                                    UserDetails.password = "12345";
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("" + error);
                    }
                }
        );
        RequestQueue requestQueue = Volley.newRequestQueue(HomeActivity.this);
        requestQueue.add(request);
    }

    /**
     * Schedules a daily RTC_WAKEUP broadcast to MorningReceiver at 09:00 local time. If 09:00 has
     * already passed today, the first alarm moves to tomorrow; at 10:30 it first fires at 09:00
     * the next day. The same intent and request code replace the earlier alarm on each onCreate
     * instead of adding another.
     */
    public void MorningTask() {
        // Set the alarm here.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 9);  // Notify at 9:00 min
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (Calendar.getInstance().after(calendar))
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        Intent myIntent = new Intent(this, MorningReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 10000, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Works like MorningTask but fires at 18:00 for EveningReceiver. The receiver classes differ,
     * so the two PendingIntents stay separate even though both use request code 10000.
     */
    public void EveningTask() {
        // Set the alarm here.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 18);  // Notify at 6pm
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (Calendar.getInstance().after(calendar))
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        Intent myIntent = new Intent(this, EveningReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 10000, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * The permission check runs only when QuaranorHelper.is_ad_closed is set and the device is on
     * API 23 or later; the ad-consent check follows. Then ButtonMethod and the receivers run
     * inside one try, so an exception from ButtonMethod skips the registrations and is only
     * logged.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (QuaranorHelper.is_ad_closed) {
            Log.e("onResume:", "Ask for permissions!");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) CheckPermission();
        } else {
            Log.e("onResume:", "Don't ask for permissions!");
        }
        AdMobConsent();
        try {
            ButtonMethod();
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));
            NotificationUtils.clearNotifications(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void AdMobConsent() {
        // Starts the consent flow only when ads are enabled, the device is online, the user is
        // flagged as in the EEA and no consent has been recorded yet.
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
            if (QuaranorClass.isOnline(HomeActivity.this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER") && !FastSave.getInstance().getBoolean("ADS_CONSENT_SET")) {
                    QuaranorClass.DoConsentProcess(this, home_activity);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise the exit dialog asks before leaving.
        if (drawer_layout != null) {
            if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
                drawer_layout.closeDrawers();
            } else ExitDialog();
        } else ExitDialog();
    }

    /**
     * Builds a custom exit dialog in the Roboto font from QuaranorHelper and starts loading a
     * native ad into it before showing it. Exit finishes the activity and then dismisses the
     * dialog; Cancel only dismisses.
     */
    public void ExitDialog() {
        final Dialog exit_dialog = new Dialog(HomeActivity.this, R.style.TransparentBackground);
        exit_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exit_dialog.setContentView(R.layout.dialog_exit);
        Button btn_ok = (Button) exit_dialog.findViewById(R.id.dialog_conform_btn_yes);
        Button btn_cancel = (Button) exit_dialog.findViewById(R.id.dialog_conform_btn_no);
        TextView txt_head = (TextView) exit_dialog.findViewById(R.id.dialog_conform_txt_header);
        TextView txt_message = (TextView) exit_dialog.findViewById(R.id.dialog_conform_txt_message);
        Typeface tf = Typeface.createFromAsset(getAssets(), QuaranorHelper.roboto_font_path);
        rel_dialog_native_ad = (RelativeLayout) exit_dialog.findViewById(R.id.rel_native_adlayout);
        rel_dialog_native_ad.setVisibility(View.VISIBLE);
        DisplayExitUnifiedNativeAd(exit_dialog);
        btn_ok.setTypeface(tf);
        btn_cancel.setTypeface(tf);
        txt_head.setTypeface(tf);
        txt_message.setTypeface(tf);
        txt_head.setText("Exit");
        txt_message.setText("Are you sure you want to exit from application?");
        btn_ok.setText("Exit");
        btn_cancel.setText("Cancel");
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.this.finish();
                exit_dialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit_dialog.dismiss();
            }
        });
        exit_dialog.show();
    }

    /**
     * Loads one unified native ad. When it arrives, it is inflated from ad_unified, filled in, and
     * replaces anything already in the dialog's native_ad_layout frame. A load failure is only
     * logged and leaves the frame empty.
     */
    private void DisplayExitUnifiedNativeAd(final Dialog exit_dialog) {
        AdLoader.Builder builder = new AdLoader.Builder(this, QuaranorHelper.ad_mob_native_ad_id);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // Show the ad.
                FrameLayout frameLayout = (FrameLayout) exit_dialog.findViewById(R.id.native_ad_layout);
                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
                PopulateExitUnifiedNativeAdView(unifiedNativeAd, adView);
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
            public void onAdFailedToLoad(int errorCode) {
                Log.e("Unified Native:", "Failed to load native ad!");
            }
        }).build();
        // npa set to "1" is the AdMob network extra for non-personalized ads. It is added only
        // when SHOW_NON_PERSONALIZE_ADS is set.
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        adLoader.loadAd(FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS") ? new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build() : new AdRequest.Builder().build());
    }

    /**
     * Registers each asset view with the ad view, fills the text assets, and hides views whose
     * asset is missing. Price and store are hidden again at the end regardless of their earlier
     * state. setNativeAd comes last so the ad binds after every view is registered.
     */
    private void PopulateExitUnifiedNativeAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        // Get the video controller for the ad. One will always be provided, even if the ad doesn't
        // have a video asset.
        VideoController vc = unifiedNativeAd.getVideoController();
        // VideoController will call methods on this object when events occur in the video
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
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
        // The UnifiedNativeAdView is responsible for recording impressions and touch events
        // that take place within the ad.
        adView.setIconView(adAppIcon);
        adView.setHeadlineView(adHeadline);
        adView.setBodyView(adBody);
        adView.setStarRatingView(adStars);
        adView.setPriceView(adPrice);
        adView.setStoreView(adStore);
        adView.setAdvertiserView(adAdvertiser);
        adView.setCallToActionView(adCallToAction);
        MediaView mediaView = (MediaView) adView.findViewById(R.id.ad_media);
        ImageView mainImageView = (ImageView) adView.findViewById(R.id.ad_image);
        // Apps can check the VideoController's hasVideoContent property to determine if the
        // ad has a video asset.
        if (vc.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
            Log.e("Native Ad:", "Video status: Ad contains a %.2f:1 video asset.");
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);
            List<NativeAd.Image> images = unifiedNativeAd.getImages();
            if (images.isEmpty()) {
                mainImageView.setVisibility(View.GONE);
            } else {
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            }
            Log.e("Native Ad:", "Video status: Ad does not contain a video asset.");
        }
        ((TextView) adHeadline).setText(unifiedNativeAd.getHeadline());
        ((TextView) adBody).setText(unifiedNativeAd.getBody());
        ((Button) adCallToAction).setText(unifiedNativeAd.getCallToAction());
        // If the icon isn't available, just hide the ImageView.
        if (unifiedNativeAd.getIcon() == null) {
            // A missing icon hides its view with GONE, while the other missing assets below use
            // INVISIBLE and keep their space.
            adAppIcon.setVisibility(View.GONE);
        } else {
            ((ImageView) adAppIcon).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
            adAppIcon.setVisibility(View.VISIBLE);
        }
        // If the price isn't available, hide the TextView.
        if (unifiedNativeAd.getPrice() == null) {
            adPrice.setVisibility(View.INVISIBLE);
        } else {
            adPrice.setVisibility(View.VISIBLE);
            ((TextView) adPrice).setText(unifiedNativeAd.getPrice());
        }
        // If the store isn't available, hide the TextView.
        if (unifiedNativeAd.getStore() == null) {
            adStore.setVisibility(View.INVISIBLE);
        } else {
            adStore.setVisibility(View.VISIBLE);
            ((TextView) adStore).setText(unifiedNativeAd.getStore());
        }
        // If the star rating isn't available, hide the RatingBar.
        if (unifiedNativeAd.getStarRating() == null) {
            adStars.setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adStars).setRating(unifiedNativeAd.getStarRating().floatValue());
            adStars.setVisibility(View.VISIBLE);
        }
        // If the advertiser isn't available, hide the TextView.
        if (unifiedNativeAd.getAdvertiser() == null) {
            adAdvertiser.setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adAdvertiser).setText(unifiedNativeAd.getAdvertiser());
            adAdvertiser.setVisibility(View.VISIBLE);
        }
        // These two lines override the visibility set above, so price and store never show.
        adStore.setVisibility(View.GONE);
        adPrice.setVisibility(View.GONE);
        // Assign native ad object to the native view.
        adView.setNativeAd(unifiedNativeAd);
    }

    /**
     * Requests storage, camera, location and account permissions through TedPermission. Both
     * outcomes clear QuaranorHelper.is_ad_closed, so onResume does not ask again until something
     * sets the flag.
     */
    private void CheckPermission() {
        TedPermission.with(this).setPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS).setPermissionListener(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Log.e("Permission:", "Permission Granted!");
                QuaranorHelper.is_ad_closed = false;
            }

            @Override
            public void onPermissionDenied(ArrayList<String> arrayList) {
                Log.e("Permission:", "Permission Denied!");
                QuaranorHelper.is_ad_closed = false;
            }
        }).check();
    }

    /**
     * Loads the members of the circle in currentcode from the server and rebuilds the map and list
     * from them. doInBackground parses into a private list. The shared circle list is replaced
     * only in onPostExecute on the main thread, where the map and adapter read it.
     */
    private class getcircle extends AsyncTask<String, Integer, Integer> {
        ArrayList<GetSetCircle> members = new ArrayList<>();

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            Log.d("user_code12", "" + currentcode);
            // With no circle selected, currentcode is null and is sent as the circle_code value.
            params.add(new BasicNameValuePair("circle_code", currentcode));
            JSONObject json = jsonParser.makeHttpRequest("http://friendslocator-api.example/displaycodedata.php", "POST", params);
            Log.d("JsonObject12", "" + json);
            try {
                // A null response, a missing array or a missing field ends parsing. Members parsed
                // before that point are still shown.
                JSONArray user = json.getJSONArray("circledata");
                for (int i = 0; i < user.length(); i++) {
                    JSONObject newuser = user.getJSONObject(i);
                    GetSetCircle set = new GetSetCircle();
                    set.setId(newuser.getString("id"));
                    set.setAddress(newuser.getString("address"));
                    set.setCode(newuser.getString("circle_code"));
                    set.setUser_id(newuser.getString("user_id"));
                    set.setUser_name(newuser.getString("user_name"));
                    set.setLatitude(newuser.getString("latitude"));
                    set.setLongitude(newuser.getString("longitude"));
                    set.setImage(newuser.getString("image"));
                    set.setTime(newuser.getString("time"));

                    Log.d("codenew", "" + newuser.getString("user_name"));
                    members.add(set);
                }
            } catch (Exception e) {
            }
            return null;
        }

        protected void onPostExecute(Integer result) {
            // clear followed by addAll keeps the same static list object, so any holder of the
            // circle reference sees the new members.
            circle.clear();
            circle.addAll(members);
            try {
                // Map errors, such as a map that is not ready yet or a bad coordinate, are logged
                // so the list below is still rebuilt.
                InitializeMap();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The sheet behavior, list and listener are looked up and attached again on every
            // refresh.
            bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
            listdata = (ListView) findViewById(R.id.list_data);
            img_data = (ImageView) findViewById(R.id.img_data);
            // A new adapter on each refresh. It reads circle directly, so its rows match the
            // members just loaded.
            adapter1 = new CustomAdapter(HomeActivity.this);
            listdata.setAdapter(adapter1);



            listdata.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(HomeActivity.this, DayWiseDataActivity.class);
                    // Position i in the list equals index i in circle, because the adapter draws
                    // circle in order.
                    intent.putExtra("id", "" + circle.get(i).getId());
                    intent.putExtra("address", "" + circle.get(i).getAddress());
                    intent.putExtra("lat", "" + circle.get(i).getLatitude());
                    intent.putExtra("lng", "" + circle.get(i).getLongitude());
                    intent.putExtra("time", "" + time);
                    intent.putExtra("timedata", "" + circle.get(i).getTime());
                    intent.putExtra("username", "" + circle.get(i).getUser_name());
                    startActivity(intent);
                }
            });

            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // An expanded sheet dims the layout with black at alpha 0x90; any other state
                    // clears the background.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        rel_behave.setBackgroundColor(Color.parseColor("#90000000"));
                    } else {
                        rel_behave.setBackgroundColor(Color.TRANSPARENT);
                    }
                    // The states below are only logged.
                    switch (newState) {
                        case BottomSheetBehavior.STATE_DRAGGING:
                            Log.e("Bottom Sheet Behaviour", "STATE_DRAGGING");
                            break;
                        case BottomSheetBehavior.STATE_SETTLING:
                            Log.e("Bottom Sheet Behaviour", "STATE_SETTLING");
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            Log.e("Bottom Sheet Behaviour", "STATE_EXPANDED");
                            break;
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            Log.e("Bottom Sheet Behaviour", "STATE_COLLAPSED");
                            break;
                        case BottomSheetBehavior.STATE_HIDDEN:
                            Log.e("Bottom Sheet Behaviour", "STATE_HIDDEN");
                            break;
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            });

        }
    }


    /**
     * On each timer tick, posts the user's id and the tick time in milliseconds to the server.
     * onPostExecute does nothing with the result.
     */
    private class getupdatetime extends AsyncTask<String, Integer, Integer> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            Log.d("user_id", "" + currentcode);
            params.add(new BasicNameValuePair("user_id", user_id));
            // currentTime is set by the timer task just before this task starts.
            params.add(new BasicNameValuePair("time", String.valueOf(currentTime.getTime())));
            jsonParser.makeHttpRequest("http://friendslocator-api.example/updatecircle.php", "POST", params);
            return null;
        }

        protected void onPostExecute(Integer result) {
        }
    }

    /**
     * Copies the local database rows whose code equals currentcode into FileList1. The database is
     * created if needed and then opened; failures there are logged and the query is still tried.
     * String.valueOf turns a null code into the text "null", so with no circle the query looks for
     * that code.
     */
    private class GetCircleList extends AsyncTask<String, Integer, Integer> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer doInBackground(String... args) {
            // FileList1 is cleared first, so each run holds only the current query's rows.
            FileList1.clear();
            DBAdapter myDbHelper = new DBAdapter(HomeActivity.this);
            try {
                myDbHelper.createDataBase();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                myDbHelper.openDataBase();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            db = myDbHelper.getReadableDatabase();
            try {
                // circle code is bound as a parameter
                cur = db.rawQuery("select * from circledata where code=?;", new String[]{String.valueOf(currentcode)});
                // Rows are read only when the cursor has any, and each row becomes one
                // GetSetCircle.
                if (cur.getCount() != 0) {
                    if (cur.moveToFirst()) {
                        do {
                            GetSetCircle set = new GetSetCircle();
                            name = cur.getString(cur.getColumnIndex("name"));
                            Log.d("username", "" + name);
                            id = cur.getString(cur.getColumnIndex("id"));
                            code = cur.getString(cur.getColumnIndex("code"));
                            latitudenew = cur.getString(cur.getColumnIndex("latitude"));
                            longitudenew = cur.getString(cur.getColumnIndex("longitude"));
                            Log.d("code", name + "::" + code);
                            set.setName(name);
                            set.setId(id);
                            set.setCode(code);
                            set.setAddress(cur.getString(cur.getColumnIndex("address")));
                            set.setLatitude(latitudenew);
                            set.setLongitude(longitudenew);
                            FileList1.add(set);
                        } while (cur.moveToNext());
                    }
                }
                // Cursor, database and helper are closed after the rows are copied.
                cur.close();
                db.close();
                myDbHelper.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Integer result) {
        }
    }

    /**
     * List adapter over the static circle list. Each row shows one member's name, initial, address
     * and how long ago the member was last tracked.
     */
    public class CustomAdapter extends BaseAdapter {
        String[] result;
        Context context;
        private LayoutInflater inflater = null;

        /**
         * Keeps the activity context to get the layout inflater used for every row.
         */
        public CustomAdapter(Activity mainActivity) {
            context = mainActivity;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Row count follows circle, so a new adapter is needed whenever getcircle replaces the
            // members.
            return circle.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; callers index circle directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, and the Holder only groups this row's views.
            final Holder holder = new Holder();
            View rowView;
            rowView = inflater.inflate(R.layout.circlrlist, null);
            holder.txt_name = (TextView) rowView.findViewById(R.id.txt_name);
            holder.txt_first = (TextView) rowView.findViewById(R.id.txt_first);
            holder.txt_address = (TextView) rowView.findViewById(R.id.txt_address);
            holder.txt_time = (TextView) rowView.findViewById(R.id.txt_time);
            holder.txt_name.setText(circle.get(position).getUser_name());
            holder.txt_address.setText(circle.get(position).getAddress());
            Log.d("firstletter", "" + circle.get(position).getUser_name().charAt(0));
            // The initial is the name's first character, so user names must be non-empty.
            holder.txt_first.setText("" + circle.get(position).getUser_name().charAt(0));
            try {

                // The member's time is epoch milliseconds, compared with currentTime1, the moment
                // init ran. Each unit is integer-divided from the one before: 3,700,000 ms gives
                // 3700 s, 61 min, 1 h and 0 days.
                long difference = currentTime1.getTime() - Long.parseLong(circle.get(position).getTime());
                seconds = difference / 1000;
                minutes = seconds / 60;
                hours = minutes / 60;
                days = hours / 24;
                Log.d("minutes", "" + hours + ":" + minutes + ":" + days);
                // Under one minute shows "just now". Otherwise days take priority, then more than
                // 60 minutes shows hours, else minutes. For example, 61 minutes prints "Last track
                // 1 hour ago", 90,000,000 ms (25 h) prints "Last track 1 days ago", and exactly 60
                // minutes still prints "60 min ago".
                if (String.valueOf(minutes).equals("0")) {
                    holder.txt_time.setText("Last track just now");
                } else {
                    if (days > 0) {
                        holder.txt_time.setText("Last track " + days + " days ago");
                    } else {
                        if (minutes > 60) {
                            holder.txt_time.setText("Last track " + hours + " hour ago");
                        } else {
                            holder.txt_time.setText("Last track " + minutes + " min ago");
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // A time that is not a number, such as an empty string, shows "Not Available".
                holder.txt_time.setText("Not Available");
            }
            return rowView;
        }

        public class Holder {
            TextView txt_name, txt_first, txt_address, txt_time;
            ImageView img;
        }
    }

    /**
     * Downloads every member's image in order into bitmapArray, stopping at the first failure. It
     * then adds one round marker per downloaded image, titled with the member at the same index.
     * Each marker uses the coordinates held in customMarkerOne when onPostExecute runs.
     */
    class getimage extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            // Cleared first, so index i lines up with circle index i for the bitmaps that do
            // download.
            bitmapArray.clear();
            try {
                Log.d("valdel", "" + val);
                for (int i = 0; i < circle.size(); i++) {
                    URL url = new URL("http://friendslocator-api.example/" + circle.get(i).getImage().replace(" ", "%20"));
                    Log.d("imageurl", "http://friendslocator-api.example/" + circle.get(i).getImage().replace(" ", "%20"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    bmImg = BitmapFactory.decodeStream(input);
                    Log.d("imageurl12", "" + bmImg);
                    bitmapArray.add(bmImg);
                }
            } catch (MalformedURLException e) {
                Log.d("exception1", "" + e);
            } catch (IOException e) {
                Log.d("exception2", "" + e);
            } catch (IndexOutOfBoundsException e) {
                Log.d("exception3", "" + e + val);
            } catch (Exception e) {
                Log.d("exception4", "" + e + val);
            }
            return null;
        }

        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            Log.d("imageurl345", "" + bitmapArray.size());
            for (int i = 0; i < bitmapArray.size(); i++) {
                getcirclebitmap(bitmapArray.get(i));
                Log.d("imageurl345", "" + String.valueOf(bitmapArray.get(i)));
                markerOptions = new MarkerOptions().position(new LatLng(customMarkerOne.getCustomMarkerLatitude(), customMarkerOne.getCustomMarkerLongitude())).icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(output,80,80, false))).title(circle.get(i).getUser_name());
                newMark = googleMap.addMarker(markerOptions);
                newMark.showInfoWindow();
                addMarkerToHashMap(customMarkerOne, newMark);
                zoomToMarkers(btn_checkin);
            }
        }
    }

    /**
     * Creates the day record on the server with only the start time filled, and keeps the returned
     * id. onPostExecute saves dayid and time in the 'gps' preferences, which stops ButtonMethod
     * from calling this again.
     */
    private class GetData extends AsyncTask<String, Integer, Integer> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("listid", ""));
            params.add(new BasicNameValuePair("address", ""));
            params.add(new BasicNameValuePair("lat", ""));
            params.add(new BasicNameValuePair("lng", ""));
            params.add(new BasicNameValuePair("starttime", time));
            params.add(new BasicNameValuePair("endtime", ""));
            params.add(new BasicNameValuePair("date", ""));
            JSONObject json = jsonParser.makeHttpRequest("http://friendslocator-api.example/addwholeday.php", "POST", params);
            Log.d("JsonObjectupdate", "" + json);
            try {
                // If the reply has no "id", dayid keeps its old value, which is null on the first
                // run. Saving null removes the key, so the request repeats on the next resume.
                dayid = json.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Integer result) {
            SharedPreferences prefs = getSharedPreferences("gps", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("dayid", dayid);
            editor.putString("time", time);
            editor.commit();
        }
    }

    /**
     * Posts a check-in for the current circle with the user's position, address and Firebase
     * token. It reads the stored record back from the reply, saves it in the 'gps' preferences,
     * and opens the check-in screen through NextScreen with nextval 4.
     */
    private class GetCheckIn extends AsyncTask<String, Integer, Integer> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            Log.d("user_idcheckin", "" + user_id);
            params.add(new BasicNameValuePair("circle_code", currentcode));
            params.add(new BasicNameValuePair("circle_name", currentname));
            params.add(new BasicNameValuePair("address", address));
            params.add(new BasicNameValuePair("lat", String.valueOf(latitude)));
            params.add(new BasicNameValuePair("lng", String.valueOf(longitude)));
            params.add(new BasicNameValuePair("user_id", user_id));
            params.add(new BasicNameValuePair("user_name", user_name));
            params.add(new BasicNameValuePair("regId", regId));
            JSONObject json = jsonParser.makeHttpRequest("https://friendslocator-api.example/addcheckin.php", "POST", params);
            try {
                // A reply without any of these keys throws here. The fields after that point keep
                // their values from the previous check-in, or null.
                Log.d("circle_name", "" + json.getString("regId"));
                checkinid = json.getString("id");
                checkinname = json.getString("circle_name");
                checkincode = json.getString("circle_code");
                checkinadd = json.getString("address");
                checkinlat = json.getString("lat");
                checkinlng = json.getString("lng");
                check_inuid = json.getString("user_id");
                check_inuname = json.getString("user_name");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Integer result) {
            SharedPreferences prefs = getSharedPreferences("gps", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // 'address' is what the check-in button compares against, so a later tap at the same
            // address opens the screen without posting. 'code' replaces any value randomString
            // stored. A null value passed to putString removes that key.
            editor.putString("address", checkinadd);
            editor.putString("idd", checkinid);
            editor.putString("namee", checkinname);
            editor.putString("code", checkincode);
            editor.putString("lat", checkinlat);
            editor.putString("lng", checkinlng);
            editor.commit();
            nextval = 4;
            NextScreen();
        }
    }

    /**
     * Fetches the user's circles from the server into the parallel id, name and code vectors.
     * Then, on the main thread, it selects the first circle, fills the spinner, and sets the
     * drawer header and share button.
     */
    private class GetList extends AsyncTask<String, Integer, Integer> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer doInBackground(String... args) {
            // The vectors are cleared first so repeated resumes do not append duplicate circles.
            vctcode.clear();
            vctid.clear();
            vctname.clear();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            Log.d("user_idlist", "" + user_id + "::" + user_name);
            params.add(new BasicNameValuePair("user_id", user_id));
            JSONObject json = jsonParser.makeHttpRequest("http://friendslocator-api.example/display_all.php", "POST", params);
            Log.d("user_idlist", "" + json);
            try {
                JSONArray user = json.getJSONArray("circle");
                for (int i = 0; i < user.length(); i++) {
                    JSONObject newuser = user.getJSONObject(i);
                    vctid.add(newuser.getString("id"));
                    vctname.add(newuser.getString("circle_name"));
                    vctcode.add(newuser.getString("circle_code"));
                    Log.d("vctnameint", "" + newuser.getString("circle_name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Integer result) {
            Log.d("spindata", "yes" + vctid.size());
            // With no circles, currentcode and currentname keep their values, null on first start,
            // and the spinner gets no adapter.
            if (vctid.size() == 0 && vctname.size() == 0) {
            } else {
                // The first circle becomes current immediately, before the spinner reports any
                // selection.
                currentcode = vctcode.get(0);
                currentname = vctname.get(0);
                Log.d("spindata", "yes");
                List<String> stringList = new ArrayList<String>(vctname);
                ArrayAdapter dataadapter = new ArrayAdapter(HomeActivity.this, android.R.layout.simple_list_item_1, vctname);
                spin.setAdapter(dataadapter);
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // This also fires for the initial selection after setAdapter, so position 0
                    // triggers a member reload and a service start too.
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Log.d("codespinneritem", "" + vctname.get(position) + "::" + vctcode.get(position));
                        currentcode = vctcode.get(position);
                        currentname = vctname.get(position);
                        ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                        ((TextView) parent.getChildAt(0)).setGravity(Gravity.CENTER);
                        // Reloads the members of the chosen circle, which redraws the map and the
                        // list.
                        new getcircle().execute();
                        txt_code.setText(Html.fromHtml("Cr.code: " + "" + "<b>" + currentcode + "</b>"));
                        txt_crname.setText(Html.fromHtml("Cr.Name: " + "" + "<b>" + currentname + "</b>"));
                        // FeatureService receives the chosen circle code and user name as extras
                        // each time a circle is selected.
                        Intent intent = new Intent(HomeActivity.this, FeatureService.class);
                        intent.putExtra("code", "" + currentcode);
                        intent.putExtra("uname", "" + user_name);
                        startService(intent);
                        // Rebinds sharing to the longer message that names the selected circle.
                        btn_share_code.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String desc = "To join my circle " + currentname + " use circle code " + currentcode + ". Open this app click on join circle and enter this circle code. Download this app from: https://play.google.com/store/apps/details?id=" + getPackageName();
                                Intent sharingIntent = new Intent();
                                sharingIntent.setAction(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite to " + getString(R.string.app_name));
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(desc));
                                startActivity(Intent.createChooser(sharingIntent, "Invite via"));
                            }
                        });
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // Runs whether or not any circles were found.
            txt_code.setText(Html.fromHtml("Cr.code: " + "" + "<b>" + currentcode + "</b>"));
            txt_crname.setText(Html.fromHtml("Cr.Name: " + "" + "<b>" + currentname + "</b>"));
            Log.d("codelatlng", currentcode + "::" + latitude + "::" + longitude);
            // This shorter invite text is bound now. A later spinner selection replaces it with
            // the longer message.
            btn_share_code.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String desc = "just enter this invite code <b>" + currentcode + "</b> to join my circle ";
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite to " + getString(R.string.app_name));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(desc));
                    startActivity(Intent.createChooser(sharingIntent, "Invite via"));
                }
            });
        }
    }

}
