/*
 * Stand-in for the survey upload server behind the config's "url", which can't be had here.
 * It accepts the result form's multipart POST on any path, checks that every id in id_list (after
 * the leading 0) came with its a_ and q_ parts, prints each submission, appends it to a file and
 * answers 200 (400 when a part is missing).
 *
 * Run: java stubs/server/UploadServer.java [port, default 8080] [file, default submissions.log]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "submissions.log";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, file));
        server.start();
        System.out.println("Upload server on http://127.0.0.1:" + port + "/, recording to " + file);
    }

    private static void handle(HttpExchange exchange, String file) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
            return;
        }
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            answer(exchange, 400, "multipart/form-data expected");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> parts = parts(body, boundary.group(1));
        String idList = parts.get("id_list");
        if (idList == null) {
            answer(exchange, 400, "id_list missing");
            return;
        }
        String[] ids = idList.split(",");
        for (int i = 1; i < ids.length; i++) {
            for (String prefix : new String[]{"a_", "q_"}) {
                if (!parts.containsKey(prefix + ids[i].trim())) {
                    answer(exchange, 400, prefix + ids[i].trim() + " missing");
                    return;
                }
            }
        }
        String record = exchange.getRequestURI() + " " + parts;
        System.out.println(record);
        try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
            out.write(record + System.lineSeparator());
        }
        answer(exchange, 200, "OK");
    }

    private static Map<String, String> parts(String body, String boundary) {
        Map<String, String> parts = new LinkedHashMap<>();
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            Matcher name = NAME.matcher(part.substring(0, split));
            if (!name.find())
                continue;
            String value = part.substring(split + 4);
            parts.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return parts;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
