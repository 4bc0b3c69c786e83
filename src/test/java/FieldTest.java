/*
 * Drives one new game with the keys alone. A right step moves the hero and the view by one
 * 20-pixel tile. Walking up at the top edge toward map 3 queues the seal message instead of
 * loading it. A rock stops an upward step. The top-left exit loads map 1 by way of the loading
 * state.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Walking, scrolling, a wall, a seal and an exit, through the keys. */
public class FieldTest {

    @Test
    public void theHeroWalksStopsAtAWallAndASealAndTakesAnExit() {
        MainGameCanvas canvas = Emu.play();
        GameMap map = canvas.gameplayScreen;
        assertEquals(100, map.playerX);
        int scroll = map.scrollX;
        // Five frames of holding right cover exactly one tile, so x goes from 100 to 120 and
        // scrollX follows by the same 20.
        Emu.hold(canvas, -4, 5);
        assertEquals(120, map.playerX);
        assertEquals(scroll + 20, map.scrollX);
        assertEquals(0, canvas.moveDir);

        Emu.place(canvas, 240, 20, 1);
        Emu.hold(canvas, -1, 1);
        assertEquals(1, canvas.screenState);
        assertEquals("map 3 is sealed", "入口被封印!", map.messageQueue.firstElement());
        Emu.frames(canvas, 100);

        // a rock stands on tile (5, 3), right above the start
        Emu.place(canvas, 100, 80, 1);
        Emu.hold(canvas, -1, 3);
        assertEquals(80, map.playerY);
        assertEquals(100, map.playerX);
        Emu.hold(canvas, -3, 10);
        Emu.hold(canvas, -1, 16);
        // Taking the exit first switches the canvas to screen state 0 with the menu screen in
        // state 11. Six frames later play resumes on map 1 at (80, 160).
        assertEquals(0, canvas.screenState);
        assertEquals(11, canvas.menuScreen.state);
        Emu.frames(canvas, 6);
        assertEquals(1, canvas.screenState);
        assertEquals(1, map.mapId);
        assertEquals(80, map.playerX);
        assertEquals(160, map.playerY);
        assertEquals(map.mapName, map.messageQueue.firstElement());
        assertEquals(canvas.placeNames[0], map.mapName);
        assertEquals(4, map.monsterCount);
    }
}
