/*
 * Lists the members of another circle, whose code is read from the "code" preferences.
 * onCreateView also reads the current user id from the "gps" preferences and starts getdata, which
 * posts the code to the getothercircle endpoint on a background thread. Each returned entry is
 * kept only if its user_id differs from the current user's and its user_name has not been seen
 * yet, with vct holding the names already kept. onPostExecute then attaches CustomAdapter and a
 * click listener that opens CircleFriendActivity with the row's code, and each row's share area
 * sends an invite through the system chooser.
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
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment2 extends Fragment {
    ProgressDialog progressDialog;
    String username, userid,code;
    ListView list_circle;
    JSONParser jsonParser;
    ArrayList<GetSetCircle> circle;
    /**
     * Names already added to circle during this load, used to drop repeated members.
     */
    Vector<String> vct;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.other_circle_fragment, container, false);
        // Created anew on each view creation, so duplicates are only detected within a single
        // load.
        vct=new Vector<>();
        SharedPreferences sp1 = getActivity().getSharedPreferences("code", Context.MODE_PRIVATE);
        // When no code is stored, code stays null and is posted as such.
        if (sp1.getString("code", null) != null) {
            code = sp1.getString("code", null);

        }
        Log.d("codefrag",""+code);

        TextView tv = (TextView) v.findViewById(R.id.textView1);

        tv.setText("Hello");

        list_circle = (ListView) v.findViewById(R.id.list_circle);
        jsonParser = new JSONParser();
        circle = new ArrayList<>();
        SharedPreferences sp = getActivity().getSharedPreferences("gps", Context.MODE_PRIVATE);
        if (sp.getString("name", null) != null) {
            username = sp.getString("name", "No name defined");
            // Since name was just checked, its default never applies; the id default applies only
            // when a name is stored without an id.
            userid = sp.getString("id", "No name defined");
        }
        new getdata().execute();


        return v;
    }

    private class getdata extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            List<NameValuePair> param = new ArrayList<NameValuePair>();

            param.add(new BasicNameValuePair("circle_code", code));
            JSONObject json = jsonParser.makeHttpRequest("https://friendslocator.example/2016/app/getothercircle.php", "POST", param);
            Log.d("JsonObjectcircle", "" + json);
            // A null reply ends the work early; onPostExecute still runs and shows an empty list.
            if (json == null) return null;

            try {
                JSONArray jsonArray = json.getJSONArray("circledata");
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject doc = jsonArray.getJSONObject(i);
                    final GetSetCircle dataset = new GetSetCircle();

                    dataset.setId(doc.getString("id"));
                    // The member's user_name goes into the name field, so each row's "Name:" line
                    // and the share text show the member rather than a circle name.
                    dataset.setName(doc.getString("user_name"));
                    dataset.setCode(doc.getString("circle_code"));
                    dataset.setUser_id(doc.getString("user_id"));
                    dataset.setUser_name(doc.getString("user_name"));
                    // skip the current user and members already listed
                    if(!doc.getString("user_id").equals(userid)){
                        // Duplicates are judged by user_name, not user_id: with entries A(id 5),
                        // B(id 7), A(id 9) and userid 7, B is dropped as self, the first A is kept
                        // and the second A is only logged, leaving [A].
                        if(vct.contains(doc.getString("user_name"))){
                            Log.d("usernamecheck1",""+doc.getString("user_name"));
                        }else {
                            vct.add(doc.getString("user_name"));
                            // circle and vct grow together, so vct always holds exactly the names
                            // of the listed members.
                            circle.add(dataset);
                            Log.d("usernamecheck2",""+doc.getString("user_name"));
                        }

                    }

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
            Log.d("fragmentcircle", "" + circle.size());
            // getActivity() was just checked for null, so the inflater can be taken from it.
            CustomAdapter customAdapter = new CustomAdapter(getActivity());
            list_circle.setAdapter(customAdapter);

            list_circle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent in = new Intent(getActivity(), CircleFriendActivity.class);
                    // The position indexes circle directly, because getCount returns circle.size()
                    // and rows follow list order.
                    in.putExtra("code", "" + circle.get(position).getCode());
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
            // Returns the position as an Integer, not the member entry; entries are read from
            // circle instead.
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

            // A new row is inflated on every call and convertView is ignored, so each row has its
            // own holder and listener.
            rowView = inflater.inflate(R.layout.circle_list, null);
            holder.txt_name = (TextView) rowView.findViewById(R.id.txt_name);
            holder.txt_code = (TextView) rowView.findViewById(R.id.txt_code);

            holder.txt_name.setText("Name: " + circle.get(position).getName());
            holder.txt_code.setText("Code: " + circle.get(position).getCode());

            holder.rel_share = (RelativeLayout) rowView.findViewById(R.id.rel_share);
            // The stored position is parsed back on click to pick the entry whose code and name
            // are shared.
            holder.rel_share.setTag(position);
            holder.rel_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getName here returns the member's user name (set in doInBackground), so the
                    // invite names that member after "join my circle".
                    String shareText = "just enter this invite code " + "<b>" + circle.get(Integer.parseInt(holder.rel_share.getTag().toString())).getCode() + "</b>" + " to join my circle <b>" + circle.get(Integer.parseInt(holder.rel_share.getTag().toString())).getName();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite to " + getString(R.string.app_name));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText));
                    startActivity(Intent.createChooser(sendIntent, "Invite via"));
                }
            });

            return rowView;
        }

        public class Holder {
            TextView txt_name, txt_code;
            RelativeLayout rel_share;

        }

    }
}
