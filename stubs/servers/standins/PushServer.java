// Stand-in for the agency's push-message server (AgancyInfo.ServerIP:ServerPort, raw TCP, as ws_job/clientcomet
// and CometService speak it): a request is HTTP/1.0 headers and a ClassMessageField JSON ending in <<EOF>>; the
// reply is an HTTP/1.0 response whose body is a ClassMessageField JSON followed by <<EOF>>.
// register_device -> Getid_user with a new user id; keepalive -> the user's oldest queued "ads"/"sys" message
// (body URL-encoded), or an empty body when none (CometService would store any message it got back);
// Getunread -> body_message is the JSON array string of the user's queued messages ("[]" when none);
// seen -> seen_ok, and the message leaves that user's queue. The queue starts with data/messages.json and
// takes StandIns.queuePushMessage; a queued message goes to every user.
package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import mobile.mancharter.charterflight.ws_job.AgancyInfo;

final class PushServer {
    static class Message { String id, type, title, body, time, expires; final Set<String> seenBy = ConcurrentHashMap.newKeySet(); }

    static final List<Message> queue = new CopyOnWriteArrayList<>();
    static final AtomicInteger lastUser = new AtomicInteger(1000), lastMessage = new AtomicInteger();

    /** Whether it could listen (port free). */
    static boolean start(int port) {
        ServerSocket server;
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            return false;   // port taken: the stand-in runs already
        }
        for (Map<?, ?> m : StandIns.<List<Map<?, ?>>>read("messages.json", List.class))
            queue((String) m.get("type"), (String) m.get("title"), (String) m.get("body"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "push-stand-in");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "push-stand-in-accept");
        accept.setDaemon(true);
        accept.start();
        return true;
    }

    static String queue(String type, String title, String body) {
        Message m = new Message();
        m.id = String.valueOf(lastMessage.incrementAndGet());
        m.type = type;
        m.title = title;
        m.body = body;
        m.time = now(0);
        m.expires = now(30);
        queue.add(m);
        return m.id;
    }

    static boolean seenByAnyone(String id) {
        for (Message m : queue) if (m.id.equals(id)) return !m.seenBy.isEmpty();
        return false;
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            String text;
            while (!(text = buf.toString(StandardCharsets.UTF_8)).contains("<<EOF>>")) {
                int n = in.read(b);
                if (n < 0) return;
                buf.write(b, 0, n);
            }
            int start = text.indexOf("\r\n\r\n");
            String body = text.substring(start < 0 ? 0 : start + 4, text.indexOf("<<EOF>>"));
            byte[] reply = answer(StandIns.GSON.fromJson(body, Map.class)).getBytes(StandardCharsets.UTF_8);
            s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/json; charset=utf-8\r\nContent-Length: "
                    + reply.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().write(reply);
            s.getOutputStream().write("<<EOF>>".getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String answer(Map<?, ?> request) {
        String type = BookingService.str(request, "type_message"), user = BookingService.str(request, "id_sender");
        switch (type.toLowerCase()) {
            case "register_device":
                String id = String.valueOf(lastUser.incrementAndGet());
                return StandIns.GSON.toJson(field("0", "Getid_user", "", id, id));
            case "keepalive":
                for (Message m : queue) if (!m.seenBy.contains(user)) return StandIns.GSON.toJson(field(m, user));
                return "";
            case "getunread":
                List<Map<String, Object>> unread = new ArrayList<>();
                for (Message m : queue) if (!m.seenBy.contains(user)) unread.add(field(m, user));
                return StandIns.GSON.toJson(field("0", "Getunread", "", StandIns.GSON.toJson(unread), user));
            case "seen":
                String seen = BookingService.str(request, "id_message");
                for (Message m : queue) if (m.id.equals(seen)) m.seenBy.add(user);
                return StandIns.GSON.toJson(field(seen, "seen_ok", "", "ok", user));
            default:
                return "";
        }
    }

    static Map<String, Object> field(Message m, String user) {
        Map<String, Object> f = field(m.id, m.type, m.title, URLEncoder.encode(m.body, StandardCharsets.UTF_8), user);
        f.put("datetime_message", m.time);
        f.put("datetime_exp_message", m.expires);
        return f;
    }

    /** A ClassMessageField of CometService, sent by the server (id_sender 0) to user. */
    static Map<String, Object> field(String id, String type, String title, String body, String user) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("Id_agency", AgancyInfo.AgancyID);
        f.put("id_message", id);
        f.put("id_sender", "0");
        f.put("id_reciver", user);
        f.put("datetime_message", now(0));
        f.put("datetime_exp_message", "");
        f.put("type_message", type);
        f.put("titel_message", title);
        f.put("body_type_message", "text");
        f.put("body_message", body);
        f.put("seen_state_message", "0");
        f.put("seen_datetime_message", "");
        f.put("added_messages", "");
        return f;
    }

    static String now(int plusDays) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + plusDays * 86400000L));
    }
}
