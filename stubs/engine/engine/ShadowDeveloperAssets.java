/*
 * Stands for a developer build of the app, which carries the asset "developer" that lets Starter
 * take start commands; the app's own assets have no such file. A test sets present to have it
 * (Engine.reset clears it); every other asset comes from the app's assets as before.
 */
package engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(AssetManager.class)
public class ShadowDeveloperAssets extends ShadowArscAssetManager14 {

    public static boolean present;

    @RealObject
    AssetManager assets;

    @Implementation
    protected InputStream open(String fileName, int accessMode) throws IOException {
        if (present && fileName.equals("developer")) return new ByteArrayInputStream(new byte[0]);
        return reflector(Assets.class, assets).open(fileName, accessMode);
    }

    @ForType(AssetManager.class)
    interface Assets {
        @Direct
        InputStream open(String fileName, int accessMode) throws IOException;
    }
}
