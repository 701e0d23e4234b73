/*
 * Drives level 1 with Play's key, hold and tick helpers and checks the battle's state after each
 * step: tank moves against walls and the layer-2 occupancy marks in Stage, the lock and the reload
 * that Hero.update refills, the air support charge, the map and task panels, the battle menu and
 * losing the player's tank. Each test begins from Play.startLevel(0) in setUp.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Level 1: moving, walls, firing, the lock, the air support, the map, the task, the battle menu */
@RunWith(MidletRunner.class)
public class BattleTest
{
    private Actor hero;

    @Before
    public void setUp()
    {
        Play.startLevel(0);
        hero = Game.hero;
        assertSame(Game.player, Game.actors[0]);
        assertSame(hero, Game.squad[0]);
        // levelPhase 1 is the running battle; the task overlay drops it to 0 until confirmed.
        assertEquals(1, Game.levelPhase);
    }

    @Test
    public void tankMovesIsBlockedByTheWallAndTakesItsCell()
    {
        // The start cell is read first so its occupancy mark can be checked once the tank has left
        // it.
        int x = hero.attrs[8], y = hero.attrs[9];
        Play.hold(Play.RIGHT, 30);
        // Thirty ticks of right end at x 111 with y unchanged, so the wall stops the move.
        assertEquals(111, hero.attrs[8]);
        assertEquals(y, hero.attrs[9]);
        assertEquals(0, Stage.getCell((byte) 2, x, y));
        // Layer 2 holds 1 under the player's tank: the old cell is cleared and the new one marked,
        // which Stage.isBlocked reads.
        assertEquals(1, Stage.getCell((byte) 2, hero.attrs[8], y));
        // Input.maskOf maps '3' to up plus right, so the diagonal must lower y.
        Play.hold('3', 4);
        assertTrue(hero.attrs[9] < y);

        // a unit that walks off the tank's cell leaves the tank's mark there
        Actor ally = Play.unit(Game.ALLY, 0);
        ally.setPosition(hero.attrs[8], hero.attrs[9]);
        ally.setTarget((short) (hero.attrs[8] - 40), hero.attrs[9], (short) 2, false);
        for (int i = 0; i < 20; i++)
            ally.moveToTarget();
        // The tank's mark outlives the ally walking off its cell, and the ally's own cell reads 0.
        assertEquals(1, Stage.getCell((byte) 2, hero.attrs[8], hero.attrs[9]));
        assertEquals(0, Stage.getCell((byte) 2, ally.attrs[8], ally.attrs[9]));
    }

    @Test
    public void anotherTankBlocksTheWay()
    {
        Actor tank = Play.unit(Game.SQUAD, 0);
        // The tank's mark is cleared before the move and set to 2 at the new cell, 40 px left, so
        // the grid shows it only there.
        Stage.setCell((byte) 2, tank.attrs[8], tank.attrs[9], (byte) 0);
        tank.setPosition((short) (hero.attrs[8] - 40), hero.attrs[9]);
        tank.computeBounds(Actor.DEFAULT_BOUNDS);
        Stage.setCell((byte) 2, tank.attrs[8], tank.attrs[9], (byte) 2);
        tank.setAction((short) 0);
        Play.hold(Play.LEFT, 10);
        // The hero stops at least one 16 px cell right of the tank, yet left of x 72, so it did
        // move.
        assertTrue(hero.attrs[8] >= tank.attrs[8] + 16);
        assertTrue(hero.attrs[8] < 72);
        // a squad tank that came close does not trap the player's tank
        tank.setPosition(hero.attrs[8], (short) (hero.attrs[9] - 10));
        tank.computeBounds(Actor.DEFAULT_BOUNDS);
        int x = hero.attrs[8];
        Play.hold(Play.RIGHT, 5);
        assertTrue(hero.attrs[8] > x);
    }

    @Test
    public void fireLocksTheNearestInRangeWaitsForTheReloadAndHits()
    {
        Actor soldier = Play.unit(Game.SOLDIER, 2);
        soldier.setPosition((short) (hero.attrs[8] + 40), hero.attrs[9]);
        Play.key('0');
        Play.key(Play.FIRE);
        assertSame(soldier, Game.locked);
        int reload = Game.player.reloadTime;
        assertTrue(reload < Game.player.stats[8]);
        Play.key(Play.FIRE);
        // A second fire while reloading does not reset reloadTime; it only climbs, one per
        // Hero.update, here by 2.
        assertEquals(reload + 2, Game.player.reloadTime);
        Play.ticks(20);
        assertEquals(Game.player.stats[8], Game.player.reloadTime);
        // The soldier loses the player's stats[3] from its stats[1], and the hit starts its
        // alertTime.
        assertEquals(soldier.stats[1] - Game.player.stats[3], soldier.stats[0]);
        assertTrue(soldier.alertTime > 0);
    }

    @Test
    public void aShotHitsASoldierStandingOnTheTank()
    {
        Actor soldier = Play.unit(Game.SOLDIER, 2);
        soldier.setPosition(hero.attrs[8], hero.attrs[9]);
        Play.key(Play.FIRE);
        assertEquals(soldier.stats[1] - Game.player.stats[3], soldier.stats[0]);
    }

    @Test
    public void zeroSwitchesTheLockToTheNextHostileStillFighting()
    {
        // '0' cycles soldier 0, soldier 2, fortress 0 and back, skipping soldier 1, which the 1000
        // damage took out of the fight.
        Play.key('0');
        assertSame(Play.unit(Game.SOLDIER, 0), Game.locked);
        Game.damage(Play.unit(Game.SOLDIER, 1), 1000);
        Play.key('0');
        assertSame(Play.unit(Game.SOLDIER, 2), Game.locked);
        Play.key('0');
        assertSame(Play.unit(Game.FORTRESS, 0), Game.locked);
        Play.key('0');
        assertSame(Play.unit(Game.SOLDIER, 0), Game.locked);
    }

    @Test
    public void fullChargeCallsTheSupportOnHostilesInView()
    {
        Actor near = Play.unit(Game.SOLDIER, 2), far = Play.unit(Game.FORTRESS, 0);
        near.setPosition((short) 200, (short) 300);
        Play.key('*');
        assertEquals(1, Game.supportCount);
        // planeChargeMax ticks, 200, fill the charge; a full charge opens panel C.
        Play.ticks(Hero.planeChargeMax);
        assertEquals(Hero.planeChargeMax, Hero.planeCharge);
        assertTrue(GameUi.panelOpenC);
        // Placed again in case the ticks moved it, so it is in view when the support comes.
        near.setPosition((short) 200, (short) 300);
        Play.key('*');
        assertEquals(0, Game.supportCount);
        // Calling spends the one support and empties the charge, though a tick may have begun
        // refilling it; the far fortress keeps full stats[0].
        assertTrue(Hero.planeCharge < 3);
        assertTrue(near.isFinished());
        assertEquals(far.stats[1], far.stats[0]);
        Play.ticks(Hero.planeChargeMax);
        Play.key('*');
        // With no support left, '*' leaves a full charge untouched.
        assertEquals(Hero.planeChargeMax, Hero.planeCharge);
    }

    @Test
    public void hashHidesAndShowsTheMap()
    {
        Play.key('#');
        assertFalse(GameUi.panelOpenB);
        Play.ticks(20);
        assertFalse(GameUi.panelVisible[1]);
        Play.key('#');
        assertTrue(GameUi.panelOpenB);
    }

    @Test
    public void rightSoftShowsTheTaskOverTheStoppedBattle()
    {
        Play.key(Play.SOFT_R);
        assertEquals(0, Game.levelPhase);
        // The overlay stops both the battle clock and the path clock; confirming resumes them with
        // one battle tick.
        int time = Game.gameTime, tick = Game.pathTick;
        Play.ticks(10);
        assertEquals(time, Game.gameTime);
        assertEquals(tick, Game.pathTick);
        assertTrue(Game.isPathPaused());
        Play.key(Play.FIRE);
        assertEquals(1, Game.levelPhase);
        assertEquals(time + 1, Game.gameTime);
    }

    @Test
    public void battleMenuResumesOpensSettingsAndHelpAndEndsTheBattle()
    {
        Play.key(Play.SOFT_L);
        assertEquals(7, Play.screen());
        assertTrue(Game.isPathPaused());
        Play.key(Play.FIRE);
        assertEquals(Game.STATE_BATTLE, Game.state);
        assertEquals(-1, Play.screen());

        Play.key(Play.SOFT_L);
        Play.keys(Play.DOWN, 2);
        Play.key(Play.FIRE);
        assertEquals(4, Play.screen());
        // the difficulty row cannot be reached during a battle
        Play.keys(Play.DOWN, 2);
        assertEquals(0, ((byte[]) Play.get(GameUi.class, "settingsMenuState"))[0]);
        // Back on screen 7 the cursor still rests on settings, so one down opens help, screen 5.
        Play.key(Play.SOFT_R);
        assertEquals(7, Play.screen());
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertEquals(5, Play.screen());
        Play.key(Play.SOFT_R);
        assertEquals(7, Play.screen());

        // Two ups reach the second item: right soft backs out of what it opens, and left soft
        // there ends the battle for level select, freeing images[3].
        Play.keys(Play.UP, 2);
        Play.key(Play.FIRE);
        Play.key(Play.SOFT_R);
        assertEquals(7, Play.screen());
        Play.key(Play.FIRE);
        Play.key(Play.SOFT_L);
        assertEquals(1, Play.screen());
        assertEquals(Game.STATE_MENU, Game.state);
        assertNull(GameUi.images[3]);
        Play.ticks(2);
    }

    @Test
    public void lostTankReturnsToLevelSelect()
    {
        // One point short of stats[0] keeps the battle going; the last point sends the game to
        // level select.
        Game.damage(hero, hero.stats[0] - 1);
        Play.ticks(1);
        assertEquals(Game.STATE_BATTLE, Game.state);
        Game.damage(hero, 1);
        Play.ticks(1);
        assertEquals(1, Play.screen());
        assertEquals(Game.STATE_MENU, Game.state);
        assertNull(GameUi.images[3]);
        assertNotNull(GameUi.images[7]);
    }
}
