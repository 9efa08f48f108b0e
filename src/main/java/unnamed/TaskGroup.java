/*
 * Holds one task group with its metadata, its Task list and its RewardEntry list. toDisplayText
 * turns the tasks into colour-tagged lines. checkSync asks the server about the group when a type
 * 7 task reports its time is up, throttled by a shared timestamp. toBytes and readFrom write and
 * read the same field order, and each list is prefixed with a one-byte count.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class TaskGroup {

    /**
     * Index 0 is empty, and toDisplayText adds no header line break for it.
     */
    public static final String[] TYPE_NAMES = new String[] {"" , "循环任务" , "日常任务" , "服务器收集任务"};

    public int id;                // task group id
    public String name;               // task group name
    public int type;
    public String description;
    public String startTime;
    public String endTime;
    public int reward;
    public int taskType = 0;          // index into TYPE_NAMES
    public byte status;
    public Vector tasks = new Vector(); // list of Task
    public Vector rewards = new Vector(); // list of RewardEntry

    /**
     * Starting at -1 lets the first checkSync send at once, since any current time minus -1
     * exceeds 30000.
     */
    private long lastSync = -1;

    /**
     * Each task becomes <c + hex colour> text </c>, using palette 9 while incomplete and 10 once
     * complete, with line breaks only between tasks.
     */
    public String toDisplayText() {
        String text = TYPE_NAMES[taskType];
        if (taskType != 0)
            text += "\n";
        for (int i = 0; i < tasks.size(); i++) {
            Task task = (Task) tasks.elementAt(i);
            String color = Integer.toHexString(UiDrawer.colorPalette[9]);
            if (task.isComplete()) {
                color = Integer.toHexString(UiDrawer.colorPalette[10]);
            }
            text += "<c" + color + ">" + task.describe() + "</c>";
            if (i < tasks.size() - 1) {
                text += "\n";
            }
        }
        return text;
    }

    public void checkSync() {
        for (int i = 0; i < tasks.size(); i++) {
            Task task = (Task)tasks.elementAt(i);
            if (task.type == 7 && task.isTimeUp()) {
                // One timestamp covers the whole group, so several timed-up tasks in one call
                // still send a single packet, and later calls stay silent for 30 s.
                if (System.currentTimeMillis() - lastSync > 30000) {
                    lastSync = System.currentTimeMillis();
                    try {
                        Packet pkt = new Packet((byte)0x11, (byte)0x0D);
                        pkt.writeInt(this.id);
                        ConnectTask.sendPacket(pkt);
                    } catch (IOException e) {}
                }
            }
        }
    }

    /**
     * Linear scan returning the first task with that id, or null if none matches.
     */
    public Task findTask(int taskId) {
        for (int i = 0; i < tasks.size(); i++) {
            Task task = (Task)tasks.elementAt(i);
            if (task.taskId == taskId) {
                return task;
            }
        }
        return null;
    }

    /**
     * The layout is the one readFrom expects. Counts are written as one byte and wrap above 255.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(id);
            dos.writeInt(reward);
            dos.writeByte(type);
            dos.writeByte(taskType);
            dos.writeByte(status);
            dos.writeUTF(name);
            dos.writeUTF(description);
            dos.writeUTF(startTime);
            dos.writeUTF(endTime);
            dos.writeByte(tasks.size());
            for (int i = 0; i < tasks.size(); i++) {
                Task task = (Task)tasks.elementAt(i);
                dos.write(task.toBytes());
            }
            dos.writeByte(rewards.size());
            for (int i = 0; i < rewards.size(); i++) {
                RewardEntry reward = (RewardEntry)rewards.elementAt(i);
                dos.write(reward.toBytes());
            }
        } catch (IOException e) {}
        return baos.toByteArray();
    }

    /**
     * Reads fields in the order toBytes writes them. Tasks and rewards are appended without
     * clearing the vectors first, and an IOException leaves whatever was read so far.
     */
    public void readFrom(DataInputStream input) {
        try {
            id = input.readInt();
            reward = input.readInt();
            type = input.readByte();
            taskType = input.readByte();
            status = input.readByte();
            name = input.readUTF();
            description = input.readUTF();
            startTime = input.readUTF();
            endTime = input.readUTF();

            // The count is a signed byte, so a written count of 200 reads back as -56 and the loop
            // reads no tasks.
            byte tcount = input.readByte();
            for (int i = 0; i < tcount; i++) {
                Task task = new Task();
                task.readFrom(input);
                tasks.addElement(task);
            }

            byte rcount = input.readByte();
            for (int i = 0; i < rcount; i++) {
                RewardEntry reward = new RewardEntry();
                reward.readFrom(input);
                rewards.addElement(reward);
            }
        } catch (IOException e) {}
    }
}
