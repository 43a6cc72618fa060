package com.talrodex.app;

import static android.media.AudioDeviceInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.PowerManager;

import com.facebook.react.bridge.ReadableMap;
import com.talrodex.app.talrodex.TalrodexAramaModulu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AramaSesTest {
    static AudioDeviceInfo cihaz(int tur) {
        return AudioDeviceInfoBuilder.newBuilder().setType(tur).build();
    }

    static String secili(ReadableMap m) {
        return m.getString("secili");
    }

    static List<Object> liste(ReadableMap m) {
        return ((com.facebook.react.bridge.JavaOnlyArray) m.getArray("liste")).toArrayList();
    }

    @Test
    public void sesBaslatBluetoothuSecerBitirNormaleDondurur() throws Exception {
        Uygulama u = Uygulama.ac();
        TalrodexAramaModulu m = u.modul("TalrodexArama");
        AudioManager ses = u.app.getSystemService(AudioManager.class);
        AudioDeviceInfo bt = cihaz(TYPE_BLUETOOTH_SCO);
        shadowOf(ses).setAvailableCommunicationDevices(List.of(cihaz(TYPE_BUILTIN_EARPIECE),
                cihaz(TYPE_BUILTIN_SPEAKER), cihaz(TYPE_WIRED_HEADSET), bt));
        ReadableMap b = Soz.sor(m::sesBaslat);
        assertEquals("bluetooth", secili(b));
        // Kablolu kulaklık ahizeyi gizler
        assertEquals(List.of("hoparlor", "kablolu", "bluetooth"), liste(b));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, ses.getMode());
        assertSame(bt, ses.getCommunicationDevice());

        m.sesBitir();
        Uygulama.bekle(() -> true);
        assertEquals(AudioManager.MODE_NORMAL, ses.getMode());
        assertNull(ses.getCommunicationDevice());
        assertNull(secili(Soz.sor(m::cihazlar)));
    }

    @Test
    public void yokTurYedegeDuserEklenenCihazDevralir() throws Exception {
        Uygulama u = Uygulama.ac();
        TalrodexAramaModulu m = u.modul("TalrodexArama");
        AudioManager ses = u.app.getSystemService(AudioManager.class);
        PowerManager guc = u.app.getSystemService(PowerManager.class);
        shadowOf(guc).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        shadowOf(ses).setAvailableCommunicationDevices(List.of(cihaz(TYPE_BUILTIN_EARPIECE), cihaz(TYPE_BUILTIN_SPEAKER)));
        assertEquals("kulaklik", secili(Soz.sor(m::sesBaslat)));
        m.ekranGorunur(true);
        Uygulama.bekle(() -> true);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        ReadableMap b = Soz.sor(s -> m.cihazSec("bluetooth", s));
        assertEquals("kulaklik", secili(b));
        assertEquals(List.of("kulaklik", "hoparlor"), liste(b));

        // Oturum sırasında takılan kablolu kulaklık devralır; yakınlık kilidi bırakılır
        AudioDeviceInfo kablolu = cihaz(TYPE_WIRED_HEADSET);
        shadowOf(ses).addAvailableCommunicationDevice(kablolu, true);
        Uygulama.bekle(() -> true);
        ReadableMap olay = AramaTest.son(u);
        assertEquals("cihaz", olay.getString("tur"));
        assertEquals("kablolu", secili(olay.getMap("bilgi")));
        assertSame(kablolu, ses.getCommunicationDevice());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void tonCalarYokDurdurur() throws Exception {
        Uygulama u = Uygulama.ac();
        TalrodexAramaModulu m = u.modul("TalrodexArama");
        m.ton("caliyor");
        Uygulama.bekle(() -> true);
        List<ShadowToneGenerator.Tone> calinan = ShadowToneGenerator.getPlayedTones();
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, calinan.get(calinan.size() - 1).type());
        assertNotNull(ReflectionHelpers.getField(m, "ton"));
        m.ton("yok");
        Uygulama.bekle(() -> true);
        assertNull(ReflectionHelpers.getField(m, "ton"));
        assertEquals(calinan.size(), ShadowToneGenerator.getPlayedTones().size());
    }
}
