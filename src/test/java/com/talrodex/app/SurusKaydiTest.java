/*
 * Robolectric tests for TalrodexSurusKaydiModulu and the TalrodexSurusKaydi service it starts.
 * Starting needs fine-location permission, simulated GPS fixes become stored points, pausing stops
 * writing, and the finished summary stays until temizle. The service's durum and servis are static
 * and outlive a test in the same JVM, so each test resets them first, and yeniSurec also imitates
 * the process restarting mid-recording. The started service is created and run by hand from the
 * intent the module sent.
 */
package com.talrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.*;

import com.facebook.react.bridge.*;
import com.talrodex.app.talrodex.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SurusKaydiTest {
    Uygulama u;
    TalrodexSurusKaydiModulu kayit;

    @Before
    public void ac() throws Exception {
        yeniSurec(); // servis JVM'de testten teste kalır
        u = Uygulama.ac();
        kayit = u.modul("TalrodexSurusKaydi");
    }

    // Yeni süreç: bellekteki durum ve hizmet gider.
    static void yeniSurec() throws Exception {
        TalrodexSurusKaydi.Companion.setDurum(new JSONObject());
        // Reflection is needed because servis is private. If the field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        var servis = TalrodexSurusKaydi.class.getDeclaredField("servis");
        servis.setAccessible(true);
        servis.set(null, null);
    }

    // İzinle başlatır; hizmeti Android gibi çalıştırır.
    void baslat() throws Exception {
        shadowOf(u.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(true, Soz.sor(s -> kayit.baslat("araba", s)));
        // Robolectric only records started services. Building the service from the recorded intent
        // and calling onStartCommand runs it as Android would.
        Robolectric.buildService(TalrodexSurusKaydi.class, shadowOf(u.app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    void konum(double enlem, long sn, float hiz) throws Exception {
        Location k = new Location(LocationManager.GPS_PROVIDER);
        k.setLatitude(enlem);
        // Seconds go to both wall-clock and elapsed-realtime time. For example, sn 110 gives
        // 110000 ms and 110000000000 ns, well inside long range.
        k.setTime(sn * 1000);
        k.setElapsedRealtimeNanos(sn * 1_000_000_000); // istek aralığı buna bakar
        k.setSpeed(hiz);
        shadowOf(u.app.getSystemService(LocationManager.class)).simulateLocation(k);
        // With a condition already true, bekle just idles the main looper once, so this fix is
        // handled before the next one.
        Uygulama.bekle(() -> true);
    }

    @Test
    public void izinsizBaslamazKayittaSurecKalir() throws Exception {
        // Without the permission, baslat resolves false and starts no service.
        assertEquals(false, Soz.sor(s -> kayit.baslat("", s)));
        assertNull(shadowOf(u.app).getNextStartedService());

        baslat();
        ReadableMap d = Soz.sor(kayit::durum);
        assertTrue(d.getBoolean("aktif") && d.getBoolean("servis"));
        TalrodexGuncellemeModulu guncelleme = u.modul("TalrodexGuncelleme");
        // arkaPlandaUygula must not kill the process while a recording is active, only after bitir
        // ends it.
        guncelleme.arkaPlandaUygula();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        kayit.bitir(new Soz());
        guncelleme.arkaPlandaUygula();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void konumlarNoktaOlurDuraklamaSayilmaz() throws Exception {
        long once = System.currentTimeMillis();
        baslat();
        konum(41.0, 100, 0);
        konum(41.001, 110, 0); // 111 m: hareket
        konum(41.001, 120, 0); // yerinde
        kayit.duraklat();
        assertTrue(((ReadableMap) Soz.sor(kayit::durum)).getBoolean("duraklatildi"));
        konum(41.5, 130, 20); // duraklamada: yazılmaz
        Thread.sleep(300);
        kayit.devam();
        konum(41.002, 140, 0); // devamdan sonra ilk nokta: adım yok
        konum(41.002, 150, 3); // hız 1 m/sn üstü: hareket

        ReadableMap d = Soz.sor(kayit::durum);
        assertFalse(d.getBoolean("duraklatildi"));
        // Only intervals judged as movement count: 100→110 s (111 m moved) and 140→150 s (speed 3
        // m/s), 10 s each, giving 20000 ms. The still 110→120 s interval and the pause add
        // nothing.
        assertEquals(20_000, d.getDouble("hareketMs"), 0);
        // Only the 41.0→41.001 step adds distance, and 0.001° of latitude is about 111.2 m. The
        // later move to 41.002 comes right after devam, so no step is taken.
        assertEquals(111.2, d.getDouble("mesafe"), 1);
        // Points are separated by newlines. Five of the six fixes are stored, and the one at 130
        // s, during the pause, is dropped.
        assertEquals(5, ((String) Soz.sor(kayit::noktalar)).split("\n").length);
        // sureMs must leave out at least the 300 ms spent paused.
        assertTrue(d.getDouble("sureMs") <= System.currentTimeMillis() - once - 300);
    }

    @Test
    public void bitirOzetiTemizleyeDekVerir() throws Exception {
        // bitir with nothing recorded resolves null.
        assertNull(Soz.sor(kayit::bitir));
        baslat();
        konum(41.0, 100, 0);
        String ozet = Soz.sor(kayit::bitir);
        assertEquals(1, new JSONObject(ozet).getInt("noktaSayisi"));
        assertFalse(((ReadableMap) Soz.sor(kayit::durum)).getBoolean("aktif"));
        assertEquals(ozet, Soz.sor(kayit::bitmisKayit));
        // A second bitir returns the same summary until temizle drops it.
        assertEquals(ozet, Soz.sor(kayit::bitir));

        kayit.temizle();
        assertNull(Soz.sor(kayit::bitmisKayit));
        assertEquals("", Soz.sor(kayit::noktalar));
    }

    @Test
    public void yeniSurecteYarimKalanKayitBilinir() throws Exception {
        baslat();
        konum(41.0, 100, 0);
        // In the process that is still recording, nothing counts as left unfinished.
        assertEquals(false, Soz.sor(kayit::yarimKalanVarMi));

        yeniSurec();
        // A new module over the same context, made after the reset, must still see the recording
        // as active and report it as left unfinished.
        kayit = new TalrodexSurusKaydiModulu((ReactApplicationContext) u.tepki);
        assertTrue(((ReadableMap) Soz.sor(kayit::durum)).getBoolean("aktif"));
        assertEquals(true, Soz.sor(kayit::yarimKalanVarMi));
    }
}
