/*
 * Holds the local player's state, decoded from a server character packet, and keeps its lists in
 * set orders. load reads a fixed run of fields from the packet and then from a nested byte block,
 * rebuilding titles, task groups, inventory, bag, buffs, listed players, pets, status effects and
 * recipes, and sorting most of them. Each frame, handleInput turns key bits into a direction for
 * move, which keeps a held-direction timer, and updateState ticks effects and picks the nearest
 * target. Walking goes through onWalk and findFreePosition, which check map edges and 16-pixel
 * tiles. Pet slots share state with MapManager.items through the inBattle and locked flags that
 * sortPets orders by.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Relies on Actor's x, y, level, speed, anim, facing, state and follow-pet members, and reads and
 * writes statics of GameView, MapManager, ConnectTask, UiDrawer and AppConfig directly.
 */
public class PlayerCharacter extends Actor {
    /**
     * Set only as the last step of load, so it stays unchanged if any read there throws.
     */
    public boolean initialized = false;
    public short statPoints, bagSize;
    public int experience, serverId;
    /**
     * Element types: bagItems and buffs hold ItemInfo, inventoryItems holds ItemEntry, titles
     * holds Header, taskGroups holds TaskGroup and listedPlayers holds SortKey. The constructor
     * creates all six, and load clears them before refilling.
     */
    public Vector bagItems, buffs, listedPlayers, inventoryItems, titles, taskGroups;
    public int selectedTitleId = -1;
    public int tickCounter = 0;
    /**
     * Not created by the constructor; load assigns a new Vector. Methods that read pets therefore
     * need load to have run first.
     */
    public Vector pets;
    public int lastMapId = -1;
    public String playerName;
    public int faceType;
    public int currentHp, maxHp, currentMp, money, cash;
    /**
     * Pets in these two slots carry inBattle = true. The follow pet is kept through Actor's setPet
     * and getPet and carries locked = true instead.
     */
    public Pet mainPet, offPet;
    public boolean isDirty = false;
    public byte gender, jobClass;
    public short strength, dexterity, wisdom;
    public byte defaultSlot = -1;
    /**
     * Nearest map pet or network player within 40 units, recomputed by updateState; null when
     * nothing is that close.
     */
    public Actor targetSprite;
    public String chatMessage = "";
    /**
     * Holds at most one Countdown per state value, because setStatusEffect replaces by state.
     */
    public Vector statusEffects = new Vector();
    public Vector recipes = new Vector();
    /**
     * -1 means unset for both fields. move sets pendingMove once a direction has been held for
     * more than 2000 ms, and from then on the player keeps walking without a key.
     */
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

    public PlayerCharacter() {
        bagItems = new Vector();
        buffs = new Vector();
        listedPlayers = new Vector();
        inventoryItems = new Vector();
        titles = new Vector();
        taskGroups = new Vector();
        // Facing 1 is the positive-x step in getDirectionOffset.
        step(-100, -100);
        setFacing((byte) 1);
    }

    public void load(Packet packet) throws IOException {
        // These GameView popup statics are reset before any field is read, so they are reset even
        // if the read later fails.
        GameView.popupOffset = Integer.MIN_VALUE;
        GameView.popupBaseFrame = -1;
        pets = new Vector();
        // Header fields come in this order: id, name, map key, floor and position. The byte block
        // follows, then the server id. Reordering any read shifts every field after it.
        unitId = packet.readInt();
        name = packet.readString();
        mapKey = packet.readShort();
        floor = packet.readInt();
        x = packet.readShort();
        y = packet.readShort();
        byte[] characterData = packet.readBytes();
        serverId = packet.readInt();
        // Every read from here to the end must match the sender's order and widths exactly. Counts
        // are read as short or byte per list. A byte count is signed, so a value above 127 comes
        // out negative and its loop reads nothing.
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(characterData));
        gender = data.readByte();
        jobClass = data.readByte();
        level = data.readByte();
        // Must stay after the gender read, because createAnim picks the sprite by gender. x and y
        // are already set at this point, so the animation starts at the packet position.
        createAnim();
        experience = data.readInt();
        bagSize = data.readShort();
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
        // Each list is cleared before it is refilled, so a second load replaces the old entries
        // instead of adding to them.
        titles.removeAllElements();
        entryCount = data.readShort();
        for (i = 0; i < entryCount; i++) {
            Header entry = new Header();
            entry.read(data);
            titles.addElement(entry);
        }
        sortTitles();
        selectedTitleId = data.readInt();
        // The lookup is by id, so it works whatever order sortTitles left. When no title matches,
        // leftLabel becomes empty and labelColor keeps its old value.
        if (getSelectedTitle() != null) {
            leftLabel = getSelectedTitle().title;
            labelColor = getSelectedTitle().color;
        } else leftLabel = "";
        taskGroups.removeAllElements();
        entryCount = data.readByte();
        for (i = 0; i < entryCount; i++) {
            TaskGroup entry = new TaskGroup();
            entry.readFrom(data);
            taskGroups.addElement(entry);
        }
        sortTaskGroups();
        // Inventory entries stay in the order received. sortInventory is called only from
        // addInventoryItem.
        entryCount = data.readShort();
        inventoryItems.removeAllElements();
        for (i = 0; i < entryCount; i++) {
            ItemEntry entry = new ItemEntry();
            entry.readFrom(data);
            inventoryItems.addElement(entry);
        }
        bagItems.removeAllElements();
        entryCount = data.readShort();
        for (i = 0; i < entryCount; i++) {
            ItemInfo entry = new ItemInfo();
            entry.readFrom(data);
            bagItems.addElement(entry);
        }
        sortBagItems();
        buffs.removeAllElements();
        entryCount = data.readShort();
        for (i = 0; i < entryCount; i++) {
            ItemInfo entry = new ItemInfo();
            entry.readFrom(data);
            buffs.addElement(entry);
        }
        sortBuffs();
        listedPlayers.removeAllElements();
        entryCount = data.readByte();
        for (i = 0; i < entryCount; i++) {
            // Listed players are read field by field here, in the same field mapping that
            // addListedPlayer uses.
            SortKey entry = new SortKey();
            entry.playerId = data.readInt();
            entry.name = data.readUTF();
            entry.gender = data.readByte();
            entry.onlineState = data.readByte();
            listedPlayers.addElement(entry);
        }
        sortListedPlayers();
        // entries that are read and discarded
        entryCount = data.readByte();
        for (i = 0; i < entryCount; i++) {
            data.readInt();
            data.readUTF();
        }
        // A single string that is read only to move past it.
        data.readUTF();
        pets.removeAllElements();
        entryCount = data.readByte();
        for (i = 0; i < entryCount; i++) {
            Pet entry = new Pet();
            entry.load(data);
            pets.addElement(entry);
        }
        // All three ids are read before any lookup. The lookups also search MapManager.items, so
        // an equipped entry need not be in pets.
        int mainPetId = data.readInt();
        int offPetId = data.readInt();
        int followPetId = data.readInt();
        mainPet = findPetById(mainPetId);
        // These flags and the locked flag set just below are what sortPets orders by. For that
        // reason sortPets runs only after all three slots are filled.
        if (mainPet != null) mainPet.inBattle = true;
        offPet = findPetById(offPetId);
        if (offPet != null) offPet.inBattle = true;
        setPet(findPetById(followPetId));
        if (getPet() != null) getPet().locked = true;
        sortPets();
        // rightLabel is the string that follows the pet ids.
        rightLabel = data.readUTF();
        // status effects
        entryCount = data.readByte();
        for (i = 0; i < entryCount; i++) {
            Countdown entry = new Countdown();
            entry.readFrom(data);
            setStatusEffect(entry);
        }
        entryCount = data.readShort();
        recipes.removeAllElements();
        for (i = 0; i < entryCount; i++) {
            Recipe entry = new Recipe();
            entry.read(data);
            recipes.addElement(entry);
        }
        sortRecipes();
        // A fresh six-byte array is filled from the block, and that same array is both kept in
        // MapManager and stored as the MONSTER_OTHER_SETTING record.
        MapManager.sideFlags = new byte[6];
        data.read(MapManager.sideFlags);
        ScriptInterpreter.writeRecord("MONSTER_OTHER_SETTING", MapManager.sideFlags);
        // Runs after every field has been read. initialized flips last, so observers see a
        // complete character.
        step(0, 0);
        initialized = true;
    }

    /**
     * selectedTitleId is matched against Header.id, not against a position in the list. -1
     * means no entry is selected.
     */
    public Header getSelectedTitle() {
        if (selectedTitleId != -1) return findTitle(selectedTitleId);
        else return null;
    }

    /**
     * Replaces by state. Example: an existing state-3 effect plus a new state-3 effect with
     * remainingMs 0 leaves no state-3 effect. A new state-4 effect with 1200 ms and no existing
     * state-4 effect is simply appended.
     */
    public void setStatusEffect(Countdown effect) {
        Countdown added, replaced;
        replaced = null;
        added = effect;
        if (effect.remainingMs <= 0) added = null;
        for (int i = 0; i < statusEffects.size(); i++) {
            Countdown existing = (Countdown) statusEffects.elementAt(i);
            // Only the first effect with a matching state is replaced. The invariant of one effect
            // per state keeps that enough.
            if (existing.state == effect.state) {
                replaced = existing;
                break;
            }
        }
        if (replaced != null) statusEffects.removeElement(replaced);
        if (added != null) statusEffects.addElement(added);
    }

    /**
     * Exchange sort ordered by iconFrames ascending, then colorIndex descending, then
     * requiredLevel ascending, then itemId ascending. Example: with equal iconFrames, an entry
     * with colorIndex 5 goes before one with colorIndex 2.
     */
    public void sortBuffs() {
        // The Vector is locked while it is emptied and refilled, so other code that synchronizes
        // on it never sees the list half rebuilt.
        synchronized (buffs) {
            ItemInfo[] sorted = new ItemInfo[buffs.size()];
            buffs.copyInto(sorted);
            for (int i = 0; i < sorted.length; i++) {
                for (int j = i + 1; j < sorted.length; j++) {
                    ItemInfo temp = sorted[i];
                    boolean shouldSwap = false;
                    if (sorted[j].iconFrames < sorted[i].iconFrames) {
                        shouldSwap = true;
                    } else if (sorted[j].iconFrames == sorted[i].iconFrames) {
                        if (sorted[j].colorIndex > sorted[i].colorIndex) {
                            shouldSwap = true;
                        } else if (sorted[j].colorIndex == sorted[i].colorIndex) {
                            if (sorted[j].requiredLevel < sorted[i].requiredLevel) {
                                shouldSwap = true;
                            } else if (sorted[j].requiredLevel == sorted[i].requiredLevel) {
                                if (sorted[j].itemId < sorted[i].itemId) shouldSwap = true;
                            }
                        }
                    }
                    if (shouldSwap) {
                        sorted[i] = sorted[j];
                        sorted[j] = temp;
                    }
                }
            }
            buffs.removeAllElements();
            for (int i = 0; i < sorted.length; i++) buffs.addElement(sorted[i]);
        }
    }

    /**
     * Uses the same ordering and locking as sortBuffs, applied to bagItems.
     */
    public void sortBagItems() {
        synchronized (bagItems) {
            ItemInfo[] sorted = new ItemInfo[bagItems.size()];
            bagItems.copyInto(sorted);
            for (int i = 0; i < sorted.length; i++) {
                for (int j = i + 1; j < sorted.length; j++) {
                    ItemInfo temp = sorted[i];
                    boolean shouldSwap = false;
                    if (sorted[j].iconFrames < sorted[i].iconFrames) {
                        shouldSwap = true;
                    } else if (sorted[j].iconFrames == sorted[i].iconFrames) {
                        if (sorted[j].colorIndex > sorted[i].colorIndex) {
                            shouldSwap = true;
                        } else if (sorted[j].colorIndex == sorted[i].colorIndex) {
                            if (sorted[j].requiredLevel < sorted[i].requiredLevel) {
                                shouldSwap = true;
                            } else if (sorted[j].requiredLevel == sorted[i].requiredLevel) {
                                if (sorted[j].itemId < sorted[i].itemId) shouldSwap = true;
                            }
                        }
                    }
                    if (shouldSwap) {
                        sorted[i] = sorted[j];
                        sorted[j] = temp;
                    }
                }
            }
            bagItems.removeAllElements();
            for (int i = 0; i < sorted.length; i++) bagItems.addElement(sorted[i]);
        }
    }

    /**
     * Groups the pets by priority: inBattle pets first, then locked pets that are not in battle,
     * then the rest. At each position the scan swaps in any later pet of higher priority. The
     * relative order within a group can change.
     */
    public void sortPets() {
        Pet[] sorted = new Pet[pets.size()];
        pets.copyInto(sorted);
        pets.removeAllElements();
        for (int i = 0; i < sorted.length; i++) {
            for (int j = i; j < sorted.length; j++) {
                // The second branch swaps only when the current pet is neither locked nor in
                // battle. So a locked pet never displaces a battle pet.
                if (sorted[j].inBattle && !sorted[i].inBattle) {
                    Pet temp = sorted[j];
                    sorted[j] = sorted[i];
                    sorted[i] = temp;
                } else if (sorted[j].locked && !sorted[i].locked && !sorted[i].inBattle) {
                    Pet temp = sorted[j];
                    sorted[j] = sorted[i];
                    sorted[i] = temp;
                }
            }
        }
        for (int i = 0; i < sorted.length; i++) pets.addElement(sorted[i]);
    }

    /**
     * Ascending by reward, by exchange sort. Example: rewards 5, 2, 9 become 2, 5, 9. Groups with
     * equal rewards may swap places.
     */
    public void sortTaskGroups() {
        TaskGroup[] sorted = new TaskGroup[taskGroups.size()];
        taskGroups.copyInto(sorted);
        taskGroups.removeAllElements();
        for (int i = 0; i < sorted.length; i++) {
            for (int j = i; j < sorted.length; j++) {
                if (sorted[j].reward < sorted[i].reward) {
                    TaskGroup temp = sorted[j];
                    sorted[j] = sorted[i];
                    sorted[i] = temp;
                }
            }
        }
        for (int i = 0; i < sorted.length; i++) taskGroups.addElement(sorted[i]);
    }

    /**
     * For each slot, -2 means leave it unchanged. For the off hand and the default slot, -1 means
     * clear. The method returns true if any slot was touched, and then re-sorts pets.
     */
    public boolean setEquipped(int mainPetId, int offPetId, int followPetId) {
        // Example: setEquipped(7, -2, -2) clears inBattle on the old main pet, finds pet 7 in pets
        // or map pets and flags it, clears offPet if pet 7 was there, returns true and re-sorts. A
        // main id of -1 is looked up like any other id.
        boolean updated = false;
        if (mainPetId != -2) {
            if (mainPet != null) mainPet.inBattle = false;
            mainPet = findPetById(mainPetId);
            if (mainPet != null) mainPet.inBattle = true;
            // The same pet is never left in both slots by a main change. Its inBattle flag stays
            // true because it is now the main pet.
            if (mainPet == offPet) offPet = null;
            updated = true;
        }
        if (offPetId != -2) {
            if (offPet != null) offPet.inBattle = false;
            if (offPetId == -1) offPet = null;
            else {
                offPet = findPetById(offPetId);
                if (offPet != null) offPet.inBattle = true;
            }
            updated = true;
        }
        if (followPetId != -2) {
            // The old follow pet is unlocked before the new one is looked up. If the lookup fails,
            // the slot ends up empty and unlocked.
            if (getPet() != null) getPet().locked = false;
            if (followPetId == -1) setPet(null);
            else {
                setPet(findPetById(followPetId));
                if (getPet() != null) getPet().locked = true;
            }
            updated = true;
        }
        if (updated) sortPets();
        return updated;
    }

    /**
     * Searches pets first. Only when searchMap is true and no match was found does it fall
     * back to the map's pets.
     */
    public Pet findPet(int id, boolean searchMap) {
        // Returns the first pet whose unitId matches, so a duplicate id in pets hides later
        // entries.
        int i;
        for (i = 0; i < pets.size(); i++) {
            Pet pet = (Pet) pets.elementAt(i);
            if (pet.unitId == id) return pet;
        }
        if (searchMap && MapManager.items != null) {
            for (i = 0; i < MapManager.items.length; i++)
                if (MapManager.items[i].unitId == id) return MapManager.items[i];
        }
        return null;
    }

    public int[] getTaskGroupIds() {
        int[] ids = new int[taskGroups.size()];
        // Ids come in the current taskGroups order, which is ascending by reward after any add or
        // remove.
        for (int i = 0; i < taskGroups.size(); i++) ids[i] = ((TaskGroup) taskGroups.elementAt(i)).id;
        return ids;
    }

    public TaskGroup findTaskGroup(int id) {
        for (int i = 0; i < taskGroups.size(); i++) {
            TaskGroup group = (TaskGroup) taskGroups.elementAt(i);
            if (group.id == id) return group;
        }
        return null;
    }

    public void addTaskGroup(TaskGroup group) {
        // A group with an existing id replaces the old one rather than being added twice.
        if (findTaskGroup(group.id) != null) removeTaskGroup(group.id);
        taskGroups.addElement(group);
        sortTaskGroups();
    }

    public void removeTaskGroup(int id) {
        boolean found = false;
        TaskGroup group;
        // Removes only the first group with the id. The re-sort runs only when something was
        // removed.
        for (int i = 0; i < taskGroups.size(); i++) {
            group = (TaskGroup) taskGroups.elementAt(i);
            if (group.id == id) {
                found = true;
                taskGroups.removeElement(group);
                break;
            }
        }
        if (found) sortTaskGroups();
    }

    public Header findTitle(int id) {
        for (int i = 0; i < titles.size(); i++) {
            Header entry = (Header) titles.elementAt(i);
            if (entry.id == id) return entry;
        }
        return null;
    }

    /**
     * Replaces any entry with the same id. Returns true only when no entry with that id
     * existed before.
     */
    public boolean addTitle(Header entry) {
        // The new entry is appended and then moved into id order by sortTitles.
        Header existing = findTitle(entry.id);
        if (existing != null) titles.removeElement(existing);
        titles.addElement(entry);
        sortTitles();
        return existing == null;
    }

    /**
     * Sorts by id, ascending. findTitle depends on id being unique, and addTitle keeps it
     * that way.
     */
    public void sortTitles() {
        // Exchange sort over a copy; the Vector is rebuilt from the sorted array.
        Header[] sorted = new Header[titles.size()];
        titles.copyInto(sorted);
        for (int i = 0; i < sorted.length; i++) {
            for (int j = i + 1; j < sorted.length; j++) {
                if (sorted[j].id < sorted[i].id) {
                    Header temp = sorted[j];
                    sorted[j] = sorted[i];
                    sorted[i] = temp;
                }
            }
        }
        titles.removeAllElements();
        for (int i = 0; i < sorted.length; i++) titles.addElement(sorted[i]);
    }

    public ItemEntry findInventoryItem(int id) {
        for (int i = 0; i < inventoryItems.size(); i++) {
            ItemEntry item = (ItemEntry) inventoryItems.elementAt(i);
            if (item.id == id) return item;
        }
        return null;
    }

    public void addInventoryItem(ItemEntry item) {
        // Keeps ids unique in inventoryItems and keeps the list in ascending id order.
        ItemEntry existing = findInventoryItem(item.id);
        if (existing != null) inventoryItems.removeElement(existing);
        inventoryItems.addElement(item);
        sortInventory();
    }

    public void sortInventory() {
        ItemEntry[] sorted = new ItemEntry[inventoryItems.size()];
        inventoryItems.copyInto(sorted);
        for (int i = 0; i < sorted.length; i++) {
            for (int j = i + 1; j < sorted.length; j++) {
                if (sorted[j].id < sorted[i].id) {
                    ItemEntry temp = sorted[j];
                    sorted[j] = sorted[i];
                    sorted[i] = temp;
                }
            }
        }
        inventoryItems.removeAllElements();
        for (int i = 0; i < sorted.length; i++) inventoryItems.addElement(sorted[i]);
    }

    public Pet findPetById(int petItemId) {
        return findPet(petItemId, true);
    }

    public int[] getPetIds() {
        int[] ids = new int[pets.size()];
        // Ids come in pets order, which is the sortPets grouping after any load or equip change.
        for (int i = 0; i < pets.size(); i++) ids[i] = ((Pet) pets.elementAt(i)).unitId;
        return ids;
    }

    /**
     * Returns null and adds nothing if pets already holds the same petId. Map pets are not
     * checked.
     */
    public Pet addPet(Pet pet) {
        // The new pet is appended unsorted and gets no inBattle or locked flag here.
        if (findPet(pet.unitId, false) != null) return null;
        pets.addElement(pet);
        return pet;
    }

    public Pet removePet(int id) {
        Pet pet;
        // Only the player's own pets are searched. mainPet, offPet and the follow pet are left as
        // they are, even if the removed pet was one of them.
        pet = findPet(id, false);
        if (pet != null) {
            pets.removeElement(pet);
        }
        return pet;
    }

    public void addBagItem(ItemInfo item) {
        // Appended without a sort or a capacity check. Callers use isBagFull for that.
        bagItems.addElement(item);
    }

    public ItemInfo removeBagItem(int id) {
        // Removes the first item whose itemId matches.
        ItemInfo item = findBagItem(id);
        if (item != null) bagItems.removeElement(item);
        return item;
    }

    /**
     * Returns the matches in the current bagItems order. The array is empty, not null, when nothing
     * matches.
     */
    public ItemInfo[] getBagItemsByType(int type) {
        Vector matches = new Vector();
        for (int i = 0; i < bagItems.size(); i++) {
            ItemInfo item = (ItemInfo) bagItems.elementAt(i);
            // Items match on extraId.
            if (item.extraId == type) matches.addElement(item);
        }
        ItemInfo[] result = new ItemInfo[matches.size()];
        matches.copyInto(result);
        return result;
    }

    public ItemInfo findBagItem(int id) {
        for (int i = 0; i < bagItems.size(); i++) {
            ItemInfo item = (ItemInfo) bagItems.elementAt(i);
            if (item.itemId == id) return item;
        }
        return null;
    }

    public void addBuff(ItemInfo buff) {
        // Appended without a sort. sortBuffs restores the order when called.
        buffs.addElement(buff);
    }

    public ItemInfo removeBuff(int id) {
        ItemInfo buff = findBuff(id);
        if (buff != null) buffs.removeElement(buff);
        return buff;
    }

    // picks a row of the table by the difference between level and the given value
    public int[] getTierRow(int otherLevel) {
        // Ranges of level minus otherLevel: -6 or less gives row 0, -5..-3 gives row 1, -2..2
        // gives row 2, 3..5 gives row 3, and 6 or more gives row 4. Example: level 10 against 14
        // gives -4, row 1. The row of COLORS is returned by reference, so writing into it changes
        // the table.
        int diff = level - otherLevel;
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

    public ItemInfo findBuff(int id) {
        for (int i = 0; i < buffs.size(); i++) {
            ItemInfo buff = (ItemInfo) buffs.elementAt(i);
            if (buff.itemId == id) return buff;
        }
        return null;
    }

    /**
     * Both animation files are loaded on every call. Gender 0 uses femaleSprite.
     */
    public Animation createAnim() {
        UiDrawer.femaleSprite = new CompositeSprite(GameView.loadResource("/female.ani", false));
        UiDrawer.maleSprite = new CompositeSprite(GameView.loadResource("/male.ani", false));
        // anim is replaced with a new Animation at the current x, y and last facing, and the
        // UiDrawer sprite statics are overwritten for every other user.
        anim = Animation.create(gender == 0 ? UiDrawer.femaleSprite : UiDrawer.maleSprite, getLastFacing(), x, y, true);
        return anim;
    }

    public void updatePosition() {
    }

    public void handleInput() {
        byte direction = getFacing();
        boolean isMoving = false;
        // Input is ignored while the party has a selection and role is 1, or while the state is 4.
        // move still runs with the current facing.
        if (!(AppConfig.party.selectedId != -1 && role == 1) && getState() != 4) {
            // Checked in a fixed order, so only one direction applies per frame: slots 0/13 up
            // (2), 1/19 down (3), 2/15 left (0), 3/17 right (1).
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
                ConnectTask.clearKey(4);
                ConnectTask.clearKey(16);
            }
        }
        move(direction, isMoving);
    }

    /** A direction key walks while held; a tap (latched, already released) walks one step. */
    private static boolean walkKey(int slot) {
        // Each slot owns two adjacent bits. Example: slot 13 gives 3L << 26.
        long bits = 3L << (slot << 1);
        // Returns before the latch is cleared, so a tap made during battle is still pending
        // afterwards.
        if (AppConfig.player.inBattle) return false; // the battle menu takes the direction keys
        boolean on = ((ConnectTask.keyState | ConnectTask.keyLatched) & bits) != 0;
        // The latch is cleared even while the key is held. A held key stays true through keyState.
        ConnectTask.keyLatched &= ~bits;
        return on;
    }

    public void move(byte direction, boolean isMoving) {
        // Trace: holding right starts moveStartTime, and after more than 2000 ms pendingMove
        // becomes 1. Releasing the key then still keeps state 1, which is the auto walk. Any
        // different direction clears both fields.
        if (!(AppConfig.party.selectedId != -1 && role == 1) && getState() != 4) {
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
        // A facing change restarts the animation at frame 0 of the new facing's sequence.
        if (direction != getFacing()) {
            setFacing(direction);
            anim.setFrame(0);
            anim.setSequence(getLastFacing());
        }
    }

    public void updateState() {
        int i;
        // Effects are only ticked here; expired effects stay in the list until setStatusEffect
        // removes them.
        for (i = 0; i < statusEffects.size(); i++) {
            ((Countdown) statusEffects.elementAt(i)).tick();
        }
        for (i = 0; i < taskGroups.size(); i++) {
            ((TaskGroup) taskGroups.elementAt(i)).checkSync();
        }
        // Squared distances avoid a square root. 1600 means strictly within 40 units.
        int closestDistance = 40 * 40;
        Actor nearest = null;
        int distSq, dx, dy;
        for (i = 0; MapManager.items != null && i < MapManager.items.length; i++) {
            dx = MapManager.items[i].x - x;
            dy = MapManager.items[i].y - y;
            distSq = dx * dx + dy * dy;
            if (distSq < closestDistance) {
                closestDistance = distSq;
                nearest = MapManager.items[i];
            }
        }
        // Network players are checked after map pets, and a tie keeps the earlier pick because the
        // comparison is strict. Example: a pet at 30,0 (900) loses to a player at 20,20 (800).
        for (i = 0; i < MapManager.netPlayers.size(); i++) {
            PlayerState player = (PlayerState) MapManager.netPlayers.elementAt(i);
            dx = player.x - x;
            dy = player.y - y;
            distSq = dx * dx + dy * dy;
            if (distSq < closestDistance) {
                closestDistance = distSq;
                nearest = player;
            }
        }
        targetSprite = nearest;
    }

    protected void onWalk() {
        // A party follower with role 1 does not run the collision step at all.
        if (!((AppConfig.party.selectedId != -1 && role == 1))) findFreePosition();
    }

    private int[] getDirectionOffset() {
        // Facing 0 and 1 step along x and facing 2 and 3 along y, each by speed. Any other facing
        // gives a zero step.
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

    private void findFreePosition() {
        int nextX = 0, nextY = 0;
        int allowed = 0;
        int[] offsets = getDirectionOffset();
        int stepX = offsets[0];
        int stepY = offsets[1];
        boolean xbound = false, ybound = false;
        boolean xbounded = false, ybounded = false;
        int i;

        // Retries the probe until it is allowed. nextY sits 10 pixels above y, the top of a box 10
        // pixels high.
        do {
            allowed = 1;
            nextX = x + stepX;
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
            // Only tiles under the leading edge are collected. Example: facing 1, nextX 35, nextY
            // 20, width 16 gives column 51/16 = 3, and rows 20..29 all give row 1, so the only
            // index is 3 + mapWidth.
            switch (getFacing()) {
                case 0:
                case 1:
                    for (i = nextY; i < nextY + entityHeight; i++) {
                        int col = (nextX + (getFacing() == 1 ? entityWidth : 0)) / 16;
                        int row = (i) / 16;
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
            // The horizontal extent must also stay within the map width in pixels, which is
            // mapWidth * 16.
            if (nextX < 0 || nextX + getSpriteWidth() > (MapManager.mapWidth) << 4) allowed = 0;
            // A blocked probe shrinks the step by 1 against the facing. A step of 3 tries 3, 2, 1
            // and 0, then continues into negative values until a probe is allowed.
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
     * Parameters map to playerId, name, gender and onlineState. There is no duplicate check, so
     * the same id can be listed twice.
     */
    public void addListedPlayer(int order, String label, byte kind, byte priority) {
        SortKey key;
        key = new SortKey();
        key.playerId = order;
        key.name = label;
        key.gender = kind;
        key.onlineState = priority;
        listedPlayers.addElement(key);
        sortListedPlayers();
    }

    public SortKey findListedPlayer(int id) {
        // Returns the first entry in SortKey order that has the id.
        for (int i = 0; i < listedPlayers.size(); i++) {
            SortKey key = (SortKey) listedPlayers.elementAt(i);
            if (key.playerId == id) return key;
        }
        return null;
    }

    public int[] getListedPlayerIds() {
        int[] ids = new int[listedPlayers.size()];
        for (int i = 0; i < listedPlayers.size(); i++)
            ids[i] = ((SortKey) listedPlayers.elementAt(i)).playerId;
        return ids;
    }

    public void sortListedPlayers() {
        synchronized (listedPlayers) {
            SortKey[] sorted = new SortKey[listedPlayers.size()];
            listedPlayers.copyInto(sorted);
            for (int i = 0; i < sorted.length; i++) {
                for (int j = i; j < sorted.length; j++) {
                    // The order comes entirely from SortKey.compareTo, with the smallest first.
                    if (sorted[j].compareTo(sorted[i]) < 0) {
                        SortKey temp = sorted[j];
                        sorted[j] = sorted[i];
                        sorted[i] = temp;
                    }
                }
            }
            listedPlayers.removeAllElements();
            for (int i = 0; i < sorted.length; i++)
                listedPlayers.addElement(sorted[i]);
        }
    }

    public void sortRecipes() {
        synchronized (recipes) {
            Recipe[] sorted = new Recipe[recipes.size()];
            recipes.copyInto(sorted);
            for (int i = 0; i < sorted.length; i++) {
                for (int j = i; j < sorted.length; j++) {
                    // Descending by packedValue. Example: 9, 3, 7 become 9, 7, 3.
                    if (sorted[j].packedValue > sorted[i].packedValue) {
                        Recipe temp = sorted[j];
                        sorted[j] = sorted[i];
                        sorted[i] = temp;
                    }
                }
            }
            recipes.removeAllElements();
            for (int i = 0; i < sorted.length; i++)
                recipes.addElement(sorted[i]);
        }
    }

    /**
     * True while bagSize is below the number of bag items held.
     */
    public boolean isBagOverfull() {
        // With bagSize 20 and 22 items this is true, and isBagFull is also true.
        return bagSize < bagItems.size();
    }

    /**
     * True when the bag already holds bagSize items or more, so a capture has no room.
     */
    public boolean isBagFull() {
        // With bagSize 0 this is always true.
        return bagItems.size() >= bagSize;
    }

    /**
     * Message 18.19: current and maximum experience of the player when id is its own, otherwise
     * of the held pet with that id.
     */
    public void updateValues(int id, int current, int max) {
        // The player's own id is checked first. Pet lookup covers map pets as well, and an unknown
        // id changes nothing.
        if (id == unitId) {
            experience = current;
            maxExp = max;
            return;
        }
        Pet pet = findPetById(id);
        if (pet != null) {
            pet.exp = current;
            pet.maxExp = max;
        }
    }

    /**
     * Stops walking, including the auto walk of a held direction, e.g. when an NPC talk starts.
     */
    public void resetFocus() {
        // Clearing moveStartTime means the 2000 ms hold timer starts over on the next key press.
        pendingMove = -1;
        moveStartTime = -1;
        setState((byte) 0);
    }
}
