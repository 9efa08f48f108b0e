/*
 * Holds one item's fields as read from the server stream and turns them into an icon and a tooltip
 * bubble. readFrom fills the fields. init stores the tooltip area and calls computeLayout, which
 * wraps getTooltipText into a PagedText and sizes the box. drawTooltip places and paints that box.
 * Icons and descriptions arrive separately: when one is missing, a packet is sent once per id, the
 * id goes into a static request table, and cacheIcon or cacheDescription later store the reply in
 * static caches shared by every ItemInfo. The next draw picks the cached value up.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/*物品类：读取物品数据，绘制图标和提示框 */
   public class ItemInfo{
   /**
    * The request tables map an id to the int-truncated send time. An entry stays until its reply
    * is cached, which blocks duplicate requests.
    */
   public static Hashtable iconRequests=new Hashtable();
   public static Hashtable descriptionRequests=new Hashtable();
   /**
    * Maps an icon id to the SpriteSheet received for it. This class never removes entries.
    */
   public static Hashtable iconCache=new Hashtable();//图标缓存
   /**
    * Maps an item id to its description text, shared by every ItemInfo with that id.
    */
   public static Hashtable descriptionCache=new Hashtable();
   public int itemId;//id
   public int extraId;
   public byte kindId;//类别
   public String name;
   public byte iconFrames;//默认图标帧
   public byte typeFlags;//类型标记
   public short minValue;
   public short requiredLevel;//需要等级
   public byte colorIndex;//颜色索引
   public int price;//价格
   public byte useType;
   public byte equipFlags;
   public String description;
   public int iconId;//图标id
   public int duration;
   public boolean iconRequested=false;//是否已请求图标
   public boolean descriptionRequested=false;//是否已请求描述
   /**
    * Any non-zero value makes getTooltipText show only the name and a prompt line.
    */
   public int needsDetail=0;//是否需要细节
   public String extraText="";//附加文本
   /**
    * Built by computeLayout. It stays null until init runs.
    */
   public PagedText textBlock=null;//提示框文本
   public Requirement[] requirements;
   public Requirement[] effects;
   public int boxWidth;
   public int boxHeight;
   public int maxWidth;
   public int areaHeight;
   public int areaX;
   public int areaY;
   /**
    * Either 16 or 32, passed to drawBubble. drawTooltip sets it to 32 when it moves the box above
    * the point.
    */
   public int arrowSide;
   /**
    * Bubble tail position. drawTooltip subtracts the box's horizontal shift from it, and
    * computeLayout replaces -1 with 10.
    */
   public int tailX;
   public int slotIndex;
   public int slotCount;
   public int totalQuality;
   public int power;
   public int stamina;
   public int agility;
   public int intellect;
   public int spirit;
   public int defense;
   public short weight;//重量
   public static final String[] qualityNames={
       "劣质",
       "普通",
       "优良",
       "精良",
       "史诗",
       "传说"};
   
   /**
    * Each flag test below reads one bit of typeFlags (1, 2, 4, 8, 0x40) or of equipFlags (1, 2),
    * so several can be true at once.
    */
   public boolean isWearable(){
   return (this.typeFlags&1)!=0;
   }
   
   public boolean isConsumable(){
   return (this.typeFlags&2)!=0;
   }
   
   public boolean isQuestItem(){
   return (this.typeFlags&8)!=0;
   }
   
   public boolean isTradable(){
   return (this.typeFlags&0x40)!=0;
   }
   
   public boolean isBindable(){
   return (this.typeFlags&4)!=0;
   }
   
   public boolean isEquipable(){
   return (this.equipFlags&2)!=0;
   }
   
   public boolean isSellable(){
   return (this.equipFlags&1)!=0;
   }
   
   /**
    * 0x10 wins if both bits are set.
    */
   public int getSlotType(){
   if ((this.typeFlags&0x10)!=0)
   return 0x10;
   if ((this.typeFlags&0x20)!=0)
   return 0x20;
   return 0;
   }
   
   /**
    * Sets boxWidth. For example, maxWidth 120 with text 60 wide gives
    * 70. This needs maxWidth set first, as init does. A tailX of -1 defaults to 10.
    */
   private void computeLayout(){
       int w=this.maxWidth;
       // The text is wrapped 5 px narrower than the box.
       this.textBlock=new PagedText(getTooltipText(),w-5,-1);
       int textWidth=this.textBlock.getMaxWidth();//按文字实际宽度收窄提示框
       if (w-textWidth>10)
           w=textWidth + 10;
       this.boxWidth=w;
       // Six pixels pad the height. With lineHeight 16 and 3 lines, boxHeight is 54.
       this.boxHeight=this.textBlock.getLineCount()*(ConnectTask.lineHeight)+6;
       if (this.tailX==-1)
           tailX=10;
   }
   
   /**
    * arrowSide is reset to 16 on every init, because drawTooltip may have switched it to 32.
    */
   public void init(int x,int y,int tail,int w,int h){
       this.areaX=x;
       this.areaY=y;
       this.arrowSide=16;
       this.tailX=tail;
       this.maxWidth=w;
       this.areaHeight=h;
       computeLayout();
   }
   
   public void drawTooltip(Graphics g,int x,int y){
   // If the description reached the cache after layout, the box is rebuilt here so its size
   // matches the real text.
   if (description==null&&descriptionCache.get(new Integer(itemId))!=null) computeLayout(); // 18.15 came
   int xpos=x;
   int ypos=y;
   int offset=0;
       // If the box would pass the bottom of the area, it is moved above the point and arrowSide
       // becomes 32. Only arrowSide 16 adds the 10px text offset.
       if (ypos+this.boxHeight>(this.areaY+this.areaHeight)){
           // For example, areaY 0, areaHeight 200, y 170 and boxHeight 54 overflow (224 > 200), so
           // ypos becomes 170 - 74 = 96.
           ypos-=this.boxHeight+20;
           this.arrowSide=32;
       }
       // A box as wide as the area stays at x with no horizontal shift.
       if (this.boxWidth<this.maxWidth){//让提示框保持在区域内
           // This centres the box on the tail: offset = tailX - w/2 + 6. For example, tailX 10 and
           // width 70 give -19. Every shift of xpos is also applied to offset, so tailX-offset
           // still points at the same x.
           offset=this.tailX-this.boxWidth+(this.boxWidth>>1)+6;
           xpos+=offset;
           if (xpos+this.boxWidth>(this.areaX+this.maxWidth)){
               // With areaX 0, maxWidth 120, box width 70 and xpos 80, bound is 30. xpos becomes
               // 50, so the box's right edge meets 120.
               int bound=xpos+this.boxWidth-(this.areaX+this.maxWidth);
               xpos-=bound;
               offset-=bound;//如果超出右边就向左移一点
           }
           else if (xpos<this.areaX){
               int bound=this.areaX-xpos;
               xpos+=bound;
               offset+=bound;
           }
       }
       
       RowItem.drawBubble(g,xpos,ypos,this.tailX-offset,boxWidth,boxHeight,UiDrawer.colorPalette[16],
               UiDrawer.colorPalette[20],UiDrawer.colorPalette[21],arrowSide);
       int textOffset=0;
       if (this.arrowSide==16)
           textOffset=10;
       // Before init has run, textBlock is null and only the empty bubble is drawn.
       if (textBlock!=null)
           textBlock.paint(g,xpos+4,ypos+textOffset,UiDrawer.colorPalette[11],UiDrawer.colorPalette[23],true);
   }
   
   /**
    * With no cached icon, a default frame is drawn (iconFrames-1, capped at the last frame) and
    * the icon is requested once. Errors from the request are ignored.
    */
   public void drawIcon(Graphics g,int x,int y,int anchor){//绘制图标，未缓存时先画默认图标
   SpriteSheet icon=(SpriteSheet)ItemInfo.iconCache.get(new Integer(iconId));
   if (icon==null){
       try{
           this.requestIconIfNeeded();
       }
       catch (Exception e){}
       int frameIndex=this.iconFrames-1;
       if (UiDrawer.defaultIcons.getFrameCount()<this.iconFrames)
           frameIndex=(byte)UiDrawer.defaultIcons.getFrameCount()-1;
           UiDrawer.defaultIcons.drawFrameWithAnchor(g,frameIndex,x,y,0,anchor);
   }
   else{
           // A cached icon always draws its frame 0.
           icon.drawFrameWithAnchor(g,0,x,y,0,anchor);
   }
   }
   
   /**
    * Removing the pending entry lets requestIcon send for this id again. The decoder is released
    * only after caching.
    */
   public static void cacheIcon(SpriteSheet icon,int id){//缓存收到的图标
       iconRequests.remove(new Integer(id));
           iconCache.put(new Integer(id),icon);
           if (icon.decoder!=null)
               icon.decoder.buildImageCache();
   }
   
   /**
    * Clearing the pending entry lets requestDescription send again for this id. getTooltipText and
    * drawTooltip pick up the cached text on their next call.
    */
   public static void cacheDescription(String name,int id){
   descriptionRequests.remove(new Integer(id));
   descriptionCache.put(new Integer(id),name);
   }
   
   /**
    * The read order matches getStat indices 0..6 and Pet.statNames.
    */
   public void readExtra(DataInputStream dis){
       // A failed read prints the trace and leaves the stats not yet read at their earlier values.
       try{
           this.totalQuality=dis.readInt();
           this.power=dis.readInt();
           this.stamina=dis.readInt();
           this.agility=dis.readInt();
           this.intellect=dis.readInt();
           this.spirit=dis.readInt();
           this.defense=dis.readInt();
           this.weight=dis.readShort();
       }
       catch (IOException e){
           e.printStackTrace();
       }
   }
   
   /**
    * Indices outside 0..6 return 0. weight has no index here.
    */
   public int getStat(int i){
   switch (i){
   case 0:
   return this.totalQuality;
   case 1:
   return this.power;
   case 2:
   return this.stamina;
   case 3:
   return this.agility;
   case 4:
   return this.intellect;
   case 5:
   return this.spirit;
   case 6:
   return this.defense;
   }
     return 0;
 }
   
   /**
    * An extraField of -1 means requirement and effect lists follow. Otherwise it is extraId, and
    * only iconFrames 8 carries duration, slots and stats. An IOException leaves the item partly
    * filled.
    */
   public void readFrom(DataInputStream dis){//读取物品数据
       try{
           this.itemId=dis.readInt();//物品id
           this.kindId=dis.readByte();//类别
           this.name=dis.readUTF();//名字
           this.iconFrames=dis.readByte();
           this.typeFlags=dis.readByte();//类型
           this.minValue=dis.readShort();
           this.requiredLevel=dis.readShort();//需要等级
           this.colorIndex=dis.readByte();//颜色
           this.price=dis.readInt();//价格
           this.useType=dis.readByte();//使用类型
           this.equipFlags=dis.readByte();
           this.extraText=dis.readUTF();//附加文字
           // An empty description becomes null, so getTooltipText will look it up in the cache or
           // request it.
           if ((this.description=dis.readUTF()).length()==0) this.description=null; // asked for by 18.14
           this.iconId=dis.readInt();//图标id
           int extraField=dis.readInt();
           if (extraField!=-1){
               this.extraId=extraField;
               if (this.iconFrames==8){
                   this.duration=dis.readInt();
                   this.slotCount=dis.readByte();//读槽数量和目前槽
                   this.slotIndex=dis.readByte();
                   this.readExtra(dis);//读剩余部分
               }
           }
           else if (extraField==-1){//读取使用条件和效果
               // Requirements and effects use the same Requirement record format, and each list
               // starts with its own byte count.
               byte count=dis.readByte();
               this.requirements=new Requirement[count];
               for (int i=0;i<count;i++){
                   this.requirements[i]=new Requirement();
                   this.requirements[i].readFrom(dis);
               }
               byte count2=dis.readByte();
               this.effects=new Requirement[count2];
               for (int i=0;i<count2;i++){
                   this.effects[i]=new Requirement();
                   this.effects[i].readFrom(dis);
               }
           }}
       catch (IOException e){}
   }
   
   /**
    * With no description, descriptionCache is checked. On a miss, the description is requested once and a
    * placeholder is returned. On a hit, it is adopted and the layout recomputed. That call comes
    * back here, but description is now set, so it does not loop.
    */
   public String getTooltipText(){
       if (this.description==null){
           String cached=(String)descriptionCache.get(new Integer(itemId));
           if (cached==null){
               try{
                   this.requestDescriptionIfNeeded();//尚无描述时向服务器请求
               }
               catch (Exception e){}
               // The placeholder has no name line, so a box sized from it is resized later when
               // drawTooltip finds the cached description.
               return "正在下载物品信息...";
           }
           else
               description=cached;
               computeLayout();
       }
       
       // The name is wrapped in a colour tag built from the rarity colour in hex. For example,
       // 0xff8000 gives <cff8000>name</c>.
       String text="<c"+Integer.toHexString(UiDrawer.getRarityColor(colorIndex))+">"+name+"</c>";//按品质颜色显示名字
       if (iconFrames==8)
           text+="\n";
       String extraInfo="";
       // Levels of 1 or below add no line. A level above the player's is shown in red.
       if (requiredLevel>1){
           if (requiredLevel>AppConfig.player.level)//等级不足时标红
               extraInfo="\n<cff0000>"+"需要级别("+requiredLevel+")"+"</c>";
           else
               extraInfo="\n"+"需要级别("+requiredLevel+")";
       }
       if (requirements!=null&&requirements.length>0){
           // An empty extraInfo gets a newline too. Requirement lines are separated, with no
           // trailing newline.
           if (!extraInfo.endsWith("\n"))
               extraInfo+="\n";//如果没到结尾那就+一个\n
           for (int i=0;i<requirements.length;i++){
               String reqText=requirements[i].describe();
               if (requirements[i].isSatisfied(AppConfig.player)){//满足条件显示绿色，否则红色
                   extraInfo+="<c00ff00>"+reqText+"</c>";
               }
               else
                   extraInfo+="<cff0000>"+reqText+"</c>";
               if (i<requirements.length-1)
                   extraInfo+="\n";
           }
       }
       // The description follows the name directly, with no separator except the newline added for
       // iconFrames 8.
       String result=text+description+extraInfo;
       // A non-zero needsDetail replaces everything after the name with the prompt.
       if (this.needsDetail!=0)
           result=text+"\n"+"按OK键查看详细信息";
           return result;
   }
   
   /**
    * The instance flag stops this item from asking again. The static table stops other items with
    * the same id while a request is pending.
    */
   private void requestIconIfNeeded()throws IOException{
   if ((this.iconId!=-1)&&(!this.iconRequested)){//请求图标数据
   requestIcon(iconId);
   iconRequested=true;
   }
   }
   
   /**
    * Sends packet 18/16 with the icon id only if no request for it is pending, then records the
    * send time. cacheIcon clears that entry.
    */
   public static void requestIcon(int iconId)throws IOException{
   if (iconRequests.get(new Integer(iconId))==null){
   Packet p=new Packet((byte)18,(byte)16);
   p.writeInt(iconId);
   ConnectTask.sendPacket(p);
   // The entry is stored only after sendPacket returns. A send that throws leaves nothing pending,
   // so a later call tries again.
   iconRequests.put(new Integer(iconId),new Integer((int)System.currentTimeMillis()));
   }//未请求过时才发送
}


/**
 * Unlike requestIconIfNeeded, this also skips items whose description is already set.
 */
private void requestDescriptionIfNeeded()throws IOException{
if ((this.description==null)&&(!this.descriptionRequested)){
requestDescription(itemId);
this.descriptionRequested=true;
}
}

/**
 * Sends packet 18/14 with the item id only if no request for it is pending. cacheDescription
 * clears the entry.
 */
public static void requestDescription(int itemId)throws IOException{
if (descriptionRequests.get(new Integer(itemId))==null){
Packet p=new Packet((byte)18,(byte)14);//14为请求物品描述
p.writeInt(itemId);
ConnectTask.sendPacket(p);
descriptionRequests.put(new Integer(itemId),new Integer((int)System.currentTimeMillis()));
}//未请求过时才发送
}
}
