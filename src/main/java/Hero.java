/**
 * The player's side: the player's tank (driven by the keys through Game), the squad tanks that
 * follow it, and the allied soldiers and civilians that follow the nearest friend.
 */
public class Hero extends Actor
{
    /** Air support charge, shown in the top bar; full calls the plane */
    public static int planeCharge, planeChargeMax = 200;
    /** Ticks since the last shot, full at stats[8] */
    public int        reloadTime;


    public void initState()
    {
        reloadTime = stats[8];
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
        if (reloadTime < stats[8])
            ++reloadTime;
        updateAnim();

        if (this == Game.player)
            return true;

        // a scripted path comes first; at its end the unit goes back to its own behaviour
        if (pathIndex >= 0)
        {
            followPath();
            if (pathIndex < 0)
                setAction( (short) 0);
            return true;
        }

        if (attrs[3] == 0)
        {
            // squad tanks keep to the player's tank; allies and civilians to the nearest friend
            Actor friend = attrs[0] == Game.SQUAD ? Game.hero : findNearestTarget();
            int d;
            if (friend != null && (d = Game.distance(this, friend)) > 40)
            {
                setTarget(friend.attrs[8], friend.attrs[9], attrs[14], d > 160);
            }
        }
        return super.update();
    }
}
