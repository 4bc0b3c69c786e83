import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameAppBase once in MicroEmulator (headless, record stores in memory, 128 x 128), then
 * hands tests a canvas whose frame loop is stopped, so they step frames and press keys
 * themselves.
 */
final class Emu {
    static GameAppBase midlet;
    static final Image screen;
    static final Graphics g;

    static {
        // Headless.main runs the emulator and does not return while it runs, so it gets a thread
        // of its own.
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "128", "128", "GameAppBase"});
            }
        });
        // Daemon, so the JVM can exit when the tests end even though the emulator thread never
        // finishes.
        host.setDaemon(true);
        host.start();
        // Waits at most 30 seconds, polling every 50 ms, until startApp has both registered the
        // MIDlet and built its canvas.
        long end = System.currentTimeMillis() + 30000;
        while ((midlet = (GameAppBase) MIDletBridge.getCurrentMIDlet()) == null || midlet.canvas == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            sleep(50);
        }
        // An off-screen image the size of the device screen; every frame the tests step is drawn
        // here, and pixel() reads it back.
        screen = Image.createImage(128, 128);
        g = screen.getGraphics();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turned into an unchecked exception so that callers and static init need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** Stops the canvas's own frame loop. */
    static MainGameCanvas stop(MainGameCanvas canvas) {
        // The sleep gives a frame already under way time to end, so only the test draws from here
        // on.
        canvas.gameThread = null;
        sleep(120);
        return canvas;
    }

    /** A new canvas as startApp builds it, shown, with no save and the loop stopped. */
    static MainGameCanvas fresh() {
        stop(midlet.canvas);
        try {
            // Any save is deleted so the new canvas starts with none; when no store exists the
            // exception is ignored.
            RecordStore.deleteRecordStore("wool");
        } catch (Exception e) {
        }
        // The old canvas has already been stopped, so only this one reacts to the steps.
        midlet.canvas = new MainGameCanvas(midlet);
        // Made current so that showNotify and hideNotify reach this canvas.
        Display.getDisplay(midlet).setCurrent(midlet.canvas);
        sleep(50);
        return midlet.canvas;
    }

    static void frames(MainGameCanvas canvas, int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
    }

    /** Presses a key, draws one frame, and releases it. */
    static void press(MainGameCanvas canvas, int key) {
        canvas.keyPressed(key);
        frames(canvas, 1);
        canvas.keyReleased(key);
    }

    /** From the title: new game, through loading, the fade and the intro pages into play. */
    static MainGameCanvas play() {
        MainGameCanvas canvas = fresh();
        // 100 frames to reach the title menu, fire for a new game, then 10 and 160 frames through
        // the loading screen and the fade.
        frames(canvas, 100);
        press(canvas, -5);
        frames(canvas, 10);
        frames(canvas, 160);
        // Two fire presses page through the intro; 60 more frames settle the map.
        press(canvas, -5);
        press(canvas, -5);
        frames(canvas, 60);
        return canvas;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so callers compare plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    /** Holds a key down for n frames. */
    static void hold(MainGameCanvas canvas, int key, int n) {
        canvas.keyPressed(key);
        frames(canvas, n);
        canvas.keyReleased(key);
    }

    /** Puts the player at a map pixel, facing dir, and lets the view rebuild. */
    static void place(MainGameCanvas canvas, int x, int y, int dir) {
        GameMap map = canvas.gameplayScreen;
        map.playerX = x;
        map.playerY = y;
        canvas.moveDir = (byte) dir;
        // The view is set so the player stands 54 pixels in from its edge, clamped to the map: x =
        // 100 gives scrollX 46, and x = 20 gives 0.
        map.scrollX = Math.max(0, Math.min(x - 54, map.mapPixelWidth - 128));
        map.scrollY = Math.max(0, Math.min(y - 54, map.mapPixelHeight - 128));
        // -2 is the state MapRulesTest uses to make the view rebuild in full on the next frame.
        map.scrollState = -2;
        frames(canvas, 1);
    }

    /** Takes the exit the player walks into and steps through the loading screen. */
    static void through(MainGameCanvas canvas, int key) {
        // A single frame of the key steps into the exit; the 8 frames that follow run the loading
        // screen.
        hold(canvas, key, 1);
        frames(canvas, 8);
    }

    /** Sets quest q of questCodes as the current one, as the quest giver does. */
    static void quest(MainGameCanvas canvas, int q) {
        canvas.questIndex = (byte) q;
        // Fields are read by decimal digits: stageNo × 10^7 + goalType × 10^5 + goalTarget × 100 +
        // goalCount. For example, 20100520 gives stage 2, type 1, target 5 and count 20.
        int code = canvas.questCodes[q];
        canvas.goalCount = (byte) (code % 100);
        canvas.goalTarget = (byte) (code / 100 % 1000);
        canvas.goalType = (byte) (code / 100000 % 100);
        canvas.stageNo = (byte) (code / 10000000);
        canvas.goalMet = false;
        canvas.killCount = 0;
    }

    /** Talks to the figure in front of (x, y) facing dir, and pages through what it says. */
    static void talk(MainGameCanvas canvas, int x, int y, int dir) {
        place(canvas, x, y, dir);
        press(canvas, -5);
        frames(canvas, 10);
        // At most four more pages; the loop stops as soon as the dialog (map state 11) closes.
        for (int i = 0; i < 4 && canvas.screenState == 1 && canvas.gameplayScreen.screenState == 11; i++) {
            press(canvas, -5);
        }
    }

    static void talkToMaster(MainGameCanvas canvas) {
        // The master is the figure reached by facing up (dir 1) from (100, 80).
        talk(canvas, 100, 80, 1);
    }

    /** A new game, walked through map 0's top-left exit onto map 1. */
    static MainGameCanvas mapOne() {
        MainGameCanvas canvas = play();
        // Left for 10 frames, then up for 16 into the exit; then 8 frames of loading and 40 for
        // the map to settle.
        hold(canvas, -3, 10);
        hold(canvas, -1, 16);
        frames(canvas, 8);
        frames(canvas, 40);
        return canvas;
    }

    /** Monster i of the map, moved to stand at a tile and chasing. */
    static LevelState monsterAt(MainGameCanvas canvas, int i, int col, int row) {
        LevelState monster = (LevelState) canvas.gameplayScreen.monsters.elementAt(i);
        // Tiles are 20 pixels, so column 5, row 6 is (100, 120).
        monster.x = col * 20;
        monster.y = row * 20;
        monster.state = 3;
        // Cleared so that the monster acts on the very next update.
        monster.stunTicks = 0;
        return monster;
    }

    /** Parks every monster but the first far off, dead, so it stays out of the way. */
    static void clearOthers(MainGameCanvas canvas) {
        for (int i = 1; i < canvas.gameplayScreen.monsterCount; i++) {
            LevelState monster = (LevelState) canvas.gameplayScreen.monsters.elementAt(i);
            monster.state = 0;
            // The long delay keeps the parked monsters from coming back during a test.
            monster.respawnDelay = 10000;
        }
    }

    /** Calls a method of the game's classes by name, private ones included. */
    static Object call(Object target, String name, Object... args) {
        // When a Class is given, a static method is called with no receiver.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
            // Matches on name and argument count only, taking the first match. Boxed arguments are
            // unboxed for primitive parameters, so callers pass plain ints and bytes.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Makes every randomInRange(1, n) of the canvas roll the given value. */
    static void roll(MainGameCanvas canvas, final int value) {
        try {
            // Only the no-argument nextInt is overridden: every such call returns value − 1, so
            // roll 32 makes it give 31.
            java.lang.reflect.Field rng = MainGameCanvas.class.getDeclaredField("rng");
            rng.setAccessible(true);
            rng.set(canvas, new java.util.Random() {
                public int nextInt() {
                    return value - 1;
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
