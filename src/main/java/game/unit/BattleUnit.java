package game.unit;

import app.game.GameScreen;
import app.model.Facility;
import app.model.Unit;
import app.model.UnitDef;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.io.DataStreams;
import ralrarex.android.math2.FloatMath;

/**
 * A moving actor on a TileMap: a guest, a crew member, a visitor, a vehicle or a ship. It sits in
 * map.effects, in map.effectsByLayer[listLayer] and in GameScreen.mapActors, and it runs a queue of
 * actions, each an int[] whose first value is the op: 0 walk to a point, 1 wait, 2 face, 3 turn,
 * 4 frame, 5 state, 6 go over a gangway to the other map, 8 clear flags, 9 leave the map, 67
 * change floor. Any other op at the head holds the unit until someone else removes it, as MapUnit
 * does with op 46 when a facility is done with the unit.
 */
public final class BattleUnit
{
    private static GameScreen game;

    // Source of serialId numbers; readFrom moves it past every loaded number.
    private static int serial;

    // Pixels per frame along a walk.
    private static final float SPEED = 1.5F;

    /**
     * Badge offset (x, y) over a cabin, one row per cabin kind (UnitDef.gridIndex[0]); each sits
     * ten pixels above the first light of UnitDef.offsetTable.
     */
    public static final int[][] bonusTable = {{7, -17}, {28, -28}, {3, -37}};

    public TileMap map;
    // List layer: the index into map.effectsByLayer (0 ship and crew, 1 guests, 2 visitors and
    // vehicles, 3 others).
    public int listLayer;
    // Character id, an index into GameScreen.characters.
    public int characterId;
    // Serial number, looked up by GameScreen.findEntryById and kept by MapUnit.lastGuestId.
    public int serialId;
    // StageGrid layer the unit stands on.
    public int floor;
    // Floor-local pixel position of the feet, as cellOrigin gives it.
    public float posX;
    public float posY;
    public int facing;
    // Draw mode handed to GameScreen.drawSpriteLayer; 2 draws from the cursor bank.
    public int direction;
    public int state;
    public int stateTime;
    public int flags;
    public int groupSize;
    // Index into GameScreen.investments of the facility that brought the unit, or -1.
    public int owner;
    // Nights on board.
    public int level;
    // 1 a guest who boarded at a port other than the home port and leaves at the next one, 0 one
    // who stays until the ship is home again (enterStage gives the side it came from).
    public int visitorType;
    public int targetId;
    public int moveMode;
    public int counter;
    public int cooldown;

    // The guest's room.
    public MapUnit target;
    // The facility in use.
    public MapUnit accessory;
    // The facility the unit heads to next.
    public MapUnit extraSlot;
    public MapUnit attackSlot;
    public MapUnit carried;
    public BattleUnit leader;
    public Vector followers;
    public UnitDef gatherTarget;
    public int gatherState;
    public int actionType;
    public int actionPriority;

    // Place in a facility queue: the cell, the place (0 is being served, -1 none), the slot and
    // the side it came from.
    public int actionX;
    public int actionY;
    public int queuePlace;
    public int actionRef2;
    public int queueSlot;
    public int queueSide;

    public Vector actions;
    // Countdowns in game minutes, lowered by MapView as the clock runs.
    public int[] timers;

    // Draw commands {render type, index, order, sprite, frame, x, y, 0, part}, built by layout.
    public int[][] commandBuffer;
    public int drawCount;
    // Feet position in whole pixels, set by applyMove.
    public int feetX;
    public int feetY;
    // Top of the head including the map scroll, where balloons and the cursor are drawn.
    public int anchorX;
    public int anchorY;
    // Screen offset (map scroll plus view origin) of the last layout; MapView takes it off
    // commandBuffer to hit-test the cursor.
    public int scrollX;
    public int scrollY;
    public boolean visible;
    public boolean active;
    public int trailLength;
    public int animFrame;
    public int fadeOut;

    // A balloon shown at once: icon, frames shown, frames to show.
    public int balloonIcon;
    public int elapsed;
    public int durationTicks;
    // A balloon shown after delay frames: icon, frames shown.
    public int delayedIcon;
    public int delay;
    public int delayedShown;
    private int balloonTicks;

    // Frames the gauge and its number stay raised.
    public int actionTimer;
    public int age;
    public int animStart;
    public int ammo;
    public int gaugeValue;
    public int attackOffset;
    public int command;
    public int baseAttack;
    public int[] effect;

    private int animBase;
    private boolean moving;
    private boolean alive;
    private int[] bounds = new int[4];
    // Links read by readFrom and resolved by restoreLinks.
    private int[] linkIds;
    private int[][] linkTiles;

    public BattleUnit(TileMap m)
    {
        map = m;
        owner = -1;
        targetId = -1;
        gatherState = -1;
        actionType = -1;
        actionPriority = -1;
        actionX = -1;
        actionY = -1;
        queuePlace = -1;
        actionRef2 = -1;
        queueSlot = -1;
        actions = new Vector();
        timers = new int[1];
        commandBuffer = new int[1][9];
        active = true;
        alive = true;
        balloonIcon = -1;
        delayedIcon = -1;
        attackOffset = -1;
        command = -1;
        animBase = -1;
    }

    public BattleUnit(TileMap m, int layer, int id)
    {
        this(m);
        if(game == null)
        {
            game = GameScreen.getInstance();
        }
        listLayer = layer;
        characterId = id;
        serialId = ++serial;
        // MapView draws unit 9 from the cursor bank.
        if(id == 9)
        {
            direction = 2;
        }
    }

    public final Unit getCharacter()
    {
        return game.characters[characterId];
    }

    public final boolean hasFlag(int mask)
    {
        return (flags & mask) != 0;
    }

    public final void setState(int s)
    {
        state = s;
        animFrame = 0;
    }

    public final void setPosition(float x, float y, int dir)
    {
        posX = x;
        posY = y;
        facing = dir;
        applyMove();
    }

    public final boolean isActive()
    {
        return active;
    }

    /**
     * A unit riding with a leader is not drawn and takes no marks of its own.
     */
    public final boolean isDrawn()
    {
        return active && leader == null;
    }

    public final boolean isAlive()
    {
        return alive;
    }

    public final boolean isBusy()
    {
        return actions.size() > 0 || accessory != null;
    }

    public final int[] getNextWaypoint()
    {
        return actions.size() > 0 ? (int[]) actions.firstElement() : null;
    }

    /**
     * Height of the feet above the map in pixels: 30 per floor, plus the part of a floor change
     * already done.
     */
    public final int lift()
    {
        int h = TileMap.toPixels(floor);
        int[] a = getNextWaypoint();
        if(a != null && a[0] == 67)
        {
            h += a[1] > floor ? a[2] : -a[2];
        }
        return h;
    }

    // Walks to (x, y), then faces dir unless it is -1.
    public final void queueOrder(float x, float y, int dir)
    {
        actions.addElement(new int[] {0, (int) x, (int) y, dir});
    }

    public final void addWait(int ticks, boolean animate)
    {
        actions.addElement(new int[] {1, ticks, animate ? 1 : 0});
    }

    public final void face(int anim)
    {
        actions.addElement(new int[] {2, anim});
    }

    public final void turn(int angle, int ticks)
    {
        actions.addElement(new int[] {3, angle, ticks});
    }

    public final void setFrame(int frame)
    {
        actions.addElement(new int[] {4, frame});
    }

    public final void queueState(int s)
    {
        actions.addElement(new int[] {5, s});
    }

    public final void queueClearFlags(int mask)
    {
        actions.addElement(new int[] {8, mask});
    }

    // Leaves the map once the actions before it are done.
    public final void queueLeave()
    {
        actions.addElement(new int[] {9});
    }

    public final void changeFloor(int f)
    {
        actions.addElement(new int[] {67, f, 0});
    }

    /**
     * Holds the unit for ticks frames before anything it has queued.
     */
    public final void holdFor(int ticks)
    {
        actions.insertElementAt(new int[] {1, ticks, 0}, 0);
    }

    public final void setAnimFrame(int anim)
    {
        animBase = anim;
    }

    public final void moveTo(int s, int col, int row)
    {
        walkTo(map, floor, col, row, s);
    }

    /**
     * Queues a walk along the path TileMap finds from the end of the queue to the cell (col, row)
     * of layer f, then state s. With no path the unit walks straight to the cell.
     */
    public final void walkTo(TileMap m, int f, int col, int row, int s)
    {
        float sx = posX;
        float sy = posY;
        for(int i = actions.size() - 1; i >= 0; i--)
        {
            int[] a = (int[]) actions.elementAt(i);
            if(a[0] == 0)
            {
                sx = a[1];
                sy = a[2];
                break;
            }
        }
        int[] start = m.toIsoCoords((int) sx, (int) sy);
        int sc = start[0];
        int sr = start[1];
        Vector cells = null;
        if(m.isInBounds(f, sc, sr) && m.isInBounds(f, col, row))
        {
            PathNode[][] nodes = m.findPathWithFlag(f, sc, sr, col, row, -1, true);
            PathNode goal = null;
            for(int y = 0; y < nodes.length && goal == null; y++)
            {
                for(int x = 0; x < nodes[y].length; x++)
                {
                    if((nodes[y][x].flags & 8) != 0)
                    {
                        goal = nodes[y][x];
                        break;
                    }
                }
            }
            if(goal != null)
            {
                cells = new Vector();
                while(goal.parentCol != -1)
                {
                    cells.insertElementAt(goal, 0);
                    goal = nodes[goal.parentRow][goal.parentCol];
                }
            }
        }
        if(cells == null)
        {
            actions.addElement(new int[] {0, GameScreen.cellScreenX(col, row) + 22, GameScreen.cellScreenY(col, row) + 11, -1});
        }
        else
        {
            for(int i = 0; i < cells.size(); i++)
            {
                PathNode n = (PathNode) cells.elementAt(i);
                actions.addElement(new int[] {0, GameScreen.cellScreenX(n.col, n.row) + 22, GameScreen.cellScreenY(n.col, n.row) + 11, -1});
            }
        }
        actions.addElement(new int[] {5, s});
    }

    public final void clearActions()
    {
        actions.removeAllElements();
    }

    // Drops the walks still queued.
    public final void stopMoving()
    {
        for(int i = actions.size() - 1; i >= 0; i--)
        {
            if(((int[]) actions.elementAt(i))[0] == 0)
            {
                actions.removeElementAt(i);
            }
        }
    }

    // Leaves the facility queue and forgets the facility it headed to.
    public final void clearTarget()
    {
        accessory = null;
        extraSlot = null;
        actionX = -1;
        actionY = -1;
        queuePlace = -1;
        actionRef2 = -1;
        queueSlot = -1;
    }

    public final void clearTimer()
    {
        for(int i = 0; i < timers.length; i++)
        {
            timers[i] = 0;
        }
    }

    public final void clearTrail()
    {
        trailLength = 0;
    }

    public final void clearFollowers()
    {
        for(int i = 0; i < followers.size(); i++)
        {
            ((BattleUnit) followers.elementAt(i)).leader = null;
        }
        followers.removeAllElements();
    }

    public final void release()
    {
        leader.followers.removeElement(this);
        leader = null;
    }

    // Stops whatever the unit does and makes it idle.
    public final void hold()
    {
        clearTarget();
        clearActions();
        setState(0);
    }

    /**
     * The facility that brought the unit goes back to state 1 if it still waits for it, as
     * MapView does for a facility whose unit is gone.
     */
    public final void releaseOwner()
    {
        Facility f = game.investments[owner];
        if(f.state == 4)
        {
            f.setState(1);
        }
        owner = -1;
    }

    // Shows balloon icon for ticks frames; a balloon already shown stays unless restart.
    public final void setBalloon(int icon, int ticks, boolean restart)
    {
        if(restart || balloonIcon == -1)
        {
            balloonIcon = icon;
            durationTicks = ticks;
            elapsed = 0;
        }
    }

    public final void showBalloon(int icon, int ticks, int wait)
    {
        delayedIcon = icon;
        balloonTicks = ticks;
        delay = wait;
        delayedShown = 0;
    }

    // Raises the gauge with the number value; kind is 0 at every caller.
    public final void raiseGauge(int kind, int value)
    {
        gaugeValue = value;
        actionTimer = 30;
    }

    /**
     * The guest pays facility m what its price for this guest is (income of the kind 利用料,
     * costCategoryNames[1]) and rates it. An inspector pays nothing: his visit is recorded with
     * the price -1, which MapUnit.recordHit keeps out of the takings.
     */
    public final void payAndRate(MapUnit m)
    {
        Unit u = getCharacter();
        int price = u.hasFlag(256) ? -1 : m.getPrice(u);
        m.recordHit(this, price, m.calcScore(u));
        if(price != -1)
        {
            game.addCash(price);
            game.addHistory(0, 1, price);
        }
        game.addHitEffect(this);
    }

    /**
     * One frame: timers, then the head action, or for an idle guest with a room on this map the
     * way to the room. A unit with a leader rides with it.
     */
    public final void update()
    {
        age++;
        animFrame++;
        fadeOut++;
        moving = false;
        if(actionTimer > 0 && --actionTimer == 0)
        {
            gaugeValue = 0;
        }
        if(delayedIcon != -1)
        {
            if(delay > 0)
            {
                delay--;
            }
            else if(++delayedShown >= balloonTicks)
            {
                delayedIcon = -1;
            }
        }
        if(leader != null)
        {
            posX = leader.posX;
            posY = leader.posY;
            floor = leader.floor;
            facing = leader.facing;
            // A guest brought by car or by a guide gets off where the one ahead of it stops.
            int[] b = leader.getNextWaypoint();
            if(map.variant == 1 && listLayer == 1 && (b == null || b[0] != 0))
            {
                release();
                setState(0);
            }
            return;
        }
        int[] a = getNextWaypoint();
        if(a == null)
        {
            if(listLayer == 1 && state == 0 && target != null && target.board == map)
            {
                if(target.linked.indexOf(this) == -1)
                {
                    target.linked.addElement(this);
                }
                game.unit.Unit t = target.tile;
                if(t.layer != floor)
                {
                    changeFloor(t.layer);
                }
                setState(4);
                walkTo(map, t.layer, t.column, t.row, 5);
            }
            else
            {
                moveAtPort();
            }
            return;
        }
        switch(a[0])
        {
        case 0:
        {
            float dx = a[1] - posX;
            float dy = a[2] - posY;
            float d = FloatMath.sqrt(dx * dx + dy * dy);
            moving = true;
            if(d <= SPEED)
            {
                posX = a[1];
                posY = a[2];
                if(a[3] != -1)
                {
                    facing = a[3];
                }
                actions.removeElementAt(0);
            }
            else
            {
                posX += dx * SPEED / d;
                posY += dy * SPEED / d;
                // Pixel steps to grid directions: up-right 0, down-right 1, down-left 2, up-left 3.
                if(dx >= 0)
                {
                    facing = dy < 0 ? 0 : 1;
                }
                else
                {
                    facing = dy < 0 ? 3 : 2;
                }
            }
            break;
        }
        case 1:
            moving = a[2] == 1;
            if(--a[1] <= 0)
            {
                actions.removeElementAt(0);
            }
            break;
        case 2:
            animBase = a[1];
            actions.removeElementAt(0);
            break;
        case 3:
            if(--a[2] <= 0)
            {
                facing = a[1] / 90 % 4;
                actions.removeElementAt(0);
            }
            break;
        case 4:
            animFrame = a[1];
            actions.removeElementAt(0);
            break;
        case 5:
            actions.removeElementAt(0);
            setState(a[1]);
            if(actions.size() == 0 && state == 5)
            {
                // At the gate at once: the map may close it (voyage 4 to 5) this very frame.
                moveAtPort();
            }
            break;
        case 6:
            actions.removeElementAt(0);
            cross(a[1]);
            break;
        case 8:
            flags &= ~a[1];
            actions.removeElementAt(0);
            break;
        case 9:
            alive = false;
            actions.removeElementAt(0);
            break;
        case 67:
            // Two pixels a frame until the height of the floor change is covered.
            a[2] += 2;
            if(a[2] >= TileMap.toPixels(Math.abs(a[1] - floor)))
            {
                floor = a[1];
                actions.removeElementAt(0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * What an idle unit does while the ship lies at a port with its gangways laid (voyage states 3
     * and 4): a guest at the gate (state 5) takes a free cabin and boards by gangway 1, a guest of
     * the waiting crowd (13) goes to the gate, a guest sent home (14) walks out by an entrance, a
     * guest who leaves (flag 128) goes ashore by gangway 0; the purser (list 0, no group) opens
     * the desk by the gate (12 for 40 frames, then 6) and goes back aboard at departure.
     */
    private void moveAtPort()
    {
        int voyage = game.gameRecord.ints[45];
        TileMap port = game.maps[1];
        if(port == null || voyage != 3 && voyage != 4)
        {
            return;
        }
        if(map == port)
        {
            if(listLayer == 1 && state == 5 && voyage == 3)
            {
                MapUnit[] rooms = game.maps[0].getGroupSprites(0);
                for(int i = 0; i < rooms.length && target == null; i++)
                {
                    MapUnit room = rooms[i];
                    // A guest a facility brought has the cabin booked for it; the others take a
                    // free one.
                    if(owner != -1 ? room.attachedIndex == owner
                            : !room.isBuilding() && room.linked.size() == 0 && room.attachedIndex == -1 && !room.locked)
                    {
                        target = room;
                        room.linked.addElement(this);
                    }
                }
                if(target != null)
                {
                    // Those with a cabin go up one after another, 30 frames apart.
                    int waiting = 0;
                    for(int j = 0; j < port.effectsByLayer[1].size(); j++)
                    {
                        BattleUnit u = (BattleUnit) port.effectsByLayer[1].elementAt(j);
                        if(u.state == 5 && u.targetId != -1)
                        {
                            waiting++;
                        }
                    }
                    targetId = 1;
                    addWait(waiting * 30, false);
                    queueState(4);
                    walkGangway(1, true);
                }
            }
            else if(listLayer == 1 && state == 5 && target == null)
            {
                // Come to the gate after it closed: sent home like those waiting there at 16:00.
                setState(14);
            }
            else if(listLayer == 1 && state == 0 && target == null && owner == -1 && voyage == 3 && getCharacter().hasFlag(256)
                    && game.mapView.mode == 0)
            {
                // The inspector the guide set down at the quay: the map asks for his room (mode 7);
                // once he has it he goes to the gate like an invited guest.
                game.mapView.selectUnit(this);
            }
            else if(listLayer == 1 && (state == 13 || state == 0 && (target != null || owner != -1)) && voyage == 3)
            {
                game.unit.Unit gate = port.findTileBySprite(137, 1);
                moveTo(5, gate.column + 1, gate.row - 1);
            }
            else if(listLayer == 1 && state == 14)
            {
                Vector ways = port.spritesByType[139];
                game.unit.Unit way = ((MapUnit) ways.elementAt(GameScreen.randomInt(ways.size()))).tile;
                moveTo(14, way.column, way.row);
                queueLeave();
            }
            else if(listLayer == 0 && groupSize == 0)
            {
                if(state == 12 && animFrame >= 40)
                {
                    setState(6);
                }
                else if(voyage == 4)
                {
                    queueLeave();
                }
            }
        }
        else if(voyage == 3)
        {
            if(listLayer == 1 && hasFlag(128) && (state == 0 || state == 5))
            {
                // Leaving the cabin for the shore: the guest pays for it and rates it; an
                // inspector's stay is judged.
                if(target != null)
                {
                    payAndRate(target);
                }
                if(getCharacter().hasFlag(256))
                {
                    game.judgeStay(this);
                }
                if(target != null)
                {
                    target.linked.removeElement(this);
                    target = null;
                }
                int[] way = map.spawnTable[0];
                if(way[0] != floor)
                {
                    changeFloor(way[0]);
                }
                walkTo(map, way[0], way[1], way[2], 14);
                walkGangway(0, false);
            }
            else if(listLayer == 0 && groupSize == 0 && !hasFlag(0x2000) && port.effectsByLayer[0].size() == 0)
            {
                // Steps ashore to the desk beside the boarding gate, as a new game puts him there.
                game.unit.Unit dock = port.findTileBySprite(137, 1);
                moveToMap(port);
                int[] p = port.layers[dock.layer].tiles[dock.row][dock.column + 1].getCenter();
                floor = dock.layer;
                setPosition(p[0], p[1], 0);
                setState(12);
            }
        }
    }

    /**
     * Queues the walk over the gangway of spawn s on the port map: up from its gate (137) over the
     * steps (124) to the ship's side (123) and across onto the ship, or the other way round from
     * the ship's side down to the gate.
     */
    private void walkGangway(int s, boolean up)
    {
        TileMap port = game.maps[1];
        Vector way = new Vector();
        boolean on = false;
        for(int i = 0; i < port.regionData.length; i++)
        {
            int[] e = port.regionData[i];
            if(e[4] == 123 && e.length == 8)
            {
                on = e[7] == s;
            }
            if(on && e[4] != 125)
            {
                if(up)
                {
                    way.insertElementAt(e, 0);
                }
                else
                {
                    way.addElement(e);
                }
            }
        }
        if(!up)
        {
            actions.addElement(new int[] {6, s});
        }
        int f = up ? floor : ((int[]) way.firstElement())[1];
        for(int i = 0; i < way.size(); i++)
        {
            int[] e = (int[]) way.elementAt(i);
            if(e[1] != f)
            {
                changeFloor(e[1]);
                f = e[1];
            }
            queueOrder(GameScreen.cellScreenX(e[2], e[3]) + 22, GameScreen.cellScreenY(e[2], e[3]) + 11, -1);
        }
        if(up)
        {
            actions.addElement(new int[] {6, s});
            queueState(0);
        }
    }

    /**
     * Goes over to the other map at the end of the gangway of spawn s: the ship's gangway
     * (TileMap.spawnTable) or the port's top of the steps (123).
     */
    private void cross(int s)
    {
        TileMap to = game.maps[map.variant == 0 ? 1 : 0];
        int[] at = to.spawnTable[s];
        if(to.variant == 1)
        {
            for(int i = 0; i < to.regionData.length; i++)
            {
                int[] e = to.regionData[i];
                if(e[4] == 123 && e.length == 8 && e[7] == s)
                {
                    at = new int[] {e[1], e[2], e[3]};
                }
            }
        }
        else if(listLayer == 1)
        {
            game.gameRecord.ints[69]++;
        }
        moveToMap(to);
        floor = at[0];
        targetId = -1;
        setPosition(GameScreen.cellScreenX(at[1], at[2]) + 22, GameScreen.cellScreenY(at[1], at[2]) + 11, facing);
    }

    // Takes the unit out of its map's lists into those of the map m.
    private void moveToMap(TileMap m)
    {
        map.effects.removeElement(this);
        map.effectsByLayer[listLayer].removeElement(this);
        map = m;
        m.effects.addElement(this);
        m.effectsByLayer[listLayer].addElement(this);
    }

    /**
     * Takes the position worked out by update into the whole-pixel fields the drawing code reads.
     */
    public final void applyMove()
    {
        feetX = (int) posX;
        feetY = (int) posY;
        int[] scroll = map.getScrollOffset();
        anchorX = feetX + scroll[0];
        anchorY = feetY - lift() - 34 + scroll[1];
    }

    /**
     * Builds the body command for the view origin (ox, oy): render type 1 on map 0 and 2 on map 1,
     * sorted by the tile under the feet; the index is left -1 for MapView to fill.
     */
    public final void layout(int ox, int oy)
    {
        int[] scroll = map.getScrollOffset();
        game.unit.Unit t = map.tileAt(floor, posX, posY);
        int[] c = commandBuffer[0];
        scrollX = scroll[0] + ox;
        scrollY = scroll[1] + oy;
        c[0] = map.variant + 1;
        c[1] = -1;
        c[2] = t != null ? t.depthAt(feetY) : 1000000000 * map.variant + 50000000 * floor;
        // Rows 1-4 and 5-8 of GameScreen.menuLayout are the standing and walking sets, one row
        // per facing.
        c[3] = animBase != -1 ? animBase : (moving ? 5 : 1) + facing;
        c[4] = moving ? animFrame / 4 % 2 : 0;
        c[5] = feetX + scrollX;
        c[6] = feetY - lift() + scrollY;
        c[7] = 0;
        c[8] = -1;
        drawCount = 1;
    }

    // Screen box of the body as last laid out: 22 wide and 34 tall over the feet.
    public final int[] getBounds()
    {
        bounds[0] = commandBuffer[0][5] - 11;
        bounds[1] = commandBuffer[0][6] - 34;
        bounds[2] = 22;
        bounds[3] = 34;
        return bounds;
    }

    public final void dispose()
    {
        active = false;
        alive = false;
        actions.removeAllElements();
        followers = null;
        leader = null;
        target = null;
        accessory = null;
        extraSlot = null;
        attackSlot = null;
        carried = null;
    }

    /**
     * The map is written as its index in GameScreen.maps, units as indices into GameScreen.mapActors
     * and MapUnits as the layer, column and row of their tile on this map (layer -1 for none);
     * readFrom reads the same order and restoreLinks resolves the links.
     */
    public final void writeTo(OutputStream out) throws IOException
    {
        int i;
        int m = 0;
        while(game.maps[m] != map)
        {
            m++;
        }
        DataStreams.writeByte(out, (byte) m);
        DataStreams.writeByte(out, (byte) listLayer);
        DataStreams.writeShort(out, (short) characterId);
        DataStreams.writeInt(out, serialId);
        DataStreams.writeByte(out, (byte) floor);
        DataStreams.writeFloat(out, posX);
        DataStreams.writeFloat(out, posY);
        DataStreams.writeByte(out, (byte) facing);
        DataStreams.writeByte(out, (byte) direction);
        DataStreams.writeShort(out, (short) state);
        DataStreams.writeInt(out, stateTime);
        DataStreams.writeInt(out, flags);
        DataStreams.writeShort(out, (short) groupSize);
        DataStreams.writeShort(out, (short) owner);
        DataStreams.writeShort(out, (short) level);
        DataStreams.writeShort(out, (short) visitorType);
        DataStreams.writeShort(out, (short) targetId);
        DataStreams.writeShort(out, (short) moveMode);
        DataStreams.writeInt(out, counter);
        DataStreams.writeInt(out, cooldown);
        DataStreams.writeShort(out, (short) animBase);
        DataStreams.writeInt(out, age);
        DataStreams.writeInt(out, animStart);
        DataStreams.writeInt(out, ammo);
        DataStreams.writeShort(out, (short) attackOffset);
        DataStreams.writeShort(out, (short) command);
        DataStreams.writeInt(out, baseAttack);
        DataStreams.writeInt(out, trailLength);
        DataStreams.writeShort(out, (short) gatherState);
        DataStreams.writeShort(out, (short) (gatherTarget == null ? -1 : gatherTarget.kind));
        DataStreams.writeShort(out, (short) actionType);
        DataStreams.writeShort(out, (short) actionPriority);
        DataStreams.writeShort(out, (short) actionX);
        DataStreams.writeShort(out, (short) actionY);
        DataStreams.writeShort(out, (short) queuePlace);
        DataStreams.writeShort(out, (short) actionRef2);
        DataStreams.writeShort(out, (short) queueSlot);
        DataStreams.writeShort(out, (short) queueSide);
        DataStreams.writeByte(out, (byte) timers.length);
        for(i = 0; i < timers.length; i++)
        {
            DataStreams.writeInt(out, timers[i]);
        }
        DataStreams.writeShort(out, (short) actions.size());
        for(i = 0; i < actions.size(); i++)
        {
            int[] a = (int[]) actions.elementAt(i);
            DataStreams.writeByte(out, (byte) a.length);
            for(int j = 0; j < a.length; j++)
            {
                DataStreams.writeInt(out, a[j]);
            }
        }
        DataStreams.writeShort(out, (short) game.mapActors.indexOf(leader));
        DataStreams.writeShort(out, (short) (followers == null ? -1 : followers.size()));
        if(followers != null)
        {
            for(i = 0; i < followers.size(); i++)
            {
                DataStreams.writeShort(out, (short) game.mapActors.indexOf(followers.elementAt(i)));
            }
        }
        writeLink(out, target);
        writeLink(out, accessory);
        writeLink(out, extraSlot);
        writeLink(out, attackSlot);
        writeLink(out, carried);
    }

    private static void writeLink(OutputStream out, MapUnit u) throws IOException
    {
        DataStreams.writeByte(out, (byte) (u == null ? -1 : u.tile.layer));
        DataStreams.writeByte(out, (byte) (u == null ? -1 : u.tile.column));
        DataStreams.writeByte(out, (byte) (u == null ? -1 : u.tile.row));
    }

    public final void readFrom(InputStream in)
    {
        int i;
        if(game == null)
        {
            game = GameScreen.getInstance();
        }
        map = game.maps[DataStreams.readByte(in)];
        listLayer = DataStreams.readByte(in);
        characterId = DataStreams.readShort(in);
        serialId = DataStreams.readInt(in);
        if(serial < serialId)
        {
            serial = serialId;
        }
        floor = DataStreams.readByte(in);
        posX = DataStreams.readFloat(in);
        posY = DataStreams.readFloat(in);
        facing = DataStreams.readByte(in);
        direction = DataStreams.readByte(in);
        state = DataStreams.readShort(in);
        stateTime = DataStreams.readInt(in);
        flags = DataStreams.readInt(in);
        groupSize = DataStreams.readShort(in);
        owner = DataStreams.readShort(in);
        level = DataStreams.readShort(in);
        visitorType = DataStreams.readShort(in);
        targetId = DataStreams.readShort(in);
        moveMode = DataStreams.readShort(in);
        counter = DataStreams.readInt(in);
        cooldown = DataStreams.readInt(in);
        animBase = DataStreams.readShort(in);
        age = DataStreams.readInt(in);
        animStart = DataStreams.readInt(in);
        ammo = DataStreams.readInt(in);
        attackOffset = DataStreams.readShort(in);
        command = DataStreams.readShort(in);
        baseAttack = DataStreams.readInt(in);
        trailLength = DataStreams.readInt(in);
        gatherState = DataStreams.readShort(in);
        int kind = DataStreams.readShort(in);
        gatherTarget = kind == -1 ? null : game.tileKinds[kind];
        actionType = DataStreams.readShort(in);
        actionPriority = DataStreams.readShort(in);
        actionX = DataStreams.readShort(in);
        actionY = DataStreams.readShort(in);
        queuePlace = DataStreams.readShort(in);
        actionRef2 = DataStreams.readShort(in);
        queueSlot = DataStreams.readShort(in);
        queueSide = DataStreams.readShort(in);
        timers = new int[DataStreams.readByte(in)];
        for(i = 0; i < timers.length; i++)
        {
            timers[i] = DataStreams.readInt(in);
        }
        int count = DataStreams.readShort(in);
        actions = new Vector();
        for(i = 0; i < count; i++)
        {
            int[] a = new int[DataStreams.readByte(in)];
            for(int j = 0; j < a.length; j++)
            {
                a[j] = DataStreams.readInt(in);
            }
            actions.addElement(a);
        }
        // linkIds holds the leader, then the follower count (-1 for no list), then the followers.
        int leaderId = DataStreams.readShort(in);
        count = DataStreams.readShort(in);
        linkIds = new int[2 + (count > 0 ? count : 0)];
        linkIds[0] = leaderId;
        linkIds[1] = count;
        for(i = 0; i < count; i++)
        {
            linkIds[2 + i] = DataStreams.readShort(in);
        }
        linkTiles = new int[5][3];
        for(i = 0; i < linkTiles.length; i++)
        {
            for(int j = 0; j < 3; j++)
            {
                linkTiles[i][j] = DataStreams.readByte(in);
            }
        }
        applyMove();
    }

    /**
     * Runs once every saved unit is back in mapActors and the maps are loaded.
     */
    public final void restoreLinks()
    {
        leader = linkIds[0] == -1 ? null : (BattleUnit) game.mapActors.elementAt(linkIds[0]);
        followers = null;
        if(linkIds[1] != -1)
        {
            followers = new Vector();
            for(int i = 2; i < linkIds.length; i++)
            {
                followers.addElement(game.mapActors.elementAt(linkIds[i]));
            }
        }
        target = findLink(linkTiles[0]);
        accessory = findLink(linkTiles[1]);
        extraSlot = findLink(linkTiles[2]);
        attackSlot = findLink(linkTiles[3]);
        carried = findLink(linkTiles[4]);
        linkIds = null;
        linkTiles = null;
    }

    private MapUnit findLink(int[] t)
    {
        return t[0] == -1 ? null : map.layers[t[0]].tiles[t[2]][t[1]].getTile();
    }
}
