/*
 * Drives the game's ranking dialog end to end on the headless phone, against a local ranking
 * server process or a port with nothing behind it. Each test opens the dialog from the title menu,
 * presses keys and checks subPanel.state, whose numbers the assertions name: 0 the question, 2 the
 * ranking, 3 typing, 5 name taken, 6 cannot connect, 7 send as the saved name, 8 sent. States 1
 * and 4 are the ones the tests wait to leave while a request is out. The port field links
 * startServer to bootPhone, so the server must start first.
 */
package core;

import static core.Phone.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class RankingTest {
    private Phone phone;
    private Process server;
    private int port;

    /**
     * Runs even when a test fails; either field is still null if its start threw.
     */
    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    /** The ranking server's stand-in (stubs/), started as the README says, on a free port of this machine. */
    private void startServer() throws Exception {
        // Runs the server's source with the test's own JVM; the argument 0 makes the server pick a
        // free port.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/RankingServer.java", "0")
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so the phone never dials before the
        // server accepts.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // For example, "listening on 40123" leaves 40123 after the 13-character prefix.
        port = Integer.parseInt(line.substring("listening on ".length()));
    }

    /**
     * Stands between the phone and the server for one connection: the phone's frames pass as they are, and each of the
     * server's answers comes in two pieces a moment apart, as a slow network may bring it. Returns the port to call.
     */
    private int startSlowNetwork() throws Exception {
        // Port 0 lets the system choose a free port, and only one connection is accepted because
        // the try below closes the listener.
        ServerSocket listener = new ServerSocket(0);
        new Thread(() -> {
            // Closing all three resources ends the relay once the phone-to-server copy returns.
            try (ServerSocket once = listener; Socket phoneSide = once.accept(); Socket serverSide = new Socket("127.0.0.1", port)) {
                // Without TCP_NODELAY the three-byte piece could be held back and joined to the
                // rest, so the answer would not arrive split.
                phoneSide.setTcpNoDelay(true);
                // Server answers are copied on their own thread so that both directions flow at
                // once.
                new Thread(() -> pass(serverSide, phoneSide, true)).start();
                pass(phoneSide, serverSide, false);
            } catch (Exception e) {
                // the phone hung up
            }
        }).start();
        return listener.getLocalPort();
    }

    private static void pass(Socket from, Socket to, boolean inPieces) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[4096];
            // read gives -1 at end of stream, which ends the copy.
            for (int count; (count = in.read(buffer)) > 0; ) {
                // A 20-byte answer goes out as 3 bytes, a 100 ms pause, then 17 bytes; 3 bytes is
                // less than the 2-byte length plus the 2-byte code, so even the header arrives
                // cut.
                int first = inPieces ? Math.min(3, count) : count;
                out.write(buffer, 0, first);
                out.flush();
                if (first < count) {
                    Thread.sleep(100);
                    out.write(buffer, first, count - first);
                    out.flush();
                }
            }
        } catch (Exception e) {
            // one side hung up
        }
    }

    private Phone bootPhone() throws Exception {
        // These JAD lines point the game's ranking client at the local port.
        return Phone.boot("Ranking-Host: 127.0.0.1", "Ranking-Port: " + port);
    }

    /**
     * Keeps the last phone's record stores, so a saved player name survives.
     */
    private Phone restartPhone() throws Exception {
        return Phone.restart("Ranking-Host: 127.0.0.1", "Ranking-Port: " + port);
    }

    /** Title entry 5 with a best score, Yes on the question. */
    private void openRanking(int bestScore) throws Exception {
        // Set before the menu so that the dialog offers this score.
        phone.set("core.GameState", "bestScore", bestScore);
        phone.toMenu();
        phone.choose(5);
        assertEquals("ScoreSubmitMenu", phone.screenField("subPanel").getClass().getSimpleName());
        phone.press(LEFT, FIRE);
    }

    private Object rankingState() throws Exception {
        return phone.screenField("subPanel.state");
    }

    private void sendAs(String expectedName) throws Exception {
        phone.press(FIRE);
        // The dialog sits in state 4 until the server answers.
        phone.await("the server's answer", () -> !rankingState().equals(4));
        assertEquals("score sent", 8, rankingState());
        assertEquals(expectedName, phone.get("core.GameState", "playerName"));
    }

    @Test
    public void aNewNameIsTypedWithMultiTapThenTheBestScoreIsSentAndRanked() throws Exception {
        startServer();
        phone = bootPhone();
        phone.set("core.GameState", "score", 5);
        openRanking(300);
        assertEquals("typing the name", 3, rankingState());
        // Per the assertion, two taps on 2 give B and RIGHT commits it, four taps give the digit
        // 2, then 0 follows and CLEAR drops the letter typed on 7.
        phone.press('2', '2', RIGHT, '2', '2', '2', '2', '0', '7', CLEAR);
        assertEquals("B20", field(phone.screenField("subPanel.nameInput"), "text").toString());
        sendAs("B20");
        phone.press(FIRE);
        assertEquals("the ranking", 2, rankingState());
        assertEquals(1, phone.midletCall("app.media.SocketClient", "readRank"));
        assertEquals(1, ((Number) phone.midletCall("app.media.SocketClient", "readTotal")).intValue());
        assertEquals("B20", phone.midletCall("app.media.SocketClient", "readName", 0));
        // Row 0, slot 0 holds 300, the best score, not the score of 5 set above.
        assertEquals("the best score, not the last", 300L, phone.midletCall("app.media.SocketClient", "readValue", 0, 0));
        phone.press(RIGHT);
        assertEquals("the second page", 1, phone.screenField("subPanel.page"));
        phone.press(LEFT, RIGHT_SOFT);
        assertNull(phone.screenField("subPanel"));
    }

    @Test
    public void aNameTheServerHoldsIsTakenAndASavedNameIsAskedAboutAfterARestart() throws Exception {
        startServer();
        phone = bootPhone();
        openRanking(300);
        phone.press('5', '5', '5');
        sendAs("L");
        // The server keeps running, so the next boot's empty record stores meet a server that
        // already holds L.
        phone.stop();

        phone = bootPhone();
        openRanking(200);
        phone.press('5', '5', '5', FIRE);
        phone.await("the server's answer", () -> !rankingState().equals(4));
        assertEquals("name taken", 5, rankingState());
        phone.press(FIRE);
        assertEquals("typing again", 3, rankingState());
        phone.press(CLEAR, '6');
        sendAs("M");
        phone.stop();

        // restartPhone keeps the record stores, so "M" is still saved.
        phone = restartPhone();
        assertEquals("the name is saved", "M", phone.get("core.GameState", "playerName"));
        openRanking(250);
        assertEquals("send as M?", 7, rankingState());
        phone.press(FIRE);
        phone.await("the ranking", () -> rankingState().equals(2));
        // The server holds 300 for L, then 250 and 200 for M, so M's first row is rank 2 of 3.
        assertEquals(2, phone.midletCall("app.media.SocketClient", "readRank"));
        assertEquals(3, ((Number) phone.midletCall("app.media.SocketClient", "readTotal")).intValue());
    }

    @Test
    public void answersThatArriveInPiecesAreReadWhole() throws Exception {
        startServer();
        int slow = startSlowNetwork();
        // Dials the relay port rather than the server itself.
        phone = Phone.boot("Ranking-Host: 127.0.0.1", "Ranking-Port: " + slow);
        // With a saved name the dialog asks to send as that name, so FIRE sends at once.
        phone.set("core.GameState", "playerName", "ANN");
        openRanking(700);
        phone.press(FIRE);
        phone.await("the server's answer", () -> !rankingState().equals(1));
        assertEquals("the ranking", 2, rankingState());
        assertEquals("ANN", phone.midletCall("app.media.SocketClient", "readName", 0));
        assertEquals(700L, phone.midletCall("app.media.SocketClient", "readValue", 0, 0));
    }

    @Test
    public void theServerDownSaysSoThenGoesBackAndNoClosesTheRanking() throws Exception {
        // Binding and then closing a socket leaves a port where the connect fails.
        ServerSocket closed = new ServerSocket(0);
        port = closed.getLocalPort();
        closed.close();
        phone = bootPhone();
        openRanking(100);
        phone.press('8', FIRE);
        phone.await("the failure", () -> !rankingState().equals(4));
        assertEquals("cannot connect", 6, rankingState());
        phone.press(FIRE);
        assertEquals("back to typing", 3, rankingState());
        // Per the assertion, the second CLEAR on an empty name returns to the question.
        phone.press(CLEAR, CLEAR);
        assertEquals("an empty name goes back to the question", 0, rankingState());

        // A saved name makes FIRE on the question lead to state 7.
        phone.set("core.GameState", "playerName", "ZED");
        phone.press(FIRE);
        assertEquals(7, rankingState());
        phone.press(FIRE);
        phone.await("the failure", () -> rankingState().equals(6));
        phone.press(FIRE);
        assertEquals("back to the question", 0, rankingState());
        phone.press(LEFT, FIRE);
        assertNull("No closes the ranking", phone.screenField("subPanel"));
    }
}
