/*
 * The host's part of starting the program, with Robolectric as the Android host: it launches App
 * as Android does (a MAIN/LAUNCHER intent, or ACTION_VIEW with a URI whose query is the start
 * command), runs the main looper until the engine stand-in has shown its first form, then prints
 * the view tree and the engine calls and writes a picture of the screen to target/screen.png.
 *
 * Run: mvn -q test-compile exec:java [-Dcmd="start command"]
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.e1c.mobile.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        App app = launch(System.getProperty("start.cmd", "")).get();
        System.out.println("View tree:");
        printTree(app.getWindow().getDecorView(), "  ");
        System.out.println("Engine calls:");
        for (String call : Engine.calls()) System.out.println("  " + call);
        File png = new File("target", "screen.png");
        writeScreen(app, png);
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * Launches App as Android does, with the start command in an ACTION_VIEW URI when there is
     * one, and runs the main looper until App.show has replaced the splash with the engine's form.
     */
    public static ActivityController<App> launch(String cmd) throws Exception {
        newProcess();
        Intent intent;
        if (cmd == null || cmd.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("e1c").authority("start").query(cmd).build());
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), App.class.getName());
        ActivityController<App> controller = Robolectric.buildActivity(App.class, intent).setup();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Engine.root != null && ((View) Engine.root).getParent() != null;
            }
        });
        return controller;
    }

    /** Starts from a clean engine and without the activity that an earlier launch left, as a new process does. */
    public static void newProcess() throws Exception {
        Engine.reset();
        Field activity = App.class.getDeclaredField("sActivity");
        activity.setAccessible(true);
        activity.set(null, null);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting on the main looper");
            Thread.sleep(10);
        }
    }

    static void printTree(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        line.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view.getVisibility() != View.VISIBLE) line.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
        if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTree(group.getChildAt(i), indent + "  ");
        }
    }

    static void writeScreen(App app, File file) throws Exception {
        View decor = app.getWindow().getDecorView();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
