package rpg;

/**
 * Animation tables of the map traps (AnimatedActor, WalkingTrap), indexed by trap type 0..8, the same
 * type that picks GameResources.trapImages[type] (/res/trap/trap<type>.png). Placeholder data:
 * every type shows the whole image as one part, anchored at its bottom centre.
 */
final class LevelData
{
	/** [type][state][i]: frame id of each animation step; a row's last index is the last frame. */
	static final byte[][][] frameValues = {
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}},   // type 0
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}},   // type 1
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}},   // type 2
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}},   // type 3
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}},   // type 4
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}},   // type 5
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}},   // type 6
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}},   // type 7
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}},   // type 8
	};

	/**
	 * [type][frame id]: the parts of a frame, 4 shorts each: image index (into trapImages), 1-based
	 * rect number in pointTable (negative = mirrored), x and y offset from the trap's position.
	 */
	static final short[][][] frameParams = {
		{{0, 1, -11, -20}},   // type 0: trap0.png, rect 1
		{{1, 1, -11, -20}},   // type 1: trap1.png, rect 1
		{{2, 1, -11, -20}},   // type 2: trap2.png, rect 1
		{{3, 1, -11, -20}},   // type 3: trap3.png, rect 1
		{{4, 1, -11, -20}},   // type 4: trap4.png, rect 1
		{{5, 1, -16, -32}},   // type 5: trap5.png, rect 1
		{{6, 1, -11, -20}},   // type 6: trap6.png, rect 1
		{{7, 1, -11, -20}},   // type 7: trap7.png, rect 1
		{{8, 1, -22, -44}},   // type 8: trap8.png, rect 1
	};

	/** [type][(rect - 1) * 4 + k]: source rect x, y, width, height of each rect number. */
	static final short[][] pointTable = {
		{0, 0, 22, 20},   // type 0
		{0, 0, 22, 20},   // type 1
		{0, 0, 22, 20},   // type 2
		{0, 0, 22, 20},   // type 3
		{0, 0, 22, 20},   // type 4
		{0, 0, 32, 32},   // type 5
		{0, 0, 22, 20},   // type 6
		{0, 0, 22, 20},   // type 7
		{0, 0, 45, 44},   // type 8
	};
}
