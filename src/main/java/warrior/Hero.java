/*
 * Runs the player character as a state machine that update drives once per tick. handleInput turns
 * GameCanvas.keyState bits into a new state, but only while state is 0. The switch then calls the
 * handler for states 0 to 7 (idle, walk, jump, attack, hurt, rock fall, demon, die), and the
 * inherited effects and the HUD are drawn last. Position, camera, health, state and inventory are
 * static and shared with GameCanvas and with TileMap, which loads posX, posY, facing and
 * landOffset and answers the terrain queries. Each move ends in updateCamera, so the camera and
 * the visible column range follow posX.
 */
package warrior;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Hero extends EffectBase {

	boolean finished;
	public static int state;
	public static int posX, posY, frame ,
		speed = 4, step;

	public int drawX, drawY, boxX, boxY;

	static byte deathStage, subStage;
	public static byte facing, jumpPhase, landOffset;
	public static byte spareFlag, heartCount, rockFallCount, demonCount;

	public static short timer, strikeCount;

	public static int bufferD, bufferB, moveDir, health, jumpFlag;
	public static int cameraX, cameraY, startCol, endCol, savedX, savedY;
	public static int score;

	public int particles[], drops[];
	public byte particleCount, dropCount;
	public int curtainHeight, slideY, 
		curtainWidth = 1, curtainX = 88;
	int swayOffset;
	public long lastTime, currentTime;
	public byte doneCount;
	public int targetCount;
	public short  combo;
	public byte input;
	public static byte hitEffect;
	public static byte maxPhase = 8;
	public static boolean fellToDeath;
	
	/**
	 * Frames per attack, indexed by combo (0 to 2); attack ends one step before the count, so a
	 * higher combo plays more steps.
	 */
	public byte frameCycle[]  = {2,5,7};
	public static byte
 			strikeSteps[] =
		{1, 0, 0, 1, 0, 1, 0, 0};

	/**
	 * Parallel to strikeSteps and indexed by step: nonzero at the same steps 0, 3 and 5.
	 */
	public static byte
 			strikeDamage[] =
		{3, 0, 0, 3, 0, 4, 0, 0};
	public static byte
 			strikeReach[] =
		{34, 0, 0, 34, 0, 44, 0, 0};

	public boolean swirlDone, effectActive;

static int rockFallRounds;

static boolean flicker;
	
	
	
	public static void resetBounds() {
	
		startCol = 0;
		endCol = 6;
	// Used instead of camera tracking once stage is 3 or more: columns 0..5, posX clamped to
	// 0..140.
	if(posX <= 0)posX = 0;
	else if(posX >= 140)posX = 140;
	}
	
	
	public static void updateCamera(){
		if(GameCanvas.stage < 3) {
			// Keeps the hero 73 px from the left edge. For example, posX 200 gives cameraX 127,
			// startCol (127>>5)-2 = 1 and endCol (376>>5)+1 = 12 for 32 px tiles. cameraY stays 0
			// unless posY is 64 or less.
			cameraX = posX - 73;
			cameraY = 0;
			if(posY <= 64) cameraY = posY - 67;
			startCol = ((posX - 73) >> 5) - 2;
			if(startCol < 0) startCol = 0;
			endCol = ((posX + 176) >> 5) + 1;
			if(cameraX <= 0) {
				cameraX = 0;
				if(posX <= 0) {
					posX = 0;
					return;
				}
			}
			// right edge of the map: move on to the next stage
			if(cameraX >= 1584) {
				// The camera clamps at 1584, but the hero may keep walking until posX reaches
				// 1730, where the level change happens.
				cameraX = 1584;
				if(posX >= 1730) {
					if(GameCanvas.levelNumber < 6) {
						GameCanvas.levelNumber++;
						// Over levelNumber 1..6, stage rises on counts 2, 4, 5 and 6. After
						// that posX is held at 1725.
						if(GameCanvas.levelNumber % 2 == 0 || GameCanvas.levelNumber > 4)
							GameCanvas.stage++;
						GameCanvas.gotoState((byte) 15);
					} else posX = 1725;
				}
			}
		}
		else	resetBounds();
	}
	/**
	 * Resets per-life values and recomputes the camera from the current posX; rockFallRounds 3
	 * gives three waves per rock fall.
	 */
	public static void resetGame() {

		frame = 0;
		jumpFlag = 0;
		updateCamera();
		health = 17;
		state = 0;
		speed = 4;
		timer = 0;
		jumpPhase = 0;
		demonCount  = 1;
		GameCanvas.bgOffset = 0;
		rockFallRounds = 3;
	fellToDeath = false;
		puffActive = 0;
		sparkFrame = 0;
	}


	/**
	 * Starts a new run: one heart and one rock fall, level 0, and GameCanvas state 15 with a level
	 * load and story pending; gotoState uses the same state on a level change.
	 */
	public void startGame() {
		

		heartCount = 1;
		rockFallCount = 1;
		jumpFlag = 0;
		input = 0;
		GameCanvas.stage = 0;
		GameCanvas.levelNumber = 0;
		GameCanvas.pendingLevelLoad = true;
		GameCanvas.storyPending = true;
		GameCanvas.state = 15;

	}

	private void setFacing(byte direction) {
		facing = direction;
		state = 1;
	}

	/* <<<<<<<<<<<<<<<<<<<<<<<
 	   Catch input from Keyboard
  	  >>>>>>>>>>>>>>>>>>>>.*/

	public void handleInput(int k) {
		// No key bits are set, so the current state is kept.
		if (k == 0)
			return;
		// Bits 0x8000 and 0x10000 are checked before the idle test, so they act in any state; the
		// 0x10000 bit is ignored after a fall to death.
		if ((k & 0x8000) != 0) {
			GameCanvas.menuIndex = 0;
			GameCanvas.gotoState((byte) 20);
			return;
		}
		
		if((k & 0x10000) != 0)
		{if(!fellToDeath){
		GameCanvas.menuIndex = 0;
		GameCanvas.gotoState((byte) 7);
		return;}
		}

		
		// the remaining keys only act while idle
		if (state != 0)
			return;

		frame = 0;
		timer = 0;
		// The checks run in order, so jump (0x404) wins over left (0x1010) and right (0x2040) when
		// several bits are set.
		if ((k & 0x404) != 0) {
			jumpFlag = 1;
			jumpPhase = 0;
			state = 2;
		} else if ((k & 0x1010) != 0) {
			setFacing((byte) -1);
		} else if ((k & 0x2040) != 0) {
			setFacing((byte) 1);
		// rock fall
		} else if ((k & 8) != 0 && rockFallCount > 0) {
			rockFallCount--;
			// keyState is cleared so the next tick's handleInput does not fire the same power
			// again.
			GameCanvas.keyState &= 0;
			flicker = false;
			state = 5;
		
		// demon
		} else if ((k & 0x256) == 512 && demonCount > 0) {
			demonCount--;
			slideY = 208;
			curtainHeight = 0;
			curtainX = 88;
			curtainWidth = 1 ;
			state = 6;
			GameCanvas.keyState &= 0;
			
		} else if ((k & 0x80000) != 0 && heartCount > 0) {
			// addHealth caps at 17, so a heart refills health fully.
			addHealth(17);
			heartCount--;
			smokeActive = 1;
			GameCanvas.keyState &= 0;

		}

	}

	public void update() {
		
		

		// Input comes first, so a state set here is handled in the same tick.
		handleInput(GameCanvas.keyState);

		switch (state) {
		case 0:
			idle();
			break;
		case 1:
			walk();
			break;
		case 2:
			jump();
			break;
		case 3:
			attack();
			break;
		case 4:
			hurt();
			break;
		case 5:
			rockFall();
			break;
		case 6:
			summonDemon();
			break;
		case 7:
			die();
			break;
		default:
			break;
		}

		// The effects are drawn after the state handler, so they land on top of the hero sprite.
		super.drawSpark(savedX, savedY, facing);
		super.drawPuff(drawX, drawY);
		super.drawSmoke(posX, posY);
		drawHud(GameCanvas.bgOffset);

	}

	public void idle() {

		GameCanvas.drawActorSprite(posX, posY, facing, frame, 8);

		if (input == 1) // activate walk
		{
			// input 1 switches to walk only while terrainState reports nothing solid below (2).
			if (TileMap.terrainState() == 2) {
				state = 1;
				input = 0;
			}
		}

	}

	void updateBox() {
		trailActive = 1;
		boxX = posX - 20;
		boxY = posY + 20;

	}

	// Terrain state - 1 = solid below
	// 2 = nothing solid below
	// 3 = end of map
	public void walk() {

		
		GameCanvas.drawActorSprite(posX - 8, posY + 9, facing, frame, 9);
		advanceFrame(6);
		
		// Probes the cell ahead at foot height (posY+43): 44 px right of posX when facing right,
		// and posX itself when facing left.
		byte heroW = 44;
		int colF = 0;
		if (facing == 1)
			colF = heroW;

		if (TileMap.isSolid(posX, posY, colF , 43) == 0) {
			// facing is 1 or -1, so the hero moves 8 px per tick.
			posX += (facing << 3);
			updateCamera();

			// check ground again
			if (TileMap.terrainState() == 2) {
				// Falls by entering the jump in its descending phase.
				state = 2;
				frame = 1;
				jumpPhase = 1;
			}

		}

		else {
			// When blocked, posX snaps to a 32 px boundary; for example, posX 100 gives
			// (110>>5)<<5 = 96.
			posX = ((posX + 10) >> 5) << 5;
			posX += facing == 1 ? 0 : 0;
		}
	}

	/**
	 * The vertical step is 5 + 2^speed, so speed 4 moves 21 px and speed 1 moves 7 px. zeroByte
	 * returns 0, so the horizontal shift of moveDir*8 is always applied.
	 */
	public void move(int dir) {

		posY += dir * (5 + (1 << speed));
		if (TileMap.zeroByte((byte) moveDir) == 0)
			posX += (moveDir << 3);

		updateCamera();
	}

	/* <<<<<<<<<<<<<<<<<
	Jump Format 
	speed, pace
	PHASE 0 = up
	1 = down
	2 = landed
	>>>>>>>>>>>>>>>>>>> */

	public void jump() {

		GameCanvas.drawActorSprite(
				posX - 3,
				posY - 10, facing, frame, 10);

		// Rising moves 21, 13, 9 and 7 px as speed drops from 4 to 1 (50 px in all), then phase 1
		// begins. The fall mirrors this and holds at 21 px per tick once speed is back at 4.
		switch (jumpPhase) {
		case 0:
			frame = 1;
			move(-1);
			speed--;
			
			if (speed == 0) {
				speed = 1;
				jumpPhase = 1;
			}

			break;

		case 1:
			
			frame = 1;
			move(+1);
			speed++;

			if (speed > 4) {
				speed = 4;
				frame = 1;
			}

			int terrain = TileMap.terrainState();

			if (terrain == 1) {
				// Snaps the feet to the top of the ground row, then lifts the hero by the map's
				// landOffset; for example, posY 100 gives (143>>5)<<5 = 128, minus landOffset.
				posY = ((posY+43) >> 5) << 5;
				posY = (posY - landOffset);
				updateCamera();
				frame = 0;
				jumpPhase = 2;
			} else if (terrain == 3) {
				posY = ((posY+43) >> 5) << 5;
				posY = (posY - landOffset);
				// Landing on end-of-map cells kills the hero.
				health = 0;
				resetDeath();
				state = 7;
				fellToDeath = true;
			}
			break;

		case 2:
			

			// The landing puff is anchored at the feet, and keyState is cleared so a held key does
			// not start another jump at once.
			drawX = posX - 22;
			drawY = posY + 20;
			puffActive = 1;
			speed = 4;
			timer = 0;
			GameCanvas.keyState = 0;
			jumpPhase = 0;
			state = 0;
			jumpFlag = 0;
		}
	}

	public void attack() {
		
		GameCanvas.drawActorSprite(posX - 1, posY + 1, facing, step, 19);
		// Wraps at the combo's frame count. Starting from 0, the attack ends when step reaches
		// count-1; for example, combo 2 draws steps 0 to 5 and ends when step becomes 6.
		step = ++step % (frameCycle[combo]);
		timer = 0;
		

		if (step == frameCycle[combo] - 1) {
			step = 0;
			combo = 0;
			GameCanvas.keyState = 0;
			state = 0;
		}
	}

	public void hurt() {
		GameCanvas.drawActorSprite(posX, posY, facing, 0, 23);

		// startHitEffect zeroes timer, so the hurt pose lasts two ticks. A hit in mid-air returns
		// to the jump with its phase unchanged.
		if (timer > 0)
		{
			timer = 0;
			step = 0;
			frame = 0;

			if (jumpFlag == 1)
				state = 2;
			else

				state = 0;

		}
		timer++;

	}
	/**
	 * Copies the w by h region at (x, y) of sprite sheet 15 to world point (dx, dy) by clipping to
	 * the target and offsetting the image. When facing left, the sheet is drawn mirrored and 100
	 * px further left.
	 */
	public void drawFrame(int x, int y, int w, int h, int dx, int dy)
	{
		GameCanvas.graphics.setClip(dx-cameraX,dy-cameraY,w,h);

		if (facing == 1) {

			GameCanvas.graphics.drawImage(
					GameCanvas.spriteSheets[15], dx-x-cameraX,(dy-y)-cameraY, Graphics.TOP | Graphics.LEFT);
		} else {

			GameCanvas.directGraphics.drawImage(
					GameCanvas.spriteSheets[15], dx-x-100-cameraX,(dy-y)-cameraY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		}
	}

	/**
	 * Must run before entering state 7, so that die() starts at stage 0 with its animation
	 * unfinished.
	 */
	void resetDeath()
	
	{
		deathStage = 0;
		subStage = 0;
		frame = 0;
		timer = 0;
		finished = false;
	}
	public void die() {

		// Stage 0 shows the hurt pose and switches on the fourth call. Stage 1 draws the body
		// pieces and advances the death animation on every third call.
		if (deathStage == 1) {
			int  initSubF = 0, nextSubF = 16, yOffSet = 10, xOffSet = 0;
			if (facing == -1){ 
			initSubF = 16;
			nextSubF = 0;
			yOffSet = -3;
			xOffSet = -8;
			}

			//drawHeroBackground
		drawFrame(0, 0, 28, 19, posX+xOffSet, posY +24);
		
			
			// drawSubFrame Left and Right
			if (subStage == 0)
			{
				drawFrame( initSubF, 19, 16, 14, posX+8+xOffSet,(posY+10) );

					
			}
			else
			{
				drawFrame(nextSubF, 19, 16, 14, posX+8+xOffSet, posY+10);
			}

			GameCanvas.drawActorSprite(posX + yOffSet+xOffSet, posY + 9, facing,
					frame, 28);
				// Hero anim

			if (!finished) {
				if (timer > 2) {
					advanceFrame(5);

					// Frame 3 swaps in the second sub-frame. At frame 4 the frame is held at 3,
					// GameCanvas moves to state 17 and the animation stops, though drawing
					// continues.
					if (frame == 3){
						subStage = 1;
						}
					if (frame == 4) {
						frame = 3;
						GameCanvas.state = 17;
						finished = true;
					}

					timer = 0;
				}

				timer++;
				
			}

		} else {

			GameCanvas.drawActorSprite(posX, posY, facing, 0, 23);

			if (timer > 2) {
				deathStage = 1;
				timer = 0;
			}
			timer++;
		
		}

	}

	
	/* <<<<<<<<<<<<<<<<<<<<<<<<<<<<
	Effect Here
	
	>>>>>>>>>>>>>>>>>>>>>>>>>>>>> */

	public void spawnDrops(int n) {
		if (drops != null)
			drops = null;

		// Four ints per drop: x 0..153, y 208, a visible flag and a rise speed of 14..28. The byte
		// count limits n to 31.
		dropCount = (byte) (n * 4);
		drops = new int[dropCount];
		for (int i = 0; i < dropCount; i += 4) {
			drops[i] = ((Math.abs(GameCanvas.random.nextInt())) % 154);
			drops[i + 1] = 208;
			drops[i + 2] = 1; // visible
			drops[i + 3] = ((Math.abs(GameCanvas.random.nextInt())) % 15) + 14;
		}

		effectActive = true;
	}

	public void spawnParticles(int n) {
		
		if (particles != null)
			particles = null;

		System.gc();

		// Five ints per particle: x 0..153, y -21, a visible flag, a fall speed of 24..38 and a
		// phase (0 falling, 1 landed, 2 done). The byte count limits n to 25.
		particleCount = (byte) (n * 5);
		particles = new int[particleCount];
		for (int i = 0; i < particleCount; i += 5) {
			particles[i] = ((Math.abs(GameCanvas.random.nextInt())) % 154);
			particles[i + 1] = -21;
			particles[i + 2] = 1;// visible
			particles[i + 3] = ((Math.abs(GameCanvas.random.nextInt())) % 15) + 24;
			particles[i + 4] = 0;
		}

		effectActive = true;
	}

	/**
	 * Draws the w by h region at (c, dy) of sprite sheet 8 at screen point (x, y).
	 */
	public void drawClipped(int x, int y, int w, int h, int dy, int c) {

		GameCanvas.graphics.setClip(x, y, w, h);
		GameCanvas.graphics.drawImage(GameCanvas.spriteSheets[8], x-c, (y-dy),
				Graphics.TOP | Graphics.LEFT);
	}

	public void updateParticles() {
		for (int i = 0; i < particleCount; i += 5) {
			if (particles[i + 2] > 0) {
				int px = particles[i];
				int py = particles[i + 1];

				if (particles[i + 4] == 0) // falling
				{

					
					drawClipped(px, py, 22, 21, 0, 34);

					particles[i + 1] += particles[i + 3];

					// Once past y 155, the particle switches to its impact frame, which is drawn
					// once on the next tick.
					if (particles[i + 1] >= 155)
						particles[i + 4] = 1;
					}
				else if (particles[i + 4] == 1) {
					drawClipped(px, py, 42, 30, 21, 34);
					// doneCount is shared with updateDrops and counts finished items against
					// targetCount.
					doneCount++;

					particles[i + 4] = 2;
					particles[i + 2] = 0;
					// When every particle is done, one rock fall round ends; after three rounds the
					// hero returns to idle.
					if (doneCount >= targetCount) {
						doneCount = 0;
						effectActive = false;
						GameCanvas.bgOffset = 0;
						rockFallRounds--;
						if (rockFallRounds == 0) {
							state = 0;
							rockFallRounds = 3;
							flicker = false;
						}

					}

				}
			}
		}
	}

	public void updateDrops() {
		for (int i = 0; i < dropCount; i += 4) {
			if (drops[i + 2] > 0) {
				int px = drops[i];
				int py = drops[i + 1];

				// Drops rise by their speed until they are above y -50, then count as done; when
				// all are done, the hero returns to idle.
				if (py > -50) {
					drawClipped(px, py, 19, 41, 51, 63);
					drops[i + 1] -= drops[i + 3];
				}

				else { // reach top screen again
					doneCount++;
					drops[i + 2] = 0;
					if (doneCount >= targetCount) {
						doneCount = 0;
						effectActive = false;
						swirlDone = false;
						GameCanvas.bgOffset = 0;
						state = 0;
					}
				}
			}
		}
	}
	
	public void rockFall() {
		
		if (rockFallRounds > 0) {
			
			GameCanvas.drawActorSprite(posX - 3,
				posY - 7 - swayOffset, facing, 0, 11);

			// Each round begins by spawning 3 to 6 particles. updateParticles clears effectActive
			// once all have landed, so the next tick starts the next round.
			if (!effectActive) {
				targetCount = (Math.abs(GameCanvas.random.nextInt()) % 4) + 3;
				spawnParticles(targetCount);

			} else {
				if (GameCanvas.bgOffset == 0)
					flicker = true;
				else
					flicker = false;

				// bgOffset alternates 0 and 3, shaking the screen; flicker is true on the frames
				// that start at 0.
				GameCanvas.bgOffset = (GameCanvas.bgOffset + 3) % 6;
				updateParticles();
			}

			// Cycles through 0, 2, 4 and 6 to bob the hero sprite.
			swayOffset = (swayOffset + 2) % 8;

		}
	}

	/**
	 * Like drawClipped, with source (srcX, srcY) landing at (cx, cy), and drawn mirrored when flip
	 * is true.
	 */
	public void drawSpriteFlip(int srcX, int srcY, int cx, int cy, int cw, int ch, boolean flip)
	{
		
		GameCanvas.graphics.setClip(cx, cy, cw, ch);
		
		if (!flip){
		GameCanvas.graphics.drawImage(
				GameCanvas.spriteSheets[8], cx -srcX, cy- srcY, Graphics.TOP | Graphics.LEFT);
		}
		else{
		GameCanvas.directGraphics.drawImage(
				GameCanvas.spriteSheets[8], cx -srcX, cy- srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);}
		
	}

	public void summonDemon() {
		
		
		
		GameCanvas.drawActorSprite(
				posX - 3,
				posY - 7 - swayOffset, facing, 0, 11);
				
				// hero curtain
				if (curtainX > 0) {
				// The three curtain pieces are drawn only until the white fill has widened past x
				// 0.
				drawSpriteFlip( 0,51, 46,slideY, 42, 77,false);// left
				drawSpriteFlip(40,51, 88, slideY, 42, 77,true);// right
				drawSpriteFlip(42,51, 77, slideY + 43,21, 76,false);// middle
				}
				
				GameCanvas.bgOffset = (GameCanvas.bgOffset + 3) % 6;
				
				
				// slideY drops by 25 from 208 and passes 28 after eight ticks, ending at 8; then
				// the fill starts.
				if (slideY > 28)slideY -= 25;
				else {
					GameCanvas.graphics.setClip(curtainX, 0, curtainWidth, curtainHeight);
					GameCanvas.graphics.setColor(16777215);
				// The fill first grows 40 px per tick in height (0 to 200). It then widens 20 px
				// per tick, centred near x 88, until curtainX passes -88, after which the hero
				// returns to idle.
				if (curtainHeight < 196) {
					GameCanvas.graphics.fillRect(curtainX, 0, curtainWidth, curtainHeight);
					curtainHeight += 40;
				} else if (curtainX > -88) {
					GameCanvas.graphics.fillRect(curtainX, 0, curtainWidth, curtainHeight);
					curtainX -= 10;
					curtainWidth += 20;
				} else {
					GameCanvas.bgOffset = 0;
					state = 0;
				}
				}
				swayOffset = (swayOffset + 2) % 8;
			
	}

	/**
	 * A call within 300 ms of the previous one raises combo, up to 2; a longer gap resets it to 0.
	 */
	public void updateCombo() {
		lastTime = currentTime;
		currentTime = System.currentTimeMillis();

		if (currentTime - lastTime > 300) {
			combo = 0;
		} else {
			if (combo < 2)
				combo++;
		}

	}

	/*
	 * <<<<<< Check with look up Steps SEE step strikeSteps[] <<<<<<<<
	 */
	public static boolean canStrike() {

		switch (state) {
		case 3:
			// A strike lands only during the attack (state 3), at steps 0, 3 and 5.
			if (strikeSteps[step] == 1)
				return true;

			break;
		}

		return false;
	}

	/**
	 * Wraps frame to 0 on reaching f, so frames run from 0 to f-1.
	 */
	public void advanceFrame(int f) {
		frame++;
		if (frame == f)
			frame = 0;
	}

	/**
	 * type 1 adds a heart, up to 3; any other type adds a rock fall, up to 2.
	 */
	public static void addItem(int type) {
		if (type == 1) {
			if (heartCount < 3)
				heartCount++;
		} else {
			if (rockFallCount < 2)
				rockFallCount++;
		}
	}

	/**
	 * At 0 or below, GameCanvas moves to state 17 and the cap is skipped; otherwise health is
	 * capped at 17.
	 */
	public static void addHealth(int value) {
		health += value;

		if (health <= 0) {
			GameCanvas.state = 17;
			return;
		}

		if (health >= 17)
			health = 17;
	}

	/**
	 * A negative total is clamped back to 0.
	 */
	public static void addScore(int value) {
		score += value;

		if (score <= 0) {
			score = 0;
			return;
		}


	}
	/**
	 * Enters hurt (state 4) and saves the spark position, which update draws through drawSpark
	 * until its three frames finish.
	 */
	public static void startHitEffect(int amount) {
		
		state = 4;
		timer = 0;
		hitEffect = 1;

		savedX = posX - 2;
		savedY = posY;
		// amount is added as given, after the spark position is saved.
		addHealth(amount);
		

	}

	/* <<<<<<<<<<<<<<<<<<<<<<<<<<<<
	RENDER HUD SPRITE  - COIN + STATE + BORDER = HEALTH BAR <<<<<<<<<<<<<< */
	public void drawHud(int shake) {
		
		
		// Health doubles as the bar width in px, up to 17; shake shifts the HUD up.
		GameCanvas.graphics.setClip(53, 40- shake, health, 4);
		GameCanvas.drawRect(0x00FF0000,53,40- shake, health, 4,  (byte) 1);

		
		
		// background only
		GameCanvas.graphics.setClip(0, 0, 72, 48 - shake);
		GameCanvas.graphics.drawImage(GameCanvas.stateImage, 0, -shake, Graphics.TOP | Graphics.LEFT);

		// coin
		GameCanvas.graphics.setClip(21, 21-shake, 24, 22);
		// The coin icon is the top-left 24 by 22 region of sprite sheet 5.
		GameCanvas.graphics.drawImage(GameCanvas.spriteSheets[5], 21, 21-shake,
				Graphics.TOP | Graphics.LEFT);

	}
	
	public void startAttack() {
		frame = 0;
		// State 3 runs attack().
		state = 3;
	}
	public void onTick(){};
	public void reset(){frame = 0; state = 0;}
	

}
