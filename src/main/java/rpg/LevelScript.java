/*
 * Runs scripted story scenes on top of the map. checkTriggers picks a level from the map id, the
 * leader's position and triggerFlags. loadLevel then places the party, spawns NPCs from
 * actorSpawns and resets the per-step counters. Each frame, update drives three stages: party
 * members walk to their startPositions, then every step in actionSteps runs its actionTable list
 * (party steps through runStep, NPC steps inline), then the party regroups on the leader, a
 * per-level follow-up runs and scene resources are released. All state is static, so one level
 * runs at a time and loadLevel must come before update; paintEffects and paintFade draw the
 * scene's overlays.
 */
package rpg;

import javax.microedition.lcdui.Graphics;

public final class LevelScript
{
  /**
   * One flag per level, indexed by level number. loadLevel writes 1 for the level it starts.
   * checkTriggers starts a level only while its own flag is -1, and for most levels only once an
   * earlier level's flag is 1, which chains the story in order. A flag of 0 matches neither test.
   */
  static byte[] triggerFlags = new byte[32];
  // Action lists; the first value of each action is its opcode
  private static short[][][] actionTable = { { { 0, 3, 155 } }, { { 1, 0, 80 } }, { { 1, 1, 20 }, { 7, 2, 160, 125, 40 }, { 7, 3, 460, 125, 40 }, { 1, 1, 35 }, { 1, 2, 20 }, { 3, 0 }, { 1, 1, 70 }, { 3, 1 }, { 13, 1, 40 }, { 1, 1, 20 }, { 3, 2 }, { 8, 1, 20, 0 }, { 3, 3 }, { 1, 1, 5 }, { 12, 1, 40 }, { 9, 30 }, { 10, 20 }, { 8, 1, 30, 3 }, { 1, 2, 15 }, { 1, 1, 15 }, { 1, 3, 15 }, { 1, 1, 15 }, { 1, 2, 15 }, { 3, 4 }, { 1, 0, 15 }, { 0, 0, 90 } }, { { 1, 3, 20 }, { 1, 3, 40 }, { 1, 3, 40 }, { 2, 3, 4, 0, 410, 175 }, { 1, 3, 10 }, { 1, 3, 38 }, { 2, 2, -3, 0, 160, 175 } }, { { 0, 0, 415 }, { 1, 0, 90 } }, { { 0, 3, 415 }, { 1, 3, 210 }, { 2, 3, 2, 0, 460, 175 }, { 1, 0, 10 }, { 0, 0, 20 } }, { { 0, 0, 415 }, { 1, 0, 200 } }, { { 0, 2, 415 }, { 1, 2, 200 } }, { { 1, 0, 15 }, { 8, 0, 30, 5 }, { 1, 2, 20 }, { 3, 5 }, { 8, 2, 20, 0 }, { 1, 2, 10 }, { 3, 6 }, { 1, 1, 60 }, { 2, 1, -1, 2, 135, 275 }, { 3, 55 } }, { { 1, 0, 15 }, { 8, 0, 30, 5 }, { 1, 3, 60 }, { 1, 1, 10 }, { 2, 1, 1, 4, 120, 450 } }, { { 1, 0, 50 }, { 3, 10 }, { 8, 0, 30, 0 }, { 1, 0, 10 }, { 3, 11 } }, { { 0, 3, 20 }, { 1, 3, 100 } }, { { 0, 1, 10 }, { 1, 1, 100 } }, { { 0, 2, 30 }, { 1, 2, 100 } }, { { 1, 0, 10 }, { 3, 12 }, { 1, 0, 10 }, { 3, 67 }, { 1, 3, 10 }, { 8, 3, 20, 5 }, { 1, 3, 10 }, { 2, 3, 2, 0, 195, 675 }, { 1, 3, 10 }, { 8, 3, 20, 4 }, { 1, 3, 10 }, { 3, 68 } }, { { 1, 0, 10 }, { 8, 0, 30, 5 }, { 1, 0, 10 }, { 2, 0, 0, -4, 108, 220 }, { 1, 0, 10 }, { 3, 14 } }, { { 2, 0, 0, -1, 144, 168 }, { 1, 0, 20 }, { 3, 16 }, { 9, 5 } }, { { 1, 3, 30 }, { 1, 3, 15 }, { 8, 3, 20, 0 }, { 3, 19 }, { 1, 3, 150 }, { 8, 3, 20, 0 }, { 3, 21 }, { 1, 3, 50 }, { 3, 22 }, { 1, 3, 5 }, { 8, 3, 18, 5 }, { 3, 23 }, { 5 }, { 1, 3, 80 } }, { { 1, 0, 335 }, { 2, 0, 0, -6, 224, 342 }, { 1, 0, 5 }, { 8, 0, 20, 0 }, { 3, 24 }, { 1, 0, 500 } }, { { 1, 2, 15 }, { 8, 2, 20, 0 }, { 3, 18 }, { 1, 2, 30 }, { 2, 3, 4, 0, 430, 304 }, { 1, 2, 300 } }, { { 1, 2, 105 }, { 2, 2, -4, 0, 253, 307 }, { 8, 2, 20, 0 }, { 3, 20 }, { 1, 3, 10 }, { 2, 3, 4, 0, 453, 307 }, { 1, 3, 500 } }, { { 1, 2, 240 }, { 2, 2, -4, 0, 251, 303 }, { 1, 2, 240 } }, { { 1, 2, 240 }, { 2, 2, -4, 0, 265, 285 }, { 1, 2, 240 } }, { { 1, 2, 240 }, { 2, 2, -4, 0, 275, 316 }, { 1, 2, 240 } }, { { 1, 3, 15 }, { 3, 25 }, { 1, 1, 15 }, { 3, 26 } }, { { 1, 0, 20 }, { 1, 0, 20 }, { 1, 0, 150 } }, { { 1, 2, 30 }, { 0, 2, 30 } }, { { 1, 2, 30 }, { 0, 2, 30 } }, { { 1, 2, 30 }, { 0, 2, 30 } }, { { 1, 0, 10 }, { 1, 2, 10 }, { 3, 27 }, { 8, 2, 20, 5 }, { 3, 28 }, { 1, 2, 10 }, { 9, 5 } }, { { 1, 0, 10 }, { 1, 3, 10 }, { 1, 3, 1 }, { 1, 3, 20 } }, { { 1, 0, 20 }, { 3, 29 }, { 2, 1, 0, 5, 144, 512 } }, { { 1, 0, 5 }, { 7, 0, 380, 170, 10 }, { 7, 2, 150, 170, 40 }, { 7, 1, 150, 430, 20 }, { 7, 3, 430, 430, 20 }, { 1, 0, 5 }, { 3, 30 } }, { { 1, 2, 20 }, { 3, 32 }, { 1, 2, 20 } }, { { 1, 3, 40 } }, { { 1, 0, 30 }, { 1, 0, 30 }, { 3, 33 }, { 8, 0, 20, 5 }, { 1, 3, 20 }, { 3, 34 } }, { { 2, 2, -4, 0, 195, 181 }, { 1, 2, 10 } }, { { 2, 2, -4, 0, 195, 201 }, { 1, 2, 10 } }, { { 1, 3, 20 }, { 3, 35 } }, { { 1, 2, 20 } }, { { 1, 2, 20 } }, { { 1, 1, 20 }, { 1, 1, 20 }, { 1, 1, 20 }, { 3, 36 }, { 3, 37 } }, { { 1, 1, 20 }, { 1, 1, 20 } }, { { 1, 1, 20 }, { 1, 1, 20 } }, { { 1, 3, 20 }, { 8, 3, 20, 5 }, { 1, 0, 20 } }, { { 1, 3, 20 }, { 8, 3, 20, 5 }, { 1, 0, 20 } }, { { 1, 3, 20 }, { 8, 3, 20, 5 }, { 1, 0, 20 } }, { { 1, 1, 20 }, { 3, 38 } }, { { 1, 1, 40 } }, { { 1, 1, 40 } }, { { 1, 0, 20 }, { 3, 39 }, { 1, 0, 20 }, { 3, 40 } }, { { 1, 0, 20 }, { 1, 0, 20 } }, { { 1, 0, 20 }, { 1, 0, 20 } }, { { 1, 2, 20 }, { 8, 2, 20, 5 }, { 1, 1, 20 }, { 0, 1, 30 } }, { { 1, 2, 20 }, { 8, 2, 20, 5 }, { 1, 2, 20 } }, { { 1, 0, 20 }, { 3, 41 } }, { { 1, 1, 20 } }, { { 1, 1, 20 } }, { { 1, 2, 20 }, { 3, 42 }, { 1, 2, 10 }, { 5 }, { 3, 43 }, { 1, 2, 110 }, { 3, 44 } }, { { 1, 2, 20 } }, { { 1, 2, 20 } }, { { 1, 2, 20 } }, { { 1, 2, 30 }, { 2, 2, -4, 0, 190, 421 }, { 1, 2, 5 }, { 2, 1, 0, 4, 190, 480 }, { 1, 2, 20 } }, { { 1, 0, 10 }, { 3, 46 } }, { { 1, 0, 10 } }, { { 1, 0, 10 } }, { { 1, 1, 20 }, { 3, 47 }, { 9, 20 }, { 10, 25 }, { 1, 1, 20 }, { 3, 48 } }, { { 1, 1, 20 } }, { { 1, 1, 20 } }, { { 1, 0, 10 }, { 3, 49 } }, { { 1, 0, 10 } }, { { 1, 0, 10 } }, { { 1, 0, 20 }, { 3, 50 } }, { { 1, 0, 20 } }, { { 1, 0, 20 } }, { { 1, 0, 10 }, { 3, 51 } }, { { 1, 0, 10 } }, { { 1, 0, 10 } }, { { 1, 0, 20 }, { 3, 57 }, { 1, 0, 10 }, { 3, 52 } }, { { 1, 0, 50 } }, { { 1, 0, 50 } }, { { 1, 0, 20 }, { 1, 0, 10 }, { 0, 0, 20 } }, { { 0, 1, 20 }, { 0, 1, 10 }, { 1, 1, 50 } }, { { 1, 0, 20 }, { 3, 53 } }, { { 1, 0, 50 } }, { { 1, 0, 50 } }, { { 1, 1, 50 } }, { { 1, 2, 20 }, { 3, 56 }, { 1, 2, 20 } }, { { 0, 3, 10 }, { 1, 3, 20 } }, { { 1, 0, 25 }, { 3, 31 }, { 9, 20 } }, { { 1, 3, 20 }, { 3, 54 } }, { { 1, 2, 20 } }, { { 1, 2, 20 } }, { { 1, 2, 10 }, { 3, 71 } }, { { 1, 0, 10 }, { 3, 72 } } };


  // Per level: three values for each NPC step, passed to the NPC on level start
  private static final short[][] actorSpawns = { { 0, 128, 76 }, { 3, 160, 150, 0, 440, 190, 3, 410, 150, 0, 490, 200, 2, 510, 150 }, { 0, 80, 220 }, { 3, 80, 675, 1, 145, 615, 2, 210, 675 }, new short[0], new short[0], new short[0], { 2, 264, 303, 2, 429, 307, 2, 427, 303, 2, 410, 285, 2, 432, 316 }, { 2, 251, 303, 2, 265, 285, 2, 275, 316 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], { 1, 120, 200, 1, 120, 155, 3, 160, 185 }, new short[0], { 2, 162, 90, 2, 205, 90 }, new short[0], { 3, 140, 482, 2, 488, 421 }, new short[0], new short[0], new short[0], new short[0], new short[0], { 0, 129, 109, 1, 129, 170 }, { 1, 129, 170 }, { 3, 305, 195 } };

  /**
   * Arrival flags, one per active party member, sized to GameState.actorCount in loadLevel.
   * moveActorToward sets an entry when that member reaches its target, and stages 0 and 2 count
   * the set entries. The end of stage 1 clears them so stage 2 counts from zero.
   */
  private static boolean[] actorDone;
  // Per level: triples of (step kind, actor type, action list)
  private static final short[][] actionSteps = { { 0, 0, 0, 1, 25, 1 }, { 0, 0, 2, 1, 18, 3, 1, 11, 4, 1, 9, 5, 1, 11, 6, 1, 11, 7 }, { 0, 0, 8, 1, 9, 9 }, { 0, 0, 10, 1, 17, 11, 1, 17, 12, 1, 17, 13 }, { 0, 0, 14 }, { 0, 0, 15 }, { 0, 0, 16 }, { 0, 1, 17, 0, 2, 18, 1, 11, 19, 1, 4, 20, 1, 17, 21, 1, 17, 22, 1, 17, 23 }, { 0, 1, 24, 0, 2, 25, 1, 17, 26, 1, 17, 27, 1, 17, 28 }, { 0, 1, 29, 0, 2, 30 }, { 0, 0, 31 }, { 0, 0, 32 }, { 0, 1, 33, 0, 2, 34 }, { 0, 0, 35, 0, 1, 36, 0, 2, 37 }, { 0, 0, 38, 0, 1, 39, 0, 2, 40 }, { 0, 0, 41, 0, 1, 42, 0, 2, 43, 1, 5, 44, 1, 15, 45, 1, 26, 46 }, { 0, 0, 47, 0, 1, 48, 0, 2, 49 }, { 0, 0, 50, 0, 1, 51, 0, 2, 52, 1, 26, 53, 1, 5, 54 }, { 0, 0, 55, 0, 1, 56, 0, 2, 57 }, { 0, 0, 58, 0, 1, 59, 0, 2, 60, 1, 26, 61, 1, 9, 62 }, { 0, 0, 63, 0, 1, 64, 0, 2, 65 }, { 0, 0, 66, 0, 1, 67, 0, 2, 68 }, { 0, 0, 69, 0, 1, 70, 0, 2, 71 }, { 0, 0, 72, 0, 1, 73, 0, 2, 74 }, { 0, 0, 75, 0, 1, 76, 0, 2, 77 }, { 0, 0, 78, 0, 1, 79, 0, 2, 80, 1, 25, 81, 1, 16, 82 }, { 0, 0, 83, 0, 1, 84, 0, 2, 85, 1, 16, 86 }, { 0, 0, 87, 1, 16, 88 }, { 0, 0, 89 }, { 0, 0, 90, 0, 1, 91, 0, 2, 92 }, { 0, 0, 93 }, { 0, 0, 94 } };

  // Per level: facing, x and y of each party member, four values each
  private static final short[][] startPositions = { { 0, 128, 100, 0 }, { 1, 465, 150, 0 }, { 0, 170, 220, 0 }, { 0, 145, 675, 0 }, { 0, 145, 675, 0 }, { 3, 118, 300, 0 }, { 0, 145, 181, 0 }, { 3, 222, 304, 0, 0, 224, 466, 0 }, { 3, 222, 304, 0, 0, 224, 342, 0 }, { 3, 430, 375, 0, 0, 390, 375, 0 }, { 0, 145, 181, 0 }, { 0, 423, 386, 0 }, { 2, 440, 359, 0, 3, 408, 359, 0 }, { 0, 160, 180, 0, 3, 340, 181, 0, 2, 340, 201, 0 }, { 3, 400, 369, 0, 2, 439, 370, 0, 2, 439, 374, 0 }, { 1, 116, 80, 0, 1, 80, 80, 0, 1, 146, 80, 0 }, { 1, 116, 80, 0, 1, 80, 80, 0, 1, 146, 80, 0 }, { 0, 163, 135, 0, 0, 133, 135, 0, 0, 193, 135, 0 }, { 0, 165, 110, 0, 0, 135, 70, 0, 0, 200, 70, 0 }, { 2, 240, 486, 0, 2, 240, 460, 0, 2, 240, 510, 0 }, { 0, 165, 190, 0, 0, 131, 204, 0, 0, 190, 204, 0 }, { 1, 138, 181, 0, 1, 108, 165, 0, 1, 168, 165, 0 }, { 0, 165, 190, 0, 0, 131, 204, 0, 0, 190, 204, 0 }, { 0, 126, 88, 0, 0, 93, 100, 0, 0, 159, 100, 0 }, { 0, 165, 190, 0, 0, 131, 204, 0, 0, 190, 204, 0 }, { 0, 128, 227, 0, 0, 100, 244, 0, 0, 158, 244, 0 }, { 0, 128, 227, 0, 0, 100, 244, 0, 0, 158, 244, 0 }, { 2, 338, 195, 0 }, { 0, 156, 192, 0 }, { 3, 130, 85, 0, 2, 183, 70, 0, 2, 183, 100 }, { 2, 122, 520, 0 }, { 0, 144, 368, 0 } };

  /**
   * Walks one party member toward (tx, ty) by setting a per-frame step in moveX and moveY,
   * then marks it done on exact arrival.
   */
  private static void moveActorToward(PartyMember actor, int tx, int ty, int actorIndex)
  {
    // Moving actors use direction 3, as opcode 2 does for NPCs and party members; arrival below
    // sets 1, the value the pose and dialog opcodes use.
    actor.direction = 3;

    int offset;

    if (actor.y > ty) {
      // Picks the largest step from 4 down to 1 that divides the remaining distance, so the steps
      // land exactly on ty instead of overshooting. The step is worked out again on each call.
      // Example: a distance of 10 gives 10%4=2, 10%3=1 and 10%2=0, so one step of 2; the 8 left is
      // then covered in steps of 4. A distance of 7 falls to 1, which always divides, so the loop
      // always ends.
      for (offset = 4; (actor.y - ty) % offset != 0; offset--);

      // Animation 0 is used when y must shrink and 1 when it must grow; 2 and 3 play the same
      // roles for x below.
      actor.setAnimation(0);
      actor.moveX = 0;
      actor.moveY = -offset;
      actor.stopMoving();
    } else if (actor.y < ty) {
      for (offset = 4; (ty - actor.y) % offset != 0; offset--);
      actor.setAnimation(1);
      actor.moveX = 0;
      actor.moveY = offset;
      actor.stopMoving();
    }

    // The x test runs after the y test and overwrites moveX and moveY, so when both axes differ
    // only the x move applies this frame.
    if (actor.x > tx) {
      for (offset = 4; (actor.x - tx) % offset != 0; offset--);

      actor.setAnimation(2);
      actor.moveX = -offset;
      actor.moveY = 0;
      actor.stopMoving();
    } else if (actor.x < tx) {
      for (offset = 4; (tx - actor.x) % offset != 0; offset--);
      actor.setAnimation(3);
      actor.moveX = offset;
      actor.moveY = 0;
      actor.stopMoving();
    }

    // Arrival needs exact equality on both axes, which the divisor steps make reachable. The
    // member then takes its level facing from startPositions as frame, and the list id of step
    // actorIndex as scriptId. So the first actorCount steps of the level's actionSteps row are
    // expected to be the party members' steps, in member order. In stage 2 the facing still comes
    // from startPositions, not from the leader.
    if ((actor.x == tx) && (actor.y == ty)) {
      actorDone[actorIndex] = true;
      actor.frame = startPositions[levelId][(0 + actorIndex * 4)];
      actor.direction = 1;
      actor.scriptId = actionSteps[levelId][(2 + actorIndex * 3)];
    }
  }

  /**
   * Scene phase run by update: 0 walks the party to its start points, 1 runs the action lists, 2
   * walks everyone back to the leader and finishes the level. loadLevel sets 0 or 1; only update
   * moves the phase to 2.
   */
  private static int stage = 0;

  /**
   * Sets the point the opcode 7 pan starts from: x goes to panX and y to panY.
   */
  static void setCamera(int x, int y) {
    panX = x;
    panY = y;
  }

  /**
   * Advances the running level by one frame, with stage choosing the work. It must follow
   * loadLevel, which allocates actorDone, stepIndex, stepRepeat and effects; stage 2's finish sets
   * effects to null again.
   */
  public static void update() {
    int arrivedCount;

    switch (stage) {

    case 0:
      // Each call moves every member one step toward the x and y at offsets 1 and 2 of its
      // four-value group in startPositions. A member already there is flagged done again on each
      // call.
      for (int idx = 0; idx < GameState.actorCount; idx++) {
        moveActorToward(GameState.players[idx], startPositions[levelId][(1 + idx * 4)], startPositions[levelId][(2 + idx * 4)], idx);
      }

      arrivedCount = 0;
      // The stage change is tested inside the loop, but the count only reaches actorCount (the
      // members setPartyCount put on the map) after every flag has been counted.
      for (int member = 0; member < actorDone.length; member++) {
        if (actorDone[member] != false) {
          arrivedCount++;
        }
        if (arrivedCount == GameState.actorCount) {
          stage = 1;
        }
      }
      return;

    case 1:
      // The pan only runs while an opcode 7 action has set panning. The camera is then driven from
      // here every frame, until runStep clears the flag when that action ends.
      if (panning) {
        int mapWidth = GameMap.mapWidthPx;

        int mapHeight = GameMap.mapHeightPx;

        // Direction 0 lowers panY toward panTargetY and 1 raises it; 2 and 3 do the same for panX.
        // Each moves 10 pixels a frame and snaps to the target once it would reach or pass it.
        // Example: panX 180 heading left to 160 gives 170, then 160, then stays at 160.
        switch (panDirection) {
        case 0:
          panY = (panY > panTargetY ? panY - 10 : panTargetY);
          break;
        case 1:
          panY = (panY < panTargetY ? panY + 10 : panTargetY);
          break;
        case 2:
          panX = (panX > panTargetX ? panX - 10 : panTargetX);
          break;
        case 3:
          panX = (panX < panTargetX ? panX + 10 : panTargetX);
        }

        // Only the coordinate that is panning becomes a camera edge, by subtracting 106. The other
        // axis keeps the current camera value, so its easing below has nothing to do.
        int camX = 0;
        int camY = 0;
        switch (panDirection) {
        case 0:
        case 1:
          camY = panY - 106;
          camX = GameMap.cameraX;
          break;
        case 2:
        case 3:
          camX = panX - 106;
          camY = GameMap.cameraY;
        }

        // Clamps keep the view inside the map: x between 0 and mapWidthPx minus 240, y between 0
        // and mapHeightPx minus 213. Example: a 480-pixel-wide map with panX 460 gives 354, which
        // is clamped to 240.
        if (camX < 0)
          camX = 0;
        else if (camX > mapWidth - 240) {
          camX = mapWidth - 240;
        }
        if (camY < 0)
          camY = 0;
        else if (camY > mapHeight - 213) {
          camY = mapHeight - 213;
        }

        // The camera eases toward the clamped goal by 10 pixels a frame and snaps once it is
        // within 8. Example: cameraX 100 with goal 135 gives 110, 120 and 130, then the gap of 5
        // snaps it to 135.
        if (Math.abs(GameMap.cameraX - camX) > 8) {
          if (GameMap.cameraX > camX) {
            GameMap.cameraX -= 10;
          }
          else if (GameMap.cameraX < camX) {
            GameMap.cameraX += 10;
          }
        }
        else {
          GameMap.cameraX = ((short)camX);
        }

        if (Math.abs(GameMap.cameraY - camY) > 8) {
          if (GameMap.cameraY > camY) {
            GameMap.cameraY -= 10;
          }
          else if (GameMap.cameraY < camY) {
            GameMap.cameraY += 10;
          }
        }
        else {
          GameMap.cameraY = ((short)camY);
        }
      }

      // Every step advances its own list on each call, so party and NPC actions run side by side.
      // A step's stepIndex, stepRepeat and effects entries are found by the step's position in the
      // level's actionSteps row.
      for (int step = 0; step < stepCount; step++) {
        // Each step is a triple: kind (0 for a party member, 1 for an NPC), the actor type, and
        // the actionTable list id.
        short kind = actionSteps[levelId][(step * 3)];
        short actorType = actionSteps[levelId][(step * 3 + 1)];
        short listId = actionSteps[levelId][(step * 3 + 2)];

        // Only step 0 decides when the level ends. Once its list is used up, level 29, the
        // story's last scene, goes back to walking on the map with the story's end marked (saved
        // with the game; it opens the tasks), and every other level moves to stage 2, even if
        // other steps are unfinished.
        if ((step == 0) && (stepIndex[step] >= actionTable[listId].length)) {
          if (levelId == 29) {
            GameState.changeScreen(4);
            GameState.screenState = 0;
            GameState.endingSeen = true;
          } else {
            stage = 2;
          }
          // Clearing the arrival flags lets stage 2 count members reaching the leader from zero.
          // This happens in the middle of the frame, and the loop still goes on to process the
          // remaining steps.
          for (int member = 0; member < actorDone.length; member++) {
            actorDone[member] = false;
          }

        }

        // A finished list is skipped. A step whose list ends before step 0's list does nothing
        // more until the level ends.
        if (stepIndex[step] < actionTable[listId].length)
          switch (kind)
          {
          case 0:
            // Party steps go through runStep, with this step's index as the slot for its counters
            // and its effect.
            runStep(actorType, listId, step);
            break;
          case 1:
          {
            // NPC steps handle opcodes 0, 1, 2, 3, 4, 5 and 8. NPCs are looked up by list id
            // through subType, not by type.
            short opcode = actionTable[listId][stepIndex[step]][0];
            int actorIdx;
            switch (opcode) {
            case 0:
            case 1:
            {
              // Opcodes 0 and 1 hold a pose for repeat+1 calls: stepRepeat counts up until it
              // equals the action's third value, and the next call advances. Example {1, 0, 80}:
              // 80 counting calls and one advancing call, 81 in all. Unlike runStep, the counter
              // runs even when no NPC matches, so the list still moves on.
              actorIdx = findActorIndex(listId);
              short frame = actionTable[listId][stepIndex[step]][1];
              short repeat = actionTable[listId][stepIndex[step]][2];
              if (repeat > stepRepeat[step]) {
                if (actorIdx != -1)
                {
                  // Opcode 0 hides the NPC. Opcode 1 shows it, and only when it was hidden resets
                  // this step's effect with 28, the index of the image loadLevel loads, at the
                  // NPC's x and y minus 5.
                  if (opcode == 0) {
                    GameState.npcs[actorIdx].hidden = true;
                  }
                  else
                  {
                    if (GameState.npcs[actorIdx].hidden) {
                      effects[step].reset(28, GameState.npcs[actorIdx].x, GameState.npcs[actorIdx].y - 5, 0, 0);
                    }
                    GameState.npcs[actorIdx].hidden = false;
                  }

                  // alertType -1 removes any icon left by opcode 8.
                  GameState.npcs[actorIdx].alertType = -1;
                  GameState.npcs[actorIdx].frame = frame;
                  GameState.npcs[actorIdx].setAnimation(frame);
                  GameState.npcs[actorIdx].direction = 1;
                }
                stepRepeat[step] += 1;
              } else {
                stepIndex[step] += 1;
                stepRepeat[step] = 0;
              }

              break;
            }
            case 2:
            {
              // Opcode 2 sets moveX and moveY to dx and dy and calls moveStep while the NPC is
              // short of the target. The frame value picks which axis and sign is tested, and
              // stepIndex only changes in the four frame branches below.
              actorIdx = findActorIndex(listId);
              short frame = actionTable[listId][stepIndex[step]][1];
              short dx = actionTable[listId][stepIndex[step]][2];
              short dy = actionTable[listId][stepIndex[step]][3];
              short tx = actionTable[listId][stepIndex[step]][4];
              short ty = actionTable[listId][stepIndex[step]][5];
              if (actorIdx != -1) {
                if (GameState.npcs[actorIdx].state == 1) {
                  GameState.npcs[actorIdx].setState((byte)3);
                }

                GameState.npcs[actorIdx].alertType = -1;
                GameState.npcs[actorIdx].direction = 3;
                GameState.npcs[actorIdx].frame = frame;
                GameState.npcs[actorIdx].setAnimation(frame);
                GameState.npcs[actorIdx].moveX = dx;
                GameState.npcs[actorIdx].moveY = dy;
                GameState.npcs[actorIdx].hidden = false;
                switch (frame) {
                case 0:
                  // Frame 0 (dy negative) keeps stepping while y >= ty - dy, then snaps y to ty
                  // and advances. Example {2, 0, 0, -4, 108, 220}: the test is y >= 224, so at y
                  // 222 the NPC is placed at 220.
                  if (GameState.npcs[actorIdx].y >= ty - dy) {
                    GameState.npcs[actorIdx].moveStep();
                  } else {
                    GameState.npcs[actorIdx].y = ty;
                    stepIndex[step] += 1;
                  }

                  break;
                case 1:
                  // Frame 1 (dy positive): with {2, 1, 0, 5, 144, 512} the NPC steps while y <=
                  // 507, then y is set to 512.
                  if (GameState.npcs[actorIdx].y <= ty - dy) {
                    GameState.npcs[actorIdx].moveStep();
                  } else {
                    GameState.npcs[actorIdx].y = ty;
                    stepIndex[step] += 1;
                  }

                  break;
                case 2:
                  // Frame 2 (dx negative): with {2, 2, -3, 0, 160, 175} the NPC steps while x >=
                  // 163, then x is set to 160.
                  if (GameState.npcs[actorIdx].x >= tx - dx) {
                    GameState.npcs[actorIdx].moveStep();
                  } else {
                    GameState.npcs[actorIdx].x = tx;
                    stepIndex[step] += 1;
                  }

                  break;
                case 3:
                  // Frame 3 (dx positive): with {2, 3, 4, 0, 410, 175} the NPC steps while x <=
                  // 406, then x is set to 410.
                  if (GameState.npcs[actorIdx].x <= tx - dx) {
                    GameState.npcs[actorIdx].moveStep();
                  } else {
                    GameState.npcs[actorIdx].x = tx;
                    stepIndex[step] += 1;
                  }

                }
              }

              break;
            }
            case 3:
            {
              short textId = actionTable[listId][stepIndex[step]][1];
              // The dialog opens only when the NPC is found. Moving stepIndex in the same call
              // means it opens once, and the next call goes on with the following action.
              if ((actorIdx = findActorIndex(listId)) != -1) {
                GameState.npcs[actorIdx].direction = 1;
                stepIndex[step] += 1;

                GameState.showDialog(textId, 11);
              }

              break;
            }
            case 4:
              if ((actorIdx = findActorIndex(listId)) != -1) {
                GameState.npcs[actorIdx].direction = 1;
                stepIndex[step] += 1;

                // Opcode 4 behaves like opcode 3 but always uses text id 0.
                GameState.showDialog(0, 11);
              }

              break;
            case 5:
              // Opcode 5 needs no actor lookup. It advances in the same call and starts a shake
              // with values that differ from the party version in runStep.
              stepIndex[step] += 1;
              GameState.startShake(2, 0, 10, 0, 2);

              break;
            case 8:
              // Opcode 8 holds a pose with an alert icon for (third value)+1 calls. The icon type
              // comes from the fourth value and is set only when none is showing. On the last call
              // iconFrame and alertType are reset. Example {8, 1, 20, 0}: frame 1, icon 0, 21
              // calls. Here the counter only moves while the NPC exists.
              actorIdx = findActorIndex(listId);
              if (actorIdx != -1)
              {
                GameState.npcs[actorIdx].hidden = false;
                GameState.npcs[actorIdx].direction = 1;
                GameState.npcs[actorIdx].frame = actionTable[listId][stepIndex[step]][1];
                GameState.npcs[actorIdx].setAnimation(actionTable[listId][stepIndex[step]][1]);
                if (GameState.npcs[actorIdx].alertType == -1) {
                  GameState.npcs[actorIdx].alertType = actionTable[listId][stepIndex[step]][3];
                }
                if (actionTable[listId][stepIndex[step]][2] > stepRepeat[step]) {
                  stepRepeat[step] += 1;
                } else {
                  stepIndex[step] += 1;
                  stepRepeat[step] = 0;
                  NpcActor.iconFrame = 0;
                  GameState.npcs[actorIdx].alertType = -1;
                }
              }
            }

            break;
          }
          }
      }
      return;
    case 2:
      // Every member walks back to the leader, whose position is players[0]. Member 0 counts as
      // arrived at once.
      for (int idx = 0; idx < GameState.actorCount; idx++) {
        moveActorToward(GameState.players[idx], GameState.players[0].x, GameState.players[0].y, idx);
      }

      // The follow-up, camera placement and cleanup below run inside the counting loop, on the
      // pass where arrivedCount first equals actorCount. The method returns at the end of that
      // pass, so they run at most once per call.
      arrivedCount = 0;
      for (int member = 0; member < actorDone.length; member++) {
        if (actorDone[member] != false) {
          arrivedCount++;
        }
        if (arrivedCount != GameState.actorCount)
          continue;
        // The per-level follow-up runs once the party has regrouped. Most levels set screenState
        // to 0; some also change map, start a battle, show a message or swap which roles are
        // active. Levels without a case, such as 4, 5, 8 and 16, take only the default.
        switch (levelId)
        {
        case 0:
          GameState.screenState = 0;
          // Level 0 calls changeMap with 42 and (465, 150). 42 is the map id checkTriggers tests
          // for level 1, and (465, 150) is level 1's start point in startPositions, the point
          // loadLevel compares to skip the walk-in.
          GameState.changeMap(42, 465, 150, 1);
          break;
        case 1:
          GameState.changeMap(43, 170, 250, 1);
          break;
        case 2:
          GameState.screenState = 0;
          SceneRenderer.startMessage(0, 30, 1, 
            200, 50, 28, 75);
          break;
        case 3:
          GameState.screenState = 0;
          GameState.startBattle(3, 33, false);
          break;
        case 6:
          // Level 6 locks the camera and refreshes the party. It then makes role 2 the active one
          // in place of role 0, and sets role 2 up with fixed values.
          GameState.cameraLocked = true;
          GameState.screenState = 0;
          GameState.refreshParty();
          GameState.roles[0].setActive(false);
          GameState.roles[2].setActive(true);
          GameState.roles[2].setup(2, 1, 15, 
            247, 100, 100, 
            12, 
            25, 
            4, 
            15, 0, 
            150, 150, 2, 
            0, 100, 90, 3, 25);

          break;
        case 7:
          GameState.roles[0].setActive(false);
          GameState.screenState = 0;
          // Level 7 replaces role 1 with a new Role, set up from fixed values, before the battle
          // starts.
          GameState.roles[1] = new Role();
          GameState.roles[1].setup(1, 1, 15, 
            185, 120, 120, 
            17, 
            18, 
            3, 
            10, 0, 
            100, 100, 1, 
            0, 100, 120, 3, 13);

          GameState.startBattle(3, 33, false);
          break;
        case 9:
          // Level 9 leaves only role 0 active and moves to map 41 at (145, 181). That is the
          // leader start point listed for levels 6 and 10, and map 41 is where checkTriggers
          // starts level 10 once level 9 is done.
          GameState.roles[0].setActive(true);
          GameState.roles[1].setActive(false);
          GameState.roles[2].setActive(false);
          GameState.changeMap(41, 145, 181, 1);
          break;
        case 10:
        case 11:
          GameState.screenState = 0;
          break;
        case 12:
          GameState.screenState = 0;
          GameState.resumeScene();
          break;
        // Case 13 falls through into default on purpose, so it also sets screenState to 0.
        case 13:
          BattleScreen.selectedSlot = 0;
          GameState.roles[0].setActive(true);
          GameState.roles[1].setActive(true);
          GameState.roles[2].setActive(true);
        default:
          GameState.screenState = 0;
          break;
        case 14:
          GameState.screenState = 0;
          break;
        case 15:
          GameState.screenState = 0;
          GameState.startBattle(1, 29, false);
          break;
        case 17:
          GameState.screenState = 0;
          GameState.startBattle(1, 30, false);
          break;
        case 25:
          GameState.screenState = 0;
          GameState.startBattle(1, 32, false);
          break;
        case 26:
          // Level 26 moves to map 2 at (130, 85), the first start point of level 29, which
          // checkTriggers starts on map 2 once level 26 is done.
          GameState.changeMap(2, 130, 85, 1);
          break;
        case 27:
          GameState.screenState = 0;
          GameState.startBattle(1, 35, true);
          break;
        case 28:
          GameState.roles[0].setActive(false);
          GameState.roles[1].setActive(true);
          GameState.roles[2].setActive(true);
          GameState.screenState = 0;
          GameState.changeMap(46, 
            410, 385, 1);
          GameState.resumeScene();
          break;
        }
        // After the follow-up the camera is centred on the leader at x minus 120 and y minus 106,
        // clamped to the map. The map's pixel size is the ground tile count shifted left by 4,
        // that is times 16. Example: 30 tile columns give 480 pixels, so camX stays between 0 and
        // 240. groundTiles is read after any changeMap call above.
        int mapPxW = GameMap.groundTiles[0].length << 4;
        int mapPxH = GameMap.groundTiles.length << 4;
        int camX = GameState.players[0].x - 120;
        int camY = GameState.players[0].y - 106;
        if (camX < 0)
          camX = 0;
        else if (camX > mapPxW - 240) {
          camX = mapPxW - 240;
        }
        if (camY < 0)
          camY = 0;
        else if (camY > mapPxH - 213) {
          camY = mapPxH - 213;
        }
        GameMap.cameraX = camX;
        GameMap.cameraY = camY;

        // Without an NPC list the scene resources below are left in place
        cleanup:
        {
          // Each NPC step's NPCs are found by subType equal to the step's list id, the same key
          // findActorIndex uses. Every match is deactivated and its effect set waiting at -1, not
          // just the first.
          for (int step = 0; step < stepCount; step++) {
            short[] stepData = new short[3];
            for (int k = 0; k < 3; k++) {
              stepData[k] = actionSteps[levelId][(k + step * 3)];
            }

            if (stepData[0] == 1) {
              if (GameState.npcs == null) break cleanup;
              for (int npc = 0; npc < GameState.npcs.length; npc++) {
                if (GameState.npcs[npc].subType == stepData[2]) {
                  GameState.npcs[npc].setActive(false);
                  GameState.npcs[npc].effect.setWaiting(-1);
                }
              }

            }

          }

          // Stopped effects in every step slot are set waiting at -1. Then the shared image 28 and
          // the effects array are dropped; loadLevel reloads the image and rebuilds the array, and
          // paintEffects skips a null array.
          for (int slot = 0; slot < effects.length; slot++) {
            if (effects[slot].isStopped()) {
              effects[slot].setWaiting(-1);
            }
          }
          SpriteEffect.images[28] = null;
          effects = null;

          // Key and pause state is cleared so input held during the scene does not carry over to
          // the map.
          GameState.keyState = 0;
          GameState.keyUp = 0;
          GameState.keyDown = 0;
          GameState.keyLeft = 0;
          GameState.keyRight = 0;
          GameState.pauseTimer = 0;

          // Frees cached NPC images by actor type for some levels. The indexes match NPC step
          // types in actionSteps, such as 25 for level 0 and 17 for level 3.
          switch (levelId) {
          case 0:
            NpcActor.images[25] = null;
            break;
          case 1:
            NpcActor.images[18] = null;
            NpcActor.images[11] = null;
            break;
          case 2:
            NpcActor.images[9] = null;
            break;
          case 3:
            NpcActor.images[17] = null;
            break;
          case 6:
            NpcActor.images[9] = null;
            NpcActor.images[11] = null;
            break;
          case 7:
            // Level 7 falls through into level 8's case, so it frees image 4 and also image 17.
            NpcActor.images[4] = null;
          case 8:
            NpcActor.images[17] = null;
            break;
          case 27:
            NpcActor.images[16] = null;
            break;
          default:
            break;
          }

          System.gc();
        }

        GameMap.initBuffer();
        // Only levels 2 and 10 set the leader to heading and facing 1, and level 4 sets them to 3.
        // The other levels keep their current values.
        if ((levelId != 2) && (levelId != 10)) {
          if (levelId == 4) {
            GameState.players[0].heading = 3;GameState.players[0].frame = 3;
          }
          return;
        }
        GameState.players[0].heading = 1;GameState.players[0].frame = 1;
        return;
      }

      break;
    }
  }

  /**
   * Returns the first NPC whose subType (its action list) matches, or -1 when there is none.
   */
  private static int findActorIndex(int scriptId)
  {
    // Scans in array order, so when several NPCs share a list id only the first is driven by the
    // script. Stage 2's cleanup, by contrast, deactivates all of them.
    for (int i = 0; i < GameState.npcs.length; i++) {
      if (GameState.npcs[i].subType != scriptId) continue; return i;
    }

    return -1;
  }

  static int findActorTypeIndex(int actorType)
  {
    for (int i = 0; i < GameState.npcs.length; i++) {
      if (GameState.npcs[i].type != 23) continue; return i;
    }

    return -1;
  }

  /**
   * Runs one frame of the current action of a party step. slot is the step index, used for
   * stepIndex, stepRepeat and effects, and the actor is the first player whose type equals
   * actorType. Actions that count frames advance only while that member is found, so a missing
   * member leaves the list where it is.
   */
  private static void runStep(int actorType, int listId, int slot)
  {
    try
    {
      short opcode = actionTable[listId][stepIndex[slot]][0];
      int actorIdx;
      switch (opcode)
      {
      case 0:
      case 1:
      {
        short frame = actionTable[listId][stepIndex[slot]][1];
        short repeat = actionTable[listId][stepIndex[slot]][2];
        // Same pose timing as the NPC version, (third value)+1 calls, but the effect starts at the
        // member's y minus 10, and the counter moves only when the member is found.
        if ((actorIdx = findActorSlot(actorType)) != -1) {
          if (opcode == 0) {
            GameState.players[actorIdx].hidden = true;
          }
          else
          {
            if (GameState.players[actorIdx].hidden) {
              effects[slot].reset(28, GameState.players[actorIdx].x, GameState.players[actorIdx].y - 10, 0, 0);
            }
            GameState.players[actorIdx].hidden = false;
          }

          GameState.players[actorIdx].alertType = -1;
          GameState.players[actorIdx].direction = 1;
          GameState.players[actorIdx].frame = frame;
          GameState.players[actorIdx].setAnimation(frame);

          if (repeat > stepRepeat[slot]) {
            stepRepeat[slot] += 1;
          } else {
            stepIndex[slot] += 1;
            stepRepeat[slot] = 0;
          }
        }

        break;
      }
      case 2:
      {
        // Party moves set moveX and moveY and call stopMoving until the target line is reached or
        // passed. Unlike the NPC branch, x and y are never set to tx or ty here.
        actorIdx = findActorSlot(actorType);
        short frame = actionTable[listId][stepIndex[slot]][1];
        short dx = actionTable[listId][stepIndex[slot]][2];
        short dy = actionTable[listId][stepIndex[slot]][3];
        short tx = actionTable[listId][stepIndex[slot]][4];
        short ty = actionTable[listId][stepIndex[slot]][5];
        if (actorIdx != -1) {
          if (GameState.players[actorIdx].state == 1) {
            GameState.players[actorIdx].setState((byte)3);
          }
          GameState.players[actorIdx].alertType = -1;
          GameState.players[actorIdx].frame = frame;
          GameState.players[actorIdx].setAnimation(frame);
          GameState.players[actorIdx].moveX = dx;
          GameState.players[actorIdx].moveY = dy;
          GameState.players[actorIdx].direction = 3;
          GameState.players[actorIdx].hidden = false;

          // This level scrolls the view along with the moving actor
          if (levelId == 13) {
            // The camera shifts by the same dx and dy each frame. It is clamped to the map's pixel
            // size (ground tiles times 16) minus 240 across and 213 down.
            GameMap.cameraX += dx;
            GameMap.cameraY += dy;

            int mapPxW = GameMap.groundTiles[0].length << 4;
            int mapPxH = GameMap.groundTiles.length << 4;
            if (GameMap.cameraX <= 0) {
              GameMap.cameraX = 0;
            } else if (GameMap.cameraX >= mapPxW - 240) {
              GameMap.cameraX = mapPxW - 240;
            }
            if (GameMap.cameraY <= 0) {
              GameMap.cameraY = 0;
            } else if (GameMap.cameraY >= mapPxH - 213) {
              GameMap.cameraY = mapPxH - 213;
            }
          }

          switch (frame) {
          case 0:
            // Frame 0 continues while y > ty and advances once y reaches or passes ty; frames 1 to
            // 3 do the same for growing y, shrinking x and growing x.
            if (GameState.players[actorIdx].y > ty) {
              GameState.players[actorIdx].stopMoving(); } else {
              stepIndex[slot] += 1;
            }
            break;
          case 1:
            if (GameState.players[actorIdx].y < ty) {
              GameState.players[actorIdx].stopMoving(); } else {
              stepIndex[slot] += 1;
            }
            break;
          case 2:
            if (GameState.players[actorIdx].x > tx) {
              GameState.players[actorIdx].stopMoving(); } else {
              stepIndex[slot] += 1;
            }
            break;
          case 3:
            if (GameState.players[actorIdx].x < tx) {
              GameState.players[actorIdx].stopMoving(); } else {
              stepIndex[slot] += 1;
            }
          }
        }

        break;
      }
      case 3:
      {
        short textId = actionTable[listId][stepIndex[slot]][1];
        // resetInput runs before the dialog opens, which the NPC dialog branch does not do.
        if ((actorIdx = findActorSlot(actorType)) != -1) {
          GameState.players[actorIdx].hidden = false;
          GameState.players[actorIdx].direction = 1;
          stepIndex[slot] += 1;

          GameState.resetInput();

          GameState.showDialog(textId, 11);
        }

        break;
      }
      case 4:
        if ((actorIdx = findActorSlot(actorType)) != -1) {
          GameState.players[actorIdx].hidden = false;
          GameState.players[actorIdx].direction = 1;
          stepIndex[slot] += 1;

          GameState.showDialog(0, 11);
        }

        break;
      case 5:
        stepIndex[slot] += 1;
        // Like the NPC opcode 5, this advances in the same call without an actor lookup, but it
        // passes different shake values.
        GameState.startShake(1, 1, 10, 10, 2);
        break;
      // Camera pan: element 2 is the target for panX and element 3 for panY, and it finishes when
      // either one is reached.
      case 7:
      {
        actorIdx = findActorSlot(actorType);
        short dir = actionTable[listId][stepIndex[slot]][1];
        short targetX = actionTable[listId][stepIndex[slot]][2];
        short targetY = actionTable[listId][stepIndex[slot]][3];
        short repeat = actionTable[listId][stepIndex[slot]][4];

        // Setting panning hands the movement to update's stage 1; this branch only checks for
        // arrival. The action then holds for (fifth value)+1 calls, counting the advancing one,
        // before clearing panning and advancing. Example {7, 2, 160, 125, 40}: once panX is 160 it
        // waits 41 calls.
        if (actorIdx != -1) {
          panning = true;
          panTargetX = targetX;
          panTargetY = targetY;
          panDirection = dir;

          if ((panX == targetX) || (panY == targetY)) {
            if (repeat > stepRepeat[slot]) {
              stepRepeat[slot] += 1;
            } else {
              stepIndex[slot] += 1;
              stepRepeat[slot] = 0;
              panning = false;
            }
          }
        }

        break;
      }
      case 8:
        if ((actorIdx = findActorSlot(actorType)) != -1) {
          GameState.players[actorIdx].hidden = false;
          GameState.players[actorIdx].direction = 1;
          GameState.players[actorIdx].frame = actionTable[listId][stepIndex[slot]][1];
          GameState.players[actorIdx].setAnimation(actionTable[listId][stepIndex[slot]][1]);
          if (GameState.players[actorIdx].alertType == -1) {
            GameState.players[actorIdx].alertType = actionTable[listId][stepIndex[slot]][3];
          }
          if (actionTable[listId][stepIndex[slot]][2] > stepRepeat[slot]) {
            stepRepeat[slot] += 1;
          } else {
            stepIndex[slot] += 1;
            stepRepeat[slot] = 0;
            NpcActor.iconFrame = 0;
            GameState.players[actorIdx].alertType = -1;
          }

        }

        break;
      case 9:
      {
        actorIdx = findActorSlot(actorType);
        short count = actionTable[listId][stepIndex[slot]][1];
        if (actorIdx != -1) {
          // Starts the fade once per action, only when fadeState is 0; fadeStarted is cleared
          // when the action ends.
          if ((GameState.fadeState == 0) && (!fadeStarted)) {
            GameState.startFade(0, (byte)1, -1);
            fadeStarted = true;
          }
          GameState.updateFade();

          // The action lasts count+1 calls, with updateFade on each. In level 1, message takes
          // getText(76, 4) for the first half and getText(76, 3) for the rest. With {9, 30},
          // stepRepeat 1 to 15 gives text 4 and 16 to 30 gives text 3. Level 21 uses getText(76,
          // 5) throughout.
          if (count > stepRepeat[slot]) {
            stepRepeat[slot] += 1;

            if (levelId == 1) {
              if (stepRepeat[slot] > count / 2) {
                message = SceneRenderer.getText(76, 3);
              }
              if (stepRepeat[slot] <= count / 2) {
                message = SceneRenderer.getText(76, 4);
              }
            }
            else if (levelId == 21) {
              message = SceneRenderer.getText(76, 5);
            }
          } else {
            stepIndex[slot] += 1;
            stepRepeat[slot] = 0;
            fadeStarted = false; } 
        }break;
      }
      case 10:
      {
        actorIdx = findActorSlot(actorType);
        short count = actionTable[listId][stepIndex[slot]][1];
        if (actorIdx != -1) {
          // The second fade starts only once fadeState is 2 and no fade was started for this
          // action, but the counter runs either way. Level 1's first list has {9, 30} then {10,
          // 20}, so the two fades run as adjacent actions. The action ends with resumeScene.
          if ((GameState.fadeState == 2) && (!fadeStarted)) {
            GameState.startFade(255, (byte)3, -1);
            fadeStarted = true;
          }
          GameState.updateFade();
          if (count > stepRepeat[slot]) {
            stepRepeat[slot] += 1;
          } else {
            stepIndex[slot] += 1;
            stepRepeat[slot] = 0;
            fadeStarted = false;
            GameState.resumeScene();
          }
        }
        break;
      }
      case 11:
        // Opcode 11 shows a message built from the action's second and third values. It advances
        // in the same call, with no actor lookup and no wait.
        SceneRenderer.startMessage(actionTable[listId][stepIndex[slot]][1], actionTable[listId][stepIndex[slot]][2], 0, 200, 50, 28, 75);

        stepIndex[slot] += 1;
        break;
      case 12:
      {
        // Opcodes 12 and 13 hold a pose like opcode 1, for (third value)+1 calls, but set
        // direction 7 or 8 instead of 1 and start no effect.
        short frame = actionTable[listId][stepIndex[slot]][1];
        short repeat = actionTable[listId][stepIndex[slot]][2];
        if ((actorIdx = findActorSlot(actorType)) != -1) {
          // The opcode here is always 12 or 13, so this branch never hides the actor and the actor
          // is always shown.
          if (opcode == 0) {
            GameState.players[actorIdx].hidden = true;
          }
          else
          {
            GameState.players[actorIdx].hidden = false;
          }

          GameState.players[actorIdx].alertType = -1;
          GameState.players[actorIdx].direction = 7;
          GameState.players[actorIdx].frame = frame;
          GameState.players[actorIdx].setAnimation(frame);

          if (repeat > stepRepeat[slot]) {
            stepRepeat[slot] += 1;
          } else {
            stepIndex[slot] += 1;
            stepRepeat[slot] = 0;
          }
        }

        break;
      }
      case 13:
      {
        short frame = actionTable[listId][stepIndex[slot]][1];
        short repeat = actionTable[listId][stepIndex[slot]][2];
        if ((actorIdx = findActorSlot(actorType)) != -1) {
          if (opcode == 0) {
            GameState.players[actorIdx].hidden = true;
          }
          else
          {
            GameState.players[actorIdx].hidden = false;
          }

          GameState.players[actorIdx].alertType = -1;
          GameState.players[actorIdx].direction = 8;
          GameState.players[actorIdx].frame = frame;
          GameState.players[actorIdx].setAnimation(frame);

          if (repeat > stepRepeat[slot]) {
            stepRepeat[slot] += 1;
          } else {
            stepIndex[slot] += 1;
            stepRepeat[slot] = 0;
          }
        }break;
      }
      default:
        // Opcodes without a case here, such as 6, return with stepIndex unchanged.
        return;
      }
    }
    catch (RuntimeException ex) {
      // Runtime errors, such as an index past the end of a list, are logged with the list id, the
      // slot and that slot's step position. The stack trace is printed and the frame goes on with
      // stepIndex left as it was.
      System.out.println("changeActorAction er : " + ex + " actionIndex :" + listId + 
        " actionListId :" + slot + 
        " , len : " + stepIndex.length + 
        "   action_step" + stepIndex[slot]);
      ex.printStackTrace();
    }
  }

  /**
   * Returns the first player whose type equals actorType, or -1. loadLevel sets each player's type
   * to its index for most levels, so actor type 0 then means the leader.
   */
  private static int findActorSlot(int actorType)
  {
    for (int i = 0; i < GameState.players.length; i++) {
      if (GameState.players[i].type != actorType) continue; return i;
    }

    return -1;
  }

  /**
   * Level being run: the row read in actionSteps, actorSpawns and startPositions, and the key for
   * the per-level cases in update and runStep.
   */
  static int levelId;
  /**
   * Per step, the position of the current action in its actionTable list; a value equal to the
   * list length means the list is done.
   */
  private static int[] stepIndex;
  /**
   * Per step, the calls already spent on the current timed action; set back to 0 whenever the step
   * moves past a timed action.
   */
  private static int stepRepeat[];
  /**
   * Number of steps in the level: one third of its actionSteps row.
   */
  private static int stepCount;
  /**
   * Current pan point, moved by update's stage 1; setCamera sets its starting value.
   */
  private static int panX;
  private static int panY;
  /**
   * Goal and direction of the pan, stored again by opcode 7 on each call.
   */
  private static int panTargetX;
  private static int panTargetY;
  private static int panDirection;
  /**
   * True while an opcode 7 action is in progress; only the end of such an action clears it.
   */
  private static boolean panning;
  /**
   * One sprite effect per step, indexed like stepIndex; built in loadLevel and set to null by
   * stage 2's cleanup.
   */
  private static SpriteEffect[] effects;
  /**
   * Shared by opcodes 9 and 10 so each starts its fade once; cleared when either action ends.
   */
  private static boolean fadeStarted;

  /**
   * Starts level levelNum. It places the party, marks the level's trigger flag, resets all
   * per-step state and spawns the level's NPCs. It then picks between the walk-in (stage 0) and
   * starting the script at once (stage 1). screenState is left at 10, which makes checkTriggers
   * return early while the scene runs.
   */
  static void loadLevel(int levelNum)
  {
    GameState.resetScene();

    // The leader's position is read after resetScene; levels that start where the player stands
    // reuse it.
    int startX = GameState.players[0].x;
    int startY = GameState.players[0].y;

    switch (levelNum)
    {
    // Levels 7, 8, 9 and 12 run with two members at fixed points and selectedSlot 2. These four,
    // with level 28, also keep each member's existing type below.
    case 7:
      GameState.setPartyCount(2);
      GameState.players[0].x = 222;
      GameState.players[0].y = 304;
      GameState.players[1].x = 224;
      GameState.players[1].y = 466;
      BattleScreen.selectedSlot = 2;
      break;
    case 8:
      GameState.setPartyCount(2);
      GameState.players[0].x = 222;
      GameState.players[0].y = 304;
      GameState.players[1].x = 224;
      GameState.players[1].y = 340;
      BattleScreen.selectedSlot = 2;
      break;
    case 9:
      GameState.setPartyCount(2);
      GameState.players[0].x = 430;
      GameState.players[0].y = 375;
      GameState.players[1].x = 390;
      GameState.players[1].y = 375;
      BattleScreen.selectedSlot = 2;
      break;
    case 12:
      GameState.setPartyCount(2);
      GameState.players[0].x = 440;
      GameState.players[0].y = 359;
      GameState.players[1].x = 408;
      GameState.players[1].y = 359;
      BattleScreen.selectedSlot = 2;
      break;
    case 13:
      GameState.setPartyCount(3);
      GameState.players[0].x = 160;
      GameState.players[0].y = 180;
      GameState.players[1].x = 206;
      GameState.players[1].y = 182;
      GameState.players[2].x = 201;
      GameState.players[2].y = 204;
      GameMap.initBuffer();
      break;
    case 14:
      GameState.setPartyCount(3);
      GameState.players[0].x = startX;
      GameState.players[0].y = startY;
      GameMap.initBuffer();
      break;
    // These levels stack all three members on the leader's point. Stage 0, or the in-place setup
    // at the end, then moves them to their startPositions.
    case 15:
    case 16:
    case 17:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 29:
      GameState.setPartyCount(3);
      GameState.players[0].x = startX;
      GameState.players[0].y = startY;
      GameState.players[1].x = startX;
      GameState.players[1].y = startY;
      GameState.players[2].x = startX;
      GameState.players[2].y = startY;
      GameMap.initBuffer();
      break;
    case 18:
      GameState.setPartyCount(3);
      GameState.players[0].x = 165;
      GameState.players[0].y = 110;
      GameState.players[1].x = 135;
      GameState.players[1].y = 70;
      GameState.players[2].x = 200;
      GameState.players[2].y = 70;
      GameMap.initBuffer();
      break;
    default:
      // All other levels run with the leader alone and selectedSlot 0.
      BattleScreen.selectedSlot = 0;
      GameState.setPartyCount(1);
      GameState.players[0].x = startX;
      GameState.players[0].y = startY;
      GameMap.initBuffer();
    }

    // For every level except 7, 8, 9, 12 and 28, player i gets type i, so findActorSlot maps an
    // actor type straight to a member index. Those five levels keep the types already set and
    // activate each player.
    if (((levelNum < 7) || (levelNum > 9)) && (levelNum != 28) && (levelNum != 12))
    {
      for (int i = 0; i < GameState.partyOrder.length; i++) {
        GameState.partyOrder[i] = (byte) i;
        GameState.players[i].type = i;
      }
    } else {
      for (int i = 0; i < GameState.partyOrder.length; i++) {
        GameState.partyOrder[i] = (byte) i;
        GameState.players[i].type = GameState.players[i].type; GameState.players[i].setActive(true);
      }
    }

    NpcActor.iconFrame = 0;
    // Marks the level as run, so checkTriggers will not start it again while the flag stays 1.
    triggerFlags[levelNum] = 1;

    stepRepeat = null;
    actorDone = null;
    stepIndex = null;
    System.gc();
    levelId = levelNum;
    // actorDone is sized after setPartyCount above, so it matches this level's
    // GameState.actorCount.
    actorDone = new boolean[GameState.actorCount];
    // There is one stepIndex, stepRepeat and effect per triple in the level's actionSteps row.
    // Level 1's row has 18 values, so 6 steps.
    stepIndex = new int[stepCount = actionSteps[levelNum].length / 3];
    stepRepeat = new int[stepCount];
    effects = new SpriteEffect[stepCount];
    for (int slot = 0; slot < stepCount; slot++) {
      effects[slot] = new SpriteEffect();
    }

    for (int member = 0; ; ) {
      if (member >= actorDone.length) {
        break;
      }actorDone[member] = false;

      member++;
    }

    System.gc();

    // NPC steps take their spawn triples from actorSpawns in order. skipped counts the party steps
    // seen so far, so step i reads offset (i - skipped) times 3. Example, level 1: one party step
    // comes before five NPC steps, so step 3 reads offset 6, the triple {3, 410, 150}.
    int skipped = 0;
    for (int i = 0; i < stepCount; i++) {
      short[] stepData;

      stepData = new short[3];

      for (int k = 0; ; ++k) { if (k >= 3) break;
        stepData[k] = actionSteps[levelId][(k + i * 3)];
      }

      if (stepData[0] == 0) {
        skipped++;
      }
      if (stepData[0] != 1) {
        continue;
      }
      // The NPC image for the step's actor type is loaded before the NPC is set up from the step
      // triple and its spawn triple. If findNpcIndex(0) returns -1, no NPC is set up, and that
      // step's later actions find no NPC.
      GameResources.loadNpcImage(stepData[1]);
      short[] spawnData = new short[3];

      for (int k = 0; k < 3; k++) {
        spawnData[k] = actorSpawns[levelId][(k + (i - skipped) * 3)];
      }

      int npcIdx;
      if ((npcIdx = GameState.findNpcIndex(0)) == -1)
        continue;
      GameState.npcs[npcIdx].initSpecial(stepData, spawnData);
    }

    System.gc();

    // This image serves the effect that runStep and the NPC branch start when a hidden actor is
    // shown. It is loaded only when absent and stays until stage 2's cleanup clears it.
    if (SpriteEffect.images[28] == null) {
      SpriteEffect.images[28] = GameResources.loadImage(10, "28");
    }

    // Only the leader's position is compared with its start point. On a match every member is
    // placed directly, with facing, state and scriptId, and the script starts at once; otherwise
    // stage 0 walks them in.
    boolean inPlace = (GameState.players[0].x == startPositions[levelNum][1]) && (GameState.players[0].y == startPositions[levelNum][2]);
    if (!inPlace) {
      stage = 0;
    } else {
      stage = 1;
      for (int member = 0; member < GameState.actorCount; member++) {
        // Uses the same facing and scriptId rule as arrival in moveActorToward: facing from
        // startPositions, and the list id of step member.
        GameState.players[member].heading = GameState.players[member].frame = startPositions[levelId][(0 + member * 4)];
        GameState.players[member].index = 0;
        GameState.players[member].direction = 1;GameState.players[member].state = 1;
        GameState.players[member].setPosition(startPositions[levelNum][(1 + member * 4)], startPositions[levelNum][(2 + member * 4)]);
        GameState.players[member].scriptId = actionSteps[levelId][(2 + member * 3)];
      }
    }
    // screenState 10 holds off checkTriggers until something clears it, as most stage 2 follow-ups
    // do by setting 0.
    GameState.screenState = 10;
  }

  /**
   * Turns on the overlay drawn by paintFade; paintFade clears it when its count reaches 120.
   */
  static boolean fadingOut;
  /**
   * Frames of that overlay drawn so far; paintFade sets it back to 0 when it finishes.
   */
  static int fadeTimer;
  /**
   * Draws each step's effect that is not stopped, over the scene with a 240 by 240 clip. It does
   * nothing once stage 2 has dropped the array.
   */
  static void paintEffects(Graphics graphics)
  {
    if (effects != null) {
      for (int i = 0; i < effects.length; i++)
      {
        if (effects[i].isStopped()) {
          continue;
        }
        graphics.setClip(0, 0, 240, 240);
        effects[i].paintFrames(graphics, false);
      }
    }
  }

  /**
   * Each call while fadingOut is one frame of the overlay. The screen is filled black for the
   * first 90 frames, NPC 3 is painted and updated on top, and a line of text shows for the first
   * 100. A fade starts at frame 90, and the overlay ends at 120 with input reset.
   */
  static void paintFade(Graphics graphics)
  {
    if (fadingOut)
    {
      if (fadeTimer < 90) {
        graphics.setClip(0, 0, 240, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 240);
      }

      // When NPC 3 is inactive the method returns before fadeTimer counts, so the overlay holds at
      // the same frame until NPC 3 is active.
      if (!GameState.npcs[3].isActive())
        return;
      GameState.npcs[3].paint(graphics);
      GameState.npcs[3].updateBehavior();
      if (fadeTimer < 100) {
        GameState.drawTextLine(graphics, SceneRenderer.getText(76, 81), 15, 
          75, 5, 220, 
          10, 0, 16776960, 0);
      }

      fadeTimer += 1;
      // The fade starts on the same call that ends the black fill: the fill is drawn at fadeTimer
      // 89, which then becomes 90. It uses the same arguments as opcode 10.
      if (fadeTimer == 90) {
        GameState.startFade(255, (byte)3, -1);
      }
      if (fadeTimer >= 120) {
        fadingOut = false;
        fadeTimer = 0;
        GameState.resetInput();
      }
    }
  }
  /**
   * Set only by opcode 9, for levels 1 and 21.
   */
  static String message;
  /**
   * Starts the next story level for the current map. Each test needs the level's own flag at -1
   * and, for most, an earlier level's flag at 1, sometimes with a position window for the leader.
   * It returns at once while a scene runs (screenState 10 or 11), in subStates 5 and 7, or when
   * the instance is not ready.
   */
  static void checkTriggers()
  {
    if ((GameState.screenState == 10) || (GameState.screenState == 11) || (GameState.subState == 5) || (GameState.subState == 7) || (!GameState.instance.isReady()))
    {
      return;
    }

    // Map 43 holds levels 0 and 2; level 2 waits until level 1 is done.
    if (GameMap.mapId == 43) {
      if (triggerFlags[0] == -1) {
        loadLevel(0);
      }
      else if ((triggerFlags[1] == 1) && (triggerFlags[2] == -1))
        loadLevel(2);
    }
    // Level 27 on map 42 needs level 2 done and the leader left of x 420.
    if (GameMap.mapId == 42) {
      if (triggerFlags[1] == -1) {
        loadLevel(1); } else {
        if (triggerFlags[27] == -1 && (triggerFlags[2] == 1) && (GameState.players[0].x < 420)) {
          loadLevel(27);
        }
      }
    }
    // Map 44 chains levels 3, 4, 30 and 31, each needing the one before it done. Level 3 also
    // needs y under 735 and level 4 needs ScreenTransition.mode 0; levels 30 and 31 need y under
    // 580 and under 430.
    if (GameMap.mapId == 44) {
      if (triggerFlags[3] == -1) {
        if (GameState.players[0].y < 735)
          loadLevel(3);
      }
      else if ((triggerFlags[3] == 1) && (triggerFlags[4] == -1) && (ScreenTransition.mode == 0)) {
        loadLevel(4); } else if ((triggerFlags[4] == 1) && (triggerFlags[30] == -1) && (GameState.players[0].y < 580)) {
        loadLevel(30); } else if ((triggerFlags[30] == 1) && (triggerFlags[31] == -1) && (GameState.players[0].y < 430)) {
        loadLevel(31);
      }
    }
    if ((GameMap.mapId == 45) && 
      (triggerFlags[5] == -1) && 
      (triggerFlags[31] == 1)) {
      loadLevel(5);
    }

    // Level 6 needs quest state 1 above 0 and the leader inside x 101 to 170 and y 171 to 205.
    // Level 10 follows level 9 and is tested separately.
    if (GameMap.mapId == 41) {
      if ((QuestManager.states[1] > 0) && (triggerFlags[6] == -1) && 
        (GameState.players[0].x > 100) && (GameState.players[0].x < 171) && 
        (GameState.players[0].y < 206) && (GameState.players[0].y > 170)) {
        loadLevel(6);
      }

      if ((triggerFlags[10] == -1) && (triggerFlags[9] == 1))
        loadLevel(10);
    }
    // Map 47 runs level 7 first, then level 8 once ScreenTransition.mode is 0.
    if (GameMap.mapId == 47) {
      if (triggerFlags[7] == -1) {
        loadLevel(7); } else {
        if ((triggerFlags[7] == 1) && (triggerFlags[8] == -1) && (ScreenTransition.mode == 0))
          loadLevel(8);
      }
    }
    // Map 46 starts one level per call through an else-if chain in story order: 9, 11, 28, 12, 13,
    // 14, then 20, 22 and 24. Each of the last three needs a level on another map done and the
    // leader left of x 215.
    if (GameMap.mapId == 46) {
      if ((triggerFlags[9] == -1) && (triggerFlags[8] == 1)) {
        loadLevel(9); } else {
        if ((triggerFlags[11] == -1) && (triggerFlags[10] == 1)) {
          loadLevel(11); } else {
          if ((triggerFlags[11] == 1) && (GameState.players[0].x < 215) && (triggerFlags[28] == -1)) {
            loadLevel(28); } else if ((triggerFlags[28] == 1) && (triggerFlags[12] == -1)) {
            loadLevel(12); } else if ((GameState.players[0].x < 340) && (GameState.players[0].y < 210) && (triggerFlags[13] == -1) && (triggerFlags[12] == 1))
            loadLevel(13); else if ((GameState.players[0].x > 322) && (GameState.players[0].y > 300) && (triggerFlags[14] == -1) && (triggerFlags[13] == 1))
            loadLevel(14); else if ((triggerFlags[19] == 1) && (GameState.players[0].x < 215) && (triggerFlags[20] == -1)) {
            loadLevel(20); } else if ((triggerFlags[21] == 1) && (GameState.players[0].x < 215) && (triggerFlags[22] == -1)) {
            loadLevel(22); } else if ((triggerFlags[23] == 1) && (GameState.players[0].x < 215) && (triggerFlags[24] == -1))
            loadLevel(24);
        }
      }
    }
    // Level 15 starts once the leader is below y 20, and level 16 follows it along with an item.
    if (GameMap.mapId == 7)
    {
      if ((GameState.players[0].y > 20) && (triggerFlags[15] == -1)) {
        loadLevel(15); } else {
        if ((triggerFlags[15] == 1) && (triggerFlags[16] == -1)) {
          loadLevel(16);
          // Each region's story gives the quest item of its step, as level 21 gives its own: item
          // 9 here (step 6), 10 on map 15 (step 7), 11 on map 21 (step 8).
          Inventory.addItem(GameResources.itemTable[81]);
        }
      }
    }
    // Level 17 starts with the leader above y 230; level 18 follows it along with an item.
    if (GameMap.mapId == 15) {
      if ((triggerFlags[17] == -1) && (GameState.players[0].y < 230)) {
        loadLevel(17); } else {
        if ((triggerFlags[18] == -1) && (triggerFlags[17] == 1)) {
          loadLevel(18);
          Inventory.addItem(GameResources.itemTable[82]);
        }
      }
    }
    // Level 19 needs level 18 done and the leader at y over 405 and x under 320, and it also gives
    // an item.
    if ((GameMap.mapId == 21) && (triggerFlags[19] == -1) && 
      (triggerFlags[18] == 1) && (GameState.players[0].y > 405) && (GameState.players[0].x < 320)) {
      loadLevel(19);
      Inventory.addItem(GameResources.itemTable[83]);
    }
    // After loadLevel, level 21 draws three lines of text group 76 onto screenBuffer at (0, 0),
    // then adds item 84.
    if ((GameMap.mapId == 27) && (GameState.players[0].y > 75) && (triggerFlags[21] == -1) && (triggerFlags[20] == 1))
    {
      loadLevel(21);
      GameObject.drawText(GameState.screenBuffer, 
        GameState.font, 
        SceneRenderer.getText(76, 9), 0, 0);

      GameObject.drawText(GameState.screenBuffer, 
        GameState.font, 
        SceneRenderer.getText(76, 10), 0, 0);

      GameObject.drawText(GameState.screenBuffer, 
        GameState.font, 
        SceneRenderer.getText(76, 11), 0, 0);

      Inventory.addItem(GameResources.itemTable[84]);
    }
    // Level 23 needs level 22 done and the leader above y 112, then draws one more line of text
    // group 76.
    if ((GameMap.mapId == 34) && (triggerFlags[23] == -1) && 
      (triggerFlags[22] == 1) && (GameState.players[0].y < 112)) {
      loadLevel(23);

      GameObject.drawText(GameState.screenBuffer, 
        GameState.font, 
        SceneRenderer.getText(76, 12), 0, 0);
    }

    // Map 39 runs level 25 after level 24, then level 26 after level 25.
    if (GameMap.mapId == 39) {
      if ((triggerFlags[25] == -1) && (triggerFlags[24] == 1)) {
        loadLevel(25); } else {
        if ((triggerFlags[26] == -1) && (triggerFlags[25] == 1))
          loadLevel(26);
      }
    }
    // Level 29 follows level 26 on map 2, which level 26's follow-up in update moves the party to.
    if ((GameMap.mapId == 2) && 
      (triggerFlags[26] == 1) && 
      (triggerFlags[29] == -1)) {
      loadLevel(29);
    }
  }
}
