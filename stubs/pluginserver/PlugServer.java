/*
 * Stand-in plug-in server: answers, on 127.0.0.1, the requests of the app's plug-in trust layer
 * (com.zenlavia.trust: search, extra parameters, version check, download info, short links, download
 * statistics, device id) in the envelope its commands parse: {"return_code":"SUCCESS"|"FAIL",
 * "return_msg":..., "err_detail":...}. Everything it answers is computed from the plug-in jars in the
 * folder it is given (see build-plugins.sh): names, ids, versions, extra parameters (manifest headers),
 * MD5s, and bsdiff diffs between two versions of a plug-in (jbsdiff). It records the download
 * statistics it is sent (GET /stats lists them). It does not check the requests' RSA signature and
 * cannot issue a device id: that answer must be encrypted with the private key of the client's
 * public key, which it does not have, so it sends bytes no key encrypted and the client's own
 * decryption-failure path runs (no device id is stored).
 *
 * Run: java -cp <jbsdiff jar>:<commons-compress jar>:<gson jar> stubs/pluginserver/PlugServer.java <port> <plugins dir>
 * The client finds it through the system property zenlavia.plugserver=http://127.0.0.1:<port>.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class PlugServer {
    static final String SHORT_LINK = "Short-Links";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One plug-in file as served. */
    static class Plug {
        String plugId, name, version, shortLinkPath, md5;
        Map<String, String> paras = new LinkedHashMap<>();
        long modified;
        byte[] bytes;
    }

    final List<Plug> plugs = new ArrayList<>();
    final Map<String, byte[]> diffs = new ConcurrentHashMap<>();
    final List<Map<String, String>> stats = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PlugServer <port> <plugins dir>");
            System.exit(2);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        String origin = "http://127.0.0.1:" + http.getAddress().getPort();
        PlugServer server = new PlugServer();
        server.load(new File(args[1]), origin);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("stand-in plug-in server on " + origin + " with " + server.plugs.size() + " plug-in files");
    }

    /**
     * Reads every jar in dir. A Short-Links header given as a path (/sl/name) is stamped with this
     * server's origin, so an installed bundle carries the short link the client posts to.
     */
    void load(File dir, String origin) throws Exception {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".jar"));
        if (files == null) {
            throw new IOException("no plug-in folder " + dir);
        }
        for (File f : files) {
            Manifest mf;
            try (JarFile jar = new JarFile(f)) {
                mf = jar.getManifest();
            }
            Attributes a = mf == null ? null : mf.getMainAttributes();
            if (a == null || a.getValue("plug_id") == null || a.getValue("Bundle-Version") == null) {
                System.err.println("skipping " + f + ": no plug_id or Bundle-Version header");
                continue;
            }
            Plug p = new Plug();
            p.plugId = a.getValue("plug_id");
            p.name = a.getValue("Bundle-Name") != null ? a.getValue("Bundle-Name") : a.getValue("Bundle-SymbolicName");
            p.version = a.getValue("Bundle-Version");
            p.modified = f.lastModified();
            String paras = a.getValue("Plug-Paras");
            if (paras != null) {
                for (String kv : paras.split(",")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) {
                        p.paras.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
                    }
                }
            }
            String sl = a.getValue(SHORT_LINK);
            if (sl != null && sl.startsWith("/")) {
                p.shortLinkPath = sl;
                a.putValue(SHORT_LINK, origin + sl);
                p.bytes = rewrite(f, mf);
            } else {
                p.bytes = Files.readAllBytes(f.toPath());
            }
            p.md5 = md5(p.bytes);
            plugs.add(p);
        }
        plugs.sort(Comparator.comparing((Plug p) -> p.name).thenComparing((x, y) -> compareVersions(y.version, x.version)));
    }

    /** The jar with its manifest replaced. */
    static byte[] rewrite(File f, Manifest mf) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarFile jar = new JarFile(f); JarOutputStream out = new JarOutputStream(bytes, mf)) {
            for (JarEntry e : Collections.list(jar.entries())) {
                if (e.getName().equalsIgnoreCase(JarFile.MANIFEST_NAME)) {
                    continue;
                }
                out.putNextEntry(new JarEntry(e.getName()));
                try (InputStream in = jar.getInputStream(e)) {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String origin = "http://" + ex.getRequestHeaders().getFirst("Host");
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.err.println(ex.getRequestMethod() + " " + path + " " + form.keySet());
            if (path.startsWith("/files/")) {
                Plug p = byMd5(path.substring("/files/".length()));
                send(ex, p == null ? null : p.bytes);
            } else if (path.startsWith("/diffs/")) {
                send(ex, diffs.get(path.substring("/diffs/".length())));
            } else if (path.equals("/stats")) {
                reply(ex, GSON.toJson(stats));
            } else if (path.equals("/trust/v1/plugin/search.json")) {
                search(ex, form.get("plug_name"));
            } else if (path.equals("/trust/v1/plugin/paras.json")) {
                paras(ex, form.get("plug_id"));
            } else if (path.equals("/trust/v1/plugin/version.json")) {
                checkVersions(ex, form);
            } else if (path.equals("/trust/v1/plugin/download.json")) {
                download(ex, origin, form);
            } else if (path.equals("/trust/v1/analysis/download.json")) {
                stats.add(form);
                reply(ex, success(null));
            } else if (path.equals("/v1/device/apuuid.json")) {
                deviceId(ex);
            } else if (path.startsWith("/sl/")) {
                shortLink(ex, origin, path, form);
            } else {
                send(ex, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** Every version of the plug-ins whose name contains the text (all of them for none), newest first. */
    void search(HttpExchange ex, String text) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Plug p : plugs) {
            if (text == null || p.name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                list.add(plugInfo(p));
            }
        }
        reply(ex, success(records(list)));
    }

    /**
     * The newest version's Plug-Paras header, with the file's time. For a plug-in it does not hold
     * there is nothing to give: SUCCESS without return_msg.
     */
    void paras(HttpExchange ex, String plugId) throws IOException {
        Plug p = newest(plugId);
        if (p == null) {
            reply(ex, success(null));
            return;
        }
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("time_edit", String.valueOf(p.modified / 1000));
        msg.put("para", p.paras);
        reply(ex, success(msg));
    }

    /** For each plug[id]=version field: the newest version of id when it is newer. */
    void checkVersions(HttpExchange ex, Map<String, String> form) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getKey().startsWith("plug[") && e.getKey().endsWith("]")) {
                Plug p = newest(e.getKey().substring(5, e.getKey().length() - 1));
                if (p != null && compareVersions(p.version, e.getValue()) > 0) {
                    list.add(plugInfo(p));
                }
            }
        }
        reply(ex, success(records(list)));
    }

    /**
     * Where to get plug_id at version (newest without one); with a diff when identification is the MD5
     * of another version of the same plug-in.
     */
    void download(HttpExchange ex, String origin, Map<String, String> form) throws Exception {
        String plugId = form.get("plug_id"), version = form.get("version");
        Plug target = null;
        for (Plug p : plugs) {
            if (p.plugId.equals(plugId) && (version == null || p.version.equals(version))) {
                target = target == null || compareVersions(p.version, target.version) > 0 ? p : target;
            }
        }
        if (target == null) {
            reply(ex, failure("no plug-in " + plugId + (version == null ? "" : " version " + version)));
            return;
        }
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("plug_id", target.plugId);
        msg.put("version", target.version);
        putFile(msg, origin, target, form.get("identification"));
        reply(ex, success(msg));
    }

    /**
     * The newest version of the plug-in whose Short-Links path is this one. For a short link it does
     * not hold there is nothing to give: SUCCESS without return_msg (the client's "plug not found").
     */
    void shortLink(HttpExchange ex, String origin, String path, Map<String, String> form) throws Exception {
        Plug target = null;
        for (Plug p : plugs) {
            if (path.equals(p.shortLinkPath) && (target == null || compareVersions(p.version, target.version) > 0)) {
                target = p;
            }
        }
        if (target == null) {
            reply(ex, success(null));
            return;
        }
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("plug_name", target.name);
        msg.put("version", target.version);
        msg.put("identification", target.md5);
        putFile(msg, origin, target, form.get("identification"));
        reply(ex, success(msg));
    }

    /** uri and md5 of the whole file, and diff {uri, md5, base_identification} from base when it can. */
    void putFile(Map<String, Object> msg, String origin, Plug target, String base) throws Exception {
        msg.put("uri", origin + "/files/" + target.md5);
        msg.put("md5", target.md5);
        Plug old = base == null ? null : byMd5(base);
        if (old != null && old != target && old.plugId.equals(target.plugId)) {
            String key = old.md5 + "-" + target.md5;
            byte[] patch = diffs.get(key);
            if (patch == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Diff.diff(old.bytes, target.bytes, out);
                patch = out.toByteArray();
                diffs.put(key, patch);
            }
            Map<String, Object> diff = new LinkedHashMap<>();
            diff.put("uri", origin + "/diffs/" + key);
            diff.put("md5", md5(patch));
            diff.put("base_identification", old.md5);
            msg.put("diff", diff);
        }
    }

    /**
     * The real answer is an id encrypted with the private key matching the client's public key, which
     * this stand-in does not hold: it answers with random bytes, which the client fails to decrypt.
     */
    void deviceId(HttpExchange ex) throws IOException {
        byte[] noise = new byte[128];
        new SecureRandom().nextBytes(noise);
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("apuuid", Base64.getEncoder().encodeToString(noise));
        reply(ex, success(msg));
    }

    Map<String, Object> plugInfo(Plug p) {
        List<String> identification = new ArrayList<>();
        for (Plug q : plugs) {
            if (q.plugId.equals(p.plugId)) {
                identification.add(q.md5);
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("plug_id", p.plugId);
        m.put("plug_name", p.name);
        m.put("version", p.version);
        m.put("identification", identification);
        return m;
    }

    Plug newest(String plugId) {
        Plug best = null;
        for (Plug p : plugs) {
            if (p.plugId.equals(plugId) && (best == null || compareVersions(p.version, best.version) > 0)) {
                best = p;
            }
        }
        return best;
    }

    Plug byMd5(String md5) {
        for (Plug p : plugs) {
            if (p.md5.equalsIgnoreCase(md5)) {
                return p;
            }
        }
        return null;
    }

    static Map<String, Object> records(List<Map<String, Object>> list) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("records_number", list.size());
        m.put("list", list);
        return m;
    }

    static String success(Object returnMsg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("return_code", "SUCCESS");
        if (returnMsg != null) {
            m.put("return_msg", returnMsg);
        }
        return GSON.toJson(m);
    }

    static String failure(String detail) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("return_code", "FAIL");
        m.put("err_detail", detail);
        return GSON.toJson(m);
    }

    /** The client posts URL-encoded (UTF-8) key=value pairs joined by '&'. */
    static Map<String, String> form(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** Dotted versions compared part by part, numerically where both parts are numbers. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[.-]"), y = b == null ? new String[0] : b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void send(HttpExchange ex, byte[] body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
