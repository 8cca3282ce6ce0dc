package su.beltavo.driver;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/** Runs stubs/Server.java in its own process for the tests, serving a temporary folder. */
final class Stub {

    private static int port;
    private static Path dir;

    /** beltavo.su with the stub's port, as trip and cabinet links name it. */
    static String host() throws Exception {
        dir();
        return "beltavo.su:" + port;
    }

    static synchronized Path dir() throws Exception {
        if (dir != null) return dir;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        dir = Files.createTempDirectory("stub");
        Files.createDirectories(dir.resolve("trips"));
        Files.createDirectories(dir.resolve("app"));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/Server.java", "" + port, dir.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return dir;
            } catch (Exception e) {
                if (i > 300 || !p.isAlive()) throw new IllegalStateException("the stub did not start", e);
                Thread.sleep(100);
            }
        }
    }

    /** Writes a trip's details, as its user does; returns the trip's link. */
    static String trip(String token, String json) throws Exception {
        Files.writeString(dir().resolve("trips").resolve(token + ".json"), json);
        return "https://" + host() + "/t/" + token;
    }

    /** The points that the stub was sent for this trip, a line each. */
    static String points(String token) throws Exception {
        Path f = dir().resolve("trips").resolve(token + ".points");
        return Files.exists(f) ? Files.readString(f) : "";
    }
}
