/*
 * Checks the TalrodexBilgi module: saving and applying the theme, constants taken from the
 * manifest and the device, the map-attempt flags in shared preferences, the log read, and photo
 * rotation. Theme checks run the main looper, then require AppCompatDelegate's default night mode
 * and UiModeManager's application night mode to agree. AppCompatDelegate's default mode is
 * process-wide static state, so the @After hook puts it back to follow-system for later tests.
 */
package com.talrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.talrodex.app.talrodex.TalrodexBilgiModulu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BilgiTest {
    private final Uygulama u = Uygulama.ac();
    private final TalrodexBilgiModulu bilgi = u.modul("TalrodexBilgi");

    @After
    public void temizle() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * gece is the expected AppCompat mode and uiGece the expected UiModeManager mode; the helper
     * fails if either one differs.
     */
    private void tema(int gece, int uiGece) throws Exception {
        Uygulama.bekle(() -> true); // ana döngüyü işletir
        assertEquals(gece, AppCompatDelegate.getDefaultNightMode());
        assertEquals(uiGece, shadowOf(u.app.getSystemService(UiModeManager.class)).getApplicationNightMode());
    }

    @Test
    public void temaKaydedilirUygulanirVeAcilistaOkunur() throws Exception {
        bilgi.temaAyarla("dark");
        tema(AppCompatDelegate.MODE_NIGHT_YES, UiModeManager.MODE_NIGHT_YES);
        // getConstants reports the saved theme back under "tema" as its string name.
        assertEquals("dark", bilgi.getConstants().get("tema"));

        // Bilinmeyen değer "system" olur
        bilgi.temaAyarla("mor");
        // An unknown name such as "mor" maps to follow-system and MODE_NIGHT_AUTO, and it is saved
        // as "system".
        tema(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, UiModeManager.MODE_NIGHT_AUTO);
        assertEquals("system", bilgi.getConstants().get("tema"));

        // MainActivity açılışta kayıtlı temayı uygular
        u.app.getSharedPreferences("talrodex_tema", 0).edit().putString("mod", "light").commit();
        // "light" was written straight to talrodex_tema/mod, and a freshly opened instance applies
        // night mode NO in both places.
        Uygulama.ac();
        tema(AppCompatDelegate.MODE_NIGHT_NO, UiModeManager.MODE_NIGHT_NO);
    }

    @Test
    public void sabitlerManifesttenVeCihazdanGelir() {
        Map<String, Object> s = bilgi.getConstants();
        assertEquals("1.0", s.get("surum"));
        // The constant is a Double (78.0), so comparing it with an int 78 would fail.
        assertEquals(78.0, s.get("surumKodu"));
        assertEquals("com.talrodex.app", s.get("paketAdi"));
        assertEquals(u.app.getFilesDir().getAbsolutePath(), s.get("belgeDizini"));
        assertEquals(u.app.getCacheDir().getAbsolutePath(), s.get("onbellekDizini"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, s.get("model"));
        // Under Robolectric the API level is 35, which the string places in parentheses after the
        // release name.
        assertEquals(Build.VERSION.RELEASE + " (API 35)", s.get("android"));
        // Play Hizmetleri yok
        assertEquals(false, s.get("googleHarita"));
    }

    @Test
    public void haritaDenemesiBayrakYazarBitinceSayacSifirlanir() throws Exception {
        SharedPreferences sp = u.app.getSharedPreferences("talrodex_harita", 0);
        // The test starts with one recorded failure.
        sp.edit().putInt("basarisiz", 1).commit();
        // true sets deneniyor and leaves basarisiz at 1; false clears deneniyor and resets
        // basarisiz to 0. Both calls return true.
        assertTrue(bilgi.haritaDenemesi(true));
        assertTrue(sp.getBoolean("deneniyor", false));
        assertEquals(1, sp.getInt("basarisiz", -1));
        assertTrue(bilgi.haritaDenemesi(false));
        assertFalse(sp.getBoolean("deneniyor", true));
        assertEquals(0, sp.getInt("basarisiz", -1));

        // JVM'de logcat yok
        Soz gunluk = new Soz();
        bilgi.haritaGunlugu(gunluk);
        // The result text names the exception class after a fixed prefix.
        assertEquals("gunluk okunamadi: IOException", gunluk.al());
    }

    @Test
    public void fotografDondurulurOkunamayanReddedilir() throws Exception {
        File kaynak = new File(u.app.getCacheDir(), "kaynak.jpg");
        try (FileOutputStream cikis = new FileOutputStream(kaynak)) {
            // The source is a 40x20 JPEG.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cikis);
        }
        Soz soz = new Soz();
        bilgi.fotografiDondur("file://" + kaynak.getAbsolutePath(), 90, soz);
        String yeni = soz.al();
        assertTrue(yeni, yeni.startsWith("file://") && yeni.endsWith(".jpg"));
        Bitmap donen = BitmapFactory.decodeFile(yeni.substring(7));
        assertEquals(20, donen.getWidth());
        assertEquals(40, donen.getHeight());
        // A JPEG file begins with the bytes FF D8, so index 1 shows the output was encoded as
        // JPEG.
        assertEquals((byte) 0xD8, Files.readAllBytes(new File(yeni.substring(7)).toPath())[1]); // JPEG imzası

        // Android'deki gibi: okunamayan dosya bitmap vermez
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Once invalid data is no longer tolerated, the absent file does not decode, and the
        // promise ends with error code OKUNAMADI.
        Soz hata = new Soz();
        bilgi.fotografiDondur("file:///yok.jpg", 90, hata);
        hata.al();
        assertEquals("OKUNAMADI", hata.hataKodu);
    }
}
