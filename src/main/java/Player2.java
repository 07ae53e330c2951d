/*
 * Controls the player character. Each update reads key state from GameScreen and sets velocity,
 * jumps, switches, attacks, special key sequences and throws; it then applies gravity and moves
 * through the tile map with collision. Positions are kept in 8.8 fixed point and copied to the
 * sprite in pixels after moving. The chosen animState selects an animation, shifted by 12 at power
 * level 1, and attack frames probe breakable objects and monsters. Hazards damage the player
 * through checkHit, which starts a short invulnerability during which render blinks the sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 
{	
	/**
	 * Successive presses cycle 1, 2, 0; power level 1 pins it to 0, so only the short attack
	 * animation plays.
	 */
	private int attackStep = 0;                // Attack step (for combos)
		
	public Sprite sprite;
    public boolean collided = false;           // Touched a solid tile during the last move
		
    /**
     * Base plus facing for standing (0), moving up (4), moving down (6) and attacks (8, 10);
     * walking uses 2 or 3 directly.
     */
    public int animState = 1;  
    /**
     * -1 matches no animState, so the next update always calls setAnimation.
     */
    public int lastAnimState = -1;
    /**
     * Set to 0 by negative horizontal movement and 1 by positive; it is static, so every Player2
     * shares it, and it is added to animation bases and to the thrown object type.
     */
    public static int facing = 1;  
    
    private boolean attacking = false;         // Is player attacking?
	public int health = (GameScreen._difficulty == 0) ? 15 : 10;    
    public int stamina = 15;                   // Stamina points
    public int powerLevel = 0;                 // Current power level (0 = normal, 1 = super)
    
    /**
     * Static and untouched by reset(); checkHit lowers it when health reaches 0.
     */
    public static int lives;                   // Number of extra lives / remaining tries
	
	public int[] keyHistory = new int[4];      // Stores the history of key presses (for special move detection)	
	public int idleTimer = 0;                  // Counts how long player has been idle (no moves)
	
	private int invulnerableTimer = 0;         // Timer used for timed invulnerability after getting hit
    /**
     * Zeroed only on landing in moveWithCollision; a jump needs it below 2, so at most two jumps
     * happen before touching down.
     */
    private int jumpCount = 0;                 // Counter of jumps since last ground contact
        
    public short ammo = 0;                     // Projectile count
    /**
     * A throw sets it to 50, and it drops by one per update; the special sequences also require it
     * at 0 or below.
     */
    public short cooldown = 0;                 // Cooldown between throws
    
    /**
     * Both velocities are 8.8 fixed-point units per update.
     */
    public int velocityX = 0;                  // Horizontal move delta
    public int velocityY = 0;                  // Vertical move delta
    
    /**
     * 16 * 512 is 8192, which is pixel 32; fixedY starts at pixel 40.
     */
    public int fixedX = 16 * 512;              // Player position (scrolled)
    public int fixedY = 20 * 512;              // Player position (scrolled)
    
	/**
	 * Zeroed whenever velocityY turns negative; once it reaches 1, falling frames stop striking.
	 */
	public int comboCount = 0;                 // Combo counter for hits made while falling
		
	public Player2()
	{
        sprite = new Sprite(animState, fixedX >> 8, fixedY >> 8);
	}
    
    /**
     * Restores per-life values only; position, velocity, jumpCount, lives, cooldown, timers,
     * keyHistory and comboCount keep their current values.
     */
    public final void reset()
    {
		collided = false;
		animState = 1;
        lastAnimState = -1;
		facing = 1;
        
        attacking = false;

		health = (GameScreen._difficulty == 0) ? 15 : 10;
		stamina = 15;		
		powerLevel = 0;
        
        ammo = 0;
    }
    
	public final void update(SpriteManager sprites)
	{			
		int res = 0;
		
		if (invulnerableTimer > 0) invulnerableTimer--;	
        if (cooldown > 0) cooldown--;
			
		if (GameScreen._scriptIDX == -1)  // If idling / running under user control
		{

			// ***** Horizontal movement *****
			
		    if ((GameScreen.keysStates & 0x420) != 0) velocityX = 12800 / GameScreen._averageFps;
			// Releasing keys zeroes velocity; with both masks held, the negative one is tested
			// last and wins. At 15 fps the speed is 12800 / 15 = 853, about 3.3 pixels per update.
			if ((GameScreen.keysUp & 0x420) != 0) velocityX = 0;
		
			if ((GameScreen.keysStates & 0x204) != 0)	velocityX = -12800 / GameScreen._averageFps;
			if ((GameScreen.keysUp & 0x204) != 0) velocityX = 0;		
			
			// ***** Jump *****
			
			if ((GameScreen.keysDown & 0x602) != 0 && velocityY < 0x100)
			{	
				// The jump is refused while falling at 0x100 (one pixel per update) or faster; at
				// 15 fps it sets -28750 / 15 = -1916, about 7.5 pixels per update upward.
				if (jumpCount < 2)
				{
					velocityY = -28750 / GameScreen._averageFps;
					jumpCount++;
				}
			}
			
			if ((GameScreen.keysDown & 0x40) != 0)  // Switches
			{
				for (int i = 0; i < 60; i++)
				{
					if (GameScreen._projectiles[i] == null) continue;

					// A switch the player stands at opens its target

					if (GameScreen._projectiles[i].targetIndex >= 0 &&
						GameScreen._projectiles[i].sprite.posX >= sprite.posX - 8 &&
						GameScreen._projectiles[i].sprite.posX <= sprite.posX + 8 &&
						GameScreen._projectiles[i].sprite.posY <= sprite.posY + 2 &&
						GameScreen._projectiles[i].sprite.posY >= sprite.posY - 30)
					{
						// targetIndex names a slot in _projectiles: that object gets holdState -1
						// so its opening animation runs and its tile marks move, while the switch
						// is unlinked, frozen by holdState 1 and moved to its next frame.
						GameScreen._currentTargetIDX = GameScreen._projectiles[i].targetIndex;
						GameScreen._projectiles[GameScreen._projectiles[i].targetIndex].holdState = -1;
						GameScreen._projectiles[i].targetIndex = -1;
						GameScreen._projectiles[i].holdState = 1;							
						GameScreen._projectiles[i].sprite.frameIndex++;								
						GameScreen.startCinematic(20);
						
						// Clearing the held bit stops the same press from also throwing below,
						// since the throw tests keysStates.
						GameScreen.keysStates &= ~0x40;
						break;
					}
				}
			}
					
			if ((GameScreen.keysDown & 0x100) != 0)  // Player attacks
			{		
				attacking = true;
				attackStep++;
				
                if (attackStep > 2) attackStep = 0;	
								
				if (powerLevel == 1) attackStep = 0;
			}
			
			// Any new press resets the idle timer and shifts keyHistory so index 0 holds the
			// newest press.
			if (GameScreen.keysDown != 0)
			{
				idleTimer = 0;
				
				keyHistory[3] = keyHistory[2];
				keyHistory[2] = keyHistory[1];								
				keyHistory[1] = keyHistory[0];
				keyHistory[0] = GameScreen.keysDown;
                			
				// Also check for any tricks / spells
								
				if ((keyHistory[3] & 4) != 0 && (keyHistory[2] & 0x20) != 0 &&
					(keyHistory[1] & 0x20) != 0 && (keyHistory[0] & 0x100) != 0 &&
					stamina >= 8 &&	cooldown <= 0 && GameScreen._levelNumber > 3)
				{
					// Each of the three sequences costs 8 stamina and needs cooldown at 0 or below
					// and a level number above 3; the third also needs collided to be false.
					attackStep = 0;
					GameScreen.spawnProjectile(5, fixedX >> 8, fixedY >> 8, 0);							
					stamina -= 8;
					
					GameScreen._redraw = true;
				}
				
				if ((keyHistory[3] & 0x20) != 0 && (keyHistory[2] & 4) != 0 && 
					(keyHistory[1] & 4) != 0 && (keyHistory[0] & 0x100) != 0 &&
					stamina >= 8 && cooldown <= 0 && GameScreen._levelNumber > 3)
				{
					attackStep = 0;
					GameScreen.spawnProjectile(4, fixedX >> 8, fixedY >> 8, 0);		
					stamina -= 8;
					
					GameScreen._redraw = true;
				}
					
				if ((keyHistory[3] & 4) != 0 && (keyHistory[2] & 4) != 0 && 
					(keyHistory[1] & 0x40) != 0 && (keyHistory[0] & 0x100) != 0 &&
					!collided && stamina >= 8 && cooldown <= 0 && GameScreen._levelNumber > 3)
				{					
					GameScreen.spawnProjectile(6, fixedX >> 8, fixedY >> 8, 0);
					stamina -= 8;							
						
					GameScreen._redraw = true;
				}				
			}
			
			if ((GameScreen.keysStates & 0x40) != 0 && ammo > 0 && cooldown <= 0) // Player throws projectiles
			{
                // Skip the throw when the kick trick may have been entered

                if (keyHistory[1] != 4 || collided || cooldown > 0 || GameScreen._levelNumber <= 3)
                {
                    // Spawns type 7 or 8 by facing; Enemy removes those types after their first
                    // successful strike.
                    GameScreen.spawnProjectile(7 + facing, fixedX >> 8, fixedY >> 8, 0);
                    cooldown = 50;
					
                    ammo--;
					GameScreen._redraw = true;
                }
			}
			
			// Any press zeroes this counter, so 30 updates without one clear keyHistory and a
			// sequence must be keyed within that window.
			idleTimer++;
			
			if (idleTimer >= 30) 
			{
				idleTimer = 0; 
				keyHistory[3] = keyHistory[2] = keyHistory[1] = keyHistory[0] = 0;
			}
		}
		
		// velocityX is zeroed after input has been read, so the player stands still until the
		// attack animation finishes.
		if (attacking)
		{
			// Short attacks

			if (attackStep < 2)			
				animState = 8 + facing;
			else
				animState = 10 + facing;
			
			velocityX = 0;
		}
		
		// Regains one stamina point every 300 ticks, up to 15.
		if (GameScreen._tickCount % 300 == 0 && stamina < 15) 
		{ 
		    stamina++; 
		    GameScreen._redraw = true;
		}
		
		// Main physics code (gravity)
		
		if (GameScreen._averageFps == 0) GameScreen._averageFps = 15;		
		// Integer division runs left to right: at 15 fps, 1600 / 15 = 106, times 25 = 2650,
		// divided by 15 = 176 added per update.
		velocityY += 1600 / GameScreen._averageFps * 25 / GameScreen._averageFps;		
	 
		// Moves before the scroll clamps below, which then correct fixedX.
		moveWithCollision();		
		
		// For horizontal motion, also handle walking animation
						
		if (velocityX < 0) 
		{             
		    animState = 2;
		    facing = 0;
		    
			// Keeps the player at least 3 pixels right of scrollX; the other clamp keeps it 5
			// pixels inside the far edge of the 128-pixel window.
			if (fixedX < (MapScene.scrollX + 3) << 8)
			{
				fixedX = (MapScene.scrollX + 3) << 8;
				velocityX = 0;
			}			
		}	
		else if (velocityX > 0) 
		{
		    animState = 3;
		    facing = 1;
		    
			if (fixedX > (MapScene.scrollX + 128 - 5) << 8)
			{
				fixedX = (MapScene.scrollX + 128 - 5) << 8;
				velocityX = 0;
			}
		}
					
		else
            if (!attacking) animState = 0 + facing;
		
		// Also handle jumping / falling animation
								
		if (velocityY > 0) 
		{
			if (!attacking) animState = 6 + facing;
		}
		else if (velocityY < 0)
		{
			// Moving up clears collided and the combo, so the third sequence and the throw treat
			// the player as airborne.
			collided = false;
			comboCount = 0;
			
			if (!attacking) animState = 4 + facing;
		}
				
		// Power level 1 selects the matching animation 12 slots further on.
		if (animState != lastAnimState)
		{
            lastAnimState = animState;
            sprite.setAnimation(lastAnimState + 12 * powerLevel);			
        }
        
		sprite.posX = fixedX >> 8;
		sprite.posY = fixedY >> 8;

        // res is 1 on the first tick of each frame, and only then does the probe below run.
        res = sprite.advance(sprites, false);		
								
		// Animation update
		
		boolean noGround = (animState == 6 || animState == 7) && comboCount < 1;
				
		// Falling frames (6 or 7) strike monsters until one hit raises comboCount to 1, which ends
		// noGround.
		if (attacking || noGround)
		{
			if (res == 1)
			{
				// At the beginning of each image, check for collision, depending on anchor point

				short s = sprites.anchorIds[sprites.animationFrames[sprite.animIndex][sprite.frameIndex]];
				
				if (sprites.groupPoints[s].length > 0)
				{					
					// Breakable objects are struck only by attacks, not by falling.
					if (!noGround)
					{
						for (int i = 0; i < 60; i++)
						{
							if (GameScreen._projectiles[i] == null || !GameScreen._projectiles[i].selfDestruct) continue;

							if (Math.abs(GameScreen._projectiles[i].sprite.posX - sprite.posX) < 32)
								GameScreen._projectiles[i].checkHit(sprite.posX, sprite.posY, sprites.groupPoints[s], sprites.groupFlags[s]);
						}
					}					

					for (int i = 0; i < 10; i++)
					{
						if (GameScreen._monster[i] == null) continue;

						if (Math.abs(GameScreen._monster[i].sprite.posX - sprite.posX) < 32)
						{
							int result = GameScreen._monster[i].tryHit(sprite.posX, sprite.posY, sprites.groupPoints[s], sprites.groupFlags[s], facing);

							// If a hit on float enemy was achieved, increase combo

							if (result != 0 && noGround)
								comboCount++;
						}
					}
				}
			}
		}
						
		// Standing is restored only once the non-looping attack animation has finished; the next
		// update loads it through lastAnimState.
		if (sprite.finished && attacking)
		{
			animState = 0 + facing;
			attacking = false;
		}		
	}
	
	/**
	 * Tests each (dx, dy) probe point from (x, y) against a 16 by 30 box centered on the sprite's
	 * x and ending at its y. The first hit deals hitPoints, halved at difficulty 0 (7 becomes 3),
	 * and grants 64 updates of invulnerability.
	 */
	public final int checkHit(int x, int y, short[] pm, short hitPoints)
	{
		if (invulnerableTimer > 0) return 0;
		
		for (int i = 0; i < pm.length / 2; i++)
		{
			if (GameScreen.hitTest(x + pm[i * 2], y + pm[i * 2 + 1], sprite.posX - 8, sprite.posY - 30, 16, 30))
			{
			    health -= (GameScreen._difficulty == 0) ? (hitPoints >> 1) : hitPoints;
				
				GameScreen.playSound(3);
				
				// Reaching 0 health costs a life and starts cinematic 21; health is not restored
				// here.
				if (health <= 0)
				{
					GameScreen.playSound(5);
					lives--;            // Decrease remaining lives
									
					GameScreen.startCinematic(21);
				}
				
				GameScreen._redraw = true;
				invulnerableTimer = 64;
			
				return 1;
			}
		}
		
		return 0;
	}
	
	public final void render(Graphics gc, SpriteManager spr)
	{	
		// Skips drawing on odd invulnerability ticks, so the player blinks while protected.
		if ((invulnerableTimer % 2) == 0)
            sprite.paint(gc, spr, MapScene.scrollX, MapScene.scrollY);
	}
	
    /**
     * Moves the position by the velocity, reading 16-pixel map cells only when the leading edge
     * crosses into a new cell. The box is 16 pixels wide (2048 is 8 pixels each side) and 30
     * pixels tall above fixedY.
     */
    private void moveWithCollision()
    {
        if (velocityX == 0 && velocityY == 0) return;

        int signX = velocityX >= 0 ? 1 : -1;
        int signY = velocityY >= 0 ? 1 : -1;

        // Leading edge of the bounding box in the direction of motion (8.8 fixed point)
        int lstX = fixedX + 2048 * signX;
        // Moving down, the leading edge is the feet at fixedY; moving up, it is the head, (1 - -1)
        // * 3840 = 7680, which is 30 pixels higher.
        int lstY = fixedY - (1 - signY) * 3840;

        // Player collision bounding box on current level map (Lst is for current state)
        int lstXInMapCellsDelta = (lstX >> 8) / 16 + signX;
        // Current and next indices carry the same one-cell shift, so checkX and checkY are true
        // exactly when the leading edge changes cell.
        int lstYInMapCellsDelta = (lstY >> 8) / 16 + signY;

        int nextX = lstX + velocityX;
        int nextY = lstY + velocityY;

        int nextXInMapCellsDelta = (nextX >> 8) / 16 + signX;
        int nextYInMapCellsDelta = (nextY >> 8) / 16 + signY;

        if (velocityX == 0) nextXInMapCellsDelta = lstXInMapCellsDelta;
        if (velocityY == 0) nextYInMapCellsDelta = lstYInMapCellsDelta;

        boolean checkX = (lstXInMapCellsDelta != nextXInMapCellsDelta);
        boolean checkY = (lstYInMapCellsDelta != nextYInMapCellsDelta);

        int vx = velocityX;
        int vy = velocityY;

        // A move that stays within the same cells needs no map lookups.
        if (!checkX && !checkY) 
        {
            fixedX += vx;
            fixedY += vy;

            return;
        }

        // These are the trailing edge's cells; each delta below is the box's span in cells on that
        // axis and bounds the scan across the leading edge.
        int prevXInMapCellsDelta = ((fixedX - 2048 * signX) >> 8) / 16 + signX;
        int prevYInMapCellsDelta = ((fixedY - (1 + signY) * 3840) >> 8) / 16 + signY;

        int deltaXInMapCells = (lstXInMapCellsDelta - prevXInMapCellsDelta + signX) * signX;
        int deltaYInMapCells = (lstYInMapCellsDelta - prevYInMapCellsDelta + signY) * signY;

        int x = lstXInMapCellsDelta;
        int y = lstYInMapCellsDelta;

        collided = false;

        while (checkX || checkY)
        {
            // Vertical crossing: scans the box's columns back from x, against the horizontal
            // direction, in row y; a solid tile, or a special tile while moving down, stops
            // vertical motion.
            for (int i = 1; checkY && i <= deltaXInMapCells; i++) 
            {
                int k = x - (signX * i);

                boolean c = MapScene.isSolid(k, y) || MapScene.isSpecialTile(k, y) && velocityY > 0;

                if (c) 
                {
                    if (y == 0 && signY > 0) System.out.println("zero");
                    // Landing while moving down allows jumping again.
                    if (signY > 0) jumpCount = 0;
                    collided = true;
                    checkY = false;
                    velocityY = 0;
                    break;
                }
            }

            // Horizontal crossing: scans the box's rows back from y in column x; a solid tile
            // stops horizontal progress, but velocityX is kept.
            for (int i = 1; checkX && i <= deltaYInMapCells; i++) 
            {
                if (MapScene.isSolid(x, y - (i * signY))) 
                {
                    checkX = false;
                    collided = true;
                    break;
                }
            }
            // When both axes cross at once, the diagonal cell alone also blocks both.
            if (checkX && checkY) 
            {
                if (MapScene.isSolid(x, y)) 
                {
                    checkX = false;
                    checkY = false;
                    velocityY = 0;
                    collided = true;
                }
            }

            // Advances one cell at a time until each axis reaches its target cell, so a fast move
            // still tests every cell between.
            if (checkX) 
            {
                x += signX;
                checkX = (x != nextXInMapCellsDelta);
            }

            if (checkY) 
            {
                y += signY;
                checkY = (y != nextYInMapCellsDelta);
            }
        }

        // Each axis's move is cut only when it would pass the limit from the final cells x and y:
        // moving positive with x = 5, the limit is 5 * 16 * 256 - 1 = 20479 minus lstX.
        if (collided)
        {
            // Clamp the move so the box stops at the edge of the blocking cell
            int nearest = (x * 16 << 8) - signX;
            if (signX < 0) nearest += 4096;
            int nearestY = (y * 16 << 8) - signY;
            if (signY < 0) nearestY += 4096;

            nearest -= lstX;
            nearestY -= lstY;

            if ((vx - nearest) * signX > 0) vx = nearest;
            if ((vy - nearestY) * signY > 0) vy = nearestY;
        }

        fixedX += vx;
        fixedY += vy;
    }
}
