/*
 * Checks that the wallpaper animation advances the service's phase by STEP once per frame while
 * the engine is visible. It also checks that the animation stops when the engine is hidden or its
 * surface is destroyed. Time moves only through Robolectric's main looper, so frames run only when
 * the test idles it.
 */
package com.prirara.battery.skull.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.service.wallpaper.WallpaperService;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    private static final double STEP = 0.007893448878366315d;

    @Test
    public void wallpaperMovesWhileVisibleAndStopsWhenHidden() {
        EasyWallpaper service = Robolectric.buildService(EasyWallpaper.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        assertTrue(((EasyWallpaper.WallpaperEngine) engine).bitmap.sameAs(
                BitmapFactory.decodeResource(service.getResources(), R.drawable.p08)));
        // The host attaches the engine's surface; Robolectric has no surface of its own.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);

        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper();
        // Becoming visible draws one frame at once; the next 160 ms of looper time run ten more,
        // giving 11 steps.
        assertEquals(STEP, service.phase, 1e-9);
        ShadowLooper.idleMainLooper(160, TimeUnit.MILLISECONDS);
        assertEquals(11 * STEP, service.phase, 1e-9);

        engine.onVisibilityChanged(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // While hidden, a full second of looper time adds no frame.
        assertEquals(11 * STEP, service.phase, 1e-9);

        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper();
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Visible again adds one frame (12 steps); after the surface is destroyed, a further
        // second adds nothing.
        assertEquals(12 * STEP, service.phase, 1e-9);
    }
}
