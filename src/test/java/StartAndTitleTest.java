/*
 * Follows the game from start-up to play: the intro frames and skipping them, the title menu's
 * left and right cycling that skips continue when no save exists, help paging, the new-game
 * sequence on map 0, and a new game over an existing save, which asks first and deletes the "wool"
 * record store. Most tests use Emu.fresh and step frames with Emu.frames so that frame counts are
 * exact; the first test also checks that the real frame loop runs without them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start, title menu, help, exit and new game. */
public class StartAndTitleTest {

    @Test
    public void startShowsTheCanvasAndRunsTheIntroIntoTheTitle() throws Exception {
        // The current canvas's loop is stopped before startApp, and after half a second
        // frameCounter above 3 shows that the new canvas's frames advance with no Emu.frames call.
        Emu.stop(Emu.midlet.canvas);
        Emu.midlet.startApp();
        MainGameCanvas canvas = Emu.midlet.canvas;
        Emu.sleep(500);
        assertTrue("the frame loop runs by itself", canvas.menuScreen.frameCounter > 3);
        canvas = Emu.fresh();
        assertEquals(1, canvas.menuScreen.state);
        // The intro keeps panelTiles through frame 60 and drops it by frame 95.
        Emu.frames(canvas, 60);
        assertNotNull("the sliding panel is still there at frame 60", canvas.menuScreen.panelTiles);
        Emu.frames(canvas, 35);
        assertNull("the intro art is dropped at frame 95", canvas.menuScreen.panelTiles);
        // For twelve further frames the counter stays within 100 to 105, so the title screen holds
        // it there instead of counting on.
        for (int i = 0; i < 12; i++) {
            Emu.frames(canvas, 1);
            assertTrue(canvas.menuScreen.frameCounter >= 100 && canvas.menuScreen.frameCounter <= 105);
        }
        assertEquals(4, canvas.menuScreen.titles.length);
        // Masking drops the alpha byte so that only the colour is compared.
        assertEquals("the title screen's background colour", 0x774411, Emu.pixel(40, 85) & 0xFFFFFF);
    }

    @Test
    public void aKeyDuringTheIntroSkipsToTheTitle() {
        MainGameCanvas canvas = Emu.fresh();
        Emu.frames(canvas, 10);
        // The right key at frame 10 jumps the counter to the title's range and frees splashTiles.
        Emu.press(canvas, -4);
        assertTrue(canvas.menuScreen.frameCounter >= 100);
        assertNull(canvas.menuScreen.splashTiles);
    }

    @Test
    public void leftAndRightCycleTheEntriesAndSkipContinueWithoutASave() {
        MainGameCanvas canvas = Emu.fresh();
        // Title entries run 0 new game, 1 continue, 2 help, with 3 after it; without a save, right
        // from 0 lands on 2, and fire there opens help, state 3.
        Emu.frames(canvas, 100);
        GameScreen title = canvas.menuScreen;
        assertFalse(title.saveFound);
        Emu.press(canvas, -4);
        Emu.press(canvas, -5);
        assertEquals("right from entry 0 skips continue to help", 3, title.state);
        Emu.press(canvas, -7);
        assertEquals(1, title.state);
        // Left from 2 skips continue to 0 and wraps to 3, right wraps back to 0, and fire starts a
        // new game, loading state 11.
        Emu.press(canvas, -3);
        Emu.press(canvas, -3);
        Emu.press(canvas, -4);
        Emu.press(canvas, -5);
        assertEquals("left from help skips continue: 2, 0, 3, then right to 0, new game", 11, title.state);
    }

    @Test
    public void helpTurnsItsEightPagesAndTheRightSoftKeyGoesBack() throws Exception {
        MainGameCanvas canvas = Emu.fresh();
        Emu.frames(canvas, 100);
        Emu.press(canvas, -4);
        Emu.press(canvas, -5);
        assertEquals(3, canvas.menuScreen.state);
        // 40 help lines over eight pages make five lines a page.
        assertEquals(40, canvas.helpLines.length);
        java.lang.reflect.Field page = GameScreen.class.getDeclaredField("cursor");
        page.setAccessible(true);
        // down, fire, up, then down to page 8 and round to page 1
        int[] keys = {-2, -5, -1, -2, -2, -2, -2, -2, -2, -2};
        for (int i = 0; i < keys.length; i++) {
            Emu.press(canvas, keys[i]);
            assertEquals(new int[]{1, 2, 1, 2, 3, 4, 5, 6, 7, 0}[i], page.getByte(canvas.menuScreen));
        }
        Emu.press(canvas, -7);
        assertEquals(1, canvas.menuScreen.state);
        assertTrue(canvas.menuScreen.frameCounter >= 100);
    }

    @Test
    public void newGameLoadsMapZeroFadesShowsTheIntroPagesAndTheFirstGoal() throws Exception {
        MainGameCanvas canvas = Emu.fresh();
        Emu.frames(canvas, 100);
        // Six frames after loading starts, screenState 1 shows map 0, 16 wide, in fade state 50.
        Emu.press(canvas, -5);
        assertEquals("loading screen", 11, canvas.menuScreen.state);
        Emu.frames(canvas, 6);
        assertEquals(1, canvas.screenState);
        GameMap map = canvas.gameplayScreen;
        assertEquals(0, map.mapId);
        assertEquals(16, map.mapWidth);
        assertEquals(50, map.screenState);
        Emu.frames(canvas, 1);
        // The fade title is texts[timer / 34 + 25], so it changes every 34 frames; on the first
        // frame the quotient is 0 and the text is 25.
        assertEquals("the first fade title", canvas.texts[25], canvas.texts[map.timer / 34 + 25]);
        Emu.frames(canvas, 130);
        assertEquals(53, map.screenState);
        Emu.frames(canvas, 30);
        // Fire turns the intro pages to textIndex 2, and another fire ends them, queueing texts[4]
        // as the first goal with goalCount 20; the queue is empty 60 frames later.
        Emu.press(canvas, -5);
        assertEquals(2, map.textIndex);
        Emu.press(canvas, -5);
        assertEquals(1, map.screenState);
        assertEquals(canvas.texts[4], map.messageQueue.firstElement());
        assertEquals("kill 20 of kind 0", 20, canvas.goalCount);
        Emu.frames(canvas, 60);
        assertEquals(0, map.messageQueue.size());
        assertFalse(map.dialogShowing);
    }

    @Test
    public void newGameAfterContinueAsksFirstDeletesTheStoreAndStartsAtTheFirstQuest() throws Exception {
        MainGameCanvas canvas = Emu.fresh();
        RecordStore store = RecordStore.openRecordStore("wool", true);
        // A 35-byte record, 8 + 1 + 16 + 1 + 5 + 4, with only bytes 0, 6 and 20 set; the game
        // loads it as quest 3.
        byte[] save = new byte[8 + 1 + 16 + 1 + 5 + 4];
        save[0] = 3;
        save[6] = 3;
        save[20] = 30;
        store.addRecord(save, 0, save.length);
        store.closeRecordStore();
        // A new canvas, so that the title finds the save; right then reaches continue, which is no
        // longer skipped.
        canvas = new MainGameCanvas(Emu.midlet);
        Emu.frames(canvas, 100);
        Emu.press(canvas, -4);
        Emu.press(canvas, -5);
        Emu.frames(canvas, 20);
        assertEquals("continued at quest 3", 3, canvas.questIndex);
        // The left soft key, up and fire step back out of play to the title.
        Emu.press(canvas, -6);
        Emu.press(canvas, -1);
        Emu.press(canvas, -5);
        Emu.frames(canvas, 100);
        // With a save present, new game first shows the confirm page, state 2, and fire there
        // confirms.
        Emu.press(canvas, -3);
        Emu.press(canvas, -5);
        assertEquals("confirm page", 2, canvas.menuScreen.state);
        Emu.press(canvas, -5);
        // indexOf plus 1 gives 0 both when no store exists and when "wool" is absent from the
        // list.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : java.util.Arrays.asList(RecordStore.listRecordStores()).indexOf("wool") + 1);
        assertEquals("the reset level", 1, canvas.level);
        assertEquals("the reset quest", 0, canvas.questIndex);
        assertEquals(11, canvas.menuScreen.state);
    }
}
