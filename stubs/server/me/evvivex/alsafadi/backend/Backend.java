/*
 * Stand-in replacement of the shop's backend, for the tests and the start command: the index.php layouts (any
 * shop host or path) and the card-payment return pages, on https 127.0.0.1:443 and http 127.0.0.1:80. Data lives
 * in memory, seeded from stubs/backend-seed.json; every answer is computed from it. The card gateway is not
 * rebuilt: a payment page answers "error" (unpaid) unless a test called succeedNextPayment().
 *
 * Test hooks (static, for tests only):
 *   start()               idempotent: loads the seed, starts both servers
 *   reset()               reloads the seed; drops orders, temp orders, cards, reset codes, used vouchers, failures,
 *                         payment flag
 *   succeedNextPayment()  the next payment page (final.php or saved_payment.php) succeeds; that page consumes it
 *   lastResetCode()       the code forgotpass issued last, or null
 *   orders()              placed orders, oldest first: fields sent plus id, items ("2 x Falafel Wrap, ...") and placed
 *   tempOrders()          oid -> fields sent (plus items) of the pending temp orders
 *   fail(layout, status)  until reset(), that index.php layout answers with that HTTP status and no body, or with
 *                         status 0 drops the connection unanswered (a network failure)
 *   appOpen, deliveryOpen, defaultDiscount, latestVersion: public fields, set from the seed by reset()
 */
package me.evvivex.alsafadi.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {
    public static volatile boolean appOpen, deliveryOpen;
    public static volatile int defaultDiscount, latestVersion;

    static class Seed {
        List<City> cities; List<User> users; List<Branch> branches; List<Category> menu; List<Voucher> vouchers;
        List<Map<String, String>> notifications; Map<String, String> vat;
        int defaultDiscount, deliveryCharge, latestVersion; boolean appOpen, deliveryOpen;
        String updateLink, closedMessage, signaturePhrase;
    }
    static class City { String name, nameAr; List<Region> regions; }
    static class Region { int r_id; String r_name, r_name_ar; }
    static class User { int id; String name, email, mobile, password; List<Address> addresses = new ArrayList<>(); }
    static class Address { int id, rid; String name = "", full = "", building = "", apt = "", makani = ""; }
    static class Branch { int id; String name, nameAr, city; boolean closed; }
    static class Category { int catId; String name, offer, offercoupon; List<Product> products; }
    static class Product { int id; String name, price, cid; }
    static class Voucher { String code, kind, en, ar; int value; }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> ROUTING = Set.of("option", "view", "format", "layout");
    private static final List<Map<String, String>> orders = new ArrayList<>();
    private static final Map<String, Map<String, String>> temps = new LinkedHashMap<>();
    private static final Map<String, Integer> codes = new HashMap<>();   // reset code -> user id
    private static final Map<Integer, String[]> cards = new HashMap<>(); // user id -> {masked card, token}
    private static final Set<String> used = new HashSet<>();            // voucher code + "/" + user id
    private static final Map<String, Integer> failures = new HashMap<>(); // layout -> status, 0: connection dropped
    private static Seed db;
    private static String lastCode;
    private static boolean payOk;
    private static int nextOrderId;
    private static HttpServer http;

    public static void main(String[] a) {
        start();
        System.out.println("shop backend stand-in on 127.0.0.1:443 (https) and 127.0.0.1:80 (http)");
    }

    public static synchronized void start() {
        if (http != null) return;
        try {
            reset();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of("target/tls/server.p12"))) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            ctx.createSSLEngine();
            var pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            });
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            HttpServer p = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            for (HttpServer server : List.of(s, p)) {
                server.createContext("/", Backend::handle);
                server.setExecutor(pool);
                server.start();
            }
            http = p;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    public static synchronized void reset() {
        try (Reader r = Files.newBufferedReader(Path.of("stubs/backend-seed.json"), UTF_8)) {
            db = GSON.fromJson(r, Seed.class);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read stubs/backend-seed.json", e);
        }
        appOpen = db.appOpen;
        deliveryOpen = db.deliveryOpen;
        defaultDiscount = db.defaultDiscount;
        latestVersion = db.latestVersion;
        List.of(orders, temps.keySet(), codes.keySet(), cards.keySet(), used, failures.keySet()).forEach(Collection::clear);
        lastCode = null;
        payOk = false;
        nextOrderId = 1001;
    }

    public static synchronized void succeedNextPayment() {
        payOk = true;
    }

    public static synchronized void fail(String layout, int status) {
        failures.put(layout, status);
    }

    public static synchronized String lastResetCode() {
        return lastCode;
    }

    public static synchronized List<Map<String, String>> orders() {
        return orders.stream().<Map<String, String>>map(LinkedHashMap::new).toList();
    }

    public static synchronized Map<String, Map<String, String>> tempOrders() {
        return new LinkedHashMap<>(temps);
    }

    private static void handle(HttpExchange ex) {
        try {
            Map<String, String> p = new LinkedHashMap<>();
            params(ex.getRequestURI().getRawQuery(), p);
            params(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            String path = ex.getRequestURI().getPath(), type = "text/html", body;
            int status = 200;
            synchronized (Backend.class) {
                switch (path.substring(path.lastIndexOf('/') + 1)) {
                    case "index.php" -> {
                        Integer failure = failures.get(arg(p, "layout"));
                        if (failure != null) {
                            if (failure == 0) return; // closed unanswered by finally
                            status = failure;
                            type = "text/plain";
                            body = "";
                            break;
                        }
                        Object answer = layout(arg(p, "layout"), p);
                        type = answer instanceof String ? "text/plain" : "application/json";
                        body = answer instanceof String s ? s : GSON.toJson(answer);
                    }
                    case "redirectresponse.php" -> { // the gateway's return: on to final.php with what it needs
                        ex.getResponseHeaders().set("Location", "/store/middle_pay/final.php?oid="
                                + enc(arg(p, "merchant_reference")) + "&card_number=" + enc(mask(arg(p, "card_number")))
                                + (p.containsKey("token_name") ? "&token_name=" + enc(arg(p, "token_name")) : ""));
                        status = 302;
                        body = "";
                    }
                    case "final.php" -> body = page(pay() ? mask(arg(p, "card_number")) + ","
                            + (arg(p, "token_name").isEmpty() ? token() : arg(p, "token_name")) + ",success" : "error");
                    case "saved_payment.php" -> {
                        boolean paid = pay();
                        User u = find(db.users, x -> x.email.equalsIgnoreCase(arg(p, "customer_email")));
                        String[] card = u == null ? null : cards.get(u.id);
                        body = page(paid && card != null && !arg(p, "token_name").isEmpty()
                                ? card[0] + "," + arg(p, "token_name") + ",success" : "error");
                    }
                    default -> {
                        status = 404;
                        type = "text/plain";
                        body = "not found";
                    }
                }
            }
            byte[] b = body.getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception alreadySent) {
                // the answer was under way
            }
        } finally {
            ex.close();
        }
    }

    private static Object layout(String name, Map<String, String> p) {
        String uid = arg(p, "uid"), email = arg(p, "email");
        User u = find(db.users, x -> String.valueOf(x.id).equals(uid));
        List<String> required = List.of("name", "full", "building");
        return switch (name) {
            case "getcities" -> Map.of("city", db.cities.stream().map(c -> map("name", c.name, "nameAr", c.nameAr)).toList());
            case "getregions" -> {
                City city = find(db.cities, c -> c.name.equalsIgnoreCase(arg(p, "city")));
                yield Map.of("regions", city == null ? List.of() : city.regions);
            }
            case "addaddress" -> {
                Region region = find(db.cities.stream().flatMap(c -> c.regions.stream()).toList(),
                        r -> String.valueOf(r.r_id).equals(arg(p, "region")));
                if (u == null || region == null || required.stream().anyMatch(k -> arg(p, k).isEmpty())) yield "error";
                Address a = new Address();
                a.id = db.users.stream().flatMap(x -> x.addresses.stream()).mapToInt(x -> x.id).max().orElse(0) + 1;
                a.rid = region.r_id;
                u.addresses.add(edit(a, p));
                yield "success";
            }
            case "editaddress" -> {
                Address a = u == null ? null : find(u.addresses, x -> String.valueOf(x.id).equals(arg(p, "id")));
                if (a == null || required.stream().anyMatch(k -> p.containsKey(k) && arg(p, k).isEmpty())) yield "error";
                edit(a, p);
                yield "success";
            }
            case "getlocations" -> Map.of("addresses", u == null ? List.of() : u.addresses);
            case "getuser" -> u == null ? Map.of() : map("id", u.id, "name", u.name, "email", u.email, "mobile", u.mobile);
            case "login" -> {
                User in = find(db.users, x -> x.email.equalsIgnoreCase(email) && x.password.equals(p.get("password")));
                yield in == null ? "error" : String.valueOf(in.id);
            }
            case "forgotpass" -> {
                User f = find(db.users, x -> x.email.equalsIgnoreCase(email));
                if (f == null) yield "error";
                codes.values().removeIf(id -> id == f.id);
                do lastCode = String.format("%06d", RANDOM.nextInt(1_000_000)); while (codes.containsKey(lastCode));
                codes.put(lastCode, f.id);
                System.out.println("reset code for " + f.email + ": " + lastCode); // stands in for the e-mail
                yield "success";
            }
            case "newpass" -> {
                Integer owner = codes.get(arg(p, "code"));
                if (owner == null || arg(p, "password").isEmpty()) yield "error";
                codes.remove(arg(p, "code"));
                find(db.users, x -> x.id == owner).password = p.get("password");
                yield "success";
            }
            case "getnotifications" -> Map.of("category", db.notifications);
            case "checkvoucher" -> {
                Voucher v = voucher(arg(p, "code"));
                String message = v == null ? "" : (arg(p, "lang").equals("ar") ? v.ar : v.en).replace(",", " ");
                yield v == null ? "0" : used.contains(v.code + "/" + uid) ? "used"
                        : v.kind.equals("2for1") || v.kind.equals("delivery") ? v.kind + "," + message
                        : v.value + "," + message + "," + v.kind;
            }
            case "getdefaultdiscount" -> String.valueOf(defaultDiscount);
            case "mgetvat" -> db.vat.get("en") + "," + db.vat.get("ar");
            case "getbranches" -> Map.of("branches", db.branches.stream()
                    .map(b -> map("id", b.id, "name", b.name, "nameAr", b.nameAr, "city", b.city)).toList());
            case "getmenu" -> db.menu;
            case "getdelivery" -> String.valueOf(db.deliveryCharge);
            case "getversion" -> latestVersion + "," + db.updateLink;
            case "addorder", "addordertemp" -> order(u, p, name.equals("addordertemp"));
            case "getorders" -> {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, String> o : orders)
                    if (u != null && arg(o, "uid").equals(uid)) list.add(0, map("id", o.get("id"), "date", o.get("placed"),
                            "method", arg(o, "method"), "total", arg(o, "total"), "products", o.get("items")));
                yield list;
            }
            case "getsignature" -> { // SHA-256 of the secret phrase and the sorted key=value pairs sent
                StringBuilder s = new StringBuilder(db.signaturePhrase);
                new TreeMap<>(p).forEach((k, x) -> s.append(ROUTING.contains(k) ? "" : k + "=" + x));
                try {
                    yield HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.toString().getBytes(UTF_8)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            case "getcard" -> {
                String[] card = u == null ? null : cards.get(u.id);
                yield !uid.matches("\\d+") ? "error" : card == null ? "" : card[0] + "," + card[1];
            }
            case "savecard" -> {
                if (u == null || arg(p, "num").isEmpty() || arg(p, "recid").length() < 6) yield "error";
                cards.put(u.id, new String[] {arg(p, "recid"), arg(p, "num")});
                yield "success";
            }
            case "deletecard" -> {
                if (u != null) cards.remove(u.id);
                yield u == null ? "error" : "success";
            }
            case "test" -> Map.of("sdk_token", token());
            case "mcancelorder" -> temps.remove(arg(p, "tempid")) == null ? "error" : "success";
            default -> "error";
        };
    }

    /** addorder / addordertemp: the checks in the app's order, then the (temp) order is kept. */
    private static String order(User u, Map<String, String> p, boolean temp) {
        String items = items(arg(p, "products")), method = arg(p, "method");
        if (u == null || items == null || temp && arg(p, "oid").isEmpty()) return "error";
        if (!appOpen) return "closedapp" + db.closedMessage;
        if (method.equals("delivery") && !deliveryOpen) return "closeddelivery";
        if (method.equals("takeaway") && find(db.branches, b -> !b.closed && arg(p, "branch").equals("" + b.id)) == null)
            return "closedbranch";
        Map<String, String> o = new LinkedHashMap<>(p);
        o.keySet().removeAll(ROUTING);
        o.put("items", items);
        if (temp) {
            temps.put(arg(p, "oid"), o);
            return "success";
        }
        o.put("id", String.valueOf(nextOrderId++));
        o.put("placed", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        orders.add(o);
        Voucher v = voucher(arg(p, "voucher"));
        if (v != null) used.add(v.code + "/" + u.id);
        temps.remove(arg(p, "oid"));
        return "success";
    }

    /** "id,qty,,price,unixtime|..." as "2 x Falafel Wrap, 1 x Lemon Mint"; null when empty or malformed. */
    private static String items(String products) {
        StringJoiner list = new StringJoiner(", ");
        for (String item : products.split("\\|", -1)) {
            String[] f = item.split(",", -1);
            if (f.length != 5 || !f[0].matches("\\d+") || !f[1].matches("[1-9]\\d*") || !f[3].matches("\\d+(\\.\\d+)?"))
                return null;
            Product x = find(db.menu.stream().flatMap(c -> c.products.stream()).toList(), y -> f[0].equals("" + y.id));
            list.add(f[1] + " x " + (x == null ? "item " + f[0] : x.name));
        }
        return list.toString();
    }

    private static Address edit(Address a, Map<String, String> p) {
        a.name = p.getOrDefault("name", a.name);
        a.full = p.getOrDefault("full", a.full);
        a.building = p.getOrDefault("building", a.building);
        a.apt = p.getOrDefault("apt", a.apt);
        a.makani = p.getOrDefault("makani", a.makani);
        return a;
    }

    private static Voucher voucher(String code) {
        return find(db.vouchers, v -> v.code.equalsIgnoreCase(code));
    }

    private static boolean pay() {
        boolean ok = payOk;
        payOk = false;
        return ok;
    }

    /** "411111******1111" for a full card number, "************" + its last 4 for a short one. */
    private static String mask(String number) {
        String d = number.replaceAll("\\s", "");
        return d.length() >= 10 ? d.substring(0, 6) + "*".repeat(d.length() - 10) + d.substring(d.length() - 4)
                : "************" + d.substring(Math.max(0, d.length() - 4));
    }

    private static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String page(String text) {
        return "<html><body>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</body></html>";
    }

    private static <T> T find(List<T> list, Predicate<T> test) {
        return list.stream().filter(test).findFirst().orElse(null);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A parameter, trimmed; "" when absent. */
    private static String arg(Map<String, String> p, String key) {
        return p.getOrDefault(key, "").trim();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8);
    }

    private static void params(String s, Map<String, String> p) {
        for (String kv : s == null ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }
}
