package com.talrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.talrodex.app.talrodex.TalrodexAcilisModulu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AcilisTest {
    @Test
    public void tumModullerKayitliVePerdeGizleyeDekKalir() throws Exception {
        Uygulama u = Uygulama.ac();
        Set<String> adlar = new TreeSet<>();
        for (NativeModule m : u.tepki.getNativeModules()) adlar.add(m.getName());
        assertEquals(new TreeSet<>(Set.of("RNVectorIcons", "TalrodexAcilis", "TalrodexAdres",
                "TalrodexBilgi", "TalrodexDikte", "TalrodexKonum", "TalrodexYaziOku", "TalrodexPaylasim",
                "TalrodexPush", "TalrodexGuncelleme", "TalrodexSurus", "TalrodexArama",
                "TalrodexSurusKaydi", "TalrodexTelsiz", "TalrodexApk")), adlar);
        assertTrue(u.tepki.hasActiveReactInstance());

        assertTrue(TalrodexAcilisModulu.Companion.getTutuluyor());
        Soz soz = new Soz();
        ((TalrodexAcilisModulu) u.modul("TalrodexAcilis")).gizle(soz);
        assertEquals(true, soz.al());
        assertFalse(TalrodexAcilisModulu.Companion.getTutuluyor());
    }

    @Test
    public void gizleGelmezsePerdeDortSaniyedeKalkar() {
        Uygulama.ac();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertTrue(TalrodexAcilisModulu.Companion.getTutuluyor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(TalrodexAcilisModulu.Companion.getTutuluyor());
    }
}
