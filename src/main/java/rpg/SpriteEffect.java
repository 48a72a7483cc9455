/*
 * Plays frame animations drawn from shared static tables. frameIndices[animId][state] lists frame
 * ids, sequences[animId][id] lists each frame's parts in groups of four, and shapes[animId] holds
 * the source rectangles those parts name. An instance keeps animId, state and frameCursor: setup
 * methods rewind the cursor and pick a row, paintAndAdvance and paintFrames draw the current frame
 * and step on, and paintBurst draws a rising number or text instead. The tables and images must be
 * filled before painting, and a state of -1 draws nothing.
 */
package rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteEffect {
	static short[][][] shapes = null;
	static short[][][] sequences = null;
	static byte[][][] frameIndices = null;
	static Image[] images = new Image[37];
	private int frameCursor;
	private int state;
	private int x;
	private int y;
	private int mode;
	/**
	 * Marks the stopped state. state also indexes frameIndices[animId], so any other value must be
	 * a valid row.
	 */
	private int IDLE = -1;
	private int animId;
	private int dx;
	private int dy;
	private int limitX;
	private int loop;
	private int number;
	private int timer;
	private int kind;

	/**
	 * Starts stopped, so nothing is drawn until a setup method assigns a state.
	 */
	public SpriteEffect() {
		stop();
	}

	public final void reset(int animId, int x, int y, int unusedFirst, int unusedSecond) {
		frameCursor = 0;
		state = 0;
		this.animId = animId;
		this.x = x;
		this.y = y;
		mode = 0;
	}

	/**
	 * Fixes animId to 29 and stores the per-frame step (dx, dy), the x bound limitX and loop, all
	 * of which paintAndAdvance uses to move the effect.
	 */
	public final void resetWithMotion(int unusedFirst, int x, int y, int limitX, int unusedSecond, int dx,
			int dy, int loop) {
		frameCursor = 0;
		state = 0;
		animId = 29;
		this.x = x;
		this.y = y;
		this.limitX = limitX;
		this.dx = dx;
		this.dy = dy;
		mode = 0;
		this.loop = loop;
	}

	public final void resetDefault(int unusedFirst, int x, int y) {
		frameCursor = 0;
		state = 0;
		animId = 1;
		this.x = x;
		this.y = y;
	}

	public final void setAnim(int animId, int x, int y) {
		frameCursor = 0;
		state = 0;
		this.animId = animId;
		this.x = x;
		this.y = y;
	}

	final void setAnimOrigin(int animId, int x, int y, int state) {
		frameCursor = 0;
		this.state = state;
		this.animId = animId;
		this.x = x;
		this.y = y;
	}

	/**
	 * Prepares paintBurst: timer starts at 16, and kind picks what is drawn.
	 */
	final void setPosition(int x, int y, int number, int kind) {
		state = 0;
		frameCursor = 0;
		this.x = x;
		this.y = y;
		timer = 16;
		this.number = number;
		this.kind = kind;
	}

	/**
	 * Loads only the listed slots from resource group 10, each named by its decimal index, and
	 * skips any slot already loaded.
	 */
	static void loadImages() {
		byte[] indices = { 0, 1, 2, 3, 4, 5, 6, 8, 12, 18, 20, 21, 22, 23, 27 };
		for (int i = 0; i < indices.length; i++) {
			if (images[indices[i]] == null) {
				images[indices[i]] = GameResources.loadImage(10, new StringBuffer().append(indices[i]).append("").toString());
			}
		}
	}

	protected final void paintBurst(Graphics graphics) {
		if (this.state != this.IDLE) {
			switch (kind) {
				case 0:
					GameResources.drawNumber(graphics, number, x, this.y + timer, 12, 10,
							GameResources.combatImages[2]);
					break;
				case 1:
					GameResources.drawNumber(graphics, number, x, this.y + timer, 12, 10,
							GameResources.combatImages[3]);
					break;
				case 2:
					// The clip remains 240 by 240 after this call.
					graphics.setClip(0, 0, 240, 240);
					GameResources.drawOutlinedText(graphics, SceneRenderer.getText(76, 91), x, this.y + timer, 20, 16777215, '\uffff');
					break;
			}
			// timer falls by 2 after each paint, so the burst is drawn at y+16, y+14 and so on
			// down to y+2, and stops after the eighth paint. Kinds other than 0 to 2 draw nothing
			// but still count down.
			if (this.timer >= 0) {
				this.timer -= 2;
				if (this.timer <= 0) {
					stop();
				}
			}
		}
	}

	protected final void paintAndAdvance(Graphics g) {
		if (this.state != this.IDLE) {
			int frameIdx = currentFrame();
			short[] frame = getSequence(frameIdx);
			// each part: image index, shape id (negative means mirrored), offset x, offset y
			for (int i = 0; i < frame.length >> 2; ++i) {
				short[] shape = getShape(frame[(i << 2) + 1]);
				Image image = images[frame[i << 2]];
				int mirror;
				int screenX;
				int screenY;
				switch (mode) {
					case 0:
						mirror = getMirrorMode(frame[i << 2], frame[(i << 2) + 1]);
						screenX = GameMap.toScreenX(x) + frame[(i << 2) + 2];
						screenY = GameMap.toScreenY(y) + frame[(i << 2) + 3];
						GameResources.drawTile(g, shape[0], shape[1],
								shape[2], shape[3], screenX, screenY, mirror, image, false);
						break;
					case 1:
						// Mode 1 negates the shape id to flip the mirror and reflects the part
						// about x: a part spanning offset to offset+width is placed from
						// -offset-width to -offset.
						mirror = getMirrorMode(frame[i << 2], -frame[(i << 2) + 1]);
						screenX = GameMap.toScreenX(x) - frame[(i << 2) + 2] - shape[2];
						screenY = GameMap.toScreenY(y) + frame[(i << 2) + 3];
						GameResources.drawTile(g, shape[0], shape[1],
								shape[2], shape[3], screenX, screenY, mirror, image, false);
						break;
				}
			}
			++this.frameCursor;
    		// The cursor wraps before the last entry, so that entry is never shown here. In state
    		// 1, reaching it stops the effect.
    		if (this.frameCursor >= frameIndices[this.animId][this.state].length - 1) {
	        	if (this.state == 1) {
				    this.frameCursor = 0;
					stop();
	        } else {
	            this.frameCursor = 0;
	        }
    	}
			switch (state) {
				case 0:
					// With loop 3 during a cutscene, the effect moves 8 right and 15 down per
					// frame until x reaches 200. Outside a cutscene it moves by (dx, dy) while x >
					// limitX and otherwise stays in state 0. Other loop values move the same way
					// but switch to state 1 once x is at or below limitX.
					if (loop == 3) {
						if (Stage.cutscene) {
							if (x < 200) {
								x += 8;
								y += 15;
							} else {
								state = 1;
							}
						} else if (x > limitX) {
							x += dx;
							y += dy;
						}
					} else if (x > limitX) {
						x += dx;
						y += dy;
					} else {
						state = 1;
					}
					break;
			}
		}
	}

	protected final void paintFrames(Graphics g, boolean screenCoords) {
		if (state != IDLE) {
			int frameIdx = currentFrame();
			short[] frame = getSequence(frameIdx);
			for (int i = 0; i < frame.length >> 2; i++) {
				short[] shape = getShape(frame[(i << 2) + 1]);
				Image image = images[frame[i << 2]];
				int screenX;
				int screenY;
				switch (mode) {
					case 0:
						int mirror = getMirrorMode(frame[i << 2], frame[(i << 2) + 1]);
						// When screenCoords is true x and y are already screen coordinates and the
						// map-to-screen conversion is skipped.
						if (screenCoords) {
							screenX = this.x + frame[(i << 2) + 2];
							screenY = this.y + frame[(i << 2) + 3];
						} else {
							screenX = GameMap.toScreenX(x) + frame[(i << 2) + 2];
							screenY = GameMap.toScreenY(y) + frame[(i << 2) + 3];
						}
						GameResources.drawTile(g, shape[0], shape[1], shape[2], shape[3], screenX,
								screenY, mirror, image, false);
						break;
					case 1:
						mirror = getMirrorMode(frame[i << 2], -frame[(i << 2) + 1]);
						if (screenCoords) {
							screenX = this.x - frame[(i << 2) + 2] - shape[2];
							screenY = this.y + frame[(i << 2) + 3];
						} else {
							screenX = GameMap.toScreenX(x) - frame[(i << 2) + 2] - shape[2];
							screenY = GameMap.toScreenY(y) + frame[(i << 2) + 3];
						}
						GameResources.drawTile(g, shape[0], shape[1], shape[2], shape[3], screenX,
								screenY, mirror, image, false);
						break;
				}
			}
			// Anim 14 loops, wrapping before its last entry; any other anim plays once. With 5
			// entries, indices 0 to 4 are drawn, then the cursor reaches 5, is clamped back to 4,
			// and the effect stops.
			if (animId == 14) {
				++this.frameCursor;
				if (this.frameCursor >= frameIndices[animId][this.state].length - 1) {
					this.frameCursor = 0;
				}
			} else {
				++this.frameCursor;
				if (this.frameCursor >= frameIndices[animId][this.state].length) {
					this.frameCursor = frameIndices[animId][this.state].length - 1;
					stop();
				}
			}
		}

	}

	final void stop() {
		state = IDLE;
	}

	final void setWaiting(int unused) {
		state = -1;
	}

	final void resetFrame(int unused) {
		frameCursor = 0;
	}

	protected final boolean isStopped() {
		if (state != -1) {
			return false;
		} else {
			return true;
		}
	}

	private int currentFrame() {
		return frameIndices[animId][state][frameCursor];
	}

	private short[] getSequence(int id) {
		return sequences[animId][id];
	}

	/**
	 * Shape ids are 1-based and signed, and the sign only selects mirroring, so -3 and 3 both use
	 * shapes[animId][2].
	 */
	private short[] getShape(int id) {
		return shapes[animId][java.lang.Math.abs(id) - 1];
	}

	/**
	 * Maps the signs of the image index and the shape id to 0 (both non-negative), 1 (shape id
	 * negative), 2 (image index negative) or 3 (both negative).
	 */
	private static final int getMirrorMode(int first, int second) {
		if (first >= 0 && second >= 0) {
			return 0;
		}
		if (first >= 0 && second < 0) {
			return 1;
		}
		if (first < 0 && second >= 0) {
			return 2;
		}
		return 3;
	}
}
