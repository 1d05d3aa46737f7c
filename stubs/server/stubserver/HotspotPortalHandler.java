package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the Wi-Fi hotspot's captive portal, a WISPr 1.0 access gateway, under /portal/:
 * probe (an unauthenticated client is redirected with the gateway's Redirect message naming the
 * LoginURL; an authenticated one gets a plain page), login (POST UserName and Password: the udid;
 * answers the AuthenticationReply with ResponseCode 50 or 100 and the LogoffURL) and logoff
 * (ends the client's session and answers the LogoffReply).
 * A client is known by its address, as a hotspot knows it; udids starting with "refused" (or
 * empty, or with a different Password) are refused.
 */
public class HotspotPortalHandler implements HttpHandler {

    /** Udids with this prefix are refused. */
    public static final String REFUSED_PREFIX = "refused";

    /** The live sessions: the client's address -> the udid it logged in with. Tests read and clear it. */
    public static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/portal/";

        if (path.equals("/portal/probe")) {
            if (SESSIONS.containsKey(client)) {
                send(exchange, 200, "<html><body>Success</body></html>");
            } else {
                exchange.getResponseHeaders().set("Location", base + "login");
                send(exchange, 302, "<html><body>Hotspot login required\n<!--\n"
                        + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<WISPAccessGatewayParam>\n<Redirect>\n"
                        + "<AccessProcedure>1.0</AccessProcedure>\n"
                        + "<LocationName>Stub hotspot</LocationName>\n"
                        + "<LoginURL>" + base + "login</LoginURL>\n"
                        + "<AbortLoginURL>" + base + "logoff</AbortLoginURL>\n"
                        + "<MessageType>100</MessageType>\n<ResponseCode>0</ResponseCode>\n"
                        + "</Redirect>\n</WISPAccessGatewayParam>\n-->\n</body></html>");
            }
        } else if (path.equals("/portal/login") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String udid = form.get("UserName");
            boolean accepted = udid != null && !udid.isEmpty() && udid.equals(form.get("Password"))
                    && !udid.startsWith(REFUSED_PREFIX);
            if (accepted) {
                SESSIONS.put(client, udid);
            }
            send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<WISPAccessGatewayParam>\n<AuthenticationReply>\n"
                    + "<MessageType>120</MessageType>\n"
                    + "<ResponseCode>" + (accepted ? "50" : "100") + "</ResponseCode>\n"
                    + (accepted ? "<LogoffURL>" + base + "logoff</LogoffURL>\n" : "<ReplyMessage>Login refused</ReplyMessage>\n")
                    + "</AuthenticationReply>\n</WISPAccessGatewayParam>");
        } else if (path.equals("/portal/logoff")) {
            SESSIONS.remove(client);
            send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<WISPAccessGatewayParam>\n<LogoffReply>\n"
                    + "<MessageType>130</MessageType>\n<ResponseCode>150</ResponseCode>\n"
                    + "</LogoffReply>\n</WISPAccessGatewayParam>");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
