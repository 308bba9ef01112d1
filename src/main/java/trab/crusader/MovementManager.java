package trab.crusader;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import trab.intel.IntelligenceManager;
import trab.utils.Utils;

/**
 * This class manage the robot decision making in relation to it´s movement
 */
public class MovementManager {
  IntelligenceManager intel;

  public MovementManager(IntelligenceManager intel) {
    this.intel = intel;
  }

  /**
   *  generates a path to goto until the wave hits
   */
  public ArrayList getMaxMovePathUntilWaveHits(Point2D position,
                                               double heading,
                                               double velocity,
                                               double direction,
                                               MovementWave wave) {
    MoveStat stat = new MoveStat(position, heading, velocity);

    ArrayList positions = new ArrayList();

    int maxPathLenght = 0;

    while (!wave.hasHit(stat.position)) {

      stat = getNextMoveStat(stat,
                             getGotoPoint(stat.position,
                                          wave.getSource(),
                                          direction));
      positions.add(stat.position.clone());

      wave.advance(1);
      maxPathLenght++;
    }
    // rewind the wave to where it was before the simulation
    wave.advance( -maxPathLenght);
    return positions;
  }

  /**
  *  Calculate next position of robot based on actual position
  */
  private MoveStat getNextMoveStat(MoveStat stat, Point2D goTo) {

    double angle = goToAngle(stat.position, goTo, stat.heading);
    double distance = goToDistance(stat.position, goTo, stat.heading);

    // The angle is within (-π/2, π/2), so the robot may drive backwards instead of turning round.
    double newHeading = stat.heading + angle;
    double newVelocity;

    if (Utils.sign(distance) == Utils.sign(stat.velocity)) {
      newVelocity = (stat.velocity) + (1 * Utils.sign(distance));
    }
    else {
      newVelocity = (stat.velocity) + (2 * Utils.sign(distance));
    }
    double scaledVelocity = Utils.scale(-8, newVelocity, 8);

    MoveStat next = new MoveStat();
    next.velocity = scaledVelocity;
    next.heading = newHeading;
    next.position.setLocation(stat.position.getX() +
                              (Math.sin(next.heading) * next.velocity),
                              stat.position.getY() +
                              (Math.cos(next.heading) * next.velocity));
    return next;
  }

  /**
  *  Get the best goto point based on robot position, wave source and direction (clock wise or counter clockwise)
  */
  public Point2D getGotoPoint(Point2D position,
                              Point2D source,
                              double direction) {

    // orbit perpendicular to the wave source
    double angle = Utils.absoluteBearing(position, source) +
        (Math.PI / 2.0) * direction;

    double orbitDistMod;
    double orbitDistance = 400;

    // Within 400 of the enemy the angle bends further away. At 238 away: (400 - 200) / 400 = 0.5,
    // adding π/4 × direction.
    double enemyDistanceToOrbit = position.distance(intel.getEnemyPosition(0)) -
        38;
    if (enemyDistanceToOrbit < orbitDistance) {
      orbitDistMod = (orbitDistance - enemyDistanceToOrbit) / orbitDistance;
    }
    else {
      orbitDistMod = 0;
    }

    // For direction +1 the extra turn is capped at π/2.
    angle += Math.min( (Math.PI / 2.0) * direction * orbitDistMod, Math.PI / 2);
    double stickStickLength = 135;
    Point2D.Double gotoPoint = new Point2D.Double(position.getX() +
        (Math.sin(angle) * stickStickLength),
        position.getY() +
        (Math.cos(angle) * stickStickLength));

    return wallSmooth(gotoPoint, position, direction);
  }

  /**
   * Get the relative angle between aPoint & bPoint
   */
  private double goToAngle(Point2D aPoint, Point2D bPoint, double heading) {
    double bearing = Utils.normalRelativeAngle(Utils.absoluteBearing(aPoint,
        bPoint) - heading);
    // atan(tan(x)) folds the bearing into (-π/2, π/2); a point behind maps to its front-facing
    // equivalent.
    double angle = Math.atan(Math.tan(bearing));
    return angle;
  }

  /**
   * Get the relative distance between aPoint & bPoint
   */
  private double goToDistance(Point2D aPoint, Point2D bPoint, double heading) {
    double bearing = Utils.normalRelativeAngle(Utils.absoluteBearing(aPoint,
        bPoint) - heading);
    double angle = Math.atan(Math.tan(bearing));
    // Negative when the bearing was folded, meaning drive in reverse. cos^8 shrinks the wanted
    // distance sharply while facing away, so the robot slows to turn.
    double distance = (Utils.dEquals(bearing, angle, 1e-9) ? 1 : -1) * aPoint.distance(bPoint)
        * Math.pow(Math.cos(angle), 8);
    return distance;
  }

  /**
   * Alter the goto point in order to prevent the robot from being hited against a wall
   */
  private Point2D wallSmooth(Point2D point, Point2D center, double direction) {
    // Rotates the candidate against the orbit direction at radius 135 for at most 90 tries. After
    // that, the last candidate is returned even if it is still off the field.
    int i = 0;
    while (!intel.isOnBattleField(point) && (i++ < 90)) {
      point = Utils.project(center,
                            Utils.absoluteBearing(center, point)
                            - 0.13962634015954636 * direction,
                            135);
    }
    return point;
  }

  private class MoveStat {
    Point2D position = new Point2D.Double();
    double heading = 0;
    double velocity = 0;

    public MoveStat() {
    }

    public MoveStat(Point2D position, double heading, double velocity) {
      // Copies the point, so simulation steps never move the caller's position.
      this.position = new Point2D.Double(position.getX(), position.getY());
      this.heading = heading;
      this.velocity = velocity;
    }
  }
}
