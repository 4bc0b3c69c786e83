/*
 * Places the player in front of the four figures on map 0 and presses fire, checking the dialog
 * state 11 and what follows it: the quest giver's message leaves the quest unchanged, while the
 * shop, the skill master and the stone trial each open their screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fire in front of the four figures on map 0. */
public class TalkTest {

    @Test
    public void theQuestGiverSaysTheGoalIsNotMetYet() {
        MainGameCanvas canvas = Emu.play();
        GameMap map = canvas.gameplayScreen;
        // Facing 1 at (100,80) is the quest giver; the dialog names texts[0] and shows text 12,
        // and a fire after ten frames closes it.
        Emu.place(canvas, 100, 80, 1);
        Emu.press(canvas, -5);
        assertEquals(11, map.screenState);
        assertEquals(canvas.texts[0], map.npcName);
        assertEquals(12, map.textIndex);
        Emu.frames(canvas, 10);
        Emu.press(canvas, -5);
        assertEquals(1, map.screenState);
        assertEquals(0, canvas.questIndex);
    }

    @Test
    public void theShopTheSkillMasterAndTheStoneTrialOpenTheirScreens() {
        MainGameCanvas canvas = Emu.play();
        GameMap map = canvas.gameplayScreen;
        // Each row holds x, y, the facing and the menu state that figure opens.
        int[][] spots = {{64, 120, 2, 18}, {200, 120, 0, 19}, {240, 210, 3, 20}};
        for (int[] spot : spots) {
            Emu.place(canvas, spot[0], spot[1], spot[2]);
            Emu.press(canvas, -5);
            assertEquals(11, map.screenState);
            assertTrue(map.dialogShowing);
            Emu.frames(canvas, 10);
            Emu.press(canvas, -5);
            assertEquals(0, canvas.screenState);
            assertEquals(spot[3], canvas.menuScreen.state);
            Emu.frames(canvas, 2);
            // The right soft key returns to the map, screenState 1, with the map in state 1 and no
            // dialog showing.
            Emu.press(canvas, -7);
            assertEquals("back on the map", 1, canvas.screenState);
            assertEquals(1, map.screenState);
            assertFalse(map.dialogShowing);
            Emu.frames(canvas, 2);
        }
    }
}
