/*
 * Indexes a packed resource archive laid out as a 3-byte magic, an int giving where the data
 * section starts, a short entry count, one index record per entry (name, short version, int offset
 * relative to the data section, int size), and then the data. The path constructor keeps
 * int[]{version, absolute offset, size} per entry and rereads the classpath resource on every
 * getData. The byte-array constructor copies each entry's bytes up front as Object[]{Integer
 * version, byte[]}. merge and toBytes work on that copied form, and toBytes writes the layout the
 * constructors read. Keys carry a leading slash, which toBytes strips again.
 */
package unnamed;

import com.galvoria.monster.MonsterMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ResourceArchive
{

    private Hashtable entries;

    private String path;

    /**
     * 0 means entries hold copied bytes in Object[] pairs; 1 means entries hold int[] offsets into
     * the resource named by path. getVersion and getData cast by this value.
     */
    private byte mode;

    private DataInputStream openStream()
    {
        InputStream is = MonsterMIDlet.instance.getClass().getResourceAsStream(path);

        return new DataInputStream(is);
    }

    public ResourceArchive(String path)
        throws IOException
    {
        entries = new Hashtable();
        mode = 0;

        entries.clear();
        this.path = path;

        DataInputStream s = openStream();
        mode = 1;
        // Skips the 3-byte magic without checking it.
        s.skip(3L);

        int dataOffset = s.readInt();
        short count = s.readShort();
        for (int i = 0; i < count; i++)
        {
            String key = (new StringBuffer()).append("/").append(s.readUTF()).toString();
            short version = s.readShort();
            // Stored offsets are absolute, e.g. a data section starting at 40 and a relative
            // offset of 12 give 52, which getData later skips to.
            int offset = dataOffset + s.readInt();
            int size = s.readInt();
            int e[] = {
                version, offset, size
            };
            entries.put(key, e);
        }
        s.close();

    }

    public ResourceArchive(byte data[])
        throws IOException
    {
        entries = new Hashtable();
        entries.clear();
        DataInputStream s = new DataInputStream(new ByteArrayInputStream(data));
        s.skip(3L);

        int dataOffset = s.readInt();
        short count = s.readShort();
        for (int i = 0; i < count; i++)
        {
            String key = (new StringBuffer()).append("/").append(s.readUTF()).toString();
            short version = s.readShort();
            int offset = dataOffset + s.readInt();
            int size = s.readInt();
            // A fresh stream over the whole array is opened for each entry so skip(offset) counts
            // from the start of the archive.
            DataInputStream s2 = new DataInputStream(new ByteArrayInputStream(data));
            byte buff[] = new byte[size];
            s2.skip(offset);
            s2.readFully(buff);
            entries.put(key, new Object[] {
                                new Integer(version), buff
                            });
        }

    }

    /**
     * Builds a name to Integer version table for every entry; it works in either mode through
     * getVersion.
     */
    public Hashtable getVersions()
    {
        Hashtable ret = new Hashtable();
        Enumeration enumer = entries.keys();
        while (enumer.hasMoreElements())
        {
            String name = (String)enumer.nextElement();
            int version = getVersion(name);
            ret.put(name, new Integer(version));
        }
        return ret;
    }

    /**
     * Returns 0 for an unknown name in both modes.
     */
    public int getVersion(String fileName)
    {
        if (mode == 0)
        {
            Object obj[] = (Object [])entries.get(fileName);
            if (obj != null)
            {
                return ((Integer)obj[0]).intValue();
            } else
            {
                return 0;
            }
        }
        int info[] = (int [])entries.get(fileName);
        if (info == null)
            return 0;
        else
            return info[0];
    }

    /**
     * In mode 0 the stored array itself is returned. In mode 1 the resource is reopened and the
     * entry's bytes are read at its absolute offset; on an IOException the buffer is returned as
     * far as it was filled. An unknown name gives null.
     */
    public byte[] getData(String fileName)
    {
        if (mode == 0)
        {
            Object obj[] = (Object [])entries.get(fileName);
            if (obj == null)
                return null;
            else
                return (byte[])obj[1];
        }
        if (mode == 1)
        {
            int info[] = (int [])entries.get(fileName);
            if (info == null)
                return null;
            byte ret[] = new byte[info[2]];
            try
            {
                DataInputStream s = openStream();
                s.skip(info[1]);
                s.readFully(ret);
                s.close();
            }
            catch (IOException e)
            {
                return ret;
            }
            return ret;
        } else
        {
            return null;
        }
    }

    public void removeEntry(String fileName)
    {
        entries.remove(fileName);
    }

    /**
     * Adds entries this archive lacks and replaces an entry only when the other archive's version
     * is strictly higher. For example, version 3 here is replaced by version 5 but kept against
     * another 3. The other archive's pair objects are stored here, not copied. An archive opened
     * from a path is left unchanged.
     */
    public void merge(ResourceArchive other)
    {
        if (mode == 1)
            return;
        Enumeration enumer = other.entries.keys();
        while (enumer.hasMoreElements())
        {
            String name = (String)enumer.nextElement();

            Object vA[] = (Object [])other.entries.get(name);
            Object vB[] = (Object [])entries.get(name);
            Integer verA = (Integer)vA[0];
            if (vB == null)
            {
                entries.put(name, other.entries.get(name));
            } else
            {
                Integer verB = (Integer)vB[0];
                if (verA.intValue() > verB.intValue())
                {
                    entries.put(name, other.entries.get(name));
                }
            }
        }
    }

    public byte[] toBytes()
        throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(bo);
        s.write(new byte[] {
                       80, 75, 71
                   });
        // Placeholder for the data section start, patched once the header and index length are
        // known.
        s.writeInt(0);
        s.writeShort(entries.size());
        int dataOffset = 0;
        for (Enumeration enumer = entries.keys(); enumer.hasMoreElements();)
        {
            String name = (String)enumer.nextElement();
            Object d[] = (Object [])entries.get(name);
            Integer ver = (Integer)d[0];
            byte data[] = (byte[])d[1];
            s.writeUTF(name.substring(1));
            s.writeShort(ver.intValue());
            // Offsets are written relative to the data section, e.g. entries of 10 and 4 bytes get
            // 0 and 10.
            s.writeInt(dataOffset);
            s.writeInt(data.length);
            dataOffset += data.length;
        }

        // Data is written in a second enumeration of the same unmodified table, so its order
        // matches the offsets written in the index.
        for (Enumeration enumer = entries.keys(); enumer.hasMoreElements();)
        {
            String name = (String)enumer.nextElement();
            byte data[] = (byte[])((Object [])entries.get(name))[1];
            s.write(data);
        }

        byte temp[] = bo.toByteArray();
        // Total length minus data length is the header plus index length, e.g. 114 bytes with 14
        // of data gives 100.
        int dataOffs = temp.length - dataOffset;
        bo = new ByteArrayOutputStream();
        s = new DataOutputStream(bo);
        s.writeInt(dataOffs);
        s.flush();
        byte intBs[] = bo.toByteArray();
        byte ret[] = temp;
        // patch the header and index length into the int placeholder after the 3-byte magic
        for (int i = 0; i < intBs.length; i++)
            ret[i + 3] = intBs[i];

        return ret;
    }
}
