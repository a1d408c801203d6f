/*
 * Binds the settings screen layout to typed fields so callers reach its buttons, switch, seek bars
 * and value labels without id lookups. Either inflate overload builds the view tree from the
 * layout resource, optionally adds it to a parent, then hands the root to bind. bind looks up each
 * of the eight child views by id in a fixed order and, only if all are found, wraps them together
 * with the root in a new immutable instance. If any lookup fails, it throws an exception naming
 * the first missing id.
 */
package com.cyretor.a3d.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyretor.a3d.R;

/**
 * 设置页面的 ViewBinding
 * 简化视图绑定，提供类型安全的视图访问
 */
public final class ActivitySettingsBinding implements ViewBinding {

    // 根布局的 ScrollView 引用
    private final ScrollView rootView;

    // 应用设置按钮
    public final Button applyButton;

    // 清除自定义图片按钮
    public final Button clearCustomBtn;

    // 重力效果开关
    public final Switch gravityEffectSwitch;

    // 选择壁纸按钮
    public final Button selectWallpaperBtn;

    // 灵敏度调节的 SeekBar
    public final SeekBar sensitivityBar;

    // 显示灵敏度数值的 TextView
    public final TextView sensitivityValue;

    // 平滑度调节的 SeekBar
    public final SeekBar smoothnessBar;

    // 显示平滑度数值的 TextView
    public final TextView smoothnessValue;

    /**
     * 构造函数
     * @param rootView 根布局的 ScrollView 引用
     * @param applyButton 应用设置按钮
     * @param clearCustomBtn 清除自定义图片按钮
     * @param gravityEffectSwitch 重力效果开关
     * @param selectWallpaperBtn 选择壁纸按钮
     * @param sensitivityBar 灵敏度 SeekBar
     * @param sensitivityValue 灵敏度数值 TextView
     * @param smoothnessBar 平滑度 SeekBar
     * @param smoothnessValue 平滑度数值 TextView
     */
    private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button applyButton,
                                    @NonNull Button clearCustomBtn, @NonNull Switch gravityEffectSwitch,
                                    @NonNull Button selectWallpaperBtn, @NonNull SeekBar sensitivityBar,
                                    @NonNull TextView sensitivityValue, @NonNull SeekBar smoothnessBar,
                                    @NonNull TextView smoothnessValue) {
        this.rootView = rootView;
        this.applyButton = applyButton;
        this.clearCustomBtn = clearCustomBtn;
        this.gravityEffectSwitch = gravityEffectSwitch;
        this.selectWallpaperBtn = selectWallpaperBtn;
        this.sensitivityBar = sensitivityBar;
        this.sensitivityValue = sensitivityValue;
        this.smoothnessBar = smoothnessBar;
        this.smoothnessValue = smoothnessValue;
    }

    /**
     * 返回根布局的 ScrollView
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        // The return type is narrowed to ScrollView, so callers get the scrolling root without
        // casting it.
        return rootView;
    }

    /**
     * 从布局资源 inflate 视图绑定
     * @param inflater LayoutInflater 用于创建视图
     * @return ActivitySettingsBinding 实例
     */
    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent and false means the returned tree is detached and gets no layout
        // params from a parent.
        return inflate(inflater, null, false);
    }

    /**
     * 从布局资源 inflate 视图绑定并添加到父视图
     * @param inflater LayoutInflater 用于创建视图
     * @param parent 父视图
     * @param attachToParent 是否将视图添加到父视图
     * @return ActivitySettingsBinding 实例
     */
    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // The inflater is always told not to attach, so it returns the layout's own root rather
        // than the parent. Attaching is done by hand afterwards, so bind still receives that root.
        // When attachToParent is true, parent must be non-null because addView is called on it.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 绑定已存在的视图
     * @param rootView 已存在的根视图
     * @return ActivitySettingsBinding 实例
     */
    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        // Holds the id currently being looked up, so that after a failure it still names the view
        // that was not found.
        int id;
        // Any failed null check inside this labelled block falls out to the break, skipping the
        // return and reaching the throw below.
        missingId: {
            id = R.id.applyButton;
            // The lookups run in field order, and each runs only if the previous view was found.
            // The first absent view is therefore the one reported.
            Button applyButton = ViewBindings.findChildViewById(rootView, id);
            if (applyButton != null) {
                id = R.id.clearCustomBtn;
                Button clearCustomBtn = ViewBindings.findChildViewById(rootView, id);
                if (clearCustomBtn != null) {
                    id = R.id.gravityEffectSwitch;
                    Switch gravityEffectSwitch = ViewBindings.findChildViewById(rootView, id);
                    if (gravityEffectSwitch != null) {
                        id = R.id.selectWallpaperBtn;
                        Button selectWallpaperBtn = ViewBindings.findChildViewById(rootView, id);
                        if (selectWallpaperBtn != null) {
                            id = R.id.sensitivityBar;
                            SeekBar sensitivityBar = ViewBindings.findChildViewById(rootView, id);
                            if (sensitivityBar != null) {
                                id = R.id.sensitivityValue;
                                TextView sensitivityValue = ViewBindings.findChildViewById(rootView, id);
                                if (sensitivityValue != null) {
                                    id = R.id.smoothnessBar;
                                    SeekBar smoothnessBar = ViewBindings.findChildViewById(rootView, id);
                                    if (smoothnessBar != null) {
                                        id = R.id.smoothnessValue;
                                        TextView smoothnessValue = ViewBindings.findChildViewById(rootView, id);
                                        if (smoothnessValue != null) {
                                            // The root is cast to ScrollView, so a root of another
                                            // type ends in a ClassCastException rather than the
                                            // missing-view error.
                                            return new ActivitySettingsBinding((ScrollView) rootView, applyButton,
                                                    clearCustomBtn, gravityEffectSwitch, selectWallpaperBtn, sensitivityBar,
                                                    sensitivityValue, smoothnessBar, smoothnessValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when one of the lookups above returned null.
            break missingId;
        }
        // getResourceName turns the numeric id back into its resource name for the message. For
        // example, if sensitivityBar is absent, id still equals R.id.sensitivityBar here, and the
        // message ends with a name of the form package:id/sensitivityBar.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
