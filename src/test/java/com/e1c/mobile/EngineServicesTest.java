/*
 * Drives the Java services that the native engine calls, with Robolectric standing in for a device
 * and engine.Engine recording the native calls. Each test first calls Start.launch. It then calls
 * static helpers of UIThread, Utils, App, the native file streams and NumberFormatImpl. It checks
 * their results directly, or checks the calls Engine recorded through last, find and called. Tests
 * that change JVM-wide defaults restore them in finally blocks.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import engine.Engine;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {

    @Test
    public void engineThreadsReachTheirCallbacks() throws Exception {
        Start.launch("");
        // The dispatches come from their own thread so the test can tell which thread each
        // callback runs on: this one, the main looper thread, or another.
        Thread engine = new Thread(() -> {
            UIThread.dispatchWorkItem(0x11);
            UIThread.dispatchTimer(0x12, 50);
            UIThread.ucall(0x13);
            UIThread.ucall(0x14); // queued before the UI thread ran the first
            UIThread.syncHourglassOnUIThread();
        });
        engine.start();
        // Joining first queues all five dispatches before runUntil pumps the main looper until the
        // three callbacks are recorded.
        engine.join();
        Start.runUntil(() -> Engine.called("workItemCallback") && Engine.called("timerCallback")
                && Engine.called("NativeHourglassSync"));
        // The ucall arguments 0x13 and 0x14 show up as 19 and 20, in that order and once each.
        assertEquals(Arrays.asList("PerformOnSystemThread(19)", "PerformOnSystemThread(20)"),
                AppShellTest.calls("PerformOnSystemThread"));
        Thread main = Looper.getMainLooper().getThread();
        assertSame(main, Engine.last("PerformOnSystemThread").thread);
        assertSame(main, Engine.last("NativeHourglassSync").thread);
        // Work items and timers run on neither the main thread nor the dispatching thread.
        for (String pooled : new String[]{"workItemCallback", "timerCallback"}) {
            assertNotSame(main, Engine.last(pooled).thread);
            assertNotSame(engine, Engine.last(pooled).thread);
        }

        // This time the timer is dispatched from the test thread, so the last timerCallback
        // argument is 0x15 rather than the earlier 0x12.
        UIThread.dispatchTimer(0x15, 200);
        UIThread.exit(); // waits for what is queued
        assertEquals(0x15L, Engine.last("timerCallback").arg(0));
    }

    @Test
    public void deviceAndScreenInfo() throws Exception {
        App app = Start.launch("").get();
        // The expected values are those of the device Robolectric emulates here: SDK 35, Android
        // 15, 160 dpi and a 320 by 470 screen.
        assertEquals("15", Utils.getOsVersion());
        assertEquals(35, Utils.getAndroidVersionCode());
        String id = Utils.getDeviceID();
        assertTrue(id, id.matches("robolectric_[0-9a-f]{32}"));
        assertEquals(id, Utils.getDeviceID());
        byte[] guid = Utils.generateGUID(); // a version 4 UUID, each half least significant byte first
        assertEquals(16, guid.length);
        // In big-endian form the version nibble sits in byte 6 and the variant bits in byte 8.
        // Reversing each half moves them to index 7 - 6 = 1 and index 8 + 7 = 15.
        assertEquals(0x40, guid[1] & 0xf0);
        assertEquals(0x80, guid[15] & 0xc0);
        assertTrue(Utils.getUsedMemory() > 0);
        assertTrue(Utils.getTotalMemory() > 128000000L);
        assertEquals(160, Utils.getScreenDpi());
        assertEquals(new Point(320, 470), Utils.getScreenSize());
        assertEquals(24, Utils.getStatusBarHeight());
        assertEquals(0, Utils.getNavigationBarHeight() + Utils.getNavigationBarHeightLandscape() + Utils.getNavigationBarWidth());
        // The work area is the screen less the 24-pixel status bar, 470 - 24 = 446 high, since no
        // navigation bar takes any room.
        assertEquals(new Rect(0, 0, 320, 446), Utils.getWorkArea());
        assertFalse(Utils.isTablet());

        // Resetting the stored check time lets the first isLowBattery call read the 10 percent
        // broadcast rather than an earlier result.
        App.batteryCheckTime = 0;
        app.sendStickyBroadcast(battery(10));
        assertTrue(App.isLowBattery());
        app.sendStickyBroadcast(battery(50));
        assertTrue(App.isLowBattery()); // sampled every 30 s
        // Advancing the main looper clock by the full 30 s lets the next call read the 50 percent
        // broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(App.isLowBattery());
    }

    /**
     * With scale 100 the level is the percentage itself.
     */
    static Intent battery(int percent) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    @Test
    public void assetsFoldersAndBitmaps() throws Exception {
        App app = Start.launch("").get();
        String logo = "logo/logo_270x480.png";
        byte[] png = Utils.loadAsset(logo);
        // findAsset gives the asset's size in bytes. For a missing name it throws, while loadAsset
        // returns null.
        assertEquals(png.length, Utils.findAsset(logo));
        try {
            Utils.findAsset("logo/none.png");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof FileNotFoundException);
        }
        assertNull(Utils.loadAsset("logo/none.png"));
        assertArrayEquals(new String[]{"logo_270x480.png"}, Utils.getAssetList("logo"));
        String copies = Utils.getDataDirectory() + "/copies/";
        // The arguments are the file name, the asset folder with its trailing slash, and the
        // target directory. A missing asset gives false, not an exception.
        assertTrue(Utils.copyAssetToFile("logo_270x480.png", "logo/", copies));
        assertEquals(png.length, new File(copies, "logo_270x480.png").length());
        assertFalse(Utils.copyAssetToFile("none.png", "logo/", copies));

        assertEquals(app.getFilesDir().getAbsolutePath(), Utils.getDataDirectory());
        assertEquals(app.getFilesDir().getParent() + "/lib/", Utils.getLibraryPath());
        assertTrue(Utils.getCacheDirectory().endsWith("/cache"));
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), Utils.getExchangeDirectory());
        assertTrue(new File(Utils.getDownloadsDirectory()).isDirectory());
        File dex = new File(app.getFilesDir().getParentFile(), "code_cache/lib/a.dex");
        dex.getParentFile().mkdirs();
        assertTrue(dex.createNewFile());
        // The file is removed but code_cache/lib stays a directory.
        Utils.clearJavaCache();
        assertFalse(dex.exists());
        assertTrue(dex.getParentFile().isDirectory());

        // The PNG is handed to the engine and read back through its stream; the decoded 270 by 480
        // matches the asset's name.
        Bitmap bitmap = Utils.createBitmap(new NativeFileInputStream(Engine.openInput(png)));
        assertEquals(270, bitmap.getWidth());
        assertEquals(480, bitmap.getHeight());
        // false gives PNG, seen by its 0x89 'P' 'N' 'G' signature; true gives JPEG, which starts
        // 0xFF 0xD8.
        byte[] asPng = Utils.compressBitmap(bitmap, false);
        byte[] asJpeg = Utils.compressBitmap(bitmap, true);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(asPng, 4));
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(asJpeg, 2));
        Bitmap snapshot = App.createSnapshot();
        assertEquals(app.contentView.getWidth(), snapshot.getWidth());
        assertEquals(app.contentView.getHeight(), snapshot.getHeight());
    }

    @Test
    public void engineFileStreams() throws Exception {
        Start.launch("");
        NativeFileInputStream in = new NativeFileInputStream(Engine.openInput("hello world".getBytes()));
        byte[] buffer = new byte[4];
        // Trace over the 11 bytes of "hello world": read takes 'h' and skip passes "el".
        // read(buffer) then takes "lo w" from offset 3, and read(buffer, 1, 2) puts "or" from
        // offset 7 into buffer[1..2]. That gives "lorw", with "ld" left.
        assertEquals(11, in.available());
        assertEquals('h', in.read());
        assertEquals(2, in.skip(2));
        assertEquals(4, in.read(buffer));
        assertEquals(2, in.read(buffer, 1, 2));
        assertEquals("lorw", new String(buffer));
        assertEquals(2, in.available());
        in.close();
        // Closing twice records a single NativeClose.
        in.close();
        assertEquals(1, Engine.find("NativeFileInputStream.NativeClose").size());

        long handle = Engine.openOutput();
        NativeFileOutputStream out = new NativeFileOutputStream(handle);
        out.write('a');
        out.write("bc".getBytes());
        // Only y and z, the two bytes from offset 1, are written, so the handle holds "abc" + "yz"
        // = "abcyz".
        out.write("xyz".getBytes(), 1, 2);
        out.close();
        out.close();
        assertEquals("abcyz", new String(Engine.output(handle)));
        NativeFileOutputStream detached = new NativeFileOutputStream(Engine.openOutput());
        // After detachNative, close reaches no native code, so the one recorded output close is
        // for the first handle.
        detached.detachNative();
        detached.close();
        assertEquals(Arrays.asList("NativeFileOutputStream.NativeClose(" + handle + ")"),
                AppShellTest.calls("NativeFileOutputStream.NativeClose"));
    }

    @Test
    public void localeDatePatternsAndTimeZone() throws Exception {
        Start.launch("");
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        // Locale and TimeZone defaults are JVM-wide, so the finally block puts the saved ones back
        // for later tests.
        try {
            // The legacy language code "in" comes back as "id".
            Locale.setDefault(new Locale("in", "ID"));
            assertEquals("id_ID", Utils.getDefaultLocale());
            Locale.setDefault(Locale.GERMANY);
            assertEquals("de_DE", Utils.getDefaultLocale());
            // A locale may be named with an underscore, with a hyphen as in "ru-RU", or as a bare
            // language as in "de".
            assertEquals("EEEE, MMMM d, y", Utils.getFullDatePattern("en_US"));
            assertEquals("M/d/yy", Utils.getShortDatePattern("en_US"));
            assertEquals("h:mm:ss a", Utils.getTimePattern("en_US"));
            assertEquals("h:mm a", Utils.getShortTimePattern("en_US"));
            assertEquals("d MMMM y '\u0433'.", Utils.getLongDatePattern("ru-RU"));
            assertEquals("dd.MM.yy", Utils.getShortDatePattern("de_DE"));
            assertEquals("HH:mm", Utils.getShortTimePattern("de"));
            assertEquals("y-MM-dd", Utils.getShortDatePattern("a_b_c_d")); // taken as a language

            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            // Berlin's raw offset and DST saving are each one hour, 3600000 ms.
            assertEquals(3600000, Utils.getTimeZoneRawOffset());
            assertEquals(3600000, Utils.getTimeZoneDSTSavings());
            assertEquals("Europe/Berlin", Utils.getDefaultTimeZoneID());
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // Tokyo is nine hours ahead with no daylight time, so local time is the emulated clock
            // plus 9 * 3600000 ms.
            assertEquals(9 * 3600000, Utils.getTimeZoneCurrentOffset());
            assertFalse(Utils.isDaylightTime());
            assertEquals(ShadowSystem.currentTimeMillis() + 9 * 3600000, Utils.getLocalTimeMillis());
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void numbersFormatAndParse() throws Exception {
        Start.launch("");
        NumberFormat us = NumberFormatImpl.create("en_US");
        assertEquals("1,234.5", NumberFormatImpl.formatDouble(us, 1234.5));
        // The value goes in as a string, so all 20 integer digits survive, more than a double
        // holds exactly.
        assertEquals("12,345,678,901,234,567,890.5", NumberFormatImpl.formatDecimal(us, "12345678901234567890.5"));
        ParsePosition position = new ParsePosition(0);
        assertEquals(1234.5, NumberFormatImpl.parseDouble(us, "1,234.5 kg", position), 0);
        // Parsing stops at the space, so the index is 7, the length of "1,234.5".
        assertEquals(7, position.getIndex());
        assertEquals("12345678901234567890.5",
                NumberFormatImpl.parseDecimal(us, "12,345,678,901,234,567,890.5", new ParsePosition(0)));

        NumberFormat ru = NumberFormatImpl.create("ru-RU");
        assertEquals(',', NumberFormatImpl.getDecimalSeparator(ru));
        // The grouping separator is the no-break space U+00A0, not a plain space.
        assertEquals('\u00a0', NumberFormatImpl.getGroupingSeparator(ru));
        assertEquals("1\u00a0234,5", NumberFormatImpl.formatDouble(ru, 1234.5));
        // The setters change this format instance, and both formatDouble and formatDecimal then
        // use the new symbols.
        NumberFormatImpl.setDecimalSeparator(ru, '.');
        NumberFormatImpl.setGroupingSeparator(ru, '\'');
        assertEquals("1'234.5", NumberFormatImpl.formatDouble(ru, 1234.5));
        assertEquals("-1'000.25", NumberFormatImpl.formatDecimal(ru, "-1000.25"));

        // With no number in the text, parseDecimal returns null. parseDouble returns 0, leaves the
        // index at 0 and sets the error index to 0.
        assertNull(NumberFormatImpl.parseDecimal(us, "abc", new ParsePosition(0)));
        ParsePosition none = new ParsePosition(0);
        assertEquals(0, NumberFormatImpl.parseDouble(us, "abc", none), 0);
        assertEquals("0 0", none.getIndex() + " " + none.getErrorIndex());
    }
}
