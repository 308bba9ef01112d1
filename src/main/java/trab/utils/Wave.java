/*
 * Models a bullet's expanding circle, which starts at the shooter with radius 0 and grows by the
 * bullet speed for each tick passed to advance. Positions are tested against it as 36-unit boxes.
 * Angles seen from the source become guess factors relative to the bearing to the target at
 * firing, scaled by the max escape angle and signed by bearingDirection. After kill the wave stops
 * growing and counts dead ticks instead.
 */
package trab.utils;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class Wave {
	
	private Point2D.Double waveSource;
	private Point2D.Double targetAtSpawn;
	private double bulletPower;
	private double bulletSpeed;
	private double waveRadius;
	private double bearingDirection;
	private boolean isDead;
	private int deadTime;

	
	public Wave(Point2D source,Point2D targetPos,double bulletPower,double bearingDirection) {
		// Cloning keeps later changes to the caller's points from moving the wave; both arguments
		// must be Point2D.Double or the cast throws.
		waveSource=(Point2D.Double)source.clone();
		targetAtSpawn=(Point2D.Double)targetPos.clone();
		this.bulletPower=bulletPower;
		// Robocode's bullet speed rule; power 2 gives 14.
		bulletSpeed=20-3*this.bulletPower;
		this.bearingDirection=bearingDirection;
		waveRadius=0.0;
		deadTime=0;
		isDead=false;
	}
	
	public void advance(int time) {
		if(isDead)
			deadTime+=time;
		else
			waveRadius+=bulletSpeed*time;
	}
	
	public boolean hasHit(Point2D position) {
		if(isDead)
			return false;
		Ellipse2D.Double waveCircle=new Ellipse2D.Double(waveSource.getX()-waveRadius,waveSource.getY()-waveRadius,2*waveRadius,2*waveRadius);
		Rectangle2D.Double hitBox=new Rectangle2D.Double(position.getX()-18,position.getY()-18,36,36);
		return waveCircle.intersects(hitBox.getX(),hitBox.getY(),hitBox.getWidth(),hitBox.getHeight());
	}
	
	public double getGuessFactor(Point2D position) {
		double offset=Utils.normalRelativeAngle(Utils.absoluteBearing(waveSource, position)-Utils.absoluteBearing(waveSource, targetAtSpawn));

		double factor=offset/Utils.maxEscapeAngle(bulletSpeed);
		// A bearingDirection of 0 gives an unsigned factor; an offset of half the escape angle
		// gives 0.5 times bearingDirection.
		return bearingDirection!=0.0 ? factor*bearingDirection:Math.abs(factor);
	}
	
	//Note, can return negative values.
	public double getMinGF(Point2D position) {
		double absBearing=Utils.absoluteBearing(waveSource, position);
		double distance=waveSource.distance(position);
		// Turns toward a point 18 units off the line of sight, against bearingDirection here and
		// with it in getMaxGF; at distance 180 that is atan(0.1), about 0.1 rad, at range
		// sqrt(180²+18²).
		double angleOffset=Math.atan(18/distance)*-bearingDirection;
		distance=Math.sqrt(distance*distance+18*18);
		return getGuessFactor(Utils.project(waveSource, absBearing+angleOffset, distance));
	}
	
	//Note, can return negative values.
	public double getMaxGF(Point2D position) {
		double absBearing=Utils.absoluteBearing(waveSource, position);
		double distance=waveSource.distance(position);
		double angleOffset=Math.atan(18/distance)*bearingDirection;
		distance=Math.sqrt(distance*distance+18*18);
		return getGuessFactor(Utils.project(waveSource, absBearing+angleOffset, distance));

	}
	
	//This is a pretty rough calculation, take care.
	public double impactEta(Point2D position) {
		return (distance(position)-38)/bulletSpeed;
	}

	public final double distance(Point2D position) {
		// Gap from the wave front to the near edge of the bot box, which turns negative once the
		// front passes that edge.
		return(waveSource.distance(position)-waveRadius-18); 
	}
	
	public final Point2D getSource() {
		return waveSource;
	}
	
	public final Point2D getTarget() {
		return targetAtSpawn;
	}
	public final double getSpeed() {
		return bulletSpeed;
	}
	
	public final double getBulletPower() {
		return bulletPower;
	}
	
	public final double getRadius() {
		return waveRadius;
	}
	
	public double getLowGfAngle() {
		return Utils.absoluteBearing(waveSource, targetAtSpawn)-Utils.maxEscapeAngle(bulletSpeed)*bearingDirection;
	}

	public double getAngleSector() {
		return Utils.maxEscapeAngle(bulletSpeed)*2*bearingDirection;
	}

	public final boolean isDead() {
		return isDead;
	}
	
	public void kill() {
		isDead=true;
	}
	
	public final int deadTime(){
		return deadTime;
	}
}
