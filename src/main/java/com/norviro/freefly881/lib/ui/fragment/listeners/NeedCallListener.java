package com.norviro.freefly881.lib.ui.fragment.listeners;

public interface NeedCallListener {

    /**
     * Initiate call to choose number.
     *
     * @param callee the number to call
     */
    void initCall(String callee);

}
