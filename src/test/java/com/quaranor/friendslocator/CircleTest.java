/*
 * Covers circle membership through the screens reached from Home's drawer header and from Home
 * itself. The tests create a circle; join one by typed code, camera scan or an external scanner
 * app; and invite others with a QR code. Results are checked against the server through the post
 * and members helpers, and against the activities' local lists. Two tests swap the AsyncTask
 * executor for a queue, so the test decides the order in which Home's loads finish and can count
 * how many joins a scan starts.
 */
package com.quaranor.friendslocator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.quaranor.friendslocator.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceGeocoder.class)
public class CircleTest {

    @After
    public void reset() {
        QuaranorHelper.is_ad_closed = true;
    }

    /** Home opened by a signed-in user; answers the screen its drawer header's button opens. */
    static Intent fromHomeHeader(int button, Class<?> screen) {
        // Builds and fully sets up a new Home on each call, then presses the given header button.
        return fromHomeHeader(Robolectric.buildActivity(HomeActivity.class).setup().get(), button, screen);
    }

    static Intent fromHomeHeader(HomeActivity home, int button, Class<?> screen) {
        home.navigationView.getHeaderView(0).findViewById(button).performClick();
        // Returns the intent Home started, which the caller feeds to the next screen's controller.
        return started(home, screen.getName());
    }

    @Test
    public void newCircleIsPostedWithARandomCodeAndKeptInTheLocalTable() throws Exception {
        String me = unique("cara");
        String myId = signedIn(me);
        deviceWithLocation(40.5, -3.75);
        Intent next = fromHomeHeader(R.id.btn_circlenew, CreateCircleActivity.class);
        CreateCircleActivity create = Robolectric.buildActivity(CreateCircleActivity.class, next).setup().get();
        EditText name = create.findViewById(R.id.edt_name);
        create.findViewById(R.id.btn_submit).performClick();
        // An empty name leaves an error on the field.
        assertEquals("Enter Name Please", name.getError().toString());

        String circleName = unique("club");
        name.setText(circleName);
        create.findViewById(R.id.btn_submit).performClick();
        waitUntil(() -> ShadowToast.showedToast("Data available!"));

        JSONArray circles = post("display_all.php", "user_id", myId).getJSONArray("circle");
        assertEquals(1, circles.length());
        assertEquals(circleName, circles.getJSONObject(0).getString("circle_name"));
        String code = circles.getJSONObject(0).getString("circle_code");
        // The generated code must be six letters or digits; the code itself serves as the failure
        // message.
        assertTrue(code, code.matches("[0-9A-Za-z]{6}"));
        JSONObject row = members(code).get(me);
        assertEquals(myId, row.getString("user_id"));
        assertEquals("40.5", row.getString("latitude"));
        assertEquals("-3.75", row.getString("longitude"));
        assertEquals(place(40.5, -3.75), row.getString("address"));
        // The new circle is also kept in the screen's local list, under the signed-in user's name.
        assertEquals(1, create.FileList.size());
        assertEquals(code, create.FileList.get(0).getCode());
        assertEquals(me, create.FileList.get(0).getName());

        // Home opened again, its circle list arriving before it reads the local table: the table
        // keeps the device's place, and the header still hands it on.
        List<Runnable> tasks = new ArrayList<>();
        // Tasks started while Home sets up are collected instead of run, and the default executor
        // is restored before they are run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Each task runs on the test thread, then the main looper is idled so its result is
        // delivered before the next task starts; this fixes the order described above.
        for (Runnable task : tasks) {
            task.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(place(40.5, -3.75), home.FileList1.get(0).getAddress());
        // The header's create button passes that stored address on as the address extra.
        assertEquals(place(40.5, -3.75), fromHomeHeader(home, R.id.btn_circlenew, CreateCircleActivity.class).getStringExtra("address"));
    }

    @Test
    public void joiningByTypedOrScannedCodeAddsMeToThatCircle() throws Exception {
        String owner = unique("olga");
        String ownerId = userId(owner);
        String typed = circle(unique("choir"), ownerId, owner), scanned = circle(unique("chess"), ownerId, owner);
        String picked = circle(unique("darts"), ownerId, owner);
        String me = unique("jon");
        String myId = signedIn(me);
        deviceWithLocation(-33.9, 18.4);
        Intent next = fromHomeHeader(R.id.btn_circlejoin, JoinCircleActivity.class);

        JoinCircleActivity join = Robolectric.buildActivity(JoinCircleActivity.class, next).setup().get();
        EditText code = join.findViewById(R.id.edt_code);
        join.findViewById(R.id.btn_submit).performClick();
        // Submitting an empty code leaves an error on the field.
        assertEquals("Enter code", code.getError().toString());
        code.setText(typed);
        join.findViewById(R.id.btn_submit).performClick();
        // The join is posted in the background, so this waits until the circle's members include
        // me.
        waitUntil(() -> members(typed).containsKey(me));
        JSONObject row = members(typed).get(me);
        assertEquals(myId, row.getString("user_id"));
        assertEquals("-33.9", row.getString("latitude"));
        assertEquals(place(-33.9, 18.4), row.getString("address"));

        // The scanner view: an unknown code is refused and scanning goes on; a code held before the
        // camera for two frames is joined once.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        JoinCircleActivity scan = Robolectric.buildActivity(JoinCircleActivity.class, next).setup().get();
        List<Runnable> joins = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(joins::add);
        showCode(scan, unique("none"));
        // The first queued join is the one for the unknown code; it runs here and its result is
        // delivered on the main looper.
        joins.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to join circle!", ShadowToast.getTextOfLatestToast());
        // A refused code leaves the screen open for further scanning.
        assertFalse(scan.isFinishing());
        showCode(scan, scanned);
        showCode(scan, scanned);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Two frames carrying the same code queued just one join.
        assertEquals(1, joins.size());
        joins.get(0).run();
        assertEquals(myId, members(scanned).get(me).getString("user_id"));

        // The scan button's scanner app answers the plain code that the invite QR holds.
        JoinCircleActivity app = Robolectric.buildActivity(JoinCircleActivity.class, next).setup().get();
        app.findViewById(R.id.btn_scan).performClick();
        // Answers the scan app's request as a scanner would, with the code under SCAN_RESULT.
        shadowOf(app).receiveResult(started(app, "com.google.zxing.client.android.SCAN"), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", picked));
        waitUntil(() -> members(picked).containsKey(me));
    }

    /** Hands the scanner view a camera frame with the text's QR code where it looks, and runs what that starts. */
    private static void showCode(JoinCircleActivity join, String text) throws Exception {
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The framing rectangle, in preview coordinates, is where the scanner looks; the QR code
        // is drawn as the largest square that fits inside it.
        Rect at = join.mScannerView.getFramingRectInPreview(size.width, size.height);
        int side = Math.min(at.width(), at.height());
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // A frame in the NV21 layout: a full-size luminance plane followed by chroma at quarter
        // resolution, width*height*3/2 bytes. A 640x480 preview, for example, needs 460,800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Starting from all 255 makes the frame white, so only the dark modules written below form
        // an image.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (qr.get(x, y)) frame[(at.top + y) * size.width + at.left + x] = 0;
        join.mScannerView.onPreviewFrame(frame, camera);
        camera.release();
        // Idling the main looper runs whatever the decoded frame posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inviteShowsTheCircleWithItsCodeAsQrAndSharesIt() throws Exception {
        String me = unique("ivy");
        String myId = signedIn(me);
        deviceWithLocation(10, 20);
        String name = unique("team");
        String code = circle(name, myId, me);
        member(code, myId, me, 10, 20, place(10, 20), "");
        HomeActivity home = openHome(1);
        home.findViewById(R.id.btn_invite).performClick();
        Intent next = started(home, InviteActivity.class);

        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, next).setup().get();
        assertEquals(name, ((TextView) invite.findViewById(R.id.txt_crname)).getText().toString());
        assertEquals("Circle Code: " + code, ((TextView) invite.findViewById(R.id.txt_code)).getText().toString());
        // The QR image is read back pixel by pixel and decoded with ZXing; it must hold the bare
        // circle code.
        Bitmap qr = ((BitmapDrawable) ((ImageView) invite.findViewById(R.id.img_scan)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(code, new QRCodeReader().decode(image).getText());

        invite.findViewById(R.id.invite).performClick();
        // Sharing goes through a chooser that wraps the send intent carrying the text.
        Intent chooser = started(invite, Intent.ACTION_CHOOSER);
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("To join my circle " + name + " use circle code " + code + "."));
    }
}
