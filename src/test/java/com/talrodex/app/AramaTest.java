package com.talrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.*;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.google.firebase.messaging.RemoteMessage;
import com.talrodex.app.talrodex.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.*;

import sunucu.ArkaUcSunucusu;

@RunWith(RobolectricTestRunner.class)
public class AramaTest {
    static final int GELEN = 7401, CEVAPSIZ = 7403;

    static void push(String tur, String id) throws Exception {
        RemoteMessage m = new RemoteMessage.Builder("x").addData("tur", tur).addData("arama_id", id)
                .addData("jeton", "j-" + id).addData("ad", "Ayşe").build();
        Robolectric.buildService(TalrodexPushServisi.class).create().get().onMessageReceived(m);
        Uygulama.bekle(() -> true);
    }

    static Notification bildirim(Context c, String id, int no) {
        return shadowOf(c.getSystemService(NotificationManager.class)).getNotification(id, no);
    }

    /** JS'e giden olayların "tur" alanları, sırasıyla. */
    static List<String> turler(Uygulama u) {
        List<String> l = new ArrayList<>();
        for (Object o : u.olaylar("TalrodexArama")) l.add(((ReadableMap) o).getString("tur"));
        return l;
    }

    static ReadableMap son(Uygulama u) {
        List<Object> l = u.olaylar("TalrodexArama");
        return (ReadableMap) l.get(l.size() - 1);
    }

    @Test
    public void gelenAramaGosterilirUlastiBildirilirReddedilir() throws Exception {
        Uygulama u = Uygulama.ac();
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        ArkaUcSunucusu sunucu = new ArkaUcSunucusu(port, "anahtar");
        sunucu.baslat();
        try {
            ((TalrodexAramaModulu) u.modul("TalrodexArama")).ayarla("http://127.0.0.1:" + port, "anahtar");
            push("arama_gelen", "a1");
            Notification n = bildirim(u.app, "a1", GELEN);
            assertEquals(NotificationCompat.PRIORITY_HIGH, n.priority);
            assertEquals(Notification.CATEGORY_CALL, n.category);
            assertNotNull(n.fullScreenIntent);
            assertEquals(List.of("gelen"), turler(u));
            assertEquals("a1", son(u).getString("arama_id"));

            Uygulama.bekle(() -> sunucu.cagrilar().size() == 1);
            assertEquals("arama_ulasti_jetonla", sunucu.cagrilar().get(0).getKey());
            JSONObject g = new JSONObject(sunucu.cagrilar().get(0).getValue());
            assertEquals("a1", g.getString("p_arama"));
            assertEquals("j-a1", g.getString("p_jeton"));

            // İkinci arama çalarken her bildirimin Reddet'i kendi aramasını reddeder
            push("arama_gelen", "a5");
            Uygulama.bekle(() -> sunucu.cagrilar().size() == 2);
            n.actions[0].actionIntent.send();
            Uygulama.bekle(() -> sunucu.cagrilar().size() == 3);
            assertNull(bildirim(u.app, "a1", GELEN));
            assertNotNull(bildirim(u.app, "a5", GELEN));
            assertEquals("reddet", son(u).getString("tur"));
            assertEquals("arama_reddet_jetonla", sunucu.cagrilar().get(2).getKey());
            g = new JSONObject(sunucu.cagrilar().get(2).getValue());
            assertEquals("a1", g.getString("p_arama"));
            assertEquals("j-a1", g.getString("p_jeton"));
            bildirim(u.app, "a5", GELEN).actions[0].actionIntent.send();
            Uygulama.bekle(() -> sunucu.cagrilar().size() == 4);
            assertNull(bildirim(u.app, "a5", GELEN));
            assertEquals("j-a5", new JSONObject(sunucu.cagrilar().get(3).getValue()).getString("p_jeton"));
        } finally {
            sunucu.durdur();
        }
    }

    @Test
    public void cevaplananKapanincaIzBirakmazCevaplanmayanCevapsizKalir() throws Exception {
        Uygulama u = Uygulama.ac();
        push("arama_gelen", "a2");
        Intent cevap = shadowOf(bildirim(u.app, "a2", GELEN).actions[1].actionIntent).getSavedIntent();
        u.etkinlik.newIntent(cevap);
        Uygulama.bekle(() -> true);
        assertTrue(AramaBildirimi.INSTANCE.getCevaplanan().contains("a2"));
        assertNull(bildirim(u.app, "a2", GELEN));
        ReadableMap e = son(u);
        assertEquals("eylem", e.getString("tur"));
        assertEquals("cevapla", e.getString("eylem"));
        assertEquals("a2", e.getString("arama_id"));
        assertTrue(shadowOf(u.etkinlik.get()).getShowWhenLocked());

        push("arama_kapandi", "a2");
        assertNull(bildirim(u.app, "a2", CEVAPSIZ));
        assertEquals("kapandi", son(u).getString("tur"));

        push("arama_gelen", "a3");
        push("arama_kapandi", "a3");
        assertNull(bildirim(u.app, "a3", GELEN));
        assertEquals("Cevapsız arama",
                bildirim(u.app, "a3", CEVAPSIZ).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void jsYokkenCevapBekleyenEylemeKalirVeBirKezVerilir() throws Exception {
        Uygulama u = Uygulama.ac();
        push("arama_gelen", "a4");
        Intent cevap = shadowOf(bildirim(u.app, "a4", GELEN).actions[1].actionIntent).getSavedIntent();
        u.app.getReactHost().destroy("test", null);
        u.etkinlik.newIntent(cevap);
        assertEquals(List.of("gelen"), turler(u));
        assertNull(bildirim(u.app, "a4", GELEN));

        // JS yeniden kalkar ve bekleyeni sorar
        u.app.getReactHost().start();
        TalrodexAramaModulu yeni = (TalrodexAramaModulu) u.app.getReactHost().getCurrentReactContext()
                .getNativeModule("TalrodexArama");
        Soz ilk = new Soz(), ikinci = new Soz();
        yeni.bekleyenEylem(ilk);
        yeni.bekleyenEylem(ikinci);
        ReadableMap e = ilk.al();
        assertEquals("cevapla", e.getString("eylem"));
        assertEquals("a4", e.getString("arama_id"));
        assertNull(ikinci.al());
    }

    @Test
    public void surenAramaOnPlandaDurdurulunaDekJsGoreviSurer() throws Exception {
        Uygulama u = Uygulama.ac();
        TalrodexAramaModulu m = u.modul("TalrodexArama");
        m.servisBaslat("Ayşe", 1000, "Sesli arama");
        Uygulama.bekle(() -> true);
        assertTrue(HeadlessJsTaskContext.getInstance(u.tepki).hasActiveTasks());

        Intent niyet = shadowOf(u.app).getNextStartedService();
        assertEquals(TalrodexAramaServisi.class.getName(), niyet.getComponent().getClassName());
        Service s = Robolectric.buildService(TalrodexAramaServisi.class, niyet).create()
                .startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(7402, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("Ayşe", n.extras.getString(Notification.EXTRA_TITLE));
        // Kullanılan ön plan tipi manifestte bildirilmiş olmalı (yoksa Android reddeder)
        int tip = s.getForegroundServiceType();
        int bildirilen = u.app.getPackageManager()
                .getServiceInfo(new ComponentName(u.app, TalrodexAramaServisi.class), 0).getForegroundServiceType();
        assertEquals(tip, bildirilen & tip);

        // Hoparlör, Sessiz, Kapat: JS canlıyken yalnız olay; hizmet durmaz
        for (Notification.Action a : n.actions) a.actionIntent.send();
        Uygulama.bekle(() -> true);
        assertEquals(List.of("hoparlor", "sessiz", "kapat"), turler(u));
        assertNull(shadowOf(u.app).getNextStoppedService());

        m.servisDurdur();
        Uygulama.bekle(() -> true);
        assertEquals(TalrodexAramaServisi.class.getName(),
                shadowOf(u.app).getNextStoppedService().getComponent().getClassName());
        assertFalse(HeadlessJsTaskContext.getInstance(u.tepki).hasActiveTasks());
    }

    @Test
    public void jsYokkenKapatHizmetiDurdurur() throws Exception {
        Uygulama u = Uygulama.ac();
        Notification n = AramaBildirimi.INSTANCE.surer(u.app, "Ayşe", 0, "Sesli arama");
        u.app.getReactHost().destroy("test", null);
        n.actions[2].actionIntent.send();
        Uygulama.bekle(() -> true);
        assertEquals(TalrodexAramaServisi.class.getName(),
                shadowOf(u.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void izinVeKilitDurumuSistemdenOkunur() throws Exception {
        Uygulama u = Uygulama.ac();
        TalrodexAramaModulu m = u.modul("TalrodexArama");
        assertEquals(false, Soz.sor(m::tamEkranIzniVar));
        // Sistem tam ekran iznini verir
        Object eski = ReflectionHelpers.getStaticField(NotificationManager.class, "sService");
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
                INotificationManager.class.getClassLoader(), new Class<?>[] {INotificationManager.class},
                (p, y, a) -> true));
        try {
            assertEquals(true, Soz.sor(m::tamEkranIzniVar));
        } finally {
            ReflectionHelpers.setStaticField(NotificationManager.class, "sService", eski);
        }

        assertEquals(false, Soz.sor(m::pilKisitiYok));
        shadowOf(u.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(u.app.getPackageName(), true);
        assertEquals(true, Soz.sor(m::pilKisitiYok));

        assertEquals(false, Soz.sor(m::kilitliMi));
        shadowOf(u.app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertEquals(true, Soz.sor(m::kilitliMi));

        Activity a = u.etkinlik.get();
        a.setShowWhenLocked(true);
        a.setTurnScreenOn(true);
        m.kilitUstunuBirak();
        Uygulama.bekle(() -> true);
        assertFalse(shadowOf(a).getShowWhenLocked());
        assertFalse(shadowOf(a).getTurnScreenOn());
    }

    /** Yalnız bu niyete bir ekran tanımlar. */
    static void ekranVar(Context c, Intent niyet) {
        android.content.pm.ResolveInfo r = new android.content.pm.ResolveInfo();
        r.activityInfo = new android.content.pm.ActivityInfo();
        r.activityInfo.packageName = "com.android.settings";
        r.activityInfo.name = "Ayar";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(niyet, r);
    }

    @Test
    public void ayarEkraniAcilamazsaYedegeDuser() throws Exception {
        Uygulama u = Uygulama.ac();
        TalrodexAramaModulu m = u.modul("TalrodexArama");
        shadowOf(u.app).checkActivities(true);
        ekranVar(u.app, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        m.pilKisitiKaldir();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(u.app).getNextStartedActivity().getAction());

        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals(true, Soz.sor(m::otomatikBaslatmaVar));
        ShadowBuild.setManufacturer("Google");
        assertEquals(false, Soz.sor(m::otomatikBaslatmaVar));

        // Üretici ekranlarının hiçbiri yok: uygulama ayrıntıları açılır
        Intent ayrinti = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse("package:" + u.app.getPackageName()));
        ekranVar(u.app, ayrinti);
        m.otomatikBaslatmaAc();
        Intent acilan = shadowOf(u.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, acilan.getAction());
        assertEquals(ayrinti.getData(), acilan.getData());
        assertNull(shadowOf(u.app).getNextStartedActivity());
    }

    @Test
    public void agDinleYalnizVarsayilanAgDegisinceYayar() throws Exception {
        Uygulama u = Uygulama.ac();
        TalrodexAramaModulu m = u.modul("TalrodexArama");
        ConnectivityManager cm = u.app.getSystemService(ConnectivityManager.class);
        m.agDinle(true);
        m.agDinle(true);
        Set<ConnectivityManager.NetworkCallback> cb = shadowOf(cm).getNetworkCallbacks();
        assertEquals(1, cb.size());
        ConnectivityManager.NetworkCallback c = cb.iterator().next();
        c.onAvailable(ShadowNetwork.newInstance(1));
        c.onAvailable(ShadowNetwork.newInstance(1));
        assertEquals(List.of(), turler(u));
        c.onAvailable(ShadowNetwork.newInstance(2));
        assertEquals(List.of("ag"), turler(u));
        m.agDinle(false);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
