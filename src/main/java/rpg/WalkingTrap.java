/*
 * Moves a trap sprite along a looping route of points in WeaponScreen.routes and supplies its
 * animation and collision data to the Sprite code. loadLevel must run first: it activates the trap
 * and reads its type, position and route. Each advance call steps the animation frame, picks the
 * next route point, and moves walkStep pixels toward it until it lands. The box's x is its centre
 * and its y is its foot.
 */
package rpg;

import javax.microedition.lcdui.Image;

/**
 * Trap that walks a path of x,y pairs from WeaponScreen.routes, pausing at each point.
 */
public final class WalkingTrap extends Sprite {
   /**
    * Index into WeaponScreen.routes, taken from levelData[4].
    */
   private int pathId;
   /**
    * Frames left to wait at a reached point: 35 after each arrival, or 0 for type 4.
    */
   private int pauseTimer;
   /**
    * Offset of the current point's x in the route array; it grows by 2, so y sits at pathPos + 1.
    */
   private int pathPos;
   /**
    * Pixels moved per frame: 0 while paused, 2 while walking.
    */
   private int walkStep;

	public WalkingTrap(){
		super.setActive(false);
	}

	/**
	 * levelData holds the type at 1, start x and y at 2 and 3, and the route id at 4; type 5 gets
	 * a 32 by 32 box, type 8 gets 45 by 44, and all others get 15 by 20.
	 */
	public final void loadLevel(short[] levelData) {
		super.state = 0;
		this.setActive(true);
      pathPos = 0;
      super.direction = 0;
		super.type = levelData[1];
		super.x = levelData[2];
		super.y = levelData[3];
      walkStep = 2;
      if(super.type == 5) {
         super.width = 32;
         super.height = 32;
      } else if(super.type == 8) {
			super.width = 45;
			super.height = 44;
		} else {
			super.width = 15;
			super.height = 20;
			super.dirX = 10;
		}

      pathId = levelData[4];
      super.direction = 0;
      GameResources.loadTrapImage(super.type);
	}

	public final void advance() {
      if(super.index < LevelData.frameValues[super.type][super.state].length - 1) {
         ++super.index;
      } else {
         super.index = 0;
      }

      //下一个路径点，走到末尾时回到起点
      short targetX;
      short targetY;
      // With three points (length 6), pathPos 0 aims at indices 2,3, pathPos 2 aims at 4,5, and
      // pathPos 4 wraps to aim at 0,1; arriving there makes pathPos 6, which the check below
      // resets to 0.
      if(pathPos >= WeaponScreen.routes[pathId].length - 2) {
         targetX = WeaponScreen.routes[pathId][0];
         targetY = WeaponScreen.routes[pathId][1];
      } else {
			targetX = WeaponScreen.routes[pathId][pathPos + 2];
			targetY = WeaponScreen.routes[pathId][pathPos + 3];
		}

      // Past the end pathPos goes back to 0; the target chosen above is still used for this
      // frame.
      if(pathPos < WeaponScreen.routes[pathId].length) {
			if(WeaponScreen.routes[pathId][pathPos] > targetX) {
            super.direction = 2;
			} else if(WeaponScreen.routes[pathId][pathPos] < targetX) {
            super.direction = 3;
			}

         // The vertical direction is chosen only once x matches the target, so the horizontal leg
         // is walked first.
         if(super.x == targetX) {
            if(WeaponScreen.routes[pathId][pathPos + 1] > targetY) {
					super.direction = 0;
            } else if(WeaponScreen.routes[pathId][pathPos + 1] < targetY) {
					super.direction = 1;
				}
			}
		} else {
         pathPos = 0;
		}

      // During the pause nothing moves; on the last pause frame walkStep returns to 2 and motion
      // starts the next call.
      if(pauseTimer > 0) {
         --pauseTimer;
         if(pauseTimer > 0) {
				return;
			}
         walkStep = 2;
		} else {
         // Directions 0 and 1 are up and down, 2 and 3 are left and right, matching the signs from
         // getStepY and getStepX; after an arrival, direction -1 moves nothing until a later call
         // sets a new direction.
         switch(super.direction) {
			case 0:
            if(super.y > targetY) {
               super.y += this.getStepY(walkStep);
               if(super.y <= targetY) {
                  super.y = targetY;
                  pathPos += 2;
                  super.direction = -1;
                  // Type 4 never pauses and keeps its step, so it continues on the next call.
                  pauseTimer = super.type != 4? 35 : 0;
                  walkStep = super.type != 4? 0 : walkStep;
						return;
					}
				}

				return;
			case 1:
				if(super.y < targetY) {
               super.y += this.getStepY(walkStep);
					if(super.y >= targetY) {
						super.y = targetY;
                     pathPos += 2;
                     super.direction = -1;
                     pauseTimer = super.type != 4? 35 : 0;
                     walkStep = super.type != 4? 0 : walkStep;
						return;
					}
				}
				return;
			case 2:
				// The step size is fixed, so overshoot is clamped to the target, which then
				// advances pathPos by one pair.
				if(super.x > targetX) {
               super.x += this.getStepX(walkStep);
					if(super.x <= targetX) {
						super.x = targetX;
                     pathPos += 2;
                     super.direction = -1;
                     pauseTimer = super.type != 4? 35 : 0;
                     walkStep = super.type != 4? 0 : walkStep;
						return;
					}
				}
				return;
			case 3:
				if(super.x < targetX) {
               super.x += this.getStepX(walkStep);
					if(super.x >= targetX) {
						super.x = targetX;
                     pathPos += 2;
                     super.direction = -1;
                     pauseTimer = super.type != 4? 35 : 0;
                     walkStep = super.type != 4? 0 : walkStep;
						return;
					}
				}
			}
		}

	}

   final boolean isMoving() {
      return pauseTimer == 0;
	}

   final int getMoveStep() {
      return walkStep;
	}

   final int getStepX(int stepSize) {
      switch(super.direction) {
		case 2:
			return -stepSize;
		case 3:
			return stepSize;
		default:
			return 0;
		}
	}

   final int getStepY(int stepSize) {
      switch(super.direction) {
		case 0:
			return -stepSize;
		case 1:
			return stepSize;
		default:
			return 0;
		}
	}

	/**
	 * dx and dy shift player 0 before the test.
	 */
	public final boolean hitsPlayer(int dx, int dy) {
		int margin = 2;
      if(super.type == 8) {
         margin = 16;
		}

      // True while player 0, moved by (dx, dy), stands inside this trap's box: the player uses half
      // its width and the test stops margin pixels above the trap's foot, 16 for type 8 and 2
      // otherwise.
      if(GameState.players[0].x - (GameState.players[0].width >> 2) + dx >= super.x - (super.width >> 1) && GameState.players[0].x + (GameState.players[0].width >> 2) + dx <= super.x + (super.width >> 1) && GameState.players[0].y - GameState.players[0].height + dy >= super.y - super.height && GameState.players[0].y + dy <= super.y - margin) {
         return true;
      }

      // Reached only when there is no hit: a pending GameResources.changed flag is cleared and the
      // map buffer rebuilt.
      if(GameResources.changed) {
         GameResources.changed = false;
         GameMap.initBuffer();
      }
      return false;
	}

	/**
	 * Fills the shared bounds array with left, top, width and height and returns it, so each call
	 * overwrites the previous result.
	 */
	public final int[] getBounds(boolean withOffset) {
		int centerX = withOffset?super.x + super.offsetX:super.x;
      int bottom = withOffset?super.y + super.offsetY:super.y;
		super.bounds[0] = centerX - (super.width >> 1);
      super.bounds[1] = bottom - super.height;
		super.bounds[2] = super.width;
		super.bounds[3] = super.height;
		return super.bounds;
	}

	final short getCurrentPart(int group) {
		return LevelData.frameValues[super.type][group][super.index];
	}

	final short[] getPartData(int part) {
		return LevelData.frameParams[super.type][part];
	}

	/**
	 * spriteId 3 or -3 gives slot 2, which copies pointTable entries 8 to 11.
	 */
	final short[] getPartFrame(int spriteId) {
		int slot = Math.abs(spriteId) - 1;
		short[] data = new short[4];

		for(int i = 0; i < data.length; ++i) {
			data[i] = LevelData.pointTable[super.type][(slot << 2) + i];
		}

		return data;
	}

	final Image getImage(int imageIndex) {
		return GameResources.trapImages[imageIndex];
	}

	final int getFrameGroup(int value) {
		return value;
	}
}
