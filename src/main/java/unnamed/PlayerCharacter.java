package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds the local player's state as decoded from the server. It also keeps these lists ordered,
 * each by its own key.
 */
public class PlayerCharacter extends Actor {
    public boolean initialized = false;
    public short statPoints, skillSlot;
    public int experience, serverId;
    public Vector skills, buffs, quests, inventoryItems, characterEntries, shortcuts;
    public int selectedEntryIndex = -1;
    public int tickCounter = 0;
    public Vector heldItems;
    public int lastMapId = -1;
    public String playerName;
    public int faceType;
    public int currentHp, maxHp, currentMp, money, cash;
    public Pet mainHandItem, offHandItem;
    public boolean isDirty = false;
    public byte gender, jobClass;
    public short strength, dexterity, wisdom;
    public byte defaultSlot = -1;
    public Actor targetSprite;
    public String chatMessage = "";
    public Vector statusEffects = new Vector();
    public Vector hotkeySlots = new Vector();
    public byte pendingMove = -1;
    public long moveStartTime = -1;
    public boolean inBattle = false;
    // ms left after a battle before monsters may engage again; GameView counts it down per frame
    public int cooldown = 0;
    public int maxExp, floor;
    // returned to scripts by native 622; no packet field for it is known, so it stays 0
    public int energy;
    public byte lastSentX, lastSentY, lastSentState;
    public short lastSentMap;
    public int honor, wins, losses, rankLevel;
    public String rankName = "";

    /**
     * Starts with a -100 offset and direction 1. load sets the offset to 0 once the data is in.
     */
    public PlayerCharacter() {
        skills = new Vector();
        buffs = new Vector();
        quests = new Vector();
        inventoryItems = new Vector();
        characterEntries = new Vector();
        shortcuts = new Vector();
        step(-100, -100);
        setFacing((byte) 1);
    }

    public void load(Packet packet) throws IOException {
        GameView.popupOffset = Integer.MIN_VALUE;
        // The reads below must follow the exact byte order the server writes. A single skipped or
        // extra read shifts every later field.
        GameView.popupBaseFrame = -1;
        heldItems = new Vector();
        unitId = packet.readInt();
        name = packet.readString();
        mapKey = packet.readShort();
        floor = packet.readInt();
        x = packet.readShort();
        y = packet.readShort();
        byte[] characterData = packet.readBytes();
        serverId = packet.readInt();
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(characterData));
        gender = data.readByte();
        jobClass = data.readByte();
        level = data.readByte();
        // Runs before x and y from the character data are used further on. It needs gender and
        // facing, which are read just above.
        createAnim();
        experience = data.readInt();
        skillSlot = data.readShort();
        statPoints = data.readShort();
        faceType = data.readByte();
        currentHp = data.readInt();
        playerName = data.readUTF();
        maxHp = data.readInt();
        currentMp = data.readInt();
        money = data.readInt();
        cash = data.readInt();
        active = true;
        int i, entryCount;
        characterEntries.removeAllElements();
        entryCount = data.readShort();
        for (i = 0; i < entryCount; i++) {
            Header old = new Header();
            old.read(data);
            characterEntries.addElement(old);
        }
        sortEntries();
        selectedEntryIndex = data.readInt();
        if (getSelectedEntry() != null) {
            leftLabel = getSelectedEntry().title;
            labelColor = getSelectedEntry().minor;
        } else leftLabel = "";
        shortcuts.removeAllElements();
        // This count is a signed byte, so only 0 to 127 entries can be read. A negative value
        // skips the loop.
        entryCount = data.readByte();
        for (i = 0; i < entryCount; i++) {
            TaskGroup old = new TaskGroup();
            old.readFrom(data);
            shortcuts.addElement(old);
        }
        sortShortcuts();
        entryCount = data.readShort();
        inventoryItems.removeAllElements();
        for (i = 0; i < entryCount; i++) {
            ItemEntry old = new ItemEntry();
            old.readFrom(data);
            inventoryItems.addElement(old);
        }
        skills.removeAllElements();
        entryCount = data.readShort();
        for (i = 0; i < entryCount; i++) {
            Item3 old = new Item3();
            old.readFrom(data);
            skills.addElement(old);
        }
        sortSkills();
        buffs.removeAllElements();
        entryCount = data.readShort();
        for (i = 0; i < entryCount; i++) {
            Item3 old = new Item3();
            old.readFrom(data);
            buffs.addElement(old);
        }
        sortBuffs();
        quests.removeAllElements();
        entryCount = data.readByte();
        for (i = 0; i < entryCount; i++) {
            SortKey old = new SortKey();
            old.order = data.readInt();
            old.label = data.readUTF();
            old.kind = data.readByte();
            old.priority = data.readByte();
            quests.addElement(old);
        }
        sortQuests();
        // entries that are read and discarded
        entryCount = data.readByte();
        for (i = 0; i < entryCount; i++) {
            data.readInt();
            data.readUTF();
        }
        // The string is read and dropped, again only to keep the stream aligned.
        data.readUTF();
        heldItems.removeAllElements();
        entryCount = data.readByte();
        for (i = 0; i < entryCount; i++) {
            Pet old = new Pet();
            old.load(data);
            heldItems.addElement(old);
        }
        // All three ids are read before any lookup. The lookups also search MapManager.items, so
        // an equipped entry need not be in heldItems.
        int mainHandItemId = data.readInt();
        int offHandItemId = data.readInt();
        int defaultSlotId = data.readInt();
        mainHandItem = findItemById(mainHandItemId);
        if (mainHandItem != null) mainHandItem.inBattle = true;
        offHandItem = findItemById(offHandItemId);
        if (offHandItem != null) offHandItem.inBattle = true;
        setPet(findItemById(defaultSlotId));
        if (getPet() != null) getPet().locked = true;
        // Sorting has to come after the inBattle and locked flags are set, because those flags
        // decide the order.
        sortHeldItems();
        rightLabel = data.readUTF();
        // status effects
        entryCount = data.readByte();
        for (i = 0; i < entryCount; i++) {
            Countdown old = new Countdown();
            old.readFrom(data);
            setStatusEffect(old);
        }
        entryCount = data.readShort();
        hotkeySlots.removeAllElements();
        for (i = 0; i < entryCount; i++) {
            Recipe old = new Recipe();
            old.read(data);
            hotkeySlots.addElement(old);
        }
        sortHotkeySlots();
        // Reads up to 6 bytes into a fresh array and stores them under "MONSTER_OTHER_SETTING".
        MapManager.sideFlags = new byte[6];
        data.read(MapManager.sideFlags);
        ScriptInterpreter.writeRecord("MONSTER_OTHER_SETTING", MapManager.sideFlags);
        // Clears the -100 offset set by the constructor. initialized is set only after every field
        // has been read.
        step(0, 0);
        initialized = true;
    }

    /**
     * selectedEntryIndex is matched against Header.major, not against a position in the list. -1
     * means no entry is selected.
     */
    public Header getSelectedEntry() {
        if (selectedEntryIndex != -1) return findEntry(selectedEntryIndex);
        else return null;
    }

    /**
     * At most one effect is kept per state. A new effect replaces the old one with the same state.
     * If remainingMs is 0 or less, the old one is only removed and nothing is added.
     */
    public void setStatusEffect(Countdown a) {
        Countdown b, c;
        c = null;
        b = a;
        if (a.remainingMs <= 0) b = null;
        for (int i = 0; i < statusEffects.size(); i++) {
            Countdown old = (Countdown) statusEffects.elementAt(i);
            if (old.state == a.state) {
                c = old;
                break;
            }
        }
        if (c != null) statusEffects.removeElement(c);
        if (b != null) statusEffects.addElement(b);
    }

    /**
     * Sort keys are iconFrames ascending, then colorIndex descending, then requiredLevel
     * ascending, then itemId ascending. It sorts a copy and refills the vector while holding its
     * lock.
     */
    public void sortBuffs() {
        synchronized (buffs) {
            Item3[] old = new Item3[buffs.size()];
            buffs.copyInto(old);
            for (int i = 0; i < old.length; i++) {
                for (int j = i + 1; j < old.length; j++) {
                    Item3 temp = old[i];
                    boolean shouldSwap = false;
                    if (old[j].iconFrames < old[i].iconFrames) {
                        shouldSwap = true;
                    } else if (old[j].iconFrames == old[i].iconFrames) {
                        if (old[j].colorIndex > old[i].colorIndex) {
                            shouldSwap = true;
                        } else if (old[j].colorIndex == old[i].colorIndex) {
                            if (old[j].requiredLevel < old[i].requiredLevel) {
                                shouldSwap = true;
                            } else if (old[j].requiredLevel == old[i].requiredLevel) {
                                if (old[j].itemId < old[i].itemId) shouldSwap = true;
                            }
                        }
                    }
                    if (shouldSwap) {
                        old[i] = old[j];
                        old[j] = temp;
                    }
                }
            }
            buffs.removeAllElements();
            for (int i = 0; i < old.length; i++) buffs.addElement(old[i]);
        }
    }

    /**
     * Uses the same key order as sortBuffs.
     */
    public void sortSkills() {
        synchronized (skills) {
            Item3[] old = new Item3[skills.size()];
            skills.copyInto(old);
            for (int i = 0; i < old.length; i++) {
                for (int j = i + 1; j < old.length; j++) {
                    Item3 temp = old[i];
                    boolean shouldSwap = false;
                    if (old[j].iconFrames < old[i].iconFrames) {
                        shouldSwap = true;
                    } else if (old[j].iconFrames == old[i].iconFrames) {
                        if (old[j].colorIndex > old[i].colorIndex) {
                            shouldSwap = true;
                        } else if (old[j].colorIndex == old[i].colorIndex) {
                            if (old[j].requiredLevel < old[i].requiredLevel) {
                                shouldSwap = true;
                            } else if (old[j].requiredLevel == old[i].requiredLevel) {
                                if (old[j].itemId < old[i].itemId) shouldSwap = true;
                            }
                        }
                    }
                    if (shouldSwap) {
                        old[i] = old[j];
                        old[j] = temp;
                    }
                }
            }
            skills.removeAllElements();
            for (int i = 0; i < old.length; i++) skills.addElement(old[i]);
        }
    }

    /**
     * Items with inBattle set go first, then items with locked set. A locked item never moves
     * ahead of one with inBattle set. The order of the remaining items is not preserved.
     */
    public void sortHeldItems() {
        Pet[] old = new Pet[heldItems.size()];
        heldItems.copyInto(old);
        heldItems.removeAllElements();
        for (int i = 0; i < old.length; i++) {
            for (int j = i; j < old.length; j++) {
                if (old[j].inBattle && !old[i].inBattle) {
                    Pet temp = old[j];
                    old[j] = old[i];
                    old[i] = temp;
                } else if (old[j].locked && !old[i].locked && !old[i].inBattle) {
                    Pet temp = old[j];
                    old[j] = old[i];
                    old[i] = temp;
                }
            }
        }
        for (int i = 0; i < old.length; i++) heldItems.addElement(old[i]);
    }

    /**
     * Sorts by reward, ascending.
     */
    public void sortShortcuts() {
        TaskGroup[] old = new TaskGroup[shortcuts.size()];
        shortcuts.copyInto(old);
        shortcuts.removeAllElements();
        for (int i = 0; i < old.length; i++) {
            for (int j = i; j < old.length; j++) {
                if (old[j].reward < old[i].reward) {
                    TaskGroup temp = old[j];
                    old[j] = old[i];
                    old[i] = temp;
                }
            }
        }
        for (int i = 0; i < old.length; i++) shortcuts.addElement(old[i]);
    }

    /**
     * For each slot, -2 means leave it unchanged. For the off hand and the default slot, -1 means
     * clear. The method returns true if any slot was touched, and then re-sorts heldItems.
     */
    public boolean setEquipped(int mainHandItemId, int offHandItemId, int defaultSlotId) {
        boolean updated = false;
        if (mainHandItemId != -2) {
            if (mainHandItem != null) mainHandItem.inBattle = false;
            mainHandItem = findItemById(mainHandItemId);
            if (mainHandItem != null) mainHandItem.inBattle = true;
            // The same item cannot sit in both hands. Taking it into the main hand drops the
            // off-hand reference, and inBattle stays true.
            if (mainHandItem == offHandItem) offHandItem = null;
            updated = true;
        }
        if (offHandItemId != -2) {
            if (offHandItem != null) offHandItem.inBattle = false;
            if (offHandItemId == -1) offHandItem = null;
            else {
                offHandItem = findItemById(offHandItemId);
                if (offHandItem != null) offHandItem.inBattle = true;
            }
            updated = true;
        }
        if (defaultSlotId != -2) {
            if (getPet() != null) getPet().locked = false;
            if (defaultSlotId == -1) setPet(null);
            else {
                setPet(findItemById(defaultSlotId));
                if (getPet() != null) getPet().locked = true;
            }
            updated = true;
        }
        if (updated) sortHeldItems();
        return updated;
    }

    /**
     * Searches heldItems first. Only when stockItems is true and no match was found does it fall
     * back to the map's items.
     */
    public Pet findItem(int itemIndex, boolean stockItems) {
        int i;
        for (i = 0; i < heldItems.size(); i++) {
            Pet j = (Pet) heldItems.elementAt(i);
            if (j.unitId == itemIndex) return j;
        }
        if (stockItems && MapManager.items != null) {
            for (i = 0; i < MapManager.items.length; i++)
                if (MapManager.items[i].unitId == itemIndex) return MapManager.items[i];
        }
        return null;
    }

    public int[] getShortcutIds() {
        int[] old = new int[shortcuts.size()];
        for (int i = 0; i < shortcuts.size(); i++) old[i] = ((TaskGroup) shortcuts.elementAt(i)).id;
        return old;
    }

    public TaskGroup findShortcut(int id) {
        for (int i = 0; i < shortcuts.size(); i++) {
            TaskGroup old = (TaskGroup) shortcuts.elementAt(i);
            if (old.id == id) return old;
        }
        return null;
    }

    /**
     * Keeps shortcut ids unique by replacing the existing one, then re-sorts by reward.
     */
    public void addShortcut(TaskGroup a) {
        if (findShortcut(a.id) != null) removeShortcut(a.id);
        shortcuts.addElement(a);
        sortShortcuts();
    }

    public void removeShortcut(int id) {
        boolean found = false;
        TaskGroup old;
        for (int i = 0; i < shortcuts.size(); i++) {
            old = (TaskGroup) shortcuts.elementAt(i);
            if (old.id == id) {
                found = true;
                shortcuts.removeElement(old);
                break;
            }
        }
        if (found) sortShortcuts();
    }

    public Header findEntry(int title) {
        for (int i = 0; i < characterEntries.size(); i++) {
            Header old = (Header) characterEntries.elementAt(i);
            if (old.major == title) return old;
        }
        return null;
    }

    /**
     * Replaces any entry with the same major. Returns true only when no entry with that major
     * existed before.
     */
    public boolean addEntry(Header a) {
        Header old = findEntry(a.major);
        if (old != null) characterEntries.removeElement(old);
        characterEntries.addElement(a);
        sortEntries();
        return old == null;
    }

    /**
     * Sorts by major, ascending. findEntry depends on major being unique, and addEntry keeps it
     * that way.
     */
    public void sortEntries() {
        Header[] old = new Header[characterEntries.size()];
        characterEntries.copyInto(old);
        for (int i = 0; i < old.length; i++) {
            for (int j = i + 1; j < old.length; j++) {
                if (old[j].major < old[i].major) {
                    Header temp = old[j];
                    old[j] = old[i];
                    old[i] = temp;
                }
            }
        }
        characterEntries.removeAllElements();
        for (int i = 0; i < old.length; i++) characterEntries.addElement(old[i]);
    }

    public ItemEntry findInventoryItem(int index) {
        for (int i = 0; i < inventoryItems.size(); i++) {
            ItemEntry a = (ItemEntry) inventoryItems.elementAt(i);
            if (a.id == index) return a;
        }
        return null;
    }

    public void addInventoryItem(ItemEntry a) {
        ItemEntry old = findInventoryItem(a.id);
        if (old != null) inventoryItems.removeElement(old);
        inventoryItems.addElement(a);
        sortInventory();
    }

    /**
     * Sorts by id, ascending. addInventoryItem keeps id unique.
     */
    public void sortInventory() {
        ItemEntry[] old = new ItemEntry[inventoryItems.size()];
        inventoryItems.copyInto(old);
        for (int i = 0; i < old.length; i++) {
            for (int j = i + 1; j < old.length; j++) {
                if (old[j].id < old[i].id) {
                    ItemEntry temp = old[j];
                    old[j] = old[i];
                    old[i] = temp;
                }
            }
        }
        inventoryItems.removeAllElements();
        for (int i = 0; i < old.length; i++) inventoryItems.addElement(old[i]);
    }

    public Pet findItemById(int petItemId) {
        return findItem(petItemId, true);
    }

    public int[] getHeldItemIds() {
        int[] old = new int[heldItems.size()];
        for (int i = 0; i < heldItems.size(); i++) old[i] = ((Pet) heldItems.elementAt(i)).unitId;
        return old;
    }

    /**
     * Returns null and adds nothing if heldItems already holds the same petId. Map items are not
     * checked.
     */
    public Pet addItem(Pet a) {
        if (findItem(a.unitId, false) != null) return null;
        heldItems.addElement(a);
        return a;
    }

    public Pet removeItem(int itemIndex) {
        Pet a;
        a = findItem(itemIndex, false);
        if (a != null) {
            heldItems.removeElement(a);
        }
        return a;
    }

    public void addSkill(Item3 a) {
        skills.addElement(a);
    }

    public Item3 removeSkill(int id) {
        Item3 old = findSkill(id);
        if (old != null) skills.removeElement(old);
        return old;
    }

    /**
     * Returns the matches in the current skills order. The array is empty, not null, when nothing
     * matches.
     */
    public Item3[] getSkillsByType(int type) {
        Vector old = new Vector();
        for (int i = 0; i < skills.size(); i++) {
            Item3 j = (Item3) skills.elementAt(i);
            if (j.extraId == type) old.addElement(j);
        }
        Item3[] a = new Item3[old.size()];
        old.copyInto(a);
        return a;
    }

    public Item3 findSkill(int id) {
        for (int i = 0; i < skills.size(); i++) {
            Item3 a = (Item3) skills.elementAt(i);
            if (a.itemId == id) return a;
        }
        return null;
    }

    public void addBuff(Item3 a) {
        buffs.addElement(a);
    }

    public Item3 removeBuff(int id) {
        Item3 old = findBuff(id);
        if (old != null) buffs.removeElement(old);
        return old;
    }

    // picks a row of the table by the difference between level and the given value
    public int[] getTierRow(int other) {
        int diff = level - other;
        int index;
        if (diff <= -6) {
            index = 0;
        } else if (diff <= -3) {
            index = 1;
        } else if (diff <= 2) {
            index = 2;
        } else if (diff <= 5) {
            index = 3;
        } else {
            index = 4;
        }
        return COLORS[index];
    }

    public Item3 findBuff(int id) {
        for (int i = 0; i < buffs.size(); i++) {
            Item3 a = (Item3) buffs.elementAt(i);
            if (a.itemId == id) return a;
        }
        return null;
    }

    /**
     * Both animation files are loaded on every call. Gender 0 uses secondarySprite.
     */
    public Animation createAnim() {
        UiDrawer.secondarySprite = new SpriteSheet2(GameView.loadResource("/female.ani", false));
        UiDrawer.sprite = new SpriteSheet2(GameView.loadResource("/male.ani", false));
        anim = Animation.create(gender == 0 ? UiDrawer.secondarySprite : UiDrawer.sprite, getLastFacing(), x, y, true);
        return anim;
    }

    public void updatePosition() {
    }

    public void handleInput() {
        byte direction = getFacing();
        boolean isMoving = false;
        // Input is ignored while a screen is active in view mode 1, or while the action state is
        // 4. Only one direction is taken per call, in the order shown.
        if (!(AppConfig.screenManager.selectedId != -1 && role == 1) && getState() != 4) {
            if (walkKey(0) || walkKey(13)) {
                direction = 2;
                isMoving = true;
            } else if (walkKey(1) || walkKey(19)) {
                direction = 3;
                isMoving = true;
            } else if (walkKey(2) || walkKey(15)) {
                direction = 0;
                isMoving = true;
            } else if (walkKey(3) || walkKey(17)) {
                direction = 1;
                isMoving = true;
            } else if ((ConnectTask.consumeKey(4, false) || ConnectTask.consumeKey(16, false))
                    && targetSprite != null && BattleController.instance == null && targetSprite instanceof PlayerState) {
                UiManager.loadUi("ui_playermenu");
                // Both keys are cleared so the menu does not open again on the next frame.
                ConnectTask.clearKey(4);
                ConnectTask.clearKey(16);
            }
        }
        move(direction, isMoving);
    }

    /** A direction key walks while held; a tap (latched, already released) walks one step. */
    private static boolean walkKey(int slot) {
        long bits = 3L << (slot << 1);
        if (AppConfig.resources.inBattle) return false; // the battle menu takes the direction keys
        boolean on = ((ConnectTask.keyState | ConnectTask.keyLatched) & bits) != 0;
        ConnectTask.keyLatched &= ~bits;
        return on;
    }

    /**
     * If the same direction is held for more than 2000 ms, pendingMove is set. From then on the
     * actor keeps moving with no key held, until a different direction arrives. moveStartTime of
     * -1 means timing has not started.
     */
    public void move(byte direction, boolean isMoving) {
        if (!(AppConfig.screenManager.selectedId != -1 && role == 1) && getState() != 4) {
            if (pendingMove != -1) {
                if (direction != getFacing()) {
                    pendingMove = -1;
                    moveStartTime = -1;
                }
                setState((byte) 1);
            } else if (isMoving) {
                setState((byte) 1);
                if (direction == getFacing()) {
                    if (moveStartTime == -1) moveStartTime = System.currentTimeMillis();
                    else if (System.currentTimeMillis() - moveStartTime > 2000) pendingMove = direction;
                } else {
                    moveStartTime = -1;
                    pendingMove = -1;
                }
            } else {
                moveStartTime = -1;
                setState((byte) 0);
            }
        }
        // Any change of direction restarts the body animation at frame 0 on the matching sequence.
        // This happens even while input is blocked.
        if (direction != getFacing()) {
            setFacing(direction);
            anim.setFrame(0);
            anim.setSequence(getLastFacing());
        }
    }

    public void updateState() {
        int i;
        for (i = 0; i < statusEffects.size(); i++) {
            ((Countdown) statusEffects.elementAt(i)).tick();
        }
        for (i = 0; i < shortcuts.size(); i++) {
            ((TaskGroup) shortcuts.elementAt(i)).checkSync();
        }
        // Distances are compared squared, which avoids a square root. 1600 is a 40 px radius. An
        // entity exactly 40 px away is not chosen, and a later candidate wins only if it is
        // strictly closer.
        int closestDistance = 40 * 40;
        Actor b = null;
        int a, dx, dy;
        for (i = 0; MapManager.items != null && i < MapManager.items.length; i++) {
            dx = MapManager.items[i].x - x;
            dy = MapManager.items[i].y - y;
            a = dx * dx + dy * dy;
            if (a < closestDistance) {
                closestDistance = a;
                b = MapManager.items[i];
            }
        }
        // Net players come after map items, so on an equal distance the map item stays the target.
        for (i = 0; i < MapManager.netPlayers.size(); i++) {
            PlayerState j = (PlayerState) MapManager.netPlayers.elementAt(i);
            dx = j.x - x;
            dy = j.y - y;
            a = dx * dx + dy * dy;
            if (a < closestDistance) {
                closestDistance = a;
                b = j;
            }
        }
        targetSprite = b;
    }

    protected void onWalk() {
        if (!((AppConfig.screenManager.selectedId != -1 && role == 1))) findFreePosition();
    }

    /**
     * Direction 0 is -x, 1 is +x, 2 is -y and 3 is +y. Any other value gives a zero step.
     */
    private int[] getDirectionOffset() {
        int stepX = 0, stepY = 0;
        switch (getFacing()) {
            case 0:
                stepX = -speed;
                break;
            case 1:
                stepX = speed;
                break;
            case 2:
                stepY = -speed;
                break;
            case 3:
                stepY = speed;
                break;
        }
        return new int[]{stepX, stepY};
    }

    /**
     * Moves along the current direction. On each blocked try the step shrinks by one pixel toward
     * zero, until the target box is passable. For example, with speed 4 and a wall 2 px ahead it
     * tries 4, then 3, then 2.
     */
    private void findFreePosition() {
        int nextX = 0, nextY = 0;
        int allowed = 0;
        int[] offsets = getDirectionOffset();
        int stepX = offsets[0];
        int stepY = offsets[1];
        boolean xbound = false, ybound = false;
        boolean xbounded = false, ybounded = false;
        int i;

        do {
            allowed = 1;
            nextX = x + stepX;
            // The collision box is 10 px tall and sits 10 px above y. So nextY is its top edge.
            nextY = (y + stepY) - 10;
            // map edge checks
            if (getFacing() == 1 && nextX < 0) {
                xbound = true;
                if (xbounded) {
                    offsets = getDirectionOffset();
                    stepX = offsets[0];
                    stepY = offsets[1];
                    nextX = x + stepX;
                    nextY = (y + stepY) - 10;
                    setFacing((byte) 3);
                } else {
                    setFacing((byte) 0);
                }
            } else if (getFacing() == 0 && nextX > (MapManager.mapWidth * 16)) {
                xbounded = true;
                if (xbound) {
                    offsets = getDirectionOffset();
                    stepX = offsets[0];
                    stepY = offsets[1];
                    nextX = x + stepX;
                    nextY = (y + stepY) - 10;
                    setFacing((byte) 3);
                } else {
                    setFacing((byte) 1);
                }
            } else if (getFacing() == 3 && nextY < 0) {
                ybound = true;
                if (ybounded) {
                    setFacing((byte) 1);
                    offsets = getDirectionOffset();
                    stepX = offsets[0];
                    stepY = offsets[1];
                    nextX = x + stepX;
                    nextY = (y + stepY) - 10;
                } else {
                    setFacing((byte) 2);
                }
            } else if (getFacing() == 2 && nextY > (MapManager.mapHeight * 16 + MapManager.screenYOffset) + 10) {
                ybounded = true;
                if (ybound) {
                    setFacing((byte) 1);
                    offsets = getDirectionOffset();
                    stepX = offsets[0];
                    stepY = offsets[1];
                    nextX = x + stepX;
                    nextY = (y + stepY) - 10;
                } else {
                    setFacing((byte) 3);
                }
            }
            int entityWidth = getSpriteWidth();
            int entityHeight = 10;
            // obstacle checks
            Vector obstacles = new Vector();
            switch (getFacing()) {
                case 0:
                case 1:
                    for (i = nextY; i < nextY + entityHeight; i++) {
                        // A horizontal move tests only the leading column across the box's 10
                        // rows. For example, nextX 37, width 16 and direction 1 give col
                        // (37+16)/16 = 3.
                        int col = (nextX + (getFacing() == 1 ? entityWidth : 0)) / 16;
                        int row = (i) / 16;
                        // Tiles are 16 px. The index is row-major, col + row * widthTiles. The
                        // check below removes duplicate indices.
                        Integer idx = new Integer(col + row * MapManager.mapWidth);
                        if (!obstacles.contains(idx)) obstacles.addElement(idx);
                    }
                    break;
                case 2:
                case 3:
                    for (i = nextX; i < nextX + entityWidth; i++) {
                        int col = (i) / 16;
                        int row = (nextY + (getFacing() == 3 ? entityHeight : 0)) / 16;
                        Integer idx = new Integer(col + row * MapManager.mapWidth);
                        if (!obstacles.contains(idx)) obstacles.addElement(idx);
                    }
                    break;
            }
            for (i = 0; i < obstacles.size(); i++) {
                if (!MapManager.isTileFree(((Integer) obstacles.elementAt(i)).intValue())) {
                    allowed = 0;
                    break;
                }
            }
            // widthTiles << 4 is the map width in pixels. The whole box must lie inside it.
            if (nextX < 0 || nextX + getSpriteWidth() > (MapManager.mapWidth) << 4) allowed = 0;
            if (allowed == 0) {
                switch (getFacing()) {
                    case 0:
                        stepX++;
                        break;
                    case 1:
                        stepX--;
                        break;
                    case 2:
                        stepY++;
                        break;
                    case 3:
                        stepY--;
                        break;
                }
            }
        } while (allowed == 0);

        // movement
        step(stepX, stepY);
    }

    /**
     * Adds without checking order for duplicates, then re-sorts.
     */
    public void addQuest(int order, String label, byte kind, byte priority) {
        SortKey a;
        a = new SortKey();
        a.order = order;
        a.label = label;
        a.kind = kind;
        a.priority = priority;
        quests.addElement(a);
        sortQuests();
    }

    public SortKey findQuest(int id) {
        for (int i = 0; i < quests.size(); i++) {
            SortKey a = (SortKey) quests.elementAt(i);
            if (a.order == id) return a;
        }
        return null;
    }

    public int[] getQuestIds() {
        int[] a = new int[quests.size()];
        for (int i = 0; i < quests.size(); i++)
            a[i] = ((SortKey) quests.elementAt(i)).order;
        return a;
    }

    /**
     * Orders entries by SortKey.compareTo, ascending.
     */
    public void sortQuests() {
        synchronized (quests) {
            SortKey[] old = new SortKey[quests.size()];
            quests.copyInto(old);
            for (int i = 0; i < old.length; i++) {
                for (int j = i; j < old.length; j++) {
                    if (old[j].compareTo(old[i]) < 0) {
                        SortKey temp = old[j];
                        old[j] = old[i];
                        old[i] = temp;
                    }
                }
            }
            quests.removeAllElements();
            for (int i = 0; i < old.length; i++)
                quests.addElement(old[i]);
        }
    }

    /**
     * Orders entries by packedValue, descending.
     */
    public void sortHotkeySlots() {
        synchronized (hotkeySlots) {
            Recipe[] old = new Recipe[hotkeySlots.size()];
            hotkeySlots.copyInto(old);
            for (int i = 0; i < old.length; i++) {
                for (int j = i; j < old.length; j++) {
                    if (old[j].packedValue > old[i].packedValue) {
                        Recipe temp = old[j];
                        old[j] = old[i];
                        old[i] = temp;
                    }
                }
            }
            hotkeySlots.removeAllElements();
            for (int i = 0; i < old.length; i++)
                hotkeySlots.addElement(old[i]);
        }
    }

    /**
     * True while skillSlot is below the number of skills held.
     */
    public boolean hasPendingSkill() {
        return skillSlot < skills.size();
    }

    /**
     * True when the bag already holds skillSlot items or more, so a capture has no room.
     */
    public boolean isBagFull() {
        return skills.size() >= skillSlot;
    }

    /**
     * Message 18.19: current and maximum experience of the player when id is its own, otherwise
     * of the held pet with that id.
     */
    public void updateValues(int id, int current, int max) {
        if (id == unitId) {
            experience = current;
            maxExp = max;
            return;
        }
        Pet pet = findItemById(id);
        if (pet != null) {
            pet.exp = current;
            pet.maxExp = max;
        }
    }

    /**
     * Stops walking, including the auto walk of a held direction, e.g. when an NPC talk starts.
     */
    public void resetFocus() {
        pendingMove = -1;
        moveStartTime = -1;
        setState((byte) 0);
    }
}
