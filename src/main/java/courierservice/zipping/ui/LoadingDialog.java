/*
 * Shows and hides one app-wide progress spinner from any thread. Both calls post to the main
 * looper, so they run in call order on the UI thread. The static field stops a second show from
 * stacking another dialog and turns dismiss into a no-op when none is up.
 */
package courierservice.zipping.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LoadingDialog {
    private static ProgressDialog dialog;

    // The bridge calls these from a background thread: the dialog lives on the UI thread
    public static void show(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (dialog == null) {
                    // Indeterminate and not cancelable, so only dismiss removes it.
                    dialog = ProgressDialog.show(context, null, "Loading...", true, false);
                }
            }
        });
    }

    public static void dismiss() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }
}
