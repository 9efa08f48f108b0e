/*
 * Keeps settings in one static Hashtable shared across the program, keyed by string, with ints
 * stored as boxed Integer values. Reading an absent key returns 0 from getInt, "" from getString
 * and null from get. getString instead reads keys that begin with "MIDlet" from the MIDlet's
 * application properties.
 */
package unnamed;

import com.galvoria.monster.MonsterMIDlet;

import java.util.Hashtable;

public class Settings {
    private static Hashtable values = new Hashtable();

    public static void putInt(String key,int value)
    {
        values.put(key,new Integer(value));
    }

    public static void put(String key,Object value)
    {
        values.put(key,value);
    }

    public static void remove(String key)
    {
        values.remove(key);
    }

    public static int getInt(String key)
    {
        int ret = 0;
        if (values.containsKey(key)) {
           ret =(((Integer)values.get(key))).intValue();
        }
        return ret;
    }

    public static String getString(String key)
    {
        String ret = "";
        if (key.startsWith("MIDlet")) {
            // The 6-letter prefix is dropped, so "MIDlet-Name" asks for the property "-Name".
            String appProp = key.substring(6);
            ret = MonsterMIDlet.instance.getAppProperty(appProp);
            System.out.println(ret);
        }
        else
        {
            if (values.containsKey(key)) {
                ret = (String)values.get(key);
            }
        }

        return ret;
    }

    public static Object get(String key)
    {
        return values.get(key);
    }
}
