/*
 * Keeps one edge filter per workspace id in a single shared instance, created when the class
 * loads. Callers register or remove a predicate for a workspace, and allowEdge tests a source id
 * and a target id against it. When no predicate is stored, it falls back to a filter that accepts
 * every edge.
 */
package com.calnobex.graph.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Holds edge filters per workspace id.
 */
public class GraphListenersManager {
    
    private static final GraphListenersManager instance;
    
    static {
        instance = new GraphListenersManager();
    }
    
    private final Map<Integer, BiPredicate<Object, Object>> edgeFilters;
    
    private BiPredicate<Object, Object> defaultFilter;
    
    private GraphListenersManager() {
        edgeFilters = new HashMap<>();
        
        defaultFilter = (id1, id2) -> true;
    }
    
    public static GraphListenersManager getInstance() {
        return instance;
    }

    /**
     * Replaces any filter already stored for the id.
     */
    public void setEdgeFilter(final int workspaceID, final BiPredicate<Object, Object> filter) {
        edgeFilters.put(workspaceID, filter);
    }
    
    public void removeFilter(final int workspaceID) {
        edgeFilters.remove(workspaceID);
    }
    
    /**
     * An id with no stored filter uses the default, so edges are allowed until a filter is set.
     */
    public boolean allowEdge(final int workspaceID, final Object source, final Object target) {
        return edgeFilters.getOrDefault(workspaceID, defaultFilter).test(source, target);
    }
}
