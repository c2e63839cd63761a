/*
 * Models one station the player uses, which can be a lane counter, the bin, the store room, or a
 * producing unit with timed brewing and limited stock. Which role applies is found by comparing
 * this instance with GameScene's static slots. interact is the entry point: it reads and changes
 * the shared hands, lane routes, delivery arrays and pause timer in GameScene, dispatching to
 * handOver, binUnneeded or fetchRefill. tick counts a started timer down and marks the unit ready.
 * toArray and restore save and reload the fields as a flat 18-int record.
 */
import javax.microedition.lcdui.Image;

/**
 * Interactive game object. Its state can be saved to and restored from an
 * 18-int array.
 */
public final class Unit
{

    public static final int[] makerOf = { 0, 0, 6, 9, 11, 0, 0, 0, 0, 0, 0, 4, 7, 10 };

    public static final int[] scoreTable = { 0, 0, 0, 0, 2, 0, 3, 2, 1, 3, 2, 3 };

    public static Image[] images = new Image[12];
    public static Image[] altImages = new Image[12];


    // 0=idle, 1=timer running, 2=ready
    public int    state;    
    /**
     * Time left on a started brew; tick subtracts elapsed time and sets state 2 when it reaches
     * zero.
     */
    public int    timer;    
    /**
     * Copied to GameScene.pauseTimer when a brew starts, or on pickup from a unit whose brewTime
     * is 0.
     */
    public int    busyTime;    
    /**
     * Copied to GameScene.pauseTimer on pickup from a unit with a nonzero brewTime.
     */
    public int    pickupTime;    
    /**
     * The piece code this unit hands out; it is compared against lane routes and hands.
     */
    public int    kind   = 0; 
    /**
     * Loaded into timer when a brew starts; 0 marks a unit that is always ready and never brews.
     */
    public int    brewTime;    
    public int    stock;    
    /**
     * The value that reset and the kind + 10 refill in interact restore stock to.
     */
    public int    maxStock;
    public int    bonus  = 0;
    public int    flag   = 0;

    // Used while this unit sits in a lane slot:
    public int[]  targets;   // lane route pieces to be delivered
    /**
     * A 0 entry is a free slot; handOver treats a nonzero last entry as a completed order.
     */
    public int[]  assigned;  // pieces delivered so far, matched against targets


    public static int limit = 200;

    public final int[] toArray()
    {
        // Layout: 0-7 hold the scalars; 8 holds the targets length and 9-11 its first three
        // entries; 12 holds the assigned length and 13-15 its first three entries; 16 holds bonus
        // and 17 holds flag. Entries past the third are not kept.
        int[] data = new int[18];

        // data[0..7]  = scalar fields
        data[0] = state;
        data[1] = timer;
        data[2] = busyTime;
        data[3] = pickupTime;
        data[4] = kind;
        data[5] = brewTime;
        data[6] = stock;
        data[7] = maxStock;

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
        // A null record leaves the unit unchanged; otherwise 18 entries are read.
        if ( arr == null ) return;

        // Restore shared fields from indices 0–7.
        state = arr[0];
        timer = arr[1];
        busyTime = arr[2];
        pickupTime = arr[3];
        kind = arr[4];
        brewTime = arr[5];
        stock = arr[6];
        maxStock = arr[7];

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
    public Unit( int kind, int brewTime, int stock, int busyTime, int pickupTime,
          int bonus, int flag )
    {
        // reset runs while brewTime and maxStock are still 0, so a new unit starts in state 2 with
        // timer 0 whatever brewTime is passed.
        this.reset();
        this.kind   = kind;
        this.brewTime  = brewTime;
        this.stock  = stock;
        this.maxStock = stock;
        this.busyTime  = busyTime;
        this.pickupTime  = pickupTime;
        this.bonus  = bonus;
        this.flag   = flag;
    }

    /** Reset state and timer and restore the stock. */
    public final void reset()
    {
        this.state = 0;
        // With no brew time, the unit is ready at once.
        if ( this.brewTime == 0 )
        {
            this.state = 2;
        }

        this.timer = 0;
        this.stock = this.maxStock;

    }

    // -------------------------------------------------------------------
    //  interact  -  handles an interaction with this unit.
    //  Return true = handled,  false = not handled
    // -------------------------------------------------------------------

    public final boolean interact(int refillKind)
    {
        int i;

        // Lane slots.
        for ( i = 0; i < 3; i++ )
        {
            // The first lane whose counter is this unit decides the result.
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

            // The head is cast to Customer, so laneQueues must hold Customer objects.
            Customer  target = ( Customer ) GameScene.laneQueues[i].firstElement();
            // Head of the queue already finished
            if ( target.finished )
            {
                // A finished head counts as handled only when it is alone in the queue.
                if ( GameScene.laneQueues[i].size() <= 1 )
                {
                    return true;
                }

                return false;
            }

            // takeOrder runs on every interaction with an unfinished head.
            target.takeOrder();
            // Claiming a route keeps the lane's very array and delivers nothing; pieces are handed
            // over on later calls through handOver.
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

            // Reached when the unit already has a route or the lane has none.
            return handOver();
        }

        if ( this == GameScene.bin )
        {
            binUnneeded();
            return true;
        }

        if ( this == GameScene.storeRoom )
        {
            return fetchRefill( refillKind );
        }

        // Out of stock: start the timer if this kind is still needed somewhere.
        if (this.kind != 0 && this.brewTime > 0 && this.stock == 0)
        {
            if (this.state == 1)
            {
                // A brew that is already running leaves the call unhandled.
                return false;
            } else
            {
                // needed is the count of this kind still missing across the lanes, minus one for
                // each hand holding it. Two lanes needing one each, one already delivered and a
                // left hand holding one give 2 - 1 - 1 = 0, so no brew starts.
                int needed = 0;

                for (int laneIdx = 0; laneIdx < 3; ++laneIdx) 
				{
                    needed += countOccurrences(GameScene.laneRoutes[laneIdx], this.kind);
                    needed -= countMatches(GameScene.laneStacks[laneIdx], this.kind);
                }

                if (GameScene.leftHand == this.kind) 
				{
                    --needed;
                }

                if (GameScene.rightHand == this.kind) 
				{
                    --needed;
                }

                if (needed <= 0) 
				{
                    return true;
                } else 
				{
					// Start timer.
                    GameScene.pauseTimer = this.busyTime; 
                    this.timer = this.brewTime;
                    this.state = 1;
                    return true;
                }
            }
        }
        
        // A pickup needs a ready unit, stock left and a free hand; the left hand is filled first.
        if ( this.state == 2 && this.stock > 0 && ( GameScene.leftHand == 0 || GameScene.rightHand == 0 ) )
        {
            // Put this kind into whichever hand is free.
            if (GameScene.leftHand == 0) 
			{
                GameScene.leftHand = this.kind;
            } else 
			{
                GameScene.rightHand = this.kind;
            }

            --this.stock;
            // Only brewing units return to idle; a brewTime 0 unit stays ready while stock lasts.
            if (this.brewTime > 0) { this.state = 0;}

            GameScene.pauseTimer = this.brewTime == 0 ? this.busyTime : this.pickupTime;
            return true;

        } else if ( this.state == 2 )
        {
            // Both hands hold kind + 10: restore stock and clear both hands.
            if (GameScene.leftHand == this.kind + 10 && GameScene.rightHand == this.kind + 10) 
			{
                // Reached when both hands hold kind + 10, for example kind 11 with both hands
                // holding 21 from the store room. Any other hand state is still reported as
                // handled.
                this.stock = this.maxStock;
                GameScene.rightHand = 0;
                GameScene.leftHand = 0;
            }

            return true;
        } else
        {
            return false;
        }
    }

    // -------------------------------------------------------------------
    //  fetchRefill  -  interaction with the store room.
    // -------------------------------------------------------------------
    private boolean fetchRefill(int refillKind) 
    {
        // An empty, idle store room switches to refillKind and starts a brew without touching
        // pauseTimer; tick later gives it one unit of stock.
        if ( this.state != 1 && this.stock == 0)
        {
            // Start timer.
            this.kind = refillKind; 
            this.timer = this.brewTime;
            this.state = 1; 
            return true;

        } else if ( this.stock != 0 && GameScene.leftHand == 0 && GameScene.rightHand == 0)
        {
            // Put this kind in both hands.
            GameScene.leftHand = GameScene.rightHand = this.kind;
            --this.stock;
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

        } else  if ( this.stock != 0 && (GameScene.leftHand != 0 || GameScene.rightHand != 0) )
        {
            // With stock available but a hand busy, both hands are emptied and refillBlocked is
            // raised instead.
            GameScene.emptyHands(); 
			GameScene.refillBlocked = true;
            return true;
        } else 
		{
            // Reached while the store room is brewing with no stock.
            return false;
        }
    }

    // -------------------------------------------------------------------
    //  binUnneeded  -  clears a hand whose piece is no longer needed by any lane.
    // -------------------------------------------------------------------
    private static void binUnneeded() 
    {
        if (GameScene.leftHand == 0 && GameScene.rightHand == 0) return;// Both hands are empty.

        // Binning happens only while the left hand holds a code below 21.
        if ( GameScene.leftHand < 21 )
        {
            // Count pieces still needed.
            int i, j, k;
            // i and j are the remaining demand for the right-hand and left-hand pieces:
            // occurrences in all lane routes minus those already delivered.
            for ( i = j = k = 0; k < 3; ++k ) 
			{
                i += countOccurrences(GameScene.laneRoutes[k], GameScene.rightHand);
                i -= countMatches(GameScene.laneStacks[k], GameScene.rightHand);
                j += countOccurrences(GameScene.laneRoutes[k], GameScene.leftHand);
                j -= countMatches(GameScene.laneStacks[k], GameScene.leftHand);
            }
            // When both hands hold the same piece, the right hand claims the demand first. Both
            // holding 3 with one 3 needed gives i = 1 and j = 0, so only the left hand is cleared.
            if (GameScene.leftHand == GameScene.rightHand) { --j; }

            if (j <= 0 && GameScene.leftHand != 0) 
			{
				// Clear
                GameScene.leftHand = 0;
                 ++GameScene.itemsBinned;
            }

            if (i <= 0 && GameScene.rightHand != 0) 
			{
				// Clear
                GameScene.rightHand = 0;
                 ++GameScene.itemsBinned;
            }

        } 
    }

    // -------------------------------------------------------------------
    //  handOver  -  deliver the left and right pieces and check completion
    // -------------------------------------------------------------------
    private boolean handOver()
    {
        if ( this.targets == null ) 
		{
            return false;
        }

        // A hand is delivered and cleared only when canAssign stores its piece; a piece the order
        // does not need stays in the hand.
        if ( GameScene.leftHand != 0 && canAssign(GameScene.leftHand) ) 
		{
            // Update per-piece counts.
            if ( GameScene.leftHand == 11 )
            {
                GameScene.pastriesServed[0]++;

            } else if ( GameScene.leftHand == 12 )
            {
            	GameScene.pastriesServed[1]++;

            } else if ( GameScene.leftHand == 13 )
            {
            	GameScene.pastriesServed[2]++;

            } else if ( GameScene.leftHand == 2 )
            {
                GameScene.drinksServed[0]++;

            } else if ( GameScene.leftHand == 3 )
            {
                GameScene.drinksServed[1]++;

            } else if ( GameScene.leftHand == 4 )
            {
                GameScene.drinksServed[2]++;
            }

            GameScene.leftHand = 0;// Clear delivered piece
        }

        if ( GameScene.rightHand != 0 && canAssign(GameScene.rightHand) )
        {
            int piece = GameScene.rightHand;

            GameScene.rightHand = 0;// Clear delivered piece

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
            // canAssign fills the first free slot, so a nonzero last entry means every slot is
            // filled. Only the first lane whose counter is this unit is checked, and its head
            // finishes only if partIds is this same targets array.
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
                    // One particle appears near (40, 140) with about 1 px of spread, then three at
                    // the customer with about 10 px (20000 * 32 / 65536). Each lives 1500 to 2500.
                    GameScene.dust.emit(1, 40, 140, 2000, 2000, 0, 0, 0, 0, 2000, 500, 0, 0, 0);
                    GameScene.dust.emit(3, head.screenX, head.screenY, 20000, 20000, 0, 0, 0, 0, 2000, 500, 1, 0, 0);
                }
                break;
            }

            return true;
        }
        // Once a route exists, the call is reported as handled even when neither hand matched.
        return true;
    }

    // -------------------------------------------------------------------
    //  canAssign  -  store the piece if targets still need it
    // -------------------------------------------------------------------
    private boolean canAssign(int piece)
    {
        // How many times this kind appears in targets []?
        int needed = countOccurrences( this.targets, piece );

        // With targets {2, 11, 2}, assigned {2, 0, 0} and piece 2, needed is 2 and already is 1,
        // so piece 2 goes into slot 1. Callers never pass 0, which would match the free slots.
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
        // A null array counts as 0, so a lane with no route adds nothing.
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
        // A lane with no delivery array counts as 0.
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
        // Only a started timer is counted down.
        if ( this.timer <= 0 )
        {
            return;
        }

        // For example, timer 300 and elapsed 500 give -200, which is clamped to 0 and makes the
        // unit ready.
        this.timer = ( int ) ( this.timer - elapsed );

        if ( this.timer <= 0 )
        {
            this.timer = 0;
            this.state = 2;

            // Only one unit is added, and only when stock had run out, so each brew yields a
            // single pickup.
            if ( this.kind != 0 && this.stock == 0 )
            {
               this.stock++;
            }
            
        }
    }
}
