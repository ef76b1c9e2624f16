package com.melvivik.testnav;

import com.sun.net.httpserver.HttpServer;
import com.teamdev.jxbrowser.js.JsObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.stage.Stage;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import org.slf4j.LoggerFactory;

/**
 * The program started once in this JVM as the launcher starts it (a TestNav on a new stage, in the test
 * home folder that the pom sets), its start page served on loopback; every line it logs is kept, the
 * scripts the browser runs among them.
 */
final class Program {
    static final List<String> log = new CopyOnWriteArrayList<>();
    static HttpServer site;
    static String siteUrl;
    static TestNav window;
    private static final AtomicInteger ids = new AtomicInteger();

    static synchronized void start() throws Exception {
        if (window != null) {
            return;
        }
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            byte[] page = "<html><body>page</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        siteUrl = "http://127.0.0.1:" + site.getAddress().getPort();
        Files.createDirectories(java.nio.file.Path.of(System.getProperty("user.home")));
        // The program's own settings file points its start page at the loopback site.
        Files.writeString(RuntimeEnvironment.getInstance().getPearsonDir().toPath().resolve("config.properties"),
                "mode=debug\nappstartpageurlmode=custom\nappstartpageurl=" + siteUrl + "\nresolvehostnames=true\n");
        CountDownLatch started = new CountDownLatch(1);
        java.awt.Toolkit.getDefaultToolkit(); // before JavaFX, as the launcher does
        Platform.startup(() -> {
            window = new TestNav(new Stage(), new HashMap<>(Map.of("APP_VERSION_INSTALLER", "2", "APP_VERSION_MAJOR", "1.8")));
            // The program set up its logging in the constructor; the page's scripts come after this.
            Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
            AppenderBase<ILoggingEvent> appender = new AppenderBase<>() {
                @Override
                protected void append(ILoggingEvent event) {
                    log.add(event.getFormattedMessage());
                }
            };
            appender.setContext(root.getLoggerContext());
            appender.start();
            root.addAppender(appender);
            started.countDown();
        });
        started.await();
        await(line -> line.startsWith("putProperty: jx_bridge"), 30);
        await(line -> line.equals("b1: loaded " + siteUrl + "/index.html"), 30);
    }

    /** Calls a bridge function as the page does, [id, ok, fail, args...], and returns the callback script that reaches the page. */
    static String call(String function, Object... args) throws InterruptedException {
        int from = log.size();
        int id = send(function, args);
        return await(from, line -> line.contains("]: ok" + id + "(") || line.contains("]: fail" + id + "("), 60);
    }

    /** Calls the function as the page does, without waiting for the answer; returns the request id. */
    static int send(String function, Object... args) {
        int id = ids.incrementAndGet();
        JsObject params = new JsObject();
        params.putProperty("0", (double) id);
        params.putProperty("1", "ok" + id);
        params.putProperty("2", "fail" + id);
        for (int i = 0; i < args.length; i++) {
            params.putProperty(String.valueOf(i + 3), args[i]);
        }
        JsBridgeDelegate.getInstance(null).invoke(function, params);
        return id;
    }

    static String await(Predicate<String> match, long seconds) throws InterruptedException {
        return await(0, match, seconds);
    }

    /** Waits for a logged line from the given index on that matches; fails with the log's tail. */
    static String await(int from, Predicate<String> match, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        do {
            for (int i = from; i < log.size(); i++) {
                if (match.test(log.get(i))) {
                    return log.get(i);
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no matching line in:\n" + String.join("\n", log.subList(Math.max(from, log.size() - 60), log.size())));
    }

    /** Runs the task on the JavaFX thread and returns its result. */
    static <T> T onFx(java.util.concurrent.Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(30, TimeUnit.SECONDS);
    }
}
