/*
 * Keeps guess-factor statistics about enemy waves aimed at this robot and turns them into a danger
 * score for candidate positions. fireWave builds a MovementWave from the enemy's fire power and
 * history positions, tagging it with segment indices. updateWaves must then run each tick to
 * advance the waves. It adds to waveStats the bins a wave covers as it passes the robot and, when
 * the robot is hit, adds the power-matched wave's covered bins to hitStats and fastHitStats.
 * getStatsDanger blends the smoothed hit and pass profiles by the enemy's hit ratio and adds a
 * penalty for being near the enemy.
 */
package trab.crusader;

import java.awt.geom.Point2D;
import java.util.Vector;

import robocode.AdvancedRobot;

import trab.intel.IntelligenceManager;
import trab.utils.Utils;
import trab.utils.Wave;

public class MovementStatist {

  private boolean doGL = false;

  private final int ACCEL_SEGMENTS = 3;
  private final int VELOCITY_SEGMENTS = 5;
  private final int DISTANCE_SEGMENTS = 5;
  private final int BULLET_TIME_SEGMENTS = 1;
  /**
   * Each segment holds 29 guess-factor bins; MIDDLE_FACTOR is 14, the centre bin.
   */
  private final int FACTORS = 29;

  private final int MIDDLE_FACTOR = (FACTORS -1) / 2;

  public WaveGrapher grapher;

  /**
   * Indexed by acceleration, velocity, bullet-time and distance segment, then bin; waveStats
   * counts bins a wave covered when passing the robot, hitStats the bins covered when a bullet
   * hit.
   */
  private int waveStats[][][][][] = new int
      [ACCEL_SEGMENTS][VELOCITY_SEGMENTS][BULLET_TIME_SEGMENTS][DISTANCE_SEGMENTS][FACTORS];

  private int hitStats[][][][][] = new int
      [ACCEL_SEGMENTS][VELOCITY_SEGMENTS][BULLET_TIME_SEGMENTS][DISTANCE_SEGMENTS][FACTORS];

  /**
   * Unsegmented hit counts used while the current segment has no hits; the constructor seeds the
   * centre bin with 1.
   */
  private int fastHitStats[] = new int [FACTORS];

  /**
   * Counts of real waves fired and of hits taken; their ratio sets the flatness weight in
   * getStatsDanger.
   */
  private int eFired = 0;
  private int eHit = 0;
  private double smoothedHits[];
  private double smoothedWaves[];

  AdvancedRobot robot;

  private Vector/*<MovementWave>*/ enemyWaves;

  private IntelligenceManager intel;

  private double oldFlat = 0;
  /**
   * Static, so the hit-profile cache in getStatsDanger is shared by every instance and survives
   * rounds.
   */
  private static MovementWave lastWave = null;

  /**
   * Get the danger level from the wave.
   * This is the core!
   */
  public double getStatsDanger(Point2D position, MovementWave wave) {
    double danger = 0;

    int hitSum = 0;

    double maxHitData = 1;
    double avgHitData = 0;
    double binArg;
    double hitWaveData;
    double avgWaveData = 0;
    double maxWaveData = 1;

    int bestIndex;

    bestIndex = Utils.gfToIndex(wave.getGuessFactor(position), FACTORS);

    // The smoothed hit profile is rebuilt only when a different wave is scored than last time, so
    // hits recorded meanwhile show up only once another wave has been scored.
    if (wave.equals(lastWave) == false) {

      for (int i = 0; i < FACTORS; i++)
        hitSum += hitStats[wave.accelIndex][wave.velIndex][wave.bulletTimeIndex][wave.
            distIndex][i];

      if (hitSum == 0) {
        smoothedHits = getSmoothed2(fastHitStats);
      }
      else {
        smoothedHits = getSmoothed2(hitStats[wave.accelIndex][wave.velIndex][wave.
                                    bulletTimeIndex][wave.distIndex]);
      }
      lastWave = wave;
    }

    // The pass profile, by contrast, is smoothed afresh on every call.
    smoothedWaves = getSmoothed2(waveStats[wave.accelIndex][wave.velIndex][wave.
                                 bulletTimeIndex][wave.distIndex]);

    //get the avg. and max. data hits
    for (int i = 0; i < FACTORS; i++) {
      binArg = smoothedHits[i];
      avgHitData += binArg;
      if (binArg > maxHitData)
        maxHitData = binArg;
      hitWaveData = smoothedWaves[i];
      avgWaveData += hitWaveData;
      if (hitWaveData > maxWaveData)
        maxWaveData = hitWaveData;
    }

    // Bins spanned by the robot's body as seen from the wave; both ends are included and the loop
    // stops at the last bin.
    int start =
        Utils.gfToIndex(wave.getMinGF(position), FACTORS);
    int end =
        Utils.gfToIndex(wave.getMaxGF(position), FACTORS);

    int i = 0;
    double hitData = 0;
    double waveData = 0;
    for (
          int index = start; index <= end && index < FACTORS;
          i++, ++index) {
      hitData += smoothedHits[index];
      waveData += smoothedWaves[index];
    }
    // Sums are divided by one more than the number of bins summed: three bins give a divisor of 4.
    hitData = hitData / (i + 1);
    waveData = waveData / (i + 1);

    double flatness = 0;

    hitData = (hitData / maxHitData);
    waveData = (waveData / maxWaveData);

    // Flatness stays 0 until the round counter exceeds 1 or 60 ticks have passed; then it is five
    // times the hit ratio clamped to [0, 0.5], so 4 hits in 100 shots give 0.2 and 10 or more in
    // 100 give 0.5.
    if ( (intel.getRound() > 1) || robot.getTime() > 60) {
      flatness = (double) eHit / (double) eFired;
      flatness *= 5;
      flatness = Math.max(Math.min(flatness, .5), 0);
    }

    oldFlat = flatness;
    // At flatness 0 danger is the hit profile alone; at 0.5 hits and passes weigh equally.
    danger = (hitData * (1 - flatness)) + (waveData * (flatness));

    // With d the enemy distance less 38, a penalty ((300 - d) / 300)^4 applies under 300: d = 150
    // gives 0.0625, d = 0 gives 1.
    double distToEnemy = intel.getEnemyPosition(0).distance(position) - 38;
    double dangerDistMod = Math.max( (distToEnemy < 300 ? Math.pow( (
        300 - distToEnemy) / 300, 4) : 0), 0);
    return danger + dangerDistMod;
  }

  /**
   * Get the next wave to be hit based on the position sent
   */
  public MovementWave getWaveToHit(Point2D position, int index) {

    // Returns null when no live wave remains, otherwise the live wave with the smallest impactEta
    // from position.
    if (wavesSize() == 0)
      return null;

    MovementWave wave;
    int bestIndex = 0;
    double bestMatch = 9999;

    for (int i = 0; i < enemyWaves.size(); i++) {
      wave = (MovementWave) enemyWaves.elementAt(i);
      if (!wave.isDead()) {
        if (wave.impactEta(position) < bestMatch) {
          bestMatch = wave.impactEta(position);
          bestIndex = i;
        }
      }
    }
    return (MovementWave) enemyWaves.elementAt(bestIndex);
  }

  public MovementStatist(IntelligenceManager intel) {
    this.intel = intel;
    enemyWaves = new Vector();
    if (doGL)
      grapher = new WaveGrapher();
    // Seeds the fallback profile so a robot never hit yet rates the centre bin as most dangerous.
    fastHitStats [MIDDLE_FACTOR] = 1;
  }

  /**
   * Initialize variables thru all the round
   */
  public void initRound() {
    // Only the wave list is cleared; statistics and hit counters carry into the next round.
    while (enemyWaves.size() > 0)
      enemyWaves.remove(0);
    if (doGL)
      grapher.startRound();
  }

  /**
   * Fire a real wave
   */
  public void fireRealWave() {
    fireWave(true);
  }

  /**
   * Fire a virtual wave
   */
  public void fireVirtualWave() {
    fireWave(false);
  }

  /**
   * Generate a Wave
   */
  public void fireWave(boolean isReal) {
    // Only real waves count toward eFired; virtual waves still gather pass statistics.
    if (isReal)
      eFired++;

    // Positions come from intel's index-1 entries, as do the segment getters below; advance(1)
    // then moves the new wave one step.
    MovementWave wave = new MovementWave(intel.getEnemyPosition(1), intel.
                                         getRobotPosition(1),
                                         intel.getEnemyFirePower(0),
                                         intel.getRobotBearingDirection(1));
    wave.accelIndex = getAccelIndex();
    wave.velIndex = getVelIndex();
    wave.bulletTimeIndex = getBulletTimeIndex();
    wave.distIndex = getDistIndex();
    wave.isReal = isReal;

    wave.advance(1);
    enemyWaves.add(wave);
  }

  /**
   * Update all the waves and collect the waves hitting the robot
   */
  public void updateWaves() {
    // index-- after a removal keeps the following wave from being skipped.
    for (int index = 0; index < enemyWaves.size(); index++) {
      MovementWave wave = (MovementWave) enemyWaves.elementAt(index);
      wave.advance(1);
      // Waves stay for up to 15 dead ticks, so a hit arriving after a wave is killed can still be
      // matched to it below.
      if (wave.deadTime() > 15) {
        enemyWaves.remove(index--);
      }
      else {
        if (doGL) {
          if (wave.isReal && !wave.isDead()) {
            grapher.drawWave(wave.
                             getSource(),
                             getSmoothed2(
                hitStats[wave.accelIndex][wave.velIndex][wave.bulletTimeIndex][
                wave.distIndex]),
                             wave.getRadius(),
                             wave.getLowGfAngle(),
                             wave.getAngleSector() / FACTORS);
          }
        }

        // The covered bins are counted and the wave killed; wavesSize and getWaveToHit skip dead
        // waves.
        if (wave.hasHit(intel.getRobotPosition(0))) {
          int start = Utils.gfToIndex(wave.getMinGF(intel.getRobotPosition(0)),
                                      FACTORS);

          int end = Utils.gfToIndex(wave.getMaxGF(intel.getRobotPosition(0)),
                                    FACTORS);

          for (int i = start;
               i <= end && i < FACTORS; i++)
            waveStats[wave.accelIndex][wave.velIndex][wave.bulletTimeIndex][wave.
                distIndex][i]++;
          wave.kill();

        }
      }
    }
    // Blanks the lines not drawn this tick and starts the line pool again from 0.
    if (doGL)
      grapher.endTick();
    // Every hit taken counts toward eHit, even when no wave matches.
    if (intel.robotWasHit(0)) {
      eHit++;
      MovementWave wave = null;
      int index = 0;
      double hitVal = 1000;
      double minDistance = 10000;
      for (int i = 0; i < enemyWaves.size(); i++) {
        MovementWave currentWave = (MovementWave) enemyWaves.elementAt(i);
        // The bullet that hit is matched by power within 0.1; the nearest such wave, on either
        // side of the robot, wins.
        if (Utils.dEquals(currentWave.getBulletPower(),
                          intel.getRobotBulletHitPower(0), 0.09999)) {
          if (minDistance > Math.abs(currentWave.distance(intel.getRobotPosition(0)))) {
            wave = currentWave;
            minDistance = Math.abs(currentWave.distance(intel.getRobotPosition(0)));
            index = i;
          }

        }
      }
      // The matched wave's bins go into both the segmented and the fallback hit tables, and the
      // wave is removed so it cannot match again.
      if (wave != null) {

        int start = Utils.gfToIndex(wave.getMinGF(intel.getRobotPosition(0)),
                                    FACTORS);
        int end = Utils.gfToIndex(wave.getMaxGF(intel.getRobotPosition(0)),
                                  FACTORS);

        for (int i = start;
             i <= end && i < FACTORS; i++){
          hitStats[wave.accelIndex][wave.velIndex][wave.bulletTimeIndex][wave.
              distIndex][i]++;
          fastHitStats[i]++;
        }
        enemyWaves.remove(index);
      }
      else {
        robot.out.println("######## No matching wave was found! ######## num waves: " +
                enemyWaves.size() + " dist = "
                           + intel.getRobotDistanceToEnemy(0) + " power: " +
                           intel.getRobotBulletHitPower(0));
      }
    }
  }

  /**
   * Smooth the array values in order to obtain more realistic flat values
   */
  public double[] getSmoothed2(int[] hits) {
    // Each output bin sums every input bin weighted 1/(distance + 1): one hit in bin 14 gives 1
    // there, 0.5 in bins 13 and 15 and 1/15 in bins 0 and 28; the loops run to FACTORS, so the
    // input needs at least 29 entries.
    double[] smoothedHits = new double[hits.length];
    for (int i = 0; i < FACTORS; i++) {
      for (int j = 0; j < FACTORS; j++) {
        smoothedHits[i] += hits[j] / (Math.abs(i - j) + 1d);
      }
    }
    return smoothedHits;
  }

  /**
   *  Get the number of waves in action
   */
  public int wavesSize() {
    // Dead waves, kept only for late hit matching, are not counted.
    int wDead = 0;
    for (int index = 0; index < enemyWaves.size(); index++) {
      Wave w = (Wave) enemyWaves.elementAt(index);
      if (w.isDead())
        wDead++;
    }
    return enemyWaves.size() - wDead;
  }

  /**
   * Get the index of accelerarion state of the robot
   */
  private int getAccelIndex() {
    // Positive, zero and negative acceleration map to 0, 1 and 2.
    double accel = intel.getRobotAcceleration(1);
    if (accel > 0)
      return 0;
    if (accel == 0)
      return 1;
    return 2;

  }

  /**
   * Get the index of velocity of the robot
   */
  private int getVelIndex() {
    // Speed buckets: 0, up to 2, up to 4, up to 6, and above 6.
    double vel = Math.abs(intel.getRobotVelocity(1));
    if (vel == 0)
      return 0;
    if (vel <= 2)
      return 1;
    if (vel <= 4)
      return 2;
    if (vel <= 6)
      return 3;
    return 4;
  }

  /**
   * Get the index of lateral velocity of the robot
   */
  private int getLatVelIndex() {
    double lat = Math.abs(intel.getRobotLateralVelocity(1));
    if (lat == 0)
      return 0;
    if (lat <= 2)
      return 1;
    if (lat <= 4)
      return 2;
    if (lat <= 6)
      return 3;
    return 4;
  }

  /**
   * Get the bullet-time index state of the robot
   */
  private int getBulletTimeIndex() {
    // Flight time is distance over bullet speed 20 - 3 * power; capping at 0 gives index 0, the
    // only bullet-time segment, for any non-negative time.
    double tat = intel.getRobotDistanceToEnemy(1) /
        (20 - (3 * intel.getEnemyFirePower(0)));
    return Math.min( (int) (tat / 90.9090909090909
                            * BULLET_TIME_SEGMENTS), 0);

  }

  /**
   * Get the distance index state of the robot
   */
  private int getDistIndex() {
    // Each segment spans 200 units: 450 gives 2, and 800 or more gives 4.
    double dist = intel.getRobotDistanceToEnemy(1);
    return Math.min( (int) (dist / 1000 * DISTANCE_SEGMENTS),
                    DISTANCE_SEGMENTS - 1);
  }
}
