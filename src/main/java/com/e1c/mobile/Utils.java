/*
 * Static helpers that a host calls, through the activity held in App.sActivity, for assets, files
 * and directories, bitmaps, screen and system-bar metrics, locale and time zone data, device
 * identifiers, media content paths and simulated taps. Most methods read App.sActivity on every
 * call, so it must be set before they run. Several results are cached in static fields on first
 * use and never refreshed: the cache directory, minimum screen size, device ID, status and
 * navigation bar sizes and natural orientation. Navigation bar data comes lazily from
 * updateNavigationBarInfo, and getWorkArea combines it with getScreenSize, getStatusBarHeight and
 * getMappedRotation. Static scratch objects (GUID buffer, arc path, work-area rectangle) are
 * reused, so each call overwrites the object returned by the previous one.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

class Utils {

    /**
     * String form of the external images content URI; the two fields below hold the video and
     * audio equivalents.
     */
    @Keep
    static final String sImageLibPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    @Keep
    static final String sVideoLibPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
    @Keep
    static final String sAudioLibPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
    /**
     * Implemented in native code: a plain string by key, a string built from a key and one
     * parameter, and the raw bytes of an embedded resource, whose null result loadBitmap2 treats
     * as not found.
     */
    public static native String   NativeLoadString(String key);
    public static native String   NativeLoadStringWithParam(String key, String param);
    public static native byte[]   NativeLoadEmbededResource(String key);

    /**
     * Returns the asset's available() count as its size. A missing asset makes open throw
     * IOException, which sneakyThrow passes on unchecked, so callers get the exception instead of
     * a sentinel value.
     */
    @Keep
    public static int findAsset(String path) {
        try {
            Activity a = App.sActivity;
            InputStream ims = a.getAssets().open(path);
            int s = ims.available();
            ims.close();
            return s;
        } catch (Throwable t) {
            // The throw only satisfies the compiler; sneakyThrow itself always throws.
            throw sneakyThrow(t);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception, checked or not,
        // propagates unchanged; the RuntimeException return type lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }

    /**
     * Reads a whole asset into one array sized by available() and filled by a single read call.
     * Any exception, including a missing asset, gives null rather than propagating.
     */
    @Keep
    public static byte[] loadAsset(String path) {
        InputStream ims = null;
        byte[] content = null;
        try {
            Activity a = App.sActivity;
            ims = a.getAssets().open(path);
            content = new byte[ims.available()];
            ims.read(content);
        } catch (Exception ex) {
            content = null;
        } finally {
            try {
                if (ims != null) {
                    ims.close();
                }
            } catch (IOException ex) {
            }
        }
        return content;
    }

    /**
     * Copies asset assetDir+assetName to the file fileDir+assetName in 1 KB chunks. The parts are
     * concatenated directly, so both directories need a trailing slash: "data/" and "/files/out/"
     * with "a.bin" copy "data/a.bin" to "/files/out/a.bin". Returns false if the target directory
     * cannot be created or any step throws.
     */
    @Keep
    public static boolean copyAssetToFile(String assetName, String assetDir, String fileDir) {
        InputStream ins = null;
        OutputStream outs = null;
        boolean result = true;
        // Backslashes become slashes, then doubled slashes collapse in one non-overlapping pass:
        // "data\sub\" becomes "data/sub/", "x//y" becomes "x/y", but a run of three slashes only
        // shrinks to two.
        assetDir = assetDir.replace('\\', '/').replaceAll("//", "/");
        fileDir = fileDir.replace('\\', '/').replaceAll("//", "/");
        // The target directory tree is made before any asset is opened; a failed mkdirs returns
        // false at once.
        File f = new File(fileDir);
        if (!f.exists())
            if (!f.mkdirs())
                return false;
        try {
            Activity a = App.sActivity;
            ins = a.getAssets().open(assetDir + assetName);
            outs = new FileOutputStream(fileDir + assetName);
            byte[] buffer = new byte[1024];
            int read;
            while((read = ins.read(buffer)) != -1)
                outs.write(buffer, 0, read);
            outs.flush();
        } catch (Exception ex) {
            result = false;
        } finally {
            // Each stream is closed in its own try, so a failing close of the input still lets the
            // output be closed.
            try {
                if (ins != null) {
                    ins.close();
                }
            } catch (IOException ex) {
            }
            try {
                if (outs != null) {
                    outs.close();
                }
            } catch (IOException ex) {
            }
        }
        return result;
    }

    /**
     * Answers whether an asset named "developer" can be opened: ins stays null when open throws,
     * so its nullness after the finally is the result, and closing the stream does not change it.
     */
    static boolean hasDeveloperAsset(final Context context) {
        InputStream ins = null;
        try {
            ins = context.getAssets().open("developer");
        } catch (Exception ex) {
        } finally {
            try {
                if (ins != null) {
                    ins.close();
                }
            } catch (IOException ex) {
            }
        }
        return ins != null;
    }

    /**
     * An IOException yields an empty array, so callers such as chooseSplash can use the length
     * without a null check.
     */
    @Keep
    public static String[] getAssetList(String path) {
        String[] l;
        try {
            Activity a = App.sActivity;
            l = a.getAssets().list(path);
        } catch (IOException ex){
            l = new String[0];
        }
        return l;
    }

    /**
     * Clears code_cache beside the files directory (the parent of getFilesDir()), the same
     * directory loadJavaLibrary uses for optimized dex output. deleteRecursively removes files
     * only, so the directories remain.
     */
    @Keep
    @SuppressWarnings("unused")
    public static void clearJavaCache() {
        Activity a = App.sActivity;
        File dir = a.getFilesDir();
        dir = dir.getParentFile();
        File codeCache = new File(dir, "code_cache");
        deleteRecursively(codeCache);
    }

    /**
     * Builds a DexClassLoader for path+file, so path needs a trailing separator; path alone also
     * serves as the native library search path. The parent loader is the system class loader, not
     * the app's own loader.
     */
    @Keep
    @SuppressWarnings("unused")
    public static DexClassLoader loadJavaLibrary(String path, String file) {
        Activity a = App.sActivity;
        File dir = a.getFilesDir();
        dir = dir.getParentFile();
        File codeCache = new File(dir, "code_cache");
        // The optimized-output directory handed to DexClassLoader must exist; the mkdirs result is
        // not checked.
        if(!codeCache.exists()) {
            codeCache.mkdirs();
        }
        String optDir = codeCache.getAbsolutePath();
        String libPath = path;
        path += file;
        return new DexClassLoader(path, optDir, libPath, ClassLoader.getSystemClassLoader());
    }

    /**
     * Decodes the whole array; BitmapFactory returns null when the bytes are not a decodable
     * image.
     */
    private static Bitmap decodeBitmap(byte[] embededResource) {
        return BitmapFactory.decodeByteArray(embededResource, 0, embededResource.length);
    }

    /**
     * Decodes straight from the given stream, which is left open; the result is null when the data
     * cannot be decoded.
     */
    @Keep
    public static Bitmap createBitmap(NativeFileInputStream nativeFileInputStream) {
        return BitmapFactory.decodeStream(nativeFileInputStream);
    }

    /**
     * Prefers a resource embedded on the native side and falls back to an asset with the same name
     * only when the native lookup returns null.
     */
    @SuppressWarnings("unused")
    static Bitmap loadBitmap2(Context ctx, String name) {
        Bitmap bmp;
        byte embededResource[] = NativeLoadEmbededResource(name);
        if(embededResource != null) {
            bmp = decodeBitmap(embededResource);
        } else {
            bmp = loadBitmapFromAssets(ctx, name);
        }
        return bmp;
    }

    /**
     * Any exception, such as a missing asset, is reported through logWarning, which discards it,
     * and gives null; a stream that decodes to nothing also gives null.
     */
    static Bitmap loadBitmapFromAssets(Context ctx, String name) {
        Bitmap bmp = null;
        InputStream ins = null;
        try {
            ins = ctx.getAssets().open(name);
            bmp = BitmapFactory.decodeStream(ins);
            ins.close();
        } catch (Exception ex) {
            logWarning("loadBitmap(), cannot load bitmap: '" + name + "'");
        }
        return bmp;
    }

    /**
     * Output buffer of generateGUID: every call overwrites and returns this same array, so a
     * caller must copy the bytes before the next call.
     */
    private static byte[] guidBuffer = new byte[16];
    /**
     * Stores each half of a random UUID lowest byte first: bytes 0 to 7 come from the most
     * significant long, bytes 8 to 15 from the least significant. For a high half of
     * 0x0102030405060708, bytes 0 to 7 become 08 07 06 05 04 03 02 01. The arithmetic shift does
     * not matter since only the low byte is taken each time.
     */
    @Keep
    @SuppressWarnings("unused")
    public static byte[] generateGUID() {
        UUID uuid = UUID.randomUUID();
        long uuidHi = uuid.getMostSignificantBits();
        long uuidLo = uuid.getLeastSignificantBits();
        int i;
        for(i = 0; i < 8; i++) {
            guidBuffer[i] = (byte)(uuidHi & 0xFF);
            uuidHi = uuidHi >> 8;
        }
        for(; i < 16; i++) {
            guidBuffer[i] = (byte)(uuidLo & 0xFF);
            uuidLo = uuidLo >> 8;
        }
        return guidBuffer;
    }

    private static String cacheDirectory;

    /**
     * The path is computed on the first call and cached; later calls return it even if
     * App.sActivity changes.
     */
    @Keep
    public static String getCacheDirectory() {
        if(cacheDirectory == null) {
            Activity a = App.sActivity;
            cacheDirectory = a.getCacheDir().getAbsolutePath();
        }
        return cacheDirectory;
    }

    @Keep
    public static String getDataDirectory() {
        Activity a = App.sActivity;
        return a.getFilesDir().getAbsolutePath();
    }

    /**
     * Builds "lib/" under the parent of the files directory with a trailing slash, so a parent of
     * "/data/app_x" gives "/data/app_x/lib/".
     */
    @Keep
    public static String getLibraryPath() {
        Activity a = App.sActivity;
        return a.getFilesDir().getParent() + "/lib/";
    }

    /**
     * Falls back to the internal files directory when getExternalFilesDir returns null; a null
     * context gives null.
     */
    public static String getExternalFilesPath(final Context context) {
        if (context != null) {
            File res = context.getExternalFilesDir(null);
            if (res == null)
                res = context.getFilesDir();
            return res.getAbsolutePath();
        }
        return null;
    }

    @Keep
    public static String getExchangeDirectory() {
        return getExternalFilesPath(App.sActivity);
    }

    /**
     * Creates the public Downloads directory if missing and returns "" instead of null when it is
     * unavailable or cannot be created.
     */
    @Keep
    public static String getDownloadsDirectory() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if(downloads != null) {
            if(downloads.exists() || downloads.mkdirs()) {
                return downloads.getAbsolutePath();
            }
        }
        return "";
    }

    /**
     * Reports the primary external storage as internal only when it is not removable; otherwise
     * the result is "".
     */
    @Keep
    public static String getInternalStorageDirectory() {
        String directory = "";
        if(!Environment.isExternalStorageRemovable()) {
            directory = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return directory;
    }

    /**
     * Removable primary storage is reported as external; otherwise the SECONDARY_STORAGE
     * environment variable is used. Either way the result must name an existing path or it becomes
     * "".
     */
    @Keep
    public static String getExternalStorageDirectory() {
        String directory;
        if(Environment.isExternalStorageRemovable()) {
            directory = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            // getenv returns null for an unset variable, which the existence check below turns
            // into "".
            directory = System.getenv("SECONDARY_STORAGE");
        }
        if(!(directory != null && new File(directory).exists())) {
            directory = "";
        }
        return directory;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    static File createCacheFile(String subfolder, String ext) {
        try {
            File cacheDir = new File(getCacheDirectory() + "/" + subfolder);
            try {
                // The permission setters are called through reflection with failures swallowed, so
                // a platform lacking them carries on; the false second argument asks for the
                // permission for everyone, not only the owner.
                File.class.getMethod("setReadable", boolean.class, boolean.class).invoke(cacheDir, true, false);
                File.class.getMethod("setExecutable", boolean.class, boolean.class).invoke(cacheDir, true, false);
                File.class.getMethod("setWritable", boolean.class, boolean.class).invoke(cacheDir, true, false);
            } catch (Throwable t) {}
            if(!cacheDir.exists()) {
                if (!cacheDir.mkdirs())
                    return null;
            }
            // The name is the four-digit year, then two-digit month (Calendar months start at 0,
            // hence +1), day, an underscore, hour, minute, second, and ext appended as given, so
            // ext must include its dot. Two calls in the same second share one name, and the
            // second call returns the existing file.
            Calendar calendar = Calendar.getInstance();
            String fileName =
                    String.format("%02d", calendar.get(Calendar.YEAR)) +
                    String.format("%02d", calendar.get(Calendar.MONTH) + 1) +
                    String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "_" +
                    String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) +
                    String.format("%02d", calendar.get(Calendar.MINUTE)) +
                    String.format("%02d", calendar.get(Calendar.SECOND)) + ext;
            File cacheFile = new File(cacheDir, fileName);
            try {
                File.class.getMethod("setReadable", boolean.class, boolean.class).invoke(cacheFile, true, false);
                File.class.getMethod("setExecutable", boolean.class, boolean.class).invoke(cacheFile, true, false);
                File.class.getMethod("setWritable", boolean.class, boolean.class).invoke(cacheFile, true, false);
            } catch (Throwable t) {}
            if(!cacheFile.exists()) {
                if (!cacheFile.createNewFile()) {
                    return null;
                }
            }
            return cacheFile;
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same as createCacheFile but returns the absolute path, or null on any failure.
     */
    static String createCacheFilePath(String subfolder, String ext) {
        File cacheFile = createCacheFile(subfolder, ext);
        if(cacheFile != null) {
            return cacheFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Because both log methods discard their input, warnings from loadBitmapFromAssets and the
     * printTime reports produce no output.
     */
    public static void logInfo(String message) {
        // no-op
    }

    public static void logWarning(String message) {
        // no-op
    }

    /**
     * Zero means not yet measured.
     */
    private static int screenMinSize = 0;

    /**
     * The smaller display dimension is cached on the first call; it needs no refresh on rotation
     * because the minimum of width and height does not change.
     */
    @SuppressWarnings("deprecation")
    static int getScreenMinSize() {
        if(screenMinSize == 0) {
            Activity a = App.sActivity;
            Display disp = a.getWindowManager().getDefaultDisplay();
            screenMinSize = Math.min(disp.getWidth(), disp.getHeight());
        }
        return screenMinSize;
    }

    static int getRotation() {
        Activity a = App.sActivity;
        Display disp = a.getWindowManager().getDefaultDisplay();
        return disp.getRotation();
    }

    /**
     * A square display counts as portrait since the width must be strictly greater.
     */
    static boolean isLandscape() {
        Activity a = App.sActivity;
        Display disp = a.getWindowManager().getDefaultDisplay();
        return disp.getWidth() > disp.getHeight();
    }

    /**
     * Returns the default locale as "language_COUNTRY", rewriting "in_ID", the old Indonesian code
     * Java reports, to "id_ID".
     */
    @Keep
    public static String getDefaultLocale() {
        String result = Locale.getDefault().toString();
        if(result.compareTo("in_ID") == 0)
            result = "id_ID";
        return result;
    }

    /**
     * Splits on underscore or hyphen: "pt-BR" gives language pt, country BR, and "ja_JP_JP" adds
     * variant JP. Any other count of parts, such as "en" or four parts, passes the whole string as
     * the language.
     */
    static Locale parseLocale(String s) {
        String[] params = s.split("[_-]");
        Locale locale;
        int l = params.length;
        if(l == 3) {
            locale = new Locale(params[0], params[1], params[2]);
        } else if(l == 2) {
            locale = new Locale(params[0], params[1]);
        } else {
            locale = new Locale(s);
        }
        return locale;
    }

    /**
     * Returns the FULL date-style pattern for the parsed locale. The cast assumes getDateInstance
     * returns a SimpleDateFormat; any other DateFormat would throw ClassCastException. The four
     * methods below do the same for LONG and SHORT dates and MEDIUM and SHORT times.
     */
    @Keep
    public static String getFullDatePattern(String s) {
        SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL, parseLocale(s));
        return dateFormat.toPattern();
    }

    @Keep
    public static String getLongDatePattern(String s) {
        SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, parseLocale(s));
        return dateFormat.toPattern();
    }

    @Keep
    public static String getShortDatePattern(String s) {
        SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, parseLocale(s));
        return dateFormat.toPattern();
    }

    @Keep
    public static String getTimePattern(String s) {
        SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM, parseLocale(s));
        return dateFormat.toPattern();
    }

    @Keep
    public static String getShortTimePattern(String s) {
        SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, parseLocale(s));
        return dateFormat.toPattern();
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel: 10 dp at density 2.625 is
     * 26.25, giving 26.
     */
    static int dpToPx(final Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    /**
     * Before API 17 reads the static DisplayMetrics.DENSITY_DEVICE field by reflection; on newer
     * versions, or if reflection fails, falls back to densityDpi of the activity's resources.
     */
    @Keep
    @SuppressWarnings({ "unused", "deprecation" })
    public static int getScreenDpi() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Class c = android.util.DisplayMetrics.class;
                Field f = c.getField("DENSITY_DEVICE");
                return f.getInt(null);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        Resources r = App.sActivity.getResources();
        DisplayMetrics m = r.getDisplayMetrics();
        return m.densityDpi;
    }

    /**
     * Shared by createRoundedRectPath, which returns this same Path every time, so a previous
     * result changes on the next call.
     */
    private static Path  arcPath = new Path();
    private static RectF arcRect = new RectF();

    /**
     * Traces the outline counter-clockwise: it starts on the top edge just right of the top-left
     * corner, and each arcTo sweeps -90 degrees through one corner inside a square of side
     * 2*radius. Only two sides of arcRect move between corners. For left 0, top 0, right 100,
     * bottom 50, radius 10 the squares are (0,0,20,20), (0,30,20,50), (80,30,100,50) and
     * (80,0,100,20).
     */
    static Path createRoundedRectPath(float left, float top, float right, float bottom, float radius) {
        arcPath.reset();
        arcPath.moveTo(left + radius, top);
        arcRect.set(left, top, left + radius * 2, top + radius * 2);
        arcPath.arcTo(arcRect, 270, -90);
        arcPath.lineTo(left, bottom - radius);
        arcRect.top = bottom - radius * 2;
        arcRect.bottom = bottom;
        arcPath.arcTo(arcRect, 180, -90);
        arcPath.lineTo(right - radius, bottom);
        arcRect.left = right - radius * 2;
        arcRect.right = right;
        arcPath.arcTo(arcRect, 90, -90);
        arcPath.lineTo(right, top + radius);
        arcRect.top = top;
        arcRect.bottom = top + radius * 2;
        arcPath.arcTo(arcRect, 0, -90);
        arcPath.close();
        return arcPath;
    }

    /**
     * One-element array reused to pass this process's pid to getProcessMemoryInfo.
     */
    private static int[] memoryPidArray = new int[] { 0 };

    /**
     * Requests memory info for this process only, so result[0] belongs to the single pid passed.
     */
    @Keep
    @SuppressWarnings("unused")
    public static long getUsedMemory() {
        Activity a = App.sActivity;
        ActivityManager info = (ActivityManager)a.getSystemService(Context.ACTIVITY_SERVICE);
        memoryPidArray[0] = android.os.Process.myPid();
        android.os.Debug.MemoryInfo result[] = info.getProcessMemoryInfo(memoryPidArray);
        // getTotalPss() is in kilobytes; the multiplication is done in long.
        return result[0].getTotalPss() * 1024L;
    }

    /**
     * Reads the first line of /proc/meminfo, takes the last space-separated token before " kB" and
     * converts kilobytes to bytes. If the file cannot be read, the result is 128,000,000 (decimal,
     * not 128 MiB).
     */
    @Keep
    @SuppressWarnings("unused")

    public static long getTotalMemory() {
        long totalMemory = 128 * 1000000;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String line = reader.readLine();
            // For "MemTotal:    3874560 kB" the text before " kB" splits on spaces and its last
            // token, "3874560", becomes 3,967,549,440 bytes after the multiplication by 1024.
            String totalString = line.split(" kB")[0].split(" ")[line.split(" kB")[0].split(" ").length - 1];
            totalMemory = Long.parseLong(totalString) * 1024;
            reader.close();
        } catch (IOException ex) {

        }
        return totalMemory;
    }

    @Keep
    @SuppressWarnings("unused")
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, or when that is null, 32 lowercase hex digits from a
     * random UUID in generateGUID's byte order. %02x on a byte prints a negative value as its two
     * unsigned digits, so (byte)0xF0 gives "f0". The random value is not stored here; getDeviceID
     * persists the combined ID.
     */
    static String getOrCreateAndroidId(final Activity activity) {
        String androidId = android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            StringBuilder sb = new StringBuilder();
            final UUID uuid = UUID.randomUUID();
            long uuidHi = uuid.getMostSignificantBits();
            long uuidLo = uuid.getLeastSignificantBits();
            int i;
            for (i = 0; i < 8; i++) {
                sb.append(String.format("%02x", (byte)(uuidHi & 0xFF)));
                uuidHi = uuidHi >> 8;
            }
            for(; i < 16; i++) {
                sb.append(String.format("%02x", (byte)(uuidLo & 0xFF)));
                uuidLo = uuidLo >> 8;
            }
            androidId = sb.toString();
        }
        return androidId;
    }

    private static String deviceId;

    /**
     * Looks in the memory cache, then in key "deviceID" of the private preferences "prefs.dat".
     * Only when both are empty does it build the model name with spaces replaced by underscores,
     * "_", and the ID from getOrCreateAndroidId; a model "AB 12" gives "AB_12_" followed by that
     * ID. commit writes synchronously so the value persists across restarts.
     */
    @Keep
    @SuppressLint("ApplySharedPref")
    @SuppressWarnings("unused" )
    public static String getDeviceID() {
        if (deviceId == null) {
            final Activity activity = App.sActivity;
            SharedPreferences preferences = activity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
            deviceId = preferences.getString("deviceID", null);
            if (deviceId == null) {
                deviceId = Build.MODEL.replace(" ", "_") + "_" + getOrCreateAndroidId(activity);
                preferences.edit().putString("deviceID", deviceId).commit();
            }
        }
        return deviceId;
    }

    /**
     * Returns the MD5 of the text's bytes in the platform default charset as 32 lowercase hex
     * characters, or "" if MD5 is unavailable. Each byte is padded to two digits, so 0x0a prints
     * as "0a".
     */
    @SuppressWarnings("unused")
    static String md5Hex(final String text) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            byte[] byteData = md.digest();
            StringBuilder textBuilder = new StringBuilder();
            for (byte aByteData : byteData) {
                String hex = Integer.toHexString(0xff & aByteData);
                while (hex.length() < 2) hex = "0" + hex;
                textBuilder.append(hex);
            }
            result = textBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Standard offset of the default zone in milliseconds, without daylight saving.
     */
    @Keep
    static int getTimeZoneRawOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getRawOffset();
    }

    /**
     * Offset at the current instant, including daylight saving when it applies.
     */
    @Keep
    static int getTimeZoneCurrentOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getOffset(System.currentTimeMillis());
    }

    /**
     * Daylight saving amount of the default zone in milliseconds, 0 for zones without it.
     */
    @Keep
    static int getTimeZoneDSTSavings() {
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getDSTSavings();
    }

    @Keep
    static boolean isDaylightTime() {
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.inDaylightTime(new Date());
    }

    @Keep
    public static String getDefaultTimeZoneID() {
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getID();
    }

    /**
     * Compresses at quality 100, which PNG ignores because it is lossless; returns null when
     * compress reports failure.
     */
    @Keep
    public static byte[] compressBitmap(Bitmap bitmap, boolean asJPEG) {
        Bitmap.CompressFormat format;
        if (asJPEG) {
            format = Bitmap.CompressFormat.JPEG;
        } else {
            format = Bitmap.CompressFormat.PNG;
        }
        ByteArrayOutputStream bas;
        bas = new ByteArrayOutputStream();
        if (bitmap.compress(format, 100, bas)) {
            return bas.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * pixels are packed ARGB ints read row by row, so width*height entries are needed.
     */
    @Keep
    public static Bitmap createBitmap(int[] pixels, int width, int height) {
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * True for the large and xlarge screen-size buckets, since they compare at or above
     * SCREENLAYOUT_SIZE_LARGE.
     */
    @Keep
    public static boolean isTablet() {
        Activity a = App.sActivity;
        Configuration config = a.getResources().getConfiguration();
        int screenSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Converts the smaller real pixel dimension to dp with integer math: 1080 px at 420 dpi gives
     * 1080*160/420 = 411. With no activity the screen size is 0x0, so the result is 0.
     */
    private static int getSmallestWidthDp() {
        final Point size = getScreenSize();
        return Math.min(size.x, size.y) * DisplayMetrics.DENSITY_DEFAULT / getScreenDpi();
    }

    /**
     * Returns the real display size including system decorations: via getRealSize from API 17,
     * below that via the hidden getRawWidth and getRawHeight with getWidth and getHeight as
     * fallback. The point stays 0x0 with no activity, and on the API 17 branch if the reflective
     * call throws.
     */
    @Keep
    @SuppressLint("NewApi")
    @SuppressWarnings({"deprecation", "unused" })
    public static Point getScreenSize() {
        final Point size = new Point();
        final Activity a = App.sActivity;
        if (a != null) {
            final Display d = a.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                try {
                    final Method m = Display.class.getMethod("getRealSize", Point.class);
                    m.invoke(d, size);
                } catch (final Throwable t) {
                }
            } else  {
                try {
                    final Method mw = Display.class.getMethod("getRawWidth");
                    final Method mh = Display.class.getMethod("getRawHeight");
                    mw.setAccessible(true);
                    mh.setAccessible(true);
                    size.x = (Integer) mw.invoke(d);
                    size.y = (Integer) mh.invoke(d);
                } catch (final Throwable t) {
                    size.x = d.getWidth();
                    size.y = d.getHeight();
                }
            }
        }
        return size;
    }

    /**
     * -1 means not yet computed: updateNavigationBarInfo fills the navigation fields,
     * getStatusBarHeight fills statusBarHeight, and hasNavigationBar stays false until
     * updateNavigationBarInfo decides otherwise.
     */
    private static int statusBarHeight = -1;
    private static boolean hasNavigationBar = false;
    private static int navigationBarHeight = -1;
    private static int navigationBarHeightLandscape = -1;
    private static int navigationBarWidth = -1;

    /**
     * Navigation info is loaded first because on API 16, with a navigation bar and an xlarge
     * screen, the status bar height is taken as 0. Otherwise it reads the platform
     * status_bar_height dimension. The value stays -1 with no activity or a missing resource, so a
     * later call tries again.
     */
    @Keep
    public static int getStatusBarHeight() {
        if (statusBarHeight == -1) {
            final Activity activity = App.sActivity;
            if (activity != null) {
                if (navigationBarHeight == -1)
                    updateNavigationBarInfo();
                final Resources resources = activity.getResources();
                if (hasNavigationBar && (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) && ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        >= Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
                    statusBarHeight = 0;
                } else {
                    final int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        try {
                            statusBarHeight = resources.getDimensionPixelSize(resourceId);
                        } catch (Resources.NotFoundException ignored) {}
                    }
                }
            }
        }
        return statusBarHeight;
    }

    /**
     * Starts from the platform config_showNavigationBar flag, then lets the system property
     * qemu.hw.mainkeys override it: "1" means no bar, "0" means a bar when the real height differs
     * from the app's display height. With the property unset, on API 19 to 24 a bar is assumed
     * when real and app sizes differ in either dimension. It then reads the bar dimensions.
     */
    private static void updateNavigationBarInfo() {
        final Activity activity = App.sActivity;
        if (activity != null) {
            final Resources resources = activity.getResources();
            final int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            if (resourceId > 0) {
                try {
                    hasNavigationBar = resources.getBoolean(resourceId);
                } catch (Resources.NotFoundException ignored) {}
            }
            try {
                // SystemProperties is hidden from the public API, so it is reached by reflection;
                // any failure keeps the value from the config flag.
                final Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                final Method getProp = systemPropertiesClass.getMethod("get", String.class);
                final String qemu = (String)getProp.invoke(null, "qemu.hw.mainkeys");
                if ("1".equals(qemu)) {
                    hasNavigationBar = false;
                } else if ("0".equals(qemu)) {
                    final Point size = getScreenSize();
                    final Display dis = activity.getWindowManager().getDefaultDisplay();
                    if (size.y != dis.getHeight()) {
                        hasNavigationBar = true;
                    }
                } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)) {
                    final Point size = getScreenSize();
                    final Display dis = activity.getWindowManager().getDefaultDisplay();
                    hasNavigationBar = size.x != dis.getWidth() || size.y != dis.getHeight();
                }
            } catch (Exception ignored) {}

            // Landscape height and width start at 0 so they are defined even without a bar.
            // navigationBarHeight stays -1 when there is no bar, so getNavigationBarHeight reruns
            // this method on every call, though it then returns 0.
            navigationBarHeightLandscape = 0;
            navigationBarWidth = 0;
            if (hasNavigationBar) {
                final int resourceIdH = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceIdH > 0) {
                    try {
                        navigationBarHeight = resources.getDimensionPixelSize(resourceIdH);
                    } catch (Resources.NotFoundException ignored) {}
                }
                // Below 570 dp only the side width is read; otherwise, from API 17 or below 720
                // dp, only the landscape height is read; at 720 dp or more before API 17 both stay
                // 0.
                final int smallestWidth = getSmallestWidthDp();
                if (smallestWidth < 570) {
                    final int resourceIdW = resources.getIdentifier("navigation_bar_width", "dimen", "android");
                    if (resourceIdW > 0) {
                        try {
                            navigationBarWidth = resources.getDimensionPixelSize(resourceIdW);
                        } catch (Resources.NotFoundException ignored) {}
                    }
                } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) || (smallestWidth < 720)) {
                    navigationBarWidth = 0;
                    final int resourceIdH1 = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                    if (resourceIdH1 > 0) {
                        try {
                            navigationBarHeightLandscape = resources.getDimensionPixelSize(resourceIdH1);
                        } catch (Resources.NotFoundException ignored) {}
                    }
                }
            }
        }
    }

    /**
     * Each of the three bar getters computes lazily and returns 0 whenever hasNavigationBar is
     * false, whatever the stored size.
     */
    @Keep
    public static int getNavigationBarHeight() {
        if (navigationBarHeight == -1)
            updateNavigationBarInfo();
        return hasNavigationBar ? navigationBarHeight : 0;
    }

    @Keep
    public static int getNavigationBarHeightLandscape() {
        if (navigationBarHeightLandscape == -1)
            updateNavigationBarInfo();
        return hasNavigationBar ? navigationBarHeightLandscape : 0;
    }

    @Keep
    public static int getNavigationBarWidth() {
        if (navigationBarWidth == -1)
            updateNavigationBarInfo();
        return hasNavigationBar ? navigationBarWidth : 0;
    }

    /**
     * Shared result of getWorkArea, overwritten on every call.
     */
    private static Rect workArea = new Rect();

    /**
     * Returns the screen area left after system bars, or null with no activity. For a 1080x2400
     * portrait screen with a 63 px status bar and a 126 px navigation bar the rectangle is (0, 0,
     * 1080, 2211).
     */
    @Keep
    public static Rect getWorkArea() {
        final Activity activity = App.sActivity;
        Rect result = null;
        if (activity != null) {
            final Point size = getScreenSize();
            final int mappedRotation = getMappedRotation();

            // In portrait, either way up, only the bottom bar height is subtracted, otherwise the
            // landscape height and side width are used.
            boolean portrait = mappedRotation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                    mappedRotation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            final int navBarHeight = portrait ? getNavigationBarHeight() : getNavigationBarHeightLandscape();
            final int navBarWidth = portrait ? 0 : getNavigationBarWidth();

            workArea.left = 0;
            workArea.top = 0;
            workArea.right = size.x - navBarWidth;
            workArea.bottom = size.y - getStatusBarHeight() - navBarHeight;
            result = workArea;
        }
        return result;
    }

    /**
     * Set once by the first mapRotationToOrientation call and kept for the process lifetime.
     */
    private static boolean naturalPortrait = true;
    private static boolean orientationChecked = false;

    public static boolean isLandscapeOrientation() {
        return naturalPortrait;
    }

    /**
     * Converts a Surface rotation into an ActivityInfo orientation relative to the device's
     * natural orientation. A 1600x2560 phone at ROTATION_0 is natural portrait, so ROTATION_90
     * maps to LANDSCAPE. A 2560x1600 tablet at ROTATION_0 is natural landscape, so ROTATION_0 maps
     * to LANDSCAPE and ROTATION_270 to PORTRAIT. Unknown rotations give UNSPECIFIED.
     */
    static int mapRotationToOrientation(int rotation) {
        int result;
        if (!orientationChecked) {
            final Point size = getScreenSize();
            // Computed once from the first rotation seen and then cached. The flag is true when
            // the device's natural (ROTATION_0) orientation is portrait, i.e. width <= height at
            // rotation 0 or 180, or width >= height at 90 or 270.
            naturalPortrait = (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) &&
                    (size.x <= size.y)) || (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) &&
                    (size.x >= size.y));
            orientationChecked = true;
        }
        if (naturalPortrait) {
            switch (rotation) {
                case Surface.ROTATION_0: result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90: result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180: result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270: result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default: result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0: result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90: result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180: result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270: result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default: result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        }
        return result;
    }

    /**
     * Maps the default display's current rotation through mapRotationToOrientation.
     */
    static int getMappedRotation() {
        Activity a = App.sActivity;
        Display disp = a.getWindowManager().getDefaultDisplay();
        return mapRotationToOrientation(disp.getRotation());
    }

    /**
     * Picks from assets in "logo" named logo_WxH.png the one that best fits a maxW by maxH area
     * and returns "logo/" plus its name, or null. Other names keep width 0 and are skipped.
     */
    @Keep
    public static String chooseSplash(double maxW, double maxH) {
        final String[] a = Utils.getAssetList("logo");
        final int count = a.length;
        if (count > 0) {
            final int res_w[] = new int[a.length];
            final int res_h[] = new int[a.length];
            for (int pos = 0; pos < count; pos++) {
                final String name = a[pos];
                final String str_wh[];
                if (name.startsWith("logo_") && (name.endsWith(".png"))) {
                    // Strips the five-character "logo_" prefix and the four-character ".png"
                    // suffix, so "logo_1080x1920.png" yields ["1080", "1920"]. A name with no "x"
                    // gives a single element and is unusable like a name that does not parse.
                    str_wh = name.substring(5, name.length() - 4).split("x");
                    try {
                        res_w[pos] = Integer.parseInt(str_wh[0]);
                        res_h[pos] = Integer.parseInt(str_wh[1]);
                    } catch (final NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        res_w[pos] = 0;
                        res_h[pos] = 0;
                    }
                }
            }
            int idxRes = -1;
            double maxRate = 0.0;
            for (int pos = 0; pos < count; pos++) {
                if (res_w[pos] > 0) {
                    //Scale at which the image covers the required area
                    final double scaleI = Math.max(maxW / res_w[pos], maxH / res_h[pos]);
                    //Part of the scaled image that the required area takes
                    final double res = maxW * maxH / (res_w[pos] * res_h[pos] * scaleI * scaleI);
                    // res is the visible share of the covering image; cubing it punishes cropping.
                    // The factor is scaleI when shrinking and 0.9/scaleI when enlarging. For a
                    // 1080x1920 target: 1080x1920 scores 1, 1440x2560 (scale 0.75) scores 0.75,
                    // and 720x1280 (scale 1.5) scores 0.6, so the exact match wins.
                    final double result = res * res * res * ((scaleI > 1.0) ? 0.9 / scaleI : scaleI);
                    // The first candidate is taken whatever its score; afterwards only a strictly
                    // greater score replaces it, so ties keep the earlier asset.
                    if ((idxRes == -1) || (result > maxRate)) {
                        //Get the most suitable image
                        idxRes = pos;
                        maxRate = result;
                    }
                }
            }
            // If no asset name parsed to a positive width, idxRes stays -1 and there is no logo.
            return idxRes != -1 ? "logo/" + a[idxRes] : null;
        }
        return null;
    }

    /**
     * Zero means unset; printTime fills both on its first call.
     */
    private static long startTimeMillis;
    private static long lastTimeMillis;

    @Keep
    @SuppressWarnings("unused")
    public static void printTime() {
        final long newTimeMillis = System.currentTimeMillis();
        if (startTimeMillis == 0)
            startTimeMillis = newTimeMillis;
        if (lastTimeMillis == 0) {
            logWarning("Start time: " + newTimeMillis);
        } else {
            logWarning("Current time: " + newTimeMillis + ", from prev = " +
                    (newTimeMillis - lastTimeMillis) + ", from start = " + (newTimeMillis - startTimeMillis));
        }
        lastTimeMillis = newTimeMillis;
    }

    @Keep
    @SuppressWarnings("unused")
    static int getAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * subAdminArea is stored as the thoroughfare and locName as the sub-thoroughfare; the other
     * four values go to the fields of matching names, and the address uses the default locale.
     */
    @Keep
    public static Address createAddressData(final String locality, final String adminArea,
                                            final String postalCode, final String countryName,
                                            final String subAdminArea, final String locName
    ) {
        Address address = new Address(Locale.getDefault());
        address.setLocality(locality);
        address.setAdminArea(adminArea);
        address.setPostalCode(postalCode);
        address.setCountryName(countryName);
        address.setThoroughfare(subAdminArea);
        address.setSubThoroughfare(locName);
        return address;
    }

    /**
     * Creates a location tagged with the passive provider name; velocity becomes the speed and
     * horizontalAccuracy the accuracy, and time is taken as epoch milliseconds.
     */
    @Keep
    public static Location createLocation(final long time, final double latitude, final double longitude,
                                          final double altitude, final float bearing, final float velocity,
                                          final float horizontalAccuracy) {
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setTime(time);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAltitude(altitude);
        location.setBearing(bearing);
        location.setSpeed(velocity);
        location.setAccuracy(horizontalAccuracy);
        return location;
    }

    /**
     * Delegates to ExFileProvider.toShareableUri with the current activity.
     */
    @Keep
    public static Uri createUri(final String fileName) {
        return ExFileProvider.toShareableUri(App.sActivity, fileName);
    }

    /**
     * Compares the screen-size bucket (1 small up to 4 xlarge) with twice the core count: a normal
     * screen (2) passes only with one core, an xlarge screen (4) with up to two.
     */
    @Keep
    static boolean isDeviceSlow() {
        return (App.sActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= (Runtime.getRuntime().availableProcessors() * 2);
    }

    /**
     * Deletes every file below location; the directories themselves, including location, are kept.
     */
    private static void deleteRecursively(File location) {
        if (location.exists()) {
            if (location.isDirectory()) {
                for (File f : location.listFiles()) {
                    deleteRecursively(f);
                }
            } else {
                location.delete();
            }
        }
    }

    /**
     * Adds the current zone offset, daylight saving included, to UTC milliseconds; a zone three
     * hours ahead adds 10,800,000.
     */
    @Keep
    static long getLocalTimeMillis() {
        long millis = System.currentTimeMillis();
        return millis + TimeZone.getDefault().getOffset(millis);
    }

    //Reads the file path from the data column of the given content uri
    private static String queryDataColumn(final Context context, final Uri uri) {
        String filePath = null;
        final String filePathColumn[] = {android.provider.MediaStore.MediaColumns.DATA};
        // Null is returned when the query gives no cursor, no rows, or no _data column.
        final Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex != -1)
                    filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }

    /**
     * Only URIs whose host names the media provider are treated as media documents; any other URI
     * is queried for its _data column directly.
     */
    @SuppressLint("NewApi")
    private static String getFilePathFromUri(final Context context, final Uri uri) {
        if(uri.getHost().contains("com.android.providers.media")) {
            // Media document ids look like "image:123"; the part after the colon is the row id
            // looked up in the table of the part before it (video, audio, else images).
            String[] docId = DocumentsContract.getDocumentId(uri).split(":");
            String rowId = docId[1];
            Uri table = "video".equals(docId[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : "audio".equals(docId[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String filePath = null;
            String filePathColumn[] = {MediaStore.MediaColumns.DATA};
            // where id is equal to
            String stringSelection = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = context.getContentResolver().query(
                    table, filePathColumn, stringSelection, new String[] {rowId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex != -1) {
                        filePath = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
            }
            return filePath;
        } else {
            return queryDataColumn(context, uri);
        }
    }

    /**
     * From KitKat it resolves media document URIs through their document ID; earlier versions
     * query _data on the URI directly. Returns null when no path is found.
     */
    @Keep
    @SuppressWarnings("unused")
    public static String getContentPath(final String uriStr) {
        final Uri uri = Uri.parse(uriStr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getFilePathFromUri(App.sActivity, uri);
        } else {
            return queryDataColumn(App.sActivity, uri);
        }
    }

    /**
     * Deletes the backing file first and then the content row; returns true only when both
     * deletions succeed. With no path or no file, nothing is deleted and the result is false.
     */
    @Keep
    @SuppressWarnings("unused")
    public static boolean removeContent(final String uriStr) {
        boolean result = false;
        final Uri uri = Uri.parse(uriStr);
        final String filePath = getContentPath(uriStr);
        if (filePath != null) {
            final File file = new File(filePath);
            if (file.exists()) {
                if (file.delete()) {
                    result = App.sActivity.getContentResolver().delete(uri, null, null) > 0;
                }
            }
        }
        return result;
    }

    /**
     * A screen position for dispatchTouchEvent and the delay in milliseconds applied after the
     * previous tap before this one.
     */
    public static class TouchPoint {
        long delayMillis;
        float x;
        float y;
    }

    /**
     * Sends DOWN then UP at the same point to the activity synchronously; the UP event is stamped
     * 100 ms after the down time although it is dispatched at once.
     */
    private static void simulateTap(final TouchPoint point) {
        final long downTime = SystemClock.uptimeMillis();
        final long eventTime = SystemClock.uptimeMillis() + 100;
        MotionEvent motionEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, point.x, point.y, 0);
        App.sActivity.dispatchTouchEvent(motionEvent);
        motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, point.x, point.y, 0);
        App.sActivity.dispatchTouchEvent(motionEvent);
    }

    /**
     * Bound to the main looper, so touchSequence runs on the UI thread.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Must hold a non-empty list, with touchIndex in range, before touchSequence first runs.
     */
    static Vector<TouchPoint> touchPoints;
    static int touchIndex;

    /**
     * Taps the point at touchIndex, advances, and reposts itself at current uptime plus the next
     * point's delay until the list is used up. With delays 0, 500 and 200 it taps point 0, point 1
     * 500 ms later, point 2 200 ms after that, then stops.
     */
    static Runnable touchSequence = new Runnable() {

        @Override
        public void run() {
            logInfo("point: " + touchIndex);
            Utils.simulateTap(touchPoints.get(touchIndex));
            ++touchIndex;
            if (touchIndex < touchPoints.size()) {
                mainHandler.postAtTime(touchSequence, SystemClock.uptimeMillis() + touchPoints.get(touchIndex).delayMillis);
            } else {
                logInfo("TEST END");
            }
        }
    };
}
