/*
 * Checks the map rules, partly by calling GameMap's private methods through Emu.call and partly by
 * short key walks. It covers which exits are sealed, the damage rules with their floor of one and
 * their skill scaling, and what a kill drops for a given roll. It also covers the monster state
 * cycle, the path search and tile tests, sliding past a half-blocked tile, and whether shifting
 * the tile buffer draws the same pixels as a full rebuild. Emu.roll fixes every random roll, so
 * each drop band is chosen on purpose.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the field map, fights and quests rest on. */
public class MapRulesTest {

    /**
     * Returns null on an empty queue instead of throwing, so a test can compare the result
     * directly.
     */
    static String firstMessage(MainGameCanvas canvas) {
        return canvas.gameplayScreen.messageQueue.size() == 0 ? null : (String) canvas.gameplayScreen.messageQueue.firstElement();
    }

    /** From (x, y), takes one step in dir into an exit; true when it loaded a map. */
    static boolean tryExit(MainGameCanvas canvas, int dir, int x, int y) {
        // Empties the queue and the dialog flag first, so any message read afterwards comes from
        // this step alone.
        canvas.gameplayScreen.messageQueue.removeAllElements();
        canvas.gameplayScreen.dialogShowing = false;
        Emu.place(canvas, x, y, dir);
        // Maps dir to its key: 0 right (-4), 1 up (-1), 2 left (-3), 3 down (-2).
        Emu.hold(canvas, new int[]{-4, -1, -3, -2}[dir], 1);
        // A load shows up as screen state 0. The 28 frames that follow finish the loading and
        // settle on the new map, so the next step starts from play.
        boolean loaded = canvas.screenState == 0;
        if (loaded) {
            Emu.frames(canvas, 8);
            Emu.frames(canvas, 20);
        }
        return loaded;
    }

    @Test
    public void exitSealsFollowTheSealSkillTheChapterAndTheFinalQuests() {
        MainGameCanvas canvas = Emu.play();
        canvas.skillLevels[3] = 1;
        // With skill 3 at level 1, walking up at (240, 20) loads map 3, and walking down at (80,
        // 160) there leads back to map 0.
        assertTrue("map 3 opens at seal level 1", tryExit(canvas, 1, 240, 20));
        assertEquals(3, canvas.gameplayScreen.mapId);
        tryExit(canvas, 3, 80, 160);
        assertEquals(0, canvas.gameplayScreen.mapId);

        // From stage 31 on, map 3 opens without the skill. The exit down at (80, 260) to map 8
        // stays shut, and the second queued message builds its level from texts[64].
        canvas.stageNo = 31;
        assertTrue("from chapter 3 on, map 3 is open", tryExit(canvas, 1, 240, 20));
        tryExit(canvas, 3, 80, 160);
        assertFalse("and map 8 needs level 5", tryExit(canvas, 3, 80, 260));
        assertEquals("结界为" + canvas.texts[64] + "级", canvas.gameplayScreen.messageQueue.elementAt(1));

        // Under quest 12 the exit at (200, 260) to map 11 is shut and shows its own message. Under
        // quest 13 it opens only while goalMet is false.
        Emu.quest(canvas, 12);
        assertFalse("map 11 is closed", tryExit(canvas, 3, 200, 260));
        assertEquals("武神庙地界!", firstMessage(canvas));
        Emu.quest(canvas, 13);
        canvas.goalMet = true;
        assertFalse("closed once its goal is met", tryExit(canvas, 3, 200, 260));
        canvas.goalMet = false;
        assertTrue("open for quest 13's fight", tryExit(canvas, 3, 200, 260));
        assertEquals(11, canvas.gameplayScreen.mapId);
    }

    @Test
    public void damageRollsKeepAFloorOfOneAndTheSkillsScaleThem() {
        MainGameCanvas canvas = Emu.mapOne();
        GameMap map = canvas.gameplayScreen;
        LevelState monster = (LevelState) map.monsters.elementAt(0);
        // Fixed attack 20 against defence 30 leaves nothing after the subtraction, yet the hit
        // still costs 1 hp.
        monster.minAttack = monster.maxAttack = 20;
        canvas.minDefense = canvas.maxDefense = 30;
        canvas.hp = 50;
        Emu.call(map, "monsterStrikes", monster);
        assertEquals("defence above the roll still takes 1", 49, canvas.hp);
        canvas.minDefense = canvas.maxDefense = 0;
        // Skill 3 with bonus 25 and cost 5. With 7 magic the cost is paid (7 to 2) and the hit of
        // 20 loses a quarter: 20 - 5 = 15. The next hit finds 2 magic, under the cost, so it lands
        // whole: 34 - 20 = 14.
        canvas.activeSkill = 3;
        canvas.skillBonus = 25;
        canvas.skillCost = 5;
        canvas.mp = 7;
        Emu.call(map, "monsterStrikes", monster);
        assertEquals("the shield takes a quarter off", 49 - 15, canvas.hp);
        assertEquals(2, canvas.mp);
        Emu.call(map, "monsterStrikes", monster);
        assertEquals("without the magic it costs, no shield", 34 - 20, canvas.hp);

        monster.hp = 100;
        monster.defense = 10;
        // Attack 5 against defence 10 again deals only the floor of 1, so hp goes from 100 to 99.
        canvas.minAttack = canvas.maxAttack = 5;
        Emu.call(map, "playerStrikes", monster);
        assertEquals(99, monster.hp);
        canvas.minAttack = canvas.maxAttack = 30;
        // Attack 30 minus defence 10 leaves 20, and skill 2 with bonus 50 adds half, so the hit is
        // 30. The cost of 5 takes all the magic, and targetHp follows the monster's 69.
        canvas.activeSkill = 2;
        canvas.skillBonus = 50;
        canvas.skillCost = 5;
        canvas.mp = 5;
        Emu.call(map, "playerStrikes", monster);
        assertEquals("the strike skill adds half", 99 - 30, monster.hp);
        assertEquals(0, canvas.mp);
        assertEquals(69, map.targetHp);
    }

    /** Kills monster 0 of map 1 (kind 0) with the next roll set to value. */
    static void killWithRoll(MainGameCanvas canvas, int value) {
        // The roll is set before the call. With hp 0, one updateMonsters call takes the monster
        // into death and rolls its drop, and the queue is emptied first so firstMessage shows the
        // drop's message.
        Emu.roll(canvas, value);
        LevelState monster = (LevelState) canvas.gameplayScreen.monsters.elementAt(0);
        monster.hp = 0;
        monster.state = 2;
        canvas.gameplayScreen.messageQueue.removeAllElements();
        Emu.call(canvas.gameplayScreen, "updateMonsters");
    }

    @Test
    public void dropsFollowTheRollTheKindAndTheChapter() {
        MainGameCanvas canvas = Emu.mapOne();
        Emu.clearOthers(canvas);
        // Each roll lands in its own band for kind 0. Roll 32 gives item 61 with a message built
        // from texts[97] and the item's first string, 64 a hp potion (10 to 11), 73 a magic
        // potion, 99 a stone, and 55 nothing.
        killWithRoll(canvas, 32);
        assertEquals("roll 32, kind 0: item 3 * 20 + 1", 61, ((Byte) canvas.inventory.lastElement()).byteValue());
        assertEquals(canvas.texts[97] + canvas.loadStrings(false, 61)[0], firstMessage(canvas));
        killWithRoll(canvas, 64);
        assertEquals(11, canvas.hpPotions);
        killWithRoll(canvas, 73);
        assertEquals(1, canvas.mpPotions);
        killWithRoll(canvas, 99);
        assertEquals(1, canvas.stones);
        killWithRoll(canvas, 55);
        assertEquals("nothing", 1, canvas.inventory.size());
        // Roll 171 drops nothing below stage 31. From stage 31 on it gives the kind's quest item
        // 102, and roll 121 gives item 51.
        killWithRoll(canvas, 171);
        assertEquals("no high rolls before chapter 3", 1, canvas.inventory.size());

        canvas.stageNo = 31;
        killWithRoll(canvas, 171);
        assertEquals("the kind's quest item", 102, ((Byte) canvas.inventory.lastElement()).byteValue());
        killWithRoll(canvas, 121);
        assertEquals(51, ((Byte) canvas.inventory.lastElement()).byteValue());
        // Fills the inventory to 30 entries. After that a drop adds nothing and texts[31] is
        // queued instead.
        while (canvas.inventory.size() < 30) {
            canvas.inventory.addElement(new Byte((byte) 1));
        }
        killWithRoll(canvas, 32);
        assertEquals("a full inventory takes nothing", 30, canvas.inventory.size());
        assertTrue(canvas.gameplayScreen.messageQueue.contains(canvas.texts[31]));
    }

    @Test
    public void monstersWanderChaseRecoverDieAndComeBack() {
        MainGameCanvas canvas = Emu.mapOne();
        GameMap map = canvas.gameplayScreen;
        Emu.clearOthers(canvas);
        Emu.place(canvas, 80, 120, 1);
        LevelState monster = Emu.monsterAt(canvas, 0, 5, 6);
        // One tile from the player, a wandering monster switches to chasing. Moved to (200, 40),
        // it goes back to wandering facing 2 (left), toward the player at x 80.
        monster.state = 2;
        Emu.call(map, "updateMonsters");
        assertEquals("near: chase", 3, monster.state);
        monster.x = 200;
        monster.y = 40;
        Emu.call(map, "updateMonsters");
        assertEquals("far: back to wandering", 2, monster.state);
        assertEquals("facing the player", 2, monster.facing);
        // State 6, just struck, turns back into chasing on the next update.
        monster.state = 6;
        Emu.call(map, "updateMonsters");
        assertEquals("struck, then chasing again", 3, monster.state);

        // At zero hp the monster enters state 7. Ten updates later it waits in state 0 with a
        // respawn delay of 50.
        monster.hp = 0;
        Emu.call(map, "updateMonsters");
        assertEquals(7, monster.state);
        for (int i = 0; i < 10; i++) {
            Emu.call(map, "updateMonsters");
        }
        assertEquals("dead, waiting", 0, monster.state);
        assertEquals(50, monster.respawnDelay);
        // The player moves to (20, 160), away from the monster. The 52 updates outlast the delay
        // of 50 and bring the monster back in state 1 with full health.
        Emu.place(canvas, 20, 160, 1);
        for (int i = 0; i < 52; i++) {
            Emu.call(map, "updateMonsters");
        }
        assertEquals("back, off screen", 1, monster.state);
        assertEquals(monster.maxHp, monster.hp);
    }

    @Test
    public void thePathSearchGoesRoundRocksAndWalkingStaysOnOpenTiles() {
        MainGameCanvas canvas = Emu.mapOne();
        GameMap map = canvas.gameplayScreen;
        Emu.clearOthers(canvas);
        // rocks stand on (6, 4) and (7, 4); the player is above them, the monster below
        Emu.place(canvas, 120, 60, 1);
        // Tile (6, 5) is pixel (120, 100), right below the rock, with the player straight above
        // the rock. planPath sets state 4, tries left first, and has already moved the monster 2
        // pixels, from 120 to 118.
        LevelState monster = Emu.monsterAt(canvas, 0, 6, 5);
        Emu.call(map, "planPath", monster);
        assertEquals(4, monster.state);
        assertEquals("round the rock: left first", 2, monster.facing);
        assertEquals(118, monster.x);

        // canWalk(col, row, dir, useVisited) tests the tile one step from (col, row) in dir. Left
        // of (5, 5) is open, right of (5, 4) is the rock at (6, 4), and left of (0, 0) is off the
        // map.
        assertTrue((Boolean) Emu.call(map, "canWalk", 5, 5, 2, false));
        assertFalse("a rock", (Boolean) Emu.call(map, "canWalk", 5, 4, 0, false));
        assertFalse("the map's edge", (Boolean) Emu.call(map, "canWalk", 0, 0, 2, false));
        // visited is indexed by column then row over the 12 by 10 tiles. Marking (4, 5) makes the
        // same left step from (5, 5) fail once the search honours it.
        map.visited = new boolean[12][10];
        map.visited[4][5] = true;
        assertFalse("already searched", (Boolean) Emu.call(map, "canWalk", 5, 5, 2, true));

        // codes: 0 player right and below, 4 same spot, 7 player above in the same column
        assertArrayEquals(new byte[]{0, 3, 1, 2, 0}, (byte[]) Emu.call(GameMap.class, "computeDirections", 100, 60, 20, 40));
        assertArrayEquals(new byte[]{3, 0, 2, 1, 0}, (byte[]) Emu.call(GameMap.class, "computeDirections", 100, 100, 80, 40));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 4}, (byte[]) Emu.call(GameMap.class, "computeDirections", 40, 40, 40, 40));
        assertArrayEquals(new byte[]{1, 2, 0, 3, 7}, (byte[]) Emu.call(GameMap.class, "computeDirections", 40, 20, 40, 80));
    }

    @Test
    public void findOpenDirectionKeepsSlidesOrStops() {
        MainGameCanvas canvas = Emu.mapOne();
        GameMap map = canvas.gameplayScreen;
        // findOpenDirection keeps dir when the way up from (60, 120) is open. It slides sideways
        // when only one half of the body meets a blocked tile, and returns -1 when both halves or
        // the map's right edge stop it.
        assertEquals((byte) 1, Emu.call(map, "findOpenDirection", (byte) 1, 60, 120, (byte) 4));
        assertEquals("only the right half is blocked: slide left", (byte) 2, Emu.call(map, "findOpenDirection", (byte) 1, 110, 100, (byte) 4));
        assertEquals("only the left half: slide right", (byte) 0, Emu.call(map, "findOpenDirection", (byte) 1, 150, 100, (byte) 4));
        assertEquals("both blocked", (byte) -1, Emu.call(map, "findOpenDirection", (byte) 1, 120, 100, (byte) 4));
        assertEquals("the right edge", (byte) -1, Emu.call(map, "findOpenDirection", (byte) 0, 220, 100, (byte) 4));
    }

    @Test
    public void theTileBufferShiftsDrawWhatAFullRebuildDraws() {
        // A long walk down, right, up and left makes the tile buffer shift. A forced rebuild
        // (scrollState -2, as Emu.place uses) must then give the same top 128 by 100 pixels.
        MainGameCanvas canvas = Emu.play();
        GameMap map = canvas.gameplayScreen;
        Emu.hold(canvas, -2, 15);
        Emu.hold(canvas, -4, 30);
        Emu.hold(canvas, -1, 10);
        Emu.hold(canvas, -3, 12);
        int[] walked = new int[128 * 100];
        Emu.frames(canvas, 1);
        Emu.screen.getRGB(walked, 0, 128, 0, 0, 128, 100);
        assertTrue("the buffer moved", map.tileColumn > 0 || map.tileRow > 0);
        map.scrollState = -2;
        Emu.frames(canvas, 1);
        int[] rebuilt = new int[128 * 100];
        Emu.screen.getRGB(rebuilt, 0, 128, 0, 0, 128, 100);
        assertArrayEquals(rebuilt, walked);
    }
}
