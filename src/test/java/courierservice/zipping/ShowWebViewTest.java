/*
 * Robolectric tests for the ShowWebView activity that hosts the app's web page. They cover startup
 * (application class, login URL, JavaScript bridge, permissions, splash), the routing of link
 * clicks, the file chooser with and without a camera, back navigation and resizing for the
 * keyboard. Each test rebuilds the activity in start and takes the WebView and both shadows from
 * it; the shadows record loaded URLs, started activities and the registered clients. The file
 * chooser tests share openChooser, which fires the chooser and leaves whatever the page would
 * receive in received.
 */
package courierservice.zipping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShowWebViewTest {
    private ShowWebView activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private ShadowActivity shadowActivity;
    /**
     * Last value given to the file chooser callback; null after a cancel.
     */
    private Uri[] received;

    @Before
    public void start() {
        // setup drives the activity through create, start and resume, so the WebView, its clients
        // and the permission request from onCreate are all in place.
        activity = Robolectric.buildActivity(ShowWebView.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        shadowActivity = shadowOf(activity);
    }

    @Test
    public void startLoadsLoginPageWithBridgeAndHidesSplashWhenFinished() {
        // The application class must be MyClass; MultiDex must have logged, and the push library's
        // init must have logged exactly once.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyClass);
        assertFalse(ShadowLog.getLogsForTag("MultiDex").isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("OneSignal").size());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("https://accounts.parcelhub.example/login", shadowWebView.getLastLoadedUrl());
        assertTrue(shadowWebView.getJavascriptInterface("android") instanceof WebAppInterface);

        // Only the last permission request is inspected, and containsAll lets it ask for more than
        // these six.
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.SEND_SMS)));

        View splash = activity.findViewById(R.id.imgSplash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Robolectric loads no page, so onPageFinished is invoked by hand to trigger the splash
        // hide.
        shadowWebView.getWebViewClient().onPageFinished(webView, activity.loginUrl);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void linksGoToWhatsAppOutsideOrTheWebView() {
        // Drops intents started during setup, so getNextStartedActivity sees only the ones caused
        // below.
        shadowActivity.clearNextStartedActivities();
        PackageInfo whatsAppPackage = new PackageInfo();
        whatsAppPackage.packageName = "com.whatsapp";
        // Registering a package named com.whatsapp makes the installed check succeed.
        shadowOf(activity.getPackageManager()).installPackage(whatsAppPackage);
        WebViewClient client = shadowWebView.getWebViewClient();

        // A wa.me link is consumed (true) and sent to WhatsApp as an ACTION_VIEW with the same
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://wa.me/15550100"));
        Intent whatsApp = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals("https://wa.me/15550100", whatsApp.getDataString());

        // Links under the ExternalLinks path of the app's own host still open outside the WebView.
        String external = "https://parcelhub.example/ExternalLinks/track";
        assertTrue(client.shouldOverrideUrlLoading(webView, external));
        Intent view = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(external, view.getDataString());

        // A foreign host opens outside, and the WebView stays on the login page it loaded at
        // start.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        assertEquals("https://other.example/page", shadowActivity.getNextStartedActivity().getDataString());
        assertEquals(activity.loginUrl, shadowWebView.getLastLoadedUrl());

        // Any other page on the app's host loads inside the WebView and starts no activity, yet
        // the method still returns true.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://parcelhub.example/orders"));
        assertEquals("https://parcelhub.example/orders", shadowWebView.getLastLoadedUrl());
        assertNull(shadowActivity.getNextStartedActivity());
    }

    /**
     * Fires the page's file chooser with a callback that stores the result in received. It then
     * checks the intent the activity started: request code 1 and a chooser wrapping a multi-select
     * GET_CONTENT for any type. It returns the chooser so receiveResult can deliver a result back
     * to it.
     */
    private Intent openChooser() {
        shadowActivity.clearNextStartedActivities();
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, value -> received = value, null);
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent content = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("*/*", content.getType());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        return started.intent;
    }

    @Test
    public void fileChooserHandsPickedFilesOrNullToThePage() {
        Intent chooser = openChooser();
        // Initial intent 0 is the camera capture; with no camera app registered it carries no
        // output URI.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Uri picked = Uri.parse("content://files/doc.pdf");
        // A single pick arrives as data and becomes a one-element array.
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received);

        chooser = openChooser();
        Uri first = Uri.parse("content://files/a.jpg");
        Uri second = Uri.parse("content://files/b.jpg");
        // Several picks arrive as ClipData and come back in item order, here a.jpg then b.jpg.
        ClipData clip = ClipData.newRawUri("files", first);
        clip.addItem(new ClipData.Item(second));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{first, second}, received);

        chooser = openChooser();
        // A cancel hands null to the callback.
        shadowActivity.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received);
    }

    /** The device's media provider, which Robolectric lacks: a target below 30 has file URIs scanned. */
    public static class MediaScanner extends ContentProvider {
        static final Uri SCANNED = Uri.parse("content://media/external/images/media/1");

        /**
         * Answers every method with the same URI and ignores its arguments, so the capture
         * intent's output can be matched against SCANNED.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return scanned;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the other members are required
         * by ContentProvider and do nothing here.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void fileChooserOffersTheCameraAndReturnsItsPhoto() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registers a handler for ACTION_IMAGE_CAPTURE so the activity finds a camera, then
        // installs MediaScanner under the media authority to answer the scan call.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

        Intent chooser = openChooser();
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The output URI comes from the provider, while the photo file itself is created in the
        // public Pictures folder, exactly one of it.
        assertEquals(MediaScanner.SCANNED, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File[] photos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, photos.length);

        // The camera returns RESULT_OK with no data, so the page must get the file: URI of the
        // photo created before the chooser opened.
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.parse("file:" + photos[0].getAbsolutePath())}, received);
    }

    @Test
    public void backGoesBackInHistoryElseCloses() {
        // With history, back calls goBack once and leaves the activity open; without it, back
        // finishes the activity.
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contentShrinksWhileKeyboardCoversOverAQuarter() {
        // The first child of the content view is the view whose layout height gets resized.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int rootHeight = content.getRootView().getHeight();
        // Robolectric's visible frame is the display: the keyboard takes the lower half of it
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Worked case: with a root of 800 px the visible frame becomes 400, and the child's height
        // is expected to be 400.
        display.setHeight(rootHeight / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(rootHeight / 2, content.getLayoutParams().height);

        // Restoring the full frame gives the full root height back.
        display.setHeight(rootHeight);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(rootHeight, content.getLayoutParams().height);
    }
}
