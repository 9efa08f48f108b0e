// A plain stand-in for the game server, which can't be had: one character, held in memory.
package standin;

public class Player {
    public int id;
    public String name;
    public int gender, job, level = 1, exp;
    public int hp = 100, maxHp = 100, mp = 50, maxMp = 50, money = 1000;
    public int mapKey = 1, x, y;
    /** The elder's task (NpcHandler): 0 not taken, 1 taken, 2 timed part done, 3 handed in. */
    public int task;
    public long taskStart;
    public final Inventory inv = new Inventory();

    public Player(int id, String name, int gender) {
        this.id = id;
        this.name = name;
        this.gender = gender;
    }
}
