/*
 * Stand-in for the Google Play services app, which these machines lack: its side of a client's
 * connection. Where the served client would bind to the app, the binding succeeds at once and the
 * app's service broker hands over the service the client asks for; the client's own steps go on
 * from there (service binding reported, remote service fetched, state connected, and the
 * GoogleApiClient's onConnected on its looper).
 */
package engine;

import android.os.Binder;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(BaseGmsClient.class)
public class ShadowBaseGmsClient {

    @RealObject
    private BaseGmsClient<?> client;

    @Implementation
    protected void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        // What connect keeps before it binds: the callbacks, and the state "connecting" (2).
        ReflectionHelpers.setField(client, "zzce", callbacks);
        ReflectionHelpers.setField(client, "zzci", 2);
        final Binder service = new Binder();
        service.attachInterface(null, ReflectionHelpers.<String>callInstanceMethod(client, "getServiceDescriptor"));
        // Unlike the real client, which binds to the Play services app, this broker is local and
        // always answers SUCCESS.
        IBinder broker = new IGmsServiceBroker.Stub() {
            @Override
            public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws android.os.RemoteException {
                callbacks.onPostInitComplete(ConnectionResult.SUCCESS, service, null);
            }
        };
        int connection = ReflectionHelpers.<AtomicInteger>getField(client, "zzcq").get();
        client.new zze(connection).onServiceConnected(null, broker);
    }
}
