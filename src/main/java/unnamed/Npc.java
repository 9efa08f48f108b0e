package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Npc extends Actor
  implements Updatable
{
  public short attackRange = 16;

  public short aggroRadius = 8;

  public byte targetSlot;

  public static Npc talkingNpc = null;

  public static boolean talking = false;

  protected void checkAggro()
  {
    int px = GameContext.resources.getX();
    int py = GameContext.resources.getY();
    int dx = px - (this.posX + this.getWidth() / 2);
    int dy = py - this.posY;
    int distSq = dx * dx + dy * dy;
    lookAt(px, py);
    if(distSq <= aggroRadius * aggroRadius)
    {           
      BattleController.setActiveUnit(this);
      setAction((byte)4);
      state = 2;
    }
    if(GameContext.resources.busy != 0 || BattleController.battleMode != -1)
    {
      setAction((byte)4);
      state = 2;
    }
  }


  public void update()
  {
    if(isBlocked(GameContext.resources) )
    {
      super.update();
      return;
    }

    if(this.dialog != null)
    {
      clearTarget();
    }

    int px = GameContext.resources.getX();
    int py = GameContext.resources.getY();
    int dx = px - this.posX; 
    int dy = py - this.posY;

    if(!GameView.wantsRedraw && (this.getAction() == 0 || this.getAction() == 2) 
        && this.getAction() != 4 && this.attackRange > 0 && dx * dx + dy * dy < this.attackRange * this.attackRange 
        && GameContext.resources.busy == 0)
    {
      if(GameContext.resources.mode == 1 && GameContext.screenManager.selectedIndex != -1)
      {
        return;
      }

      attack();
      setAction((byte)5);
      state = 5;

    }
  }

  public Animation loadAnimation()
  {
    SpriteSheet2 spr = new SpriteSheet2(GameView.loadResource("/npc.ani", false));
    spr.updateParts();
    this.animation = Animation.create(spr, getAnimId(), this.posX, this.posY, true);
    return this.animation;
  }

  public void readFrom(DataInputStream in) throws IOException
  {
    this.id = in.readInt();
    this.name = in.readUTF();
    setLevel(in.readShort());
    this.tileX = in.readByte();
    this.tileY = in.readByte();
    this.posX = (short)(this.tileX * 32 / 2);
    this.posY = (short)((this.tileY + 1) * 32 / 2); 
    setLevel(in.readByte());
    this.rawFlag = in.readByte();
    this.groupId = in.readByte();
    byte n = in.readByte();
    for(int i = 0; i < n; i++)
    {
      this.addPoint(in.readByte(), in.readByte());
    }
    if(this.waypoints != null)
    {
      if(((Integer)this.waypoints.elementAt(0)).intValue() == 
          ((Integer)this.waypoints.elementAt(this.waypoints.size() - 1)).intValue())
      {
        this.patrolMode = 0;
      }else
      this.patrolMode = 1;
      this.patrolFlag = 1;
      this.moveMode = 1;
    }
    if(this.rawFlag != 0 || this.waypoints != null)
    {
      SpriteSheet2 spr = new SpriteSheet2(GameView.loadResource("/da.ani", false));
      spr.updateParts();
      this.animation = Animation.create(spr, this.getAnimId(), this.posX, this.posY, true);
    }
    this.loaded = true;
    this.facing = in.readByte();
    int ampIndex = this.name.indexOf("&");
    if(ampIndex >= 0)
    {
      this.extraText = this.name.substring(ampIndex + 1);
      this.name = this.name.substring(0, ampIndex);
    }
    this.state = 2;
    this.targetSlot = -1;
  }                            

  public void interact(int button)
  {
    try
    {
      if (button == 4 && talkingNpc == null)
      {

        Packet pkt = new Packet((byte) 17, (byte) 14);
        pkt.writeInt(this.id);
        pkt.writeByte((byte) 0);
        pkt.writeInt(0);
        pkt.finish();
        ConnectTask.sendPacket(pkt);

        talkingNpc = this;
        talking = true;
        GameContext.resources.resetFocus();
        ConnectTask.resetKeys();


      }

    } catch(IOException ioexception)
    {
    }
  }
}
