// Stand-in for the agency's web server (http:// + AgancyInfo.ServerIP, here 127.0.0.1:80, and the same pages
// over https on 443, which the version check takes, with StandIns.tls()'s key): magoyan.aspx
// (sign-in: the agency id gives a token), ResponsePage/CheckVersion.aspx and ResponsePage/advSearch.aspx
// (from data/settings.json), PassengerTicketReview.aspx (a stored reservation and its pay button), the
// captcha and ad images, the flights' own sites and a home/download page. The same HTTP server carries
// the booking web service (BookingService) under /booking and the test hooks of StandIns.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import mobile.mancharter.charterflight.ws_job.AgancyInfo;

final class AgencyWeb {
    static final String BOOKING = "/booking";
    static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
    static Map<String, Object> settings;
    static String conflicted, bank;   // set by the hook; null means settings.json's value
    static volatile boolean loginDown;   // set by the hook: sign-in drops the connection unanswered

    /** Whether it could listen (ports 80 and 443 free). */
    static boolean start() {
        HttpServer server;
        HttpsServer tls;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
            tls = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        } catch (IOException e) {
            return false;   // port 80 or 443 taken: the stand-in runs already
        }
        tls.setHttpsConfigurator(new HttpsConfigurator(StandIns.tls()));
        settings = StandIns.read("settings.json", Map.class);
        BookingService.load();
        for (HttpServer s : new HttpServer[]{server, tls}) {
            s.createContext("/", AgencyWeb::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "agency-web-stand-in");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        return true;
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath().toLowerCase();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (path.startsWith(BOOKING + "/api/webservice/")) {
                send(x, 200, JSON, BookingService.answer(path.substring(path.lastIndexOf('/') + 1),
                        x.getRequestHeaders().getFirst("Authorization"), body));
                return;
            }
            switch (path) {
                case "/magoyan.aspx":
                    if (loginDown) {
                        x.close();
                        return;
                    }
                    send(x, 200, "text/plain; charset=utf-8", body.trim().equals(AgancyInfo.AgancyID)
                            ? BookingService.newToken() : "error: unknown agency");
                    return;
                case "/responsepage/checkversion.aspx":
                    send(x, 200, JSON, versionAnswer(q.get("ida")));
                    return;
                case "/responsepage/advsearch.aspx":
                    send(x, 200, JSON, adsAnswer(q.get("ida")));
                    return;
                case "/passengerticketreview.aspx":
                    send(x, 200, HTML, BookingService.ticketPage(q.get("reqid"), q.get("reqfact"), q.containsKey("pay")));
                    return;
                case "/captcha.aspx":
                    String code = BookingService.captchaCode(q.get("id"));
                    if (code.isEmpty()) break;
                    send(x, 200, "image/png", StandIns.png(130, 44, Color.WHITE, code));
                    return;
                case "/site.aspx":
                    send(x, 200, HTML, BookingService.sitePage(q.get("flight"), q.get("date")));
                    return;
                case "/":
                case "/download.aspx":
                    Map<?, ?> v = (Map<?, ?>) settings.get("version");
                    send(x, 200, HTML, StandIns.html("آژانس مسافرتی", "<p>آخرین نسخه برنامه: " + StandIns.esc(v.get("version"))
                            + " (" + StandIns.esc(v.get("apk_name")) + ")</p>"));
                    return;
                case "/standins/hook":
                    send(x, 200, "text/plain; charset=utf-8", StandIns.runHook(q));
                    return;
                default:
                    for (Object ad : (List<?>) settings.get("ads")) {
                        Map<?, ?> a = (Map<?, ?>) ad;
                        if (path.equals("/adv/" + a.get("urlPageName") + ".png")) {
                            send(x, 200, "image/png", StandIns.png(320, 100, Color.decode((String) a.get("color")), null));
                            return;
                        }
                    }
            }
            send(x, 404, HTML, StandIns.html("صفحه یافت نشد", "<p>" + StandIns.esc(path) + "</p>"));
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, HTML, StandIns.html("خطای سرور", "<p>" + StandIns.esc(e) + "</p>"));
        }
    }

    @SuppressWarnings("unchecked")
    static String versionAnswer(String idA) {
        if (!AgancyInfo.AgancyID.equals(idA)) return StandIns.result(false, "-1", "unknown agency");
        Map<String, Object> v = new LinkedHashMap<>((Map<String, Object>) settings.get("version"));
        v.put("Id_agency", AgancyInfo.AgancyID);
        v.put("WSURL", StandIns.BASE + BOOKING);
        v.put("link", StandIns.BASE + v.get("link"));
        if (conflicted != null) v.put("conflicted_versions", conflicted);
        if (bank != null) v.put("bank", bank);
        return StandIns.result(true, "", v);
    }

    static synchronized String setVersionAnswer(String conflictedVersions, String bankSwitch) {
        conflicted = conflictedVersions;
        bank = bankSwitch;
        return "ok";
    }

    static String adsAnswer(String idA) {
        if (!AgancyInfo.AgancyID.equals(idA)) return StandIns.result(false, "-1", "unknown agency");
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object ad : (List<?>) settings.get("ads")) {
            Map<?, ?> a = (Map<?, ?>) ad;
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("urlImage", StandIns.BASE + "/adv/" + a.get("urlPageName") + ".png");
            d.put("urlLink", StandIns.BASE + "/");
            d.put("urlPageName", a.get("urlPageName"));
            d.put("urlShow", a.get("urlShow"));
            d.put("Id_agency", AgancyInfo.AgancyID);
            d.put("urlDescri", a.get("urlDescri"));
            data.add(d);
        }
        return StandIns.result(true, "", data);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            q.put(key.toLowerCase(), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange x, int status, String type, Object content) throws IOException {
        byte[] bytes = content instanceof byte[] ? (byte[]) content : String.valueOf(content).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }
}
