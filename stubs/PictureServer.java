/*
 * Stand-in for the picture server (pics.livejournal.com and the like), which can't be reached here.
 * It speaks the part of the "interface/simple" protocol that the app uses: GetChallenge,
 * challenge-response auth, UploadPrepare, UploadPic and GetGals. Pictures are saved under the store;
 * accounts, galleries and known pictures are kept in memory.
 *
 * Alone:    java stubs/PictureServer.java --port P --user NAME:PASSWORD [--no-private NAME] --store DIR
 * In tests: PictureServer.start("--port", "0", "--user", ...), then port() and stop().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs an in-memory picture server on the loopback address: start() reads option pairs, binds an
 * HttpServer and sends every /interface/simple request to handle(). handle() is synchronized, so
 * one request at a time touches the shared maps and the nextId counter, which numbers both
 * pictures and galleries. It puts X-FB- headers and urlencoded form fields into one map with
 * lowercase names; form fields overwrite headers of the same name. answer() then chooses by mode,
 * and handle() wraps the result in an FBResponse sent with status 200, so errors come back as
 * Error elements. A challenge is issued on GetChallenge, or with getchallenge=1 on a successful
 * call, and authenticated() removes it on its first use.
 */
public class PictureServer {

    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> noPrivate = new HashSet<>();
    private final Set<String> challenges = new HashSet<>();
    /** user -> MD5 of each of the user's pictures -> picture id */
    private final Map<String, Map<String, Integer>> pictures = new HashMap<>();
    /** user -> gallery name -> gallery id */
    private final Map<String, Map<String, Integer>> galleries = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private File store;
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        PictureServer server = start(args);
        System.out.println("picture server stand-in on 127.0.0.1:" + server.port() + ", store " + server.store);
    }

    public static PictureServer start(String... args) throws IOException {
        PictureServer server = new PictureServer();
        int port = 0;
        for (int i = 0; i < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--user": server.passwords.put(value.substring(0, value.indexOf(':')), value.substring(value.indexOf(':') + 1)); break;
                case "--no-private": server.noPrivate.add(value); break;
                case "--store": server.store = new File(value); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/interface/simple", server::handle);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> p = new HashMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (header.getKey().toLowerCase().startsWith("x-fb-")) {
                p.put(header.getKey().substring(5).toLowerCase(), header.getValue().get(0));
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = field.split("=", 2);
                if (nameValue.length == 2) {
                    p.put(URLDecoder.decode(nameValue[0], "UTF-8").toLowerCase(), URLDecoder.decode(nameValue[1], "UTF-8"));
                }
            }
        }
        String answer;
        try {
            answer = answer(p, body, "http://" + exchange.getRequestHeaders().getFirst("Host"));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FBResponse>" + answer + "</FBResponse>\n")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The inside of the FBResponse for one request. Parameter names are lowercase. */
    private String answer(Map<String, String> p, byte[] body, String host) throws IOException, NoSuchAlgorithmException {
        String user = p.get("user");
        String mode = p.getOrDefault("mode", "");
        if (user == null || !passwords.containsKey(user)) {
            return "<Error code=\"100\">Invalid user: " + escape(String.valueOf(user)) + "</Error>";
        }
        String answer;
        if (mode.equals("GetChallenge")) {
            answer = "";
        } else if (!authenticated(user, p.get("auth"))) {
            return "<Error code=\"302\">Authentication failed</Error>";
        } else if (mode.equals("UploadPrepare")) {
            boolean known = picturesOf(user).containsKey(p.get("uploadprepare.pic.0.md5"));
            answer = "<UploadPrepareResponse><Pic id=\"0\" known=\"" + (known ? 1 : 0) + "\"/></UploadPrepareResponse>";
        } else if (mode.equals("UploadPic")) {
            answer = "<UploadPicResponse>" + uploadPic(user, p, body, host) + "</UploadPicResponse>";
        } else if (mode.equals("GetGals")) {
            StringBuilder gals = new StringBuilder("<GetGalsResponse>");
            for (Map.Entry<String, Integer> gal : galleriesOf(user).entrySet()) {
                gals.append("<Gal id=\"").append(gal.getValue()).append("\"><Name>").append(escape(gal.getKey()))
                    .append("</Name><URL>").append(host).append('/').append(user).append("/gallery/")
                    .append(gal.getValue()).append("</URL></Gal>");
            }
            answer = gals.append("</GetGalsResponse>").toString();
        } else {
            return "<Error code=\"201\">Unknown mode: " + escape(mode) + "</Error>";
        }
        if (mode.equals("GetChallenge") || "1".equals(p.get("getchallenge"))) {
            String challenge = "c0:" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            challenges.add(challenge);
            answer += "<GetChallengeResponse><Challenge>" + challenge + "</Challenge></GetChallengeResponse>";
        }
        return answer;
    }

    /** auth is crp:CHALLENGE:md5hex(CHALLENGE + md5hex(password)); each challenge serves once. */
    private boolean authenticated(String user, String auth) throws NoSuchAlgorithmException {
        int lastColon = auth == null ? -1 : auth.lastIndexOf(':');
        if (lastColon < 4 || !auth.startsWith("crp:")) {
            return false;
        }
        String challenge = auth.substring(4, lastColon);
        String response = auth.substring(lastColon + 1);
        return challenges.remove(challenge)
            && response.equals(md5Hex((challenge + md5Hex(passwords.get(user).getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8)));
    }

    private String uploadPic(String user, Map<String, String> p, byte[] body, String host) throws IOException, NoSuchAlgorithmException {
        String md5 = md5Hex(body);
        if (!md5.equals(p.get("uploadpic.md5")) || !String.valueOf(body.length).equals(p.get("uploadpic.imagelength"))) {
            return "<Error code=\"212\">Picture does not match its MD5 or length</Error>";
        }
        if (noPrivate.contains(user) && !"255".equals(p.get("uploadpic.picsec"))) {
            return "<Error code=\"211\">Invalid parameter: PicSec</Error>";
        }
        int id = nextId++;
        // A picture in a gallery is saved in the gallery's folder: STORE/USER/GALLERY/ID.
        String galName = p.get("uploadpic.gallery.0.galname");
        File dir = new File(store, galName == null ? user : user + File.separator + galName);
        if (galName != null && !galleriesOf(user).containsKey(galName)) {
            galleriesOf(user).put(galName, nextId++);
        }
        dir.mkdirs();
        Files.write(new File(dir, Integer.toString(id)).toPath(), body);
        picturesOf(user).put(md5, id);
        return "<PicID>" + id + "</PicID><URL>" + host + "/" + user + "/pic/" + id + "/original.jpg</URL>";
    }

    private Map<String, Integer> picturesOf(String user) {
        return pictures.computeIfAbsent(user, u -> new HashMap<>());
    }

    private Map<String, Integer> galleriesOf(String user) {
        return galleries.computeIfAbsent(user, u -> new LinkedHashMap<>());
    }

    private static String md5Hex(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
