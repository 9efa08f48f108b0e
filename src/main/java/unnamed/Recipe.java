/*
 * Holds one crafting recipe decoded from a stream: a packed int split into two kind and value
 * pairs, two material names, a rarity byte and a result name. read does not set hasFirst and
 * hasSecond. getMissingText uses them to list the missing materials inside a <c…></c> markup span.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Recipe
{

     public String firstMaterial;
     public String secondMaterial;
     public String resultName;
     public byte rarity;
     public boolean craftable;
     public boolean hasFirst;
     public boolean hasSecond;
     public int packedValue;
     public int firstKind;
     public int secondKind;
     public int firstValue;
     public int secondValue;

     public void read(DataInputStream input) throws IOException
     {
          // Bits 30-31 hold firstKind (arithmetic shift, so a set top bit makes it negative),
          // 16-29 firstValue, 14-15 secondKind and 0-13 secondValue. For example, 0x40030005 gives firstKind 1,
          // firstValue 3, secondKind 0, secondValue 5.
          this.packedValue = input.readInt();
          this.firstKind = this.packedValue >> 30;
          this.firstValue = this.packedValue >> 16 & 16383;
          this.secondKind = (this.packedValue & 65535) >> 14;
          this.secondValue = this.packedValue & 16383;
          // The reads must stay in this order to match the stream layout; reordering them would
          // shift every later field.
          this.firstMaterial = input.readUTF();
          this.secondMaterial = input.readUTF();
          this.rarity = input.readByte();
          this.resultName = input.readUTF();
     }

     public String getTitle()
     {
          return "合成：" + this.resultName;
     }

     public String getMissingText()
     {
          String text = "<cff0000>合成条件不满足，缺少 ";
          // With both flags false, the text names the first material, then "和 ", then the second
          // material. With only one false, it names just that one.
          if (!this.hasFirst)
          {
               text = text + this.firstMaterial + " ";
               if (!this.hasSecond)
               {
                    text = text + "和 ";
               }
          }

          if (!this.hasSecond)
          {
               text = text + this.secondMaterial + " ";
          }

          text = text + "</c>";
          return text;
     }
}
