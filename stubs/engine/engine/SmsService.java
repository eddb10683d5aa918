/*
 * Stand-in for the device's SMS service (the "isms" system service), which Robolectric does not
 * register: SmsManager asks it for the subscription to send on before it divides a text (one
 * subscription, 1, without IMS). What is sent is recorded by Robolectric's ShadowSmsManager.
 */
package engine;

import android.os.Binder;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;

public final class SmsService {

    private SmsService() {
    }

    /** Registers the service; call it after the app is launched. */
    public static void install() {
        final Binder binder = new Binder();
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "asBinder": return binder;
                case "getPreferredSmsSubscription": return 1;
                case "isImsSmsSupportedForSubscriber": return false;
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
        binder.attachInterface(service, ISms.class.getName());
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
    }
}
