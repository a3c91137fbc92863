/*
 * Serves a JSON API and generated files over HTTP on one port. Each POST to /api is parsed and
 * dispatched by its "method" name inside the synchronized answer method, which reads the data file
 * loaded at construction and changes in-memory accounts and sessions. The HTTP status is always
 * 200; the body carries its own code and message, a Refused gives its code, and any other
 * exception gives 500. ConsumerDevice.Create signs in or signs up, adds the device within the
 * account's device limit and issues a random session id, and later calls need that id to find
 * their account (401 otherwise). New accounts, redeemed coupons and deleted messages stay in
 * memory only and are lost on stop. GET /files/ answers with a generated tone, a one-colour PNG,
 * or an HTML page taken from the data file's "pages".
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the content server the app talks to: POST /api answers {code, message, data} for each method of the
 * protocol, computed from the data file (stubs/server/content-server.json) and from what users changed during this
 * run; GET /files/track/<id>.wav, /files/image/<name>.png and /files/page/<name>.html serve generated files.
 */
@SuppressWarnings("unchecked")
public class ContentServer
{
    public static final String DEFAULT_DATA = "stubs/server/content-server.json";
    private static final Pattern FILE = Pattern.compile("/files/(?:track/(\\d+)\\.wav|image/([\\w-]+)\\.png|page/([\\w-]+)\\.html)");

    private final JSONObject data;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer http;

    /** A refused call: its code and message go into the answer. */
    private static class Refused extends Exception
    {
        final long code;

        Refused(long code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    /** Starts on the port (0 = a free one) with the data file, e.g. DEFAULT_DATA. */
    public ContentServer(int port, String dataFile) throws Exception
    {
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(dataFile)), StandardCharsets.UTF_8))
        {
            data = (JSONObject) new JSONParser().parse(in);
        }
        for (Object account : list("accounts"))
        {
            JSONObject a = (JSONObject) account;
            a.put("deleted_messages", new JSONArray());
            accounts.put(((String) a.get("email")).toLowerCase(), a);
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/api", this::api);
        http.createContext("/files/", this::file);
        http.setExecutor(executor);
        http.start();
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception
    {
        ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, DEFAULT_DATA);
        System.out.println("Content server listening on port " + server.getPort());
    }

    private void api(HttpExchange ex) throws IOException
    {
        JSONObject answer;
        try (Reader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))
        {
            answer = answer((JSONObject) new JSONParser().parse(in), base(ex));
        }
        catch (Exception e)
        {
            answer = reply(500, "Server error: " + e, null);
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JSONObject answer(JSONObject request, String base)
    {
        String method = String.valueOf(request.get("method"));
        JSONObject p = (JSONObject) request.get("params");
        String device = String.valueOf(request.get("device_id"));
        String session = (String) request.get("session_id");
        try
        {
            Object result;
            switch (method)
            {
                case "PartnerInfo.ReadAll": result = data.get("form_sets"); break;
                case "ConsumerDevice.Create": result = createDevice(p, device); break;
                case "ConsumerDevice.Delete":
                    ((JSONArray) account(session).get("devices")).remove(device);
                    sessions.remove(session);
                    result = new JSONObject();
                    break;
                case "ForgotPassword.Create":
                    String email = str(p.get("email"));
                    if (!accounts.containsKey(email.toLowerCase()))
                        throw new Refused(404, "No account uses " + email);
                    result = obj("message", "A link to reset your password was sent to " + email);
                    break;
                case "Coupon.Read": result = redeem(account(session), str(p.get("code"))); break;
                case "AppTheme.Read": result = theme(base); break;
                case "AppVersion.Check":
                    long min = (Long) data.get("min_version_code");
                    result = obj("min_version_code", min, "allowed", (Long) p.get("version_code") >= min);
                    break;
                case "Time.Read": result = obj("time", System.currentTimeMillis()); break;
                case "Event.Create": result = new JSONObject(); break;
                case "Inventory.Read": result = inventory(account(session), ((Long) p.get("page")).intValue()); break;
                case "Message.ReadAll": result = messages(account(session), ((Long) p.get("page")).intValue(), base); break;
                case "Message.Delete":
                    for (Object id : (List<?>) p.get("ids"))
                        addOnce((JSONArray) account(session).get("deleted_messages"), id);
                    result = new JSONObject();
                    break;
                case "Store.Search": result = stores(p); break;
                default: throw new Refused(404, "Unknown method " + method);
            }
            return reply(200, "OK", result);
        }
        catch (Refused r)
        {
            return reply(r.code, r.getMessage(), null);
        }
    }

    private JSONObject createDevice(JSONObject p, String device) throws Refused
    {
        JSONObject set = find(list("form_sets"), "set_id", p.get("set_id"));
        JSONObject fields = (JSONObject) p.get("fields");
        String email = field(set, fields, "email");
        String password = field(set, fields, "password");
        JSONObject account = accounts.get(email.toLowerCase());
        if ("signup".equals(set.get("action")))
        {
            if (account != null)
                throw new Refused(409, "An account already uses " + email);
            String name = field(set, fields, "string");
            account = obj("email", email, "password", password, "name", name.isEmpty() ? email : name,
                    "max_devices", data.get("new_account_max_devices"), "album_ids", new JSONArray(),
                    "devices", new JSONArray(), "deleted_messages", new JSONArray());
            accounts.put(email.toLowerCase(), account);
        }
        else if (account == null)
            throw new Refused(401, "No account uses " + email);
        else if (!password.equals(account.get("password")))
            throw new Refused(401, "Wrong password for " + email);
        JSONArray devices = (JSONArray) account.get("devices");
        if (!devices.contains(device))
        {
            if (devices.size() >= (Long) account.get("max_devices"))
                throw new Refused(598, "Too many devices: this account may be used on " + account.get("max_devices"));
            devices.add(device);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, account);
        return obj("session_id", session, "username", account.get("name"));
    }

    private JSONObject redeem(JSONObject account, String code) throws Refused
    {
        JSONObject coupon = null;
        for (Object c : list("coupons"))
            if (code.equalsIgnoreCase((String) ((JSONObject) c).get("code")))
                coupon = (JSONObject) c;
        if (coupon == null)
            throw new Refused(404, "Unknown coupon code " + code);
        JSONArray owned = (JSONArray) account.get("album_ids");
        List<String> names = new ArrayList<>();
        for (Object id : (JSONArray) coupon.get("album_ids"))
        {
            addOnce(owned, id);
            names.add((String) find(list("albums"), "id", id).get("name"));
        }
        return obj("message", "Added to your library: " + String.join(", ", names), "album_ids", coupon.get("album_ids"));
    }

    private JSONObject theme(String base)
    {
        JSONObject theme = (JSONObject) data.get("theme");
        Object splash = data.get("splash_image");
        return obj("normal_nav_bar", navs(theme.get("normal_nav_bar"), base), "locked_nav_bar",
                navs(theme.get("locked_nav_bar"), base),
                "images", obj("splash_url", splash == null ? null : base + "files/image/" + splash + ".png"));
    }

    /** Nav items with every key of the protocol, local links made absolute. */
    private JSONArray navs(Object items, String base)
    {
        JSONArray out = new JSONArray();
        for (Object o : items == null ? new JSONArray() : (JSONArray) items)
        {
            JSONObject n = (JSONObject) o;
            out.add(obj("nav_item_id", n.get("nav_item_id"), "type_id", n.get("type_id"),
                    "text_default", n.get("text_default"), "long_text", or(n.get("long_text"), ""),
                    "action_id", or(n.get("action_id"), 0L), "action_link", link(base, or(n.get("action_link"), "")),
                    "subtitle", or(n.get("subtitle"), ""), "extra_data", n.get("extra_data"),
                    "display_on_inventory", or(n.get("display_on_inventory"), false),
                    "display_on_no_inventory", or(n.get("display_on_no_inventory"), false),
                    "display_if_empty", or(n.get("display_if_empty"), false), "children", navs(n.get("children"), base)));
        }
        return out;
    }

    private JSONObject inventory(JSONObject account, int page)
    {
        List<Long> ids = new ArrayList<>();
        for (Object id : (JSONArray) account.get("album_ids"))
            ids.add((Long) id);
        ids.sort(null);
        int size = (int) (long) (Long) data.get("albums_per_page");
        int pages = Math.max(1, (ids.size() + size - 1) / size);
        JSONArray albums = new JSONArray(), tracks = new JSONArray(), artists = new JSONArray(), genres = new JSONArray();
        for (Long id : ids.subList((page - 1) * size, Math.min(ids.size(), page * size)))
        {
            JSONObject album = find(list("albums"), "id", id);
            albums.add(album);
            for (Object t : list("tracks"))
            {
                JSONObject track = (JSONObject) t;
                if (id.equals(track.get("album_id")))
                    tracks.add(obj("id", track.get("id"), "name", track.get("name"), "album_id", id,
                            "artist_id", album.get("artist_id"), "genre_id", album.get("genre_id"), "duration",
                            track.get("duration"), "number", track.get("number"), "url", "files/track/" + track.get("id") + ".wav"));
            }
            addOnce(artists, find(list("artists"), "id", album.get("artist_id")));
            addOnce(genres, find(list("genres"), "id", album.get("genre_id")));
        }
        return obj("page", (long) page, "page_count", (long) pages, "albums", albums, "tracks", tracks,
                "artists", artists, "genres", genres);
    }

    private JSONObject messages(JSONObject account, int page, String base)
    {
        List<JSONObject> kept = new ArrayList<>();
        for (Object m : list("messages"))
            if (!((JSONArray) account.get("deleted_messages")).contains(((JSONObject) m).get("id")))
                kept.add((JSONObject) m);
        kept.sort(Comparator.comparingLong(m -> (Long) m.get("sequence")));
        int size = (int) (long) (Long) data.get("messages_per_page");
        JSONArray out = new JSONArray();
        for (JSONObject m : kept.subList(Math.min(kept.size(), (page - 1) * size), Math.min(kept.size(), page * size)))
        {
            JSONObject copy = new JSONObject(m);
            copy.put("link", link(base, m.get("link")));
            out.add(copy);
        }
        return obj("messages", out, "last_page", page * size >= kept.size());
    }

    private JSONObject stores(JSONObject p) throws Refused
    {
        double lat, lon;
        if (p.get("zip") != null)
        {
            String zip = str(p.get("zip"));
            JSONObject where = (JSONObject) ((JSONObject) data.get("zip_codes")).get(zip.length() > 5 ? zip.substring(0, 5) : zip);
            if (where == null)
                throw new Refused(404, "Unknown zip code " + zip);
            lat = ((Number) where.get("latitude")).doubleValue();
            lon = ((Number) where.get("longitude")).doubleValue();
        }
        else
        {
            lat = ((Number) p.get("latitude")).doubleValue();
            lon = ((Number) p.get("longitude")).doubleValue();
        }
        JSONArray found = new JSONArray();
        for (Object s : list("stores"))
        {
            JSONObject store = new JSONObject((JSONObject) s);
            double miles = miles(lat, lon, ((Number) store.get("latitude")).doubleValue(), ((Number) store.get("longitude")).doubleValue());
            store.put("distance", Math.round(miles * 10) / 10.0);
            found.add(store);
        }
        found.sort(Comparator.comparingDouble(s -> (Double) ((JSONObject) s).get("distance")));
        return obj("stores", found);
    }

    /** Haversine distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2)
    {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    private void file(HttpExchange ex) throws IOException
    {
        Matcher m = FILE.matcher(ex.getRequestURI().getPath());
        String page = m.matches() && m.group(3) != null ? (String) ((JSONObject) data.get("pages")).get(m.group(3)) : null;
        if (m.matches() && m.group(1) != null)
            send(ex, 200, "audio/wav", wav(Long.parseLong(m.group(1))));
        else if (m.matches() && m.group(2) != null)
            send(ex, 200, "image/png", png(m.group(2)));
        else if (page != null)
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** Two seconds of a 16-bit 8 kHz mono sine whose pitch depends on the track id. */
    static byte[] wav(long id)
    {
        int rate = 8000, samples = rate * 2;
        double hz = 220 * Math.pow(2, (id % 24) / 12.0);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
        {
            double fade = Math.min(1, Math.min(i, samples - i) / 400.0);
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000 * fade));
        }
        return b.array();
    }

    /** A 64x64 PNG of one colour derived from the name. */
    static byte[] png(String name) throws IOException
    {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.5f, 0.8f);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JSONObject account(String session) throws Refused
    {
        JSONObject account = session == null ? null : sessions.get(session);
        if (account == null)
            throw new Refused(401, "Invalid session, please sign in again");
        return account;
    }

    /** The trimmed value the form gave for the set's first field of the type, or "". */
    private static String field(JSONObject set, JSONObject fields, String type)
    {
        for (Object f : (JSONArray) set.get("fields"))
            if (type.equals(((JSONObject) f).get("type")))
                return str(fields.get(((JSONObject) f).get("name")));
        return "";
    }

    private JSONArray list(String key)
    {
        return (JSONArray) data.get(key);
    }

    private static JSONObject find(JSONArray items, String key, Object value)
    {
        for (Object o : items)
            if (value != null && value.equals(((JSONObject) o).get(key)))
                return (JSONObject) o;
        return null;
    }

    private static void addOnce(JSONArray list, Object item)
    {
        if (item != null && !list.contains(item))
            list.add(item);
    }

    private static String link(String base, Object link)
    {
        String s = String.valueOf(link);
        return s.isEmpty() || s.startsWith("http://") || s.startsWith("https://") ? s : base + s;
    }

    private static String base(HttpExchange ex)
    {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
    }

    private static String str(Object o)
    {
        return o == null ? "" : String.valueOf(o).trim();
    }

    private static Object or(Object value, Object fallback)
    {
        return value != null ? value : fallback;
    }

    private static JSONObject obj(Object... keysAndValues)
    {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put(keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static JSONObject reply(long code, String message, Object data)
    {
        return obj("code", code, "message", message, "data", data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }
}
