/*
 * Runs a live wallpaper that draws one still image and shifts it as the device tilts. The engine
 * reads its settings from the "GravityWallpaperPrefs" store, which the settings screen writes. It
 * picks an image in this order: a custom file if enabled and decodable, then the system wallpaper,
 * then a dark fill if anything throws. Accelerometer events set target offsets. A main-looper loop
 * (run) eases the current offsets toward those targets and redraws about every 16 ms while the
 * wallpaper is visible. Becoming visible again reloads settings and image and restarts that loop.
 */
package com.cyretor.a3d;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class GravityWallpaper extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new GravityWallpaperEngine();
    }

    /**
     * The same instance is the sensor listener and the posted Runnable, so removeCallbacks(this)
     * always refers to the drawing loop.
     */
    private class GravityWallpaperEngine extends Engine implements SensorEventListener, Runnable {

        private SensorManager sensorManager;
        private Sensor accelerometer;
        private Handler handler;
        /**
         * Starts true so the first run, posted from onCreate, keeps rescheduling itself before any
         * visibility callback arrives.
         */
        private boolean visible = true;

        // 屏幕尺寸
        private int screenWidth;
        private int screenHeight;

        // 背景壁纸
        private Bitmap backgroundImage;

        // 传感器数据
        private float sensorX;
        /**
         * Low-passed accelerometer readings for the x and y axes.
         */
        private float sensorY;

        // 视差偏移量
        private float offsetX;
        /**
         * Current offsets start at 0, which centers the image, and move a fraction of the way
         * toward their targets each frame.
         */
        private float offsetY;
        /**
         * Targets are clamped to [-1, 1] and then scaled by parallaxFactor, so at 0.5 they stay
         * within ±0.5.
         */
        private float targetOffsetX;
        private float targetOffsetY;

        // 参数设置
        private float parallaxFactor = 0.5f;  // 视差强度
        /**
         * Fraction of the remaining gap closed per frame: at 0.15, a gap of 1.0 shrinks to 0.85
         * after one frame.
         */
        private float smoothingFactor = 0.15f; // 平滑因子

        // 设置标志
        private boolean useCustomWallpaper = false;
        private boolean gravityEffectEnabled = true;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            // 获取屏幕尺寸
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            // Screen size is read once here and used later for scaling and centering the image.
            wm.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;

            // 加载设置
            loadSettings();

            // 加载当前壁纸
            loadCurrentWallpaper();

            // 初始化传感器
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // The sensor is registered once the effect is on, here or when shown again.
            // onSensorChanged checks the flag again.
            if (sensorManager != null && gravityEffectEnabled) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            }

            // 设置主Handler
            handler = new Handler(Looper.getMainLooper());
            handler.post(this);
        }

        /**
         * Read at engine creation and each time the wallpaper is shown again, so values saved
         * meanwhile by the settings screen reach this engine.
         */
        private void loadSettings() {
            // These keys and defaults must match the ones MainActivity writes.
            SharedPreferences prefs = getSharedPreferences("GravityWallpaperPrefs", Context.MODE_PRIVATE);
            parallaxFactor = prefs.getFloat("sensitivity", 0.5f);
            smoothingFactor = prefs.getFloat("smoothness", 0.15f);
            useCustomWallpaper = prefs.getBoolean("use_custom", false);
            gravityEffectEnabled = prefs.getBoolean("gravity_effect", true);
        }

        /**
         * Always leaves backgroundImage non-null: any exception in the normal path lands in the
         * fallback fill.
         */
        private void loadCurrentWallpaper() {
            try {
                // 首先尝试使用自定义壁纸
                if (useCustomWallpaper) {
                    backgroundImage = loadCustomWallpaper();
                    if (backgroundImage != null) {
                        // Returning here skips the enlargement step below, so a custom bitmap is
                        // drawn at its decoded size.
                        return;
                    }
                }

                // 否则尝试获取系统壁纸
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(
                        getApplicationContext());
                Drawable drawable = wallpaperManager.getDrawable();

                if (drawable instanceof BitmapDrawable) {
                    backgroundImage = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    // 将Drawable转换为Bitmap
                    backgroundImage = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(backgroundImage);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                }

                // 确保壁纸足够大以实现视差效果
                if (backgroundImage.getWidth() < screenWidth || backgroundImage.getHeight() < screenHeight) {
                    // The larger ratio makes both sides reach the screen size. Example: a 540x960
                    // image on a 1080x2400 screen gives max(2.0, 2.5) = 2.5, so the result is
                    // 1350x2400, leaving 270 px of horizontal room and none vertically.
                    float scale = Math.max(
                            (float) screenWidth / backgroundImage.getWidth(),
                            (float) screenHeight / backgroundImage.getHeight());

                    int newWidth = Math.round(backgroundImage.getWidth() * scale);
                    int newHeight = Math.round(backgroundImage.getHeight() * scale);
                    backgroundImage = Bitmap.createScaledBitmap(backgroundImage, newWidth, newHeight, true);
                }
            } catch (Exception e) {
                // 创建一个默认背景
                backgroundImage = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                // Dark screen-sized fallback so drawFrame still has something to draw.
                Canvas canvas = new Canvas(backgroundImage);
                canvas.drawColor(Color.argb(255, 30, 30, 50));
            }
        }

        /**
         * Returns null when no path is stored, when decodeFile cannot decode the file, or when
         * reading throws.
         */
        private Bitmap loadCustomWallpaper() {
            try {
                SharedPreferences prefs = getSharedPreferences("GravityWallpaperPrefs", Context.MODE_PRIVATE);
                String wallpaperPath = prefs.getString("custom_wallpaper", null);
                if (wallpaperPath != null) {
                    return BitmapFactory.decodeFile(wallpaperPath);
                }
            } catch (Exception e) {
                Log.e("GravityWallpaper", "Error loading custom wallpaper", e);
            }
            return null;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // While the effect is off, the targets keep their last values, and run eases toward
            // zero instead of toward them.
            if (!gravityEffectEnabled) return;

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // 使用低通滤波器处理传感器数据
                sensorX = lowPass(event.values[0], sensorX);
                sensorY = lowPass(event.values[1], sensorY);

                // 计算目标偏移量 - 调整灵敏度
                targetOffsetX = Math.max(-1.0f, Math.min(1.0f, sensorX / 10.0f)) * parallaxFactor;
                targetOffsetY = Math.max(-1.0f, Math.min(1.0f, sensorY / 10.0f)) * parallaxFactor;
            }
        }

        /**
         * Exponential moving average that keeps 90% of the previous value, which damps sensor
         * jitter before the per-frame easing.
         */
        private float lowPass(float current, float last) {
            final float alpha = 0.9f;
            return alpha * last + 0.1f * current;
        }

        @Override
        public void run() {
            if (gravityEffectEnabled) {
                // 平滑过渡到目标偏移量
                offsetX += (targetOffsetX - offsetX) * smoothingFactor;
                offsetY += (targetOffsetY - offsetY) * smoothingFactor;
            } else {
                // 平滑回到中心位置
                offsetX += (0 - offsetX) * smoothingFactor;
                offsetY += (0 - offsetY) * smoothingFactor;
            }

            // 绘制帧
            drawFrame();

            // 安排下一次更新 (约60fps)
            if (visible) {
                // Only reposts while visible, so hiding the wallpaper ends the loop after the
                // current frame.
                handler.postDelayed(this, 16);
            }
        }

        private void drawFrame() {
            if (!visible || backgroundImage == null) {
                return;
            }

            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;

            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // 清空画布
                    canvas.drawColor(Color.BLACK);

                    // 计算视差效果下的绘制区域
                    // 壁纸比屏幕大，所以可以在一定范围内移动
                    int bgWidth = backgroundImage.getWidth();
                    int bgHeight = backgroundImage.getHeight();

                    // 确保绘制起始点在有效范围内
                    float maxOffsetX = (bgWidth - screenWidth) / 2f;
                    float maxOffsetY = (bgHeight - screenHeight) / 2f;

                    // 应用偏移量，方向相反
                    float xPos = maxOffsetX - (offsetX * maxOffsetX);
                    float yPos = maxOffsetY - (offsetY * maxOffsetY);

                    // 绘制背景壁纸
                    canvas.drawBitmap(backgroundImage, -xPos, -yPos, null);
                }
            } finally {
                // Posting in finally returns the locked canvas even if drawing throws.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Stored first, so run stops rescheduling as soon as the wallpaper is hidden.
            this.visible = visible;
            if (visible) {
                loadSettings();
                loadCurrentWallpaper();
                // The null check keeps the listener from being registered twice. It also registers
                // the sensor here when the effect was off at creation and has since been turned
                // on.
                if (sensorManager != null && gravityEffectEnabled && accelerometer == null) {
                    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                }
                // 避免同时运行多个绘制循环
                handler.removeCallbacks(this);
                handler.post(this);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onDestroy() {
            // Removing the pending callback ends the draw loop before the engine goes away.
            handler.removeCallbacks(this);
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
            super.onDestroy();
        }
    }
}
