/*
 * Stand-in for the remote ticket server that the app reaches at ticket-server.example,
 * server.example and scanserver.example (stubs/hosts points those names at 127.0.0.1). It is not
 * the real server: a small working replacement that keeps its users and event data under
 * stubs/data/ and its scans in memory, and computes every answer from them.
 */
package ticketserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class TicketServer {

    /** One stored check of a ticket, sent and answered by these field names. */
    static class Row {
        String event_name, client_name, code, tier_name, verdict, device_id, username, time_stamp;

        boolean sameScan(Row other) {
            return event_name.equals(other.event_name) && client_name.equals(other.client_name)
                    && code.equals(other.code) && String.valueOf(time_stamp).equals(String.valueOf(other.time_stamp));
        }
    }

    /** A ticket check as the app sends it. */
    static class Scan extends Row {
        List<String> filterArray = new ArrayList<>();
    }

    private static final DateTimeFormatter TIME_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm:ss.SSSSSS");

    private final Path data;
    private final Gson gson = new Gson();
    private final List<Row> rows = new ArrayList<>();
    private LocalDateTime lastTimeStamp = LocalDateTime.MIN;
    private boolean scorchedEarth;
    private HttpServer http;
    private HttpsServer https;

    public TicketServer(Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(data.resolve("settings.properties").toFile())) {
            settings.load(in);
        }
        scorchedEarth = Boolean.parseBoolean(settings.getProperty("scorchedEarth"));
    }

    /** Turns the scorched-earth policy on or off for this run. */
    public synchronized void setScorchedEarth(boolean scorchedEarth) {
        this.scorchedEarth = scorchedEarth;
    }

    /** Listens on 127.0.0.1 port 80 (http) and 443 (https, with the key store at keyStore). */
    public void start(int httpPort, int httpsPort, Path keyStore) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                Path file = data.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (file.startsWith(data.resolve("events")) && Files.isRegularFile(file)) {
                    answer = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    answer = "not found";
                }
            } else {
                answer = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            status = 500;
            answer = e.toString();
        }
        byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Answers a form post: key=value pairs joined by '&', each URL-encoded.
     */
    public synchronized String answer(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String requestCode = String.valueOf(form.get("requestCode"));
        switch (requestCode) {
            case "loadAllUsers":
                return new String(Files.readAllBytes(data.resolve("users.json")), StandardCharsets.UTF_8).replace("\n", "");
            case "scorchedEarth":
                return "{\"scorchedEarth\":" + scorchedEarth + "}";
            case "validateData": {
                store(form.get("scanBuffer"));
                Scan scan = gson.fromJson(form.get("scanData"), Scan.class);
                String verdict = validate(scan);
                String answer = verdict + gson.toJson(rowsOf(scan.client_name, scan.event_name, offset(form)));
                if (verdict.equals("DUPLICATE")) {
                    List<Row> earlier = new ArrayList<>();
                    for (Row row : rowsOf(scan.client_name, scan.event_name, 0)) {
                        if (row.code.equals(scan.code) && !row.verdict.startsWith("FRAUD")) {
                            earlier.add(row);
                        }
                    }
                    answer += gson.toJson(earlier);
                }
                return answer;
            }
            case "loadScannedData":
                return gson.toJson(rowsOf(form.get("client_name"), form.get("event_name"), offset(form)));
            case "fullRefresh": {
                Set<List<String>> events = new LinkedHashSet<>();
                for (Row row : store(form.get("scanBuffer"))) {
                    events.add(List.of(row.client_name, row.event_name));
                }
                List<Row> answer = new ArrayList<>();
                for (List<String> event : events) {
                    answer.addAll(rowsOf(event.get(0), event.get(1), 0));
                }
                return gson.toJson(answer);
            }
            case "resetEvent":
                rows.removeIf(row -> row.event_name.equals(form.get("eventName")) && row.client_name.equals(form.get("client")));
                return "{\"response\":\"success\"}";
            default:
                throw new IllegalArgumentException("unknown requestCode " + requestCode);
        }
    }

    /** The same rules as the app's local check: duplicate, fraud, filtered out, else valid. */
    private String validate(Scan scan) throws Exception {
        String verdict;
        String tier = null;
        Row firstValid = null;
        for (Row row : rowsOf(scan.client_name, scan.event_name, 0)) {
            if (row.code.equals(scan.code) && row.verdict.equals("VALID")) {
                firstValid = row;
                break;
            }
        }
        if (firstValid != null) {
            verdict = "DUPLICATE";
            tier = firstValid.tier_name;
        } else {
            tier = tierOf(scan.client_name, scan.event_name, scan.code);
            if (tier == null) {
                verdict = "FRAUD";
            } else if (!scan.filterArray.isEmpty() && !scan.filterArray.contains(tier)) {
                verdict = "FRAUD-FILTERED_OUT";
            } else {
                verdict = "VALID";
            }
        }
        Row row = new Row();
        row.event_name = scan.event_name;
        row.client_name = scan.client_name;
        row.code = scan.code;
        row.tier_name = tier == null || verdict.equals("FRAUD-FILTERED_OUT") ? verdict : tier;
        row.verdict = verdict;
        row.device_id = scan.device_id;
        row.username = scan.username;
        row.time_stamp = nextTimeStamp();
        rows.add(row);
        return verdict;
    }

    /** The tier of that code in the event's data file, or null when the event has no such code. */
    private String tierOf(String client, String event, String code) throws Exception {
        Path file = data.resolve("events").resolve(client).resolve(event + ".xml");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        NodeList barcodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile())
                .getElementsByTagName("barcode");
        for (int i = 0; i < barcodes.getLength(); i++) {
            Element barcode = (Element) barcodes.item(i);
            if (barcode.getAttribute("code").equals(code)) {
                return barcode.getAttribute("tier_name");
            }
        }
        return null;
    }

    /** Stores the rows of a scan buffer that it lacks and hands back all of the buffer's rows. */
    private List<Row> store(String scanBuffer) {
        List<Row> buffer = scanBuffer == null ? new ArrayList<>()
                : gson.<List<Row>>fromJson(scanBuffer, new TypeToken<List<Row>>() { }.getType());
        for (Row row : buffer) {
            if (rows.stream().noneMatch(row::sameScan)) {
                rows.add(row);
            }
        }
        return buffer;
    }

    private List<Row> rowsOf(String client, String event, int offset) {
        List<Row> ofEvent = new ArrayList<>();
        for (Row row : rows) {
            if (row.client_name.equals(client) && row.event_name.equals(event)) {
                ofEvent.add(row);
            }
        }
        return ofEvent.subList(Math.min(offset, ofEvent.size()), ofEvent.size());
    }

    private static int offset(Map<String, String> form) {
        return form.containsKey("offset") ? Integer.parseInt(form.get("offset")) : 0;
    }

    /** Time stamps to the microsecond, each later than the one before. */
    private String nextTimeStamp() {
        LocalDateTime now = LocalDateTime.now();
        if (!now.isAfter(lastTimeStamp)) {
            now = lastTimeStamp.plusNanos(1000);
        }
        lastTimeStamp = now;
        return TIME_STAMP.format(now);
    }

    public static void main(String[] args) throws Exception {
        TicketServer server = new TicketServer(Paths.get(System.getProperty("stub.data", "stubs/data")));
        server.start(80, 443, Paths.get(System.getProperty("stub.keystore", "target/stub-keystore.p12")));
        System.out.println("ticket server stand-in listening on 127.0.0.1:80 and :443");
    }
}
