/*
 * Gives the Robolectric tests a device they can drive: a shadow that supplies a do-nothing
 * ServiceWorkerController, a launcher that registers a current WebView package and then runs
 * MainActivity through setup, a caller that posts a plugin message to the bridge's androidBridge
 * interface and drains the loopers before reading the reply, and a pixel probe for the launch
 * curtain. call and curtainShown both need an activity from launch, since they read its bridge
 * WebView and its laid-out decor view.
 */
package app.calnodex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test side only: stands in for what a device has and Robolectric lacks (an installed WebView and
 * its service worker controller), launches MainActivity and calls its plugins as the web app's
 * native-bridge.js does.
 */
final class Device {
    private Device() {}

    /** Named in robolectric.properties: Robolectric has no ServiceWorkerController of its own. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The returned controller holds no state: settings always come back null and any
            // client passed in is dropped.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // The WebView package is registered before buildActivity, so it is in place when setup
        // runs the activity's create, start and resume.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Posts a plugin call to the bridge and returns what it hands to window.Capacitor.fromNative. */
    static JSONObject call(MainActivity activity, String pluginId, String method, String options)
            throws Exception {
        // The message uses the method name as its callbackId too, so each call is told apart only
        // by method.
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + method + "\",\"pluginId\":\"" + pluginId
                        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // A plugin method may run on the CapacitorPlugins thread, so that looper is drained first
        // and the main looper after it. Work the plugin posts back to the main thread has then run
        // before the reply is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String js = webView.getLastEvaluatedJavascript();
        // The last evaluated script is taken to have the form f(json). The text between the first
        // '(' and the last ')' is parsed, so parentheses inside the JSON still parse as long as
        // the call wrapper is outermost.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Whether a person sees the splash icon at the centre of the window, as on the launch curtain. */
    static boolean curtainShown(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // Only the centre pixel is tested, against one opaque colour. A partly faded curtain
        // blends to another colour and reads as not shown, and a window with zero size makes
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen.getPixel(decor.getWidth() / 2, decor.getHeight() / 2) == 0xFF1B6E5A;
    }
}
