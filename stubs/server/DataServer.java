// Stand-in for the app's data server (guide, game info, player DB, image pack, audio), used by
// the README's manual run and by the tests. It is not part of the app. It answers what
// /work/shared/STUBS.md describes, built per request from a small data file (stubs/data.txt), and
// the rtsp:// streams that the media stand-in sends here (any other path, signed or not).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class DataServer {
    public static final int DEFAULT_PORT = 8642;
    /** passwdHash of com.brilavex.utils.UrlSigner, and the user it signs with. */
    static final String SECRET = "SECRET_PLACEHOLDER";
    static final String USER = "demo_user";

    // Switches for tests: each makes the server give another answer the app handles.
    /** Guide VERSION; starts as the data file's. "1.1.0" = optional upgrade, "1.1.0!" = required. */
    public volatile String version;
    /** Subscriber ids (subid or handsetid) whose subscription is current; from SUBSCRIBER lines. */
    public final List<String> subscribers = new CopyOnWriteArrayList<String>();
    /** The guide lists no games. */
    public volatile boolean noGames;
    /** The image pack stops in the middle of an image. */
    public volatile boolean brokenImages;
    /** Signed audio is refused with 403, as a bad signature is. */
    public volatile boolean refuseAudio;
    /** Every route answers HTTP 500 without a body (the app's openInputStream then throws). */
    public volatile boolean down;
    /** Game id to the INNING (state) given in place of the data file's, e.g. a game that went live. */
    public final Map<String, String> innings = new ConcurrentHashMap<String, String>();

    private final Map<String, List<String[]>> recs = new HashMap<String, List<String[]>>();
    private final String base;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);

    private DataServer(int port, String dataFile) throws IOException {
        load(Paths.get(dataFile));
        version = one("VERSION");
        for (String[] r : all("SUBSCRIBER")) subscribers.add(f(r, 1));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        String[] routes = {"/guide", "/info", "/roster", "/images/", "/audio/", "/"};
        for (final String route : routes) {
            http.createContext(route, ex -> handle(route, ex));
        }
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) answering from dataFile. */
    public static DataServer start(int port, String dataFile) throws IOException {
        return new DataServer(port, dataFile);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT": the guide URL is base + "/guide". */
    public String baseUrl() {
        return base;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String data = args.length > 1 ? args[1] : "stubs/data.txt";
        DataServer s = start(port, data);
        System.out.println("Data server stand-in on " + s.base + " (guide: " + s.base + "/guide)");
    }

    // ---- data file: one record per line, fields split by '|', '#' starts a comment ----

    private void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] r = line.split("\\|", -1);
            if (r[0].equals("INCLUDE")) {
                // The path is taken from the working folder, else from the file's folder or a parent.
                Path p = Paths.get(r[1]);
                for (Path dir = file.toAbsolutePath().getParent(); !Files.exists(p) && dir != null; dir = dir.getParent()) {
                    p = dir.resolve(r[1]);
                }
                load(p);
            } else {
                recs.computeIfAbsent(r[0], k -> new ArrayList<String[]>()).add(r);
            }
        }
    }

    private List<String[]> all(String kind) {
        List<String[]> l = recs.get(kind);
        return l == null ? Collections.<String[]>emptyList() : l;
    }

    private String[] find(String kind, int field, String value) {
        for (String[] r : all(kind)) if (f(r, field).equals(value)) return r;
        return null;
    }

    private String one(String kind) {
        List<String[]> l = all(kind);
        return l.isEmpty() ? "" : f(l.get(0), 1);
    }

    private static String f(String[] r, int i) {
        return i < r.length ? r[i].trim() : "";
    }

    /** Space-separated numbers of a field; empty array when the field is empty. */
    private static String[] nums(String[] r, int i) {
        String s = f(r, i);
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    private String url(String s) {
        return s.replace("${base}", base);
    }

    // ---- HTTP ----

    private void handle(String route, HttpExchange ex) throws IOException {
        try {
            if (down) {
                ex.sendResponseHeaders(500, -1);
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (route.equals("/guide")) {
                send(ex, 200, "text/xml", guide(q).getBytes(StandardCharsets.ISO_8859_1));
            } else if (route.equals("/info")) {
                send(ex, 200, "text/xml", info(q).getBytes(StandardCharsets.ISO_8859_1));
            } else if (route.equals("/roster")) {
                send(ex, 200, "text/xml", roster().getBytes(StandardCharsets.ISO_8859_1));
            } else if (route.equals("/images/")) {
                send(ex, 200, "application/octet-stream", imagePack());
            } else if (route.equals("/") && !q.containsKey("auth") && path.split("/").length < 7) {
                send(ex, 200, "audio/3gpp", silence()); // an unsigned stream of the stream test player
            } else if (!refuseAudio && signedAudio(path, q)) {
                send(ex, 200, "audio/3gpp", silence());
            } else {
                send(ex, 403, "text/plain", "bad signature".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
        }
        return q;
    }

    // ---- XML helpers ----

    private static void el(StringBuilder sb, String tag, String value) {
        sb.append('<').append(tag).append('>');
        for (char c : value.toCharArray()) {
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else sb.append(c);
        }
        sb.append("</").append(tag).append('>');
    }

    // ---- guide ----

    private String guide(Map<String, String> q) {
        boolean current = subscribers.contains(q.get("subid")) || subscribers.contains(q.get("handsetid"));
        StringBuilder sb = new StringBuilder("<RADIO>\n");
        el(sb, "VERSION", version == null ? "" : version);
        el(sb, "RADIOSTREAM", url(one("RADIO")));
        el(sb, "TIME", one("TIME"));
        el(sb, "INFOURL", base + "/info?");
        el(sb, "UTCINMS", Long.toString(System.currentTimeMillis()));
        el(sb, "SUBCURRENT", current ? "yes" : "no");
        el(sb, "CLIENTIMAGES", base + "/images");
        sb.append('\n');
        if (!noGames) {
            for (String[] g : all("GAME")) {
                String gid = f(g, 1), away = f(g, 2), home = f(g, 3);
                sb.append("<GAME>");
                el(sb, "GAMEID", gid);
                el(sb, "AWAYTEAM", away.toUpperCase());
                el(sb, "HOMETEAM", home.toUpperCase());
                el(sb, "AWAYTEAM_NAME", teamName(away));
                el(sb, "HOMETEAM_NAME", teamName(home));
                el(sb, "AWAYSCORE", f(g, 6));
                el(sb, "HOMESCORE", f(g, 7));
                el(sb, "INNING", inning(g));
                el(sb, "STARTTIME", f(g, 5));
                // Every stream tag is sent, empty when absent: the app reuses its game objects.
                for (String side : new String[] {"home", "away"}) {
                    String[] en = stream(gid, side, "en"), es = stream(gid, side, "es");
                    String s = side.toUpperCase();
                    el(sb, s + "STREAM_ENGLISH", en == null ? "" : url(f(en, 4)));
                    el(sb, s + "STREAM_SPANISH", es == null ? "" : url(f(es, 4)));
                    el(sb, s + "TEAM_STATION", en == null ? "" : f(en, 5));
                    el(sb, s + "TEAM_ALTSTATION", es == null ? "" : f(es, 5));
                }
                sb.append("</GAME>\n");
            }
        }
        for (String[] s : all("SHOW")) {
            sb.append("<SHOW>");
            el(sb, "START_TIME", f(s, 1));
            el(sb, "END_TIME", f(s, 2));
            el(sb, "TITLE", f(s, 3));
            el(sb, "DESCRIPTION", f(s, 4));
            sb.append("</SHOW>\n");
        }
        sb.append("<CONFIG>");
        for (String[] c : all("CONFIG")) {
            sb.append("<P>");
            el(sb, "N", f(c, 1));
            el(sb, "V", url(f(c, 2)));
            sb.append("</P>");
        }
        sb.append("</CONFIG>\n</RADIO>\n");
        return sb.toString();
    }

    private String inning(String[] g) {
        String i = innings.get(f(g, 1));
        return i != null ? i : f(g, 4);
    }

    private String[] stream(String gid, String side, String lang) {
        for (String[] r : all("STREAM")) {
            if (f(r, 1).equals(gid) && f(r, 2).equals(side) && f(r, 3).equals(lang)) return r;
        }
        return null;
    }

    private String teamName(String code) {
        String[] t = find("TEAM", 1, code);
        return t == null ? code.toUpperCase() : f(t, 2);
    }

    // ---- game and player info ----

    private String info(Map<String, String> q) {
        String ops = q.containsKey("ops") ? q.get("ops") : "";
        StringBuilder body = new StringBuilder();
        String error = null;
        if (q.containsKey("gid")) {
            String[] g = find("GAME", 1, q.get("gid"));
            if (g == null) error = "unknown game " + q.get("gid");
            else gameSections(body, g, ops, q.get("in"));
        } else if (ops.equals("P")) {
            String[] p = player(q.get("pid"));
            if (p == null || !f(p, 3).equals("P") || nums(p, 12).length < 7 || nums(p, 13).length < 7)
                error = "no pitching data for " + q.get("pid");
            else pitcherCard(body, p);
        } else if (ops.equals("B")) {
            String[] p = player(q.get("bid"));
            if (p == null || f(p, 3).equals("P") || nums(p, 12).length < 9 || nums(p, 13).length < 7)
                error = "no batting data for " + q.get("bid");
            else batterCard(body, p);
        } else if (ops.equals("N")) {
            tracked(body, q.get("pids"), q.get("bids"));
        } else {
            error = "bad request";
        }
        StringBuilder sb = new StringBuilder("<gd>");
        el(sb, "status", error == null ? "ok" : "error");
        el(sb, "msg", error == null ? "ok" : error);
        sb.append('\n').append(body).append("</gd>\n");
        return sb.toString();
    }

    private String[] player(String id) {
        return id == null ? null : find("PLAYER", 1, id);
    }

    private static String shortName(String[] p) {
        return p == null ? "" : f(p, 4).charAt(0) + ". " + f(p, 5);
    }

    private void gameSections(StringBuilder sb, String[] g, String ops, String inParam) {
        String gid = f(g, 1), away = f(g, 2), home = f(g, 3), state = inning(g);
        String[] line = find("LINESCORE", 1, gid);
        int current;
        try {
            current = Integer.parseInt(state);
        } catch (NumberFormatException e) {
            current = line == null ? 0 : nums(line, 2).length;
        }
        for (char op : ops.toCharArray()) {
            if (op == 'A') {
                sb.append("<gstatus>");
                el(sb, "status", state);
                sb.append("</gstatus>\n");
            } else if (op == 'I') {
                int inning = current;
                if (inParam != null) {
                    try {
                        inning = Integer.parseInt(inParam);
                    } catch (NumberFormatException e) {
                        // keep the current inning
                    }
                }
                gameDetails(sb, g, current, inning);
            } else if (op == 'L') {
                sb.append("<lineup>");
                lineup(sb, "home", home, away);
                lineup(sb, "away", away, home);
                sb.append("</lineup>\n");
            } else if (op == 'T') {
                sb.append("<ticker>");
                for (String[] t : all("GAME")) el(sb, "game", tickerLine(t));
                sb.append("</ticker>\n");
            } else if (op == 'S' && line != null) {
                boxScore(sb, g, line);
            }
        }
    }

    private void gameDetails(StringBuilder sb, String[] g, int current, int inning) {
        String gid = f(g, 1);
        sb.append("<game>");
        el(sb, "hruns", f(g, 7));
        el(sb, "aruns", f(g, 6));
        String[] live = find("LIVE", 1, gid);
        if (live != null) {
            String[] pitcher = player(f(live, 6)), batter = player(f(live, 7));
            sb.append("<pchr>");
            el(sb, "n", shortName(pitcher));
            String[] ps = pitcher == null ? new String[0] : nums(pitcher, 13);
            el(sb, "era", ps.length > 5 ? ps[5] : "");
            el(sb, "id", f(live, 6));
            sb.append("</pchr><btr>");
            el(sb, "n", shortName(batter));
            String[] bs = batter == null ? new String[0] : nums(batter, 13);
            el(sb, "avg", bs.length > 0 ? bs[0] : "");
            el(sb, "id", f(live, 7));
            sb.append("</btr>\n<pchs>");
            for (String[] p : all("PITCH")) {
                if (!f(p, 1).equals(gid) || !f(p, 2).equals(Integer.toString(inning))) continue;
                sb.append("<p>");
                el(sb, "x", f(p, 3));
                el(sb, "y", f(p, 4));
                el(sb, "type", f(p, 5));
                el(sb, "des", f(p, 6));
                sb.append("</p>");
            }
            sb.append("</pchs>\n<onbs>");
            String[] bases = {"f", "s", "t"};
            for (int i = 0; i < 3; i++) {
                String[] runner = player(f(live, 8 + i));
                if (runner != null) el(sb, bases[i], shortName(runner));
            }
            sb.append("</onbs>");
            el(sb, "bls", f(live, 3));
            el(sb, "ks", f(live, 4));
            el(sb, "o", f(live, 5));
            if (f(live, 2).equals("bot")) el(sb, "inbot", "1");
        }
        if (current > 0) el(sb, "in", Integer.toString(current));
        StringBuilder plays = new StringBuilder(), scoring = new StringBuilder();
        String last = "";
        for (String[] p : all("PLAY")) {
            if (!f(p, 1).equals(gid)) continue;
            if (f(p, 2).equals(Integer.toString(inning))) {
                if (plays.length() > 0) plays.append('\n');
                plays.append(last = f(p, 4));
            }
            if (f(p, 3).equals("S")) {
                if (scoring.length() > 0) scoring.append('\n');
                scoring.append(f(p, 4));
            }
        }
        el(sb, "lstr", last);
        el(sb, "play", plays.length() > 0 ? plays.toString() : "No plays in inning " + inning + ".");
        el(sb, "scrng", scoring.length() > 0 ? scoring.toString() : "No scoring plays.");
        sb.append("</game>\n");
    }

    private void lineup(StringBuilder sb, String side, String team, String opponent) {
        sb.append('<').append(side).append('>');
        el(sb, "n", teamName(team));
        for (String[] p : all("PLAYER")) {
            if (f(p, 2).equals(team)) plyr(sb, p, f(p, 3));
        }
        for (String[] p : all("PLAYER")) {
            if (f(p, 2).equals(opponent) && f(p, 3).equals("P")) {
                plyr(sb, p, "OP");
                break;
            }
        }
        sb.append("</").append(side).append('>');
    }

    private static void plyr(StringBuilder sb, String[] p, String pos) {
        sb.append("<plyr>");
        el(sb, "id", f(p, 1));
        el(sb, "n", f(p, 4) + " " + f(p, 5));
        el(sb, "pos", pos);
        sb.append("</plyr>");
    }

    private static String tickerLine(String[] g) {
        String away = f(g, 2).toUpperCase(), home = f(g, 3).toUpperCase(), state = f(g, 4);
        if (state.equals("BEFORE")) return away + " @ " + home + " " + f(g, 5);
        String score = away + " " + f(g, 6) + " " + home + " " + f(g, 7);
        if (state.equals("FINAL")) return score + " Final";
        if (state.matches("\\d+")) return score + " Inning " + state;
        return away + " @ " + home + " " + state;
    }

    private void boxScore(StringBuilder sb, String[] g, String[] line) {
        String[] a = nums(line, 2), h = nums(line, 3);
        sb.append("<post>");
        el(sb, "hcode", f(g, 3).toUpperCase());
        el(sb, "acode", f(g, 2).toUpperCase());
        sb.append("<truns>");
        el(sb, "h", Integer.toString(sum(h)));
        el(sb, "a", Integer.toString(sum(a)));
        sb.append("</truns><thits>");
        el(sb, "h", f(line, 5));
        el(sb, "a", f(line, 4));
        sb.append("</thits><terrs>");
        el(sb, "h", f(line, 7));
        el(sb, "a", f(line, 6));
        sb.append("</terrs>\n<ins>");
        for (int i = 0; i < Math.max(a.length, h.length); i++) {
            sb.append("<in>");
            el(sb, "h", i < h.length ? h[i] : "");
            el(sb, "a", i < a.length ? a[i] : "");
            sb.append("</in>");
        }
        sb.append("</ins>\n");
        el(sb, "smry", f(line, 8));
        el(sb, "hrs", f(line, 9));
        sb.append("</post>\n");
    }

    private static int sum(String[] runs) {
        int total = 0;
        for (String r : runs) if (r.matches("\\d+")) total += Integer.parseInt(r);
        return total;
    }

    private void person(StringBuilder sb, String[] p) {
        el(sb, "id", f(p, 1));
        el(sb, "fn", f(p, 4));
        el(sb, "ln", f(p, 5));
        el(sb, "pos", f(p, 3));
        el(sb, "team", f(p, 2));
        el(sb, "teamsname", teamName(f(p, 2)));
        el(sb, "bats", f(p, 6));
        if (f(p, 7).equals("L")) el(sb, "thrwl", "1");
        el(sb, "hgt", f(p, 8));
        el(sb, "wgt", f(p, 9));
        el(sb, "dob", f(p, 10));
        el(sb, "jnum", f(p, 11));
    }

    private static void values(StringBuilder sb, String[] tags, String[] values) {
        for (int i = 0; i < tags.length; i++) el(sb, tags[i], values[i]);
    }

    private static final String[] PITCH_TODAY = {"ip", "h", "r", "er", "bb", "so", "era"};
    private static final String[] PITCH_SEASON = {"w", "l", "s", "ip", "so", "era", "whip"};
    private static final String[] BAT_TODAY = {"ab", "r", "h", "bb", "hr", "rbi", "sb", "so", "lob"};
    private static final String[] BAT_SEASON = {"avg", "ab", "h", "hr", "rbi", "sb"};

    private void pitcherCard(StringBuilder sb, String[] p) {
        sb.append("<pch>");
        person(sb, p);
        sb.append("<tday>");
        values(sb, PITCH_TODAY, nums(p, 12));
        sb.append("</tday><ssn>");
        values(sb, PITCH_SEASON, nums(p, 13));
        sb.append("</ssn></pch>\n");
    }

    private void batterCard(StringBuilder sb, String[] p) {
        sb.append("<btr>");
        person(sb, p);
        sb.append("<tday>");
        values(sb, BAT_TODAY, nums(p, 12));
        sb.append("</tday><ssn>");
        values(sb, BAT_SEASON, nums(p, 13));
        sb.append("</ssn></btr>\n");
    }

    /** ops=N: one entry per asked-for id that has stats; ids without stats are left out. */
    private void tracked(StringBuilder sb, String pids, String bids) {
        sb.append("<mplyrs>");
        for (String id : pids == null ? new String[0] : pids.split(",")) {
            String[] p = player(id);
            if (p == null || nums(p, 12).length < 7 || nums(p, 13).length < 7) continue;
            String[] t = nums(p, 12);
            sb.append("<ptchr>");
            el(sb, "id", id);
            el(sb, "era", nums(p, 13)[5]);
            values(sb, new String[] {"ip", "h", "r", "er", "bb", "so"}, t);
            sb.append("</ptchr>");
        }
        for (String id : bids == null ? new String[0] : bids.split(",")) {
            String[] p = player(id);
            if (p == null || nums(p, 13).length < 7) continue;
            String[] s = nums(p, 13);
            sb.append("<btr>");
            el(sb, "id", id);
            el(sb, "avg", s[0]);
            el(sb, "runs", s[6]);
            el(sb, "rbi", s[4]);
            el(sb, "sb", s[5]);
            el(sb, "hr", s[3]);
            sb.append("</btr>");
        }
        sb.append("</mplyrs>\n");
    }

    // ---- player DB: one top-level <team ="code"> per TEAM line, no root element ----

    private String roster() {
        StringBuilder sb = new StringBuilder();
        for (String[] t : all("TEAM")) {
            sb.append("<team =\"").append(f(t, 1)).append("\">");
            for (String[] p : all("PLAYER")) {
                if (!f(p, 2).equals(f(t, 1))) continue;
                sb.append("<&P id=\"").append(f(p, 1)).append("\" &F=\"").append(f(p, 4))
                        .append("\" &L=\"").append(f(p, 5)).append("\" &S=\"").append(f(p, 3)).append("\"/>");
            }
            sb.append("</team>\n");
        }
        return sb.toString();
    }

    // ---- image pack: [type 1 byte][length 3 bytes][data] blocks ----

    private byte[] imagePack() throws IOException {
        List<String> ids = new ArrayList<String>();
        for (String[] t : all("TEAM")) {
            String c = f(t, 1);
            ids.add("logos/lg/lg-blk-" + c + ".png");
            ids.add("logos/sm/grn/sm-grn-" + c + ".png");
            ids.add("logos/sm/blk/sm-blk-" + c + ".png");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        block(out, 1, new byte[] {1});
        block(out, 4, new byte[] {(byte) (ids.size() >> 8), (byte) ids.size()});
        for (String id : ids) {
            block(out, 2, id.getBytes(StandardCharsets.ISO_8859_1));
            boolean large = id.startsWith("logos/lg/");
            byte[] png = png(large ? 60 : 30, large ? 45 : 30, id.hashCode() & 0xffffff);
            if (brokenImages) {
                // Announce more bytes than follow: the app's readFully hits the end of the stream.
                out.write(3);
                out.write(new byte[] {0, 0x10, 0});
                out.write(png);
                break;
            }
            block(out, 3, png);
        }
        return out.toByteArray();
    }

    private static void block(ByteArrayOutputStream out, int type, byte[] data) throws IOException {
        out.write(type);
        out.write(new byte[] {(byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(data);
    }

    /** A one-colour RGB PNG of w x h pixels. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(new byte[] {(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    // ---- audio: URLs signed by UrlSigner ----

    /**
     * Path form (buildDownloadUrl): .../HASH/demo_user/RTIME/CID/EXT/NAME.3gp, signed over
     * RTIME + user + CID + "NAME.EXT" + secret. Query form (buildAuthUrl): .../NAME.EXT?auth=HASH
     * &user_id=..&rtime=..&client_id=..
     */
    private static boolean signedAudio(String path, Map<String, String> q) throws Exception {
        String[] s = path.split("/");
        String hash, rtime, cid, file;
        if (q.containsKey("auth")) {
            hash = q.get("auth");
            rtime = q.get("rtime");
            cid = q.get("client_id");
            file = s[s.length - 1];
        } else {
            if (s.length < 7 || !s[s.length - 1].endsWith(".3gp")) return false;
            String name = s[s.length - 1];
            file = name.substring(0, name.length() - 4) + "." + s[s.length - 2];
            cid = s[s.length - 3];
            rtime = s[s.length - 4];
            hash = s[s.length - 6];
            if (!s[s.length - 5].equals(USER)) return false;
        }
        if (hash == null || rtime == null || cid == null) return false;
        byte[] md = MessageDigest.getInstance("MD5").digest((rtime + USER + cid + file + SECRET).getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder hex = new StringBuilder();
        for (byte b : md) hex.append(String.format("%02x", b & 0xff));
        return hex.toString().equalsIgnoreCase(hash);
    }

    /** About 5 s of AMR-NB frames (4.75 kbit/s, zero payload) behind the AMR file header. */
    private static byte[] silence() {
        byte[] header = "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] out = new byte[header.length + 250 * 13];
        System.arraycopy(header, 0, out, 0, header.length);
        for (int i = header.length; i < out.length; i += 13) out[i] = 0x04;
        return out;
    }
}
