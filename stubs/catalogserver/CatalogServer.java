/*
 * Stand-in for the remote servers that the app takes its book lists from, which cannot be reached
 * here: archive.org (advanced search, an item's details as JSON, cover images), the Wolne Lektury
 * API (its audiobook list, a book by slug with its mp3 media) and the host of the category
 * identifier lists. One small HTTP server on this machine answers those requests from one catalog
 * data file (catalog.json beside this file), filtering, sorting and paging for real. Covers are
 * plain coloured squares. The app reaches it through audiobook.collector.ServerAddress; the start
 * and the tests run it in their own process.
 */
package catalogserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CatalogServer {
    private static final Pattern FIELD = Pattern.compile("(\\w+):(.+)");
    private final List<JsonObject> books = new ArrayList<>();
    private final HttpServer server;

    public CatalogServer(String catalogFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(catalogFile), StandardCharsets.UTF_8)) {
            for (JsonElement book : JsonParser.parseReader(reader).getAsJsonArray()) {
                books.add(book.getAsJsonObject());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, List<String>> params = params(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            JsonElement json = null;
            switch (path[0]) {
                case "advancedsearch.php":
                    json = search(params);
                    break;
                case "details":
                    json = details(find(path[1], false));
                    break;
                case "services":
                    for (JsonObject each : books) {
                        if (each.get("identifier").getAsString().equals(path[2])) {
                            send(exchange, "image/png", cover(path[2]));
                            return;
                        }
                    }
                    break;
                case "api":
                    json = path[1].equals("audiobooks") ? wolneLekturyList()
                            : path[1].equals("books") ? wolneLekturyBook(find(path[2], true), base) : null;
                    break;
                case "audiobooks":
                    String category = path[1].equals("identifiers") ? path[2].replaceFirst("\\.txt$", "") : "";
                    StringBuilder ids = new StringBuilder();
                    for (JsonObject each : books) {
                        if (!isWolneLektury(each) && values(each, "subject").stream().anyMatch(category::equalsIgnoreCase)) {
                            ids.append(each.get("identifier").getAsString()).append('\n');
                        }
                    }
                    if (ids.length() > 0) {
                        send(exchange, "text/plain; charset=utf-8", ids.toString().getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    break;
            }
            if (json != null) {
                send(exchange, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        } catch (RuntimeException e) {
            // A malformed path or an unknown book: answered as not found below.
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    /** Advanced search: q (clauses joined by AND), sort[] ("field asc|desc"), rows, page, fl[]. */
    private JsonObject search(Map<String, List<String>> params) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject book : books) {
            if (!isWolneLektury(book) && matches(book, first(params, "q", ""))) {
                found.add(book);
            }
        }
        String sort = first(params, "sort[]", "");
        if (!sort.isEmpty()) {
            String field = sort.split(" ")[0];
            int direction = sort.endsWith(" desc") ? -1 : 1;
            found.sort((a, b) -> {
                JsonElement x = a.get(field);
                JsonElement y = b.get(field);
                if (x == null || y == null) {
                    return x == y ? 0 : x == null ? 1 : -1;
                }
                return direction * (x.getAsJsonPrimitive().isNumber()
                        ? Double.compare(x.getAsDouble(), y.getAsDouble())
                        : x.getAsString().compareToIgnoreCase(y.getAsString()));
            });
        }
        int rows = Integer.parseInt(first(params, "rows", "50"));
        int start = Math.min(found.size(), (Math.max(1, Integer.parseInt(first(params, "page", "1"))) - 1) * rows);
        List<String> fields = params.getOrDefault("fl[]", new ArrayList<>());
        JsonArray docs = new JsonArray();
        for (JsonObject book : found.subList(start, Math.min(found.size(), start + rows))) {
            JsonObject doc = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : book.entrySet()) {
                if (fields.contains(entry.getKey())) {
                    doc.add(entry.getKey(), entry.getValue());
                }
            }
            docs.add(doc);
        }
        JsonObject response = new JsonObject();
        // Only docs is filled in here, whereas archive.org's advanced search response also carries
        // numFound and start beside docs, plus a responseHeader.
        response.add("docs", docs);
        JsonObject result = new JsonObject();
        result.add("response", response);
        return result;
    }

    /** Each clause is field:value, field:(a OR b) or free text found in title, creator or subject. */
    private static boolean matches(JsonObject book, String query) {
        List<String> clauses = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 0 && query.startsWith(" AND ", i)) {
                clauses.add(query.substring(start, i));
                start = i + 5;
            }
        }
        clauses.add(query.substring(start));
        for (String clause : clauses) {
            Matcher field = FIELD.matcher(clause.trim());
            if (field.matches()) {
                boolean any = false;
                for (String value : unwrap(field.group(2)).split(" OR ")) {
                    any |= values(book, field.group(1)).stream().anyMatch(unwrap(value)::equalsIgnoreCase);
                }
                if (!any) {
                    return false;
                }
            } else {
                String text = unwrap(clause).toLowerCase();
                List<String> searched = values(book, "title");
                searched.addAll(values(book, "creator"));
                searched.addAll(values(book, "subject"));
                if (searched.stream().noneMatch(value -> value.toLowerCase().contains(text))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** An item's details as archive.org gives them: metadata values in arrays, files by "/name". */
    private JsonObject details(JsonObject book) {
        JsonObject metadata = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : book.entrySet()) {
            if (!entry.getKey().equals("files")) {
                JsonArray array = new JsonArray();
                values(book, entry.getKey()).forEach(array::add);
                metadata.add(entry.getKey(), array);
            }
        }
        JsonObject files = new JsonObject();
        for (JsonElement each : book.has("files") ? book.getAsJsonArray("files") : new JsonArray()) {
            JsonObject file = each.getAsJsonObject().deepCopy();
            // Every file is labelled 64Kbps MP3 here, overwriting any format the catalog gives it,
            // while archive.org reports each file's own format.
            file.addProperty("format", "64Kbps MP3");
            files.add("/" + file.remove("name").getAsString(), file);
        }
        JsonObject details = new JsonObject();
        details.add("metadata", metadata);
        details.add("files", files);
        return details;
    }

    private JsonArray wolneLekturyList() {
        JsonArray list = new JsonArray();
        for (JsonObject book : books) {
            if (isWolneLektury(book)) {
                JsonObject entry = new JsonObject();
                String slug = book.get("identifier").getAsString();
                entry.addProperty("slug", slug);
                entry.add("title", book.get("title"));
                entry.add("author", book.get("creator"));
                list.add(entry);
            }
        }
        return list;
    }

    private JsonObject wolneLekturyBook(JsonObject book, String base) {
        String slug = book.get("identifier").getAsString();
        JsonObject author = new JsonObject();
        author.add("name", book.get("creator"));
        JsonArray authors = new JsonArray();
        authors.add(author);
        JsonArray media = new JsonArray();
        for (JsonElement each : book.getAsJsonArray("files")) {
            JsonObject file = each.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.addProperty("url", base + "/media/" + slug + "/" + file.get("name").getAsString());
            entry.add("name", file.get("title"));
            entry.addProperty("type", "mp3");
            entry.add("duration", file.get("length"));
            media.add(entry);
        }
        JsonObject result = new JsonObject();
        result.add("title", book.get("title"));
        result.add("authors", authors);
        result.add("description", book.get("description"));
        result.addProperty("url", base + "/katalog/lektura/" + slug + "/");
        result.addProperty("cover", base + "/services/img/" + slug);
        result.add("media", media);
        return result;
    }

    private JsonObject find(String identifier, boolean wolneLektury) {
        for (JsonObject book : books) {
            if (book.get("identifier").getAsString().equals(identifier) && isWolneLektury(book) == wolneLektury) {
                return book;
            }
        }
        throw new IllegalArgumentException("No book " + identifier);
    }

    private static boolean isWolneLektury(JsonObject book) {
        return book.has("source") && book.get("source").getAsString().equals("wolnelektury");
    }

    private static List<String> values(JsonObject book, String field) {
        List<String> values = new ArrayList<>();
        JsonElement value = book.get(field);
        if (value != null && value.isJsonArray()) {
            value.getAsJsonArray().forEach(each -> values.add(each.getAsString()));
        } else if (value != null) {
            values.add(value.getAsString());
        }
        return values;
    }

    private static String unwrap(String value) {
        value = value.trim();
        boolean wrapped = value.length() > 1 && (value.startsWith("(") && value.endsWith(")")
                || value.startsWith("\"") && value.endsWith("\""));
        return wrapped ? value.substring(1, value.length() - 1).trim() : value;
    }

    private static String first(Map<String, List<String>> params, String name, String fallback) {
        List<String> values = params.get(name);
        return values == null ? fallback : values.get(0);
    }

    private static Map<String, List<String>> params(String rawQuery) {
        Map<String, List<String>> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), key -> new ArrayList<>())
                        .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** A plain square in a colour taken from the identifier. */
    private static byte[] cover(String identifier) throws IOException {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((identifier.hashCode() & 0xFF) / 255f, 0.5f, 0.7f);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
