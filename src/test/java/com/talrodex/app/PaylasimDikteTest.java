/*
 * Robolectric tests that open the app through Uygulama and check what the share and dictation
 * modules hand to JS, either as emitted events or as promise values. Shares arrive as ACTION_SEND
 * intents through the activity controller, and dictation is answered by feeding a result to the
 * recognizer activity the module started.
 */
package com.talrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import com.talrodex.app.talrodex.TalrodexDikteModulu;
import com.talrodex.app.talrodex.TalrodexPaylasimModulu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaylasimDikteTest {
    /**
     * Builds the ACTION_SEND form a share from another app arrives in: MIME type tur, with metin
     * as EXTRA_TEXT.
     */
    private static Intent paylas(String tur, String metin) {
        return new Intent(Intent.ACTION_SEND).setType(tur).putExtra(Intent.EXTRA_TEXT, metin);
    }

    @Test
    public void paylasilanMetinKirpilipJseGiderDigerleriDusulur() {
        // The first share is the launch intent and the rest come through newIntent. Only
        // text/plain with non-blank text must yield an event, trimmed, so four shares give two
        // events.
        Uygulama u = Uygulama.ac(paylas("text/plain", "  yolda kaldım \n"));
        u.etkinlik.newIntent(paylas("image/png", "resim"));
        u.etkinlik.newIntent(paylas("text/plain", "   "));
        u.etkinlik.newIntent(paylas("text/plain", "ikinci"));
        assertEquals(List.of("yolda kaldım", "ikinci"), u.olaylar(TalrodexPaylasimModulu.OLAY));
    }

    @Test
    public void jsYokkenMetinBekleyenMetindeBirKezVerilir() throws Exception {
        Uygulama u = Uygulama.ac();
        TalrodexPaylasimModulu paylasim = u.modul("TalrodexPaylasim");
        // With the host destroyed the share cannot be emitted, so it must be held. bekleyenMetin
        // hands it out once, and after that gives null.
        u.app.getReactHost().destroy("test", null);
        u.etkinlik.newIntent(paylas("text/plain", " selam "));
        assertTrue(u.olaylar(TalrodexPaylasimModulu.OLAY).isEmpty());
        assertEquals("selam", Soz.sor(paylasim::bekleyenMetin));
        assertNull(Soz.sor(paylasim::bekleyenMetin));
    }

    @Test
    public void dikteTanimaEkraniniAcarIlkSonucuVerirIptaldeNull() throws Exception {
        Uygulama u = Uygulama.ac();
        TalrodexDikteModulu dikte = u.modul("TalrodexDikte");
        // Dictation must report unavailable until some activity resolves ACTION_RECOGNIZE_SPEECH.
        assertEquals(false, Soz.sor(dikte::kullanilabilirMi));
        Intent tanima = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        shadowOf(u.app.getPackageManager()).addResolveInfoForIntent(tanima, new ResolveInfo());
        assertEquals(true, Soz.sor(dikte::kullanilabilirMi));

        ShadowActivity etkinlik = shadowOf(u.etkinlik.get());
        Soz metin = new Soz();
        dikte.dinle("Söyle", metin);
        var istek = etkinlik.getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, istek.intent.getAction());
        assertEquals("tr-TR", istek.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Of the recognizer's candidates only the first, "eve dönüyorum", must reach the promise.
        etkinlik.receiveResult(istek.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("eve dönüyorum", "eve"))));
        assertEquals("eve dönüyorum", metin.al());

        Soz iptal = new Soz();
        dikte.dinle("Söyle", iptal);
        // A cancelled result with null data must settle the promise with no value.
        etkinlik.receiveResult(etkinlik.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(iptal.al());
    }
}
