/*
 * Base class for a moving figure on the tile map, keeping its position in map pixels (x as left
 * edge, y as bottom edge), its animation, queued speech bubbles, a waypoint path and one follower
 * that trails it. The game calls tick once per frame; it runs the handler for the current state,
 * which subclasses override, then picks the animation sequence from facing, moves the follower
 * beside the actor, and ages the speech and bubble animations. paint later draws the sprite or an
 * icon, plus a coloured name label near the local player. Waypoints are packed as Integer (x <<
 * 16) | y, read back by followPath.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	/**
	 * Shared by every actor; setRawData fills it with a copy, and rawAt returns -1 for any index
	 * at or past its end.
	 */
	public static byte[] rawData;
	public static final byte[] TASK_MARK_SEQUENCES = {3, 3, 2, 4};
	public Animation bubble= null;
	public int unitId;
	public int slotIndex;
	public short layer;
	public String name= "";
	public String rightLabel= "";
	public String leftLabel= "";
	public int labelColor;
	protected int imageKey;
	/**
	 * Map pixel coordinates, or screen coordinates while frozen; x is the sprite's left edge and y
	 * its bottom edge, so getBounds extends upward from y.
	 */
	public short x;
	public short y;
	/**
	 * Recomputed as x/16 and y/16 by step and setPosition.
	 */
	public byte tileX;
	public byte tileY;
	public int prevX;
	public int prevY;
	public boolean active;
	public boolean iconMode= false;
	public byte teamId;
	/**
	 * facing may hold values other than 0 and 1, but lastFacing keeps only the last 0 or 1 and is
	 * the base animation sequence.
	 */
	private byte facing;
	private byte lastFacing;
	public int speed= 6;
	/**
	 * Set by saveHome and walked back to by onReturnHome.
	 */
	public short savedX;// return point
	public short savedY;
	public boolean forceVisible= false;
	public boolean isEnemy= false;
	public Animation anim;
	public Animation speech;
	public Vector speechQueue= new Vector();
	/**
	 * Bit 0x1 lets the actor animate and be drawn; bit 0x2 gives getBounds the full sprite height
	 * and hides the name label.
	 */
	public byte flags= 1;
	public int level;
	public short mapKey;// map group << 4 | map number
	public boolean selected= false;
	public boolean ready;
	public String imageUrl;
	/**
	 * Selects the handler tick runs: 0 idle, 1 walk, 2 follow path, 3 hit, 4 return home, 5 chase,
	 * 6 special.
	 */
	private byte state;
	protected byte pose;
	/**
	 * Packed waypoints whose entry 0 is the start point; pathStep is +1 or -1, and pathMode picks
	 * what happens at the end (0 restart at index 1, 1 reverse, 2 stop).
	 */
	public Vector path;
	public int pathIndex;
	public byte pathStep;
	public byte pathMode;
	private Pet pet;
	public byte role;
	/**
	 * Start time in ms of a pause on the path, with wanderDelay its length in ms; -1 means no
	 * pause.
	 */
	public long wanderUntil= -1;
	public int wanderDelay= -1;
	public boolean frozen;
	/**
	 * pursuing is set when the pet trails this actor, pursuingOther when the party's next actor
	 * does.
	 */
	private boolean pursuing= false;
	private boolean pursuingOther= false;
	/**
	 * One {stroke, fill} pair per getLevelBand value 0..4, used for other teams' name labels.
	 */
	public static int[][] COLORS= {{0xc4181a, 0xf5ae5b}, {0xd47004, 0xffdd93}, {0x0, 0xffffff}, {0x478c7d, 0xb5e098}, {0x685c6b, 0xccccd1}};


	public Actor() {
		// createAnim returns null here, so anim stays null unless a subclass overrides it.
		anim= createAnim();
	}

	/**
	 * A current bubble with different text is queued to show after the new one; one with the same
	 * text is simply replaced.
	 */
	public void say(String text, byte sequence, boolean leftToRight) {
		if (speech != null && !speech.label.equals(text)) {
			speechQueue.addElement(speech);
		}
		speech= Animation.create(UiDrawer.eAnim, sequence, 0, 0, leftToRight);
		speech.label= text;
	}

	/**
	 * Releases the sprite images of the current bubble and every queued one.
	 */
	public void clearSpeech() {
		if (speech != null) {
			speech.sprite.releaseImages();
			speech= null;
		}

		for (int i= 0; i < speechQueue.size(); i++) {
			Animation speechFrame= (Animation) speechQueue.elementAt(i);
			speechFrame.sprite.releaseImages();
		}

		speechQueue.removeAllElements();
	}

	/**
	 * Removing the current bubble promotes the oldest queued one; otherwise only the first queued
	 * bubble with that text is dropped.
	 */
	public void removeSpeech(String text) {
		if (speech != null && speech.label.equals(text)) {
			speech.sprite.releaseImages();
			speech= null;
			if (speechQueue.size() != 0) {
				speech= (Animation) speechQueue.elementAt(0);
				speechQueue.removeElementAt(0);
				// Centers the promoted bubble over the sprite's first frame and puts it 2 px above
				// its top, in screen space.
				setSpeechPosition(null, (x + (anim.frameWidthAt(0, 0) / 2)) -
						(speech.currentFrameWidth() / 2) - MapManager.cameraX - 10,
						y - anim.frameHeightAt(0, 0) - 2 - MapManager.getScrollY());
			}
		} else if (speechQueue.size() != 0) {
			for (int i= 0; i < speechQueue.size(); i++) {
				Animation speechFrame= (Animation) speechQueue.elementAt(i);
				if (speechFrame.label.equals(text)) {
					speechFrame.sprite.releaseImages();
					speechQueue.removeElement(speechFrame);
					break;
				}
			}
		}
	}

	public void setSpeechPosition(String text, int x_, int y_) {
		// A null text matches whatever bubble is showing.
		if (speech != null && (text == null || speech.label.equals(text))) {
			speech.setPosition(x_, y_);
		}
	}

	public final void tick() {
		if (!active) {
			return;
		}
		beforeTick();
		// Drops back to idle so followPath never reads a null path.
		if (path == null && state == 2) {
			state= 0;
		}
		switch (state) {
			case 0:
				onIdle();
				break;
			case 1:
				onWalk();
				break;
			case 2:
				followPath();
				afterPath();
				break;
			case 3:
				onHit();
				break;
			case 4:
				onReturnHome();
				break;
			case 5:
				// Chasing is skipped unless battleMode is -1.
				if (BattleController.battleMode == -1) {
					onChase();
				}
				break;
			case 6:
				onSpecial();
		}
		// Sequence is lastFacing plus 2 while idle (except an Npc with teamId 0) or while paused
		// on a path; e.g. facing 1 and idle gives sequence 3. A change restarts at frame 0.
		if (anim != null && ((flags & 0x1) != 0 || forceVisible)) {
			anim.setPosition(getScreenX(), getScreenY());
			anim.nextFrame();
			if (!frozen) {
				int seq= getLastFacing();
				if (state == 0 && (!(this instanceof Npc) || teamId != 0)) {
					seq+= 2;
				}
				if (state == 2 && wanderUntil != -1) {
					seq+= 2;
				}
				if (anim.getSequence() != seq) {
					anim.setFrame(0);
					anim.setSequence(seq);
					if (state != 0) {
						pursuingOther= false;
						pursuing= false;
					}
				}
			}
		}
		// Freezing stops any follower pursuit.
		if (frozen) {
			pursuingOther= false;
			pursuing= false;
		}
		// The follower is normally the pet, or the party's actor when that actor has role
		// 1.
		Actor follower= pet;
		Actor next= null;
		if (AppConfig.party.selectedId != -1) {
			next= AppConfig.party.nextItem(this);
			if (next != null && next.role == 1) {
				follower= AppConfig.party.nextItem(this);
			}
		}
		if (follower != null && !frozen) {
			// The anchor is where the follower's center should stand, taken before the gap test.
			int[] anchor= getSideAnchor(follower.getSpriteWidth());
			int dx= 0;
			int dy= 0;
			// Gap from this actor's right edge to the follower's left edge when facing 0, or from
			// this left edge to the follower's right edge otherwise.
			if (getLastFacing() == 0) {
				dx= (x + getSpriteWidth()) - follower.x;
				dy= y - follower.y;
			} else {
				dx= x - (follower.x + follower.getSpriteWidth());
				dy= y - follower.y;
			}
			// 400 is 20 squared, so pursuit starts once the gap exceeds 20 px; dx 15 and dy 15
			// give 450 and start it.
			if (dx * dx + dy * dy > 400) {
				if (AppConfig.party.selectedId != -1 && next != null && next.role == 1) {
					pursuingOther= true;
				} else {
					pursuing= true;
				}
			}
			// While a party actor follows, the pet also walks to the same anchor; each walker
			// turns idle and copies this actor's facing when moveToward reports arrival.
			if (pursuingOther || pursuing) {
				if (pet != null && follower != pet) {
					if (!pet.moveToward(anchor[0], anchor[1])) pet.setState((byte) 1);
					else {
						pet.setState((byte) 0);
						pet.setFacing(getFacing());
					}
				}
				if (!follower.moveToward(anchor[0], anchor[1])) follower.setState((byte) 1);
				else {
					follower.setState((byte) 0);
					follower.setFacing(getFacing());
					// Arrival clears only the flag of the follower that was pursuing.
					if (AppConfig.party.selectedId != -1 && next != null && next.role == 1) {
						pursuingOther= false;
					} else {
						pursuing= false;
					}
				}
			}
		}
		// A finished bubble is removed, and whichever bubble is left is moved to stay above the
		// sprite.
		if (speech != null) {
			speech.nextFrame();
			if (speech.finished) {
				removeSpeech(speech.label);
			}
			if (speech != null) {
				setSpeechPosition(null,
						(getScreenX() + (anim.frameWidthAt(0, 0) / 2)),
						(getScreenY() - anim.frameHeightAt(0, 0) - 2));
			}
		}
		if (bubble != null) {
			bubble.nextFrame();
			// A finished bubble is dropped here, so paint skips it from the next frame on.
			if (bubble.finished) bubble= null;
		}
	}

	/**
	 * Screen point 10 px below y and one sprite width to the left when lastFacing is 0, to the
	 * right otherwise.
	 */
	public int[] getTopPoint() {
		int[] point= new int[2];
		if (getLastFacing() == 0) {
			point[0]= getScreenX() - getSpriteWidth();
			point[1]= getScreenY() + 10;
		} else {
			point[0]= getScreenX() + getSpriteWidth();
			point[1]= getScreenY() + 10;
		}
		return point;
	}

	/**
	 * Map point for a follower's center, 5 px clear of this sprite; with x 100, width 24 and
	 * follower width 20, facing 0 gives 139 (left edge 129) and facing 1 gives 85 (right edge 95).
	 */
	public int[] getSideAnchor(int follower_width) {
		int[] anchor= new int[2];
		if (getLastFacing() == 0) {
			anchor[0]= x + getSpriteWidth() + follower_width / 2 + 5;
			anchor[1]= y;
		} else {
			anchor[0]= x - follower_width + follower_width / 2 - 5;
			anchor[1]= y;
		}
		return anchor;
	}

	/**
	 * Empty hooks for subclasses, run by tick in the order beforeTick then the state handler.
	 */
	protected void beforeTick() {
	}

	protected void onSpecial() {
	}

	protected void onReturnHome() {
		// Adds half the width because moveToward compares the sprite center; on arrival the actor
		// resumes any path, else idles.
		if (moveToward(savedX + getSpriteWidth() / 2, savedY)) {
			if (path != null) {
				state= 2;
			} else {
				state= 0;
			}
		}
	}

	protected void onIdle() {
	}

	protected void onWalk() {
	}

	protected void onChase() {
	}

	protected void onHit() {
	}

	protected void afterPath() {
	}

	public void paint(Graphics g) {
		paint(g, false);
	}

	/**
	 * With ignoreActor true the sprite is skipped but labels, speech and bubble are still drawn.
	 */
	public void paint(Graphics g,boolean ignoreActor) {
		if (!active) {
			return;
		}
		if ((flags & 0x1) != 0 || forceVisible) {
			g.setFont(ConnectTask.font);
			if(!ignoreActor){
			if (iconMode) {
				int iconFrame= 0;
				if (getFacing() == 1) {
					iconFrame= 2;
				}
				UiDrawer.uiImages.drawFrameWithAnchor(g, 50, x + getSpriteWidth() / 2, y, iconFrame, Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				// A failing draw is printed and swallowed so the labels still draw.
				try {
					anim.draw(g);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			}
			// Labels, speech and bubble are drawn only when bit 0x1 is set and bit 0x2 clear.
			if ((flags & 0x1) != 0 && (flags & 0x2) == 0) {
				int labelWidth= ConnectTask.font.stringWidth(name);
				g.setFont(ConnectTask.font);
				// Center-to-center horizontal gap and bottom-to-bottom vertical gap to the local
				// player.
				int dx= (AppConfig.player.x + AppConfig.player.getSpriteWidth() / 2) - (x + getSpriteWidth() / 2);
				int dy= AppConfig.player.y - y;
				int offsetY= 0;
				// Names show only within 80 px of the local player, and only for the selected
				// player, Npc actors, the selected player's pet on displayQuality 1 or 2, or anyone on
				// displayQuality 0.
				if ((dx * dx + dy * dy < 80 * 80 && !frozen) &&
						((this instanceof PlayerState && this ==AppConfig.player.targetSprite)
								|| this instanceof Npc
								|| (((MapManager.displayQuality == 1) || (MapManager.displayQuality == 2)) && this instanceof Pet &&AppConfig.player.targetSprite != null
								&&this ==AppConfig.player.targetSprite.getPet())
								|| MapManager.displayQuality == 0)) {
					g.setFont(ConnectTask.font);
					String tag= name;
					int screenCenterX= getScreenX();
					int nameY= getScreenY() - getSpriteHeight();
					// Other teams get the level prefixed, e.g. level 12 and name Bob give
					// "12]Bob"; the "[" and band icon are drawn before it.
					if (!sameTeam(AppConfig.player)) {
						tag= level + "]" + tag;
					}
					labelWidth= ConnectTask.font.stringWidth(tag);
					if (AppConfig.party != null && AppConfig.party.selected == this) {
						labelWidth+= 2 + UiDrawer.uiImages.getFrameWidth(45);
					}
					// Centers the label over the sprite: a 60 px label on a 24 px sprite starts 18
					// px left of it.
					int drawX= screenCenterX - (labelWidth - getSpriteWidth()) / 2;
					// Colour priority: current target, then party member, then enemy, then Npc,
					// else yellow fill.
					int fill= 0xffff00;
					int stroke= 0x0;
					if (this ==AppConfig.player.targetSprite) {
						fill= 0xff;
						stroke= 0xffff00;
					} else if (this instanceof PlayerState && AppConfig.party.findById(unitId) != null) {
						fill= 0x3a84ff;
						stroke= 0x0;
					} else if (isEnemy) {
						fill= 0xff3300;
						stroke= 0x0;
					} else if (this instanceof Npc) {
						fill= 0xff00;
					}
					if (AppConfig.party != null && AppConfig.party.selected == this) {
						UiDrawer.uiImages.drawFrameWithAnchor(g, 45, drawX, nameY - ConnectTask.fontHeight / 2 - 2, 0, Graphics.LEFT | Graphics.VCENTER);
						drawX+= 2 + UiDrawer.uiImages.getFrameWidth(45);
					}
					if (sameTeam(AppConfig.player)) {
						UiDrawer.drawStyledText(g, tag, drawX, nameY - ConnectTask.fontHeight, fill, stroke);
						if (this instanceof PlayerState) {
							PlayerState player= (PlayerState) this;
							if (player.rank > 0) {
								int iconX= drawX + ConnectTask.font.stringWidth(tag) + 5;
								UiDrawer.rankImages.drawFrameWithAnchor(g, player.rank - 1, iconX, nameY, 0, Graphics.LEFT | Graphics.BOTTOM);
							}
						} else if (this instanceof Pet) {
							Pet petActor= (Pet) this;
							if (petActor.fusionCount > 0) {
								int iconX= drawX + (ConnectTask.font.stringWidth(tag) >> 1);
								UiDrawer.drawTextAligned("+" + petActor.fusionCount, g, iconX, nameY - ConnectTask.lineHeight - 1, 0, 32 | 1, -1);
							}
						}
					} else {
						int band= getLevelBand();
						int[] col= COLORS[band];
						// Draws "[" half an icon width left of drawX, then the band icon, then the
						// tag, all in the band's colours.
						int iconX= drawX - UiDrawer.lvImages.getFrameWidth(0) / 2;
						int bracketWidth= ConnectTask.font.charWidth('[') + 1;
						UiDrawer.drawStyledText(g, "[", iconX, nameY - ConnectTask.fontHeight, col[1], col[0]);
						iconX+= bracketWidth;
						UiDrawer.lvImages.drawFrameWithAnchor(g, band, iconX, nameY, 0, Graphics.LEFT | Graphics.BOTTOM);
						UiDrawer.drawStyledText(g, tag, iconX + (UiDrawer.lvImages.getFrameWidth(0) + 1), nameY - ConnectTask.fontHeight, col[1], col[0]);
					}
					// leftLabel wins over rightLabel; only one is drawn, one text line above the
					// name.
					if (!leftLabel.equals("")) {
						int labelX= getScreenX() - (ConnectTask.font.stringWidth("< " + leftLabel + " >") - getSpriteWidth()) / 2;
						int labelY= nameY - ConnectTask.fontHeight;
						UiDrawer.drawStyledText(g, "< " + leftLabel + " >", labelX, labelY - ConnectTask.fontHeight, labelColor, 0);
						offsetY-= ConnectTask.fontHeight;
					} else if (!rightLabel.equals("")) {
						int labelX= getScreenX() - (ConnectTask.font.stringWidth("< " + rightLabel + " >") - getSpriteWidth()) / 2;
						int labelY= nameY - ConnectTask.fontHeight;
						// Green for an Npc, yellow for others.
						int rightLabelColor= (this instanceof Npc) ? 65280 : 16776960;
						UiDrawer.drawStyledText(g, "< " + rightLabel + " >", labelX, labelY - ConnectTask.fontHeight, rightLabelColor, 0);
						offsetY-= ConnectTask.fontHeight;
					}
					// offsetY now rises one line for the name plus one for any extra label,
					// lifting the speech bubble above them.
					offsetY-= ConnectTask.fontHeight;
				}
				if (!frozen) {
					if (speech != null) {
						speech.drawAt(g, speech.posX,
								speech.posY + offsetY);
					}
					if (bubble != null && !bubble.finished) {
						bubble.drawAt(g, x + (getSpriteWidth() >> 1) - MapManager.cameraX, y - MapManager.getScrollY());
					}
				}
				return;
			}
		}
	}

	public int getLevelBand() {
		// diff is player level minus this level: -6 or less gives 0, -5..-3 gives 1, -2..2 gives
		// 2, 3..5 gives 3, above 5 gives 4; e.g. player 10 against 17 gives band 0.
		int diff= AppConfig.player.level - level;
		if (diff <= -6) {
			return 0;
		}
		if (diff <= -3) {
			return 1;
		}
		if (diff <= 2) {
			return 2;
		}
		if (diff <= 5) {
			return 3;
		}
		return 4;
	}

	public Animation createAnim() {
		return null;
	}

	public void loadAnim(String url) {
		CompositeSprite reader= new CompositeSprite(GameView.loadResource("/" + url, false));
		if (reader != null) {
			// The new animation keeps the current sequence so the pose does not jump.
			Animation newAnim= Animation.create(reader, getLastFacing(), x, y, true);
			newAnim.setSequence(anim.getSequence());
			// getSpriteWidth reads the old anim here and the new one below, so a frozen actor
			// keeps its center: old width 20 and new 30 move x by +10 then -15.
			if (frozen) x+= getSpriteWidth() / 2;
			anim= newAnim;
			// Forces drawing even without flag 0x1; setImageKey clears it when the key changes.
			forceVisible= true;
			imageUrl= url;
			if (frozen) x-= getSpriteWidth() / 2;
		}
	}

	public int[] getBounds() {
		int[] b;
		// {left, top, width, height}; without bit 0x2 only the bottom 16 px strip counts.
		if ((flags & 0x2) != 0) {
			b= new int[]{x, y - getSpriteHeight(), getSpriteWidth(), getSpriteHeight()};
		} else {
			b= new int[]{x, y - 16, getSpriteWidth(), 16};
		}
		return b;
	}

	public int[] getInflatedBounds() {
		int[] bounds= getBounds();
		// Grows the box by the local player's speed on every side; speed 6 adds 12 to width and
		// height.
		int pad= AppConfig.player.speed;
		bounds[0]-= pad;
		bounds[1]-= pad;
		bounds[2]+= pad * 2;
		bounds[3]+= pad * 2;
		return bounds;
	}

	public int getX() {
		return getScreenX(); // Pet.paint draws its marker, name and bars on the screen
	}

	public int getCenterX() {
		return x + getSpriteWidth() / 2;
	}

	public int getY() {
		return y;
	}

	/**
	 * Tile column of the sprite's center.
	 */
	public short getTileCenterX() {
		return (short) ((x + getSpriteWidth() / 2) / 16);
	}

	public short getTileY() {
		return (short) (y / 16);
	}

	public int getScreenX() {
		// Frozen actors already hold screen coordinates.
		if (frozen) {
			return x;
		}
		return x - MapManager.cameraX;
	}

	public int getScreenY() {
		if (frozen) {
			return y;
		}
		return y - MapManager.getScrollY();
	}

	/**
	 * Returns entries tile | (layer << 16) for the tiles the sprite covers, keeping only layers
	 * whose row plus tileCategory lies below tileY.
	 */
	public int[] collectOverlapping(int sx, int sy) {
		Vector res= new Vector();
		// Width 24 at sx 40 (offset 8) spans 32 px, 2 columns; height 32 at sy 50 spans 46 px,
		// rounded up to 3 rows.
		int w= getSpriteWidth() + (sx % 16);
		int h= getSpriteHeight() + 16 - (sy % 16);
		int cols= w / 16;
		int rows= h / 16;
		if (w % 16 != 0) {
			cols++;
		}
		if (h % 16 != 0) {
			rows++;
		}
		for (int row= rows - 1; row >= 0; row--) {
			for (int col= cols - 1; col >= 0; col--) {
				short tile= (short) ((tileY - row) * MapManager.mapWidth + col + tileX);
				if (tile >= 0 && tile < MapManager.tileLayers.length && col + tileX < MapManager.mapWidth) {
					short[] layers= MapManager.tileLayers[tile];
					for (int i= layers.length - 1; i >= 0; i--) {
						int category= MapManager.tileCategory(layers[i]);
						int layerRow= tile / (MapManager.mapWidth) + category;
						if (layerRow > tileY) res.addElement(new Integer(tile | (i << 16)));
					}
				}
			}
		}
		int[] out= new int[res.size()];
		for (int i= 0; i < res.size(); i++) {
			out[i]= ((Integer) res.elementAt(i)).intValue();
		}
		return out;
	}

	public int[] getTileHits() {
		Vector kept= new Vector();
		int[] hits= collectOverlapping(x, y);
		for (int j= 0; j < hits.length; j++) {
			if (hits[j] >= 0) {
				kept.addElement(new Integer(hits[j]));
			}
		}
		return hits;
	}

	public int getFrameId() {
		return anim.frameWidthAt(anim.getSequence(), anim.getFrame());
	}

	public int getFrameDuration() {
		return anim.frameHeightAt(anim.getSequence(), anim.getFrame());
	}

	/**
	 * Frame 0 of sequence 0, so the size stays constant while animating.
	 */
	public int getSpriteWidth() {
		return anim.frameWidthAt(0, 0);
	}

	public int getSpriteHeight() {
		return anim.frameHeightAt(0, 0);
	}

	/**
	 * Returns 2 while moving or paused, 1 on reaching the end, 0 on stepping past the start.
	 */
	public byte followPath() {
		int status= 2;
		if (wanderUntil != -1) {
			long wait= System.currentTimeMillis() - wanderUntil;
			if (wait < wanderDelay) {
				return 2;
			}
			wanderUntil= -1;
			wanderDelay= -1;
		}
		int pX= x + getSpriteWidth() / 2;
		short pY= y;
		int waypoint= ((Integer) path.elementAt(pathIndex)).intValue();
		// Stored x is a left edge, so half the width is added to compare centers.
		int tX= (waypoint >> 16) + getSpriteWidth() / 2;
		int tY= waypoint & 0xffff;
		// Exact arrival works because moveToward clamps each step to the remaining distance.
		if (tX - pX == 0 && tY - pY == 0) {
			pathIndex+= pathStep;
			if (pathIndex == path.size()) {
				status= 1;
				// With 4 entries and index reaching 4: mode 0 restarts at 1, mode 1 steps back to
				// 2 going down, mode 2 clears the path and idles.
				switch (pathMode) {
					case 0:
						pathIndex= 1;
						break;
					case 1:
						pathIndex-= 2;
						pathStep= -1;
						break;
					case 2:
						path= null;
						state= 0;
						break;
				}
			} else if (pathIndex == -1) {
				status= 0;
				// In mode 1 the walk runs down to entry 0 and then forward again from 1.
				if (pathMode == 1) {
					pathIndex= 1;
					pathStep= 1;
				}
			}
			if (wanderUntil == -1 && this instanceof Npc) {
				// Npcs pause for 3 to 8 seconds when randomInt(1, 100) is below 30.
				if (ConnectTask.randomInt(1, 100) < 30) {
					wanderUntil= System.currentTimeMillis();
					wanderDelay= ConnectTask.randomInt(3, 8) * 1000;
				}
				anim.setSequence(getLastFacing() + 2);
			}
		} else {
			moveToward(tX, tY);
		}
		return (byte) status;
	}

	public void startPath(boolean mode) {
		path= new Vector();
		// Entry 0 is the current position, so walking starts at index 1.
		path.addElement(new Integer((x << 16) | y));
		pathIndex= 1;
		pathStep= 1;
		if (mode) {
			state= 2;
		}
	}

	/**
	 * Starts a path in the following state when none exists; appendWaypoint alone ignores calls
	 * without a path.
	 */
	public void addWaypoint(short x, short y) {
		if (path == null) {
			startPath(true);
		}
		appendWaypoint(x, y);
	}

	public void appendWaypoint(short x, short y) {
		if (path == null) {
			return;
		}
		path.addElement(new Integer((x << 16) | y));
	}

	public void addTileWaypoint(byte tileX, byte tileY) {
		// Tile (3, 5) becomes left edge 48 and bottom 96.
		addWaypoint((short) (tileX * 16), (short) ((tileY + 1) * 16));
	}

	/**
	 * Moves up to speed px along the longer axis and scales the other by the ratio in fixed point;
	 * speed 6 with dX 30, dY 10 gives vY 10*2000/10000 = 2. Returns true only when no step was
	 * needed.
	 */
	public boolean moveToward(int tX, int tY) {
		int pX= x + getSpriteWidth() / 2;
		short pY= y;
		int vX= speed;
		int vY= vX;
		int dX= Math.abs(tX - pX);
		int dY= Math.abs(tY - pY);
		if (dX >= dY && dX != 0) {
			vY= dY * ((vX * 10000) / Math.abs(dX)) / 10000;
		}
		if (dX < dY && dY != 0) {
			vX= dX * ((vY * 10000) / Math.abs(dY)) / 10000;
		}
		if (Math.abs(dX) < vX) {
			vX= Math.abs(dX);
		}
		if (Math.abs(dY) < vY) {
			vY= Math.abs(dY);
		}
		if (tX - pX < 0) {
			vX= -vX;
		}
		if (tY - pY < 0) {
			vY= -vY;
		}
		step(vX, vY);
		int nX= tX - pX;
		// Facing changes only on horizontal movement.
		byte newFacing= facing;
		if (nX > 0) {
			newFacing= 1;
		} else if (nX < 0) {
			newFacing= 0;
		}
		if (newFacing != facing) {
			setFacing(newFacing);
		}
		return vX == 0 && vY == 0;
	}

	public void step(int dX, int dY) {
		prevX= x;
		prevY= y;
		x+= dX;
		y+= dY;
		tileX= (byte) (x / 16);
		tileY= (byte) (y / 16);
	}

	/**
	 * Takes screen coordinates and adds the camera offset unless frozen.
	 */
	public void setPosition(int screenX, int screenY) {
		prevX= x;
		prevY= y;
		x= (short) screenX;
		y= (short) screenY;
		if (!frozen) {
			x+= MapManager.cameraX;
			y+= MapManager.getScrollY();
		}
		tileX= (byte) (x / 16);
		tileY= (byte) (y / 16);
	}

	public byte getState() {
		return state;
	}

	public void setState(byte s) {
		state= s;
	}

	public void saveHome() {
		savedX= x;
		savedY= y;
	}

	public void setFacing(byte fx) {
		facing= fx;
		// Only 0 and 1 update lastFacing.
		if (fx == 0 || fx == 1) {
			lastFacing= fx;
		}
	}

	public byte getFacing() {
		return facing;
	}

	public byte getLastFacing() {
		return lastFacing;
	}

	public boolean sameTeam(Actor o) {
		return o.teamId == teamId;
	}

	public void setPose(byte p) {
		pose= p;
		// Every pose change is reported through GameView.sendPosition.
		GameView.sendPosition();
	}

	public byte getPose() {
		return pose;
	}

	public static void setRawData(byte[] d) {
		rawData= new byte[d.length];
		System.arraycopy(d, 0, rawData, 0, d.length);
	}

	public static byte rawAt(int index) {
		if (index < rawData.length) {
			return rawData[index];
		}
		return (byte) -1;
	}

	/**
	 * With proxy false the pet is hidden while the party is active and this actor has
	 * role 1 or is focused with a linked actor.
	 */
	public Pet getPet(boolean proxy) {
		// Ownership stays with this actor; only the returned view is hidden.
		if (!proxy && AppConfig.party.hasSelection() &&
				(role == 1 || (AppConfig.party.selected == this &&
						AppConfig.party.nextItem(this) != null))) {
			return null;
		}
		return pet;
	}

	public Pet getPet() {
		return getPet(true);
	}

	public void setPet(Pet f) {
		pet= f;
		// Activates the pet and places it at the side anchor, idle and without a path.
		if (f != null) {
			f.active= true;
		}
		layoutPet();
	}

	public void layoutPet() {
		if (pet != null) {
			int[] position= getSideAnchor(pet.getSpriteWidth());
			pet.x= (short) position[0];
			pet.y= (short) position[1];
			pet.path= null;
			pet.setState((byte) 0);
		}
	}

	public void drawAt(Graphics g, int x_, int y_) {
		anim.sprite.drawAt(g, x_, y_);
	}

	public int getImageKey() {
		return imageKey;
	}

	/**
	 * forceVisible is reset only when the key really changes.
	 */
	public void setImageKey(int key) {
		if (this.imageKey != key) {
			this.imageKey= key;
			forceVisible= false;
		}
	}
}
