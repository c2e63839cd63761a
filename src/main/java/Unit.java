import javax.microedition.lcdui.Image;

/**
 * Interactive game object. Its state can be saved to and restored from an
 * 18-int array.
 */
public final class Unit
{

    public static final int[] costTable = { 0, 0, 6, 9, 11, 0, 0, 0, 0, 0, 0, 4, 7, 10 };

    public static final int[] scoreTable = { 0, 0, 0, 0, 2, 0, 3, 2, 1, 3, 2, 3 };

    public static Image[] images = new Image[12];
    public static Image[] altImages = new Image[12];


    // 0=idle, 1=timer running, 2=ready
    public int    state;    
    public int    timer;    
    public int    owner;    
    public int    slot2;    
    public int    kind   = 0; 
    public int    group;    
    public int    moves;    
    public int    maxMoves;
    public int    bonus  = 0;
    public int    flag   = 0;

    // Used while this unit sits in a lane slot:
    public int[]  targets;   // lane route pieces to be delivered
    public int[]  assigned;  // pieces delivered so far, matched against targets


    public static int limit = 200;

    public final int[] toArray()
    {
        int[] data = new int[18];

        // data[0..7]  = scalar fields
        data[0] = state;
        data[1] = timer;
        data[2] = owner;
        data[3] = slot2;
        data[4] = kind;
        data[5] = group;
        data[6] = moves;
        data[7] = maxMoves;

        // data[8..15] = route and delivery arrays
        if ( targets == null )
        {
            data[8] = 0;
        } else
        {
            data[8] = targets.length;
            if ( targets.length > 0 ) data[9] = targets[0];
            if ( targets.length > 1 ) data[10] = targets[1];
            if ( targets.length > 2 ) data[11] = targets[2];
        }

        if ( assigned == null )
        {
            data[12] = 0;
        } else
        {
            data[12] = assigned.length;
            if ( assigned.length > 0 ) data[13] = assigned[0];
            if ( assigned.length > 1 ) data[14] = assigned[1];
            if ( assigned.length > 2 ) data[15] = assigned[2];
        }

        data[16] = bonus;
        data[17] = flag;
        return data;
    }

    public final void restore(int[] arr)
    {
        if ( arr == null ) return;

        // Restore shared fields from indices 0–7.
        state = arr[0];
        timer = arr[1];
        owner = arr[2];
        slot2 = arr[3];
        kind = arr[4];
        group = arr[5];
        moves = arr[6];
        maxMoves = arr[7];

        // Restore route and delivery arrays from indices 8–15.
        int targetCount = arr[8];
        if ( targetCount == 0 )
        {
            targets = null;
        } else
        {
            targets = new int[targetCount];
            if ( targetCount > 0 ) targets[0] = arr[9];
            if ( targetCount > 1 ) targets[1] = arr[10];
            if ( targetCount > 2 ) targets[2] = arr[11];
        }

        int assignedCount = arr[12];
        if ( assignedCount == 0 )
        {
            assigned = null;
        } else
        {
            assigned = new int[assignedCount];
            if ( assignedCount > 0 ) assigned[0] = arr[13];
            if ( assignedCount > 1 ) assigned[1] = arr[14];
            if ( assignedCount > 2 ) assigned[2] = arr[15];
        }

        // Restore bonus and flag from indices 16–17.
        bonus = arr[16];
        flag = arr[17];
    }

    public Unit()
    {
    }

    //  entity initialisation constructor
    public Unit( int kind, int group, int moves, int slot3, int slot4,
          int bonus, int flag )
    {
        this.reset();
        this.kind   = kind;
        this.group  = group;
        this.moves  = moves;
        this.maxMoves = moves;
        this.owner  = slot3;
        this.slot2  = slot4;
        this.bonus  = bonus;
        this.flag   = flag;
    }

    /** Reset state and timer and restore the move count. */
    public final void reset()
    {
        this.state = 0;
        if ( this.group == 0 )
        {
            this.state = 2;
        }

        this.timer = 0;
        this.moves = this.maxMoves;

    }

    // -------------------------------------------------------------------
    //  tryPlace  -  handles an interaction with this unit.
    //  Return true = handled,  false = not handled
    // -------------------------------------------------------------------

    public final boolean tryPlace(int changeTimer)
    {
        int i;

        // Lane slots.
        for ( i = 0; i < 3; i++ )
        {
            if ( GameScene.counters[i] == null || this != GameScene.counters[i] )
            {
                continue;
            }

            int qSize = GameScene.laneQueues[i].size();
            // Empty queue
            if ( qSize == 0 )
            {
                return true;
            }

            Customer  target = ( Customer ) GameScene.laneQueues[i].firstElement();
            // Head of the queue already finished
            if ( target.finished )
            {
                if ( GameScene.laneQueues[i].size() <= 1 )
                {
                    return true;
                }

                return false;
            }

            target.takeOrder();
            if ( GameScene.laneRoutes[i] != null && this.targets == null )
            {
                // Take over this lane's route and start a delivery array for it.
                this.targets = GameScene.laneRoutes[i];
                if ( this.assigned == null )
                {
                    this.assigned = new int[this.targets.length];
                }

                // Register the delivery array with the lane owning this route.
                for ( int j = 0; j < 3; j++ )
                {
                    if ( this.targets == GameScene.laneRoutes[j] )
                    {
                        GameScene.laneStacks[j] = this.assigned;
                        break;
                    }
                }

                return true;
            }

            return tryCapture();
        }

        if ( this == GameScene.bin )
        {
            settle();
            return true;
        }

        if ( this == GameScene.storeRoom )
        {
            return tryDrop( changeTimer );
        }

        // Out of moves: start the timer if this kind is still needed somewhere.
        if (this.kind != 0 && this.group > 0 && this.moves == 0)
        {
            if (this.state == 1)
            {
                return false;
            } else
            {
                int coinCount = 0;

                for (int laneIdx = 0; laneIdx < 3; ++laneIdx) 
				{
                    coinCount += countOccurrences(GameScene.laneRoutes[laneIdx], this.kind);
                    coinCount -= countMatches(GameScene.laneStacks[laneIdx], this.kind);
                }

                if (GameScene.leftState == this.kind) 
				{
                    --coinCount;
                }

                if (GameScene.rightState == this.kind) 
				{
                    --coinCount;
                }

                if (coinCount <= 0) 
				{
                    return true;
                } else 
				{
					// Start timer.
                    GameScene.pauseTimer = this.owner; 
                    this.timer = this.group;
                    this.state = 1;
                    return true;
                }
            }
        }
        
        if ( this.state == 2 && this.moves > 0 && ( GameScene.leftState == 0 || GameScene.rightState == 0 ) )
        {
            // Put this kind into whichever side is free.
            if (GameScene.leftState == 0) 
			{
                GameScene.leftState = this.kind;
            } else 
			{
                GameScene.rightState = this.kind;
            }

            --this.moves;
            if (this.group > 0) { this.state = 0;}

            GameScene.pauseTimer = this.group == 0 ? this.owner : this.slot2;
            return true;

        } else if ( this.state == 2 )
        {
            // Both sides hold kind + 10: restore moves and clear both sides.
            if (GameScene.leftState == this.kind + 10 && GameScene.rightState == this.kind + 10) 
			{
                this.moves = this.maxMoves;
                GameScene.rightState = 0;
                GameScene.leftState = 0;
            }

            return true;
        } else
        {
            return false;
        }
    }

    // -------------------------------------------------------------------
    //  tryDrop  -  interaction with the boss unit.
    // -------------------------------------------------------------------
    private boolean tryDrop(int newKind) 
    {
        if ( this.state != 1 && this.moves == 0)
        {
            // Start timer.
            this.kind = newKind; 
            this.timer = this.group;
            this.state = 1; 
            return true;

        } else if ( this.moves != 0 && GameScene.leftState == 0 && GameScene.rightState == 0)
        {
            // Put this kind on both sides.
            GameScene.leftState = GameScene.rightState = this.kind;
            --this.moves;
            this.state = 0;

            // Update per-kind count.
            if ( this.kind == 21 )
            {
            	GameScene.refillsFetched[0]++;
			} else if ( this.kind == 22 )
            {
            	GameScene.refillsFetched[1]++;
			} else if ( this.kind == 23 )
            {
            	GameScene.refillsFetched[2]++;
			} 
            
            GameScene.refillTaken = 1;
            return true;

        } else  if ( this.moves != 0 && (GameScene.leftState != 0 || GameScene.rightState != 0) )
        {
            GameScene.emptyHands(); 
			GameScene.refillBlocked = true;
            return true;
        } else 
		{
            return false;
        }
    }

    // -------------------------------------------------------------------
    //  settle  -  clears a side whose piece is no longer needed by any lane.
    // -------------------------------------------------------------------
    private static void settle() 
    {
        if (GameScene.leftState == 0 && GameScene.rightState == 0) return;// Both sides are empty.

        if ( GameScene.leftState < 21 )
        {
            // Count pieces still needed.
            int i, j, k;
            for ( i = j = k = 0; k < 3; ++k ) 
			{
                i += countOccurrences(GameScene.laneRoutes[k], GameScene.rightState);
                i -= countMatches(GameScene.laneStacks[k], GameScene.rightState);
                j += countOccurrences(GameScene.laneRoutes[k], GameScene.leftState);
                j -= countMatches(GameScene.laneStacks[k], GameScene.leftState);
            }
            if (GameScene.leftState == GameScene.rightState) { --j; }

            if (j <= 0 && GameScene.leftState != 0) 
			{
				// Clear
                GameScene.leftState = 0;
                 ++GameScene.itemsBinned;
            }

            if (i <= 0 && GameScene.rightState != 0) 
			{
				// Clear
                GameScene.rightState = 0;
                 ++GameScene.itemsBinned;
            }

        } 
    }

    // -------------------------------------------------------------------
    //  tryCapture  -  deliver the left and right pieces and check completion
    // -------------------------------------------------------------------
    private boolean tryCapture()
    {
        if ( this.targets == null ) 
		{
            return false;
        }

        if ( GameScene.leftState != 0 && canAssign(GameScene.leftState) ) 
		{
            // Update per-piece counts.
            if ( GameScene.leftState == 11 )
            {
                GameScene.pastriesServed[0]++;

            } else if ( GameScene.leftState == 12 )
            {
            	GameScene.pastriesServed[1]++;

            } else if ( GameScene.leftState == 13 )
            {
            	GameScene.pastriesServed[2]++;

            } else if ( GameScene.leftState == 2 )
            {
                GameScene.drinksServed[0]++;

            } else if ( GameScene.leftState == 3 )
            {
                GameScene.drinksServed[1]++;

            } else if ( GameScene.leftState == 4 )
            {
                GameScene.drinksServed[2]++;
            }

            GameScene.leftState = 0;// Clear delivered piece
        }

        if ( GameScene.rightState != 0 && canAssign(GameScene.rightState) )
        {
            int piece = GameScene.rightState;

            GameScene.rightState = 0;// Clear delivered piece

            // Update per-piece counts.
            if ( piece == 11 )
            {
            	GameScene.pastriesServed[0]++;

            } else if ( piece == 12 )
            {
            	GameScene.pastriesServed[1]++;

            } else if ( piece == 13 )
            {
            	GameScene.pastriesServed[2]++;
            } else if ( piece == 2 )
            {
            	GameScene.drinksServed[0]++;

            } else if ( piece == 3 )
            {
            	GameScene.drinksServed[1]++;

            } else if ( piece == 4 )
            {
            	GameScene.drinksServed[2]++;
                
            }
        }

        // Last delivery slot filled: finish the queue head using this route.
        if ( this.assigned[this.assigned.length - 1] != 0 )
        {
            for ( int i = 0; i < 3; i++ )
            {
                if ( GameScene.counters[i] == null || this != GameScene.counters[i] )
                {
                    continue;
                }
                Customer head = ( Customer ) GameScene.laneQueues[i].firstElement();
                if ( head.partIds == this.targets )
                {
                    head.finish();
                    GameScene.dust.emit(1, 40, 140, 2000, 2000, 0, 0, 0, 0, 2000, 500, 0, 0, 0);
                    GameScene.dust.emit(3, head.screenX, head.screenY, 20000, 20000, 0, 0, 0, 0, 2000, 500, 1, 0, 0);
                }
                break;
            }

            return true;
        }
        return true;
    }

    // -------------------------------------------------------------------
    //  canAssign  -  store the piece if targets still need it
    // -------------------------------------------------------------------
    private boolean canAssign(int piece)
    {
        // How many times this kind appears in targets []?
        int needed = countOccurrences( this.targets, piece );

        if ( needed <= 0 )
        {
            return false;
        }

        // How many times has it already been assigned?
        int already = countMatches( this.assigned, piece );

        if ( already >= needed )
        {
            return false;
        }

        // Find an empty assigned[] slot for this piece.
        for ( int j = 0; j < this.assigned.length; j++ )
        {
            if ( this.assigned[j] == 0 )
            {
                this.assigned[j] = piece;
                return true;
            }
        }
        return false;
    }

    //  Count occurrences of 'piece' in array.
    private static int countOccurrences(int[] arr, int piece)
    {
        if (arr == null) { return 0;}
        int count = 0;
        for (int i = 0; i < arr.length; i++) 
		{
            if (arr[i] == piece) { ++count; }
        }

        return count;
    }

    //  Count occurrences of 'value' in arr.
    public static int countMatches(int arr[], int value)
    {
        if (arr == null) { return 0;}
        int count = 0;
        for (int i = 0; i < arr.length; i++)
        {
            if (arr[i] == value) { ++count; }
        }

        return count;
    }
    // -------------------------------------------------------------------
    //  tick  -  count the timer down by the elapsed time
    // -------------------------------------------------------------------
    public final void tick( long elapsed )
    {
        if ( this.timer <= 0 )
        {
            return;
        }

        this.timer = ( int ) ( this.timer - elapsed );

        if ( this.timer <= 0 )
        {
            this.timer = 0;
            this.state = 2;

            if ( this.kind != 0 && this.moves == 0 )
            {
               this.moves++;
            }
            
        }
    }
}
