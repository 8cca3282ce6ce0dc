// Stand-in for the company's server, which can't be had here: a small working replacement over
// HTTPS on 127.0.0.1, with a self-signed certificate for beltavo.su and its subdomains (made in
// stubs/stub.p12 on first start). The app reaches it by settings alone: stubs/hosts given as
// -Djdk.net.hosts.file, and stubs/stub.p12 as -Djavax.net.ssl.trustStore (password "beltavo").
//
//   java stubs/Server.java [port] [folder]        (from the project's root; 8443 and stubs/)
//
//   GET  /api/trip/<token>         the trip's details: the file <folder>/trips/<token>.json
//   POST /api/trip/<token>/point   prints the point, appends it to <folder>/trips/<token>.points,
//                                  answers the trip's details (with "end" once the user wrote it)
//   GET  /app/<file>               <folder>/app/version.json, <folder>/app/beltavo-driver.apk
//   GET  /voditel[/<token>]        the driver's cabinet page
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {

    static final char[] PASSWORD = "beltavo".toCharArray();
    static Path dir;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        dir = Path.of(args.length > 1 ? args[1] : "stubs");
        Path store = Path.of("stubs", "stub.p12");
        if (!Files.exists(store)) {
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12",
                    "-storepass", new String(PASSWORD), "-alias", "stub", "-keyalg", "RSA",
                    "-validity", "3650", "-dname", "CN=beltavo.su",
                    "-ext", "SAN=dns:beltavo.su,dns:*.beltavo.su").inheritIO().start().waitFor();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "{\"error\":\"Ошибка сервера\"}", "application/json");
            }
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("stub: https://beltavo.su:" + port + " serving " + dir.toAbsolutePath());
    }

    static void handle(HttpExchange ex) throws Exception {
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        if (p.length >= 3 && p[0].equals("api") && p[1].equals("trip") && p[2].matches("[A-Za-z0-9_-]+")) {
            Path trip = dir.resolve("trips").resolve(p[2] + ".json");
            if (!Files.exists(trip)) {
                send(ex, 404, "{\"error\":\"Рейс не найден или уже удалён\"}", "application/json");
                return;
            }
            if (p.length == 4 && p[3].equals("point") && ex.getRequestMethod().equals("POST")) {
                String point = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("point " + p[2] + " " + point);
                Files.writeString(dir.resolve("trips").resolve(p[2] + ".points"), point + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            send(ex, 200, Files.readString(trip), "application/json");
        } else if (p.length == 2 && p[0].equals("app") && Files.isRegularFile(dir.resolve("app").resolve(p[1]))) {
            send(ex, 200, Files.readAllBytes(dir.resolve("app").resolve(p[1])), p[1].endsWith(".json")
                    ? "application/json" : "application/vnd.android.package-archive");
        } else if (p[0].equals("voditel")) {
            send(ex, 200, "<!doctype html><meta charset=utf-8><title>Кабинет водителя</title>"
                    + "<h1>Кабинет водителя</h1><p>" + (p.length > 1 ? p[1].replaceAll("[^A-Za-z0-9_-]", "") : "")
                    + "</p>", "text/html; charset=utf-8");
        } else {
            send(ex, 404, "{\"error\":\"Не найдено\"}", "application/json");
        }
    }

    static void send(HttpExchange ex, int code, String body, String type) throws java.io.IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8), type);
    }

    static void send(HttpExchange ex, int code, byte[] b, String type) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
