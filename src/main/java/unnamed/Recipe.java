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
     public int type;
     public int quality;
     public int count;
     public int level;

     public void read(DataInputStream input) throws IOException
     {
          // Bits 30-31 hold type (arithmetic shift, so a set top bit makes it negative),
          // 16-29 count, 14-15 quality and 0-13 level. For example, 0x40030005 gives type 1,
          // count 3, quality 0, level 5.
          this.packedValue = input.readInt();
          this.type = this.packedValue >> 30;
          this.count = this.packedValue >> 16 & 16383;
          this.quality = (this.packedValue & 65535) >> 14;
          this.level = this.packedValue & 16383;
          this.firstMaterial = input.readUTF();
          this.secondMaterial = input.readUTF();
          this.rarity = input.readByte();
          this.resultName = input.readUTF();
     }

     public String getTitle()
     {
          return "合成：" + this.resultName;
     }

     /**
      * Lists the missing materials inside a red tag, joined by "和" only when both are missing.
      * With both present, only the header is returned.
      */
     public String getMissingText()
     {
          String text = "<cff0000>合成条件不满足，缺少 ";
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
