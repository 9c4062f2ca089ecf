/*
 * Stand-in for the Wi-Fi dash camera (a device): a small HTTP server that answers the
 * /cgi-bin/hisnet/*.cgi requests of com.selnelor.cameralib and serves the files it keeps; it
 * takes firmware packages as UpgradeDevice uploads them (the firmware upgrade block below).
 * State lives in memory; files live in a folder it fills itself (sd0/<dir>/<name>).
 *
 * Reply bodies use the one format that com.selnelor.cameralib.utils.StringParser parses:
 * a key/value body holds pairs key="value", one per line; an error is SvrFuncResult="<code>"
 * with a five-character code (-2222: client not registered); a success body is "Success";
 * a file list holds one device-relative name per line.
 *
 * State events go to every registered client at EVENT_PORT (the app's MessageService): one
 * connection per event, carrying a key/value body with eventid, arg1, arg2, payload and result.
 *
 * Start alone: java -cp target/classes standin.camera.StandInCamera [port] (default 80).
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInCamera {
    public static final String NOT_REGISTERED = "-2222";
    public static final String BAD_VALUE = "-1000";
    public static final String NO_CARD = "-3000";
    public static final String[] DIRS = {"emr", "norm", "photo"};
    public static final int EVENT_PORT = 8001;

    /** Current values: cam/<workmode>/<type>, comm/<type>, wm/<workmode>/<type>, and plain keys. */
    public final Map<String, String> values = new ConcurrentHashMap<>();
    /** Allowed values, under the same keys as values. */
    public final Map<String, String> capabilities = new ConcurrentHashMap<>();
    public final Set<String> clients = ConcurrentHashMap.newKeySet();
    /** While set, a client that asks to register is refused. */
    public volatile boolean refuseClients;
    /** Every request path and query received, in order. */
    public final List<String> requests = new ArrayList<>();
    public final File root;
    private final HttpServer server;
    /** Seconds on the camera's clock since 12:00:00; each file it makes takes the next one for its name. */
    private int clock;

    public StandInCamera(String host, int port, File root) throws IOException {
        this.root = root;
        reset();
        server = HttpServer.create(new InetSocketAddress(host, port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    /**
     * Refuses new connections and lets the answers under way finish. Without that wait the server
     * can leave a connection that it accepted at that moment open and unanswered, and its client
     * hangs until its read timeout.
     */
    public void stop() {
        server.stop(1);
    }

    /** Factory state: the default settings and a card holding a few files in each folder. */
    public synchronized void reset() throws IOException {
        values.clear();
        capabilities.clear();
        setting("cam/NORM_REC/MEDIAMODE", "1080P30", "1080P30,1440P30,720P30");
        setting("cam/PHOTO/MEDIAMODE", "12M", "12M,8M,5M");
        setting("cam/NORM_REC/ENC_PAYLOAD_TYPE", "H264", "H264,H265");
        setting("cam/NORM_REC/REC_TYPE", "NORMAL", "NORMAL,LAPSE");
        setting("cam/NORM_REC/VIDEOMODE", "SINGLE", "SINGLE,DUAL");
        setting("cam/NORM_REC/LAPSE_INTERVAL", "1", "1,2,5");
        setting("cam/NORM_REC/Rec_Split_Time", "1", "1,3,5");
        setting("cam/NORM_REC/MD_SENSITIVITY", "MID", "LOW,MID,HIGH");
        setting("cam/NORM_REC/WDR", "OFF", "ON,OFF");
        setting("cam/NORM_REC/ANTIFLICKER", "50HZ", "50HZ,60HZ");
        for (String mode : new String[] {"NORM_REC", "PHOTO"}) {
            setting("cam/" + mode + "/FLIP", "OFF", "ON,OFF");
            setting("cam/" + mode + "/LDC", "OFF", "ON,OFF");
            setting("cam/" + mode + "/OSD", "1", "0,1");
        }
        setting("cam/NORM_REC/BACK_REC", "1", "0,1");
        setting("comm/VOLUME", "MID", "OFF,LOW,MID,HIGH");
        setting("comm/SCREEN_DORMANT", "1MIN", "OFF,1MIN,3MIN");
        setting("comm/GSR_SENSITIVITY", "MID", "OFF,LOW,MID,HIGH");
        setting("comm/GSR_PARKING", "OFF", "ON,OFF");
        setting("comm/AUDIO", "1", "0,1");
        setting("comm/KEYTONE", "1", "0,1");
        setting("comm/SCREEN_BRIGHTNESS", "50", "10,50,100");
        setting("comm/PreviewPIP", "0", "0,1");
        setting("comm/BOOTSOUND", "1", "0,1");
        setting("wm/NORM_REC/DIS", "0", "0,1");
        setting("wm/NORM_REC/LDC", "0", "0,1");
        setting("wm/NORM_REC/TIME_OSD", "1", "0,1");
        values.put("workmode", "NORM_REC");
        values.put("running", "false");
        values.put("emrrecord", "false");
        values.put("capacity", "80");
        values.put("charge", "0");
        values.put("ac", "1");
        values.put("sdstatus", "1");
        values.put("sdtotalspace", "30000");
        values.put("sdfreespace", "20000");
        values.put("sdPromptDesc", "SDPROMPT_AVAILABLE");
        values.put("model", "hi3556-a-imx307-imx307");
        values.put("serialnum", "0001");
        values.put("softversion", "1.0.2.20261201");
        values.put("hardversion", "V1.0");
        values.put("type", "DASHCAM");
        values.put("wifissid", "CVR-0001");
        values.put("enablewifi", "1");
        values.put("wifichannel", "12345678");
        values.put("links", "1");
        values.put("camnum", "2");
        values.put("previewcamid", "0");
        values.put("systime", "");
        values.put("accessalbum", "0");
        deleteTree(new File(root, "sd0"));
        for (String dir : DIRS) {
            for (int i = 1; i <= 3; i++) {
                addFile(dir, i);
            }
        }
    }

    private void setting(String key, String value, String capability) {
        values.put(key, value);
        capabilities.put(key, capability);
    }

    /**
     * Adds file number n to a folder: a photo (.JPG) in photo, else a video (.MP4, .LRV); each with
     * a .THM thumbnail. Its name carries the clock's next second, so no two files share a name.
     */
    public synchronized String addFile(String dir, int n) throws IOException {
        File folder = new File(root, "sd0/" + dir);
        folder.mkdirs();
        int time = 12 * 3600 + ++clock;
        String base = String.format("2026_1201_%02d%02d%02d_%03d", time / 3600, time / 60 % 60, time % 60, n);
        if (dir.contains("photo")) {
            Files.write(new File(folder, base + ".JPG").toPath(), jpeg(new Color(40, 90, 160), 64));
            Files.write(new File(folder, base + ".THM").toPath(), jpeg(new Color(40, 90, 160), 32));
            return "sd0/" + dir + "/" + base + ".JPG";
        }
        byte[] video = new byte[4096 + n];
        Arrays.fill(video, (byte) n);
        Files.write(new File(folder, base + ".MP4").toPath(), video);
        Files.write(new File(folder, base + ".LRV").toPath(), Arrays.copyOf(video, 1024));
        Files.write(new File(folder, base + ".THM").toPath(), jpeg(new Color(160, 60, 40), 32));
        return "sd0/" + dir + "/" + base + ".MP4";
    }

    /** The listed files of a folder, sorted: photos and full videos (.MP4, .MOV), without thumbnails and small twins. */
    public List<String> listDir(String dir) {
        List<String> names = new ArrayList<>();
        String[] files = new File(root, "sd0/" + dir).list();
        if (files != null) {
            Arrays.sort(files);
            for (String name : files) {
                if (name.endsWith(".MP4") || name.endsWith(".MOV") || name.endsWith(".JPG")) {
                    names.add("sd0/" + dir + "/" + name);
                }
            }
        }
        return names;
    }

    static byte[] jpeg(Color color, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (requests) {
            requests.add(path + (query == null ? "" : "?" + query));
        }
        // Each answer closes its connection, as a small embedded server does.
        exchange.getResponseHeaders().set("Connection", "close");
        try {
            if (path.startsWith("/cgi-bin/hisnet/") && path.endsWith(".cgi")) {
                String name = path.substring("/cgi-bin/hisnet/".length(), path.length() - 4);
                reply(exchange, name.contains("upgrade") ? upgradeCgi(name, params(query), exchange.getRequestBody().readAllBytes())
                        : cgi(name, params(query)));
            } else {
                File file = new File(root, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    reply(exchange, new Reply(404, "Not Found"));
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Query "&-a=1&-b=2&-flag" gives {a=1, b=2, flag=""}. */
    static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("-")) {
                    int eq = part.indexOf('=');
                    map.put(eq < 0 ? part.substring(1) : part.substring(1, eq), eq < 0 ? "" : part.substring(eq + 1));
                }
            }
        }
        return map;
    }

    static class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply success() {
        return new Reply(200, "Success");
    }

    private static Reply error(String code) {
        return new Reply(200, "SvrFuncResult=\"" + code + "\"");
    }

    /** The named values; one the camera does not hold is left out of the reply. */
    private Reply pairs(String... keys) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : keys) {
            if (values.containsKey(key)) {
                map.put(key, values.get(key));
            }
        }
        return pairs(map);
    }

    private static Reply pairs(Map<String, String> map) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            body.append(e.getKey()).append("=\"").append(e.getValue()).append("\"\n");
        }
        return new Reply(200, body.toString());
    }

    private Reply get(String key) {
        String value = values.get(key);
        return value == null ? error(BAD_VALUE) : pairs(Map.of("value", value));
    }

    private Reply set(String key, String value) {
        String allowed = capabilities.get(key);
        if (allowed == null || value == null || !Arrays.asList(allowed.split(",")).contains(value)) {
            return error(BAD_VALUE);
        }
        values.put(key, value);
        return success();
    }

    private Reply capability(String key) {
        String allowed = capabilities.get(key);
        return allowed == null ? error(BAD_VALUE) : pairs(Map.of("capability", allowed));
    }

    private boolean hasCard() {
        return "1".equals(values.get("sdstatus"));
    }

    synchronized Reply cgi(String name, Map<String, String> p) throws IOException {
        String mode = p.get("workmode");
        String type = p.get("type");
        switch (name) {
            case "getbatterycapacity":
                return pairs("capacity", "charge", "ac");
            case "getsdstatus":
                return pairs("sdstatus", "sdtotalspace", "sdfreespace");
            case "getsdpromptinfo":
                return pairs("sdPromptDesc");
            case "getdeviceattr":
                return pairs("model", "serialnum", "softversion", "hardversion", "type");
            case "getwifi":
                return pairs("wifissid", "enablewifi", "wifichannel", "links");
            case "setwifi":
                values.put("wifissid", p.get("wifissid"));
                values.put("wifichannel", p.get("wifichannel"));
                return success();
            case "getworkmode":
                return pairs("workmode");
            case "setworkmode":
                if (!"NORM_REC".equals(mode) && !"PHOTO".equals(mode)) {
                    return error(BAD_VALUE);
                }
                values.put("workmode", mode);
                return success();
            case "getworkstate":
                return pairs("workmode", "running", "emrrecord");
            case "getcamnum":
                return pairs("camnum");
            case "getpreviewcamid":
                return pairs("previewcamid");
            case "voswitch":
                values.put("previewcamid", "1".equals(values.get("previewcamid")) ? "0" : "1");
                return success();
            case "getcamchnl":
                return pairs(Map.of("camchnl", String.valueOf(Integer.parseInt(p.get("camid")) + 1)));
            case "getcamparam":
                return get("cam/" + mode + "/" + type);
            case "setcamparam":
                return announce(set("cam/" + mode + "/" + type, p.get("value")), mode, type, p.get("value"));
            case "getcamparamcapability":
                return capability("cam/" + mode + "/" + type);
            case "getcommparam":
                return get("comm/" + type);
            case "setcommparam":
                return announce(set("comm/" + type, p.get("value")), null, type, p.get("value"));
            case "getcommparamcapability":
                return capability("comm/" + type);
            case "getworkmodeparam":
                return get("wm/" + mode + "/" + type);
            case "setworkmodeparam":
                return set("wm/" + mode + "/" + type, p.get("value"));
            case "setsystime":
                values.put("systime", p.get("time"));
                return success();
            case "reset":
                reset();
                return success();
            case "setaccessalbum":
                values.put("accessalbum", p.get("enable"));
                return success();
            case "client":
                if ("register".equals(p.get("operation"))) {
                    if (refuseClients) {
                        return error(BAD_VALUE);
                    }
                    clients.add(p.get("ip"));
                } else {
                    clients.remove(p.get("ip"));
                }
                return success();
            case "checkconnect":
                return clients.contains(p.get("ip")) ? success() : error(NOT_REGISTERED);
            case "workmodecmd":
                return workModeCommand(p.get("cmd"));
            case "sdcommand":
                if (!hasCard()) {
                    return pairs(Map.of("sdstatus", "0"));
                }
                for (String dir : DIRS) {
                    deleteTree(new File(root, "sd0/" + dir));
                }
                return pairs(Map.of("sdstatus", "1"));
            case "getdircapability":
                return pairs(Map.of("capability", String.join(",", DIRS)));
            case "getdirfilecount":
                return pairs(Map.of("count", String.valueOf(listDir(p.get("dir")).size())));
            case "getdirfilelist": {
                List<String> names = listDir(p.get("dir"));
                int start = Integer.parseInt(p.get("start"));
                int end = Math.min(Integer.parseInt(p.get("end")), names.size() - 1);
                StringBuilder body = new StringBuilder();
                for (int i = start; i <= end; i++) {
                    body.append(names.get(i)).append('\n');
                }
                return new Reply(200, body.toString());
            }
            case "getfileinfo": {
                File file = new File(root, p.get("name"));
                if (!file.isFile()) {
                    return error(BAD_VALUE);
                }
                String create = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(file.lastModified()));
                return pairs(Map.of("create", create, "size", String.valueOf(file.length())));
            }
            case "deletefile": {
                String file = p.get("name");
                if (!new File(root, file).delete()) {
                    return error(BAD_VALUE);
                }
                String base = file.substring(0, file.length() - 4);
                new File(root, base + ".THM").delete();
                new File(root, base + ".LRV").delete();
                return success();
            }
            default:
                return new Reply(404, "Not Found");
        }
    }

    /** Sends one state event to every registered client; an unreachable client is skipped. */
    public void pushEvent(String eventid, String arg1, String arg2, String payload, String result) {
        Map<String, String> event = new LinkedHashMap<>();
        event.put("eventid", eventid);
        event.put("arg1", arg1);
        event.put("arg2", arg2);
        event.put("payload", payload);
        event.put("result", result);
        byte[] body = pairs(event).body.getBytes(StandardCharsets.UTF_8);
        for (String client : clients) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(client, EVENT_PORT), 1000);
                socket.getOutputStream().write(body);
            } catch (IOException e) {
                System.err.println("event to " + client + " not delivered: " + e);
            }
        }
    }

    /** A setting change that the camera accepted is announced as STATEMNG_SETTING. */
    private Reply announce(Reply reply, String mode, String type, String value) {
        if (reply.body.equals("Success")) {
            pushEvent("STATEMNG_SETTING", type, mode == null ? values.get("workmode") : mode, value, "SUCCESS");
        }
        return reply;
    }

    /**
     * start and stop switch recording and trigger takes a photo; each is announced to the clients.
     * Without a card every command fails.
     */
    private Reply workModeCommand(String cmd) throws IOException {
        if (!hasCard()) {
            return new Reply(500, "SvrFuncResult=\"" + NO_CARD + "\"");
        }
        switch (String.valueOf(cmd)) {
            case "start":
                values.put("running", "true");
                pushEvent("STATEMNG_START", "", values.get("workmode"), "", "SUCCESS");
                return success();
            case "stop":
                values.put("running", "false");
                pushEvent("STATEMNG_STOP", "", values.get("workmode"), "", "SUCCESS");
                return success();
            case "trigger":
                addFile("photo", listDir("photo").size() + 1);
                pushEvent("STATEMNG_TRIGGER", "", values.get("workmode"), "", "SUCCESS");
                return success();
            default:
                return new Reply(500, "SvrFuncResult=\"" + BAD_VALUE + "\"");
        }
    }

    // ---- Firmware upgrade (UpgradeFirmwareActivity and UpgradeDevice) ----
    // checkupgradepktinfo.cgi?&-model=&-softversion=&-pktlen= names a package. A package for
    // another model is refused (status 500, as workmodecmd refuses); otherwise the key/value reply
    // gives offset, the bytes of this package already received (so a stopped upload resumes), and
    // unitsize. uploadupgradepkt.cgi?&-offset=<n> is a POST whose body is the piece at offset n,
    // which must be where the received bytes end. upgrade.cgi starts the upgrade once the whole
    // package is in.

    /** The size of the pieces that the camera asks for. */
    public volatile int unitSize = 4096;
    /** The package of the last check, as "model/softversion/pktlen", and its bytes received so far. */
    public String upgradePackage;
    public final ByteArrayOutputStream upgradeBytes = new ByteArrayOutputStream();
    public volatile boolean upgradeStarted;

    synchronized Reply upgradeCgi(String name, Map<String, String> p, byte[] body) {
        switch (name) {
            case "checkupgradepktinfo": {
                if (!values.get("model").equals(p.get("model"))) {
                    return new Reply(500, "SvrFuncResult=\"" + BAD_VALUE + "\"");
                }
                String pkt = p.get("model") + "/" + p.get("softversion") + "/" + p.get("pktlen");
                if (!pkt.equals(upgradePackage)) {
                    upgradePackage = pkt;
                    upgradeBytes.reset();
                }
                return pairs(Map.of("offset", String.valueOf(upgradeBytes.size()), "unitsize", String.valueOf(unitSize)));
            }
            case "uploadupgradepkt":
                if (upgradePackage == null || !String.valueOf(upgradeBytes.size()).equals(p.get("offset"))) {
                    return error(BAD_VALUE);
                }
                upgradeBytes.write(body, 0, body.length);
                return success();
            case "upgrade":
                upgradeStarted = upgradePackage != null && upgradePackage.endsWith("/" + upgradeBytes.size());
                return upgradeStarted ? success() : error(BAD_VALUE);
            default:
                return new Reply(404, "Not Found");
        }
    }

    private static void reply(HttpExchange exchange, Reply reply) throws IOException {
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File root = Files.createTempDirectory("standin-camera").toFile();
        new StandInCamera("127.0.0.1", port, root).start();
        System.out.println("Stand-in camera on 127.0.0.1:" + port + ", files in " + root);
    }
}
