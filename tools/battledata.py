#!/usr/bin/env python3
"""Writes the battle data, src/main/resources/res/fight/data.txt, that BattleData.load reads.

One record a line, "name key... values", all integers:
  skillCosts v*36         MP cost of a skill, 12 a hero (hero * 12 + job)
  skillDelays v*36        ticks * speed a hero waits before acting, by job
  energyCosts v*36        the energy meter's target, by job
  monster ID v*10         stat row of monster ID: level hp attack power defense accuracy speed
                          width height type (Attacker.init)
  battle ID m...          the monsters of battle ID (a map encounter uses the first ones)
  role.rects T v...       Role.spriteTable[T]: x y w h per rect
  role.parts T P v...     Role.hitDataTable[T][P]: image rect dx dy per part
  role.frames T G v...    Role.frameTable[T][G]: part numbers, negative = key (hit) frame
  monster.rects T v...    Attacker.partTable[T]
  monster.parts T P v...  Attacker.partData[T][P]
  monster.frames T G v... Attacker.animations[T][G]
  effect.shapes A S v...  SpriteEffect.shapes[A][S]
  effect.parts A F v...   SpriteEffect.sequences[A][F]
  effect.frames A S v...  SpriteEffect.frameIndices[A][S]
The art is blank placeholders, so every frame draws one box; what matters is each animation's
length and where its key frames fall, which the battle code reads (Role, Attacker).
Run from the project root: python3 tools/battledata.py
"""
import os

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources',
                   'res', 'fight', 'data.txt')

lines = []


def out(*values):
    lines.append(' '.join(str(v) for v in values))


def frames(length, keys):
    """length frames of part 1; keys maps a frame index to its (negative) part number."""
    row = [1] * length
    for i, v in keys.items():
        row[i] = v
    return row


# Skill tables: jobs 0 to 9 of each hero, 12 entries a hero (the last two unused).
costs = [[0, 8, 12, 16, 20, 25, 30, 35, 40, 50, 0, 0],
         [0, 8, 12, 16, 22, 26, 30, 36, 42, 50, 0, 0],
         [0, 10, 14, 18, 24, 28, 32, 38, 44, 55, 0, 0]]
out('skillCosts', *[c for row in costs for c in row])
delays = [60, 64, 68, 72, 80, 80, 88, 88, 96, 100, 0, 0]
out('skillDelays', *(delays * 3))
# The meter fills against it and nothing caps energy below a hero's maximum (100), so every
# target is 100.
out('energyCosts', *([100] * 36))

# Monsters 0 to 37: the type picks the art (/res/actor/e<type>.png), the name (text 22) and the
# behaviour; the id picks the follow-up of skill 10 (Attacker.updateFrame), so each id gets a type
# whose follow-up draws only effects its loader loads (GameResources.loadFightEnemyImage).
types = [0, 6, 6, 7, 1, 2, 4, 5, 0, 2, 3, 4, 10, 13, 14, 13, 14, 15, 1, 2, 3, 16, 16, 10, 15,
         0, 5, 7, 0, 7, 6, 2, 11, 0, 12, 5, 12, 12]
for mid, t in enumerate(types):
    # The story's monsters (29 and up) grow with the party that meets them: it gains about a
    # level a story battle.
    if mid < 29:
        level = 1 + mid // 3
    elif mid == 33:
        level = 1
    else:
        level = 2 + (mid - 29) // 2
    big = t == 5
    out('monster', mid, level, 80 + level * 30, 8 + level * 4, 16 + level * 4, 30 + level * 6,
        5 + level, 3 + level // 4, 70 if big else 40, 60 if big else 50, t)

# Battles: 0 to 28 meet the chasing monsters of the map (escape allowed), 29 and up are the
# story's (LevelScript: 29, 30, 32, 33, and 35 the tutorial battle).
for b in range(29):
    out('battle', b, b, b)
out('battle', 29, 29, 3, 4)
out('battle', 30, 30, 1, 2)
out('battle', 31, 31, 5, 19)
out('battle', 32, 32, 34, 36)
out('battle', 33, 33, 33)
out('battle', 34, 34, 37)
# The tutorial battle comes early in the story (level 27, after level 2), with hero 0 alone at
# level 1: its monsters are level 1 too.
out('battle', 35, 33, 0, 1)

# Heroes: one 30x40 box standing on its point; part numbers 21, 31, 39, 41 and 76 mark the skill
# frames Role tells apart by value.
images = [0, 11, 16]
for t in range(3):
    out('role.rects', t, 0, 0, 30, 40)
    for p in (1, 21, 31, 39, 41, 76):
        out('role.parts', t, p, images[t], 1, -15, -40)
idle = frames(4, {})
common = {
    0: idle,                                  # idle, item use
    1: idle,                                  # guard
    2: frames(5, {2: -1}),                    # attack (job 0)
    3: frames(4, {}),                         # hurt: effect at 1, damage at 2
    4: idle,                                  # dead
    5: frames(4, {2: -1}),                    # return home: a step at the key frame
    6: frames(4, {2: -1}),                    # run in: placed before the target at the key frame
    7: frames(3, {}),                         # dodge
    9: frames(4, {2: -1}),                    # approach for a skill
    12: frames(4, {2: -1}),                   # skill 3, walk back
    13: idle,                                 # guard loop
    17: frames(26, {}),                       # skill 19
    18: frames(6, {2: -1}),                   # attack, job 1
    19: frames(6, {3: -1}),                   # attack, job 2
    20: frames(7, {2: -1, 4: -1}),            # attack, job 3
}
own = [
    {8: frames(7, {2: -1, 4: -21}),           # skill 0: effect, then the hit
     10: frames(16, {2: -1, 4: -31}),         # skill 1
     11: frames(9, {2: -39, 4: -41, 6: -1}),  # skill 2
     14: frames(76, {10: -39, 15: -41, 30: -1, 50: -76, 65: -1}),  # skill 6
     15: frames(20, {3: -1}),                 # skills 7 and 8
     16: frames(2, {})},
    {8: frames(6, {3: -1}),                   # skill 22
     10: frames(4, {}),
     11: frames(16, {14: -1}),                # skill 30
     14: frames(16, {14: -1}),                # skill 28
     15: frames(120, {20: -1, 60: -1, 100: -1}),  # skills 7 and 27
     16: frames(5, {2: -1})},                 # skill 21
    {8: frames(14, {8: -1}),                  # skill 23
     10: frames(14, {8: -1}),                 # skill 24
     11: frames(30, {26: -1}),                # skill 25
     14: frames(10, {5: -1}),                 # skill 26
     15: frames(20, {3: -1}),                 # skills 7 and 8
     16: frames(2, {})},
]
for t in range(3):
    groups = dict(common)
    groups.update(own[t])
    for g in sorted(groups):
        out('role.frames', t, g, *groups[g])

# Monsters: a box standing on its point, from the type's own image.
monster_groups = {
    0: frames(6, {}),                         # idle, approach, dodge, skills 10 and 14
    1: frames(6, {}),                         # hurt (damage at 1) and death
    2: frames(6, {3: -1}),                    # strike, skills 18 and 31
    3: frames(16, {8: -1}),                   # skills 9, 13, 33, 34
    4: frames(6, {}),                         # hit by a hero's skill 6
    5: frames(20, {10: -1}),                  # skills 11, 15, 17, 20, 32, 35, 36
    6: frames(8, {}),                         # skill 12 (fires at 4)
}
for t in range(17):
    w, h = (70, 60) if t == 5 else (40, 50)
    out('monster.rects', t, 0, 0, w, h)
    out('monster.parts', t, 1, t, 1, -(w // 2), -h)
    for g in sorted(monster_groups):
        out('monster.frames', t, g, *monster_groups[g])

# Effects 0 to 36: a 32x32 box over the point from /res/effect/<id>.png, six frames in each of the
# four states the code starts (0 to 3).
for a in range(37):
    out('effect.shapes', a, 0, 0, 0, 32, 32)
    out('effect.parts', a, 0, a, 1, -16, -32)
    for s in range(4):
        out('effect.frames', a, s, 0, 0, 0, 0, 0, 0)

os.makedirs(os.path.dirname(OUT), exist_ok=True)
with open(OUT, 'w') as f:
    f.write('# Battle data written by tools/battledata.py (see there for the format).\n')
    f.write('\n'.join(lines) + '\n')
