/*
 * Builds the chat contact list from HomeActivity.circle, the member rows loaded on the home
 * screen, and leaves out each row whose user id equals the id saved in the "gps" preferences. Two
 * lists are filled in the same order: names feeds the ListView, and users holds the full rows, so
 * a tapped position indexes straight into users. A tap records the partner in UserDetails.chatWith
 * and opens ChatActivity with the partner's name and image and the user's own name.
 */
package com.quaranor.friendslocator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quaranor.friendslocator.util.GetSetCircle;

import java.util.ArrayList;

/**
 * The chat's users: the members of the home screen's current circle but the user; a tap opens the
 * chat with that member.
 */
public class UsersActivity extends Activity {
    /**
     * Index-aligned with the adapter's names list; it is filled only in onCreate.
     */
    ArrayList<GetSetCircle> users = new ArrayList<GetSetCircle>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        SharedPreferences prefs = getSharedPreferences("gps", MODE_PRIVATE);
        // With no saved id the default is empty, which excludes only members whose user_id is also
        // empty; a member with a null user_id is always listed.
        final String user_id = prefs.getString("id", "");
        final String user_name = prefs.getString("name", "");
        ArrayList<String> names = new ArrayList<String>();
        for (GetSetCircle member : HomeActivity.circle) {
            if (!user_id.equals(member.getUser_id())) {
                users.add(member);
                names.add(member.getUser_name());
            }
        }
        ListView usersList = (ListView) findViewById(R.id.usersList);
        usersList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps directly to users, because both lists were appended in the
                // same loop.
                GetSetCircle member = users.get(position);
                UserDetails.chatWith = member.getUser_name();
                Intent intent = new Intent(UsersActivity.this, ChatActivity.class);
                intent.putExtra("uname", member.getUser_name());
                intent.putExtra("uimg", member.getImage());
                intent.putExtra("user_name", user_name);
                startActivity(intent);
            }
        });
    }
}
