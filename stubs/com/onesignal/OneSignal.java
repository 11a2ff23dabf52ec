// Stand-in for the OneSignal push SDK, which can't be had whole here (its Firebase and
// Play services dependencies are not served) and whose push service commands other machines.
// It holds only the members that MyClass calls, and logs that the push service started.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private OSInFocusDisplayOption displayOption;
        private boolean unsubscribeWhenDisabled;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            this.unsubscribeWhenDisabled = unsubscribe;
            return this;
        }

        /**
         * Only logs here; the real SDK's init starts OneSignal and registers for push.
         */
        public void init() {
            Log.i("OneSignal", "push service started (stand-in) for " + context.getPackageName()
                    + ", in focus: " + displayOption
                    + ", unsubscribe when disabled: " + unsubscribeWhenDisabled);
        }
    }
}
