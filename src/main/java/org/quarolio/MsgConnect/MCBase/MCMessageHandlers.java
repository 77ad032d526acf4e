/*
 * An ordered list of MCMessageHandler entries belonging to one MCQueue, with typed indexed access
 * and a bulk copy from another list.
 */
package org.quarolio.MsgConnect.MCBase;

import java.util.Enumeration;
import java.util.Vector;

public class MCMessageHandlers extends Vector {

    private MCQueue queue = null;

    public MCMessageHandlers(MCQueue queue) {
        super();
        this.queue = queue;
    }

    public MCMessageHandler getItems(int index) {
        return (MCMessageHandler) super.get(index);
    }

    /**
     * An index at or past the end appends instead, so with two items setItems(5, h) puts h at
     * index 2.
     */
    public void setItems(int index, MCMessageHandler value) {
        if (size() <= index) {
            add(value);
        } else {
            set(index, value);
        }
    }

    public MCMessageHandler add() throws InstantiationException, IllegalAccessException {
        MCMessageHandler h = new MCMessageHandler();
        add(h);
        return h;
    }

    private MCQueue getOwner() {
        return queue;
    }

    private void setOwner(MCQueue queue) {
        this.queue = queue;
    }

    /**
     * Assign one Persistent object to another
     */
    public void assign(Object o) {
        // Clears this list, adds the same handler objects (not copies) and takes over the other
        // list's owner; any other argument is ignored.
        if (o instanceof MCMessageHandlers) {
            MCMessageHandlers v = (MCMessageHandlers) o;

            clear();

            Enumeration e = v.elements();
            while (e.hasMoreElements()) {
                add(e.nextElement());
            }
            setOwner(v.getOwner());
        }
    }
}
