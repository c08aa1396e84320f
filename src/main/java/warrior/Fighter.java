/*
 * Runs one enemy of a side-scrolling fight, one frame per call. updateState first settles the
 * hero's strike on it (checkStrike, then checkHit or checkBossStrike, then hitTarget) and
 * checkCaught. It then switches on state and kind to draw the enemy and move it on. Kinds 0 and 2
 * walk and turn, kinds 1 and 3 are pickups, and kind 7 is a boss drawn from four sheet pieces. The
 * boss runs one of three attack patterns that load shots into entityBuffer; tickEntities must also
 * be called each frame to move and draw those shots. Static Hero and GameCanvas fields carry the
 * shared state.
 */
package warrior;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Fighter {
  public short health;
  public short slot;
  public short kind;
  public int posX;
  public int posY;
  /**
   * -1 faces left and 1 faces right. Movement adds direction shifted left, so direction << 2 gives
   * -4 or +4 pixels.
   */
  public int direction = -1;
  public byte state = 0;
  public int frame = 0;
  /**
   * Walk steps left before countdownIdle sets hitFlag; resetIdle sets it to 14 or 28.
   */
  public byte timer = 7;
  /**
   * updateDelay counts this from 8 to 0 before the enemy leaves state 0 and starts walking.
   */
  public byte delayCounter = 8;
  /**
   * Set when a walk runs out. updateDelay receives it as flip, so the next walk starts by turning
   * round.
   */
  public byte hitFlag;
  public byte waitCounter;
  public byte attackTimer;
  /**
   * Indexed by Hero.strikeCount % 5 in hitTarget.
   */
  public byte[] damageBuffer = new byte[5];
  public byte[] damageLog = new byte[5];
  public int spawnCounter;
  public int lastAction;
  public int lastState;
  public int mode;
  public byte swingType;
  /**
   * Kind 2 walks with frame 0..3, which this maps to sprite frames 0, 1, 2, 1.
   */
  public byte[] walkFrames = new byte[]{0, 1, 2, 1};
  public boolean hidden;
  public byte tempo;
  public int[] frameData;
  public boolean active;
  public boolean stunned;
  public byte frameCount;

  boolean busy;

  boolean spawning;
  // Projectile slots, entityStride shorts each:
  // x, y, unused, y step, exploding, alive, type, unused, explosion frame
  short[] entityBuffer = new short[99];
  /**
   * 99 shorts hold 11 slots of 9. The boss uses at most slots 0 to 8.
   */
  byte entityStride = 9;
  /**
   * 1-based: loadEntities(entityIndex, ...) fills slot entityIndex - 1.
   */
  short entityIndex;
  int entityStart;
  int entityEnd;

  /**
   * Counts edge hits in bounceMove and moveLeft. Mode 0 switches behaviour at 3 and mode 1 at 8.
   */
  int bounceCount;

  // Sprite sheet rectangles per projectile type (10 bytes each):
  // flight x, y, w, h, then explosion x, y, frame width, height, unused, last frame
  byte[] shotFrames = {96, 0, 19, 41, 0, 83, 39, 40, 0, 3, 96, 41, 22, 21, 79, 62, 34, 21, 0, 0};
  public byte stunTimer;
  /**
   * Sub-phase of mode 2: -1 rise, 0 wait for the shower, 1 descend, 2 leave right, 3 walk to the
   * centre.
   */
  byte nextPhase = -1;
  boolean triggered;
  /**
   * Kind 2 adds one for each frame the hero is in range. The first attack comes on the fifth such
   * frame, later ones four frames apart.
   */
  int streak;
  public int tickCount;
  int finishCount;
  /**
   * Shift applied to direction: 1, 2, 3 and 4 give 2, 4, 8 and 16 pixels per frame.
   */
  int speedShift = 1;
  int toggle;
  int attackChoice;
  int tick;
  boolean enraged;
  /**
   * Bit 0 picks drawHitPose over drawIdlePose while the boss attacks.
   */
  int attackFlag;
  /**
   * Mode 0 counts dropped shots in it. Mode 1 sets it to 9 as the last slot index advanceEntities
   * may reach.
   */
  int hitCount;
  /**
   * Showers finished in mode 2, checked against attackLimit (1 to 3).
   */
  int waves;
  boolean spawnDone;
  int attackLimit;

  /**
   * Makes the enemy live again and clears triggered. Counters, frame and state keep their old
   * values.
   */
  public void reset(short hp, short s, short k, int x, int y) {
    health = hp;
    slot = s;
    kind = k;
    posX = x;
    posY = y;
    active = true;
    triggered = false;
  }

  /**
   * Wraps on equality only, so frame must already be below maxFrame. For example, maxFrame 6
   * cycles 0 to 5.
   */
  public void advanceFrame(int maxFrame) {
    frame++;
    if (frame == maxFrame) frame = 0;
  }

  public void deactivate() {
    active = false;
  }

  public void flipDirection() {
    direction = -direction;
  }

  /**
   * After eight calls it resets the counter and switches to state 1 with frame 0. A nonzero flip
   * also clears hitFlag and reverses first.
   */
  public void updateDelay(byte flip) {
    delayCounter--;
    if (delayCounter == 0) {
      delayCounter = 8;
      if (flip == 0) {
        frame = 0;
      } else {
        hitFlag = 0;
        frame = 0;
        flipDirection();
      }
      state = 1;
    }
  }

  public void resetIdle() {
    // nextInt() & 1 is 0 or 1, so each branch is taken about half the time.
    if (Math.abs(GameCanvas.random.nextInt() & 1) == 0) {
      timer = 14;
    } else {
      timer = 28;
    }
    frame = 0;
    state = 0;
  }

  public void countdownIdle() {
    // Counts walk steps. At zero, hitFlag makes the next walk begin by turning round.
    timer--;
    if (timer <= 0) {
      hitFlag = 1;
      resetIdle();
    }
  }

  public void reverseAndIdle() {
    flipDirection();
    resetIdle();
  }

  /**
   * Tests the leading edge (45 pixels ahead when facing right) and reverses on the first of: a
   * solid tile, groundAt returning 0, or x outside minX..maxX, which is also clamped. Kinds other
   * than 0 to 2 test height 0.
   */
  public void clampPosition(int minX, int maxX) {
    int solidOffset = 0;
    int checkHeight = 0;
    switch (kind) {
      case 0:
      case 1:
        checkHeight = 44;
        break;
      case 2:
        checkHeight = 41;
        break;
    }
    // Facing left, the test sits at posX itself; facing right, it sits 45 pixels ahead.
    if (direction == 1) solidOffset = 45;
    if (TileMap.isSolid(posX, posY, solidOffset, checkHeight) == 1) {
      reverseAndIdle();
      return;
    }
    if (TileMap.groundAt(posX, posY, solidOffset, 41) == 0) {
      reverseAndIdle();
      return;
    }
    if (posX < minX) {
      posX = minX;
      reverseAndIdle();
      return;
    }
    if (posX > maxX) {
      posX = maxX;
      reverseAndIdle();
      return;
    }
  }

  public void updateStun() {
    // A stun lasts 11 calls: stunTimer clears when it passes 10.
    if (stunned) {
      stunTimer++;
      if (stunTimer > 10) {
        stunned = false;
        stunTimer = 0;
      }
    }
  }

  /**
   * Builds count records of 10 ints each; only the first has 5 in field 4. count must stay at 12
   * or less so that count * 10 fits the byte frameCount, which bounds the loop.
   */
  public void loadFrames(int srcX, int srcY, int frameW, int count) {
    int base = 0;
    if (frameData != null) frameData = null;
    System.gc();
    frameData = new int[count * 10];
    frameCount = (byte) frameData.length;
    for (base = 0; base < frameCount; base += 10) {
      frameData[base] = srcX;
      frameData[base + 1] = 1;
      frameData[base + 2] = frameW;
      frameData[base + 3] = srcY;
      frameData[base + 4] = 0;
      if (base == 0) frameData[base + 4] = 5;
      frameData[base + 5] = 1;
      frameData[base + 6] = 1;
      frameData[base + 7] = 0;
      frameData[base + 8] = 0;
      frameData[base + 9] = 0;
    }
    state = 0;
  }

  /**
   * Clips to the target rectangle and offsets the whole effect sheet so that (srcX, srcY) lands on
   * (dx, dy). With flip, the sheet is mirrored by DirectGraphics, so srcX is measured on the
   * mirrored sheet.
   */
  void drawPart(int srcX, int srcY, int w, int h, int dx, int dy, int flip) {
    GameCanvas.graphics.setClip(dx, dy, w, h);
    if (flip == 0) {
      GameCanvas.graphics.drawImage(GameCanvas.effectSheet, dx - srcX, dy - srcY, Graphics.TOP | Graphics.LEFT);
    } else {
      GameCanvas.directGraphics.drawImage(GameCanvas.effectSheet, dx - srcX, dy - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    }
  }

  /**
   * The boss poses each use four pieces: a 48x56 half at posX, another at posX + 48, and 22x27
   * legs at +26 and +48 that start 56 pixels lower. Together they form a figure 96 wide.
   */
  public void drawAttackPose() {
    drawPart(0, 123, 48, 56, posX, posY, 0);
    drawPart(70, 123, 48, 56, posX + 48, posY, 1);
    drawPart(96, 123, 22, 27, posX + 26, posY + 56, 0);
    drawPart(0, 123, 22, 27, posX + 48, posY + 56, 1);
  }

  public void drawIdlePose() {
    drawPart(0, 0, 48, 56, posX, posY, 0);
    drawPart(70, 0, 48, 56, posX + 48, posY, 1);
    drawPart(0, 56, 22, 27, posX + 26, posY + 56, 0);
    drawPart(96, 56, 22, 27, posX + 48, posY + 56, 1);
  }

  public void drawHitPose() {
    drawPart(0, 0, 48, 56, posX, posY, 0);
    drawPart(70, 0, 48, 56, posX + 48, posY, 1);
    drawPart(22, 56, 22, 27, posX + 26, posY + 56, 0);
    drawPart(74, 56, 22, 27, posX + 48, posY + 56, 1);
  }

  public void drawDownPose() {
    drawPart(22, 0, 48, 56, posX, posY, 1);
    drawPart(44, 56, 22, 27, posX + 26, posY + 56, 0);
    drawPart(48, 0, 48, 56, posX + 48, posY, 0);
    drawPart(52, 56, 22, 27, posX + 48, posY + 56, 1);
  }

  public void drawJumpPose() {
    drawPart(22, 123, 48, 56, posX, posY, 1);
    drawPart(96, 150, 22, 27, posX + 26, posY + 56, 0);
    drawPart(48, 123, 48, 56, posX + 48, posY, 0);
    drawPart(0, 150, 22, 27, posX + 48, posY + 56, 1);
  }

  /**
   * tick is tested before it grows, so the first choice comes on the 32nd call and later ones 31
   * calls apart. Choice 2 first walks the boss to the centre (nextPhase 3) and allows 1 to 3
   * showers.
   */
  public void chooseAttack() {
    if (tick > 30) {
      attackChoice = Math.abs(GameCanvas.random.nextInt() % 3);
      if (attackChoice == 2) {
        nextPhase = 3;
        attackLimit = Math.abs(GameCanvas.random.nextInt() % 3) + 1;
      }
      attackFlag = 0;
      tick = 0;
      state = 2;
    }
    tick++;
  }

  public void updateState() {
    if (active) {
      // Strikes are settled before drawing, so a hit this frame already shows as state 3 or 4.
      checkStrike();
      checkCaught();
      if (kind == 2 && state < 2 && Hero.state < 2 && isInAttackRange()) {
        if (streak > 3) {
          frame = 0;
          state = 2;
          streak = 0;
        }
        streak++;
      }
      int dyHero;
      int dxHero;
      switch (state) {
        case 0:
          switch (kind) {
            case 0:
              GameCanvas.drawActorSprite(posX, posY - 1, direction, 0, 0);
              // attackTimer is reset to 0 and then raised to 1, so after the first frame this
              // fires every frame. The eight updateDelay counts therefore take about eight frames.
              if (attackTimer > 0) {
                updateDelay(hitFlag);
                attackTimer = 0;
              }
              attackTimer++;
              break;
            case 1:
            case 3:
              // The sprite bobs by toggle (0 or 1). It is taken when the hero is 9 to 37 pixels
              // above posY's row box and less than 16 pixels away on x.
              int pose = 26;
              if (kind == 3) pose = 27;
              GameCanvas.drawActorSprite(posX, posY - toggle, 0, 0, pose);
              dyHero = posY - Hero.posY;
              if (dyHero < 38 && dyHero > -8) {
                dxHero = posX - Hero.posX;
                if (dxHero > -16 && dxHero < 16) {
                  state = 1;
                }
              }
              toggle++;
              toggle &= 1;
              break;
            case 2:
              GameCanvas.drawActorSprite(posX, posY + 2, direction, 0, 6);
              if (attackTimer > 1) {
                updateDelay(hitFlag);
                attackTimer = 0;
              }
              attackTimer++;
              break;
            case 7:
              drawAttackPose();
              chooseAttack();
              break;
          }
          break;
        case 1:
          switch (kind) {
            case 0:
              GameCanvas.drawActorSprite(posX, posY - 1, direction, frame, 0);
              if (attackTimer > 1) {
                advanceFrame(6);
                // One step of 4 pixels every second frame. The edge test comes after the move, so
                // it sees the new position.
                posX += direction << 2;
                clampPosition(8, 1700);
                countdownIdle();
                attackTimer = 0;
                // Touches only on the same row and outside hero state 4, with the hero 9 to 39
                // pixels ahead in the facing direction. The argument is the complement of slot;
                // for example, slot 2 gives -3.
                if (posY - Hero.posY == 0 && Hero.state != 4) {
                  dxHero = posX - Hero.posX;
                  if (direction == 1) {
                    if (dxHero < -8 && dxHero > -40) {
                      Hero.startHitEffect(~slot);
                    }
                  } else if (dxHero > 8 && dxHero < 40) {
                    Hero.startHitEffect(~slot);
                  }
                }
              }
              attackTimer++;
              break;
            case 1:
            case 3:
              GameCanvas.drawActorSprite(posX - 36, posY - 28, direction, frame, 3);
              advanceFrame(4);
              // The pickup animation has frames 0 to 3. On frame 3 it grants item 0 for kind 1 or
              // item 1 for kind 3, then deactivates, so it grants only once.
              if (frame == 3) {
                if (kind == 1) Hero.addItem(0);
                else Hero.addItem(1);
                deactivate();
              }
              break;
            case 2:
              GameCanvas.drawActorSprite(posX, posY + 2, direction, walkFrames[frame], 6);
              // Kind 2 walks one 4-pixel step every third frame.
              if (attackTimer > 2) {
                advanceFrame(4);
                posX += direction << 2;
                attackTimer = 0;
                countdownIdle();
                clampPosition(8, 1700);
              }
              attackTimer++;
              break;
          }
          break;
        case 2:
          switch (kind) {
            case 2:
              GameCanvas.drawActorSprite(posX - 9, posY - 8, direction, frame, 20);
              // Frames advance every second frame. Damage is tested on frame 1, and frame 2
              // returns to state 0.
              if (attackTimer > 1) {
                advanceFrame(3);
                attackTimer = 0;
                if (frame == 1) {
                  if (isInHitZone(55, 0)) {
                    Hero.startHitEffect(~slot);
                  }
                } else if (frame == 2) {
                  state = 0;
                  frame = 0;
                }
              }
              attackTimer++;
              break;
            case 7:
              switch (attackChoice) {
                case 0:
                  updateMode0();
                  break;
                case 1:
                  updateMode1();
                  break;
                case 2:
                  updateMode2();
                  break;
              }
              if ((attackFlag & 1) == 0) {
                drawIdlePose();
              } else {
                drawHitPose();
              }
              break;
          }
          break;
        case 3:
          switch (kind) {
            case 0:
              GameCanvas.drawActorSprite(posX, posY - 1, direction, 0, 2);
              // Recoil lasts three frames the first time. After that it lasts two, because
              // waitCounter is left at 1.
              if (waitCounter > 1) {
                state = 0;
                waitCounter = 0;
              }
              waitCounter++;
              break;
            case 2:
              GameCanvas.drawActorSprite(posX, posY + 2, direction, 0, 21);
              if (waitCounter > 1) {
                state = 0;
                waitCounter = 0;
              }
              waitCounter++;
              break;
            case 7:
              drawDownPose();
              // chooseAttack runs before the recoil ends. On a frame where both fire, state ends
              // at 0 and the new choice waits.
              chooseAttack();
              if (waitCounter > 1) {
                state = 0;
                waitCounter = 0;
              }
              waitCounter++;
              break;
          }
          break;
        case 4:
          switch (kind) {
            case 0:
              // The body shows until frame 3 under explosion sprite 18. tickCount > 0 holds the
              // first frame, then frames advance each frame until frame 4 records the kill and
              // deactivates.
              if (frame < 3) {
                GameCanvas.drawActorSprite(posX, posY - 1, direction, 0, 0);
              }
              GameCanvas.drawActorSprite(posX, posY - 5, 0, frame, 18);
              if (tickCount > 0) {
                advanceFrame(5);
                if (frame == 4) {
                  state = 0;
                  tickCount = 0;
                  GameCanvas.saveState[3]++;
                  GameCanvas.kills++;
                  deactivate();
                }
              }
              tickCount++;
              break;
            case 1:
              // Blinks on even ticks, five draws in all, and is removed after the ninth frame.
              if ((tickCount & 1) == 0) {
                GameCanvas.drawActorSprite(posX, posY + 20 + 24, direction, 0, 4);
                GameCanvas.drawActorSprite(posX, posY + 24, direction, 0, 5);
              }
              tickCount++;
              if (tickCount > 8) {
                state = 0;
                tickCount = 0;
                GameCanvas.saveState[3]++;
                GameCanvas.kills++;
                deactivate();
              }
              break;
            case 2:
              if (frame < 3) {
                GameCanvas.drawActorSprite(posX, posY + 1, direction, 0, 6);
              }
              GameCanvas.drawActorSprite(posX, posY - 5, 0, frame, 18);
              if (tickCount > 0) {
                advanceFrame(5);
                if (frame == 4) {
                  state = 0;
                  tickCount = 0;
                  GameCanvas.saveState[3]++;
                  GameCanvas.kills++;
                  deactivate();
                }
              }
              tickCount++;
              break;
            case 7:
              drawDefaultPose();
              // Changes the game to state 18 after about 21 dying frames.
              if (tickCount > 20) {
                GameCanvas.gotoState((byte) 18);
              }
              tickCount++;
              break;
          }
          break;
      }
    }
  }

  public void tickEntities() {
    // busy covers dropped shots (type 0) and spawning covers the shower (type 1). Only then are
    // slots moved and drawn.
    if (busy || spawning) {
      updateEntities();
    }
  }

  public void drawDefaultPose() {
    drawJumpPose();
  }

  public int initialX(int type) {
    switch (type) {
      case 0:
        return posX + 40;
      case 1:
        // abs of nextInt() % 152 gives 0 to 151.
        return Math.abs(GameCanvas.random.nextInt() % 152);
    }
    return 0;
  }

  public int initialY(int type) {
    switch (type) {
      case 0:
        return 55;
      case 1:
        return -30;
    }
    return 0;
  }

  public int initialStep(int type) {
    switch (type) {
      case 0:
        return -10;
      case 1:
        // updateEntities subtracts the step from y, so negative steps fall. ~(n + 10) with n from
        // 0 to 9 gives -11 to -20 pixels per frame; type 0 falls 10.
        return ~(Math.abs(GameCanvas.random.nextInt() % 10) + 10);
    }
    return 0;
  }

  public void moveRight() {
    if (direction != 1)
      direction = 1;
    // Reaching 112 ends the pattern: counters clear and state returns to 0, so chooseAttack runs
    // again.
    if (posX < 112)
      posX += direction << speedShift;
    else {
      posX = 112;
      enraged = false;
      waves = 0;
      bounceCount = 0;
      hitCount = 0;
      state = 0;
    }
  }

  public void moveLeft() {
    if (direction != -1)
      direction = -1;
    speedShift = 2;
    // Once clamped at -32, each further call adds a bounce. Mode 1 therefore waits at the edge
    // until bounceCount reaches 8.
    if (posX > -32)
      posX += direction << speedShift;
    else {
      posX = -32;
      bounceCount++;
      attackFlag = 0;
    }
  }

  public void moveTowardCenter() {
    // One pixel per frame toward x 46. On arrival, nextPhase -1 starts the rise in updateRetreat.
    if (posX != 46) {
      if (posX > 46)
        direction = -1;
      if (posX < 46)
        direction = 1;
      posX += direction;
    } else {
      nextPhase = -1;
    }
  }

  public void bounceMove() {
    posX += direction << speedShift;
    if (posX < -32) {
      posX = -32;
      direction = -direction;
      bounceCount++;
    }
    if (posX > 112) {
      posX = 112;
      direction = -direction;
      bounceCount++;
    }
  }

  public void updateMode0() {
    int dist;
    // Three edge bounces at 8 px/frame come first. Then the boss chases the hero at 4 px/frame and
    // drops a shot into slot 0 when posX + 33 is within 8 pixels of Hero.posX. It stands still
    // while that shot is busy, and leaves after three drops.
    if (bounceCount < 3) {
      if (speedShift != 3)
        speedShift = 3;
      bounceMove();
    } else {
      if (hitCount < 3) {
        if (!busy) {
          if (speedShift != 2)
            speedShift = 2;
          int heroX = Hero.posX;
          int target = posX + 33;
          dist = target - heroX;
          if (dist < 9 && dist > -9) {
            entityIndex = 1;
            attackFlag = 1;
            loadNextEntities();
            hitCount++;
          }
          if (heroX > target) {
            direction = 1;
          } else {
            direction = -1;
          }
          bounceMove();
        }
      } else {
        moveRight();
      }
    }
  }

  public void updateMode1() {
    if (!enraged) {
      if (bounceCount < 8) {
        moveLeft();
      } else {
        // Loads nine shots one per frame into slots 0 to 8 (entityIndex 1 to 9) while bouncing at
        // 16 px/frame, then leaves right at that speed.
        enraged = true;
        entityIndex = 0;
        speedShift = 4;
        attackFlag = 1;
        hitCount = 9;
      }
    } else {
      advanceEntities();
    }
  }

  public void updateMode2() {
    updateRetreat();
  }

  public void checkBossStrike() {
    if (state == 0) {
      // Works only while the boss is idle. The hero must be exactly 51 pixels lower, facing right,
      // and not more than 20 pixels left of posX. The hit is reported at posX + 40.
      if (Hero.posY - posY == 51 && Hero.posX - posX >= -20 && Hero.facing == 1) {
        hitTarget(posX + 40, Hero.posY);
      }
    }
  }

  public void loadEntities(int index, int type) {
    int pos = 0;
    entityEnd = index * entityStride;
    entityStart = (index - 1) * entityStride;
    // Type 1 fills slots 0 to index - 1 at once and sets spawning. Other types fill only slot
    // index - 1 and set busy.
    if (type == 1) {
      entityStart = 0;
      spawning = true;
    }
    if (type != 1) busy = true;
    for (pos = entityStart; pos < entityEnd; pos += entityStride) {
      entityBuffer[pos] = (short) initialX(type);
      entityBuffer[pos + 1] = (short) initialY(type);
      entityBuffer[pos + 2] = 0;
      entityBuffer[pos + 3] = (short) initialStep(type);
      entityBuffer[pos + 4] = 0;
      entityBuffer[pos + 5] = 1;
      entityBuffer[pos + 6] = (short) type;
      entityBuffer[pos + 7] = 0;
      entityBuffer[pos + 8] = 0;
    }
  }

  public void loadNextEntities() {
    loadEntities(entityIndex, 0);
  }

  public void advanceEntities() {
    if (entityIndex < hitCount) {
      entityIndex++;
      loadEntities(entityIndex, 0);
      bounceMove();
    } else {
      moveRight();
    }
  }

  public void updateRetreat() {
    attackFlag = 0;
    // The shower loads on the frame after the rise ends, then phase 0 waits until updateEntities
    // sets phase 1. For example, from the centre it rises 15 px/frame to -90, drops 9 shots, and
    // descends 5 px/frame to -15. It repeats until waves reaches attackLimit.
    if (spawnDone) {
      loadEntities(9, 1);
      spawnDone = false;
      return;
    }
    if (nextPhase == -1) {
      if (posY > -90) posY -= 15;
      else {
        posY = -90;
        spawnDone = true;
        nextPhase = 0;
      }
    }
    if (nextPhase == 1) {
      if (posY < -15) posY += 5;
      else {
        posY = -15;
        if (waves < attackLimit) {
          nextPhase = -1;
        } else {
          nextPhase = 2;
        }
      }
    }
    if (nextPhase == 2) moveRight();
    if (nextPhase == 3) moveTowardCenter();
  }

  /**
   * Scans every slot from 0 up to entityEnd, so slots loaded earlier keep moving after a later
   * single slot is loaded. A live shot flies until it meets the hero, the ground (type 1 only, once
   * y > 0) or passes y 155, then plays its explosion.
   */
  public void updateEntities() {
    int i = 0;
    for (i = 0; i < entityEnd; i += entityStride) {
      if (entityBuffer[i + 5] == 1) {
        if (entityBuffer[i + 4] == 0) {
          short x = entityBuffer[i];
          short y = entityBuffer[i + 1];
          short type = entityBuffer[i + 6];
          short yStep = entityBuffer[i + 3];
          int base = type * 10;
          drawPart(shotFrames[base], shotFrames[base + 1],
              shotFrames[base + 2],
              shotFrames[base + 3], x, y, 0);
          // Passes the field index of the exploding flag so a hit starts the explosion.
          checkCollision(x, y, i + 4);
          // In mode 0, the hit pose lasts only until the dropped shot is drawn.
          if (attackChoice == 0) attackFlag = 0;
          if (type == 1 && y > 0) {
            if (TileMap.groundAt(x, y, 22, 21) != 0)
              entityBuffer[i + 4] = 1;
          }
          entityBuffer[i + 1] -= yStep;
          if (entityBuffer[i + 1] > 155 && entityBuffer[i + 4] == 0)
            entityBuffer[i + 4] = 1;
        } else {
          // Explosion frames step across the sheet by frame width, drawn 10 pixels left of the
          // shot. The slot frees once step passes last: 5 frames for type 0 (last 3) and 2 for
          // type 1 (last 0).
          int px = entityBuffer[i] - 10;
          short py = entityBuffer[i + 1];
          short type = entityBuffer[i + 6];
          int base = type * 10;
          short sx = shotFrames[base + 4];
          short sy = shotFrames[base + 5];
          short sw = shotFrames[base + 6];
          byte sh = shotFrames[base + 7];
          short step = entityBuffer[i + 8];
          short last = shotFrames[base + 9];
          drawPart(sx + step * sw, sy, sw, sh, px, py, 0);
          entityBuffer[i + 8]++;
          if (step > last) {
            entityBuffer[i + 5] = 0;
            // Dropped shots all fall alike, so the last one loaded is the last to finish: until
            // then busy stays set and the others keep falling.
            if (type == 0 && i + entityStride == entityEnd) busy = false;
            // 9 matches the shots loaded by updateRetreat. The last to finish ends the wave.
            if (type == 1) {
              finishCount++;
              if (finishCount >= 9) {
                nextPhase = 1;
                waves++;
                finishCount = 0;
                spawning = false;
              }
            }
          }
        }
      }
    }
  }

  public void checkCollision(int x, int y, int index) {
    int heroX = Hero.posX;
    int heroY = Hero.posY;
    int heroState = Hero.state;
    int dx = x - heroX;
    int dy = y - heroY - 41;
    // The shot's y must be 8 to 36 pixels above Hero.posY and dx from -15 to 19. Setting hero
    // state 4 makes later shots in the same frame miss.
    if (heroState != 4 && heroState != 7 && dx < 20 && dx > -16 && dy > -78 && dy < -48) {
      Hero.state = 4;
      entityBuffer[index] = 1;
      Hero.startHitEffect(~slot);
      return;
    }
  }

  public boolean isInHitZone(int reach, int zone) {
    // Measures from the hero's x + 33 to posX + reach. The hero's facing and this direction pick
    // one inclusive pair of hitZones[zone]: 0-1, 2-3, 4-5 or 6-7.
    int offset = Hero.posX + 33 - (posX + reach);
    if (Hero.facing == 1) {
      if (direction == 1) {
        if (offset >= GameCanvas.hitZones[zone][0] && offset <= GameCanvas.hitZones[zone][1]) {
          return true;
        }
      } else {
        if (offset >= GameCanvas.hitZones[zone][2] && offset <= GameCanvas.hitZones[zone][3]) {
          return true;
        }
      }
    } else {
      if (direction == 1) {
        if (offset >= GameCanvas.hitZones[zone][4] && offset <= GameCanvas.hitZones[zone][5]) {
          return true;
        }
      } else {
        if (offset >= GameCanvas.hitZones[zone][6] && offset <= GameCanvas.hitZones[zone][7]) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean isInAttackRange() {
    // Same row only. Kinds other than 0 to 2 are never in range.
    if (Hero.posY - posY == 0) {
      switch (kind) {
        case 0:
        case 1:
          return isInHitZone(45, 1);
        case 2:
          return isInHitZone(55, 0);
      }
    }
    return false;
  }

  /**
   * Kind 4 keeps its state. In Hero state 3 the damage slot strikeCount % 5 is refreshed before
   * use; strikeCount advances only when the fighter survives.
   */
  public void hitTarget(int hitX, int hitY) {
    if (kind != 4) state = 3;
    switch (Hero.state) {
      case 3:
        damageBuffer[Hero.strikeCount % 5] = Hero.strikeDamage[Hero.step];
        break;
    }
    health -= damageBuffer[Hero.strikeCount % 5];
    if (health <= 0) {
      frame = 0;
      state = 4;
      return;
    }
    // A killing blow returns first, so savedX, savedY and hitEffect are left unchanged.
    Hero.savedX = hitX;
    Hero.savedY = hitY;
    Hero.strikeCount++;
    if (Hero.hitEffect == 0) Hero.hitEffect = 1;
  }

  public void checkStrike() {
    // Works only while the hero is in state 3. Kinds 0 and 2 differ only in the target offset;
    // other kinds besides 7 cannot be struck.
    switch (Hero.state) {
      case 3:
        switch (kind) {
          case 0:
            checkHit(41, Hero.strikeReach[Hero.step], 31);
            return;
          case 2:
            checkHit(41, Hero.strikeReach[Hero.step], 23);
            return;
          case 7:
            checkBossStrike();
            return;
        }
        break;
    }
  }

  public void checkHit(int baseX, int extra, int offset) {
    if (Hero.posY - posY == 0 && Hero.canStrike() && state != 4) {
      if (Hero.facing == 1) {
        // Facing right, the hero's front is posX + baseX + extra; facing left, it is posX - extra.
        // The gap to posX + offset is tested against the attackRanges[kind] pair chosen by both
        // facings.
        int heroPos = Hero.posX + baseX + extra;
        int target = posX + offset;
        if (direction == 1) {
          if (heroPos - target >= GameCanvas.attackRanges[kind][0] &&
              heroPos - target <= GameCanvas.attackRanges[kind][1]) {
            hitTarget(this.posX, Hero.posY);
          }
        } else {
          if (heroPos - target >= GameCanvas.attackRanges[kind][2] &&
              heroPos - target <= GameCanvas.attackRanges[kind][3]) {
            hitTarget(this.posX, Hero.posY);
          }
        }
      } else {
        int heroPos = Hero.posX - extra;
        int target = posX + offset;
        if (direction == 1) {
          if (heroPos - target >= GameCanvas.attackRanges[kind][4] &&
              heroPos - target <= GameCanvas.attackRanges[kind][5]) {
            hitTarget(this.posX, Hero.posY);
          }
        } else {
          if (heroPos - target >= GameCanvas.attackRanges[kind][6] &&
              heroPos - target <= GameCanvas.attackRanges[kind][7]) {
            hitTarget(this.posX, Hero.posY);
          }
        }
      }
    }
  }

  public void checkCaught() {
    // Goes straight to dying without resetting frame.
    if (Hero.state == 0 && triggered) state = 4;
  }

  public void resetToIdle() {
    frame = 0;
    state = 0;
  }

  /**
   * The startPhase methods set state 1 to 4 with frame 0, so animations begin from their first
   * frame.
   */
  public void startPhase1() {
    frame = 0;
    state = 1;
  }

  public void startPhase2() {
    frame = 0;
    state = 2;
  }

  public void startPhase3() {
    frame = 0;
    state = 3;
  }

  public void startPhase4() {
    frame = 0;
    state = 4;
  }

}
