/*
 * Feeds CrusaderGun hand-made scans through a TestRobot and checks firing by counting the powers
 * recorded in shots.
 */
package trab.crusader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import robocode.ScannedRobotEvent;

import trab.TestRobot;

class CrusaderGunTest {

    @Test
    void firesOnlyOnceUnderFiveDegreesOfGunTurnRemainEitherWay() {
        TestRobot robot = new TestRobot();
        CrusaderGun gun = new CrusaderGun(robot);
        gun.roundInit();
        robot.gunHeat = 1;
        // Forty scans with gun heat 1, with bearing rising 0.01 per tick, build up history while
        // the gun is too hot to fire.
        for (int tick = 0; tick < 40; tick++) {
            robot.time = tick;
            gun.onScannedRobot(new ScannedRobotEvent("enemy", 100, 0.01 * tick, 300, Math.PI / 2, 8));
        }
        robot.gunHeat = 0;
        // Shots accumulate across the loop, so the expected counts 0, 0 and then 1 mean that -34.3
        // and 7 degrees of remaining turn block the shot and 2 lets exactly one through.
        for (double remaining : new double[] {-34.3, 7, 2}) {
            robot.gunTurnRemaining = remaining;
            robot.time++;
            gun.onScannedRobot(new ScannedRobotEvent("enemy", 100, 0.4, 300, Math.PI / 2, 8));
            assertEquals(remaining == 2 ? 1 : 0, robot.shots.size(), "shots with " + remaining + " degrees to turn");
        }
    }

    @Test
    void keepsAimingAfterALongBattleTrimsTheMovie() {
        TestRobot robot = new TestRobot();
        CrusaderGun gun = new CrusaderGun(robot);
        robot.gunHeat = 1;
        // 101000 scans with no roundInit beforehand, then one cool scan after roundInit, must
        // still produce exactly one shot.
        for (int tick = 0; tick < 101000; tick++) {
            robot.time = tick;
            gun.onScannedRobot(new ScannedRobotEvent("enemy", 100, 0, 300, Math.PI / 2, 8));
        }
        gun.roundInit();
        robot.gunHeat = 0;
        robot.time++;
        gun.onScannedRobot(new ScannedRobotEvent("enemy", 100, 0, 300, Math.PI / 2, 8));
        assertEquals(1, robot.shots.size());
    }
}
