/*
 * Runs the arena scene through two per-frame calls. update first slides the shared MapManager
 * camera toward centerOffset. Once the camera arrives, update builds the pet sprites and steps a
 * phase counter, and render draws actors and pets only while the camera stays there. setOpponent
 * swaps in the next opponent and keeps the previous one's name. advancePhase, which nothing in
 * this class calls, moves the scene from the idle phase 0 into the winner announcement. Both
 * sides' pets use two static six-slot offset tables picked by screen width, and closeBattle
 * reverses the map pause and player hiding that the constructor, setOpponent and update impose.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗视图 —— 可视化竞技场战斗流程
 * BattleScreen - visualized battle scene for the arena.
 *
 * The camera first scrolls to the arena, then the scene cycles through phases:
 *  1. announce the arena and the coming round;
 *  2. both sides' pets step forward and back, then a packet is sent to the server;
 *  3. announce the previous round's winner and go back to phase 1.
 */
public class BattleScreen {

    /* Announcement templates; the format helpers fill in the %-placeholders */
    private static String[] MESSAGES = new String[] {
        "欢迎 %p 参加挑战竞技场的 %a ",
        "%a 第%r轮 比赛现在开始！由 %p 对 %n",
        " %w 在第%r轮比赛中战胜了 %l，晋级下一轮！"
    };

    /**
     * Counts ticks inside phase 2 only and is reset to 0 whenever phase 1 hands over to phase 2.
     */
    private int roundTick = 0;
    /**
     * Number of phase 2 ticks before the round packet is sent; half of it (20) splits the forward
     * and back steps.
     */
    private int roundLength = 40;
    /**
     * Name of the opponent replaced by the latest setOpponent call, used as the loser in the
     * winner message; it stays null until a second opponent is set.
     */
    private String previousName;
    private String modeName;
    /**
     * Phase 0 is an idle wait with no switch case. Phases 1 to 3 are the welcome/round-start,
     * stepping and winner stages.
     */
    private byte phase = 1;
    /**
     * Starts at 1 in the constructor and is raised only by advancePhase.
     */
    private byte roundNumber;
    private byte unusedFlag = 0;
    private int phaseTick = 0;
    private Npc opponentActor;
    private Pet[] opponentSprites;
    private Npc playerActor;
    private Pet[] playerSprites;
    /**
     * Camera X that centres the map on screen, e.g. a 20-tile map (320 px) on a 240 px screen
     * gives (320 - 240) >> 1 = 40.
     */
    private int centerOffset;
    private static short[] xOffsets;
    private static short[] yOffsets;
    private String[] opponentPetNames;
    private int[] opponentPetImageKeys;
    /**
     * Cleared after each winner announcement so the next opponent's pets are rebuilt from
     * opponentPetNames.
     */
    private boolean spritesBuilt = false;

    static {
        // Screens 240 px or wider use the larger table. Slots 0-2 are for playerSprites and
        // slots 3-5 for opponentSprites. Each column steps 35 px up per slot, and slot 1 is the
        // middle row.
        int wide = GameView.screenWidth >= 240 ? 1 : 0;
        xOffsets = new short[6];
        yOffsets = new short[6];

        if (wide != 0) {
            xOffsets[0] = 175;
            xOffsets[1] = 165;
            xOffsets[2] = 155;
            xOffsets[3] = 35;
            xOffsets[4] = 45;
            xOffsets[5] = 55;

            yOffsets[0] = 252;
            yOffsets[1] = 217;
            yOffsets[2] = 182;
            yOffsets[3] = 252;
            yOffsets[4] = 217;
            yOffsets[5] = 182;
        } else {
            // The narrow table is the wide one with player X and every Y shifted 54 px smaller,
            // e.g. 175 becomes 121 and 252 becomes 198.
            xOffsets[0] = 121;
            xOffsets[1] = 111;
            xOffsets[2] = 101;
            xOffsets[3] = 35;
            xOffsets[4] = 45;
            xOffsets[5] = 55;

            yOffsets[0] = 198;
            yOffsets[1] = 163;
            yOffsets[2] = 128;
            yOffsets[3] = 198;
            yOffsets[4] = 163;
            yOffsets[5] = 128;
        }
    }

    /* Message-building helpers */
    public static String formatWelcome(String playerName, String modeName) {
        return ConnectTask.replaceAll("%a", modeName, ConnectTask.replaceAll("%p", playerName, MESSAGES[0]));
    }

    public static String formatRoundStart(String playerName, String modeName, int round, String opponent) {
        String withMode = ConnectTask.replaceAll("%a", modeName, ConnectTask.replaceAll("%p", playerName, MESSAGES[1]));
        return ConnectTask.replaceAll("%n", opponent, ConnectTask.replaceAll("%r", String.valueOf(round), withMode));
    }

    public static String formatRoundWinner(String playerName, String opponentName, int round) {
        String withLoser = ConnectTask.replaceAll("%l", opponentName, ConnectTask.replaceAll("%w", playerName, MESSAGES[2]));
        return ConnectTask.replaceAll("%r", String.valueOf(round), withLoser);
    }

    public static void showMessage(String msg) {
        BattleController.addMessage(msg);
    }

    /* Construction / lifecycle */
    public BattleScreen(String modeName, String opponentName, int opponentImageKey, String[] petNames, int[] petImageKeys) {
        this.modeName = modeName;
        // The actors below are placed in map coordinates relative to this centred camera, not the
        // camera's current position.
        this.centerOffset = ((MapManager.mapWidth * 16) - GameView.screenWidth) >> 1;

        playerActor = new Npc();
        playerActor.active = true;
        playerActor.name = AppConfig.player.name;
        playerActor.forceVisible = true;

        // Gender 0 selects the female sheet; any other value selects the male one.
        CompositeSprite sheet = AppConfig.player.gender == 0 ? UiDrawer.femaleSprite : UiDrawer.maleSprite;
        playerActor.anim = Animation.create(sheet, playerActor.getLastFacing(), 0, 0, true);

        playerActor.forceVisible = false;
        playerActor.x = (short) (GameView.screenWidth - 35 + centerOffset);
        playerActor.y = (short) (MapManager.getScrollY() + yOffsets[1]);
        // Stops normal map updates until closeBattle clears the flag.
        MapManager.paused = true;
        playerActor.setFacing((byte) 0);

        roundNumber = 1;
        setOpponent(opponentName, opponentImageKey, petNames, petImageKeys);
    }

    public void setOpponent(String opponentName, int opponentImageKey, String[] petNames, int[] petImageKeys) {
        // Saved before opponentActor is replaced so phase 3 can still name the opponent just
        // beaten; the constructor's first call finds null and leaves previousName unset.
        if (opponentActor != null) {
            previousName = opponentActor.name;
        }

        // The same check repeats on every update, so the world player and its pet stay hidden
        // while BATTLEFLG is 0 and battleMode is -1.
        if (Settings.getInt("BATTLEFLG") == 0 && BattleController.battleMode == -1) {
            AppConfig.player.active = false;
            if (AppConfig.player.getPet() != null) {
                AppConfig.player.getPet().active = false;
            }
        }

        opponentActor = new Npc();
        opponentActor.active = true;
        opponentActor.setImageKey(opponentImageKey);
        opponentActor.forceVisible = true;
        opponentActor.name = opponentName;
        opponentActor.x = (short) (5 + centerOffset);
        opponentActor.y = (short) (MapManager.getScrollY() + yOffsets[1]);
        opponentActor.step(0, 0);

        // Only stored here; the new opponent's pets appear when buildSprites next runs after phase
        // 3 clears spritesBuilt.
        this.opponentPetNames = petNames;
        this.opponentPetImageKeys = petImageKeys;
    }

    public void advancePhase() {
        roundNumber++;
        phaseTick = 0;
        phase = 3;
    }

    /**
     * Runs only after the camera has reached centerOffset, so cameraX here equals centerOffset. At
     * most three pets on each side fit the six slots, and opponentPetImageKeys must be at least as
     * long as opponentPetNames.
     */
    private void buildSprites() {
        opponentActor.forceVisible = false;
        playerSprites = new Pet[AppConfig.player.pets.size()];
        playerActor.setPose((byte) 0);
        playerActor.anim.setFrame(1);
        playerActor.anim.setSequence(2);
        opponentActor.setPose((byte) 1);

        for (int i = 0; i < playerSprites.length; i++) {
            Pet pet = (Pet) AppConfig.player.pets.elementAt(i);
            playerSprites[i] = new Pet();
            playerSprites[i].name = pet.name;
            playerSprites[i].visible = true;
            playerSprites[i].setImageKey(pet.getImageKey());
            // A lone pet takes middle slot 1, otherwise pet i takes slot i. On a wide screen with
            // cameraX 40, a single pet lands at x = 165 + 40 = 205, while opponents always use
            // slot i + 3.
            playerSprites[i].x = (short) ((playerSprites.length == 1 ? xOffsets[1] : xOffsets[i]) + MapManager.cameraX);
            playerSprites[i].y = (short) ((playerSprites.length == 1 ? yOffsets[1] : yOffsets[i]) + MapManager.getScrollY());
            playerSprites[i].setPose((byte) 0);
            playerSprites[i].speed = 2;
        }

        opponentSprites = new Pet[opponentPetNames.length];
        for (int i = 0; i < opponentPetNames.length; i++) {
            opponentSprites[i] = new Pet();
            opponentSprites[i].name = opponentPetNames[i];
            opponentSprites[i].visible = true;
            opponentSprites[i].setImageKey(opponentPetImageKeys[i]);
            opponentSprites[i].x = (short) (xOffsets[i + 3] + MapManager.cameraX);
            opponentSprites[i].y = (short) (yOffsets[i + 3] + MapManager.getScrollY());
            opponentSprites[i].setPose((byte) 1);
            opponentSprites[i].speed = 2;
        }

        playerActor.active = true;
        opponentActor.active = true;
    }

    public void update() {
        int delta;
        if (centerOffset != MapManager.cameraX) {
            MapManager.paused = true;
            delta = centerOffset - MapManager.cameraX;
            int stepMag = Math.abs(delta);
            // The camera moves at most playerActor.speed px per tick. With a delta of 10 and a
            // speed of 4 it moves 4, 4, then 2.
            int stepLimit = playerActor.speed;
            if (stepMag > stepLimit) {
                stepMag = stepLimit;
            }
            MapManager.moveCamera(delta > 0 ? stepMag : -stepMag);
        } else if (!spritesBuilt) {
            spritesBuilt = true;
            buildSprites();
        }

        // Read once so the hiding check and the phase gate use the same value within a tick; a
        // nonzero value freezes every phase counter.
        int battleFlag = Settings.getInt("BATTLEFLG");
        if (battleFlag == 0 && BattleController.battleMode == -1) {
            AppConfig.player.active = false;
            if (AppConfig.player.getPet() != null) {
                AppConfig.player.getPet().active = false;
            }
        }

        if (battleFlag == 0 && centerOffset == MapManager.cameraX && spritesBuilt) {
            switch (phase) {
                case 1:
                    if (phaseTick == 0) {
                        showMessage(formatWelcome(playerActor.name, modeName));
                    } else if (phaseTick == 80) {
                        showMessage(formatRoundStart(playerActor.name, modeName, roundNumber, opponentActor.name));
                        phase = 2;
                        roundTick = 0;
                    }
                    phaseTick++;
                    break;
                case 2:
                    // Ticks 0 through 20 (21 ticks) re-set each sprite from its current screen X,
                    // opponents by half their width plus 2 and player pets by minus that, all
                    // facing 1.
                    if (roundTick <= (roundLength >> 1)) {
                        for (int i = 0; i < opponentSprites.length; i++) {
                            opponentSprites[i].setPosition(opponentSprites[i].getScreenX() + (opponentSprites[i].getSpriteWidth() >> 1) + 2,
                                    yOffsets[i + 3]);
                            opponentSprites[i].setFacing((byte) 1);
                        }
                        for (int i = 0; i < playerSprites.length; i++) {
                            playerSprites[i].setPosition(playerSprites[i].getScreenX() - (playerSprites[i].getSpriteWidth() >> 1) - 2,
                                    playerSprites.length == 1 ? yOffsets[1] : yOffsets[i]);
                            playerSprites[i].setFacing((byte) 1);
                        }
                    } else if (roundTick == (roundLength >> 1) + 1) {
                        for (int i = 0; i < opponentSprites.length; i++) {
                            opponentSprites[i].setFacing((byte) 0);
                        }
                        for (int i = 0; i < playerSprites.length; i++) {
                            playerSprites[i].setFacing((byte) 0);
                        }
                    }

                    roundTick++;
                    // At tick 40 the scene drops to phase 0 and sends one (20, 15) packet; it then
                    // idles until advancePhase starts phase 3.
                    if (roundTick == roundLength) {
                        phase = 0;
                        Packet packet = new Packet((byte) 20, (byte) 15);
                        packet.finish();
                        ConnectTask.sendPacket(packet);
                    }
                    break;
                case 3:
                    if (phaseTick == 0) {
                        // advancePhase has already raised roundNumber, so the round just played is
                        // roundNumber - 1.
                        showMessage(formatRoundWinner(playerActor.name, previousName, roundNumber - 1));
                    } else if (phaseTick == 40) {
                        phase = 1;
                        spritesBuilt = false;
                        break;
                    }
                    phaseTick++;
                    break;
            }

            opponentActor.tick();
            playerActor.tick();

            // Sprites keep ticking and requesting their images in every phase, including the idle
            // phase 0.
            for (int i = 0; i < opponentSprites.length; i++) {
                opponentSprites[i].tick();
                if (!opponentSprites[i].forceVisible) {
                    ResourceCache.requestImage(opponentSprites[i].getImageKey(), opponentSprites[i]);
                }
            }

            for (int i = 0; i < playerSprites.length; i++) {
                playerSprites[i].tick();
                if (!playerSprites[i].forceVisible) {
                    ResourceCache.requestImage(playerSprites[i].getImageKey(), playerSprites[i]);
                }
            }
        }
    }

    public void render(Graphics g) {
        if (Settings.getInt("BATTLEFLG") == 0 && centerOffset == MapManager.cameraX) {
            if (opponentActor != null) {
                opponentActor.paint(g);
                if (!opponentActor.forceVisible) {
                    ResourceCache.requestImage(opponentActor.getImageKey(), opponentActor);
                }
            }
            playerActor.paint(g);

            if (opponentSprites != null) {
                // Drawn from the last slot down. Slot 0, with the largest Y, is painted last and
                // overlaps the rows above it.
                for (int i = opponentSprites.length - 1; i >= 0; i--) {
                    opponentSprites[i].paint(g);
                }
            }
            if (playerSprites != null) {
                for (int i = playerSprites.length - 1; i >= 0; i--) {
                    playerSprites[i].paint(g);
                }
            }
        }
    }

    /**
     * Restores the map and the world player and pet that the battle paused or hid, then lets the
     * player re-place its pet.
     */
    public void closeBattle() {
        MapManager.paused = false;
        AppConfig.player.active = true;
        if (AppConfig.player.getPet() != null) AppConfig.player.getPet().active = true;
        AppConfig.player.layoutPet();
    }
}
