// Stand-in for the OpenRTB 2.5 bidding endpoint (an ad exchange's bid server), which can't be had here: answers
// bid requests on 127.0.0.1 with one bid built from the request, or with no bid, and records the requests and
// the win, loss and billing notices it receives.
package com.velvovik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public final class BidServer implements AutoCloseable {
    private final HttpServer server;
    private final AtomicInteger bids = new AtomicInteger();
    /** Bid request bodies, in the order received. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Notices received, as path and query, e.g. "/win?price=1.6". */
    public final List<String> notices = new CopyOnWriteArrayList<>();
    /** The bid price in USD CPM; 0 or less answers no bid (HTTP 204). */
    public volatile double price = 1.0;
    /** The ad markup of the bid; it may hold OpenRTB macros. */
    public volatile String adm = "<ad imp=\"${AUCTION_IMP_ID}\" price=\"${AUCTION_PRICE}\"/>";
    /** The currency of the bid response. */
    public volatile String currency = "USD";

    public BidServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/bid", this::bid);
        server.createContext("/notice", this::notice);
        server.start();
    }

    /** The address to give the SDK as the adapter's "bid_endpoint". */
    public String getUrl() {
        return base() + "/bid";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void bid(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        requests.add(body);
        double price = this.price;
        if (price <= 0) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        int n = bids.incrementAndGet();
        String response;
        try {
            JSONObject request = new JSONObject(body);
            String notice = base() + "/notice";
            JSONObject bid = new JSONObject()
                    .put("id", "bid-" + n)
                    .put("impid", request.getJSONArray("imp").getJSONObject(0).getString("id"))
                    .put("price", price)
                    .put("adm", adm)
                    .put("crid", "creative-" + n)
                    .put("nurl", notice + "/win?price=${AUCTION_PRICE}&imp=${AUCTION_IMP_ID}")
                    .put("lurl", notice + "/loss?reason=${AUCTION_LOSS}&price=${AUCTION_PRICE}")
                    .put("burl", notice + "/bill?price=${AUCTION_PRICE}");
            response = new JSONObject()
                    .put("id", request.getString("id"))
                    .put("cur", currency)
                    .put("seatbid", new JSONArray().put(new JSONObject()
                            .put("seat", "stand-in")
                            .put("bid", new JSONArray().put(bid))))
                    .toString();
        } catch (Exception e) {
            send(exchange, 400, "{\"error\":\"Invalid bid request: " + e.getMessage() + "\"}");
            return;
        }
        send(exchange, 200, response);
    }

    private void notice(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/notice".length());
        String query = exchange.getRequestURI().getRawQuery();
        notices.add(query == null ? path : path + "?" + query);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
