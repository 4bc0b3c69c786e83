/*
 * Drives each menu screen by key presses and checks screen state numbers, inventory contents, worn
 * items, skills and money afterwards. open walks the right soft-key menu to an entry, and items
 * fills the inventory. The tests rely on these state numbers: 6 inventory, 7 equipment, 8 status,
 * 9 skills, 10 quest info, 14 potion list, 18 shop and 19 skill upgrade. Judging by the asserts,
 * key codes -1 and -2 move up and down, -5 is fire and -7 is the right soft key that steps back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Inventory, equipment, status, skills, quest info, shop and skill upgrade. */
public class ScreensTest {

    /** Opens entry i of the right menu. */
    static void open(MainGameCanvas canvas, int i) {
        // The right soft key opens the menu at entry 0, each down moves one entry, and fire enters
        // it; one frame then runs before the caller checks the screen.
        Emu.press(canvas, -7);
        for (int j = 0; j < i; j++) {
            Emu.press(canvas, -2);
        }
        Emu.press(canvas, -5);
        Emu.frames(canvas, 1);
    }

    /**
     * Codes are added in the given order, so that order is the inventory's row order.
     */
    static void items(MainGameCanvas canvas, int... codes) {
        for (int code : codes) {
            canvas.inventory.addElement(new Byte((byte) code));
        }
    }

    @Test
    public void theInventoryScrollsAndDiscardsAfterAConfirm() {
        MainGameCanvas canvas = Emu.play();
        items(canvas, 1, 2, 3, 4, 5, 6, 7);
        open(canvas, 0);
        assertEquals(6, canvas.menuScreen.state);
        // Six downs over seven items end on the last row with scrollOffset 2, so the cursor is on
        // item 7.
        for (int i = 0; i < 6; i++) {
            Emu.press(canvas, -2);
        }
        assertEquals("scrolled by two", 2, canvas.menuScreen.scrollOffset);
        // Fire only enters discardMode; the right soft key cancels it with nothing removed, and
        // fire twice enters and confirms, removing the item under the cursor.
        Emu.press(canvas, -5);
        assertTrue(canvas.menuScreen.discardMode);
        Emu.press(canvas, -7);
        assertEquals("cancelled", 7, canvas.inventory.size());
        Emu.press(canvas, -5);
        Emu.press(canvas, -5);
        assertEquals(6, canvas.inventory.size());
        assertTrue("item 7 was under the cursor", !canvas.inventory.contains(new Byte((byte) 7)));
    }

    @Test
    public void equipmentSwapsAnItemOfTheSlotsTypeWhenTheLevelAllowsAndRecalculatesOnLeaving() {
        MainGameCanvas canvas = Emu.play();
        // At level 10 the level 3 helmet and the level 9 weapon may be worn, the level 13 weapon
        // may not.
        canvas.level = 10;
        canvas.resetGame(false, false, true, false);
        // a level 3 helmet, a level 9 weapon (type 4, slot 1), a level 13 weapon
        items(canvas, 2, 85, 87);
        int defence = canvas.minDefense;
        open(canvas, 1);
        assertEquals(7, canvas.menuScreen.state);
        // One down selects the weapon slot, and fire opens the swap list of inventory items in
        // insertion order: the helmet, code 85, code 87.
        Emu.press(canvas, -2);
        Emu.press(canvas, -5);
        assertTrue(canvas.menuScreen.swapMode);
        Emu.press(canvas, -5);
        assertEquals("a helmet does not go in the weapon slot", 0, canvas.equipped[4]);
        Emu.press(canvas, -2);
        Emu.press(canvas, -2);
        Emu.press(canvas, -5);
        assertEquals("level 13 is above the player's", 0, canvas.equipped[4]);
        // Up from the level 13 weapon reaches code 85, which is accepted; the slot was empty, so
        // the inventory only shrinks from 3 to 2.
        Emu.press(canvas, -1);
        Emu.press(canvas, -5);
        assertEquals(85, canvas.equipped[4]);
        assertEquals(7, canvas.menuScreen.state);
        assertEquals(2, canvas.inventory.size());
        // Leaving the equipment screen recalculates the stats, so minDefense rises by code 85's
        // itemBonusB entry.
        Emu.press(canvas, -7);
        assertEquals(defence + canvas.menuScreen.itemBonusB[85], canvas.minDefense);
        assertTrue(canvas.menuScreen.itemBonusB[85] > 0);
    }

    @Test
    public void statusQuestInfoAndSkillsDrawTheirPages() {
        MainGameCanvas canvas = Emu.play();
        open(canvas, 2);
        assertEquals(8, canvas.menuScreen.state);
        // Pixel (82,20) shows the page background colour, and pixel (84,26) shows something else,
        // where the hit points are drawn.
        assertEquals("the page's background", 0x774411, Emu.pixel(82, 20));
        assertTrue("the hit points", Emu.pixel(84, 26) != 0x774411);
        Emu.press(canvas, -7);
        Emu.press(canvas, -7);
        open(canvas, 4);
        assertEquals(10, canvas.menuScreen.state);
        Emu.press(canvas, -7);
        Emu.press(canvas, -7);

        // Skill 1 stays unlearnt. The asserts fit activeSkill being the skill's index plus one,
        // with 0 for none: down skips skill 1 to reach skill 2, giving 3.
        canvas.skillLevels[0] = 2;
        canvas.skillLevels[2] = 1;
        open(canvas, 3);
        assertEquals(9, canvas.menuScreen.state);
        Emu.press(canvas, -2);
        Emu.press(canvas, -5);
        assertEquals("the unlearnt second skill is skipped", 3, canvas.activeSkill);
        Emu.press(canvas, -5);
        assertEquals("chosen again, it is cleared", 0, canvas.activeSkill);
        canvas.skillLevels[3] = 1;
        Emu.press(canvas, -2);
        Emu.press(canvas, -5);
        assertEquals("the passive seal skill is not chosen", 0, canvas.activeSkill);
        // After another down the cursor has wrapped to skill 0, level 2; leaving with the right
        // soft key sets its bonus 40 and cost 50.
        Emu.press(canvas, -2);
        Emu.press(canvas, -5);
        Emu.press(canvas, -7);
        assertEquals(1, canvas.activeSkill);
        assertEquals(40, canvas.skillBonus);
        assertEquals(50, canvas.skillCost);
    }

    @Test
    public void theShopSellsPotionsUpTo99AndBuysItemsAtFortyTimesTheirLevel() {
        MainGameCanvas canvas = Emu.play();
        // Facing 2 at (64,120) is the shopkeeper, whose screen is state 18.
        Emu.talk(canvas, 64, 120, 2);
        assertEquals(18, canvas.menuScreen.state);
        canvas.money = 2500;
        canvas.hpPotions = 90;
        // Fire enters the potion list; fire on its first row buys one hit-point potion for 100,
        // taking money from 2500 to 2400.
        Emu.press(canvas, -5);
        assertEquals(14, canvas.menuScreen.state);
        Emu.press(canvas, -5);
        assertEquals(91, canvas.hpPotions);
        assertEquals(2400, canvas.money);
        // The row two further down adds ten at once, refused because 91 plus 10 is 101; one more
        // row down buys ten mana potions for 1000, leaving 1400.
        Emu.press(canvas, -2);
        Emu.press(canvas, -2);
        Emu.press(canvas, -5);
        assertEquals("ten more would pass 99", 91, canvas.hpPotions);
        Emu.press(canvas, -2);
        Emu.press(canvas, -5);
        assertEquals(10, canvas.mpPotions);
        assertEquals(1400, canvas.money);
        Emu.press(canvas, -7);
        assertEquals(18, canvas.menuScreen.state);

        // The next shop row opens the inventory in sellMode; fire twice sells item 3 for 40 times
        // its itemLevels entry.
        items(canvas, 3);
        Emu.press(canvas, -2);
        Emu.press(canvas, -5);
        assertEquals(6, canvas.menuScreen.state);
        assertTrue(canvas.menuScreen.sellMode);
        Emu.press(canvas, -5);
        Emu.press(canvas, -5);
        assertEquals(1400 + 40 * canvas.menuScreen.itemLevels[3], canvas.money);
        assertEquals(0, canvas.inventory.size());
        Emu.press(canvas, -7);
        assertEquals(18, canvas.menuScreen.state);
    }

    @Test
    public void aSkillLevelCostsTheShownLevelAndMoneyFiveAtMost() {
        MainGameCanvas canvas = Emu.play();
        // Facing 0 at (200,120) is the skill master. At level 2 the first skill's first level is
        // refused, since it needs level 3.
        Emu.talk(canvas, 200, 120, 0);
        assertEquals(19, canvas.menuScreen.state);
        canvas.money = 100000;
        canvas.level = 2;
        Emu.press(canvas, -5);
        assertEquals("level 3 is needed", 0, canvas.skillLevels[0]);
        canvas.level = 50;
        // Six presses at level 50: five raise the skill to its cap of 5 and the sixth does
        // nothing, so 24000 in all is spent, leaving 76000.
        for (int i = 0; i < 6; i++) {
            Emu.press(canvas, -5);
        }
        assertEquals(5, canvas.skillLevels[0]);
        assertEquals(100000 - 500 - 2000 - 4500 - 7000 - 10000, canvas.money);
        // Ten is too little for the second skill's first level, so its level stays 0.
        canvas.money = 10;
        Emu.press(canvas, -2);
        Emu.press(canvas, -5);
        assertEquals("not enough money", 0, canvas.skillLevels[1]);
    }
}
