/*
 * Tracks a named countdown read from a stream, lowering remainingMs by wall-clock time on each
 * tick and formatting it as hours and minutes. State 1 freezes it: tick does nothing and
 * formatTime prints the raw number.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Countdown {

    public byte state;
    public String label;
    public long remainingMs;
    public long lastTick;

    public Countdown() {
        lastTick = System.currentTimeMillis();
    }

    public String formatTime() {
        if(state != 1) {
            // Minutes round up by one: 3,599,999 ms gives 59 + 1 = 60, shown as 1:00, and 0 ms
            // shows 0:01.
            int totalMinutes = (int)(remainingMs / 1000L / 60L) + 1;
            int minutes = totalMinutes % 60;
            int hours = totalMinutes / 60;
            String minuteText = String.valueOf(minutes);
            if(minuteText.length() < 2) {
                minuteText = "0" + minuteText;
            }
            return hours + ":" + minuteText;
        } else {
            return String.valueOf(remainingMs);
        }
    }

    public void subtract(int ms) {
        remainingMs -= ms;
    }

    public void tick() {
        if(state == 1) {
            return;
        } else {
            remainingMs -= System.currentTimeMillis() - lastTick;
            lastTick = System.currentTimeMillis();
        }
    }

    public void readFrom(DataInputStream in) {
        try {
            state = in.readByte();
            label = in.readUTF();
            remainingMs = in.readLong();
        }
        catch(IOException _ex) { }
    }
}
