/*
 * Timer job that, when fired, shows a popup for the captured node or edge near the captured mouse
 * position, building and showing it on the Swing event thread under the listener's popup lock.
 */
package com.calnobex.graph.listeners;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import org.gephi.graph.api.Edge;
import org.gephi.graph.api.Node;

class PopupDelayTask extends TimerTask {

    final MouseEvent event;
    final Node node;
    final Edge edge;
    final PopupPreviewListener listener;

    PopupDelayTask(PopupPreviewListener listener, MouseEvent event, Node node, Edge edge) {
        this.listener = listener;
        this.event = event;
        this.node = node;
        this.edge = edge;
    }

    @Override
    public void run() {
        // The 2-pixel offset puts the popup just below-right of the cursor; a click at (100, 50)
        // becomes (102, 52) before conversion to screen coordinates.
        Point eventPos = new Point(event.getX() + 2, event.getY() + 2);
        SwingUtilities.convertPointToScreen(eventPos, listener.owner);

        PopupFactory popupFactory = PopupFactory.getSharedInstance();
        // Timer tasks run off the event thread, so Swing work is deferred to it.
        SwingUtilities.invokeLater(() -> {
                JComponent component = listener.createPopupComponent(node, edge);
                // A null component leaves any current popup showing.
                if (component == null)
                    return;
                // The lock makes hiding and replacing the popup one step for other code holding
                // the same lock.
                synchronized (listener.popupLock) {
                    listener.hidePopup();
                    listener.popup = popupFactory.getPopup(listener.owner, component, eventPos.x, eventPos.y);
                    listener.popup.show();
                }
            });
    }
}
