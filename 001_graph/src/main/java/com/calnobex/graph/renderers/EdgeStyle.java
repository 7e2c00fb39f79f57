/*
 * Supplies per-edge color, width and scale overrides that apply only to the edge whose endpoints
 * match a pair of node ids stored in the preview properties. Each getter first checks that its own
 * property is present, then asks matchesEdgeEndpoints whether the item's edge joins the stored
 * pair in either direction; otherwise it returns a neutral default. Property names come from
 * LOOKUP_STRINGS, which the static initializer fills once before any getter can run.
 */
package com.calnobex.graph.renderers;

import java.awt.Color;
import java.util.Objects;

import org.gephi.graph.api.Edge;
import org.gephi.preview.api.Item;
import org.gephi.preview.api.PreviewProperties;
import org.gephi.preview.types.DependantColor;

class EdgeStyle {
    /**
     * Returns null rather than a fallback color when the override is absent or the edge does not
     * match, so callers must handle null; the stored value must be a DependantColor or the cast
     * throws.
     */
    static Color getEdgeColor(PreviewProperties previewProperties, Item item) {
        return previewProperties.hasProperty(LOOKUP_STRINGS[4]) && matchesEdgeEndpoints(previewProperties, item) ? ((DependantColor)previewProperties.getValue(LOOKUP_STRINGS[7])).getCustomColor() : null;
    }

    /**
     * A width of 1.0 is the neutral result when no override applies, so a stored width of 3.0
     * still yields 1.0 on a non-matching edge.
     */
    static float getEdgeWidth(PreviewProperties previewProperties, Item item) {
        return previewProperties.hasProperty(LOOKUP_STRINGS[6]) && matchesEdgeEndpoints(previewProperties, item) ? previewProperties.getFloatValue(LOOKUP_STRINGS[1]) : 1.0F;
    }

    /**
     * Follows the same rule as getEdgeWidth, with its own presence check and value key.
     */
    static float getEdgeScale(PreviewProperties previewProperties, Item item) {
        return previewProperties.hasProperty(LOOKUP_STRINGS[8]) && matchesEdgeEndpoints(previewProperties, item) ? previewProperties.getFloatValue(LOOKUP_STRINGS[5]) : 1.0F;
    }

    /**
     * Treats the edge as undirected: with stored ids A and B, both an edge A→B and an edge B→A
     * match. The item's source must be an Edge or the cast throws. Objects.equals compares without
     * throwing on null, so a null stored id matches only a null node id.
     */
    private static boolean matchesEdgeEndpoints(PreviewProperties previewProperties, Item item) {
        if (previewProperties.hasProperty(LOOKUP_STRINGS[0])) {
            Edge edge = (Edge)item.getSource();
            Object propertyFrom = previewProperties.getValue(LOOKUP_STRINGS[2]);
            Object propertyTo = previewProperties.getValue(LOOKUP_STRINGS[3]);
            Object edgeSourceId = edge.getSource().getId();
            Object edgeTargetId = edge.getTarget().getId();
            if (Objects.equals(edgeSourceId, propertyFrom) && Objects.equals(edgeTargetId, propertyTo) || Objects.equals(edgeSourceId, propertyTo) && Objects.equals(edgeTargetId, propertyFrom)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sized for nine property names, written in order by the static initializer.
     */
    private static final String[] LOOKUP_STRINGS;

    // Decodes the packed lookup strings: two packed blocks of length-prefixed chunks, each chunk XOR-ed with a 7-char key.
    static {
        String[] lookupStrings = new String[9];
        int index = 0;

        String packed = "";
        int packedLength = packed.length();
        // Sets the length of the first chunk; each later chunk's length is read from the char just
        // before that chunk.
        char chunkLength = '\u0015';
        int offset = -1;
        boolean lastBlock = false;

        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int i = 0;
            do {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 82;
                        break;
                    case 1:
                        key = 48;
                        break;
                    case 2:
                        key = 110;
                        break;
                    case 3:
                        key = 38;
                        break;
                    case 4:
                        key = 103;
                        break;
                    case 5:
                        key = 42;
                        break;
                    default:
                        key = 26;
                        break;
                }
                chars[i] ^= key;
                i++;
            } while (i < chars.length);
            lookupStrings[index++] = new String(chars).intern();

            // After a chunk, offset lands on the next length char, and the loop's offset++ then
            // skips it. When the first block is used up, the second block is loaded once, and
            // finishing that block ends the loop.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0011';
            offset = -1;
            lastBlock = true;
        }

        LOOKUP_STRINGS = lookupStrings;
    }
}
