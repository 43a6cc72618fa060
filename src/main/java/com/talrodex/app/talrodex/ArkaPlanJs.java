package com.talrodex.app.talrodex;

import S5.m_2;
import S5.n_2;
import S5.v_2;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;

import m2.e_2;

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
                        m_2.a_2 companion = m_2.g;
                        e_2 gorevBaglami = e_2.g.a(context);
                        WritableMap veri = Arguments.createMap();
                        veri.putString("neden", anahtar);
                        // The returned task id is stored for bitir; if starting throws, no key is
                        // stored and a later call can retry.
                        gorevler.put(anahtar, gorevBaglami.q(new m2.a_2("TalrodexCanliTut", veri, 0L, true, null, 16, null)));
                        m_2.b(v_2.a);
                    } catch (Throwable th) {
                        m_2.a_2 companion = m_2.g;
                        m_2.b(n_2.a(th));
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
                    m_2.a_2 companion = m_2.g;
                    e_2.g.a(context).f(id.intValue());

                    m_2.b(v_2.a);
                } catch (Throwable th) {
                    m_2.a_2 companion = m_2.g;
                    m_2.b(n_2.a(th));
                }
                v_2 unit = v_2.a;
            }
        });
    }
}
