/*
 * Process instance states, each tied to a fixed integer code from 0 to 4, with a static map that
 * turns a code back into its state.
 */
package com.fendenor.onboarding.pam;

import java.util.HashMap;
import java.util.Map;

public enum PAMProcessInstanceState {
    PENDING(0),
    ACTIVE(1),
    COMPLETED(2),
    ABORTED(3),
    SUSPENDED(4);

    private int status;
    private PAMProcessInstanceState(int statusId) {
        this.status = statusId;
    }

    private static final Map<Integer, PAMProcessInstanceState> _map = new HashMap<Integer, PAMProcessInstanceState>();
    static {
        for (PAMProcessInstanceState state : PAMProcessInstanceState.values())
            _map.put(state.status, state);
    }

    public int getValue() {
        return status;
    }

    /**
     * Returns null for any code without a state, such as 5 or -1.
     */
    public static PAMProcessInstanceState from(int pid) {
        return _map.get(pid);
    }
}
