/*
 * Holds an immutable pair of float x and y coordinates in the graph's space.
 */
package com.calnobex.graph;

/**
 * A position in the Gephi graph's coordinates.
 */
public class GephiFloatPoint {

    public final float x;
    public final float y;

    public GephiFloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
