/*
 * Runs one ground enemy: fixed-point position and velocity, a state machine driven by events, tile
 * collision against MapScene, a simple AI, animation, contact damage to the player and projectile
 * firing. Each update tick applies gravity and movement, turns the event left by the previous tick
 * into a state according to mode, acts on that state, then clears the event so tile collision and
 * the AI can set a new one. tryHit takes a projectile's point list and applies damage, score,
 * knockback, cutscenes and death. A dead enemy skips the AI and collision and just falls. render
 * draws the sprite near the scroll window and a short-lived health bar.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy2
{
	public Sprite sprite;
	public boolean onGround = false;
	/**
	 * kind picks the animation block through OffsetTable and the firing rule; variant picks the AI
	 * branch; baseFrame is the projectile type used when firing, -1 for kinds that never fire.
	 */
	public int frame = 1, kind = 0, variant = 0, baseFrame = 2, health, maxHealth, hitTimer = 0;
	/**
	 * -1 never matches a frame, so the first update always calls setAnimation.
	 */
	private int lastFrame = -1;
	/**
	 * Velocities are in 1/256 pixel units: speed 256 is 1 px per tick and jumpSpeed -1024 is 4 px
	 * upward. linkedIndex is a projectile slot cleared on death; cycle selects the attack pattern.
	 */
	public int speed = 4 * 64, jumpSpeed = -4 * 256, linkedIndex = -1, cycle = 0, mode = 0;

	// Variabili di Controllo Stato
	public int facing = 0;
	/**
	 * state: 0 move, 1 wait, 2 flip, 3 jump, 4 attack. lastState differs from state only on a
	 * state's first tick, which is how each case runs its setup once. event carries one tick's
	 * collision or AI result into the next tick's phase 1.
	 */
	public int state, lastState, event, stateTimer, cooldown;

	public int velX = 0;
	public int velY = 0;
	/**
	 * World position in 24.8 fixed point; sprite.posX and posY hold the same position in whole
	 * pixels.
	 */
	public int fixedX = 0, fixedY = 0;

	public Enemy2(int x, int y, int mod, int kind, int direction)
	{
		// Shifting left by 8 turns pixels into fixed point, e.g. x = 40 gives 10240.
		this.fixedX = (x << 8);
		this.fixedY = (y << 8);
		this.velX = 0;
		this.velY = 0;
		this.mode = mod;
		this.frame = 0;
		this.kind = kind; // Usa l'ID passato (0, 1, 2...)

		this.health = 5;
		this.cycle = 0;

		// Reset variabili
		this.state = 1;
		this.lastState = -1;
		this.stateTimer = 30;
		this.cooldown = 0;
		this.event = 0;

		// facing 1 means right, because movement uses +speed when facing is not 0.
		if (direction == 0) this.facing = 1;
		else this.facing = 0; // a sinistra

		// CONFIGURAZIONE ATTACCHI
		switch (kind)
		{
			case 0:
				this.variant = 0;
				this.baseFrame = -1;
				break; // Nessun proiettile

			case 1: // Cannone
				this.variant = 1;
				this.baseFrame = 2;
				break;

			case 2:
				this.variant = 0;
				this.baseFrame = -1;
				this.speed = 128; // Lento
				break;

			case 3:
				this.variant = 0;
				this.baseFrame = -1;
				break;

			case 4: // Cannone Mammut
				this.variant = 2;
				this.baseFrame = 2;
				this.health = 20;
				break;

			case 5: // Mammut Saltatore
				this.variant = 3;
				this.baseFrame = -1; // Nessun proiettile
				this.health = 20;    // Molto tanka
				break;

			case 6: // Mammut Spara-Pietre
				this.variant = 4;
				this.baseFrame = 26;
				this.health = 20;   // Tanka
				break;
		}
		// Taken after the switch, so the health bar scales against 5 or 20.
		maxHealth = health;

		// The sprite starts at a screen-relative x, but update overwrites posX with the world
		// pixel x on its first tick.
		sprite = new Sprite(frame, (fixedX >> 8) - MapScene.scrollX, fixedY >> 8);
	}

	// --- HIT TEST ---
	public final int tryHit(int bx, int by, short[] box, short dmg, int kbForce)
	{
		// PUNTI DEL PROIETTILE (coppie x, y)
		for (int i = 0; i < box.length / 2; i++)
		{
			// Coordinate assolute del punto del proiettile
			int px = bx + box[i * 2];
			// box holds x,y offset pairs relative to (bx, by); an odd trailing value is ignored.
			int py = by + box[i * 2 + 1];

			// BOX DEL NEMICO (Rettangolo 20x32 ancorato ai piedi)
			// Nota: sprite.posX è al centro, posY è ai piedi.
			int body_x = sprite.posX - 10;
			int body_y = sprite.posY - 32;
			int body_w = 20;
			int body_h = 32;

			// CONTROLLO INTERSEZIONE (Point-in-Rect)
			if (GameScreen.hitTest(px, py, body_x, body_y, body_w, body_h)) {

				// The method returns 1 on any contact, even when health is already at or below
				// zero, so a dead body still absorbs the hit.
				GameScreen.playSound(3);

				if (this.health > 0)
				{
					this.health -= dmg;
					// Counts down in render, so the bar shows for 60 drawn frames.
					this.hitTimer = 60;
					GameScreen.playSound(3);

					// For example, dmg 2 scores 10 on difficulty 0 and 16 otherwise.
					GameScreen._score += (GameScreen._difficulty == 0) ? (dmg * 5) : (dmg * 8);
					GameScreen._redraw = true;

					//FORCE TO CUTSCENE NO17
					if((kind == 5 || kind == 4) && health < 5 && GameScreen._levelNumber != 7 && GameScreen._levelNumber != 9)
					{
						// Returns before the death and knockback code, so a mammoth crossing below
						// 5 health on these levels goes to the cutscene instead of being killed
						// here.
						GameScreen.startCinematic(17);
						return 1;
					}

					//FORCE TO CUTSCENE NO23
					if(kind == 5 && health < 5 && GameScreen._levelNumber == 9)
					{
						GameScreen.startCinematic(23);
						return 1;
					}

					// Logica di Morte
					if (this.health <= 0)
					{
						// The linked projectile is removed with its owner by setting its type to
						// -1.
						if (this.linkedIndex >= 0) GameScreen._projectiles[linkedIndex].type = -1;

						int gx = (this.fixedX >> 8) / 16; // Centro
						// The pixel position is converted to a 16 px tile, 4 px above the feet.
						int gy = ((this.fixedY >> 8) - 4) / 16; // Centro-Alto

						// Cerca una cella libera accanto al nemico
						if (!MapScene.isSpecialTile(gx, gy) && !MapScene.isSolid(gx, gy)) GameScreen.spawnProjectile(11, (this.fixedX >> 8), (this.fixedY >> 8) - 4, 0);
						else if (!MapScene.isSpecialTile(gx + 1, gy) && !MapScene.isSolid(gx + 1, gy)) GameScreen.spawnProjectile(11, (this.fixedX >> 8) + 7, (this.fixedY >> 8) - 4, 0);
						else if (!MapScene.isSpecialTile(gx - 1, gy) && !MapScene.isSolid(gx - 1, gy)) GameScreen.spawnProjectile(11, (this.fixedX >> 8) - 7, (this.fixedY >> 8) - 4, 0);

						// The body is launched away from the hitting point with velX ±2560 (10 px
						// per tick) and velY -2048. update keeps that velX during screen effects
						// because it tests for exactly -2048, a value a dead body's velY keeps
						// since gravity stops at death.
						if (this.sprite.posX < bx) this.velX = -(640 << 2);
						else this.velX = (640 << 2);
						this.velY = (0 - (512 << 2));
					}

					if(kind <= 3 && GameScreen._effectCountdown <= 0)
					{// Knockback
						// With speed 256, kbForce 1 gives -1280 + 2560 = +1280 (5 px right), and
						// kbForce 0 gives 5 px left.
						this.fixedX += -this.speed*5 + (10*this.speed*kbForce);
					}

					// Clamp posizione
					if (this.fixedX >> 8 < MapScene.lineXs[MapScene.currentLine]) this.fixedX = (MapScene.lineXs[MapScene.currentLine] << 8);
					else if (this.fixedX >> 8 > MapScene.lineXs[MapScene.currentLine + 1]) this.fixedX = (MapScene.lineXs[MapScene.currentLine + 1] << 8);
				}
				return 1;
			}
		}
		return 0;
	}

	public final void update(SpriteManager spriteManager)
	{
		// --- GRAVITAZIONE ---
		if (health > 0) velY += 64;
		// Gravity only applies while alive, so a dead body moves in a straight line at its launch
		// speed.
		this.fixedY += this.velY;

		if (GameScreen._effectCountdown > 0)
		{
			// During an effect, living enemies stop moving sideways; only the death launch
			// velocity survives.
			if(velY != (0 - 2048)) {
				this.velX = 0;
			}
			this.frame = 0 + facing;
		}

		// --- APPLICA MOVIMENTO ---
		if(GameScreen._averageFps == 0){
			this.fixedX += this.velX;
		}else{
			// Scales movement to frame rate with 25 fps as the reference: at 50 fps a velX of 256
			// moves 128 per tick.
			this.fixedX += ((this.velX*25)/GameScreen._averageFps);
		}


		// MORTE: Fall Logic
		if (health <= 0)
		{
			sprite.posX = this.fixedX >> 8;
			sprite.posY = this.fixedY >> 8;
			// Once the body leaves the 0..185 vertical range, kind is set to -1, and the early
			// return keeps OffsetTable from being indexed with it.
			if (sprite.posY > 185 || sprite.posY < 0) kind = -1;
			return;
		}

		// --- PHASE 1: EVENTI ---
		int collideX = 0;
		switch (mode)
		{
			case 0: // KARMEN
				switch (event)
				{
					case 1:
						state = 4;
						break;
					case 2:
						state = 2;
						break;
					case 3:
					case 4:
						// Events: 1 attack, 2 turn around, 3 ledge ahead, 4 wall or line boundary,
						// 5 ceiling close overhead.
						if (onGround && state != 3) state = 2;
						break;
				}
				break;

			case 1: // AISIN
				switch (event)
				{
					case 1:
						state = 4;
						break;
					case 2:
						state = 2;
						break;
					case 3:
					case 4:
						// nextInt() % 1000 lies in -999..999, so abs gives 0..999 and rand < 300
						// is a 30% chance.
						int rand = (Math.abs(GameScreen._random.nextInt() % 1000));
						// The else belongs to the inner if: on the ground and not already jumping,
						// 30% jump and 70% turn back.
						if (onGround && state != 3) if (rand < 300) state = 3;
						else state = 2;
						break;
				}
				break;

			case 4: // MAMMUT CANNONE
				switch (event)
				{
					case 1:
						state = 4;
						cycle++;
						if (cycle > 2) cycle = 0;
						break;
					case 2:
						state = 2;
						break;
					case 3:
						int intraRand = (Math.abs(GameScreen._random.nextInt()) % 100);
						System.out.println("intra " + intraRand);
						// Only 40% of ledge events get the jump-or-turn roll; otherwise the enemy
						// keeps walking off the ledge.
						if (intraRand < 40)
						{
							int rand = (Math.abs(GameScreen._random.nextInt() % 1000));
							if (onGround && state != 3) if (rand < 300) state = 3;
							else state = 2;
						}
						break;

					case 4:
						int rand = (Math.abs(GameScreen._random.nextInt() % 1000));
						if (onGround && state != 3) if (rand < 300) state = 3;
						else state = 2;
						break;

					case 5:
						rand = (Math.abs(GameScreen._random.nextInt() % 1000));
						if (onGround && state != 3)
							if (rand < 100) state = 3;
						break;
				}
				break;

			case 5: // MAMMUT SALTATORE
				switch (event)
				{
					case 1:
						state = 4;
						cycle++;
						if (cycle > 2) cycle = 0;
						break;
					case 2:
						state = 2;
						break;
					case 3:
					{
						int intraRand = (Math.abs(GameScreen._random.nextInt()) % 100);
						System.out.println("intra " + intraRand);
						if (intraRand < 20)
						{
							int rand = (Math.abs(GameScreen._random.nextInt() % 1000));
							if (onGround && state != 3) if (rand < 300) state = 3;
							else state = 2;
						}
						break;
					}

					case 4:
						int rand = (Math.abs(GameScreen._random.nextInt() % 1000));
						if (onGround && state != 3) if (rand < 300) state = 3;
						else state = 2;
						break;
				}
				break;

			// KARMEN FISSO
			case 6:
				switch (event)
				{
					case 1:
						state = 4; // ATTACCO
						// The attack uses frame 2 + facing regardless of cycle in mode 6; cycle is
						// used when firing.
						cycle = GameScreen.randomInt(2);
						break;
					case 2:
						state = 2;
						break; // Turn
				}
				break;
		}

		// --- PHASE 2: STATE MACHINE ---
		if (GameScreen._scriptIDX < 0 && GameScreen._effectCountdown <= 0)
		{
			// Skipped entirely while a script or screen effect is running, so the enemy keeps its
			// velocity and state until play resumes.
			switch (this.state)
			{

				// MUOVI
				case 0:
					if (this.facing == 0) velX = -this.speed;
					else velX = this.speed;
					if (this.mode == 6) velX = 0;
					this.lastState = this.state;
					break;

				// WAIT
				case 1:
					if (this.state != this.lastState)
					{
						velX = 0;
						// Each entry into wait restarts the 30-tick pause, after which the enemy
						// walks again.
						stateTimer = 30;
						this.lastState = this.state;
					}
					else
					{
						velX = 0;
						this.stateTimer--;
						if (this.stateTimer <= 0) this.state = 0;
					}
					break;

				// FLIP
				case 2:
					if (this.state != this.lastState)
					{
						if (facing == 0) facing = 1;
						else facing = 0;
						this.lastState = this.state;
						// Setting lastState to 2 and state to 1 makes the wait case see a fresh
						// entry next tick.
						this.state = 1;
					}
					break;

				// SALTA
				case 3:
					if (this.state != this.lastState)
					{
						if (this.facing == 0) velX = -this.speed;
						else velX = this.speed;
						// -1024 plus -512 gives -1536, a launch of 6 px per tick upward.
						velY = jumpSpeed + (jumpSpeed >> 1);
						this.lastState = this.state;
					}
					else if (onGround) this.state = 0;
					break;

				// ATTACCA
				case 4:
					if (this.state != this.lastState)
					{
						this.frame = 8 + facing;

						// cicli di attacco
						if (this.mode == 4) this.frame = 8 + (cycle * 2) + facing;
						else if (this.mode == 6) this.frame = 2 + facing;
						else if (this.mode == 5) this.frame = 8 + (cycle * 2) + facing;

						velX = 0;

						if(this.mode == 5 && cycle == 2)
						{
							// With speed 256, facing 0 gives velX 512 and facing 1 gives 256.
							velX = (facing * -speed)+(2*speed);
						}

						this.lastState = this.state;
					}

					break;
			}
		}

		// --- PHASE 3: COLLISIONI TILE ---
		event = 0;

		int left = (this.fixedX >> 8) - 10;
		int top = (this.fixedY >> 8) - 32;
		int bottom = this.fixedY >> 8;
		int right = left + 20;

		// Tile range check
		int col = (left / 16);
		// The check spans three columns (col to col+2) and three rows, enough to cover a 20x32
		// body.
		int colRight = col + 1;
		colRight++;
		int row = (top / 16);
		int rowBottom = row + 2;

		if (col < 0) col = 0;
		if (row < 0) row = 0;
		if (rowBottom > MapScene.mapHeight - 1) rowBottom = MapScene.mapHeight - 1;

		// ORIZZONTALE
		if (this.velX < 0)
		{
			frame = 2;
			if (this.fixedX >> 8 < MapScene.lineXs[MapScene.currentLine])
			{
				event = 4;
				// The shift applies after the addition, so the position becomes (boundary + 4)
				// pixels in fixed point.
				fixedX = MapScene.lineXs[MapScene.currentLine] + 4 << 8;
			}

			int xPos = left / 16;
			for (int i = row; i <= rowBottom; i++)
			{
				// A wall is a tile of value 2 with an open tile on its near side, in a row the
				// body overlaps vertically.
				if (MapScene.collisionMap[xPos][i] == 2 && MapScene.collisionMap[xPos + 1][i] == 0 && Collision.overlapRange(top, bottom, i * 16, (i + 1) * 16))
				{
					if (left < ((xPos + 1) * 16) + collideX)
					{
						// Snaps the body so its left edge sits on the wall tile's right edge.
						fixedX = (((xPos + 1) * 16) + 10 + 0) << 8;
						velX = 0;
						left = (this.fixedX >> 8) - 10;
						right = left + 20;
						event = 4;
						break;
					}
				}
			}
		}
		else if (this.velX > 0)
		{
			// Non rimando il frame se sono Mammut in Mode 5
			if (!(this.mode == 5 && cycle == 2 && state == 4)) frame = 3;
			if (this.fixedX >> 8 > MapScene.lineXs[MapScene.currentLine + 1])
			{
				event = 4;
				fixedX = MapScene.lineXs[MapScene.currentLine + 1] - 4 << 8;
			}

			int xPos = right / 16;
			for (int i = row; i <= rowBottom; i++)
			{
				if (MapScene.collisionMap[xPos][i] == 2 && MapScene.collisionMap[xPos - 1][i] == 0 && Collision.overlapRange(top, bottom, i * 16, (i + 1) * 16))
				{
					if (right > (xPos * 16) - 1)
					{
						// Snaps the body so its right edge sits 1 px left of the wall tile.
						fixedX = ((xPos * 16) - 10 - 1) << 8;
						velX = 0;
						left = (this.fixedX >> 8) - 10;
						right = left + 20;
						event = 4;
						break;
					}
				}
			}
		}
		else if (this.state == 1)
		{
			frame = 0 + facing;
		}

		// VERTICALE
		if (this.velY > 0)
		{
			// Below 256 the enemy is just resting, because gravity adds 64 every tick, so standing
			// still still enters this branch and lands again each tick.
			if (this.velY >= 256)
			{
				this.onGround = false;
				frame = 6 + facing;
			}

			int yPos = bottom / 16;
			for (int i = col; i <= colRight; i++)
			{
				// From tile row 11 down no landing is checked, so the enemy falls through.
				if (yPos >= 11)
				{
					GameScreen._lastStatus = "cadere";
					break;
				}

				if ((MapScene.collisionMap[i][yPos] != 0) && (MapScene.collisionMap[i][yPos - 1] == 0) && Collision.overlapRange(left, right, i * 16, (i + 1) * 16))
				{
					if (bottom >= yPos * 16)
					{
						// Puts the feet 1 px above the tile's top edge.
						this.fixedY = (yPos * 16) - 1 << 8;
						this.velY = 0;
						this.onGround = true;

						// EDGE STOP
						if (facing == 0)
						{
							// With no ground under the leading edge, a ledge event is raised.
							if (MapScene.collisionMap[left / 16][yPos - 0] == 0) event = 3;
						}
						else
						{
							if (MapScene.collisionMap[right / 16][yPos - 0] == 0) event = 3;
						}

						// --- PHASE 4: LOGICA AI ---
						if (cooldown > 0) cooldown--;

						switch (variant)
						{
							case 0: // WALKER
								// The >> 8 applies after the subtraction, so these compare pixel
								// distances: within 16 px vertically and 32 px horizontally.
								if (Math.abs(GameScreen._player.fixedY - this.fixedY >> 8) < 16 && cooldown <= 0 && Math.abs(GameScreen._player.fixedX - this.fixedX >> 8) < 32)
								{
									event = 1;
									cooldown = 120;
								}
								break;

							case 1: // CANNONE 1
								// ALLINEAMENTO Y ~ 16
								if (Math.abs(GameScreen._player.fixedY - this.fixedY >> 8) < 16 && cooldown <= 0)
								{
									// If the enemy faces the player it attacks with a 120-tick
									// cooldown; otherwise it turns around.
									if ((GameScreen._player.fixedX < this.fixedX && facing == 0) || (GameScreen._player.fixedX > this.fixedX && facing == 1))
									{
										event = 1;
										cooldown = 120;
									}
									else event = 2;
								}
								else if (Math.abs(GameScreen._player.fixedY - this.fixedY >> 8) < 16 && cooldown <= 0 && Math.abs(GameScreen._player.fixedX - this.fixedX >> 8) < 32)
								{
									if ((GameScreen._player.fixedX < this.fixedX && facing == 0) || (GameScreen._player.fixedX > this.fixedX && facing == 1))
									{
										event = 1;
										cooldown = 120;
									}
									else event = 2;
								}
								break;

							case 2: // CANNONE MAMMUT

								int aboveGroundTile = (this.fixedY >> 8) / 16;
								aboveGroundTile -= 3;
								// A solid tile three rows above the feet raises event 5, but an
								// attack or turn decision below overwrites it.
								if (aboveGroundTile > 2 && MapScene.collisionMap[(this.fixedX >> 8) / 16][aboveGroundTile] != 0)
								{
									event = 5;
								}

								if (Math.abs(GameScreen._player.fixedY - this.fixedY >> 8) < 16 && cooldown <= 0)
								{
									if ((GameScreen._player.fixedX < this.fixedX && facing == 0) || (GameScreen._player.fixedX > this.fixedX && facing == 1))
									{
										event = 1;
										cooldown = 120;
									}
									else event = 2;
								}
								break;

							case 3: // SALTATORE
								if (Math.abs(GameScreen._player.fixedY - this.fixedY >> 8) < 16 && cooldown <= 0 && Math.abs(GameScreen._player.fixedX - this.fixedX >> 8) < 32)
								{
									if ((GameScreen._player.fixedX < this.fixedX && facing == 0) || (GameScreen._player.fixedX > this.fixedX && facing == 1))
									{
										event = 1;
										cooldown = 120;
									}
									else event = 2;
								}
								break;

							case 4: // KARMEN COMPORTAMENTO
								// This variant needs no alignment, only the cooldown and facing.
								if (cooldown <= 0)
								{
									if ((GameScreen._player.fixedX < this.fixedX && facing == 0) || (GameScreen._player.fixedX > this.fixedX && facing == 1))
									{
										event = 1;
										cooldown = 60; // Molto reattivo
									}
									else
									{
										event = 2;
									}
								}
								break;
						}
					}
				}
			}
		}
		else
		{
			if (top < 0)
			{
				this.velY = 0;
			}
			this.onGround = false;
			frame = 4 + facing; // Jump frame
		}

		// --- PHASE 5: SPRITE UPDATE ---
		if (frame != lastFrame)
		{
			lastFrame = frame;
			// Only called when the frame changes, so a running animation is not restarted each
			// tick.
			sprite.setAnimation(frame + OffsetTable.offsets[kind]); // Usa OffsetTable
		}

		sprite.posX = this.fixedX >> 8;
		sprite.posY = this.fixedY >> 8;

		// COLLISIONE CON IL PLAYER
		int pathComplete = sprite.advance(spriteManager, false);
		// Contact damage uses the current animation frame's anchor point group, passed to the
		// player together with its flags.
		if (pathComplete != 0 && Math.abs(GameScreen._player.sprite.posX - sprite.posX) < 32 && Math.abs(GameScreen._player.sprite.posY - sprite.posY) < 32)
		{
			int animIndex = spriteManager.animationFrames[sprite.animIndex][sprite.frameIndex];
			short offsetIndex = spriteManager.anchorIds[animIndex];

			if (spriteManager.groupPoints[offsetIndex].length > 0)
			{
				GameScreen._player.checkHit(sprite.posX, sprite.posY, spriteManager.groupPoints[offsetIndex], spriteManager.groupFlags[offsetIndex]);
			}
		}

		// --- SPARO ---
		if (this.sprite.finished && this.state == 4)
		{
			this.frame = 0 + facing; // Torna idle
			this.state = 1;

			switch (this.kind)
			{
				case 1: // Cannone 1

					// The projectile starts at the front edge: x - 10 facing left, x + 10 facing
					// right.
					int bx = (this.fixedX >> 8) - 10 + (20 * this.facing);
					int by = this.fixedY >> 8;
					GameScreen.spawnProjectile(this.baseFrame + facing, bx, by, 0);
					break;

				case 4: // Cannone Mammut
					if (cycle == 2)
					{
						int bx2 = (this.fixedX >> 8) - 10 + (20 * this.facing);
						int by2 = this.fixedY >> 8;
						GameScreen.spawnProjectile(this.baseFrame + facing, bx2, by2, 0);
					}
					break;

				case 5: // SALTATORI
					// After its attack animation the jumping mammoth leaps, reusing the jump
					// state.
					this.state = 3;
					break;

				case 6: // CECCHINI
					if (cycle == 0)
					{
						// Cycle 0 fires type baseFrame + facing (26 or 27); other cycles fire 28
						// or 29, 16 px above the feet.
						GameScreen.spawnProjectile(this.baseFrame + this.facing, this.fixedX >> 8, (this.fixedY >> 8) - 16, 0);
					}
					else
					{
						GameScreen.spawnProjectile(this.baseFrame + 2 + this.facing, this.fixedX >> 8, (this.fixedY >> 8) - 16, 0);
					}
					break;
			}
		}
	}

	public final void render(Graphics g, SpriteManager spriteManager)
	{
		// Draws only within 32 px of a 128 px wide view.
		if (sprite.posX >= MapScene.scrollX - 32 && sprite.posX <= MapScene.scrollX + 128 + 32)
		{
			this.sprite.paint(g, spriteManager, MapScene.scrollX, MapScene.scrollY);
		}

		// --- BARRA VITA ---
		g.setColor(0xFFAA00);
		if (hitTimer > 0)
		{
			g.setColor(0x555555);
			g.fillRect(sprite.posX - MapScene.scrollX - 5, sprite.posY - 40 - MapScene.scrollY, 10, 3);
			g.setColor(0xFF0000);
			// Gives 0 to 10 px: for example, 13 of 20 health gives 13000 / 20 = 650, then 650 /
			// 100 = 6.
			int barW = (health * 1000) / maxHealth / 100;
			g.fillRect(sprite.posX - MapScene.scrollX - 5, sprite.posY - 40 - MapScene.scrollY, barW, 3);
			hitTimer--;
		}
	}
}
