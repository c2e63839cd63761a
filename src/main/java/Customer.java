/*
 * Models one customer who walks up a lane, waits for an order to be taken, loses patience over
 * time, and leaves either served or by walking out. Each frame the caller moves it with approach,
 * advances it with update and draws it with render. render also stores the screen position that
 * the particle bursts in update and addPatience start from. Patience runs from 0 to 1200000 and
 * drives the score, the drawn bar and the spark effects. serialize and restore turn the whole
 * state into a 16-int array and back.
 */
import javax.microedition.lcdui.Graphics;

public final class Customer
{
	/**
	 * approach sets WAITING once distance reaches 0, takeOrder sets ORDERED, finish sets SERVED,
	 * and patience reaching 0 sets WALKING_OUT.
	 */
	public static final int IDLE = 0, WAITING = 1, ORDERED = 2, SERVED = 3, WALKING_OUT = 4;
	public boolean finished = false;
	public int lane, distance, patience, state, stateTime, phase, variant, overlayIndex;
	public int[] partIds;

	// last drawn position, used as the particle origin
	public int screenX, screenY;

	public int effectTimer = 0;

	// packs the customer state into an int array
	public final int[] serialize()
	{
		// Slots 3 and 4 hold -1 when there are fewer parts, and restore depends on this exact slot
		// order, so the two methods must change together.
		int result[] = new int[16];

		result[0] = lane;
		result[1] = partIds.length;
		result[2] = partIds[0];
		result[3] = (partIds.length > 1) ? partIds[1] : -1;
		result[4] = (partIds.length > 2) ? partIds[2] : -1;
		result[5] = state;
		result[6] = patience;
		result[7] = stateTime;
		result[8] = variant;
		result[9] = overlayIndex;
		result[10] = finished ? 1 : 0;
		result[11] = distance;
		result[12] = phase;
		result[13] = screenX;
		result[14] = screenY;
		result[15] = effectTimer;

		return result;
	}

	// restores the customer state from an array made by serialize()
	public final void restore(final int[] seed)
	{
		if(seed == null) return;

		lane = seed[0];
		// Part slot 0 is always copied, so the array must describe at least one part.
		partIds = new int[seed[1]];
		partIds[0] = seed[2];
		if(partIds.length > 1) partIds[1] = seed[3];
		if(partIds.length > 2) partIds[2] = seed[4];

		state = seed[5];
		patience = seed[6];
		stateTime = seed[7];
		variant = seed[8];
		overlayIndex = seed[9];
		finished = (seed[10] != 0);
		distance = seed[11];
		phase = seed[12];
		screenX = seed[13];
		screenY = seed[14];
		effectTimer = seed[15];
	}

	public Customer(int lane)
	{
		// Patience starts at 85% to 94% of the 1200000 maximum. For example, a draw of 7 gives
		// 1200000 * 92 / 100 = 1104000.
		patience = 1200000 * (85 + (ParticleSystem.random.nextInt() & 0xffff) % 10) / 100;

		this.lane = lane;
		
		// A coin flip moves the head variant from the range 0..2 into 3..5.
		int secondSet = ((ParticleSystem.random.nextInt() & 1) == 0) ? 1 : 0;
		overlayIndex = (ParticleSystem.random.nextInt() & 0xffff) % 20;
		variant = (ParticleSystem.random.nextInt() & 0xffff) % 3;
		
		if (secondSet != 0)
			variant += 3;
		// number of parts grows with level and elapsed time, at most 3
		int delta = GameScene.level * 1000 + (GameScene.elapsed * (GameScene.level + 5) / 1000) + ((ParticleSystem.random.nextInt() & 0xfffffff) % 2400);
		// Each 2500 of delta adds one part. For example, level 2 at elapsed 0 gives a delta of
		// 2000 to 4399, so the order has one or two parts.
		int n = (1 + (delta / 2500));

		if (n > 3)
			n = 3;
		
		this.partIds = new int[n];
		
		// retry a part whose unit is not available
		for (int i = 0; i < n; ++i) {
			// Part ids come from 2..4 or 11..13. The same slot is drawn again until the maker unit
			// for that id exists in GameScene.units.
			this.partIds[i] = ((ParticleSystem.random.nextInt() & 1) == 0 ? 11 : 2) + (ParticleSystem.random.nextInt() & 0xffff) % 3;
			if (GameScene.units[Unit.makerOf[this.partIds[i]]] == null)
				--i;
		}
		
		this.distance = 32767;
		// nextInt can be negative, so phase lies in -32766..32766 and the sway in render spans
		// about -4..4 pixels.
		this.phase = ParticleSystem.random.nextInt() % 32767;

		this.state = IDLE;
	}

	public final boolean takeOrder()
	{
		if (distance != 0)
			return false;
		
		switch (state)
		{
		case WAITING:
			GameScene.laneRoutes[lane] = partIds;
			state = ORDERED;
			// The bonus shrinks as the wait grows. An order taken at once adds 300000, one taken
			// at 10000 ms adds 150000, and from 20000 ms on the amount is not positive and
			// addPatience ignores it.
			addPatience((int)((20000 - stateTime) * 1200000L / 20000L / 4L));
			stateTime = 0;

			return true;
		}
		
		return false;
	}

	private void addPatience(int amount)
	{
		if(amount <= 0) return;

		patience += amount;

		if (patience > 1200000)
			patience = 1200000;
		
		// The burst has one particle plus one per fifth of the maximum added, so a 300000 bonus
		// emits 2.
		GameScene.dust.emit(1 + amount * 5 / 1200000, screenX, screenY, 20000, 20000, 0, 0, 0, 0, 2000, 500, 1, 0, 0);
	}

	public final void finish()
	{
		if (finished)
			return;
		GameScene.clearLaneRoute(lane);
		// Leftover patience gives a small bonus. With 3 parts at full patience, x is 3 and the
		// score added is 12.
		final int x = (patience * partIds.length * 9 / 8 / 1200000);
		GameScene.addScore(partIds.length * 3 + x);
		finished = true;
		stateTime = 0;
		state = SERVED;
		GameScene.customersServed++;
	}

	public final void update(final long deltaTime)
	{
		stateTime += deltaTime;
		
		if ((state != WALKING_OUT && state != SERVED) && (stateTime > 5000)) {
			// Decay starts only after 5000 ms in the current state, so the timer resets in
			// approach and takeOrder each give a grace period. Decay speeds up with level and
			// elapsed time and slows with upgradeLevels[3].
			patience -= deltaTime * (11 + (GameScene.level*2) - 3 * (GameScene.upgradeLevels[3])) * (540000 + GameScene.elapsed) / 2160000L;
			if (patience <= 0) {
				patience = 0;
				stateTime = 0;
				state = WALKING_OUT;
				GameScene.sparks.emit(4, screenX, screenY, 5000, 5000, 0, -2000, 5000, 3000, 1000, 300, 0, 5, 0);
			}
		}
		
		// Removal waits 1000 ms minus 100 per level, for example 700 ms at level 3.
		if ((state == SERVED || state == WALKING_OUT) && ((stateTime) > (1000-(GameScene.level*100)))) {
			GameScene.removeCustomer(this);
			if (state == WALKING_OUT) {
				GameScene.customersLost++;
				GameScene.walkOuts++;
			}
		}
		
		// low patience: emit sparks, more often the lower it gets
		if (patience < 120000) {
			this.effectTimer += deltaTime;
			// The interval falls from 1500 ms at patience 120000 to 500 ms at 0. Subtracting it
			// from the timer, instead of zeroing the timer, keeps the leftover time.
			final int delta = 500 + ((patience * 10000) / 1200000);
			if (this.effectTimer > delta) {
				this.effectTimer -= delta;
				GameScene.sparks.emit(1, screenX, screenY, 5000, 5000, 0, -2000, 5000, 3000, 1000, 300, 0, 5, 0);
			}
		}
	}

	public final void approach(final int amount, final int minDistance)
	{
		final int previousDistance = this.distance;
		this.distance -= amount;
		if (this.distance < 0) {
			this.distance = 0;
		}
		if (this.distance < minDistance) {
			this.distance = minDistance;
		}
		if (previousDistance != 0 && this.distance == 0) {
			this.state = WAITING;
			this.stateTime = 0;
		}
	}

	public final void render(final Graphics g, final int x, final int y)
	{
		final int swayX = x + this.phase * 10 / 65535;
		// At the starting distance of 32767, a lane 0 customer is drawn about 24 pixels left of
		// and 149 pixels above the position it reaches at distance 0.
		final int drawX = swayX - this.distance * (50 + this.lane * 15) / 65535;
		int drawY = y - this.distance * 300 / 320 * 320 / 65535;
		screenX = drawX;
		screenY = drawY - 32;
		g.drawImage(GameScene.customerBody, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
		
		// bob while leaving
		if (this.state == SERVED || state == WALKING_OUT) {
			drawY += (ParticleSystem.sinTable[this.stateTime & 255]) * 32 / 1536;
		}
		if (this.distance != 0) {
			// icon drawn in three clipped pieces that wobble apart
			g.setClip(drawX - 32, drawY - 8, 32, 32);
			g.clipRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			
			g.drawImage(GameScene.customerHeads[this.variant], drawX, drawY - (256 + ParticleSystem.sinTable[(this.distance / 8) & 255]) * 32 / 4000,
						Graphics.HCENTER | Graphics.BOTTOM);
			
			g.setClip(drawX, drawY - 8, 32, 32);
			g.clipRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			
			g.drawImage(GameScene.customerHeads[this.variant], drawX, drawY - (256 + ParticleSystem.sinTable[(this.distance / 8 + 128) & 255]) * 32 / 4000,
						Graphics.HCENTER | Graphics.BOTTOM);
			
			g.setClip(drawX - 32, drawY - 8 - 32, 64, 32);
			g.clipRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			
			g.drawImage(GameScene.customerHeads[this.variant], drawX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
			g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
		} else {
			g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			g.drawImage(GameScene.customerHeads[this.variant], drawX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
		}
		
		final int iconHeight = GameScene.customerHeads[this.variant].getHeight();
		final int barHeight = GameScene.patienceBars[0].getHeight();
		// Only bar frames 0 to 2 are reachable. Patience from about 1028572 up gives 2, and
		// patience below about 514286 gives 0.
		g.drawImage(GameScene.patienceBars[this.patience * 7 / 3 / 1200000], drawX, drawY - iconHeight - barHeight, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(GameScene.customerOverlays[this.overlayIndex], drawX, drawY - iconHeight - barHeight, Graphics.TOP | Graphics.HCENTER);
		if (this.patience < 360000) {
			// Below 30% of the maximum, an extra marker shows, stepping through four frames at one
			// every 200 ms of elapsed time.
			g.drawImage(GameScene.impatienceFrames[(GameScene.elapsed / 200) & 3], drawX, drawY - iconHeight - barHeight * 3 / 4 + (ParticleSystem.sinTable[(GameScene.elapsed / 16 + this.phase) & 255]) * 32 / 2048, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
}
