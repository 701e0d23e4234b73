/*
 * Plays whole battles through the Play helper and checks how they end: a won battle moves through
 * a sequence of screens, keeps the best stars per level and unlocks the next level, and clearing
 * the last level plays an ending. Other tests check how hostiles, friends and fortresses move,
 * fight and die, which targets they pick, and how the result score and star thresholds come out.
 * Each test starts from Play.startLevel, which resets records and progress first.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Hostiles, friends, fortresses, counters, victory, results, stars and the ending */
@RunWith(MidletRunner.class)
public class OutcomeTest
{
    /** Destroys every hostile; the next tick ends the battle */
    static void winBattle()
    {
        for (int i = 0; i < Game.actors.length; i++)
        {
            // Damages each actor whose class code in attrs[0] is SOLDIER or above.
            if (Game.actors[i].attrs[0] >= Game.SOLDIER)
                Game.damage(Game.actors[i], 10000);
        }
        // The battle ends on the tick after the last hostile dies, not inside damage.
        Play.ticks(1);
    }

    private static byte[] levelPager()
    {
        // Row 0 of the private pager state; element 0 is the level selected in level select.
        return ((byte[][]) Play.get(GameUi.class, "levelPagerStates"))[0];
    }

    @Test
    public void winShowsResultsSavesStarsAndSelectsTheNextLevel()
    {
        Play.startLevel(0);
        winBattle();
        assertEquals(13, Play.screen());
        // The stars the UI shows must match calcStars applied to the live result score.
        assertEquals(Game.calcStars(Game.getResultScore()), ((Integer) Play.get(GameUi.class, "earnedStars")).intValue());
        Play.ticks(5);
        Play.key(Play.FIRE);
        // An undamaged hero earns three stars, so three are recorded for level 0.
        assertEquals(3, GameUi.starScores[0][0]);
        assertTrue(Game.getSaveFlags()[0]);
        assertTrue(Play.flag("showBattleResult"));
        // Four more FIRE presses reach screen 1, where the next level is selected and unlocked but
        // the one after it stays locked.
        Play.keys(Play.FIRE, 4);
        assertEquals(1, Play.screen());
        assertEquals(1, levelPager()[0]);
        assertTrue(GameUi.isLevelUnlocked(1));
        assertFalse(GameUi.isLevelUnlocked(2));
    }

    @Test
    public void replayWithFewerStarsKeepsTheBest()
    {
        Play.startLevel(0);
        // A stored best of three stars from an earlier run.
        GameUi.starScores[0][0] = 3;
        // Taking 95 percent of maximum health, for example 95 of 100, drops the result to one
        // star.
        Game.damage(Game.hero, Game.hero.stats[1] * 95 / 100);
        winBattle();
        assertEquals(1, Game.calcStars(Game.getResultScore()));
        Play.keys(Play.FIRE, 5);
        assertEquals(3, GameUi.starScores[0][0]);
    }

    @Test
    public void clearingTheLastLevelPlaysTheEnding()
    {
        // Level 11 is the last level, so a win leads to the ending.
        Play.startLevel(11);
        winBattle();
        Play.keys(Play.FIRE, 5);
        assertEquals(15, Play.screen());
        assertNotNull(GameUi.images[24]);
        // The 400-tick cap stops the loop if the ending never leaves screen 15.
        for (int i = 0; i < 400 && Play.screen() == 15; i++)
            Play.ticks(1);
        assertEquals(0, Play.screen());
        assertNotNull(GameUi.images[5]);
        // Returning to screen 0 loads image 5 and releases the ending's image 24.
        assertNull(GameUi.images[24]);
    }

    @Test
    public void hostilesChaseAndHitThePlayer()
    {
        Play.startLevel(0);
        Actor soldier = Play.unit(Game.SOLDIER, 2), hero = Game.hero;
        // The soldier starts 120 units below the hero, too far to hit at once.
        soldier.setPosition(hero.attrs[8], (short) (hero.attrs[9] + 120));
        soldier.setAction((short) 0);
        Play.ticks(1);
        // After one tick the soldier runs at the boosted speed stats[21].
        assertEquals(6, soldier.attrs[3]);
        assertEquals(soldier.stats[21], soldier.stats[2]);
        for (int i = 0; i < 200 && hero.stats[0] == hero.stats[1]; i++)
            Play.ticks(1);
        assertEquals(2, soldier.attrs[3]);
        // The first hit costs the hero exactly the soldier's stats[3].
        assertEquals(hero.stats[1] - soldier.stats[3], hero.stats[0]);
        assertTrue(soldier.alertTime > 0 && hero.alertTime > 0);
        // after the boosted run the soldier walks at its walking speed again
        assertEquals(soldier.stats[20], soldier.stats[2]);
        assertTrue(soldier.stats[2] > 0);
    }

    @Test
    public void friendsFollowAndAreCountedWhenTheyDie()
    {
        Play.startLevel(0);
        Actor civilian = Play.unit(Game.CIVILIAN, 0), tank = Play.unit(Game.SQUAD, 0), ally = Play.unit(Game.ALLY, 0);
        int tankFar = Game.distance(tank, Game.hero);
        Play.ticks(100);
        assertEquals(-1, civilian.pathIndex);
        Actor friend = civilian.findNearestTarget();
        int far = Game.distance(civilian, friend);
        Play.ticks(60);
        assertTrue(Game.distance(civilian, friend) < far);
        assertTrue(Game.distance(tank, Game.hero) < tankFar);
        // The tank marks its own grid cell in layer 2 with attrs[1] plus one.
        assertEquals(tank.attrs[1] + 1, Stage.getCell((byte) 2, tank.attrs[8], tank.attrs[9]));

        // the civilian holds still away from its friends, a soldier beside it
        Actor soldier = Play.unit(Game.SOLDIER, 0);
        // With all three speeds zeroed, the civilian cannot flee the soldier placed 10 units away.
        civilian.stats[2] = civilian.stats[23] = civilian.stats[24] = 0;
        civilian.setPosition((short) 248, (short) 300);
        soldier.setPosition((short) 248, (short) 310);
        soldier.setAction((short) 0);
        for (int i = 0; i < 200 && !civilian.isFinished(); i++)
            Play.ticks(1);
        assertEquals(1, Game.civiliansDead);
        Game.damage(ally, 1000);
        Game.damage(tank, 1000);
        // The ally and the squad tank are both counted as allies lost.
        assertEquals(2, Game.alliesLost);
        Play.ticks(12);
        assertFalse(civilian.hasFlags(16) || ally.hasFlags(16));
        // Friendly deaths never add to soldiersKilled.
        assertEquals(0, Game.soldiersKilled);
    }

    @Test
    public void fortressFallsToTheShotsAndIsCounted()
    {
        Play.startLevel(0);
        Actor fortress = Play.unit(Game.FORTRESS, 0), hero = Game.hero;
        fortress.setPosition((short) (hero.attrs[8] + 40), (short) (hero.attrs[9] - 60));
        // Killing all three soldiers first leaves the fortress as the last hostile, so its fall
        // ends the battle.
        for (int k = 0; k < 3; k++)
            Game.damage(Play.unit(Game.SOLDIER, k), 10000);
        for (int shot = 0; shot < 6; shot++)
        {
            Play.key(Play.FIRE);
            // After each shot the test waits player.stats[8] ticks before the next press.
            Play.ticks(Game.player.stats[8]);
        }
        assertTrue(fortress.isFinished());
        assertEquals(1, Game.fortressesDestroyed);
        assertEquals(3, Game.soldiersKilled);
        assertEquals(13, Play.screen());
    }

    @Test
    public void targetingTakesNearestOfEachSide()
    {
        Play.startLevel(0);
        Actor soldier = Play.unit(Game.SOLDIER, 0), civilian = Play.unit(Game.CIVILIAN, 0), hero = Game.hero;
        soldier.setPosition((short) (civilian.attrs[8] + 30), civilian.attrs[9]);
        assertSame(civilian, soldier.findNearestTarget());
        soldier.setPosition((short) (hero.attrs[8] + 30), hero.attrs[9]);
        assertSame(hero, soldier.findNearestTarget());
        civilian.setPosition((short) (hero.attrs[8] + 20), hero.attrs[9]);
        // A civilian targets the hero, a friend, rather than a hostile.
        assertSame(hero, civilian.findNearestTarget());
        // A squad unit has no target here.
        assertNull(Play.unit(Game.SQUAD, 0).findNearestTarget());
        Game.damage(hero, 10000);
        assertNotSame(hero, soldier.findNearestTarget());
    }

    @Test
    public void scoreAndStars()
    {
        assertEquals(0, Game.calcStars(49));
        assertEquals(1, Game.calcStars(50));
        assertEquals(2, Game.calcStars(100));
        assertEquals(3, Game.calcStars(150));
        Play.startLevel(0);
        Game.damage(Game.hero, Game.hero.stats[1] / 2);
        Game.soldiersKilled = 2;
        Game.ufosDestroyed = 1;
        Game.fortressesDestroyed = 1;
        Game.alliesLost = 1;
        Game.civiliansDead = 1;
        Game.gameTime = 1000;
        Game.difficulty = 2;
        // With these inputs the sum is 114, which calcStars turns into two stars.
        assertEquals(50 + 20 + 20 + 30 - 20 - 30 - 6 + 50, Game.getResultScore());
        // Game.difficulty is static and outlives this test, so it goes back to 0.
        Game.difficulty = 0;
    }
}
