package unnamed;

/**
 * Player state read from server packets in two layouts: readState for partial updates and
 * readFullState for the complete record. Field reads must follow the packet order exactly.
 */
public class PlayerState extends Actor {
    public byte actionFlag;
    public byte direction;

    public int playerLevel;
    public int speed = 0;
    public String label;

    public int wins = -1;
    public int losses = -1;
    public int attack;
    public int maxHp;
    public int maxMp;
    public int hp;
    public int mp;
    public Pet petDetails = new Pet();
    public short sequence;
    public int rank;
    public boolean needsRebuild;
    public byte loadState;
    public String description;

    public PlayerState() {
        this.petDetails.setImageKey(-1);
        this.pathMode = 2;
    }

    public Animation createAnim() {
        this.anim = Animation.create(UiDrawer.maleSprite, getLastFacing(), x, y, true);
        return this.anim;
    }

    /**
     * Layout: byte rank, short sequence, short group key, int id, two shorts, state byte,
     * then six ints. A matching group and id keeps the current sprite and walks to the new
     * position. Any other pair replaces the identity and places the player there.
     */
    public void readState(Packet packet) {
        this.rank = packet.readByte();
        this.sequence = packet.readShort();
        short groupKey = packet.readShort();
        int id = packet.readInt();
        short newX = packet.readShort();
        short newY = packet.readShort();
        if (this.mapKey == groupKey && this.imageKey == id) {
            // Walks from where it stands to the newest position and stops there (pathMode 2).
            this.path = null;
            addWaypoint(newX, newY);
        } else {
            this.mapKey = groupKey;
            this.imageKey = id;
            this.path = null;
            this.x = newX;
            this.y = newY;
            setState((byte) 0);
            step(0, 0);
        }
        // Read here to keep packet order, but applied only after the stats below are read.
        byte stateByte = packet.readByte();
        this.playerLevel = packet.readInt();
        this.hp = packet.readInt();
        this.mp = packet.readInt();
        this.attack = packet.readInt();
        this.maxHp = packet.readInt();
        this.maxMp = packet.readInt();
        setActionState(stateByte);
    }

    /**
     * Marks the state ready and needing a rebuild before parsing. Unlike readState, imageKey is
     * assigned on both paths and a new position is added to the current path.
     */
    public void readFullState(Packet packet) {
        this.active = true;
        this.needsRebuild = true;
        this.loadState = 2;
        this.rank = packet.readByte();
        this.sequence = packet.readShort();
        short groupKey = packet.readShort();
        int id = packet.readInt();
        short newX = packet.readShort();
        short newY = packet.readShort();
        if (this.mapKey == groupKey && this.imageKey == id) {
            addWaypoint(newX, newY);
        } else {
            this.path = null;
            this.mapKey = groupKey;
            this.x = newX;
            this.y = newY;
        }
        this.imageKey = id;
        setActionState(packet.readByte());
        this.playerLevel = packet.readInt();
        this.name = packet.readString();
        this.actionFlag = packet.readByte();
        this.direction = packet.readByte();
        this.rightLabel = packet.readString();
        this.labelColor = packet.readInt();
        // actionFlag 1 builds the animation from femaleSprite instead of the sprite used by
        // createAnim.
        if (this.actionFlag == 1) {
            this.anim = Animation.create(UiDrawer.femaleSprite, getLastFacing(), x, y, true);
        }
        // The pet block (int, string, short, byte) is always present, even when the id is -1, so
        // it is read before checking. An id of -1 clears the pet.
        int petId = packet.readInt();
        String petName = packet.readString();
        short attrValue = packet.readShort();
        byte fusion = packet.readByte();
        if (petId == -1) {
            setPet(null);
        } else {
            Pet pet = new Pet();
            pet.setImageKey(petId);
            pet.setAttr((byte) 50, attrValue);
            pet.name = petName;
            pet.fusionCount = fusion;
            setPet(pet);
        }
        this.description = packet.readString();
        this.hp = packet.readInt();
        this.mp = packet.readInt();
        this.attack = packet.readInt();
        this.maxHp = packet.readInt();
        this.maxMp = packet.readInt();
        step(0, 0);
    }

    /**
     * Does nothing when the state is unchanged, so listeners hear about each change once. A
     * nonzero state also sends its index, unless stateIndex returns -1.
     */
    private void setActionState(byte state) {
        if (state != this.pose) {
            this.pose = state;
            removeSpeech("actionstate");
            if (state != 0) {
                byte index = stateIndex(this.pose);
                if (index != -1) {
                    say("actionstate", index, true);
                }
            }
        }
    }

    /**
     * The e.ani sequence shown over the player for a pose: the pose number itself, or -1 when the
     * sheet has no such sequence.
     */
    private byte stateIndex(byte pose) {
        return pose < UiDrawer.eAnim.getSequenceCount() ? pose : (byte) -1;
    }
}
