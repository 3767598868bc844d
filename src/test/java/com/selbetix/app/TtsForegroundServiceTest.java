/*
 * Exercises the keep-alive service through the page. Each startKeepAlive resolves on the plugin
 * and then has Device run the service start that the call queued. The tests check the
 * notification's text, actions and ongoing flag, the wake lock and media session held, that every
 * media control reaches the page as a mediaAction event, and that artwork is fetched only over
 * HTTPS and scaled down. The service fields mediaSession and currentArtwork are read by
 * reflection, so these tests depend on those names.
 */
package com.selbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v4.media.session.MediaSessionCompat;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class TtsForegroundServiceTest {
    private Page page;
    /**
     * JUnit builds a new instance per test, so no service controller carries over between tests.
     */
    private final Device device = new Device();

    @Before
    public void startApp() {
        page = Page.start();
    }

    private void startKeepAlive(String options) throws Exception {
        // The call has to resolve first, because the start request only exists once the plugin has
        // handled the call.
        assertTrue(page.call("ZumiNativeTts", "startKeepAlive", options).getBoolean("success"));
        device.runServices();
    }

    @Test
    public void startKeepAliveShowsTheMediaNotificationInTheForeground() throws Exception {
        startKeepAlive("{\"title\":\"Truyện A\",\"subtitle\":\"Chương 1\",\"isPlaying\":true}");
        // The subtitle becomes the title line and the story title becomes the text. Playing shows
        // the pause action in the middle and makes the notification ongoing.
        assertEquals("Chương 1 | Truyện A | [Đoạn trước] [Tạm dừng] [Đoạn sau] ongoing", device.describeNotification());
        Notification notification = shadowOf(device.service()).getLastForegroundNotification();
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // The most recently created wake lock is the one checked, and it is held while the service
        // runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A blank subtitle while paused is replaced by the fixed paused text. The middle action
        // switches to resume, and the notification can be swiped away.
        startKeepAlive("{\"title\":\"Truyện A\",\"subtitle\":\" \",\"isPlaying\":false}");
        assertEquals("Đã tạm dừng | Truyện A | [Đoạn trước] [Phát tiếp] [Đoạn sau] dismissible", device.describeNotification());
    }

    @Test
    public void stopKeepAliveDestroysTheServiceAndFreesSessionAndWakeLock() throws Exception {
        startKeepAlive("{\"title\":\"Truyện A\"}");
        // Taken before stopping, because the service can no longer be reached once
        // device.service() is null.
        MediaSessionCompat session = ReflectionHelpers.getField(device.service(), "mediaSession");

        assertTrue(page.call("ZumiNativeTts", "stopKeepAlive", "{}").getBoolean("success"));
        device.runServices();
        assertNull(device.service());
        assertNull(device.notification());
        assertFalse(session.isActive());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void notificationActionsAndMediaSessionSendMediaActionsToThePage() throws Exception {
        // A listener's callbackId answers many times, so every mediaAction event can be collected
        // by this id.
        String listener = page.post("ZumiNativeTts", "addListener", "{\"eventName\":\"mediaAction\"}");
        startKeepAlive("{\"title\":\"Truyện A\",\"subtitle\":\"Chương 1\"}");
        device.press("Đoạn trước");
        device.press("Tạm dừng");
        device.press("Phát tiếp");
        device.press("Đoạn sau");
        // Robolectric's media controllers never reach the session, so the session's callback is
        // called here as the system calls it.
        MediaSessionCompat.Callback session = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(ReflectionHelpers.getField(device.service(), "mediaSession"), "mImpl"), "getCallback");
        session.onPause();
        session.onPlay();
        session.onSkipToPrevious();
        session.onSkipToNext();
        // onStop ends the service as well, as the null check after runServices shows.
        session.onStop();
        device.runServices();
        assertNull(device.service());
        startKeepAlive("{\"title\":\"Truyện A\",\"subtitle\":\"Chương 1\"}");
        // Swiping the notification away sends the second "stop" and also ends the service.
        device.dismiss();
        List<String> actions = new ArrayList<>();
        for (JSONObject reply : page.replies()) {
            if (listener.equals(reply.getString("callbackId"))) actions.add(reply.getJSONObject("data").getString("action"));
        }
        // Four presses give prev, pause, play, next; the five session callbacks give pause, play,
        // prev, next, stop; the dismissal adds the last stop.
        assertEquals(List.of("prev", "pause", "play", "next", "pause", "play", "prev", "next", "stop", "stop"), actions);
        assertNull(device.service());
    }

    @Test
    public void onlyHttpsArtworkIsFetchedAndScaledDownToAtMost256() throws Exception {
        // A server on this machine with a certificate made for this test by the JDK's keytool.
        Path keyStore = Files.createTempDirectory("artwork").resolve("server.p12");
        char[] password = "artwork".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyStore.toString(),
                "-storepass", "artwork", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "1").start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same keystore lets the self-signed certificate pass the TLS check.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Sets the default for this JVM, so HttpsURLConnections opened afterwards use this
        // context.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1024×512 image. Fitting it within 256 while keeping the 2:1 ratio gives 256×128, which
        // the assertions expect.
        ImageIO.write(new BufferedImage(1024, 512, BufferedImage.TYPE_INT_RGB), "png", png);
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes any free port; the URLs read the real port back from getAddress.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/cover.png", exchange -> {
                // Only the plain HTTP server counts requests, so a final count of 0 shows the http
                // URL was never fetched.
                if (server == http) requests.incrementAndGet();
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            });
            server.start();
        }
        try {
            // The http artwork comes first, and the https one replaces it on the second start.
            startKeepAlive("{\"title\":\"Truyện A\",\"artworkUrl\":\"http://127.0.0.1:" + http.getAddress().getPort() + "/cover.png\"}");
            startKeepAlive("{\"title\":\"Truyện A\",\"artworkUrl\":\"https://127.0.0.1:" + https.getAddress().getPort() + "/cover.png\"}");
            Bitmap artwork = null;
            // The notification shrinks its large icon, so the service's own artwork is read.
            for (int i = 0; i < 100 && artwork == null; i++) {
                Thread.sleep(50);
                Page.settle();
                artwork = ReflectionHelpers.getField(device.service(), "currentArtwork");
            }
            assertEquals(256, artwork.getWidth());
            assertEquals(128, artwork.getHeight());
            assertEquals(0, requests.get());
        } finally {
            https.stop(0);
            http.stop(0);
        }
    }
}
