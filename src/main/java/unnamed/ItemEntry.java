/*
 * Holds one item record, filled by readFrom from a DataInputStream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ItemEntry
{
  public int id;
  public String name;
  public String description;
  public int quantity;
  public int price;

  /**
   * Fields are read in the stream's fixed order: id, name, description, quantity, price.
   */
  public void readFrom(DataInputStream in) throws IOException
  {
    this.id = in.readInt();
    this.name = in.readUTF();
    this.description = in.readUTF();
    this.quantity = in.readInt();
    this.price = in.readInt();
  }
}
