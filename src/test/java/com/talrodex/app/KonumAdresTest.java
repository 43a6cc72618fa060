/*
 * Tests the address module against a shadow Geocoder and the location module against Robolectric's
 * shadow LocationManager. The shadow answers the three callback-style lookups from static fields:
 * it gives the first n entries of adresler, or it calls onError when hata is set, and it records
 * the box of the last bounded query. The fields are static, so they persist between tests; the
 * @After hook resets only hata. The location test sets providers on or off and gives each a
 * last-known location of a different age, to see which location is chosen.
 */
package com.talrodex.app;

import static org.junit.Assert.*;
import static android.location.LocationManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Geocoder.GeocodeListener;
import android.location.Location;
import android.location.LocationManager;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.talrodex.app.talrodex.TalrodexAdresModulu;
import com.talrodex.app.talrodex.TalrodexKonumModulu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KonumAdresTest.Geokodlayici.class)
public class KonumAdresTest {
    /** Platform Geocoder'ı; modül her çağrıda yenisini kurar, sonuçlar ortak. */
    @Implements(Geocoder.class)
    public static class Geokodlayici {
        /**
         * Results shared by every Geocoder instance the module creates.
         */
        static List<Address> adresler = new ArrayList<>();
        /**
         * When non-null, every lookup calls onError with this text.
         */
        static String hata;
        /**
         * The last box query's four corner values, stored in argument order.
         */
        static double[] kutu;

        @Implementation
        protected static boolean isPresent() { return true; }

        @Implementation
        protected void getFromLocation(double e, double b, int n, GeocodeListener l) { ver(n, l); }

        @Implementation
        protected void getFromLocationName(String m, int n, GeocodeListener l) { ver(n, l); }

        @Implementation
        protected void getFromLocationName(String m, int n, double e1, double b1, double e2, double b2, GeocodeListener l) {
            kutu = new double[] {e1, b1, e2, b2};
            ver(n, l);
        }

        /**
         * The listener receives a copy of at most n entries, so clearing adresler later does not
         * change results already delivered.
         */
        private static void ver(int n, GeocodeListener l) {
            if (hata != null) l.onError(hata);
            else l.onGeocode(new ArrayList<>(adresler.subList(0, Math.min(n, adresler.size()))));
        }
    }

    @After
    public void temizle() {
        // adresler and kutu are not reset; the test that uses them fills adresler itself.
        Geokodlayici.hata = null;
    }

    @Test
    public void adreslerVeNoktalarCozulurHatadaBosDizi() throws Exception {
        TalrodexAdresModulu adres = Uygulama.ac().modul("TalrodexAdres");
        Geokodlayici.adresler.clear();
        // Twelve addresses at latitudes 41 to 52; index 0 has no address line, and the others have
        // "Cadde i".
        for (int i = 0; i < 12; i++) {
            Address a = new Address(Locale.ROOT);
            a.setLatitude(41 + i);
            a.setLongitude(29);
            if (i > 0) a.setAddressLine(0, "Cadde " + i);
            a.setThoroughfare("Cadde " + i);
            a.setLocality("İstanbul");
            Geokodlayici.adresler.add(a);
        }
        // The reverse lookup returns 5 of the 12 addresses, with thoroughfare as street and
        // locality as city.
        ReadableArray ters = (ReadableArray) Soz.sor(s -> adres.tersCozumle(41, 29, s));
        assertEquals(5, ters.size());
        assertEquals("Cadde 0", ters.getMap(0).getString("street"));
        assertEquals("İstanbul", ters.getMap(0).getString("city"));

        ReadableArray ileri = (ReadableArray) Soz.sor(s -> adres.cozumle("Cadde", s));
        assertEquals(5, ileri.size());
        // Without an address line, satir is null.
        assertNull(ileri.getMap(0).getString("satir"));
        assertEquals(42.0, ileri.getMap(1).getDouble("latitude"), 0);
        assertEquals("Cadde 1", ileri.getMap(1).getString("satir"));
        // Yakında: ±0.15° kutu, en çok 10 sonuç
        assertEquals(10, ((ReadableArray) Soz.sor(s -> adres.cozumleYakinda("Cadde", 41, 29, s))).size());
        // The bounded lookup returns 10 results. Its box is 41±0.15 by 29±0.15, that is 40.85 to
        // 41.15 and 28.85 to 29.15.
        assertArrayEquals(new double[] {40.85, 28.85, 41.15, 29.15}, Geokodlayici.kutu, 1e-9);
        assertEquals(true, Soz.sor(adres::kullanilabilir));

        Geokodlayici.hata = "servis yok";
        // On onError the module resolves an empty array rather than rejecting.
        assertEquals(0, ((ReadableArray) Soz.sor(s -> adres.tersCozumle(41, 29, s))).size());
    }

    /**
     * Only latitude and time are set; the location's age is measured from the time.
     */
    private static Location konum(long zaman, double enlem) {
        Location l = new Location("test");
        l.setLatitude(enlem);
        l.setTime(zaman);
        return l;
    }

    @Test
    public void acikSaglayicilarinEnYeniKonumuYasSiniriServisVeHizliKonum() throws Exception {
        Uygulama u = Uygulama.ac();
        // Fine location permission lets the module read the providers.
        shadowOf(u.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TalrodexKonumModulu konum = u.modul("TalrodexKonum");
        var lm = shadowOf(u.app.getSystemService(LocationManager.class));
        long simdi = System.currentTimeMillis();
        // With GPS and network disabled, servisAcikMi is false; enabling network makes it true.
        lm.setProviderEnabled(GPS_PROVIDER, false);
        lm.setProviderEnabled(NETWORK_PROVIDER, false);
        assertEquals(false, Soz.sor(konum::servisAcikMi));

        lm.setProviderEnabled(NETWORK_PROVIDER, true);
        lm.setProviderEnabled(PASSIVE_PROVIDER, true);
        // The GPS location is the newest but GPS is off; the network location is 80 s old and the
        // passive one 90 s old.
        lm.setLastKnownLocation(GPS_PROVIDER, konum(simdi, 41.1));
        lm.setLastKnownLocation(NETWORK_PROVIDER, konum(simdi - 80_000, 41.2));
        lm.setLastKnownLocation(PASSIVE_PROVIDER, konum(simdi - 90_000, 41.3));
        assertEquals(true, Soz.sor(konum::servisAcikMi));
        // Kapalı GPS'in daha yeni konumu sayılmaz
        assertEquals(41.2, ((ReadableMap) Soz.sor(s -> konum.sonBilinenKonum(0, s))).getDouble("latitude"), 0);
        // The limit 0 returned the 80 s network location, so 0 sets no age limit. A 60 s limit
        // rejects every enabled provider's location, while 85 s accepts the network one.
        assertNull(Soz.sor(s -> konum.sonBilinenKonum(60_000, s)));
        assertNotNull(Soz.sor(s -> konum.sonBilinenKonum(85_000, s)));

        // Play Hizmetleri yok
        assertNull(Soz.sor(konum::hizliKonum));
    }
}
