/*
 * Exercises chat end to end under Robolectric: Home's chat login against the Firebase tree, the
 * users list and chat screens, the notifier service, and the removal of week-old messages.
 * Messages are seeded and read back over the Firebase REST API through the firebase helper.
 * Sign-in and circle rows come from AppTestSupport helpers, with names from unique(...).
 * UserDetails and QuaranorHelper hold static state that the screens share, so reset clears it
 * after every test.
 */
package com.quaranor.friendslocator;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import static com.quaranor.friendslocator.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Chat, chat sign-up and the seven-day expiry of chat messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Milliseconds in a day, 86,400,000. The expiry test dates one message 8 days back and one 6
     * days back, one on each side of the seven-day limit.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Static fields outlive a test in the same JVM, so the chat login and partner left by one test
     * are cleared here.
     */
    @After
    public void reset() {
        QuaranorHelper.is_ad_closed = true;
        UserDetails.username = UserDetails.password = UserDetails.chatWith = null;
    }

    @Test
    public void theFirstHomeVisitRegistersMeUnderUsersAndLogsMeInForChat() throws Exception {
        String me = unique("cleo");
        signedIn(me);
        deviceWithLocation(48.85, 2.35);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Chat login finishes in the background, so this polls until Home has set the username.
        waitUntil(() -> me.equals(UserDetails.username));
        // The REST API answers a string leaf as JSON, hence the surrounding quotes.
        assertEquals("\"12345\"", firebase("GET", "users/" + me + "/password", null));
        assertEquals("12345", UserDetails.password);
        assertFalse(ShadowToast.showedToast("User not found!"));

        UserDetails.username = null; // a later visit finds me registered and logs me in straight away
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitUntil(() -> me.equals(UserDetails.username));

        UserDetails.username = null; // the same user on a fresh install, signed in under her name again
        // Clearing the gps preferences drops what the earlier visits saved, as a new install
        // would; signedIn then puts the sign-in back.
        context().getSharedPreferences("gps", 0).edit().clear().commit();
        signedIn(me);
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitUntil(() -> me.equals(UserDetails.username));
    }

    @Test
    public void chatWithACircleMemberStoresAndShowsMessagesAndNotifiesThePartnersOnes() throws Exception {
        String me = unique("kim");
        String myId = signedIn(me);
        String bob = unique("bob");
        String code = circle(unique("Chat"), myId, me), now = "" + System.currentTimeMillis();
        member(code, myId, me, 1, 2, "a", now);
        member(code, userId(bob), bob, 1, 2, "a", now);
        deviceWithLocation(48.85, 2.35);
        HomeActivity home = openHome(2);
        waitUntil(() -> me.equals(UserDetails.username));

        home.findViewById(R.id.btn_chat).performClick();
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class, started(home, UsersActivity.class)).setup().get();
        ListView list = users.findViewById(R.id.usersList);
        // Only the partner is listed, although both users are members of the circle.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(bob, list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, started(users, ChatActivity.class)).setup();
        ChatActivity chat = screen.get();
        assertEquals(bob, ((TextView) chat.findViewById(R.id.txt_name)).getText().toString());

        String text = unique("hi ");
        ((TextView) chat.findViewById(R.id.messageArea)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
        // Own messages show as You, a line break and the text; the partner's show under the
        // partner's name.
        waitUntil(() -> shown(chat).contains("You\n" + text));
        // The message is stored under both orders of the two names, so each side's conversation
        // path holds it.
        for (String path : new String[]{me + "_" + bob, bob + "_" + me}) {
            JSONObject stored = new JSONObject(firebase("GET", "messages/" + path, null));
            JSONObject message = stored.getJSONObject(stored.keys().next());
            assertEquals(text, message.getString("message"));
            assertEquals(me, message.getString("user"));
        }

        String reply = unique("hello ");
        // The reply is written into my conversation path with the partner as sender.
        firebase("POST", "messages/" + me + "_" + bob, message(reply, bob, System.currentTimeMillis()));
        waitUntil(() -> shown(chat).contains(bob + "\n" + reply));
        Intent notifier = shadowOf(chat).getNextStartedService();
        while (!NotifierService.class.getName().equals(notifier.getComponent().getClassName())) {
            notifier = shadowOf(chat).getNextStartedService(); // Home started the tracking service before
        }
        // Running that service with flags 0 and start id 1 posts the notification checked next.
        Robolectric.buildService(NotifierService.class, notifier).create().startCommand(0, 1);
        List<Notification> posted = shadowOf((NotificationManager) context()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(bob, shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals(reply, shadowOf(posted.get(0)).getContentText().toString());

        screen.pause().stop().destroy(); // once I leave the chat, later messages no longer reach it
        firebase("POST", "messages/" + me + "_" + bob, message(unique("later "), bob, System.currentTimeMillis()));
        // Gives a listener that is still attached time to deliver; the count must stay at my
        // message and the first reply.
        settle(2500);
        assertEquals(2, shown(chat).size());
        assertNull(shadowOf(chat).getNextStartedService());
    }

    @Test
    public void messagesOlderThanSevenDaysAreRemovedInsteadOfShown() throws Exception {
        String me = unique("liz"), bob = unique("bob");
        String path = "messages/" + me + "_" + bob;
        long now = System.currentTimeMillis();
        firebase("PUT", path + "/-a", message("old news", bob, now - 8 * DAY));
        firebase("PUT", path + "/-b", message("this week", bob, now - 6 * DAY));
        UserDetails.username = me; // as Home's chat login and the users list's tap leave them
        UserDetails.chatWith = bob;

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(context(), ChatActivity.class)
                .putExtra("uname", bob).putExtra("uimg", "").putExtra("user_name", me)).setup().get();
        // Firebase answers the text null for a path with no data, so this waits both for the
        // 8-day-old message to be deleted and for the 6-day-old one to be shown.
        waitUntil(() -> "null".equals(firebase("GET", path + "/-a", null)) && shown(chat).contains(bob + "\nthis week"));
        assertEquals(Collections.singletonList(bob + "\nthis week"), shown(chat));
        // After a further pause the recent message is still stored, so only the expired one was
        // removed.
        settle(1000);
        assertTrue(firebase("GET", path + "/-b", null).contains("this week"));
        assertNull(shadowOf(chat).getNextStartedService()); // a stored message is not notified again
    }

    // ---- steps ----

    private static String message(String text, String user, long timestamp) {
        // Builds a message body by hand. The text is escaped with JSONObject.quote, the user name
        // goes in as is and so must need no escaping, and the timestamp is written as a string.
        // For example, message("hi", "bob1", 5) gives
        // {"message":"hi","user":"bob1","timestamp":"5"}.
        return "{\"message\":" + JSONObject.quote(text) + ",\"user\":\"" + user + "\",\"timestamp\":\"" + timestamp + "\"}";
    }

    /** A call to the Firebase REST tree on the stub; answers the reply's body. */
    private static String firebase(String method, String path, String body) throws IOException {
        // The REST API addresses a node by its path followed by .json; the tests use GET, PUT and
        // POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://your-firebase-project.firebaseio.com/" + path + ".json").openConnection();
        connection.setRequestMethod(method);
        // A body is written only when one is given, so GET calls pass null and open no output
        // stream.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // The delimiter \A matches only at the start of input, so next() returns the whole reply
        // body at once.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.next();
        }
    }

    /** The texts of the message boxes on the chat screen. */
    private static List<String> shown(ChatActivity chat) {
        // Children are read in order and each is cast to TextView, so the list follows the boxes
        // from top to bottom.
        LinearLayout layout = chat.findViewById(R.id.layout1);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
