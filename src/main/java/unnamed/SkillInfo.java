/*
 * Holds one skill read from a stream and fetches its description lazily from the server.
 * getDescription returns the instance's cached text, else the text in the static descriptions
 * table under makeKey(skillId, level). If neither is present, it sends a request and returns a
 * fixed message until setDescription stores the reply. Requests are suppressed per instance by
 * descriptionRequested and across instances by the key's entry in lastRequestTimes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class SkillInfo
{
    public int skillId;

    public byte type;

    public byte subType;

    public byte level;

    public short manaCost;

    public byte quality;

    public String name;

    public String description;

    public boolean descriptionRequested = false;

    public static Hashtable lastRequestTimes = new Hashtable();

    public static Hashtable descriptions = new Hashtable();

    /**
     * Fields are read in stream order; subType is present in the stream only when type is 0 and
     * otherwise keeps its previous value. An IOException is swallowed.
     */
    public void readFrom(DataInputStream s)
    {
        try
        {
            skillId = s.readInt();
            type = s.readByte();
            level = s.readByte();
            manaCost = s.readShort();
            quality = s.readByte();
            name = s.readUTF();

            if (type == 0)
                subType = s.readByte();
        }
        catch (IOException e)
        {
        }
    }

    private void ensureDescription()
        throws IOException
    {
        if (description == null && !descriptionRequested)
        {
            sendDescriptionRequest(skillId, level);
            descriptionRequested = true;
        }
    }

    /**
     * Removing the request time lets a later miss for this key send a new request; storing the
     * text makes later lookups hit.
     */
    public static void setDescription(int skillId, byte level, String desc)
    {
        int k = makeKey(skillId, level);

        lastRequestTimes.remove(new Integer(k));
        descriptions.put(new Integer(k), desc);
    }

    /**
     * A request is sent only when no send time is recorded for the key, and the time is recorded
     * right after sending. The packet carries the skill id followed by the level.
     */
    public static void sendDescriptionRequest(int skillId, byte level)
        throws IOException
    {
        if (lastRequestTimes.get(new Integer(makeKey(skillId, level))) == null)
        {
            Packet p = new Packet((byte)18, (byte)26);

            p.writeInt(skillId);
            p.writeByte(level);
            ConnectTask.sendPacket(p);
            lastRequestTimes.put(new Integer(makeKey(skillId, level)), new Integer((int)System.currentTimeMillis()));
        }
    }

    // skill id in the upper bits, level in the low 8 bits
    public static int makeKey(int id, int level)
    {
        // Example: id 5 and level 3 give 1283. Keys stay distinct only while the level fits in
        // 0..255.
        return id << 8 | level;
    }

    public String getDescription()
    {
        if (description != null)
        {
            return description;
        }

        // A description fetched for another instance with the same id and level is found here and
        // cached on this one.
        String str = (String)descriptions.get(new Integer(makeKey(skillId, level)));

        if (str == null)
        {
            try
            {
                ensureDescription();
            }
            catch (Exception e)
            {
            }

            // Request failures are ignored, and the caller gets this fixed message until the text
            // arrives.
            return "\u6b63\u5728\u4e0b\u8f7d\u6280\u80fd\u4fe1\u606f...";
        }

        description = str;
        return description;
    }
}
