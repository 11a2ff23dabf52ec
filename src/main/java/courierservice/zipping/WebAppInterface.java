/*
 * Native functions that page scripts call through the "android" object: clipboard copy, a loading
 * dialog, app name and package, downloads to external storage, sharing through ShareHelper, text
 * size and raw-resource sounds. Paths sent by the page are appended to the external storage root
 * and checked with isInside before any writing or sharing. Bridge calls arrive off the UI thread,
 * so the text-size methods post their WebView changes to it. The context and WebView are fixed at
 * construction; ShowWebView passes itself and its WebView.
 */
package courierservice.zipping;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import courierservice.zipping.ui.LoadingDialog;
import courierservice.zipping.ui.ShareHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    /**
     * Source of system services, toasts, strings and raw resources.
     */
    private Context context;
    private WebView webView;

    WebAppInterface(Context ctx, WebView web) {
        context = ctx;
        webView = web;
    }

    @JavascriptInterface
    public void copytext(String s) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("Description", s);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "Description Copied to Clipboard!", Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void showLoader() {
        LoadingDialog.show(context);
    }

    @JavascriptInterface
    public void hideLoader() {
        LoadingDialog.dismiss();
    }

    @JavascriptInterface
    public String getappname() {
        // Lets the page read the app's display name from the app_name string resource.
        return context.getString(R.string.app_name);
    }

    @JavascriptInterface
    public String getpackagename() {
        return context.getPackageName();
    }

    @JavascriptInterface
    public boolean downloaddatajava(String url, String foldername, String filename, String appendtext) {
        boolean fileExists = false;

        Log.i("data", url);

        boolean downloadSuccess = downloadFile(url, appendtext, filename);

        if (downloadSuccess) {

            File myDir = Environment.getExternalStorageDirectory();
            File myFile = new File(myDir.getAbsolutePath() + filename + appendtext);
            if (myFile.exists()) {
                fileExists = true;
            }
        }
        return fileExists;
    }

    /**
     * Not exposed to scripts; it returns true when the file is already present or has been
     * downloaded, and false after an IOException or when the path would leave external storage.
     */
    public boolean downloadFile(String downloadUrl, String appendtext, String filename) {
        Log.i("DownloadCatalog", downloadUrl);

        File storageDirectory = Environment.getExternalStorageDirectory();

        File downloadDirectory = new File(storageDirectory.getAbsolutePath() + filename);
        // Both the folder and the final file are checked, so ".." in either filename or appendtext
        // is refused before any folder is created.
        if (!isInside(storageDirectory, downloadDirectory) || !isInside(storageDirectory, new File(downloadDirectory, appendtext))) {
            return false;
        }

        if (!downloadDirectory.exists()) {
            downloadDirectory.mkdirs();
        }

        File myFile = new File(storageDirectory.getAbsolutePath() + filename + appendtext);

        boolean fileExists = true;

        // An existing file counts as success without being downloaded again.
        if (!myFile.exists()) {
            try {

                File file = new File(downloadDirectory, appendtext);

                URL url = new URL(downloadUrl);
                URLConnection connection = null;
                // Permits the blocking network read on the calling thread, since the whole
                // download runs synchronously inside this call.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                connection = url.openConnection();
                // Try-with-resources closes both streams; data is copied in 1024-byte chunks until
                // read returns -1.
                try (InputStream input = connection.getInputStream();
                     FileOutputStream fos = new FileOutputStream(file)) {
                    byte buffer[] = new byte[1024];
                    int bytesread = 0;
                    while ((bytesread = input.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesread);
                    }
                    fos.flush();
                }

            } catch (IOException e) {
                e.printStackTrace();
                System.out.println(appendtext + " not downloaded");
                fileExists = false;
            }
        }
        if (fileExists)
            System.out.println(appendtext + " downloaded");
        return fileExists;
    }

    // The page names paths under external storage: ".." may not lead out of it
    private static boolean isInside(File folder, File file) {
        // The URI is normalized before comparing, so "<storage>/../etc" reduces to "/etc" and
        // fails the prefix test; the added separator keeps a sibling such as "<storage>2" from
        // matching.
        return file.toURI().normalize().getPath().startsWith(folder.getAbsolutePath() + File.separator);
    }

    @JavascriptInterface
    public void sharedatawhatsapp(String desc) {
        // Share Product Images
        shareProductImages(desc, "WhatsApp");
    }

    @JavascriptInterface
    public void sharedatawhatsappbusiness(String desc) {

        // Share Product Images
        shareProductImages(desc, "WhatsAppBusiness");

    }

    @JavascriptInterface
    public void sharedatawhatsapp_c(String desc) {
        // Sends the text to WhatsApp, if it is installed, through ShareHelper.
        shareTextToWhatsApp(desc, "WhatsApp");
    }

    @JavascriptInterface
    public void sharedatawhatsappbusiness_c(String desc) {
        // Copies the description to the clipboard and shows a toast, exactly as copytext does.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("Description", desc);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "Description Copied to Clipboard!", Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public boolean chkwhatsappinstalled() {
        // Returns ShareHelper's answer for whether WhatsApp is installed.
        ShareHelper shareHelper = new ShareHelper(context);

        if (shareHelper.isWhatsAppInstalled(context)) {
            return true;
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public boolean chkwhatsappbusinessinstalled() {
        // Returns ShareHelper's answer for whether WhatsApp Business is installed.
        ShareHelper shareHelper = new ShareHelper(context);

        if (shareHelper.isWhatsAppBusinessInstalled(context)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Expects JSON like {"product_image":[{"path":"/Catalog/a.jpg"}]}; a missing key or malformed
     * text throws JSONException, which is printed, and nothing is shared.
     */
    public void shareProductImages(String data, String type) {
        try {
            JSONObject jsonObj = new JSONObject(data);

            JSONArray productImages = jsonObj.getJSONArray("product_image");
            List<File> fileList = new ArrayList<>();
            for (int i = 0; i < productImages.length(); i++) {
                JSONObject productImage = productImages.getJSONObject(i);
                String path = productImage.getString("path");
                File storageDirectory = Environment.getExternalStorageDirectory();
                File myFile = new File(storageDirectory.getAbsolutePath() + path);

                // A path that does not exist or lies outside external storage is skipped, so the
                // share goes ahead with the remaining files.
                if (myFile.exists() && isInside(storageDirectory, myFile)) {
                    fileList.add(myFile);
                }
            }
            File[] files = fileList.toArray(new File[fileList.size()]);

            // Share Images
            ShareHelper shareHelper = new ShareHelper(context);

            // The type values come as string literals from the bridge methods above, and equal
            // literals are the same interned object, so these identity comparisons match them; the
            // WhatsApp path shares the files with empty text, while the Business path only shows a
            // toast.
            if (type == "WhatsApp") {
                if (shareHelper.isWhatsAppInstalled(context))
                    shareHelper.shareImages(files, "");
            } else if (type == "WhatsAppBusiness") {
                Toast.makeText(context, "Downloaded Successfully", Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void shareTextToWhatsApp(String desc, String type) {
        ShareHelper shareHelper = new ShareHelper(context);

        if (type == "WhatsApp") {
            if (shareHelper.isWhatsAppInstalled(context))
                shareHelper.shareText(desc);
        } else if (type == "WhatsAppBusiness") {
            if (shareHelper.isWhatsAppBusinessInstalled(context))
                shareHelper.shareTextMessage(desc);
        }
    }

    @JavascriptInterface
    public void fontSizeSmallest() {
        // Bridge methods run on a background thread, but the WebView and its settings are used on
        // the UI thread, so the change is posted there.
        webView.post(new Runnable() {
            public void run() {
                webView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);

            }
        });
    }

    @JavascriptInterface
    public void fontSizeSmaller() {
        // Posted to the UI thread like fontSizeSmallest, with the next step up in text size.
        webView.post(new Runnable() {
            public void run() {
                webView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
            }
        });
    }

    @JavascriptInterface
    public void fontSizeLarger() {
        // Posted to the UI thread like the methods above, one step larger than normal.
        webView.post(new Runnable() {
            public void run() {
                webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
            }
        });
    }

    @JavascriptInterface
    public void fontSizeLargest() {
        webView.post(new Runnable() {
            // Posted to the UI thread, setting the largest text size.
            public void run() {
                webView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
            }
        });
    }

    @JavascriptInterface
    public void playSound(String sound) {
        // Look up the sound among the raw resources by name
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        // getIdentifier returns 0 when no raw resource has that name, so unknown names play
        // nothing.
        if (id > 0) {
            MediaPlayer mp = MediaPlayer.create(context, id);
            // MediaPlayer.create returns null when the resource cannot be prepared.
            if (mp == null) {
                return;
            }
            // No reference to the player is kept, so it releases itself once playback ends.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }
    }
}
