// Stand-in for the studio's scan server that ScannerDiscovery finds on port 2734: a small HTTP/1.0 server
// on 127.0.0.1 that lists its scanners, writes scan files and keeps raw print text. Plain Java.
package com.bravimex.apps.library;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes (any method): "/" its name, "/capabilities" one line of JSON, "/scanimage" (body
 * {"scanner": id, "source": src}) the path of a new scan file or "fail", "/printraw" keeps the body.
 */
public class ScanServer {

    public static final int DEFAULT_PORT = 2734;

    private record Device(String name, String id, boolean hasFeeder, boolean hasFlatbed) {
    }

    private final String name;
    private final File scanFolder;
    private final int port;
    private final List<Device> scanners = new CopyOnWriteArrayList<>();
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;
    private int scanCount = 0;

    public ScanServer(String name, File scanFolder) {
        this(name, scanFolder, DEFAULT_PORT);
    }

    public ScanServer(String name, File scanFolder, int port) {
        this.name = name;
        this.scanFolder = scanFolder;
        this.port = port;
    }

    public void addScanner(String name, String id, boolean hasFeeder, boolean hasFlatbed) {
        scanners.add(new Device(name, id, hasFeeder, hasFlatbed));
    }

    /** Every text received by printraw, oldest first. */
    public List<String> getPrintedText() {
        return new ArrayList<>(printed);
    }

    public synchronized void start() throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        serverSocket = ss;
        Thread thread = new Thread(() -> {
            while (!ss.isClosed()) {
                try (Socket socket = ss.accept()) {
                    socket.setSoTimeout(10000);
                    handle(socket);
                } catch (IOException | RuntimeException ex) {
                    if (!ss.isClosed()) {
                        ex.printStackTrace();
                    }
                }
            }
        }, "ScanServer " + port);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] request = readLine(in).split(" ");
        String path = request.length > 1 ? request[1].replaceAll("\\?.*", "") : "";
        int length = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        String status = "200 OK";
        String answer;
        switch (path) {
            case "/":
                answer = name;
                break;
            case "/capabilities":
                answer = capabilities();
                break;
            case "/scanimage":
                answer = scan(field(body, "scanner"), field(body, "source"));
                break;
            case "/printraw":
                printed.add(body);
                answer = "ok";
                break;
            default:
                status = "404 Not Found";
                answer = "not found";
        }
        byte[] out = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        OutputStream os = socket.getOutputStream();
        os.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        os.write(out);
        os.flush();
    }

    private String capabilities() {
        StringBuilder json = new StringBuilder("{\"server\":").append(quote(name))
                .append(",\"rawPrint\":true,\"rawPrintName\":").append(quote(name + " Printer"))
                .append(",\"rawPrintConfig\":").append(quote("text/plain;charset=utf-8"))
                .append(",\"scanners\":[");
        for (int i = 0; i < scanners.size(); i++) {
            Device d = scanners.get(i);
            json.append(i > 0 ? "," : "").append("{\"name\":").append(quote(d.name()))
                    .append(",\"id\":").append(quote(d.id()))
                    .append(",\"hasFeeder\":").append(d.hasFeeder())
                    .append(",\"hasFlatbed\":").append(d.hasFlatbed()).append('}');
        }
        return json.append("]}").toString();
    }

    /** Writes a scan file for the scanner and source and answers its path, or "fail". */
    private String scan(String id, String source) throws IOException {
        for (Device d : scanners) {
            if (d.id().equals(id)) {
                scanFolder.mkdirs();
                File file = new File(scanFolder, "scan-" + safe(id) + "-" + safe(source) + "-" + (++scanCount) + ".txt");
                Files.write(file.toPath(), ("Scanned by " + d.name() + " (" + id + "), source " + source + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                return file.getAbsolutePath();
            }
        }
        return "fail";
    }

    private static String safe(String text) {
        return String.valueOf(text).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The string value of a top-level key of a small JSON object, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
