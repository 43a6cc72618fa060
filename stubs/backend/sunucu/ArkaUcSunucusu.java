/*
 * Stand-in for the app's backend (its REST RPC endpoints), for runs and tests on this machine.
 * POST /rest/v1/rpc/<ad> with a JSON body: the apikey header and the Bearer token must both equal
 * the key given at start (else 401); each call, name and body, is kept in the order received,
 * printed, and answered 204. Anything else is 404.
 *
 * Start: java stubs/backend/sunucu/ArkaUcSunucusu.java <port> <anahtar>
 */
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ArkaUcSunucusu {
    private static final String ONEK = "/rest/v1/rpc/";

    private final HttpServer sunucu;
    private final String anahtar;
    // Gelen çağrılar sırasıyla: ad ve gövde.
    private final List<Map.Entry<String, String>> cagrilar = new CopyOnWriteArrayList<>();

    public ArkaUcSunucusu(int port, String anahtar) throws IOException {
        this.anahtar = anahtar;
        sunucu = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sunucu.createContext("/", this::isle);
    }

    public void baslat() {
        sunucu.start();
    }

    public void durdur() {
        sunucu.stop(0);
    }

    public List<Map.Entry<String, String>> cagrilar() {
        return cagrilar;
    }

    private void isle(HttpExchange is) throws IOException {
        String yol = is.getRequestURI().getPath();
        String govde = new String(is.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int kod;
        if (!"POST".equals(is.getRequestMethod()) || !yol.startsWith(ONEK) || yol.length() == ONEK.length()) {
            kod = 404;
        } else if (!anahtar.equals(is.getRequestHeaders().getFirst("apikey"))
                || !("Bearer " + anahtar).equals(is.getRequestHeaders().getFirst("Authorization"))) {
            kod = 401;
        } else {
            String ad = yol.substring(ONEK.length());
            cagrilar.add(Map.entry(ad, govde));
            System.out.println("[arka uç] " + ad + " " + govde);
            kod = 204;
        }
        is.sendResponseHeaders(kod, -1);
        is.close();
    }

    public static void main(String[] args) throws IOException {
        ArkaUcSunucusu sunucu = new ArkaUcSunucusu(Integer.parseInt(args[0]), args[1]);
        sunucu.baslat();
        System.out.println("[arka uç] 127.0.0.1:" + args[0] + " dinleniyor");
    }
}
