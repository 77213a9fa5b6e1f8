// Stand-in of OpenAI's chat completions API (POST /v1/chat/completions over HTTPS), not the real one: the API
// can't be reached here. It counts words as tokens and answers from what it received: it repeats the last user
// message and says how many messages the conversation held and which system message was in force.
// Arguments: PORT KEYSTORE.p12 KEYSTORE_PASSWORD API_KEY
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class OpenAiStandIn {
    /**
     * Only these two models are known, so any other model name gets a 404 model_not_found, whereas
     * the real API serves many more.
     */
    private static final Map<String, Integer> WINDOWS = Map.of("gpt-3.5-turbo", 4096, "gpt-3.5-turbo-16k", 16384);

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[2].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/chat/completions", exchange -> answer(exchange, args[3]));
        server.start();
        System.out.println("OpenAI stand-in on https://localhost:" + args[0] + "/v1/chat/completions");
    }

    private static void answer(HttpExchange exchange, String key) throws IOException {
        JSONObject request = null;
        int status;
        JSONObject reply;
        try {
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                reply = error("Incorrect API key provided.", "invalid_api_key");
            } else {
                request = (JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                status = 200;
                reply = complete(request);
                if (reply.containsKey("error")) status = "model_not_found".equals(((JSONObject) reply.get("error")).get("code")) ? 404 : 400;
            }
        } catch (ParseException | RuntimeException e) {
            // A body that parses but lacks messages or holds wrong types also ends up here,
            // through a NullPointerException or ClassCastException, with this parse message; the
            // real API names the invalid field instead.
            status = 400;
            reply = error("We could not parse the JSON body of your request.", null);
        }
        // The sampling fields are only logged; temperature, top_p and the penalties don't change
        // the reply, unlike in the real API.
        System.out.println("POST /v1/chat/completions model=" + field(request, "model") + " messages="
                + (request != null && request.get("messages") instanceof List ? ((List<?>) request.get("messages")).size() : "-")
                + " temperature=" + field(request, "temperature") + " top_p=" + field(request, "top_p")
                + " presence_penalty=" + field(request, "presence_penalty") + " frequency_penalty=" + field(request, "frequency_penalty")
                + " -> " + status);
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Object field(JSONObject request, String name) {
        return request == null || request.get(name) == null ? "-" : request.get(name);
    }

    @SuppressWarnings("unchecked")
    static JSONObject complete(JSONObject request) {
        String model = String.valueOf(request.get("model"));
        if (!WINDOWS.containsKey(model)) return error("The model `" + model + "` does not exist", "model_not_found");

        int promptTokens = 0;
        String system = "";
        String user = "";
        JSONArray messages = (JSONArray) request.get("messages");
        for (Object item : messages) {
            JSONObject message = (JSONObject) item;
            String content = String.valueOf(message.get("content"));
            promptTokens += words(content).length;
            if ("system".equals(message.get("role"))) system = content;
            if ("user".equals(message.get("role"))) user = content;
        }
        long maxTokens = request.get("max_tokens") instanceof Number ? ((Number) request.get("max_tokens")).longValue() : 0;
        if (promptTokens + maxTokens > WINDOWS.get(model)) {
            return error("This model's maximum context length is " + WINDOWS.get(model) + " tokens. However, you requested "
                    + (promptTokens + maxTokens) + " tokens (" + promptTokens + " in the messages, " + maxTokens
                    + " in the completion). Please reduce the length of the messages or completion.", "context_length_exceeded");
        }

        String content = "You said: " + user + " (" + messages.size() + " messages in this conversation; system message: " + system + ")";
        Object stop = request.get("stop");
        // Any number of stop sequences is accepted here, while the real API allows at most four.
        for (Object sequence : stop instanceof List ? (List<?>) stop : stop == null ? List.of() : List.of(stop)) {
            int at = content.indexOf(sequence.toString());
            if (at >= 0) content = content.substring(0, at);
        }
        String finishReason = "stop";
        if (maxTokens > 0 && words(content).length > maxTokens) {
            content = String.join(" ", List.of(words(content)).subList(0, (int) maxTokens));
            finishReason = "length";
        }

        JSONObject message = new JSONObject();
        message.put("role", "assistant");
        message.put("content", content);
        JSONObject choice = new JSONObject();
        choice.put("index", 0);
        choice.put("message", message);
        choice.put("finish_reason", finishReason);
        JSONArray choices = new JSONArray();
        // There is always one choice, whatever n the request asks for, and stream is ignored too.
        choices.add(choice);
        JSONObject usage = new JSONObject();
        usage.put("prompt_tokens", promptTokens);
        usage.put("completion_tokens", words(content).length);
        usage.put("total_tokens", promptTokens + words(content).length);
        JSONObject reply = new JSONObject();
        reply.put("id", "chatcmpl-" + UUID.randomUUID());
        reply.put("object", "chat.completion");
        reply.put("created", System.currentTimeMillis() / 1000);
        reply.put("model", model);
        reply.put("choices", choices);
        reply.put("usage", usage);
        return reply;
    }

    private static String[] words(String text) {
        return text.isBlank() ? new String[0] : text.trim().split("\\s+");
    }

    @SuppressWarnings("unchecked")
    private static JSONObject error(String message, String code) {
        JSONObject error = new JSONObject();
        error.put("message", message);
        error.put("type", "invalid_request_error");
        error.put("param", null);
        error.put("code", code);
        JSONObject reply = new JSONObject();
        reply.put("error", error);
        return reply;
    }
}
