/*
 * Checks two rules the menu screens keep: how the inventory cursor scrolls and wraps over lists
 * longer and shorter than the visible rows, and how a stat recalculation adds each worn item's
 * table bonus to the level's base stats and clamps hit points. Both tests drive the game with key
 * presses through Emu and ScreensTest.open, and read the cursor, which has no accessor, by
 * reflection.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the menu screens rest on. */
public class ScreenRulesTest {

    /**
     * Reads GameScreen's declared byte field "cursor" by reflection; any reflection failure
     * becomes an IllegalStateException, so the test fails at once instead of reading a wrong
     * value.
     */
    static byte cursor(GameScreen screen) {
        try {
            java.lang.reflect.Field field = GameScreen.class.getDeclaredField("cursor");
            field.setAccessible(true);
            return field.getByte(screen);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theInventoryCursorScrollsAndWrapsBothWaysAndShrinksForShortLists() {
        MainGameCanvas canvas = Emu.play();
        // Seven items are more than the visible rows: up from the top lands on cursor 4 with
        // scrollOffset 2, that is item index 6, so five rows show at once.
        for (int i = 1; i <= 7; i++) {
            canvas.inventory.addElement(new Byte((byte) i));
        }
        ScreensTest.open(canvas, 0);
        GameScreen screen = canvas.menuScreen;
        Emu.press(canvas, -1);
        assertEquals("up from the top: the last row", 4, cursor(screen));
        assertEquals(2, screen.scrollOffset);
        Emu.press(canvas, -2);
        assertEquals("down from the last: back to the top", 0, cursor(screen));
        assertEquals(0, screen.scrollOffset);
        // Two right soft-key presses leave the inventory and then the menu, so the next open
        // starts from the same place as the first.
        Emu.press(canvas, -7);
        Emu.press(canvas, -7);

        // Three items fit without scrolling: two downs reach cursor 2, and a third wraps to 0
        // while scrollOffset stays 0.
        canvas.inventory.setSize(3);
        ScreensTest.open(canvas, 0);
        Emu.press(canvas, -2);
        Emu.press(canvas, -2);
        assertEquals(2, cursor(screen));
        Emu.press(canvas, -2);
        assertEquals(0, cursor(screen));
        assertEquals(0, screen.scrollOffset);
    }

    @Test
    public void recalculationAddsEachSlotsBonusesToTheLevelsStatsAndClamps() {
        MainGameCanvas canvas = Emu.play();
        canvas.level = 5;
        // The third flag recalculates the stats from the level alone; at level 5 that gives 40 hit
        // points, 35 mana, attack 5 to 9 and defence 2 to 3.
        canvas.resetGame(false, false, true, false);
        assertEquals(40, canvas.maxHp);
        assertEquals(35, canvas.maxMp);
        assertEquals(5, canvas.minAttack);
        assertEquals(9, canvas.maxAttack);
        assertEquals(2, canvas.minDefense);
        assertEquals(3, canvas.maxDefense);
        // One item code per slot; the asserts below map each code's itemBonusA or itemBonusB entry
        // to the stat it raises.
        byte[] worn = {3, 23, 43, 63, 83};
        System.arraycopy(worn, 0, canvas.equipped, 0, 5);
        // Set above any reachable maximum so that the clamp shows.
        canvas.hp = 1000;
        canvas.resetGame(false, false, true, false);
        short[] b = canvas.menuScreen.itemBonusB;
        byte[] a = canvas.menuScreen.itemBonusA;
        assertEquals(40 + b[43] + b[63], canvas.maxHp);
        assertEquals(35 + b[3] + b[23], canvas.maxMp);
        assertEquals(5 + a[23] + a[63] + a[83], canvas.minAttack);
        assertEquals(2 + a[3] + a[43] + b[83], canvas.minDefense);
        assertEquals("clamped to the new maximum", canvas.maxHp, canvas.hp);
        // The fourth flag sets the experience needed for the next level, 1200 at level 5.
        canvas.resetGame(false, false, false, true);
        assertEquals(1200, canvas.nextLevelExp);
    }
}
