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
        public String msisdn, countryCode, name = "", status = "", pic = "", dept = "", language = "en", gender = "F", token;
        public boolean agent, online;
        public String lastSeen = "";
        public double rate;
        public int balance;
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** The SMS codes that Login would have texted, by msisdn. */
    public final Map<String, String> smsOutbox = new ConcurrentHashMap<>();
    /** The pushes that would have gone out, by the receiving user's id. */
    public final Map<String, List<Map<String, String>>> pushOutbox = new ConcurrentHashMap<>();
    public final Signalling signalling = new Signalling(HOST);
    public final Chat chat = new Chat(this);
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
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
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

    private void api(HttpExchange ex) throws IOException {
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
