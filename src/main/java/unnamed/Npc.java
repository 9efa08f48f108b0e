/*
 * A map NPC loaded by readFrom from a data stream. Each tick it compares the player's distance
 * with chaseRadius to start a chase, and onChase enters battle once the player is within
 * battleRadius. interact sends a talk packet and records the NPC in the shared static talkingNpc
 * and talking fields. NPCs on the player's team skip the chase logic and use Actor's default tick.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Npc extends Actor
  implements Updatable
{
  /**
   * Radii are compared against squared distances, so 16 means the player must be less than 16
   * units away, a squared distance under 256.
   */
  public short chaseRadius = 16;

  public short battleRadius = 8;

  public byte taskState;

  public byte rawFlag, patrolFlag, moveMode;

  public static Npc talkingNpc = null;

  public static boolean talking = false;

  protected void onChase()
  {
    int px = AppConfig.player.getCenterX();
    int py = AppConfig.player.getY();
    // Distance is measured from the NPC's horizontal center. Example: dx 6 and dy 5 give 61, which
    // is at most 64 for battleRadius 8, so battle starts.
    int dx = px - (this.x + this.getSpriteWidth() / 2);
    int dy = py - this.y;
    int distSq = dx * dx + dy * dy;
    moveToward(px, py);
    if(distSq <= battleRadius * battleRadius)
    {           
      BattleController.enter(this);
      setPose((byte)4);
      setState((byte)2);
    }
    // This check can also run in the same call as a battle entry; it writes the same pose and
    // state.
    if(AppConfig.player.cooldown != 0 || BattleController.battleMode != -1)
    {
      setPose((byte)4);
      setState((byte)2);
    }
  }


  public void beforeTick()
  {
    if(sameTeam(AppConfig.player) )
    {
      super.beforeTick();
      return;
    }

    // The NPC being talked to is forced to state 0 every tick, but it can still start a chase
    // below.
    if(talkingNpc == this)
    {
      setState((byte)0);
    }

    int px = AppConfig.player.getCenterX();
    int py = AppConfig.player.getY();
    int dx = px - this.x; 
    int dy = py - this.y;

    // Unlike onChase, this distance uses the NPC's x rather than its center. Only states 0 and 2
    // can start a chase, and only while the player's cooldown is 0.
    if(!GameView.wantsRedraw && (this.getState() == 0 || this.getState() == 2) 
        && this.getState() != 4 && this.chaseRadius > 0 && dx * dx + dy * dy < this.chaseRadius * this.chaseRadius 
        && AppConfig.player.cooldown == 0)
    {
      if(AppConfig.player.role == 1 && AppConfig.party.selectedId != -1)
      {
        return;
      }

      // The position is saved before the state changes to 5, where the chase begins.
      saveHome();
      setPose((byte)5);
      setState((byte)5);

    }
  }

  public Animation createAnim()
  {
    CompositeSprite spr = new CompositeSprite(GameView.loadResource("/npc.ani", false));
    spr.updateParts();
    this.anim = Animation.create(spr, getLastFacing(), this.x, this.y, true);
    return this.anim;
  }

  public void readFrom(DataInputStream in) throws IOException
  {
    this.unitId = in.readInt();
    this.name = in.readUTF();
    setImageKey(in.readShort());
    this.tileX = in.readByte();
    this.tileY = in.readByte();
    // Tile coordinates become pixels at 16 per tile, with y on the tile's lower edge; for example,
    // tile (3, 3) gives x 48 and y 64.
    this.x = (short)(this.tileX * 32 / 2);
    this.y = (short)((this.tileY + 1) * 32 / 2); 
    this.level = in.readByte();
    this.flags |= this.rawFlag = in.readByte(); // bit 2: talks on contact (MapManager.updateInteraction)
    this.teamId = in.readByte();
    // A non-positive count adds no waypoints, leaving path null.
    byte n = in.readByte();
    for(int i = 0; i < n; i++)
    {
      this.addTileWaypoint(in.readByte(), in.readByte());
    }
    if(this.path != null)
    {
      // pathMode is 0 when the first and last waypoint entries are equal, and 1 otherwise.
      if(((Integer)this.path.elementAt(0)).intValue() == 
          ((Integer)this.path.elementAt(this.path.size() - 1)).intValue())
      {
        this.pathMode = 0;
      }else
      this.pathMode = 1;
      this.patrolFlag = 1;
      this.moveMode = 1;
    }
    if(this.rawFlag != 0 || this.path != null)
    {
      CompositeSprite spr = new CompositeSprite(GameView.loadResource("/da.ani", false));
      spr.updateParts();
      this.anim = Animation.create(spr, this.getLastFacing(), this.x, this.y, true);
    }
    this.forceVisible = true;
    this.active = true; // drawn and ticked (17.27/17.28 hide and show it)
    setFacing(in.readByte());
    // Text after '&' becomes rightLabel; for example, "Guard&Shop" gives the name "Guard" and the
    // label "Shop".
    int ampIndex = this.name.indexOf("&");
    if(ampIndex >= 0)
    {
      this.rightLabel = this.name.substring(ampIndex + 1);
      this.name = this.name.substring(0, ampIndex);
    }
    setState((byte)2);
    this.taskState = -1;
  }                            

  public void interact(int button)
  {
    try
    {
      // Only button 4 starts a talk, and only while no NPC is talking. If building or sending the
      // packet throws IOException, talkingNpc and talking stay unset.
      if (button == 4 && talkingNpc == null)
      {

        Packet pkt = new Packet((byte) 17, (byte) 14);
        pkt.writeInt(this.unitId);
        pkt.writeByte((byte) 0);
        pkt.writeInt(0);
        pkt.finish();
        ConnectTask.sendPacket(pkt);

        talkingNpc = this;
        talking = true;
        AppConfig.player.resetFocus();
        ConnectTask.resetKeys();


      }

    } catch(IOException ioexception)
    {
    }
  }
}
