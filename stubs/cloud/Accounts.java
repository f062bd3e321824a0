// Part of the cloud stand-in (see Cloud): users, accounts, log-in tokens and the account calls (sign-up, log-in, reset
// password, user info, change account, log out, delete user, mobile client version). A sign-up creates the user and an
// account named after the company; the log-in token is an unsigned JWT whose claims the app decodes.
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Accounts {

    /** The role of the user who signs up, in the account made for the company. */
    public static final String ACCOUNT_ADMIN_ROLE = "Account Admin";
    /** The account type that a sign-up creates. */
    public static final int ACCOUNT_TYPE = 1;

    /** The app's own version and build, which the cloud names as the current ones; nothing older is forced. */
    private static final String CURRENT_VERSION = "3.0.45";
    private static final String CURRENT_BUILD = "118";
    private static final String MINIMUM_SUPPORTED_VERSION = "3.0.0";
    private static final String MINIMUM_SUPPORTED_BUILD = "1";

    private static final class Account {
        final String id;
        final String name;
        final int type;

        Account(String id, String name, int type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }

    private static final class User {
        final String email;
        String password;
        final JSONObject profile = new JSONObject();
        /** Account id -> role, in the order the user joined them. */
        final Map<String, String> roles = new LinkedHashMap<>();
        String defaultAccountId;
        String selectedAccountId;
        int failedLoginAttempts;
        JSONObject deviceData;
        final String created = String.valueOf(System.currentTimeMillis());
        String modified = created;

        User(String email) {
            this.email = email;
        }
    }

    private final Cloud cloud;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Tokens handed out by log-in and change account -> the user's e-mail, until log-out or deletion. */
    private final Map<String, String> sessions = new HashMap<>();
    private int tokenCount;

    Accounts(Cloud cloud) {
        this.cloud = cloud;
        cloud.on("POST", "/api/v1/signup", this::signUp);
        cloud.on("POST", "/api/v1/login", this::logIn);
        cloud.on("GET", "/api/v1/users/([^/]+)/resetpassword", this::resetPassword);
        cloud.on("GET", "/api/v1/users/([^/]+)", this::getUser);
        cloud.on("PUT", "/api/v1/users/([^/]+)", this::updateUser);
        cloud.on("PUT", "/api/v1/account/changeAccount/([^/]+)", this::changeAccount);
        cloud.on("GET", "/api/v1/logout", this::logOut);
        cloud.on("DELETE", "/api/v2/accounts/user/email/([^/]+)", this::deleteUser);
        cloud.on("POST", "/api/v1/mobileclientversion/info", this::mobileClientInfo);
        cloud.on("GET", "/api/v1/mobileclientversion/android", request -> Cloud.Reply.data(new JSONObject()
                .put("platform", "android")
                .put("currentVersion", CURRENT_VERSION)
                .put("currentBuild", CURRENT_BUILD)
                .put("minimumSupportedVersion", MINIMUM_SUPPORTED_VERSION)
                .put("minimumSupportedBuild", MINIMUM_SUPPORTED_BUILD)));
    }

    // ---- for the other parts and the tests ----

    /** The e-mail of the user whose token the request carries (Authorization: "Bearer: <jwt>"), or null. */
    public String userOf(Cloud.Request request) {
        String token = token(request);
        return token == null ? null : sessions.get(token);
    }

    /** The account that the request names in its accountid header, when its user belongs to it; else null. */
    public String accountOf(Cloud.Request request) {
        String accountId = request.accountId();
        return accountId != null && isMember(userOf(request), accountId) ? accountId : null;
    }

    /** Whether the user with the e-mail belongs to the account. */
    public boolean isMember(String email, String accountId) {
        synchronized (cloud) {
            User user = email == null ? null : users.get(email.toLowerCase());
            return user != null && user.roles.containsKey(accountId);
        }
    }

    /** The id of the account that the user's sign-up created (or the first one they joined), or null. */
    public String defaultAccountOf(String email) {
        synchronized (cloud) {
            User user = users.get(email.toLowerCase());
            return user == null ? null : user.defaultAccountId;
        }
    }

    /** The cloud's own administration (the app has no call for it): a new account, its id returned. */
    public String createAccount(String name, int type) {
        synchronized (cloud) {
            // the app asks for sensors only for account ids of more than four characters
            String id = "account-" + (accounts.size() + 1);
            accounts.put(id, new Account(id, name, type));
            return id;
        }
    }

    /** The cloud's own administration: adds an existing user to an account with a role. */
    public void addUser(String accountId, String email, String role) {
        synchronized (cloud) {
            User user = users.get(email.toLowerCase());
            if (user == null || !accounts.containsKey(accountId)) {
                throw new IllegalArgumentException("no user " + email + " or account " + accountId);
            }
            user.roles.put(accountId, role);
            if (user.defaultAccountId == null) {
                user.defaultAccountId = accountId;
                user.selectedAccountId = accountId;
            }
        }
    }

    // ---- the app's calls ----

    private Cloud.Reply signUp(Cloud.Request request) throws Exception {
        JSONObject form = request.json();
        String email = form.optString("email").trim();
        String password = form.optString("password");
        if (email.isEmpty() || password.isEmpty()) {
            return Cloud.Reply.error(400, "An e-mail address and a password are needed to sign up.");
        }
        if (users.containsKey(email.toLowerCase())) {
            return Cloud.Reply.error(409, "The e-mail address " + email + " is already signed up.");
        }
        User user = new User(email);
        user.password = password;
        for (String field : new String[]{"firstName", "lastName", "companyName"}) {
            user.profile.put(field, form.optString(field));
        }
        for (String field : new String[]{"emailAlternative", "title", "phone", "phoneAlternative"}) {
            user.profile.put(field, "");
        }
        user.profile.put("subscriptions", subscriptions(form.optJSONObject("subscriptions"), null));
        users.put(email.toLowerCase(), user);
        String company = form.optString("companyName").trim();
        addUser(createAccount(company.isEmpty() ? email : company, ACCOUNT_TYPE), email, ACCOUNT_ADMIN_ROLE);
        return message(200, "Thank you for signing up, " + user.profile.optString("firstName")
                + ". You can log in now.");
    }

    private Cloud.Reply logIn(Cloud.Request request) throws Exception {
        JSONObject form = request.json();
        User user = users.get(form.optString("userName").trim().toLowerCase());
        if (user == null || !user.password.equals(form.optString("password"))) {
            if (user != null) {
                user.failedLoginAttempts++;
            }
            return Cloud.Reply.error(401, "The e-mail address or the password is not correct.");
        }
        user.failedLoginAttempts = 0;
        return Cloud.Reply.json(200, new JSONObject().put("status", "success").put("message", "Logged in")
                .put("data", newToken(user)));
    }

    private Cloud.Reply resetPassword(Cloud.Request request) throws Exception {
        String email = request.group(1);
        if (!users.containsKey(email.toLowerCase())) {
            return Cloud.Reply.error(404, "No user is signed up with " + email + ".");
        }
        return message(200, "An e-mail to reset your password has been sent to " + email + ".");
    }

    private Cloud.Reply getUser(Cloud.Request request) throws Exception {
        User user = self(request);
        if (user == null) {
            return Cloud.Reply.error(401, "Please log in again.");
        }
        JSONObject data = new JSONObject(user.profile.toString())
                .put("accounts", accountsClaim(user))
                .put("accountID", user.selectedAccountId)
                .put("failedLoginAttempts", String.valueOf(user.failedLoginAttempts))
                .put("status", "active")
                .put("created", user.created)
                .put("modified", user.modified);
        return Cloud.Reply.data(data);
    }

    private Cloud.Reply updateUser(Cloud.Request request) throws Exception {
        User user = self(request);
        if (user == null) {
            return Cloud.Reply.error(401, "Please log in again.");
        }
        JSONObject changes = request.json();
        for (String field : new String[]{"emailAlternative", "firstName", "lastName", "title", "phone",
                "phoneAlternative", "companyName"}) {
            if (changes.has(field)) {
                user.profile.put(field, changes.getString(field));
            }
        }
        if (changes.has("subscriptions")) {
            user.profile.put("subscriptions", subscriptions(changes.getJSONObject("subscriptions"),
                    user.profile.getJSONObject("subscriptions")));
        }
        user.modified = String.valueOf(System.currentTimeMillis());
        return Cloud.Reply.json(200, new JSONObject().put("status", "success")
                .put("message", "Your information is saved.").put("data", new JSONObject(user.profile.toString())));
    }

    private Cloud.Reply changeAccount(Cloud.Request request) throws Exception {
        String email = userOf(request);
        String accountId = request.group(1);
        if (email == null) {
            return Cloud.Reply.error(401, "Please log in again.");
        }
        if (!isMember(email, accountId)) {
            return Cloud.Reply.error(403, "You do not belong to the account " + accountId + ".");
        }
        User user = users.get(email.toLowerCase());
        user.selectedAccountId = accountId;
        return Cloud.Reply.data(newToken(user));
    }

    private Cloud.Reply logOut(Cloud.Request request) throws Exception {
        String token = token(request);
        if (token == null || sessions.remove(token) == null) {
            return Cloud.Reply.error(401, "You are not logged in.");
        }
        return message(200, "Logged out");
    }

    private Cloud.Reply deleteUser(Cloud.Request request) throws Exception {
        User user = self(request);
        if (user == null) {
            return Cloud.Reply.error(401, "Please log in again.");
        }
        users.remove(user.email.toLowerCase());
        sessions.values().removeIf(user.email::equals);
        return message(200, "The user " + user.email + " is deleted.");
    }

    private Cloud.Reply mobileClientInfo(Cloud.Request request) throws Exception {
        String email = userOf(request);
        if (email == null) {
            return Cloud.Reply.error(401, "Please log in again.");
        }
        users.get(email.toLowerCase()).deviceData = request.json().optJSONObject("deviceData");
        return message(200, "Mobile client information saved.");
    }

    // ---- helpers ----

    /** The user named in the path (group 1) when the request's token is theirs, else null. */
    private User self(Cloud.Request request) {
        String email = userOf(request);
        return email != null && email.equalsIgnoreCase(request.group(1)) ? users.get(email.toLowerCase()) : null;
    }

    private static String token(Cloud.Request request) {
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer")) {
            return null;
        }
        String token = authorization.substring("Bearer".length());
        return (token.startsWith(":") ? token.substring(1) : token).trim();
    }

    /** Both subscription keys, from the sent values, else the earlier ones, else false. */
    private static JSONObject subscriptions(JSONObject sent, JSONObject earlier) throws Exception {
        JSONObject result = new JSONObject();
        for (String key : new String[]{"productAlerts", "veryLimitedNotificationsOfSales"}) {
            boolean before = earlier != null && earlier.optBoolean(key);
            result.put(key, sent != null && sent.has(key) ? sent.getBoolean(key) : before);
        }
        return result;
    }

    /** The accounts as the token's claim and the user info list them: id, role, name, type, isDefault, isSelected. */
    private JSONArray accountsClaim(User user) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> role : user.roles.entrySet()) {
            Account account = accounts.get(role.getKey());
            list.put(new JSONObject().put("id", account.id).put("role", role.getValue()).put("name", account.name)
                    .put("type", account.type).put("isDefault", account.id.equals(user.defaultAccountId))
                    .put("isSelected", account.id.equals(user.selectedAccountId)));
        }
        return list;
    }

    /** An unsigned JWT (alg none): the user's accounts and the selected one; remembered as a session. */
    private String newToken(User user) throws Exception {
        JSONObject claims = new JSONObject().put("email", user.email).put("accounts", accountsClaim(user))
                .put("selected_account_id", user.selectedAccountId).put("iat", System.currentTimeMillis() / 1000)
                .put("jti", String.valueOf(++tokenCount));
        String token = base64(new JSONObject().put("alg", "none").put("typ", "JWT")) + "." + base64(claims) + ".";
        sessions.put(token, user.email);
        return token;
    }

    private static String base64(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Cloud.Reply message(int status, String message) throws Exception {
        return Cloud.Reply.json(status, new JSONObject().put("status", "success").put("message", message));
    }
}
