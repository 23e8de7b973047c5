// Stand-in for the Kerala MVD registration service, which can't be reached here: a small working server on 127.0.0.1.
// GET opens a session (a PHPSESSID cookie, an r_token and a captcha shown as text); POST checks them and looks the
// number up in vehicles.txt beside this file, answering with the page that ScrollingDetails parses.
// Run from the project's root: java stubs/kmvd/KmvdServer.java PORT
package kmvd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KmvdServer {
    public static final String PATH = "/kmvdnew/services/registration/registrationnew.php";
    private static final SecureRandom RANDOM = new SecureRandom();
    // session id -> {r_token, captcha}
    private static final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Registration service stand-in on http://127.0.0.1:" + args[0] + PATH);
    }

    public static HttpServer start(int port) throws IOException {
        Map<String, String[]> vehicles = new HashMap<>();
        for (String line : Files.readAllLines(Path.of("stubs/kmvd/vehicles.txt"))) {
            String[] fields = line.split("\\|", -1);
            vehicles.put(fields[0], fields);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, exchange -> {
            String page = exchange.getRequestMethod().equals("POST") ? lookUp(exchange, vehicles) : openSession(exchange);
            byte[] body = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String random(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return s.toString();
    }

    private static String openSession(HttpExchange exchange) {
        String id = random(26), token = random(32), captcha = random(5);
        sessions.put(id, new String[]{token, captcha});
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; path=/");
        return "<form method=\"post\"><input type=\"hidden\" name=\"r_token\" value=\"" + token + "\">"
                + "Registration No <input name=\"regfield\"> Chassis No <input name=\"chsis\">"
                + " Enter the characters <span id=\"captcha\">" + captcha + "</span> <input name=\"captcha\">"
                + "<input type=\"submit\" name=\"Submit\" value=\"Get\"></form>";
    }

    private static String lookUp(HttpExchange exchange, Map<String, String[]> vehicles) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String[] session = sessions.get(cookie == null ? "" : cookie.replaceFirst(".*PHPSESSID=([^;]*).*", "$1"));
        if (session == null) {
            // an expired or unknown session: the service opens a new one and shows its form again
            return openSession(exchange);
        }
        if (!session[0].equals(form.get("r_token")) || !session[1].equals(form.get("captcha"))) {
            return "<p>Enter the Characters Shown!!!</p>";
        }
        String[] v = vehicles.get(form.get("regfield"));
        if (v == null) {
            return "<p>The RC of the vehicle is not issued by authority... Please Contact Your Concerned RT0 !!!!</p>";
        }
        // The second table; its rows 3, 5, 9 and 13, counting nested rows, are the ones the app reads.
        return "<table>" + row("Kerala Motor Vehicles Department") + "</table><table>"
                + row("Registration Details") + row("") + row("")
                + row("Registration No", ":", "", "<font><strong>" + v[0] + "</strong></font>", "<font></font>")
                + part("Owner Details", div(v[1]), v[2], div(v[3]), div(v[4]), div(v[5]))
                + part("Tax Details", div(v[6]), div(v[7]), div(v[8]), div(v[9]), div(v[10]), div(v[11]), div(v[12]), div(v[13]))
                + part("Other Details", div(v[14]), div(v[15]), v[16], v[17], div(v[18]), div(v[19]), div(v[20]), div(v[21]))
                + "</table>";
    }

    private static String row(String... cells) {
        return "<tr><td>" + String.join("</td><td>", cells) + "</td></tr>";
    }

    // a heading row, then a row holding a table of a heading row and the values
    private static String part(String title, String... cells) {
        return row(title) + "<tr><td><table><tr><th>" + title + "</th></tr>" + row(cells) + "</table></td></tr>";
    }

    private static String div(String value) {
        return "<div>" + value + "</div>";
    }
}
