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
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "128", "128", "GameAppBase"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while ((midlet = (GameAppBase) MIDletBridge.getCurrentMIDlet()) == null || midlet.canvas == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            sleep(50);
        }
        screen = Image.createImage(128, 128);
        g = screen.getGraphics();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the canvas's own frame loop. */
    static MainGameCanvas stop(MainGameCanvas canvas) {
        canvas.gameThread = null;
        sleep(120);
        return canvas;
    }

    /** A new canvas as startApp builds it, shown, with no save and the loop stopped. */
    static MainGameCanvas fresh() {
        stop(midlet.canvas);
        try {
            RecordStore.deleteRecordStore("wool");
        } catch (Exception e) {
        }
        midlet.canvas = new MainGameCanvas(midlet);
        Display.getDisplay(midlet).setCurrent(midlet.canvas);
        sleep(50);
        return midlet.canvas;
    }

    static void frames(MainGameCanvas canvas, int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
    }

    /** Presses and releases a key, then draws one frame. */
    static void press(MainGameCanvas canvas, int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frames(canvas, 1);
    }

    /** From the title: new game, through loading, the fade and the intro pages into play. */
    static MainGameCanvas play() {
        MainGameCanvas canvas = fresh();
        frames(canvas, 100);
        press(canvas, -5);
        frames(canvas, 10);
        frames(canvas, 160);
        press(canvas, -5);
        press(canvas, -5);
        frames(canvas, 60);
        return canvas;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
