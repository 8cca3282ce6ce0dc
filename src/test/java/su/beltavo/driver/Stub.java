package su.beltavo.driver;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/** Runs stubs/Server.java in its own process for the tests, serving a temporary folder. */
final class Stub {

    static final int PORT = 18443;
    static final String HOST = "beltavo.su:" + PORT;
    private static Path dir;

    static synchronized Path dir() throws Exception {
        if (dir != null) return dir;
        dir = Files.createTempDirectory("stub");
        Files.createDirectories(dir.resolve("trips"));
        Files.createDirectories(dir.resolve("app"));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/Server.java", "" + PORT, dir.toString()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", PORT)) {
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
        return "https://" + HOST + "/t/" + token;
    }

    /** The points that the stub was sent for this trip, a line each. */
    static String points(String token) throws Exception {
        Path f = dir().resolve("trips").resolve(token + ".points");
        return Files.exists(f) ? Files.readString(f) : "";
    }
}
