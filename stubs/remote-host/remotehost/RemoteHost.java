package remotehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts the screens' track arrays name, which this machine cannot reach:
 * on loopback it is a podcast host and a Shoutcast station, serving the files of one folder.
 *
 * <ul>
 * <li>Port 8642, the podcast host: {@code /files/NAME} is a file of the folder, with its audio
 * type, and {@code /feed.xml} is an RSS feed with an episode for each file.</li>
 * <li>Port 8643, the Shoutcast station: {@code /} is the live stream, the folder's first file
 * looped for as long as a listener stays connected, and {@code /7.html} is the station's stats
 * line (current listeners, status, peak, max, unique listeners, bitrate in kbps, song title),
 * counted from the listeners connected at that moment.</li>
 * </ul>
 *
 * Run it alone with {@code java remotehost.RemoteHost FOLDER}.
 */
public final class RemoteHost {

    public static final int HOST_PORT = 8642;
    public static final int STATION_PORT = 8643;
    static final int MAX_LISTENERS = 32;

    private final File folder;
    private final HttpServer host;
    private final HttpServer station;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    private RemoteHost(File folder) throws IOException {
        this.folder = folder;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        host = HttpServer.create(new InetSocketAddress(loopback, HOST_PORT), 0);
        host.createContext("/files/", this::serveFile);
        host.createContext("/feed.xml", this::serveFeed);
        station = HttpServer.create(new InetSocketAddress(loopback, STATION_PORT), 0);
        station.createContext("/", this::serveStation);
        host.setExecutor(Executors.newCachedThreadPool());
        station.setExecutor(Executors.newCachedThreadPool());
    }

    public static RemoteHost start(File folder) throws IOException {
        RemoteHost remoteHost = new RemoteHost(folder);
        remoteHost.host.start();
        remoteHost.station.start();
        return remoteHost;
    }

    public void stop() {
        host.stop(0);
        station.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/remote-host/files"));
        System.out.println("Remote host on http://localhost:" + HOST_PORT + ", station on http://localhost:" + STATION_PORT);
    }

    private File[] audioFiles() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String audioType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        }
        if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, audioType(name), Files.readAllBytes(file.toPath()));
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>" + folder.getName() + "</title>");
        for (File file : audioFiles()) {
            String name = file.getName();
            String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            feed.append("<item><title>").append(title).append("</title><description>")
                    .append(name).append("</description><enclosure url=\"http://localhost:").append(HOST_PORT)
                    .append("/files/").append(name).append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(audioType(name)).append("\"/></item>");
        }
        feed.append("</channel></rss>\n");
        send(exchange, 200, "application/rss+xml", feed.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveStation(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/7.html".equals(path)) {
            send(exchange, 200, "text/html", ("<html><body>" + statsLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if ("/".equals(path)) {
            stream(exchange);
        } else {
            send(exchange, 404, "text/html", new byte[0]);
        }
    }

    private File song() {
        File[] files = audioFiles();
        return files.length > 0 ? files[0] : null;
    }

    /** The stats line of a Shoutcast station: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    private String statsLine() {
        File song = song();
        synchronized (listeners) {
            return listeners.size() + "," + (song != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + new HashSet<>(listeners).size() + "," + (song != null ? bitrate(song) : 0) + ","
                    + (song != null ? song.getName() : "");
        }
    }

    /** Kilobits a second of a PCM WAV file, from its header. */
    private static int bitrate(File wav) {
        try {
            byte[] header = Arrays.copyOf(Files.readAllBytes(wav.toPath()), 44);
            int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
            return byteRate * 8 / 1000;
        } catch (IOException e) {
            return 0;
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        File song = song();
        if (song == null) {
            send(exchange, 404, "text/html", new byte[0]);
            return;
        }
        byte[] wav = Files.readAllBytes(song.toPath());
        int byteRate = bitrate(song) * 1000 / 8;
        InetAddress listener = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        exchange.getResponseHeaders().set("Content-Type", audioType(song.getName()));
        exchange.getResponseHeaders().set("icy-name", folder.getName());
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate(song)));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // The header once, with no end to its data, then the samples again and again, a
            // second's worth each second.
            byte[] header = Arrays.copyOf(wav, 44);
            Arrays.fill(header, 4, 8, (byte) 0xff);
            Arrays.fill(header, 40, 44, (byte) 0xff);
            out.write(header);
            while (true) {
                for (int offset = 44; offset < wav.length; offset += byteRate) {
                    out.write(wav, offset, Math.min(byteRate, wav.length - offset));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }
}
