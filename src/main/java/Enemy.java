/*
 * Models a non-player game object whose type code, chosen in the constructor, sets its hit points,
 * its per-tick interaction and whether it blocks map tiles. Blocking objects add 2 to each covered
 * collisionMap cell on creation and subtract the same amount when their box changes or they
 * vanish, so the counts stay balanced. update advances the sprite, then runs one of three
 * interactions: contact damage against GameScreen._player, striking breakable objects and
 * monsters, or pickup collection. Removal is marked by setting type to -1. Other code damages it
 * through checkHit, and render draws it only near the visible window.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy 
{		
	public int type = 0;                       // Type of enemy, -1 once removed
	public boolean bounded = false;            // Removed when it leaves the allowed area
	public byte holdState;                     // Above 0 the animation holds still, -1 plays it once to open
			
	/**
	 * While health is positive this freezes the animation; once health reaches 0 the animation
	 * plays and its end removes the object and usually leaves a drop.
	 */
	public boolean selfDestruct = false;		
	/**
	 * Only the nonzero test is used; each covered cell gets +2 regardless of the value.
	 */
	public int blocksTiles = 0;
	/**
	 * Hit points; behavior 1 objects also lose one per update, so there it works as a lifetime in
	 * updates.
	 */
	public int health = 1;
    /**
     * 0 does nothing extra, 1 strikes breakable objects and monsters while counting health down, 2
     * damages the player on contact.
     */
    public int behavior = 0;        
    /**
     * Only consulted when behavior is 0; the player touching it applies the type's reward and
     * removes it.
     */
    public boolean isPickup = false;
    
    public Sprite sprite = null;
    
	/**
	 * A nonnegative value also stops the sprite from animating; Player2 clears it when this switch
	 * is used.
	 */
	public int targetIndex = 0;                // Index of a linked object, -1 if none

	/**
	 * Hit box in map pixels, taken from the group of the current frame; set in the constructor
	 * and, for blocking objects, again when an opening animation ends.
	 */
	public int hitX = 0;
	public int hitY = 0;
	public int hitWidth = 0;
	public int hitHeight = 0;
    
	/**
	 * Only read when placing a drop; movement and drawing use sprite.posX and sprite.posY.
	 */
	public int fixedX, fixedY;                 // Position in 8.8 fixed point format
	
	/**
	 * Builds the sprite at pixel (x, y) showing frame frameNo of animation t, applies the type
	 * defaults, then derives the hit box and, for blocking types, marks the covered tiles.
	 */
	public Enemy(int t, int x, int y, SpriteManager spr, int frameNo)
    {
		type = t;
		
		fixedX = x << 8;
		fixedY = y << 8;
		
        sprite = new Sprite(type, x, y);				
        sprite.frameIndex = frameNo;        
		
        bounded = false;

		selfDestruct = false;
		holdState = 0;
		blocksTiles = 0;
        health = 1;

        behavior = 0;
        isPickup = false;
        
        targetIndex = -1;
        
        // Types not listed keep the defaults: health 1, behavior 0, no blocking, not a pickup.
        switch (type)
		{
			case 0: case 1:
            case 19:
				blocksTiles = 2;
				selfDestruct = true;   

				health = 2;
                break;  
			
			case 2: case 3: 
                bounded = true;
                behavior = 2;
                
				health = 1;
                break;
			
			case 4: case 5: case 6:	
                
                behavior = 1;
                health = 32;
				break;
				
			case 7: case 8:
				bounded = true;
                behavior = 1;     

				blocksTiles = 0;
				health = 1000 * 1000;  // Arbitrary large health (to make enemies invincible)
				break;
				
			case 9: case 10:	
                behavior = 2;                     
                
				health = 1000 * 1000;  // Arbitrary large health (to make enemies invincible)
				break;
			
            case 11:
                isPickup = true;
                break;
                
			// Health 0 lets it animate at once; it is removed when the animation ends, without the
			// drop other self-destructing types leave.
			case 15:
				health = 0;
				selfDestruct = true;				
				break;
				
			case 23:	case 24:
				isPickup = true;				
				break;
					
			case 13: 	case 14:	
				health = 1000 * 1000;
				blocksTiles = 2;
				break;  
					
            case 16:
                isPickup = true;				
                break;	
                
            case 26:  case 27: case 28: case 29:
                bounded = true;
                behavior = 2;
                break;                    
		}
        
		// Image index of the current frame, then its group index, which selects the box arrays.
		short frameAnchorIndex = spr.animationFrames[sprite.animIndex][sprite.frameIndex];
        short anchorIndex = spr.anchorIds[frameAnchorIndex];
		
        hitX = sprite.posX + spr.groupX[anchorIndex];
        hitY = sprite.posY + spr.groupY[anchorIndex];
        hitWidth = spr.groupWidth[anchorIndex];
        hitHeight = spr.groupHeight[anchorIndex];
		
		if (blocksTiles != 0)
		{
			// Only cells strictly inside the box are marked: with hitX 40 and width 48, i starts
			// at 40/16 + 1 = 3 and stops before 88/16 = 5, so columns 3 and 4.
			for (int i = (hitX / 16) + 1; i < (hitX + hitWidth) / 16; i++)
            {
				// A box starting above y 8 also marks row 0 of each column, which the inner loop
				// skips because j starts at hitY/16 + 1 = 1.
				if (hitY < 8) MapScene.collisionMap[i][0] += 2;
				
				for (int j = (hitY / 16) + 1; j < (hitY + hitHeight) / 16; j++)
                {
					if (i < 0 || j < 0 || i >= MapScene.mapWidth || j >= MapScene.mapHeight) continue;
					
					MapScene.collisionMap[i][j] += 2;
				}
			}
		}
	}
	
	/**
	 * Tests each (dx, dy) pair of pm, offset from (x, y), against this object's box; the first
	 * point inside costs hitPoints health, plays sound 6 and returns 1, otherwise 0. An odd
	 * trailing entry is ignored.
	 */
	public final int checkHit(int x, int y, short[] pm, short hitPoints)
	{
		for (int i = 0; i < pm.length / 2; i++)
		{
			if (GameScreen.hitTest(x + pm[i * 2], y + pm[i * 2 + 1], hitX, hitY, hitWidth, hitHeight))
			{
				health -= hitPoints;
									
				GameScreen.playSound(6);
			
				return 1;
			}
		}
		
		return 0;
	}
			
	public final void update(SpriteManager sprites)
	{
		// Starting at 2 skips the frame-change trigger below whenever the sprite is not advanced
		// this tick.
		int res = 2;
		                
		// Animation is held while a self-destructing object still has health, while holdState is
		// positive, and while a switch is still linked.
		if ((!selfDestruct || health <= 0) && holdState <= 0 && targetIndex < 0)
            res = sprite.advance(sprites, true);
		
		// frameTick is 0 right after advance moved to a new frame, so a type 17 object reaching
		// frame 1 fires once: it spawns object 20 thirty pixels above each monster and links it to
		// that monster.
		if (res != 2 && sprite.frameTick == 0)
		{
			if (type == 17 && sprite.frameIndex == 1)
            {
				for (int i = 0; i < 10; i++) 
                {
					if (GameScreen._monster[i] == null) continue;
					
					GameScreen._monster[i].linkedIndex = GameScreen.spawnProjectile(20, GameScreen._monster[i].sprite.posX, GameScreen._monster[i].sprite.posY - 30, 0);
				}
				
				GameScreen._effectCountdown = 256;
			}
		}

		if (behavior == 2)
		{
			// Damage the hero on contact; every successful hit costs this object one health point

			if (Math.abs(GameScreen._player.sprite.posX - sprite.posX) < 32 && Math.abs(GameScreen._player.sprite.posY - sprite.posY) < 32)
			{
				// The current frame's group supplies the probe points and their damage value.
				short s = sprites.anchorIds[sprites.animationFrames[sprite.animIndex][sprite.frameIndex]];
				
				// Frames with no probe points deal no damage.
				if (sprites.groupPoints[s].length > 0)
				{      		
					res = GameScreen._player.checkHit(sprite.posX, sprite.posY, sprites.groupPoints[s], sprites.groupFlags[s]);
					
					if (res == 1)
					{
						health--;
					}
					
					// Health 1 objects vanish after their first hit on the player; the invincible
					// types keep hitting.
					if (health <= 0) 
						type = -1;
				}
			}
		}
        else
        if (behavior == 1)
		{
            // Health counts down as a lifetime: a type 4 to 6 object starting at 32 is removed
            // after 32 updates, though the strikes below still run on its last tick.
            health--;
            if (health <= 0)
                type = -1;

            short s = sprites.anchorIds[sprites.animationFrames[sprite.animIndex][sprite.frameIndex]];
            
			if (sprites.groupPoints[s].length > 0)
			{
				// Only objects with selfDestruct set are struck, and only within 32 pixels
				// horizontally.
				for (int i = 0; i < 60; i++)
                {
					if (GameScreen._projectiles[i] == null || !GameScreen._projectiles[i].selfDestruct) continue;
					
					if (Math.abs(GameScreen._projectiles[i].sprite.posX - sprite.posX) < 32)
					{

                        res = GameScreen._projectiles[i].checkHit(sprite.posX, sprite.posY, sprites.groupPoints[s], sprites.groupFlags[s]);
                        // Types 7 and 8 are spent by their first successful strike; other types
                        // keep striking until their health runs out.
                        if (res != 0 && (type == 7 || type == 8))
                        {
                            type = -1;
                            break;
                        }
                    }
                }
                
                for (int i = 0; i < 10; i++)
                {
					if (GameScreen._monster[i] == null) continue;
					
					if (Math.abs(GameScreen._monster[i].sprite.posX - sprite.posX) < 32)
					{
                        int check = 0;
                        if (type == 5 || type == 8) check = 1;

						res = GameScreen._monster[i].tryHit(sprite.posX, sprite.posY, sprites.groupPoints[s], sprites.groupFlags[s], check);
                        if (res != 0 && (type == 7 || type == 8))
                        {
                            type = -1;
                            break;
                        }
					}
				}
			}
		}
        else
        if (isPickup)
        {
			// Collected when its position lies within 8 pixels either side of the player's x and
			// from 30 pixels above up to the player's y.
			if (sprite.posX >= GameScreen._player.sprite.posX - 8 &&
				sprite.posX <= GameScreen._player.sprite.posX + 8 && sprite.posY <= GameScreen._player.sprite.posY &&
				sprite.posY >= GameScreen._player.sprite.posY - 30)
            {
				GameScreen._redraw = true;

                switch (type)
                {                
                    case 11: 
                        GameScreen._score += (GameScreen._difficulty == 0) ? 5 : 8;
                        GameScreen.playSound(2);
                        break;
                        
                    case 16:
                        GameScreen.playSound(1);
                        GameScreen._player.powerLevel = 1;
                        // Clearing lastAnimState makes Player2.update reload its animation, now
                        // shifted by 12 for the new power level.
                        GameScreen._player.lastAnimState = -1;
                        break;
                        
					case 23:
                        GameScreen._player.health += 5;
                        // Capped at the same maximum reset() uses: 12 + 5 = 17 becomes 15 at
                        // difficulty 0, or 10 otherwise.
                        int maxVal = (GameScreen._difficulty == 0) ? 15 : 10;
						if (GameScreen._player.health > maxVal) GameScreen._player.health = maxVal;
						GameScreen.playSound(4);
						break;
						
					case 24:
						GameScreen._player.ammo += 5;
						GameScreen.playSound(1);
						break;                      
                }
                
                // Every collected pickup is removed, including types without a reward case.
                type = -1;
            }
        }

        // Check for out of bounds
        
		if (bounded)
		{									
			// The left limit is the smaller of the current line's start and scrollX; the right
			// limit is the next line's start.
			int border = MapScene.lineXs[MapScene.currentLine];
			if (MapScene.scrollX < border) border = MapScene.scrollX;
			
			// Removed on entering any nonzero collision cell, including cells marked by blocking
			// objects, on leaving the line span, or on going above y 0.
			if (MapScene.collisionMap[sprite.posX / 16][sprite.posY / 16] != 0 ||
				sprite.posX < border || sprite.posX > MapScene.lineXs[MapScene.currentLine + 1] ||
				sprite.posY < 0) type = -1;		
		}
				
		// Check for animation finish
									
		if (sprite.finished)
		{						
			// Player2 sets holdState to -1 on the target of a used switch; once that opening
			// animation ends, the blocking marks move from the old box to the final frame's box.
			if (holdState == -1) 
            {
				holdState = 0;
		
				if (blocksTiles != 0)
				{
					// Remove blocks from collision map
					
					for (int i = (hitX / 16) + 1; i < (hitX + hitWidth) / 16; i++)
                    {
						if (hitY < 8) MapScene.collisionMap[i][0] -= 2;
						
						for (int j = (hitY / 16) + 1; j < (hitY + hitHeight) / 16; j++)
                        {
							if (i < 0 || j < 0 || i >= MapScene.mapWidth || j >= MapScene.mapHeight) continue;
							
							MapScene.collisionMap[i][j] -= 2;
						}
					}
					
					short s = sprites.anchorIds[sprites.animationFrames[sprite.animIndex][sprite.frameIndex]];
					
					hitX = sprite.posX + sprites.groupX[s];
					hitY = sprite.posY + sprites.groupY[s];
					hitWidth = sprites.groupWidth[s];
					hitHeight = sprites.groupHeight[s];
						
					// Add blocks for the new frame's box
					
					for (int i = (hitX / 16) + 1; i < (hitX + hitWidth) / 16; i++)
                    {
						if (hitY < 8) MapScene.collisionMap[i][0] += 2;
						
						for (int j = (hitY / 16) + 1; j < (hitY + hitHeight) / 16; j++)
                        {
							if (i < 0 || j < 0 || i >= MapScene.mapWidth || j >= MapScene.mapHeight) continue;
							
							MapScene.collisionMap[i][j] += 2;
						}
					}
				}
			}
			
			// A breakable object reaches this point only after its health hits 0, since its
			// animation is held until then; c below 100 out of 0 to 999 gives object 24 about 10
			// percent of the time, otherwise object 11.
			if (selfDestruct)
			{
				int c = Math.abs(GameScreen._random.nextInt()) % 1000;

                if (type != 15)
                {
                    if (c < 100) GameScreen.spawnProjectile(24, (fixedX >> 8) + 8, (fixedY >> 8) - 10, 0);
                    else GameScreen.spawnProjectile(11, (fixedX >> 8) + 8, (fixedY >> 8) - 4, 0);
                }
				
				type = -1;
				
				// Mirrors the constructor's loops so each cell returns to its count from before
				// this object.
				if (blocksTiles != 0)
				{
					// Remove blocks from collision map
					
					for (int i = (hitX / 16) + 1; i < (hitX + hitWidth) / 16; i++)
                    {
						if (hitY < 8) MapScene.collisionMap[i][0] -= 2;
						
						for (int j = (hitY / 16) + 1; j < (hitY + hitHeight) / 16; j++)
                        {
							if (i < 0 || j < 0 || i >= MapScene.mapWidth || j >= MapScene.mapHeight) continue;
							
							MapScene.collisionMap[i][j] -= 2;
						}
					}							
				}
			}
		}
	}
	
	/**
	 * Draws only within 32 pixels of a 128-pixel-wide window starting at scrollX.
	 */
	public final void render(Graphics gc, SpriteManager spr)
	{	
		if (sprite.posX >= MapScene.scrollX - 32 && sprite.posX <= MapScene.scrollX + 128 + 32)
            sprite.paint(gc, spr, MapScene.scrollX, MapScene.scrollY);
	}
}
