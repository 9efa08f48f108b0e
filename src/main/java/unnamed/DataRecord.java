/*
 * Plain mutable record of public fields with no behaviour of its own; callers read and write the
 * fields directly.
 */
package unnamed;

public class DataRecord
{
    public String name;

    public String guild;

    public String clan;

    public int id;

    public int level;

    public int exp;

    public boolean online;

    public boolean vip;
}
