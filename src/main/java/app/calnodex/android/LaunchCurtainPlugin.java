/*
 * Gives the web app a hide call that passes the bridge's WebView to MainActivity, so the launch
 * curtain fades only after the page has drawn.
 */
package app.calnodex.android;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Lets the web app end the launch curtain. */
@CapacitorPlugin(name = "LaunchCurtain")
public class LaunchCurtainPlugin extends Plugin {
    @PluginMethod
    public void hide(PluginCall call) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideLaunchCurtain(
                    getBridge().getWebView());
        }
        call.resolve();
    }
}
