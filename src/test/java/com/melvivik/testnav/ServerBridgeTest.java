package com.melvivik.testnav;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server jobs of the bridge, on the program started in this JVM. The test-delivery server is a loopback stand-in
 * started here: it serves the files of a folder the tests fill (500 for paths with /broken/), answers a POST with the
 * file at its path, records every request line (absolute when it came through it as a proxy) and every posted body.
 */
class ServerBridgeTest {
    static HttpServer delivery;
    static Path folder;
    static String remote;
    static String local;
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static final List<byte[]> posted = new CopyOnWriteArrayList<>();
    static final byte[] key = new byte[16];

    @BeforeAll
    static void startProgramAndDeliveryServer() throws Exception {
        Program.start();
        folder = Files.createTempDirectory("delivery");
        delivery = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        delivery.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestMethod().equals("POST")) {
                posted.add(body);
            }
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            int status = exchange.getRequestURI().getPath().contains("/broken/") ? 500 : Files.isRegularFile(file) ? 200 : 404;
            byte[] reply = status == 200 ? Files.readAllBytes(file) : ("status " + status).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, exchange.getRequestMethod().equals("HEAD") ? -1 : reply.length);
            exchange.getResponseBody().write(exchange.getRequestMethod().equals("HEAD") ? new byte[0] : reply);
            exchange.close();
        });
        delivery.start();
        remote = "http://127.0.0.1:" + delivery.getAddress().getPort();
        local = JsonParser.parseString(page(Program.call("jx_getLocalUrl")).get("message").getAsString()).getAsJsonObject().get("localUrl").getAsString();
        new SecureRandom().nextBytes(key);
    }

    @AfterAll
    static void stopDeliveryServer() {
        delivery.stop(0);
    }

    @AfterEach
    void leaveNoWhitelistOrProxy() throws Exception {
        Program.call("jx_clearwhiteList");
        Program.call("jx_setProxy", "", "");
    }

    /** The whitelist: content under local/plain comes from the stand-in as it is, under local/sealed encrypted with the key. */
    private static void setWhitelist() throws Exception {
        String list = "[{\"urlKey\":\"" + local + "/plain\",\"remoteUrl\":\"" + remote + "\",\"base64Key\":null},"
                + "{\"urlKey\":\"" + local + "/sealed\",\"remoteUrl\":\"" + remote + "\",\"base64Key\":\"" + Base64.getEncoder().encodeToString(key) + "\"}]";
        assertTrue(Program.call("jx_setwhiteList", list).contains("]: ok"));
    }

    @Test
    void getFromServerAnswersWithTheBodyOfTheWhitelistedUrlDecryptedWithItsKey() throws Exception {
        setWhitelist();
        put("plain/item.json", "{\"item\":1}".getBytes(StandardCharsets.UTF_8));
        put("sealed/item.json", aes(Cipher.ENCRYPT_MODE, "{\"item\":2}".getBytes(StandardCharsets.UTF_8)));

        JsonObject plain = page(Program.call("jx_getFromServer", local + "/plain/item.json", "getItem"));
        assertEquals("{\"item\":1}", plain.get("message").getAsString());
        assertTrue(plain.get("result").getAsBoolean());
        assertEquals("{\"item\":2}", page(Program.call("jx_getFromServer", local + "/sealed/item.json", "getItem")).get("message").getAsString());
        assertTrue(requests.contains("GET /sealed/item.json"));
    }

    @Test
    void postToServerPostsTheBodyEncryptedWithTheRouteKeyAndAnswersWithTheDecryptedReply() throws Exception {
        setWhitelist();
        put("sealed/submit", aes(Cipher.ENCRYPT_MODE, "{\"saved\":true}".getBytes(StandardCharsets.UTF_8)));

        JsonObject reply = page(Program.call("jx_postToServer", local + "/sealed/submit", "saveResponses", "{\"answer\":42}"));
        assertEquals("{\"saved\":true}", reply.get("message").getAsString());
        assertArrayEquals("{\"answer\":42}".getBytes(StandardCharsets.UTF_8), aes(Cipher.DECRYPT_MODE, posted.get(posted.size() - 1)));
    }

    @Test
    void preloadFetchesTheListedUrlsIntoTheCacheAndALaterGetIsServedFromIt() throws Exception {
        setWhitelist();
        put("plain/pre/a.js", "var a;".getBytes(StandardCharsets.UTF_8));
        put("sealed/pre/b.css", aes(Cipher.ENCRYPT_MODE, "b{}".getBytes(StandardCharsets.UTF_8)));

        JsonObject done = page(Program.call("jx_preloadResources", remote + "/plain/pre/a.js," + remote + "/sealed/pre/b.css"));
        assertEquals("Preload successfully completed", done.get("message").getAsString());
        assertEquals(2, done.get("itemHeaders").getAsJsonArray().size());

        Files.delete(folder.resolve("plain/pre/a.js"));
        Files.delete(folder.resolve("sealed/pre/b.css"));
        int before = requests.size();
        assertEquals("var a;", page(Program.call("jx_getFromServer", local + "/plain/pre/a.js", "getItem")).get("message").getAsString());
        assertEquals("b{}", page(Program.call("jx_getFromServer", local + "/sealed/pre/b.css", "getItem")).get("message").getAsString());
        assertEquals(before, requests.size(), "no request reached the server");
    }

    @Test
    void setProxySendsLaterRequestsThroughTheTestedProxyUntilCleared() throws Exception {
        setWhitelist();
        put("plain/item.txt", "text".getBytes(StandardCharsets.UTF_8));
        String proxy = "http:127.0.0.1:" + delivery.getAddress().getPort();

        assertEquals("Successfully set proxy", page(Program.call("jx_setProxy", remote + "/plain/item.txt", proxy, "false")).get("message").getAsString());
        assertTrue(requests.contains("HEAD " + remote + "/plain/item.txt"), "the proxy was tested with the test URL");
        Program.call("jx_getFromServer", local + "/plain/item.txt", "getItem");
        assertEquals("GET " + remote + "/plain/item.txt", requests.get(requests.size() - 1), "the GET went through the proxy");

        assertEquals("Cleared proxy address", page(Program.call("jx_setProxy", "", "")).get("message").getAsString());
        setWhitelist();
        Program.call("jx_getFromServer", local + "/plain/item.txt", "getItem");
        assertEquals("GET /plain/item.txt", requests.get(requests.size() - 1), "the GET went straight to the server");
    }

    @Test
    void theWhitelistSetAddedToAndClearedDecidesWhatTheLocalServerServes() throws Exception {
        setWhitelist();
        put("plain/page.html", "plain".getBytes(StandardCharsets.UTF_8));
        put("extra/page.html", "extra".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, fromLocalServer("/plain/page.html", null).getResponseCode());
        assertEquals(400, fromLocalServer("/extra/page.html", null).getResponseCode(), "refused off the whitelist");

        String entry = "[{\"urlKey\":\"" + local + "/extra\",\"remoteUrl\":\"" + remote + "\",\"base64Key\":null}]";
        assertEquals("{\"success\":\"yes\"}", page(Program.call("jx_addwhiteList", entry)).get("message").getAsString());
        assertEquals("extra", new String(fromLocalServer("/extra/page.html", null).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(Program.call("jx_addwhiteList", "no list").contains("]: fail"), "an entry that is no JSON list is refused");

        Program.call("jx_clearwhiteList");
        assertEquals(400, fromLocalServer("/plain/page.html", null).getResponseCode());
    }

    @Test
    void theLocalServerServesAWhitelistedFileDecryptedWithItsEtagAndByteRanges() throws Exception {
        setWhitelist();
        byte[] content = "0123456789".getBytes(StandardCharsets.UTF_8);
        put("sealed/media.bin", aes(Cipher.ENCRYPT_MODE, content));

        HttpsURLConnection whole = fromLocalServer("/sealed/media.bin", null);
        assertArrayEquals(content, whole.getInputStream().readAllBytes());
        String sha1 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(content));
        assertEquals("\"" + sha1 + "\"", whole.getHeaderField("ETag"));

        HttpsURLConnection part = fromLocalServer("/sealed/media.bin", "bytes=2-5");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 2-5/10", part.getHeaderField("Content-Range"));
        assertEquals("2345", new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // A range that ends past the file is served to the file's end.
        HttpsURLConnection tail = fromLocalServer("/sealed/media.bin", "bytes=6-99");
        assertEquals("bytes 6-9/10", tail.getHeaderField("Content-Range"));
        assertEquals("6789", new String(tail.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(416, fromLocalServer("/sealed/media.bin", "bytes=10-12").getResponseCode());
    }

    @Test
    void setRemoteUrlSendsUrlsOffTheWhitelistToTheGivenRemoteBase() throws Exception {
        setWhitelist();
        put("other/page.html", "other".getBytes(StandardCharsets.UTF_8));
        assertEquals(400, fromLocalServer("/other/page.html", null).getResponseCode());
        try {
            assertTrue(Program.call("jx_setRemoteUrl", remote).contains("]: ok"));
            assertEquals("other", new String(fromLocalServer("/other/page.html", null).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            Program.call("jx_setRemoteUrl", "");
        }
        assertEquals(400, fromLocalServer("/other/page.html", null).getResponseCode());
    }

    @Test
    void aServerErrorIsRetriedThenAnsweredAsAFailureAndAUrlOffTheWhitelistFails() throws Exception {
        setWhitelist();
        int before = requests.size();
        JsonObject failure = page(assertFails(Program.call("jx_getFromServer", local + "/plain/broken/item.json", "getItem")));
        assertEquals("status 500", failure.get("message").getAsString());
        assertEquals(3, requests.size() - before, "the first try and two retries");

        assertEquals("Preload process failed : status 500", page(assertFails(Program.call("jx_preloadResources", remote + "/plain/broken/a.js"))).get("message").getAsString());
        assertFails(Program.call("jx_getFromServer", local + "/nowhere/item.json", "getItem"));
    }

    @Test
    void aBadProxyIsRefusedAndRequestsStayDirect() throws Exception {
        setWhitelist();
        put("plain/item.txt", "text".getBytes(StandardCharsets.UTF_8));
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        JsonObject refused = page(assertFails(Program.call("jx_setProxy", remote + "/plain/item.txt", "http:127.0.0.1:" + closedPort, "false")));
        assertEquals("Failed to set proxy, defaulting to no proxy", refused.get("message").getAsString());
        assertEquals("Invalid test URL provided : no url", page(assertFails(Program.call("jx_setProxy", "no url", "http:127.0.0.1:" + closedPort))).get("message").getAsString());

        Program.call("jx_getFromServer", local + "/plain/item.txt", "getItem");
        assertEquals("GET /plain/item.txt", requests.get(requests.size() - 1));
    }

    private static String assertFails(String callback) {
        assertTrue(callback.contains("]: fail"), callback);
        return callback;
    }

    /** A GET to the program's local HTTPS server, trusting the certificate of the program's own keystore. */
    private static HttpsURLConnection fromLocalServer(String path, String range) throws Exception {
        KeyStore keystore = KeyStore.getInstance("JKS");
        try (InputStream in = ContentHttpServer.class.getResourceAsStream("/META-INF/keystore.jks")) {
            keystore.load(in, "localhost".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keystore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(local + path).openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static void put(String path, byte[] content) throws IOException {
        Files.createDirectories(folder.resolve(path).getParent());
        Files.write(folder.resolve(path), content);
    }

    /** AES/CBC/PKCS5 with the whitelist key and the IV the program's cipher uses. */
    private static byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[16];
        iv[15] = 1;
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** The JSON handed to the page's callback in the given callback line. */
    private static JsonObject page(String callback) {
        return JsonParser.parseString(callback.substring(callback.indexOf('(') + 1, callback.lastIndexOf(')'))).getAsJsonObject();
    }
}
