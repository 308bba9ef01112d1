/*
 * Keeps a rolling per-tick history of this robot's and the enemy's state for one round, with the
 * newest entry at index 0. Each event handler first makes sure an entry for the current tick
 * exists, so all events in one tick write into the same pair of entries. Hit events record damage
 * corrections, and the scan handler records positions, speeds and energies. Getters read back by
 * index, giving NaN, null or 0 when the history is too short. Enemy shots are inferred from the
 * enemy's energy drop between the two newest entries, corrected for bullet damage and regained
 * energy.
 */
package trab.intel;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;

import trab.utils.Utils;

public class IntelligenceManager {
	/**
	 * Newest-first lists of DataSet that always grow and shrink together, so one index means the
	 * same tick in both.
	 */
	private ArrayList robotDataSets;
	private ArrayList enemyDataSets;
	private int historySize;
	private AdvancedRobot robot;
	Rectangle2D.Double battleField;
	final int WALL_MARGIN=20;
	private int roundNum;
	
	public IntelligenceManager(AdvancedRobot robot, int historySize) {
		this.historySize=historySize;
		this.robot=robot;
		robotDataSets=new ArrayList();
		enemyDataSets=new ArrayList();
		robotDataSets.ensureCapacity(2000);
		enemyDataSets.ensureCapacity(2000);
		// The rectangle is the field inset by WALL_MARGIN; on 800 by 600 it spans x 20..780 and
		// y 20..580.
		battleField=new Rectangle2D.Double(WALL_MARGIN,WALL_MARGIN,robot.getBattleFieldWidth()-2*WALL_MARGIN,robot.getBattleFieldHeight()-2*WALL_MARGIN);
		roundNum=0;
	}
	
	public void initRound() {
		roundNum++;
		// Clearing the previous round's history keeps index 1 from reaching back across rounds.
		deleteData();
	}
	
	public final int getRound() {
		return roundNum;
	}
	
	public void deleteData() {
		robotDataSets.clear();
		enemyDataSets.clear();
	}
	
	private void doDataSetCheck() {
		// A new entry is made when the list is empty or its newest entry is from an earlier tick;
		// later events in the same tick reuse it. Only the robot list is checked because both
		// lists change in step.
		if(robotDataSets.size()==0||getRobotTick(0)!=robot.getTime()) {
			addNewDataSet();
		}
	}
	
	private void addNewDataSet() {
		long time=robot.getTime();
		DataSet robotSet=new DataSet();
		robotSet.tick=time;
		// Inserting at the front makes index 0 the current tick. Once the length passes
		// historySize the oldest entry is dropped, e.g. with historySize 3 a fourth tick pushes
		// out the first.
		robotDataSets.add(0,robotSet);
		if(robotDataSets.size()>historySize)
			robotDataSets.remove(robotDataSets.size()-1);
		
		DataSet enemySet=new DataSet();
		enemySet.tick=time;
		enemyDataSets.add(0,enemySet);
		if(enemyDataSets.size()>historySize)
			enemyDataSets.remove(enemyDataSets.size()-1);
		
	}
	
	public void addData(BulletHitEvent event) {
		doDataSetCheck();
		
		double power=event.getBullet().getPower();
		DataSet enemyDataSet=(DataSet)enemyDataSets.get(0);
		// This adds up over the tick, and is taken out of the energy drop. Power 3 takes out
		// 16, and power 0.5 takes out 2.
		enemyDataSet.damageTaken-=Rules.getBulletDamage(power);
		enemyDataSet.bulletHitPower=power;

	}
	
	public void addData(HitByBulletEvent event) {
		doDataSetCheck();
		
		double power=event.getBullet().getPower();
		DataSet enemyDataSet=getEnemyDataSet(0);
		// A bullet that hits this robot gives the enemy back 3 times its power in energy, so
		// damageTaken grows by that amount and the energy-drop sum cancels the gain; power 2 adds
		// 6.
		enemyDataSet.damageTaken-=-3*power;
		
		DataSet robotDataSet=getRobotDataSet(0);
		robotDataSet.damageTaken+=Rules.getBulletDamage(power);
		robotDataSet.bulletHitPower=power;
	}
	
	public void addData(ScannedRobotEvent event) {
		doDataSetCheck();
	
		DataSet robotDataSet=getRobotDataSet(0);
		robotDataSet.tick=robot.getTime();
		robotDataSet.velocity=robot.getVelocity();
		robotDataSet.heading=robot.getHeadingRadians();
		robotDataSet.energy=robot.getEnergy();
		robotDataSet.position=new Point2D.Double(robot.getX(),robot.getY());
		// The first entry of a round has no earlier velocity, so acceleration is measured from a
		// standing start.
		if(robotDataSets.size()>1) {
			robotDataSet.acceleration=robotDataSet.velocity-getRobotDataSet(1).velocity;
		}
		else {
			robotDataSet.acceleration=robotDataSet.velocity;
		}
		
		DataSet enemyDataSet=getEnemyDataSet(0);
		enemyDataSet.tick=robot.getTime();
		enemyDataSet.velocity=event.getVelocity();
		enemyDataSet.heading=event.getHeadingRadians();
		enemyDataSet.energy=event.getEnergy();
		// Angles run clockwise from north, so x uses sin and y uses cos; at heading 0, bearing π/2
		// and distance 100 the enemy is 100 units east.
		enemyDataSet.position=new Point2D.Double(
			robot.getX()+Math.sin(robot.getHeadingRadians()+event.getBearingRadians())*event.getDistance(),
			robot.getY()+Math.cos(robot.getHeadingRadians()+event.getBearingRadians())*event.getDistance()
		);
		
		// A drop between 0.1 and 3 is taken as a shot of that power; otherwise the last estimate
		// carries forward, and on the first entry it keeps the DataSet default of 2.
		if(enemyFired(0))
			enemyDataSet.bulletFiredPower=getEnemyEnergyDrop(0);
		else if(enemyDataSets.size()>1)
			enemyDataSet.bulletFiredPower=getEnemyDataSet(1).bulletFiredPower;

		// Compares speeds, not signed velocities, so speeding up in either direction gives a
		// positive value, e.g. -6 to -8 gives 2.
		if(enemyDataSets.size()>1)
			enemyDataSet.acceleration=Math.abs(enemyDataSet.velocity)-Math.abs(getEnemyDataSet(1).velocity);
		else
			enemyDataSet.acceleration=0;
	}
	
	//Robot
	
	final DataSet getRobotDataSet(int index) {
		// The absolute value is used, so -1 reads the same entry as 1; indexes past the end give
		// null.
		if(Math.abs(index)>=robotDataSets.size())
			return null;
		return (DataSet)robotDataSets.get(Math.abs(index));
	}
	
	final DataSet getEnemyDataSet(int index) {
		if(Math.abs(index)>=enemyDataSets.size())
			return null;

		return (DataSet)enemyDataSets.get(Math.abs(index));
	}
	
	public final double getRobotTick(int index) {
		DataSet robotDataSet = getRobotDataSet(index);
		if (robotDataSet==null)
			return Double.NaN;
		return robotDataSet.tick;
	}
	
	public final double getRobotVelocity(int index) {
		DataSet robotDataSet = getRobotDataSet(index);
		if (robotDataSet==null)
			return Double.NaN;
		return robotDataSet.velocity;
	}
	
	public final double getRobotAcceleration(int index) {
		DataSet robotDataSet = getRobotDataSet(index);
		if (robotDataSet==null)
			return Double.NaN;
		return robotDataSet.acceleration;
	}
	
	public final double getRobotHeadingRadians(int index) {
		DataSet robotDataSet = getRobotDataSet(index);
		if (robotDataSet==null)
			return Double.NaN;
		return robotDataSet.heading;
	}
	
	public final double getRobotEnergy(int index) {
		DataSet robotDataSet = getRobotDataSet(index);
		if (robotDataSet==null)
			return Double.NaN;
		return robotDataSet.energy;
	}
	
	public final Point2D getRobotPosition(int index) {
		DataSet robotDataSet = getRobotDataSet(index);
		if (robotDataSet==null)
			return null;
		return robotDataSet.position;
	}
	
	public final double getRobotBulletHitPower(int index) {
		DataSet robotDataSet = getRobotDataSet(index);
		if(robotDataSet==null)
			return 0.0;
		return robotDataSet.bulletHitPower;
	}
	
	/**
	 * Missing entries give a power of 0.0 and so count as not hit.
	 */
	public final boolean robotWasHit(int index) {
		return getRobotBulletHitPower(index)!=0.0;
	}
	
	public final double getRobotDistanceToEnemy(int index) {
		if(robotDataSets.size()<=index)
			return 0;
		return getRobotPosition(index).distance(getEnemyPosition(index));
	}
	
	public final double getRobotToEnemyBearing(int index) {
		if(robotDataSets.size()<=index)
			return 0;
		return Utils.normalRelativeAngle(-getRobotHeadingRadians(index)+Utils.absoluteBearing(getRobotPosition(index),getEnemyPosition(index)));
	}
	
	public final double getEnemyToRobotBearing(int index) {
		if(robotDataSets.size()<=index)
			return 0;
		return Utils.normalRelativeAngle(-getEnemyHeadingRadians(index)+Utils.absoluteBearing(getEnemyPosition(index),getRobotPosition(index)));
	}
	
	public double getRobotBearingDirection(int index) {
		// The sign of the change in this robot's bearing, seen from the enemy's position at
		// index+1, between ticks index+1 and index. Returns 1.0 only when there are fewer than
		// index+2 entries.
		if(robotDataSets.size()<index+2)
			return 1.0;
		return Utils.absoluteBearing(getEnemyPosition(index+1),getRobotPosition(index))-Utils.absoluteBearing(getEnemyPosition(index+1),getRobotPosition(index+1))>0 ? 1.0:-1.0;
	}
	
	public double getRobotLateralVelocity(int index) {
		if(robotDataSets.size()<index)
			return 0.0;
		// enemyToRobotBearing plus the enemy heading gives back the absolute bearing from enemy to
		// robot, so the sine picks out the part of our velocity across the enemy's line of sight.
		return getRobotVelocity(index)*Math.sin(
			getRobotHeadingRadians(index)-getEnemyToRobotBearing(index)-getEnemyHeadingRadians(index)
		);
	}
	
	
	//Enemy
	
	public final double getEnemyTick(int index) {
		DataSet enemyDataSet = getEnemyDataSet(index);
		if (enemyDataSet==null)
			return Double.NaN;
		return enemyDataSet.tick;
	}
	
	public final double getEnemyVelocity(int index) {
		DataSet enemyDataSet = getEnemyDataSet(index);
		if (enemyDataSet==null)
			return Double.NaN;
		return enemyDataSet.velocity;
	}
	
	public final double getEnemyAcceleration(int index) {
		DataSet enemyDataSet = getEnemyDataSet(index);
		if (enemyDataSet==null)
			return Double.NaN;
		return enemyDataSet.acceleration;
	}
	
	public final double getEnemyHeadingRadians(int index) {
		DataSet enemyDataSet = getEnemyDataSet(index);
		if (enemyDataSet==null)
			return Double.NaN;
		return enemyDataSet.heading;
	}
	
	public final double getEnemyEnergy(int index) {
		DataSet enemyDataSet = getEnemyDataSet(index);
		if (enemyDataSet==null)
			return Double.NaN;
		return enemyDataSet.energy;
	}
	
	public final double getEnemyDamageTaken(int index) {
		DataSet enemyDataSet = getEnemyDataSet(index);
		if (enemyDataSet==null)
			return Double.NaN;
		return enemyDataSet.damageTaken;
	}
	
	public final Point2D getEnemyPosition(int index) {
		DataSet enemyDataSet = getEnemyDataSet(index);
		if (enemyDataSet==null)
			return null;
		return enemyDataSet.position;
	}
	
	public final double getEnemyEnergyDrop(int index) {
		if(index>enemyDataSets.size())
			return Double.NaN;
		// Entry 1 energy minus entry 0 energy plus the tick's damage correction; 100 to 97.5 with
		// no hits gives 2.5, and with one entry the NaN from entry 1 makes the result NaN.
		return getEnemyEnergy(1)-getEnemyEnergy(0)+getEnemyDamageTaken(0);
	}
	
	public final double getEnemyFirePower(int index) {
		DataSet enemyDataSet = getEnemyDataSet(index);
		if (enemyDataSet==null)
			return Double.NaN;
		return enemyDataSet.bulletFiredPower;
	}
	
	public final boolean enemyFired (int index) {
		// The drop must lie in the bullet power range 0.1 to 3 with a small tolerance; a NaN drop
		// fails both comparisons and gives false.
		return Utils.isSorted(0.09999999999,getEnemyEnergyDrop(index),3.00000001);
	}
	
	public final boolean isOnBattleField(Point2D point) {
		// Points within WALL_MARGIN of a wall count as off the field.
		return battleField.contains(point);
	}
	
	private class DataSet {
		public long tick=0;
		public double velocity;
		public double heading;
		public Point2D.Double position;
		public double energy;
		/**
		 * A net correction added to the energy drop, not total damage taken.
		 */
		public double damageTaken=0;
		public double bulletHitPower;
		public double bulletFiredPower;
		public double acceleration;
		
		public DataSet() {
			energy=0;
			heading=0;
			velocity=0;
			bulletHitPower=0;
			bulletFiredPower=2;
			position=new Point2D.Double();
		}
	}
	
}
