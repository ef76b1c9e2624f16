package com.melvivik.testnav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import javafx.stage.Screen;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The window's jobs, on the program started in this JVM (under Xvfb). */
class WindowTest {
    @BeforeAll
    static void startProgram() throws Exception {
        Program.start();
    }

    @Test
    void entersAndLeavesFullScreenAndStaysAtTheOriginWhileFullScreen() throws Exception {
        Stage stage = Program.window.getStage();
        Program.onFx(() -> { Program.window.enterFullScreen(); return null; });
        Thread.sleep(500);
        assertTrue(Program.onFx(Program.window::isFullScreen));
        Program.onFx(() -> { stage.setX(100); stage.setY(50); return null; });
        assertEquals(0.0, Program.onFx(stage::getX));
        assertEquals(0.0, Program.onFx(stage::getY));

        Program.onFx(() -> { Program.window.exitFullScreen(); return null; });
        Thread.sleep(500);
        assertFalse(Program.onFx(Program.window::isFullScreen));
        assertEquals(Screen.getPrimary().getBounds().getWidth() * 3 / 4, Program.onFx(stage::getWidth));
    }

    @Test
    void loadsAUrlSentToTheLoopbackPortAndRefusesALineThatIsNoUrl() throws Exception {
        int from = Program.log.size();
        send(Program.siteUrl + "/embedded");
        Program.await(from, line -> line.equals("b1: loaded " + Program.siteUrl + "/embedded"), 30);

        send("no url here");
        Program.await(from, line -> line.startsWith("Invalid embedded url : no protocol: no url here"), 30);
    }

    private static void send(String line) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 9445); OutputStream out = socket.getOutputStream()) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void focusLostStartsTheFocusLostTask() throws Exception {
        Program.onFx(() -> { Program.window.getStage().requestFocus(); return null; });
        Thread.sleep(500);
        int from = Program.log.size();
        Stage other = Program.onFx(() -> {
            Stage stage = new Stage();
            stage.show();
            stage.requestFocus();
            return stage;
        });
        Program.await(from, line -> line.equals("msg=\"Lost focus detected from Java.\""), 30);
        Program.onFx(() -> { other.close(); Program.window.getStage().requestFocus(); return null; });
    }

    @Test
    void startsTheLocalContentServerOnItsPort() throws Exception {
        String urls = Program.call("jx_getLocalUrl");
        assertTrue(urls.contains("https://localhost:9444"), urls);

        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) { }
            public void checkServerTrusted(X509Certificate[] chain, String type) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:9444/nothing/here").openConnection();
        connection.setSSLSocketFactory(trustAll.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        assertTrue(connection.getResponseCode() >= HttpURLConnection.HTTP_OK, "the server answers over TLS");
        assertEquals("CN=localhost", ((X509Certificate) connection.getServerCertificates()[0]).getSubjectX500Principal().getName());
    }
}
