/*
 * Hosts the courier's site in a full-screen WebView and adds native features around it. onCreate
 * configures the WebView, exposes a WebAppInterface to page scripts as "android" and loads the
 * login page, then setupWebView requests permissions and installs the navigation and chrome
 * clients. Link taps are routed three ways: WhatsApp links go to WhatsAppLinkOpener, foreign or
 * "ExternalLinks" URLs go to other apps, and own-site URLs stay in the WebView. A page's file
 * input stores its callback in filePathCallback and opens a chooser under request code 1, and
 * onActivityResult passes the result to handleFileResult, which answers that callback and clears
 * it. A global-layout listener shrinks the content view while the keyboard covers more than a
 * quarter of the window.
 */
package courierservice.zipping;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import courierservice.zipping.ui.WhatsAppLinkOpener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowWebView extends Activity {

    /**
     * Starting page; its host, accounts.parcelhub.example, ends with ".parcelhub.example", so
     * isOwnSite accepts it and later links on it stay in the WebView.
     */
    String loginUrl;
    /**
     * Covers the WebView until the first page finishes loading.
     */
    private ImageView splashImage;
    private WebView webView;
    /**
     * Pending answer for the page's file input on Lollipop and later; onShowFileChooser sets it
     * and handleFileResult answers and clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * A "file:" URI string for the temp photo last handed to the camera, used when the camera
     * result carries no Intent.
     */
    private String cameraPhotoPath;
    /**
     * Callback answered by the KitKat-and-older branch of handleFileResult, with capturedUri as
     * the fallback when the result Intent is null.
     */
    private ValueCallback<Uri> uploadMessage;
    private Uri capturedUri = null;

    // Keyboard Resizing
    private int usableHeightPrevious;
    /**
     * Root of the layout set by setContentView; its height is what the keyboard handling changes.
     */
    private View contentView;
    private FrameLayout.LayoutParams contentLayoutParams;

    /**
     * Recomputes the content height from the visible window frame. Example: with a root of 2000 px
     * and 1200 px visible, the gap is 800 > 500, so the height becomes 1200; with 1900 px visible,
     * the gap is 100 and the full 2000 is restored.
     */
    private void adjustLayoutForKeyboard() {
        int usableHeightNow = getVisibleHeight();
        // requestLayout triggers another global layout pass, and without this comparison each pass
        // would set the height and request layout again.
        if (usableHeightNow != usableHeightPrevious) {
            int rootViewHeight = contentView.getRootView().getHeight();
            int heightDifference = rootViewHeight - usableHeightNow;
            // Only a gap larger than a quarter of the root counts as a keyboard, so small gaps
            // such as system bars leave the full height.
            if (heightDifference > (rootViewHeight / 4)) {
                contentLayoutParams.height = rootViewHeight - heightDifference;
            } else {
                contentLayoutParams.height = rootViewHeight;
            }
            contentView.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private void attachKeyboardListener(Activity activity) {
        // Must run after setContentView, because the layout's root is taken as the first child of
        // the content frame.
        FrameLayout content = activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                adjustLayoutForKeyboard();
            }
        });
        // The content frame is a FrameLayout, so its child carries FrameLayout.LayoutParams;
        // adjustLayoutForKeyboard edits the height on this same object.
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    /**
     * If any one permission is missing, the whole array is requested with request code 0,
     * including permissions already granted; if all are granted, nothing is requested.
     */
    public static void requestPermissionsIfNeeded(
            Activity activity, String[] permissions) {
        boolean requestPermissions = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions = true;
                break;
            }
        }
        if (requestPermissions) {
            ActivityCompat.requestPermissions(activity, permissions, 0);
        }
    }

    // Only the courier's own site loads in the WebView, where pages get the "android" bridge
    private static boolean isOwnSite(String url) {
        // The host is null for URLs without an authority, such as "mailto:" links, and those count
        // as foreign.
        String host = Uri.parse(url).getHost();
        // The leading dot in the suffix check makes "shop.parcelhub.example" match while
        // "otherparcelhub.example" does not.
        return host != null && (host.equals("parcelhub.example") || host.endsWith(".parcelhub.example"));
    }

    /**
     * The visible frame excludes the area under the keyboard, so with top 60 and bottom 1200 this
     * returns 1140.
     */
    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    private void setupWebView() {
        // Request permissions for File Attachment
        String[] PERMISSIONS = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
                Manifest.permission.SEND_SMS
        };
        // Asked once at startup, so camera and file access are settled before any file input
        // opens.
        requestPermissionsIfNeeded(this, PERMISSIONS);

        // A WebView keeps one WebViewClient, so the client that onCreate installs after this
        // method returns takes this one's place.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("wwwwww", url);

                // The WhatsApp prefix is checked first, so such links go to WhatsAppLinkOpener
                // even if they would also match the external rule.
                if (url.startsWith("https://wa")) {
                    WhatsAppLinkOpener.openLink(ShowWebView.this, url);
                    return true;
                }else if(url.contains("ExternalLinks") || !isOwnSite(url)){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
                else {
                    // Own-site pages load in this WebView; returning true stops WebView from
                    // loading the URL a second time.
                    view.loadUrl(url);
                    return true;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Passes the message to the three-argument overload, which does nothing; returning
                // true marks the message as handled.
                onConsoleMessage(message.message(), message.lineNumber(), message.sourceId());
                return true;
            }

            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // A chooser left unanswered still has to get a value, so it receives null before
                // the new callback replaces it.
                if (ShowWebView.this.filePathCallback != null) {
                    ShowWebView.this.filePathCallback.onReceiveValue(null);
                    ShowWebView.this.filePathCallback = null;
                }
                ShowWebView.this.filePathCallback = filePathCallback;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File photoFile = null;
                // The camera is offered only when some app handles image capture; if creating the
                // temp file throws, the camera intent is dropped and only the content picker
                // remains.
                if (takePictureIntent.resolveActivity(ShowWebView.this.getPackageManager()) != null) {
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                    } catch (IOException ex) {
                        Log.e("TEST", "Unable to create Image File", ex);
                    }
                    if (photoFile != null) {
                        // The "file:" prefix makes Uri.parse in handleFileResult produce a file
                        // URI for the photo.
                        cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        // EXTRA_OUTPUT tells the camera to write the image into this file, which
                        // is why handleFileResult falls back to cameraPhotoPath when the result
                        // Intent is null.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }
                // Picker for any MIME type, limited to openable content and allowing several items
                // at once.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");
                contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                contentSelectionIntent.setAction(Intent.ACTION_GET_CONTENT);

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }
                // The chooser shows the picker with the camera as an extra entry; request code 1
                // is the code onActivityResult routes to handleFileResult.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivityForResult(chooserIntent, 1);
                // Returning true tells WebView that filePathCallback will be answered later.
                return true;
            }

            private File createImageFile() throws IOException {
                // Names follow "JPEG_<yyyyMMdd_HHmmss>_", and createTempFile adds a unique suffix
                // and ".jpg", so two photos taken in the same second still get different files.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                File storageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }
                return File.createTempFile(imageFileName, ".jpg", storageDir);
            }
        });
    }

    /**
     * Turns a chooser result into the URIs the page's file input receives, answers the pending
     * callback and then clears it.
     */
    public void handleFileResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Other request codes, or a result arriving with no pending callback, go to the
            // default handling.
            if (requestCode != 1 || filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            Uri[] results = null;
            // A cancelled or failed result leaves results null, so the page receives null and sees
            // no file chosen.
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    // No Intent with RESULT_OK means the camera wrote to EXTRA_OUTPUT, so the page
                    // receives the single URI "file:<path>.jpg".
                    if (cameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(cameraPhotoPath)};
                    }
                } else {
                    // A single pick arrives as the Intent's data URI.
                    if (data.getData() != null) {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    } else {
                        // A multiple pick arrives as ClipData, and each item becomes one entry, so
                        // three selected files give an array of three URIs.
                        ClipData clipData = data.getClipData();

                        if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                            }
                        }
                    }
                }
            }
            // Clearing the field keeps the next onShowFileChooser from answering this callback a
            // second time.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (requestCode == 1 && uploadMessage != null) {
                if (requestCode == 1) {
                    if (null == uploadMessage)
                        return;

                    Uri result = null;
                    try {
                        if (resultCode != RESULT_OK) {
                            result = null;
                        } else {
                            // retrieve from the private variable if the intent is null
                            result = data == null ? capturedUri : data.getData();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "activity :" + e,
                                Toast.LENGTH_LONG).show();
                    }
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1 and 2 are file-chooser results; every other code goes to the default
        // handling.
        if (requestCode == 1 || requestCode == 2) {
            handleFileResult(requestCode, resultCode, data);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    // Go back in the web history before leaving the activity
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain imgSplash and webView1, which are looked up right after this
        // call.
        setContentView(R.layout.show_web_view);

        splashImage = findViewById(R.id.imgSplash);

        loginUrl = "https://accounts.parcelhub.example/login";

        webView = findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);

        // Every page loaded in this WebView can call WebAppInterface through the "android" object;
        // the navigation rules further down send foreign-host links to other apps.
        webView.addJavascriptInterface(new WebAppInterface(this, webView), "android");
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        // Zoom Control
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setGeolocationEnabled(true);
        // DOM storage and the database setting let site scripts keep data on the device between
        // visits.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.loadUrl(loginUrl);

        // WebView debugging over the developer tools is switched on only in debuggable builds and
        // only on KitKat or later.
        if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        setupWebView();

        // Hide/show keyboard as needed
        attachKeyboardListener(this);

        // Takes the place of the client from setupWebView with the same link routing, and also
        // hides the splash once a page has finished loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hide Splash
                splashImage.setVisibility(View.GONE);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("wwwwww", url);

                if (url.startsWith("https://wa")) {
                    WhatsAppLinkOpener.openLink(ShowWebView.this, url);
                    return true;
                }else if(url.contains("ExternalLinks") || !isOwnSite(url)){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
                else {
                    view.loadUrl(url);
                    return true;
                }
            }
        });
    }
}
