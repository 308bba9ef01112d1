/*
 * Draws debug graphics with a fixed pool of LINES lines registered with the GL renderer. drawWave
 * and drawPath claim lines from lineIndex onward, and endTick hides the unclaimed rest and
 * restarts the pool at 0, so drawing for a tick happens between two endTick calls.
 */
package trab.crusader;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Vector;

import robocode.robocodeGL.LineGL;
import robocode.robocodeGL.system.GLRenderer;

public class WaveGrapher {

  GLRenderer renderer;
  LineGL[] lines;
  final int LINES = 540;
  int lineIndex;

  public WaveGrapher() {
    lines = new LineGL[LINES];
    renderer = GLRenderer.getInstance();

    for (int index = 0; index < LINES; index++) {
      lines[index] = new LineGL();
      lines[index].setLine(0, 0, 0, 0);
      lines[index].setWidth(0);
      lines[index].setColor(new Color(0.2f, .8f, 0.4f));
      renderer.addRenderElement(lines[index]);
    }
    lineIndex = 0;
  }

  /**
   * Draws one chord per bin on an arc 10 units inside radius d, coloured by that bin's value plus
   * 1 over h, which sums every bin plus 1, plus 1 more.
   */
  public void drawWave(Point2D source, double[] bins, double d,
                       double lowAngle, double indexAngle) {
    double h = 1;
    double maxHeight = 1;
    double height = 1;

    d = d - 10;
    for (int i = lineIndex, width = 5; i < lineIndex + bins.length; i++) {
      h = 1;
      maxHeight = 1;
      height = 1;
      for (int j = 0; j < bins.length; j++) {
        h += bins[j] + 1;
        if (bins[j] + 1 > maxHeight)
          maxHeight = bins[j] + 1;
      }

      width = 3;
      // index is i modulo the bin count, so each bin is drawn exactly once even when lineIndex is
      // not a multiple of it.
      int index = i - ( (i / bins.length) * bins.length);
      height = bins[index] + 1;

      lines[i].setColor(getColor( (float) height / (float) h));
      lines[i].setWidth(width);

      // Each chord spans half a bin angle either side of the bin's centre angle.
      double lowAngleSplit = lowAngle + ( (index - 0.5) * indexAngle);
      double highAngleSplit = lowAngle + ( (index + 0.5) * indexAngle);

      double startX = source.getX() + Math.sin(lowAngleSplit) * d;
      double startY = source.getY() + Math.cos(lowAngleSplit) * d;

      double stopX = source.getX() + Math.sin(highAngleSplit) * d;
      double stopY = source.getY() + Math.cos(highAngleSplit) * d;

      lines[i].setLine(startX, startY, stopX, stopY);
    }
    lineIndex += bins.length;

  }

  /**
   * Uses one line per consecutive point pair: green for direction 1, red for -1, otherwise yellow
   * at width 10.
   */
  public void drawPath(Vector points, double direction) {
    Point2D point1;
    Point2D point2;
    for (int i = 0; i < points.size() - 1; i++) {
      point1 = (Point2D) points.elementAt(i);
      point2 = (Point2D) points.elementAt(i + 1);
      lines[lineIndex].setWidth(2);
      if (direction == 1)
        lines[lineIndex].setColor(Color.green);
      else if (direction == -1)
        lines[lineIndex].setColor(Color.red);
      else {
        lines[lineIndex].setColor(Color.yellow);
        lines[lineIndex].setWidth(10);
      }
      lines[lineIndex].setLine(point1.getX(), point1.getY(), point2.getX(),
                               point2.getY());
      lineIndex++;
    }
  }

  public void startRound() {
    for (int index = 0; index < LINES; index++) {
      renderer.addRenderElement(lines[index]);
    }
  }

  public void endTick() {
    for (int i = lineIndex; i < LINES; i++) {
      lines[i].setLine(0, 0, 0, 0);
      lines[i].setWidth(0);
    }
    lineIndex = 0;

  }

  /**
   * Hue falls from 0.7 at a share of 0 to 0, red, at a share of 1/3.5 or more.
   */
  Color getColor(float height) {
    float min = 0.7f;
    return new Color(Color.HSBtoRGB(Math.max(0, min - (height * min * 3.5f)),
                                    1f, 1f));
  }
}
