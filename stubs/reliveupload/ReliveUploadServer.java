// Stand-in for Relive's upload service, on the JDK's own HTTP server, for tries and tests on this machine.
// It takes a multipart/form-data POST, refuses one with no file or no name (400), stores the file and its
// fields in a folder under an id it makes, and answers 201 with that id.
// Run: java stubs/reliveupload/ReliveUploadServer.java PORT FOLDER
package reliveupload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReliveUploadServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Relive upload stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/upload, storing in " + args[1]);
    }

    /** Listens on 127.0.0.1 (port 0: a free one) and stores each upload in folder. */
    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!"POST".equals(exchange.getRequestMethod()) || !boundary.find()) {
            answer(exchange, 400, "{\"error\":\"a multipart/form-data POST is expected\"}");
            return;
        }
        // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged.
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String file = null;
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            if (part.substring(0, headerEnd).contains("filename=")) {
                file = content;
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (file == null || file.isEmpty()) {
            answer(exchange, 400, "{\"error\":\"no file\"}");
            return;
        }
        if (fields.get("name") == null || fields.get("name").isEmpty()) {
            answer(exchange, 400, "{\"error\":\"no name\"}");
            return;
        }
        String id = UUID.randomUUID().toString();
        try (OutputStream out = new FileOutputStream(new File(folder, id + ".tcx"))) {
            out.write(file.getBytes(StandardCharsets.ISO_8859_1));
        }
        Properties stored = new Properties();
        stored.putAll(fields);
        try (OutputStream out = new FileOutputStream(new File(folder, id + ".properties"))) {
            stored.store(out, null);
        }
        answer(exchange, 201, "{\"id\":\"" + id + "\"}");
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
