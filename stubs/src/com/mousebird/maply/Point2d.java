// Stand-in for the Maply (WhirlyGlobe) 3D globe renderer, which no registry serves: a 2D point.
package com.mousebird.maply;

public class Point2d {
    private final double x;
    private final double y;

    public Point2d(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
