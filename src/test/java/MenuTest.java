/*
 * Drives the pause menus with the soft keys. The left key (-6) opens a menu with resume, help and
 * save, and the right key (-7) opens a list of five screens, each checked through
 * menuScreen.state. It also checks that hiding the canvas pauses a dialog. Finally it saves
 * through the menu, compares the record byte by byte, continues it on a new canvas, and reads each
 * field back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The pause menus, save and continue. */
public class MenuTest {

    @Test
    public void theLeftMenuResumesAndOpensHelpTheRightMenuOpensEachScreen() {
        MainGameCanvas canvas = Emu.play();
        GameMap map = canvas.gameplayScreen;
        // The left menu puts the map in state 2. Fire on its first line resumes play and clears
        // the dialog flag.
        Emu.press(canvas, -6);
        assertEquals(2, map.screenState);
        Emu.press(canvas, -5);
        assertEquals("resume", 1, map.screenState);
        assertFalse(map.dialogShowing);
        Emu.press(canvas, -6);
        Emu.press(canvas, -2);
        Emu.press(canvas, -5);
        assertEquals("help in state 4", 4, canvas.menuScreen.state);
        // The first right-key press leaves help for the map screen, and a second one returns the
        // map to state 1.
        Emu.press(canvas, -7);
        assertEquals(1, canvas.screenState);
        Emu.press(canvas, -7);
        assertEquals("the menu closes", 1, map.screenState);

        // Skill 1 is learnt so the fourth entry opens its page instead of only queuing a message.
        // Entry i, reached by i down presses, opens menu state 6 + i.
        canvas.skillLevels[1] = 1;
        int[] screens = {6, 7, 8, 9, 10};
        for (int i = 0; i < screens.length; i++) {
            Emu.press(canvas, -7);
            assertEquals(3, map.screenState);
            for (int j = 0; j < i; j++) {
                Emu.press(canvas, -2);
            }
            Emu.press(canvas, -5);
            assertEquals(screens[i], canvas.menuScreen.state);
            // One frame draws the opened screen. The right key then leaves it, and a second press
            // closes the menu.
            Emu.frames(canvas, 1);
            Emu.press(canvas, -7);
            assertEquals(1, canvas.screenState);
            Emu.press(canvas, -7);
        }
        assertEquals(1, map.screenState);
    }

    @Test
    public void skillsWithoutALearntSkillShowAMessageInstead() {
        MainGameCanvas canvas = Emu.play();
        // Three down presses reach skills. With no skill learnt, the game stays on the map and
        // queues texts[58].
        Emu.press(canvas, -7);
        for (int j = 0; j < 3; j++) {
            Emu.press(canvas, -2);
        }
        Emu.press(canvas, -5);
        assertEquals(1, canvas.screenState);
        assertEquals(canvas.texts[58], canvas.gameplayScreen.messageQueue.firstElement());
    }

    @Test
    public void hidingTheCanvasOpensTheMenu() {
        MainGameCanvas canvas = Emu.play();
        // Facing the figure in front of (100, 80), fire opens its talk as state 11. hideNotify
        // swaps that for menu state 2, and after showNotify one fire press returns to the dialog.
        Emu.place(canvas, 100, 80, 1);
        Emu.press(canvas, -5);
        assertEquals("a talk dialog", 11, canvas.gameplayScreen.screenState);
        canvas.hideNotify();
        assertEquals(2, canvas.gameplayScreen.screenState);
        canvas.showNotify();
        Emu.press(canvas, -5);
        assertEquals("back in the dialog", 11, canvas.gameplayScreen.screenState);
    }

    @Test
    public void saveWritesTheStoreAndContinueReadsEveryFieldBack() throws Exception {
        MainGameCanvas canvas = Emu.play();
        // Quest 3 and a distinct value in each field make every byte of the record traceable.
        Emu.quest(canvas, 3);
        canvas.level = 7;
        canvas.rank = 1;
        canvas.hpPotions = 12;
        canvas.mpPotions = 13;
        canvas.stones = 2;
        canvas.killCount = 4;
        canvas.activeSkill = 2;
        canvas.goalMet = true;
        canvas.exp = 321;
        canvas.money = 4567;
        canvas.hp = 30;
        canvas.mp = 20;
        canvas.inventory.addElement(new Byte((byte) 5));
        canvas.inventory.addElement(new Byte((byte) 103));
        canvas.equipped[4] = 84;
        canvas.skillLevels[1] = 3;
        // Left menu, up once, then fire reaches save. Saving writes the store and returns to the
        // title, at screen state 0 and menu state 1.
        Emu.press(canvas, -6);
        Emu.press(canvas, -1);
        Emu.press(canvas, -5);
        Emu.frames(canvas, 10);
        assertEquals("back on the title", 0, canvas.screenState);
        assertEquals(1, canvas.menuScreen.state);

        // Record layout: eight bytes (level, rank, both potion counts, stones, kills, quest,
        // active skill), then the goal flag, then four ints (exp, money, hp, mp), then the item
        // count and items, five equipment slots and four skill levels.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        out.write(new byte[]{7, 1, 12, 13, 2, 4, 3, 2});
        out.writeBoolean(true);
        out.writeInt(321);
        out.writeInt(4567);
        out.writeInt(30);
        out.writeInt(20);
        out.write(new byte[]{2, 5, 103, 0, 0, 0, 0, 84, 0, 3, 0, 0});
        RecordStore store = RecordStore.openRecordStore("wool", false);
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(expected.toByteArray(), store.getRecord(1));
        store.closeRecordStore();

        // A new canvas finds the save. Right once on the title, then fire, picks continue.
        canvas = new MainGameCanvas(Emu.midlet);
        assertTrue(canvas.menuScreen.saveFound);
        Emu.frames(canvas, 100);
        Emu.press(canvas, -4);
        Emu.press(canvas, -5);
        Emu.frames(canvas, 8);
        assertEquals(1, canvas.screenState);
        assertEquals(7, canvas.level);
        assertEquals(1, canvas.rank);
        assertEquals(12, canvas.hpPotions);
        assertEquals(13, canvas.mpPotions);
        assertEquals(2, canvas.stones);
        assertEquals(4, canvas.killCount);
        assertEquals(3, canvas.questIndex);
        // goalTarget and goalCount are not in the record, so they come back decoded from
        // questCodes[3]: kind 3, count 15.
        assertEquals("quest 3 decoded: kind 3", 3, canvas.goalTarget);
        assertEquals(15, canvas.goalCount);
        assertEquals(2, canvas.activeSkill);
        assertTrue(canvas.goalMet);
        assertEquals(321, canvas.exp);
        assertEquals(4567, canvas.money);
        assertEquals(30, canvas.hp);
        assertEquals(20, canvas.mp);
        assertEquals(2, canvas.inventory.size());
        assertEquals(103, ((Byte) canvas.inventory.elementAt(1)).byteValue());
        assertArrayEquals(new byte[]{0, 0, 0, 0, 84}, canvas.equipped);
        assertArrayEquals(new byte[]{0, 3, 0, 0}, canvas.skillLevels);
        // skillBonus and skillCost are not stored either; they are rebuilt from active skill 2 at
        // level 3 as 30 and 50.
        assertEquals("skill 2 at level 3", 30, canvas.skillBonus);
        assertEquals(50, canvas.skillCost);
        assertEquals("no hit stun after continue", 0, canvas.hitStun);
        Emu.frames(canvas, 20);
        // Two frames of holding right move the hero 8 pixels from x 100, 4 per frame, so walking
        // works after continue.
        Emu.hold(canvas, -4, 2);
        assertEquals(108, canvas.gameplayScreen.playerX);
    }
}
