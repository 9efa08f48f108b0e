/*
 * Holds one pet's data, reads it from a binary stream in load, and draws the pet on screen. Most
 * numbers live in the attributes table under byte ids (attrNames gives their labels; 50 is level,
 * 51 sex, 52 race, 23 to 26 HP and MP), and setAttr, addAttr and getAttr are the only code that
 * touches it. Skills sit in a Vector of SkillInfo that findSkill, updateSkill and the byte-array
 * loader share. paint uses anim, so createAnim must run before painting. beforeTick drives random
 * wandering when roaming is set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*宠物类 */
   public class Pet extends Actor{
	   public int growth;//成长
	   public int baseId;//基本id
	   public int exp, maxExp;//经验值
	   public byte sex;//性别
	   public byte fusionCount;//合成等级
	   public int slot;//存储位置
	   public int flags;//标志位
	   public boolean visible=true;//显示
	   public boolean showHpBar=true;//血条显示
	   public boolean showBars=true;//全部条显示
	   public boolean showStatus=true;//状态显示
	   public boolean inBattle=false;//是否参战
	   public boolean locked=false;//是否锁定
       /**
        * -1 means no target has been picked yet and -2 means resting; while resting, targetY holds
        * the rest length rather than a coordinate.
        */
       private short targetX=-1;//闲逛目标
       private short targetY=-1;
       /**
        * Millisecond clock value at which the current rest began.
        */
       private long idleStart;
       public boolean hovered=false;//是否被悬停（显示血条）
       public boolean roaming=false;//是否自由走动
       public Vector skills=new Vector();
       /**
        * -1 hides the happiness text; otherwise beforeTick counts it up once per tick while
        * roaming and sets it back to -1 once it passes 15.
        */
       public int happyTimer=-1;//欢乐计时器
       public int happiness=0;//快乐度
       public int lifeSpan;//寿命
   	   /**
   	    * Seven entries, read in order by load, the same count as statNames.
   	    */
   	   public int[] stats=new int[7];
   	   public int[] growthRates=new int[6];
   	   public int[] currentStats=new int[6];
   	   public int[] maxStats=new int[6];
   	   public int[] potentials=new int[6];
   	   public Vector inheritedResists=new Vector();
       public String nickname;
       /**
        * Keys are Byte ids and values are Integer; getAttr treats a missing key as 0.
        */
       public Hashtable attributes=new Hashtable();//属性表，键为属性编号
       
       /**
        * Indexed by attribute id, so entry 0 is a blank placeholder and entry 23 labels HP.
        */
       public static final String[] attrNames={
       "",//0
       "力量",//1
       "耐力",//2
       "敏捷",//3
       "智力",//4
       "精神",//5
       "攻击力(下限)",//6
       "攻击力(上限)",//7
       "物理防御力",//8
       "物理命中率",//9
       "物理闪躲",//10
       "物理暴击",//11
       "魔法攻击力(下限)",//12
       "魔法攻击力(上限)",//13
       "魔法防御力",//14
       "魔法命中",//15
       "魔法闪躲",//16
       "魔法暴击",//17
       "治疗效果",//18
       "地抗性",//19
       "水属性",//20
       "火属性",//21
       "风属性",//22
       "HP",//23
       "MP",//24
       "HP上限",//25
       "MP上限",//26
       "行动力",//27
       "暴击倍数",
       "光属性",//29
       "暗属性",//30
       "无属性",//31
       "死亡宣告抗性",//32
       "魔法封印抗性",//33
       "混乱抗性",//34
       "沉睡抗性",//35
       "物理封印抗性",//36
       "失明抗性",//37
       "石化抗性"};//38
       
       /**
        * Indexed by the value of attribute 52 in describe, so any race value outside 0 to 7 throws
        * there.
        */
       public static final String[] raceNames={
       "死",
       "植",
       "魔",
       "兽",
       "鸟",
       "龙",
       "虫",
       "灵"
       };
       public static final String[] raceSeriesNames={
       "不死系",
       "植物系",
       "恶魔系",
       "野兽系",
       "鸟系",
       "龙系",
       "虫系",
       "灵体系"
       };
       
       public static final String[] elementNames={
       "地",
       "水",
       "火",
       "风",
       "光",
       "暗",
       "厄运",
       "沉默",
       "混乱",
       "沉睡",
       "束缚",
       "失明",
       "石化"};
       
       /**
        * Parallel to elementNames: entry i is the attribute id that holds the resistance named by
        * elementNames[i], e.g. index 2 (fire) maps to id 21.
        */
       public static final byte[] resistIndices={//与elementNames对应的属性编号
       19,
       20,
       21,
       22,
       29,
       30,
       32,
       33,
       34,
       35,
       36,
       37,
       38
       };
   	   
   	   public static String[] statNames={
           "总资质",
           "力量",
           "耐力",
           "敏捷",
           "智力",
           "精神",
           "防御"};
       
       /**
        * paint returns at once for an inactive actor, so a new pet starts active.
        */
       public Pet(){
           active=true;
       }
       
       /**
        * Uses two passes, collecting matches and then copying their ids, so the result keeps the
        * skill order and is an empty array when nothing matches.
        */
       public int[] getSkillIdsOfType(int type){//按类型返回技能id，type为-1时返回全部
       Vector ents=new Vector();
       for (int i=0;i<skills.size();i++){
       SkillInfo si=(SkillInfo)this.skills.elementAt(i);
       if ((type==-1)||(si.type==type))
       ents.addElement(si);
       }
       int[] id=new int[ents.size()];
       for (int j=0;j<ents.size();j++){
       id[j]=((SkillInfo)ents.elementAt(j)).skillId;
       }
     return id;
     }
     
     
       /**
        * An id with no matching skill is ignored. Any other level replaces the level (cut to a
        * byte) and mana cost, and drops the cached description together with its request flag.
        */
       public void updateSkill(int skillId,int level,short mana){
           SkillInfo si=findSkill(skillId);
           if (si!=null){
               if (level==0)
                   skills.removeElement(si);//等级为0时移除
               else{
                   si.level=(byte)level;
                   si.description=null;
                   si.manaCost=mana;
                   si.descriptionRequested=false;
               }
           }
       }
       
       public void addSkillFromBytes(byte[] b) {
           SkillInfo si=new SkillInfo();
           si.readFrom(new DataInputStream(new ByteArrayInputStream(b)));
           skills.addElement(si);
       }

       /**
        * Linear scan that returns the first skill with this id, or null.
        */
       public SkillInfo findSkill(int id){
       for (int i=0;i<skills.size();i++){
       SkillInfo si=(SkillInfo)skills.elementAt(i);
       if (si.skillId==id)
           return si;
       }
       return null;
   }

       /**
        * The read order here is the stream format. The skill and attribute counts are signed
        * bytes, so a count byte above 127 reads as negative and its loop reads nothing.
        */
       public void load(DataInputStream dis) throws IOException {
           unitId=dis.readInt();
           name=dis.readUTF();
           nickname=dis.readUTF();
           fusionCount=dis.readByte();
           growth=dis.readInt();
           baseId=dis.readInt();
           setImageKey(dis.readInt());
           exp=dis.readInt();
           lifeSpan=dis.readInt();
           for (int i=0;i<7;i++)
           stats[i]=dis.readInt();
           int skillCount=dis.readByte();
           for (int i=0;i<skillCount;i++){
               SkillInfo s=new SkillInfo();
               s.readFrom(dis);
               skills.addElement(s);
           }
           byte count=dis.readByte();
           for (int i=0;i<count;i++){
               byte key=dis.readByte();
               int value=dis.readInt();
               this.attributes.put(new Byte(key),new Integer(value));
           }
           // sex is copied only after the attribute table is filled, because it is read back from
           // that table.
           sex=(byte)this.getAttr((byte)51);//51为性别
           for (int i=0;i<12;i++){
               int[] block;
               if (i<6)
            	    block=this.currentStats;
               else
            	    block=this.maxStats;//前6个为当前属性，后6个为最大属性
               
            	    // i%6 folds the twelve reads into two arrays, e.g. i=7 writes maxStats[1].
            	    block[i%6]=dis.readInt();
           }
           for (int i=0;i<6;i++){
        	    this.potentials[i]=dis.readInt();//潜力
           }
           for (int i=0;i<6;i++){
        	    this.growthRates[i]=dis.readInt();//成长率（资质）
           }
           count=dis.readByte();
           for (int i=0;i<count;i++)
        	   this.inheritedResists.addElement(new Byte(dis.readByte()));//读取继承的抗性
       }

       /**
        * Keeps the sex field in step with attribute 51, as load does.
        */
       public void setAttr(byte attrId,int value) {
       this.attributes.put(new Byte(attrId),new Integer(value));
       if (attrId==51)//51为性别
       sex=(byte)value;
       }

       public int getAttr(byte attrId){
       Integer i=(Integer)attributes.get(new Byte(attrId));
       if (i==null)
       return 0;
       else
       return i.intValue();
       }

       public Animation createAnim(){
   	    anim=Animation.create(UiDrawer.daAnim,getLastFacing(),x,y,true);
   	    return anim;
       }
       
       public String toString(){
           return name+" [LV"+getAttr((byte)50)+"]";
       }
       
       /**
        * Sex 0 shows ♀ and any other value shows ♂. Missing level or HP attributes print as 0.
        */
       public String describe(boolean withName){
   	    String s=withName?name+"\n":"";
   	    s+="性别："+((sex==0)?"♀":"♂")
   	    +"  种族："+raceNames[getAttr((byte)52)]+"\n";//52为种族
   	    s+="等级："+getAttr((byte)50)+"  合成：+"+this.fusionCount+"\n";//50为等级
   	    
   	    s+="HP: "+getAttr((byte)23)+"/"+getAttr((byte)25)+"\n";
   	    s+="MP: "+getAttr((byte)24)+"/"+getAttr((byte)26);
   	    return s;
   	    }

     
   		/**
   		 * Tests bit 0 only, whatever other bits setFlags has set.
   		 */
   		public boolean hasFlagBit(){
   		return (flags&1)!=0;
     }
	
   		public void clearFlags(){
   		flags=0;
     }
	 
   		public void setFlags(int bits){
   		flags|=bits;
     }
   		
   		/**
   		 * Clears only the given bits, e.g. flags 5 with clearFlag(1) leaves 4.
   		 */
   		public void clearFlag(int bits){
   		flags&=~bits;
     }
	 
      /**
       * HP (23) is clamped to 0 through max HP (25) and MP (24) to 0 through max MP (26), e.g. HP
       * 80 of 100 plus 50 gives 100 and minus 200 gives 0. Other ids are stored unclamped, and all
       * go through setAttr so sex stays in sync.
       */
      public void addAttr(byte attrId,int value){
      int newValue=getAttr(attrId);
      newValue+=value;
      if (attrId==23){
      if (newValue>getAttr((byte)25))
    	  newValue=getAttr((byte)25);
      if (newValue<0)
      newValue=0;
      }
      else if (attrId==24){
      if (newValue>getAttr((byte)26))
    	  newValue=getAttr((byte)26);
      if (newValue<0)
      newValue=0;
    }
    setAttr(attrId,newValue);
  }
   		
   /**
    * Drawing order sets the layering: selection marker under the sprite, then the sprite, then the
    * name and facing icon, the bars, and the happiness text on top.
    */
   public void paint(Graphics g){
	    if (!this.active)
	    return;
	   
   if ((this.forceVisible)&&(this.selected)){
   int[] offs=this.anim.getSprite().getFrameBounds(2,0);
   int width=this.getSpriteWidth();
   int height=this.getSpriteHeight();
   int width1=UiDrawer.uiImages.getFrameWidth(84);
   int height1=UiDrawer.uiImages.getFrameHeight(84);
   // Centres the marker frame across the sprite width; offs[0] then shifts it by the sprite
   // frame's own x offset.
   int x1=(width-width1>>1);
   int y1=height-height1+(height>>2);
   UiDrawer.uiImages.drawFrameWithAnchor(g,84,this.getX()+x1-offs[0],this.getY(),0,Graphics.VCENTER | Graphics.LEFT);
   }
   
   super.paint(g);
   
   if (this.selected){
   int y1=this.getY()-this.getSpriteHeight()-10;
   int x1=this.getX()+this.getSpriteWidth()/2;
   String label=name;//居中显示名字
   int tw=ConnectTask.font.stringWidth(label);
   // Moves the label left by half its width so it centres on the sprite's midpoint; the player's
   // own pet gets its label 5 px higher.
   x1-=tw>>1;
   y1=this.getY()-this.getSpriteHeight()-4;
   if (this==AppConfig.player.getPet())
   y1-=5;
   UiDrawer.drawStyledText(g,label,x1,y1-ConnectTask.fontHeight,0xffff00,0);
       // Facing 0 draws the attack icon 10 px left of the sprite, and any other facing draws the
       // defend icon at the sprite's right edge.
       if (getFacing()==0){
       y1=this.getY()-(this.getSpriteHeight()>>1);
       x1=this.getX()-10;
       BattleController.attackAnim.drawAt(g,x1,y1);
       }
       else{
       y1=this.getY()-(this.getSpriteHeight()>>1);
       x1=this.getX()-10+this.getSpriteWidth()+10;
       BattleController.defendAnim.drawAt(g,x1,y1);
   }
   }
   
   if (forceVisible){
   if (this.showHpBar){
   // Bars need forceVisible and showHpBar plus a selection or hover. Only the player's own pet
   // also gets an MP bar 4 px under the HP bar.
   if (this.selected||this.hovered){
   int y1=this.getY()-this.getSpriteHeight()-3;
   int x1=this.getX()+this.getSpriteWidth()/2-12;
   if (this==AppConfig.player.getPet())
   y1-=5;
   this.drawHpBar(g,x1,y1,25,4,true,false);
   if (this==AppConfig.player.getPet())
   this.drawMpBar(g,x1,y1+4,25,4,true,false);
   }
   }
   }
   
   if (this.happyTimer!=-1){
   int color=0xff;
   int fontColor=0xffff00;
   int x1=this.getX();
   int y1=this.getY()-this.getSpriteHeight()-20;
   int w1=ConnectTask.font.stringWidth("快乐度 +"+this.happiness);
   // Centres the text over the sprite; subtracting happyTimer makes it rise one pixel per tick.
   x1-=((w1-this.getSpriteWidth())/2);
   UiDrawer.drawStyledText(g,"快乐度 +"+this.happiness,x1,y1-happyTimer,color,fontColor);//显示快乐度提升
 }

}
   
/**
 * The percentage uses integer division, e.g. 37 of 120 HP gives 30%. A non-positive maximum skips
 * the text to avoid dividing by zero.
 */
public void drawHpBar(Graphics g,int x,int y,int w,int h,boolean outline,boolean showPercent){
drawBar(g,x,y,w,h,this.getAttr((byte)23),this.getAttr((byte)25),0xff4444,0xf9b4b4,0xd31417,outline);
if (showPercent){
int total=this.getAttr((byte)25);
if (total<=0)
return;
int percent=this.getAttr((byte)23)*100/total;//血量百分比
UiDrawer.drawTextAligned(String.valueOf(percent)+"%",g,x+w+4,y-1,2,Graphics.TOP | Graphics.LEFT,-1);
}
}

public void drawMpBar(Graphics g,int x,int y,int w,int h,boolean outline,boolean showPercent){
drawBar(g,x,y,w,h,this.getAttr((byte)24),this.getAttr((byte)26),0x4a8bff,0xb9d2fc,0x6b27f4,outline);
if (showPercent){
int mp=this.getAttr((byte)24);
int maxMp=this.getAttr((byte)26);
if (maxMp<=0)
return;
int percent=mp*100/maxMp;
UiDrawer.drawTextAligned(String.valueOf(percent)+"%",g,x+w+4,y-1,2,Graphics.TOP | Graphics.LEFT,-1);
}
}

/**
 * Width and height are measured on frame (2,0) of the current animation.
 */
public int getSpriteWidth(){//精灵的宽度
return this.anim.frameWidthAt(2,0);
}

public int getSpriteHeight(){
return this.anim.frameHeightAt(2,0);
}


/**
 * Fill width is val*w/total, e.g. 30 of 120 on a 25 px bar fills 6 px. A total of 0 draws nothing,
 * and the outline is still drawn when fill is 0 or negative. The three colours paint the top line,
 * the body and the bottom line.
 */
public static void drawBar(Graphics g,int x,int y,int w,int h,int val,int total,int c1,int c2,int c3,boolean outline){//按val/total比例画进度条
if (total==0)
return;
int fill=val*w/total;
if (outline){
g.setColor(0x000000);//画边框
g.drawLine(x+1,y-1,x+w,y-1);
g.drawLine(x+1,y+3,x+w,y+3);
g.drawLine(x,y,x,y+h-2);
g.drawLine(x+w+1,y,x+w+1,y+h-2);
}
if (fill<=0)
return;
g.setColor(c1);
g.drawLine(x+1,y,x+fill,y);
g.setColor(c2);
g.fillRect(x+1,y+1,fill,h-2);
g.setColor(c3);
g.drawLine(x+1,y+h-2,x+fill,y+h-2);
}

/**
 * Before each round's command menu: drops the hover and selection marks of the last round.
 */
public void resetTurn(){
this.hovered=false;
this.selected=false;
}

/**
 * After a battle: clears the battle marks and leaves the pet standing, with no path.
 */
public void resetState(){
resetTurn();
this.path=null;
this.setState((byte)0);
}

/**
 * Runs only while roaming. A resting pet stands until its rest time passes, then gets a new
 * target. The player's own pet always stands. Any other pet walks, and on arrival picks a new
 * target or, for a roll below 30 from randomInt(1,100), rests for randomInt(3,10) seconds.
 */
protected void beforeTick(){
   if (this.roaming){
   if (this.happyTimer!=-1)
   this.happyTimer++;
   if (this.happyTimer>15)
   this.happyTimer=-1;
   if (this.targetX==-1){
   this.targetX=(short)ConnectTask.randomInt(360,1000);
   this.targetY=(short)ConnectTask.randomInt(160,240);
   }
   // targetY is in seconds here (3..10), compared against elapsed milliseconds.
   if (this.targetX==-2){//-2表示停下休息，到时后重新走动
   if (System.currentTimeMillis()-this.idleStart>this.targetY*1000){
   this.targetX=(short)ConnectTask.randomInt(360,1000);
   this.targetY=(short)ConnectTask.randomInt(160,240);
   }
   this.setState((byte)0);
   return;
   }
   if (AppConfig.player.getPet()==this){
   this.setState((byte)0);
   return;
   }
   this.setState((byte)1);
   if (moveToward(this.targetX,this.targetY)){
   this.targetX=(short)ConnectTask.randomInt(360,1000);
   this.targetY=(short)ConnectTask.randomInt(160,240);
   if (ConnectTask.randomInt(1,100)<30){
   this.targetX=-2;
   this.targetY=(short)ConnectTask.randomInt(3,10);
   this.idleStart=System.currentTimeMillis();
   }}}}}
