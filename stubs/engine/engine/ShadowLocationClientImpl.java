/*
 * Stand-in for the Google Play services app, which these machines lack: its geofencing service.
 * Where the served location client (com.google.android.gms.internal.location.zzaz) would call the
 * app to add or remove geofences, the app keeps them here, with the PendingIntent each was added
 * with, and answers the client's result holder. At most 100 geofences are kept, as the app allows.
 * When the device crosses a border (crossBorder, called by a run), the app sends the geofence's
 * PendingIntent with the extras the served GeofencingEvent.fromIntent reads.
 */
package engine;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.google.android.gms.internal.location.zzaz")
public class ShadowLocationClientImpl extends ShadowBaseGmsClient {

    private static final Map<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();
    private static final Map<String, PendingIntent> intents = new LinkedHashMap<String, PendingIntent>();

    static void reset() {
        geofences.clear();
        intents.clear();
    }

    /** The request ids of the geofences the app monitors. */
    public static List<String> monitored() {
        return new ArrayList<String>(geofences.keySet());
    }

    @Implementation
    protected void zza(GeofencingRequest request, PendingIntent intent, BaseImplementation.ResultHolder<Status> holder) {
        List<Geofence> added = request.getGeofences();
        if (geofences.size() + added.size() > 100) {
            holder.setResult(new Status(LocationStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES));
            return;
        }
        for (Geofence geofence : added) {
            geofences.put(geofence.getRequestId(), geofence);
            intents.put(geofence.getRequestId(), intent);
        }
        holder.setResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected void zza(@ClassName("com.google.android.gms.location.zzal") Object request, BaseImplementation.ResultHolder<Status> holder) {
        for (String id : ReflectionHelpers.<List<String>>getField(request, "zzbu")) {
            geofences.remove(id);
            intents.remove(id);
        }
        holder.setResult(Status.RESULT_SUCCESS);
    }

    /**
     * The device crossed the border of a monitored geofence (transition Geofence.GEOFENCE_TRANSITION_*)
     * at the location: the app sends that geofence's PendingIntent. Returns false for an id it does
     * not monitor.
     */
    public static boolean crossBorder(String requestId, int transition, Location location) throws PendingIntent.CanceledException {
        Geofence geofence = geofences.get(requestId);
        if (geofence == null) return false;
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        list.add(parcel.marshall());
        parcel.recycle();
        Intent intent = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        intents.get(requestId).send(RuntimeEnvironment.getApplication(), 0, intent);
        return true;
    }
}
