/*
 * Validates a download request from the web app and hands it to the system DownloadManager, which
 * saves the file under Movies/Neat Trip and shows a notification when it finishes. The caller gets
 * back the enqueue id; a missing or non-https url, or any exception while building or enqueuing
 * the request, rejects the call instead.
 */
package app.calnodex.android;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Downloads a video into the device's Movies directory through
 * DownloadManager.
 */
@CapacitorPlugin(name = "Downloads")
public class DownloadsPlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        String url = call.getString("url");
        String fileName = call.getString("fileName", "Neat Trip.mp4");
        if (url == null || !url.startsWith("https://")) {
            call.reject("an https url is needed");
            return;
        }
        // Each of / \ : * ? " < > | becomes a hyphen, so a name like a/b:c.mp4 is saved as
        // a-b-c.mp4 rather than creating subfolders.
        String safeName = fileName.replaceAll("[/\\\\:*?\"<>|]", "-");
        String title = call.getString("title", safeName);
        try {
            DownloadManager manager =
                    (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(title)
                    .setMimeType(call.getString("mimeType", "video/mp4"))
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_MOVIES, "Neat Trip/" + safeName);
            // The web app receives this id as result.id.
            long id = manager.enqueue(request);
            JSObject result = new JSObject();
            result.put("id", id);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("download failed", e);
        }
    }
}
