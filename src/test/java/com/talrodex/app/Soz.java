package com.talrodex.app;

import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** JS'in yerine bir söz: çözülene dek ana döngüyü işletir. */
public final class Soz implements Promise {
    private final CountDownLatch bitti = new CountDownLatch(1);
    public volatile Object deger;
    public volatile String hataKodu;

    @Override
    public void resolve(Object value) {
        deger = value;
        bitti.countDown();
    }

    @Override
    public void reject(String code, String message) {
        hataKodu = code;
        bitti.countDown();
    }

    public boolean cozuldu() {
        return bitti.getCount() == 0;
    }

    /** Söz isteyen bir modül çağrısı. */
    public interface Cagri { void cagir(Promise soz) throws Exception; }

    /** Çağrıyı JS gibi yapar ve sözün değerini verir. */
    public static <T> T sor(Cagri cagri) throws Exception {
        Soz s = new Soz();
        cagri.cagir(s);
        return s.al();
    }

    /** Çözülmesini en çok 10 s bekler ve değeri verir. */
    @SuppressWarnings("unchecked")
    public <T> T al() throws InterruptedException {
        Uygulama.bekle(() -> cozuldu());
        assertTrue("söz çözülmedi", cozuldu());
        return (T) deger;
    }
}
