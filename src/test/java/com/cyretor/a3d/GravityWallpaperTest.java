/*
 * Drives the live wallpaper engine under Robolectric and checks it through the preferences it
 * reads, a shadowed accelerometer and reflection on its private fields. Each test writes settings
 * to the shared preferences file, starts an engine with startEngine, then sends tilt events and
 * advances the main looper to run queued frames. ShadowSystemWallpaper.current holds the picture
 * WallpaperManager.getDrawable returns. setUp resets that static and registers a fresh
 * accelerometer, so no test leaks state into the next.
 */
package com.cyretor.a3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GravityWallpaperTest.ShadowSystemWallpaper.class)
public class GravityWallpaperTest {

    /** Stands for the device's current wallpaper: Robolectric's own shadow can't load at SDK 35. */
    @Implements(WallpaperManager.class)
    public static class ShadowSystemWallpaper {
        static Drawable current;

        @Implementation
        protected Drawable getDrawable() {
            return current;
        }
    }

    private Context context;
    private SharedPreferences prefs;
    private Sensor accelerometer;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("GravityWallpaperPrefs", Context.MODE_PRIVATE);
        // The static outlives each test, so it is cleared here; tests that need a system picture
        // set it after setUp.
        ShadowSystemWallpaper.current = null;
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors = shadowOf(context.getSystemService(SensorManager.class));
        // Adding the sensor to the shadow manager lets the engine find an accelerometer; listener
        // checks later use this same instance.
        sensors.addSensor(accelerometer);
    }

    /**
     * The asserts below show that onCreate, given the engine's own surface holder, reads the
     * preferences and loads the background bitmap, and that it registers the listener when the
     * effect is on.
     */
    private WallpaperService.Engine startEngine() {
        WallpaperService service = Robolectric.buildService(GravityWallpaper.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    /**
     * Looks the field up by name on the engine's concrete class, so renaming offsetX,
     * targetOffsetX, targetOffsetY or backgroundImage in the engine breaks these tests at run
     * time, not at compile time.
     */
    private static Object field(Object engine, String name) throws Exception {
        Field field = engine.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }

    private static float offsetX(Object engine) throws Exception {
        return (Float) field(engine, "offsetX");
    }

    private void tilt(float x, float y) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(1).setValues(new float[] {x, y, 9.8f}).build());
    }

    /**
     * Advances the main looper clock and runs every frame callback that falls due within the span;
     * idle() runs only what is due now.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void registeredAsLiveWallpaperWithMainActivityAsSettings() throws Exception {
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one wallpaper service must be declared, guarded by BIND_WALLPAPER; WallpaperInfo
        // then parses its metadata to find the settings activity.
        assertEquals(1, found.size());
        assertEquals(GravityWallpaper.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        WallpaperInfo info = new WallpaperInfo(context, found.get(0));
        assertEquals(MainActivity.class.getName(), info.getSettingsActivity());
    }

    @Test
    public void showsCustomPictureElseScaledSystemWallpaperElseDarkDefault() throws Exception {
        ShadowSystemWallpaper.current =
                new BitmapDrawable(context.getResources(), Bitmap.createBitmap(160, 200, Bitmap.Config.ARGB_8888));
        File custom = new File(context.getFilesDir(), "custom_wallpaper.jpg");
        assertTrue(custom.createNewFile());
        prefs.edit().putBoolean("use_custom", true).putString("custom_wallpaper", custom.getAbsolutePath()).commit();
        // Robolectric's legacy decoder gives 100x100 for any file; the system picture is 160x200.
        Bitmap shown = (Bitmap) field(startEngine(), "backgroundImage");
        assertEquals(100, shown.getWidth());

        // The file is gone: the system wallpaper, scaled by max(320/160, 470/200) to cover 320x470.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertTrue(custom.delete());
        shown = (Bitmap) field(startEngine(), "backgroundImage");
        // max(2, 2.35) = 2.35, so 160 becomes 376 and 200 becomes 470; the width overflows the
        // surface instead of leaving a gap.
        assertEquals(376, shown.getWidth());
        assertEquals(470, shown.getHeight());

        // With neither a custom file nor a system picture, the engine falls back to a bitmap
        // exactly the size of the 320x470 surface.
        ShadowSystemWallpaper.current = null;
        shown = (Bitmap) field(startEngine(), "backgroundImage");
        assertEquals(320, shown.getWidth());
        assertEquals(470, shown.getHeight());
    }

    @Test
    public void tiltSetsTargetAndFramesEaseTowardIt() throws Exception {
        prefs.edit().putFloat("sensitivity", 0.8f).putFloat("smoothness", 0.5f).commit();
        WallpaperService.Engine engine = startEngine();
        assertTrue(sensors.hasListener((SensorEventListener) engine, accelerometer));
        tilt(5f, -10f);
        // Low-pass: 0.1 * 5 = 0.5, then 0.5 / 10 * 0.8 sensitivity = 0.04.
        assertEquals(0.04f, (Float) field(engine, "targetOffsetX"), 1e-6);
        // Same path for y: 0.1 * -10 = -1, then -1 / 10 * 0.8 = -0.08.
        assertEquals(-0.08f, (Float) field(engine, "targetOffsetY"), 1e-6);
        // One frame runs at once: at smoothness 0.5 the offset covers half the way from 0 to 0.04,
        // giving 0.02. The frame 16 ms later covers half the remaining 0.02, giving 0.03.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.02f, offsetX(engine), 1e-6);
        idleFor(16);
        assertEquals(0.03f, offsetX(engine), 1e-6);
    }

    @Test
    public void effectOffRegistersNoSensorAndEasesBackToCentre() throws Exception {
        prefs.edit().putBoolean("gravity_effect", false).putFloat("smoothness", 0.5f).commit();
        WallpaperService.Engine engine = startEngine();
        assertTrue(sensors.getListeners().isEmpty());
        // With the effect off the target stays at 0, so forcing offsetX to 1 and running one frame
        // at smoothness 0.5 gives 1 - 1 * 0.5 = 0.5.
        Field offset = engine.getClass().getDeclaredField("offsetX");
        offset.setAccessible(true);
        offset.setFloat(engine, 1f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5f, offsetX(engine), 1e-6);
    }

    @Test
    public void settingsSavedWhileRunningApplyWhenShownAgain() throws Exception {
        // The engine starts with the effect off and every setting below is written while it is
        // hidden. The asserts after it is shown again prove that the preferences are re-read on
        // that change, not only in onCreate.
        prefs.edit().putBoolean("gravity_effect", false).commit();
        WallpaperService.Engine engine = startEngine();
        engine.onVisibilityChanged(false);
        File custom = new File(context.getFilesDir(), "custom_wallpaper.jpg");
        assertTrue(custom.createNewFile());
        prefs.edit().putBoolean("gravity_effect", true).putFloat("sensitivity", 1f)
                .putBoolean("use_custom", true).putString("custom_wallpaper", custom.getAbsolutePath()).commit();
        engine.onVisibilityChanged(true);
        assertEquals(100, ((Bitmap) field(engine, "backgroundImage")).getWidth());
        assertTrue(sensors.hasListener((SensorEventListener) engine, accelerometer));
        // Sensitivity 1 now applies: 0.1 * 10 = 1, then 1 / 10 * 1 = 0.1.
        tilt(10f, 0f);
        assertEquals(0.1f, (Float) field(engine, "targetOffsetX"), 1e-6);
    }

    @Test
    public void hiddenStopsFramesShownResumesOneLoopDestroyTearsDown() throws Exception {
        prefs.edit().putFloat("sensitivity", 1f).putFloat("smoothness", 0.5f).commit();
        WallpaperService.Engine engine = startEngine();
        tilt(10f, 0f);
        engine.onVisibilityChanged(false);
        // The first wait lets any frame queued before hiding finish; after that, no frame may move
        // the offset.
        idleFor(100);
        float stopped = offsetX(engine);
        idleFor(100);
        assertEquals(stopped, offsetX(engine), 0f);

        // Shown twice in a row still gives one loop: one frame halves the way to the target.
        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        // A second loop would add its own frame and move the offset three quarters of the way
        // instead of half.
        assertEquals(stopped + (0.1f - stopped) * 0.5f, offsetX(engine), 1e-6);

        engine.onDestroy();
        // Destroy must unregister the engine from every sensor and stop the frame loop, so the
        // offset stays fixed through the next 100 ms.
        assertFalse(sensors.hasListener((SensorEventListener) engine));
        float destroyed = offsetX(engine);
        idleFor(100);
        assertEquals(destroyed, offsetX(engine), 0f);
    }
}
