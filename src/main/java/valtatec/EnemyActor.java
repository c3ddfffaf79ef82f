/*
 * Shared enemy behaviour: a byte state machine with a 16-entry stack, tile paths traced with a
 * line algorithm, and hit tests against a centred box. update runs each tick. It advances the
 * animation, handles death and incoming hits, then acts on the current state, passing unlisted
 * states to the subclass's onTick. Patrol points, hitbox size and the starting states come from
 * readExtra, and subclasses supply the attack, recovery and timing hooks. Paths live in two
 * alternating sets, so a new line can be traced without losing the active one.
 */
package valtatec;

import java.io.DataInputStream;

public abstract class EnemyActor extends SpriteBase
{
    /**
     * Indexed [x sign + 1][y sign + 1], each sign in -1..1, giving the facing code for one of
     * eight directions; the centre entry 0 is no movement.
     */
    public static final byte[][] directionTable = new byte[][] { { -6, -7, -8 },
            { 5, 0, 9 }, { 6, 7, 8 }
    };
    /**
     * Ticks to wait in state 6 before striking; the subclass sets it through setAttackDelay.
     */
    protected byte attackDelay;
    /**
     * Facing that is restored when the enemy gets home in state 4.
     */
    private byte targetDirection;
    /**
     * Tile column and row where the chase began; 0,0 also counts as unset in state 1.
     */
    private byte homeCol;
    private byte homeRow;
    /**
     * Which of the two path sets (0 or 1) stepPath follows.
     */
    private byte pathSet;
    /**
     * Index into patrolX and patrolY of the next patrol point.
     */
    private byte stepIndex;
    protected byte backOffTimer;
    /**
     * Current state. 1 patrols or waits, 2 pursues, 3 strikes, 4 returns home, 5 waits for an
     * opening, 6 delays an attack, 7 advances, 8 backs off, 9 follows a back-off, and 10 waits to
     * spawn; other values go to onTick.
     */
    protected byte state;
    private byte[] stateStack;
    private boolean patrolLoop;
    /**
     * This and the statics below are scratch values for moveLine shared by every instance, so each
     * trace overwrites the last.
     */
    private static byte pathCount;
    private static byte stepX;
    private static byte stepY;
    private static int deltaX;
    private static int deltaY;
    private static int pathError;
    private static byte pathStartX;
    private static byte pathStartY;
    /**
     * Two path sets of 36 tile points each, ending at the first -1; addPathPoint writes at most 35
     * points, so one -1 always remains.
     */
    private byte[][] pathXs;
    private byte[][] pathYs;
    private byte pathStep;
    /**
     * x, y, width and height in pixels; width and height come from readExtra, and x and y from
     * updateHitbox.
     */
    public int[] hitbox;
    /**
     * Number of saved states under state; each push and pop moves it by one.
     */
    private byte stackTop;
    /**
     * Static scratch used by updateHitbox, advance and state 8; each caller overwrites it.
     */
    protected static int offsetX2;
    protected static int offsetY;
    /**
     * True while a patrol path is being walked; patrol traces a new line when it is false.
     */
    protected boolean hasPath;
    /**
     * Up to eight patrol tiles; an X of -1 marks an empty entry.
     */
    private byte[] patrolX;
    private byte[] patrolY;

    public abstract void endAttack();

    public abstract void recover();

    public abstract boolean takeHit(int attack, byte dir, byte effect);

    public final void updateHitbox()
    {
        // Centres the box on the position; for example, a 32 by 16 box at (100, 50) starts at (84,
        // 42).
        offsetX2 = -(this.hitbox[2] >> 1);
        offsetY = -(this.hitbox[3] >> 1);
        this.hitbox[0] = getX() + offsetX2;
        this.hitbox[1] = getY() + offsetY;
    }

    public final void removeIfDone()
    {
        if (SpriteBase.sprites.getFlag(this.spriteId))
        {
            SpriteBase.sprites.removeSprite(this.type);
        }
    }

    public final void backOff()
    {
        // Saves the pose, turns to the mirror of the current facing, plays the pose from
        // normalizeDir(5), and pushes state 8 with the subclass's back-off time.
        saveState(this.facing, this.frameIndex, this.frameTick);
        setDir(mirrorDir(this.facing));
        setDir(normalizeDir((byte) 5));
        setBackOffTime();
        pushState((byte) 8);
    }

    public final void faceTarget()
    {
        int dx;
        int sx;
        // A difference of 4 pixels or less counts as aligned on that axis.
        if ((dx = SpriteBase.player.getX() - getX()) > 4)
        {
            sx = 1;
        }
        else if (dx < -4)
        {
            sx = -1;
        }
        else
        {
            sx = 0;
        }

        int dy;
        int sy;
        if ((dy = SpriteBase.player.getY() - getY()) > 4)
        {
            sy = 1;
        }
        else if (dy < -4)
        {
            sy = -1;
        }
        else
        {
            sy = 0;
        }
        // For example, a player with larger x and larger y gives sx = 1 and sy = 1, so the lookup
        // is table[2][2] = 8.
        setDir(directionTable[sx + 1][sy + 1]);
        setDir(normalizeDir((byte) 0));
    }

    protected void afterBackOff()
    {
        // Goes back to the saved pose and heads for the current path point, leaving state 9;
        // otherwise it stays in 9 and tries again next tick.
        if (SpriteBase.resources.nextRandom() < 64 || isPlayerOpen())
        {
            restoreState();
            turnToward(getX() / 16, getY() / 8, this.pathXs[this.pathSet][this.pathStep],
                    this.pathYs[this.pathSet][this.pathStep]);
            popState();
        }
    }

    public final void startAttack(byte dir)
    {
        setDir(dir);
        pushState((byte) 3);
    }

    /**
     * Returns a direction whose pose would hit the player, or -128 if there is none; it only
     * probes when the sprite manager reports the player near. Poses are probed with setDir and
     * hitTest, and facing, frame and tick are put back afterwards so the shown pose does not
     * change.
     */
    public final byte chooseMove()
    {
        byte result = -128;
        if (SpriteBase.sprites.isNear(this, SpriteBase.player))
        {
            int dx = getX() - SpriteBase.player.getX();
            int dy = getY() - SpriteBase.player.getY();
            byte savedFacing = this.facing;
            byte savedFrame = this.frameIndex;
            byte savedTick = this.frameTick;
            byte move = normalizeDir((byte) 15);
            setDir(move);
            if (!hitTest(SpriteBase.player))
            {
                // Tries 15 when the enemy's y is greater than the player's, and 19 when it is
                // smaller.
                if (dy > 0)
                {
                    super.setDir((byte) 15);
                    if (hitTest(SpriteBase.player))
                    {
                        result = 15;
                        this.facing = savedFacing;
                        this.frameIndex = savedFrame;
                        this.frameTick = savedTick;
                        return result;
                    }
                }
                else if (dy < 0)
                {
                    super.setDir((byte) 19);
                    if (hitTest(SpriteBase.player))
                    {
                        result = 19;
                        this.facing = savedFacing;
                        this.frameIndex = savedFrame;
                        this.frameTick = savedTick;
                        return result;
                    }
                }
                // Candidates 16 to 18 are positive when the enemy's x is smaller than the
                // player's, and negative otherwise. 16 needs dy >= 0, 17 needs |dy| <= 8, and 18
                // needs dy <= 0.
                int sign = dx < 0 ? 1 : -1;
                for (byte candidate = 16; candidate <= 18; candidate++)
                {
                    if ((candidate != 16 || dy >= 0)
                            && (candidate != 17 || Math.abs(dy) <= 8)
                            && (candidate != 18 || dy <= 0))
                    {
                        byte dir = (byte) (candidate * sign);
                        super.setDir(dir);
                        if (hitTest(SpriteBase.player))
                        {
                            result = dir;
                            break;
                        }
                    }
                }
            }
            else
            {
                result = move;
            }
            this.facing = savedFacing;
            this.frameIndex = savedFrame;
            this.frameTick = savedTick;
        }
        return result;
    }

    public final void returnHome()
    {
        // Traces from the current tile to home without tile checks and makes that the active path,
        // then pushes state 4.
        moveLine((byte) (getX() / 16), (byte) (getY() / 8), this.homeCol, this.homeRow, false,
                false);
        pushState((byte) 4);
    }

    public final boolean canReachPlayer()
    {
        byte col = (byte) (SpriteBase.player.getX() / 16);
        byte row = (byte) (SpriteBase.player.getY() / 8);
        // With savePath true, this only checks for a floor-only line from home to the player's
        // tile; the active path is kept.
        return moveLine(this.homeCol, this.homeRow, col, row, true, true);
    }

    public final boolean hasLineOfSight()
    {
        // Floor-checked line from the enemy's tile to the player's tile; on success it also
        // becomes the active path.
        return moveLine((byte) (getX() / 16), (byte) (getY() / 8),
                (byte) (SpriteBase.player.getX() / 16), (byte) (SpriteBase.player.getY() / 8), true,
                false);
    }

    /**
     * Moves one step along facing, and only when the tile there is floor.
     */
    protected final void advance()
    {
        offsetX2 = getX() + getOffsetX(this.facing, true);
        offsetY = getY() + getOffsetY(this.facing, true);
        byte tile = SpriteBase.map.solidTileAt(offsetX2, offsetY);
        if (SpriteBase.map.isFloor(tile))
        {
            moveTo(offsetX2, offsetY, false);
        }
    }

    public final void onDefeat()
    {
        SpriteBase other;
        // With spawnId -1 the enemy is defeated for good: its flag is set and the sprite removed.
        // Boss kinds 24 to 26 also push the area-end state.
        if (this.spawnId == -1)
        {
            SpriteBase.sprites.setFlag(this.spriteId, true);
            SpriteBase.sprites.removeSprite(this.type);
            if (isBoss())
            {
                SpriteBase.resources.pushState(IsoHemanCanvas.STATE_AREA_END);
            }
        }
        else if (SpriteBase.sprites.getFlag(this.spawnId))
        {
            SpriteBase.sprites.setFlag(this.spriteId, true);
            SpriteBase.sprites.removeSprite(this.type);
        }
        else if ((other = SpriteBase.sprites.getGlobalSprite(this.spawnId)) instanceof EnemyGate)
        {
            recover();
            restart();
            init();
            applyDifficulty();
            ((EnemyGate) other).setState(this.type);
        }
    }

    public final boolean canHit(SpriteBase other)
    {
        return SpriteBase.sprites.isInside(other, this.hitbox[0], this.hitbox[1], this.hitbox[2],
                this.hitbox[3]);
    }

    public final void readExtra(DataInputStream in) throws Exception
    {
        // Reads eight patrol pairs, then a start index and the hitbox size in tiles of 16 by 8
        // pixels.
        for (byte index = 0; index < 8; index++)
        {
            this.patrolX[index] = in.readByte();
            this.patrolY[index] = in.readByte();
        }
        this.stepIndex = in.readByte();
        this.hitbox[2] = in.readByte() * 16;
        this.hitbox[3] = in.readByte() * 8;
        // A start index of 8 means no patrol; state 1 then stays in place until the player is in
        // range.
        this.patrolLoop = this.stepIndex != 8;
        updateHitbox();
        // Rebuilds the stack with state 1 at the bottom, and 10 on top when asleep so that it
        // waits to spawn first.
        this.stackTop = 0;
        pushState((byte) 1);
        if (!this.awake)
        {
            pushState((byte) 10);
        }
        this.hasPath = false;
        this.hurt = false;
        this.striking = false;
        this.pathStep = 0;
        this.attackDelay = 0;
        this.backOffTimer = 0;
        this.pathSet = 0;
        this.homeRow = 0;
        this.homeCol = 0;
    }

    private final boolean isBoss()
    {
        if (this.kind != 24 && this.kind != 25 && this.kind != 26)
        {
            return false;
        }
        return true;
    }

    public final boolean isDying()
    {
        // Dying poses use facing codes 20 to 24, with either sign.
        SpriteBase.tmpX = Math.abs(this.facing);
        if (SpriteBase.tmpX >= 20 && SpriteBase.tmpX < 25)
        {
            return true;
        }
        return false;
    }

    public final boolean isWalking()
    {
        // Walking poses use codes 5 to 9, with either sign.
        SpriteBase.tmpX = Math.abs(this.facing);
        if (SpriteBase.tmpX >= 5 && SpriteBase.tmpX < 10)
        {
            return true;
        }
        return false;
    }

    public abstract void onAttack(byte dir);

    public EnemyActor(IsoHemanCanvas canvas, TileMap map, SpriteManager manager, byte kind)
    {
        super(canvas, map, manager, kind);
        // Both path sets start empty, with all entries -1.
        this.pathXs = new byte[2][36];
        this.pathYs = new byte[2][36];
        for (int i = 0; i < 2; i++)
        {
            clearPaths(i);
        }
        this.stateStack = new byte[16];
        this.patrolX = new byte[8];
        this.patrolY = new byte[8];
        this.hitbox = new int[4];
    }

    /**
     * Traces a Bresenham line between two tiles into the set not in use. It returns false when
     * checkTiles is set and a tile before the end is not floor. On success the new set becomes
     * active and pathStep restarts, unless savePath is true. For example, (2,3) to (5,4) doubles
     * the deltas to 6 and 2, takes the x branch with error -2, and records (2,3), (3,3), (4,4),
     * (5,4).
     */
    protected boolean moveLine(byte startX, byte startY, byte endX, byte endY, boolean checkTiles,
            boolean savePath)
    {
        pathStartX = startX;
        pathStartY = startY;
        deltaX = endX - pathStartX;
        deltaY = endY - pathStartY;
        byte newSet = (byte) (this.pathSet == 0 ? 1 : 0);
        clearPaths(newSet);
        pathCount = 0;
        // The start tile is always stored and never tile-checked.
        addPathPoint(newSet, false);
        stepX = (byte) (deltaX < 0 ? -1 : 1);
        stepY = (byte) (deltaY < 0 ? -1 : 1);
        // Doubling keeps the error term in whole numbers.
        deltaX = Math.abs(deltaX << 1);
        deltaY = Math.abs(deltaY << 1);

        label83: do
        {
            if (deltaX > deltaY)
            {
                pathError = (deltaY << 1) - deltaX;
                do
                {
                    if (pathStartX == endX)
                    {
                        break label83;
                    }
                    if (pathError >= 0)
                    {
                        pathStartY += stepY;
                        pathError -= deltaX;
                    }
                    pathStartX += stepX;
                    pathError += deltaY;
                }
                while (addPathPoint(newSet, checkTiles) || pathStartX == endX);
                return false;
            }
            pathError = (deltaX << 1) - deltaY;
            while (pathStartY != endY)
            {
                if (pathError >= 0)
                {
                    pathStartX += stepX;
                    pathError -= deltaY;
                }
                pathStartY += stepY;
                pathError += deltaX;
                if (!addPathPoint(newSet, checkTiles) && pathStartY != endY)
                {
                    return false;
                }
            }
        }
        while (false);

        if (!savePath)
        {
            this.pathStep = 0;
            this.pathSet = newSet;
        }
        return true;
    }

    /**
     * Moves one step along facing toward the current path point, turning to the next point on
     * reaching that tile; it returns false once the path has run out.
     */
    protected final boolean stepPath(boolean updateBox)
    {
        byte nextX;
        if ((nextX = this.pathXs[this.pathSet][this.pathStep]) == -1)
        {
            return false;
        }
        byte nextY = this.pathYs[this.pathSet][this.pathStep];
        int col = getX() / 16;
        int row = getY() / 8;
        if (col == nextX && row == nextY)
        {
            nextPathStep(col, row);
        }
        int offX = getOffsetX(this.facing, true);
        int offY = getOffsetY(this.facing, true);
        moveTo(getX() + offX, getY() + offY, false);
        if (updateBox)
        {
            updateHitbox();
        }
        return true;
    }

    /**
     * Advances the path index; when the next entry is -1 the path is over and the pose from
     * normalizeDir(0) is set.
     */
    protected final boolean nextPathStep(int col, int row)
    {
        this.pathStep++;
        byte nx = this.pathXs[this.pathSet][this.pathStep];
        byte ny = this.pathYs[this.pathSet][this.pathStep];
        if (nx != -1 && ny != -1)
        {
            turnToward(col, row, nx, ny);
            return true;
        }
        setDir(normalizeDir((byte) 0));
        return false;
    }

    /**
     * Past 35 points the line keeps going without storing, and those points count as passable.
     */
    protected final boolean addPathPoint(byte set, boolean checkTiles)
    {
        if (pathCount >= 35)
        {
            return true;
        }
        this.pathXs[set][pathCount] = pathStartX;
        this.pathYs[set][pathCount] = pathStartY;
        pathCount++;
        if (checkTiles)
        {
            byte tile = SpriteBase.map.attrAt(pathStartX, pathStartY);
            if (!SpriteBase.map.isFloor(tile))
            {
                return false;
            }
        }
        return true;
    }

    protected final void turnToward(int fromX, int fromY, int toX, int toY)
    {
        // Clamps each difference to -1..1 before the lookup; for example, (3,3) to (5,2) gives
        // (1,-1), so the lookup is table[2][0] = 6.
        int dirX = toX - fromX;
        int dirY = toY - fromY;
        if (dirX > 1)
        {
            dirX = 1;
        }
        else if (dirX < -1)
        {
            dirX = -1;
        }
        if (dirY > 1)
        {
            dirY = 1;
        }
        else if (dirY < -1)
        {
            dirY = -1;
        }
        byte dir = directionTable[dirX + 1][dirY + 1];
        if (this.facing != dir)
        {
            setDir(dir);
        }
    }

    public final void attackAfterDelay(byte dir)
    {
        setAttackDelay();
        // Saves the attack direction with frame and tick 0; state 6 restores it when the delay
        // runs out.
        saveState(dir, (byte) 0, (byte) 0);
        setDir(normalizeDir((byte) 0));
        pushState((byte) 6);
    }

    public final void patrol()
    {
        if (!this.hasPath)
        {
            // An out-of-range index or an empty entry sends the patrol back to its first point.
            if (this.stepIndex < 0 || this.stepIndex >= 8 || this.patrolX[this.stepIndex] == -1)
            {
                restart();
            }
            moveLine((byte) (getX() / 16), (byte) (getY() / 8), this.patrolX[this.stepIndex],
                    this.patrolY[this.stepIndex], false, false);
            this.stepIndex++;
        }
        this.hasPath = stepPath(true);
    }

    public final boolean isPlayerOpen()
    {
        if (!SpriteBase.player.isGuarding(SpriteBase.player.facing))
        {
            return true;
        }
        return false;
    }

    protected final void popState()
    {
        // Pushes and pops must stay paired; the stack holds 16 entries.
        this.stackTop--;
        this.state = this.stateStack[this.stackTop];
    }

    /**
     * Precondition: targetState must be somewhere on the stack.
     */
    protected final void popStatesUntil(int targetState)
    {
        while (this.state != targetState)
        {
            popState();
        }
    }

    protected final void pushState(byte newState)
    {
        this.stateStack[this.stackTop] = this.state;
        this.stackTop++;
        this.state = newState;
    }

    public final void restart()
    {
        // Empties the stack, puts state 1 back, and places the enemy on its first patrol point in
        // pixels.
        this.stackTop = 0;
        pushState((byte) 1);
        this.hasPath = false;
        this.stepIndex = 0;
        moveTo(this.patrolX[this.stepIndex] * 16, this.patrolY[this.stepIndex] * 8, false);
        updateHitbox();
        faceTarget();
    }

    private final void clearPaths(int set)
    {
        for (int index = 0; index < 36; index++)
        {
            this.pathXs[set][index] = -1;
            this.pathYs[set][index] = -1;
        }
    }

    protected abstract void setAttackDelay();

    protected abstract void setBackOffTime();

    public final void setHome(byte col, byte row, byte dir)
    {
        this.homeCol = col;
        this.homeRow = row;
        this.targetDirection = dir;
    }

    public final void fallBack()
    {
        setDir(mirrorDir(this.facing));
        setDir(normalizeDir((byte) 0));
    }

    public void update(byte dirX, byte dirY)
    {
        // advanced is the result advanceFrame gave this tick; several states act on it.
        boolean advanced = advanceFrame();
        SpriteBase.resources.logDebug(this.type, this.facing, "update enemy");
        if (this.awake)
        {
            // At zero hp the enemy first switches to the dying pose. When that animation reports
            // done, it awards the score and runs onDefeat; nothing else runs meanwhile.
            if (this.hp <= 0)
            {
                if (!isDying())
                {
                    setDir(normalizeDir((byte) 20));
                }
                else if (advanced)
                {
                    this.awake = false;
                    SpriteBase.player.addScore(this.score);
                    onDefeat();
                }
                return;
            }
            // While stunned, the cooldown ticks down and no hits are taken.
            if (isStunned())
            {
                this.cooldown--;
            }
            else if (SpriteBase.sprites.canHit(SpriteBase.player, this) && takeHit(
                    SpriteBase.player.currentAttack, SpriteBase.player.facing, (byte) -1))
            {
                // A landed hit clears advanced, so no state acts on an animation finishing this
                // tick.
                advanced = false;
            }
        }
        SpriteBase.resources.logDebug(this.type, this.state * 100, "update enemy");
        switch (this.state)
        {
            case 1:
                if (!this.awake)
                {
                    break;
                }
                byte move;
                // If the player is in the hitbox and either a hitting pose or a clear line exists,
                // the enemy pursues. It records home first if it patrols or home is unset.
                if (canHit(SpriteBase.player) && ((move = chooseMove()) != -128 || hasLineOfSight()))
                {
                    if (this.patrolLoop
                            || this.homeCol == 0 && this.homeRow == 0)
                    {
                        setHome((byte) (getX() / 16), (byte) (getY() / 8), this.facing);
                    }
                    pushState((byte) 2);
                    break;
                }
                if (!this.patrolLoop)
                {
                    break;
                }
                patrol();
                break;
            case 2:
                if (canHit(SpriteBase.player))
                {
                    if ((move = chooseMove()) == -128)
                    {
                        // With no hitting pose, pursuit goes on while the enemy still walks toward
                        // a player who is not airborne, or while the player is reachable from home
                        // and visible; otherwise it goes home.
                        if ((stepPath(false) && isWalking()
                                && !SpriteBase.player.isAirborne(SpriteBase.player.facing))
                                || (canReachPlayer() && hasLineOfSight()))
                        {
                            break;
                        }
                        returnHome();
                        break;
                    }
                    onAttack(move);
                    break;
                }
                returnHome();
                break;
            case 3:
                this.striking = true;
                if (advanced)
                {
                    endAttack();
                    break;
                }
                if (SpriteBase.sprites.canHit(this, SpriteBase.player))
                {
                    SpriteBase.player.takeHit(this.attack, this.facing, this.effectId);
                    break;
                }
                break;
            case 4:
                boolean hitPlayer = canHit(SpriteBase.player);
                // true when the player is not guarding in their current facing.
                boolean blocked = isPlayerOpen();
                // Pursuit resumes by popping back to state 2 when the player is in range, not
                // guarding, reachable and visible.
                if (hitPlayer && blocked && canReachPlayer() && hasLineOfSight())
                {
                    popStatesUntil(2);
                    break;
                }
                stepPath(false);
                if (isWalking())
                {
                    break;
                }
                // Home reached: facing is restored, and stepIndex steps back one so that patrol
                // retargets the same point.
                this.facing = this.targetDirection;
                this.hasPath = false;
                this.stepIndex = (byte) (this.stepIndex - 1);
                popStatesUntil(1);
                break;
            case 5:
                if (SpriteBase.resources.nextRandom() >= 64 && !isPlayerOpen())
                {
                    break;
                }
                popState();
                break;
            case 6:
                // Counts attackDelay down. At zero it swaps state 6 for 3 with the saved
                // direction, but falls back if no pose hits the player now.
                if (this.attackDelay == 0)
                {
                    popState();
                    restoreState();
                    pushState((byte) 3);
                    if (chooseMove() == -128)
                    {
                        setDir(normalizeDir((byte) 0));
                        popState();
                    }
                    break;
                }
                this.attackDelay = (byte) (this.attackDelay - 1);
                break;
            case 7:
                if (advanced)
                {
                    recover();
                    turnToward(getX() / 16, getY() / 8, this.pathXs[this.pathSet][this.pathStep],
                            this.pathYs[this.pathSet][this.pathStep]);
                    break;
                }
                advance();
                break;
            case 8:
                if (this.backOffTimer == 0)
                {
                    popState();
                    faceTarget();
                    pushState((byte) 9);
                    break;
                }
                this.backOffTimer = (byte) (this.backOffTimer - 1);
                // Moves along facing while the next tile is floor; a blocked tile ends the
                // back-off early by zeroing the timer.
                offsetX2 = getX() + getOffsetX(this.facing, true);
                offsetY = getY() + getOffsetY(this.facing, true);
                byte tile = SpriteBase.map.solidTileAt(offsetX2, offsetY);
                if (SpriteBase.map.isFloor(tile))
                {
                    moveTo(offsetX2, offsetY, false);
                    break;
                }
                this.backOffTimer = 0;
                break;
            case 9:
                afterBackOff();
                break;
            case 10:
                SpriteBase other;
                // Follows its spawner while that sprite exists. Once it is gone, a roll at or
                // below spawnRange wakes the enemy; otherwise it is removed.
                if ((other = SpriteBase.sprites.getGlobalSprite(this.spawnId)) == null)
                {
                    if (SpriteBase.resources.nextRandom() <= this.spawnRange)
                    {
                        this.awake = true;
                        popState();
                        faceTarget();
                    }
                    else
                    {
                        SpriteBase.sprites.removeSprite(this.type);
                    }
                    break;
                }
                moveTo(other.getX(), other.getY(), false);
                break;
            default:
                onTick(advanced);
        }
    }

    protected abstract void onTick(boolean ticked);

}
