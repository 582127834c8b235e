package app.calnodex.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private LaunchCurtain curtain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Remove the system splash without its exit animation; the launch
        // curtain takes over from here.
        SplashScreen.installSplashScreen(this)
                .setOnExitAnimationListener(provider -> provider.remove());

        // Record a share/view intent before the bridge loads. One restored
        // from saved state or relaunched from history is not replayed.
        Intent launch = getIntent();
        boolean launchFromHistory = launch != null
                && (launch.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        if (isOneShot(launch) && (savedInstanceState != null || launchFromHistory)) {
            setIntent(new Intent(Intent.ACTION_MAIN).setPackage(getPackageName()));
        } else {
            ShareExtrasPlugin.record(this, launch);
        }
        // Plugins must be registered before super.onCreate, which builds the bridge.
        registerPlugin(LaunchCurtainPlugin.class);
        registerPlugin(ShareExtrasPlugin.class);
        registerPlugin(DownloadsPlugin.class);
        super.onCreate(savedInstanceState);

        // Edge-to-edge with light system bar styles.
        EdgeToEdge.enable(this, SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.light(Color.TRANSPARENT, 0x801B1B1B));

        // Follow the system font scale, clamped to 100–112 %.
        int systemScale = Math.round(getResources().getConfiguration().fontScale * 100f);
        // For example, font scale 1.3 gives 130, which is clamped to 112, and 0.85 gives 85, which
        // is raised to 100.
        getBridge().getWebView().getSettings().setTextZoom(
                Math.max(100, Math.min(112, systemScale)));
        // Until this line, curtain is null, so hideLaunchCurtain ignores any earlier request.
        curtain = new LaunchCurtain(this);
    }

    void hideLaunchCurtain(WebView webView) {
        if (curtain != null) curtain.hide(webView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The extras are recorded before super.onNewIntent passes the intent on to the bridge.
        ShareExtrasPlugin.record(this, intent);
        super.onNewIntent(intent);
        // Demote a handled share/view intent to a plain MAIN so it is not
        // delivered again.
        if (isOneShot(intent)) setIntent(new Intent(Intent.ACTION_MAIN).setPackage(getPackageName()));
    }

    /** Share and view intents carry one-shot data. */
    private static boolean isOneShot(Intent intent) {
        if (intent == null || intent.getAction() == null) return false;
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action)
                || Intent.ACTION_SEND_MULTIPLE.equals(action)
                || Intent.ACTION_VIEW.equals(action);
    }
}
