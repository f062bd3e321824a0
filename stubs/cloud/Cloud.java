// Stand-in for the app's cloud (its REST hosts, which can't be reached here): a small working server on 127.0.0.1,
// its state in memory, written from what the app's own callers send and read. One port answers the paths of every
// host; start() points each base-address setting of the app at it. The parts (Accounts, Assets, Sync, Routes) each
// register the paths of their area; messages that reach the broker stand-in are handed to it through fromBroker.
package cloud;

import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.MainActivity;
import com.melvenia.charilaolaliotis.iAlert.ScanFragment;
import com.melvenia.charilaolaliotis.iAlert.gauge.models.ImpactingRangeManager;
import com.melvenia.iAlert.AWS.AwsSyncManager;
import com.melvenia.iAlert.AWS.IoTManager;
import com.melvenia.iAlert.equipactivities.iAlertCurve;
import com.melvenia.iAlert.routes.RoutesManager;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Cloud {

    /** Answers one request of a path that a part registered. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** What the app sent: method, path (its groups from the registered pattern), query, headers and body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final byte[] body;
        private final HttpExchange exchange;
        private Matcher matcher;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            body = exchange.getRequestBody().readAllBytes();
        }

        /** The path's part matched by the pattern's group n, decoded. */
        public String group(int n) {
            return decode(matcher.group(n));
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The account that the app names in its accountid header. */
        public String accountId() {
            return header("accountid");
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; an empty body is an empty object. */
        public JSONObject json() throws Exception {
            String text = text().trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    /** A status, a content type and the bytes of the answer. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** Any JSON value (JSONObject, JSONArray, String, number) as the whole body. */
        public static Reply json(int status, Object json) {
            String text = json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
            return new Reply(status, "application/json", text.getBytes(StandardCharsets.UTF_8));
        }

        /** 200 with {"status": "success", "data": data}. */
        public static Reply data(Object data) throws Exception {
            return json(200, new JSONObject().put("status", "success").put("data", data == null ? JSONObject.NULL : data));
        }

        /** A non-2xx answer with {"status": "error", "message": message}, which the app shows. */
        public static Reply error(int status, String message) throws Exception {
            return json(status, new JSONObject().put("status", "error").put("message", message));
        }
    }

    private static volatile Cloud current;

    private final HttpServer server;
    private final List<Object[]> routes = new ArrayList<>();
    public final Accounts accounts;
    public final Assets assets;
    public final Sync sync;
    public final Routes routeStore;

    private Cloud() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        accounts = new Accounts(this);
        assets = new Assets(this);
        sync = new Sync(this);
        routeStore = new Routes(this);
    }

    /** Starts a fresh cloud (empty state) and points every base address of the app at it. */
    public static synchronized Cloud start() throws IOException {
        if (current != null) {
            current.stop();
        }
        Cloud cloud = new Cloud();
        cloud.server.start();
        String url = cloud.url();
        MainActivity.base_url = url;
        AfterDrawerActivity.LOGIN_URL = url;
        ITTiAlertGetiAlertData.API_URL = url;
        ITTiAlertGetiAlertData.BACKEND_URL = url;
        ITTiAlertGetiAlertData.SENSORHUB_URL = url;
        ITTiAlertGetiAlertData.SERVICE_URL = url;
        ITTiAlertGetiAlertData.SENSOR_API_URL = url;
        ITTiAlertGetiAlertData.DIAGNOSTICS_API_URL = url;
        AwsSyncManager.apiBaseUrl = url;
        ScanFragment.SENSORS_API_URL = url;
        RoutesManager.ROUTES_URL = url;
        ImpactingRangeManager.SCORECARDS_URL = url;
        iAlertCurve.PUMP_MONITOR_URL = url;
        IoTManager.BACKEND_URL = url;
        current = cloud;
        return cloud;
    }

    /** The running cloud, or null. */
    public static Cloud current() {
        return current;
    }

    public void stop() {
        server.stop(0);
        if (current == this) {
            current = null;
        }
    }

    /** http://127.0.0.1:port/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Registers the handler of method and a path pattern (a regular expression of the whole path, with groups). */
    public void on(String method, String pathPattern, Handler handler) {
        routes.add(new Object[]{method, Pattern.compile(pathPattern), handler});
    }

    /** A message that reached the broker stand-in, handed to the running cloud (if any). */
    public static void fromBroker(String topic, byte[] data) {
        Cloud cloud = current;
        if (cloud != null) {
            synchronized (cloud) {
                cloud.sync.received(topic, data);
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            reply = null;
            for (Object[] route : routes) {
                Matcher matcher = ((Pattern) route[1]).matcher(request.path);
                if (route[0].equals(request.method) && matcher.matches()) {
                    request.matcher = matcher;
                    synchronized (this) {
                        reply = ((Handler) route[2]).handle(request);
                    }
                    break;
                }
            }
            if (reply == null) {
                reply = Reply.error(404, "Not found: " + request.method + " " + request.path);
            }
        } catch (Exception e) {
            reply = new Reply(500, "application/json", ("{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
