/*
 * Opens the app through MainActivity with a launch intent, as Android would, and keeps the
 * activity controller, the application and the ReactContext current at open. modul and olaylar
 * read native modules and the events emitted to JS from that context. bekle pumps the main looper
 * for work posted there or finishing on other threads, and Soz.al relies on it.
 */
package com.talrodex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.ReactContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Uygulamayı Android'in açtığı gibi MainActivity'den açar; JS'in gördüklerini okur. */
public final class Uygulama {
    public final ActivityController<MainActivity> etkinlik;
    public final MainApplication app;
    public final ReactContext tepki;

    private Uygulama(ActivityController<MainActivity> etkinlik) {
        this.etkinlik = etkinlik;
        this.app = (MainApplication) etkinlik.get().getApplication();
        // Captured once when the app is opened, so later changes to the host's current context are
        // not seen here.
        this.tepki = app.getReactHost().getCurrentReactContext();
    }

    public static Uygulama ac() {
        return ac(new Intent(Intent.ACTION_MAIN));
    }

    public static Uygulama ac(Intent niyet) {
        // setup() runs create, start, postCreate, resume and visible, so the activity delegate has
        // already started the host when the context is read.
        return new Uygulama(Robolectric.buildActivity(MainActivity.class, niyet).setup());
    }

    @SuppressWarnings("unchecked")
    public <T> T modul(String ad) {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
        // assigns the result.
        return (T) tepki.getNativeModule(ad);
    }

    /** Bu adla JS'e yayılan olayların verileri, sırasıyla. */
    public List<Object> olaylar(String ad) {
        List<Object> sonuc = new ArrayList<>();
        for (Map.Entry<String, Object> olay : tepki.getYayilanOlaylar()) {
            if (olay.getKey().equals(ad)) sonuc.add(olay.getValue());
        }
        return sonuc;
    }

    /** Koşul tutana dek (en çok 10 s) ana döngüyü işletir; arka plan iş parçacıklarını bekler. */
    public static void bekle(BooleanSupplier kosul) throws InterruptedException {
        // The 10 s deadline keeps a never-true condition from hanging the test. The method then
        // returns normally, so callers must check the condition again, as Soz.al does.
        long son = System.currentTimeMillis() + 10_000;
        while (!kosul.getAsBoolean() && System.currentTimeMillis() < son) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle runs whatever was posted as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
