/*
 * Stand-in for the Google Play services app, which these machines lack: whether it is there and
 * current. The served client library asks it here; it answers SUCCESS unless a test sets another
 * ConnectionResult code.
 */
package engine;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {

    public static int availability = ConnectionResult.SUCCESS;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // Ignores minApkVersion, which the real check compares with the installed version.
        return availability;
    }
}
