/*
 * Holds an entry with an id, a numeric kind, a payload object and flags. Kind 6 entries also work
 * as countdown timers. start sets the remaining time, and formatRemaining calls tick to subtract
 * the elapsed wall-clock time before printing the rest as h:mm:ss.
 */
package unnamed;

public class CountdownTimer {
    private int id;
    private int kind;

    private Object payload;

    private int flags;

    private int slot;

    /**
     * Set to the constructor's id and changed only by setInitialId, so it keeps the first id after
     * setId changes id.
     */
    private int initialId;

    private long remainingMillis;

    /**
     * Wall-clock reference for tick. start must run first so that this holds a real time rather
     * than zero.
     */
    private long lastTickMillis;

    /**
     * A kind 3 payload must be a PagedText, and the repeat count is its line count. Every other
     * kind counts as 1.
     */
    public int getRepeat() {
        if (kind == 3) {
            return ((PagedText) payload).getLineCount();
        }
        return 1;
    }

    public CountdownTimer(int id, int kind, Object payload, int flags) {
        this.id = id;
        this.kind = kind;
        this.payload = payload;
        this.flags = flags;
        this.initialId = id;
        // A kind 5 payload string "num##num##name##description" becomes an ItemInfo, and the kind
        // changes to 1. Non-numeric fields or fewer than four parts throw. The second number is
        // truncated to a byte.
        if (kind == 5) {
            String[] parts = ConnectTask.splitString(payload.toString(), "##");
            int iconId = Integer.parseInt(parts[0]);
            int kindId = Integer.parseInt(parts[1]);
            String name = parts[2];
            String description = parts[3];
            ItemInfo item = new ItemInfo();
            item.iconId = iconId;
            item.name = name;
            item.description = description;
            item.kindId = (byte) kindId;
            this.payload = item;
            this.kind = 1;
        }
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getKind() {
        return this.kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public Object getPayload() {
        return this.payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getInitialId() {
        return this.initialId;
    }

    public void setInitialId(int initialId) {
        this.initialId = initialId;
    }

    public int getSlot() {
        return this.slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    /**
     * Converts seconds to milliseconds (90 gives 90000) and resets the tick reference to now, so
     * the first tick measures from this call.
     */
    public void start(long seconds) {
        this.remainingMillis = seconds * 1000L;
        this.lastTickMillis = System.currentTimeMillis();
    }

    /**
     * Only kind 6 counts down. Each call subtracts the time since the previous tick and moves the
     * reference forward, so repeated calls never count the same interval twice.
     */
    public void tick() {
        if (this.kind != 6)
            return;
        this.remainingMillis -= System.currentTimeMillis() - this.lastTickMillis;
        this.lastTickMillis = System.currentTimeMillis();
    }

    public String formatRemaining() {
        if (this.kind != 6)
            return "";
        tick();
        // Example: 3725000 ms left gives 3725 s, which is 5 seconds, 2 minutes and 1 hour, shown
        // as "1:02:05". After expiry the value goes negative, and the clamps below make a
        // just-expired timer show "0:00:00".
        int totalSeconds = (int) (this.remainingMillis / 1000L);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;
        if (seconds < 0) {
            seconds = 0;
        }
        if (minutes < 0) {
            minutes = 0;
        }
        String minStr = String.valueOf(minutes);
        String secStr = String.valueOf(seconds);
        if (minStr.length() < 2) {
            minStr = "0" + minStr;
        }
        if (secStr.length() < 2) {
            secStr = "0" + secStr;
        }
        return "" + hours + ":" + minStr + ":" + secStr;
    }
}
