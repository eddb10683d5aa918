/*
 * Checks start-up both ways: a normal launch shows the engine's root view, passes the start
 * command to NativeAppInit and reports the application as active, while a failed native library
 * load shows the error dialog and never initialises the engine.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import engine.Engine;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startShowsTheEnginesFormWithTheStartCommand() throws Exception {
        App app = Start.launch("/Fdemo").get();

        assertSame(Engine.root, app.contentView);
        // The launch argument reaches the engine unchanged as NativeAppInit's first argument.
        assertEquals("/Fdemo", Engine.last("NativeAppInit").arg(0));
        assertTrue(Engine.calls().contains("NativeApplicationStateChanged(true)"));
    }

    @Test
    public void failedLibraryLoadShowsTheError() throws Exception {
        Start.newProcess();
        // Setting loadLibs to false before the activity is built makes the library load fail; the
        // activity is built directly rather than through Start.launch.
        Engine.loadLibs = false;
        App app = Robolectric.buildActivity(App.class).setup().get();
        // The dialog may appear only after posted work runs, hence the wait.
        Start.runUntil(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.err_libs), shadowOf(dialog).getMessage().toString());
        // After a failed load the engine is never initialised.
        assertTrue(!Engine.called("NativeAppInit"));
    }
}
