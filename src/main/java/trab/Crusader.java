/*
 * Drives a Robocode AdvancedRobot. Each round it creates the shared intelligence store, gun and
 * movement component if they are missing, resets them, then loops forever. Each pass runs movement
 * once an enemy has been seen, spins the radar when the lock is lost, and executes the tick. Scans
 * feed the intelligence store and the gun, bullet hits feed the intelligence store, and skipped
 * turns are reported with ticks per second when the round ends.
 */
package trab;

import java.awt.Color;

import robocode.AdvancedRobot;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.WinEvent;

import trab.crusader.CrusaderGun;
import trab.crusader.CrusaderWheels;
import trab.intel.IntelligenceManager;
import trab.utils.Utils;

public class Crusader extends AdvancedRobot {

    /**
     * Static so they outlive the per-round robot instance; run() creates each one once and
     * reinitialises it every round.
     */
    static CrusaderWheels  wheels;
    static CrusaderGun     gun      = null;
    static IntelligenceManager  intelManager;
    /**
     * Starts at 999 so movement waits for the first scan; each scan resets it to 0.
     */
    int        timeSinceScan        = 999;
    double     enemyEnergy          = 100.0;
    double     timeAtRoundStart;
    double     ticks                = 0;
    double     skipped              = 0;
    static  int round               = 0;

    public void run() {
        round++;
        ticks = 0;
        out.println("Starting round: " + round);
        // Created before the wheels because their constructor takes it.
        if (intelManager == null)    intelManager = new IntelligenceManager(this,10);
        intelManager.initRound();
        if (gun==null) gun = new CrusaderGun(this);
        gun.roundInit();
        timeAtRoundStart = System.currentTimeMillis();
        if (wheels == null)    wheels = new CrusaderWheels(this,intelManager);
        wheels.roundInit(); 
        setAdjustRadarForGunTurn(true);
        setAdjustGunForRobotTurn(true);
        setColors(Color.gray,Color.orange,Color.orange);
        while (true) {
            ticks++;
            if (timeSinceScan<999)  wheels.run();
            
            // Post-increment: after a scan sets 0, the tests see 0 and then 1, so the radar spins
            // only on the third pass without a new scan.
            if (timeSinceScan++>1)  setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
            execute();
        }
    }

    public void onScannedRobot(ScannedRobotEvent ev) {
                timeSinceScan = 0;
                // Turns the radar twice the remaining offset to the enemy, overshooting so the
                // next sweep crosses it again.
                setTurnRadarRightRadians(Utils.normalRelativeAngle( getHeadingRadians() + ev.getBearingRadians()  - getRadarHeadingRadians() )*2);
                intelManager.addData(ev);
                gun.onScannedRobot(ev);     
    }
    public void onHitByBullet(HitByBulletEvent e) {
        intelManager.addData(e);
    }
    public void onBulletHitBullet(BulletHitBulletEvent e) {
    }

    public void onBulletHit(BulletHitEvent e) {
        intelManager.addData(e);
    }

        
    public void onDeath(DeathEvent ev) {
            // ticks counts loop passes; e.g. 30 skipped turns in 3000 passes prints 1.0 %.
            out.println("Skipped this round = "+skipped/ticks*100+" % "); 
            out.println("Fps: "+(int)(ticks*1000/(System.currentTimeMillis()-timeAtRoundStart))); 
    } 

    public void onWin(WinEvent ev) {
            out.println("Skipped this round = "+skipped/ticks*100+" % "); 
            out.println("Fps: "+(int)(ticks*1000/(System.currentTimeMillis()-timeAtRoundStart))); 
    }

    public void onHitWall(HitWallEvent ev) {
    }

    public void onSkippedTurn(SkippedTurnEvent ev) {
            skipped++;
    }
}
