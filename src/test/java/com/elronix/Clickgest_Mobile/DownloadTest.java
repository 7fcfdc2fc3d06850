/*
 * Drives the app through login and menus to download a report, then checks that the saved file
 * matches the served one byte for byte and that a view intent for it was started. The second test
 * serves a generated file instead, so that random stretches and long runs of a single byte must
 * come through intact.
 */
package com.elronix.Clickgest_Mobile;

import static org.junit.Assert.*;

import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends StandIn {

    static final File SAVED = new File("/mnt/sdcard/informe.txt");

    private void download() {
        // Deleting the file first keeps a copy from an earlier run from passing the comparison.
        SAVED.delete();
        login("admin", "secreto", "DEMO").tap("Documentos").tap("Descargar informe");
    }

    @Test
    public void aDownloadSavesTheBytesAndAsksForAViewer() throws Exception {
        download();
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/informe.txt")), Files.readAllBytes(SAVED.toPath()));
        Intent view = app.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file:///mnt/sdcard/informe.txt", view.getDataString());
        assertEquals("text/*", view.getType());
        assertTrue("the menu again", title().contains("Menú principal"));
    }

    @Test
    public void blocksOfLiteralRunsAndRepeatsDecodeUpToTheEndMark() throws Exception {
        byte[] data = new byte[3000];
        new Random(7).nextBytes(data);
        // Among the random bytes go a 200-byte run of 0xC0 and a 64-byte run of zeros; the fixed
        // seed 7 keeps the data the same on each run.
        for (int i = 1000; i < 1200; i++) data[i] = (byte) 0xC0;
        for (int i = 2000; i < 2064; i++) data[i] = 0;
        Path dir = Files.createTempDirectory("stand-in");
        Files.copy(Paths.get("stubs/screens.txt"), dir.resolve("screens.txt"));
        Files.write(dir.resolve("informe.txt"), data);
        server.close();
        serve(dir.resolve("screens.txt"), port);

        download();
        assertArrayEquals(data, Files.readAllBytes(SAVED.toPath()));
    }
}
