package com.talrodex.app;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.runtime.ReactHostImpl;
import com.talrodex.app.talrodex.TalrodexAcilisModulu;
import com.talrodex.app.talrodex.TalrodexBilgiModulu;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Başlangıç örneği: MainActivity'yi Android'in yaptığı gibi (MainApplication üzerinden) açar ve
 * birkaç çağrıda JS'in yerini tutar. Yalnızca yazdırır, bir şey doğrulamaz.
 */
@RunWith(RobolectricTestRunner.class)
public class Baslangic {

    @Test
    public void baslat() {
        MainActivity etkinlik = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactHostImpl host = (ReactHostImpl) ((MainApplication) etkinlik.getApplication()).getReactHost();
        ReactContext tepki = host.getCurrentReactContext();

        StringBuilder adlar = new StringBuilder();
        for (NativeModule modul : tepki.getNativeModules()) {
            adlar.append(adlar.length() == 0 ? "" : ", ").append(modul.getName());
        }
        System.out.println("Kayıtlı modüller: " + adlar);
        System.out.println("Açılış perdesi tutuluyor: " + TalrodexAcilisModulu.Companion.getTutuluyor());
        System.out.println("Yüklenecek paket: " + host.getJsBundleFilePath());

        // JS'in yerine: TalrodexAcilis.gizle()
        ((TalrodexAcilisModulu) tepki.getNativeModule("TalrodexAcilis")).gizle(new Promise() {
            @Override
            public void resolve(Object deger) {
                System.out.println("TalrodexAcilis.gizle -> " + deger);
            }

            @Override
            public void reject(String kod, String mesaj) {
                System.out.println("TalrodexAcilis.gizle reddedildi: " + kod + " " + mesaj);
            }
        });
        System.out.println("Açılış perdesi tutuluyor: " + TalrodexAcilisModulu.Companion.getTutuluyor());

        TalrodexBilgiModulu bilgi = (TalrodexBilgiModulu) tepki.getNativeModule("TalrodexBilgi");
        System.out.println("TalrodexBilgi sabitleri:");
        bilgi.getConstants().forEach((ad, deger) -> System.out.println("  " + ad + " = " + deger));
    }

    public static void main(String[] args) {
        Result sonuc = new JUnitCore().run(Baslangic.class);
        sonuc.getFailures().forEach(hata -> System.out.println(hata.getTrace()));
        System.exit(sonuc.wasSuccessful() ? 0 : 1);
    }
}
