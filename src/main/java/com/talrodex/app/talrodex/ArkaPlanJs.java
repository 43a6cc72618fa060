package com.talrodex.app.talrodex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;

import java.util.HashMap;

/**
 * Uygulama arkadayken JS (React Native) yürütmesini canlı tutar. Her neden
 * (anahtar) için en çok bir "TalrodexCanliTut" görevi açık tutulur.
 */
public final class ArkaPlanJs {

    /**
     * Single shared instance; the task map is static and shared by all callers.
     */
    public static final ArkaPlanJs INSTANCE = new ArkaPlanJs();

    // neden → görev id'si
    private static final HashMap<String, Integer> gorevler = new HashMap<String, Integer>();

    private ArkaPlanJs() {}

    /** `anahtar` için henüz görev yoksa UI iş parçacığında bir arka plan JS görevi başlatır. */
    public final void baslat(final ReactContext context, final String anahtar) {
        // Without an active React instance nothing is started or recorded.
        if (context == null || !context.hasActiveReactInstance()) return;
        UiThreadUtil.runOnUiThread(() -> {
            synchronized (gorevler) {
                // A repeated call with the same key is ignored, so one key never holds two tasks.
                if (!gorevler.containsKey(anahtar)) {
                    try {
                        HeadlessJsTaskContext gorevBaglami = HeadlessJsTaskContext.getInstance(context);
                        WritableMap veri = Arguments.createMap();
                        veri.putString("neden", anahtar);
                        // The returned task id is stored for bitir; if starting throws, no key is
                        // stored and a later call can retry.
                        gorevler.put(anahtar, gorevBaglami.startTask(new HeadlessJsTaskConfig("TalrodexCanliTut", veri, 0L, true)));
                    } catch (Throwable th) {
                    }
                }
            }
        });
    }

    /** `anahtar` için açık görevi bitirir; görev yoksa bir şey yapmaz. */
    public final void bitir(final ReactContext context, final String anahtar) {
        // Unlike baslat, an inactive React instance does not stop this.
        if (context == null) return;
        UiThreadUtil.runOnUiThread(() -> {
            synchronized (gorevler) {
                // The key is removed before finishing, so even if finishing throws, the next
                // baslat can start a new task.
                Integer id = gorevler.remove(anahtar);
                if (id == null) return;
                try {
                    HeadlessJsTaskContext.getInstance(context).finishTask(id.intValue());
                } catch (Throwable th) {
                }
            }
        });
    }
}
