/*
 * Checks a launch from the launcher intent: it must resolve to MainActivity, the bridge must carry
 * its three plugins, the curtain must cover the window centre, and the WebView text zoom must
 * follow the font scale within limits. A scale of 1.3 gives 112 rather than 130, and 0.85 gives
 * 100 rather than 85.
 */
package app.calnodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private static MainActivity launchFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launcher intent is used, so the test fails if the manifest's
        // launcher entry names any other activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Device.launch(launcher).get();
    }

    @Test
    public void startRegistersPluginsLaysCurtainAndClampsTextZoom() {
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity activity = launchFromLauncher();
        Bridge bridge = activity.getBridge();
        for (String plugin : new String[] {"LaunchCurtain", "ShareExtras", "Downloads"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        assertTrue(Device.curtainShown(activity));
        assertEquals(112, bridge.getWebView().getSettings().getTextZoom());

        // The scale is changed before a fresh launch, because the zoom is asserted on the new
        // activity, not the first.
        RuntimeEnvironment.setFontScale(0.85f);
        assertEquals(100, launchFromLauncher().getBridge().getWebView().getSettings().getTextZoom());
    }
}
