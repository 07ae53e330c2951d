/*
 * Reads a versioned binary sprite definition from a resource stream into parallel public arrays:
 * images, rectangular modules, frame modules, groups, anchors and animations. The section mask in
 * flags says which sections are present, with higher bits marking optional fields, while
 * formatFlags choose a 2-byte or 1-byte encoding for each field. Sections are read in a fixed
 * order, so the file layout must match it exactly. loadImages then fills images[] for entries in
 * state 2 or 3, either from named resources or from the packed image file; load must run first,
 * because it allocates imageStates.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteManager
{
	public String errorLog = "";
  public int fileId = -1;
	/** which sections the sprite file contains */
	public int flags;
	/** per section: whether values are stored as short instead of byte */
	public int formatFlags;
	
	public short imageCount;
	public String imageNames[];
	public byte imageFlags[];
	public byte imageStates[]; //2 - not loaded, 1 - just loaded
	public boolean useFileImages;
	public Image images[];
	
	public int moduleCount;
	public byte moduleFlags[];
	public short moduleX[];
	public short moduleY[];
	public short moduleWidth[];
	public short moduleHeight[];
	
	public int frameModuleCount;
	public short frameModuleIndex[];
	public short frameOffsetX[];
	public short frameOffsetY[];
	public byte frameModuleFlags[];
	
	public int groupCount;
	public short groupX[];
	public short groupY[];
	public short groupWidth[];
	public short groupHeight[];
	public byte groupFlags[];
	public short groupPoints[][];
	public short groupModules[][];
	
	public int anchorCount;
	public short anchorX[];
	public short anchorY[];
	public byte anchorFlags[];
	public short anchorValues[];
	public short anchorIds[];
	
	public int animationCount = 0;
	public short animationFrames[][];
	public byte animationFlags[];
	
	public SpriteManager()
	{
		useFileImages = false;
	}

	// spriteId: resource of the sprite definition, imagesId: resource of the packed images, loadNow: load the images right away
	public final void load(int spriteId, int imagesId, boolean loadNow)
	{
    // Kept so that loadImages can reopen the packed image resource later, even when loadNow is
    // false.
    fileId = imagesId;
		InputStream inputStream = Collision.getStream(spriteId);
		byte version = Collision.readByte(inputStream);
		// On a wrong version nothing else is read, and every section field keeps its previous
		// value.
		if (version != 1)
		{
			System.err.println("CSpriteManager::load() -> wrong file version\nAccepts version 1 but version is:"+version);
			try{inputStream.close();}catch(Exception e){}
			return;
		}
		flags = Collision.readShort(inputStream);
		formatFlags = Collision.readShort(inputStream);
		// Each section below reads its data only when its bit is set, so a cleared bit means the
		// matching arrays stay null.
		if ((flags & (1 << 0)) != 0) //load images?
		{
			// The count is stored as one unsigned byte, so at most 255 images can be described.
			imageCount = Collision.readUnsignedByte(inputStream);
			System.err.println("img no="+imageCount);
			imageFlags = new byte[imageCount];
			imageStates = new byte[imageCount];
			images = new Image[imageCount];
			for (int i = 0; i < imageCount; i++)
			{
				imageFlags[i] = (byte) Collision.readUnsignedByte(inputStream);
				{ 
				// Every image starts in state 2, which makes a later loadImages(true, ...) pick it
				// up.
				imageStates[i] = 2;
			} 
			}
		}
		if ((flags & (1 << 1)) != 0) //load modules?
		{
			moduleCount = Collision.readShort(inputStream);
			System.err.println("modules="+moduleCount);
			moduleX = new short[moduleCount];
			moduleY = new short[moduleCount];
			moduleWidth = new short[moduleCount];
			moduleHeight = new short[moduleCount];
			// Bit 6 adds one flag byte to each module record, read before that module's
			// coordinates.
			if ((flags & (1 << 6)) != 0) //have the module flags?
			{
				moduleFlags = new byte[moduleCount];
			}
			for (int i = 0; i < moduleCount; i++)
			{
				if ((flags & (1 << 6)) != 0) moduleFlags[i] = (byte) Collision.readUnsignedByte(inputStream);
				// In byte form the coordinates and sizes are read unsigned, so each is limited to
				// 0..255.
				if ((formatFlags & (1 << 0)) != 0)
				{//short
					moduleX[i] = Collision.readShort(inputStream);
					moduleY[i] = Collision.readShort(inputStream);
					moduleWidth[i] = Collision.readShort(inputStream);
					moduleHeight[i] = Collision.readShort(inputStream);
				}
				else
				{//byte
					moduleX[i] = Collision.readUnsignedByte(inputStream);
					moduleY[i] = Collision.readUnsignedByte(inputStream);
					moduleWidth[i] = Collision.readUnsignedByte(inputStream);
					moduleHeight[i] = Collision.readUnsignedByte(inputStream);
				}
			}
		}
		if ((flags & (1 << 2)) != 0) //load frame modules
		{
			frameModuleCount = Collision.readShort(inputStream);
			System.err.println("fmodules="+frameModuleCount);
			frameModuleIndex = new short[frameModuleCount];
			frameOffsetX = new short[frameModuleCount];
			frameOffsetY = new short[frameModuleCount];
			if ((flags & (1 << 7)) != 0) //have the frame module flags?
			{
				frameModuleFlags = new byte[frameModuleCount];
			}
			for (int i = 0; i < frameModuleCount; i++)
			{
				//module id
				if ((formatFlags & (1 << 1)) != 0) frameModuleIndex[i] = Collision.readShort(inputStream);
				else frameModuleIndex[i] = Collision.readUnsignedByte(inputStream);
				//x,y offset
				if ((formatFlags & (1 << 2)) != 0) //2 bytes
				{
					frameOffsetX[i] = Collision.readShort(inputStream);
					frameOffsetY[i] = Collision.readShort(inputStream);
				}
				else //1 byte
				{
					// Java bytes are signed, so 1-byte frame offsets range from -128 to 127.
					frameOffsetX[i] = Collision.readByte(inputStream);
					frameOffsetY[i] = Collision.readByte(inputStream);
				}
				
				// Bit 7 adds one flag byte after each frame module's offsets.
				if ((flags & (1 << 7)) != 0) frameModuleFlags[i] = Collision.readByte(inputStream);
			}
		}
		if ((flags & (1 << 3)) != 0) //group points
		{
			groupCount = Collision.readShort(inputStream);
			groupModules = new short[groupCount][];
			// Bit 8 marks per-group bounds and bit 9 marks per-group point lists; each group
			// record may hold bounds, then points, then its module list, always in that order.
			if ((flags & (1 << 8)) != 0)
			{
				groupX = new short[groupCount];
				groupY = new short[groupCount];
				groupWidth = new short[groupCount];
				groupHeight = new short[groupCount];
			}
			if ((flags & (1 << 9)) != 0)
			{
				groupFlags = new byte[groupCount];
				groupPoints = new short[groupCount][];
			}
			for (int i = 0; i < groupCount; i++)
			{
				if ((flags & (1 << 8)) != 0)
				{
					if ((formatFlags & (1 << 3)) != 0)
					{
						groupX[i] = Collision.readShort(inputStream);
						groupY[i] = Collision.readShort(inputStream);
						groupWidth[i] = Collision.readShort(inputStream);
						groupHeight[i] = Collision.readShort(inputStream);
					}
					else
					{
						// The byte form reads the position signed and the size unsigned, so a
						// group may start left of or above its origin.
						groupX[i] = Collision.readByte(inputStream);
						groupY[i] = Collision.readByte(inputStream);
						groupWidth[i] = Collision.readUnsignedByte(inputStream);
						groupHeight[i] = Collision.readUnsignedByte(inputStream);						
					}
				}
				
				if ((flags & (1 << 9)) != 0) //points
				{
					short pointCount = Collision.readShort(inputStream);
					// Points are stored interleaved, x at pi*2 and y at pi*2+1, so 3 points take 6
					// shorts.
					groupPoints[i] = new short[pointCount * 2];
					// The group flag byte sits between the point count and the point data.
					groupFlags[i] = Collision.readByte(inputStream);
					for(int pi = 0; pi < pointCount; pi++)
					{
						if ((formatFlags & (1 << 4)) != 0)
						{
							groupPoints[i][pi*2] = Collision.readShort(inputStream);
							groupPoints[i][pi*2 +1] = Collision.readShort(inputStream);
						}
						else //x,y as byte
						{
							groupPoints[i][pi*2] = Collision.readByte(inputStream);
							groupPoints[i][pi*2 +1] = Collision.readByte(inputStream);
						}
					}
				}
				
				//load modules
				short groupModuleCount = Collision.readUnsignedByte(inputStream);
				// The module count was read as one unsigned byte, so a group lists at most 255
				// module indices.
				groupModules[i] = new short[groupModuleCount];
				for(int mi = 0; mi < groupModuleCount; mi++)
				{
					if ((formatFlags & (1 << 5)) != 0)
					{
						groupModules[i][mi] = Collision.readShort(inputStream);
					}
					else
					{
						groupModules[i][mi] = Collision.readUnsignedByte(inputStream);
					}
				}
			}
		}
		
		if ((flags & (1 << 4)) != 0)
		{//points
			anchorCount = Collision.readShort(inputStream);
			anchorIds = new short[anchorCount];
			// Bits 10, 11 and 12 add an optional position, flag byte and unsigned value to each
			// anchor, but an id is always present and is read last.
			if ((flags & (1 << 10)) != 0)
			{
				anchorX = new short[anchorCount];
				anchorY = new short[anchorCount];
			}
			if ((flags & (1 << 11)) != 0)
			{
				anchorFlags = new byte[anchorCount];
			}
			if ((flags & (1 << 12)) != 0)
			{
				anchorValues = new short[anchorCount];
			}
			
			for(int i = 0; i < anchorCount; i++)
			{
				if ((flags & (1 << 10)) != 0)
				{
					if ((formatFlags & (1 << 6)) != 0) //short
					{
						anchorX[i] = Collision.readShort(inputStream);
						anchorY[i] = Collision.readShort(inputStream);
					}
					else
					{
						anchorX[i] = Collision.readByte(inputStream);
						anchorY[i] = Collision.readByte(inputStream);
					}
				}
				
				if ((flags & (1 << 11)) != 0)
				{
					anchorFlags[i] = Collision.readByte(inputStream);
				}
				if ((flags & (1 << 12)) != 0)
				{
					anchorValues[i] = Collision.readUnsignedByte(inputStream);
				}
				
				if ((formatFlags & (1 << 7)) != 0) //short
				{
					anchorIds[i] = Collision.readShort(inputStream);
				}
				else
				{
					anchorIds[i] = Collision.readUnsignedByte(inputStream);
				}
			}
		}
		
		if ((flags & (1 << 5)) != 0) //animations
		{
			animationCount = Collision.readShort(inputStream);
			System.err.println("anim count="+animationCount);
			
			animationFrames = new short[animationCount][];
			animationFlags = new byte[animationCount];
			for (int i = 0; i < animationCount; i++)
			{				
				animationFlags[i] = Collision.readByte(inputStream);
				
				// The frame count of each animation is one unsigned byte, so an animation holds at
				// most 255 frame indices.
				short animationFramesCnt = Collision.readUnsignedByte(inputStream);
				animationFrames[i] = new short[animationFramesCnt];
				for (int ii = 0; ii < animationFramesCnt; ii++)
				{
					if ((formatFlags & (1 << 8)) != 0)
					{ //short
						animationFrames[i][ii] = Collision.readShort(inputStream);
					}
					else
					{ //byte
						animationFrames[i][ii] = Collision.readUnsignedByte(inputStream);
					}
				}
			}
		}
		// The stream is closed before any image decoding, which opens its own streams.
		try{inputStream.close();}catch(Exception e){}
		if (loadNow)
		{
			// Loads every image in state 2 or 3.
			loadImages(true, true);
		}
	}
	
	/**
	 * Returns how many images reached state 1 in this call; loadType2 selects images that were
	 * never loaded and loadType3 selects images in state 3.
	 */
	public final int loadImages(boolean loadType2, boolean loadType3)
	{
	int loadCount = 0;
	System.err.println("image number="+imageCount);
	for(int i = 0; i < imageCount; i++)
	{
		if ((imageStates[i] == 2 && loadType2) || (imageStates[i] == 3 && loadType3))
		{
			try
			{
				if (useFileImages)
				{
					// The low two image flag bits ask for a mirrored copy: bit 0 widens the image,
					// bit 1 makes it taller.
					byte rf = (byte)((imageFlags[i] & ((1 << 0) | (1 << 1))) & 0x3);
					if (rf != 0)
					{
						// image doubled in width and/or height, the extra half holding the mirrored original
						Image tmpImg = Image.createImage(imageNames[i]);
						int tmpW = tmpImg.getWidth();
        int tmpH = tmpImg.getHeight();
			      System.gc();       
						// For example, a 16x8 image with rf 1 gets reflectX 2 and a 32x8 target,
						// with the original on the left and the mirror drawn at x 16.
						int reflectX = (rf&1) != 0 ? 2 : 1;
						int reflectY = (rf&2) != 0 ? 2 : 1;
						tmpW*=reflectX;
						tmpH*=reflectY;
						try
						{
						// With useFileImages set, imageNames must already hold a resource name for
						// each index.
						images[i] =  
Image.createImage(tmpW, tmpH);
						}
						catch (Exception e)
						{
							// The failed index is appended to errorLog.
							errorLog+=i+" ";
						}

						System.gc();
						tmpImg = Image.createImage(imageNames[i]);
						Graphics tmpGraphics = images[i].getGraphics();
	        tmpGraphics.drawImage(tmpImg, 0, 0, 0);
						if (rf == (1 << 0))
						{
            // Horizontal mirror placed in the right half.
            tmpGraphics.drawRegion(tmpImg, 0, 0, tmpW / reflectX, tmpH, Sprite.TRANS_MIRROR, tmpW / reflectX, 0, 0);
						}
						else if (rf == (1 << 1))
						{
            // TRANS_MIRROR_ROT180 flips vertically, and the copy goes in the lower half.
            tmpGraphics.drawRegion(tmpImg, 0, 0, tmpW, tmpH / reflectY, Sprite.TRANS_MIRROR_ROT180, 0, tmpH / reflectY, 0);
            
						}
						else
						{
            // With both bits set, a 180 degree rotation fills the bottom-right quadrant; the other
            // two added quadrants are not drawn on.
            tmpGraphics.drawRegion(tmpImg, 0, 0, tmpW / reflectX, tmpH / reflectY, Sprite.TRANS_ROT180, tmpW / reflectX, tmpH / reflectY, 0);
						}
						System.gc();
						
					}
					else
					{
	  System.err.println("loading image "+imageNames[i]);
					try
					{
						images[i] = Image.createImage(imageNames[i]);
					}
					catch (Exception e)
					{
						// The "II" prefix marks a plain load failure in errorLog; this exception
						// is swallowed, so the image is still marked loaded and counted.
						errorLog+="II"+i+" ";
					}
  			}
     
				}
				else
				{
     // Decodes image i from the packed resource opened through fileId.
     images[i] = Collision.loadImage(Collision.getStream(fileId), i, 0);
				}
				// Reached only if no exception escaped the branch above.
				imageStates[i] = 1;
				loadCount++;
			}
			catch (Exception e)
			{
        // The state is left at 2 or 3, so a later call tries this image again.
        System.err.println("restore device objects failed!\nCould not load "+
				imageNames[i]+"\n"+e.toString());
			}
		}
	}
	System.gc();
	
    return loadCount;
	}
	 
}
