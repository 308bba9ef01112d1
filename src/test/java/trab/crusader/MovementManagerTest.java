/*
 * Builds an IntelligenceManager from one scan, takes a goal point from MovementManager and checks
 * the first point of the simulated path across many nearby headings.
 */
package trab.crusader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

import robocode.ScannedRobotEvent;

import trab.TestRobot;
import trab.intel.IntelligenceManager;
import trab.utils.Utils;

class MovementManagerTest {

    @Test
    void theSimulatedRobotDrivesForwardToAPointAhead() {
        TestRobot robot = new TestRobot();
        IntelligenceManager intel = new IntelligenceManager(robot, 10);
        // Bearing 0 at distance 400, seen from the robot's heading 0, places the enemy straight
        // ahead.
        intel.addData(new ScannedRobotEvent("enemy", 100, 0, 400, 0, 0));
        MovementManager manager = new MovementManager(intel);
        Point2D position = new Point2D.Double(robot.x, robot.y);
        MovementWave wave = new MovementWave(intel.getEnemyPosition(0), position, 2, 1);
        Point2D goal = manager.getGotoPoint(position, wave.getSource(), 1);
        // Headings from straight at the goal to 17 degrees off it: the first step is always ahead.
        for (int step = 0; step < 1000; step++) {
            double heading = Utils.absoluteBearing(position, goal) - step * 0.0003;
            Point2D first = (Point2D) manager.getMaxMovePathUntilWaveHits(position, heading, 0, 1, wave).get(0);
            // Projects the first step's offset onto the heading's unit vector, which is (sin h,
            // cos h) because headings count clockwise from north; a positive value means the point
            // lies in front.
            double ahead = (first.getX() - position.getX()) * Math.sin(heading)
                    + (first.getY() - position.getY()) * Math.cos(heading);
            assertTrue(ahead > 0, "heading " + heading);
        }
    }
}
