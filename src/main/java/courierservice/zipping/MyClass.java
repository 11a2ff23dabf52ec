/*
 * Application subclass that enables multidex and, at startup, initializes OneSignal so that
 * notifications arriving while the app is open are shown as system notifications.
 */
package courierservice.zipping;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.onesignal.OneSignal;

public class MyClass extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        MultiDex.install(this);

        // OneSignal Initialization
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
    }

}
