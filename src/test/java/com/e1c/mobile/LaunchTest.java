/*
 * Drives App's static entry points and ErrorActivity under Robolectric, checking intents recorded
 * by the shadow application and calls recorded by the engine fake. The tests cover four things.
 * First, how openURLWithType turns a type into a dial or view intent. Second, how
 * startDeviceApplication can block its calling thread until an activity result arrives. Third, how
 * start commands from a deep link, from a broadcast and from a template broadcast reach the
 * engine. Fourth, how the error screen reveals, copies and dismisses a stack trace.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import engine.Engine;
import engine.ShadowDeveloperAssets;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void openURLWithTypeDialsViewsAndTypesFiles() throws Exception {
        App app = Start.launch("").get();
        // The "tel" type gives a dial intent that keeps the number as typed.
        assertTrue(App.openURLWithType("tel:+71234567", "tel", false));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+71234567", dial.getDataString());

        // A file in the data directory is rewritten to a content URI of the file provider. Its
        // MIME type comes from the extension, and upper-case "PDF" still maps to application/pdf.
        assertTrue(App.openURLWithType(Utils.getDataDirectory() + "/report.PDF", "file", false));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.e1c.mobile.fileprovider/files/report.PDF", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // The viewer can only open the content URI with the read grant set.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A plain URL is viewed with no MIME type set.
        assertTrue(App.openURLWithType("https://example.org/a", "url", false));
        view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNull(view.getType());
    }

    @Test
    public void startDeviceApplicationWaitsOnTheEngineThreadForTheResult() throws Exception {
        App app = Start.launch("").get();
        // One-element array so the lambda can store the result; 99 shows whether the call ever
        // returned.
        final int[] code = {99};
        // Runs on its own thread because with the last argument true the call blocks until the
        // result arrives, while the main looper must keep running to deliver it.
        Thread engine = new Thread(() -> code[0] = App.startDeviceApplication(
                Intent.ACTION_PICK, "", "", "", "", "text/plain", null, true));
        engine.start();
        Start.runUntil(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(1000, pick.requestCode);
        // Still blocked after the picker has started, proving the call waits for the result.
        assertTrue(engine.isAlive());
        // The result carries a long, a long array and a string, so three value kinds are checked
        // below.
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1"))
                .putExtra("count", 5L).putExtra("ids", new long[]{1, 2}).putExtra("name", "x"));
        // The timeout turns a lost wakeup into a failed assertion rather than a hung test.
        engine.join(5000);
        assertEquals(Activity.RESULT_OK, code[0]);
        assertEquals("content://picked/1", App.getActivityResultData());
        Bundle result = App.getActivityResultExtrasData();
        assertEquals(new HashSet<String>(Arrays.asList("count", "ids", "name")),
                new HashSet<String>(Arrays.asList(App.getElementsKeys(result))));
        // Each value kind maps to its own code, and an object of no known kind gives -1.
        assertEquals(5, App.getElementTypeCode(App.getElementValue(result, "count")));
        assertEquals(25, App.getElementTypeCode(App.getElementValue(result, "ids")));
        assertEquals(8, App.getElementTypeCode(App.getElementValue(result, "name")));
        assertEquals(-1, App.getElementTypeCode(new Object()));

        // Cleared so the next getNextStartedActivity returns the scan intent and not one left
        // over.
        shadowOf(app).clearNextStartedActivities();
        Bundle extras = new Bundle();
        extras.putString("query", "milk");
        // Without waiting, the call returns 1 right after starting the activity. Package, category
        // and extras are copied onto the intent.
        assertEquals(1, App.startDeviceApplication("com.example.SCAN", "", "com.example.scanner", "",
                Intent.CATEGORY_DEFAULT, "", extras, false));
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.scanner", scan.getPackage());
        assertEquals("milk", scan.getStringExtra("query"));
        assertTrue(scan.hasCategory(Intent.CATEGORY_DEFAULT));

        Application application = RuntimeEnvironment.getApplication();
        // Makes startActivity fail when nothing resolves, so the call reports 0; the check is
        // switched off again afterwards.
        shadowOf(application).checkActivities(true);
        assertEquals(0, App.startDeviceApplication("com.example.NONE", "", "", "", "", "", null, false));
        shadowOf(application).checkActivities(false);
    }

    @Test
    public void startCommandsReachTheEngineOnlyFromADeveloperBuild() throws Exception {
        ActivityController<App> controller = Start.launch("");
        App app = controller.get();
        // The query part of the deep link, after "?", becomes the argument of startCmd.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("e1c://start?/Fnext")));
        assertEquals("/Fnext", Engine.last("startCmd").arg(0));

        // Cleared so the assertions below see only what the broadcasts cause.
        Engine.clear();
        Intent cmd = new Intent("com.e1c.mobile.START_CMD").putExtra("cmd", "/Fdev");
        app.sendBroadcast(cmd);
        // Broadcasts are delivered on the main looper, so it has to idle before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Engine.called("startCmd")); // the app itself has no "developer" asset
        // Pretends the developer asset exists; the same broadcast is now forwarded.
        ShadowDeveloperAssets.present = true;
        app.sendBroadcast(cmd);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/Fdev", Engine.last("startCmd").arg(0));

        // App not running: Starter starts it and App hands the command to the engine's init
        Start.newProcess();
        // Set for the new process as well, before the template broadcast is sent.
        ShadowDeveloperAssets.present = true;
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent("com.e1c.mobile.START_TEMPLATE")
                .putExtra("templatepath", "/t.tpl").putExtra("debugUrl", "tcp://h"));
        shadowOf(Looper.getMainLooper()).idle();
        // With no app running, the receiver starts App instead of sending startCmd.
        Intent launch = shadowOf(application).getNextStartedActivity();
        assertEquals(App.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(App.class, launch).setup();
        // Engine.root is set once the engine has been initialised by the new activity.
        Start.runUntil(() -> Engine.root != null);
        assertEquals("/Ufile:///t.tpl /DEBUGGERURLtcp://h", Engine.last("NativeAppInit").arg(0));
        // The command travelled only through init, never as a separate startCmd.
        assertFalse(Engine.called("startCmd"));
    }

    @Test
    public void errorScreenShowsTheStackAndCopiesIt() throws Exception {
        App app = Start.launch("").get();
        String stack = "java.lang.IllegalStateException: x\n\tat com.e1c.mobile.App.run(App.java:1)";
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class,
                new Intent(app, ErrorActivity.class).putExtra("stack", stack)).setup().get();
        TextView text = screen.findViewById(R.id.error_text);
        View more = screen.findViewById(R.id.error_btn_more);
        View copy = screen.findViewById(R.id.error_btn_copy);
        // At first the screen shows the generic message, and copying is hidden until the stack is
        // shown.
        assertEquals(screen.getString(R.string.error_text), text.getText().toString());
        assertEquals(View.GONE, copy.getVisibility());

        // More swaps the message for the stack, hides itself and shows Copy.
        more.performClick();
        assertEquals(stack, text.getText().toString());
        assertEquals(View.GONE, more.getVisibility());
        assertEquals(View.VISIBLE, copy.getVisibility());
        copy.performClick();
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        assertEquals(stack, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying leaves the screen open; only OK finishes it.
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.error_btn_ok).performClick();
        assertTrue(screen.isFinishing());
    }
}
