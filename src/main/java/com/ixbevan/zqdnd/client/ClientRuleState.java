/*
 * Keeps a client-side table of per-rule state records, keyed by rule id. Every member is static,
 * so all callers share the one map: put replaces the whole record for an id, get reads it back,
 * and clear empties the table.
 */
package com.ixbevan.zqdnd.client;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ClientRuleState {
    public record State(long cooldown, int counter, int modifierCount, boolean modifierOnceTriggered, int charge, double chargeMultiplier, int chargeTagRemaining,
                        int solidRemaining, int etherealRemaining, int reaction, long reactionRecoverAt, int kill, int sacrifice) {
    }

    /**
     * A put for an id already present overwrites its record but keeps its first-insertion
     * position. get returns null for an id that was never put or was cleared.
     */
    private static final Map<String, State> STATES = new LinkedHashMap<>();

    private ClientRuleState() {
    }

    public static void put(String id, long cooldown, int counter, int modifierCount, boolean modifierOnceTriggered, int charge, double chargeMultiplier,
                           int chargeTagRemaining, int solidRemaining, int etherealRemaining, int reaction, long reactionRecoverAt, int kill, int sacrifice) {
        STATES.put(id, new State(cooldown, counter, modifierCount, modifierOnceTriggered, charge, chargeMultiplier, chargeTagRemaining,
                solidRemaining, etherealRemaining, reaction, reactionRecoverAt, kill, sacrifice));
    }

    public static State get(String id) {
        return STATES.get(id);
    }

    public static void clear() {
        STATES.clear();
    }
}
