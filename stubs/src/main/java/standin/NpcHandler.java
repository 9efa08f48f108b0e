// A plain stand-in for the game server, which can't be had: talking to the elder of map 1 (ui_npc),
// one task group (a talk task and a timed task) taken and handed in there, a watchman spawned
// while the timed task runs (talks on contact: an NPC_TIP; hidden, then removed), and a buff.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NpcHandler implements Handler {
    /** MapData's elder in map 1 (talks on OK) and the watchman spawned beside it (on contact). */
    public static final int ELDER = 1 * 100 + 50, WATCH = ELDER + 1;
    static final int GROUP = 7, TALK = 1, TIMED = 2, TIMED_SECONDS = 20;

    public boolean handle(Session s, Msg m) throws IOException {
        if (m.is(17, 14)) {
            talk(s, m.nextInt(), m.nextByte());
        } else if (m.is(18, 1)) {
            int key = m.nextShort();
            if (key == 1 && !Integer.valueOf(1).equals(s.data.put("npc.map", key))) enterMap(s);
            else s.data.put("npc.map", key);
            return false; // the map's handler keeps the position
        } else if (m.is(17, 13)) {
            System.out.println("    timed task due: group " + m.nextInt());
            if (state(s) == 1) {
                s.player.task = 2;
                s.send(new Msg(17, 33).addInt(GROUP << 16 | TIMED).addUTF("限时任务完成").addInt(TIMED_SECONDS).addByte(3));
                s.send(marks(ELDER, 3));
                s.send(new Msg(17, 27).addInt(WATCH)); // the watch is over: hidden, no longer talks
            } else { // sent again every 30 s until handed in, or crossing the hand-in: answered, without a chat line
                s.send(new Msg(17, 33).addInt(GROUP << 16 | TIMED).addUTF("").addInt(TIMED_SECONDS).addByte(3));
            }
        } else {
            return false;
        }
        return true;
    }

    static int state(Session s) {
        return s.player == null ? 0 : s.player.task;
    }

    /** 17.14: option 0 opens the talk, others answer the options ui_npc showed. */
    void talk(Session s, int npc, int option) throws IOException {
        int st = state(s);
        if (npc == WATCH) {
            s.send(new Msg(17, 18).addUTF("NPC_TIP").addUTF("守夜中，别打扰。时辰到了就回去找村长。").addByte(1).addInt(0));
        } else if (npc != ELDER) {
            s.send(Msg.error(17, 14, 1, "对方不在这里"));
            return;
        } else if (option == 0 && st == 3) {
            s.send(new Msg(17, 18).addUTF("村长").addUTF("多谢你的帮助，村子平安了。").addByte(1).addInt(3000));
        } else if (option == 0) {
            boolean taken = st != 0;
            s.send(new Msg(17, 15).addUTF("ui_npc").addBytes(new byte[0]));
            s.send(new Msg(17, 14).addInt(ELDER)
                    .addUTF(taken ? "守夜的时辰到了吗？到了就来交差吧。" : "年轻人，村口最近不太平。你愿意替我守一会儿夜，再回来告诉我吗？")
                    .addStringArray(taken ? new String[] { "完成任务", "离开" } : new String[] { "接受任务", "任务详情", "离开" })
                    .addUTF(taken ? "" : "提示：站到NPC身边按5键交谈（按确定键关闭提示）"));
        } else if (option == 1 && st == 0) {
            s.player.task = 1;
            s.player.taskStart = System.currentTimeMillis();
            s.send(new Msg(17, 5).addInt(GROUP).addBytes(group(s.player)).addByte(0));
            s.send(marks(ELDER, 2));
            s.send(new Msg(17, 30).addBytes(watchman()));
            s.send(new Msg(18, 29).addBytes(buff()));
            s.send(new Msg(17, 33).addInt(GROUP << 16 | TALK).addUTF("与村长交谈 [0/1]").addInt(0).addByte(1));
        } else if (option == 2 && st == 0) { // the details, in ui_npctask's MenuScreen
            s.send(new Msg(17, 15).addUTF("ui_npctask").addBytes(new byte[0]));
            String[] rows = { "村口守夜", "替村长守夜" + TIMED_SECONDS + "秒，再回去告诉他。守夜时别打扰守夜人。", "奖励：", "100", "限时 " };
            int[] kinds = { -1, 3, 0, 2, 6, 9 };
            for (int i = 0; i < kinds.length; i++)
                s.send(new Msg(17, 14).addInt(kinds[i]).addUTF(i < rows.length ? rows[i] : "").addInt(TIMED_SECONDS * 1000));
        } else if (option == 1 && st == 1) {
            s.send(new Msg(17, 18).addUTF("村长").addUTF("还没到时辰呢，再等等。").addByte(1).addInt(3000));
        } else if (option == 1 && st == 2) {
            s.player.task = 3;
            s.player.money += 100;
            s.send(new Msg(17, 33).addInt(GROUP << 16 | TALK).addUTF("与村长交谈 [1/1]").addInt(1).addByte(3));
            s.send(new Msg(17, 33).addInt(GROUP).addUTF("").addInt(-1).addByte(3));
            s.push(Blobs.playerMsg(s.player)); // the client's money too; after the 17.33s, as it drops the group
            s.send(new Msg(17, 5).addInt(GROUP).addBytes(new byte[0]).addByte(1));
            s.send(new Msg(17, 29).addInt(WATCH));
            s.send(new Msg(17, 6).addBool(true).addIntArray(new int[0]).addBytes(new byte[0]));
            s.send(new Msg(17, 18).addUTF("任务完成").addUTF("获得 100 金钱").addByte(1).addInt(3000));
        }
        s.send(new Msg(17, 31));
    }

    /** Map 1 entered: the elder's marker, and the watchman while the task runs. */
    static void enterMap(Session s) throws IOException {
        int st = state(s);
        s.send(st == 3 ? new Msg(17, 6).addBool(true).addIntArray(new int[0]).addBytes(new byte[0]) : marks(ELDER, st + 1));
        if (st == 1) s.send(new Msg(17, 30).addBytes(watchman()));
    }

    /** Npc.readFrom: beside the elder, raw flag 2 (talks on contact). */
    public static byte[] watchman() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(WATCH);
        d.writeUTF("守夜人");
        d.writeShort(0);
        d.write(new byte[] { 16, 6, 5, 2, 0, 0, 0 });
        return b.toByteArray();
    }

    /** 17.6: one NPC's task marker (1 offered, 2 taken, 3 ready to hand in). */
    static Msg marks(int npc, int state) {
        return new Msg(17, 6).addBool(false).addIntArray(new int[] { npc }).addBytes(new byte[] { (byte) state });
    }

    /** TaskGroup.readFrom: the talk task (type 4), the timed task (type 7: the seconds left) and 100 money. */
    public static byte[] group(Player p) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(GROUP);
        d.writeInt(100);
        d.writeByte(0); // type 0: the client shows "接受任务：name"
        d.writeByte(0);
        d.writeByte(1);
        d.writeUTF("村口守夜");
        d.writeUTF("替村长守夜，再回去交差。");
        d.writeUTF("");
        d.writeUTF("");
        d.writeByte(2);
        d.writeInt(TALK);
        d.writeByte(4);
        d.writeByte(1);
        d.writeUTF("回去告诉");
        d.writeUTF("村长");
        d.writeInt(TIMED);
        d.writeByte(7);
        d.writeByte(p.task == 2 ? 3 : 1);
        d.writeInt(p.task == 2 ? 0 : TIMED_SECONDS - (int) ((System.currentTimeMillis() - p.taskStart) / 1000));
        d.writeByte(1);
        d.writeByte(2);
        d.writeInt(100);
        return b.toByteArray();
    }

    /** Countdown.readFrom: a blessing of 90 s (the HUD shows whole minutes, rounded up). */
    static byte[] buff() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(0);
        d.writeUTF("祝福");
        d.writeLong(90 * 1000L);
        return b.toByteArray();
    }
}
