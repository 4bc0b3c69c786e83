/*
 * Follows the quest chain through Emu's helpers. On map 1 a kill goal is met at 20 kills, and the
 * master on map 0 then hands out quest 1. A collect goal is met only once three of item 102 are
 * carried. A duel quest raises the rank and changes the hero's colours. The final fight on map 11
 * leads to quest 60, and further wins there count challenge rounds up from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kill and collect goals, duels, the final fight and the challenge rounds. */
public class QuestTest {

    @Test
    public void killsOfTheGoalKindCountUntilTheGoalIsMetThenTheMasterGivesTheNext() {
        MainGameCanvas canvas = Emu.mapOne();
        Emu.clearOthers(canvas);
        // At 19 kills, one more kill of the goal's kind meets the goal of 20 and queues texts[6].
        canvas.killCount = 19;
        Emu.place(canvas, 80, 120, 1);
        LevelState monster = Emu.monsterAt(canvas, 0, 5, 6);
        monster.hp = 1;
        Emu.press(canvas, -5);
        Emu.frames(canvas, 1);
        assertEquals(20, canvas.killCount);
        assertTrue(canvas.goalMet);
        assertTrue(canvas.gameplayScreen.messageQueue.contains(canvas.texts[6]));

        canvas.gameplayScreen.messageQueue.removeAllElements();
        canvas.gameplayScreen.dialogShowing = false;
        // Walking down at (80, 160) takes map 1's exit back to map 0, where the master stands in
        // front of (100, 80).
        Emu.place(canvas, 80, 160, 3);
        Emu.through(canvas, -2);
        Emu.frames(canvas, 40);
        assertEquals(0, canvas.gameplayScreen.mapId);
        Emu.talkToMaster(canvas);
        assertEquals(1, canvas.questIndex);
        assertEquals("kill 20 of kind 1 next", 1, canvas.goalTarget);
        assertEquals(20, canvas.goalCount);
        assertFalse(canvas.goalMet);
        assertEquals(0, canvas.killCount);
    }

    @Test
    public void aCollectGoalIsMetByItemsInTheInventory() {
        MainGameCanvas canvas = Emu.play();
        Emu.quest(canvas, 10);
        assertEquals(2, canvas.goalType);
        // Quest 10 asks for three of item 102. With only two the master leaves the quest
        // unchanged, and a third lets it move on to 11.
        canvas.inventory.addElement(new Byte((byte) 102));
        canvas.inventory.addElement(new Byte((byte) 102));
        Emu.talkToMaster(canvas);
        assertEquals("two of three", 10, canvas.questIndex);
        canvas.inventory.addElement(new Byte((byte) 102));
        Emu.talkToMaster(canvas);
        assertEquals(11, canvas.questIndex);
    }

    @Test
    public void aDuelWonRaisesTheRankAndRecoloursTheHero() {
        MainGameCanvas canvas = Emu.play();
        Emu.quest(canvas, 5);
        // With quest 5's goal met, the master sets pending event 2. Within 30 frames the rank
        // rises to 1, and after the loading the hero's first pixel differs and the master speaks
        // from text 22.
        canvas.goalMet = true;
        short[] hero = canvas.heroPixels;
        Emu.talkToMaster(canvas);
        assertEquals(2, canvas.gameplayScreen.pendingEvent);
        Emu.frames(canvas, 30);
        assertEquals(1, canvas.rank);
        Emu.frames(canvas, 8);
        assertTrue("the hero is drawn in the rank's colours", hero[0] != canvas.heroPixels[0]);
        assertEquals("the master speaks after the loading", 11, canvas.gameplayScreen.screenState);
        assertEquals(22, canvas.gameplayScreen.textIndex);
    }

    @Test
    public void theFinalFightOnMapElevenEndsInTheFadeThenTheChallengeRoundsBegin() {
        MainGameCanvas canvas = Emu.play();
        Emu.quest(canvas, 17);
        canvas.level = 50;
        canvas.resetGame(false, false, true, true);
        // map 0's exit to map 11 is open from quest 17 on
        Emu.place(canvas, 200, 260, 3);
        Emu.through(canvas, -2);
        Emu.frames(canvas, 40);
        GameMap map = canvas.gameplayScreen;
        assertEquals(11, map.mapId);
        assertEquals(canvas.texts[45], map.mapName);
        Emu.clearOthers(canvas);
        Emu.place(canvas, 80, 120, 1);
        LevelState foe = Emu.monsterAt(canvas, 0, 5, 6);
        // The first monster of map 11 is kind 10. Killing it sets quest 60 and event 9, then map
        // state 50 and, 130 frames on, the foe's talk in state 11.
        assertEquals(10, foe.kindId);
        foe.hp = 1;
        Emu.press(canvas, -5);
        Emu.frames(canvas, 1);
        assertEquals(60, canvas.questIndex);
        assertEquals(9, map.pendingEvent);
        Emu.frames(canvas, 40);
        assertEquals(50, map.screenState);
        Emu.frames(canvas, 130);
        assertEquals("the final foe speaks", 11, map.screenState);
        // Four fire presses page through that talk, which ends back on map 0. The master then
        // leaves quest 60 as it is.
        for (int i = 0; i < 4; i++) {
            Emu.press(canvas, -5);
        }
        Emu.frames(canvas, 10);
        assertEquals(0, map.mapId);
        Emu.talkToMaster(canvas);
        assertEquals(60, canvas.questIndex);

        // Going back to map 11 and killing its first monster again wins a challenge round, which
        // raises the quest to 61.
        Emu.place(canvas, 200, 260, 3);
        Emu.through(canvas, -2);
        Emu.frames(canvas, 40);
        Emu.clearOthers(canvas);
        Emu.place(canvas, 80, 120, 1);
        foe = Emu.monsterAt(canvas, 0, 5, 6);
        foe.hp = 1;
        Emu.press(canvas, -5);
        Emu.frames(canvas, 1);
        assertEquals("a challenge round won", 61, canvas.questIndex);
    }
}
