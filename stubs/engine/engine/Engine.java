/*
 * Stand-in for the native engine (the two libraries App.run loads), which is not rebuilt here. The
 * Shadow* classes beside it answer the app's native methods; each call is logged here with its
 * arguments and thread, and what the engine would hold (its root form, its file streams) is held
 * here too, for a run or a test to read.
 */
package engine;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.e1c.mobile.IView;

public final class Engine {

    /** One native call: its name, arguments and the thread it came on. */
    public static final class Call {
        public final String name;
        public final Object[] args;
        public final Thread thread;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
            this.thread = Thread.currentThread();
        }

        public Object arg(int i) {
            return args[i];
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append(", ");
                Object a = args[i];
                if (a instanceof Object[]) sb.append(Arrays.deepToString((Object[]) a));
                else if (a instanceof int[]) sb.append(Arrays.toString((int[]) a));
                else if (a instanceof long[]) sb.append(Arrays.toString((long[]) a));
                else if (a instanceof float[]) sb.append(Arrays.toString((float[]) a));
                else if (a instanceof double[]) sb.append(Arrays.toString((double[]) a));
                else if (a instanceof byte[]) sb.append("byte[").append(((byte[]) a).length).append(']');
                else if (a instanceof String) sb.append('"').append(a).append('"');
                else sb.append(a);
            }
            return sb.append(')').toString();
        }
    }

    private static final List<Call> log = new ArrayList<Call>();

    /** What NativeLoadLibs answers: false makes App show its library error. */
    public static boolean loadLibs = true;

    /** The native handle of the engine's first form. */
    public static final long ROOT_HANDLE = 0x100;

    /** The engine's first form, created by NativeAppInit and handed to App.show. */
    public static IView root;

    private static long nextHandle = 0x10000;
    private static final Map<Long, byte[]> inputs = new HashMap<Long, byte[]>();
    private static final Map<Long, Integer> inputPositions = new HashMap<Long, Integer>();
    private static final Map<Long, ByteArrayOutputStream> outputs = new HashMap<Long, ByteArrayOutputStream>();

    private Engine() {
    }

    public static synchronized void log(String name, Object... args) {
        log.add(new Call(name, args));
    }

    /** Every call logged so far, as text. */
    public static synchronized List<String> calls() {
        List<String> list = new ArrayList<String>();
        for (Call call : log) list.add(call.toString());
        return list;
    }

    /** The calls of one native method, oldest first. */
    public static synchronized List<Call> find(String name) {
        List<Call> list = new ArrayList<Call>();
        for (Call call : log) if (call.name.equals(name)) list.add(call);
        return list;
    }

    public static synchronized boolean called(String name) {
        return !find(name).isEmpty();
    }

    /** The last call of one native method, or null. */
    public static synchronized Call last(String name) {
        List<Call> list = find(name);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public static synchronized void clear() {
        log.clear();
    }

    /** Clears the log and what the engine holds; a new test starts from here. */
    public static synchronized void reset() {
        log.clear();
        loadLibs = true;
        root = null;
        inputs.clear();
        inputPositions.clear();
        outputs.clear();
        ShadowCaptureActivity.reset();
        Records.reset();
        ShadowUIText.clear();
        ShadowUIEdit.clear();
        ShadowGooglePlayServicesUtilLight.availability = com.google.android.gms.common.ConnectionResult.SUCCESS;
        BillingStore.reset();
        ShadowDeveloperAssets.present = false;
        ShadowHTTPConnectionImpl.reset();
        ShadowLocationClientImpl.reset();
        ShadowGeocoder.reset();
    }

    public static synchronized long newHandle() {
        return nextHandle++;
    }

    /** A file the engine opened for reading, over the given bytes; returns its handle. */
    public static synchronized long openInput(byte[] data) {
        long handle = newHandle();
        inputs.put(handle, data);
        inputPositions.put(handle, 0);
        return handle;
    }

    /** A file the engine opened for writing; returns its handle. */
    public static synchronized long openOutput() {
        long handle = newHandle();
        outputs.put(handle, new ByteArrayOutputStream());
        return handle;
    }

    /** The bytes written so far to an output handle, or null for an unknown handle. */
    public static synchronized byte[] output(long handle) {
        ByteArrayOutputStream out = outputs.get(handle);
        return out == null ? null : out.toByteArray();
    }

    static synchronized byte[] input(long handle) {
        return inputs.get(handle);
    }

    static synchronized int position(long handle) {
        Integer pos = inputPositions.get(handle);
        return pos == null ? 0 : pos;
    }

    static synchronized void seek(long handle, int position) {
        inputPositions.put(handle, position);
    }

    static synchronized ByteArrayOutputStream outputStream(long handle) {
        return outputs.get(handle);
    }

    static synchronized void closeInput(long handle) {
        inputs.remove(handle);
        inputPositions.remove(handle);
    }
}
