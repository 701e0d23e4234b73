/**
 * A fortress: it stands still and falls to the player's shots.
 */
public final class Building extends Actor
{
    public void initState()
    {
        setAction( (short) 0);
    }


    public void onActionChanged()
    {
        setAnimIndex( (short) 0);
    }


    public boolean update()
    {
        if (alertTime > 0)
            --alertTime;

        if (checkHit())
        {
            Game.damage(this, Game.player.stats[3]);
            hit = false;
        }
        return true;
    }
}
