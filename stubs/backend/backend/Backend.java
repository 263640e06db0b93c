// Stand-in for the app's own server, which is not in the project: one in-memory program that
// listens on this machine on the ports the app's code names (REST on 9006, uploads on 8009, pages
// and files on 80, socket.io chat on 9005, live-video signalling on 8443). Every answer is computed
// from what the apps sent. SMS codes and pushes are not delivered: they wait in outboxes that the
// host (a test, or the run) reads. The test host and the run command start it in-process.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    public static final String HOST = "127.0.0.1";
    private static Backend running;

    /** One user of the service, registered by Login; agents are users with a department. */
    public static class User {
        public String msisdn, countryCode = "+31", name = "", status = "", pic = "", dept = "", language = "en", gender = "F", token;
        public volatile boolean agent, online;
        public String lastSeen = Chat.gmt(new java.util.Date());
        public double rate;
        public final List<Double> ratings = new ArrayList<>();
        public int balance;
        /** Credits bought (date, plan, credits, cost) and spent (date, charge), newest last. */
        public final List<JSONObject> bought = new ArrayList<>(), spent = new ArrayList<>();
    }

    /** What was sent, for the agents' statistics: who, to whom, which message type or call, when. */
    public static class Sent {
        public final String from, to, kind;
        public volatile long time = System.currentTimeMillis();

        Sent(String from, String to, String kind) {
            this.from = from;
            this.to = to;
            this.kind = kind;
        }
    }

    public static final String[][] PLANS = {{"p10", "10", "5", "Small", "10 credits"}, {"p50", "50", "20", "Medium", "50 credits"}, {"p100", "100", "35", "Large", "100 credits"}};
    /** Price per minute of an audio ("1") and a video ("2") call. */
    static int callPrice(String callType) {
        return "2".equals(callType) ? 2 : 1;
    }

    /** An agent's price of a message type: text is free, 1 image, 2 video, 5 audio, 100-199 bonus, 200-299 sticker. */
    static int price(String type) {
        int t = Integer.parseInt(type);
        if (t == 1) return 2;
        if (t == 2) return 3;
        if (t == 5) return 1;
        if (t >= 100 && t < 200) return t - 99;
        if (t >= 200 && t < 300) return 1;
        return 0;
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** The SMS codes that Login would have texted, by msisdn. */
    public final Map<String, String> smsOutbox = new ConcurrentHashMap<>();
    /** The pushes that would have gone out, by the receiving user's id. */
    public final Map<String, List<Map<String, String>>> pushOutbox = new ConcurrentHashMap<>();
    public final Signalling signalling = new Signalling(HOST);
    public final Chat chat = new Chat(this);
    public final List<Sent> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Set by a test: the upload server is out of service and answers 503. */
    public volatile boolean uploadsDown;
    /** The messages already charged, so that each is paid once. */
    final java.util.Set<String> charged = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();

    public static synchronized Backend start() throws Exception {
        if (running == null) {
            Backend b = new Backend();
            b.signalling.start();
            b.signalling.started.await();
            b.chat.start();
            HttpServer api = HttpServer.create(new InetSocketAddress(HOST, 9006), 0);
            api.createContext("/api/", b::api);
            api.start();
            Files.start(b);
            running = b;
        }
        return running;
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    public User user(String msisdn) {
        return msisdn == null ? null : users.get(msisdn);
    }

    /** The host's own call: makes a registered user an agent of a department. */
    public void makeAgent(String msisdn, String dept) {
        User u = users.get(msisdn);
        u.agent = true;
        u.dept = dept;
        chat.agentChanged(u, 1);
    }

    /** Takes credits from a user (no further than 0) and records the spending. */
    public synchronized void charge(String payer, int credits) {
        User u = user(payer);
        if (u == null || credits <= 0) return;
        u.balance = Math.max(0, u.balance - credits);
        try {
            String txnId = String.format("%08x%016x", System.currentTimeMillis() / 1000, random.nextLong());
            u.spent.add(new JSONObject().put("txnId", txnId).put("date", now()).put("charge", String.valueOf(credits)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    /** The host's own call: an agent stops being one. */
    public void dropAgent(String msisdn) {
        User u = users.get(msisdn);
        u.agent = false;
        chat.agentChanged(u, 0);
    }

    public void push(String to, Map<String, String> data) {
        pushOutbox.computeIfAbsent(to, k -> new ArrayList<>()).add(data);
    }

    // region REST
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(body);
        }
        String form = body.toString(StandardCharsets.UTF_8);
        if (form.startsWith("{")) {
            p.put("json", form);
            form = "";
        }
        // a '+' that a query string carries as it is stays a '+' (the numbers' own sign)
        String raw = (query == null ? "" : query.replace("+", "%2B")) + "&" + form;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Set by a test: REST answers wait until it is counted down, as on a slow network. */
    public volatile java.util.concurrent.CountDownLatch slowNetwork;

    /** Waits until a test's slow-network latch, if one is set, is counted down. */
    static void slow(java.util.concurrent.CountDownLatch wait) {
        try {
            if (wait != null) wait.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void api(HttpExchange ex) throws IOException {
        slow(slowNetwork);
        String call = ex.getRequestURI().getPath().substring("/api/".length());
        try {
            JSONObject answer = answer(call, params(ex));
            send(ex, answer == null ? 404 : 200, "application/json", (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", ("{\"errNum\":\"1\",\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("errNum", "0").put("message", "ok");
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("errNum", "1").put("message", message);
    }

    JSONObject answer(String call, Map<String, String> p) throws JSONException {
        User me = user(p.get("msisdn"));
        switch (call) {
            case "Login": {
                String msisdn = p.get("msisdn");
                if (msisdn == null || !msisdn.matches("\\+\\d{6,15}")) return error("invalid number");
                User u = users.computeIfAbsent(msisdn, k -> new User());
                u.msisdn = msisdn;
                u.countryCode = p.get("CountryCode");
                smsOutbox.put(msisdn, String.format("%04d", random.nextInt(10000)));
                return new JSONObject().put("errNum", "0").put("fakeId", msisdn).put("Name", b64(u.name))
                        .put("Status", b64(u.status)).put("ProfilePic", u.pic);
            }
            case "VerifyMsisdn": {
                String code = smsOutbox.get(p.get("number"));
                return code != null && code.equals(p.get("code")) ? ok() : error("The code is not correct");
            }
            case "isAgent":
                return me != null && me.agent ? ok() : new JSONObject().put("errNum", "1").put("message", "not an agent");
            case "setPushToken":
                if (me == null) return error("unknown user");
                me.token = p.get("token");
                return ok();
            case "GetFavoritesAndroid": {
                Map<String, JSONArray> depts = new LinkedHashMap<>();
                for (User u : users.values()) {
                    if (u.agent) depts.computeIfAbsent(u.dept, k -> new JSONArray()).put(agentJson(u));
                }
                JSONArray data = new JSONArray();
                for (Map.Entry<String, JSONArray> d : depts.entrySet()) {
                    data.put(new JSONObject().put("deptName", d.getKey()).put("users", d.getValue()));
                }
                return ok().put("data", data);
            }
            case "GetBestUserList":
            case "GetUsersWaitingAnswer": {
                JSONArray data = new JSONArray();
                for (User u : users.values()) {
                    if (u.agent) continue;
                    boolean waiting = false;
                    int spentTotal = 0;
                    for (JSONObject x : u.spent) spentTotal += Integer.parseInt(x.getString("charge"));
                    for (Sent m : sent) {
                        if (m.from.equals(u.msisdn) && user(m.to) != null && user(m.to).agent) waiting = true;
                        if (m.to.equals(u.msisdn) && user(m.from) != null && user(m.from).agent) waiting = false;
                    }
                    if (call.equals("GetUsersWaitingAnswer") ? waiting : spentTotal > 0) {
                        data.put(new JSONObject().put("msisdn", u.msisdn).put("Name", b64(u.name)).put("ProfilePic", u.pic)
                                .put("OnlineStatus", u.online ? "1" : "0").put("_id", u.msisdn));
                    }
                }
                return ok().put("data", data);
            }
            case "getCreditPlans": {
                JSONArray plans = new JSONArray();
                for (String[] plan : PLANS) {
                    plans.put(new JSONObject().put("_id", plan[0]).put("credits", plan[1]).put("planCost", plan[2]).put("planName", plan[3]).put("planDetail", plan[4]));
                }
                return ok().put("plans", plans).put("mainBal", String.valueOf(me == null ? 0 : me.balance));
            }
            case "buyPlan":
                // Billing is not rebuilt: an order waits for a payment that never comes.
                return ok().put("message", "awaiting payment");
            case "getMyPlans":
                return me == null ? error("unknown user") : ok().put("data", new JSONArray(me.bought));
            case "getmyexpenses":
                return me == null ? error("unknown user") : ok().put("data", new JSONArray(me.spent));
            case "getMyCallDuration": {
                if (me == null) return error("unknown user");
                int price = callPrice(p.get("callType"));
                if (me.balance < price) return error("Your balance is too low for this call");
                return ok().put("costOfCall", price).put("totalMinutes", me.balance / price);
            }
            case "chargeForCall": {
                int minutes = (int) Math.ceil(Long.parseLong(p.get("duration")) / 60.0);
                charge(p.get("msisdn"), minutes * callPrice(p.get("callType")));
                String agent = user(p.get("from")) != null && user(p.get("from")).agent ? p.get("from") : p.get("peer");
                sent.add(new Sent(agent, p.get("msisdn"), "2".equals(p.get("callType")) ? "videoCall" : "audioCall"));
                return ok();
            }
            case "getAgentToUserCreditMap": {
                JSONArray data = new JSONArray();
                for (String type : new String[]{"0", "1", "2", "5"}) data.put(new JSONObject().put("id", type).put("Cost", String.valueOf(price(type))));
                for (int t = 100; t < 300; t++) data.put(new JSONObject().put("id", String.valueOf(t)).put("Cost", String.valueOf(price(String.valueOf(t)))));
                return ok().put("data", data);
            }
            case "getStickers": {
                JSONArray data = new JSONArray();
                for (int t = 201; t <= 214; t++) {
                    data.put(new JSONObject().put("id", t).put("name", "Sticker " + (t - 200)).put("url", "http://" + HOST + "/stickers/" + t + ".png"));
                }
                return ok().put("data", data);
            }
            case "GetAgentStatsPeriod":
            case "GetStickerStatsPeriod": {
                java.util.Calendar from = java.util.Calendar.getInstance(), to = java.util.Calendar.getInstance();
                from.clear();
                to.clear();
                from.set(Integer.parseInt(p.get("years")), Integer.parseInt(p.get("months")) - 1, Integer.parseInt(p.get("days")));
                to.set(Integer.parseInt(p.get("yeare")), Integer.parseInt(p.get("monthe")) - 1, Integer.parseInt(p.get("daye")));
                Map<String, Integer> counts = new HashMap<>();
                for (Sent m : sent) {
                    if (m.from.equals(p.get("msisdn")) && m.time >= from.getTimeInMillis() && m.time < to.getTimeInMillis()) counts.merge(m.kind, 1, Integer::sum);
                }
                JSONObject response = new JSONObject();
                if (call.equals("GetAgentStatsPeriod")) {
                    String[][] kinds = {{"textMessage", "0"}, {"imageMessage", "1"}, {"videoMessage", "2"}, {"audioMessage", "5"}, {"audioCall", "audioCall"}, {"videoCall", "videoCall"}, {"broadCast", "broadCast"}};
                    for (String[] k : kinds) response.put(k[0], counts.getOrDefault(k[1], 0));
                } else {
                    for (int i = 1; i <= 14; i++) response.put("sticker" + i, counts.getOrDefault(String.valueOf(200 + i), 0));
                }
                return ok().put("response", response);
            }
            case "UpdateStatus":
                if (me == null) return error("unknown user");
                me.status = new String(Base64.getDecoder().decode(p.get("Status")), StandardCharsets.UTF_8);
                return ok().put("Status", p.get("Status")).put("LastSeen", me.lastSeen);
            case "UpdateData":
                if (me == null) return error("unknown user");
                me.name = new String(Base64.getDecoder().decode(p.get("Name")), StandardCharsets.UTF_8);
                return ok();
            case "RegisterAgent":
                if (me == null) return error("unknown user");
                me.language = p.get("language");
                me.gender = p.get("gender");
                makeAgent(me.msisdn, "General");
                return ok();
            case "rateAgent": {
                User agent = user(p.get("msisdn"));
                if (agent == null) return error("unknown agent");
                agent.ratings.add(Double.parseDouble(p.get("rating")));
                agent.rate = agent.ratings.stream().mapToDouble(Double::doubleValue).average().orElse(0);
                return ok();
            }
            case "deleteImage": {
                // a JSON body: {"ImageName": …}
                String name = new JSONObject(p.get("json")).getString("ImageName");
                return uploads.remove(name) == null ? error("no such file") : ok();
            }
            default:
                return null;
        }
    }

    JSONObject agentJson(User u) throws JSONException {
        return new JSONObject().put("rate", String.valueOf(u.rate)).put("msisdn", u.msisdn).put("Name", b64(u.name))
                .put("ProfilePic", u.pic).put("Status", b64(u.status)).put("_id", u.msisdn).put("CountryCode", u.countryCode)
                .put("gender", u.gender).put("language", u.language).put("deptName", u.dept);
    }
    // endregion
}
