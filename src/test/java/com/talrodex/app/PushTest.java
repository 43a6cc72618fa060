/*
 * Robolectric tests that hand FCM data messages straight to the push service and read the posted
 * notifications from the shadow NotificationManager. Each message's data keys choose the channel,
 * tag, tap target and, for chat messages, the grouped lines. The push module's open-chat setting
 * clears a chat's notification and keeps its new messages silent.
 */
package com.talrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.talrodex.app.talrodex.TalrodexPushModulu;
import com.talrodex.app.talrodex.TalrodexPushServisi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * JUnit makes a new instance for each test, so every test opens its own app, module and
     * service.
     */
    private final Uygulama u = Uygulama.ac();
    private final TalrodexPushModulu push = u.modul("TalrodexPush");
    private final TalrodexPushServisi servis = Robolectric.buildService(TalrodexPushServisi.class).create().get();
    private final ShadowNotificationManager nm = shadowOf(u.app.getSystemService(NotificationManager.class));

    /** Anahtar, değer... verili FCM mesajı. */
    private void gelsin(String... veri) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("x");
        // Arguments are read as key/value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < veri.length; i += 2) b.addData(veri[i], veri[i + 1]);
        servis.onMessageReceived(b.build());
    }

    @After
    public void temizle() {
        // Opening chat s1 and closing it again clears its notification and kept lines, as the
        // second test checks, so no chat lines are left for a later test.
        push.acikSohbet("s1");
        push.acikSohbet(null);
    }

    @Test
    public void baslikliMesajKanalindaBildirimOlurVeHedefiAcar() {
        gelsin("baslik", "Yeni cevap", "govde", "Katılıyorum", "kanal", "cevap",
                "hedef", "talrodex://gonderi/7", "etiket", "c7");
        // Notifications are looked up by tag and id 1. The etiket key gives the tag.
        Notification n = nm.getNotification("c7", 1);
        assertEquals("push-cevap-v1", n.getChannelId());
        Intent hedef = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), hedef.getComponent().getClassName());
        assertEquals("talrodex://gonderi/7", hedef.getDataString());
        assertTrue((hedef.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Bilinmeyen kanal: mesaj kanalı, etiket başlık, hedef bildirimler
        gelsin("baslik", "Duyuru", "kanal", "bilinmez");
        Notification d = nm.getNotification("Duyuru", 1);
        // With no etiket the title becomes the tag, and an unknown kanal falls back to the mesaj
        // channel with the bildirimler target.
        assertEquals("push-mesaj-v1", d.getChannelId());
        assertEquals("talrodex://bildirimler", shadowOf(d.contentIntent).getSavedIntent().getDataString());
        // yardim_yakin messages must carry the alarm category.
        gelsin("baslik", "Yardım", "kanal", "yardim_yakin");
        assertEquals(Notification.CATEGORY_ALARM, nm.getNotification("Yardım", 1).category);

        // A message with no baslik must post nothing, so the count stays at three: c7, Duyuru and
        // Yardım.
        gelsin("govde", "başlıksız", "etiket", "b0");
        assertEquals(3, nm.getAllNotifications().size());
    }

    private List<CharSequence> satirlar() {
        // Reads the inbox-style lines of chat s1's notification. It gives null when the
        // notification has no line array, which is how a lone message shows.
        CharSequence[] s = nm.getNotification("mesaj-s1", 1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        return s == null ? null : List.of(s);
    }

    private void sohbettenGelsin(String govde) {
        gelsin("tur", "mesaj", "sohbet", "s1", "baslik", "Ali", "govde", govde, "etiket", "mesaj-s1");
    }

    @Test
    public void sohbetinSonBesSatiriGruplanirAcikSohbetSusar() {
        // Six messages from one chat keep only the last five lines, and m1 drops out when m6
        // arrives. Two messages are already grouped as lines.
        for (int i = 1; i <= 6; i++) {
            sohbettenGelsin("m" + i);
            if (i == 2) assertEquals(List.of("m1", "m2"), satirlar());
        }
        assertEquals(List.of("m2", "m3", "m4", "m5", "m6"), satirlar());

        // Açılan sohbetin bildirimi ve satırları silinir, mesajları gösterilmez
        push.acikSohbet("s1");
        assertNull(nm.getNotification("mesaj-s1", 1));
        // While s1 is open, its messages post nothing.
        sohbettenGelsin("m7");
        assertNull(nm.getNotification("mesaj-s1", 1));
        push.acikSohbet(null);
        sohbettenGelsin("m8");
        // Closing the chat leaves no old lines, so m8 starts over as a single message in plain
        // EXTRA_TEXT.
        assertNull(satirlar());
        assertEquals("m8", nm.getNotification("mesaj-s1", 1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void yeniJetonBirKezVerilirFirebaseYokkenJetonNull() throws Exception {
        // A token from onNewToken is held for JS and handed out once. jeton must still give null
        // in this setup.
        servis.onNewToken("jeton-1");
        assertEquals("jeton-1", Soz.sor(push::bekleyenJeton));
        assertNull(Soz.sor(push::bekleyenJeton));
        assertNull(Soz.sor(push::jeton));
    }
}
