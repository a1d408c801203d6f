/*
 * Exercises the settings activity under Robolectric through its views, the shared preferences file
 * it writes, and the intents, results and toasts the shadows record. Each test launches the
 * activity with a launcher intent, acts on a view, then reads the preferences or files back. The
 * all-files storage app-op decides whether launching or the select button first opens the
 * permission screen. The last test checks the generated view binding alone, outside the activity.
 */
package com.cyretor.a3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.cyretor.a3d.databinding.ActivitySettingsBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("GravityWallpaperPrefs", Context.MODE_PRIVATE);
        // Gives Robolectric an external storage directory before any activity touches storage.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, MainActivity.class);
        // setup() runs create, start and resume, so any intent started during launch is already
        // queued on the shadow activity.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * MODE_ERRORED makes the all-files permission read as missing and MODE_ALLOWED as granted.
     * Tests that never call this get no permission request, and the select button goes straight to
     * the picker.
     */
    private void setStorageMode(int mode) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context.getPackageName(), mode);
    }

    private static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithDefaultsWhenNothingIsStored() {
        MainActivity activity = launch();
        // Bars hold the setting times 100: the 0.5 sensitivity default shows as progress 50 with
        // label 0.50, and smoothness 0.15 as 15 with label 0.15.
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.sensitivityBar)).getProgress());
        assertEquals(15, ((SeekBar) activity.findViewById(R.id.smoothnessBar)).getProgress());
        assertEquals("0.50", label(activity, R.id.sensitivityValue));
        assertEquals("0.15", label(activity, R.id.smoothnessValue));
        assertTrue(((Switch) activity.findViewById(R.id.gravityEffectSwitch)).isChecked());
        // With use_custom unset there is nothing to clear, so the button starts disabled.
        assertFalse(activity.findViewById(R.id.clearCustomBtn).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void opensWithStoredSettingsAndAsksForMissingPermission() {
        prefs.edit().putFloat("sensitivity", 0.8f).putFloat("smoothness", 0.3f)
                .putBoolean("gravity_effect", false).putBoolean("use_custom", true).commit();
        setStorageMode(AppOpsManager.MODE_ERRORED);
        MainActivity activity = launch();
        // The stored 0.8 becomes progress 80 and a two-decimal label. use_custom true enables
        // clear, and the errored app-op makes launch open the all-files access screen.
        assertEquals(80, ((SeekBar) activity.findViewById(R.id.sensitivityBar)).getProgress());
        assertEquals("0.80", label(activity, R.id.sensitivityValue));
        assertEquals("0.30", label(activity, R.id.smoothnessValue));
        assertFalse(((Switch) activity.findViewById(R.id.gravityEffectSwitch)).isChecked());
        assertTrue(activity.findViewById(R.id.clearCustomBtn).isEnabled());
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void barsShowTheirValueAndSaveWhenTheDragEnds() {
        MainActivity activity = launch();
        SeekBar sensitivity = activity.findViewById(R.id.sensitivityBar);
        SeekBar smoothness = activity.findViewById(R.id.smoothnessBar);
        sensitivity.setProgress(70);
        smoothness.setProgress(40);
        assertEquals("0.70", label(activity, R.id.sensitivityValue));
        assertEquals("0.40", label(activity, R.id.smoothnessValue));
        // Moving a bar only updates its label; nothing is written until the drag ends.
        assertFalse(prefs.contains("sensitivity"));

        // Ending the drag stores progress / 100, so 70 is saved as 0.7 and the later 20 as 0.2.
        shadowOf(sensitivity).getOnSeekBarChangeListener().onStopTrackingTouch(sensitivity);
        assertEquals(0.7f, prefs.getFloat("sensitivity", 0), 1e-6);
        smoothness.setProgress(20);
        shadowOf(smoothness).getOnSeekBarChangeListener().onStopTrackingTouch(smoothness);
        assertEquals(0.2f, prefs.getFloat("smoothness", 0), 1e-6);
    }

    @Test
    public void gravitySwitchSavesAtOnce() {
        MainActivity activity = launch();
        // The switch starts checked, so one click turns it off and writes false at once, without
        // Apply.
        activity.findViewById(R.id.gravityEffectSwitch).performClick();
        assertFalse(prefs.getBoolean("gravity_effect", true));
    }

    @Test
    public void applySavesShowsToastAndCloses() {
        MainActivity activity = launch();
        ((SeekBar) activity.findViewById(R.id.smoothnessBar)).setProgress(60);
        activity.findViewById(R.id.applyButton).performClick();
        assertEquals(0.6f, prefs.getFloat("smoothness", 0), 1e-6);
        // Apply writes both bars, including the untouched sensitivity at its default 50 / 100 =
        // 0.5, before the toast and finish().
        assertEquals(0.5f, prefs.getFloat("sensitivity", 0), 1e-6);
        assertEquals("设置已保存", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectButtonAsksForPermissionAndGrantIsReported() {
        setStorageMode(AppOpsManager.MODE_ERRORED);
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // Drains the permission request made at launch, so the next intent read is the one the
        // button started.
        shadow.getNextStartedActivity();
        activity.findViewById(R.id.selectWallpaperBtn).performClick();
        Intent request = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, request.getAction());

        setStorageMode(AppOpsManager.MODE_ALLOWED);
        // The app-op is switched to allowed before the result arrives, and the expected toast is
        // the one for a granted permission.
        shadow.receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("存储权限已授予", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedImageBecomesTheCustomWallpaper() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.selectWallpaperBtn).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // receiveResult pairs the result with the request through the intent just taken from the
        // shadow; a cancelled pick must write nothing.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.contains("use_custom"));

        File picked = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Real PNG data lets the activity read the picked file. It ends up at
            // files/custom_wallpaper.jpg, the path the wallpaper engine tests also use.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        File saved = new File(activity.getFilesDir(), "custom_wallpaper.jpg");
        assertTrue(saved.exists());
        assertEquals(saved.getAbsolutePath(), prefs.getString("custom_wallpaper", null));
        assertTrue(prefs.getBoolean("use_custom", false));
        assertEquals("自定义壁纸已设置", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.clearCustomBtn).isEnabled());
    }

    @Test
    public void unreadableImageFailsAndChangesNothing() {
        MainActivity activity = launch();
        activity.findViewById(R.id.selectWallpaperBtn).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The Uri names a file that was never created, so reading fails, the failure toast shows,
        // and neither the preferences nor the saved file change.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(context.getCacheDir(), "gone.png"))));
        assertEquals("设置自定义壁纸失败", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("use_custom"));
        assertFalse(new File(activity.getFilesDir(), "custom_wallpaper.jpg").exists());
    }

    @Test
    public void clearResetsPrefsDeletesFileAndDisablesButton() throws Exception {
        File file = new File(context.getFilesDir(), "custom_wallpaper.jpg");
        assertTrue(file.createNewFile());
        prefs.edit().putBoolean("use_custom", true)
                .putString("custom_wallpaper", file.getAbsolutePath()).commit();
        MainActivity activity = launch();
        Button clear = activity.findViewById(R.id.clearCustomBtn);
        // Clearing sets use_custom to false, removes the path key, deletes the file and disables
        // the button itself.
        clear.performClick();
        assertFalse(prefs.getBoolean("use_custom", true));
        assertFalse(prefs.contains("custom_wallpaper"));
        assertFalse(file.exists());
        assertEquals("已清除自定义壁纸", ShadowToast.getTextOfLatestToast());
        assertFalse(clear.isEnabled());
    }

    @Test
    public void bindingInflatesTheLayoutAndNamesAMissingView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        ActivitySettingsBinding binding = ActivitySettingsBinding.inflate(inflater);
        assertEquals(R.id.applyButton, binding.applyButton.getId());
        assertEquals(R.id.smoothnessValue, binding.smoothnessValue.getId());
        // The bar sits in a container that is the root's direct child, the same container taken
        // below.
        assertEquals(binding.getRoot(), binding.sensitivityBar.getParent().getParent());

        ViewGroup container = (ViewGroup) binding.getRoot().getChildAt(0);
        // Without the required smoothnessBar, bind() must throw a NullPointerException that names
        // the view by its full resource name. The AssertionError is not caught by the catch below,
        // so the test fails if bind() accepts the tree.
        container.removeView(binding.smoothnessBar);
        try {
            ActivitySettingsBinding.bind(binding.getRoot());
            throw new AssertionError("bind() accepted a tree without smoothnessBar");
        } catch (NullPointerException e) {
            assertEquals("Missing required view with ID: com.cyretor.a3d:id/smoothnessBar",
                    e.getMessage());
        }
    }
}
