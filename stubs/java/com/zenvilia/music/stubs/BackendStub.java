// STAND-IN: a plain replacement for the backend server, which commands the players and cannot be had here.
package com.zenvilia.music.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenvilia.music.data.UmixData;
import com.zenvilia.music.data.UmixMediaCryptography;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the backend at UmixData.ServerURL, a server that commands the players and can't be
 * had here. It serves the sample content folder (stubs/content) on 127.0.0.1 on the paths that
 * UmixMediaCryptography.GenerateHardURL builds, for GET and POST, with Last-Modified (the file's
 * time) and Content-Length. The player's files (player.param, player_A.evt, ...) are served for
 * any serial number; "{DAY+N}" in them becomes the date N days from today. Data files and EMaster
 * songs go out in the app's encrypted format, made with the app's own UmixMediaCryptography;
 * messages, album art and testconnection.html as they are. The log endpoints keep each body
 * posted and, as the licence server does here, always refuse the serial number.
 *
 * Alone: mvn -q test-compile exec:exec@stub -Dport=8080
 */
public class BackendStub {
    public static final String REFUSAL = "Error: Invalid Serial Number";
    private static final Pattern PLAYER_FILE = Pattern.compile("[^/]+?(\\.param|_A\\.evt|_B\\.evt|\\.dnld|\\.vevt|\\.vdnld)");
    private static final Pattern ENCRYPTED = Pattern.compile(".*\\.(param|evt|dnld|vevt|vdnld|m3u|s3u)|EMaster/.*");
    private static final Pattern DAY = Pattern.compile("\\{DAY\\+(\\d+)\\}");

    /** Each body posted to a log endpoint, in arrival order. */
    public final List<String> Posts = Collections.synchronizedList(new ArrayList<>());
    private final File content;
    private final HttpServer server;
    private final ServerSocket front;

    public BackendStub(File content, int port) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::Handle);
        server.start();
        front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::Accept, "BackendStub");
        accept.setDaemon(true);
        accept.start();
    }

    public String Url() {
        return "http://127.0.0.1:" + front.getLocalPort() + "/";
    }

    public void Stop() {
        try {
            front.close();
        } catch (IOException e) {
        }
        server.stop(0);
    }

    /**
     * The app asks for ServerURL + "/testconnection.html", a path with two leading slashes that
     * com.sun.net.httpserver takes for an authority and answers 404. This front folds them into
     * one in each request line and passes the connection on to the server.
     */
    private void Accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                new Thread(() -> Forward(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void Forward(Socket client) {
        try (Socket c = client; Socket inner = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1 && b != '\n'; )
                line.write(b);
            String request = line.toString(StandardCharsets.ISO_8859_1.name()).replaceFirst(" /+", " /") + "\n";
            inner.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(inner.getOutputStream());
                } catch (IOException e) {
                }
            });
            up.setDaemon(true);
            up.start();
            inner.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException e) {
        }
    }

    private void Handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").replaceFirst("^/+", "");
            if (path.startsWith("postcrpl_logs/")) {
                Posts.add(body);
                Send(exchange, 200, REFUSAL.getBytes(StandardCharsets.US_ASCII), null);
                return;
            }
            Matcher player = PLAYER_FILE.matcher(path);
            File file = new File(content, player.matches() ? "player" + player.group(1) : path);
            if (path.isEmpty() || !file.isFile()) {
                Send(exchange, 404, new byte[0], null);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            if (path.endsWith(".evt") || path.endsWith(".vevt"))
                data = Days(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            if (path.endsWith(".param"))
                data = (new String(data, StandardCharsets.UTF_8) + "04-14-2025:09:30:00|ServerURL=" + Url() + "\n").getBytes(StandardCharsets.UTF_8);
            if (ENCRYPTED.matcher(path).matches())
                data = UmixMediaCryptography.EncryptFileData(UmixData.GetRandomUniqueKey(16, 16), data);
            Send(exchange, 200, data, new Date(file.lastModified()));
        } finally {
            exchange.close();
        }
    }

    private static String Days(String text) {
        Matcher m = DAY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, Integer.parseInt(m.group(1)));
            m.appendReplacement(out, new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(day.getTime()));
        }
        return m.appendTail(out).toString();
    }

    private static void Send(HttpExchange exchange, int code, byte[] data, Date lastModified) throws IOException {
        exchange.getResponseHeaders().set("Connection", "close");
        if (lastModified != null) {
            SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Last-Modified", rfc1123.format(lastModified));
        }
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Runs the stand-in alone until stopped; the app's encryption needs Robolectric's Android. */
    public static void main(String[] args) {
        System.setProperty("stub.port", args.length > 0 ? args[0] : "8080");
        JUnitCore.runClasses(Serve.class);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Serve {
        @Test
        public void serve() throws Exception {
            BackendStub stub = new BackendStub(new File("stubs/content"), Integer.parseInt(System.getProperty("stub.port")));
            System.out.println("Backend stand-in serving stubs/content at " + stub.Url());
            Thread.sleep(Long.MAX_VALUE);
        }
    }
}
