/**
 * A hostile soldier or UFO: it chases the nearest target in sight, attacks it in range, and is
 * hit by the player's shots.
 */
public final class Enemy extends Actor
{
    /** How far a hostile sees a target */
    private static final int SIGHT = 200;
    private Actor            target;


    public void initState()
    {
        setAction( (short) 0);
    }


    public void onActionChanged()
    {
        Game.showAction(this);
    }


    public boolean update()
    {
        if (alertTime > 0)
            --alertTime;
        ++actionTime;

        if (attrs[3] != 3 && checkHit())
        {
            setAction( (short) 3);
            Game.damage(this, Game.player.stats[3]);
        }

        super.update();
        updateAnim();
        return true;
    }


    public void onIdle()
    {
        target = findNearestTarget();
        if (target == null)
            return;

        int d = Game.distance(this, target);
        if (d <= stats[4])
        {
            setAction( (short) 2);
        } else if (d < SIGHT)
        {
            // a boosted run when far
            setTarget(target.attrs[8], target.attrs[9], directionTo(target), d > 100);
        }
    }


    public void onAttack()
    {
        if (!target.isActive() || Game.distance(this, target) > stats[4])
        {
            setAction( (short) 0);
            return;
        }

        alertTime = 30;
        if (actionTime % stats[5] == 0)
        {
            Game.damage(target, stats[3]);
        }
    }


    public void onHit()
    {
        if (actionTime > 4)
        {
            hit = false;
            setAction( (short) 0);
        }
    }
}
