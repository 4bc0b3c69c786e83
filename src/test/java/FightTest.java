/*
 * Sets up fights on map 1 with every monster but the first parked. The hero stands at (80, 120)
 * facing up, and monster 0 is placed one or three tiles to the right. The tests then check a
 * strike each way, a kill that raises the hero a level, and a defeat that sends the hero back to
 * map 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Strikes both ways, kills, experience and defeat. */
public class FightTest {

    @Test
    public void fireStrikesTheMonsterInReachAndShowsItsHealth() {
        MainGameCanvas canvas = Emu.mapOne();
        GameMap map = canvas.gameplayScreen;
        Emu.clearOthers(canvas);
        Emu.place(canvas, 80, 120, 1);
        // Tile (5, 6) is pixel (100, 120), one tile right of the hero. Fire still reaches it
        // though the hero faces up, and the hero turns to face right (0).
        LevelState monster = Emu.monsterAt(canvas, 0, 5, 6);
        int health = monster.hp;
        Emu.press(canvas, -5);
        assertTrue(monster.hp < health);
        assertTrue(map.healthBarTimer > 0);
        assertEquals("the player turns to the target", 0, canvas.moveDir);
        assertEquals(6, monster.state);
    }

    @Test
    public void aMonsterChasesAndStrikesAndHealthFalls() {
        MainGameCanvas canvas = Emu.mapOne();
        Emu.clearOthers(canvas);
        Emu.place(canvas, 80, 120, 1);
        LevelState monster = Emu.monsterAt(canvas, 0, 7, 6);
        int hp = canvas.hp;
        // Starting at tile (7, 6), x 140, the chasing monster has 40 frames to close in and reach
        // its striking state 5.
        Emu.frames(canvas, 40);
        assertTrue("it walked up to the player", monster.x < 140);
        assertEquals("and strikes", 5, monster.state);
        assertTrue(canvas.hp < hp);
    }

    @Test
    public void aKillGivesExperienceAndEnoughOfItALevel() {
        MainGameCanvas canvas = Emu.mapOne();
        Emu.clearOthers(canvas);
        Emu.place(canvas, 80, 120, 1);
        LevelState monster = Emu.monsterAt(canvas, 0, 5, 6);
        // The hero is one point short of the next level, so the kill's monster.exp tips it over
        // and the remainder, monster.exp - 1, is what stays.
        canvas.exp = canvas.nextLevelExp - 1;
        int maxHp = canvas.maxHp;
        monster.hp = 1;
        Emu.press(canvas, -5);
        Emu.frames(canvas, 1);
        assertEquals(7, monster.state);
        assertEquals(2, canvas.level);
        assertEquals(monster.exp - 1, canvas.exp);
        assertTrue(canvas.maxHp > maxHp);
        assertEquals(canvas.maxHp, canvas.hp);
        assertEquals(1, canvas.killCount);
    }

    @Test
    public void defeatCostsExperienceAndReturnsToMapZeroWithHealthAndMagicFull() {
        MainGameCanvas canvas = Emu.mapOne();
        GameMap map = canvas.gameplayScreen;
        Emu.clearOthers(canvas);
        Emu.place(canvas, 80, 120, 1);
        Emu.monsterAt(canvas, 0, 5, 6);
        canvas.hp = 1;
        canvas.mp = 0;
        canvas.exp = 100;
        Emu.frames(canvas, 60);
        // With 1 hp and no magic the hero falls, and defeat takes 15 of the 100 experience. The
        // next 60 frames bring the return to map 0 at (100, 120) with health and magic refilled.
        assertEquals(85, canvas.exp);
        Emu.frames(canvas, 60);
        assertEquals(0, map.mapId);
        assertEquals(1, canvas.screenState);
        assertEquals(100, map.playerX);
        assertEquals(120, map.playerY);
        assertEquals(canvas.maxHp, canvas.hp);
        assertEquals(canvas.maxMp, canvas.mp);
    }
}
