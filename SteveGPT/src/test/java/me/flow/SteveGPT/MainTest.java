/*
 * Runs the plug-in end to end: each test writes config.yml under a fresh temp folder, loads the
 * compiled plug-in into StandInServer, types "join Alex", "op Alex" and "join Sam", then drives it
 * with typed commands, clicks and tab requests and checks the text printed into one shared buffer.
 * A MockWebServer plays the chat-completion API over HTTPS, and its localhost certificate is
 * trusted JVM-wide through trust-store properties set once before all tests. Each answer is queued
 * before the command that triggers it, and the request bodies the plug-in sends are parsed to
 * check the thread and options it forwards.
 */
package me.flow.SteveGPT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

// Loads the plug-in into the stand-in server as a server does, with MockWebServer over TLS standing for the API
class MainTest {
    /**
     * One localhost certificate, built once for the class and served by every test's mock API.
     */
    private static HandshakeCertificates certificates;
    /**
     * JUnit gives each test method its own directory, so config files and plug-in data never carry
     * from one test to the next.
     */
    @TempDir
    Path dir;
    private final MockWebServer api = new MockWebServer();
    /**
     * ByteArrayOutputStream's write methods lock the stream itself, so out() taking the same lock
     * never reads half of a write made from another thread.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Stays null if a test fails before load() builds the server, hence the check in stop().
     */
    private StandInServer server;

    @BeforeAll
    static void trustLocalhost(@TempDir Path trust) throws Exception {
        // The subject alternative name lets hostname checks pass when the plug-in connects to
        // localhost at the mock's port.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        certificates = new HandshakeCertificates.Builder().heldCertificate(localhost).build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with a null stream makes an empty key store to add the certificate to.
        store.load(null, null);
        store.setCertificateEntry("localhost", localhost.certificate());
        File file = trust.resolve("trust.p12").toFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        // The JDK reads these properties when it first builds its default SSL context, so they are
        // set here, before any test opens a connection.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @BeforeEach
    void startApi() throws Exception {
        // Serves TLS with the localhost certificate; false turns off proxy tunnelling.
        api.useHttps(certificates.sslSocketFactory(), false);
        // Start picks a free port, which writeConfig reads through getPort(), so this must run
        // before any start(...).
        api.start();
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
        api.shutdown();
    }

    // Writes config.yml with the API at the mock server, no cooldown, and the given paths and values
    private void writeConfig(Object... settings) throws Exception {
        Map<String, Object> config = new LinkedHashMap<>();
        // Base pairs are written first and settings second, so a repeated path takes the test's
        // value: passing "general.other.cooldown", 60 replaces the 0.
        Object[] base = {"general.ai.key", "sk-test", "general.ai.apiDomain", "localhost:" + api.getPort(), "general.other.cooldown", 0};
        for (Object[] pairs : new Object[][] {base, settings}) {
            for (int i = 0; i < pairs.length; i += 2) {
                Map<String, Object> map = config;
                // A dotted path such as general.ai.key becomes nested maps general, then ai, then
                // the key, the shape config.yml uses.
                String[] keys = ((String) pairs[i]).split("\\.");
                // computeIfAbsent reuses the map an earlier pair made, so general.ai.key and
                // general.ai.apiDomain land in one ai map.
                for (int k = 0; k < keys.length - 1; k++) map = (Map<String, Object>) map.computeIfAbsent(keys[k], key -> new LinkedHashMap<>());
                map.put(keys[keys.length - 1], pairs[i + 1]);
            }
        }
        Files.createDirectories(dir.resolve("plugins/SteveGPT"));
        // A list value such as List.of("END") is dumped as a YAML list, which the plug-in later
        // sends as the stop field.
        Files.writeString(dir.resolve("plugins/SteveGPT/config.yml"), new Yaml().dump(config));
    }

    private void start(Object... settings) throws Exception {
        // The file must exist before load(), since the plug-in reads its config when it is
        // enabled.
        writeConfig(settings);
        load();
    }

    private void load() throws Exception {
        server = new StandInServer(dir.resolve("plugins").toFile(), new PrintStream(output, true, "UTF-8"));
        // Loads the plug-in from the build's compiled classes, so the main code has to be compiled
        // before these tests run.
        server.load(new File("target/classes"));
        // Alex is made op and Sam is not; the permission test relies on Sam lacking the right to
        // run /bchat.
        type("join Alex", "op Alex", "join Sam");
    }

    private void type(String... lines) {
        // Lines go to the server in order: "Name: /cmd" for a player, a bare "/cmd" for the
        // console, "click Name slot [right]" and "tab Name: text".
        for (String line : lines) server.type(line);
    }

    private String out() {
        synchronized (output) {
            return output.toString();
        }
    }

    // Waits, at most ten seconds, for a line the server printed
    private void await(String text) throws InterruptedException {
        // 200 tries of 50 ms give ten seconds; the loop stops as soon as the text shows, and the
        // assert then prints the whole output on failure.
        for (int i = 0; i < 200 && !out().contains(text); i++) Thread.sleep(50);
        assertTrue(out().contains(text), "no \"" + text + "\" in:\n" + out());
    }

    private void answer(String content) {
        // The usage adds 7 and 9 to a total of 16, the number /gptinfo later shows as Total Token
        // Usage.
        api.enqueue(new MockResponse().setBody("{\"choices\": [{\"message\": {\"role\": \"assistant\", \"content\": \"" + content
                + "\"}}], \"usage\": {\"prompt_tokens\": 7, \"completion_tokens\": 9, \"total_tokens\": 16}}"));
    }

    private JSONObject chat(String player, String prompt, String content) throws Exception {
        // Queued before typing, so the mock already holds the answer when the plug-in's request
        // arrives.
        answer(content);
        type(player + ": /gpt " + prompt);
        // Blocks for up to ten seconds until the plug-in's request reaches the mock.
        RecordedRequest request = api.takeRequest(10, TimeUnit.SECONDS);
        await("[" + player + "] SteveGPT: " + content);
        // The callback saves the thread after it sends the answer: wait until no thread is still inside it
        for (int i = 0; i < 500 && Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith("me.flow.SteveGPT.Main$"))); i++) {
            // 500 tries of 10 ms allow five seconds; the loop ends early once no thread's stack
            // shows a frame from a nested class of Main, and it does not fail if one remains.
            Thread.sleep(10);
        }
        // json-simple parses whole numbers as Long and decimals as Double, which is why tests
        // compare with 50L and 1.5.
        return (JSONObject) new JSONParser().parse(request.getBody().readUtf8());
    }

    @Test
    void enableWritesTheDefaultConfig() throws Exception {
        // No config is written here, so the plug-in writes its own defaults, which hold no usable
        // key.
        load();
        String config = Files.readString(dir.resolve("plugins/SteveGPT/config.yml"));
        assertTrue(config.contains("apiDomain: api.openai.com") && config.contains("maxThreadLength: 20"), config);
        type("Alex: /gpt hello");
        await("[Alex] [SteveGPT] No API Key found.");
    }

    @Test
    void gptAnswersPrivatelyAndKeepsTheThread() throws Exception {
        // These reach the request as max_tokens and stop.
        start("general.ai.maxTokens", 50, "general.ai.stop", List.of("END"));
        type("Alex: /settings temperature 1.5");
        chat("Alex", "how do I make a torch?", "Coal and a stick.");
        assertTrue(out().contains("[Alex] Alex: how do I make a torch?"));
        assertFalse(out().contains("[Sam] SteveGPT"));

        // The second prompt carries the whole thread: system message, first prompt, first answer
        // and new prompt make four messages, with the first answer at index 2.
        JSONObject body = chat("Alex", "and a lantern?", "Iron nuggets.");
        JSONArray messages = (JSONArray) body.get("messages");
        assertEquals(4, messages.size());
        assertEquals("system", ((JSONObject) messages.get(0)).get("role"));
        assertEquals("Coal and a stick.", ((JSONObject) messages.get(2)).get("content"));
        assertEquals(1.5, body.get("temperature"));
        assertEquals(50L, body.get("max_tokens"));
        assertEquals(List.of("END"), body.get("stop"));
        type("Alex: /gptinfo");
        assertTrue(out().contains("[Alex] Total Token Usage: 16"));
    }

    @Test
    void bchatAnswersEveryPlayer() throws Exception {
        start();
        answer("Hello all.");
        type("Alex: /bchat hi");
        // A /bchat answer goes to every online player, so Sam receives it too.
        await("[Sam] SteveGPT: Hello all.");
        assertTrue(out().contains("[Alex] SteveGPT: Hello all."));
    }

    @Test
    void cthreadClearsTheThread() throws Exception {
        start();
        chat("Alex", "hi", "Hello.");
        // After the first /cthread, the later commands find no thread, which gives the second
        // message.
        type("Alex: /cthread", "Alex: /thread", "Alex: /cthread");
        assertTrue(out().contains("[Alex] [SteveGPT] Successfully cleared the thread."));
        assertTrue(out().contains("[Alex] [SteveGPT] You do not have an active thread."));
    }

    @Test
    void threadOpensTheGui() throws Exception {
        start();
        chat("Alex", "hi", "Hello.");
        type("Alex: /thread");
        // The title counts two messages; slots 0 and 1 hold the system message and thread info,
        // messages follow from slot 2 in order, and slot 17 holds the clear button.
        for (String slot : new String[] {"[Alex] opens \"Alex's Thread (2) [THG]\"", "[Alex]   0 PLAYER_HEAD \"System Message\"",
                "[Alex]   1 PLAYER_HEAD \"Thread Info\"", "[Alex]   2 PLAYER_HEAD \"Alex\" | hi", "[Alex]   3 PLAYER_HEAD \"SteveGPT\" | Hello.",
                "[Alex]   17 BARRIER \"Clear Thread\""}) {
            assertTrue(out().contains(slot), slot + " not in:\n" + out());
        }
    }

    @Test
    void athreadShowsAnotherPlayersThread() throws Exception {
        start();
        chat("Sam", "hi", "Hello.");
        type("Alex: /athread Sam", "Alex: /athread Nobody");
        assertTrue(out().contains("[Alex] opens \"Sam's Thread (2) [THG]\""));
        assertTrue(out().contains("[Alex] [SteveGPT] Player not found."));
    }

    @Test
    void guiClicksShowDeleteAndClear() throws Exception {
        start();
        chat("Alex", "hi", "Hello.");
        // Each click prints the item's text before the next /thread opens the GUI, hence
        // "Hello.\n[Alex] opens"; slot 1 shows the usage.
        type("Alex: /thread", "click Alex 3", "Alex: /thread", "click Alex 0", "Alex: /thread", "click Alex 1");
        assertTrue(out().contains("[Alex] SteveGPT: Hello.\n[Alex] opens"));
        assertTrue(out().contains("[Alex] System Message: You are Steve"));
        assertTrue(out().contains("[Alex] Total Token Usage: 16"));
        // A right click on slot 2 deletes message #1, the first prompt, so the title count drops
        // from 2 to 1.
        type("Alex: /thread", "click Alex 2 right", "Alex: /thread");
        assertTrue(out().contains("[Alex] [SteveGPT] Message #1 has been deleted."));
        assertTrue(out().contains("[Alex] opens \"Alex's Thread (1) [THG]\""));
        // Slot 17 clears the thread, so the next /thread finds none.
        type("click Alex 17", "Alex: /thread");
        assertTrue(out().contains("[Alex] [SteveGPT] Successfully cleared the thread.\n[Alex] [SteveGPT] You do not have an active thread."));
    }

    @Test
    void settingsSetRemoveAndRange() throws Exception {
        start();
        // A value sets topP, a bare name removes it, and 3 falls outside the 0 to 2 range.
        type("Alex: /settings topP 0.5", "Alex: /gptinfo", "Alex: /settings topP", "Alex: /settings topP 3");
        assertTrue(out().contains("[Alex] [SteveGPT] Successfully set your custom top_p to: 0.5\n"));
        assertTrue(out().contains("[Alex] Top_P: 0.5"));
        assertTrue(out().contains("[Alex] [SteveGPT] Successfully removed your custom top_p."));
        assertTrue(out().contains("[Alex] [SteveGPT] Invalid Input. Min: 0 Max: 2"));
    }

    @Test
    void systemmessageSetsRemovesAndRefuses() throws Exception {
        start();
        // The first call sets the message, the bare one removes it, the third sets it again, and
        // the chat then sends it with its quotes as message 0.
        type("Alex: /systemmessage Answer in \"rhymes\"", "Alex: /systemmessage", "Alex: /systemmessage Answer in \"rhymes\"");
        assertTrue(out().contains("[Alex] [SteveGPT] Successfully removed your custom system message."));
        JSONObject body = chat("Alex", "hi", "Hello.");
        assertEquals("Answer in \"rhymes\"", ((JSONObject) ((JSONArray) body.get("messages")).get(0)).get("content"));
        type("Alex: /systemmessage Be brief");
        assertTrue(out().contains("[Alex] [SteveGPT] Can not execute command with an active thread."));

        // Rewrites the file while the server runs; base values are kept, so the port stays the
        // same, and the bare /sreload comes from the console.
        writeConfig("general.other.customUserSystemMessage", false);
        type("/sreload", "Alex: /systemmessage Be brief");
        assertTrue(out().contains("[Alex] [SteveGPT] Command is disabled."));
    }

    @Test
    void gptinfoShowsSettingsAndUsage() throws Exception {
        start("general.other.systemMessage", "Be kind.");
        type("Alex: /gptinfo");
        // With no temperature configured, /gptinfo shows 1.0.
        assertTrue(out().contains("[Alex] Your Settings\n[Alex] System Message: Be kind.\n[Alex] Temperature: 1.0\n"));
        assertTrue(out().contains("[Alex] Prompt Tokens: 0\n"));
    }

    @Test
    void sreloadClearsStateAndReadsTheConfig() throws Exception {
        start();
        chat("Alex", "hi", "Hello.");
        type("Alex: /settings temperature 0.2");
        // After the reload Alex's own 0.2 is gone and the thread is cleared, so the config's 0.7
        // shows.
        writeConfig("general.ai.temperature", 0.7);
        type("/sreload", "Alex: /thread", "Alex: /gptinfo");
        assertTrue(out().contains("[SteveGPT] Successfully reloaded the config."));
        assertTrue(out().contains("[Alex] [SteveGPT] You do not have an active thread."));
        assertTrue(out().contains("[Alex] Temperature: 0.7"));
    }

    @Test
    void tabCompletesSettingsAndPlayers() throws Exception {
        start();
        // The trailing space asks for completions of the next argument.
        type("tab Alex: /settings ", "tab Alex: /adminthread ");
        assertTrue(out().contains("[Alex] tab: [systemMessage, temperature, topP, presencePenalty, frequencyPenalty]"));
        assertTrue(out().contains("[Alex] tab: [Alex, Sam]"));
    }

    @Test
    void chatRefusesWithoutMessageAtMaxLengthAndInCooldown() throws Exception {
        // A cooldown of 60 seconds overrides the base 0, and a thread length of 2 is full after
        // one prompt and answer.
        start("general.other.cooldown", 60, "general.threads.maxThreadLength", 2);
        type("Alex: /gpt");
        assertTrue(out().contains("[Alex] [SteveGPT] No message provided."));
        chat("Alex", "hi", "Hello.");
        type("Alex: /gpt more");
        assertTrue(out().contains("[Alex] [SteveGPT] You have reached the max amount of messages for this thread."));
        chat("Sam", "hi", "Hello.");
        // Clearing the thread does not reset the cooldown, so Sam is refused.
        type("Sam: /cthread", "Sam: /gpt again");
        assertTrue(out().contains("[Sam] [SteveGPT] You must wait "));
        // Only the two answered chats reach the API; each refusal is made before any request.
        assertEquals(2, api.getRequestCount());
    }

    @Test
    void httpErrorsReachThePlayer() throws Exception {
        start();
        // A 429 before any answered chat gives the credits message, while the same code after one
        // gives the rate-limit message.
        api.enqueue(new MockResponse().setResponseCode(429));
        type("Alex: /gpt hi");
        await("[Alex] [SteveGPT] Error 429 - The OpenAI API Key provided may be out of credits.");
        chat("Alex", "hi", "Hello.");
        String[][] errors = {{"429", "[Alex] [SteveGPT] You are being rate limited. Please slow down."},
                {"400", "[Alex] [SteveGPT] There was an error.\n[Alex] You have most likely hit the token limit for the API."},
                {"500", "[Alex] [SteveGPT] There was an error. Please try again."}};
        for (String[] error : errors) {
            api.enqueue(new MockResponse().setResponseCode(Integer.parseInt(error[0])));
            type("Alex: /gpt hi");
            await(error[1]);
        }
    }

    @Test
    void answerHoldingDollarIsShown() throws Exception {
        start();
        // The dollar sign has to come through unchanged in chat and again when the answer's item
        // is clicked, which is the last output.
        chat("Alex", "price?", "It costs $5.");
        type("Alex: /thread", "click Alex 3");
        assertTrue(out().contains("[Alex] SteveGPT: It costs $5.\n[Alex] opens"));
        assertTrue(out().endsWith("[Alex] SteveGPT: It costs $5.\n"));
    }

    @Test
    void refusesWithoutPermissionAndTheConsole() throws Exception {
        start();
        type("Sam: /bchat hi", "/gpt hi");
        assertTrue(out().contains("[Sam] [SteveGPT] You do not have permission to run this command."));
        assertTrue(out().contains("[SteveGPT] This command can only be run by a player."));
        // Neither refused command sends a request.
        assertEquals(0, api.getRequestCount());
    }
}
