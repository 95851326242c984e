// Stand-in for the app's GraphQL server, for tests and the start command: a local HTTP server that
// answers the app's PromptsQuery, JournalMutation and BiblesQuery from prompts.json and passages.json.
package co.beldaro.liahona.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class GraphQLServer {
    private HttpServer server;
    private String url;

    public String start() throws IOException {
        return start(0);
    }

    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + getPort() + "/api/";
        return url;
    }

    public void stop() {
        server.stop(0);
        server = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return url;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            reply = answer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))).toString();
        } catch (JSONException e) {
            reply = "{\"errors\":[{\"message\":" + JSONObject.quote(e.getMessage()) + "}]}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(JSONObject request) throws IOException, JSONException {
        String operation = request.optString("operationName");
        JSONObject variables = request.optJSONObject("variables");
        if (variables == null) {
            variables = new JSONObject();
        }
        JSONObject data = new JSONObject();
        if (operation.equals("PromptsQuery")) {
            JSONArray prompts = new JSONArray(resource("prompts.json"));
            for (int i = 0; i < prompts.length(); i++) {
                prompts.getJSONObject(i).put("__typename", "Prompt");
            }
            data.put("prompts", prompts);
        } else if (operation.equals("JournalMutation")) {
            String post = variables.optString("post").trim();
            if (variables.isNull("post") || post.isEmpty()) {
                throw new JSONException("JournalMutation needs the post text");
            }
            data.put("createJournalEntry", new JSONObject()
                    .put("__typename", "JournalEntry")
                    .put("id", UUID.randomUUID().toString())
                    .put("userId", variables.isNull("userId") ? JSONObject.NULL : variables.getString("userId"))
                    .put("passage", passageFor(post)));
        } else if (operation.equals("BiblesQuery")) {
            data.put("bibles", new JSONArray().put(bible()));
        } else {
            throw new JSONException("Unknown operation: " + operation);
        }
        return new JSONObject().put("data", data);
    }

    private JSONObject passageFor(String post) throws IOException, JSONException {
        JSONObject scripture = new JSONObject(resource("passages.json"));
        JSONArray passages = scripture.getJSONArray("passages");
        Set<String> postWords = words(post);
        JSONObject best = null;
        int bestScore = -1;
        for (int i = 0; i < passages.length(); i++) {
            JSONObject passage = passages.getJSONObject(i);
            StringBuilder text = new StringBuilder();
            JSONArray verses = passage.getJSONArray("verses");
            for (int j = 0; j < verses.length(); j++) {
                text.append(verses.getJSONObject(j).getString("text")).append(' ');
            }
            Set<String> shared = words(text.toString());
            shared.retainAll(postWords);
            if (shared.size() > bestScore) {
                best = passage;
                bestScore = shared.size();
            }
        }
        String ref = best.getString("ref");
        JSONArray verses = best.getJSONArray("verses");
        for (int j = 0; j < verses.length(); j++) {
            verses.getJSONObject(j).put("__typename", "Verse");
        }
        String[] chapterVerses = ref.substring(ref.lastIndexOf(' ') + 1).split(":");
        String link = scripture.getString("link") + slug(best.getString("book")) + "/"
                + chapterVerses[0] + "." + chapterVerses[1];
        return new JSONObject()
                .put("__typename", "Passage")
                .put("ldsLink", link)
                .put("ref", ref)
                .put("verses", verses);
    }

    private JSONObject bible() throws IOException, JSONException {
        JSONObject scripture = new JSONObject(resource("passages.json"));
        JSONArray passages = scripture.getJSONArray("passages");
        JSONArray books = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < passages.length(); i++) {
            String book = passages.getJSONObject(i).getString("book");
            if (seen.add(book)) {
                books.put(new JSONObject()
                        .put("__typename", "Book")
                        .put("name", book)
                        .put("refName", book)
                        .put("slug", slug(book)));
            }
        }
        JSONObject bible = scripture.getJSONObject("bible");
        return new JSONObject()
                .put("__typename", "Bible")
                .put("name", bible.getString("name"))
                .put("slug", bible.getString("slug"))
                .put("books", books);
    }

    // Lower-case words of four or more letters, so short common words do not count.
    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
            if (word.length() > 3) {
                words.add(word);
            }
        }
        return words;
    }

    private static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replace(' ', '-');
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = GraphQLServer.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
