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
        // 0 is MODE_PRIVATE; an unset value reads as "system".
        String string = context.getSharedPreferences(DOSYA, 0).getString("mod", "system");
        return string == null ? "system" : string;
    }

    public final void kaydet(Context context, String mod) {
        // Anything other than "light" or "dark", null included, is stored as "system".
        if (!("light".equals(mod) || "dark".equals(mod))) {
            mod = "system";
        }
        context.getSharedPreferences(DOSYA, 0).edit().putString("mod", mod).apply();
    }

    public final void uygula(Context context) {
        String mod = oku(context);
        // AppCompatDelegate constants: 2 is MODE_NIGHT_YES, 1 is MODE_NIGHT_NO, -1 is
        // MODE_NIGHT_FOLLOW_SYSTEM.
        AppCompatDelegate.setDefaultNightMode("dark".equals(mod) ? 2 : "light".equals(mod) ? 1 : -1);
        // setApplicationNightMode exists only from API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        try {
            UiModeManager uiModeManager = context.getSystemService(UiModeManager.class);
            if (uiModeManager == null) {
                return;
            }
            // UiModeManager uses different values: 2 is yes, 1 is no, and 0 (auto) stands for
            // "system".
            uiModeManager.setApplicationNightMode(
                "dark".equals(mod) ? 2 : "light".equals(mod) ? 1 : 0
            );
        } catch (Throwable unused) {
        }
    }
}
