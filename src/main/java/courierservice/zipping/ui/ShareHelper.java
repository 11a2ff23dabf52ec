/*
 * Sends text or images to WhatsApp or WhatsApp Business by pinning the target package on a share
 * intent, and checks whether either app is installed. The context given to the constructor
 * launches the intents, while the installed checks use the context passed to them. Every share
 * goes through send, which sets the package and starts the activity.
 */
package courierservice.zipping.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StrictMode;

import java.io.File;
import java.util.ArrayList;

public class ShareHelper {
    static final String WHATSAPP = "com.whatsapp";
    private static final String WHATSAPP_BUSINESS = "com.whatsapp.w4b";

    private Context context;

    public ShareHelper(Context ctx) {
        context = ctx;
    }

    /**
     * Uses the context passed here, not the one held from the constructor.
     */
    public boolean isWhatsAppInstalled(Context ctx) {
        return isInstalled(ctx, WHATSAPP);
    }

    public boolean isWhatsAppBusinessInstalled(Context ctx) {
        return isInstalled(ctx, WHATSAPP_BUSINESS);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so catching
     * it is how absence is detected.
     */
    private static boolean isInstalled(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareImages(File[] files, String text) {
        // File URIs go to another app: lift the VM policy's check on them
        StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(policy);

        ArrayList<Uri> uris = new ArrayList<>();
        // Each file becomes a file: URI, in input order; an empty array still sends an intent with
        // an empty list.
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Images always go to the regular WhatsApp package, never the Business one.
        send(intent, WHATSAPP);
    }

    public void shareText(String text) {
        send(textIntent(text), WHATSAPP);
    }

    public void shareTextMessage(String text) {
        send(textIntent(text), WHATSAPP_BUSINESS);
    }

    private static Intent textIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * With a package pinned, startActivity throws ActivityNotFoundException when that app is not
     * installed instead of offering a chooser.
     */
    private void send(Intent intent, String packageName) {
        intent.setPackage(packageName);
        context.startActivity(intent);
    }
}
