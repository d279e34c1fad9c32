/*
 * Submits the pet's score over HTTP to a local server reached as the HTTP proxy. It uses the
 * HighscoreServer process for real answers and an in-process server for malformed ones. It checks
 * which screen the submit ends on and the playerId kept afterwards. submit drives the menus from
 * home to the answer and back.
 */
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** Submitting the score to the highscore stand-in, and the answer's error paths. */
public class ScoreTest {
    /**
     * Binding port 0 lets the system pick a free port; the socket is closed again and the port is
     * handed to the server.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Sets the JDK's http.proxyHost and http.proxyPort, so that HTTP requests made through
     * java.net go to this local port whatever host their URL names.
     */
    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** From the home menu (Continue selected) to the score entry, and the screen it ends on. */
    static int submit() throws Exception {
        // DOWN then FIRE from Continue starts the submit, which ends on state 82 or 81. That state
        // is returned after two soft-left presses lead through 83 back home to 4.
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(82, 81, 20000);
        int shown = Game.c.state;
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(83, -1);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(4, -1);
        return shown;
    }

    @Test
    public void aSubmittedPetGetsItsRankAndKeepsItsId() throws Exception {
        int port = freePort();
        Process stub = new ProcessBuilder("java", "stubs/HighscoreServer.java", String.valueOf(port)).inheritIO().start();
        try {
            // Tries to connect up to 100 times, 100 ms apart, until the server process accepts
            // connections.
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            proxy(port);
            Game.newPet();
            Game.saveAndExit();
            PetCanvas c = Game.c;
            // The first player gets id 1 and rank 1. The second submit sends id 1 back, so the
            // server updates that entry and the id stays 1.
            assertEquals(82, submit());
            assertEquals("1", c.playerId.toString());
            assertEquals("1", c.resultText.toString());
            assertEquals(82, submit());
            assertEquals("1", c.playerId.toString());
        } finally {
            stub.destroy();
            stub.waitFor();
        }
        // Once the server is stopped, the submit ends on 81 and the stored id 1 is kept, also
        // after a restart with fresh(true).
        assertEquals(81, submit());
        assertEquals("1", Game.c.playerId.toString());
        PetCanvas c = Game.fresh(true);
        assertEquals("1", c.playerId.toString());
    }

    @Test
    public void aDashAShortAnswerOrNoRankFail() throws Exception {
        // Each request gets the next answer: a dash, one number with no rank, a negative rank, and
        // an empty body, which length -1 sends as no body. Each ends on 81 with playerId -1.
        String[] answers = {"-", "7", "3,-2", ""};
        int[] next = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answers[next[0]++].getBytes();
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            proxy(server.getAddress().getPort());
            Game.newPet();
            Game.saveAndExit();
            for (int i = 0; i < answers.length; i++) {
                assertEquals(81, submit());
                assertEquals("-1", Game.c.playerId.toString());
            }
        } finally {
            server.stop(0);
        }
    }
}
