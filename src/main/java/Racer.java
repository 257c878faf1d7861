/**
 * One car of the field: its pilot, its result, and where it is on the track.
 */
public class Racer
{
    public int pilot;
    /** Race time in milliseconds when finished, else 0. */
    public int time;
    public boolean retired;
    /** Place in the race, 0 leads. */
    public int position;
    /** Place on the starting grid, in the order the field was added. */
    public int gridIndex;

    /** Position in 1/256 pixels, heading in 1/256 of the 256-step circle, speed in 1/256 px/s. */
    int x;
    int y;
    int heading;
    int speed;
    /** Index in the route of the next waypoint to pass. */
    int next;
    /** How often the start line has been passed; the first pass starts lap 1. */
    int passes;
    /** Side offset in pixels that an opponent keeps from the racing line. */
    int lane;
    /** Share of its car's top speed, in percent, that an opponent drives at. */
    int pace;
    /** Ordering key: higher is further ahead. */
    long progress;

    public Racer(int pilot, int gridIndex)
    {
        this.pilot = pilot;
        this.gridIndex = gridIndex;
    }
}
