/*
 * Keeps listeners in an ArrayList and fires an event by passing each one to a FireHandler that the
 * caller supplies.
 */
package com.norviro.freefly881.lib.ui.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners of one kind. fireEvent hands each of them, in the order they were added, to the
 * handler that calls them.
 */
public class ListenerList<L> {
    private List<L> listenerList = new ArrayList<L>();

    public interface FireHandler<L> {
        void fireEvent(L listener);
    }

    public void add(L listener) {
        // There is no duplicate check: a listener added twice is called twice, and remove takes
        // out only one occurrence.
        listenerList.add(listener);
    }

    public void remove(L listener) {
        listenerList.remove(listener);
    }

    public void fireEvent(FireHandler<L> fireHandler) {
        // A copy, so a listener may remove itself while the event is delivered.
        List<L> copy = new ArrayList<L>(listenerList);
        for (L l : copy) {
            fireHandler.fireEvent(l);
        }
    }
}
