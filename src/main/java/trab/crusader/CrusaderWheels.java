/*
 * Chooses the direction of orbital movement each tick. When the enemy fires it registers a wave,
 * then simulates movement in the current and the opposite direction until the chosen wave arrives.
 * It scores every simulated point by statistical danger and keeps or flips dir, then drives toward
 * the point MovementManager returns for that direction. Robot and enemy state come from
 * IntelligenceManager.
 */
package trab.crusader;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import robocode.AdvancedRobot;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.WinEvent;

import trab.intel.IntelligenceManager;
import trab.utils.Utils;

public class CrusaderWheels {

    static double         roundNum    = 0;
    AdvancedRobot         robot;

    IntelligenceManager   intel;
    MovementStatist       statist;
    MovementManager       moveManager;
    double                dir;

    public CrusaderWheels(AdvancedRobot robot, IntelligenceManager intel) {
        this.intel = intel;
        this.robot = robot;
        statist = new MovementStatist(this.intel);
        statist.robot = robot;
        moveManager = new MovementManager(this.intel);
        // Initial direction is picked at random; since Crusader keeps this object across rounds,
        // dir carries over between rounds.
        dir = Math.random() < 0.5 ? -1 : 1;
    }

    public void roundInit() {
        roundNum++;
        statist.initRound();
    }

    public void run() {

        if (intel.enemyFired(0) && robot.getOthers() > 0) {
            statist.fireRealWave();
        }
        if (statist.wavesSize() > 0 || robot.getOthers() > 0) {
            if (statist.wavesSize() > 0)    statist.updateWaves();

            MovementWave waveToHit;
            // Without waves, a new wave from the enemy to this robot is used so that both paths
            // can still be scored.
            if (statist.wavesSize() > 0)     waveToHit = statist.getWaveToHit(intel
                    .getRobotPosition(0), 0);
            else    waveToHit = new MovementWave(intel.getEnemyPosition(0), intel.getRobotPosition(0), 2, 1);

            ArrayList moveCW = moveManager.getMaxMovePathUntilWaveHits(intel
                    .getRobotPosition(0), intel.getRobotHeadingRadians(0), intel
                    .getRobotVelocity(0), dir, waveToHit);
            ArrayList moveACW = moveManager.getMaxMovePathUntilWaveHits(intel
                    .getRobotPosition(0), intel.getRobotHeadingRadians(0), intel
                    .getRobotVelocity(0), -dir, waveToHit);

            double sumDangerCW = 0, sumDangerACW = 0;
            double minDangerCW = 9999, minDangerACW = 9999;
            double dangerCurr;

            // The lowest danger on each path decides; the averages only break ties.
            for (int i = 0; i < moveCW.size(); i++) {
                Point2D point = (Point2D) moveCW.get(i);
                dangerCurr = statist.getStatsDanger(point, waveToHit);
                sumDangerCW += dangerCurr;
                if (dangerCurr < minDangerCW)        minDangerCW = dangerCurr;
            }
            for (int i = 0; i < moveACW.size(); i++) {
                Point2D point = (Point2D) moveACW.get(i);
                dangerCurr = statist.getStatsDanger(point, waveToHit);
                sumDangerACW += dangerCurr;
                if (dangerCurr < minDangerACW)        minDangerACW = dangerCurr;
            }
            sumDangerCW /= moveCW.size();
            sumDangerACW /= moveACW.size();

            // Flips dir when the opposite path is safer, e.g. minima of 0.2 for the current
            // direction and 0.1 for the opposite one.
            if (minDangerACW == minDangerCW) {
                if (sumDangerCW > sumDangerACW)
                    dir = -dir;
            } else if (minDangerACW < minDangerCW) 
                dir = -dir;              
            

        }
        // Runs even with no waves and no enemies left, so the robot keeps moving.
        goTo(moveManager.getGotoPoint(intel.getRobotPosition(0), intel.getEnemyPosition(0), dir));
    }

    public void onDeath(DeathEvent ev) {
    }

    public void onWin(WinEvent ev) {
    }

    public void printStats() {
    }

    public void onHitByBullet(HitByBulletEvent e) {}

    public void onBulletHit(BulletHitEvent e) {}

    public void onBulletHitBullet(BulletHitBulletEvent e) {}

    void goTo(Point2D destination) {
        double angle = Utils.normalRelativeAngle(Utils.absoluteBearing(intel.getRobotPosition(0), destination) - intel.getRobotHeadingRadians(0));
        // Maps the bearing into (-pi/2, pi/2); e.g. 150 degrees becomes -30, and because that
        // differs from the original, the robot drives backward.
        double turnAngle = Math.atan(Math.tan(angle));
        robot.setTurnRightRadians(turnAngle);
        double dist = intel.getRobotPosition(0).distance(destination);
        // E.g. a 45 degree turn keeps cos^8 = 1/16 of the distance.
        robot.setAhead(dist * (Utils.dEquals(angle, turnAngle, 1e-9) ? 1 : -1) * Math.pow(Math.cos(turnAngle),8));  // drive backwards when that needs less turning; move less while turning a lot
    }
}
