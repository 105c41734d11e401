/*
 * Shows the current user's own circles in a list. onCreateView reads the stored user id from the
 * "gps" preferences and starts getdata, which posts that id to the getcircle endpoint on a
 * background thread and fills the circle list from the reply's "circledata" array. Its
 * onPostExecute then attaches CustomAdapter and a row click listener on the UI thread. The adapter
 * reads the shared circle list directly, so rows exist only after the load finishes. Tapping a row
 * opens CircleFriendActivity with that circle's code, and each row's share area sends an invite
 * text through the system chooser.
 */
package com.quaranor.friendslocator;

import android.app.Activity;
import android.app.Fragment;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaranor.friendslocator.util.GetSetCircle;
import com.quaranor.friendslocator.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment1 extends Fragment {
    ProgressDialog progressDialog;
    String username,userid;
    ListView list_circle;
    JSONParser jsonParser;
    /**
     * Filled by getdata on a background thread and read by the adapter and the click handlers,
     * always by list index.
     */
    ArrayList<GetSetCircle> circle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.my_circle_fragment, container, false);

        TextView tv = (TextView) v.findViewById(R.id.textView1);

        tv.setText("Hello");

        list_circle = (ListView)v.findViewById(R.id.list_circle);
        jsonParser = new JSONParser();
        circle = new ArrayList<>();
        SharedPreferences sp = getActivity().getSharedPreferences("gps",Context.MODE_PRIVATE);
        // The id is read only when a name is stored; otherwise userid stays null and getdata posts
        // it as such.
        if (sp.getString("name", null) != null) {
            // Since name was just checked, its default never applies here; the id default applies
            // only when a name is stored without an id.
            username = sp.getString("name","No name defined");
            userid = sp.getString("id","No name defined");
        }
        new getdata().execute();


        return v;
    }

    private class getdata extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled by the user, so it stays up until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            List<NameValuePair> param = new ArrayList<NameValuePair>();

            param.add(new BasicNameValuePair("user_id", userid));
            JSONObject json = jsonParser.makeHttpRequest("https://friendslocator.example/2016/app/getcircle.php", "POST", param);
            Log.d("JsonObjectcircle",""+json);
            // A null reply ends the work early; onPostExecute still runs and shows an empty list.
            if (json == null) return null;

            try {
                // A missing key or a bad entry throws JSONException, caught below, so entries
                // parsed before it stay listed: if the third entry lacks "user_name", the first
                // two are shown.
                JSONArray jsonArray = json.getJSONArray("circledata");
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject doc = jsonArray.getJSONObject(i);
                    final GetSetCircle dataset = new GetSetCircle();

                    dataset.setId(doc.getString("id"));
                    dataset.setName(doc.getString("circle_name"));
                    dataset.setCode(doc.getString("circle_code"));
                    dataset.setUser_id(doc.getString("user_id"));
                    dataset.setUser_name(doc.getString("user_name"));


                    // The list is only appended to here, before the adapter exists, so the UI
                    // thread does not read it while it grows.
                    circle.add(dataset);

                }

            } catch (JSONException e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // the fragment has left its activity (turned or closed) while loading
            if (getActivity() == null) return;
            progressDialog.dismiss();
            Log.d("circlesize",""+circle.size());
            // getActivity() was just checked for null, so the inflater can be taken from it.
            CustomAdapter customAdapter = new CustomAdapter(getActivity());
            list_circle.setAdapter(customAdapter);

            list_circle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent in = new Intent(getActivity(), CircleFriendActivity.class);
                    // The row position is also the index into circle, because getCount returns
                    // circle.size() and rows follow list order.
                    in.putExtra("code",""+circle.get(position).getCode());
                    startActivity(in);
                }
            });
        }
    }



    public class CustomAdapter extends BaseAdapter {


        Context context;
        int[] imageId;
        String[] result;
        private LayoutInflater inflater = null;

        public CustomAdapter(Activity mainActivity) {

            context = mainActivity;

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return circle.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself as an Integer, not the circle entry; callers take
            // entries from circle instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = new Holder();
            View rowView;

            // A new row is inflated on every call and convertView is ignored, so each row gets its
            // own holder and listener.
            rowView = inflater.inflate(R.layout.circle_list, null);
            holder.txt_name = (TextView) rowView.findViewById(R.id.txt_name);
            holder.txt_code = (TextView)rowView.findViewById(R.id.txt_code);

            holder.txt_name.setText("Name: "+circle.get(position).getName());
            holder.txt_code.setText("Code: "+circle.get(position).getCode());

            holder.rel_share = (RelativeLayout)rowView.findViewById(R.id.rel_share);
            // The position is stored as the tag and parsed back on click: row 2 gets tag 2 and
            // shares circle.get(2).
            holder.rel_share.setTag(position);
            holder.rel_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String shareText = "just enter this invite code "+"<b>"+circle.get(Integer.parseInt(holder.rel_share.getTag().toString())).getCode()+"</b>"+" to join my circle <b>"+circle.get(Integer.parseInt(holder.rel_share.getTag().toString())).getName();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite to "+getString(R.string.app_name));
                    // Html.fromHtml turns the <b> tags into bold spans, so the code and circle
                    // name show bold in apps that keep styled text.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText));
                    startActivity(Intent.createChooser(sendIntent,"Invite via"));
                }
            });

            return rowView;
        }

        public class Holder {
            TextView txt_name,txt_code;
            RelativeLayout rel_share;

        }

    }
}
