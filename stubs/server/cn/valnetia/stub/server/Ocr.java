/*
 * Part of the stand-in for the app's server (see StubServer): the ID-card OCR service the app calls on a
 * third-party host (token request and idcard request, in the shape RealNameAuthPresenter reads). It cannot
 * read text from an image, so a readable image gets an empty words_result and the user types the fields.
 */
package cn.valnetia.stub.server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** OCR token and ID-card recognition. */
public class Ocr {
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final AtomicLong logId = new AtomicLong(System.currentTimeMillis());

    Ocr(StubServer server) {
        server.openRoute("POST", "/oauth/2.0/token", this::token);
        server.openRoute("POST", "/rest/2.0/ocr/v1/idcard", this::idcard);
    }

    private StubServer.Reply token(StubServer.Request request) {
        JsonObject json = new JsonObject();
        String id = request.query.get("client_id");
        String secret = request.query.get("client_secret");
        if (!"client_credentials".equals(request.query.get("grant_type"))) {
            json.addProperty("error", "unsupported_grant_type");
            json.addProperty("error_description", "The authorization grant type is not supported");
        } else if (id == null || id.isEmpty() || secret == null || secret.isEmpty()) {
            json.addProperty("error", "invalid_client");
            json.addProperty("error_description", "unknown client id");
        } else {
            String token = "24." + UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, System.currentTimeMillis());
            json.addProperty("access_token", token);
            json.addProperty("expires_in", 2592000);
        }
        return StubServer.Reply.json(json);
    }

    private StubServer.Reply idcard(StubServer.Request request) throws Exception {
        JsonObject json = new JsonObject();
        String token = request.query.get("access_token");
        if (token == null || !tokens.containsKey(token)) {
            json.addProperty("error_code", 110);
            json.addProperty("error_msg", "Access token invalid or no longer valid");
            return StubServer.Reply.json(json);
        }
        Map<String, String> form = request.form();
        json.addProperty("log_id", logId.incrementAndGet());
        if (!"front".equals(form.get("id_card_side")) && !"back".equals(form.get("id_card_side"))) {
            json.addProperty("error_code", 216100);
            json.addProperty("error_msg", "invalid param");
        } else if (Accounts.decodeImage(form.get("image")) == null) {
            json.addProperty("error_code", 216201);
            json.addProperty("error_msg", "image format error");
        } else {
            json.addProperty("image_status", "unknown");
            json.addProperty("words_result_num", 0);
            json.add("words_result", new JsonObject());
        }
        return StubServer.Reply.json(json);
    }
}
