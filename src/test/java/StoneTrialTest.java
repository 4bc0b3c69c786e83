/*
 * Runs the stone trial screen, state 20, against local HTTP servers: StoneRelay, which answers
 * from its own table, and a fixed server that returns whatever fixedReply holds. Requests go out
 * on the screen's worker thread, so await polls until the state is reached and the worker has
 * ended. The stages go from state 20 through the area list (22), the server list (24) and role
 * entry (25), and validation returns to 20. The tests check the stone count and resultText after
 * each validation, and how the reply parser copes with short, padded or non-numeric replies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stone trial through the relay stand-in, and the reply rules it rests on. */
public class StoneTrialTest {
    /**
     * Shared by all tests; via picks the server that a test's requests reach.
     */
    static HttpServer relay;
    static HttpServer fixed;
    /**
     * The fixed handler reads this field on every request, so a test sets it before pressing fire.
     */
    static String fixedReply;

    @BeforeClass
    public static void startRelays() throws IOException {
        relay = StoneRelay.start(0);
        // Port 0 takes a free port, which via reads back from getAddress.
        fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The same context path as StoneRelay, so the game's requests reach either server
        // unchanged.
        fixed.createContext("/PostToGet/proxy", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply = fixedReply.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        fixed.start();
    }

    @AfterClass
    public static void stopRelays() {
        relay.stop(0);
        fixed.stop(0);
    }

    static void via(HttpServer server) {
        // Points the JVM-wide HTTP proxy properties at the chosen server, which is how the tests
        // route the game's requests there; each test calls it first, since the properties outlive
        // a test.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** A game on the stone trial screen with the given stones. */
    static GameScreen trial(int stones) {
        MainGameCanvas canvas = Emu.play();
        canvas.stones = (byte) stones;
        // Facing 3 at (240,210) is the stone trial figure.
        Emu.talk(canvas, 240, 210, 3);
        assertEquals(20, canvas.menuScreen.state);
        return canvas.menuScreen;
    }

    static void await(GameScreen screen, int state) {
        long end = System.currentTimeMillis() + 10000;
        // The && binds tighter than ||, so the loop waits while the state differs or a worker is
        // still alive, for up to 10 seconds; on timeout the assert below fails.
        while ((screen.state != state || screen.worker != null && screen.worker.isAlive()) && System.currentTimeMillis() < end) {
            Emu.sleep(20);
        }
        Emu.sleep(50);
        assertEquals(state, screen.state);
    }

    /** Presses the soft key of the form's command of that type, as the device does. */
    static void command(GameScreen screen, int type) throws Exception {
        // Displayable's getCommands is reached by reflection; the first command of the asked type
        // goes to commandAction, and an AssertionError follows if there is none.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(screen.form)) {
            if (((Command) c).getCommandType() == type) {
                screen.commandAction((Command) c, screen.form);
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    @Test
    public void areasServersAndRoleLeadToTheValidationThatSpendsAStone() throws Exception {
        // StoneRelay's area reply carries a count of 4 with a default field in front, which the
        // screen drops, leaving its 3 areas.
        via(relay);
        GameScreen screen = trial(2);
        Emu.press(screen.game, -5);
        await(screen, 22);
        assertSame(screen.form, Display.getDisplay(Emu.midlet).getCurrent());
        assertEquals(3, screen.areaNames.length);
        screen.areaChoice.setSelectedIndex(0, true);
        command(screen, Command.OK);
        await(screen, 24);
        // Index 0 is the table's first area, which lists two servers.
        assertEquals("东区", screen.areaId);
        assertEquals(2, screen.serverNames.length);
        screen.serverChoice.setSelectedIndex(0, true);
        command(screen, Command.OK);
        assertEquals(25, screen.state);
        command(screen, Command.OK);
        assertEquals("an empty role keeps the form", 25, screen.state);
        // This role is listed on the first server of that area, so validation succeeds and spends
        // one of the two stones.
        screen.inputField.setString("张三");
        command(screen, Command.OK);
        await(screen, 20);
        assertNotNull("success names the item", screen.resultText);
        assertEquals(1, screen.game.stones);

        // Once validated, fire skips the forms and checks the same role again, spending the last
        // stone.
        Emu.press(screen.game, -5);
        await(screen, 20);
        assertEquals("the next try with the same role", 0, screen.game.stones);
        assertNotNull(screen.resultText);
    }

    @Test
    public void theBackCommandStepsBackOneStage() throws Exception {
        via(relay);
        GameScreen screen = trial(1);
        Emu.press(screen.game, -5);
        await(screen, 22);
        screen.areaChoice.setSelectedIndex(1, true);
        command(screen, Command.OK);
        await(screen, 24);
        command(screen, Command.OK);
        assertEquals(25, screen.state);
        // Each Back steps one stage, 25 to 24 to 22 to 20, and the game canvas is shown again soon
        // after.
        command(screen, Command.BACK);
        assertEquals(24, screen.state);
        command(screen, Command.BACK);
        assertEquals(22, screen.state);
        command(screen, Command.BACK);
        assertEquals(20, screen.state);
        Emu.sleep(200);
        assertSame(screen.game, Display.getDisplay(Emu.midlet).getCurrent());
    }

    @Test
    public void anUnknownRoleFailsAndSpendsAStoneAFailedConnectionKeepsIt() throws Exception {
        // A server of its own, so stopping it later does not affect the shared relay.
        HttpServer own = StoneRelay.start(0);
        via(own);
        GameScreen screen = trial(2);
        // Presetting validated and the ids sends fire straight to validation; this role is in no
        // server's list, so the reply carries status 1.
        screen.validated = true;
        screen.areaId = "东区";
        screen.groupId = "青龙";
        screen.roleId = "无名";
        Emu.press(screen.game, -5);
        await(screen, 20);
        assertNull(screen.resultText);
        assertEquals(1, screen.game.stones);
        // With the server stopped, the connection fails and the stone is kept.
        own.stop(0);
        Emu.press(screen.game, -5);
        await(screen, 20);
        assertEquals("the failed validation keeps the stone", 1, screen.game.stones);
    }

    @Test
    public void shortOrNonNumericValidationRepliesCountAsFailure() {
        via(fixed);
        // The first reply lacks the item field and the second has a status that is no number; each
        // gives no result text and still spends the one stone.
        String[] replies = {"0|0|", "0|x|sword|"};
        for (String reply : replies) {
            fixedReply = reply;
            GameScreen screen = trial(1);
            screen.validated = true;
            screen.roleId = "hero";
            Emu.press(screen.game, -5);
            await(screen, 20);
            assertNull(reply, screen.resultText);
            assertEquals(0, screen.game.stones);
        }
    }

    @Test
    public void listCountsDropTheAreaFieldAndStayWithinTheReply() {
        via(fixed);
        GameScreen screen = trial(1);
        // The count 9 is more than the three fields that follow, so after the default field is
        // dropped two names remain, "a" first.
        fixedReply = "0|9|default|a|b|";
        Emu.press(screen.game, -5);
        await(screen, 22);
        assertEquals("capped at the names there are", 2, screen.areaNames.length);
        assertEquals("a", screen.areaNames[0]);

        // Here the count 2 includes the dropped field, leaving only "b".
        fixedReply = "0|2|a|b|c|";
        GameScreen again = trial(1);
        Emu.press(again.game, -5);
        await(again, 22);
        assertEquals("the count covers the dropped field", 1, again.areaNames.length);
        assertEquals("b", again.areaNames[0]);

        fixedReply = "0|n|s1|";
        again.areaChoice.setSelectedIndex(0, true);
        // An OK command built here is passed straight to commandAction; the count "n" is no
        // number, so the list comes back empty.
        again.commandAction(new Command("", Command.OK, 1), again.form);
        await(again, 24);
        assertEquals("a count that is no number gives no servers", 0, again.serverNames.length);
    }
}
