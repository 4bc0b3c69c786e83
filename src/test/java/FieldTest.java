import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: walking, walls, corners, scrolling, exits and seals. */
public class FieldTest {

    @Test
    public void arrowsWalkFourPixelsAFrameAndTheViewFollows() {
        MainGameCanvas canvas = Emu.play();
        GameMap map = canvas.gameplayScreen;
        assertEquals(100, map.playerX);
        int scroll = map.scrollX;
        Emu.hold(canvas, -4, 5);
        assertEquals(120, map.playerX);
        assertEquals(scroll + 20, map.scrollX);
        assertEquals(0, canvas.moveDir);
    }

    @Test
    public void wallsBlockAndThePlayerSlidesRoundCorners() {
        MainGameCanvas canvas = Emu.play();
        GameMap map = canvas.gameplayScreen;
        // a rock stands on tile (5, 3), right above the start
        Emu.hold(canvas, -1, 3);
        assertEquals(80, map.playerY);
        assertEquals(100, map.playerX);
        Emu.place(canvas, 104, 80, 1);
        Emu.hold(canvas, -1, 1);
        assertEquals("only the right tile is open: slide right", 108, map.playerX);
        assertEquals(80, map.playerY);
    }

    @Test
    public void anExitLoadsItsMapAndShowsTheName() {
        MainGameCanvas canvas = Emu.play();
        GameMap map = canvas.gameplayScreen;
        Emu.hold(canvas, -3, 10);
        Emu.hold(canvas, -1, 16);
        assertEquals(0, canvas.screenState);
        assertEquals(11, canvas.menuScreen.state);
        Emu.frames(canvas, 6);
        assertEquals(1, canvas.screenState);
        assertEquals(1, map.mapId);
        assertEquals(80, map.playerX);
        assertEquals(160, map.playerY);
        assertEquals(map.mapName, map.messageQueue.firstElement());
        assertEquals(canvas.helpTexts[0], map.mapName);
        assertEquals(4, map.monsterCount);
    }

    @Test
    public void aSealedExitShowsTheSealMessagesInstead() {
        MainGameCanvas canvas = Emu.play();
        GameMap map = canvas.gameplayScreen;
        Emu.place(canvas, 240, 20, 1);
        Emu.hold(canvas, -1, 1);
        assertEquals(0, map.mapId);
        assertEquals(1, canvas.screenState);
        assertEquals(3, map.messageQueue.size());
        assertTrue(((String) map.messageQueue.elementAt(1)).indexOf(canvas.titleStrings[60]) > 0);
    }
}
