package com.elronix.Clickgest_Mobile;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import server.RaskServer;

/** Base of the tests that run the app: the stand-in server on a free port, Settings pointed at it, and the app on the login screen. */
public abstract class StandIn {

    RaskServer server;
    int port;
    Launch app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free one; serve stores it in port.
        serve(Paths.get("stubs/screens.txt"), 0);
        // Written before the app starts, so Main opens on the login screen instead of Settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putString("ip_ext", "127.0.0.1").putInt("port_ext", port).putString("grup", "grupo01").commit();
        app = new Launch().start();
    }

    /** Starts the stand-in on the port (0: a free one) with the data file. */
    void serve(Path data, int on) throws Exception {
        server = new RaskServer(data, Paths.get("src/main/res/raw/crpt"));
        // Runs before start, so a subclass's options apply from the first session.
        configure(server);
        port = server.start(on);
    }

    /** Sets the stand-in's options before it starts. */
    void configure(RaskServer server) {
    }

    Launch login(String user, String password, String company) {
        return app.type("editUser", user).type("editPassword", password).type("editEmpresa", company).tap("buttonLogin");
    }

    String title() {
        // The first line of the screen dump that holds "(title: ", or "" when there is none.
        return app.screen().lines().filter(l -> l.contains("(title: ")).findFirst().orElse("");
    }

    @After
    public void stopServer() throws Exception {
        // The app closes first, while its server is still up.
        app.close();
        server.close();
    }
}
