/*
 * Fills static tables in GameState, Role, Attacker, SpriteEffect and its own fields from a
 * line-based text resource, on first use. load splits the stream into lines and passes each kept
 * line to record. record takes the word before the first space as the record name and parses the
 * rest with numbers. It stores the row at the index given by the leading value, or by the first
 * two values for nested tables, widening tables with grow as needed.
 */
package rpg;

import java.io.InputStream;

/**
 * The battle's data, read once from /res/fight/data.txt (written by tools/battledata.py): the skill
 * tables of GameState, the monster stat rows, the monsters of each battle, and the animation tables
 * that Role, Attacker and SpriteEffect index. One record a line, "name key... values", integers.
 */
final class BattleData
{
	/** Stat row of each monster id, as Attacker.init reads it. */
	static short[][] monsters = new short[0][];
	/** The monster ids of each battle id. */
	static byte[][] battles = new byte[0][];

	/**
	 * Set only after the whole stream has been read without an exception, so a failed read leaves
	 * it false and the next load reads again.
	 */
	static boolean loaded;

	/** Reads the file once; later calls do nothing. */
	static void load()
	{
		if (loaded)
		{
			return;
		}
		// The animation tables start empty so grow has an array to extend; monsters and battles
		// are not reset, so a repeated load overwrites their rows in place.
		Role.spriteTable = new short[0][];
		Role.hitDataTable = new short[0][][];
		Role.frameTable = new byte[0][][];
		Attacker.partTable = new short[0][];
		Attacker.partData = new short[0][][];
		Attacker.animations = new byte[0][][];
		SpriteEffect.shapes = new short[0][][];
		SpriteEffect.sequences = new short[0][][];
		SpriteEffect.frameIndices = new byte[0][][];
		try
		{
			InputStream in = BattleData.class.getResourceAsStream("/res/fight/data.txt");
			// Each byte is cast to a char, so the file is taken as single-byte text; a line is
			// flushed at '\n' and at end of stream, so a last line without a newline still counts,
			// and '\r' is dropped.
			StringBuffer line = new StringBuffer();
			int c;
			do
			{
				c = in.read();
				if (c == '\n' || c == -1)
				{
					if (line.length() > 0 && line.charAt(0) != '#')
					{
						record(line.toString());
					}
					line.setLength(0);
				}
				else if (c != '\r')
				{
					line.append((char) c);
				}
			}
			while (c != -1);
			in.close();
			loaded = true;
		}
		catch (Exception e)
		{
			System.out.println("battle data err: " + e);
		}
	}

	private static void record(String line)
	{
		// A line with no space gives -1 here, and substring then throws; load catches it and stops
		// reading the remaining lines.
		int space = line.indexOf(' ');
		String name = line.substring(0, space);
		int[] v = numbers(line.substring(space + 1));
		if (name.equals("skillCosts"))
		{
			// The skill tables keep their length: extra values are ignored and missing ones leave
			// the old entries unchanged.
			copy(v, 0, GameState.skillCosts);
		}
		else if (name.equals("skillDelays"))
		{
			copy(v, 0, GameState.skillDelays);
		}
		else if (name.equals("energyCosts"))
		{
			copy(v, 0, GameState.energyCosts);
		}
		else if (name.equals("monster"))
		{
			// Example: "monster 4 10 20" gives v = {4, 10, 20}, widens monsters to length 5 and
			// sets row 4 to {10, 20}; rows 0 to 3 that no record names stay null.
			monsters = grow(monsters, v[0]);
			monsters[v[0]] = shorts(v, 1);
		}
		else if (name.equals("battle"))
		{
			battles = grow(battles, v[0]);
			battles[v[0]] = bytes(v, 1);
		}
		else if (name.equals("role.rects"))
		{
			Role.spriteTable = grow(Role.spriteTable, v[0]);
			Role.spriteTable[v[0]] = shorts(v, 1);
		}
		else if (name.equals("role.parts"))
		{
			Role.hitDataTable = grow(Role.hitDataTable, v[0]);
			// Nested records index twice: "role.parts 2 1 5 6" widens the outer table to 3 and
			// entry 2 to 2, then stores {5, 6} at [2][1].
			Role.hitDataTable[v[0]] = grow(Role.hitDataTable[v[0]], v[1]);
			Role.hitDataTable[v[0]][v[1]] = shorts(v, 2);
		}
		else if (name.equals("role.frames"))
		{
			Role.frameTable = grow(Role.frameTable, v[0]);
			Role.frameTable[v[0]] = grow(Role.frameTable[v[0]], v[1]);
			Role.frameTable[v[0]][v[1]] = bytes(v, 2);
		}
		else if (name.equals("monster.rects"))
		{
			Attacker.partTable = grow(Attacker.partTable, v[0]);
			Attacker.partTable[v[0]] = shorts(v, 1);
		}
		else if (name.equals("monster.parts"))
		{
			Attacker.partData = grow(Attacker.partData, v[0]);
			Attacker.partData[v[0]] = grow(Attacker.partData[v[0]], v[1]);
			Attacker.partData[v[0]][v[1]] = shorts(v, 2);
		}
		else if (name.equals("monster.frames"))
		{
			Attacker.animations = grow(Attacker.animations, v[0]);
			Attacker.animations[v[0]] = grow(Attacker.animations[v[0]], v[1]);
			Attacker.animations[v[0]][v[1]] = bytes(v, 2);
		}
		else if (name.equals("effect.shapes"))
		{
			SpriteEffect.shapes = grow(SpriteEffect.shapes, v[0]);
			SpriteEffect.shapes[v[0]] = grow(SpriteEffect.shapes[v[0]], v[1]);
			SpriteEffect.shapes[v[0]][v[1]] = shorts(v, 2);
		}
		else if (name.equals("effect.parts"))
		{
			SpriteEffect.sequences = grow(SpriteEffect.sequences, v[0]);
			SpriteEffect.sequences[v[0]] = grow(SpriteEffect.sequences[v[0]], v[1]);
			SpriteEffect.sequences[v[0]][v[1]] = shorts(v, 2);
		}
		else if (name.equals("effect.frames"))
		{
			SpriteEffect.frameIndices = grow(SpriteEffect.frameIndices, v[0]);
			SpriteEffect.frameIndices[v[0]] = grow(SpriteEffect.frameIndices[v[0]], v[1]);
			SpriteEffect.frameIndices[v[0]][v[1]] = bytes(v, 2);
		}
	}

	private static int[] numbers(String text)
	{
		// The count is spaces plus one, so a doubled or trailing space yields an empty field and
		// parseInt throws. For example, "3 -1 7" parses to {3, -1, 7}.
		int count = 1;
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == ' ')
			{
				count++;
			}
		}
		int[] v = new int[count];
		int n = 0;
		int start = 0;
		for (int i = 0; i <= text.length(); i++)
		{
			if (i == text.length() || text.charAt(i) == ' ')
			{
				v[n++] = Integer.parseInt(text.substring(start, i));
				start = i + 1;
			}
		}
		return v;
	}

	private static void copy(int[] v, int from, short[] to)
	{
		// Stops at whichever array ends first.
		for (int i = from; i < v.length && i - from < to.length; i++)
		{
			to[i - from] = (short) v[i];
		}
	}

	private static short[] shorts(int[] v, int from)
	{
		short[] s = new short[v.length - from];
		copy(v, from, s);
		return s;
	}

	private static byte[] bytes(int[] v, int from)
	{
		byte[] b = new byte[v.length - from];
		for (int i = from; i < v.length; i++)
		{
			// The cast wraps values above 127: 200 is stored as -56.
			b[i - from] = (byte) v[i];
		}
		return b;
	}

	// Each grow returns the array itself, or a copy long enough to hold index.
	private static short[][] grow(short[][] a, int index)
	{
		// The result has length index + 1 only when index is past the end. For example, length 3
		// and index 5 give length 6 with slots 3 to 5 null.
		if (index < a.length)
		{
			return a;
		}
		short[][] b = new short[index + 1][];
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	private static byte[][] grow(byte[][] a, int index)
	{
		if (index < a.length)
		{
			return a;
		}
		byte[][] b = new byte[index + 1][];
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	private static short[][][] grow(short[][][] a, int index)
	{
		if (index < a.length)
		{
			return a;
		}
		short[][][] b = new short[index + 1][][];
		System.arraycopy(a, 0, b, 0, a.length);
		// New outer slots get empty arrays rather than null, because record passes them straight
		// to the inner grow, which reads their length.
		for (int i = a.length; i <= index; i++)
		{
			b[i] = new short[0][];
		}
		return b;
	}

	private static byte[][][] grow(byte[][][] a, int index)
	{
		if (index < a.length)
		{
			return a;
		}
		byte[][][] b = new byte[index + 1][][];
		System.arraycopy(a, 0, b, 0, a.length);
		for (int i = a.length; i <= index; i++)
		{
			b[i] = new byte[0][];
		}
		return b;
	}
}
