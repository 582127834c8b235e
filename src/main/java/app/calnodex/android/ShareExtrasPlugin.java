/*
 * Captures the extras of an incoming ACTION_SEND or ACTION_SEND_MULTIPLE intent and hands them
 * once to the web layer. record() builds a JSObject with the sharing app's package, subject,
 * title, HTML text and clip texts, then stores it with a timestamp in static fields shared by all
 * plugin instances. consume() returns that object if it is under a minute old, or an empty object
 * otherwise, and clears it either way; both lock on the class.
 */
package app.calnodex.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ShareExtras")
public class ShareExtrasPlugin extends Plugin {

    // A recorded share older than this is not handed out by consume().
    private static final long MAX_AGE_MS = 60_000;

    /**
     * Null before any share and after each consume(); read and written only under the class lock.
     */
    private static JSObject last;
    /**
     * Uses elapsedRealtime, so changes to the wall clock do not affect the age check.
     */
    private static long lastAt;

    // Static, so the activity can record a share without a plugin instance.
    static synchronized void record(Activity activity, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;

        JSObject data = new JSObject();
        String referrer = referrerOf(activity, intent);
        // A referrer equal to this app's own package is left out.
        if (referrer != null && !referrer.equals(activity.getPackageName())) {
            data.put("referrer", referrer);
        }
        putIfSet(data, "subject", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        putIfSet(data, "title", intent.getStringExtra(Intent.EXTRA_TITLE));
        putIfSet(data, "htmlText", intent.getStringExtra(Intent.EXTRA_HTML_TEXT));

        JSArray clipTexts = new JSArray();
        ClipData clip = intent.getClipData();
        if (clip != null) {
            // At most 20 clip items are read, and items with no text, such as Uri-only items, add
            // nothing.
            for (int i = 0; i < clip.getItemCount() && i < 20; i++) {
                CharSequence text = clip.getItemAt(i).getText();
                if (text != null && text.length() > 0) clipTexts.put(text.toString());
            }
        }
        if (clipTexts.length() > 0) {
            data.put("clipTexts", clipTexts);
        }

        // A new share replaces any one that was not yet consumed.
        last = data;
        lastAt = SystemClock.elapsedRealtime();
    }

    // Package name of the sharing app, taken from EXTRA_REFERRER, then
    // EXTRA_REFERRER_NAME, then the activity's referrer; only android-app:// Uris count.
    private static String referrerOf(Activity activity, Intent intent) {
        Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ? intent.getParcelableExtra(Intent.EXTRA_REFERRER, Uri.class)
            : legacyReferrer(intent);
        if (uri == null) {
            String name = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
            if (name != null) uri = Uri.parse(name);
        }
        if (uri == null) uri = activity.getReferrer();
        if (uri == null) return null;
        return "android-app".equals(uri.getScheme()) ? uri.getHost() : null;
    }

    @SuppressWarnings("deprecation")
    private static Uri legacyReferrer(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_REFERRER);
    }

    private static void putIfSet(JSObject out, String key, String value) {
        // Whitespace-only values are dropped, but kept values are stored untrimmed.
        if (value != null && !value.trim().isEmpty()) out.put(key, value);
    }

    @PluginMethod
    public void consume(PluginCall call) {
        JSObject result;
        synchronized (ShareExtrasPlugin.class) {
            // Recorded at 10,000 ms and consumed at 75,000 ms gives an age of 65,000, so the
            // result is empty.
            result = (last != null && SystemClock.elapsedRealtime() - lastAt < MAX_AGE_MS) ? last : new JSObject();
            last = null;
        }
        call.resolve(result);
    }
}
