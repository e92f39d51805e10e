/*
 * Stand-in for the app's web service, which can't be had here: CommonUtilities.appServerUrl +
 * "/webService/ioi_webservice.php" (every sAction), "/upload_file.php", "/uploads/...", the merchant
 * service (merchantUrl + "/rest/...php" and "/webService/ineighbour.php"), the pages the screens
 * open under websiteUrl, and a plain ad answer for adhubUrl. It listens on 127.0.0.1 only and keeps
 * its data in memory, seeded from seed.txt beside this file. Uses the JDK alone.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

    private static HttpServer server;
    static Store store;

    private StubServer() {
    }

    /**
     * Starts the stand-in in this process on 127.0.0.1 and returns the bound port (port 0 picks a
     * free one). A running instance is stopped first, so each start begins from the seed again.
     * The seed file is stubs/server/stubserver/seed.txt, or the system property stubserver.seed.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        store = Store.load(seedFile());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops the stand-in and removes the files uploaded to it. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            try (java.util.stream.Stream<Path> files = Files.walk(store.uploads)) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (IOException ignored) {
                // a temp folder left behind is harmless
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub web service on http://127.0.0.1:" + port);
    }

    private static Path seedFile() {
        String p = System.getProperty("stubserver.seed");
        if (p != null) {
            return Paths.get(p);
        }
        for (String c : new String[]{"stubs/server/stubserver/seed.txt", "stubserver/seed.txt", "seed.txt"}) {
            if (Files.exists(Paths.get(c))) {
                return Paths.get(c);
            }
        }
        throw new IllegalStateException("seed.txt not found; set -Dstubserver.seed=<path>");
    }

    /** One request's form fields and uploaded files. */
    static final class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String[]> files = new LinkedHashMap<>(); // part name -> {file name, stored path}
        String base;

        String p(String k) {
            String v = params.get(k);
            return v == null ? "" : v;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Req r = new Req();
            r.base = "http://" + ex.getRequestHeaders().getFirst("Host");
            form(r, ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                multipart(r, body, type, path.endsWith("/upload_file.php"));
            } else if (body.length > 0) {
                form(r, new String(body, StandardCharsets.UTF_8));
            }
            if (path.endsWith("/ioi_webservice.php") || path.endsWith("/ineighbour.php")) {
                send(ex, 200, "application/json", Json.write(Engine.run(r)));
            } else if (path.endsWith("/upload_file.php")) {
                send(ex, 200, "text/plain", "Success");
            } else if (path.startsWith("/uploads/")) {
                Path f = store.uploads.resolve(path.substring("/uploads/".length())).normalize();
                if (f.startsWith(store.uploads) && Files.isRegularFile(f)) {
                    sendBytes(ex, 200, guessType(f.toString()), Files.readAllBytes(f));
                } else {
                    send(ex, 404, "text/plain", "Not found");
                }
            } else if (path.startsWith("/rest/")) {
                send(ex, 200, "application/json", Json.write(Merchant.run(path, r)));
            } else if (path.startsWith("/app/ad.php")) {
                // The ad service is not rebuilt: a plain stand-in page.
                send(ex, 200, "text/html", "<html><body><p>Advertisement</p></body></html>");
            } else {
                // Pages under websiteUrl that screens open in a browser or web view.
                send(ex, 200, "text/html", "<html><body><h3>" + esc(path) + "</h3></body></html>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Something went wrong");
        } finally {
            ex.close();
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String guessType(String n) {
        String l = n.toLowerCase();
        return l.endsWith(".png") ? "image/png" : l.endsWith(".jpg") || l.endsWith(".jpeg") ? "image/jpeg"
                : l.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        sendBytes(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void form(Req r, String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            r.params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a multipart body: text parts become params, file parts are stored. Files sent to
     * /upload_file.php keep their name under the folder the app reads them back from ("myUsers"
     * goes to uploads/Users/); files sent with an action are named afresh under uploads/files/.
     */
    private static void multipart(Req r, byte[] body, String type, boolean keepName) throws IOException {
        int bi = type.indexOf("boundary=");
        if (bi < 0) {
            return;
        }
        String boundary = type.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // the CRLF before the next delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (name != null && fileName == null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            } else if (name != null) {
                String safe = Paths.get(fileName.isEmpty() ? "file" : fileName).getFileName().toString();
                String rel = keepName ? (name.startsWith("my") ? name.substring(2) : name) + "/" + safe
                        : "files/" + store.nextId() + "_" + safe;
                Path f = store.uploads.resolve(rel);
                Files.createDirectories(f.getParent());
                Files.write(f, data);
                r.files.put(name, new String[]{safe, rel});
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (b[i + j] != p[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
