/*
 * Static math and geometry helpers using Robocode's angle convention: 0 points north and angles
 * grow clockwise, so moving distance d at angle θ changes x by d·sin θ and y by d·cos θ.
 * absoluteBearing and project both follow that rule.
 */
package trab.utils;

import java.awt.geom.Point2D;

public class Utils {
	
	public static double scale(double min,double value,double max) {
		return Math.max(min,Math.min(value,max));
	}
	
	public static int gfToIndex(double guessFactor, double resolution) {
		
		// Maps a guess factor in -1..1 onto bins 0..resolution-1, clamped at both ends; with
		// resolution 31, GF 0 gives 15.5, cut to 15, and GF 1 gives 31, clamped to 30.
		return (int)Math.max(Math.min(resolution-1,(int)( (guessFactor+1.0) * resolution/2.0 )),0.0);
	}
	
	
	public static double maxEscapeAngle(double velocity) {
		// Widest angle a target at top speed 8 can cover while the bullet flies; speed 11 gives
		// asin(8/11), about 0.81 rad.
		return Math.asin(8.0/velocity);
	}
	
	public static boolean dEquals(double d1,double d2,double precision) {
		return (d1+precision>d2&&d1-precision<d2);
	}
	public static double absoluteBearing (Point2D.Double p1,Point2D.Double p2) {
		// dx is passed first so that due north gives 0 and due east gives π/2.
		return Math.atan2(p2.getX()-p1.getX(),p2.getY()-p1.getY());
	}
	
	public static double absoluteBearing ( Point2D p1,Point2D p2) {
		return Math.atan2(p2.getX()-p1.getX(), p2.getY()-p1.getY());
	}
	
	public static double sign(double v) {
		return v<0? -1:1;
	}
	public static double normalAbsoluteAngle(double angle) {

		if(angle>=0 && angle<2*Math.PI) {
			return angle;
		}
		double normalAngle=angle;
		while (normalAngle < 0)
			normalAngle += 2 * Math.PI;
		while (normalAngle >= 2 * Math.PI)
			normalAngle -= 2 * Math.PI;

		return normalAngle;
	}
	
	public static double normalRelativeAngle ( double angle) {
		if(angle>-Math.PI && angle<=Math.PI)
			return angle;
		double normalAngle=angle;
		while (normalAngle <= -Math.PI)
			normalAngle += 2 * Math.PI;
		while (normalAngle > Math.PI)
			normalAngle -= 2 * Math.PI;

		return normalAngle;
	}
	
	
	public static double round(double value, int pos) {		
		int factor=(int)Math.pow(10,pos);		
		double tempValue=value*factor;
		int tempValue1=(int)(tempValue);		
		// Truncates toward zero, then adds one when the fraction is at least 0.5; round(1.236, 2)
		// goes 123.6, 123, 124, giving 1.24.
		if(tempValue-tempValue1>=0.5){			
			tempValue1++;
		}		
		value=(double)tempValue1/factor;
		
		return value;		
	}	
	
	public static double sloppyRound(double value, int pos) {
		
		int factor=(int)Math.pow(10,pos);
		
		double tempValue=value*factor;
		
		int tempValue1=(int)(tempValue);
		
		if(tempValue-tempValue1>=0.5){
			tempValue1++;
		}
		
		value=(double)tempValue1/factor;
		
		return value;
		
	}
	
	public static boolean isInRange(double value, double x, double range){
		return(value<x+range && value>x-range);
	}	
	
	public static boolean isSorted(double a,double b,double c) {
		// True when b lies between a and c inclusive, whichever of a or c is larger.
		return (a<=b&&b<=c)||(a>=b&&b>=c);
	}
	
	public static Point2D.Double project (Point2D.Double start, double angle, double distance) {
		return new Point2D.Double(start.getX()+Math.sin(angle)*distance,start.getY()+Math.cos(angle)*distance);
	}
	
	public static Point2D project (Point2D start, double angle, double distance) {
		return new Point2D.Double(start.getX()+Math.sin(angle)*distance,start.getY()+Math.cos(angle)*distance);
	}
}
