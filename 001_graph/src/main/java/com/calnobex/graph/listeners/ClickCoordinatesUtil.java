package com.calnobex.graph.listeners;

import com.calnobex.graph.view.RefreshLoop;

import org.gephi.graph.api.Edge;
import org.gephi.graph.api.GraphView;
import org.gephi.graph.api.Node;
import org.gephi.preview.api.Vector;

public class ClickCoordinatesUtil {
    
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
        
        float radiusEdge = (float) (edge.getWeight(current) * 2.88f);
        
        float nodeSE_x = source.x();
        float nodeSE_y = -source.y();
        float nodeTA_x = target.x();
        float nodeTA_y = -target.y();
        
        boolean result;
        boolean withinX = (nodeSE_x > nodeTA_x) ? (x <= nodeSE_x + radiusEdge && x >= nodeTA_x - radiusEdge) :
                (x >= nodeSE_x - radiusEdge && x <= nodeTA_x + radiusEdge);
        boolean withinY = (nodeSE_y > nodeTA_y) ? (y <= nodeSE_y + radiusEdge && y >= nodeTA_y - radiusEdge) :
                (y >= nodeSE_y - radiusEdge && y <= nodeTA_y + radiusEdge);
        
        if (withinX && withinY) {
            
            double aCurve = (nodeSE_y - nodeTA_y);
            double bCurve = (nodeTA_x - nodeSE_x);
            double eValue = (aCurve * x + bCurve * y + (nodeSE_x * nodeTA_y - nodeTA_x * nodeSE_y));
            result = eValue * eValue < radiusEdge * radiusEdge * (aCurve * aCurve + bCurve * bCurve);
            
            if (skip != 0) {
                RefreshLoop.counter++;
            }
        } else {
            result = false;
        }
        
        return result;
    }
}
