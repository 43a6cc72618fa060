/*
 * Checks crash capture along three paths: reports saved through TalrodexBilgi, the
 * uncaught-exception handler installed by CokmeYakalayici.kur, and sending of a pending report to
 * a local backend when the application starts again. All three use the single report file from
 * CokmeYakalayici.dosya. Its first line is the report type and the rest is the text. Personal data
 * in the message is masked before sending.
 */
package com.talrodex.app;

import static org.junit.Assert.*;

import com.talrodex.app.talrodex.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import sunucu.ArkaUcSunucusu;

@RunWith(RobolectricTestRunner.class)
public class CokmeTest {
    // Yakalayıcı JVM geneline kurulur; sonra eskisi geri konur.
    final Thread.UncaughtExceptionHandler eski = Thread.getDefaultUncaughtExceptionHandler();
    final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * The writer, the handler and the startup sender all share this one file path.
     */
    final File dosya = CokmeYakalayici.INSTANCE.dosya(app);

    @After
    public void geriKoy() {
        Thread.setDefaultUncaughtExceptionHandler(eski);
    }

    static class JavascriptException extends RuntimeException {}

    /**
     * Throwing on a new thread and joining it ensures the default handler has finished before the
     * assertions read its effects.
     */
    static void firlat(RuntimeException e) throws Exception {
        Thread t = new Thread(() -> { throw e; });
        t.start();
        t.join();
    }

    @Test
    public void cokmeYazilirBekleyenBirKezVerilir() throws Exception {
        TalrodexBilgiModulu bilgi = Uygulama.ac().modul("TalrodexBilgi");
        // 7000 characters are stored as 6000, after the type and a newline.
        assertTrue(bilgi.cokmeYaz("js", "x".repeat(7000)));
        Soz soz = new Soz();
        bilgi.bekleyenCokme(soz);
        assertEquals("js\n" + "x".repeat(6000), soz.al());
        // A second read returns null, so a pending report is handed out only once.
        bilgi.bekleyenCokme(soz = new Soz());
        assertNull(soz.al());
    }

    @Test
    public void yakalanmayanHataYazilirVeOncekineGecer() throws Exception {
        Throwable[] onceki = {null};
        // This handler records what it receives, which shows that kur passes the exception on to
        // the handler installed before it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> onceki[0] = e);
        CokmeYakalayici.INSTANCE.kur(app);
        RuntimeException hata = new IllegalStateException("bozuk", new RuntimeException("kok"));
        firlat(hata);
        assertSame(hata, onceki[0]);
        String yazilan = Files.readString(dosya.toPath());
        // A native report holds the exception's toString, then stack frames indented by four
        // spaces, then each cause after "Sebep: ".
        assertTrue(yazilan.startsWith("native\njava.lang.IllegalStateException: bozuk\n    at "));
        assertTrue(yazilan.contains("\nSebep: java.lang.RuntimeException: kok"));

        // Zincirde JS hatası varsa önce yazılan rapor kalır.
        CokmeYakalayici.INSTANCE.yaz(app, "js", "ilk");
        // The nested class only shares the name JavascriptException, so the handler must recognize
        // it by name.
        firlat(new RuntimeException(new JavascriptException()));
        assertEquals("js\nilk", Files.readString(dosya.toPath()));
    }

    // Sonraki açılış: Robolectric onCreate'i testten önce işletti; yeniden çağırmak aynı
    // filesDir ile yeni süreçtir. Gönderen iş parçacığı beklenir.
    List<Map.Entry<String, String>> acilis(String anahtar) throws Exception {
        // A local backend on port 54321 that accepts the given key and records each call as a name
        // and body pair.
        ArkaUcSunucusu sunucu = new ArkaUcSunucusu(54321, anahtar);
        sunucu.baslat();
        // Threads that existed before onCreate are noted, so only the threads it starts are
        // joined, for up to 10 seconds each.
        Set<Thread> once = new HashSet<>(Thread.getAllStackTraces().keySet());
        app.onCreate();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!once.contains(t)) t.join(10_000);
        sunucu.durdur();
        return sunucu.cagrilar();
    }

    @Test
    public void bekleyenRaporAcilistaMaskeliGonderilir() throws Exception {
        Files.writeString(dosya.toPath(), "js\nHata: ali.veli@ornek.com 123e4567-e89b-12d3-a456-"
                + "426614174000 konum 41.0082376,28.9783589 tel +90 532 123 45 67\n    at yigin");
        // With "baska-anahtar" the file remains, so a start whose send is not accepted keeps the
        // report for a later start.
        acilis("baska-anahtar");
        assertTrue(dosya.exists());

        var cagrilar = acilis("yerel-anahtar");
        assertFalse(dosya.exists());
        assertEquals("hata_kaydet", cagrilar.get(0).getKey());
        JSONObject govde = new JSONObject(cagrilar.get(0).getValue());
        assertEquals("js", govde.getString("p_tur"));
        // The e-mail address becomes [e-posta] and the UUID becomes [kimlik]. Each number run
        // becomes [sayi], so both coordinates are hidden, and "90 532 123 45 67", spaces included,
        // becomes a single [sayi].
        assertEquals("Hata: [e-posta] [kimlik] konum [sayi],[sayi] tel +[sayi]", govde.getString("p_mesaj"));
        // After the type line, the first line is the message and the remaining lines go to
        // p_yigin.
        assertEquals("    at yigin", govde.getString("p_yigin"));
    }
}
