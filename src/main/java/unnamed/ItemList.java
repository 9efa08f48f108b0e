/*
 * Keeps the actors sent by the server as one selected actor plus an active and an inactive Vector,
 * matched by unitId. Packets drive it: addItems builds or reuses actors and files them by state,
 * applyStatus moves an actor between the two lists when its role changes, and removeItems drops
 * the listed ids or everything. Lookups search the selected actor, then the active list, then the
 * inactive list. Only the add methods and applyStatus lock a Vector, each locking the Vector it
 * changes; removal and iteration take no lock.
 */
package unnamed;

import java.util.Vector;

/**
 * 角色列表管理器
 * 管理选中角色以及活跃、非活跃角色列表
 */
public class ItemList {
    public int selectedId = -1;             // 选中角色 ID
    public Actor selected;                  // 当前选中的角色
    public Vector activeItems = new Vector();   // 活跃的角色列表
    public Vector inactiveItems = new Vector(); // 非活跃的角色列表
    
    /**
     * 检查是否有选中的角色
     */
    public boolean hasSelection() {
        // Both fields must be set. addItems with burst type 0 sets selectedId but not selected, so
        // that case counts as no selection.
        return selectedId != -1 && this.selected != null;
    }
    
    /**
     * 重置列表
     */
    public void reset() {
        this.selectedId = -1;
        this.selected = null;
        // New Vectors are created instead of clearing the old ones, so code still holding the old
        // Vector objects keeps their contents and locks them separately.
        this.activeItems = new Vector();
        this.inactiveItems = new Vector();
    }
    
    /**
     * 分离选中角色和活跃角色的图片资源
     */
    public void detachAll() {
        // Inactive actors are left untouched.
        if (this.selected != null) {
            this.selected.imageUrl = null;
        }
        for (int i = 0; i < this.activeItems.size(); i++) {
            ((Actor)this.activeItems.elementAt(i)).imageUrl = null;
        }
    }
    
    /**
     * 分列添加角色
     * @param item 角色对象
     * @param listType 列表类型: 0-非活跃列表, 1-活跃列表
     */
    public void addToList(Actor item, int listType) {
        // Any other listType is ignored, and the actor then ends up in neither list.
        switch (listType) {
            case 0: this.addInactive(item); break;
            case 1: this.addActive(item); break;
        }
    }
    
    /**
     * 添加到活跃列表
     * @param item 角色对象
     */
    public void addActive(Actor item) {
        synchronized (this.activeItems) {
            this.activeItems.addElement(item);
        }
    }
    
    /**
     * 添加到非活跃列表
     * @param item 角色对象
     */
    public void addInactive(Actor item) {
        synchronized (this.inactiveItems) {
            this.inactiveItems.addElement(item);
        }
    }
    
    /**
     * 根据 ID 移除角色
     * @param id 角色 ID
     */
    public void removeById(int id) {
        // 在活跃列表中查找并移除
        for (int i = 0; i < this.activeItems.size(); i++) {
            // Stops at the first match and searches the active list before the inactive one, so a
            // duplicate id in the inactive list is kept.
            Actor item = (Actor)this.activeItems.elementAt(i);
            if (item.unitId == id) {
                // Removing inside the loop only works because the method returns right after.
                this.activeItems.removeElementAt(i);
                item.role = -1;  // 设置为已删除状态
                item.imageUrl = null;
                return;
            }
        }
        // 在非活跃列表中查找并移除
        for (int i = 0; i < this.inactiveItems.size(); i++) {
            Actor item = (Actor)this.inactiveItems.elementAt(i);
            if (item.unitId == id) {
                this.inactiveItems.removeElementAt(i);
                item.role = -1;
                item.imageUrl = null;
                return;
            }
        }
    }
    
    /**
     * 根据 ID 查找角色
     * @param id 角色 ID
     * @return 角色对象，未找到返回 null
     */
    public Actor findById(int id) {
        // The selected actor is checked first, so it wins over a list entry with the same id.
        if (this.selected != null && id == this.selected.unitId) {
            return this.selected;
        }
        for (int i = 0; i < this.activeItems.size(); i++) {
            Actor item = (Actor)this.activeItems.elementAt(i);
            if (item.unitId == id) return item;
        }
        for (int i = 0; i < this.inactiveItems.size(); i++) {
            Actor item = (Actor)this.inactiveItems.elementAt(i);
            if (item.unitId == id) return item;
        }
        return null;
    }
    
    /**
     * 获取下一个角色（用于遍历或切换）
     * @param current 当前角色
     * @return 下一个角色，没有返回 null
     */
    public Actor nextItem(Actor current) {
        // From the selected actor the walk starts at the first active actor. For example, with
        // active [A,B,C]: selected gives A, B gives C, C gives null, and an actor that is not in
        // the active list also gives null.
        if (current == this.selected && this.activeItems.size() > 0) {
            return (Actor)this.activeItems.elementAt(0);
        }
        for (int i = 0; i < this.activeItems.size(); i++) {
            if (((Actor)this.activeItems.elementAt(i)).unitId == current.unitId) {
                if (i < this.activeItems.size() - 1) {
                    return (Actor)this.activeItems.elementAt(i + 1);
                }
                break;
            }
        }
        return null;
    }
    
    /**
     * 应用角色状态变更
     * 根据状态在活跃/非活跃列表之间移动角色
     * @param pkt 数据包，包含 id(int) 和 state(int)
     */
    public void applyStatus(Packet pkt) {
        int id = pkt.readInt();
        int newState = pkt.readInt();
        Actor item = this.findById(id);
        if (item != null) {
            // Only the low byte of the new state is kept, because role is a byte.
            item.role = (byte)newState;
            if (item.role == 1) {
                // 从非活跃列表移动到活跃列表
                synchronized (this.inactiveItems) {
                    // removeElement returns false when the actor is not in the inactive list, as
                    // with the selected actor, and the lists then stay as they are.
                    if (this.inactiveItems.removeElement(item)) {
                        this.activeItems.addElement(item);
                    }
                }
            } else {
                // 从活跃列表移动到非活跃列表
                synchronized (this.activeItems) {
                    // Any role other than 1 counts as inactive. An actor that is not in the active
                    // list only gets its role updated.
                    if (this.activeItems.removeElement(item)) {
                        this.inactiveItems.addElement(item);
                        item.imageUrl = null;
                        item.setState((byte)0);  // 重置动作状态
                        // Sends AppConfig.player back to the selected actor's home position, so
                        // selected must be non-null here.
                        if (item == AppConfig.player) {
                            item.x = this.selected.savedX;
                            item.y = this.selected.savedY;
                            item.setState((byte)4);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 移除物品（根据类型决定移除哪些）
     * @param pkt 数据包，包含 burstType(byte) 和 uid 列表(int[])
     */
    public void removeItems(Packet pkt) {
        byte burstType = pkt.readByte();
        // The id list is read even for burst type 1, where it is not used, so both fields are
        // always consumed in the same order.
        int[] uidList = pkt.readIntArray();
        
        if (burstType == 1) {
            // 全部清除
            if (this.selected != null) {
                this.selected.role = -1;
            }
            // The ids are copied out first because removeById removes from the same Vectors being
            // walked, and walking them directly would skip entries.
            int[] ids = new int[this.activeItems.size() + this.inactiveItems.size()];
            for (int i = 0; i < this.activeItems.size(); i++) {
                ids[i] = ((Actor)this.activeItems.elementAt(i)).unitId;
            }
            for (int i = 0; i < this.inactiveItems.size(); i++) {
                Actor item = (Actor)this.inactiveItems.elementAt(i);
                ids[this.activeItems.size() + i] = item.unitId;
            }
            for (int i = 0; i < ids.length; i++) {
                this.removeById(ids[i]);
            }
            // reset also clears selected and selectedId, which removeById never touches.
            this.reset();
        } else {
            // 按 ID 列表清除
            for (int i = 0; i < uidList.length; i++) {
                this.removeById(uidList[i]);
            }
        }
    }
    
    /**
     * 添加物品（根据类型决定添加的内容）
     * @param pkt 数据包，包含 burstType(byte) 和数组
     */
    public void addItems(Packet pkt) {
        byte burstType = pkt.readByte();
        // selectedId is replaced on every packet, whether or not a selected actor is set below.
        this.selectedId = pkt.readInt();
        int[] ids = pkt.readIntArray();
        String[] names = pkt.readStringArray();
        int[] states = pkt.readIntArray();
        short[] levels = pkt.readShortArray();
        
        // ids, names, states and levels are parallel arrays, so names, states and levels must be
        // at least as long as ids.
        for (int i = 0; i < ids.length; i++) {
            Actor item = this.lookup(ids[i]);
            // A known actor (the local player or a net player) is reused as it is. Only a newly
            // created PlayerState takes its name, role and level from the packet.
            if (item == null) {
                item = new PlayerState();
                PlayerState player = (PlayerState)item;
                player.unitId = ids[i];
                player.name = names[i];
                player.role = (byte)states[i];
                player.level = levels[i];
            }
            
            // 如果是第一个且当前模式为 1，设置为选中项
            if (i == 0 && burstType == 1) {
                // The selected actor goes into neither list, and if it was reused its role is not
                // overwritten.
                this.selected = item;
            } else {
                // 否则添加到对应列表
                this.addToList(item, states[i]);
                item.role = (byte)states[i];
            }
        }
    }
    
    /**
     * 查找角色（优先查找资源角色，其次查找网络玩家）
     */
    private Actor lookup(int id) {
        // AppConfig.player must be non-null before any list packet is handled.
        if (id == AppConfig.player.unitId) {
            return AppConfig.player;
        }
        // May return null, and addItems then creates a new actor.
        return MapManager.findNetPlayer(id);
    }
}
