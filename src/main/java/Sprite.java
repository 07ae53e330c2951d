/*
 * Holds one animated instance's animation index, pixel position and frame timing, reading all
 * frame data from a shared SpriteManager. advance steps the timer once per call, optionally
 * shifting the position by each image's anchor offsets, and either loops or stops at the last
 * frame according to bit 1 of the animation's flags. paint draws every module of the current
 * frame's group at the position minus the scroll.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite 
{    
	public int animIndex;
	public int posX;
	public int posY;
    public int frameTick;
    public int frameIndex;
	public boolean finished;
		
    public Sprite()
	{
		posX = 0;
		posY = 0;
		finished = false;
	}
	
    public Sprite(int ai, int x, int y)
	{
		animIndex = ai;
		posX = x;
		posY = y;
        frameTick = 0;
        frameIndex = 0;
		finished = false;
	}
	
	public final void setAnimation(int ai)
	{
		animIndex = ai;
		frameTick = 0;
        frameIndex = 0;
		finished = false;
	}
    
    // Returns 1 at the start of a frame, 2 once a non-looping animation has finished, -1 for an unknown animation
    public final int advance(SpriteManager sprites, boolean useAnchor) 
    {
		int result = 0;

		if (finished) return 2;
        if (animIndex >= sprites.animationCount) return -1;
						
        short imageIndex;
        imageIndex = sprites.animationFrames[animIndex][frameIndex];
				
        if (frameTick == 0) 
        {
			result = 1;            
            if (useAnchor)
			{
				// Anchor offsets are added once per frame, on its first tick, and only when the
				// manager's 0x400 flag is set and the caller asks; the shifts accumulate in posX
				// and posY.
				if ((sprites.flags & 0x400) != 0)
				{
					posX += sprites.anchorX[imageIndex];
					posY += sprites.anchorY[imageIndex];
				}
			}
		}

        frameTick++;

        // anchorValues gives each image's length in ticks: with 3, frameTick runs 1, 2, 3 and the
        // frame advances on the third call.
        if (frameTick >= sprites.anchorValues[ imageIndex ]) 
        {
            frameTick = 0;
            frameIndex++;
            
            // Check for end of animation

            if (frameIndex >= sprites.animationFrames[animIndex].length) 
            {
                if ((sprites.animationFlags[animIndex] & 1) == 0)
                {
                    // Stays on the last frame so later paints keep showing it.
                    frameIndex--;
					finished = true;
					result = 2;
                }
                else 
                {
                    frameIndex = 0;                   
					result = 1;
                }
            }
        }
					
        return result;
    }
	
    public final void paint(Graphics gc, SpriteManager spr, int scrollX, int scrollY)
    {
		try
		{
			if (animIndex >= spr.animationCount) return;

            // Get the sprite anchor point, and paint modules using it
            
			short frameAnchorIndex = spr.animationFrames[animIndex][frameIndex];
								
            short anchorIndex = spr.anchorIds[frameAnchorIndex];
            int moduleCount = spr.groupModules[anchorIndex].length;
			
			short num = 0;
            
            for (int i = 0; i < moduleCount; i++) 
            {						
				num = spr.groupModules[anchorIndex][i];

				int flip = 0;

				// Flip bits come from per-module flags only when the manager's 0x80 flag is set;
				// the combined value 0 to 3 is passed as drawRegion's transform.
				if ((spr.flags & 0x80) != 0)
				{
					if ((spr.frameModuleFlags[num] & 1) != 0) flip = 1;
					if ((spr.frameModuleFlags[num] & 2) != 0) flip |= 2;
				}
		
				short md = spr.frameModuleIndex[num];
												
                gc.drawRegion(spr.images[spr.moduleFlags[md]],
                        spr.moduleX[md], spr.moduleY[md], spr.moduleWidth[md], spr.moduleHeight[md],
                        flip, posX + spr.frameOffsetX[num] - scrollX, posY - scrollY + spr.frameOffsetY[num], 0);							
            }		
		}
		catch (Exception e)
		{
			// Errors are printed and swallowed, so a bad index only skips the rest of this
			// sprite's drawing.
			System.err.println("CActor.paint error:\n" + e.toString());
		}      
    }              
}
