/*
 * Loads tab-separated rows into maps keyed by lowercased, trimmed artist and name, then answers
 * each request by host and path, building every reply as a string. Last.fm calls run under a lock
 * on the instance, as does nowPlaying, so scrobbles that add to the tracks, artists and library
 * maps never interleave with reads of them. Lyric replies read only the lyrics filled at start.
 * Last.fm errors come back as HTTP 400 with the failed XML, and runtime exceptions come back as
 * HTTP 500.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the web services the app calls; it is not those services. A small HTTP server on
 * 127.0.0.1 (an ephemeral port). The start points the JVM's http.proxyHost/http.proxyPort at it, so
 * each plain-HTTP request arrives here in proxy form and is told apart by its host and path:
 * <ul>
 * <li>ws.audioscrobbler.com/2.0/: the Last.fm API methods the app calls, answered in the XML that
 * lastfm-java parses. auth.getMobileSession checks the account's password; scrobbles count into
 * the user's library, user.getInfo's play count and the charts; now playing is kept per user.</li>
 * <li>lyrics.wikia.com, api.lololyrics.com, api.chartlyrics.com: lyrics, each in its service's own
 * form, and its own "not found" otherwise.</li>
 * <li>{@link #IMAGE_HOST}: a plain solid PNG for every image URL that its Last.fm replies name.</li>
 * </ul>
 * Its data are the plain-text files in stubs/data/ (each says at its top what it holds); state kept
 * since the start lives in memory only.
 */
public final class WebStandIn {
    /** The host of the image URLs in the Last.fm replies. */
    public static final String IMAGE_HOST = "img.stand-in.invalid";
    private static final String[][] IMAGE_SIZES = {{"small", "34"}, {"medium", "64"}, {"large", "174"},
            {"extralarge", "300"}, {"mega", "500"}};
    private static final int PER_PAGE = 50;

    /** An artist, album or track, or a track in a user's library. */
    private static final class Music {
        final String artist, name;
        String album = "", date = "", bio = "";
        int listeners, plays, duration;
        boolean loved;

        Music(String artist, String name) {
            this.artist = artist;
            this.name = name;
        }
    }

    private final HttpServer server;
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, String[]> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Music> artists = new LinkedHashMap<>();
    private final Map<String, Music> albums = new LinkedHashMap<>();
    private final Map<String, Music> tracks = new LinkedHashMap<>();
    private final Map<String, Map<String, Music>> library = new HashMap<>();
    private final Map<String, String> nowPlaying = new HashMap<>();
    private final Map<String, String[]> lyrics = new LinkedHashMap<>();

    /** Loads the data files from dataDir (stubs/data) and starts serving on 127.0.0.1. */
    public static WebStandIn start(File dataDir) throws IOException {
        return new WebStandIn(dataDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** "artist - track" of the user's last track.updateNowPlaying, or null. */
    public synchronized String nowPlaying(String username) {
        return nowPlaying.get(lc(username));
    }

    private WebStandIn(File dir) throws IOException {
        for (String[] r : rows(dir, "lastfm-apikeys.txt")) secrets.put(r[0], r[1]);
        for (String[] r : rows(dir, "lastfm-accounts.txt")) {
            accounts.put(lc(r[0]), r);
            sessions.put(md5("stand-in session " + lc(r[0])), lc(r[0]));
        }
        for (String[] r : rows(dir, "lastfm-artists.txt")) {
            Music m = music(artists, r[0], r[0]);
            m.listeners = Integer.parseInt(r[1]);
            m.plays = Integer.parseInt(r[2]);
            m.bio = r[3];
        }
        for (String[] r : rows(dir, "lastfm-albums.txt")) {
            Music m = music(albums, r[0], r[1]);
            m.date = r[2];
            m.listeners = Integer.parseInt(r[3]);
            m.plays = Integer.parseInt(r[4]);
        }
        for (String[] r : rows(dir, "lastfm-tracks.txt")) {
            Music m = music(tracks, r[0], r[1]);
            m.album = r[2];
            m.duration = Integer.parseInt(r[3]);
            m.listeners = Integer.parseInt(r[4]);
            m.plays = Integer.parseInt(r[5]);
        }
        for (String[] r : rows(dir, "lastfm-library.txt")) {
            Music m = music(library.computeIfAbsent(lc(r[0]), u -> new LinkedHashMap<>()), r[1], r[2]);
            m.plays = Integer.parseInt(r[3]);
            m.loved = "1".equals(r[4]);
        }
        String[] song = null;
        for (String line : Files.readAllLines(new File(dir, "lyrics.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("== ")) {
                String[] names = line.substring(3).split(" \\| ", 2);
                song = new String[]{names[0], names[1], ""};
                lyrics.put(key(names[0], names[1]), song);
            } else if (song != null) {
                song[2] += line + "\n";
            }
        }
        for (String[] s : lyrics.values()) s[2] = s[2].trim();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private static List<String[]> rows(File dir, String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    private static Music music(Map<String, Music> map, String artist, String name) {
        return map.computeIfAbsent(key(artist, name), k -> new Music(artist, name));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = lc(String.valueOf(host).replaceFirst(":\\d+$", ""));
            String path = uri.getRawPath();
            Map<String, String> p = form(uri.getRawQuery());
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String xml = "text/xml; charset=utf-8";
            if (host.equals("ws.audioscrobbler.com") && path.startsWith("/2.0")) {
                String[] reply;
                synchronized (this) {
                    reply = lastfm(p);
                }
                send(ex, reply[0] == null ? 200 : 400, xml, reply[1]);
            } else if (host.equals("lyrics.wikia.com")) {
                lyricWiki(ex, path, p);
            } else if (host.equals("api.lololyrics.com") && path.equals("/0.5/getLyric")) {
                String[] s = lyrics.get(key(p.get("artist"), p.get("track")));
                send(ex, 200, xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n"
                        + (s == null ? "<status>ERROR</status>\n<response>Lyric not found, sorry.</response>\n"
                        : "<status>OK</status>\n" + t("response", s[2]) + "\n") + "</result>\n");
            } else if (host.equals("api.chartlyrics.com") && path.equals("/apiv1.asmx/SearchLyricsDirect")) {
                String[] s = lyrics.get(key(p.get("artist"), p.get("song")));
                send(ex, 200, xml, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<GetLyricResult xmlns:xsi=\""
                        + "http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://api.chartlyrics.com/\">\n"
                        + (s == null ? "<TrackId>0</TrackId>\n<LyricId>0</LyricId>\n" : "<TrackId>0</TrackId>\n<LyricId>"
                        + (1 + new ArrayList<>(lyrics.values()).indexOf(s)) + "</LyricId>\n" + t("LyricSong", s[1]) + "\n"
                        + t("LyricArtist", s[0]) + "\n" + t("Lyric", s[2]) + "\n") + "</GetLyricResult>\n");
            } else if (host.equals(IMAGE_HOST) && path.matches("/[0-9a-f]{6}/\\d{1,3}\\.png")) {
                int size = Integer.parseInt(path.substring(8, path.length() - 4));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                byte[] png = png(Integer.parseInt(path.substring(1, 7), 16), size);
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
            } else {
                send(ex, host.matches("ws\\.audioscrobbler\\.com|api\\.(lololyrics|chartlyrics)\\.com|"
                        + IMAGE_HOST.replace(".", "\\.")) ? 404 : 502, "text/plain", "Not served by the web stand-in: " + uri);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** The Last.fm API: returns {null, reply} on success, {"failed", reply} on a Last.fm error. */
    private String[] lastfm(Map<String, String> p) {
        String secret = secrets.get(p.get("api_key"));
        if (secret == null) return error(10, "Invalid API key - You must be granted a valid key by last.fm");
        // A request without api_sig passes here even for auth.getMobileSession and the write
        // methods, which Last.fm refuses unless they are signed.
        if (p.containsKey("api_sig") && !p.get("api_sig").equals(signature(p, secret)))
            return error(13, "Invalid method signature supplied");
        String sessionUser = null;
        if (p.containsKey("sk") && (sessionUser = sessions.get(p.get("sk"))) == null)
            return error(9, "Invalid session key - Please re-authenticate");
        String method = lc(String.valueOf(p.get("method")));
        if (method.startsWith("track.scrobble") || method.startsWith("track.updatenowplaying")) {
            if (sessionUser == null) return error(9, "Invalid session key - Please re-authenticate");
            // Only artist and track are checked here. Last.fm's track.scrobble also requires a
            // timestamp for each scrobble, but this stub accepts a scrobble without one.
            if (p.get("artist") == null && p.get("artist[0]") == null || p.get("track") == null && p.get("track[0]") == null)
                return error(6, "Invalid parameters - Your request is missing a required parameter");
        }
        String userName = p.getOrDefault("user", sessionUser);
        String[] account = userName == null ? null : accounts.get(lc(userName));
        Map<String, Music> lib = account == null ? null : library.computeIfAbsent(lc(userName), u -> new LinkedHashMap<>());
        switch (method) {
            case "auth.getmobilesession": {
                String[] a = accounts.get(lc(String.valueOf(p.get("username"))));
                if (a == null || !md5(p.get("username") + md5(a[1])).equals(p.get("authToken")))
                    return error(4, "Authentication Failed - You do not have permissions to access the service");
                return ok("<session>" + t("name", a[0]) + t("key", md5("stand-in session " + lc(a[0])))
                        + t("subscriber", a[6]) + "</session>");
            }
            case "user.getinfo": {
                if (account == null) return error(6, "User not found");
                int plays = 0;
                for (Music m : lib.values()) plays += m.plays;
                return ok("<user>" + t("id", 1000 + new ArrayList<>(accounts.keySet()).indexOf(lc(userName)))
                        + t("name", account[0]) + t("realname", account[2]) + t("url", "http://www.last.fm/user/" + enc(account[0]))
                        + images("user", account[0]) + t("country", account[3]) + t("age", account[4]) + t("gender", account[5])
                        + t("subscriber", account[6]) + t("playcount", plays) + t("playlists", 0)
                        + "<registered unixtime=\"" + account[7] + "\">" + account[7] + "</registered></user>");
            }
            case "user.getlovedtracks":
            case "library.gettracks": {
                if (account == null) return error(6, "User not found");
                boolean loved = method.equals("user.getlovedtracks");
                List<String> items = new ArrayList<>();
                for (Music m : lib.values()) {
                    if (loved && !m.loved) continue;
                    Music track = tracks.get(key(m.artist, m.name));
                    items.add("<track>" + t("name", m.name) + t("mbid", "") + t("url", url(m.artist, m.name))
                            + (loved ? "" : t("duration", track == null ? 0 : track.duration)
                            + t("playcount", track == null ? m.plays : track.plays) + t("userplaycount", m.plays))
                            + "<streamable fulltrack=\"0\">0</streamable>" + artistRef(m.artist)
                            + (track == null || track.album.isEmpty() ? "" : images("album", m.artist + "\n" + track.album)) + "</track>");
                }
                return ok(page(loved ? "lovedtracks" : "tracks", " user=\"" + esc(account[0]) + "\"", items, p));
            }
            case "artist.getinfo": {
                Music a = artists.get(key(p.get("artist"), p.get("artist")));
                if (a == null) return error(6, "The artist you supplied could not be found");
                return ok(artistXml(a, true));
            }
            case "album.getinfo": {
                Music a = albums.get(key(p.get("artist"), p.get("album")));
                if (a == null) return error(6, "Album not found");
                StringBuilder list = new StringBuilder();
                int rank = 0;
                for (Music m : tracks.values()) {
                    if (lc(m.artist).equals(lc(a.artist)) && lc(m.album).equals(lc(a.name)))
                        list.append("<track rank=\"").append(++rank).append("\">").append(trackXml(m)).append("</track>");
                }
                return ok("<album>" + t("name", a.name) + t("artist", a.artist) + t("id", "") + t("mbid", "")
                        + t("url", url(a.artist, null) + "/" + enc(a.name)) + t("releasedate", "    " + a.date + ", 00:00")
                        + images("album", a.artist + "\n" + a.name) + t("listeners", a.listeners) + t("playcount", a.plays)
                        + "<tracks>" + list + "</tracks><toptags></toptags></album>");
            }
            case "track.getinfo": {
                Music m = tracks.get(key(p.get("artist"), p.get("track")));
                if (m == null) return error(6, "Track not found");
                Music album = albums.get(key(m.artist, m.album));
                return ok("<track>" + t("id", "") + trackXml(m) + (album == null ? "" : "<album position=\"1\">"
                        + t("artist", album.artist) + t("title", album.name) + t("mbid", "") + t("url", url(album.artist, null)
                        + "/" + enc(album.name)) + images("album", album.artist + "\n" + album.name) + "</album>")
                        + "<toptags></toptags></track>");
            }
            case "chart.gettoptracks":
            case "chart.gettopartists": {
                boolean isTracks = method.equals("chart.gettoptracks");
                List<Music> all = new ArrayList<>((isTracks ? tracks : artists).values());
                all.sort(Comparator.comparingInt((Music m) -> -m.plays));
                List<String> items = new ArrayList<>();
                for (Music m : all) items.add(isTracks ? "<track>" + trackXml(m) + "</track>" : artistXml(m, false));
                return ok(page(isTracks ? "tracks" : "artists", "", items, p));
            }
            case "track.updatenowplaying":
                nowPlaying.put(sessionUser, p.get("artist") + " - " + p.get("track"));
                return ok("<nowplaying>" + scrobbleXml(p, "", 0) + "</nowplaying>");
            case "track.scrobble": {
                StringBuilder out = new StringBuilder();
                int accepted = 0, ignored = 0;
                // The loop takes every indexed scrobble with no cap, whereas Last.fm takes at most
                // 50 in one batch.
                for (int i = 0; ; i++) {
                    String n = p.containsKey("artist") ? "" : "[" + i + "]";
                    if (!p.containsKey("artist" + n)) break;
                    String artist = p.get("artist" + n).trim(), track = String.valueOf(p.get("track" + n)).trim();
                    int code = artist.isEmpty() ? 1 : track.isEmpty() ? 2 : 0;
                    if (code == 0) {
                        accepted++;
                        Music m = music(tracks, artist, track);
                        m.plays++;
                        music(artists, artist, artist).plays++;
                        music(library.computeIfAbsent(sessionUser, u -> new LinkedHashMap<>()), artist, track).plays++;
                    } else {
                        ignored++;
                    }
                    out.append("<scrobble>").append(scrobbleXml(p, n, code)).append(t("timestamp", p.get("timestamp" + n)))
                            .append("</scrobble>");
                    if (n.isEmpty()) break;
                }
                return ok("<scrobbles accepted=\"" + accepted + "\" ignored=\"" + ignored + "\">" + out + "</scrobbles>");
            }
            default:
                return error(3, "Invalid Method - No method with that name in this package");
        }
    }

    private static String[] ok(String content) {
        return new String[]{null, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\">\n" + content + "\n</lfm>\n"};
    }

    private static String[] error(int code, String message) {
        return new String[]{"failed", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\">\n<error code=\""
                + code + "\">" + esc(message) + "</error>\n</lfm>\n"};
    }

    private String page(String tag, String attrs, List<String> items, Map<String, String> p) {
        int limit = p.get("limit") == null ? 0 : Integer.parseInt(p.get("limit"));
        int perPage = limit > 0 ? limit : PER_PAGE, total = items.size(), totalPages = (total + perPage - 1) / perPage;
        int page = Math.max(1, p.get("page") == null ? 1 : Integer.parseInt(p.get("page")));
        StringBuilder b = new StringBuilder("<" + tag + attrs + " page=\"" + page + "\" perPage=\"" + perPage
                + "\" totalPages=\"" + totalPages + "\" total=\"" + total + "\">");
        for (String item : items.subList(Math.min(total, (page - 1) * perPage), Math.min(total, page * perPage))) b.append(item);
        return b + "</" + tag + ">";
    }

    private String artistXml(Music a, boolean info) {
        return "<artist>" + t("name", a.artist) + t("mbid", "") + t("url", url(a.artist, null))
                + (info ? "" : t("playcount", a.plays) + t("listeners", a.listeners)) + images("artist", a.artist)
                + t("streamable", 0) + (info ? "<stats>" + t("listeners", a.listeners) + t("playcount", a.plays)
                + "</stats><similar></similar><tags></tags><bio>" + t("published", "Mon, 1 Jan 2024 00:00:00 +0000")
                + t("summary", a.bio) + t("content", a.bio) + "</bio>" : "") + "</artist>";
    }

    private String trackXml(Music m) {
        // mbid is always empty and streamable always 0 here, where Last.fm gives the MusicBrainz
        // id when it has one and the track's streaming state.
        return t("name", m.name) + t("duration", m.duration) + t("playcount", m.plays) + t("listeners", m.listeners)
                + t("mbid", "") + t("url", url(m.artist, m.name)) + "<streamable fulltrack=\"0\">0</streamable>"
                + artistRef(m.artist);
    }

    private String artistRef(String artist) {
        return "<artist>" + t("name", artist) + t("mbid", "") + t("url", url(artist, null)) + "</artist>";
    }

    private static String scrobbleXml(Map<String, String> p, String n, int ignoredCode) {
        return "<track corrected=\"0\">" + esc(p.get("track" + n)) + "</track><artist corrected=\"0\">" + esc(p.get("artist" + n))
                + "</artist><album corrected=\"0\">" + esc(p.get("album" + n)) + "</album><albumArtist corrected=\"0\">"
                + esc(p.get("albumArtist" + n)) + "</albumArtist><ignoredMessage code=\"" + ignoredCode + "\">"
                + (ignoredCode == 1 ? "Artist was ignored" : ignoredCode == 2 ? "Track was ignored" : "") + "</ignoredMessage>";
    }

    /** Image elements of every size; each URL names a colour (from the kind and name) and a size. */
    private static String images(String kind, String name) {
        StringBuilder b = new StringBuilder();
        String colour = md5(kind + "\n" + lc(name)).substring(0, 6);
        for (String[] s : IMAGE_SIZES)
            b.append("<image size=\"").append(s[0]).append("\">http://").append(IMAGE_HOST).append('/').append(colour)
                    .append('/').append(s[1]).append(".png</image>");
        return b.toString();
    }

    private static String url(String artist, String track) {
        return "http://www.last.fm/music/" + enc(artist) + (track == null ? "" : "/_/" + enc(track));
    }

    /** lyrics.wikia.com: api.php?action=lyrics&fmt=json answers a script-like listing naming the page's url. */
    private void lyricWiki(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        if (path.equals("/api.php")) {
            String artist = String.valueOf(p.get("artist")), song = String.valueOf(p.get("song"));
            String[] s = lyrics.get(key(artist, song));
            String page = "http://lyrics.wikia.com/" + wikiName(artist) + ":" + wikiName(song);
            send(ex, 200, "text/javascript; charset=utf-8", "song = {\n'artist':'" + js(artist) + "',\n'song':'" + js(song)
                    + "',\n'lyrics':'" + (s == null ? "Not found" : js(s[2].split("\n")[0]) + "[...]") + "',\n'url':'"
                    + (s == null ? "http://lyrics.wikia.com/index.php?title=" + wikiName(artist) + ":" + wikiName(song)
                    + "&action=edit" : page) + "'\n}\n");
            return;
        }
        for (String[] s : lyrics.values()) {
            if (path.equals("/" + wikiName(s[0]) + ":" + wikiName(s[1]))) {
                send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><title>" + esc(s[0] + ":" + s[1])
                        + " Lyrics</title></head><body><div class='lyricbox'>" + esc(s[2]).replace("\n", "<br />")
                        + "<div class='lyricsbreak'></div></div>\n</body></html>\n");
                return;
            }
        }
        send(ex, path.equals("/index.php") ? 200 : 404, "text/html; charset=utf-8",
                "<!DOCTYPE html>\n<html><head><title>LyricWiki</title></head><body><p>This page needs content.</p></body></html>\n");
    }

    private static String wikiName(String s) {
        return enc(s.replace(' ', '_'));
    }

    private static String js(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /** A solid rgb PNG of size x size pixels (8-bit RGB, no filter). */
    static byte[] png(int rgb, int size) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + 3 * size];
            for (int x = 0; x < size; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < size; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(OutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Last.fm's api_sig: md5 of the sorted name-value pairs (but api_sig, format, callback) and the secret. */
    private static String signature(Map<String, String> p, String secret) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().matches("api_sig|format|callback")) b.append(e.getKey()).append(e.getValue());
        }
        return md5(b + secret);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String key(String artist, String name) {
        return lc(String.valueOf(artist).trim()) + "\n" + lc(String.valueOf(name).trim());
    }

    private static String lc(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String t(String tag, Object value) {
        return "<" + tag + ">" + esc(String.valueOf(value)) + "</" + tag + ">";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
