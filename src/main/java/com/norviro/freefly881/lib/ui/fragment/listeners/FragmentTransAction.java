/*
 * Keeps one process-wide listener and the most recently opened fragment in static fields. Remove
 * and open requests go to whichever listener setTransAction installed last. Calls made before any
 * listener is set are dropped without effect.
 */
package com.norviro.freefly881.lib.ui.fragment.listeners;

import android.app.Fragment;

/**
 * Transaction with fragments.
 */
public class FragmentTransAction {
    private static Fragment lastFragment;
    private static TransActionInterface listener;

    private FragmentTransAction() {}

    public static void setTransAction(TransActionInterface listener) {
        FragmentTransAction.listener = listener;
    }

    public static void removeFragment(Fragment removedFragment) {
        if(listener != null) listener.removeFragment(removedFragment);
    }

    public static void openFragment(Fragment newFragment) {
        // lastFragment is recorded only when a listener exists, so an ignored open leaves the
        // previous value in place.
        if(listener != null) {
            lastFragment = newFragment;
            listener.openFragment(newFragment);
        }
    }

    public static Fragment getLastFragment() {
        return lastFragment;
    }

    public static void nullLastFragment() {
        lastFragment = null;
    }

    public interface TransActionInterface{
         void removeFragment(Fragment removedFragment);
         void openFragment(Fragment newFragment);
    }
}
