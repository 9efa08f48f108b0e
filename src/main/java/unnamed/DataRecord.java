package unnamed;

/**
 * Plain holder of public fields; nothing here sets or checks them.
 */
public class DataRecord
{
    public String icon;

    public String title;

    public String text;

    public int cost;

    public int level;

    public int count;

    public boolean visible;

    public boolean locked;
}
