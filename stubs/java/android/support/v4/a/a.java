// Stand-in for the support library's ActivityCompat: only "should show permission rationale",
// handed on to the platform's Activity method.
package android.support.v4.a;

import android.app.Activity;

public class a {
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
