// A plain stand-in for Monterey's control plane, the server that commands venues; it is not rebuilt here.
// It only takes a venue's registration: it answers a POST to /api/registerVenue with 200 and prints the
// venueId, jmxUrl and locationId that it was sent. Start it with: java stubs/ControlPlane.java PORT

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ControlPlane {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/registerVenue", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            StringBuilder registration = new StringBuilder("Registered venue:");
            String query = exchange.getRequestURI().getRawQuery();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                String[] nameAndValue = parameter.split("=", 2);
                registration.append(' ').append(nameAndValue[0]).append('=')
                        .append(nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
            System.out.println(registration);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Control plane stand-in listening on http://localhost:" + port);
    }
}
