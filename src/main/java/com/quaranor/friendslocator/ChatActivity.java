/*
 * Runs a one-to-one chat screen backed by a Firebase database, with a banner ad and the partner's
 * rounded avatar. The partner name, avatar path and user name arrive as intent extras, and a
 * background thread downloads the avatar and passes it to GetCircleBitmap on the UI thread. Each
 * sent message is written to two mirrored paths, one per direction. A child listener on this
 * user's path renders stored and new messages through addMessageBox. Messages older than a week
 * are hidden and their keys deleted from the database, while incoming messages sent after the
 * screen opened start NotifierService.
 */
package com.quaranor.friendslocator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ChatActivity extends Activity {
    ScrollView scrollView;
    LinearLayout layout;
    ImageView sendButton;
    EditText messageArea;

    /**
     * reference1 is messages/<me>_<partner> and reference2 is messages/<partner>_<me>; writing to
     * both lets each side listen only to its own path.
     */
    Firebase reference1, reference2;

    AdView ad_mob_banner_view;
    AdRequest banner_adRequest;
    RelativeLayout rel_ad_layout;
    public static Activity chat_activity;
    String uname, uimg, user_name;
    String id, timestamp;
    TextView txt_name;
    /**
     * Time of the last sent or received message, in epoch milliseconds.
     */
    long millis;
    /**
     * Captured when the instance is constructed, so it marks the moment this screen opened.
     */
    long opened = new Date().getTime();
    ChildEventListener listener;

    ImageView imguser;
    /**
     * bmImg is written by the download thread and read afterwards on the UI thread; output holds
     * the rounded copy.
     */
    Bitmap bmImg, output;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


        setContentView(R.layout.activity_chat);
        chat_activity = this;

        Intent intent = getIntent();
        uname = intent.getStringExtra("uname");
        uimg = intent.getStringExtra("uimg");
        user_name = intent.getStringExtra("user_name");


        txt_name = (TextView) findViewById(R.id.txt_name);
        imguser = (ImageView) findViewById(R.id.img_user);
        txt_name.setText(uname);
        // The download runs on a separate thread because Android does not allow network access on
        // the main thread; the image view is then updated back on the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Spaces in the stored image path are escaped as %20 so the URL can be opened;
                    // a null uimg throws here and leaves bmImg null.
                    URL aURL = new URL("http://server.example/api/" + uimg.replace(" ", "%20"));
                    Log.d("imageurl","http://server.example/api/" + uimg.replace(" ", "%20"));
                    HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    bmImg = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GetCircleBitmap(bmImg);
                        } catch (NullPointerException e) {
                            imguser.setImageResource(R.drawable.user);
                        }
                    }
                });
            }
        }.start();

        layout = (LinearLayout) findViewById(R.id.layout1);
        sendButton = (ImageView) findViewById(R.id.sendButton);
        messageArea = (EditText) findViewById(R.id.messageArea);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // The one-second delay lets the first message views be added and laid out before the view
        // scrolls to the bottom.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }

        }, 1000);

        // Must run before the Firebase references below are created.
        Firebase.setAndroidContext(this);
        reference1 = new Firebase("https://your-firebase-project.firebaseio.com/messages/" + UserDetails.username + "_" + UserDetails.chatWith);
        reference2 = new Firebase("https://your-firebase-project.firebaseio.com/messages/" + UserDetails.chatWith + "_" + UserDetails.username);


        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // An empty message is not sent, but the field is still cleared and the view
                // scrolled.
                String messageText = messageArea.getText().toString();

                if (!messageText.equals("")) {
                    millis = new java.util.Date().getTime();
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("message", messageText);
                    map.put("user", UserDetails.username);
                    // The timestamp is stored as a string of epoch milliseconds and read back with
                    // Long.parseLong.
                    map.put("timestamp", millis + "");


                    // push() stores each copy under a newly generated key, so the two paths hold
                    // the same message under different keys.
                    reference1.push().setValue(map);
                    reference2.push().setValue(map);
                }
                messageArea.setText("");
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }, 1000);
            }

        });

        // For a child listener, onChildAdded fires once for each message already stored and then
        // for each new one, so this callback both loads history and receives live messages.
        listener = reference1.addChildEventListener(new ChildEventListener() {
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Map map = dataSnapshot.getValue(Map.class);
                String message = map.get("message").toString();
                String userName = map.get("user").toString();
                timestamp = map.get("timestamp").toString();

                DateUtils.formatDateTime(ChatActivity.this, Long.parseLong(timestamp), DateUtils.FORMAT_SHOW_TIME);
                DateUtils.formatDateTime(ChatActivity.this, Long.parseLong(timestamp), DateUtils.FORMAT_SHOW_DATE);
                millis = new java.util.Date().getTime();


                // Messages expire seven days after they were sent
                final long deleteTime = Long.parseLong(timestamp) + DateUtils.WEEK_IN_MILLIS;

                // Example: a message sent at 1,000,000 ms expires at 1,000,000 + 604,800,000 =
                // 605,800,000 ms. Before that it is shown; from then on this branch deletes it.
                if (millis < deleteTime) {
                    Log.d("delete", "no"+user_name+"::"+uname);

                    // Type 1 is this user's own message, labelled "You"; type 2 is the partner's.
                    // Names and text are HTML-escaped because addMessageBox renders the string as
                    // HTML.
                    if (userName.equals(UserDetails.username)) {
                        addMessageBox("<font color='white'><b>" + "You" + "</b></font><br>" + TextUtils.htmlEncode(message), 1);
                    } else {
                        addMessageBox("<font color='white'><b>" + TextUtils.htmlEncode(String.valueOf(UserDetails.chatWith)) + "</b></font><br>" + TextUtils.htmlEncode(message), 2);

                        // Only a message sent since the screen opened is notified, not the stored ones
                        if (Long.parseLong(timestamp) > opened) {
                            Intent intent = new Intent(ChatActivity.this, NotifierService.class);
                            intent.putExtra("uname", "" + user_name);
                            intent.putExtra("chatname", "" + uname);
                            intent.putExtra("messageText", "" + message);
                            intent.putExtra("image", "" + uimg);
                            startService(intent);
                        }
                    }
                }

                else {
                    Log.d("delete", "yes" );


                    // This branch uses the newer Firebase Database API rather than the client used
                    // by the listener. It removes any child whose key equals the expired message's
                    // key under messages/<user_name> and messages/<user_name>_<uname>.
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                    Log.d("cutoffref",ref+"");

                    String cutoff = new Date().getTime() - TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS) + "::"+user_name;
                    Log.d("cutoff",cutoff);

                    Query qChild = ref.child("messages").child(user_name);
                    Log.d("cutoff1234",""+ ref.orderByChild("message"));
                    qChild.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                            Log.d("cutoff34",""+ snapshot);
                            for (com.google.firebase.database.DataSnapshot child: snapshot.getChildren()) {
                                Log.d("cutoff45",""+ child.getRef());
                                // Matching is by key only: a child is removed only when its key
                                // equals the key this listener received for the expired message.
                                if (child.getKey().equals(dataSnapshot.getKey())) child.getRef().removeValue();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) { throw databaseError.toException(); }
                    });


                    String cutoff1 = ""+user_name+"_"+uname;
                    Query qChild1 = ref.child("messages").child(cutoff1);
                    Log.d("cutoff1234",""+ ref.orderByChild("message"));
                    qChild1.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                            Log.d("cutoff34",""+ snapshot);
                            for (com.google.firebase.database.DataSnapshot child: snapshot.getChildren()) {
                                Log.d("cutoff45",""+ child.getRef());
                                if (child.getKey().equals(dataSnapshot.getKey())) child.getRef().removeValue();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) { throw databaseError.toException(); }
                    });

                }
            }

            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            public void onCancelled(com.firebase.client.FirebaseError firebaseError) {
            }
        });
    }

    /**
     * Appends one message bubble as a TextView parsed from HTML. Type 1 gets a wide left margin
     * and the rounded_corner1 background so it sits to the right; any other type gets a wide right
     * margin and rounded_corner2. It also sends IME_ACTION_DONE to the input field and scrolls to
     * the bottom after one second.
     */
    public void addMessageBox(String message, int type) {

        TextView textView = new TextView(this);
        textView.setText(Html.fromHtml(message));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        if (type == 1) {
            lp.setMargins(100, 0, 10, 10);
            textView.setLayoutParams(lp);
            textView.setBackgroundResource(R.drawable.rounded_corner1);
            textView.setPadding(20, 15, 15, 15);
            textView.setTextColor(Color.DKGRAY);
        } else {
            lp.setMargins(5, 0, 100, 10);
            textView.setLayoutParams(lp);
            textView.setBackgroundResource(R.drawable.rounded_corner2);

            textView.setPadding(20, 15, 15, 15);

            textView.setTextColor(Color.DKGRAY);
        }
        layout.addView(textView);
        messageArea.onEditorAction(EditorInfo.IME_ACTION_DONE);
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 1000);
    }

    /**
     * Draws an opaque oval the size of the bitmap, then draws the bitmap with SRC_IN, which keeps
     * source pixels only where the oval is, giving a round image with transparent corners. A
     * 200x100 input gives a 200x100 ellipse, not a circle. The input is recycled afterwards and
     * must not be used again; the result is set on imguser and returned.
     */
    private Bitmap GetCircleBitmap(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        bitmap.recycle();
        Log.d("output", "" + output);
        imguser.setImageBitmap(output);
        return output;
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener stops callbacks that would add views to, or start services from,
        // a finished screen.
        reference1.removeEventListener(listener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdMobConsent();


    }

    /**
     * Removed ads or an offline device hide ad_layout, an EEA user without stored consent starts
     * the consent process, and every other case loads the banner.
     */
    private void AdMobConsent() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS")) {
            if (QuaranorClass.isOnline(ChatActivity.this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER")) {
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET")) {

                        LoadAd();

                    } else {
                        // Ask for consent
                        QuaranorClass.DoConsentProcess(ChatActivity.this, chat_activity);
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

    /**
     * Only a banner is loaded on this screen; the npa="1" extra requests non-personalized ads when
     * SHOW_NON_PERSONALIZE_ADS is set.
     */
    private void LoadAd() {

        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS")) {

            banner_adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

        } else {
            banner_adRequest = new AdRequest.Builder().build();

        }

        // Set Ad Banner : @banner_adRequest
        ad_mob_banner_view = (AdView) findViewById(R.id.banner_ad);
        ad_mob_banner_view.loadAd(banner_adRequest);


    }

    @Override
    public void onBackPressed() {
        // Back leaves this screen directly, with no interstitial shown first.
        super.onBackPressed();

        BackScreen();

    }

    private void BackScreen() {
        finish();
    }


}
