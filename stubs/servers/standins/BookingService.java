// Stand-in for the booking web service (SplashScreen.webserviceURL + /APi/WebService/...): Airportlist,
// Available, Available15Days, GetCaptcha and Reservation, each needing "Authorization: Bearer <token>" from
// magoyan.aspx. Airports and flights come from data/airports.json and data/flights.json (a flight's "days"
// are offsets from today, its prices rials); captchas, taken seats and reservations are kept in memory.
// Error codes (Msg of a false Result): -1000/-2000/-3000/-4000 bad token; Available: -201 unknown airport,
// -202 same airports, -203 bad date, -204 past date; GetCaptcha: -301 no such flight, -303 full,
// -304 past date, -305 incomplete; Reservation: -411 unknown or expired id_request, -426 already
// reserved, -407 wrong captcha, -414 mobile, -415 e-mail, -401 no passengers, -418 name, -420 national
// code/passport number missing, -430 flight date passed, -403 not enough seats.
package standins;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class BookingService {
    static class Airport { String name_fa, name_en, code_int, IATA_airport; }

    static class Flight {
        String from, to, IATA_code, airline, carrier, number_flight, time_flight, type, DisplayLable, cabinclass,
                ajency_online_ID, weelchairsupport;
        int[] days;
        int capacity;
        long price, price_chd, price_inf, raise;

        long fare(String passengerType) {
            if (type.contains("charter") || "adl".equals(passengerType)) return price + raise;
            return ("chd".equals(passengerType) ? price_chd : price_inf) + raise;
        }
    }

    /** A GetCaptcha request: the flight and day asked for, its captcha code, and the reservation once made. */
    static class Request {
        Flight flight;
        LocalDate date;
        String code;
        long time = System.currentTimeMillis();
        Map<String, Object> reservation;
    }

    static Airport[] airports;
    static Flight[] flights;
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final Map<String, Integer> taken = new ConcurrentHashMap<>();   // seats taken, by flight number|date
    static final Map<String, Request> requests = new ConcurrentHashMap<>();
    static final AtomicInteger lastRequest = new AtomicInteger(5000), lastFaktor = new AtomicInteger(880000);

    static void load() {
        airports = StandIns.read("airports.json", Airport[].class);
        flights = StandIns.read("flights.json", Flight[].class);
    }

    static String newToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    static synchronized String answer(String service, String authorization, String body) {
        Map<?, ?> q = body.isEmpty() ? Map.of() : StandIns.GSON.fromJson(body, Map.class);
        boolean signedIn = authorization != null && tokens.contains(authorization.replaceFirst("^Bearer ", "").trim());
        switch (service) {
            case "airportlist": return signedIn ? StandIns.result(true, "", airports) : fail("-1000", "invalid token");
            case "available": return signedIn ? available(q, false) : fail("-2000", "invalid token");
            case "available15days": return signedIn ? available(q, true) : fail("-2000", "invalid token");
            case "getcaptcha": return signedIn ? captcha(q) : fail("-3000", "invalid token");
            case "reservation": return signedIn ? reserve(q) : fail("-4000", "invalid token");
            default: return fail("-1", "unknown service");
        }
    }

    static String available(Map<?, ?> q, boolean fifteenDays) {
        Airport from = airport(str(q, "from_flight")), to = airport(str(q, "to_flight"));
        if (from == null || to == null) return fail("-201", "unknown airport");
        if (from == to) return fail("-202", "same origin and destination");
        LocalDate today = LocalDate.now(), date = today;
        if (!fifteenDays) {
            try {
                date = LocalDate.parse(str(q, "date_flight"));
            } catch (Exception e) {
                return fail("-203", "date_flight is not yyyy-MM-dd");
            }
            if (date.isBefore(today)) return fail("-204", "date has passed");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (int day = 0; day < (fifteenDays ? 15 : 1); day++, date = date.plusDays(1)) {
            Map<String, Object> best = null;
            for (Flight f : flights) {
                if (!flies(f, from, to, date)) continue;
                Map<String, Object> a = flightAnswer(f, date);
                if (!fifteenDays) out.add(a);
                else if (best == null || key(a) < key(best)) best = a;   // cheapest with seats, else a full one
            }
            if (best != null) {
                best.keySet().retainAll(Arrays.asList("from", "to", "date_flight", "airline", "carrier", "number_flight",
                        "time_flight", "type", "cabinclass", "capacity", "price_final", "ajency_online_ID"));
                best.put("ROW_NUM2", String.valueOf(out.size() + 1));
                out.add(best);
            }
        }
        return StandIns.result(true, "", out);
    }

    static long key(Map<String, Object> a) {
        return Long.parseLong((String) a.get("price_final")) + ("0".equals(a.get("capacity")) ? Long.MAX_VALUE / 2 : 0);
    }

    static Map<String, Object> flightAnswer(Flight f, LocalDate date) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("from", f.from);
        a.put("to", f.to);
        a.put("date_flight", date.toString());
        a.put("airline", f.airline);
        a.put("carrier", f.carrier);
        a.put("number_flight", f.number_flight);
        a.put("time_flight", f.time_flight);
        a.put("type", f.type);
        a.put("cabinclass", f.cabinclass);
        a.put("capacity", String.valueOf(seatsLeft(f, date)));
        a.put("price_final", String.valueOf(f.fare("adl")));
        a.put("price_final_chd", String.valueOf(f.fare("chd")));
        a.put("price_final_inf", String.valueOf(f.fare("inf")));
        a.put("ajency_online_ID", f.ajency_online_ID);
        a.put("IATA_code", f.IATA_code);
        a.put("DisplayLable", f.DisplayLable);
        a.put("linktosite", StandIns.HOST + "/Site.aspx?flight=" + f.number_flight + "&date=" + date);
        a.put("weelchairsupport", f.weelchairsupport);
        a.put("type_flight", "domestic");
        return a;
    }

    static String captcha(Map<?, ?> q) {
        String number = str(q, "number_flight"), day = str(q, "date_flight");
        if (number.isEmpty() || day.isEmpty() || str(q, "from_flight").isEmpty() || str(q, "to_flight").isEmpty())
            return fail("-305", "incomplete request");
        LocalDate date;
        try {
            date = LocalDate.parse(day);
        } catch (Exception e) {
            return fail("-305", "date_flight is not yyyy-MM-dd");
        }
        Flight flight = null;
        for (Flight f : flights)
            if (f.number_flight.equalsIgnoreCase(number) && flies(f, airport(str(q, "from_flight")), airport(str(q, "to_flight")), date))
                flight = f;
        if (flight == null) return fail("-301", "no such flight");
        if (date.isBefore(LocalDate.now())) return fail("-304", "flight date has passed");
        if (seatsLeft(flight, date) <= 0) return fail("-303", "flight is full");
        Request r = new Request();
        r.flight = flight;
        r.date = date;
        r.code = newCode();
        String id = String.valueOf(lastRequest.incrementAndGet());
        requests.put(id, r);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id_request", id);
        data.put("link_captcha", StandIns.BASE + "/Captcha.aspx?id=" + id);
        return StandIns.result(true, "", data);
    }

    static String reserve(Map<?, ?> q) {
        String id = str(q, "id_request");
        Request r = requests.get(id);
        if (r == null || System.currentTimeMillis() - r.time > 15 * 60 * 1000) return fail("-411", "request unknown or expired");
        if (r.reservation != null) return fail("-426", "request already reserved");
        if (!r.code.equals(str(q, "captchcode").trim())) {
            r.code = newCode();
            return fail("-407", "wrong captcha");
        }
        if (!str(q, "Mobile").matches("0?9\\d{9}")) return fail("-414", "mobile number");
        if (!str(q, "Email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("-415", "e-mail");
        List<?> passengers = q.get("Passengers") instanceof List ? (List<?>) q.get("Passengers") : List.of();
        if (passengers.isEmpty()) return fail("-401", "no passengers");
        List<Map<String, Object>> info = new ArrayList<>();
        long total = 0;
        for (Object o : passengers) {
            Map<?, ?> p = (Map<?, ?>) o;
            String first = str(p, "fnamefa").isEmpty() ? str(p, "fnameen") : str(p, "fnamefa");
            String last = str(p, "lnamefa").isEmpty() ? str(p, "lnameen") : str(p, "lnamefa");
            if (first.isEmpty() || last.isEmpty()) return fail("-418", "passenger name missing");
            if (str(p, "passengerCode").isEmpty()) return fail("-420", "national code or passport number missing");
            long fare = r.flight.fare(str(p, "passengerType"));
            total += fare;
            Map<String, Object> pi = new LinkedHashMap<>();
            pi.put("fname", first);
            pi.put("lname", last);
            pi.put("fare", String.valueOf(fare));
            pi.put("type", str(p, "passengerType"));
            info.add(pi);
        }
        if (r.date.isBefore(LocalDate.now())) return fail("-430", "flight date has passed");
        if (seatsLeft(r.flight, r.date) < passengers.size()) return fail("-403", "not enough seats left");
        taken.merge(r.flight.number_flight + "|" + r.date, passengers.size(), Integer::sum);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id_request", id);
        data.put("totalprice_request", String.valueOf(total));
        data.put("id_faktor", String.valueOf(lastFaktor.incrementAndGet()));
        data.put("msg", "رزرو انجام شد؛ تا ۱۵ دقیقه برای پرداخت فرصت دارید.");
        data.put("passenger_info", info);
        r.reservation = new LinkedHashMap<>(data);
        r.reservation.put("Mobile", str(q, "Mobile"));
        return StandIns.result(true, "", data);
    }

    static synchronized String ticketPage(String reqId, String reqFact, boolean pay) {
        Request r = reqId == null ? null : requests.get(reqId);
        if (r == null || r.reservation == null || !r.reservation.get("id_faktor").equals(reqFact))
            return StandIns.html("رزرو یافت نشد", "<p>رزروی با شماره " + StandIns.esc(reqId) + " و فاکتور "
                    + StandIns.esc(reqFact) + " یافت نشد.</p>");
        if (pay) r.reservation.put("paid", "true");
        Map<String, Object> m = r.reservation;
        StringBuilder b = new StringBuilder("<p>پرواز " + StandIns.esc(r.flight.number_flight) + " " + StandIns.esc(r.flight.airline)
                + ": " + StandIns.esc(name(r.flight.from)) + " - " + StandIns.esc(name(r.flight.to)) + "، " + r.date + " ساعت "
                + StandIns.esc(r.flight.time_flight) + "</p><table border=\"1\"><tr><th>مسافر</th><th>نوع</th><th>نرخ (ریال)</th></tr>");
        for (Object o : (List<?>) m.get("passenger_info")) {
            Map<?, ?> p = (Map<?, ?>) o;
            b.append("<tr><td>").append(StandIns.esc(p.get("fname") + " " + p.get("lname"))).append("</td><td>")
                    .append(StandIns.esc(p.get("type"))).append("</td><td>").append(p.get("fare")).append("</td></tr>");
        }
        b.append("</table><p>مبلغ کل: <b>").append(m.get("totalprice_request")).append("</b> ریال</p>");
        b.append(m.containsKey("paid") ? "<p><b>پرداخت شد. بلیط صادر گردید.</b></p>"
                : "<form method=\"get\"><input type=\"hidden\" name=\"ReqId\" value=\"" + StandIns.esc(reqId)
                + "\"><input type=\"hidden\" name=\"ReqFact\" value=\"" + StandIns.esc(reqFact)
                + "\"><input type=\"hidden\" name=\"pay\" value=\"1\"><button type=\"submit\">پرداخت</button></form>");
        return StandIns.html("بازبینی بلیط - فاکتور " + m.get("id_faktor"), b.toString());
    }

    static synchronized String sitePage(String number, String day) {
        for (Flight f : flights)
            if (f.number_flight.equalsIgnoreCase(String.valueOf(number)))
                return StandIns.html("پرواز " + f.number_flight + " " + f.airline, "<p>" + StandIns.esc(name(f.from)) + " - "
                        + StandIns.esc(name(f.to)) + "، " + StandIns.esc(day) + " ساعت " + StandIns.esc(f.time_flight) + "، نرخ "
                        + f.fare("adl") + " ریال</p>");
        return StandIns.html("پرواز یافت نشد", "");
    }

    static synchronized String captchaCode(String idRequest) {
        Request r = idRequest == null ? null : requests.get(idRequest);
        return r == null ? "" : r.code;
    }

    static synchronized String raisePrice(String number, long rials) {
        for (Flight f : flights) if (f.number_flight.equalsIgnoreCase(number)) f.raise = rials;
        return "ok";
    }

    static boolean flies(Flight f, Airport from, Airport to, LocalDate date) {
        long offset = ChronoUnit.DAYS.between(LocalDate.now(), date);
        return from != null && to != null && f.from.equals(from.IATA_airport) && f.to.equals(to.IATA_airport)
                && Arrays.stream(f.days).anyMatch(d -> d == offset);
    }

    static int seatsLeft(Flight f, LocalDate date) {
        return Math.max(0, f.capacity - taken.getOrDefault(f.number_flight + "|" + date, 0));
    }

    /** The airport whose IATA or code_int is code, ignoring case. */
    static Airport airport(String code) {
        for (Airport a : airports) if (a.IATA_airport.equalsIgnoreCase(code) || a.code_int.equalsIgnoreCase(code)) return a;
        return null;
    }

    static String name(String iata) {
        Airport a = airport(iata);
        return a == null ? iata : a.name_fa;
    }

    static String newCode() {
        return String.valueOf(10000 + StandIns.RANDOM.nextInt(90000));
    }

    static String str(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    static String fail(String code, String why) {
        return StandIns.result(false, code, why);
    }
}
