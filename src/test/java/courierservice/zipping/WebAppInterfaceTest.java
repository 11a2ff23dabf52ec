/*
 * Robolectric tests for the JavaScript bridge that ShowWebView registers under the name android,
 * calling its methods as the page would and checking their effects. They cover clipboard and
 * toasts, the loader dialog posted from other threads, app name and package, downloads from a
 * local HTTP server into external storage, image and text sharing to WhatsApp or WhatsApp
 * Business, installed checks, font size and sound playback. start builds the activity and keeps
 * the bridge and both shadows. install registers packages by name so the installed checks and
 * shares can take their WhatsApp paths.
 */
package courierservice.zipping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    private ShowWebView activity;
    private WebView webView;
    private WebAppInterface bridge;
    private ShadowActivity shadowActivity;
    private ShadowPackageManager packageManager;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ShowWebView.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
        shadowActivity = shadowOf(activity);
        // Drops any intent started during setup so that each test's getNextStartedActivity sees
        // only the bridge's own.
        shadowActivity.clearNextStartedActivities();
        packageManager = shadowOf(activity.getPackageManager());
    }

    /**
     * A PackageInfo carrying only the name is enough for getPackageInfo to find the package.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packageManager.installPackage(info);
    }

    /**
     * Reads the text of the first item in the primary clip.
     */
    private String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void copyPutsTextOnClipboardWithToast() {
        bridge.copytext("Parcel 42, Main St");
        assertEquals("Parcel 42, Main St", clipboardText());
        assertEquals("Description Copied to Clipboard!", ShadowToast.getTextOfLatestToast());

        // The business _c variant also copies its text to the clipboard.
        bridge.sharedatawhatsappbusiness_c("Parcel 43");
        assertEquals("Parcel 43", clipboardText());
    }

    @Test
    public void loaderShowsThenDismissesOnUiThread() throws Exception {
        // Hiding before anything is shown, then draining the main looper, must pass without error.
        bridge.hideLoader();
        shadowOf(Looper.getMainLooper()).idle();

        // A real WebView calls the bridge from a background thread
        Thread page = new Thread(() -> bridge.showLoader());
        // join returns once the call has posted its work; the dialog appears only after the main
        // looper is idled.
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        page = new Thread(() -> bridge.hideLoader());
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog instance is expected to be dismissed, not replaced.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void appFacts() {
        assertEquals("Zipping Courier", bridge.getappname());
        assertEquals("courierservice.zipping", bridge.getpackagename());
    }

    @Test
    public void downloadFetchesIntoExternalStorageOrAnswersFalse() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; HttpServer matches contexts by path prefix, so missing.jpg
        // finds no handler and gets a 404.
        server.createContext("/catalog/img1.jpg", exchange -> {
            byte[] body = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/catalog/";
            // Worked case: folder /Catalog and name /img1.jpg put the ten bytes at
            // Catalog/img1.jpg under external storage, and the call returns true.
            assertTrue(bridge.downloaddatajava(base + "img1.jpg", "Catalog", "/Catalog", "/img1.jpg"));
            File file = new File(Environment.getExternalStorageDirectory(), "Catalog/img1.jpg");
            assertEquals("jpeg bytes", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

            // An error status gives false.
            assertFalse(bridge.downloaddatajava(base + "missing.jpg", "Catalog", "/Catalog", "/missing.jpg"));
            // A folder of /../Catalog would land beside external storage; it is refused with
            // false, and no folder appears there.
            assertFalse(bridge.downloaddatajava(base + "img1.jpg", "Catalog", "/../Catalog", "/img1.jpg"));
            assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "Catalog").exists());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Creates an empty file under Catalog in external storage, making its folders; a name
     * containing .. lands elsewhere.
     */
    private File image(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Catalog/" + name);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void shareImagesSendsExistingFilesToWhatsApp() throws Exception {
        File first = image("a.jpg");
        File second = image("b.jpg");
        // Catalog/../../outside.jpg is the same file as /../outside.jpg in the JSON: it exists but
        // lies outside external storage.
        image("../../outside.jpg");
        // Of the four paths, only a.jpg and b.jpg are expected to be shared, in that order:
        // outside.jpg leaves storage and gone.jpg was never created.
        String json = "{\"product_image\":[{\"path\":\"/Catalog/a.jpg\"},{\"path\":\"/../outside.jpg\"},"
                + "{\"path\":\"/Catalog/gone.jpg\"},{\"path\":\"/Catalog/b.jpg\"}]}";

        // Without WhatsApp installed, the share starts no activity.
        bridge.sharedatawhatsapp(json);
        assertNull(shadowActivity.getNextStartedActivity());

        install("com.whatsapp");
        bridge.sharedatawhatsapp(json);
        Intent sent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        List<Uri> images = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(new Uri[]{Uri.fromFile(first), Uri.fromFile(second)}, images.toArray());

        // The business variant is checked only for its success toast.
        bridge.sharedatawhatsappbusiness(json);
        assertEquals("Downloaded Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTextSendsToWhatsAppOrBusiness() {
        install("com.whatsapp");
        install("com.whatsapp.w4b");

        bridge.sharedatawhatsapp_c("Your parcel is on its way");
        Intent sent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Your parcel is on its way", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The second argument picks the target package: WhatsAppBusiness sends to
        // com.whatsapp.w4b.
        bridge.shareTextToWhatsApp("Delivered", "WhatsAppBusiness");
        sent = shadowActivity.getNextStartedActivity();
        assertEquals("com.whatsapp.w4b", sent.getPackage());
        assertEquals("Delivered", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void installedChecksTellWhatsAppFromBusiness() {
        // Each check looks only at its own package.
        install("com.whatsapp");
        assertTrue(bridge.chkwhatsappinstalled());
        assertFalse(bridge.chkwhatsappbusinessinstalled());

        packageManager.deletePackage("com.whatsapp");
        install("com.whatsapp.w4b");
        assertFalse(bridge.chkwhatsappinstalled());
        assertTrue(bridge.chkwhatsappbusinessinstalled());
    }

    @Test
    public void fontSizeIsSetOnUiThread() {
        // The setting is applied through the main looper, so it shows only after idling.
        bridge.fontSizeLargest();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebSettings.TextSize.LARGEST, webView.getSettings().getTextSize());
    }

    @Test
    public void playSoundPlaysKnownRawResourceOnly() {
        // Gives every data source a 200 ms duration and zero preparation delay, so a created
        // player can prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player's shadow as it is created, so the count shows how many sounds were
        // attempted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        bridge.playSound("beep");
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // A name with no raw resource creates no player.
        bridge.playSound("no_such_sound");
        assertEquals(1, players.size());
    }
}
