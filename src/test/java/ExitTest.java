/*
 * Checks that choosing exit on the title menu ends the MIDlet, so the emulator's current MIDlet is
 * no longer the one Emu started.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** Exit from the title. */
public class ExitTest {

    @Test
    public void exitFromTheTitleEndsTheMidlet() {
        MainGameCanvas canvas = Emu.fresh();
        Emu.frames(canvas, 100);
        Emu.press(canvas, -3);
        canvas.keyPressed(-5);
        Emu.sleep(300);
        assertNotSame(Emu.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
