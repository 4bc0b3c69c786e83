/*
 * Checks the number keys during play. Keys 1 and 3 each spend a potion that restores a fifth of
 * the maximum, 7 casts the active skill (here the heal), and 9 opens the inventory as menu state
 * 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The digit keys on the map. */
public class KeysTest {

    @Test
    public void digitOneAndThreeDrinkPotionsSevenHealsNineOpensTheInventory() {
        MainGameCanvas canvas = Emu.play();
        canvas.hp = 1;
        canvas.mp = 1;
        Emu.press(canvas, '1');
        assertEquals(9, canvas.hpPotions);
        assertEquals(1 + canvas.maxHp / 5, canvas.hp);
        canvas.mpPotions = 2;
        Emu.press(canvas, '3');
        assertEquals(1, canvas.mpPotions);
        assertEquals(1 + canvas.maxMp / 5, canvas.mp);

        // learn the heal, make it the active skill through the skills page, then use it
        canvas.skillLevels[0] = 1;
        // Right menu, three steps down to skills, and fire opens state 9. Fire again picks the
        // first skill, and the right key backs out to the menu (map state 3).
        Emu.press(canvas, -7);
        Emu.press(canvas, -2);
        Emu.press(canvas, -2);
        Emu.press(canvas, -2);
        Emu.press(canvas, -5);
        assertEquals(9, canvas.menuScreen.state);
        Emu.press(canvas, -5);
        Emu.press(canvas, -7);
        assertEquals(1, canvas.activeSkill);
        assertEquals("back in the menu", 3, canvas.gameplayScreen.screenState);
        Emu.press(canvas, -7);
        Emu.frames(canvas, 2);
        canvas.hp = 1;
        canvas.mp = canvas.maxMp;
        Emu.press(canvas, '7');
        // The heal at skill level 1 restores 20 hp and costs 20 magic.
        assertEquals(1 + 20, canvas.hp);
        assertEquals(canvas.maxMp - 20, canvas.mp);

        Emu.press(canvas, '9');
        assertEquals(0, canvas.screenState);
        assertEquals(6, canvas.menuScreen.state);
    }
}
