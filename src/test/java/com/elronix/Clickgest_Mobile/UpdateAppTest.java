/*
 * Checks that Settings.UpdateApp downloads a file over HTTP into the Download folder. It then
 * expects the file handed on in a VIEW intent with the package-archive type.
 */
package com.elronix.Clickgest_Mobile;

import static org.junit.Assert.*;

import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {

    @Test
    public void theUpdateIsSavedAndHandedToTheInstaller() throws Exception {
        // The fixed seed gives the same 5000 bytes on every run. A local HttpServer on a free
        // loopback port serves them with their exact length.
        byte[] apk = new byte[5000];
        new java.util.Random(16).nextBytes(apk);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/rask.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        http.start();
        File saved = new File("/mnt/sdcard/Download/rask.apk");
        // Deleting any earlier copy first means the comparison below can only pass on a fresh
        // download.
        saved.delete();
        try {
            // With no server set, the first start opens Settings, and the cast relies on that.
            Launch app = new Launch().start();
            Settings settings = (Settings) app.top();
            Settings.UpdateApp update = settings.new UpdateApp();
            update.setContext(settings);
            update.execute("http://127.0.0.1:" + http.getAddress().getPort() + "/rask.apk");
            app.settle();
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            Intent install = app.outside.get(0);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("file:///mnt/sdcard/Download/rask.apk", install.getDataString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            app.close();
        } finally {
            http.stop(0);
        }
    }
}
