// Stand-in for the remote SOAP services at www.webserviceX.NET that the procedures call: the
// currency convertor and the stock quote service, answered from small tables on loopback port 80.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class WebServiceX {

    private static final String NS = "http://www.webserviceX.NET/";

    /** Units of each currency that one US dollar buys. */
    private static final Map<String, Double> UNITS_PER_USD = Map.of(
            "USD", 1.0, "JPY", 150.0, "AUD", 1.5, "CAD", 1.35, "EUR", 0.92);

    /** Last price and company name of each symbol. */
    private static final Map<String, String[]> QUOTES = Map.of(
            "IBM", new String[] {"182.50", "International Business Machines"},
            "MSFT", new String[] {"415.10", "Microsoft Corporation"},
            "AAPL", new String[] {"229.87", "Apple Inc."});

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/CurrencyConvertor.asmx", exchange -> {
            Document request = parse(exchange);
            String from = text(request, "FromCurrency");
            String to = text(request, "ToCurrency");
            if (!UNITS_PER_USD.containsKey(from) || !UNITS_PER_USD.containsKey(to)) {
                fault(exchange, "Unknown currency: " + (UNITS_PER_USD.containsKey(from) ? to : from));
                return;
            }
            // The rate comes from a fixed table, so it never changes, whereas the remote service
            // quoted current rates; USD to JPY gives 150.0 / 1.0 = 150.0.
            answer(exchange, "ConversionRate", String.valueOf(UNITS_PER_USD.get(to) / UNITS_PER_USD.get(from)));
        });
        server.createContext("/stockquote.asmx", exchange -> {
            String symbol = text(parse(exchange), "symbol");
            // Prices and names are fixed here, and the date and time are simply the current clock,
            // whereas the remote service returned live quotes.
            String[] quote = QUOTES.get(symbol);
            if (quote == null) {
                fault(exchange, "Unknown symbol: " + symbol);
                return;
            }
            LocalDateTime now = LocalDateTime.now();
            answer(exchange, "GetQuote", escape("<StockQuotes><Stock><Symbol>" + symbol + "</Symbol><Last>" + quote[0]
                    + "</Last><Date>" + now.format(DateTimeFormatter.ofPattern("M/d/yyyy"))
                    + "</Date><Time>" + now.format(DateTimeFormatter.ofPattern("h:mma"))
                    + "</Time><Name>" + quote[1] + "</Name></Stock></StockQuotes>"));
        });
        server.start();
    }

    private static Document parse(HttpExchange exchange) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(exchange.getRequestBody());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The text of the request's element with this local name, whatever its namespace. */
    private static String text(Document request, String localName) {
        return request.getElementsByTagNameNS("*", localName).item(0).getTextContent();
    }

    /** Answers document style: METHODResponse holding METHODResult, in the service's namespace. */
    private static void answer(HttpExchange exchange, String method, String result) throws IOException {
        send(exchange, 200, "<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>" + result
                + "</" + method + "Result></" + method + "Response>");
    }

    private static void fault(HttpExchange exchange, String message) throws IOException {
        send(exchange, 500, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(message)
                + "</faultstring></soap:Fault>");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
