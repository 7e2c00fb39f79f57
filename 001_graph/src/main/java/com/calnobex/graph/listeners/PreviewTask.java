/*
 * Timer task that shows a popup for a node or edge near the mouse position. On the timer thread it
 * takes a point two pixels right of and below the event and converts it into screen coordinates
 * relative to the listener's owner. It then hands popup creation to the Swing event thread. There
 * it asks the listener for the content and, while holding the listener's popup lock, hides the
 * current popup before storing and showing the new one.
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

/**
 * Task for showing the preview popup.
 */
class PreviewTask extends TimerTask {

    final MouseEvent event;
    final Node node;
    final Edge edge;
    final PopupPreviewListener listener;

    PreviewTask(final PopupPreviewListener listener, final MouseEvent event, final Node node, final Edge edge) {
        this.listener = listener;
        this.event = event;
        this.node = node;
        this.edge = edge;
    }

    @Override
    public void run() {
        Point p = new Point(event.getX() + 2, event.getY() + 2);
        SwingUtilities.convertPointToScreen(p, listener.owner);

        
        PopupFactory popupFactory = PopupFactory.getSharedInstance();
        SwingUtilities.invokeLater(() -> {
            JComponent component = listener.createPopupComponent(node, edge);
            // A null component means nothing is shown and any current popup stays.
            if (component != null) {
                synchronized (listener.popupLock) {
                    listener.hidePopup();
                    listener.popup = popupFactory.getPopup(listener.owner, component, p.x, p.y);
                    listener.popup.show();
                }
            }
        });
    }
}
