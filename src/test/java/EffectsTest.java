/*
 * Checks the effects against fixed numbers: the particles a shot throws into the hero's effect
 * slots, Particle aging, debris of a destroyed unit, and scripted paths, including their pause
 * under overlays and the keyframe flags.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Particles, debris and the scripted paths */
@RunWith(MidletRunner.class)
public class EffectsTest
{
    private Actor civilian;

    @Before
    public void setUp()
    {
        // A fixed seed makes the random effects repeat from run to run.
        Draw.random.setSeed(7);
        Play.startLevel(0);
        civilian = Play.unit(Game.CIVILIAN, 0);
        assertEquals(1, Game.pathTick);
    }

    private static int particles()
    {
        // Counts the filled slots of the hero's effect array; a particle that ends frees its slot.
        int n = 0;
        for (int i = 0; i < Game.hero.effects.length; i++)
            n += Game.hero.effects[i] == null ? 0 : 1;
        return n;
    }

    @Test
    public void fireThrowsParticlesThatAgeAndFreeTheirSlots()
    {
        Play.key(Play.FIRE);
        // One shot fills four slots, all empty again after twelve ticks.
        assertEquals(4, particles());
        Play.ticks(12);
        assertEquals(0, particles());
    }

    @Test
    public void particleAgesByTimeInc()
    {
        Particle p = new Particle((short) 10, (short) 10, 1, 0, 0, 0, true, (byte) 1, 2);
        Image image = Image.createImage(20, 20);
        // timeLeft 2 ends at age 200: 50 gives false, 150 false, 200 true. Scaled, the dot starts
        // at 1 + 3 * 200 / 200 = 4 px.
        assertFalse(p.paint(image.getGraphics(), 0, 0, 50));
        assertFalse(p.paint(image.getGraphics(), 0, 0, 100));
        assertTrue(p.paint(image.getGraphics(), 0, 0, 50));
    }

    @Test
    public void destroyedUnitThrowsDebrisThatFliesAndVanishes()
    {
        Actor soldier = Play.unit(Game.SOLDIER, 0);
        Game.damage(soldier, 10000);
        assertTrue(soldier.debris.length > 0);
        int x = soldier.debrisParams[0][3], y = soldier.debrisParams[0][4];
        Play.ticks(2);
        assertNotNull(soldier.debris);
        assertNotNull(soldier.debris[0]);
        // After two ticks the first piece has moved, and 110 more clear the whole debris array.
        assertTrue(soldier.debrisParams[0][3] != x || soldier.debrisParams[0][4] != y);
        Play.ticks(110);
        assertNull(soldier.debris);
    }

    @Test
    public void civilianWalksItsPathAndGoesBackToItsOwnBehaviour()
    {
        int x = civilian.attrs[8];
        Play.ticks(35);
        // The civilian moves in a straight line to x 104 over 72 ticks, so after 35 it has covered
        // 35/72 of the way.
        assertEquals(x + (104 - x) * 35 / 72, civilian.attrs[8]);
        Play.ticks(37);
        assertEquals(104, civilian.attrs[8]);
        assertEquals(0, civilian.pathIndex);
        Play.ticks(3);
        // Three ticks after the last keyframe the path ends and attrs[3] returns to 0.
        assertEquals(-1, civilian.pathIndex);
        assertEquals(0, civilian.attrs[3]);
    }

    @Test
    public void pathsHoldWhileTheTaskOrTheBattleMenuShows()
    {
        Play.ticks(10);
        int x = civilian.attrs[8];
        Play.key(Play.SOFT_R);
        Play.ticks(10);
        // Neither the task overlay nor the battle menu moves the civilian; after fire it moves
        // left again.
        assertEquals(x, civilian.attrs[8]);
        Play.key(Play.FIRE);
        x = civilian.attrs[8];
        Play.key(Play.SOFT_L);
        Play.ticks(10);
        assertEquals(x, civilian.attrs[8]);
        Play.key(Play.FIRE);
        Play.ticks(1);
        assertTrue(civilian.attrs[8] < x);
    }

    @Test
    public void keyframeFlagsHideAndShowTheUnit()
    {
        // frames 0, 5 (hidden) and 10 (shown) at one place, then the end
        byte[] path = new byte[36];
        byte[] frames = { 0, 5, 10, 20 }, flags = { 0, 2, 0, 8 };
        for (int i = 0; i < 4; i++)
        {
            // Each keyframe takes 9 bytes: its frame at 1, flags at 8 and 50 at offsets 5 and 7.
            path[i * 9 + 1] = frames[i];
            path[i * 9 + 5] = 50;
            path[i * 9 + 7] = 50;
            path[i * 9 + 8] = flags[i];
        }
        Game.pathData[0][1] = path;
        Actor other = Play.unit(Game.CIVILIAN, 1);
        other.keyframe = 0;
        // The path clocks are set straight to frames 5 and 10, so no playback is needed.
        Game.pathTick = 15;
        Game.pathFrame = 5;
        Play.ticks(1);
        assertFalse(other.hasFlags(16));
        Game.pathTick = 30;
        Game.pathFrame = 10;
        Play.ticks(1);
        assertTrue(other.hasFlags(16));
        assertEquals(50, other.attrs[8]);
    }
}
