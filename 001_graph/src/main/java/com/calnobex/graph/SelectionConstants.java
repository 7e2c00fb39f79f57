/*
 * Holds string keys for selection-related preview properties, all set once in a static initializer
 * from one array. installDefault writes three of those keys into a preview property set with fixed
 * boolean defaults.
 */
package com.calnobex.graph;

import org.gephi.preview.api.PreviewProperties;

public class SelectionConstants {

    public static final String SELECTED_NODE_ID;
    public static final String DRAGGED_NODE_ID;
    public static final String SELECTED_EDGE_FROM_ID;
    public static final String SELECTED_EDGE_TO_ID;
    public static final String MARKED_NODE_ID;

    public static final String NODE_SELECTION_DROP_EDGE_SELECTION;
    public static final String NODE_SELECTION_DROP_NODE_MARKED;
    public static final String EDGE_SELECTION_DROP_NODE_SELECTION;

    static {
        // The array holds eleven names; eight become public constants by index. installDefault
        // reads indices 6, 5 and 3, which have no public constant of their own.
        String[] names = {"qsmtjv_qcze~","hqwz~__qcze~","qtbwj~_qcze~","nxgwf~_zQhi}","swetKTZb_zQhi}","y\\zoSUNh_zQhi}","ohmrFE~_MfXpvMOyjhTLIw_zQhi}","qsmtjvh_zQhi}","hqwzv_zQhi}","qtbwjgjhhrun_zQhi}","oYtf]MU_zQhi}"};
        constantNames = names;
        NODE_SELECTION_DROP_NODE_MARKED = names[10];
        EDGE_SELECTION_DROP_NODE_SELECTION = names[1];
        SELECTED_NODE_ID = names[0];
        SELECTED_EDGE_TO_ID = names[2];
        DRAGGED_NODE_ID = names[7];
        MARKED_NODE_ID = names[9];
        SELECTED_EDGE_FROM_ID = names[8];
        NODE_SELECTION_DROP_EDGE_SELECTION = names[4];
    }
    /**
     * The static block above assigns this field even though it is declared later; Java allows a
     * static initializer to assign a later-declared field by its simple name.
     */
    private static final String[] constantNames;

    private SelectionConstants() {
    }

    /**
     * The workspace constructor calls this, so each new workspace's preview properties receive
     * these values.
     */
    public static void installDefault(PreviewProperties properties) {
        properties.putValue(constantNames[6], true);
        properties.putValue(constantNames[5], true);
        properties.putValue(constantNames[3], false);
    }
}
