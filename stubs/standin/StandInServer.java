/*
 * Stand-in for three servers the app talks to that cannot be reached here:
 *  - Taxible's REST API (TaxibleAPIClient, system property taxible.api.url): passengers, sessions,
 *    favourites, journeys and reservations, tickets, FAQs, news, radios and drivers;
 *  - Google's distance matrix (MainActivity.obtenerDistanceMatrix, taxible.distancematrix.url);
 *  - Foursquare's venue search (FoursquareClient, taxible.foursquare.url).
 * One JDK HttpServer on 127.0.0.1 on a free port, in the app's own process. It keeps its state in
 * memory, seeded from /standin/seed.json (radios, drivers, enterprises, passengers, past journeys,
 * news, FAQs, venues), and answers from that state. Driver photos and venue icons are small PNGs
 * it draws itself. The public driver-side methods (assignDriver, setOff, pickUp, complete, cancel,
 * acceptReservation, relaunch, moveDriver) stand for what a driver or the backend would do: they
 * change the state and write the journey and the driver's position to the Firebase stand-in,
 * where the app listens.
 */
package standin;

import com.firebase.client.Firebase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public class StandInServer {

    /** City speed used for the distance matrix's durations: 30 km/h in metres per second. */
    static final double CITY_SPEED = 30 / 3.6;
    /** Drivers listed by drivers/list_by_coordinates are within this many metres of the point. */
    static final double DRIVERS_RADIUS = 5000;
    /** Fare: flag fall plus a price per km, in EUR. */
    static final double FARE_START = 2.50, FARE_KM = 1.10;

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        Fail(String code) { super(code); this.code = code; }
    }

    static class Passenger {
        String id, name, surname, phone, email, password, prefix, enterpriseId = "", deviceId = "", deviceModel = "", os = "";
        final List<JSONObject> favourites = new ArrayList<JSONObject>();
        final Set<String> tokens = new LinkedHashSet<String>();
    }

    static class Driver {
        String id, radioId, name, car, licenceId, plate, phone, photo, journeyId;
        double lat, lon, voteSum;
        int votes;
        JSONArray features;
    }

    static class Journey {
        String id, passengerId, radioId, driverId = "", requestedDriverId = "", status, address, postalCode, country,
                indications = "", source = "";
        double lat, lon, distance, price;
        int numPassengers = 1, duration, relaunches;
        boolean corporate, withFeatures = true;
        JSONArray features = new JSONArray();
        long created, depart, picked, ended;
    }

    static class Ticket {
        String id, passengerId, title;
        boolean open = true;
        long created;
        final List<JSONObject> messages = new ArrayList<JSONObject>();
    }

    private HttpServer http;
    private String base;
    private int nextId = 1000; // never restarts: Firebase's stand-in keeps journeys by id across reset()
    private JSONArray radios, enterprises, news, faqs, venues;
    private final Map<String, Driver> drivers = new LinkedHashMap<String, Driver>();
    private final Map<String, Passenger> passengers = new LinkedHashMap<String, Passenger>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, Journey> journeys = new LinkedHashMap<String, Journey>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<String, Ticket>();
    private final List<String> outbox = new ArrayList<String>();
    private volatile boolean reachable = true;

    private static StandInServer shared;

    // ------------------------------------------------------------------ start, stop, addresses

    /** Starts a server on a free port of 127.0.0.1 with the seed data loaded. */
    public static StandInServer start() {
        StandInServer s = new StandInServer();
        s.reset();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        s.http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }
        }));
        final StandInServer server = s;
        s.http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                server.serve(ex);
            }
        });
        // started from a daemon thread, so that its dispatcher thread (which inherits that) never keeps the JVM alive
        Thread starter = new Thread(new Runnable() {
            public void run() {
                server.http.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        s.base = "http://127.0.0.1:" + s.http.getAddress().getPort() + "/";
        return s;
    }

    /**
     * One server per class loader, started on first use, with the system properties set: the app
     * reads them once (static fields), so every later use in the same class loader shares it.
     */
    public static synchronized StandInServer shared() {
        if (shared == null) {
            shared = start();
            shared.setSystemProperties();
        }
        return shared;
    }

    /** The server's address, "http://127.0.0.1:<port>/". */
    public String baseUrl() {
        return base;
    }

    /** Points the app's three addresses at this server (must run before the app's classes read them). */
    public void setSystemProperties() {
        System.setProperty("taxible.api.url", base + "api/");
        System.setProperty("taxible.distancematrix.url", base + "maps/api/distancematrix/json?");
        System.setProperty("taxible.foursquare.url", base + "foursquare/v2/");
    }

    public void stop() {
        http.stop(0);
    }

    /** Drops every change and loads the seed data again (sessions included). */
    public synchronized void reset() {
        reachable = true;
        drivers.clear();
        passengers.clear();
        sessions.clear();
        journeys.clear();
        tickets.clear();
        outbox.clear();
        try {
            InputStream in = StandInServer.class.getResourceAsStream("/standin/seed.json");
            JSONObject seed = new JSONObject(new String(readAll(in), "UTF-8"));
            in.close();
            radios = seed.getJSONArray("radios");
            enterprises = seed.getJSONArray("enterprises");
            news = seed.getJSONArray("news");
            faqs = seed.getJSONArray("faqs");
            venues = seed.getJSONArray("venues");
            JSONArray a = seed.getJSONArray("drivers");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Driver d = new Driver();
                d.id = o.getString("driver_id");
                d.radioId = o.getString("radio_id");
                d.name = o.getString("name");
                d.car = o.getString("car");
                d.licenceId = o.getString("licence_id");
                d.plate = o.getString("num_plate");
                d.phone = o.getString("phone");
                d.photo = o.getString("photo");
                d.votes = o.getInt("votes");
                d.voteSum = o.getDouble("rating") * d.votes;
                d.features = o.getJSONArray("features");
                d.lat = o.getDouble("lat");
                d.lon = o.getDouble("lon");
                drivers.put(d.id, d);
            }
            a = seed.getJSONArray("passengers");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Passenger p = new Passenger();
                p.id = o.getString("id");
                p.name = o.getString("name");
                p.surname = o.getString("surname");
                p.email = o.getString("email");
                p.password = o.getString("password");
                p.phone = o.getString("phone");
                p.prefix = o.getString("prefix");
                p.enterpriseId = o.getString("enterprise_id");
                passengers.put(p.id, p);
            }
            SimpleDateFormat f = format(null);
            a = seed.getJSONArray("journeys");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Journey j = new Journey();
                j.id = newId();
                j.passengerId = o.getString("passenger_id");
                j.radioId = o.getString("radio_id");
                j.driverId = o.getString("driver_id");
                j.address = o.getString("address");
                j.postalCode = o.getString("postal_code");
                j.country = o.getString("country");
                j.lat = o.getDouble("lat");
                j.lon = o.getDouble("lon");
                j.created = j.depart = j.picked = f.parse(o.getString("date")).getTime();
                j.distance = o.getDouble("distance");
                j.duration = o.getInt("duration");
                j.ended = j.picked + j.duration * 1000L;
                j.price = fare(j.distance);
                j.status = "completed";
                journeys.put(j.id, j);
            }
        } catch (Exception e) {
            throw new RuntimeException("standin seed: " + e, e);
        }
    }

    // ------------------------------------------------------------------ what tests and a person read

    /** The id of the journey added last (by the app), or null. */
    public synchronized String latestJourneyId() {
        String id = null;
        for (String k : journeys.keySet()) {
            id = k;
        }
        return id;
    }

    public synchronized String journeyStatus(String journeyId) {
        return journey(journeyId).status;
    }

    /** The push tokens the passenger with that e-mail registered. */
    public synchronized Set<String> pushTokens(String email) {
        return new LinkedHashSet<String>(byEmail(email).tokens);
    }

    /** The mails the server "sent" (password resets, corporate codes), as "to|subject|body". */
    public synchronized List<String> outbox() {
        return new ArrayList<String>(outbox);
    }

    // ------------------------------------------------------------------ driver and support side

    /** A driver takes a pending journey (the radio assigns it): status "assigned". */
    public synchronized void assignDriver(String journeyId, String driverId) {
        Journey j = journey(journeyId);
        expect(j, "pending");
        takeDriver(j, driverId);
        j.status = "assigned";
        writeJourney(j);
        writeDriverPosition(drivers.get(j.driverId));
    }

    /** A driver accepts a reservation: status "accepted". */
    public synchronized void acceptReservation(String journeyId, String driverId) {
        Journey j = journey(journeyId);
        expect(j, "reserved");
        takeDriver(j, driverId);
        j.status = "accepted";
        writeJourney(j);
        writeDriverPosition(drivers.get(j.driverId));
    }

    /** No driver took the reservation: the backend flags it with "relaunch" (the app asks to wait or cancel). */
    public synchronized void relaunch(String journeyId) {
        Journey j = journey(journeyId);
        expect(j, "reserved");
        j.relaunches++;
        new Firebase(firebaseUrl(j) + "/relaunch").setValue(String.valueOf(j.relaunches));
    }

    /** The driver sets off towards the pick-up (an assigned journey or an accepted reservation): "onway". */
    public synchronized void setOff(String journeyId) {
        Journey j = journey(journeyId);
        expect(j, "assigned", "accepted");
        j.status = "onway";
        writeJourney(j);
        writeDriverPosition(drivers.get(j.driverId));
    }

    /** The driver (of the journey or not on a journey) moves: its "lat#lon" is written under its radio. */
    public synchronized void moveDriver(String driverId, double lat, double lon) {
        Driver d = drivers.get(driverId);
        if (d == null) {
            throw new IllegalArgumentException("no driver " + driverId);
        }
        d.lat = lat;
        d.lon = lon;
        writeDriverPosition(d);
    }

    /** The passenger is picked up at the journey's origin: "picked". */
    public synchronized void pickUp(String journeyId) {
        Journey j = journey(journeyId);
        expect(j, "assigned", "onway");
        j.status = "picked";
        j.picked = System.currentTimeMillis();
        Driver d = drivers.get(j.driverId);
        d.lat = j.lat;
        d.lon = j.lon;
        writeJourney(j);
        writeDriverPosition(d);
    }

    /** The journey ends where the driver is now: distance, duration and fare are computed. */
    public synchronized void complete(String journeyId) {
        Journey j = journey(journeyId);
        expect(j, "picked");
        Driver d = drivers.get(j.driverId);
        j.ended = System.currentTimeMillis();
        j.distance = Math.round(metres(j.lat, j.lon, d.lat, d.lon));
        j.duration = (int) ((j.ended - j.picked) / 1000);
        j.price = fare(j.distance);
        j.status = "completed";
        d.journeyId = null;
        writeJourney(j);
    }

    /** The driver or the radio cancels the journey (also confirms a passenger's cancelation request). */
    public synchronized void cancel(String journeyId) {
        Journey j = journey(journeyId);
        expect(j, "pending", "reserved", "assigned", "accepted", "onway", "cancelation_request");
        endCanceled(j);
    }

    /** Support staff answer a ticket (a message the other way). */
    public synchronized void supportReply(String ticketId, String text) {
        Ticket t = tickets.get(ticketId);
        if (t == null) {
            throw new IllegalArgumentException("no ticket " + ticketId);
        }
        t.messages.add(o("id", newId(), "text", text, "date", System.currentTimeMillis(), "original_way", false));
    }

    /** The backend publishes a news item, with the next id (news/list_news lists it). */
    public synchronized void addNews(String title, String text) {
        long id = 0;
        for (int i = 0; i < news.length(); i++) {
            id = Math.max(id, news.optJSONObject(i).optLong("id"));
        }
        news.put(o("id", id + 1, "title", title, "body", text, "date", format(null).format(System.currentTimeMillis()).substring(0, 10)));
    }

    /** While false, every call fails as a lost connection would (HTTP 503, no JSON); reset() restores it. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    // ------------------------------------------------------------------ HTTP

    void serve(HttpExchange ex) throws java.io.IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (!reachable) {
                code = 503;
                body = new byte[0];
            } else if (path.startsWith("/api/")) {
                body = api(path.substring(5), p, ex).toString().getBytes("UTF-8");
            } else if (path.equals("/maps/api/distancematrix/json")) {
                body = distanceMatrix(p).toString().getBytes("UTF-8");
            } else if (path.equals("/foursquare/v2/venues/search")) {
                JSONObject answer = venueSearch(p);
                code = answer.getJSONObject("meta").getInt("code");
                body = answer.toString().getBytes("UTF-8");
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                type = "image/png";
                body = png(path);
            } else {
                code = 404;
                body = "{}".getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = String.valueOf(e).getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        // A password is taken from a form body alone, never from the address, which logs keep
        p.remove("password");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(readAll(ex.getRequestBody()), "UTF-8"), p);
        }
        return p;
    }

    static void parseForm(String s, Map<String, String> p) throws Exception {
        if (s == null || s.equals("")) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    synchronized JSONObject api(String call, Map<String, String> p, HttpExchange ex) {
        try {
            String token = cookie(ex, "session");
            Passenger me = token == null ? null : passengers.get(sessions.get(token));
            if (call.equals("auth/login")) {
                return login(p, ex, me);
            } else if (call.equals("auth/restorepass")) {
                Passenger r = byEmailOrNull(req(p, "email"));
                if (r == null) {
                    throw new Fail("email_not_found");
                }
                outbox.add(r.email + "|Restablecer contraseña|" + base + "reset?u=" + r.id);
                return ok(null);
            } else if (call.equals("passengers/add")) {
                return addPassenger(p);
            } else if (call.equals("faqs/list_all")) {
                return ok(o("sections", faqs));
            } else if (call.equals("news/list_news")) {
                return ok(o("news", news));
            } else if (call.equals("auth/del_tokenpush")) {
                // The token names the device, so it is dropped even when the logout sent beside it came first.
                String pushToken = req(p, "token");
                for (Passenger holder : passengers.values()) {
                    holder.tokens.remove(pushToken);
                }
                return ok(null);
            }
            if (me == null) {
                throw new Fail("not_logged");
            }
            if (call.equals("auth/logout")) {
                sessions.remove(token);
                ex.getResponseHeaders().add("Set-Cookie", "session=; Path=/; Max-Age=0");
                return ok(null);
            } else if (call.startsWith("auth/") || call.startsWith("passengers/") || call.startsWith("enterprises/")) {
                return passengerCall(call, p, me);
            } else if (call.startsWith("tickets/")) {
                return ticketCall(call, p, me);
            } else if (call.startsWith("journeys/")) {
                return journeyCall(call, p, me);
            } else if (call.equals("radios/list_by_location")) {
                JSONArray list = new JSONArray();
                for (JSONObject r : radiosServing(req(p, "country_code"), req(p, "postal_code"))) {
                    list.put(radioJson(r));
                }
                if (list.length() == 0) {
                    throw new Fail("radios_not_found");
                }
                return ok(o("radios", list));
            } else if (call.equals("drivers/list_by_coordinates")) {
                return ok(driversNear(p));
            } else if (call.equals("drivers/vote")) {
                Driver d = drivers.get(req(p, "id"));
                if (d == null) {
                    throw new Fail("driver_not_found");
                }
                d.voteSum += Integer.parseInt(req(p, "points"));
                d.votes++;
                return ok(null);
            }
            throw new Fail("unknown_call");
        } catch (Fail f) {
            return o("status", "error", "response", f.code);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    JSONObject login(Map<String, String> p, HttpExchange ex, Passenger me) {
        if (me != null) {
            throw new Fail("logged_yet");
        }
        Passenger u = byEmailOrNull(req(p, "email"));
        if (u == null || !u.password.equals(req(p, "password"))) {
            throw new Fail("login_failed");
        }
        if (p.containsKey("device_id")) {
            u.deviceId = p.get("device_id");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.id);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
        return ok(o("role", "U_Passengers", "id", u.id, "email", u.email));
    }

    JSONObject addPassenger(Map<String, String> p) {
        String email = req(p, "email");
        if (byEmailOrNull(email) != null) {
            throw new Fail("email_exists");
        }
        Passenger u = new Passenger();
        u.id = newId();
        u.name = req(p, "name");
        u.surname = req(p, "surname");
        u.phone = req(p, "phone");
        u.email = email;
        u.password = req(p, "password");
        u.prefix = req(p, "prefix");
        u.deviceModel = opt(p, "device_model");
        u.os = opt(p, "os");
        u.deviceId = opt(p, "device_id");
        passengers.put(u.id, u);
        return ok(o("id", u.id));
    }

    JSONObject passengerCall(String call, Map<String, String> p, Passenger me) throws JSONException {
        if (call.equals("auth/add_tokenpush")) {
            req(p, "device_type");
            me.tokens.add(req(p, "token"));
        } else if (call.equals("passengers/get")) {
            return ok(o("passenger_profile", o("id", me.id, "enterprise_id", me.enterpriseId),
                    "auth_profile", o("name", me.name, "surname", me.surname, "phone", me.phone, "email", me.email,
                            "prefix", me.prefix)));
        } else if (call.equals("passengers/edit")) {
            String email = req(p, "email");
            Passenger other = byEmailOrNull(email);
            if (other != null && other != me) {
                throw new Fail("email_exists");
            }
            me.name = req(p, "name");
            me.surname = req(p, "surname");
            me.phone = req(p, "phone");
            me.prefix = req(p, "prefix");
            me.email = email;
            if (!opt(p, "password").equals("")) {
                me.password = p.get("password");
            }
        } else if (call.equals("passengers/list_favourites")) {
            return ok(o("favourites", new JSONArray(me.favourites)));
        } else if (call.equals("passengers/add_favourite")) {
            me.favourites.add(o("id", newId(), "address", req(p, "address"),
                    "latitude", Double.parseDouble(req(p, "latitude")), "longitude", Double.parseDouble(req(p, "longitude"))));
        } else if (call.equals("passengers/del_favourite")) {
            String id = req(p, "id");
            for (int i = 0; i < me.favourites.size(); i++) {
                if (me.favourites.get(i).optString("id").equals(id)) {
                    me.favourites.remove(i);
                    return ok(null);
                }
            }
            throw new Fail("favourite_not_found");
        } else if (call.equals("passengers/last_journeys")) {
            return ok(o("journeys", lastJourneys(me, p)));
        } else if (call.equals("passengers/pending_journeys")) {
            return ok(o("journeys", pendingJourneys(me, p)));
        } else if (call.equals("passengers/count_by_months")) {
            return ok(countByMonths(me, p));
        } else if (call.equals("passengers/journeys_by_month")) {
            return ok(journeysByMonth(me, p));
        } else if (call.equals("passengers/check_corporate_code")) {
            JSONObject e = enterprise(me);
            if (e == null || !e.getString("code").equalsIgnoreCase(req(p, "code").trim())) {
                throw new Fail("invalid_code");
            }
        } else if (call.equals("enterprises/send_corporate_code")) {
            JSONObject e = enterprise(me);
            if (e == null) {
                throw new Fail("enterprise_not_found");
            }
            outbox.add(me.email + "|Código corporativo " + e.getString("name") + "|" + e.getString("code"));
        } else {
            throw new Fail("unknown_call");
        }
        return ok(null);
    }

    JSONObject ticketCall(String call, Map<String, String> p, Passenger me) {
        long now = System.currentTimeMillis();
        if (call.equals("tickets/add")) {
            Ticket t = new Ticket();
            t.id = newId();
            t.passengerId = me.id;
            t.title = req(p, "title");
            t.created = now;
            t.messages.add(o("id", newId(), "text", req(p, "text"), "date", now, "original_way", true));
            tickets.put(t.id, t);
            return ok(o("id", t.id));
        } else if (call.equals("tickets/notifications")) {
            int open = 0;
            for (Ticket t : tickets.values()) {
                if (t.open && t.passengerId.equals(me.id)) {
                    open++;
                }
            }
            return ok(String.valueOf(open));
        } else if (call.equals("tickets/list_opened")) {
            JSONArray list = new JSONArray();
            List<Ticket> mine = new ArrayList<Ticket>(tickets.values());
            Collections.reverse(mine);
            for (Ticket t : mine) {
                if (t.open && t.passengerId.equals(me.id)) {
                    list.put(o("id", t.id, "title", t.title, "date", format(p.get("offset")).format(t.created),
                            "num_messages", t.messages.size()));
                }
            }
            return ok(o("tickets", list));
        }
        Ticket t = tickets.get(req(p, "ticket_id"));
        if (t == null || !t.passengerId.equals(me.id)) {
            throw new Fail("ticket_not_found");
        }
        if (call.equals("tickets/list_messages")) {
            SimpleDateFormat f = format(p.get("offset"));
            JSONArray list = new JSONArray();
            for (JSONObject m : t.messages) {
                list.put(o("id", m.optString("id"), "text", m.optString("text"), "date", f.format(m.optLong("date")),
                        "original_way", m.optBoolean("original_way")));
            }
            return ok(o("messages", list));
        }
        if (!t.open) {
            throw new Fail("ticket_closed");
        }
        if (call.equals("tickets/close")) {
            t.open = false;
        } else if (call.equals("tickets/respond")) {
            t.messages.add(o("id", newId(), "text", req(p, "text"), "date", now, "original_way", true));
        } else {
            throw new Fail("unknown_call");
        }
        return ok(null);
    }

    JSONObject journeyCall(String call, Map<String, String> p, Passenger me) throws JSONException {
        if (call.equals("journeys/add") || call.equals("journeys/add_with_driver")) {
            Journey j = new Journey();
            j.passengerId = me.id;
            j.country = req(p, "country_code");
            j.postalCode = req(p, "postal_code");
            j.lat = Double.parseDouble(req(p, "lat_origin"));
            j.lon = Double.parseDouble(req(p, "lon_origin"));
            j.address = opt(p, "origin");
            j.indications = opt(p, "indications");
            j.source = opt(p, "source");
            j.corporate = "1".equals(p.get("corporate"));
            j.created = System.currentTimeMillis();
            j.depart = j.created;
            j.status = "pending";
            JSONObject radio;
            if (call.equals("journeys/add")) {
                radio = radio(req(p, "radio_id"));
                if (radio == null) {
                    throw new Fail("radios_not_found");
                }
                j.numPassengers = Integer.parseInt(opt(p, "num_passengers").equals("") ? "1" : p.get("num_passengers"));
                String wanted = "," + opt(p, "features") + ",";
                JSONArray rf = radio.getJSONArray("features");
                for (int i = 0; i < rf.length(); i++) {
                    if (wanted.contains("," + rf.getJSONObject(i).getString("id") + ",")) {
                        j.features.put(new JSONObject(rf.getJSONObject(i).toString()));
                    }
                }
                String date = req(p, "date_depart");
                if (!date.equals("now")) {
                    try {
                        j.depart = format(p.get("offset")).parse(date).getTime();
                    } catch (java.text.ParseException e) {
                        throw new Fail("invalid_date");
                    }
                    j.status = "reserved";
                }
            } else {
                Driver d = drivers.get(req(p, "driver_id"));
                if (d == null || d.journeyId != null) {
                    throw new Fail("driver_not_found");
                }
                j.requestedDriverId = d.id;
                radio = radio(d.radioId);
            }
            if (j.corporate && enterprise(me) == null) {
                throw new Fail("enterprise_not_found");
            }
            j.radioId = radio.getString("id");
            j.id = newId();
            journeys.put(j.id, j);
            writeJourney(j);
            return ok(journeyJson(j, p.get("offset")));
        }
        Journey j = journeys.get(req(p, "id"));
        if (j == null || !j.passengerId.equals(me.id)) {
            throw new Fail("journey_not_found");
        }
        if (call.equals("journeys/cancelation_request")) {
            if (j.status.equals("pending") || j.status.equals("reserved")) {
                endCanceled(j);
            } else if (j.status.equals("assigned") || j.status.equals("accepted") || j.status.equals("onway")) {
                j.status = "cancelation_request";
                writeJourney(j);
            } else {
                throw new Fail("journey_not_cancelable");
            }
        } else if (call.equals("journeys/process_digital")) {
            if (!j.status.equals("pending")) {
                throw new Fail("journey_not_pending");
            }
            j.withFeatures = !"0".equals(req(p, "with_features"));
            if (!j.withFeatures) {
                JSONArray kept = new JSONArray();
                for (int i = 0; i < j.features.length(); i++) {
                    if (j.features.getJSONObject(i).optBoolean("required")) {
                        kept.put(j.features.getJSONObject(i));
                    }
                }
                j.features = kept;
            }
            j.created = System.currentTimeMillis();
            writeJourney(j);
        } else {
            throw new Fail("unknown_call");
        }
        return ok(null);
    }

    // ------------------------------------------------------------------ answers built from state

    JSONArray lastJourneys(Passenger me, Map<String, String> p) {
        List<Journey> mine = mine(me);
        Collections.sort(mine, new Comparator<Journey>() {
            public int compare(Journey a, Journey b) {
                return Long.compare(b.depart, a.depart);
            }
        });
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis();
        Set<String> seen = new LinkedHashSet<String>();
        for (Journey j : mine) {
            if (!j.status.equals("canceled") && j.depart <= now && list.length() < 10 && seen.add(j.address + "|" + j.postalCode)) {
                list.put(o("id", j.id, "address", j.address + "\n" + locality(j), "origin", j.address,
                        "locality", locality(j), "latitude", j.lat, "longitude", j.lon,
                        "date_depart", format(p.get("offset")).format(j.depart)));
            }
        }
        return list;
    }

    /** The journey under way first (pending, assigned, onway, picked), then the reservations by date. */
    JSONArray pendingJourneys(Passenger me, Map<String, String> p) {
        List<Journey> current = new ArrayList<Journey>();
        List<Journey> reserved = new ArrayList<Journey>();
        for (Journey j : mine(me)) {
            if (java.util.Arrays.asList("pending", "assigned", "onway", "picked").contains(j.status)) {
                current.add(j);
            } else if (j.status.equals("reserved") || j.status.equals("accepted")) {
                reserved.add(j);
            }
        }
        Collections.sort(reserved, new Comparator<Journey>() {
            public int compare(Journey a, Journey b) {
                return Long.compare(a.depart, b.depart);
            }
        });
        current.addAll(reserved);
        JSONArray list = new JSONArray();
        for (Journey j : current) {
            list.put(journeyJson(j, p.get("offset")));
        }
        return list;
    }

    JSONArray countByMonths(Passenger me, Map<String, String> p) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM");
        f.setTimeZone(format(p.get("offset")).getTimeZone());
        Map<String, Integer> months = new HashMap<String, Integer>();
        for (Journey j : mine(me)) {
            if (j.status.equals("completed")) {
                String m = f.format(j.depart);
                months.put(m, months.containsKey(m) ? months.get(m) + 1 : 1);
            }
        }
        List<String> keys = new ArrayList<String>(months.keySet());
        Collections.sort(keys, Collections.reverseOrder());
        JSONArray list = new JSONArray();
        for (String m : keys) {
            list.put(o("year", Integer.parseInt(m.substring(0, 4)), "month", Integer.parseInt(m.substring(5)),
                    "count", months.get(m)));
        }
        return list;
    }

    JSONArray journeysByMonth(Passenger me, Map<String, String> p) {
        SimpleDateFormat f = format(p.get("offset"));
        SimpleDateFormat ym = new SimpleDateFormat("yyyy-M");
        ym.setTimeZone(f.getTimeZone());
        String wanted = Integer.parseInt(req(p, "year")) + "-" + Integer.parseInt(req(p, "month"));
        List<Journey> list = new ArrayList<Journey>();
        for (Journey j : mine(me)) {
            if (j.status.equals("completed") && ym.format(j.depart).equals(wanted)) {
                list.add(j);
            }
        }
        Collections.sort(list, new Comparator<Journey>() {
            public int compare(Journey a, Journey b) {
                return Long.compare(a.depart, b.depart);
            }
        });
        JSONArray out = new JSONArray();
        for (Journey j : list) {
            Driver d = drivers.get(j.driverId);
            out.put(o("id", j.id, "origin", j.address, "distance", j.distance, "duration", j.duration,
                    "date_depart", f.format(j.depart), "driver", d == null ? "" : d.name, "price", j.price,
                    "currency", "EUR"));
        }
        return out;
    }

    JSONArray driversNear(Map<String, String> p) throws JSONException {
        final double lat = Double.parseDouble(req(p, "latitude"));
        final double lon = Double.parseDouble(req(p, "longitude"));
        Set<String> radioIds = new LinkedHashSet<String>();
        for (JSONObject r : radiosServing(req(p, "country_code"), req(p, "postal_code"))) {
            if (r.getString("type").equals("digital")) {
                radioIds.add(r.getString("id"));
            }
        }
        List<Driver> near = new ArrayList<Driver>();
        for (Driver d : drivers.values()) {
            if (d.journeyId == null && radioIds.contains(d.radioId) && metres(lat, lon, d.lat, d.lon) <= DRIVERS_RADIUS) {
                near.add(d);
            }
        }
        Collections.sort(near, new Comparator<Driver>() {
            public int compare(Driver a, Driver b) {
                return Double.compare(metres(lat, lon, a.lat, a.lon), metres(lat, lon, b.lat, b.lon));
            }
        });
        JSONArray list = new JSONArray();
        for (Driver d : near) {
            JSONObject o = driverJson(d);
            o.put("distance", Math.round(metres(lat, lon, d.lat, d.lon)));
            o.put("features", new JSONArray(d.features.toString()));
            o.put("latitude", d.lat);
            o.put("longitude", d.lon);
            list.put(o);
        }
        return list;
    }

    JSONObject journeyJson(Journey j, String offset) {
        SimpleDateFormat f = format(offset);
        JSONObject o = o("id", j.id, "status", j.status, "date_depart", f.format(j.depart),
                "date_local", f.format(System.currentTimeMillis()), "date_picked", j.picked == 0 ? "" : f.format(j.picked),
                "num_passengers", j.numPassengers, "indications", j.indications, "corporate", j.corporate,
                "features", j.features,
                "origin", o("address", j.address, "locality", locality(j), "postal_code", j.postalCode,
                        "country_code", j.country, "lat_origin", j.lat, "lon_origin", j.lon),
                "radio", radioJson(radio(j.radioId)));
        Driver d = drivers.get(j.driverId.equals("") ? j.requestedDriverId : j.driverId);
        if (d != null) {
            put(o, "driver", driverJson(d));
        }
        return o;
    }

    JSONObject driverJson(Driver d) {
        return o("driver_id", d.id, "name", d.name, "car", d.car, "licence", d.licenceId, "licence_id", d.licenceId,
                "num_plate", d.plate, "phone", d.phone, "photo", d.photo.equals("") ? "" : base + d.photo,
                "rank", (int) Math.round(d.votes == 0 ? 0 : d.voteSum / d.votes), "radio_id", d.radioId);
    }

    JSONObject radioJson(JSONObject r) {
        return o("id", r.optString("id"), "name", r.optString("name"), "type", r.optString("type"),
                "fb_ref", r.optString("fb_ref"), "phone", r.optString("phone"), "max_passengers", r.optInt("max_passengers"),
                "features", r.optJSONArray("features"));
    }

    // ------------------------------------------------------------------ distance matrix and venues

    JSONObject distanceMatrix(Map<String, String> p) throws JSONException {
        // Missing origins or destinations give one NOT_FOUND element under a top-level status of
        // OK here, whereas Google's distance matrix answers INVALID_REQUEST.
        String[] from = opt(p, "origins").split("\\|");
        String[] to = opt(p, "destinations").split("\\|");
        JSONArray rows = new JSONArray();
        for (String a : from) {
            JSONArray elements = new JSONArray();
            for (String b : to) {
                // Only "lat,lng" text is located here and anything else is NOT_FOUND, unlike
                // Google's service, which also geocodes place names and addresses.
                double[] x = latLng(a), y = latLng(b);
                if (x == null || y == null) {
                    elements.put(o("status", "NOT_FOUND"));
                    continue;
                }
                // The distance is the straight great-circle line and the duration assumes a fixed
                // 30 km/h, whereas Google measures along roads and estimates travel time per
                // route.
                long m = Math.round(metres(x[0], x[1], y[0], y[1]));
                long s = Math.round(m / CITY_SPEED);
                // Texts are always kilometres and whole minutes, for example "3.2 km" and "90
                // min", and any units or mode parameter is ignored. Google's texts follow the
                // units asked for and read like "1 hour 30 mins".
                elements.put(o("status", "OK",
                        "distance", o("value", m, "text", String.format(java.util.Locale.US, "%.1f km", m / 1000.0)),
                        "duration", o("value", s, "text", Math.max(1, Math.round(s / 60.0)) + " min")));
            }
            rows.put(o("elements", elements));
        }
        return o("status", "OK", "origin_addresses", new JSONArray(java.util.Arrays.asList(from)),
                "destination_addresses", new JSONArray(java.util.Arrays.asList(to)), "rows", rows);
    }

    /**
     * No client credentials, token or version parameter is checked here, unlike Foursquare's API,
     * which refuses a call without credentials.
     */
    JSONObject venueSearch(Map<String, String> p) throws JSONException {
        final double[] ll = latLng(opt(p, "ll"));
        if (ll == null) {
            return o("meta", o("code", 400, "errorType", "param_error", "errorDetail", "Must provide parameter ll"),
                    "response", new JSONObject());
        }
        double radius = Double.parseDouble(opt(p, "radius").equals("") ? "5000" : p.get("radius"));
        int limit = Integer.parseInt(opt(p, "limit").equals("") ? "10" : p.get("limit"));
        List<JSONObject> near = new ArrayList<JSONObject>();
        for (int i = 0; i < venues.length(); i++) {
            JSONObject v = venues.getJSONObject(i);
            if (metres(ll[0], ll[1], v.getDouble("lat"), v.getDouble("lng")) <= radius) {
                near.add(v);
            }
        }
        Collections.sort(near, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(metres(ll[0], ll[1], a.optDouble("lat"), a.optDouble("lng")),
                        metres(ll[0], ll[1], b.optDouble("lat"), b.optDouble("lng")));
            }
        });
        JSONArray list = new JSONArray();
        for (JSONObject v : near.subList(0, Math.min(limit, near.size()))) {
            list.put(o("id", v.getString("id"), "name", v.getString("name"),
                    "location", o("address", v.getString("address"), "city", v.getString("city"),
                            "postalCode", v.getString("postal_code"), "cc", "ES", "country", "España",
                            "lat", v.getDouble("lat"), "lng", v.getDouble("lng"),
                            "distance", Math.round(metres(ll[0], ll[1], v.getDouble("lat"), v.getDouble("lng")))),
                    "categories", new JSONArray().put(o("id", v.getString("icon"), "name", v.getString("category"),
                            "primary", true, "icon", o("prefix", base + v.getString("icon"), "suffix", ".png")))));
        }
        return o("meta", o("code", 200), "response", o("venues", list));
    }

    /** A small PNG for any /img/<name>.png: a disc on a square, its colours taken from the name. */
    static byte[] png(String path) throws java.io.IOException {
        int h = path.hashCode();
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(h & 0xffffff));
        g.fillRect(0, 0, 64, 64);
        g.setColor(new Color(~h & 0xffffff));
        g.fillOval(12, 12, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    private void takeDriver(Journey j, String driverId) {
        Driver d = drivers.get(driverId);
        if (d == null) {
            throw new IllegalArgumentException("no driver " + driverId);
        }
        if (!d.radioId.equals(j.radioId)) {
            throw new IllegalArgumentException("driver " + driverId + " is not of radio " + j.radioId);
        }
        if (d.journeyId != null && !d.journeyId.equals(j.id)) {
            throw new IllegalStateException("driver " + driverId + " is on journey " + d.journeyId);
        }
        d.journeyId = j.id;
        j.driverId = d.id;
    }

    private void endCanceled(Journey j) {
        j.status = "canceled";
        j.ended = System.currentTimeMillis();
        Driver d = drivers.get(j.driverId);
        if (d != null && j.id.equals(d.journeyId)) {
            d.journeyId = null;
        }
        writeJourney(j);
    }

    private String firebaseUrl(Journey j) {
        return "https://" + radio(j.radioId).optString("fb_ref") + ".firebaseio.com/journeys/" + j.id;
    }

    /** The journey as the backend keeps it in Firebase (the app reads "status" and "relaunch"). */
    private void writeJourney(Journey j) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("id", j.id);
        m.put("status", j.status);
        m.put("passenger_id", j.passengerId);
        m.put("radio_id", j.radioId);
        m.put("lat_origin", j.lat);
        m.put("lon_origin", j.lon);
        m.put("date_depart", format(null).format(j.depart));
        if (!j.driverId.equals("")) {
            m.put("driver_id", j.driverId);
            m.put("licence_id", drivers.get(j.driverId).licenceId);
        }
        new Firebase(firebaseUrl(j)).setValue(m);
    }

    private void writeDriverPosition(Driver d) {
        new Firebase("https://" + radio(d.radioId).optString("fb_ref") + ".firebaseio.com/drivers/l" + d.licenceId
                + "/coordinates").setValue(d.lat + "#" + d.lon);
    }

    private Journey journey(String id) {
        Journey j = journeys.get(id);
        if (j == null) {
            throw new IllegalArgumentException("no journey " + id);
        }
        return j;
    }

    private static void expect(Journey j, String... statuses) {
        for (String s : statuses) {
            if (j.status.equals(s)) {
                return;
            }
        }
        throw new IllegalStateException("journey " + j.id + " is " + j.status);
    }

    private List<Journey> mine(Passenger me) {
        List<Journey> list = new ArrayList<Journey>();
        for (Journey j : journeys.values()) {
            if (j.passengerId.equals(me.id)) {
                list.add(j);
            }
        }
        return list;
    }

    private List<JSONObject> radiosServing(String country, String postalCode) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < radios.length(); i++) {
            JSONObject r = radios.optJSONObject(i);
            JSONArray codes = r.optJSONArray("postal_codes");
            for (int k = 0; k < codes.length(); k++) {
                if (r.optString("country").equalsIgnoreCase(country) && codes.optString(k).equals(postalCode.trim())) {
                    list.add(r);
                    break;
                }
            }
        }
        return list;
    }

    private JSONObject radio(String id) {
        for (int i = 0; i < radios.length(); i++) {
            if (radios.optJSONObject(i).optString("id").equals(id)) {
                return radios.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject enterprise(Passenger me) {
        for (int i = 0; i < enterprises.length(); i++) {
            if (enterprises.optJSONObject(i).optString("id").equals(me.enterpriseId)) {
                return enterprises.optJSONObject(i);
            }
        }
        return null;
    }

    private String locality(Journey j) {
        return j.postalCode + " " + radio(j.radioId).optString("city");
    }

    private Passenger byEmailOrNull(String email) {
        for (Passenger u : passengers.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private Passenger byEmail(String email) {
        Passenger u = byEmailOrNull(email);
        if (u == null) {
            throw new IllegalArgumentException("no passenger " + email);
        }
        return u;
    }

    private String newId() {
        return String.valueOf(++nextId);
    }

    static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String h : headers) {
                for (String c : h.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name) && !kv[1].equals("")) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    static String req(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().equals("")) {
            throw new Fail("missing_params");
        }
        return v;
    }

    static String opt(Map<String, String> p, String name) {
        return p.containsKey(name) ? p.get(name) : "";
    }

    /** Dates as the app reads them, in the passenger's zone ("offset" in hours) or the JVM's. */
    static SimpleDateFormat format(String offset) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (offset != null && offset.matches("-?\\d+")) {
            int h = Integer.parseInt(offset);
            f.setTimeZone(TimeZone.getTimeZone("GMT" + (h < 0 ? "-" : "+") + Math.abs(h)));
        }
        return f;
    }

    static double fare(double metres) {
        return Math.round((FARE_START + FARE_KM * metres / 1000) * 100) / 100.0;
    }

    static double[] latLng(String s) {
        String[] parts = s.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static JSONObject ok(Object data) {
        return data == null ? o("status", "success") : o("status", "success", "data", data);
    }

    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
