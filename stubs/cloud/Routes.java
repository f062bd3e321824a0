// Part of the cloud stand-in (see Cloud): routes and their reports. Stands in for the routes host that RoutesManager
// calls: the routes of an account (list, create, update, status, delete) as the app uploads them, and the route report,
// a plain PDF written from the route JSON that the app sends. A route belongs to the account that created it
// (creatorAccountId, which the app also sends as the accountid header).
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Routes {

    /** The fields of a route as the app creates it and reads it back from the list. */
    private static final String[] CREATE_FIELDS = {"routeID", "name", "creatorAccountId", "creatorUserId", "type",
            "reportType", "created", "startDateTime", "frequency", "interval", "sendReport", "remind", "sensors", "users",
            "reportRecipients"};
    /** The fields that an update of the app replaces. */
    private static final String[] UPDATE_FIELDS = {"name", "type", "reportType", "frequency", "interval", "sendReport",
            "remind", "sensors", "users", "reportRecipients"};
    /** RouteDeviceSummary.ITTRouteCheckedStatus ordinals. */
    private static final int CHECKED = 2;
    private static final int SKIPPED = 3;
    private static final int LOCKED = 5;
    private static final int LINES_PER_PAGE = 48;

    private final Cloud cloud;
    /** Every route by its ID, in the order created. */
    private final Map<String, JSONObject> routes = new LinkedHashMap<>();
    /** The status changes that the app sent, by route ID. */
    private final Map<String, List<JSONObject>> statuses = new LinkedHashMap<>();

    Routes(Cloud cloud) {
        this.cloud = cloud;
        cloud.on("GET", "/api/v1/account/routes/list/([^/]+)", this::list);
        cloud.on("POST", "/api/v1/account/routes/create", this::create);
        cloud.on("PUT", "/api/v1/account/routes/update/([^/]+)", this::update);
        cloud.on("POST", "/api/v1/account/routes/status/([^/]+)", this::status);
        cloud.on("DELETE", "/api/v1/account/routes/([^/]+)", this::delete);
        cloud.on("POST", "/api/v1/reports/account/routes", this::report);
    }

    /** The names of the account's routes, in the order created. */
    public List<String> names(String accountId) {
        synchronized (cloud) {
            List<String> names = new ArrayList<>();
            for (JSONObject route : routes.values()) {
                if (accountId.equals(route.optString("creatorAccountId"))) {
                    names.add(route.optString("name"));
                }
            }
            return names;
        }
    }

    /** The route actions (started, paused, finished) that the app sent for the route named name. */
    public List<String> actions(String name) {
        synchronized (cloud) {
            List<String> actions = new ArrayList<>();
            for (Map.Entry<String, List<JSONObject>> entry : statuses.entrySet()) {
                JSONObject route = routes.get(entry.getKey());
                if (route != null && name.equals(route.optString("name"))) {
                    for (JSONObject status : entry.getValue()) {
                        actions.add(status.optString("routeAction"));
                    }
                }
            }
            return actions;
        }
    }

    private Cloud.Reply list(Cloud.Request request) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject route : routes.values()) {
            if (request.group(1).equals(route.optString("creatorAccountId"))) {
                list.put(route);
            }
        }
        // The app reads a 404 as an account without routes.
        return list.length() == 0 ? Cloud.Reply.error(404, "No routes found for this account") : Cloud.Reply.data(list);
    }

    private Cloud.Reply create(Cloud.Request request) throws Exception {
        JSONObject body = request.json();
        String routeId = body.optString("routeID");
        if (routeId.isEmpty()) {
            return Cloud.Reply.error(400, "routeID is missing");
        }
        if (routes.containsKey(routeId)) {
            return Cloud.Reply.json(400, new JSONObject().put("status", "error").put("reason", "route_id_already_exists")
                    .put("message", "The route already exists"));
        }
        JSONObject route = copy(body, CREATE_FIELDS, new JSONObject());
        if (!route.has("creatorAccountId") && request.accountId() != null) {
            route.put("creatorAccountId", request.accountId());
        }
        routes.put(routeId, route);
        return Cloud.Reply.data(route);
    }

    private Cloud.Reply update(Cloud.Request request) throws Exception {
        JSONObject route = routes.get(request.group(1));
        if (route == null) {
            return Cloud.Reply.error(404, "Route not found");
        }
        copy(request.json(), UPDATE_FIELDS, route);
        return Cloud.Reply.data(route);
    }

    private Cloud.Reply status(Cloud.Request request) throws Exception {
        String routeId = request.group(1);
        if (!routes.containsKey(routeId)) {
            return Cloud.Reply.error(404, "Route not found");
        }
        JSONObject status = request.json();
        statuses.computeIfAbsent(routeId, id -> new ArrayList<>()).add(status);
        return Cloud.Reply.data(status);
    }

    private Cloud.Reply delete(Cloud.Request request) throws Exception {
        String routeId = request.group(1);
        JSONObject route = routes.remove(routeId);
        if (route == null) {
            return Cloud.Reply.error(404, "Route not found");
        }
        statuses.remove(routeId);
        return Cloud.Reply.data(new JSONObject().put("routeID", routeId).put("deletedDateTime", request.query.get("deletedDateTime")));
    }

    /** The report of the route's last completed round (Route.toJSONDictionary), as a Base64 PDF in data. */
    private Cloud.Reply report(Cloud.Request request) throws Exception {
        JSONObject route = request.json();
        JSONArray results = route.optJSONArray("results");
        JSONObject round = results == null ? null : results.optJSONObject(0);
        if (round == null) {
            return Cloud.Reply.error(400, "The route has no completed round");
        }
        List<String> checked = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        List<String> unchecked = new ArrayList<>();
        for (String key : new String[]{"deviceSummaries", "pressureDeviceSummaries"}) {
            JSONArray summaries = round.optJSONArray(key);
            for (int i = 0; summaries != null && i < summaries.length(); i++) {
                JSONObject summary = summaries.getJSONObject(i);
                String sensor = summary.optString("iAlertTag").trim() + " (" + summary.optString("iAlertID") + ")";
                int status = summary.optInt("checkedStatus");
                (status == CHECKED || status == LOCKED ? checked : status == SKIPPED ? skipped : unchecked).add(sensor);
            }
        }
        List<String> lines = new ArrayList<>();
        lines.add("Route report");
        lines.add("");
        lines.add("Route: " + route.optString("name"));
        lines.add("Type: " + route.optString("routeType"));
        lines.add("Started: " + round.optString("startDateString"));
        lines.add("Finished: " + round.optString("endDateString"));
        lines.add("By: " + route.optString("user").trim() + " " + route.optString("username"));
        section(lines, "Checked sensors", checked);
        section(lines, "Skipped sensors", skipped);
        section(lines, "Unchecked sensors", unchecked);
        return Cloud.Reply.data(Base64.getEncoder().encodeToString(pdf(lines)));
    }

    private static void section(List<String> lines, String title, List<String> sensors) {
        lines.add("");
        lines.add(title + " (" + sensors.size() + ")");
        for (String sensor : sensors) {
            lines.add("    " + sensor);
        }
    }

    private static JSONObject copy(JSONObject from, String[] fields, JSONObject to) throws Exception {
        for (String field : fields) {
            if (from.has(field)) {
                to.put(field, from.get(field));
            }
        }
        return to;
    }

    /** A plain PDF 1.4 of the lines in Helvetica, A4 pages, written object by object with its cross-reference table. */
    static byte[] pdf(List<String> lines) {
        int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
        // Objects: 1 catalog, 2 page tree, 3 font, then a page and its content for each page.
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int page = 0; page < pages; page++) {
            kids.append(4 + 2 * page).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int page = 0; page < pages; page++) {
            StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 56 790 Td\n");
            for (String line : lines.subList(page * LINES_PER_PAGE, Math.min(lines.size(), (page + 1) * LINES_PER_PAGE))) {
                text.append('(').append(escape(line)).append(") Tj T*\n");
            }
            text.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> "
                    + "/Contents " + (5 + 2 * page) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
                .append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    /** A PDF literal string's text: backslash, parentheses escaped; characters beyond Latin-1 become '?'. */
    private static String escape(String line) {
        StringBuilder escaped = new StringBuilder();
        for (char c : line.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') {
                escaped.append('\\').append(c);
            } else {
                escaped.append(c < 32 || c > 255 ? '?' : c);
            }
        }
        return escaped.toString();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
