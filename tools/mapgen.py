#!/usr/bin/env python3
"""Writes src/main/resources/res/map/0, the one file that holds every map (GameMap.loadMap reads it).

Layout (big-endian, as java.io.DataInputStream reads it):
  int count; int offsets[count + 1] (relative to the end of this table); then the sections.
  Section = short defaultTile; short nFrames; short tileFrames[nFrames];
            byte cols; byte rows; byte ground[rows][cols];
            byte linkCols; byte linkRows; byte links[linkRows][linkCols];
            byte nObjects; nObjects x (byte len; byte frames[len]);
            byte nWalk; byte walkCodes[nWalk]   (GameMap.solidTiles: isSolidArea is true on them)

Every map is plain ground (code 0, drawn as defaultTile) inside a one-tile wall (code 2), with a
pond of animated water (object code 100, not walkable) and a short row of arches (linked code -127:
base tile under the sprites, top tile over them; walkable). The codes that GameMap.isSolidArea
counts as ground, the list NpcActor and the party walk on, are 0, 1, 3 and 127 (the arch, |-127|).
Run from the project root: python3 tools/mapgen.py
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res', 'map', '0')

COUNT = 48
# Map sizes in tiles (cols, rows); the rest are 36 x 48 (576 x 768 px), room for every position the
# code names on them.
SIZES = {43: (24, 20), 42: (36, 18)}
WALL, ARCH, POND = 2, -127, 100
# A wall row across the map, with a gap (row, first and last column of the gap): the one way on,
# through the closed exit that SceneRenderer's trigger table keeps there (map 41 until quest 1,
# map 46 until quest 5).
FENCES = {41: (26, 3, 14), 46: (29, 25, 27)}
# tile code -> cell of the 16x16 tile sheet: 1 ground, 2 wall, 3 arch base, 4 arch top, 5..7 water
TILE_FRAMES = [0, 0, 1, 2, 3, 4, 5, 6]
LINKS = [[3, 4], [3, 101]]          # -127: arch (top drawn over sprites); -126: arch with a waving banner
OBJECTS = [[5, 6, 7, 6], [4, 7]]    # 100: water; 101: banner (animated top layer)
WALKABLE = [0, 1, 3, 127, 126]


def ground(map_id):
    cols, rows = SIZES.get(map_id, (36, 48))
    g = [[0] * cols for _ in range(rows)]
    for x in range(cols):
        g[0][x] = g[rows - 1][x] = WALL
    for y in range(rows):
        g[y][0] = g[y][cols - 1] = WALL
    # pond: 2 x 2 cells, 6 cells in from the bottom-right corner
    for y in (rows - 6, rows - 5):
        for x in (cols - 6, cols - 5):
            g[y][x] = POND
    # arches: row 4, columns 10 to 12 (the last one carries the banner)
    for x in (10, 11):
        g[4][x] = ARCH
    g[4][12] = ARCH + 1
    if map_id in FENCES:
        row, first, last = FENCES[map_id]
        for x in range(cols):
            if x < first or x > last:
                g[row][x] = WALL
    return g


def section(map_id):
    g = ground(map_id)
    out = struct.pack('>hh', 1, len(TILE_FRAMES)) + b''.join(struct.pack('>h', f) for f in TILE_FRAMES)
    out += struct.pack('>bb', len(g[0]), len(g)) + b''.join(struct.pack('>b', c) for row in g for c in row)
    out += struct.pack('>bb', len(LINKS[0]), len(LINKS)) + b''.join(struct.pack('>b', c) for row in LINKS for c in row)
    out += struct.pack('>b', len(OBJECTS))
    for frames in OBJECTS:
        out += struct.pack('>b', len(frames)) + b''.join(struct.pack('>b', f) for f in frames)
    out += struct.pack('>b', len(WALKABLE)) + b''.join(struct.pack('>b', c) for c in WALKABLE)
    return out


def main():
    sections = [section(i) for i in range(COUNT)]
    offsets, pos = [], 0
    for s in sections:
        offsets.append(pos)
        pos += len(s)
    offsets.append(pos)
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, 'wb') as f:
        f.write(struct.pack('>i', COUNT) + b''.join(struct.pack('>i', o) for o in offsets) + b''.join(sections))


if __name__ == '__main__':
    main()
