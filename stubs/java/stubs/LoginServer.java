/*
 * Stand-in for the tracking vendor's login server, which can't be had here. A small HTTPS server
 * on this machine (the port of the app's login_url setting) that checks the POSTed login and
 * password against its own data file, stubs/login-server.json, and answers as the app expects:
 * "1" for an unknown login, "2" for a wrong password, else the JSON array that
 * LoginActivity.saveLoginResponse parses, with a fresh token for each login. Its certificate is
 * the app's asset vcpserver_net_ua.crt; its key is stubs/login-server.p12.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginServer {
    public static final int PORT = 48443;
    private static final char[] KEY_PASSWORD = "lorvevex".toCharArray();
    private static HttpsServer server;

    /** Starts the server once; a server that another run already started on the port is kept. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/login-server.p12")) {
            keys.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", LoginServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        if (!exchange.getRequestURI().getPath().equals("/login")) {
            status = 404;
            answer = "not found";
        } else if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            answer = "POST only";
        } else {
            try {
                answer = login(readForm(exchange.getRequestBody()));
            } catch (JSONException e) {
                status = 500;
                answer = "bad data file: " + e.getMessage();
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The answer to one login form, from the data file as it is now. */
    private static String login(Map<String, String> form) throws IOException, JSONException {
        JSONObject accounts = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/login-server.json")),
                StandardCharsets.UTF_8)).getJSONObject("accounts");
        String login = form.get("login");
        if (login == null || !accounts.has(login)) {
            return "1";
        }
        JSONObject account = accounts.getJSONObject(login);
        if (!account.getString("password").equals(form.get("password"))) {
            return "2";
        }
        JSONArray admin = new JSONArray();
        JSONObject viewed = account;
        if (account.has("admin_users")) {
            JSONArray users = account.getJSONArray("admin_users");
            int selected = 0;
            if (form.containsKey("selected_user")) {
                selected = Integer.parseInt(form.get("selected_user"));
            }
            if (selected >= 0 && selected < users.length()) {
                viewed = accounts.getJSONObject(users.getString(selected));
            }
            admin.put(users).put(account.getJSONObject("admin_params")).put(String.valueOf(selected));
        }
        return new JSONArray()
                .put(UUID.randomUUID().toString().replace("-", ""))
                .put(account.getString("password"))
                .put(groups(viewed.getJSONArray("groups")))
                .put(admin)
                .toString();
    }

    /** [names, colours, [per group: [] or [imeis, names, lats, lngs, times, phones]]] */
    private static JSONArray groups(JSONArray groups) throws JSONException {
        String[] fields = {"imei", "name", "lat", "lng", "time", "phone"};
        JSONArray names = new JSONArray();
        JSONArray colours = new JSONArray();
        JSONArray trackers = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            names.put(group.getString("name"));
            colours.put(group.getString("color"));
            JSONArray list = group.getJSONArray("trackers");
            JSONArray columns = new JSONArray();
            for (int f = 0; list.length() > 0 && f < fields.length; f++) {
                JSONArray column = new JSONArray();
                for (int t = 0; t < list.length(); t++) {
                    column.put(list.getJSONObject(t).getString(fields[f]));
                }
                columns.put(column);
            }
            trackers.put(columns);
        }
        return new JSONArray().put(names).put(colours).put(trackers);
    }
}
