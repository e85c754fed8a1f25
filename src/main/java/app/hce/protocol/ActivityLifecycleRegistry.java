package app.hce.protocol;

import android.app.Application;

public class ActivityLifecycleRegistry {
    public static void register(Application application, ActivityLifecycleListener listener) {
        application.registerActivityLifecycleCallbacks(listener);
    }
}
