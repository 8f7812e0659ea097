// Stand-in for the internet radio and podcast hosts the app talks to, on this machine only (loopback).
package com.PriraRex.MRSong.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the app: plays the internet radio and podcast hosts the app talks to, on
 * this machine only (127.0.0.1). It serves the folder given at start (stubs/media/):
 * <ul>
 * <li>/stream: the live stream, stream.wav sent to each listener in real time, its sound looped
 * for as long as the listener stays;</li>
 * <li>/7.html: the SHOUTcast v1 status page, from the live counts: current listeners, status 1,
 * peak listeners, max listeners, unique listener addresses, the file's bitrate in kbps and the
 * song title (the file's INFO title, else its name);</li>
 * <li>/podcast/feed.xml: podcast/feed.xml with ${base} replaced by this server's address;</li>
 * <li>/podcast/&lt;file&gt;: the episode files in podcast/.</li>
 * </ul>
 * Start: {@code StreamServer.start(port, folder)} (tests) or main [port [folder]] (defaults 8765
 * and stubs/media).
 */
public final class StreamServer {
    public static final int DEFAULT_PORT = 8765;
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final String base;
    private final byte[] header;
    private final byte[] sound;
    private final int byteRate;
    private final String songTitle;
    /** Current listeners by their address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean stopped;

    private StreamServer(int port, File folder) throws IOException {
        this.folder = folder;
        File streamFile = new File(folder, "stream.wav");
        byte[] wav = Files.readAllBytes(streamFile.toPath());
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0;
        String title = streamFile.getName().replaceFirst("\\.wav$", "");
        int offset = 12;
        while (true) {
            String id = new String(wav, offset, 4, StandardCharsets.US_ASCII);
            int size = buffer.getInt(offset + 4);
            if (id.equals("fmt ")) {
                rate = buffer.getInt(offset + 16);
            } else if (id.equals("LIST") && new String(wav, offset + 8, 4, StandardCharsets.US_ASCII).equals("INFO")
                    && new String(wav, offset + 12, 4, StandardCharsets.US_ASCII).equals("INAM")) {
                title = new String(wav, offset + 20, buffer.getInt(offset + 16), StandardCharsets.UTF_8).replace("\0", "");
            } else if (id.equals("data")) {
                // The listener is told the data never ends; the sound is looped after the header.
                header = new byte[offset + 8];
                System.arraycopy(wav, 0, header, 0, header.length);
                ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(offset + 4, -1);
                sound = new byte[size];
                System.arraycopy(wav, offset + 8, sound, 0, size);
                break;
            }
            offset += 8 + size + (size & 1);
        }
        byteRate = rate;
        songTitle = title;

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/podcast/", this::podcast);
        server.setExecutor(executor);
        server.start();
    }

    public static StreamServer start(int port, File folder) throws IOException {
        return new StreamServer(port, folder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void stream(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/stream")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners.merge(address, 1, Integer::sum);
            // Listeners are counted without limit, and MAX_LISTENERS is only reported, whereas a
            // SHOUTcast server turns away listeners beyond its maximum.
            peakListeners = Math.max(peakListeners, ++currentListeners);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
            // The reply is a plain HTTP 200 with no icy-metaint, so a listener's Icy-MetaData
            // request is ignored and no in-stream titles are sent, unlike a SHOUTcast v1 server,
            // which answers "ICY 200 OK" and interleaves metadata when asked.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            // A tenth of a second of sound every tenth of a second.
            int chunk = Math.max(1, byteRate / 10);
            int position = 0;
            while (!stopped) {
                int count = Math.min(chunk, sound.length - position);
                out.write(sound, position, count);
                out.flush();
                position = (position + count) % sound.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the server stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
                if (listeners.merge(address, -1, Integer::sum) == 0) {
                    listeners.remove(address);
                }
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String list;
        synchronized (this) {
            // The stream status field is always 1 here, whereas a SHOUTcast server reports 0 while
            // no source is connected.
            list = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size() + ","
                    + bitrate() + "," + songTitle;
        }
        send(exchange, 200, "text/html",
                ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + list + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    private void podcast(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/podcast/".length());
        File file = new File(new File(folder, "podcast"), name);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (name.equals("feed.xml")) {
            String feed = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${base}", base);
            send(exchange, 200, "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, name.endsWith(".wav") ? "audio/wav" : "application/octet-stream",
                    Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Bitrate of the stream file in kbps. */
    private int bitrate() {
        return byteRate * 8 / 1000;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        StreamServer server = start(port, folder);
        System.out.println("StreamServer (stand-in) on " + server.base + ", serving " + folder.getAbsolutePath());
    }
}
