/*
 * Opens a URL with ACTION_VIEW, routed to WhatsApp when it is installed and otherwise left to
 * whichever app the system picks.
 */
package courierservice.zipping.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class WhatsAppLinkOpener {

    public static void openLink(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (new ShareHelper(activity).isWhatsAppInstalled(activity)) {
            intent.setPackage(ShareHelper.WHATSAPP);
        }
        activity.startActivity(intent);
    }
}
