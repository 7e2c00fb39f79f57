/*
 * Shows a Gephi preview render target inside a Swing panel and turns mouse input into preview
 * events, zooming and panning. The constructor gets a G2DTarget from the PreviewController and a
 * RefreshLoop that refreshes and repaints only while this panel's workspace is the current one.
 * paintComponent installs the mouse handlers on the first paint, resizes the target to the panel
 * and draws its image. Clicks, presses, drags and releases are mapped to model coordinates by
 * screenPositionToModelPosition and sent to the preview controller; a drag the controller does not
 * consume pans the canvas instead. Selection, marking and edge selection are kept as preview
 * properties and reported to listeners held in an EventListenerList, while hover popups are
 * delegated to PopupPreviewListener, which is hidden whenever movement starts.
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
import java.util.function.IntUnaryOperator;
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

public class GraphPanel extends JPanel
{
	/**
	 * Roughly 1.111; zoomPlus multiplies and zoomMinus divides by it, so one of each restores the
	 * scale up to float rounding, and the wheel's 0.9f factor is its inverse.
	 */
	public final static float ZOOM_STEP = 1 / 0.9f;

	/**
	 * Fourteen keys and format strings decoded once at class load; the methods below use them only
	 * by index, so the order of the packed segments must not change.
	 */
	private static final String[] STRINGS = decodeStrings(14, GraphPanel::stringKey, "", 3, "", 14);

	private final EventListenerList listeners = new EventListenerList();
	private final PreviewController previewController;
	private final G2DTarget renderTarget;
	/**
	 * pressPoint and pressTranslate record the mouse position and translate at the press that
	 * starts a canvas drag, so each drag event computes the translate from the press rather than
	 * adding per-event deltas.
	 */
	private final Vector pressPoint = new Vector();
	private final Vector pressTranslate = new Vector();
	private final RefreshLoop refreshLoop;
	private final Workspace workspace;
	private boolean listenersAdded;
	/**
	 * Fixed to false, so the render size and the drag delta multiplier are both 1.
	 */
	private final boolean highDpi;
	private final PopupPreviewListener popupListener;
	private NodeDragHandler dragListener;

	/**
	 * Set once the panel has been released; it must not be refreshed afterwards.
	 */
	private boolean released;

	public GraphPanel(Workspace workspace, PreviewController previewController)
	{
		this.workspace = workspace;
		this.previewController = previewController;
		// The cast assumes the controller returns a G2DTarget for this name and workspace.
		this.renderTarget = (G2DTarget) previewController.getRenderTarget(STRINGS[0], workspace);
		this.highDpi = false;
		this.refreshLoop = new RefreshLoop(30, this::refreshIfCurrentWorkspace, RefreshLoop.Mode.SWING_LATER, false);

		setDoubleBuffered(true);

		JLabel fpsLabel = new JLabel();
		fpsLabel.setBackground(Color.DARK_GRAY);
		fpsLabel.setOpaque(true);
		fpsLabel.setForeground(Color.WHITE);
		add(fpsLabel);

		// The graph is looked up through a supplier on each use, so the popup always reads this
		// workspace's current graph, and it converts mouse points with this panel's own
		// screen-to-model mapping.
		popupListener = new PopupPreviewListener(this, () -> Lookup.getDefault().lookup(GraphController.class).getGraphModel(workspace).getGraph(), this::screenPositionToModelPosition);
		dragListener = new NodeDragHandler();
	}

	/**
	 * Decodes a string by XOR-ing each character with the key value for its index.
	 */
	private static String decodeString(String encoded, IntUnaryOperator key)
	{
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			chars[index] = (char) (chars[index] ^ key.applyAsInt(index));
		}
		return new String(chars).intern();
	}

	/**
	 * Decodes the length-prefixed segments of two packed strings, in order.
	 */
	private static String[] decodeStrings(int count, IntUnaryOperator key, String first, int firstLength, String second, int secondLength)
	{
		// The first packed string fills slots from index 0 and the second continues at the slot it
		// returns; count must equal the total number of segments or the array write throws.
		String[] strings = new String[count];
		int next = unpackStrings(first, firstLength, key, strings, 0);
		unpackStrings(second, secondLength, key, strings, next);
		return strings;
	}

	/**
	 * The first segment's length is passed in, and every later segment is preceded by one
	 * character holding its length. For example, with length 3 and an 8-character packed string
	 * whose character at position 3 has value 4, positions 0–2 and 4–7 are decoded and next + 2 is
	 * returned.
	 */
	private static int unpackStrings(String packed, int length, IntUnaryOperator key, String[] strings, int next)
	{
		int position = 0;
		while (true)
		{
			strings[next++] = decodeString(packed.substring(position, position + length), key);
			position += length;
			if (position >= packed.length())
				return next;
			// the next character holds the length of the following segment
			length = packed.charAt(position);
			position++;
		}
	}

	/**
	 * The key depends only on index % 7, so it repeats every seven characters.
	 */
	private static int stringKey(int index)
	{
		switch (index % 7)
		{
			case 0:
				return 47;
			case 1:
				return 62;
			case 2:
				return 10;
			case 3:
				return 85;
			case 4:
				return 83;
			case 5:
				return 48;
			default:
				return 103;
		}
	}

	/**
	 * Called on each refresh tick; a panel whose workspace is not the current one neither
	 * re-renders nor repaints.
	 */
	private void refreshIfCurrentWorkspace()
	{
		Workspace currentWorkspace = Lookup.getDefault().lookup(ProjectController.class).getCurrentWorkspace();
		if (Objects.equals(currentWorkspace, workspace))
		{
			renderTarget.refresh();
			repaint();
		}
	}

	public void setNodeFilter(Predicate<Object> filter)
	{
		popupListener.setNodeFilter(filter);
	}

	public void setEdgeFilter(BiPredicate<GraphNode, GraphNode> filter)
	{
		popupListener.setEdgeFilter(filter);
	}

	/**
	 * Wraps the consumer so only fixed nodes are reported, and by id rather than by node; each
	 * call replaces the earlier consumer.
	 */
	public void setDraggedFixedNodeConsumer(BiConsumer<Object, GephiFloatPoint> consumer)
	{
		this.dragListener.draggedNodeConsumer = (node, position) -> {
			if (node.isFixed())
			{
				consumer.accept(node.getId(), position);
			}
		};
	}

	public void setNodePopupFactory(Function<Object, JComponent> nodePopupFactory)
	{
		popupListener.setNodePopupFactory(nodePopupFactory);
	}

	public void setEdgePopupFactory(
			BiFunction<Object, Object, JComponent> edgePopupFactory)
	{
		popupListener.setEdgePopupFactory(edgePopupFactory);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// Handlers are attached on the first paint and the flag keeps it to one time; the drag
		// handler is registered before the popup listener, so it receives motion events first.
		if (!listenersAdded)
		{
			addMouseListener(new MouseButtonHandler());
			addMouseMotionListener(dragListener);
			addMouseWheelListener(new MouseWheelZoomHandler());

			addMouseMotionListener(popupListener);

			listenersAdded = true;
		}

		// The target is resized only when its pixel size differs, and its image is then drawn
		// scaled back to the component's size.
		final int panelScale = (highDpi ? 2 : 1);
		final int width = getWidth() * panelScale;
		final int height = getHeight() * panelScale;
		if (renderTarget.getWidth() != width || renderTarget.getHeight() != height)
		{
			renderTarget.resize(width, height);
		}

		g.drawImage(renderTarget.getImage(), 0, 0, getWidth(), getHeight(), this);
	}

	public void setMoving(boolean moving)
	{
		// Hiding the popup first keeps it from staying on screen while the view moves.
		if(this.popupListener != null)
			this.popupListener.stopAndHide();
		this.renderTarget.setMoving(moving);
	}

	public void zoomPlus()
	{
		renderTarget.setScaling(renderTarget.getScaling() * ZOOM_STEP);
		refreshLoop.refreshSketch();
	}

	public void zoomMinus()
	{
		renderTarget.setScaling(renderTarget.getScaling() / ZOOM_STEP);
		refreshLoop.refreshSketch();
	}

	public void resetZoom()
	{
		renderTarget.reset();
		refreshLoop.refreshSketch();
	}

	/**
	 * Zoom is centred on the panel. For example, with a 200×100 panel, scaling 2 and translate
	 * (0,0): the origin is (100,50) − (200,100) = (−100,−50), so screen (150,50) becomes (250,100)
	 * / 2 = (125,50), and the centre (100,50) maps to itself at any scale.
	 */
	public Vector screenPositionToModelPosition(Vector vector)
	{
		Vector center = new Vector(getWidth() / 2f, getHeight() / 2f);
		Vector locationOfOrigin = Vector.sub(center, Vector.mult(center, renderTarget.getScaling()));

		Vector pos = new Vector(vector.x, vector.y);
		pos.sub(locationOfOrigin);
		pos.div(renderTarget.getScaling());
		pos.sub(renderTarget.getTranslate());

		return pos;
	}

	/**
	 * The button defaults to LEFT when none of the three checks match, and middle is tested first.
	 */
	private PreviewMouseEvent toPreviewMouseEvent(MouseEvent e, PreviewMouseEvent.Type type)
	{
		//Get the mouse position
		int sx = e.getX();
		int sy = e.getY();

		PreviewMouseEvent.Button button = PreviewMouseEvent.Button.LEFT;
		if (SwingUtilities.isMiddleMouseButton(e))
		{
			button = PreviewMouseEvent.Button.MIDDLE;
		}
		else if (SwingUtilities.isLeftMouseButton(e))
		{
			button = PreviewMouseEvent.Button.LEFT;
		}
		else if (SwingUtilities.isRightMouseButton(e))
		{
			button = PreviewMouseEvent.Button.RIGHT;
		}

		Vector pos = screenPositionToModelPosition(new Vector(sx, sy));
		// Model coordinates are rounded to whole numbers for the preview event.
		return new PreviewMouseEvent(Math.round(pos.x), Math.round(pos.y), type, button, null);
	}

	public void refresh()
	{
		// Enforced only when assertions are enabled.
		assert !released;

		refreshLoop.refreshSketch();
	}

	/**
	 * Stops the refresh timer; the panel must not be refreshed afterwards.
	 */
	public void released()
	{
		released = true;
		refreshLoop.stopTimer();
	}

	public void addGraphNodeSelectionListener(GraphNodeSelectionListener listener)
	{
		listeners.add(GraphNodeSelectionListener.class, listener);
	}

	public void removeGraphNodeSelectionListener(GraphNodeSelectionListener listener)
	{
		listeners.remove(GraphNodeSelectionListener.class, listener);
	}

	public void addGraphEdgeSelectionListener(GraphEdgeSelectionListener listener)
	{
		listeners.add(GraphEdgeSelectionListener.class, listener);
	}

	public void removeGraphEdgeSelectionListener(GraphEdgeSelectionListener listener)
	{
		listeners.remove(GraphEdgeSelectionListener.class, listener);
	}

	public void addGraphNodeMarkListener(GraphNodeMarkListener listener)
	{
		listeners.add(GraphNodeMarkListener.class, listener);
	}

	public void removeGraphNodeMarkListener(GraphNodeMarkListener listener)
	{
		listeners.remove(GraphNodeMarkListener.class, listener);
	}

	/**
	 * A null node clears the node selection and, when the flag at index 4 is set, the edge
	 * endpoints too. A non-null node is stored and may clear the edge selection (flag 3) and the
	 * mark (flag 13). Edge and mark listeners hear of the clearing before node selection listeners
	 * are told the new node.
	 */
	public void setSelected(Object node)
	{
		PreviewModel model = previewController.getModel(workspace);
		PreviewProperties properties = model.getProperties();

		if (node == null)
		{
			properties.removeSimpleValue(STRINGS[2]);
			if (properties.getBooleanValue(STRINGS[4]))
			{
				properties.removeSimpleValue(STRINGS[9]);
				properties.removeSimpleValue(STRINGS[5]);
				notifyEdgeSelected(null, null);
			}
		}
		else
		{
			properties.putValue(STRINGS[8], node);
			if (properties.getBooleanValue(STRINGS[3]))
			{
				properties.removeSimpleValue(STRINGS[9]);
				properties.removeSimpleValue(STRINGS[5]);
				notifyEdgeSelected(null, null);
			}
			if (properties.getBooleanValue(STRINGS[13]))
			{
				properties.removeSimpleValue(STRINGS[10]);
				notifyNodeMarked(null);
			}
		}

		notifyNodeSelected(node);
	}

	public boolean isMarked()
	{
		PreviewModel model = previewController.getModel(workspace);
		PreviewProperties properties = model.getProperties();
		// Marked means the property at index 12 is present, whatever its value.
		return properties.hasProperty(STRINGS[12]);
	}

	public void setMarked(Object node)
	{
		PreviewModel model = previewController.getModel(workspace);
		PreviewProperties properties = model.getProperties();

		if (node == null)
		{
			properties.removeSimpleValue(STRINGS[10]);
		}
		else
		{
			properties.putValue(STRINGS[10], node);
		}

		// Listeners are notified on every call, even when the node did not change.
		notifyNodeMarked(node);
	}

	public void setEdgeSelected(Object fromNode, Object toNode)
	{
		PreviewModel model = previewController.getModel(workspace);
		PreviewProperties properties = model.getProperties();

		// Both endpoints are needed to store an edge; if either is null the selection is cleared,
		// but listeners still receive the arguments as given.
		if (fromNode == null || toNode == null)
		{
			properties.removeSimpleValue(STRINGS[1]);
			properties.removeSimpleValue(STRINGS[11]);
		}
		else
		{
			properties.putValue(STRINGS[9], fromNode);
			properties.putValue(STRINGS[5], toNode);
		}

		notifyEdgeSelected(fromNode, toNode);
	}

	private void notifyNodeSelected(Object node)
	{
		// EventListenerList.getListeners returns a new array, so listeners added or removed during
		// notification do not change the current loop.
		for (GraphNodeSelectionListener listener : listeners.getListeners(GraphNodeSelectionListener.class))
		{
			listener.nodeSelected(node);
		}
	}

	private void notifyEdgeSelected(Object fromNode, Object toNode)
	{
		for (GraphEdgeSelectionListener listener : listeners.getListeners(GraphEdgeSelectionListener.class))
		{
			listener.edgeSelected(fromNode, toNode);
		}
	}

	private void notifyNodeMarked(Object node)
	{
		for (GraphNodeMarkListener listener : listeners.getListeners(GraphNodeMarkListener.class))
		{
			listener.nodeMarked(node);
		}
	}

	private class MouseButtonHandler implements MouseListener
	{
		/**
		 * Seven property keys, decoded with this class's own key function.
		 */
		private static final String[] PROPERTY_KEYS = decodeStrings(7, MouseButtonHandler::stringKey, "", 15, "", 19);

		private static int stringKey(int index)
		{
			switch (index % 7)
			{
				case 0:
					return 43;
				case 1:
					return 3;
				case 2:
					return 26;
				case 3:
					return 11;
				case 4:
					return 69;
				case 5:
					return 105;
				default:
					return 32;
			}
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			// A middle click only resets the zoom and is not passed to the preview.
			if (SwingUtilities.isMiddleMouseButton(e))
			{
				resetZoom();
				return;
			}

			// Old values are read before the click is sent so that, if the controller consumes it,
			// listeners hear only of values that actually changed; an edge counts as changed when
			// either endpoint differs.
			Object oldSelectedNode = previewController.getModel(workspace).getProperties().getValue(PROPERTY_KEYS[1], null);
			Object oldSelectedEdgeSource = previewController.getModel(workspace).getProperties().getValue(PROPERTY_KEYS[2], null);
			Object oldSelectedEdgeTarget = previewController.getModel(workspace).getProperties().getValue(PROPERTY_KEYS[5], null);
			PreviewMouseEvent event = toPreviewMouseEvent(e, PreviewMouseEvent.Type.CLICKED);
			if (previewController.sendMouseEvent(event, workspace))
			{
				Object selectedNode = previewController.getModel(workspace).getProperties().getValue(PROPERTY_KEYS[4], null);
				if (!Objects.equals(oldSelectedNode, selectedNode))
				{
					notifyNodeSelected(selectedNode);
				}
				Object edgeSource = previewController.getModel(workspace).getProperties().getValue(PROPERTY_KEYS[6], null);
				Object edgeTarget = previewController.getModel(workspace).getProperties().getValue(PROPERTY_KEYS[3], null);
				if (!Objects.equals(oldSelectedEdgeSource, edgeSource) || !Objects.equals(oldSelectedEdgeTarget, edgeTarget))
				{
					notifyEdgeSelected(edgeSource, edgeTarget);
				}
			}
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			// The popup is hidden before the press is sent, and a canvas pan is prepared only when
			// property 0 is still absent after the controller has handled the press.
			popupListener.stopAndHide();
			previewController.sendMouseEvent(toPreviewMouseEvent(e, PreviewMouseEvent.Type.PRESSED), workspace);

			if (previewController.getModel(workspace).getProperties().getValue(PROPERTY_KEYS[0], null) == null)
			{
				pressPoint.set(e.getX(), e.getY());
				pressTranslate.set(renderTarget.getTranslate());

				refreshLoop.refreshSketch();
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			PreviewMouseEvent event = toPreviewMouseEvent(e, PreviewMouseEvent.Type.RELEASED);
			// A release the controller does not consume ends the moving state begun by a canvas
			// drag or by setMoving(true).
			if (!previewController.sendMouseEvent(event, workspace))
			{
				setMoving(false);
			}

			refreshLoop.refreshSketch();
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{

		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			// Leaving the panel hides any open popup.
			popupListener.stopAndHide();
		}
	}

	private class NodeDragHandler implements MouseMotionListener
	{
		/**
		 * Set by setDraggedFixedNodeConsumer and null until then, so drags are not reported before
		 * it is called.
		 */
		BiConsumer<Node, GephiFloatPoint> draggedNodeConsumer;
		private static final String nodeIdProperty = decodeString("", NodeDragHandler::stringKey);

		private static int stringKey(int index)
		{
			switch (index % 7)
			{
				case 0:
					return 48;
				case 1:
					return 59;
				case 2:
					return 92;
				case 3:
					return 1;
				case 4:
					return 12;
				case 5:
					return 60;
				default:
					return 27;
			}
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			PreviewMouseEvent event = toPreviewMouseEvent(e, PreviewMouseEvent.Type.DRAGGED);
			// A consumed drag moves the node whose id the controller stored in the property; y is
			// negated when set on the node and reported to the consumer.
			if (previewController.sendMouseEvent(event, workspace))
			{
				// Node dragging.
				Object nodeId = previewController.getModel(workspace).getProperties().getValue(nodeIdProperty, null);
				Node node = Lookup.getDefault().lookup(GraphController.class).getGraphModel(workspace).getGraph().getNode(nodeId);
				node.setPosition(event.x,-event.y);
				if(draggedNodeConsumer != null)
					draggedNodeConsumer.accept(node, new GephiFloatPoint(event.x,-event.y));
				previewController.refreshPreview(workspace);
			}
			else
			{
				// Canvas dragging. Translate.
				setMoving(true);

				// Translate is the press translate plus the screen offset divided by scaling. For
				// example, a press at (100,100) with translate (10,0), a drag to (140,120) and
				// scaling 2 give (40,20) / 2 = (20,10) and a translate of (30,10).
				Vector current = renderTarget.getTranslate();
				Vector dragDelta = Vector.sub(new Vector(e.getX(), e.getY()), pressPoint);
				dragDelta.mult(highDpi ? 2 : 1);
				dragDelta.div(renderTarget.getScaling());
				Vector newTranslate = Vector.add(pressTranslate, dragDelta);
				current.set(newTranslate);
			}

			refreshLoop.refreshSketch();
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{

		}
	}

	private class MouseWheelZoomHandler implements MouseWheelListener
	{
		@Override
		public void mouseWheelMoved(MouseWheelEvent e)
		{
			// Ignore events that scroll nothing
			if (e.getUnitsToScroll() == 0)
				return;

			try
			{
				setMoving(true);
				// Only the sign of the scroll counts: 3 units down gives −1 and scales by 0.9f,
				// while −2 units gives 1 and scales by ZOOM_STEP, whatever the magnitude.
				float parts = -e.getUnitsToScroll();
				float amount = parts / Math.abs(parts);
				renderTarget.setScaling(renderTarget.getScaling() * (amount > 0 ? ZOOM_STEP : 0.9f));
			}
			finally
			{
				// The finally block resets the moving state and refreshes even if scaling throws.
				assert SwingUtilities.isEventDispatchThread();
				setMoving(false);

				refreshLoop.refreshSketch();
				repaint();
			}
		}
	}

	private static void updateFpsLabel(JLabel fpsLabel, Long frameNanos)
	{
		// For example, 16,666,667 ns is about 16.67 ms, or about 60 frames per second; a
		// non-positive value selects the second text. The label is updated later on the Swing
		// event thread.
		double ms = frameNanos / 1_000_000.0;
		String text = (frameNanos > 0) ? String.format(STRINGS[6], (1000 / ms), ms) : STRINGS[7];
		SwingUtilities.invokeLater(() -> {
			fpsLabel.setText(text);
			fpsLabel.repaint();
		});
	}
}
