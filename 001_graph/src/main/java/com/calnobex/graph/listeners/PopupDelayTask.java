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
        SwingUtilities.convertPointToScreen(eventPos, owner.owner);

        PopupFactory pf = PopupFactory.getSharedInstance();
        SwingUtilities.invokeLater(() -> {
                JComponent comp = owner.createPopupComponent(node, edge);
                if (comp == null)
                    return;
                synchronized (owner.popupLock) {
                    owner.hidePopup();
                    owner.popup = pf.getPopup(owner.owner, comp, eventPos.x, eventPos.y);
                    owner.popup.show();
                }
            });
    }
}
