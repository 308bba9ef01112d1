/*
 * Stands in for a live AdvancedRobot: its getters report the public fields a test assigns, the
 * field is fixed at 800 by 600, the gun heading is always 0 and cools at 0.1, gun turns are
 * ignored, and setFire records each power in shots.
 */
package trab;

import java.util.ArrayList;
import java.util.List;

import robocode.AdvancedRobot;

/**
 * Test helper: a robot with no engine behind it. Its getters return the values a test sets, and
 * the shots the gun fires are recorded.
 */
public class TestRobot extends AdvancedRobot {

    public long time;
    public double x = 400, y = 100, velocity, heading, energy = 100;
    public double gunHeat, gunTurnRemaining;
    public final List<Double> shots = new ArrayList<Double>();

    public TestRobot() {
        // Gives out a stream so that code printing through the robot's out writes to standard
        // output.
        out = System.out;
    }

    public long getTime() { return time; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getVelocity() { return velocity; }
    public double getHeadingRadians() { return heading; }
    public double getEnergy() { return energy; }
    public double getBattleFieldWidth() { return 800; }
    public double getBattleFieldHeight() { return 600; }
    public double getGunHeadingRadians() { return 0; }
    public double getGunHeat() { return gunHeat; }
    public double getGunCoolingRate() { return 0.1; }
    public double getGunTurnRemaining() { return gunTurnRemaining; }
    /**
     * The turn is dropped, so gunTurnRemaining changes only when a test assigns it.
     */
    public void setTurnGunRightRadians(double radians) { }
    public void setFire(double power) { shots.add(power); }
}
