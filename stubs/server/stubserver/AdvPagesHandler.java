package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Stands in for the app's adv pages server: GET /adv/pages answers the pages object
 * {"<context>": {"html": "<base64>", "url": "<base64>"}}, made from the plain texts of
 * /stubserver/adv-pages.json.
 */
public class AdvPagesHandler implements HttpHandler {

    private static volatile String[] homePage;

    /** The "home" page's html and url in place of the data's; null and null go back to the data. */
    public static void setHomePage(String html, String url) {
        homePage = html == null && url == null ? null : new String[] {html, url};
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod()) || !"/adv/pages".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            JsonObject pages;
            try (InputStream in = AdvPagesHandler.class.getResourceAsStream("/stubserver/adv-pages.json")) {
                pages = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String[] home = homePage;
            if (home != null) {
                pages.getAsJsonObject("home").addProperty("html", home[0]);
                pages.getAsJsonObject("home").addProperty("url", home[1]);
            }
            for (Map.Entry<String, JsonElement> page : pages.entrySet()) {
                JsonObject fields = page.getValue().getAsJsonObject();
                for (String field : new String[] {"html", "url"}) {
                    String text = fields.get(field).getAsString();
                    fields.addProperty(field, Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
                }
            }

            byte[] body = pages.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        finally {
            exchange.close();
        }
    }
}
