// Stand-in for the app's back ends, for local runs and tests: the consumer accounts sign-in API
// (the app's accounts Retrofit service), the VPN API (BraveTroApi), the Parse endpoints the code
// calls, the public-IP check and the locations' flag images, all on one loopback port. Plain JDK,
// one file, no app classes:
//   java stubs/server/StubServer.java [port] [dataDir]
// It answers from the request and the JSON files in dataDir (default stubs/server/data), and
// serves the PNGs of dataDir/flags (placeholders, one solid disc each) under /flags/. The
// licence endpoints (POST/GET /api/app/auth) always refuse, and register always refuses because
// it cannot verify the store purchase it carries.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

  /** Data-file strings may contain this; it becomes the URL the caller reached this server by. */
  static final String BASE_URL = "{BASE_URL}";

  static final Pattern FAVORITE = Pattern.compile("/api/app/vpnlocations/([^/]+)/favorite");
  static final Pattern LOCATIONS = Pattern.compile("/api/app/vpnlocations/([^/]+)");
  static final Pattern FLAG = Pattern.compile("/flags/([A-Za-z0-9_-]+\\.png)");

  final Map<String, Object> accountsFile;
  final List<Map<String, Object>> accounts;
  final Map<String, Object> configFile;
  final Map<String, Object> locationsFile;
  final List<Map<String, Object>> locations;
  final Map<String, Object> parseConfigFile;
  /** Folder of the flag images the locations' icon URLs name. */
  final Path flags;

  /** Failed explicit logins per account email (lower case). */
  final Map<String, Integer> failures = new HashMap<>();
  /** Lockout end (epoch ms) per account email (lower case), set after too many failures. */
  final Map<String, Long> lockedUntil = new HashMap<>();
  /** Temporary application tokens of completed registrations; register never completes here. */
  final Map<String, Map<String, Object>> temporaryTokens = new HashMap<>();
  /** Installation ids created through POST /api/app/installations. */
  final Set<String> installations = new LinkedHashSet<>();
  /** Favourite location ids per session token. */
  final Map<String, Set<String>> favorites = new HashMap<>();

  @SuppressWarnings("unchecked")
  StubServer(Path dataDir) throws IOException {
    accountsFile = (Map<String, Object>) Json.parse(Files.readString(dataDir.resolve("accounts.json")));
    accounts = (List<Map<String, Object>>) accountsFile.get("accounts");
    configFile = (Map<String, Object>) Json.parse(Files.readString(dataDir.resolve("config.json")));
    locationsFile = (Map<String, Object>) Json.parse(Files.readString(dataDir.resolve("locations.json")));
    locations = (List<Map<String, Object>>) locationsFile.get("locations");
    parseConfigFile = (Map<String, Object>) Json.parse(Files.readString(dataDir.resolve("parse-config.json")));
    flags = dataDir.resolve("flags");
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
    StubServer stub = new StubServer(dataDir);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", stub::handle);
    server.start();
    System.out.println("stub server listening on http://127.0.0.1:" + server.getAddress().getPort());
    System.out.flush();
  }

  /** One exchange: its parsed body and the reply to send. */
  static class Call {
    final HttpExchange exchange;
    final String method;
    final String path;
    final String query;
    final Object body;
    final String baseUrl;

    Call(HttpExchange exchange, Object body) {
      this.exchange = exchange;
      this.method = exchange.getRequestMethod();
      this.path = exchange.getRequestURI().getPath();
      this.query = exchange.getRequestURI().getQuery();
      this.body = body;
      String host = exchange.getRequestHeaders().getFirst("Host");
      this.baseUrl = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
    }

    String field(String name) {
      if (!(body instanceof Map)) {
        return null;
      }
      Object value = ((Map<?, ?>) body).get(name);
      return value == null ? null : value.toString();
    }

    /** The session token of "Authorization: Bearer <token>", or null when there is none. */
    String sessionToken() {
      String header = exchange.getRequestHeaders().getFirst("Authorization");
      // Unlike HTTP, which treats the auth scheme name as case-insensitive, this check needs
      // exactly "Bearer" followed by one space, so a header of "bearer abc" gives null here and
      // every /api/app/ route behind the session check answers 401 with code 1.
      if (header == null || !header.startsWith("Bearer ")) {
        return null;
      }
      String token = header.substring("Bearer ".length()).trim();
      return token.isEmpty() ? null : token;
    }
  }

  /** A JSON value to write, or a byte[] sent as it is under the Content-Type of its headers. */
  static class Reply {
    final int status;
    final Object json;
    final Map<String, String> headers = new LinkedHashMap<>();

    Reply(int status, Object json) {
      this.status = status;
      this.json = json;
    }
  }

  void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      String text = readBody(exchange.getRequestBody());
      Object body = null;
      if (!text.isBlank()) {
        try {
          body = Json.parse(text);
        } catch (IllegalArgumentException e) {
          body = null;
        }
      }
      Call call = new Call(exchange, body);
      synchronized (this) {
        reply = route(call);
      }
      System.out.println(call.method + " " + exchange.getRequestURI() + " -> " + reply.status);
    } catch (RuntimeException e) {
      e.printStackTrace();
      reply = new Reply(500, map("message", String.valueOf(e)));
    }
    send(exchange, reply);
  }

  Reply route(Call call) {
    String m = call.method;
    String p = call.path;
    // Public-IP check
    if ("GET".equals(m) && "/ip".equals(p)) {
      return new Reply(200, map("ip", call.exchange.getRemoteAddress().getAddress().getHostAddress()));
    }
    // Consumer accounts API
    if ("POST".equals(m) && "/api/account/login/explicit".equals(p)) {
      return explicitLogin(call);
    }
    if ("POST".equals(m) && "/api/account/login/implicit".equals(p)) {
      return implicitLogin(call);
    }
    if ("POST".equals(m) && "/api/account/register".equals(p)) {
      return register(call);
    }
    if ("POST".equals(m) && "/api/account/requests/password".equals(p)) {
      return resetPassword(call);
    }
    // Flag images the locations name
    Matcher flag = FLAG.matcher(p);
    if ("GET".equals(m) && flag.matches() && Files.isRegularFile(flags.resolve(flag.group(1)))) {
      return image(flags.resolve(flag.group(1)));
    }
    // Parse
    if ("GET".equals(m) && "/parse/config".equals(p)) {
      return new Reply(200, substitute(parseConfigFile, call.baseUrl));
    }
    if ("POST".equals(m) && p.startsWith("/parse/functions/")) {
      return parseFunction(call, p.substring("/parse/functions/".length()));
    }
    // VPN API
    if ("/api/app/auth".equals(p) && ("POST".equals(m) || "GET".equals(m))) {
      return licenceRefused();
    }
    if ("POST".equals(m) && "/api/app/installations".equals(p)) {
      return createInstallation(call);
    }
    if ("GET".equals(m) && "/api/app/config".equals(p)) {
      return new Reply(200, map("data", substitute(configFile, call.baseUrl)));
    }
    if (p.startsWith("/api/app/")) {
      String session = call.sessionToken();
      if (session == null) {
        return apiError(401, 1);
      }
      Matcher favorite = FAVORITE.matcher(p);
      if (favorite.matches() && ("POST".equals(m) || "DELETE".equals(m))) {
        return favorite(session, favorite.group(1), "POST".equals(m));
      }
      Matcher filter = LOCATIONS.matcher(p);
      if ("GET".equals(m) && filter.matches()) {
        return vpnLocations(call, session, filter.group(1));
      }
      if ("POST".equals(m) && "/api/app/logout".equals(p)) {
        return logout(call, session);
      }
      if ("GET".equals(m) && "/api/app/probe".equals(p)) {
        return new Reply(204, null);
      }
    }
    return new Reply(404, map("message", "No route for " + m + " " + p));
  }

  // ---- Consumer accounts API ----

  Map<String, Object> findAccount(String email) {
    if (email == null) {
      return null;
    }
    for (Map<String, Object> account : accounts) {
      if (email.trim().equalsIgnoreCase((String) account.get("email"))) {
        return account;
      }
    }
    return null;
  }

  /** Seconds the account stays locked, or 0 when it is not locked. */
  long lockedSeconds(Map<String, Object> account) {
    if (Boolean.TRUE.equals(account.get("locked"))) {
      return ((Number) account.get("lockedOutTimeInSeconds")).longValue();
    }
    Long until = lockedUntil.get(key(account));
    long left = until == null ? 0 : until - System.currentTimeMillis();
    if (left <= 0) {
      return 0;
    }
    return (left + 999) / 1000;
  }

  static String key(Map<String, Object> account) {
    return ((String) account.get("email")).toLowerCase();
  }

  Reply explicitLogin(Call call) {
    String email = call.field("CustomerIdentifier");
    String password = call.field("Password");
    if (email == null || email.isBlank()) {
      return new Reply(400, map("CustomerIdentifier", List.of("The CustomerIdentifier field is required.")));
    }
    Map<String, Object> account = findAccount(email);
    if (account == null) {
      return new Reply(401, null);
    }
    long locked = lockedSeconds(account);
    if (locked > 0) {
      return new Reply(403, map("lockedOutTimeInSeconds", locked));
    }
    if (!account.get("password").equals(password)) {
      int failed = failures.merge(key(account), 1, Integer::sum);
      if (failed >= ((Number) accountsFile.get("maxFailedLogins")).intValue()) {
        failures.remove(key(account));
        lockedUntil.put(key(account), System.currentTimeMillis()
            + ((Number) accountsFile.get("lockoutSeconds")).longValue() * 1000);
      }
      return new Reply(401, null);
    }
    failures.remove(key(account));
    return loginResponse(account);
  }

  Reply implicitLogin(Call call) {
    Map<String, Object> account = temporaryTokens.get(call.field("ApplicationToken"));
    if (account == null) {
      return new Reply(401, null);
    }
    long locked = lockedSeconds(account);
    if (locked > 0) {
      return new Reply(403, map("lockedOutTimeInSeconds", locked));
    }
    return loginResponse(account);
  }

  /** An unsigned JWT ("alg":"none") carrying the account's licence code as SecureWifiId. */
  Reply loginResponse(Map<String, Object> account) {
    long lifetime = ((Number) accountsFile.get("tokenLifetimeSeconds")).longValue();
    long now = System.currentTimeMillis() / 1000;
    Map<String, Object> header = map("alg", "none", "typ", "JWT");
    Map<String, Object> payload = map("sub", account.get("email"), "SecureWifiId", account.get("SecureWifiId"),
        "iat", now, "exp", now + lifetime);
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    String token = encoder.encodeToString(Json.write(header).getBytes(StandardCharsets.UTF_8)) + "."
        + encoder.encodeToString(Json.write(payload).getBytes(StandardCharsets.UTF_8)) + ".";
    return new Reply(200, map("access_token", token, "expires_in", lifetime, "token_type", "Bearer"));
  }

  Reply register(Call call) {
    if (findAccount(call.field("email")) != null) {
      return new Reply(409, map("error", map("code", 409, "message", "An account with this email already exists.")));
    }
    // The order_token is a store purchase this stand-in has no way to verify, so no account is made.
    return new Reply(422, map("error", map("code", 422, "message", "The store purchase could not be verified.")));
  }

  Reply resetPassword(Call call) {
    String email = call.field("email");
    Map<String, Object> account = findAccount(email);
    if (account == null) {
      return new Reply(400, map("Email", List.of("No account found for " + email + ".")));
    }
    long locked = lockedSeconds(account);
    if (locked > 0) {
      return new Reply(403, map("lockedOutTimeInSeconds", locked));
    }
    return new Reply(202, null);
  }

  // ---- Parse ----

  Reply parseFunction(Call call, String name) {
    if ("syncVPNAcccountDetails".equals(name)) {
      String username = call.field("username");
      String password = call.field("password");
      if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
        return new Reply(400, map("code", 141, "error", "username and password are required."));
      }
      return new Reply(200, map("result", true));
    }
    return new Reply(400, map("code", 141, "error", "Invalid function: \"" + name + "\""));
  }

  // ---- VPN API ----

  /** The licence server's answer: this stand-in never accepts a licence or a session. */
  Reply licenceRefused() {
    return apiError(401, 2);
  }

  static Reply apiError(int status, int code) {
    return new Reply(status, map("status", status, "code", code));
  }

  Reply createInstallation(Call call) {
    String id = call.field("installationId");
    if (id == null || id.isEmpty()) {
      return apiError(400, 1);
    }
    if (!installations.add(id)) {
      return apiError(409, 1);
    }
    return new Reply(200, map("data", map("installationId", id)));
  }

  Map<String, Object> findLocation(String id) {
    for (Map<String, Object> location : locations) {
      if (id.equals(location.get("objectId"))) {
        return location;
      }
    }
    return null;
  }

  Reply favorite(String session, String id, boolean add) {
    if (findLocation(id) == null) {
      return apiError(404, 1);
    }
    Set<String> mine = favorites.computeIfAbsent(session, s -> new LinkedHashSet<>());
    if (add ? !mine.add(id) : !mine.remove(id)) {
      return add ? apiError(409, 1) : apiError(404, 2);
    }
    return new Reply(200, map("status", 200));
  }

  Reply vpnLocations(Call call, String session, String filter) {
    Map<String, Object> lists = new LinkedHashMap<>();
    Set<String> mine = favorites.getOrDefault(session, Set.of());
    for (String name : filter.split(",")) {
      name = name.trim();
      List<Object> list = new ArrayList<>();
      for (Map<String, Object> location : locations) {
        boolean in = "favorite".equals(name) ? mine.contains(location.get("objectId"))
            : Boolean.TRUE.equals(location.get(name));
        if (in) {
          list.add(substitute(publicFields(location), call.baseUrl));
        }
      }
      if ("nearest".equals(name)) {
        lists.put(name, list.isEmpty() ? null : list.get(0));
      } else if (List.of("public", "recommended", "favorite", "private").contains(name)) {
        lists.put(name, list);
      } else {
        return apiError(400, 3);
      }
    }
    Reply reply = new Reply(200, map("data", map("vpnLocations", lists)));
    Object deploy = locationsFile.get("lastDeployAt");
    reply.headers.put("X-SVPNAPI-Last-Deploy-At", deploy == null ? "none" : deploy.toString());
    return reply;
  }

  /** A location as the API sends it: without the data file's list flags. */
  static Map<String, Object> publicFields(Map<String, Object> location) {
    Map<String, Object> copy = new LinkedHashMap<>(location);
    for (String flag : List.of("public", "recommended", "nearest", "private")) {
      copy.remove(flag);
    }
    return copy;
  }

  Reply logout(Call call, String session) {
    String id = call.field("installationId");
    if (id == null || !installations.contains(id)) {
      return apiError(400, 1);
    }
    favorites.remove(session);
    return new Reply(200, map("status", 200));
  }

  // ---- helpers ----

  static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /** A copy of a JSON value with {BASE_URL} in every string replaced by baseUrl. */
  static Object substitute(Object value, String baseUrl) {
    if (value instanceof String) {
      return ((String) value).replace(BASE_URL, baseUrl);
    }
    if (value instanceof Map) {
      Map<String, Object> copy = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        copy.put((String) e.getKey(), substitute(e.getValue(), baseUrl));
      }
      return copy;
    }
    if (value instanceof List) {
      List<Object> copy = new ArrayList<>();
      for (Object item : (List<?>) value) {
        copy.add(substitute(item, baseUrl));
      }
      return copy;
    }
    return value;
  }

  static Reply image(Path file) {
    try {
      Reply reply = new Reply(200, Files.readAllBytes(file));
      reply.headers.put("Content-Type", "image/png");
      return reply;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static String readBody(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString(StandardCharsets.UTF_8);
  }

  static void send(HttpExchange exchange, Reply reply) throws IOException {
    for (Map.Entry<String, String> header : reply.headers.entrySet()) {
      exchange.getResponseHeaders().set(header.getKey(), header.getValue());
    }
    if (reply.json == null) {
      exchange.sendResponseHeaders(reply.status, -1);
      exchange.close();
      return;
    }
    byte[] bytes;
    if (reply.json instanceof byte[]) {
      bytes = (byte[]) reply.json;
    } else {
      bytes = Json.write(reply.json).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    }
    exchange.sendResponseHeaders(reply.status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
  static class Json {
    private final String text;
    private int pos;

    private Json(String s) {
      this.text = s;
    }

    static Object parse(String text) {
      Json json = new Json(text);
      Object value = json.value();
      json.space();
      if (json.pos != text.length()) {
        throw json.error();
      }
      return value;
    }

    private IllegalArgumentException error() {
      return new IllegalArgumentException("Bad JSON at " + pos);
    }

    private void space() {
      while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
        pos++;
      }
    }

    private boolean take(char c) {
      space();
      if (pos < text.length() && text.charAt(pos) == c) {
        pos++;
        return true;
      }
      return false;
    }

    private Object value() {
      space();
      if (pos >= text.length()) {
        throw error();
      }
      char c = text.charAt(pos);
      if (c == '{') {
        pos++;
        Map<String, Object> map = new LinkedHashMap<>();
        if (take('}')) {
          return map;
        }
        do {
          space();
          String key = string();
          if (!take(':')) {
            throw error();
          }
          map.put(key, value());
        } while (take(','));
        if (!take('}')) {
          throw error();
        }
        return map;
      }
      if (c == '[') {
        pos++;
        List<Object> list = new ArrayList<>();
        if (take(']')) {
          return list;
        }
        do {
          list.add(value());
        } while (take(','));
        if (!take(']')) {
          throw error();
        }
        return list;
      }
      if (c == '"') {
        return string();
      }
      for (String word : new String[] {"true", "false", "null"}) {
        if (text.startsWith(word, pos)) {
          pos += word.length();
          return "null".equals(word) ? null : Boolean.valueOf(word);
        }
      }
      int start = pos;
      // Unlike strict JSON, a leading plus sign or leading zeros pass here: "+5" fails the -?\d+
      // test and becomes Double 5.0, and "007" becomes Long 7, where a JSON parser would reject
      // both.
      while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
        pos++;
      }
      String number = text.substring(start, pos);
      try {
        // An integer beyond the long range, such as "99999999999999999999", matches -?\d+ and
        // makes Long.valueOf throw, so it is reported as bad JSON, although JSON itself sets no
        // limit on size.
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
      } catch (NumberFormatException e) {
        throw error();
      }
    }

    private String string() {
      if (pos >= text.length() || text.charAt(pos) != '"') {
        throw error();
      }
      pos++;
      StringBuilder sb = new StringBuilder();
      while (pos < text.length()) {
        char c = text.charAt(pos++);
        if (c == '"') {
          return sb.toString();
        }
        if (c == '\\') {
          if (pos >= text.length()) {
            throw error();
          }
          char escaped = text.charAt(pos++);
          switch (escaped) {
            case 'n': sb.append('\n'); break;
            case 't': sb.append('\t'); break;
            case 'r': sb.append('\r'); break;
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'u':
              if (pos + 4 > text.length()) {
                throw error();
              }
              sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
              pos += 4;
              break;
            // Any other escaped character is kept as it is, so "\/" gives "/" as JSON defines, but
            // "\x" gives "x" where a JSON parser would reject the string.
            default: sb.append(escaped);
          }
        } else {
          sb.append(c);
        }
      }
      throw error();
    }

    static String write(Object value) {
      StringBuilder sb = new StringBuilder();
      write(sb, value);
      return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
      if (value == null || value instanceof Boolean || value instanceof Number) {
        sb.append(value);
      } else if (value instanceof Map) {
        sb.append('{');
        boolean first = true;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
          if (!first) {
            sb.append(',');
          }
          first = false;
          quote(sb, String.valueOf(e.getKey()));
          sb.append(':');
          write(sb, e.getValue());
        }
        sb.append('}');
      } else if (value instanceof List) {
        sb.append('[');
        boolean first = true;
        for (Object item : (List<?>) value) {
          if (!first) {
            sb.append(',');
          }
          first = false;
          write(sb, item);
        }
        sb.append(']');
      } else {
        quote(sb, value.toString());
      }
    }

    private static void quote(StringBuilder sb, String text) {
      sb.append('"');
      for (char c : text.toCharArray()) {
        switch (c) {
          case '"': sb.append("\\\""); break;
          case '\\': sb.append("\\\\"); break;
          case '\n': sb.append("\\n"); break;
          case '\r': sb.append("\\r"); break;
          case '\t': sb.append("\\t"); break;
          default:
            if (c < 0x20) {
              sb.append(String.format("\\u%04x", (int) c));
            } else {
              sb.append(c);
            }
        }
      }
      sb.append('"');
    }
  }
}
