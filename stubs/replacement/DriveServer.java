// Stands for Google Drive's REST v3 service: a local HTTP server that keeps files in a folder.
package replacement;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Data;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * Serves the part of Drive REST v3 that the Drive client sends for DriveHelper: files list, get
 * (metadata and alt=media), export, create, update, delete and emptyTrash, resumable uploads,
 * about, and permissions list, create and delete. Each item is kept in the folder as ID.json
 * (its metadata) and, when it has content, ID.bin, so a later server on the same folder sees
 * what an earlier one stored. "root" and "appDataFolder" are parent aliases, not items.
 */
public class DriveServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final long LIMIT = 16106127360L, MAX_UPLOAD = 5242880000000L;
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Path dir;
    private final int port;
    private final Map<String, File> files = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private HttpServer server;

    /** A resumable upload session: the target (null to create), its metadata and the bytes so far. */
    private static final class Upload {
        String id, type, fields;
        File meta;
        byte[] data = new byte[0];
    }

    /** A request failure, answered with Drive's error JSON. */
    private static final class Fail extends RuntimeException {
        final int code;
        final String reason;

        Fail(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    /**
     * @param folder where items are kept; created on start when missing
     * @param port   the loopback port, 0 for any free one
     */
    public DriveServer(Path folder, int port) {
        dir = folder;
        this.port = port;
    }

    /** Loads the items held in the folder and starts serving on 127.0.0.1. */
    public void start() throws IOException {
        Files.createDirectories(dir);
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.json")) {
            for (Path p : ds) {
                File f = JSON.fromString(Files.readString(p), File.class);
                files.put(f.getId(), f);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL for Drive.Builder.setRootUrl, like "http://127.0.0.1:PORT/". */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String m = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (m == null)
                m = ex.getRequestMethod();
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int i = kv.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
                in = new GZIPInputStream(in);
            byte[] body = in.readAllBytes();
            route(ex, m, ex.getRequestURI().getPath().substring(1).split("/"), q, body);
        } catch (Fail e) {
            error(ex, e.code, e.reason, e.getMessage());
        } catch (Exception e) {
            error(ex, 500, "internalError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String m, String[] p, Map<String, String> q, byte[] body)
            throws IOException {
        // Without a fields parameter every member held is sent, whereas Drive v3 answers with only
        // a small default set of members, so a client that relies on the fuller answer here can
        // break against Drive.
        String fields = q.get("fields");
        boolean up = p[0].equals("upload");
        if (up || p[0].equals("download"))
            p = Arrays.copyOfRange(p, 1, p.length);
        if (p.length < 3 || !p[0].equals("drive") || !p[1].equals("v3"))
            throw new Fail(404, "notFound", "Not Found");
        String id = p.length > 3 ? p[3] : null, sub = p.length > 4 ? p[4] : null;
        if (p[2].equals("about") && p.length == 3 && m.equals("GET")) {
            about(ex, fields);
        } else if (!p[2].equals("files")) {
            throw new Fail(404, "notFound", "Not Found");
        } else if (up && p.length <= 4) {
            upload(ex, m, id, q, body);
        } else if (id == null && m.equals("GET")) {
            list(ex, q);
        } else if (id == null && m.equals("POST")) {
            File f = create(parse(body, File.class), null);
            send(ex, 200, view(f), fields);
        } else if ("trash".equals(id) && p.length == 4 && m.equals("DELETE")) {
            for (File f : new ArrayList<>(files.values()))
                if (files.containsKey(f.getId()) && trashed(f))
                    delete(f.getId());
            ex.sendResponseHeaders(204, -1);
        } else if (sub == null && m.equals("GET")) {
            File f = find(id);
            if (!"media".equals(q.get("alt")))
                send(ex, 200, view(f), fields);
            else if (f.getMimeType().startsWith("application/vnd.google-apps."))
                throw new Fail(403, "fileNotDownloadable", "Only files with binary content can be downloaded."
                        + " Use Export with Docs Editors files.");
            else
                media(ex, f.getMimeType(), content(id));
        } else if (sub == null && m.equals("PATCH")) {
            File f = apply(find(id), parse(body, File.class));
            save(f);
            send(ex, 200, view(f), fields);
        } else if (sub == null && m.equals("DELETE")) {
            find(id);
            delete(id);
            ex.sendResponseHeaders(204, -1);
        } else if ("export".equals(sub) && p.length == 5 && m.equals("GET")) {
            File f = find(id);
            String type = q.get("mimeType");
            if (type == null || type.isEmpty())
                throw new Fail(400, "required", "Required parameter: mimeType");
            if (!f.getMimeType().startsWith("application/vnd.google-apps.") || f.getMimeType().equals(FOLDER))
                throw new Fail(403, "fileNotExportable", "Export only supports Docs Editors files.");
            // The stored content is sent unchanged under the asked type, whereas Drive converts
            // the document into that format.
            media(ex, type, content(id));
        } else if ("permissions".equals(sub)) {
            permissions(ex, m, find(id), p.length > 5 ? p[5] : null, body, fields);
        } else {
            throw new Fail(404, "notFound", "Not Found");
        }
    }

    /** Lists the items of the given spaces that match q, a page at a time. */
    private void list(HttpExchange ex, Map<String, String> q) throws IOException {
        String query = q.get("q");
        Predicate<File> match = query == null || query.isBlank() ? f -> true : new Query(query).parse();
        List<String> spaces = Arrays.stream(q.getOrDefault("spaces", "drive").split(","))
                .map(String::trim).collect(Collectors.toList());
        // The orderBy parameter is not read: items always come in order of creation, then of ID,
        // whereas Drive sorts by orderBy when it is given.
        List<File> all = files.values().stream()
                .filter(f -> spaces.contains(space(f)))
                .sorted(Comparator.comparingLong((File f) -> f.getCreatedTime().getValue())
                        .thenComparing(File::getId))
                .map(this::view).filter(match).collect(Collectors.toList());
        int start, size;
        try {
            start = Integer.parseInt(q.getOrDefault("pageToken", "0"));
            size = Integer.parseInt(q.getOrDefault("pageSize", "100"));
        } catch (NumberFormatException e) {
            throw new Fail(400, "invalid", "Invalid Value");
        }
        if (start < 0 || start > all.size() || size < 1 || size > 1000)
            throw new Fail(400, "invalid", "Invalid Value");
        int end = Math.min(all.size(), start + size);
        FileList list = new FileList().setKind("drive#fileList").setIncompleteSearch(false)
                .setFiles(all.subList(start, end));
        if (end < all.size())
            list.setNextPageToken(String.valueOf(end));
        send(ex, 200, list, q.get("fields"));
    }

    /** Starts a resumable upload (POST or PATCH), or takes its content (PUT with upload_id). */
    private void upload(HttpExchange ex, String m, String id, Map<String, String> q, byte[] body)
            throws IOException {
        String uid = q.get("upload_id");
        if (uid == null) {
            // Only resumable uploads are taken; Drive also accepts uploadType media and multipart,
            // which give 400 here.
            if (!"resumable".equals(q.get("uploadType")))
                throw new Fail(400, "badRequest", "Unsupported uploadType: " + q.get("uploadType"));
            if (!m.equals(id == null ? "POST" : "PATCH"))
                throw new Fail(404, "notFound", "Not Found");
            Upload u = new Upload();
            u.id = id == null ? null : find(id).getId();
            u.meta = parse(body, File.class);
            u.type = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            u.fields = q.get("fields");
            uid = newId();
            uploads.put(uid, u);
            ex.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v3/files"
                    + (id == null ? "" : "/" + id) + "?uploadType=resumable&upload_id=" + uid);
            ex.sendResponseHeaders(200, -1);
            return;
        }
        Upload u = uploads.get(uid);
        if (u == null || !m.equals("PUT"))
            throw new Fail(404, "notFound", "No such upload session");
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String total = String.valueOf(body.length);
        if (range != null) {
            Matcher r = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)").matcher(range);
            if (!r.matches() || r.group(2) != null && (Long.parseLong(r.group(2)) != u.data.length
                    || Long.parseLong(r.group(3)) - Long.parseLong(r.group(2)) + 1 != body.length))
                throw new Fail(400, "badContentRange", "Invalid Content-Range: " + range);
            total = r.group(4);
        }
        byte[] data = Arrays.copyOf(u.data, u.data.length + body.length);
        System.arraycopy(body, 0, data, u.data.length, body.length);
        u.data = data;
        if (total.equals("*") || Long.parseLong(total) > data.length) {
            if (data.length > 0)
                ex.getResponseHeaders().set("Range", "bytes=0-" + (data.length - 1));
            ex.sendResponseHeaders(308, -1);
            return;
        }
        uploads.remove(uid);
        File f = u.id == null ? create(u.meta, u.type) : apply(find(u.id), u.meta);
        Files.write(dir.resolve(f.getId() + ".bin"), data);
        f.setSize((long) data.length).setModifiedTime(now());
        save(f);
        send(ex, 200, view(f), u.fields);
    }

    /** Lists, adds (replacing one with the same ID) or deletes a permission of f. */
    private void permissions(HttpExchange ex, String m, File f, String pid, byte[] body, String fields)
            throws IOException {
        List<Permission> perms = f.getPermissions() == null ? new ArrayList<>() : f.getPermissions();
        if (pid == null && m.equals("GET")) {
            send(ex, 200, new PermissionList().setKind("drive#permissionList").setPermissions(perms), fields);
        } else if (pid == null && m.equals("POST")) {
            Permission p = parse(body, Permission.class);
            if (p.getType() == null || p.getRole() == null)
                throw new Fail(400, "required", "The permission type and role fields are required.");
            // Permissions of type user or group are taken without an emailAddress, which Drive
            // requires for them.
            p.setKind("drive#permission").setId(!p.getType().equals("anyone") ? newId()
                    : Boolean.FALSE.equals(p.getAllowFileDiscovery()) ? "anyoneWithLink" : "anyone");
            perms.removeIf(o -> o.getId().equals(p.getId()));
            perms.add(p);
            f.setPermissions(perms);
            save(f);
            send(ex, 200, p, fields);
        } else if (pid != null && m.equals("DELETE")) {
            if (!perms.removeIf(o -> o.getId().equals(pid)))
                throw new Fail(404, "notFound", "Permission not found: " + pid + ".");
            f.setPermissions(perms);
            save(f);
            ex.sendResponseHeaders(204, -1);
        } else {
            throw new Fail(404, "notFound", "Not Found");
        }
    }

    /** The upload limit and the bytes held, those of trashed items apart. Drive requires fields here. */
    private void about(HttpExchange ex, String fields) throws IOException {
        if (fields == null)
            throw new Fail(400, "required", "The 'fields' parameter is required for this method.");
        long usage = 0, trash = 0;
        for (File f : files.values()) {
            long n = content(f.getId()).length;
            usage += n;
            if (trashed(f))
                trash += n;
        }
        // usage is set equal to usageInDrive and the limit is fixed, whereas Drive counts other
        // services in usage and reports the account's own limit; user and the other members Drive
        // returns are absent.
        About a = new About().setKind("drive#about").setMaxUploadSize(MAX_UPLOAD)
                .setStorageQuota(new About.StorageQuota().setLimit(LIMIT).setUsage(usage)
                        .setUsageInDrive(usage).setUsageInDriveTrash(trash));
        send(ex, 200, a, fields);
    }

    /** A new item from request metadata; its parents must be folders or the root aliases. */
    private File create(File in, String uploadType) throws IOException {
        // Parents keep the aliases as given, so a returned item lists "root" or "appDataFolder"
        // itself, where Drive lists the ID of the folder they stand for; several parents are also
        // kept, while Drive allows one.
        List<String> parents = in.getParents() == null || in.getParents().isEmpty()
                ? List.of("root") : in.getParents();
        for (String p : parents)
            if (!p.equals("root") && !p.equals("appDataFolder") && !find(p).getMimeType().equals(FOLDER))
                throw new Fail(400, "invalid", "The parent is not a folder: " + p);
        DateTime now = now();
        File f = new File().setId(newId()).setName(in.getName() == null ? "Untitled" : in.getName())
                .setMimeType(in.getMimeType() != null ? in.getMimeType()
                        : uploadType != null ? uploadType : "application/octet-stream")
                .setParents(new ArrayList<>(parents)).setStarred(Boolean.TRUE.equals(in.getStarred()))
                .setTrashed(false).setCreatedTime(now).setModifiedTime(now);
        apply(f, new File().setProperties(in.getProperties()).setAppProperties(in.getAppProperties()));
        files.put(f.getId(), f);
        save(f);
        return f;
    }

    /** Applies the writable fields present in the request; a null property value removes the key. */
    private File apply(File f, File in) {
        // The addParents and removeParents parameters are not read and parents in the body is
        // ignored, so an item never moves; Drive moves items with those parameters and rejects
        // parents in an update.
        if (in.getName() != null && !in.getName().equals(f.getName()))
            f.setName(in.getName()).setModifiedTime(now());
        if (in.getMimeType() != null)
            f.setMimeType(in.getMimeType());
        if (in.getStarred() != null)
            f.setStarred(in.getStarred());
        if (in.getTrashed() != null)
            f.setTrashed(in.getTrashed());
        f.setProperties(merge(f.getProperties(), in.getProperties()));
        f.setAppProperties(merge(f.getAppProperties(), in.getAppProperties()));
        return f;
    }

    private static Map<String, String> merge(Map<String, String> old, Map<String, String> in) {
        if (in == null)
            return old;
        Map<String, String> m = old == null ? new LinkedHashMap<>() : new LinkedHashMap<>(old);
        in.forEach((k, v) -> {
            if (v == null || Data.isNull(v))
                m.remove(k);
            else
                m.put(k, v);
        });
        return m.isEmpty() ? null : m;
    }

    /** Deletes an item and, for a folder, everything in it. */
    private void delete(String id) throws IOException {
        for (File c : new ArrayList<>(files.values()))
            if (c.getParents() != null && c.getParents().contains(id) && files.containsKey(c.getId()))
                delete(c.getId());
        files.remove(id);
        Files.deleteIfExists(dir.resolve(id + ".json"));
        Files.deleteIfExists(dir.resolve(id + ".bin"));
    }

    /** The item as Drive returns it, with the fields computed from what is held. */
    private File view(File stored) {
        File f = stored.clone();
        String id = f.getId();
        boolean binary = !f.getMimeType().startsWith("application/vnd.google-apps.");
        // shared is set only for a permission of type anyone, whereas Drive also marks items
        // shared with a user or group; md5Checksum, owners and capabilities, which Drive fills in,
        // are absent.
        f.setKind("drive#file").setTrashed(trashed(stored)).setExplicitlyTrashed(Boolean.TRUE.equals(stored.getTrashed()))
                .setShared(f.getPermissions() != null && f.getPermissions().stream().anyMatch(p -> "anyone".equals(p.getType())))
                .setWebViewLink(getRootUrl() + (FOLDER.equals(f.getMimeType()) ? "drive/folders/" : "file/d/") + id)
                .setWebContentLink(binary ? getRootUrl() + "uc?id=" + id + "&export=download" : null);
        return f;
    }

    /** Whether the item or a folder above it is in the trash. */
    private boolean trashed(File f) {
        if (Boolean.TRUE.equals(f.getTrashed()))
            return true;
        for (String p : f.getParents() == null ? List.<String>of() : f.getParents())
            if (files.containsKey(p) && trashed(files.get(p)))
                return true;
        return false;
    }

    /** "appDataFolder" for items under that alias, otherwise "drive". */
    private String space(File f) {
        for (String p : f.getParents() == null ? List.<String>of() : f.getParents())
            if (p.equals("appDataFolder") || files.containsKey(p) && space(files.get(p)).equals("appDataFolder"))
                return "appDataFolder";
        return "drive";
    }

    private File find(String id) {
        File f = files.get(id);
        if (f == null)
            throw new Fail(404, "notFound", "File not found: " + id + ".");
        return f;
    }

    private byte[] content(String id) throws IOException {
        Path p = dir.resolve(id + ".bin");
        return Files.exists(p) ? Files.readAllBytes(p) : new byte[0];
    }

    private void save(File f) throws IOException {
        Files.writeString(dir.resolve(f.getId() + ".json"), JSON.toString(f));
    }

    private static DateTime now() {
        return new DateTime(false, System.currentTimeMillis(), 0);
    }

    private static String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder b = new StringBuilder("1");
        for (int i = 0; i < 32; i++)
            b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    private static <T> T parse(byte[] body, Class<T> type) {
        try {
            String s = new String(body, StandardCharsets.UTF_8);
            return JSON.fromString(s.isBlank() ? "{}" : s, type);
        } catch (IOException | RuntimeException e) {
            throw new Fail(400, "parseError", "Parse Error");
        }
    }

    /** Content, or the part a "bytes=FIRST-[LAST]" Range header asks for (206 with Content-Range). */
    private static void media(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        String range = ex.getRequestHeaders().getFirst("Range");
        long s = 0, e = data.length - 1;
        int code = 200;
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (r != null && r.matches() && data.length > 0) {
            s = Long.parseLong(r.group(1));
            if (!r.group(2).isEmpty())
                e = Math.min(e, Long.parseLong(r.group(2)));
            if (s > e) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + s + "-" + e + "/" + data.length);
        }
        ex.sendResponseHeaders(code, e < s ? -1 : e - s + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, (int) s, (int) (e - s + 1));
        }
    }

    /** Writes a model as JSON, keeping only the members the fields parameter selects. */
    private static void send(HttpExchange ex, int code, Object model, String fields) throws IOException {
        String s = JSON.toString(model);
        if (fields != null && !fields.isBlank())
            s = JSON.toString(select(JSON.fromString(s, GenericJson.class), selection(fields, new int[1])));
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        send(ex, code, Map.of("error", Map.of("code", code, "message", message, "errors",
                List.of(Map.of("domain", "global", "reason", reason, "message", message)))), null);
    }

    /** Parses "a,b(c,d)" into {a=null, b={c=null, d=null}}; null selects a member whole. */
    private static Map<String, Object> selection(String s, int[] i) {
        // A slash sub-selection such as files/name, which Drive accepts, becomes a member named
        // with the slash, so it matches nothing and the member is dropped.
        Map<String, Object> m = new HashMap<>();
        StringBuilder name = new StringBuilder();
        while (i[0] < s.length()) {
            char c = s.charAt(i[0]++);
            if (c == '(') {
                m.put(name.toString().trim(), selection(s, i));
                name.setLength(0);
            } else if (c == ')') {
                break;
            } else if (c == ',') {
                if (!name.toString().isBlank())
                    m.put(name.toString().trim(), null);
                name.setLength(0);
            } else {
                name.append(c);
            }
        }
        if (!name.toString().isBlank())
            m.put(name.toString().trim(), null);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Object select(Object v, Map<String, Object> sel) {
        if (sel == null || sel.containsKey("*"))
            return v;
        if (v instanceof List)
            return ((List<Object>) v).stream().map(o -> select(o, sel)).collect(Collectors.toList());
        if (!(v instanceof Map))
            return v;
        Map<String, Object> out = new LinkedHashMap<>();
        ((Map<String, Object>) v).forEach((k, o) -> {
            if (sel.containsKey(k))
                out.put(k, select(o, (Map<String, Object>) sel.get(k)));
        });
        return out;
    }

    /**
     * The query subset: 'ID' in parents, name and mimeType = or != 'text', trashed and starred
     * = or != true|false, joined by and, or, not and parentheses. Anything else is a 400.
     */
    private static final class Query {
        private final List<String> tokens = new ArrayList<>();
        private int i;

        /**
         * Drive also accepts contains, date comparisons and terms on modifiedTime, fullText or
         * properties, which this subset rejects.
         */
        Query(String s) {
            Matcher m = Pattern.compile("\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(!=|[()=]|\\w+))\\s*").matcher(s);
            for (int k = 0; k < s.length(); k = m.end()) {
                if (!m.find(k) || m.start() != k)
                    throw bad();
                tokens.add(m.group(1) != null ? "'" + m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2));
            }
        }

        Predicate<File> parse() {
            Predicate<File> p = or();
            if (i < tokens.size())
                throw bad();
            return p;
        }

        private Predicate<File> or() {
            Predicate<File> p = and();
            while (eat("or"))
                p = p.or(and());
            return p;
        }

        private Predicate<File> and() {
            Predicate<File> p = term();
            while (eat("and"))
                p = p.and(term());
            return p;
        }

        private Predicate<File> term() {
            if (eat("not"))
                return term().negate();
            if (eat("(")) {
                Predicate<File> p = or();
                if (!eat(")"))
                    throw bad();
                return p;
            }
            String a = next();
            if (a.startsWith("'")) {
                if (!eat("in") || !eat("parents"))
                    throw bad();
                return f -> f.getParents() != null && f.getParents().contains(a.substring(1));
            }
            String op = next(), v = next();
            Predicate<File> p;
            if ((a.equals("name") || a.equals("mimeType")) && v.startsWith("'"))
                p = f -> v.substring(1).equals(a.equals("name") ? f.getName() : f.getMimeType());
            else if ((a.equals("trashed") || a.equals("starred")) && (v.equals("true") || v.equals("false")))
                p = f -> v.equals(String.valueOf(Boolean.TRUE.equals(a.equals("trashed") ? f.getTrashed() : f.getStarred())));
            else
                throw bad();
            if (op.equals("="))
                return p;
            if (op.equals("!="))
                return p.negate();
            throw bad();
        }

        private boolean eat(String t) {
            if (i < tokens.size() && tokens.get(i).equalsIgnoreCase(t) && !tokens.get(i).startsWith("'")) {
                i++;
                return true;
            }
            return false;
        }

        private String next() {
            if (i >= tokens.size())
                throw bad();
            return tokens.get(i++);
        }

        private static Fail bad() {
            return new Fail(400, "invalid", "Invalid Value");
        }
    }
}
