// Stand-in for the station's servers and last.fm, which can't be had here. From songs.txt and what
// it is sent, it serves: the ICY stream (a new song every few seconds), played.html (what it really
// played, newest first), cover images, the station API (song data, votes, ranks) and last.fm's
// track.getInfo and artist.getinfo. JDK only.
// Run: java stubs/server/station/StationServer.java PORT stubs/server/songs.txt [SECONDS_PER_SONG]
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class StationServer {
    private static final int METAINT = 1600;
    private static final ThreadFactory DAEMON = r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    };
    // artist, title, lyrics, cifra, youtube, track wiki, artist bio
    private final List<String[]> songs = new ArrayList<>();
    // "artist - title" -> {likes, dislikes}
    private final Map<String, int[]> votes = new ConcurrentHashMap<>();
    private final List<String[]> played = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private volatile int current = -1;

    public StationServer(int port, Path data, long secondsPerSong) throws IOException {
        for (String line : Files.readAllLines(data)) {
            if (!line.isBlank() && !line.startsWith("#")) songs.add(Arrays.copyOf(line.split("\t", -1), 7));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(DAEMON));
        Executors.newSingleThreadScheduledExecutor(DAEMON).scheduleAtFixedRate(this::nextSong, 0, secondsPerSong, TimeUnit.SECONDS);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StationServer station = new StationServer(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? Long.parseLong(args[2]) : 8);
        System.out.println("station on 127.0.0.1:" + station.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void nextSong() {
        current = (current + 1) % songs.size();
        String[] song = songs.get(current);
        played.add(0, new String[]{LocalTime.now().truncatedTo(ChronoUnit.SECONDS).toString(), song[0] + " - " + song[1]});
    }

    private String[] find(String artist, String title) {
        for (String[] song : songs) {
            if (song[0].equalsIgnoreCase(artist) && song[1].equalsIgnoreCase(title)) return song;
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (path.startsWith("/2.0")) {
                send(exchange, "application/json", lastFm(query));
            } else if (path.equals("/v1/songs/like") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int[] count = votes.computeIfAbsent(query.get("artist") + " - " + query.get("title"), k -> new int[2]);
                synchronized (count) {
                    count[body.replace(" ", "").contains("\"like\":true") ? 0 : 1]++;
                }
                send(exchange, "application/json", "{\"likes\":" + count[0] + ",\"dislikes\":" + count[1] + "}");
            } else if (path.equals("/v1/songs")) {
                send(exchange, "application/json", songData(query.get("artist"), query.get("title")));
            } else if (path.startsWith("/v1/rank/")) {
                send(exchange, "application/json", rank(path.endsWith("/likes") ? 0 : 1));
            } else if (path.endsWith("played.html")) {
                send(exchange, "text/html", played());
            } else if (path.startsWith("/covers/")) {
                send(exchange, "image/png", cover(path));
            } else {
                stream(exchange);
            }
        }
    }

    private static void send(HttpExchange exchange, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String json(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }

    private String songData(String artist, String title) {
        int[] count = votes.getOrDefault(artist + " - " + title, new int[2]);
        StringBuilder out = new StringBuilder("{\"likes\":" + count[0] + ",\"dislikes\":" + count[1]);
        String[] song = find(artist, title);
        String[] names = {"lyrics", "cifra", "youtube"};
        for (int i = 0; song != null && i < names.length; i++) {
            if (!song[i + 2].isEmpty()) out.append(",\"").append(names[i]).append("\":").append(json(song[i + 2].replace("\\n", "\n")));
        }
        return out.append('}').toString();
    }

    // Songs with at least one vote of the kind, most votes first.
    private String rank(int kind) {
        return votes.entrySet().stream().filter(e -> e.getValue()[kind] > 0)
                .sorted((a, b) -> b.getValue()[kind] - a.getValue()[kind])
                .map(e -> {
                    String[] name = e.getKey().split(" - ", 2);
                    return "{\"title\":" + json(name[1]) + ",\"artist\":" + json(name[0]) + ",\""
                            + (kind == 0 ? "likes" : "dislikes") + "\":" + e.getValue()[kind] + "}";
                }).collect(Collectors.joining(",", "[", "]"));
    }

    private String lastFm(Map<String, String> query) {
        String artist = query.getOrDefault("artist", "");
        String more = " <a href=\"https://www.last.fm/music/" + artist.replace(' ', '+') + "\">Read more on Last.fm</a>";
        if ("track.getInfo".equalsIgnoreCase(query.get("method"))) {
            String[] song = find(artist, query.getOrDefault("track", ""));
            if (song == null) return "{\"error\":6,\"message\":\"Track not found\",\"links\":[]}";
            String wiki = song[5].isEmpty() ? "" : ",\"wiki\":{\"content\":" + json(song[5] + more) + "}";
            // Only the track name, artist name and wiki content are returned. Last.fm's
            // track.getInfo also gives fields such as the track url, listeners, play count, album
            // and tags, and a wiki summary beside the content.
            return "{\"track\":{\"name\":" + json(song[1]) + ",\"artist\":{\"name\":" + json(song[0]) + "}" + wiki + "}}";
        }
        for (String[] song : songs) {
            if (song[0].equalsIgnoreCase(artist) && !song[6].isEmpty()) {
                // Only the artist name and bio content are returned. Last.fm's artist.getinfo also
                // gives the artist's url, images, stats, similar artists and tags, and a bio
                // summary.
                return "{\"artist\":{\"name\":" + json(song[0]) + ",\"bio\":{\"content\":" + json(song[6] + more) + "}}}";
            }
        }
        return "{\"error\":6,\"message\":\"The artist you supplied could not be found\",\"links\":[]}";
    }

    private String played() {
        StringBuilder out = new StringBuilder("<html><body><table><tr><td><b>Played @</b></td><td><b>Song Title</b></td></tr>");
        for (String[] row : played) {
            String song = row[1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            out.append("<tr><td>").append(row[0]).append("</td><td>").append(song).append("</td></tr>");
        }
        return out.append("</table></body></html>").toString();
    }

    // A plain square whose colour comes from the image's name.
    private static byte[] cover(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = path.hashCode() | 0x404040;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // Silent audio bytes with a metadata block every METAINT bytes when asked (Icy-MetaData: 1);
    // the block carries the title and cover url once per song and is empty in between.
    private void stream(HttpExchange exchange) throws IOException {
        boolean meta = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        if (meta) exchange.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
        exchange.sendResponseHeaders(200, 0);
        String host = exchange.getRequestHeaders().getFirst("Host");
        OutputStream out = exchange.getResponseBody();
        int sent = -1;
        try {
            while (true) {
                // Only zero bytes go out as audio, whereas a real ICY stream sent as audio/mpeg
                // carries MP3 frames between its metadata blocks.
                out.write(new byte[METAINT]);
                if (meta) {
                    int playing = current;
                    String[] song = songs.get(playing);
                    byte[] block = playing == sent ? new byte[0] : ("StreamTitle='" + song[0] + " - " + song[1]
                            + "';StreamUrl='http://" + host + "/covers/" + playing + ".png';").getBytes(StandardCharsets.UTF_8);
                    int blocks = (block.length + 15) / 16;
                    out.write(blocks);
                    out.write(Arrays.copyOf(block, blocks * 16));
                    sent = playing;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }
}
