// Stand-in for the app's API server (me / zone / take), for local runs and tests; not the real server.
// java stubs/server/ApiServer.java <stateDir> <httpsPort> [dataDir]  (JDK 17, no libraries). Serves HTTPS on
// 127.0.0.1:<httpsPort>, plain HTTP on each server's apiPort, and a checkip.amazonaws.com proxy on <httpsPort>+1.
// Data (dataDir, default this folder): settings.properties, servers.tsv, *.ovpn. State (stateDir): server.p12,
// server.crt, truststore.p12 (password changeit), devices.properties, requests.log, commands.log.
import com.sun.net.httpserver.*;
import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardOpenOption.*;

public class ApiServer {
  static final Set<String> BOOLS = Set.of("beforeActMethod", "mActive", "dontSecondInt", "dontFirstInt",
      "dontFirstNat", "dontAAO", "avoidSp", "liset", "http1", "cert", "npool");
  static final Set<String> INTS = Set.of("beforeActTimeout", "afterActTimeout", "afterActTimerTimeout", "livar");
  static Path state, data;
  static final Properties settings = new Properties(), devices = new Properties(); // ghost id -> "token {device}"
  static final List<Map<String, String>> servers = new ArrayList<>();
  static final Map<String, Deque<Long>> takes = new HashMap<>();
  static final SecureRandom rnd = new SecureRandom();

  public static void main(String[] a) throws Exception {
    state = Files.createDirectories(Paths.get(a[0]));
    int port = Integer.parseInt(a[1]);
    data = a.length > 2 ? Paths.get(a[2])
        : Paths.get(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
    try (Reader r = Files.newBufferedReader(data.resolve("settings.properties"))) { settings.load(r); }
    Path dev = state.resolve("devices.properties");
    if (Files.exists(dev)) try (Reader r = Files.newBufferedReader(dev)) { devices.load(r); }
    String[] cols = null;
    for (String line : Files.readAllLines(data.resolve("servers.tsv"))) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] f = line.split("\t");
      if (cols == null) { cols = f; continue; }
      Map<String, String> s = new HashMap<>();
      for (int i = 0; i < cols.length && i < f.length; i++) if (!f[i].isBlank() && !f[i].equals("-")) s.put(cols[i], f[i].trim());
      servers.add(s);
    }

    Path ks = state.resolve("server.p12"), crt = state.resolve("server.crt"), ts = state.resolve("truststore.p12");
    if (!Files.exists(ks)) keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity",
        "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", ks.toString());
    if (!Files.exists(crt)) keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", ks.toString(), "-file", crt.toString());
    if (!Files.exists(ts)) keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", crt.toString(), "-keystore", ts.toString());
    KeyStore k = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(ks)) { k.load(in, "changeit".toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(k, "changeit".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);

    HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    api.setHttpsConfigurator(new HttpsConfigurator(ctx));
    api.createContext("/", ApiServer::api);
    api.start();
    for (Map<String, String> s : servers) { // the reachability probes of GhostMain
      if (!s.containsKey("apiPort")) continue;
      String body = "ghost_wire".equals(s.get("protocol")) ? "{\"errors\":[{\"message\":\"Must provide query string.\"}]}" : "Error: 404";
      HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(s.get("apiPort"))), 0);
      h.createContext("/", x -> reply(x, 200, body, "text/plain", "127.0.0.1:" + s.get("apiPort") + x.getRequestURI(), "probe 200"));
      h.start();
    }
    HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", port + 1), 0);
    proxy.createContext("/", x -> { // requests arrive in absolute form: GET http://checkip.amazonaws.com/
      boolean ok = "checkip.amazonaws.com".equalsIgnoreCase(x.getRequestURI().getHost());
      String ip = x.getRemoteAddress().getAddress().getHostAddress();
      reply(x, ok ? 200 : 502, ok ? ip + "\n" : "Bad Gateway", "text/plain", x.getRequestURI().toString(), "proxy " + (ok ? 200 : 502));
    });
    proxy.start();
    System.out.println("ready");
    System.out.flush();
  }

  static void keytool(String... args) throws Exception {
    List<String> c = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-storetype", "PKCS12",
        "-storepass", "changeit"));
    c.addAll(List.of(args));
    Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
  }

  static void api(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath(), cmd = "-";
    Map<String, Object> r;
    try {
      Map<String, String> b = parse(new String(x.getRequestBody().readAllBytes(), UTF_8));
      String g = b.getOrDefault("ghost_id", "");
      cmd = path.equals("/me") ? (g.isEmpty() ? "-" : devices.containsKey(g) ? "update" : "register") : b.getOrDefault("command_type", "-");
      synchronized (ApiServer.class) {
        r = path.equals("/me") ? me(b) : path.equals("/zone") ? zone(b) : path.equals("/take") ? take(b) : Map.of("code", 404);
      }
    } catch (Exception e) {
      r = Map.of("code", 400);
    }
    if (r == null) reply(x, 429, "Too Many Requests", "text/plain", path, cmd + " 429");
    else reply(x, 200, json(r), "application/json", path, cmd + " " + r.get("code"));
  }

  static Map<String, Object> me(Map<String, String> b) throws IOException {
    String g = b.get("ghost_id");
    if (g == null || g.isEmpty()) return Map.of("code", 400);
    byte[] t = new byte[16];
    rnd.nextBytes(t);
    String token = HexFormat.of().formatHex(t);
    Map<String, String> d = new TreeMap<>(devices.containsKey(g) ? parse(devices.getProperty(g).split(" ", 2)[1]) : Map.of());
    d.putAll(b);
    devices.setProperty(g, token + " " + json(d)); // replaces the device's old token
    try (Writer w = Files.newBufferedWriter(state.resolve("devices.properties"))) { devices.store(w, "ghost id = token {device}"); }
    Map<String, Object> imp = new TreeMap<>();
    for (String key : settings.stringPropertyNames()) {
      String v = settings.getProperty(key).trim();
      if (!key.equals("rateLimit")) imp.put(key, BOOLS.contains(key) ? (Object) Boolean.valueOf(v) : INTS.contains(key) ? (Object) Integer.valueOf(v) : v);
    }
    return map("code", 200, "token", token, "imp", imp);
  }

  static String owner(String token) {
    for (String g : devices.stringPropertyNames()) if (token != null && !token.isEmpty() && devices.getProperty(g).startsWith(token + " ")) return g;
    return null;
  }

  static Map<String, Object> zone(Map<String, String> b) {
    if (owner(b.get("access_token")) == null) return Map.of("code", 401);
    Set<String> codes = new LinkedHashSet<>();
    for (Map<String, String> s : servers) if (s.get("protocol").equals(b.get("desired_protocol")) && s.containsKey("country")) codes.add(s.get("country"));
    return map("code", 200, "result", new ArrayList<>(codes));
  }

  static Map<String, Object> take(Map<String, String> b) throws IOException {
    String token = b.get("access_token"), g = owner(token), c = b.getOrDefault("command_type", "");
    if (g == null) return Map.of("code", 401);
    int limit = Integer.parseInt(settings.getProperty("rateLimit", "0").trim());
    if (limit > 0) {
      Deque<Long> d = takes.computeIfAbsent(token, t -> new ArrayDeque<>());
      long now = System.currentTimeMillis();
      while (!d.isEmpty() && now - d.peekFirst() >= 60_000) d.pollFirst();
      if (d.size() >= limit) return null;
      d.addLast(now);
    }
    if (List.of("update", "error", "switched").contains(c)) {
      String line = String.join("\t", new Date().toString(), g, c, b.getOrDefault("server_name", "-"),
          b.getOrDefault("country", "-"), b.getOrDefault("desired_protocol", "-"), b.getOrDefault("constant_ip", "-"));
      System.out.println("command " + line);
      Files.writeString(state.resolve("commands.log"), line + "\n", CREATE, APPEND);
      return Map.of("code", 200);
    }
    if (!c.equals("first") && !c.equals("retry")) return Map.of("code", 400);
    String country = b.getOrDefault("country", "");
    List<String> blocked = Arrays.asList(b.getOrDefault("blocked_list", "").split(","));
    List<Map<String, String>> any = new ArrayList<>(), here = new ArrayList<>();
    for (Map<String, String> s : servers) {
      if (!s.get("protocol").equals(b.get("desired_protocol")) || blocked.contains(s.get("name"))) continue;
      any.add(s);
      if (country.equals("optimized") || country.equals(s.get("country"))) here.add(s);
    }
    if (here.isEmpty()) return Map.of("code", any.isEmpty() ? 430 : 420);
    Map<String, String> s = here.get(0);
    if (s.getOrDefault("busy", "0").equals("1")) return Map.of("code", 421);
    Map<String, Object> res = map("serverName", s.get("name"));
    if (s.containsKey("host") && s.containsKey("port")) res.put("endpoint", s.get("host") + ":" + s.get("port"));
    if (s.containsKey("apiPort")) res.put("serverApiPort", s.get("apiPort"));
    if (s.get("protocol").equals("ghost_wire")) {
      if (s.containsKey("publicKey")) res.put("publicKey", s.get("publicKey"));
      byte[] key = new byte[32]; // a fresh Curve25519 private key
      rnd.nextBytes(key);
      key[0] &= (byte) 248; key[31] &= 127; key[31] |= 64;
      res.put("privateKey", Base64.getEncoder().encodeToString(key));
      for (String f : List.of("address", "dns")) if (s.containsKey(f)) res.put(f, s.get(f));
    } else if (s.containsKey("config")) { // line breaks sent as backslash + n, as GhostMain expects
      res.put("config", Files.readString(data.resolve(s.get("config"))).replace("\r", "").replace("\n", "\\n"));
    }
    return map("code", 200, "result", res);
  }

  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  // Logs "METHOD path command code" to stdout and <stateDir>/requests.log.
  static void reply(HttpExchange x, int status, String body, String type, String what, String note) throws IOException {
    x.getRequestBody().readAllBytes();
    byte[] out = body.getBytes(UTF_8);
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, out.length);
    x.getResponseBody().write(out);
    x.close();
    String line = x.getRequestMethod() + " " + what + " " + note;
    synchronized (ApiServer.class) {
      System.out.println(line);
      Files.writeString(state.resolve("requests.log"), line + "\n", CREATE, APPEND);
    }
  }

  static String json(Object o) {
    if (o instanceof Map<?, ?> m) {
      StringJoiner j = new StringJoiner(",", "{", "}");
      m.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
      return j.toString();
    }
    if (o instanceof List<?> l) {
      StringJoiner j = new StringJoiner(",", "[", "]");
      l.forEach(v -> j.add(json(v)));
      return j.toString();
    }
    if (!(o instanceof String s)) return String.valueOf(o);
    StringBuilder sb = new StringBuilder("\"");
    for (char ch : s.toCharArray()) {
      if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
      else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
      else sb.append(ch);
    }
    return sb.append('"').toString();
  }

  // Flat JSON object of strings / booleans / numbers -> map of strings.
  static Map<String, String> parse(String s) {
    Map<String, String> m = new LinkedHashMap<>();
    int i = skip(s, s.indexOf('{') + 1);
    while (s.charAt(i) != '}') {
      if (s.charAt(i) == ',') { i = skip(s, i + 1); continue; }
      StringBuilder k = new StringBuilder(), v = new StringBuilder();
      i = skip(s, skip(s, str(s, i, k)) + 1); // past the ':'
      if (s.charAt(i) == '"') i = str(s, i, v);
      else while (",} \t\r\n".indexOf(s.charAt(i)) < 0) v.append(s.charAt(i++));
      m.put(k.toString(), v.toString());
      i = skip(s, i);
    }
    return m;
  }

  static int skip(String s, int i) {
    while (Character.isWhitespace(s.charAt(i))) i++;
    return i;
  }

  static int str(String s, int i, StringBuilder out) {
    if (s.charAt(i) != '"') throw new IllegalArgumentException("expected a string at " + i);
    for (i++; s.charAt(i) != '"'; i++) {
      char c = s.charAt(i);
      if (c == '\\') {
        c = s.charAt(++i);
        if (c == 'u') { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
        else if ("nrtbf".indexOf(c) >= 0) c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
      }
      out.append(c);
    }
    return i + 1;
  }
}
