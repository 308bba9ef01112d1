/*
 * Feeds scans and bullet events into an IntelligenceManager, advancing robot.time between them,
 * and checks the enemy energy drop it derives, the defaults it returns for indexes past its
 * history, and lateral velocity.
 */
package trab.intel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;

import trab.TestRobot;

class IntelligenceManagerTest {

    TestRobot robot = new TestRobot();
    IntelligenceManager intel = new IntelligenceManager(robot, 10);

    static Bullet bullet(double power) {
        // Only the power argument varies between these bullets.
        return new Bullet(0, 0, 0, power, "a", "b", false, 1);
    }

    /** A new tick whose scan shows the enemy at the given energy. */
    void scan(double enemyEnergy) {
        intel.addData(new ScannedRobotEvent("enemy", enemyEnergy, 0, 400, 0, 0));
    }

    @Test
    void energyDropIsTheEnemyShotInATickWithAHit() {
        robot.time = 1;
        scan(100);
        robot.time = 2;
        intel.addData(new BulletHitEvent("enemy", 0, bullet(1.91)));
        // Our 1.91 hit costs the enemy 4 x 1.91 + 2 x 0.91 = 9.46, and it also fires 2.5, so the
        // expected drop of 2.5 means hit damage is left out.
        double energy = 100 - Rules.getBulletDamage(1.91) - 2.5;
        scan(energy);
        assertEquals(2.5, intel.getEnemyEnergyDrop(0), 1e-9);

        robot.time = 3;
        intel.addData(new BulletHitEvent("enemy", 0, bullet(0.3)));
        energy -= Rules.getBulletDamage(0.3);
        scan(energy);
        // A 0.3 hit does 1.2 damage and the enemy does not fire, so the drop must be 0 and no shot
        // is reported.
        assertEquals(0, intel.getEnemyEnergyDrop(0), 1e-9);
        assertFalse(intel.enemyFired(0));

        robot.time = 4;
        intel.addData(new HitByBulletEvent(0, bullet(3)));
        // Hitting us with power 3 gives the enemy 3 x 3 = 9 back, and it then fires 1.5, which
        // must be the reported drop.
        scan(energy + Rules.getBulletHitBonus(3) - 1.5);
        assertEquals(1.5, intel.getEnemyEnergyDrop(0), 1e-9);
    }

    @Test
    void indexesPastTheHistoryGiveDefaults() {
        robot.time = 1;
        scan(100);
        robot.time = 2;
        scan(100);
        // After two scans, index 1 must give bearing direction 1.0 and index 2 must give distance
        // 0.
        assertEquals(1.0, intel.getRobotBearingDirection(1));
        assertEquals(0, intel.getRobotDistanceToEnemy(2));
    }

    @Test
    void lateralVelocityIsTheSpeedAcrossTheLineToTheEnemy() {
        // We drive north at 8; the enemy, due east of us, heads 1 radian.
        robot.velocity = 8;
        intel.addData(new ScannedRobotEvent("enemy", 100, Math.PI / 2, 300, 1, 0));
        // The enemy is due east while we drive north, so all 8 of our speed runs across the line
        // to it; only the magnitude is checked, leaving the sign open.
        assertEquals(8, Math.abs(intel.getRobotLateralVelocity(0)), 1e-9);
    }
}
