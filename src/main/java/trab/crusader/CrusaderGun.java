/*
 * Pattern-matching gun: each scan records the enemy as a Frame in one long movie and in one of
 * fifteen lists bucketed by distance and speed. When the gun is nearly cool, aim() rates the
 * newest frame of its bucket against older frames of the same bucket. It replays the movie forward
 * from the closest matches with playMovie() until a bullet would arrive, and bins the predicted
 * bearings in a smoothed histogram to pick the firing angle. Frames are shared between the movie
 * and the bucket lists, so roundInit() trims both together and renumbers sampNum. Inside 75 pixels
 * it fires full power straight at the enemy instead.
 */
package trab.crusader;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.ScannedRobotEvent;

import trab.utils.Utils;

public class CrusaderGun {

        private final int               DIST_SEGMENTS   = 5;

        private final int               VEL_SEGMENTS    = 3;

        /**
         * Indexed [distance segment][speed segment]; each scan's frame goes into exactly one list,
         * and the same object is also held by movie.
         */
        private ArrayList[][]   lists           = new ArrayList[DIST_SEGMENTS][VEL_SEGMENTS];

        private final boolean   TC              = false;
        private AdvancedRobot   robot;

        /**
         * Enforced only between rounds in roundInit(), so the movie may grow past it during a
         * round.
         */
        private final int               MAX_FRAMES              = 100000;

        private final int               MAX_FRAMES_PER_SEGMENT= 12000;
        private ArrayList               movie;

        private ArrayList               currentList;
        private ArrayList               bestList;
        double                  oldHeading;
        double                  enemyY;
        double                  enemyX;

        /**
         * Power for shots fired from aim(); recomputed after each scan.
         */
        double                  bulletPower             = 1.91;

        private int             eVel                    = 0;
        private int             eOldVel                 = 0;
        private double  eOldHeading     = 0;
        private long    deccelTime              = 0;
        private long    accelTime               = 0;
        private long    turnTime                = 0;

        /**
         * Lookup tables indexed by whole degrees 0 to 359; callers truncate angles to int before
         * indexing.
         */
        private double[] sin                    = new double[360];
        private double[] cos                    = new double[360];

        private int                     velSeg;
        private int                     distSeg;
        Rectangle2D.Double      battleField;

        public CrusaderGun(AdvancedRobot robot) {
                // Field shrunk by 18 on each side, half the width of a robot, so aim() rejects
                // predicted positions a robot body cannot occupy.
                battleField = new Rectangle2D.Double(18, 18,
                                robot.getBattleFieldWidth() - 36,
                                robot.getBattleFieldHeight() - 36);
                this.robot = robot;
                movie = new ArrayList();
                movie.ensureCapacity(MAX_FRAMES+2000);
                robot.out.println("CruasaderGun() is constructed");
                bestList = new ArrayList();
                bestList.ensureCapacity(500);

                for (int i = 0; i < DIST_SEGMENTS; i++)
                        for (int j = 0; j < VEL_SEGMENTS; j++) {
                                lists[i][j] = new ArrayList();
                                lists[i][j].ensureCapacity(MAX_FRAMES_PER_SEGMENT+2000);
                        }
                for (int i = 0; i < 360; i++) {
                        sin[i] = Math.sin(Math.toRadians(i));
                        cos[i] = Math.cos(Math.toRadians(i));
                }
        }

        public void roundInit() {
                oldHeading = 0;
                enemyX = 0.0;
                enemyY = 0.0;
                robot.out.println("movie.size() = " + movie.size());
                // Counted before the movie is trimmed, because the segment lists need the same
                // offset; e.g. 100500 frames gives 500.
                int removed = Math.max(movie.size() - MAX_FRAMES, 0);
                for (int i = 0; i < DIST_SEGMENTS; i++)
                        for (int j = 0; j < VEL_SEGMENTS; j++) {
                                // Drops the oldest frames of an over-full segment first.
                                while (lists[i][j].size() > MAX_FRAMES_PER_SEGMENT)
                                        lists[i][j].remove(0);
                                // The movie loses its first frames below: shift every sampNum back
                                // by as many, and drop the frames that leave the movie.
                                for (int k = lists[i][j].size() - 1; removed > 0 && k >= 0; k--)
                                        if ((((Frame) lists[i][j].get(k)).sampNum -= removed) < 1)
                                                lists[i][j].remove(k);
                        }
                while (movie.size() > MAX_FRAMES)
                        movie.remove(0);
                // Restarts the velocity-change clocks at the round's start time, so the time
                // differences stored in frames are measured within the round.
                deccelTime = accelTime = robot.getTime();
        }

        /**
         * Bands of up to 200, 350, 500, 650 and beyond; e.g. 420 gives 2.
         */
        private int getDistSegment(double distance) {
                if (distance <= 200)
                        return 0;
                if (distance <= 350)
                        return 1;
                if (distance <= 500)
                        return 2;
                if (distance <= 650)
                        return 3;
                return 4;
        }

        /**
         * Absolute speed in bands of up to 2, up to 6, and faster.
         */
        private int getVelSegment(double speed) {
                if (speed <= 2)
                        return 0;
                if (speed <= 6)
                        return 1;
                return 2;
        }

        /*
         * The working horse of this gun.
         * 
         * The newest frame of the current segment gets "rated" versus the
         * preceding frames of that segment. The lowest rated (most similar)
         * frames are stored in "bestFrames[]".
         * 
         * The "playMovie" is called for each of the best frames and for each of
         * those a resulting enemy-position is returned.
         * 
         * The angle from my position to each predicted enemy-position, relative
         * to the current enemy bearing, is thrown in the angle histogram
         * "velHist[]". The gun is turned to the most frequent angle.
         */
        private void aim() {
                int listSize = movie.size();
                int searchSize = currentList.size();
                double maxRating = 999999;
                // The frame just added by onScannedRobot, compared against the older frames of its
                // bucket.
                Frame me = (Frame) currentList.get(searchSize - 1);
                int start;
                int stop;
                int stepSize = 1;
                // One match slot per ten frames in the bucket, at most 100; below ten frames no
                // slot exists, nothing is binned and the gun aims straight at the enemy.
                int iterations = (int) Math.min(100.0, searchSize * .1);
                Rating[] bestFrames = new Rating[iterations];
                for (int i = 0; i < iterations; i++)
                        bestFrames[i] = new Rating(999999, 0);

                // Skips the oldest 40 frames of the bucket, and its newest 50 once it holds more
                // than 100; stop is always below searchSize-1, so the current frame is never rated
                // against itself. E.g. with 350 frames, i runs from 300 down to 40.
                start = searchSize > 40 ? 40 : 2;
                stop = searchSize - (searchSize > 100 ? 50 : 2);

                Frame frame;
                double rating;

                for (int i = stop; i >= start; i -= stepSize) {
                        frame = (Frame) currentList.get(i);
                        rating = me.rate(frame);
                        // maxRating is only a quick prefilter taken from the last slot; the slot
                        // search below still decides the insertion.
                        if (rating < maxRating) {
                                int x = -1;
                                // Finds the first slot with a worse rating, and setting idx to
                                // iterations ends the loop; bestFrames stays sorted best first.
                                for (int idx = 0; idx < iterations; idx++)
                                        if (rating < bestFrames[idx].rating) {
                                                x = idx;
                                                idx = iterations;
                                        }

                                if (x > -1) {
                                        int last = iterations - 1;
                                        // Shifts the worse entries down one slot, dropping the
                                        // last.
                                        for (int j = last; j > x; j--) {
                                                bestFrames[j].rating = bestFrames[j - 1].rating;
                                                bestFrames[j].frameNum = bestFrames[j - 1].frameNum;
                                        }
                                        bestFrames[x].rating = rating;
                                        // sampNum is the frame's movie index plus one, and
                                        // playMovie() takes it as a movie index.
                                        bestFrames[x].frameNum = frame.sampNum;
                                        if (x == last)
                                                maxRating = rating;

                                }
                        }

                }
                // The histogram covers offsets of -60 to +59 whole degrees around the current
                // enemy bearing, one bin per degree.
                int histDepth = 60;

                double[] velHist = new double[2 * histDepth];
                double relativeAngle;
                double relHeading;
                double maxEnemyHeadingAmount;
                // Largest angle the enemy can cover before the bullet arrives, asin(8 / bullet
                // speed). At power 1.91 the speed is 14.27 and the limit about 34 degrees; at
                // power 3 it is about 47, so dv ± 4 stays inside the 120 bins.
                maxEnemyHeadingAmount = Math.toDegrees(Math
                                .asin(8.0 / (20.0 - bulletPower * 3.0)));
                int inside = 0;
                double weight;
                double enemyBearing = Math.atan2(enemyX - robot.getX(),
                                enemyY - robot.getY());

                for (int i = 0; i < iterations; i++) {

                        // Only predictions inside the field are binned; inside counts them.
                        Point2D dest = playMovie(bestFrames[i].frameNum);
                        if (battleField.contains(dest)) {
                                relativeAngle = Math.atan2(dest
                                                .getX()
                                                - robot.getX(), dest.getY() - robot.getY());
                                relHeading = Utils.normalRelativeAngle(relativeAngle - enemyBearing);
                                relHeading = Math.max(-maxEnemyHeadingAmount, Math.min(
                                                maxEnemyHeadingAmount, Math.toDegrees(relHeading)));

                                weight = 1;

                                int dv;
                                // Shifts the clamped degrees by 60 to get a bin index; e.g. -12.4
                                // degrees gives bin 48.
                                dv = (int) Math.round(relHeading + histDepth);

                                // Spreads each prediction over nine bins with weight
                                // 1/(offset+1)^2, so nearby predictions reinforce one another.
                                velHist[dv + 4] += weight / 25;
                                velHist[dv + 3] += weight / 16;
                                velHist[dv + 2] += weight / 9;
                                velHist[dv + 1] += weight / 4;
                                velHist[dv] += weight;
                                velHist[dv - 1] += weight / 4;
                                velHist[dv - 2] += weight / 9;
                                velHist[dv - 3] += weight / 16;
                                velHist[dv - 4] += weight / 25;

                                inside++;

                        }
                }

                // Defaults to the centre bin, i.e. firing straight at the enemy, when no
                // prediction fell inside the field.
                int bestDv = histDepth;
                if (inside>0) {double maxHit = velHist[histDepth];
                
                // Searches only bins 20 to 99, offsets of -40 to +39 degrees; a bin must strictly
                // beat the centre bin to win.
                for (int i = 20; i < velHist.length - 20; i++) {
                        if (velHist[i] > maxHit) {
                                bestDv = i;
                                maxHit = velHist[i];
                        }
                }
                }

                // Converts the winning bin back to an offset in radians from the enemy bearing.
                double dd = Utils.normalRelativeAngle(Math.toRadians(bestDv - histDepth));
                double changeAngle = Math.atan2(enemyX - robot.getX(),
                                enemyY - robot.getY())
                                + dd
                                - robot.getGunHeadingRadians();
                robot.setTurnGunRightRadians(Utils.normalRelativeAngle(changeAngle));
                // Fire only when the gun is cool, at least 0.1 energy remains after the shot, and
                // under 5 degrees of gun turn remain either way.
                if (robot.getGunHeat() == 0
                                && robot.getEnergy() - bulletPower > .1
                                && Math.abs(robot.getGunTurnRemaining()) < 5) {
                        robot.setFire(bulletPower);
                }

        }

        /*
         * Start at the given position in the movie and play it until the bullet
         * would have travelled the distance to the enemy. Past the end of the
         * movie the last frame is repeated.
         * 
         * The heading of the last movie frame and the current enemy position are
         * the starting point; the heading changes and velocities of the played
         * frames extrapolate the enemy's movements.
         */
        private Point2D playMovie(int startFrame) {
                int sz = movie.size();
                Frame end = (Frame) movie.get(sz - 1);
                Frame start = (Frame) movie.get(startFrame);
                Frame frame;
                double myVel = robot.getVelocity();
                // Own position one tick ahead, moving along the current heading at the current
                // velocity.
                double myX = robot.getX() + sin[(int) Math.toDegrees(robot.getHeadingRadians()) % 360]
                                * myVel;
                double myY = robot.getY() + cos[(int) Math.toDegrees(robot.getHeadingRadians()) % 360]
                                * myVel;
                double x = enemyX;
                double y = enemyY;
                // The replay starts from the current enemy position and the newest frame's
                // heading, then adds each played frame's heading change and speed, so the recorded
                // pattern is applied from where the enemy is now.
                double h = end.heading;
                // Fixed for the whole replay: the bullet's reach is checked against the current
                // gap, not the predicted one.
                double distSquared = ((x - myX) * (x - myX) + (y - myY) * (y - myY));
                int deg;
                int i = startFrame;
                double bulletVel = (20.0 - bulletPower * 3.0);

                // One pass per tick while the bullet's travel falls short of the distance less 18;
                // e.g. at 300 pixels and speed 14.27 it plays 21 ticks. i advances before each
                // read and stops at the last frame, which then repeats.
                for (double t = 0; t * t < distSquared - 18 * 18; t += bulletVel) {
                        if (i < sz - 1)
                                i++;
                        frame = (Frame) movie.get(i);
                        h += frame.headingDelta;
                        deg = (int) Math.toDegrees(Utils.normalAbsoluteAngle(h));
                        x += sin[deg] * frame.velocity;
                        y += cos[deg] * frame.velocity;
                }
                return new Point2D.Double(x, y);
        }

        public void onScannedRobot(ScannedRobotEvent e) {
                Frame f;
                long time;
                int d;
                double myBearing = Utils.normalRelativeAngle(robot.getHeadingRadians()
                                + e.getBearingRadians());

                double distance = e.getDistance();
                enemyX = robot.getX() + Math.sin(myBearing) * distance;
                enemyY = robot.getY() + Math.cos(myBearing) * distance;
                // sampNum is one more than the index the frame gets in movie.
                f = new Frame(movie.size() + 1);
                f.position[0] = enemyX;
                f.position[1] = enemyY;
                // Truncated to an int, so the velocity comparisons below ignore fractions.
                eVel = (int) e.getVelocity();
                distSeg = getDistSegment(distance);
                velSeg = getVelSegment(Math.abs(eVel));
                // Selects the bucket that the new frame joins and that aim() searches.
                currentList = lists[distSeg][velSeg];

                time = robot.getTime();
                // accelTime marks any velocity change; deccelTime marks only a drop in speed.
                if (eVel != eOldVel)
                        accelTime = time;
                if (Math.abs(eVel) < Math.abs(eOldVel))
                        deccelTime = time;

                int d0;
                double a0 = 0;
                double a1;
                int len = f.sampleDepths.length;
                int msize = movie.size();
                // For each look-back depth the movie already holds, stores the displacement from
                // that past position; depths not yet reached stay zero.
                for (int j = 0; j < len && f.sampleDepths[j] < msize; j++) {
                        d = f.sampleDepths[j];
                        Frame past = (Frame) movie.get(msize - 1 - d);
                        f.vectors[0][j] = enemyX - past.position[0];
                        f.vectors[1][j] = enemyY - past.position[1];
                        f.vectors[2][j] = Math.sqrt(f.vectors[0][j] * f.vectors[0][j]
                                        + f.vectors[1][j] * f.vectors[1][j]);
                        a1 = Math.atan2(f.vectors[0][j], f.vectors[1][j]);
                        // Rotates every displacement by minus the angle of the one-tick
                        // displacement, so that one lies at angle 0 and matching ignores the
                        // enemy's absolute direction.
                        if (j == 0)
                                a0 = -a1;
                        d0 = (int) Math.toDegrees(Utils.normalAbsoluteAngle(a1 + a0));
                        // Rebuilds each vector from its length and its rotated angle, truncated to
                        // whole degrees.
                        f.vectors[0][j] = cos[d0] * f.vectors[2][j];
                        f.vectors[1][j] = sin[d0] * f.vectors[2][j];
                }
                f.distanceToMe = distance;
                // Distance to the nearest wall of the full battlefield, not of the shrunken
                // rectangle.
                f.distanceToWall = Math.min(Math.min(enemyX, robot.getBattleFieldWidth() - enemyX),
                                Math.min(enemyY, robot.getBattleFieldHeight() - enemyY));
                f.heading = e.getHeadingRadians();
                if (f.heading != eOldHeading)
                        turnTime = time;
                // Raw difference of absolute headings, which playMovie() adds back during replay.
                f.headingDelta = f.heading - oldHeading;
                oldHeading = f.heading;
                f.velocity = eVel;
                f.oldVelocity = eOldVel;
                f.timeSinceVelChange = time - accelTime;
                f.timeSinceDeccel = time - deccelTime;
                f.timeSinceTurn = time - turnTime;
                movie.add(f);
                currentList.add(f);
                // is the enemy close approach, hit'm with all guns..
                if (distance < 75) {
                        robot.setTurnGunRightRadians(Utils.normalRelativeAngle(e
                                        .getBearingRadians()
                                        + robot.getHeadingRadians()
                                        - robot.getGunHeadingRadians()));
                        bulletPower = 3;
                        if (robot.getGunHeat() == 0) {
                                robot.setFire(bulletPower);
                        }
                } else {

                        // Aims only when the gun cools within three ticks and the movie holds more
                        // than 30 frames; otherwise it keeps the gun on the enemy's direct
                        // bearing.
                        if ((robot.getGunHeat() / robot.getGunCoolingRate() < 3)
                                        && movie.size() > 30 && robot.getEnergy() > 0) {
                                // Aim
                                aim();
                        }
                        else
                                robot.setTurnGunRightRadians(Utils.normalRelativeAngle(e
                                                .getBearingRadians()
                                                + robot.getHeadingRadians()
                                                - robot.getGunHeadingRadians()));

                        // Set after aiming, so it takes effect from the next scan: the least of a
                        // quarter of the enemy's energy, a seventh of own energy, and 3 inside 150
                        // pixels or else 1.91; e.g. enemy energy 4 gives 1.0.
                        bulletPower = Math.min(Math.min(e.getEnergy() / 4,
                                        robot.getEnergy() / 7), distance < 150 ? 3 : 1.91);

                }
                // Stored last because the checks above compare against the previous scan.
                eOldHeading = f.heading;
                eOldVel = eVel;
        }

        public void onBulletHit(BulletHitEvent e) {
        }

        /**
         * One scan of the enemy: its position, the rotated displacement history, and the timing
         * and speed features that rate() compares.
         */
        private class Frame {

                /**
                 * Look-back depths in scans, growing sparser further back.
                 */
                public int[]            sampleDepths            = { 1, 2, 3, 4, 5, 6, 7,  10,15,
                                                20, 30, 40                                                      };

                public double[]         position                        = new double[2];

                public double[][]       vectors                         = new double[3][sampleDepths.length];

                public double           distanceToMe;

                public double           distanceToWall;

                public double           heading;

                public double           timeSinceVelChange;

                public double           timeSinceDeccel;

                public double           timeSinceTurn;

                public double           relativeBearingToMe;

                public double           oldVelocity;

                public double           velocity;

                public double           headingDelta;

                public int                      sampNum;

                public Frame(int sampNum1) {
                        sampNum = sampNum1;

                }

                /*
                 * When collecting the movement vector during the onScannedRobot we
                 * already took all distances we need. Just loop over the other frame
                 * and over those distances
                 */
                public double rate(Frame f) {
                        // Sums the per-depth L1 difference divided by the depth, so recent
                        // movement weighs most; e.g. a difference of 6 at depth 3 adds 2.
                        double vectorRates = 0;
                        for (int i = 0; i < sampleDepths.length; i++)
                                  vectorRates += (Math.abs(vectors[0][i] - f.vectors[0][i])+Math.abs(vectors[1][i] - f.vectors[1][i])) / sampleDepths[i];
                       
                        vectorRates/=sampleDepths.length;
                        
                        // Stays 0 while TC is false.
                        double d=0;
                        
                        if (TC){
                          d = Math.abs(timeSinceTurn - f.timeSinceTurn) / 30.0;
                          d=Math.min(d,2);
                        }
                        
                        
                        
                        // Multiplies the vector score by one plus feature penalties:
                        // velocity-change timing per 200 ticks, distance to me per 6400, wall
                        // distance per 300, and velocity and previous velocity per 8 each.
                        // Identical histories score 0 whatever their features; e.g. vectorRates 2
                        // with only a velocity gap of 4 gives 2 + 2*0.5 = 3.
                        return vectorRates
                                        + (
                                                d*vectorRates+
                                                (vectorRates * Math.abs(timeSinceVelChange
                                        - f.timeSinceVelChange) /  (200))
                    
                                        + vectorRates * (Math.abs(distanceToMe - f.distanceToMe) / (80 * 80))
                                        + vectorRates * (Math.abs(distanceToWall - f.distanceToWall)/ (300))
                                        + vectorRates * (Math.abs(velocity - f.velocity) / 8.0)
                                        + vectorRates * (Math.abs(oldVelocity - f.oldVelocity) / 8.0));
                        }
        }

        /**
         * Pairs a match score with the frame's sampNum; lower scores are better.
         */
        private class Rating {
                public double   rating;
                public int              frameNum;

                public Rating(double r, int f) {
                        rating = r;
                        frameNum = f;
                }

                public Rating() {
                        rating = 9999999;
                }
        }
}
