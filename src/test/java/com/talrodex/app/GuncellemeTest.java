/*
 * Covers live JS bundle updates (TalrodexGuncelleme and CanliGuncelleme) and APK download and
 * install (TalrodexApk and GuncellemeAlici). Bundle state lives in the talrodex_guncelleme
 * preferences (apkKodu, etkin, bekleyen, kara) and in
 * filesDir/guncelleme/<version>/index.android.bundle files made by paket. APK tests put an already
 * complete file in the cache, so no network is used. They then compare the module's "tur" events
 * in order and check the activity or notification intent that results.
 */
package com.talrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.*;
import android.content.pm.PackageInstaller;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.runtime.ReactHostImpl;
import com.sun.net.httpserver.HttpServer;
import com.talrodex.app.talrodex.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.zip.*;

@RunWith(RobolectricTestRunner.class)
public class GuncellemeTest {
    final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    final SharedPreferences kayit = app.getSharedPreferences("talrodex_guncelleme", 0);
    Uygulama u;
    TalrodexApkModulu apk;

    /**
     * Creates an empty bundle file for a version and returns its absolute path, the same form
     * paketYolu returns.
     */
    String paket(String surum) throws Exception {
        File bundle = new File(app.getFilesDir(), "guncelleme/" + surum + "/index.android.bundle");
        bundle.getParentFile().mkdirs();
        bundle.createNewFile();
        return bundle.getAbsolutePath();
    }

    @Test
    public void bekleyenPaketAcilistaEtkinOlur() throws Exception {
        String yol = paket("1.2");
        // apkKodu 78 equals the app's version code (surumKodu 78 in BilgiTest), so the pending
        // bundle is kept and not discarded.
        kayit.edit().putInt("apkKodu", 78).putString("bekleyen", "1.2").commit();
        u = Uygulama.ac();
        // At startup the pending bundle is promoted and becomes the file the React host loads.
        assertEquals(yol, ((ReactHostImpl) app.getReactHost()).getJsBundleFilePath());

        Soz soz = new Soz();
        ((TalrodexGuncellemeModulu) u.modul("TalrodexGuncelleme")).durum(soz);
        ReadableMap durum = soz.al();
        assertEquals("1.2", durum.getString("etkin"));
        // Promotion sets etkin to the version and clears bekleyen.
        assertNull(durum.getString("bekleyen"));
    }

    @Test
    public void denenenSurumKaraListeyeYeniApkSiler() throws Exception {
        TalrodexGuncellemeModulu modul = Uygulama.ac().modul("TalrodexGuncelleme");
        String yol = paket("2.0");
        paket("1.9");
        paket("2.1");
        kayit.edit().putString("etkin", "2.0").putString("bekleyen", "2.1").commit();
        // basarili keeps the folders of the active and pending versions and deletes the others,
        // here 1.9.
        modul.basarili(new Soz());
        assertEquals(Set.of("2.0", "2.1"), Set.of(new File(app.getFilesDir(), "guncelleme").list()));

        kayit.edit().remove("bekleyen").commit();
        for (int i = 0; i < 4; i++) { // her açılış bir deneme; basarili sayacı sıfırlar
            // Trace: starts i=0 and i=1 count two tries, and basarili then resets the count. i=2
            // and i=3 count two more, and the third start since the reset (the call below the
            // loop) returns null.
            assertEquals(yol, CanliGuncelleme.paketYolu(app));
            if (i == 1) modul.basarili(new Soz());
        }
        assertNull(CanliGuncelleme.paketYolu(app));
        // The rejected version is added to kara and its folder is deleted.
        assertEquals(Set.of("2.0"), kayit.getStringSet("kara", null));
        assertFalse(new File(yol).exists());

        // A stored apkKodu unlike the app's 78 makes paketYolu return null and delete the bundle
        // folders. It also leaves only apkKodu=78 in the preferences, so kara is cleared as well.
        kayit.edit().putInt("apkKodu", 77).putString("etkin", "2.1").commit();
        assertNull(CanliGuncelleme.paketYolu(app));
        assertFalse(new File(app.getFilesDir(), "guncelleme/2.1").exists());
        assertEquals(Map.of("apkKodu", 78), kayit.getAll());
    }

    @Test
    public void indirDogrulanmayanPaketiHazirlamaz() throws Exception {
        // A zip holding one empty index.android.bundle entry; ozet is its real SHA-256 as
        // lowercase hex.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("index.android.bundle"));
        }
        byte[] veri = zip.toByteArray();
        String ozet = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(veri));
        // Counts the download requests the server receives.
        var istek = new java.util.concurrent.atomic.AtomicInteger();
        HttpServer sunucu = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sunucu.createContext("/", is -> {
            istek.incrementAndGet();
            is.sendResponseHeaders(200, veri.length);
            try (var cikis = is.getResponseBody()) { cikis.write(veri); }
        });
        sunucu.start();
        TalrodexGuncellemeModulu modul = Uygulama.ac().modul("TalrodexGuncelleme");
        kayit.edit().putStringSet("kara", Set.of("3.1")).commit();
        // Özet yanlış; imza üreticinin değil; bozuk ad ve kara liste indirilmez.
        String adres = "http://127.0.0.1:" + sunucu.getAddress().getPort();
        String[] ozetler = {"0".repeat(64), ozet, ozet, ozet}, surumler = {"3.0", "3.0", "../3", "3.1"};
        for (int i = 0; i < 4; i++) {
            Soz soz = new Soz();
            modul.indir(adres, ozetler[i], "AAAA", surumler[i], soz);
            assertEquals(false, soz.al());
            // Math.min(i + 1, 2): the first two cases download (1, then 2 requests), and the last
            // two are refused before any request, so the count stays at 2.
            assertEquals(Math.min(i + 1, 2), istek.get());
        }
        sunucu.stop(0);
        // None of the four attempts leaves a pending bundle.
        assertNull(kayit.getString("bekleyen", null));
    }

    /**
     * An https address; the http form is refused with mesaj "adres".
     */
    static final String ADRES = "https://ornek.example/indir/t.apk";

    void apkAc() throws Exception {
        // FileProvider kökleri saklar; Robolectric her teste yeni cacheDir verir.
        var kokler = FileProvider.class.getDeclaredField("sCache");
        kokler.setAccessible(true);
        ((Map<?, ?>) kokler.get(null)).clear();
        u = Uygulama.ac();
        apk = u.modul("TalrodexApk");
        File dosya = new File(app.getCacheDir(), "apk/t.apk"); // tam inmiş: ağa çıkılmaz
        dosya.getParentFile().mkdirs();
        Files.write(dosya.toPath(), new byte[9]);
        // The sidecar records 9, matching the 9 bytes written, which marks the file as fully
        // downloaded.
        Files.writeString(Path.of(dosya + ".boyut"), "9");
    }

    List<String> turler() {
        return u.olaylar("TalrodexApk").stream().map(o -> ((ReadableMap) o).getString("tur")).toList();
    }

    /**
     * Waits for at least as many events as expected, then requires the exact sequence, so an extra
     * event also fails.
     */
    void bekle(String... turler) throws Exception {
        Uygulama.bekle(() -> turler().size() >= turler.length);
        assertEquals(List.of(turler), turler());
    }

    Intent acilan() {
        return shadowOf(app).getNextStartedActivity();
    }

    Intent bildirimNiyeti() {
        var nm = shadowOf(app.getSystemService(NotificationManager.class));
        // The install notification has id 7701, and its pending intent is unwrapped to the Intent
        // it carries.
        return shadowOf(nm.getNotification(7701).contentIntent).getSavedIntent();
    }

    static void kurulum(Intent niyet) {
        assertEquals(Intent.ACTION_VIEW, niyet.getAction());
        // The content URI uses authority com.talrodex.app.apk with the apk's path under the cache.
        assertEquals("content://com.talrodex.app.apk/apk/t.apk", niyet.getDataString());
    }

    @Test
    public void indirKurOdaktaAcarYoksaBildirir() throws Exception {
        apkAc();
        // An http address produces a "hata" event with mesaj "adres".
        apk.indirKur("http://ornek.example/indir/t.apk");
        assertEquals("adres", ((ReadableMap) u.olaylar("TalrodexApk").get(0)).getString("mesaj"));
        apk.indirKur(ADRES);
        // Without window focus, a ready file leads to a notification carrying the install intent,
        // and no activity starts.
        bekle("hata", "hazir");
        kurulum(bildirimNiyeti());
        assertNull(acilan());
        // Two calls give only one "kurulum" event and one started activity.
        apk.hazirsaKur();
        apk.hazirsaKur();
        bekle("hata", "hazir", "kurulum");
        kurulum(acilan());
        assertNull(acilan());

        u.etkinlik.windowFocusChanged(true); // Robolectric odağı kendi vermez
        // With focus, indirKur goes straight to "kurulum" and opens the installer.
        apk.indirKur(ADRES);
        bekle("hata", "hazir", "kurulum", "kurulum");
        kurulum(acilan());
    }

    @Test
    public void sessizIndirilenOturumlaKurulur() throws Exception {
        apkAc();
        // Silent download emits only "indi".
        apk.sessizIndir(ADRES);
        bekle("indi");
        // Commits a PackageInstaller session for this package; the result comes back as a
        // broadcast with action SONUC.
        apk.sessizKur();
        Uygulama.bekle(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        var oturum = u.tepki.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("com.talrodex.app", oturum.getAppPackageName());
        assertEquals(GuncellemeAlici.SONUC, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aliciOnayGerekinceOnayiAcarVeBildirir() throws Exception {
        apkAc();
        // On STATUS_PENDING_USER_ACTION the receiver starts the supplied confirmation intent with
        // NEW_TASK and also posts it in notification 7701.
        new GuncellemeAlici().onReceive(app, new Intent(GuncellemeAlici.SONUC)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("onayla")));
        Intent acilan = acilan();
        assertEquals("onayla", acilan.getAction());
        assertNotEquals(0, acilan.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("onayla", bildirimNiyeti().getAction());
    }

    @Test
    public void kurmaIzniSorulurAyarAcilir() throws Exception {
        apkAc();
        Soz soz = new Soz();
        // The result is false until the package manager allows install requests.
        apk.kurmaIzniVar(soz);
        assertEquals(false, soz.al());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        apk.kurmaIzniVar(soz = new Soz());
        assertEquals(true, soz.al());
        apk.kurmaIzniAc();
        Intent ayar = acilan();
        // Opens the unknown-sources settings screen with a package: URI for this app.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", ayar.getAction());
        assertEquals("package:com.talrodex.app", ayar.getDataString());
    }
}
