/*
 * Settings screen whose values the wallpaper engine reads from the "GravityWallpaperPrefs" store.
 * It loads the stored sensitivity, smoothness and effect flag into two seek bars and a switch. It
 * writes them back when a bar is released, when the switch toggles, or when Apply is pressed.
 * Choosing a custom image first needs storage permission, then uses the image picker. The decoded
 * image is re-encoded as a JPEG in app storage, and its path and a use flag are stored. Clearing
 * removes the flag, the path and the file.
 */
package com.cyretor.a3d;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends Activity {

    /**
     * Request codes tell the results apart in onActivityResult. The storage code is also the
     * request code of the runtime permission prompt on older releases.
     */
    private static final int REQUEST_CODE_SELECT_WALLPAPER = 100;
    private static final int REQUEST_CODE_MANAGE_STORAGE = 101;

    private SeekBar sensitivityBar;
    private SeekBar smoothnessBar;
    private TextView sensitivityValue;
    private TextView smoothnessValue;
    private Button selectWallpaperBtn;
    private Button clearCustomBtn;
    private Switch gravityEffectSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the views are looked up and before loadSettings writes
        // into them.
        setContentView(R.layout.activity_settings);

        // 初始化UI元素
        sensitivityBar = findViewById(R.id.sensitivityBar);
        smoothnessBar = findViewById(R.id.smoothnessBar);
        sensitivityValue = findViewById(R.id.sensitivityValue);
        smoothnessValue = findViewById(R.id.smoothnessValue);
        selectWallpaperBtn = findViewById(R.id.selectWallpaperBtn);
        clearCustomBtn = findViewById(R.id.clearCustomBtn);
        gravityEffectSwitch = findViewById(R.id.gravityEffectSwitch);

        // 请求权限
        requestStoragePermission();

        // 加载当前设置
        loadSettings();

        // 设置监听器
        sensitivityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps to a value by dividing by 100: 37 shows as "0.37".
                float value = progress / 100.0f;
                sensitivityValue.setText(String.format("%.2f", value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only when the thumb is released, not on every drag step.
                saveSettings();
            }
        });

        smoothnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float value = progress / 100.0f;
                smoothnessValue.setText(String.format("%.2f", value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveSettings();
            }
        });

        // Each toggle is written at once.
        gravityEffectSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> saveSettings());

        // 应用按钮
        findViewById(R.id.applyButton).setOnClickListener(v -> {
            saveSettings();
            Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show();
            // Saving before finish makes the wallpaper see these values the next time it becomes
            // visible.
            finish();
        });

        // 选择壁纸按钮
        selectWallpaperBtn.setOnClickListener(v -> {
            // Without permission, the tap only asks for it again, and the user must tap once more
            // after granting it.
            if (hasStoragePermission()) {
                selectWallpaper();
            } else {
                requestStoragePermission();
            }
        });

        // 清除自定义壁纸按钮
        clearCustomBtn.setOnClickListener(v -> clearCustomWallpaper());
    }

    private void requestStoragePermission() {
        // On Android 11 and later the user is sent to the all-files-access settings page. Earlier
        // releases show the runtime READ_EXTERNAL_STORAGE prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 需要特殊处理
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, REQUEST_CODE_MANAGE_STORAGE);
            }
        } else {
            // 旧版本Android
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_MANAGE_STORAGE);
            }
        }
    }

    /**
     * Uses the same version split as requestStoragePermission.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            return ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void selectWallpaper() {
        // The picker returns the chosen image as a Uri in the result data.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_SELECT_WALLPAPER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_WALLPAPER && data != null) {
                // 处理选择的图片
                Uri selectedImageUri = data.getData();
                saveCustomWallpaper(selectedImageUri);
            } else if (requestCode == REQUEST_CODE_MANAGE_STORAGE) {
                // 处理存储权限结果
                if (hasStoragePermission()) {
                    Toast.makeText(this, "存储权限已授予", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Copies the picked image into app storage so the engine can read it with a file path. The
     * fixed file name makes each new choice replace the last. If decoding returns null, nothing is
     * written and no message is shown.
     */
    private void saveCustomWallpaper(Uri imageUri) {
        try {
            // 从URI读取图片
            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (inputStream != null) {
                inputStream.close();
            }

            if (bitmap != null) {
                // 保存到应用私有存储
                File file = new File(getFilesDir(), "custom_wallpaper.jpg");
                FileOutputStream fos = new FileOutputStream(file);
                // Re-encodes as JPEG at quality 90 whatever the source format was.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();

                // 更新设置
                SharedPreferences prefs = getSharedPreferences("GravityWallpaperPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("custom_wallpaper", file.getAbsolutePath());
                editor.putBoolean("use_custom", true);
                // use_custom is set together with the path, so the engine only tries the custom
                // file once a path exists.
                editor.apply();

                Toast.makeText(this, "自定义壁纸已设置", Toast.LENGTH_SHORT).show();
                clearCustomBtn.setEnabled(true);
            }
        } catch (Exception e) {
            Toast.makeText(this, "设置自定义壁纸失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * With the flag off and the path removed, the engine falls back to the system wallpaper on its
     * next reload.
     */
    private void clearCustomWallpaper() {
        SharedPreferences prefs = getSharedPreferences("GravityWallpaperPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("use_custom", false);
        editor.remove("custom_wallpaper");
        editor.apply();

        // 删除自定义壁纸文件
        File file = new File(getFilesDir(), "custom_wallpaper.jpg");
        if (file.exists()) {
            file.delete();
        }

        Toast.makeText(this, "已清除自定义壁纸", Toast.LENGTH_SHORT).show();
        clearCustomBtn.setEnabled(false);
    }

    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences("GravityWallpaperPrefs", Context.MODE_PRIVATE);

        float sensitivity = prefs.getFloat("sensitivity", 0.5f);
        float smoothness = prefs.getFloat("smoothness", 0.15f);
        boolean gravityEffect = prefs.getBoolean("gravity_effect", true);
        boolean useCustom = prefs.getBoolean("use_custom", false);

        // Stored values are multiplied by 100 and truncated: 0.5 becomes progress 50.
        sensitivityBar.setProgress((int)(sensitivity * 100));
        smoothnessBar.setProgress((int)(smoothness * 100));
        sensitivityValue.setText(String.format("%.2f", sensitivity));
        smoothnessValue.setText(String.format("%.2f", smoothness));
        gravityEffectSwitch.setChecked(gravityEffect);
        clearCustomBtn.setEnabled(useCustom);
    }

    /**
     * Only writes the three tuning values. The custom-image keys are written only by
     * saveCustomWallpaper and clearCustomWallpaper.
     */
    private void saveSettings() {
        SharedPreferences prefs = getSharedPreferences("GravityWallpaperPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        float sensitivity = sensitivityBar.getProgress() / 100.0f;
        float smoothness = smoothnessBar.getProgress() / 100.0f;
        boolean gravityEffect = gravityEffectSwitch.isChecked();

        editor.putFloat("sensitivity", sensitivity);
        editor.putFloat("smoothness", smoothness);
        editor.putBoolean("gravity_effect", gravityEffect);
        editor.apply();
    }
}
