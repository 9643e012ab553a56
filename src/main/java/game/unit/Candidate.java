/*
 * Mutable holder that pairs a unit with an integer priority and a distance, all filled by its
 * constructor.
 */
package game.unit;

public final class Candidate
{
    public Unit unit;
    public int priority;
    public int distance;

    public Candidate(Unit unit, int priority, int distance)
    {
        this.unit = unit;
        this.priority = priority;
        this.distance = distance;
    }
}
