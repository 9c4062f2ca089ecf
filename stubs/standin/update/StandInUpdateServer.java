/*
 * Stand-in for the app's update server: answers the update check with the JSON that
 * DeviceManageActivity and AboutClientActivity parse ({"code":0,"apps":[{appName, versionCode,
 * apkUrl, updateInfo}]}) on every path ending in CVR_Update.html, and serves the APK body at
 * /app/CVR708.apk. Runs and tests point update.example and updates.example at 127.0.0.1 with a
 * hosts file.
 *
 * Start alone: java -cp target/classes standin.update.StandInUpdateServer [versionCode]
 */
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StandInUpdateServer {
    public static final int PORT = 6688;
    /** The APK body served for a download. */
    public final byte[] apk = new byte[64 * 1024];
    /** The newest versionCode that the server offers. */
    public volatile int versionCode;
    private final HttpServer server;

    public StandInUpdateServer(int versionCode) throws IOException {
        this.versionCode = versionCode;
        Arrays.fill(apk, (byte) 'A');
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.endsWith("/CVR_Update.html")) {
            body = ("{\"code\":0,\"apps\":[{\"appName\":\"CVR708\",\"versionCode\":" + versionCode
                    + ",\"apkUrl\":\"http://update.example:" + PORT + "/app/CVR708.apk\","
                    + "\"updateInfo\":\"Version " + versionCode + " is ready.\"}]}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/app/CVR708.apk")) {
            body = apk;
        } else {
            status = 404;
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
        }
        // Each answer closes its connection, so no client keeps one to a server that was restarted.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new StandInUpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 2).start();
        System.out.println("Stand-in update server on 127.0.0.1:" + PORT);
    }
}
