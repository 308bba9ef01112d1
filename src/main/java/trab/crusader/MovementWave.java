/*
 * A Wave that also records whether it was really fired and the segment indices under which
 * MovementStatist files its statistics.
 */
package trab.crusader;

import java.awt.geom.Point2D;

import trab.utils.Wave;

public class MovementWave extends Wave {

	boolean isReal;          // is this a real wave?
	int accelIndex;
	int latVelIndex = 0;
	int distIndex = 0;
	int bulletTimeIndex;
	int velIndex;

	public MovementWave(Point2D source, Point2D target, double power, double direction) {
		super(source, target, power, direction);
		accelIndex = 0;

	}
}
