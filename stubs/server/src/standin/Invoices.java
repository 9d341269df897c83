package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in's endpoints for the invoice tab and invoice scanning. The receipt tracks of
 * the stores (003889), the e-invoice site's login form and the invoice upload. The RSA fields are
 * decrypted with the private key that pairs with the app's raw public_key.
 */
final class Invoices {

    private Invoices() {
    }

    static void register() {
        StandInServer.function("003889", Invoices::receiptTracks);
        StandInServer.page("invoice.example/login", Invoices::login);
        StandInServer.page("api.retailer.example/invoice/set", Invoices::setInvoice);
    }

    /** 003889: the receipt tracks whose period holds today. */
    private static void receiptTracks(JsonObject request, JsonObject reply) {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        JsonArray records = new JsonArray();
        for (JsonElement e : StandInServer.state().getAsJsonArray("receipt_tracks")) {
            JsonObject track = e.getAsJsonObject();
            if (StandInServer.text(track, "receipt_period_s").compareTo(today) <= 0
                    && today.compareTo(StandInServer.text(track, "receipt_period_e")) <= 0) {
                records.add(track);
            }
        }
        reply.add("record", records);
    }

    /**
     * The form the app posts (os, mid, cards1..n, each RSA text): a known member is sent on to the
     * invoice registration page, an unknown one to the site's member-login notice (oplogin).
     */
    private static String login(com.sun.net.httpserver.HttpExchange exchange, String body) throws Exception {
        if (!exchange.getRequestMethod().equals("POST")) {
            throw new StandInServer.Status(405);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String mid;
        try {
            if (!"android".equals(StandInServer.decryptRsa("public_key", form.getOrDefault("os", "")))) {
                throw new StandInServer.Status(400);
            }
            mid = StandInServer.decryptRsa("public_key", form.getOrDefault("mid", ""));
            for (int i = 1; form.containsKey("cards" + i); i++) {
                JsonParser.parseString(StandInServer.decryptRsa("public_key", form.get("cards" + i))).getAsJsonArray();
            }
        } catch (StandInServer.Status s) {
            throw s;
        } catch (Exception e) {
            throw new StandInServer.Status(400);
        }
        String next = StandInServer.member(mid) == null ? "/Home/oplogin" : "/Func/SetInvoice";
        exchange.getResponseHeaders().set("Location", "https://invoice.example" + next);
        throw new StandInServer.Status(302);
    }

    /**
     * encryptData = RSA text of {os, mid, invoiceNumber, invoiceRn, status}: records the invoice for a
     * known member; an unknown member or an invoice registered before is refused.
     */
    private static String setInvoice(com.sun.net.httpserver.HttpExchange exchange, String body) throws Exception {
        if (!exchange.getRequestMethod().equals("POST") || !body.startsWith("encryptData=")) {
            throw new StandInServer.Status(405);
        }
        JsonObject invoice;
        try {
            invoice = JsonParser.parseString(StandInServer.decryptRsa("public_key", body.substring(12))).getAsJsonObject();
        } catch (Exception e) {
            throw new StandInServer.Status(400);
        }
        JsonObject reply = new JsonObject();
        synchronized (StandInServer.class) {
            record(invoice, reply);
        }
        return reply.toString();
    }

    private static void record(JsonObject invoice, JsonObject reply) {
        String number = StandInServer.text(invoice, "invoiceNumber");
        JsonArray invoices = StandInServer.state().getAsJsonArray("invoices");
        boolean known = false;
        for (JsonElement e : invoices) {
            known |= StandInServer.text(e.getAsJsonObject(), "invoiceNumber").equals(number);
        }
        if (StandInServer.member(StandInServer.text(invoice, "mid")) == null) {
            refuse(reply, 401, "查無此會員");
        } else if (known) {
            refuse(reply, 409, "此發票已登錄");
        } else {
            JsonObject record = new JsonObject();
            record.addProperty("mid", StandInServer.text(invoice, "mid"));
            record.addProperty("invoiceNumber", number);
            record.addProperty("invoiceRn", StandInServer.text(invoice, "invoiceRn"));
            invoices.add(record);
            reply.addProperty("status", true);
            reply.addProperty("statusCode", 200);
            reply.addProperty("message", "");
        }
    }

    private static void refuse(JsonObject reply, int code, String message) {
        reply.addProperty("status", false);
        reply.addProperty("statusCode", code);
        reply.addProperty("message", message);
    }
}
