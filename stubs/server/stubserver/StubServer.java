// Stand-in for the music service's API server, which can't be had here (see shared/SERVER.md).
// It answers every method the app calls, computing each answer from catalog.json beside it and
// from what earlier calls did. Sign-in, ads and the Twitter relay are plain stand-ins.
// Run alone: see README.md.
package stubserver;

import com.dravodex.gynoid.api.crypto.CryptoUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves HTTP on the loopback address only. Every POST is a signed API call answered by call(),
 * and GETs serve /img/ pictures, /beacon/ hits and /G/6/ stream files. What the calls change
 * (accounts, sessions, play counts, favourites, marked-down songs) lives in this object's maps and
 * sets, and the log, shares, tweets and beaconHits lists are public so tests can read what the app
 * sent.
 */
public class StubServer {
    /** The app's API secret, as MethodRunnable signs with it. */
    static final String API_SECRET = "YOUR_API_SECRET";
    /**
     * A stream file name depends on the network type, and the request does not say which one the
     * app used. So streamSong tries each of these in turn.
     */
    static final String[] NETWORK_TYPES = {"w", "m", "edge", "gprs", "umts"};

    /** One account: what the catalog or usersSignup gave, and what stationActions changed. */
    public static class User {
        /**
         * id is given by addUser. birthday is set only by usersSignup and stays null for catalog
         * users.
         */
        public String email, password, firstName, lastName, gender, birthday, id;
        /**
         * library holds album keys, which libraryDiff looks up under "albums". The favourite sets
         * and markedDown hold artist or song keys. Insertion order is kept, so diffs and
         * favourites come back in the order the keys were added.
         */
        public final Set<String> library = new LinkedHashSet<String>();
        public final Set<String> favoriteArtists = new LinkedHashSet<String>();
        public final Set<String> favoriteSongs = new LinkedHashSet<String>();
        public final Set<String> markedDown = new LinkedHashSet<String>();
    }

    /**
     * Read once from catalog.json. Code that adds fields to catalog data copies the object first
     * (see ad and artistInfo), so later answers see it unchanged.
     */
    private final JSONObject catalog;
    private final HttpServer http;
    private final String base;
    /**
     * getClientVersion offers the catalog's update URL to any client whose version is below this.
     * The field is public, so a test can raise or lower it.
     */
    public int newestClientVersion;
    /**
     * Keyed by e-mail. A user's id comes from this map's size when the user is added.
     */
    public final Map<String, User> users = new LinkedHashMap<String, User>();
    /**
     * Handler threads run on a cached pool, so the session map is concurrent. Keys are the cookie
     * values startSession hands out.
     */
    private final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
    /**
     * Play counts per artist key and per song key. They are read and written only inside
     * synchronized methods.
     */
    private final Map<String, Integer> artistPlays = new HashMap<String, Integer>();
    private final Map<String, Integer> songPlays = new HashMap<String, Integer>();
    /** Every call the server answered, as "method action key ..." lines, oldest first. */
    public final List<String> log = new java.util.concurrent.CopyOnWriteArrayList<String>();
    /**
     * The full parameter maps of accepted shareEmail and tweetThis calls, in arrival order.
     */
    public final List<JSONObject> shares = new java.util.concurrent.CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> tweets = new java.util.concurrent.CopyOnWriteArrayList<JSONObject>();
    /**
     * Counts hits per path tail after /beacon/, so "/beacon/A7" counts under "A7".
     */
    public final Map<String, Integer> beaconHits = new ConcurrentHashMap<String, Integer>();

    /**
     * Port 0 lets the system pick a free port. base is built from the port actually bound, so it
     * is correct either way.
     */
    public StubServer(int port) throws Exception {
        InputStream in = StubServer.class.getResourceAsStream("catalog.json");
        catalog = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();
        newestClientVersion = catalog.getJSONObject("client").getInt("newest");
        JSONArray userArray = catalog.getJSONArray("users");
        for (int i = 0; i < userArray.length(); i++) {
            JSONObject u = userArray.getJSONObject(i);
            // Catalog users get ids U1, U2 and so on, in the file's order.
            User user = addUser(u.getString("email"), u.getString("password"), u.getString("firstName"),
                    u.getString("lastName"), u.getString("gender"));
            addAll(user.library, u.getJSONArray("library"));
            addAll(user.favoriteArtists, u.getJSONArray("favoriteArtists"));
            addAll(user.favoriteSongs, u.getJSONArray("favoriteSongs"));
        }
        // A backlog of 0 leaves the queue length to the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        // Without an executor, HttpServer would handle one exchange at a time. The cached pool
        // answers calls in parallel, which is why the shared state is synchronized or concurrent.
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    public String base() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        // The first argument, if given, is the port. Otherwise port 8123 is used.
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("Stand-in API server on " + server.base() + " (run the app with -Ddravodex.server=" + server.base() + ")");
    }

    private static void addAll(Set<String> set, JSONArray array) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getString(i));
        }
    }

    /**
     * Synchronized so that two signups cannot read the same users.size() and get the same id. Ids
     * stay unique only while users are added and never removed.
     */
    private synchronized User addUser(String email, String password, String firstName, String lastName, String gender) {
        User user = new User();
        user.email = email;
        user.password = password;
        user.firstName = firstName;
        user.lastName = lastName;
        user.gender = gender;
        user.id = "U" + (users.size() + 1);
        users.put(email, user);
        return user;
    }

    // ---------------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // Any POST is an API call, whatever its path. The method is the last path segment, so
            // "/api/json/usersLogin" runs usersLogin.
            if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> params = parseForm(body);
                String method = path.substring(path.lastIndexOf('/') + 1);
                if (path.startsWith("/api/text/")) {
                    // Under /api/text/ only the result's "text" field is sent. getLibraryDiff is
                    // the only method that sets it, so other methods answer an empty body here.
                    reply(ex, 200, "text/plain", call(ex, method, params).optString("text").getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(ex, 200, "application/json", call(ex, method, params).toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/img/")) {
                reply(ex, 200, "image/png", image(path));
            } else if (path.startsWith("/beacon/")) {
                // substring(8) drops the 8 characters of "/beacon/".
                beaconHits.merge(path.substring(8), 1, Integer::sum);
                reply(ex, 200, "text/plain", new byte[0]);
            } else if (path.startsWith("/G/6/") && path.endsWith(".flv") && streamSong(path.substring(5, path.length() - 4)) != null) {
                byte[] stream = new byte[16384];
                Arrays.fill(stream, (byte) 0x55);
                reply(ex, 200, "video/x-flv", stream);
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException gone) {
            // An IOException means the exchange can't be written to any more, so it is closed
            // without a reply.
            ex.close(); // the client hung up
        } catch (Exception e) {
            // Any other failure becomes a 500 whose body is the exception text. A missing
            // parameter is one case: Integer.parseInt(null) or a null query throws here.
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For sendResponseHeaders, -1 means no body, while 0 would mean a chunked body of unknown
        // length. So an empty body must be sent as -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * A pair without '=' or with an empty name is skipped, a repeated name keeps its last value,
     * and "a=" gives an empty value.
     */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The signature MethodRunnable sends: method, sorted key=value pairs but dateFormat and sig, secret. */
    static String signature(String method, Map<String, String> params) {
        // Keys are sorted by String order. For usersLogin with username=a, password=b and sig, the
        // hashed text is "usersLoginpassword=busername=a" followed by API_SECRET.
        StringBuilder sb = new StringBuilder(method);
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (!e.getKey().equals("dateFormat") && !e.getKey().equals("sig")) {
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return CryptoUtil.md5Hash(sb.append(API_SECRET).toString());
    }

    private static byte[] image(String path) throws IOException {
        // A 40x40 square of one colour, taken from the low 24 bits of the path's hash. The same
        // path always gives the same colour, and any /img/ path gets a picture, catalog key or
        // not.
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(path.hashCode() & 0xffffff);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The song whose stream file name this is, for any network type, or null. */
    private String streamSong(String name) throws Exception {
        // Tries every catalog song with every network type, so each stream request costs songs × 5
        // name computations.
        for (String song : names(catalog.getJSONObject("songs"))) {
            for (String network : NETWORK_TYPES) {
                if (CryptoUtil.streamFileName(song, streamEp(song), "1", network).equals(name)) {
                    return song;
                }
            }
        }
        return null;
    }

    private static String streamEp(String song) {
        // Takes the first 8 characters of a hash of the song key. The value is fixed per song, so
        // the ep that streamInfo sends matches the one streamSong recomputes.
        return CryptoUtil.md5Hash("ep:" + song).substring(0, 8);
    }

    // ---------------------------------------------------------------------------------- API

    private static JSONObject status(int code, String details) throws Exception {
        // statusCode 0 is success in every answer. Failures add statusDetails for the app to show.
        JSONObject result = new JSONObject().put("statusCode", code);
        return details == null ? result : result.put("statusDetails", details);
    }

    private User session(HttpExchange ex) {
        // Only the first Cookie header is read, and within it the first "session" cookie. An id
        // not in the map gives null, the same as no cookie.
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("session")) {
                    return sessions.get(kv[1]);
                }
            }
        }
        return null;
    }

    private void startSession(HttpExchange ex, User user) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, user);
        // With Path=/ the cookie goes back on every later call, whatever the method's path.
        ex.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/");
    }

    JSONObject call(HttpExchange ex, String method, Map<String, String> p) throws Exception {
        // The call is logged before the signature check, so rejected calls appear too. Lines read
        // "method {sorted params}", and tests match on the method prefix.
        log.add(method + " " + new TreeMap<String, String>(p).toString());
        // A request without sig fails, because equals(null) is false.
        if (!signature(method, p).equals(p.get("sig"))) {
            return status(4, "Invalid signature");
        }
        // This first switch holds the methods that need no session. Every other method falls
        // through to the session check.
        switch (method) {
            case "getClientVersion":
                // items is the update URL when the client is older than newestClientVersion, and
                // an empty string otherwise.
                return status(0, null).put("items", Integer.parseInt(p.get("clientVersion")) < newestClientVersion
                        ? catalog.getJSONObject("client").getString("url") : "");
            case "usersLogin": {
                User user = users.get(p.get("username"));
                // An unknown e-mail and a wrong password both give code 104, so the reply does not
                // show which one failed.
                if (user == null || !user.password.equals(p.get("password"))) {
                    return status(104, "Wrong e-mail address or password.");
                }
                startSession(ex, user);
                return status(0, "Welcome back, " + user.firstName + ".");
            }
            case "usersSignup": {
                // All six fields are required, and an empty value counts as missing (101). A taken
                // e-mail is then refused with 102 before any user is made.
                for (String key : new String[] {"email", "password", "firstName", "lastName", "birthday", "gender"}) {
                    if (p.get(key) == null || p.get(key).isEmpty()) {
                        return status(101, "Please fill in " + key + ".");
                    }
                }
                if (users.containsKey(p.get("email"))) {
                    return status(102, "That e-mail address already has an account.");
                }
                User user = addUser(p.get("email"), p.get("password"), p.get("firstName"), p.get("lastName"), p.get("gender"));
                user.birthday = p.get("birthday");
                startSession(ex, user);
                return status(0, "Welcome, " + user.firstName + ".");
            }
            case "artistSearch":
                return status(0, null).put("items", artistSearch(p.get("query")));
            case "getStationOptions":
                return status(0, null).put("items", stationOptions());
            case "getTopArtists":
                // The answer's list goes under "results", not "items".
                return status(0, null).put("results", topArtists(Integer.parseInt(p.get("n"))));
            case "getArtistInfo":
                return status(0, null).put("items", artistInfo(p.get("artistKey")));
            case "getMobileAd":
                return ad(new JSONObject(p.get("contextData")));
            case "reportMobileAdAction":
                return status(0, null);
        }
        // Every method below needs a logged-in session, or the call gets code 103.
        User user = session(ex);
        if (user == null) {
            return status(103, "Please log in.");
        }
        switch (method) {
            case "usersGetCurrentUser":
                return status(0, null).put("items", new JSONArray().put(new JSONObject()
                        .put("name", user.firstName + " " + user.lastName).put("id", user.id).put("gender", user.gender)
                        .put("url", base + "/people/" + user.id).put("pictureUrl", base + "/img/" + user.id + ".png")));
            case "usersLogout":
                // values().remove drops one session entry mapped to this user.
                sessions.values().remove(user);
                return status(0, null);
            case "getLibraryDiff":
                // The app's timestamp parameter is the cookie that libraryDiff compares with the
                // current version.
                return status(0, null).put("text", libraryDiff(user, p.get("timestamp")));
            case "mediaGetStreamInfo":
                return streamInfo(p.get("key"));
            case "mediaGetByUser":
                // mediaGetByUser answers only for the caller's own id.
                if (!user.id.equals(p.get("userId"))) {
                    return status(104, "Not your library.");
                }
                return status(0, null).put("items", favorites(user));
            case "getStation":
                // Only the first entry of stationData's "keys" array chooses the station.
                return status(0, null).put("items", new JSONArray(playlist(user,
                        new JSONObject(p.get("stationData")).getJSONArray("keys").getString(0))));
            case "stationActions":
                stationAction(user, p.get("action"), p.get("musicKey"), p.get("artistKey"));
                return status(0, null);
            case "shareEmail":
                if (p.get("mediaKey") == null || p.get("emails") == null) {
                    return status(101, "Nothing to share.");
                }
                // The stored object holds every parameter of the call, sig included.
                shares.add(new JSONObject(p));
                return status(0, null);
            case "tweetThis": {
                JSONObject accounts = catalog.getJSONObject("twitter");
                // The catalog's "twitter" object maps usernames to passwords. An unknown username
                // gives null, which never equals the password sent.
                if (!p.get("password").equals(accounts.optString(p.get("username"), null))) {
                    return status(104, "Twitter refused the username or password.");
                }
                tweets.add(new JSONObject(p));
                return status(0, null);
            }
        }
        // A method named in neither switch gets code 6.
        return status(6, "Unknown method " + method);
    }

    /** An object's keys in catalog order: shorter keys first, so M2 comes before M10. */
    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<String>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        // Keys sort by length, then by text. "M10" has 3 characters and "M2" has 2, so M2 comes
        // first, and M1 and M2 compare as text.
        Collections.sort(names, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        return names;
    }

    private String artistName(String key) throws Exception {
        return catalog.getJSONObject("artists").getJSONObject(key).getString("name");
    }

    private String albumOf(String song) throws Exception {
        JSONObject albums = catalog.getJSONObject("albums");
        for (String album : names(albums)) {
            // The song key is searched with its quotes around it, so "M1" does not match inside
            // "M10". The first album in names() order that holds the song wins.
            if (albums.getJSONObject(album).getJSONArray("songs").toString().contains("\"" + song + "\"")) {
                return album;
            }
        }
        return null;
    }

    private String artistOf(String song) throws Exception {
        return catalog.getJSONObject("albums").getJSONObject(albumOf(song)).getString("artist");
    }

    private JSONArray artistSearch(String query) throws Exception {
        JSONArray items = new JSONArray();
        // Every whitespace-separated word must occur in the lower-cased name. An empty query
        // splits to [""], which every name contains, so it returns every artist.
        String[] words = query.toLowerCase().trim().split("\\s+");
        for (String key : names(catalog.getJSONObject("artists"))) {
            String name = artistName(key).toLowerCase();
            boolean all = true;
            for (String word : words) {
                all &= name.contains(word);
            }
            if (all) {
                items.put(new JSONObject().put("artistName", artistName(key)).put("id", key));
            }
        }
        return items;
    }

    private JSONObject stationOptions() throws Exception {
        JSONObject items = new JSONObject();
        JSONObject stations = catalog.getJSONObject("stations");
        for (String key : names(stations)) {
            JSONObject s = stations.getJSONObject(key);
            // Only promo stations get icon URLs. The rest send empty strings.
            boolean promo = s.optBoolean("promo");
            items.put(key, new JSONObject().put("Title", s.getString("Title")).put("SortName", s.getString("SortName"))
                    .put("Description", s.getString("Description"))
                    .put("IconURL", promo ? base + "/img/" + key + ".png" : "")
                    .put("SelectedIconURL", promo ? base + "/img/" + key + "-active.png" : ""));
        }
        return items;
    }

    private synchronized JSONArray topArtists(int n) throws Exception {
        List<String> keys = names(catalog.getJSONObject("artists"));
        // List.sort is stable, so the order is most plays first with ties kept in names() order.
        // With no plays yet, the order is catalog order.
        keys.sort((a, b) -> artistPlays.getOrDefault(b, 0) - artistPlays.getOrDefault(a, 0));
        JSONArray results = new JSONArray();
        // n is capped at the number of artists.
        for (String key : keys.subList(0, Math.min(n, keys.size()))) {
            results.put(new JSONObject().put(key, artistName(key)));
        }
        return results;
    }

    private synchronized JSONObject artistInfo(String key) throws Exception {
        JSONObject artist = catalog.getJSONObject("artists").getJSONObject(key);
        JSONObject related = new JSONObject();
        JSONArray relatedKeys = artist.getJSONArray("related");
        for (int i = 0; i < relatedKeys.length(); i++) {
            related.put(relatedKeys.getString(i), artistName(relatedKeys.getString(i)));
        }
        JSONArray events = new JSONArray();
        JSONObject venues = new JSONObject();
        JSONArray artistEvents = artist.getJSONArray("events");
        for (int i = 0; i < artistEvents.length(); i++) {
            JSONObject e = artistEvents.getJSONObject(i);
            // Each event is copied before "artists" is added, so the catalog's event stays as it
            // was. Events sharing a venue put that venue once.
            events.put(new JSONObject(e.toString()).put("artists", new JSONArray().put(key)));
            venues.put(e.getString("venue"), catalog.getJSONObject("venues").getJSONObject(e.getString("venue")));
        }
        return new JSONObject().put("artistName", artist.getString("name")).put("bio", artist.getString("bio"))
                .put("icon", base + "/img/" + key + ".png").put("plays", String.valueOf(artistPlays.getOrDefault(key, 0)))
                .put("related", related).put("events", events).put("venues", venues);
    }

    private JSONObject ad(JSONObject context) throws Exception {
        JSONObject ads = catalog.getJSONObject("ads");
        String station = context.optString("stationKey");
        // A catalog entry for the station's key is used if present, otherwise the "*" entry. A
        // missing stationKey gives "" from optString. The entry is copied so the URLs added below
        // don't stick to the catalog.
        JSONObject ad = new JSONObject(ads.getJSONObject(ads.has(station) ? station : "*").toString());
        // Ads with an adKey get an image and a beacon URL named after that key. Others get an
        // impression URL named after their adNetwork. Both kinds count in beaconHits when fetched.
        if (ad.has("adKey")) {
            ad.put("foregroundImageUrl", base + "/img/ad-" + ad.getString("adKey") + ".png")
                    .put("beaconUrl", base + "/beacon/" + ad.getString("adKey"));
        } else {
            ad.put("impressionUrl", base + "/beacon/" + ad.getString("adNetwork"));
        }
        return ad.put("statusCode", 0);
    }

    private String libraryDiff(User user, String cookie) throws Exception {
        // The version is built from user id and library size: user U1 with 3 albums gives
        // "lib-U1-3". When the app's cookie equals it, the reply has no artist lines.
        String version = "lib-" + user.id + "-" + user.library.size();
        if (version.equals(cookie)) {
            return version + "\n0\n[]\n0\n0\n";
        }
        // Albums are grouped by artist in library order. Each artist appears at the position of
        // its first album.
        Map<String, List<String>> byArtist = new LinkedHashMap<String, List<String>>();
        JSONObject albums = catalog.getJSONObject("albums");
        for (String album : user.library) {
            byArtist.computeIfAbsent(albums.getJSONObject(album).getString("artist"), k -> new ArrayList<String>()).add(album);
        }
        // The five header lines are the version, a 1, an empty key array, a 0 and the number of
        // artist lines. This is the same layout MediaDAOTest writes.
        StringBuilder text = new StringBuilder(version + "\n1\n[]\n0\n" + byArtist.size() + "\n");
        for (Map.Entry<String, List<String>> e : byArtist.entrySet()) {
            JSONArray a = new JSONArray();
            JSONArray m = new JSONArray();
            for (String album : e.getValue()) {
                JSONArray s = new JSONArray();
                JSONArray songs = albums.getJSONObject(album).getJSONArray("songs");
                for (int i = 0; i < songs.length(); i++) {
                    String song = songs.getString(i);
                    JSONObject info = catalog.getJSONObject("songs").getJSONObject(song);
                    // The track number is the song's position in the album's list, counting from
                    // 1.
                    s.put(new JSONArray().put(song).put(i + 1));
                    m.put(new JSONObject().put("k", song).put("t", info.getString("title")).put("d", info.getInt("duration")));
                }
                a.put(new JSONObject().put("k", album).put("t", albums.getJSONObject(album).getString("title"))
                        .put("tp", "Album").put("i", base + "/img/" + album + ".png").put("s", s));
            }
            // One line per artist: key "k", name "t", albums "a" (each with its numbered songs
            // "s") and every song's title and duration under "m".
            text.append(new JSONObject().put("k", e.getKey()).put("t", artistName(e.getKey())).put("a", a).put("m", m)).append('\n');
        }
        return text.toString();
    }

    private JSONObject streamInfo(String song) throws Exception {
        JSONObject info = catalog.getJSONObject("songs").optJSONObject(song);
        if (info == null) {
            return status(102, "No such song.");
        }
        String artist = artistOf(song);
        String album = albumOf(song);
        return status(0, null).put("p", song).put("ep", streamEp(song)).put("v", "1").put("h", base.substring(7))
                .put("artist", artistName(artist)).put("artistKey", artist).put("title", info.getString("title"))
                .put("genre", info.getString("genre")).put("iconUrl", base + "/img/" + album + "-small.png")
                .put("largeIconUrl", base + "/img/" + album + ".png");
    }

    private synchronized JSONArray favorites(User user) throws Exception {
        JSONArray items = new JSONArray();
        // Favourite artists come first, then favourite songs, each in the order added.
        for (String artist : user.favoriteArtists) {
            items.put(new JSONObject().put("type", "artist").put("artistName", artistName(artist)).put("id", artist));
        }
        for (String song : user.favoriteSongs) {
            items.put(new JSONObject().put("type", "music").put("id", song));
        }
        return items;
    }

    private synchronized List<String> playlist(User user, String station) throws Exception {
        List<String> songs = new ArrayList<String>();
        JSONObject stations = catalog.getJSONObject("stations");
        JSONObject albums = catalog.getJSONObject("albums");
        // TopSongs is every catalog song, most played first, with ties in names() order.
        if (station.equals("TopSongs")) {
            songs.addAll(names(catalog.getJSONObject("songs")));
            songs.sort((a, b) -> songPlays.getOrDefault(b, 0) - songPlays.getOrDefault(a, 0));
        } else if (station.equals("FavoriteSongs")) {
            songs.addAll(user.favoriteSongs);
        } else if (stations.has(station) && stations.getJSONObject(station).has("songs")) {
            JSONArray list = stations.getJSONObject(station).getJSONArray("songs");
            for (int i = 0; i < list.length(); i++) {
                songs.add(list.getString(i));
            }
        } else {
            // An artist station, or the favourite artists: the artists' songs, then related artists'.
            List<String> artists = new ArrayList<String>();
            // An artist station plays the artist, then its related artists. A station key that
            // matches nothing leaves the artist list empty, so the playlist is empty.
            if (station.equals("FavoriteArtists")) {
                artists.addAll(user.favoriteArtists);
            } else if (catalog.getJSONObject("artists").has(station)) {
                artists.add(station);
                JSONArray related = catalog.getJSONObject("artists").getJSONObject(station).getJSONArray("related");
                for (int i = 0; i < related.length(); i++) {
                    artists.add(related.getString(i));
                }
            }
            for (String artist : artists) {
                // For each artist, its albums are taken in names() order, and each album's songs
                // in album order.
                for (String album : names(albums)) {
                    if (albums.getJSONObject(album).getString("artist").equals(artist)) {
                        JSONArray list = albums.getJSONObject(album).getJSONArray("songs");
                        for (int i = 0; i < list.length(); i++) {
                            songs.add(list.getString(i));
                        }
                    }
                }
            }
        }
        // Marked-down songs are dropped from every station, TopSongs and FavoriteSongs included.
        songs.removeAll(user.markedDown);
        return songs;
    }

    private synchronized void stationAction(User user, String action, String song, String station) throws Exception {
        switch (action) {
            case "p":
            case "op":
                // A played song counts toward both the song and its album's artist, and so changes
                // getTopArtists and TopSongs order. Keys not in the catalog are not counted.
                if (!catalog.getJSONObject("songs").has(song)) {
                    break; // a song from the phone's own files
                }
                songPlays.merge(song, 1, Integer::sum);
                artistPlays.merge(artistOf(song), 1, Integer::sum);
                break;
            case "fa":
                // Only "fa" checks its key against the catalog. The other actions store or remove
                // whatever key comes in, and an action not listed here changes nothing.
                if (catalog.getJSONObject("artists").has(station)) {
                    user.favoriteArtists.add(station);
                }
                break;
            case "unfa":
                user.favoriteArtists.remove(station);
                break;
            case "f":
                user.favoriteSongs.add(song);
                break;
            case "unf":
                user.favoriteSongs.remove(song);
                break;
            case "x":
                user.markedDown.add(song);
                break;
            case "unx":
                user.markedDown.remove(song);
                break;
        }
    }
}
