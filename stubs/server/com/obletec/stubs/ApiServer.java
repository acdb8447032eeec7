/*
 * Stand-in for the app's API server (http://stream-host.example/api/) and its token log
 * (http://site.example/creradio/gcm/), which can't be had here. Every answer is computed from
 * stubs/data/api.json and the request's parameters; the files the data names are served from
 * stubs/data/files, and the ads zip is built on request from stubs/data/ads. The stat/, reg/ and
 * token-log calls are recorded. It listens on 127.0.0.1 port 80; stubs/hosts points the app's
 * host names at it.
 */
package com.obletec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    /** One received call: its path below the host and its query parameters. */
    public static class Call {
        public final String path;
        public final Map<String, String> params;

        Call(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    private final File dataDir;
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private HttpServer server;
    private java.util.concurrent.ExecutorService executor;

    public ApiServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(new File(args.length > 0 ? args[0] : "stubs/data")).start();
        System.out.println("API stand-in on http://127.0.0.1:80/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        executor = java.util.concurrent.Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** The calls received so far whose path is the given one, e.g. "/api/stat/". */
    public List<Call> calls(String path) {
        List<Call> result = new ArrayList<Call>();
        synchronized (calls) {
            for (Call call : calls)
                if (call.path.equals(path)) result.add(call);
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        calls.add(new Call(path, params));
        byte[] body;
        try {
            body = answer(path, params);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private byte[] answer(String path, Map<String, String> p) throws IOException, JSONException {
        JSONObject data = new JSONObject(read(new File(dataDir, "api.json")));
        String host = data.getString("host");
        if (path.startsWith("/files/")) return file(path.substring(7));
        if (path.startsWith("/media/")) {
            JSONObject track = findById(data.getJSONArray("tracks"), path.substring(7).replace(".mp3", ""));
            return track == null ? null : file(track.getString("audio"));
        }
        if (path.startsWith("/jingles/")) return file(data.getJSONObject("jingles").optString(path.substring(9), "-"));
        if (path.startsWith("/ads/")) return path.equals(adsPath()) ? adsZip() : null;
        Object json;
        switch (path) {
            case "/api/programdays/":
                json = new JSONArray(days(data));
                break;
            case "/api/playlist/": {
                List<String> days = days(data);
                String date = p.containsKey("date") ? p.get("date") : days.isEmpty() ? "" : days.get(days.size() - 1);
                JSONArray list = new JSONArray();
                for (JSONObject t : tracks(data))
                    if (t.getString("date").equals(date)) list.put(track(data, t));
                json = list;
                break;
            }
            case "/api/newsjingle/": {
                String file = data.getJSONObject("newsjingles").optString(p.get("date"), "");
                json = file.isEmpty() ? new JSONObject() : new JSONObject().put("url", host + "/files/" + file);
                break;
            }
            case "/api/selection/":
                json = page(data, selection(data, p), p);
                break;
            case "/api/companies/": {
                JSONArray list = new JSONArray();
                JSONArray companies = data.getJSONArray("companies");
                for (int i = 0; i < companies.length(); i++) {
                    JSONObject c = companies.getJSONObject(i);
                    JSONObject out = new JSONObject().put("id", c.getInt("id")).put("title", c.getString("title"))
                            .put("imageurl", host + "/files/" + c.getString("imageurl"));
                    JSONObject banner = c.optJSONObject("banner");
                    if (banner != null)
                        out.put("banner", new JSONObject(banner.toString()).put("imageurl", host + "/files/" + banner.getString("imageurl")));
                    JSONArray featured = new JSONArray();
                    JSONArray ids = c.getJSONArray("featured");
                    for (int j = 0; j < ids.length(); j++)
                        featured.put(track(data, findById(data.getJSONArray("tracks"), ids.getString(j))));
                    list.put(out.put("tracks", featured));
                }
                json = list;
                break;
            }
            case "/api/companytracks/": {
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject t : tracks(data))
                    if (String.valueOf(t.optInt("company", -1)).equals(p.get("id"))) list.add(t);
                json = page(data, list, p);
                break;
            }
            case "/api/banner/": {
                int type = "1".equals(p.get("type")) ? 1 : 0;
                JSONArray list = new JSONArray();
                JSONArray banners = data.getJSONArray("banners");
                for (int i = 0; i < banners.length(); i++) {
                    JSONObject b = new JSONObject(banners.getJSONObject(i).toString());
                    if (b.getInt("type") != type) continue;
                    for (String key : new String[] {"imageurl", "imageurl4"})
                        if (b.has(key)) b.put(key, host + "/files/" + b.getString(key));
                    b.remove("type");
                    list.put(b);
                }
                json = list;
                break;
            }
            case "/api/types/":
                json = data.getJSONArray("types");
                break;
            case "/api/audioad/":
                json = new JSONObject().put("audioadurl", host + adsPath());
                break;
            case "/api/workingdays/":
                json = data.getJSONObject("workingdays");
                break;
            case "/api/getjingle/": {
                String fname = p.get("fname");
                json = fname != null && data.getJSONObject("jingles").has(fname)
                        ? new JSONObject().put("url", host + "/jingles/" + fname.replace(".mp3", "")) : new JSONObject();
                break;
            }
            case "/api/stat/":
            case "/api/reg/":
            case "/creradio/gcm/":
                json = new JSONObject();
                break;
            default:
                return null;
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static List<JSONObject> tracks(JSONObject data) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray tracks = data.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) list.add(tracks.getJSONObject(i));
        return list;
    }

    private static List<String> days(JSONObject data) throws JSONException {
        Set<String> days = new TreeSet<String>();
        for (JSONObject t : tracks(data)) days.add(t.getString("date"));
        return new ArrayList<String>(days);
    }

    private static JSONObject findById(JSONArray items, String id) throws JSONException {
        for (int i = 0; i < items.length(); i++)
            if (String.valueOf(items.getJSONObject(i).getInt("id")).equals(id)) return items.getJSONObject(i);
        return null;
    }

    /** The track as the app reads it, with its expert and its audio, image and share urls. */
    private static JSONObject track(JSONObject data, JSONObject t) throws JSONException {
        String host = data.getString("host");
        JSONObject out = new JSONObject().put("id", t.getInt("id")).put("title", t.getString("title"))
                .put("date", t.getString("date")).put("sort", t.getString("sort")).put("type", t.getInt("type"))
                .put("contenttype", t.getString("contenttype")).put("pushed", 0)
                .put("url", host + "/share/" + t.getInt("id"))
                .put("audio", new JSONObject().put("url", host + "/media/" + t.getInt("id") + ".mp3")
                        .put("duration", t.getString("duration")).put("size", 4000));
        JSONObject expert = data.getJSONObject("experts").optJSONObject(t.optString("expert"));
        if (expert != null)
            out.put("expert", new JSONObject(expert.toString()).put("imageurl", host + "/files/" + expert.getString("imageurl")));
        return out;
    }

    /** Tracks of the requested types and content types within the requested period. */
    private static List<JSONObject> selection(JSONObject data, Map<String, String> p) throws JSONException {
        Set<String> types = set(p.get("type"));
        Set<String> contentTypes = set(p.get("contenttype"));
        List<String> days = days(data);
        int[] periods = {7, 14, 30};
        int period = p.get("days") == null ? 0 : Integer.parseInt(p.get("days"));
        String from = period < periods.length && !days.isEmpty()
                ? LocalDate.parse(days.get(days.size() - 1)).minusDays(periods[period] - 1).toString() : "";
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject t : tracks(data)) {
            Set<String> trackContent = set(t.getString("contenttype"));
            trackContent.retainAll(contentTypes);
            if (types.contains(String.valueOf(t.getInt("type"))) && !trackContent.isEmpty()
                    && t.getString("date").compareTo(from) >= 0)
                list.add(t);
        }
        return list;
    }

    /** Newest first, then the offset and limit of the request. */
    private static JSONArray page(JSONObject data, List<JSONObject> list, Map<String, String> p) throws JSONException {
        list.sort(Comparator.comparing((JSONObject t) -> t.optString("date")).reversed()
                .thenComparing(t -> t.optString("sort")));
        int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : list.size();
        JSONArray out = new JSONArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) out.put(track(data, list.get(i)));
        return out;
    }

    private static Set<String> set(String csv) {
        Set<String> set = new HashSet<String>();
        if (csv != null)
            for (String s : csv.split(","))
                if (!s.trim().isEmpty()) set.add(s.trim());
        return set;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                try {
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        return params;
    }

    private byte[] file(String name) throws IOException {
        File f = new File(new File(dataDir, "files"), name);
        return f.isFile() && !name.contains("..") ? Files.readAllBytes(f.toPath()) : null;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The ads zip's path, named after its content so that a changed folder gives a new url. */
    private String adsPath() throws IOException {
        CRC32 crc = new CRC32();
        for (File f : adsFiles()) {
            crc.update(f.getName().getBytes(StandardCharsets.UTF_8));
            crc.update(Files.readAllBytes(f.toPath()));
        }
        return "/ads/pack-" + Long.toHexString(crc.getValue()) + ".zip";
    }

    private List<File> adsFiles() {
        File[] files = new File(dataDir, "ads").listFiles();
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
        Collections.sort(list);
        return list;
    }

    private byte[] adsZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : adsFiles()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
