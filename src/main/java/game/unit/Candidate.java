package game.unit;

/**
 * Pairs a tile with a priority and a distance; the constructor stores the three values as given.
 */
public final class Candidate
{
    public Tile unit;
    public int priority;
    public int distance;

    public Candidate(Tile tile, int priority, int distance)
    {
        this.unit = tile;
        this.priority = priority;
        this.distance = distance;
    }
}
