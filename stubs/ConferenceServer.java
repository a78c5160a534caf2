// Stand-in for the conference server, for tests and local runs; not the real server.
// HTTPS on 127.0.0.1:443 for conference.example and conference-images.example (stubs/hosts points
// both names here), with the keystore that the build makes at stubs/conference.p12.
// Run from the project's root: java -cp target/stubs/json.jar stubs/ConferenceServer.java <data.json>
// The data file is read on each request. Each of its keys is a table, FLUSHDB holding the flush
// requests; each row's _CHANGED ("yyyy-MM-dd HH:mm:ss") says when it changed and is not sent.
// /app/<path> serves stubs/<path>: the images and the files that FILES_TBD rows name.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConferenceServer {

    static final Path FILES = Paths.get("stubs").toAbsolutePath().normalize();
    static Path data;

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[0]);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/conference.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/app/db/fetch_flushdb.php", exchange -> tables(exchange, true));
        server.createContext("/app/db/fetch_all_tabs.php", exchange -> tables(exchange, false));
        server.createContext("/app/", ConferenceServer::file);
        server.start();
        System.out.println("conference server replacement on https://127.0.0.1:443 with " + data);
    }

    /** The flush requests, or every other table, with the rows changed at or after TIMESTAMP. */
    static void tables(HttpExchange exchange, boolean flush) throws IOException {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JSONObject reply = new JSONObject().put("datetime", now);
        try {
            String since = null;
            String query = exchange.getRequestURI().getQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("TIMESTAMP=")) since = pair.substring("TIMESTAMP=".length());
                }
            }
            JSONObject all = new JSONObject(Files.readString(data));
            JSONObject sent = new JSONObject();
            for (String table : all.keySet()) {
                if (table.equals("FLUSHDB") != flush) continue;
                JSONArray rows = new JSONArray();
                for (Object item : all.getJSONArray(table)) {
                    JSONObject row = new JSONObject(((JSONObject) item).toMap());
                    String changed = (String) row.remove("_CHANGED");
                    if (since == null || changed.compareTo(since) >= 0) rows.put(row);
                }
                sent.put(table, rows);
            }
            reply.put("statuscode", 1).put("data", sent);
        } catch (Exception e) {
            reply.put("statuscode", 0);
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void file(HttpExchange exchange) throws IOException {
        Path path = FILES.resolve(exchange.getRequestURI().getPath().substring("/app/".length())).normalize();
        if (path.startsWith(FILES) && Files.isRegularFile(path)) {
            send(exchange, 200, Files.readAllBytes(path));
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
