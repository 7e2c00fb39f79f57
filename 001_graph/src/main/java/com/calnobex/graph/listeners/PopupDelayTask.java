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
    final PopupPreviewListener owner;

    PopupDelayTask(PopupPreviewListener owner, MouseEvent event, Node node, Edge edge) {
        this.owner = owner;
        this.event = event;
        this.node = node;
        this.edge = edge;
    }

    @Override
    public void run() {
        Point eventPos = new Point(event.getX() + 2, event.getY() + 2);
        SwingUtilities.convertPointToScreen(eventPos, owner.container);

        PopupFactory pf = PopupFactory.getSharedInstance();
        SwingUtilities.invokeLater(() -> {
                JComponent comp = PopupPreviewListener.buildPopupComponent(owner, node, edge);
                if (comp == null)
                    return;
                synchronized (owner.lock) {
                    owner.hidePopup();
                    owner.popup = pf.getPopup(owner.container, comp, eventPos.x, eventPos.y);
                    owner.popup.show();
                }
            });
    }
}
