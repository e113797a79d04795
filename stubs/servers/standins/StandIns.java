// Stand-ins for the agency's servers, for the tests and the start class: start() runs the agency's
// web server with the booking web service (AgencyWeb, BookingService: HTTP on 127.0.0.1:80) and the
// push-message server (PushServer: TCP on 127.0.0.1:AgancyInfo.ServerPort) and points AgancyInfo at
// them. Their data is read from stubs/servers/data. The test hooks below reach the running stand-in
// over HTTP, so they work from whichever class loader (Robolectric sandbox) runs this copy.
package standins;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import mobile.mancharter.charterflight.ws_job.AgancyInfo;

public class StandIns {
    static final String HOST = System.getProperty("agency.host", "127.0.0.1");
    static final String BASE = "http://" + HOST;
    static final Path DATA = Paths.get(System.getProperty("user.dir"), "stubs", "servers", "data");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Random RANDOM = new Random();
    private static boolean web, push;   // whether this copy runs them
    private static final char[] TLS_PASS = "stand-in".toCharArray();

    /**
     * Starts both stand-ins once and points AgancyInfo at them. When a port is taken (the stand-in
     * runs already, e.g. in another Robolectric sandbox) it carries on, and tries again on the next call.
     */
    public static synchronized void start() {
        AgancyInfo.ServerIP = HOST;
        AgancyInfo.WSURL = BASE + AgencyWeb.BOOKING;
        if (web && push) return;
        System.setProperty("java.awt.headless", "true");
        Thread starter = new Thread(() -> {   // daemon, so the servers' threads it makes are daemons too
            web = web || AgencyWeb.start();
            push = push || PushServer.start(AgancyInfo.ServerPort);
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The https side: a key pair for HOST, made by the JDK's keytool once, when the web stand-in starts
     * listening. The stand-in serves with it, and this JVM's HTTPS clients (every Robolectric sandbox's,
     * as the default factory is the JDK's own) trust it, as a device trusts the real server's certificate.
     */
    static SSLContext tls() {
        try {
            Path store = Files.createTempDirectory("agency-tls").resolve("agency.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "agency", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-storetype", "PKCS12", "-keystore", store.toString(),
                    "-storepass", new String(TLS_PASS), "-keypass", new String(TLS_PASS)).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, TLS_PASS);
            }
            KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            km.init(keys, TLS_PASS);
            TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tm.init(keys);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("no key for the https stand-in", e);
        }
    }

    /** Test hook: queues a push message (type "ads" or "sys") for every device; returns its id_message. */
    public static String queuePushMessage(String type, String title, String body) {
        return hook("push", type, title, body);
    }

    /** Test hook: whether a device has sent "seen" for push message idMessage. */
    public static boolean pushSeen(String idMessage) {
        return "true".equals(hook("seen", idMessage));
    }

    /** Test hook: the code that the captcha image of idRequest shows now ("" for an unknown one). */
    public static String captchaCode(String idRequest) {
        return hook("captcha", idRequest);
    }

    /** Test hook: flight numberFlight's fares (every day) are the data file's plus rials; 0 undoes it. */
    public static void raisePrice(String numberFlight, long rials) {
        hook("price", numberFlight, String.valueOf(rials));
    }

    /** Test hook: the version answer's conflicted_versions and bank; null gives settings.json's value. */
    public static void setVersionAnswer(String conflictedVersions, String bank) {
        hook("version", conflictedVersions, bank);
    }

    /** Test hook: whether sign-in (magoyan.aspx) drops the connection without an answer. */
    public static void setLoginDown(boolean down) {
        hook("login", String.valueOf(down));
    }

    private static String hook(String... args) {
        try {
            StringBuilder url = new StringBuilder(BASE + "/standins/hook?a=" + args[0]);
            for (int i = 1; i < args.length; i++)
                if (args[i] != null) url.append("&p").append(i).append('=').append(URLEncoder.encode(args[i], "UTF-8"));
            try (InputStream in = new URL(url.toString()).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in not reachable; StandIns.start() first", e);
        }
    }

    /** The hooks' side in the running stand-in; q holds a, p1, p2, p3. */
    static String runHook(Map<String, String> q) {
        switch (q.get("a")) {
            case "push": return PushServer.queue(q.get("p1"), q.get("p2"), q.get("p3"));
            case "seen": return String.valueOf(PushServer.seenByAnyone(q.get("p1")));
            case "captcha": return BookingService.captchaCode(q.get("p1"));
            case "price": return BookingService.raisePrice(q.get("p1"), Long.parseLong(q.get("p2")));
            case "version": return AgencyWeb.setVersionAnswer(q.get("p1"), q.get("p2"));
            case "login": return String.valueOf(AgencyWeb.loginDown = Boolean.parseBoolean(q.get("p1")));
            default: return "unknown hook";
        }
    }

    static <T> T read(String file, Type type) {
        try (Reader r = Files.newBufferedReader(DATA.resolve(file), StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, type);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + DATA.resolve(file), e);
        }
    }

    /** The answer shape of the agency's services: Result "true"/"false", Msg, Data. */
    static String result(boolean ok, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Result", String.valueOf(ok));
        m.put("Msg", msg);
        m.put("Data", data);
        return GSON.toJson(m);
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html dir=\"rtl\" lang=\"fa\"><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body style=\"font-family:sans-serif\"><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    static String esc(Object s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A PNG of the given colour, with text drawn on it (and noise lines, for a captcha) when text is not null. */
    static byte[] png(int w, int h, Color background, String text) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        if (text != null) {
            for (int i = 0; i < 6; i++) {
                g.setColor(new Color(120 + RANDOM.nextInt(100), 120 + RANDOM.nextInt(100), 120 + RANDOM.nextInt(100)));
                g.drawLine(RANDOM.nextInt(w), RANDOM.nextInt(h), RANDOM.nextInt(w), RANDOM.nextInt(h));
            }
            g.setColor(new Color(40, 40, 90));
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h * 2 / 3));
            g.drawString(text, w / 10, h * 3 / 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
