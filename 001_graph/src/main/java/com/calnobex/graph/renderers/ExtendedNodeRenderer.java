/*
 * Draws each preview node as a filled circle on a Java2D target, adding optional rings for a
 * hovered node and a selected node, an outer border, and a small dot on nodes flagged in item
 * data. Hover and selection are found by comparing the node's id with ids stored in the preview
 * properties, so only matching nodes get these decorations. All drawn colors except the dot share
 * one alpha, taken either from the node color or from a percentage property. The renderer asks for
 * ExtendedNodeBuilder items only when a property tested in hasBorder is positive, and accepts
 * mouse events only from MouseListenerTemplate listeners.
 */
package com.calnobex.graph.renderers;

import com.calnobex.graph.listeners.MouseListenerTemplate;
import com.calnobex.graph.view.RefreshLoop;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.util.Objects;

import org.gephi.graph.api.Node;
import org.gephi.preview.api.G2DTarget;
import org.gephi.preview.api.Item;
import org.gephi.preview.api.PreviewProperties;
import org.gephi.preview.plugin.renderers.NodeRenderer;
import org.gephi.preview.spi.ItemBuilder;
import org.gephi.preview.spi.MouseResponsiveRenderer;
import org.gephi.preview.spi.PreviewMouseListener;
import org.gephi.preview.types.DependantColor;

/**
 * Extends Gephi's NodeRenderer but replaces its drawing with renderG2D below; property names come
 * from LOOKUP_STRINGS.
 */
public class ExtendedNodeRenderer extends NodeRenderer implements MouseResponsiveRenderer {
    public ExtendedNodeRenderer() {
    }

    @Override
    public void renderG2D(Item item, G2DTarget target, PreviewProperties previewProperties) {
        Float x = item.getData("");
        Float y = item.getData("");
        Float diameter = item.getData(LOOKUP_STRINGS[15]);
        Color color = item.getData(LOOKUP_STRINGS[11]);
        boolean edge = ExtendedNodeBuilder.b;
        boolean mouseHovered = false;
        Object nodeId = ((Node) item.getSource()).getId();
        // Hover needs both a presence flag and a stored id equal to this node's id; without the
        // flag, any stored id is not consulted.
        if (previewProperties.hasProperty(LOOKUP_STRINGS[6])) {
            mouseHovered = Objects.equals(previewProperties.getValue(LOOKUP_STRINGS[24]), nodeId);
        }

        boolean selected = false;
        if (previewProperties.hasProperty(LOOKUP_STRINGS[27])) {
            selected = Objects.equals(previewProperties.getValue(LOOKUP_STRINGS[23]), nodeId);
        }

        // The border color is derived from the node color through the stored DependantColor.
        Color borderColor = ((DependantColor)previewProperties.getValue(LOOKUP_STRINGS[20])).getColor(color);
        float borderSize = previewProperties.getFloatValue(LOOKUP_STRINGS[3]);
        int alpha;
        // Alpha comes either from the node color or from a percentage: 50 gives (50 / 100) * 255 =
        // 127.5, which is truncated to 127.
        if (previewProperties.getBooleanValue(LOOKUP_STRINGS[21])) {
            alpha = color.getAlpha();
        } else {
            alpha = (int)((previewProperties.getFloatValue(LOOKUP_STRINGS[2]) / 100.0F) * 255.0F);
        }

        // Clamping keeps out-of-range percentages legal for new Color, which throws on alpha
        // outside 0-255; for example, 120 gives 306, which is clamped to 255.
        if (alpha < 0) {
            alpha = 0;
        }

        if (alpha > 255) {
            alpha = 255;
        }

        Graphics2D graphics = target.getGraphics();
        // Pure stroke control keeps thin rings at their exact geometry instead of letting them be
        // normalized to pixel positions.
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // Converts the center point to the bounding box's top-left corner, which Ellipse2D
        // expects.
        Float left = x - diameter / 2.0F;
        Float top = y - diameter / 2.0F;
        Ellipse2D.Float circle;
        float dxy;
        // Chooses the fill circle. A hovered or selected node may be inset by a stored amount on
        // each side: diameter 20 with inset 2 gives a 16-wide circle at left+2, top+2, and an
        // inset of zero keeps the full circle. When the flag read from ExtendedNodeBuilder is
        // false, the first matching case leaves the block with its circle; otherwise control falls
        // through and ends with the full-size circle.
        outline: {
            if (mouseHovered) {
                dxy = 0.0F;
                if (previewProperties.hasProperty(LOOKUP_STRINGS[13])) {
                    dxy = previewProperties.getFloatValue(LOOKUP_STRINGS[5]);
                }

                if (dxy == 0.0F) {
                    circle = new Ellipse2D.Float(left, top, diameter, diameter);
                } else {
                    circle = new Ellipse2D.Float(left + dxy, top + dxy, diameter - 2.0F * dxy, diameter - 2.0F * dxy);
                }

                if (!edge) {
                    break outline;
                }
            }

            if (selected) {
                dxy = 0.0F;
                if (previewProperties.hasProperty(LOOKUP_STRINGS[19])) {
                    dxy = previewProperties.getFloatValue(LOOKUP_STRINGS[16]);
                }

                if (dxy == 0.0F) {
                    circle = new Ellipse2D.Float(left, top, diameter, diameter);
                } else {
                    circle = new Ellipse2D.Float(left + dxy, top + dxy, diameter - 2.0F * dxy, diameter - 2.0F * dxy);
                }

                if (!edge) {
                    break outline;
                }
            }

            circle = new Ellipse2D.Float(left, top, diameter, diameter);
        }

        // The selection ring is drawn before the fill, so the fill covers any part of it inside
        // the circle. A positive outset grows the ring, so outset 3 on diameter 20 gives a 26-wide
        // ring at left-3, top-3, while zero reuses the fill circle.
        if (selected) {
            dxy = 0.0F;
            if (previewProperties.hasProperty(LOOKUP_STRINGS[8])) {
                dxy = previewProperties.getFloatValue(LOOKUP_STRINGS[0]);
            }

            Ellipse2D.Float shape;
            if (dxy == 0.0F) {
                shape = circle;
            } else {
                shape = new Ellipse2D.Float(left - dxy, top - dxy, diameter + 2.0F * dxy, diameter + 2.0F * dxy);
            }

            float selectionWidth = previewProperties.getFloatValue(LOOKUP_STRINGS[14]);
            DependantColor selectionDependantColor = previewProperties.getValue(LOOKUP_STRINGS[17]);
            // PARENT mode uses the node color directly; other modes let the DependantColor resolve
            // the color.
            Color selectionColor = selectionDependantColor.getMode() == DependantColor.Mode.PARENT ? color : selectionDependantColor.getColor(color);
            graphics.setColor(new Color(selectionColor.getRed(), selectionColor.getGreen(), selectionColor.getBlue(), alpha));
            graphics.setStroke(new BasicStroke(selectionWidth));
            graphics.draw(shape);
        }

        Ellipse2D.Float mouseHoverShape;
        // The hover ring follows the same outset rule as the selection ring, with its own keys,
        // and is drawn after it, so it lies on top wherever they overlap.
        if (mouseHovered) {
            dxy = 0.0F;
            if (previewProperties.hasProperty(LOOKUP_STRINGS[10])) {
                dxy = previewProperties.getFloatValue(LOOKUP_STRINGS[7]);
            }

            if (dxy == 0.0F) {
                mouseHoverShape = circle;
            } else {
                mouseHoverShape = new Ellipse2D.Float(left - dxy, top - dxy, diameter + 2.0F * dxy, diameter + 2.0F * dxy);
            }

            float mouseHoverBorderWidth = previewProperties.getFloatValue(LOOKUP_STRINGS[26]);
            DependantColor mouseHoverDependantColor = previewProperties.getValue(LOOKUP_STRINGS[12]);
            Color mouseHoverColor = mouseHoverDependantColor.getMode() == DependantColor.Mode.PARENT ? color : mouseHoverDependantColor.getColor(color);
            graphics.setColor(new Color(mouseHoverColor.getRed(), mouseHoverColor.getGreen(), mouseHoverColor.getBlue(), alpha));
            graphics.setStroke(new BasicStroke(mouseHoverBorderWidth));
            graphics.draw(mouseHoverShape);
        }

        // The border is stroked on the fill circle itself, and a size of zero or less skips it.
        if (borderSize > 0.0F) {
            graphics.setColor(new Color(borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue(), alpha));
            graphics.setStroke(new BasicStroke(borderSize));
            graphics.draw(circle);
        }

        // The fill comes after every stroke on circle, so it covers the inner half of each stroke,
        // since BasicStroke centers its line on the outline.
        graphics.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        graphics.fill(circle);
        if (previewProperties.hasProperty(LOOKUP_STRINGS[22])) {
            // Boolean.TRUE.equals treats null or any value other than true as false, so unflagged
            // nodes get no dot.
            boolean isSelectionNode = Boolean.TRUE.equals(item.getData(LOOKUP_STRINGS[18]));
            if (isSelectionNode) {
                float px = item.getData("");
                float py = item.getData("");
                float radius;
                // The dot's radius depends on hover; it is filled after the node so it stays
                // visible and is centered on coordinates read from item data.
                if (mouseHovered) {
                    radius = previewProperties.getFloatValue(LOOKUP_STRINGS[1]);
                } else {
                    radius = previewProperties.getFloatValue(LOOKUP_STRINGS[25]);
                }

                graphics.setColor(previewProperties.getColorValue(LOOKUP_STRINGS[9]));
                graphics.fill(new Ellipse2D.Float(px - radius, py - radius, 2.0F * radius, 2.0F * radius));
            }
        }

        if (RefreshLoop.l != 0) {
            ExtendedNodeBuilder.b = !edge;
        }

    }

    @Override
    public boolean needsItemBuilder(ItemBuilder itemBuilder, PreviewProperties properties) {
        // A builder is requested only if it is an ExtendedNodeBuilder and hasBorder's property is
        // positive, so at zero or below no such items are built for this renderer.
        return itemBuilder instanceof ExtendedNodeBuilder && this.hasBorder(properties);
    }

    private boolean hasBorder(PreviewProperties properties) {
        return properties.getFloatValue(LOOKUP_STRINGS[4]) > 0.0F;
    }

    @Override
    public boolean needsPreviewMouseListener(PreviewMouseListener previewMouseListener) {
        return (previewMouseListener instanceof MouseListenerTemplate);
    }

    /**
     * Sized for 28 property names, written in order by the static initializer; renderG2D reads
     * them by fixed index.
     */
    private static final String[] LOOKUP_STRINGS;

    // Decodes the packed lookup strings: two packed blocks of length-prefixed chunks, each chunk XOR-ed with a 7-char key.
    static {
        String[] lookupStrings = new String[28];
        int index = 0;

        String packed = "";
        int packedLength = packed.length();
        // Sets the length of the first chunk; each later chunk's length is read from the packed
        // data itself.
        char chunkLength = ' ';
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
                        key = 42;
                        break;
                    case 1:
                        key = 17;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 74;
                        break;
                    case 4:
                        key = 59;
                        break;
                    case 5:
                        key = 16;
                        break;
                    default:
                        key = 25;
                        break;
                }
                chars[i] ^= key;
                i++;
            } while (i < chars.length);
            lookupStrings[index++] = new String(chars).intern();

            // The loop's offset++ skips the length char found here; the second block is loaded
            // once, and finishing it ends the loop.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0018';
            offset = -1;
            lastBlock = true;
        }

        LOOKUP_STRINGS = lookupStrings;
    }
}
