package rpg;

/**
 * Points on a circle for the orbiting markers (NpcActor type 23). Angles are in degrees.
 */
final class MathUtil {

   // x of the point at angleDeg on a circle of the given radius around centreX
   static int orbitX(int centreX, int radius, int angleDeg) {
      // The cast truncates toward zero, so radius 10 at 45 degrees adds 7.
      return centreX + (int)(radius * Math.cos(Math.toRadians(angleDeg)));
   }

   // y of the point at angleDeg on a circle of the given radius around centreY
   static int orbitY(int centreY, int radius, int angleDeg) {
      // Positive sines move y down the screen, so rising angles turn clockwise.
      return centreY + (int)(radius * Math.sin(Math.toRadians(angleDeg)));
   }
}
