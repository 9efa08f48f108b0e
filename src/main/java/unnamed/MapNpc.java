/*
 * Holds one map NPC read from a binary stream and handles its drawing and its occlusion lookup
 * against the tile map. readFrom fills the fields in stream order. drawSprite renders the current
 * animation frame centred on the NPC's tile, and drawName shows the name only when the player is
 * near. collectBlocksInRegion scans the MapManager tile layers under the frame's footprint for
 * layer entries whose row plus category lies below the NPC's foot row. Frame choice and frame size
 * both follow GameView.frameCounter, so every size-dependent result changes as the animation
 * advances.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MapNpc
{
  public int id;
  public short tileX;
  public short tileY;
  public short facing;
  public short iconId;
  public short iconIndex;
  public String name;
  public String talkText;
  public boolean hasTalk;

  /**
   * The frame index advances every two ticks of frameCounter and cycles through 0..4;
   * getFrameHeight uses the same index so width and height always describe one frame.
   */
  public int getFrameWidth()
  {
    return UiDrawer.doorImages.getFrameWidth(GameView.frameCounter / 2 % 5);
  }

  public int getFrameHeight()
  {
    return UiDrawer.doorImages.getFrameHeight(GameView.frameCounter / 2 % 5);
  }

  /**
   * Tiles are 16 pixels square; pixelTop is the bottom edge of the sprite and rows are walked
   * upward from it. Each hit is packed as tile index in the low 16 bits and layer index above
   * them, in scan order.
   */
  public int[] collectBlocksInRegion(int pixelLeft, int pixelTop)
  {
    Vector blocks = new Vector();

    // Widening by the offset inside the first tile lets whole columns cover the frame, e.g. frame
    // width 20 at pixelLeft 37 gives 25 pixels, start column 2, and 25/16 rounded up gives 2
    // columns covering pixels 32..63.
    int regionWidth = getFrameWidth() + pixelLeft % 16;
    // Example: pixelTop 48 and frame height 30 give 46 pixels, start row 3, and 3 rows after
    // rounding up, so rows 3, 2 and 1 are scanned.
    int regionHeight = getFrameHeight() + 16 - pixelTop % 16;
    int startTileCol = pixelLeft / 16;
    int startTileRow = pixelTop / 16;
    int totalCols = regionWidth / 16;
    int totalRows = regionHeight / 16;

    if (regionWidth % 16 != 0)
      totalCols++;
    if (regionHeight % 16 != 0) {
      totalRows++;
    }

    for (int row = totalRows - 1; row >= 0; row--) {
      for (int col = totalCols - 1; col >= 0; col--) {
        short absoluteIndex = (short) ((startTileRow - row) * MapManager.mapWidth + col + startTileCol);

        // Indexes outside the layer array are skipped, and so are columns past the map width,
        // which would otherwise wrap into the next row.
        if ((absoluteIndex < 0) || (absoluteIndex >= MapManager.tileLayers.length)
          || (col + startTileCol >= MapManager.mapWidth))
        {
          continue;
        }

        short[] layers = MapManager.tileLayers[absoluteIndex];
        for (int l = layers.length - 1; l >= 0; l--) {
          int cat = MapManager.tileCategory(layers[l]);
          int catRow = absoluteIndex / MapManager.mapWidth + cat;
          // Only layer entries whose tile row plus category reaches beyond the foot row are kept.
          if (catRow > startTileRow)
          {
            // low 16 bits: tile index, high bits: layer index
            blocks.addElement(new Integer(absoluteIndex | l << 16));
          }

        }
      }
    }
    int[] result = new int[blocks.size()];

    int size = blocks.size();

    int count = 0;
    // Copies the hits into the array in the order they were found.
    for (int i = 0; i < size; i++) {
      result[(count++)] = ((Integer)blocks.elementAt(i)).intValue();
    }
    return result;
  }

  public int[] collectVisibleBlocks()
  {
    Vector blocks = new Vector();
    // The left edge and bottom passed here match the HCENTER and BOTTOM anchor used by drawSprite,
    // so the scanned region is the area the sprite covers.
    int[] hits = collectBlocksInRegion(this.tileX * 16 + 8 - getFrameWidth() / 2, this.tileY * 16 + 16);

    int size = hits.length;

    for (int i = 0; i < size; i++) {
      if (hits[i] < 0)
        continue;
      blocks.addElement(new Integer(hits[i]));
    }
    return hits;
  }

  /**
   * Fields must be read in exactly this order to match the stream; an IOException is swallowed and
   * leaves later fields at their previous values.
   */
  public void readFrom(DataInputStream in)
  {
    try {
      this.id = in.readInt();
      this.tileX = in.readShort();
      this.tileY = in.readShort();
      this.facing = in.readShort();
      this.name = in.readUTF();
      this.iconId = in.readShort();
      this.iconIndex = in.readShort();

      this.talkText = in.readUTF();

      // hasTalk is set only when the talk text is non-empty.
      this.hasTalk = (!this.talkText.equals(""));
    }
    catch (IOException e)
    {
    }
  }

  public void drawName(Graphics g)
  {
    int x = AppConfig.player.x + AppConfig.player.getSpriteWidth() / 2;
    int y = AppConfig.player.y;

    int tx = this.tileX * 16 + 8;
    int ty = this.tileY * 16 + 16;

    // Compares the squared distance from the player's horizontal centre to the NPC's foot point,
    // so 6400 means within 80 pixels.
    if ((x - tx) * (x - tx) + (y - ty) * (y - ty) < 6400) {
      g.setFont(ConnectTask.font);

      tx -= MapManager.cameraX;
      ty -= MapManager.cameraY;

      // Centres the name on the tile, then clamps the left edge to 1 so a name near the screen's
      // left side stays visible.
      tx -= ConnectTask.font.stringWidth(this.name) / 2;

      if (tx <= 1)
        tx = 1;
      // The name is drawn one font height above the NPC's foot point.
      UiDrawer.drawStyledText(g, this.name, tx, ty - ConnectTask.fontHeight,
        16776960, 0);
    }
  }

  public void drawSprite(Graphics g)
  {
    // The frame is centred on the tile and stands on its lower edge.
    UiDrawer.doorImages.drawFrameWithAnchor(g, GameView.frameCounter / 2 % 5, 
      this.tileX * 16 - 
      MapManager.cameraX + 8, this.tileY * 
      16 - MapManager.getScrollY() + 16, 0, 
      Graphics.HCENTER | Graphics.BOTTOM);
  }
}
