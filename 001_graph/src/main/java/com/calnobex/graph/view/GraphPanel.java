/*
 * Shows a Gephi preview render of one workspace in a Swing panel and turns mouse input into
 * panning, zooming, node dragging and preview mouse events. Mouse coordinates pass through
 * screenPositionToModelPosition before they reach the preview controller. Selection,
 * edge-selection and mark state live as values in the workspace's preview properties, and each
 * change is reported to listeners kept in listenerList. Redraws are requested from a RefreshLoop,
 * whose callback re-renders only while this panel's workspace is the current one. Mouse listeners
 * are attached on the first paint, and after released() the refresh timer is stopped and refresh()
 * must not be called.
 */
package com.calnobex.graph.view;

import com.calnobex.graph.GephiFloatPoint;
import com.calnobex.graph.listeners.GraphEdgeSelectionListener;
import com.calnobex.graph.listeners.GraphNodeMarkListener;
import com.calnobex.graph.listeners.GraphNodeSelectionListener;
import com.calnobex.graph.listeners.PopupPreviewListener;
import com.calnobex.graph.model.GraphNode;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.gephi.graph.api.GraphController;
import org.gephi.graph.api.Node;
import org.gephi.preview.api.G2DTarget;
import org.gephi.preview.api.PreviewController;
import org.gephi.preview.api.PreviewModel;
import org.gephi.preview.api.PreviewMouseEvent;
import org.gephi.preview.api.PreviewProperties;
import org.gephi.preview.api.Vector;
import org.gephi.project.api.ProjectController;
import org.gephi.project.api.Workspace;
import org.openide.util.Lookup;

public class GraphPanel extends JPanel  {

    /**
     * Scale factor for one zoomPlus or zoomMinus step. It is about 1/0.9, so one wheel zoom-out
     * (factor 0.9) roughly undoes one step in.
     */
    public static final float ZOOM_STEP = 1.1111112f;

    // Render target name, preview property keys and label texts, stored masked
    private static final String[] STRINGS = unpack(
        new String[] {"", ""},
        new int[] {14, 40},
        14,
        new int[] {95, 70, 115, 72, 40, 19, 58}
    );

    // Preview property keys read by the mouse button listener, stored masked
    private static final String[] CLICK_KEYS = unpack(
        new String[] {"", ""},
        new int[] {21, 15},
        7,
        new int[] {77, 18, 71, 118, 75, 52, 62}
    );

    // Preview property key holding the id of the dragged node, stored masked
    private static final String nodeIdKey = decode("", new int[] {15, 48, 80, 88, 112, 49, 115});

    /**
     * Holds node-selection, edge-selection and mark listeners keyed by their listener class.
     */
    private final EventListenerList listenerList = new EventListenerList();
    private final PreviewController previewController;
    private final G2DTarget renderTarget;
    /**
     * Screen point of the last press that grabbed no node; the drag handler uses it as the origin
     * of a pan.
     */
    private final Vector pressPoint = new Vector();
    /**
     * Render translate captured at that press, so a pan adds the mouse offset to where the view
     * was, not to its latest position.
     */
    private final Vector dragOrigin = new Vector();
    private final RefreshLoop refreshLoop;
    private final Workspace workspace;
    /**
     * Makes paintComponent attach the mouse listeners only once.
     */
    private boolean listenersAttached;
    private final boolean highDpi;
    private final PopupPreviewListener popupPreview;
    /**
     * Kept in a field so setDraggedFixedNodeConsumer can install its callback on the same instance
     * that paintComponent later registers.
     */
    private DraggedFixedNodeDragListener draggedFixedNodeListener;
    /**
     * Set by released(); refresh() asserts it is still false.
     */
    private boolean released;


    public GraphPanel(Workspace workspace, PreviewController previewController) {
        this.workspace = workspace;
        this.previewController = previewController;

        // The render target is looked up by a masked name for this workspace and cast to
        // G2DTarget, whose image, scaling and translate the panel uses directly.
        renderTarget = (G2DTarget) previewController.getRenderTarget(STRINGS[13], workspace);
        highDpi = false;
        // The loop calls refreshIfCurrent, so timer-driven redraws skip panels whose workspace is
        // not current.
        refreshLoop = new RefreshLoop(30, this::refreshIfCurrent, RefreshLoop.Mode.SWING_LATER, false);
        setDoubleBuffered(true);


        JLabel label = new JLabel();

        label.setBackground(Color.DARK_GRAY);
        label.setOpaque(true);
        label.setForeground(Color.WHITE);
        add(label);

        // The popup gets the workspace graph lazily through Lookup, plus this panel's coordinate
        // conversion to map hover points into model space.
        popupPreview = new PopupPreviewListener(this,
            () -> Lookup.getDefault().lookup(GraphController.class).getGraphModel(workspace).getGraph(),
            this::screenPositionToModelPosition
        );
        draggedFixedNodeListener = new DraggedFixedNodeDragListener();
    }

    // Decodes a string that is stored XOR-masked with a repeating key.
    private static String decode(String masked, int[] mask) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ mask[i % mask.length]);
        }
        // Interning lets equal decoded keys share one String instance.
        return new String(chars).intern();
    }

    // Splits each packed string into length-prefixed chunks and decodes every chunk.
    private static String[] unpack(String[] packed, int[] firstLengths, int count, int[] mask) {
        String[] result = new String[count];
        int index = 0;
        for (int part = 0; part < packed.length; part++) {
            String text = packed[part];
            // Only the first chunk's length comes from firstLengths. Each later length is the char
            // right after the previous chunk, so text "ab", char 3, "xyz" with first length 2
            // yields "ab" then "xyz".
            int length = firstLengths[part];
            int offset = 0;
            while (true) {
                result[index++] = decode(text.substring(offset, offset + length), mask);
                offset += length;
                // Stops once a chunk ends exactly at the end of the text, so the text must not end
                // with a length char.
                if (offset >= text.length()) {
                    break;
                }
                length = text.charAt(offset);
                offset++;
            }
        }
        return result;
    }

    private void refreshIfCurrent() {
        Workspace currentWorkspace = Lookup.getDefault().lookup(ProjectController.class).getCurrentWorkspace();
        // Skips both the render and the repaint while another workspace is current.
        if (Objects.equals(currentWorkspace, workspace)) {
            renderTarget.refresh();
            repaint();
        }
    }

    public void setNodeFilter(Predicate<Object> predicate) {
        popupPreview.setNodeFilter(predicate);
    }

    public void setEdgeFilter(BiPredicate<GraphNode, GraphNode> predicate) {
        popupPreview.setEdgeFilter(predicate);
    }

    public void setDraggedFixedNodeConsumer(BiConsumer<Object, GephiFloatPoint> nodeConsumer) {
        // Replaces any earlier callback. Nodes that are not fixed are dropped, and the consumer
        // gets the node id instead of the Node.
        draggedFixedNodeListener.nodeDragCallback = (node, point) -> {
            if(node.isFixed()) {
                nodeConsumer.accept(node.getId(), point);
            }
        };
    }

    public void setNodePopupFactory(Function<Object, JComponent> nodePopupFactory) {
        popupPreview.setNodePopupFactory(nodePopupFactory);
    }

    public void setEdgePopupFactory(BiFunction<Object, Object, JComponent> edgePopupFactory) {
        popupPreview.setEdgePopupFactory(edgePopupFactory);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Listeners are attached on the first paint rather than in the constructor, and the flag
        // keeps them from being added again on later paints.
        if (!listenersAttached) {
            addMouseListener(new MouseButtonListener());
            addMouseMotionListener(this.draggedFixedNodeListener);
            addMouseWheelListener(new WheelZoomListener());
            addMouseMotionListener(popupPreview);
            listenersAttached = true;
        }
        // The render target is sized in device pixels, twice the component size when highDpi is
        // set, and drawImage scales its image back to the component bounds.
        int width = (int) (getWidth() * (highDpi ? 2.0 : 1.0));
        int height = (int) (getHeight() * (highDpi ? 2.0 : 1.0));
        if (renderTarget.getWidth() != width || renderTarget.getHeight() != height) {
            renderTarget.resize(width, height);
        }
        g.drawImage(renderTarget.getImage(), 0, 0, getWidth(), getHeight(), this);
    }

    public void setMoving(boolean moving) {
        // Hides any popup before the render target changes its moving state.
        if(popupPreview != null) {
            popupPreview.stopAndHide();
        }
        renderTarget.setMoving(moving);
    }


    public void zoomPlus() {
        // Multiplying here and dividing in zoomMinus makes one step in and one step out cancel, up
        // to float rounding.
        renderTarget.setScaling(renderTarget.getScaling() * ZOOM_STEP);
        refreshLoop.refreshSketch();
    }

    public void zoomMinus() {
        renderTarget.setScaling(renderTarget.getScaling() / ZOOM_STEP);
        refreshLoop.refreshSketch();
    }

    public void resetZoom() {
        renderTarget.reset();
        refreshLoop.refreshSketch();
    }

    /**
     * Undoes the render transform: it removes the zoom about the panel centre, then the translate.
     * For example, an 800x600 panel at scaling 2 has start (-400,-300), so screen (500,300)
     * becomes (450,300) before the translate is subtracted.
     */
    public Vector screenPositionToModelPosition(Vector screenPosition) {
        Vector center = new Vector(getWidth() / 2f, getHeight() / 2f);
        Vector start = Vector.sub(center, Vector.mult(center, renderTarget.getScaling()));
        Vector coords = new Vector(screenPosition.x, screenPosition.y);
        coords.sub(start);
        coords.div(renderTarget.getScaling());
        coords.sub(renderTarget.getTranslate());
        return coords;
    }

    private PreviewMouseEvent toPreviewMouseEvent(MouseEvent event, PreviewMouseEvent.Type type) {
        int mouseX = event.getX();
        int mouseY = event.getY();
        // LEFT is the fallback when no button test matches. Middle is checked first.
        PreviewMouseEvent.Button button = PreviewMouseEvent.Button.LEFT;
        if(SwingUtilities.isMiddleMouseButton(event)) {
            button = PreviewMouseEvent.Button.MIDDLE;
        } else if(SwingUtilities.isLeftMouseButton(event)) {
            button = PreviewMouseEvent.Button.LEFT;
        } else if(SwingUtilities.isRightMouseButton(event)) {
            button = PreviewMouseEvent.Button.RIGHT;
        }
        Vector modelCoords = screenPositionToModelPosition(new Vector(mouseX, mouseY));
        // The preview event takes integer coordinates, so the model position is rounded.
        return new PreviewMouseEvent(
            Math.round(modelCoords.x),
            Math.round(modelCoords.y),
            type,
            button,
            null
        );
    }

    public void refresh() {
        // After released() the refresh loop's timer is stopped, so refreshing a released panel is
        // treated as a programming error.
        assert !released;
        refreshLoop.refreshSketch();
    }

    public void released() {
        released = true;
        refreshLoop.stopTimer();
    }

    public void addGraphNodeSelectionListener(GraphNodeSelectionListener l) {
        listenerList.add(GraphNodeSelectionListener.class, l);
    }

    public void removeGraphNodeSelectionListener(GraphNodeSelectionListener l) {
        listenerList.remove(GraphNodeSelectionListener.class, l);
    }

    public void addGraphEdgeSelectionListener(GraphEdgeSelectionListener l) {
        listenerList.add(GraphEdgeSelectionListener.class, l);
    }

    public void removeGraphEdgeSelectionListener(GraphEdgeSelectionListener l) {
        listenerList.remove(GraphEdgeSelectionListener.class, l);
    }

    public void addGraphNodeMarkListener(GraphNodeMarkListener l) {
        listenerList.add(GraphNodeMarkListener.class, l);
    }

    public void removeGraphNodeMarkListener(GraphNodeMarkListener l) {
        listenerList.remove(GraphNodeMarkListener.class, l);
    }

    public void setSelected(Object selectedId) {
        PreviewModel previewModel = previewController.getModel(workspace);
        PreviewProperties preview = previewModel.getProperties();
        // A null id clears one stored value. If the flag property checked next is true, two more
        // values are cleared and edge listeners get a (null, null) edge before node listeners get
        // null.
        if (selectedId == null) {
            preview.removeSimpleValue(STRINGS[6]);
            if (preview.getBooleanValue(STRINGS[9])) {
                preview.removeSimpleValue(STRINGS[1]);
                preview.removeSimpleValue(STRINGS[11]);
                notifyEdgeSelected(null, null);
                notifyNodeSelected(selectedId);
                return;
            } else {
                notifyNodeSelected(selectedId);
                return;
            }
        }
        // A non-null id is stored first. Then, depending on two flag properties, a stored edge is
        // cleared (edge listeners get nulls) and a stored mark is cleared (mark listeners get
        // null). Node listeners are told last.
        preview.putValue(STRINGS[8], selectedId);
        if (preview.getBooleanValue(STRINGS[12])) {
            preview.removeSimpleValue(STRINGS[10]);
            preview.removeSimpleValue(STRINGS[5]);
            notifyEdgeSelected(null, null);
        }
        if (preview.getBooleanValue(STRINGS[3])) {
            preview.removeSimpleValue(STRINGS[0]);
            notifyNodeMarked(null);
        }
        notifyNodeSelected(selectedId);
    }

    public boolean isMarked() {
        PreviewModel previewModel = previewController.getModel(workspace);
        PreviewProperties preview = previewModel.getProperties();
        // Tests only that the property exists, not what value it holds.
        return preview.hasProperty(STRINGS[2]);
    }

    public void setMarked(Object markId) {
        PreviewModel previewModel = previewController.getModel(workspace);
        PreviewProperties preview = previewModel.getProperties();
        if (markId == null) {
            preview.removeSimpleValue(STRINGS[2]);
        } else {
            preview.putValue(STRINGS[2], markId);
        }
        // Listeners are notified even when the mark is cleared, and then receive null.
        notifyNodeMarked(markId);
    }

    public void setEdgeSelected(Object from, Object to) {
        PreviewModel previewModel = previewController.getModel(workspace);
        PreviewProperties preview = previewModel.getProperties();
        // If either endpoint is null, both stored endpoints are removed. Listeners still get the
        // arguments as passed, so one of them may be non-null.
        if (from == null || to == null) {
            preview.removeSimpleValue(STRINGS[10]);
            preview.removeSimpleValue(STRINGS[5]);
        } else {
            preview.putValue(STRINGS[10], from);
            preview.putValue(STRINGS[5], to);
        }
        notifyEdgeSelected(from, to);
    }

    private void notifyNodeSelected(Object node) {
        // getListeners returns an array copy, so a listener may remove itself during the loop
        // without breaking iteration.
        GraphNodeSelectionListener[] listeners = listenerList.getListeners(GraphNodeSelectionListener.class);
        for (GraphNodeSelectionListener l : listeners) {
            l.nodeSelected(node);
        }
    }

    private void notifyEdgeSelected(Object from, Object to) {
        GraphEdgeSelectionListener[] listeners = listenerList.getListeners(GraphEdgeSelectionListener.class);
        for (GraphEdgeSelectionListener l : listeners) {
            l.edgeSelected(from, to);
        }
    }

    private void notifyNodeMarked(Object node) {
        GraphNodeMarkListener[] listeners = listenerList.getListeners(GraphNodeMarkListener.class);
        for (GraphNodeMarkListener l : listeners) {
            l.nodeMarked(node);
        }
    }

    private static void updateFrameLabel(JLabel label, Long timeStamp) {
        double timeInMs = timeStamp / 1000000d;
        double fps = 1000d / timeInMs;
        String str = STRINGS[7];

        if (timeStamp > 0) {
            str = String.format(STRINGS[4], fps, timeInMs);
        }

        String text = str;
        SwingUtilities.invokeLater(() -> {
            label.setText(text);
            label.repaint();
        });
    }

    private class MouseButtonListener implements MouseListener {

        @Override
        public void mouseClicked(MouseEvent e) {
            // A middle click only resets the zoom and never reaches the preview controller.
            if (SwingUtilities.isMiddleMouseButton(e)) {
                resetZoom();
                return;
            }
            // Values are captured before the click is sent so that, after the preview handles it,
            // listeners are notified only about the values that changed.
            Object oldSelectedNode = previewController.getModel(workspace).getProperties().getValue(CLICK_KEYS[2], null);
            Object oldSelectedEdgeFrom = previewController.getModel(workspace).getProperties().getValue(CLICK_KEYS[0], null);
            Object oldSelectedEdgeTo = previewController.getModel(workspace).getProperties().getValue(CLICK_KEYS[6], null);
            // When the preview does not report the click as handled, no listener is notified.
            if (previewController.sendMouseEvent(toPreviewMouseEvent(e, PreviewMouseEvent.Type.CLICKED), workspace)) {
                Object newSelectedNode = previewController.getModel(workspace).getProperties().getValue(CLICK_KEYS[4], null);
                if (!Objects.equals(oldSelectedNode, newSelectedNode)) {
                    notifyNodeSelected(newSelectedNode);
                }
                Object newSelectedEdgeFrom = previewController.getModel(workspace).getProperties().getValue(CLICK_KEYS[3], null);
                Object newSelectedEdgeTo = previewController.getModel(workspace).getProperties().getValue(CLICK_KEYS[1], null);
                if (!Objects.equals(oldSelectedEdgeFrom, newSelectedEdgeFrom) || !Objects.equals(oldSelectedEdgeTo, newSelectedEdgeTo)) {
                    notifyEdgeSelected(newSelectedEdgeFrom, newSelectedEdgeTo);
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Any hover popup is hidden before the press goes to the preview.
            popupPreview.stopAndHide();
            previewController.sendMouseEvent(toPreviewMouseEvent(e, PreviewMouseEvent.Type.PRESSED), workspace);
            Object selectedNode = previewController.getModel(workspace).getProperties().getValue(CLICK_KEYS[5], null);
            // A null value after the press is taken to mean nothing was grabbed, so the press
            // point and current translate are saved as the start of a pan.
            if (selectedNode == null) {
                pressPoint.set(e.getX(), e.getY());
                dragOrigin.set(renderTarget.getTranslate());
                refreshLoop.refreshSketch();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            PreviewMouseEvent previewMouseEvent = toPreviewMouseEvent(e, PreviewMouseEvent.Type.RELEASED);
            // When the preview does not handle the release, moving mode is turned off, which ends
            // a pan.
            if (!previewController.sendMouseEvent(previewMouseEvent, workspace)) {
                setMoving(false);
            }
            refreshLoop.refreshSketch();
        }

        @Override
        public void mouseEntered(MouseEvent e) {

        }

        @Override
        public void mouseExited(MouseEvent e) {
            popupPreview.stopAndHide();
        }
    }

    private class WheelZoomListener implements MouseWheelListener {

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            // A zero scroll is ignored, which also keeps the direction division below from
            // dividing by zero.
            if (e.getUnitsToScroll() == 0) {
                return;
            }
            try {
                setMoving(true);
                // The integer division gives -1 or 1 before the cast. Scrolling up (negative
                // units, e.g. -3) gives 1 and zooms in by ZOOM_STEP; scrolling down zooms out by
                // 0.9.
                float direction = -e.getUnitsToScroll() / Math.abs(e.getUnitsToScroll());
                renderTarget.setScaling(renderTarget.getScaling() * (direction > 0 ? ZOOM_STEP : 0.9f));
            } finally {
                assert SwingUtilities.isEventDispatchThread();
                setMoving(false);
                refreshLoop.refreshSketch();
                repaint();
            }
        }
    }

    private class DraggedFixedNodeDragListener implements MouseMotionListener {

        /**
         * Set through setDraggedFixedNodeConsumer and may stay null, so it is checked before each
         * call.
         */
        BiConsumer<Node, GephiFloatPoint> nodeDragCallback;

        @Override
        public void mouseDragged(MouseEvent e) {
            PreviewMouseEvent previewMouseEvent = toPreviewMouseEvent(e, PreviewMouseEvent.Type.DRAGGED);
            // An unhandled drag pans the view. The vector returned by getTranslate is overwritten
            // with (mouse - pressPoint), times the pixel factor, divided by scaling, plus
            // dragOrigin. For example, a 50px move at scaling 2 shifts the translate by 25 model
            // units.
            if (!previewController.sendMouseEvent(previewMouseEvent, workspace)) {
                setMoving(true);
                Vector position = renderTarget.getTranslate();
                position.set(e.getX(), e.getY());
                position.sub(pressPoint);
                position.mult(highDpi ? 2.0f : 1.0f);
                position.div(renderTarget.getScaling());
                position.add(dragOrigin);
            } else {
                // A handled drag moves the node whose id the preview stored under nodeIdKey. Its y
                // is negated when written back, because preview y and graph y point in opposite
                // directions.
                Object selectedId = previewController.getModel(workspace).getProperties().getValue(nodeIdKey, null);
                Node node = Lookup.getDefault().lookup(GraphController.class).getGraphModel(workspace).getGraph().getNode(selectedId);
                node.setPosition(previewMouseEvent.x, -previewMouseEvent.y);
                if(nodeDragCallback != null) {
                    nodeDragCallback.accept(node, new GephiFloatPoint(previewMouseEvent.x, -previewMouseEvent.y));
                }
                // The preview is rebuilt so the moved node's new position appears in the next
                // render.
                previewController.refreshPreview(workspace);
            }
            refreshLoop.refreshSketch();
        }

        @Override
        public void mouseMoved(MouseEvent e) {}
    }
}
