/*
 * Stores the theme choice (light, dark or system) and applies it. kaydet writes it and oku reads
 * it back. uygula maps the stored value to AppCompat's default night mode and, from API S on, also
 * to UiModeManager's application night mode. Because uygula reads from preferences, kaydet must
 * run first for a new choice to take effect.
 */
package com.talrodex.app.talrodex;

import android.app.UiModeManager;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Stateless singleton; the chosen mode lives under key "mod" in the "talrodex_tema" preferences.
 */
public final class TalrodexTema {

    public static final TalrodexTema INSTANCE = new TalrodexTema();
    private static final String DOSYA = "talrodex_tema";

    private TalrodexTema() {
    }

    public final String oku(Context context) {
        // An unset value reads as "system".
        String mod = context.getSharedPreferences(DOSYA, Context.MODE_PRIVATE).getString("mod", "system");
        // Guards a null result so callers always get a non-null string.
        return mod == null ? "system" : mod;
    }

    public final void kaydet(Context context, String mod) {
        // Anything but exact "light" or "dark", including null, is saved as "system"; the match is
        // case-sensitive, so "Dark" becomes "system".
        if (!("light".equals(mod) || "dark".equals(mod))) {
            mod = "system";
        }
        context.getSharedPreferences(DOSYA, Context.MODE_PRIVATE).edit().putString("mod", mod).apply();
    }

    public final void uygula(Context context) {
        String mod = oku(context);
        // AppCompat's mode is set on every API level, before the version check.
        AppCompatDelegate.setDefaultNightMode("dark".equals(mod) ? AppCompatDelegate.MODE_NIGHT_YES
            : "light".equals(mod) ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // setApplicationNightMode exists only from API S, so earlier versions stop after the
        // AppCompat step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        // Any failure from the system service is swallowed; the AppCompat mode set above stays in
        // place.
        try {
            UiModeManager uiModeManager = context.getSystemService(UiModeManager.class);
            if (uiModeManager == null) {
                return;
            }
            // UiModeManager's auto mode stands for "system".
            uiModeManager.setApplicationNightMode(
                "dark".equals(mod) ? UiModeManager.MODE_NIGHT_YES
                    : "light".equals(mod) ? UiModeManager.MODE_NIGHT_NO : UiModeManager.MODE_NIGHT_AUTO
            );
        } catch (Throwable unused) {
        }
    }
}
