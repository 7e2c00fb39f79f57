/*
 * Static hit tests that decide whether a preview-space point falls on a node or an edge. Both
 * tests negate the graph y coordinate before comparing, so node positions are flipped vertically
 * into the point's space. The node test is a circle check, and the edge test is a padded bounding
 * box followed by a distance-to-line check.
 */
package com.calnobex.graph.listeners;

import com.calnobex.graph.view.RefreshLoop;

import org.gephi.graph.api.Edge;
import org.gephi.graph.api.GraphView;
import org.gephi.graph.api.Node;
import org.gephi.preview.api.Vector;

public class ClickCoordinatesUtil {
    
    /**
     * Private constructor; only the static methods are used.
     */
    private ClickCoordinatesUtil() {
    }
    
    /**
     * Checks whether current node was clicked.
     *
     * @param node   Node to check
     * @param vector Point
     * @return The check result.
     */
    public static boolean pointInNode(Node node, Vector vector) {
        float dx = node.x() - vector.x;
        float dy = -node.y() - vector.y;
        float nodeSize = node.size();
        
        // Comparing squared values avoids a square root, and node size acts as the radius.
        // Example: a node at (10, -5) and a point at (13, 9) give dx -3 and dy 5 - 9 = -4, so 25 <
        // 36 for size 6 and the node is hit.
        return dx * dx + dy * dy < nodeSize * nodeSize;
    }
    
    /**
     * Checks whether current edge was clicked.
     *
     * @param edge    Edge to check
     * @param vector  Point
     * @param current Graph view
     * @return The check result.
     */
    public static boolean pointInEdge(Edge edge, Vector vector, GraphView current) {
        int skip = MouseListenerTemplate.skipCount;
        Node source = edge.getSource();
        Node target = edge.getTarget();
        
        float x = vector.x;
        float y = vector.y;
        
        // Hit tolerance scales with the edge weight in the given view; weight 1 gives 2.88 units
        // on each side of the line.
        float radiusEdge = (float) (edge.getWeight(current) * 2.88f);
        
        float sourceX = source.x();
        float sourceY = -source.y();
        float targetX = target.x();
        float targetY = -target.y();
        
        boolean result;
        // Cheap rejection comes first. The point must lie in the segment's bounding box grown by
        // the tolerance, whichever end has the larger coordinate, which also stops the line test
        // from matching points beyond the ends.
        boolean withinX = (sourceX > targetX) ? (x <= sourceX + radiusEdge && x >= targetX - radiusEdge) :
                (x >= sourceX - radiusEdge && x <= targetX + radiusEdge);
        boolean withinY = (sourceY > targetY) ? (y <= sourceY + radiusEdge && y >= targetY - radiusEdge) :
                (y >= sourceY - radiusEdge && y <= targetY + radiusEdge);
        
        if (withinX && withinY) {
            
            double lineA = (sourceY - targetY);
            double lineB = (targetX - sourceX);
            double lineValue = (lineA * x + lineB * y + (sourceX * targetY - targetX * sourceY));
            // Squared form of distance < tolerance, using |A x + B y + C| / sqrt(A² + B²) for the
            // distance to the line through both ends. Example: ends (0,0) and (10,0) with point
            // (5,2) give A 0, B 10 and value 20, and 400 < 2.88² × 100 ≈ 829, so a weight-1 edge
            // is hit.
            result = lineValue * lineValue < radiusEdge * radiusEdge * (lineA * lineA + lineB * lineB);
            
            if (skip != 0) {
                RefreshLoop.counter++;
            }
        } else {
            result = false;
        }
        
        return result;
    }
}
