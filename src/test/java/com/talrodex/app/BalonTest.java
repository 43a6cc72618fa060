/*
 * Checks the floating overlay bubble through the TalrodexSurus module under Robolectric: when an
 * overlay window exists, what it shows, and what a touch on it starts. Each test enables the
 * bubble and sets its text, then moves the activity through pause, stop and restart; the bubble is
 * present only while the activity is stopped. Overlay windows are found by filtering the shadow
 * window manager on TYPE_APPLICATION_OVERLAY. Bubble state lives in the TalrodexBalon singleton,
 * which outlives each test, so the @After hook resets it.
 */
package com.talrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.oblador.vectoricons.VectorIconsPackage;
import com.talrodex.app.talrodex.TalrodexBalon;
import com.talrodex.app.talrodex.TalrodexSurusModulu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BalonTest {
    private final Uygulama u = Uygulama.ac();
    private final TalrodexBalon balon = TalrodexBalon.INSTANCE;
    private final TalrodexSurusModulu surus = u.modul("TalrodexSurus");

    @After
    public void temizle() throws Exception {
        // Clears the text, disables the bubble and drops the last error, so a later test does not
        // start with a visible window or a leftover "izin yok" message.
        balon.guncelle(u.app, null, false);
        balon.etkinlestir(u.app, false);
        balon.setSonHata(null);
        Uygulama.bekle(() -> true); // ana döngüyü işletir
    }

    /** Diğer uygulamaların üzerindeki pencereler. */
    private List<View> pencereler() throws Exception {
        // The looper runs first so that work queued by lifecycle or module calls is applied before
        // the window list is read.
        Uygulama.bekle(() -> true);
        ShadowWindowManagerImpl wm = Shadow.extract(u.app.getSystemService(WindowManager.class));
        // Only overlay-type windows count, so other windows such as the activity's own are left
        // out.
        return wm.getViews().stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).toList();
    }

    private static void dokun(View v, float x1, float x2) {
        // Down at x1 and up at x2, both at y=30. Below, 30 to 130 (100 pixels) counts as a drag
        // and 30 to 32 (2 pixels) counts as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, 30f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x2, 30f, 0));
    }

    private static int renk(ViewGroup g) {
        // The cast fails if the bubble's background is ever something other than a
        // GradientDrawable.
        return ((GradientDrawable) g.getBackground()).getColor().getDefaultColor();
    }

    /**
     * Runs the looper between the module update and the read, so the returned color reflects this
     * text and danger flag.
     */
    private int renk(ViewGroup g, String metin, boolean tehlike) throws Exception {
        surus.balonGuncelle(metin, tehlike);
        Uygulama.bekle(() -> true);
        return renk(g);
    }

    private ReadableMap durum() throws Exception {
        // The status map carries etkin, izin, gorunuyor and sonHata.
        return Soz.sor(surus::balonDurumu);
    }

    @Test
    public void etkinBalonDuruncaGorunurBaslayincaKalkarDokununcaAcar() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        surus.balonEtkinlestir(true);
        surus.balonGuncelle("Kaza uyarısı", true);
        u.etkinlik.pause().stop();
        // With permission granted and the bubble enabled, pause then stop yields exactly one
        // overlay window.
        assertEquals(1, pencereler().size());
        ViewGroup g = (ViewGroup) pencereler().get(0);
        // Child 1 of the bubble layout is the text view, so changing the child order breaks this
        // cast.
        TextView yazi = (TextView) g.getChildAt(1);
        // With danger set this color is used; the next assertion shows danger off with other text
        // gives a different color.
        assertEquals(0xFFD93025, renk(g));
        assertEquals("Kaza uyarısı", yazi.getText().toString());
        assertEquals(View.VISIBLE, yazi.getVisibility());
        ReadableMap d = durum();
        assertTrue(d.getBoolean("etkin") && d.getBoolean("izin") && d.getBoolean("gorunuyor"));
        assertEquals(0xFFE37400, renk(g, "Yavaşla", false));
        // Text made only of a space hides the text view instead of showing blank space.
        renk(g, " ", true);
        assertEquals(View.GONE, yazi.getVisibility());

        // Sürükleme açmaz, yerinde dokunuş uygulamayı açar
        dokun(g, 30f, 130f);
        // The 100-pixel drag must not start any activity.
        assertNull(shadowOf(u.app).getNextStartedActivity());
        dokun(g, 30f, 32f);
        Intent acilan = shadowOf(u.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), acilan.getComponent().getClassName());
        // NEW_TASK is required because the start comes from the application context rather than
        // from an activity.
        assertTrue((acilan.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Restarting removes the bubble, stopping again brings it back, and disabling removes it
        // even while the activity is stopped.
        u.etkinlik.restart();
        assertTrue(pencereler().isEmpty());
        u.etkinlik.stop();
        assertEquals(1, pencereler().size());
        surus.balonEtkinlestir(false);
        assertTrue(pencereler().isEmpty());
        assertFalse(durum().getBoolean("etkin"));
    }

    @Test
    public void etkinDegilkenVeyaIzinYokkenBalonCikmaz() throws Exception {
        // Permission is granted, but the bubble was never enabled, so stopping shows nothing.
        ShadowSettings.setCanDrawOverlays(true);
        u.etkinlik.pause().stop();
        assertTrue(pencereler().isEmpty());

        u.etkinlik.restart().resume();
        // The bubble is enabled but permission is denied: no window appears, izin is false, and
        // sonHata starts with "izin yok".
        ShadowSettings.setCanDrawOverlays(false);
        surus.balonEtkinlestir(true);
        u.etkinlik.pause().stop();
        assertTrue(pencereler().isEmpty());
        ReadableMap d = durum();
        assertFalse(d.getBoolean("izin") || d.getBoolean("gorunuyor"));
        assertTrue(d.getString("sonHata"), d.getString("sonHata").startsWith("izin yok"));
    }

    @Test
    public void vektorIkonPaketiYalnizRNVectorIconsVerir() {
        // The vector icon package returns its module only for the name RNVectorIcons and returns
        // null for any other name.
        assertEquals("RNVectorIcons", ((NativeModule) u.modul("RNVectorIcons")).getName());
        assertNull(new VectorIconsPackage().getModule("Baska", (ReactApplicationContext) u.tepki));
    }
}
