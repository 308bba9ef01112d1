/*
 * Steps a TestRobot, an IntelligenceManager and a MovementStatist tick by tick in the order the
 * robot uses, and reads the statist's private wave list through reflection to see which waves are
 * kept and which are removed.
 */
package trab.crusader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import robocode.Bullet;
import robocode.HitByBulletEvent;
import robocode.ScannedRobotEvent;

import trab.TestRobot;
import trab.intel.IntelligenceManager;

class MovementStatistTest {

    TestRobot robot = new TestRobot();
    IntelligenceManager intel = new IntelligenceManager(robot, 10);
    MovementStatist statist = new MovementStatist(intel);
    double enemyEnergy = 100;

    MovementStatistTest() {
        // Assigns the statist's robot field directly so its updates read this TestRobot.
        statist.robot = robot;
        // Starting at y 50 and gaining 8 a tick, the robot is at 50 + 8t after tick t, and the
        // scan distance 560 - y is then 510 - 8t.
        robot.y = 50;
        robot.velocity = 8;
    }

    /**
     * One tick as the robot runs it: the hit and the scan reach the intel, then the wheels fire a
     * wave for a seen shot and update the waves. The robot closes in on the enemy, 8 a tick.
     */
    void tick(boolean enemyFires, boolean hit) {
        robot.time++;
        robot.y += 8;
        if (hit) {
            intel.addData(new HitByBulletEvent(0, new Bullet(0, 0, 0, 2, "enemy", "me", false, 1)));
            // A power 2 hit gives the shooter 3 x 2 = 6 energy back, and the scan includes that
            // bonus.
            enemyEnergy += 6;
        }
        if (enemyFires)
            enemyEnergy -= 2;
        intel.addData(new ScannedRobotEvent("enemy", enemyEnergy, 0, 560 - robot.y, 0, 0));
        if (intel.enemyFired(0))
            statist.fireRealWave();
        if (statist.wavesSize() > 0)
            statist.updateWaves();
    }

    @SuppressWarnings("unchecked")
    List<MovementWave> waves() throws Exception {
        Field field = MovementStatist.class.getDeclaredField("enemyWaves");
        field.setAccessible(true);
        return (List<MovementWave>) field.get(statist);
    }

    @Test
    void aHitIsCreditedToTheWaveThatJustReachedTheRobot() throws Exception {
        MovementWave older = null, newer = null;
        for (int t = 1; t < 28; t++) {
            tick(t == 2 || t == 10, false);
            // Shots come at ticks 2 and 10, so index 0 is the first wave and index 1 the second
            // while the first is still listed.
            if (t == 2) older = waves().get(0);
            if (t == 10) newer = waves().get(1);
        }
        assertTrue(older.isDead() && !newer.isDead());
        // The newer wave reaches the robot in this tick; the older one passed it 5 ticks ago.
        tick(false, true);
        // The hit removes only the newer wave; the dead older wave stays in the list.
        assertTrue(waves().contains(older));
        assertFalse(waves().contains(newer));
    }

    @Test
    void theWaveOverlayReusesItsLinePoolEveryTick() throws Exception {
        Field doGL = MovementStatist.class.getDeclaredField("doGL");
        doGL.setAccessible(true);
        // Turns on the private doGL flag so updates also draw; the test has no assertion and
        // passes only if none of these ticks throws.
        doGL.setBoolean(statist, true);
        statist.grapher = new WaveGrapher();
        // 29 lines a live wave a tick: the pool of 540 lasts 18 draws, and these ticks make 30.
        for (int t = 1; t <= 20; t++)
            tick(t == 2 || t == 10, false);
    }
}
