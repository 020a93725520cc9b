/*
 * Stand-in for the app's radio and file server, for tests and local runs only. It is not part of
 * the app. Plain HTTP on 127.0.0.1, reached directly or as the HTTP proxy for
 * http://radio.localhost/... It serves files from its folder, an endless live stream at /live and
 * a SHOUTcast v1 status page at /7.html.
 */
package standin;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RadioServer implements Closeable {
    private static final int BLOCK_SIZE = 1024;
    private static final long BLOCK_INTERVAL = 100;

    private final File folder;
    private final ServerSocket serverSocket;
    /** Every open connection, closed by close(). Guarded by this. */
    private final Set<Socket> openSockets = new HashSet<>();
    /** Remote address of each open stream connection, one entry per connection. Guarded by this. */
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private boolean closed;

    private volatile String songTitle = "Rain, Sun and Sea";
    private volatile boolean online = true;
    private volatile int bitrate = 128;
    private volatile int maxListeners = 32;
    private volatile long responseDelay;

    private RadioServer(File folder, ServerSocket serverSocket) {
        this.folder = folder;
        this.serverSocket = serverSocket;
    }

    /**
     * Binds 127.0.0.1 (port 0 picks a free port) and starts accepting. Clients may still connect
     * from another loopback source address such as 127.0.0.2.
     */
    public static RadioServer start(File folder, int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        RadioServer server = new RadioServer(folder, serverSocket);
        Thread thread = new Thread(server::acceptLoop, "RadioServer-accept");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setBitrate(int kbps) {
        bitrate = kbps;
    }

    public void setMaxListeners(int max) {
        maxListeners = max;
    }

    public void setResponseDelay(long millis) {
        responseDelay = millis;
    }

    @Override
    public void close() {
        List<Socket> sockets;
        synchronized (this) {
            closed = true;
            sockets = new ArrayList<>(openSockets);
        }
        closeQuietly(serverSocket);
        for (Socket socket : sockets) {
            closeQuietly(socket);
        }
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "stubs/radio");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        RadioServer server = start(folder, port);
        System.out.println(server.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (true) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                if (closed) {
                    closeQuietly(socket);
                    return;
                }
                openSockets.add(socket);
            }
            Thread thread = new Thread(() -> serve(socket), "RadioServer-connection");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(10000);
            String requestLine = readHead(socket.getInputStream());
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (responseDelay > 0) {
                Thread.sleep(responseDelay);
            }
            OutputStream out = socket.getOutputStream();
            if (parts.length != 3) {
                sendText(out, "400 Bad Request", true);
                return;
            }
            boolean head = parts[0].equals("HEAD");
            if (!head && !parts[0].equals("GET")) {
                sendText(out, "405 Method Not Allowed", true);
                return;
            }
            String path = pathOf(parts[1]);
            if (path.equals("/live") || path.startsWith("/live/")) {
                stream(socket, out, head);
            } else if (path.equals("/7.html")) {
                sendStatus(out, head);
            } else if (path.startsWith("/files/") || path.startsWith("/playlists/")) {
                sendFile(out, path, head);
            } else {
                sendText(out, "404 Not Found", !head);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away or the server was closed.
        } finally {
            synchronized (this) {
                openSockets.remove(socket);
            }
            closeQuietly(socket);
        }
    }

    /** Reads the request head up to its empty line and returns the first line, or null. */
    private static String readHead(InputStream in) throws IOException {
        String first = null;
        StringBuilder line = new StringBuilder();
        int total = 0;
        int b;
        while ((b = in.read()) >= 0 && total++ < 16384) {
            if (b != '\n') {
                line.append((char) b);
                continue;
            }
            String text = line.toString().trim();
            line.setLength(0);
            if (text.isEmpty()) {
                return first;
            }
            if (first == null) {
                first = text;
            }
        }
        return null;
    }

    /** Takes the path from an origin-form or absolute-form target and drops any query. */
    private static String pathOf(String target) {
        String path = target;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        int query = path.indexOf('?');
        return query < 0 ? path : path.substring(0, query);
    }

    private void stream(Socket socket, OutputStream out, boolean head) throws IOException,
            InterruptedException {
        InetAddress address = socket.getInetAddress();
        synchronized (this) {
            if (listeners.size() >= maxListeners) {
                address = null;
            } else {
                listeners.add(address);
                peakListeners = Math.max(peakListeners, listeners.size());
            }
        }
        if (address == null) {
            sendText(out, "503 Service Unavailable", !head);
            return;
        }
        try {
            // The status line is HTTP/1.0 200 OK, where a SHOUTcast v1 server answers a stream
            // request with ICY 200 OK. Any Icy-MetaData request header is ignored and no
            // icy-metaint header is sent, so clients get no song titles inside the stream; the
            // title is shown only through /7.html.
            String headers = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate
                    + "\r\nicy-name: Live Radio\r\nConnection: close\r\n\r\n";
            out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // The block stays all zero bytes, so the body is not MPEG audio as a real stream's
            // would be. Its rate is also fixed and does not follow the advertised icy-br (128 by
            // default): 1024 bytes per 100 ms sleep gives at most 1024 × 8 × 10 = 81,920 bit/s,
            // and less once write time is added.
            byte[] block = new byte[BLOCK_SIZE];
            while (!head) {
                out.write(block);
                out.flush();
                Thread.sleep(BLOCK_INTERVAL);
            }
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    private void sendStatus(OutputStream out, boolean head) throws IOException {
        String line;
        synchronized (this) {
            line = listeners.size() + "," + (online ? 1 : 0) + "," + peakListeners + ","
                    + maxListeners + "," + new HashSet<>(listeners).size() + "," + bitrate + ","
                    + songTitle;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        send(out, "200 OK", "text/html", body, head);
    }

    private void sendFile(OutputStream out, String path, boolean head) throws IOException {
        File file = new File(folder, path.substring(1));
        if (path.contains("..") || !file.isFile()) {
            sendText(out, "404 Not Found", !head);
            return;
        }
        String name = file.getName();
        String type = "application/octet-stream";
        if (name.endsWith(".wav")) {
            type = "audio/x-wav";
        } else if (name.endsWith(".pls")) {
            type = "audio/x-scpls";
        } else if (name.endsWith(".m3u")) {
            type = "audio/x-mpegurl";
        }
        send(out, "200 OK", type, Files.readAllBytes(file.toPath()), head);
    }

    /** Sends a status with a small HTML page naming it. */
    private static void sendText(OutputStream out, String status, boolean withBody)
            throws IOException {
        byte[] body = ("<html><body><h1>" + status + "</h1></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        send(out, status, "text/html", body, !withBody);
    }

    private static void send(OutputStream out, String status, String type, byte[] body,
            boolean head) throws IOException {
        String headers = "HTTP/1.0 " + status + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing more to do.
        }
    }
}
