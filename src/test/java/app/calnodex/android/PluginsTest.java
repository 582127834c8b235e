/*
 * Exercises the three plugins the web app calls, each through Device.call on a freshly launched
 * MainActivity, reading the replies as the bridge hands them back. Curtain tests advance the
 * main-looper clock by chosen amounts to bracket the moment the curtain goes. Share tests deliver
 * send intents at launch, while running, after recreation and from history, then consume the
 * recorded extras. Download tests inspect what the shadow download manager queued for each save.
 */
package app.calnodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The web app's plugin calls, posted to the bridge of a launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginsTest {
    /**
     * Shadow of the main looper; idleFor advances its clock so posted delays run without real
     * waiting.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    private static Intent share(String action) {
        return new Intent(action).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Lisbon");
    }

    /**
     * Only the data object is returned; an empty object means nothing was handed out.
     */
    private static JSONObject consume(MainActivity activity) throws Exception {
        return Device.call(activity, "ShareExtras", "consume", "{}").getJSONObject("data");
    }

    // LaunchCurtain

    @Test
    public void hideResolvesThenCurtainFadesOffWithinTheVisualStateBound() throws Exception {
        MainActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertTrue(Device.call(activity, "LaunchCurtain", "hide", "{}").getBoolean("success"));
        // After 500 ms the clock is still under the 600 ms bound, so the curtain must show. The
        // next 400 ms brings it to 900 ms, beyond 600 plus a frame of about 16 plus 220, or about
        // 836.
        main.idleFor(Duration.ofMillis(500));
        assertTrue(Device.curtainShown(activity));
        // The 600 ms bound, a frame, then the 220 ms fade.
        main.idleFor(Duration.ofMillis(400));
        assertFalse(Device.curtainShown(activity));
    }

    @Test
    public void curtainGoesAfterTheSafetyTimeoutWithoutACall() {
        MainActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN)).get();
        // No hide call is made. At 5900 ms the curtain is still up, and by 6400 ms the safety
        // timeout and the fade have both run.
        main.idleFor(Duration.ofMillis(5900));
        assertTrue(Device.curtainShown(activity));
        main.idleFor(Duration.ofMillis(500));
        assertFalse(Device.curtainShown(activity));
    }

    // ShareExtras

    @Test
    public void shareAtLaunchIsHandedOutOnce() throws Exception {
        ClipData clip = ClipData.newPlainText("link", "https://maps.example/lisbon");
        // The blank second clip item and the whitespace EXTRA_TITLE check that empty text is
        // dropped. title is then absent and clipTexts holds only the link.
        clip.addItem(new ClipData.Item(""));
        Intent intent = share(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TITLE, " ")
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.maps"));
        intent.setClipData(clip);
        MainActivity activity = Device.launch(intent).get();

        JSONObject data = consume(activity);
        assertEquals("com.example.maps", data.getString("referrer"));
        assertEquals("Lisbon", data.getString("subject"));
        assertFalse(data.has("title"));
        // JSONArray.toString escapes each '/' as "\/", hence the backslashes in the expected text.
        assertEquals("[\"https:\\/\\/maps.example\\/lisbon\"]", data.getJSONArray("clipTexts").toString());
        // A second consume returns an empty data object, so a share is handed out only once.
        assertEquals(0, consume(activity).length());
    }

    @Test
    public void shareWhileRunningIsRecordedWithoutOwnReferrerAndDemoted() throws Exception {
        ActivityController<MainActivity> controller = Device.launch(new Intent(Intent.ACTION_MAIN));
        // The share arrives through newIntent, yet the activity's own intent stays ACTION_MAIN.
        // Its referrer name is this app's own package, so the reply carries no referrer.
        controller.newIntent(share(Intent.ACTION_SEND_MULTIPLE)
                .putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://app.calnodex.android"));
        MainActivity activity = controller.get();
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        JSONObject data = consume(activity);
        assertEquals("Lisbon", data.getString("subject"));
        assertFalse(data.has("referrer"));
    }

    @Test
    public void staleShareIsNotHandedOut() throws Exception {
        MainActivity activity = Device.launch(share(Intent.ACTION_SEND)).get();
        // After 61 seconds on the main clock the recorded share is stale, and consume yields
        // nothing.
        main.idleFor(Duration.ofSeconds(61));
        assertEquals(0, consume(activity).length());
    }

    @Test
    public void restoredOrFromHistoryShareIsNotReplayed() throws Exception {
        ActivityController<MainActivity> controller = Device.launch(share(Intent.ACTION_SEND));
        assertEquals("Lisbon", consume(controller.get()).getString("subject"));
        // recreate rebuilds the activity, and the intent it holds has been demoted to ACTION_MAIN,
        // so the consumed share is not offered again.
        MainActivity restored = controller.recreate().get();
        assertEquals(Intent.ACTION_MAIN, restored.getIntent().getAction());
        assertEquals(0, consume(restored).length());

        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a relaunch from recents, and such a share is
        // treated like a restored one: demoted and not replayed.
        MainActivity fromHistory = Device.launch(share(Intent.ACTION_SEND)
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get();
        assertEquals(Intent.ACTION_MAIN, fromHistory.getIntent().getAction());
        assertEquals(0, consume(fromHistory).length());
    }

    // Downloads

    @Test
    public void saveQueuesTheVideoAndResolvesItsId() throws Exception {
        MainActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN)).get();
        JSONObject reply = Device.call(activity, "Downloads", "save",
                "{\"url\":\"https://cdn.example/v/1.mp4\",\"fileName\":\"Lisbon/day 1:sunset.mp4\"}");
        // The id in the reply is the download manager's own id, used below to look up the queued
        // request.
        long id = reply.getJSONObject("data").getLong("id");

        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(
                (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
        assertEquals(Uri.parse("https://cdn.example/v/1.mp4"), request.getUri());
        assertEquals("Lisbon-day 1-sunset.mp4", request.getTitle().toString());
        assertEquals("video/mp4", request.getMimeType().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                request.getNotificationVisibility());
        assertTrue(request.getDestination().getPath(),
                request.getDestination().getPath().endsWith("/Movies/Neat Trip/Lisbon-day 1-sunset.mp4"));
    }

    @Test
    public void saveWithoutAnHttpsUrlRejectsAndQueuesNothing() throws Exception {
        MainActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN)).get();
        // A plain http URL and a missing url give the same rejection. The request count of 0
        // afterwards shows neither reached the download manager.
        for (String options : new String[] {"{\"url\":\"http://cdn.example/1.mp4\"}", "{}"}) {
            JSONObject reply = Device.call(activity, "Downloads", "save", options);
            assertFalse(reply.getBoolean("success"));
            assertEquals("an https url is needed", reply.getJSONObject("error").getString("message"));
        }
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequestCount());
    }
}
