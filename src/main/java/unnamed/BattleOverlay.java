/*
 * Empties BattleController's shared effect list and its pending event queue together, in one
 * static call.
 */
package unnamed;

public class BattleOverlay {
    /**
     * Drops the battle actions painted over the map (BattleController.render, phase 9) and any
     * queued ones, so nothing of an ended battle is replayed or drawn.
     */
    public static void clear() {
        BattleController.effects.removeAllElements();
        BattleController.pendingEvents.removeAllElements();
    }
}
