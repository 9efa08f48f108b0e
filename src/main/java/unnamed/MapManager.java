/*
 * Loads a map from a resource bundle, keeps all map state in static fields, and draws the scene
 * each frame. loadResources must run first: it reads the bundle into resourceCache and turns every
 * .pip entry into a FrameSheet. loadMap then parses map_N.m from that cache into the tile layers,
 * ground grid, blocked cells, NPCs and portals, and sizes the draw-command buffer. Each frame,
 * updateObjects ticks actors, buildDrawList collects visible actors and overlay tiles into
 * depth-sorted four-short records, drawMap blits a wrapping tile buffer, drawEntities replays the
 * records, and renderScene draws the minimap. The rest tracks network players, portals and cached
 * package files.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapManager {
	/**
	 * Left edge, in screen pixels, of the minimap box used by renderScene; the box is viewWidth by
	 * viewHeight.
	 */
	public static int mapAreaX = 138;
	public static int viewOffsetY = -6;
	public static int viewWidth = 100;
	public static int viewHeight = 24;
	public static int mailCount = 0;
	/**
	 * Map width in minimap pixels: mapWidth tiles times 16 world pixels, divided by 10. A 50-tile
	 * map gives 80.
	 */
	public static int scaledWidth;
	/**
	 * Left padding that centres a minimap narrower than viewWidth. With scaledWidth 80 and
	 * viewWidth 100 it is 10; it is 0 when the map is wider.
	 */
	public static int centerOffsetX;
	/**
	 * Maps a resource name to its inflated bytes, or to a FrameSheet for .pip names once
	 * loadResources has finished.
	 */
	private static Hashtable resourceCache = new Hashtable();
	public static int mapWidth;
	public static int mapHeight;
	public static String mapName;
	/**
	 * Ground-grid geometry read by loadMap: colCount columns and rowCount rows, where rowCount is
	 * last row minus rowStart plus one.
	 */
	public static int rowStart;
	public static int rowCount;
	public static int colCount;
	/**
	 * Read from the bundle header by loadResources; unloadMap sets it back to -1.
	 */
	public static short mapGroup = -1;
	/**
	 * Built as mapGroup shifted left four bits OR'd with the map number. Group 3 with map 5 gives
	 * 53; keys stay distinct only while the map number is below 16.
	 */
	public static int mapKey;
	/**
	 * One array of packed tile shorts per cell, indexed y * mapWidth + x; item tiles are moved out
	 * into groundTiles.
	 */
	public static short[][] tileLayers;
	/**
	 * Tile indices for the ground grid, colCount per row. drawMap pre-renders them once into
	 * tileMapImage.
	 */
	public static short[] groundTiles;
	public static byte[] emptyBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0 };
	/**
	 * Cell indices (y * mapWidth + x) that isPassable rejects.
	 */
	public static int[] blockedTiles;
	public static final String[] qualityNames = { "高", "中", "低" };
	/**
	 * Chooses the net-player limit in getNetPlayerLimit: 0 gives 20, 1 gives 10, 2 gives 0.
	 */
	public static int displayQuality = 0;
	/**
	 * Any nonzero value makes readPackageVersion return -1 and readPackageData return null without
	 * touching the file system.
	 */
	public static int resourceDisabled = 0;
	/**
	 * Element 0 gates image requests for NPCs on the player's team; element 1 gates requests for
	 * other NPCs, items, pets and battle units. A request is made only while the flag is 0.
	 */
	public static byte[] sideFlags;
	public static Pet[] items;
	public static Npc[] npcs;
	public static MapNpc[] portals;
	public static MonsterSprite[] fixtures = null;
	private static short[][] savedTileLayers = null;
	public static int progress;
	/**
	 * Wrapping buffer of viewTileCols by viewTileRows tiles. pixelShiftX and pixelShiftY mark
	 * where its logical top-left corner currently sits.
	 */
	public static Image mapImage;
	/**
	 * The whole ground grid rendered once. drawTileRect repeats it horizontally behind the tile
	 * layers.
	 */
	public static Image tileMapImage;
	/**
	 * Moved by a quarter of each horizontal camera step in moveCamera and wrapped into 0 to
	 * colCount * 16.
	 */
	public static int scrollOffset;
	public static int viewTileX;
	public static int viewTileY;
	public static int viewTileCols;
	public static int viewTileRows;
	/**
	 * Tile window from the previous updateViewport call. drawMap compares it with the new window
	 * to find the columns or rows it must redraw.
	 */
	public static int oldTileX;
	public static int oldTileY;
	public static int oldEndX;
	public static int oldEndY;
	/**
	 * Wrap origin of mapImage in pixels, always reduced modulo the buffer width or height after a
	 * scroll.
	 */
	public static short pixelShiftX;
	public static short pixelShiftY;
	/**
	 * Vertical screen offset of the map. getScrollY subtracts it from cameraY.
	 */
	public static int screenYOffset = 0;
	public static boolean mapReady;
	public static boolean loggedIn = false;
	public static FrameSheet areaTitleImage = null;
	/**
	 * Counts update ticks while areaTitleImage is set. drawEntities steps through its title
	 * animation from this value and clears both at 61.
	 */
	public static int areaTitleTimer = 0;
	/**
	 * Portal that has talk and was already entered. updateNearbyPortal will not enter another
	 * portal until the player leaves this one.
	 */
	public static MapNpc pendingPortal = null;
	public static String statusText = "";
	// Each draw command is four shorts: type, index, sort y, extra value.
	private static short[] drawCommands = null;
	/**
	 * After loadMap this holds the buffer capacity; after buildDrawList it holds the number of
	 * shorts actually used, always a multiple of four.
	 */
	public static int drawCommandLength = 0;
	private static int[] expTable = { 1, 4, 10, 23, 57, 132, 301, 701, 1577,
			3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349 };
	public static int lastCameraX = -1;
	/**
	 * World-pixel position of the top-left corner of the view.
	 */
	public static short cameraX;
	public static short cameraY;
	/**
	 * Upper camera bounds. A negative value makes moveCamera recompute them from the map and
	 * screen size; loadMap resets both to -1.
	 */
	private static short maxCameraX = -1;
	private static short maxCameraY = -1;
	public static boolean paused = false;
	/**
	 * Horizontal camera movement smaller than 4 pixels that has not yet been turned into a
	 * scrollOffset step.
	 */
	private static int scrollResidual = 0;
	public static String tipKey = "NPC_TIP";
	public static Npc focusedNpc = null;
	/**
	 * PlayerState objects for other players. They may be on another map; renderScene and
	 * buildDrawList filter them by mapKey.
	 */
	public static Vector netPlayers = new Vector();

	public static void clearState() {
	}

	/**
	 * Parses map_<mapNum>.m from resourceCache, so loadResources must have run first. The stream
	 * holds a UTF name, width and height shorts, three grid bytes, one skipped int, the per-cell
	 * layers, blocked cells, NPCs and portals. Bad counts throw IOException, and mapReady stays
	 * false until the end.
	 */
	public static void loadMap(int mapNum) throws IOException {
		cameraX = 0;
		cameraY = 0;
		mapReady = false;
		// Net players and party attachments from the previous map are dropped before anything is
		// parsed.
		netPlayers.removeAllElements();
		AppConfig.party.detachAll();

		items = null;
		mapImage = null;
		tileMapImage = null;
		pixelShiftY = 0;
		pixelShiftX = 0;

		AppConfig.player.active = true;
		DataInputStream mapDataStream = new DataInputStream(
				openResource("map_" + mapNum + ".m"));

		mapKey = (mapGroup << 4) | mapNum;

		mapName = mapDataStream.readUTF();
		mapWidth = mapDataStream.readShort();
		mapHeight = mapDataStream.readShort();
		// Every cell costs at least one byte for its layer count, so width * height bytes must
		// remain. The product is taken as a long so large shorts cannot overflow; a 100 by 100 map
		// needs at least 10000 bytes left.
		if (mapWidth < 0 || mapHeight < 0
				|| (long) mapWidth * mapHeight > mapDataStream.available()) {
			throw new IOException("invalid map size");
		}

		scaledWidth = mapWidth * 16 / 10;
		if (scaledWidth <= viewWidth) {
			centerOffsetX = (viewWidth - scaledWidth) / 2;
		} else {
			centerOffsetX = 0;
		}
		rowStart = mapDataStream.readByte();
		colCount = mapDataStream.readByte();
		// Bytes 2, 4 and 5 give rowStart 2, colCount 4 and rowCount 5 - 2 + 1 = 4.
		rowCount = mapDataStream.readByte() - rowStart + 1;
		advanceProgress(97);
		// Initial buffer size in whole 16-pixel tiles, with rows capped at 15; updateViewport
		// recomputes both from the camera later.
		viewTileCols = GameView.screenWidth / 16;
		viewTileRows = GameView.screenHeight / 16;
		if (viewTileRows > 15) {
			viewTileRows = 15;
		}

		oldTileX = 0;
		viewTileX = 0;
		oldTileY = 0;
		viewTileY = 0;
		tileLayers = new short[mapWidth * mapHeight][];
		// A zero or negative grid area gives an empty ground array and zero dimensions, so drawMap
		// never builds tileMapImage and drawTileRect draws layers only.
		if (rowCount * colCount <= 0) {
			groundTiles = new short[0];
			rowCount = 0;
			colCount = 0;
		} else {
			groundTiles = new short[rowCount * colCount];
		}
		mapDataStream.readInt();

		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				int tileIndex = y * mapWidth + x;
				// A count of zero, or a negative count whose loop reads nothing, leaves the cell
				// with an empty layer array.
				byte layerCount = mapDataStream.readByte();
				if (layerCount == 0) {
					tileLayers[tileIndex] = new short[0];
				} else {
					Vector layers = new Vector();
					for (int i = 0; i < layerCount; i++) {
						short tile = mapDataStream.readShort();
						// Item-flagged tiles become ground entries at y * colCount + x and are
						// left out of the cell's layers. Positions outside the ground array abort
						// the load.
						if (isItemTile(tile)) {
							int groundIndex = y * colCount + x;
							if (groundIndex < 0 || groundIndex >= groundTiles.length) {
								throw new IOException("invalid ground tile position");
							}
							groundTiles[groundIndex] = (short) tileIndex(tile);
						} else {
							layers.addElement(new Integer(tile));
						}
					}
					tileLayers[tileIndex] = new short[layers.size()];

					for (int i = 0; i < layers.size(); i++) {
						Integer tile = (Integer) layers.elementAt(i);
						tileLayers[tileIndex][i] = tile.shortValue();
					}
				}
			}
			// Progress rises by one per map row but never past 97.
			advanceProgress(97);
		}
		short blockedCount = mapDataStream.readShort();
		// Each blocked entry is a four-byte int, so the count must fit in the bytes that remain.
		if (blockedCount < 0 || blockedCount * 4 > mapDataStream.available()) {
			throw new IOException("invalid blocked tile count");
		}
		blockedTiles = new int[blockedCount];
		for (int i = 0; i < blockedCount; i++) {
			blockedTiles[i] = mapDataStream.readInt();
		}
		advanceProgress(99);
		// The count is a signed byte, so negatives are rejected and at most 127 NPCs are read;
		// portals follow the same rule.
		byte npcCount = mapDataStream.readByte();
		if (npcCount < 0) {
			throw new IOException("invalid npc count");
		}
		npcs = new Npc[npcCount];
		for (int i = 0; i < npcCount; i++) {
			npcs[i] = new Npc();
			npcs[i].readFrom(mapDataStream);
		}
		byte portalCount = mapDataStream.readByte();
		if (portalCount < 0) {
			throw new IOException("invalid portal count");
		}
		portals = new MapNpc[portalCount];
		for (int i = 0; i < portalCount; i++) {
			portals[i] = new MapNpc();
			portals[i].readFrom(mapDataStream);
		}
		drawCommands = null;
		drawCommandLength = 0;

		maxCameraX = -1;
		maxCameraY = -1;

		// Runs after the camera bounds were reset above, so moveCamera recomputes them for this
		// map's size.
		centerCameraOnPlayer();

		// Capacity in shorts: 264 fixed, plus eight per NPC, plus four per portal and per item.
		// Ten NPCs, three portals and no items give 356.
		drawCommandLength = 264 + npcs.length * 8 + portals.length * 4
				+ (items == null ? 0 : items.length * 4);

		drawCommands = new short[drawCommandLength];
		setProgressTo(100, 100);
		mapReady = true;
	}

	/**
	 * Low nine bits of a packed tile, the frame index 0 to 511. For 0x2A05 this gives 5; bits 9 to
	 * 12 give category 5, and bit 13 marks it as an item tile.
	 */
	public static int tileIndex(short packed) {
		return packed & 0x1ff;
	}

	/**
	 * Category is bits 9 to 12. buildDrawList adds it to the tile's row to push the tile's depth
	 * further down the screen.
	 */
	public static int tileCategory(short packed) {
		return packed >> 9 & 0xf;
	}

	/**
	 * Bit 13 (8192) marks a tile that belongs to the ground grid rather than to the cell's layers.
	 */
	public static boolean isItemTile(int value) {
		return (value & 8192) != 0;
	}

	/**
	 * Valid only after loadResources has replaced the raw tile.pip bytes with a FrameSheet.
	 */
	public static FrameSheet getTileSet() {
		return (FrameSheet) resourceCache.get("tile.pip");
	}

	/**
	 * Draws the minimap, where one minimap pixel is ten world pixels. It shows NPC markers or task
	 * icons, portals, other players, items and a pulsing player marker, then writes the map name
	 * and 1-based tile position below the box.
	 */
	public static void renderScene(Graphics g) {
		final int mapX = mapAreaX - 2;
		final int mapY = 0;
		final int mapW = viewWidth + 4;
		final int mapH = viewHeight - 3;

		final int mapViewY = 3;

		// Player's horizontal centre and feet converted to minimap pixels.
		final int playerMapX = (AppConfig.player.x + AppConfig.player.getSpriteWidth() / 2)
				/ 10;
		final int playerMapY = AppConfig.player.y / 10;

		int mapScreenOffsetX = 0;
		g.setClip(mapAreaX - 1, mapViewY, viewWidth + 2, viewHeight + 2);

		int cy = cameraY / 10;

		int vw = GameView.screenWidth / 10;
		int vh = GameView.screenHeight > 240 ? 240 : GameView.screenHeight;
		vh /= 10;
		int offsetX = 0;
		// A map wider than the box scrolls to keep the player centred, but never past the right
		// edge. With viewWidth 100, scaledWidth 160 and playerMapX 130, the offset is first -80;
		// -80 + 160 < 100, so it becomes -60.
		if (scaledWidth > viewWidth) {
			if (playerMapX > (viewWidth >> 1)) {
				offsetX = (viewWidth >> 1) - playerMapX;
			}
			if (offsetX + scaledWidth < viewWidth) {
				offsetX = viewWidth - scaledWidth;
			}
		} else {
			offsetX = centerOffsetX;
		}
		mapScreenOffsetX = offsetX;

		for (int i = 0; npcs != null && i < npcs.length; i++) {
			int tileX = (npcs[i].x + npcs[i].getSpriteWidth() / 2) / 10;
			int tileY = npcs[i].y / 10;

			// Only NPCs with flag bit 0 set and flag bit 1 clear appear on the minimap.
			if ((npcs[i].flags & 1) == 0 || (npcs[i].flags & 2) != 0) {
				continue;
			}

			// An NPC with a task state shows an icon frame picked from the state; states 1 to 3
			// map to fixed frames and any other non-negative state uses frame 0.
			if (npcs[i].taskState >= 0) {
				int frame = 0;
				switch (npcs[i].taskState) {
				case 1:
					frame = 80;
					break;
				case 2:
					frame = 78;
					break;
				case 3:
					frame = 79;
					break;
				}
				UiDrawer.uiImages.drawFrameWithAnchor(g, frame, mapAreaX + mapScreenOffsetX
						+ tileX, mapViewY + tileY, 0, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				int color = 16711680;
				if (npcs[i].sameTeam(AppConfig.player)) {
					color = 16759296;
				}
				drawDot(g, mapAreaX + mapScreenOffsetX + tileX, mapViewY + tileY,
						color);
			}
		}
		for (int j = 0; portals != null && j < portals.length; j++) {
			// Portal tiles are converted by *16/10, the same scale as the map width; the x is then
			// clamped so the icon never starts left of the screen.
			int screenX = portals[j].tileX * 16 / 10;
			int screenY = portals[j].tileY * 16 / 10 - 1;
			int dotCenterX = mapAreaX + mapScreenOffsetX;
			int dotCenterY = mapViewY + 1;
			screenX = screenX + dotCenterX;
			screenY = screenY + dotCenterY;
			if (screenX < 0) {
				screenX = 0;
			}
			UiDrawer.uiImages.drawFrameWithAnchor(g, 81, screenX, screenY, 0, Graphics.HCENTER | Graphics.VCENTER);
		}
		for (int i = 0; i < netPlayers.size(); i++) {
			Actor actor = (Actor) netPlayers.elementAt(i);

			// Players on other maps are skipped.
			if (actor.mapKey != AppConfig.player.mapKey) {
				continue;
			}
			int tileX = (actor.x + actor.getSpriteWidth() / 2) / 10;
			int tileY = actor.y / 10;
			int dotColor = 252;

			// Party members get a different dot colour, but only while the party has a selection.
			if (AppConfig.party.hasSelection()
					&& AppConfig.party.findById(actor.unitId) != null) {
				dotColor = 52224;
			}
			drawDot(g, mapAreaX + mapScreenOffsetX + tileX, mapViewY + tileY,
					dotColor);
		}
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (!items[i].active) {
					continue;
				}
				Actor actor = items[i];
				int tileX = (actor.x + actor.getSpriteWidth() / 2) / 10;
				int tileY = actor.y / 10;
				int dotColor = 252;
				drawDot(g, mapAreaX + mapScreenOffsetX + tileX, mapViewY + tileY,
						dotColor);
			}
		}
		int markerX = mapAreaX + mapScreenOffsetX + playerMapX;
		int markerY = mapViewY + playerMapY;
		// pulse alternates between 0 and 1 every five frames, so the marker grows from 2x2 to 4x4
		// pixels around the player.
		int pulse = GameView.frameCounter / 5 % 2;
		g.setColor(16777215);
		g.fillRect(markerX - 1 - pulse, markerY - 1 - pulse, 2 + pulse * 2,
				2 + pulse * 2);

		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

		// Tile coordinates are shown 1-based.
		String posText = (AppConfig.player.tileX + 1) + " " + (AppConfig.player.tileY + 1);
		int posTextWidth = UiDrawer.measureText(posText) + 8;
		int posTextX = GameView.screenWidth - posTextWidth;
		int posTextY = mapViewY + viewHeight + ConnectTask.lineHeight + 8;

		String currentMapName = mapName;
		// A floor above 0 is appended to the map name.
		if (AppConfig.player.floor > 0) {
			currentMapName = currentMapName + "第" + AppConfig.player.floor + "层";
		}
		if (currentMapName != null) {

			RowItem.drawPill(g,
					GameView.screenWidth - ConnectTask.font.stringWidth(currentMapName) - 2,
					mapViewY + viewHeight + ConnectTask.lineHeight, ConnectTask.font.stringWidth(currentMapName) + 5, 6, 0);
			UiDrawer.drawOutlinedText(g, currentMapName, GameView.screenWidth - 3,
					mapViewY + viewHeight + 4 + ConnectTask.lineHeight, 16777215, 0, Graphics.RIGHT | Graphics.BOTTOM, 0);

			RowItem.drawPill(g, posTextX + 8, posTextY + 5, posTextWidth, 6,
					0);
			UiDrawer.drawTextAligned(posText, g,
					GameView.screenWidth - 1,
					posTextY + 2, 0, 24, -1);
		}
	}

	/**
	 * Fills a 2x2 square covering cx-1 to cx and cy-1 to cy.
	 */
	public static void drawDot(Graphics g, int cx, int cy, int color) {
		g.setColor(color);
		g.fillRect(cx - 1, cy - 1, 2, 2);
	}

	/**
	 * Draws the tile map through mapImage, a wrapping buffer, so a scroll redraws only the newly
	 * exposed tiles. The buffer is rendered in full when it is null, after a load or a map change.
	 * Later calls redraw the strip that entered the window and move the wrap origin. A horizontal
	 * change takes precedence, so at most one axis is refreshed per call.
	 */
	public static void drawMap(Graphics g) {
		// Must come first: it moves the current window into the old* fields and computes the new
		// window compared below.
		updateViewport();

		Graphics mapGraphics = null;
		// The ground image is built once per map from groundTiles. loadMap clears it.
		if (tileMapImage == null && groundTiles.length > 0) {
			FrameSheet tileSheet = getTileSet();

			tileMapImage = Image.createImage(colCount * 16, rowCount * 16);
			Graphics tileGraphics = tileMapImage.getGraphics();

			for (int r = 0; r < rowCount; r++) {
				for (int c = 0; c < colCount; c++) {
					tileSheet.drawFrame(tileGraphics,
							groundTiles[r * colCount + c], c * 16,
							r * 16, 0);
				}
			}
		}

		if (mapImage == null) {
			mapImage = Image.createImage(viewTileCols * 16, viewTileRows * 16);

			mapGraphics = mapImage.getGraphics();

			drawTileRect(mapGraphics, viewTileX, viewTileY,
					viewTileX + viewTileCols,
					viewTileY + viewTileRows, 0, 0);

			oldTileX = viewTileX;
			oldTileY = viewTileY;
			oldEndX = viewTileX + viewTileCols;
			oldEndY = viewTileY + viewTileRows;
		}
		if (mapGraphics == null) {
			mapGraphics = mapImage.getGraphics();
		}
		if (oldTileX != viewTileX) {
			if (oldTileX < viewTileX) {

				// Scrolling right: the new columns run from the old right edge to the new right
				// edge, clamped to the map and to one buffer width.
				int left = oldEndX;
				int top = oldTileY;
				int right = viewTileX + viewTileCols;
				int bottom = oldEndY;
				if (right > mapWidth) {
					right = mapWidth;
				}
				if (left > mapWidth) {
					left = mapWidth;
				}
				if (right - left > viewTileCols) {
					left = right - viewTileCols;
				}
				if (left != right) {
					int w = (right - left) * 16;
					int h = (bottom - top) * 16;
					// Because the buffer also wraps vertically, the strip is drawn in two parts:
					// rows before the vertical wrap go to the current pixelShiftY, and the
					// remaining rows go to buffer row 0.
					drawTileRect(mapGraphics, left, top, right, top
							+ viewTileRows
							- (pixelShiftY / 16), pixelShiftX,
							pixelShiftY);
					drawTileRect(mapGraphics, left, top + viewTileRows
							- (pixelShiftY / 16), right, bottom,
							pixelShiftX, 0);

					// The origin moves right by the width drawn, modulo the buffer width. With 15
					// columns (240 px) at shift 224, two new columns give 288 % 240 = 48.
					pixelShiftX = (short) (pixelShiftX + w);
					pixelShiftX = (short) (pixelShiftX % (viewTileCols * 16));
				}
			} else if (oldTileX > viewTileX) {
				// Scrolling left: the new columns run from viewTileX up to the old left edge,
				// clamped at 0 and to one buffer width.
				int left = viewTileX;
				int top = oldTileY;
				int right = viewTileX + oldTileX - viewTileX;
				int bottom = oldEndY;
				if (right < 0) {
					right = 0;
				}
				if (left < 0) {
					left = 0;
				}
				if (right - left > viewTileCols) {
					right = left + viewTileCols;
				}
				if (left != right) {
					// For a left scroll the origin moves back before drawing, so the new columns
					// land just before the old content. A negative result wraps by the buffer
					// width.
					pixelShiftX = (short) (pixelShiftX - ((right - left) * 16));
					if (pixelShiftX < 0) {
						pixelShiftX = (short) (pixelShiftX + viewTileCols * 16);
						pixelShiftX = (short) (pixelShiftX % (viewTileCols * 16));
					}
					int w = (right - left) * 16;
					int h = (bottom - top) * 16;
					drawTileRect(mapGraphics, left, top, right, top
							+ viewTileRows
							- (pixelShiftY / 16), pixelShiftX,
							pixelShiftY);
					drawTileRect(mapGraphics, left, top + viewTileRows
							- (pixelShiftY / 16), right, bottom,
							pixelShiftX, 0);
				}
			}
		} else if (oldTileY != viewTileY) {
			if (oldTileY < viewTileY) {

				// Scrolling down: the new rows run from the old bottom edge to the new bottom
				// edge, clamped to the map height and drawn over the old column range.
				int left = oldTileX;
				int top = oldEndY;
				int right = oldEndX;
				int bottom = viewTileY + viewTileRows;
				if (top > mapHeight) {
					top = mapHeight;
				}
				if (bottom > mapHeight) {
					bottom = mapHeight;
				}
				if (top != bottom) {
					int w = (right - left) * 16;
					int h = (bottom - top) * 16;

					// Split at the horizontal wrap, like the horizontal case: columns before the
					// wrap go to pixelShiftX, the rest start at buffer column 0.
					drawTileRect(mapGraphics, left, top, left + viewTileCols
							- (pixelShiftX / 16), bottom, pixelShiftX,
							pixelShiftY);
					drawTileRect(mapGraphics, left + viewTileCols
							- (pixelShiftX / 16), top, right, bottom, 0,
							pixelShiftY);
					pixelShiftY = (short) (pixelShiftY + h);
					pixelShiftY = (short) (pixelShiftY % (viewTileRows * 16));
				}
			} else if (oldTileY > viewTileY) {

				int left = oldTileX;
				int top = viewTileY;
				int right = oldEndX;
				int bottom = oldTileY;
				if (top > mapHeight) {
					top = mapHeight;
				}
				if (bottom > mapHeight) {
					bottom = mapHeight;
				}
				if (top != bottom) {
					int w = (right - left) * 16;

					// Scrolling up moves the vertical origin back first, wrapping negatives by the
					// buffer height.
					pixelShiftY = (short) (pixelShiftY - ((bottom - top) * 16));
					if (pixelShiftY < 0) {
						pixelShiftY = (short) (pixelShiftY + viewTileRows * 16);
					}
					drawTileRect(mapGraphics, left, top, left + viewTileCols
							- (pixelShiftX / 16), bottom, pixelShiftX,
							pixelShiftY);
					drawTileRect(mapGraphics, left + viewTileCols
							- (pixelShiftX / 16), top, right, bottom, 0,
							pixelShiftY);
				}
			}
		}

		// The buffer is shown as four clipped blits, one per quadrant around the wrap origin, each
		// shifted by the camera's sub-tile remainder. With a 240 px buffer and pixelShiftX 32, the
		// first blit shows buffer x 32 to 239 at screen 0, and the second shows buffer x 0 to 31
		// at screen 208.
		g.setClip(-(cameraX % 16), -(cameraY % 16) + screenYOffset,
				viewTileCols * 16 - pixelShiftX, viewTileRows * 16
						- pixelShiftY);
		g.drawImage(mapImage, -(cameraX % 16) - pixelShiftX, -(cameraY % 16)
				+ screenYOffset - pixelShiftY, Graphics.TOP | Graphics.LEFT);

		g.setClip(-(cameraX % 16) + viewTileCols * 16 - pixelShiftX,
				-(cameraY % 16) + screenYOffset, pixelShiftX, viewTileRows
						* 16 - pixelShiftY);

		g.drawImage(mapImage, -(cameraX % 16) + viewTileCols * 16 - pixelShiftX,
				-(cameraY % 16) + screenYOffset - pixelShiftY, Graphics.TOP | Graphics.LEFT);

		g.setClip(-(cameraX % 16), -(cameraY % 16) + viewTileRows * 16
				- pixelShiftY + screenYOffset, viewTileCols * 16 - pixelShiftX,
				pixelShiftY);

		g.drawImage(mapImage, -(cameraX % 16) - pixelShiftX, -(cameraY % 16)
				+ viewTileRows * 16 - pixelShiftY + screenYOffset, Graphics.TOP | Graphics.LEFT);

		g.setClip(-(cameraX % 16) + viewTileCols * 16 - pixelShiftX,
				-(cameraY % 16) + viewTileRows * 16 - pixelShiftY
						+ screenYOffset, pixelShiftX, pixelShiftY);

		g.drawImage(mapImage, -(cameraX % 16) + viewTileCols * 16 - pixelShiftX,
				-(cameraY % 16) + viewTileRows * 16 - pixelShiftY
						+ screenYOffset, Graphics.TOP | Graphics.LEFT);
		// Restores the full-screen clip for the drawing that follows.
		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
	}

	/**
	 * Returns a followed by each element of b not found in a. Elements of b are compared only with
	 * a's entries, so a value repeated inside b is kept each time. {1,2} merged with {2,3} gives
	 * {1,2,3}.
	 */
	private static int[] mergeUnique(int[] a, int[] b) {
		int[] merged = new int[a.length + b.length];
		System.arraycopy(a, 0, merged, 0, a.length);
		int count = a.length;
		for (int i = a.length; i < a.length + b.length; i++) {
			boolean duplicate = false;
			for (int j = 0; j < a.length; j++) {
				if (merged[j] == b[i - a.length]) {
					duplicate = true;
				}
			}
			if (!duplicate) {
				merged[count++] = b[i - a.length];
			}
		}
		int[] result = new int[count];
		System.arraycopy(merged, 0, result, 0, count);
		return result;
	}

	/**
	 * Fills drawCommands with one four-short record (type, index, sort y, extra) per visible
	 * drawable, then sorts them by depth. Outside battle it lists the player, the player's pet,
	 * NPCs, items, portals and nearby net players with their pets, plus one type-10 record for
	 * each tile layer those actors touch. In battle it lists the battle units. drawEntities and
	 * updateInteraction read the result.
	 */
	public static void buildDrawList() {
		int mapMin = 0;
		int cmdIndex = 0;
		int entityCount = 0;
		int tileMinX = mapMin;
		// The visible tile range is the camera position divided by 16, clamped at 0 below and at
		// the map size above, with one extra tile past the screen's right and bottom edges.
		int cameraTileX = cameraX / 16;
		if (tileMinX > cameraTileX) {
			tileMinX = mapMin;
		} else {
			tileMinX = cameraTileX;
		}
		int tileMinY = mapMin;
		int cameraTileY = getScrollY() / 16;
		if (tileMinY > cameraTileY) {
			tileMinY = mapMin;
		} else {
			tileMinY = cameraTileY;
		}
		int tileMaxX = mapWidth;
		int viewRight = (short) (cameraX + GameView.screenWidth) / 16 + 1;
		if (tileMaxX < viewRight) {
			tileMaxX = mapWidth;
		} else {
			tileMaxX = viewRight;
		}
		int tileMaxY = mapHeight;
		int viewBottom = (short) (getScrollY() + GameView.screenHeight) / 16 + 1;
		if (tileMaxY < viewBottom) {
			tileMaxY = mapHeight;
		} else {
			tileMaxY = viewBottom;
		}
		int[] allBlockedTiles = new int[0];
		// -1 is the exploration mode. Any other value lists only battle units.
		if (BattleController.battleMode == -1) {

			drawCommands[cmdIndex++] = 0;
			drawCommands[cmdIndex++] = 0;
			drawCommands[cmdIndex++] = AppConfig.player.y;
			drawCommands[cmdIndex++] = 0;
			entityCount++;
			// Tile hits are packed ints: the cell index in the low 16 bits and the layer index in
			// the high 16 bits. They are collected without duplicates and emitted as tile records
			// at the end.
			allBlockedTiles = mergeUnique(allBlockedTiles, AppConfig.player.getTileHits());
			if (AppConfig.player.getPet(false) != null) {

				drawCommands[cmdIndex++] = 11;
				drawCommands[cmdIndex++] = 0;
				drawCommands[cmdIndex++] = AppConfig.player.getPet().y;
				drawCommands[cmdIndex++] = 0;
				entityCount++;
				allBlockedTiles = mergeUnique(allBlockedTiles, AppConfig.player.getPet().getTileHits());

				if (!AppConfig.player.getPet().forceVisible) {
					ResourceCache.requestImage(AppConfig.player.getPet().getImageKey(), AppConfig.player.getPet());
				}
			}
			for (int i = 0; i < npcs.length; i++) {
				// NPCs get one extra column and two extra rows of margin beyond the range items
				// and portals use, and they must be active.
				if (npcs[i] == null || npcs[i].tileX < tileMinX || npcs[i].tileX >= tileMaxX + 1 || npcs[i].tileY < tileMinY || npcs[i].tileY >= tileMaxY + 2 || !npcs[i].active) {
					continue;
				}
				entityCount++;
				drawCommands[cmdIndex++] = 2;
				drawCommands[cmdIndex++] = (short) i;
				drawCommands[cmdIndex++] = npcs[i].y;
				drawCommands[cmdIndex++] = 0;
				if (!npcs[i].forceVisible) {
					if (npcs[i].teamId == AppConfig.player.teamId && sideFlags[0] == 0) {
						ResourceCache.requestImage(npcs[i].getImageKey(), npcs[i]);
					} else if (npcs[i].teamId != AppConfig.player.teamId && sideFlags[1] == 0) {
						ResourceCache.requestImage(npcs[i].getImageKey(), npcs[i]);
					}
				}
				allBlockedTiles = mergeUnique(allBlockedTiles, npcs[i].getTileHits());
			}
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					if (items[i] == null || items[i].tileX < tileMinX || items[i].tileX >= tileMaxX || items[i].tileY < tileMinY || items[i].tileY >= tileMaxY || !items[i].active) {
						continue;
					}
					entityCount++;
					drawCommands[cmdIndex++] = 13;
					drawCommands[cmdIndex++] = (short) i;
					drawCommands[cmdIndex++] = items[i].y;
					drawCommands[cmdIndex++] = 0;
					if (!items[i].forceVisible && sideFlags[1] == 0) {
						ResourceCache.requestImage(items[i].getImageKey(), items[i]);
					}
					allBlockedTiles = mergeUnique(allBlockedTiles, items[i].getTileHits());
				}
			}
			for (int i = 0; i < portals.length; i++) {
				if (portals[i].tileX >= tileMinX && portals[i].tileX < tileMaxX && portals[i].tileY >= tileMinY && portals[i].tileY < tileMaxY) {
					entityCount++;
					drawCommands[cmdIndex++] = 5;
					drawCommands[cmdIndex++] = (short) i;
					// A portal sorts by the bottom edge of its tile, (tileY + 1) * 16.
					drawCommands[cmdIndex++] = (short) ((portals[i].tileY + 1) * 16);
					drawCommands[cmdIndex++] = 0;
					allBlockedTiles = mergeUnique(allBlockedTiles, portals[i].collectVisibleBlocks());
				}
			}
			// Other players are listed until netCount reaches the quality limit; party members are
			// always listed. netCount starts at 1, so with limit 10 at most nine are accepted
			// before non-party players are skipped. With limit 0, every non-party player is
			// skipped.
			int maxNetPlayers = getNetPlayerLimit();
			int netCount = 1;
			for (int i = 0; i < netPlayers.size(); i++) {
				PlayerState pc = (PlayerState) netPlayers.elementAt(i);
				byte tx = pc.tileX;
				byte ty = pc.tileY;
				// This range test is inclusive at tileMaxX and tileMaxY, unlike the NPC and item
				// tests.
				if (pc.mapKey != mapKey || tx < tileMinX
						|| tx > tileMaxX || ty < tileMinY
						|| ty > tileMaxY || (AppConfig.party.findById(pc.unitId) == null && netCount >= maxNetPlayers)) {
					continue;
				}
				entityCount++;
				drawCommands[cmdIndex++] = 6;
				drawCommands[cmdIndex++] = (short) i;
				drawCommands[cmdIndex++] = pc.y;
				drawCommands[cmdIndex++] = 0;
				netCount++;
				allBlockedTiles = mergeUnique(allBlockedTiles, pc.getTileHits());
				if (pc.getPet(false) != null) {

					drawCommands[cmdIndex++] = 12;
					drawCommands[cmdIndex++] = (short) i;
					drawCommands[cmdIndex++] = pc.getPet().y;
					drawCommands[cmdIndex++] = 0;
					entityCount++;
					allBlockedTiles = mergeUnique(allBlockedTiles, pc.getPet().getTileHits());
					if (!pc.getPet().forceVisible
							&& sideFlags[1] == 0) {
						ResourceCache
								.requestImage(pc.getPet().getImageKey(),
										pc.getPet());
					}
				}
			}
			// Each collected tile layer becomes a type-10 record whose sort y is (row + category +
			// 1) * 16. A layer of category 2 on row 5 sorts at 128, so it is drawn over an actor
			// at y 120 and under one at y 130.
			for (int i = 0; i < allBlockedTiles.length; i++) {
				int tileIndex = allBlockedTiles[i] & 65535;
				int layerIndex = allBlockedTiles[i] >> 16 & 65535;
				int category = tileCategory(tileLayers[tileIndex][layerIndex]);
				int tileRow = tileIndex / mapWidth;
				drawCommands[cmdIndex++] = 10;
				drawCommands[cmdIndex++] = (short) tileIndex;
				drawCommands[cmdIndex++] = (short) ((tileRow + category + 1) * 16);
				drawCommands[cmdIndex++] = (short) layerIndex;
				entityCount++;
			}
		} else {

			// Battle units are listed without a range test and sort by their screen y.
			if (BattleController.playerUnits != null) {
				for (int i = 0; i < BattleController.playerUnits.length; i++) {
					drawCommands[cmdIndex++] = 8;
					drawCommands[cmdIndex++] = (short) i;
					drawCommands[cmdIndex++] = (short) BattleController.playerUnits[i].getScreenY();
					drawCommands[cmdIndex++] = 0;
					if (!BattleController.playerUnits[i].forceVisible && sideFlags[1] == 0) {
						ResourceCache.requestImage(BattleController.playerUnits[i].getImageKey(), BattleController.playerUnits[i]);
					}
				}
			}
			if (BattleController.enemyUnits != null) {
				for (int i = 0; i < BattleController.enemyUnits.length; i++) {
					drawCommands[cmdIndex++] = 9;
					drawCommands[cmdIndex++] = (short) i;
					drawCommands[cmdIndex++] = (short) BattleController.enemyUnits[i].getScreenY();
					drawCommands[cmdIndex++] = 0;
					if (!BattleController.enemyUnits[i].forceVisible && sideFlags[1] == 0) {
						ResourceCache.requestImage(BattleController.enemyUnits[i].getImageKey(), BattleController.enemyUnits[i]);
					}
				}
			}
		}
		if (entityCount == -1) {
			drawCommandLength = 0;
		} else {
			// drawCommandLength now holds the used length rather than the capacity.
			drawCommandLength = cmdIndex;
			sortDrawCommands(drawCommands, drawCommandLength);
		}
	}

	/**
	 * Replays the sorted draw records so that lower entries are painted later and cover higher
	 * ones. Index checks skip records whose list shrank after buildDrawList. Afterwards it paints
	 * the player's second pass and portal names on top, then steps the area-title animation.
	 */
	public static void drawEntities(Graphics g) {
		Vector drawnPortals = new Vector();
		for (int i = 0; i < drawCommandLength; i += 4) {
			short type = drawCommands[i];
			short index = drawCommands[i + 1];
			switch (type) {
			case 0:
				AppConfig.player.paint(g);
				break;
			case 2:
				if (index >= npcs.length) {
					break;
				}
				npcs[index].paint(g);
				break;
			case 5:
				portals[index].drawSprite(g);
				drawnPortals.addElement(portals[index]);
				break;
			case 6:
				if (index < netPlayers.size()) {
					((PlayerState) netPlayers.elementAt(index)).paint(g);
				}
				break;
			case 8:
				if (BattleController.playerUnits != null && index < BattleController.playerUnits.length) {
					BattleController.playerUnits[index].paint(g);
				}
				break;
			case 9:
				if (BattleController.enemyUnits != null && index < BattleController.enemyUnits.length) {
					BattleController.enemyUnits[index].paint(g);
				}
				break;
			case 10:
				drawTile(g, index, drawCommands[i + 3]);
				break;
			case 11:
				if (AppConfig.player.getPet() != null) {
					AppConfig.player.getPet().paint(g);
				}
				break;
			case 12:
				if (index < netPlayers.size()) {
					PlayerState actor = (PlayerState) netPlayers.elementAt(index);
					if (actor.getPet() != null) {
						actor.getPet().paint(g);
					}
				}
				break;
			case 13:
				items[index].paint(g);
				break;
			}
		}
		// Outside battle, the player's second paint pass and the names of the portals just drawn
		// come after every record, so they stay above all sprites and tiles.
		if (BattleController.battleMode == -1) {
			AppConfig.player.paint(g, true);
			for (int i = 0; i < drawnPortals.size(); i++) {
				((MapNpc) drawnPortals.elementAt(i)).drawName(g);
			}
		}
		// The title animation runs from areaTitleTimer: nothing before tick 10; from 10 to 14
		// lines grow out from the centre; from 15 to 54 the lines are full and the title frames
		// slide out; from 55 to 60 the lines shrink; at 61 the title is cleared.
		int titleDelay = 10;
		int titleLineY = (GameView.screenHeight >> 1) + GameView.screenHeight / 10;
		if (areaTitleImage != null) {
			if (areaTitleTimer >= titleDelay) {
				if (areaTitleTimer < titleDelay + 5) {
					g.setColor(16777215);
					// Each tick extends the lines by a sixth of half the screen width. On a 240 px
					// screen the step is 20, so at tick 12 each side reaches 41 pixels from the
					// centre.
					g.drawLine(GameView.screenWidth >> 1, titleLineY, (GameView.screenWidth >> 1)
							- ((GameView.screenWidth >> 1) / 6) * (areaTitleTimer - titleDelay) - 1,
							titleLineY);
					g.drawLine(GameView.screenWidth >> 1, titleLineY, (GameView.screenWidth >> 1)
							+ ((GameView.screenWidth >> 1) / 6) * (areaTitleTimer - titleDelay) + 1,
							titleLineY);
					g.setColor(0);
					g.drawLine(GameView.screenWidth >> 1, titleLineY - 1, (GameView.screenWidth >> 1)
							- ((GameView.screenWidth >> 1) / 6) * (areaTitleTimer - titleDelay) - 1,
							titleLineY - 1);
					g.drawLine(GameView.screenWidth >> 1, titleLineY - 1, (GameView.screenWidth >> 1)
							+ ((GameView.screenWidth >> 1) / 6) * (areaTitleTimer - titleDelay) + 1,
							titleLineY - 1);
					g.setColor(0);
					g.drawLine(GameView.screenWidth >> 1, titleLineY + 1, (GameView.screenWidth >> 1)
							- ((GameView.screenWidth >> 1) / 6) * (areaTitleTimer - titleDelay) - 1,
							titleLineY + 1);
					g.drawLine(GameView.screenWidth >> 1, titleLineY + 1, (GameView.screenWidth >> 1)
							+ ((GameView.screenWidth >> 1) / 6) * (areaTitleTimer - titleDelay) + 1,
							titleLineY + 1);
				} else if (areaTitleTimer < titleDelay + 45) {
					g.setColor(16777215);
					g.drawLine((GameView.screenWidth >> 1) / 6, titleLineY, GameView.screenWidth
							- (GameView.screenWidth >> 1) / 6, titleLineY);
					g.setColor(0);
					g.drawLine((GameView.screenWidth >> 1) / 6, titleLineY - 1, GameView.screenWidth
							- (GameView.screenWidth >> 1) / 6, titleLineY - 1);
					g.drawLine((GameView.screenWidth >> 1) / 6, titleLineY + 1, GameView.screenWidth
							- (GameView.screenWidth >> 1) / 6, titleLineY + 1);

					g.setColor(0);

					int ty = titleLineY;
					int offsetY = areaTitleImage.getFrameHeight(0);
					int offsetH = 2;
					// Frame 0 rises out from above the line by 2 pixels per tick and frame 1 drops
					// out from below by 1 pixel per tick. Each is clipped to its side of the line,
					// so both seem to emerge from it, and both stop once fully shown.
					g.setClip(0, ty - offsetY - offsetH, GameView.screenWidth, offsetY + offsetH);
					int offset = areaTitleTimer - titleDelay - 5;
					offset <<= 1;
					if (offset < offsetY + offsetH) {
						ty -= offset;
					} else {
						ty -= offsetY + offsetH;
					}
					areaTitleImage.drawFrameTransformed(g, 0, GameView.screenWidth >> 1, ty, 0,
							Graphics.TOP | Graphics.HCENTER);

					ty = titleLineY;
					offsetY = areaTitleImage.getFrameHeight(1);
					g.setClip(0, ty, GameView.screenWidth, offsetY + offsetH);
					offset = areaTitleTimer - titleDelay - 5;
					if (offset < offsetY + offsetH) {
						ty += offset;
					} else {
						ty += offsetY + offsetH;
					}
					areaTitleImage.drawFrameTransformed(g, 1, GameView.screenWidth >> 1, ty, 0, Graphics.BOTTOM | Graphics.HCENTER);
				} else if (areaTitleTimer < titleDelay + 45 + 6) {
					// w goes from 1 to 6, pulling both line ends inward one step per tick until
					// they meet at the centre.
					int w = (areaTitleTimer - (titleDelay + 45)) + 1;
					g.setColor(16777215);
					g.drawLine((GameView.screenWidth >> 1) / 6 * w, titleLineY, GameView.screenWidth
							- (GameView.screenWidth >> 1) / 6 * w, titleLineY);
					g.setColor(0);
					g.drawLine((GameView.screenWidth >> 1) / 6 * w, titleLineY - 1, GameView.screenWidth
							- (GameView.screenWidth >> 1) / 6 * w, titleLineY - 1);
					g.drawLine((GameView.screenWidth >> 1) / 6 * w, titleLineY + 1, GameView.screenWidth
							- (GameView.screenWidth >> 1) / 6 * w, titleLineY + 1);
					g.setColor(0);
				} else {
					areaTitleTimer = 0;
					areaTitleImage = null;
				}
			}
			// Resets the clip narrowed for the sliding title frames.
			g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		}
	}

	/**
	 * Draws one tile layer of a cell as raw ARGB at its screen position. Where the cell lies under
	 * the player's current frame, each pixel opaque in both the tile and the player frame is
	 * blended with the frame's pixel.
	 */
	public static void drawTile(Graphics g, int cellIndex, int layerIndex) {
		FrameSheet tileSheet = getTileSet();
		int tileIndex = tileIndex(tileLayers[cellIndex][layerIndex]);
		int tileX = cellIndex % mapWidth;
		int tileY = cellIndex / mapWidth;
		int screenX = tileX * 16 - cameraX;
		int screenY = tileY * 16 - getScrollY();

		// The overlapping cells use the same packed form as tile hits; only the low 16 bits, the
		// cell index, are compared.
		int[] tileArray = AppConfig.player.collectOverlapping(AppConfig.player.x, AppConfig.player.y);
		boolean overlapsPlayer = false;
		for (int j = 0; j < tileArray.length; j++) {
			if ((tileArray[j] & 65535) == cellIndex) {
				overlapsPlayer = true;
				break;
			}
		}
		int[] bg = tileSheet.decodeFrame(0, tileIndex);
		if (overlapsPlayer) {
			int actorX = tileX - AppConfig.player.tileX;
			int[][] frames = AppConfig.player.anim.getFrames();
			int[] framePixels = frames[0];
			int[] frameOffset = frames[1];
			// mapX and mapY below give, for tile pixel (0,0), its position inside the player's
			// frame bitmap. They use the frame's bounds and offset and the player's sub-tile
			// remainder.
			int[] frameBounds = AppConfig.player.anim.getSprite().getFrameBounds(AppConfig.player.anim.getSequence(), AppConfig.player.anim.getFrame());
			int actorY = tileY - (AppConfig.player.y - frameBounds[1]) / 16;
			int mapX = 0 + -(AppConfig.player.x % 16)
					+ (actorX * 16 + frameBounds[0] - frameOffset[0]);
			int mapY = 0 + -((AppConfig.player.y - frameBounds[1]) % 16)
					+ (actorY * 16 - frameOffset[1]);

			for (int py = 0; py < bg.length; py++) {
				int bgArgb = bg[py];
				int px = py % 16;
				int bx = mapX + px;
				int by = mapY + py / 16;
				// getFrameId() serves as the frame bitmap's width and row stride, and
				// getFrameDuration() as its height. Pixels outside the bitmap are left untouched.
				if (bx < 0 || by < 0
						|| bx >= AppConfig.player.getFrameId()
						|| by >= AppConfig.player.getFrameDuration()) {
					continue;
				}
				int pixelIndex = AppConfig.player.getFrameId() * by + bx;
				if (pixelIndex >= framePixels.length) {
					continue;
				}
				int fgArgb = framePixels[pixelIndex];
				// Alpha 0 in either pixel keeps the tile pixel as it is.
				if ((bgArgb & -16777216) == 0
						|| (fgArgb & -16777216) == 0) {
					continue;
				}
				bg[py] = FrameSheet.blendColors(bgArgb, fgArgb, 100);
			}
		}
		g.drawRGB(bg, 0, 16, screenX, screenY, 16, 16, true);
	}

	/**
	 * Sorts the first length shorts in place as four-short records. For each slot i, it swaps in
	 * any later record that compares lower, so slot i ends with the smallest remaining record. The
	 * cost is quadratic, and equal records may change order.
	 */
	private static void sortDrawCommands(short[] commands, int length) {
		for (int i = 0; i < length; i += 4) {
			for (int j = i; j < length; j += 4) {
				short[] a = { commands[j], commands[j + 1], commands[j + 2],
						commands[j + 3] };

				short[] b = { commands[i], commands[i + 1], commands[i + 2],
						commands[i + 3] };
				if (compareCommands(a, b) < 0) {
					commands[i] = commands[j];
					commands[i + 1] = commands[j + 1];
					commands[i + 2] = commands[j + 2];
					commands[i + 3] = commands[j + 3];
					commands[j] = b[0];
					commands[j + 1] = b[1];
					commands[j + 2] = b[2];
					commands[j + 3] = b[3];
				}
			}
		}
	}

	/**
	 * Orders by sort y. Equal sort y falls back to commandSortKey, so the record with the smaller
	 * x is drawn first.
	 */
	private static int compareCommands(short[] a, short[] b) {
		if (a[2] == b[2]) {
			return commandSortKey(a) - commandSortKey(b);
		}
		return a[2] - b[2];
	}

	/**
	 * The tie-break key is the player's x, an NPC's tile x * 16, a battle unit's x, or, for tile
	 * records, the sort y itself. Every other type uses 0.
	 */
	private static int commandSortKey(short[] cmd) {
		short type = cmd[0];
		short idx = cmd[1];
		short key = 0;
		switch (type) {
		case 0:
			key = AppConfig.player.x;
			break;
		case 2:
			key = (short) (npcs[idx].tileX * 16);
			break;
		case 8:
			if (BattleController.playerUnits != null) {
				key = BattleController.playerUnits[idx].x;
			}
			break;
		case 9:
			if (BattleController.enemyUnits != null) {
				key = BattleController.enemyUnits[idx].x;
			}
			break;
		case 10:
			key = cmd[2];
			break;
		}
		return key;
	}

	/**
	 * Moves the current tile window into the old* fields, then derives the new one from the
	 * camera. The start is clamped at 0 and the end at the map size, one tile past the screen
	 * edge; rows are capped at 16. drawMap depends on this order to find the newly exposed strip.
	 */
	public static void updateViewport() {
		oldTileX = viewTileX;
		oldTileY = viewTileY;
		oldEndX = viewTileX + viewTileCols;
		oldEndY = viewTileY + viewTileRows;
		viewTileX = cameraX / 16;
		viewTileY = cameraY / 16;
		if (viewTileX < 0) {
			viewTileX = 0;
		}
		if (viewTileY < 0) {
			viewTileY = 0;
		}
		int newViewEndX = Math.min(mapWidth,
				(cameraX + GameView.screenWidth) / 16 + 1);
		int newViewEndY = Math.min(mapHeight,
				(getScrollY() + GameView.screenHeight) / 16 + 1);
		viewTileCols = newViewEndX - viewTileX;
		viewTileRows = newViewEndY - viewTileY;
		if (viewTileRows > 16) {
			viewTileRows = 16;
		}
	}

	/**
	 * Draws the cells from tileX to endTileX and tileY to endTileY into g, with the first cell at
	 * pixel offset pixelX, pixelY. The ground image, when present, is laid down first as repeated
	 * copies aligned to tileX modulo colCount. Then each cell's layers are drawn from last to
	 * first, so layer 0 ends on top.
	 */
	public static void drawTileRect(Graphics g, int tileX, int tileY,
			int endTileX, int endTileY, int pixelX, int pixelY) {
		if (MapManager.tileMapImage != null) {
			int targetX = -(tileX % colCount) * 16 + pixelX;
			int targetY = pixelY;
			int targetW = (endTileX - tileX) * 16;
			int targetH = (endTileY - tileY) * 16;
			int cloneCount = colCount * 16;
			// Copies needed is the rounded-up quotient of strip width over ground width. A 240 px
			// strip over a 64 px ground image needs 3 copies plus one for the 48 px remainder, so
			// 4.
			int cloneTime = targetW / cloneCount;
			if (targetW % cloneCount != 0) {
				cloneTime++;
			}
			g.setClip(pixelX, pixelY, targetW, targetH);
			for (int i = 0; i < cloneTime; i++) {
				g.drawImage(MapManager.tileMapImage, targetX, targetY, Graphics.TOP | Graphics.LEFT);
				targetX += MapManager.tileMapImage.getWidth();
			}
		}
		FrameSheet tileSheet = getTileSet();
		for (int ty = tileY; ty < endTileY; ty++) {
			for (int tx = tileX; tx < endTileX; tx++) {
				int idx = ty * mapWidth + tx;
				short[] layers = tileLayers[idx];
				if (layers == null) {
					continue;
				}
				for (int i = layers.length - 1; i >= 0; i--) {
					tileSheet
							.drawFrame(
									g,
									(short) tileIndex(layers[i]),
									tx * 16 - tileX * 16 + pixelX,
									ty * 16 - tileY * 16 + pixelY, 0);
				}
			}
		}
	}

	/**
	 * Sets progress to the smaller of the two values.
	 */
	public static void setProgressTo(int current, int target) {
		if (current < target) {
			progress = current;
		} else {
			progress = target;
		}
	}

	/**
	 * Raises progress by one, but never to more than max. At 84 with max 85 it becomes 85, and
	 * stays there on later calls.
	 */
	public static void advanceProgress(int max) {
		if (progress < max) {
			progress++;
		}
	}

	/**
	 * Returns a stream over the cached bytes for name. The name must be an unconverted entry that
	 * loadResources stored.
	 */
	private static InputStream openResource(String name) {
		byte[] data = (byte[]) resourceCache.get(name);
		return new ByteArrayInputStream(data);
	}

	/**
	 * Reads a resource bundle laid out as: a UTF string and an int, both ignored; the map group
	 * short; a name count; the names; then, per resource, a length int, a compressed flag and the
	 * bytes. Compressed entries are inflated. Every entry replaces the previous cache except
	 * area_title.pip, which becomes areaTitleImage directly. A second pass turns cached .pip bytes
	 * into FrameSheets. Errors are printed and rethrown.
	 */
	public static void loadResources(byte[] data) throws IOException {
		// Resets lastMapId, which enterPortal sets, before the new bundle is read.
		AppConfig.player.lastMapId = -1;
		DataInputStream in = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);

		int resourceIndex = 0;
		byte[] tmp = new byte[12];

		Object extra = null;
		byte[] protocol = { 83, 83, 83 };

		try {
			in = new DataInputStream(bais);
			in.readUTF();
			in.readInt();
			mapGroup = in.readShort();
			short resourceCount = in.readShort();
			if (resourceCount < 0) {
				throw new IOException("invalid resource count");
			}
			String[] resourceNames = new String[resourceCount];

			byte[] buffer = null;
			for (int i = 0; i < resourceCount; i++) {
				resourceNames[i] = in.readUTF();
				if (resourceNames[i].endsWith(".etf")) {
					System.out.println("get etffile:" + resourceNames[i]);
				}
			}
			resourceCache.clear();
			boolean backgroundLoaded = false;
			int resourceLength = 0;

			for (int i = 0; i < resourceCount; i++) {
				int length = in.readInt();
				boolean compressed = in.readBoolean();
				// The declared length must be non-negative and no larger than the bytes left in
				// the bundle.
				if (length < 0 || length > in.available()) {
					throw new IOException("invalid resource length");
				}
				byte[] raw = new byte[length];
				in.readFully(raw);

				if (compressed) {
					buffer = GzipInflater.inflate(raw);
				} else {
					buffer = raw;
				}
				if (resourceNames[i].equals("area_title.pip")) {
					areaTitleTimer = 0;
					backgroundLoaded = true;
					areaTitleImage = new FrameSheet(new ByteArrayInputStream(buffer));
				} else {
					resourceCache.put(resourceNames[i], buffer);
				}
				advanceProgress(85);
			}
			// A bundle without an area title also cancels any title still showing from an earlier
			// bundle.
			if (!backgroundLoaded) {
				areaTitleTimer = 0;
				areaTitleImage = null;
			}
			in.close();

			// Runs after all entries are read, turning each cached .pip into a FrameSheet under
			// the same name.
			for (int i = 0; i < resourceCount; i++) {
				String key = resourceNames[i];
				byte[] raw = (byte[]) resourceCache.get(key);
				if (raw != null && key.endsWith(".pip")) {
					FrameSheet frameSet = new FrameSheet(new ByteArrayInputStream(raw));
					resourceCache.remove(key);
					resourceCache.put(key, frameSet);
					advanceProgress(85);
				}
			}
			// Always leaves progress at exactly 85, however many steps were counted.
			setProgressTo(85, 85);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Vertical camera position with screenYOffset subtracted; tile ranges and tile screen
	 * positions use this value.
	 */
	public static int getScrollY() {
		return cameraY - screenYOffset;
	}

	/**
	 * Passes the distance that would put the player's x at mid-screen; moveCamera then clamps the
	 * result.
	 */
	public static void centerCameraOnPlayer() {
		moveCamera(AppConfig.player.x - GameView.screenWidth / 2 - cameraX);
	}

	/**
	 * Adds dx to cameraX and sets cameraY to keep the player two thirds down the screen, but only
	 * when the map is taller than the screen height used here. Maps taller than 15 tiles use that
	 * height capped at 240. Both axes are clamped to 0 and to the lazily computed maxima. The
	 * horizontal change is then turned into scrollOffset steps.
	 */
	public static void moveCamera(int dx) {
		cameraX += dx;
		int screenH = GameView.screenHeight;
		if (mapHeight > 15) {
			screenH = 240;
			if (screenH > GameView.screenHeight) {
				screenH = GameView.screenHeight;
			}
		}
		if (mapHeight * 16 > screenH) {
			cameraY = (short) (AppConfig.player.y - screenH / 3 * 2);
		}
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (maxCameraX < 0 || maxCameraY < 0) {
			// A map narrower than the screen gives a negative bound: 10 tiles on a 240 px screen
			// give 160 - 240 - 1 = -81. cameraX then ends at -81, and the bound is recomputed on
			// every call. A negative vertical bound falls back to the map's pixel height minus 1.
			maxCameraX = (short) ((mapWidth * 16) - GameView.screenWidth - 1 & 65535);
			maxCameraY = (short) ((mapHeight * 16) - screenH - 1 & 65535);
			if (maxCameraY < 0) {
				maxCameraY = (short) ((mapHeight * 16) - 1);
			}
		}
		if (cameraX > maxCameraX) {
			cameraX = maxCameraX;
		}
		if (cameraY > maxCameraY) {
			cameraY = maxCameraY;
		}
		if (lastCameraX == -1) {
			lastCameraX = cameraX;
		} else {
			// The movement plus any carried residual becomes one scrollOffset step per 4 pixels.
			// Moves under 4 pixels carry over: three moves of 1 pixel leave a residual of 3, and a
			// fourth makes 4, which gives one step and clears it. The remainder of a larger move
			// is dropped.
			int difference = (cameraX - lastCameraX) + scrollResidual;
			boolean smallMove = false;
			if (Math.abs(difference) < 4) {
				smallMove = true;
			}
			if (smallMove) {
				scrollResidual = difference;
			} else {
				scrollResidual = 0;
			}
			int steps = difference / 4;
			int remainder = difference - steps * 4;
			lastCameraX = cameraX;
			scrollOffset -= steps;
			if (scrollOffset > colCount * 16) {
				scrollOffset -= colCount * 16;
			} else if (scrollOffset < 0) {
				scrollOffset += colCount * 16;
			}
		}
	}

	/**
	 * Ticks per-frame state only while GameView.showMessages is set. Outside battle it updates NPC
	 * focus, fixtures, NPCs, net players with their pets, and items; in battle it ticks the units.
	 * The area-title timer advances in both modes.
	 */
	public static void updateObjects() {
		if (GameView.showMessages) {
			if (BattleController.battleMode == -1) {
				updateInteraction();

				if (fixtures != null) {
					for (int i = 0; i < fixtures.length; i++) {
						fixtures[i].tick();
					}
				}
				if (npcs != null) {
					for (int i = 0; i < npcs.length; i++) {
						if (npcs[i] != null) {
							npcs[i].tick();
						}
					}
				}
				if (netPlayers != null) {
					for (int i = 0; i < netPlayers.size(); i++) {
						PlayerState pc = (PlayerState) netPlayers.elementAt(i);
						pc.tick();
						if (pc.getPet() != null) {
							pc.getPet().tick();
						}
					}
				}
				if (items != null) {
					for (int i = 0; i < items.length; i++) {
						if (items[i] != null) {
							items[i].tick();
						}
					}
				}
			} else {
				if (BattleController.playerUnits != null) {
					for (int i = 0; i < BattleController.playerUnits.length; i++) {
						BattleController.playerUnits[i].tick();
					}
				}
				if (BattleController.enemyUnits != null) {
					for (int i = 0; i < BattleController.enemyUnits.length; i++) {
						BattleController.enemyUnits[i].tick();
					}
				}
			}

			if (areaTitleImage != null) {
				areaTitleTimer++;
			}
		}
	}

	/**
	 * Works from the draw records of the last buildDrawList, so only NPCs listed as visible are
	 * considered. An NPC with flag bit 0 that overlaps the player and is not already focused takes
	 * the focus and is marked selected, and the previous one is unmarked. With several
	 * overlapping, the later one in the list ends focused for that pass. Flag bit 1 makes gaining
	 * focus call interact(4).
	 */
	public static void updateInteraction() {
		if (drawCommands == null) {
			return;
		}

		boolean isNpcVisible = false;
		for (int i = 0; i < drawCommandLength; i += 4) {
			switch (drawCommands[i]) {
			case 2:
				short npcIndex = drawCommands[i + 1];
				if (npcIndex >= npcs.length) {
					break;
				}
				Npc npc = npcs[npcIndex];
				if ((npc.flags & 1) == 0 || !isNpcVisible(npc)) {
					break;
				}
				if (focusedNpc == null || focusedNpc != npc) {

					npc.selected = true;
					if (focusedNpc != null) {
						focusedNpc.selected = false;
					}
					focusedNpc = npc;
					if ((npc.flags & 2) != 0) {
						focusedNpc.interact(4);
					}
				}
				isNpcVisible = true;
			}
		}
		// With no NPC overlapping, the focus is cleared and a dialog whose label equals tipKey is
		// closed.
		if (!isNpcVisible) {
			if (focusedNpc != null) {
				focusedNpc.selected = false;
				focusedNpc = null;
			}
			if (UiManager.dialog != null && UiManager.dialog.getLabelText() != null && UiManager.dialog.getLabelText().equals(tipKey)) {
				UiManager.clearDialog();
			}
		}
	}

	/**
	 * Arguments run y, x, height, width for each rectangle, and edges are half-open. (0,0,10,10)
	 * and (5,5,10,10) overlap; (0,0,10,10) and (0,10,10,10) only touch, which returns false.
	 */
	public static boolean rectOverlap(int y1, int x1, int h1, int w1, int y2,
			int x2, int h2, int w2) {
		int left = x1 > x2 ? x1 : x2;
		int right = x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2;
		int top = y1 > y2 ? y1 : y2;
		int bottom = y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2;
		return left < right && top < bottom;
	}

	/**
	 * Only active NPCs on the player's team can overlap; the bounds arrays are read in the order
	 * rectOverlap expects.
	 */
	public static boolean isNpcVisible(Npc npc) {
		if (npc == null || !npc.active || npc.teamId != AppConfig.player.teamId) {
			return false;
		}
		int[] npcRect = npc.getBounds();
		int[] playerRect = AppConfig.player.getBounds();
		return rectOverlap(npcRect[0], npcRect[1], npcRect[2], npcRect[3],
				playerRect[0], playerRect[1], playerRect[2], playerRect[3]);
	}

	/**
	 * Creates or refreshes a player from a full-state packet. A party member found by
	 * findNetPlayer but not yet in netPlayers counts as new, so it is added. A failed read is
	 * logged and the player is not added. unitId is set only for newly added players.
	 */
	public static void loadNetPlayer(Packet p) {
		int guid = p.readInt();
		PlayerState pc = findNetPlayer(guid);
		boolean isNew = false;
		if (pc == null) {
			pc = new PlayerState();
			isNew = true;
		}
		if (!isNew && netPlayers.indexOf(pc) == -1) {
			isNew = true;
		}
		try {
			pc.readFullState(p);
			System.out.println("load net player ID[" + guid + "]Name["
					+ pc.name + "]");
		} catch (Exception e) {
			System.out.println("load net player position information detail error ["
					+ guid + "]");
			return;
		}
		if (isNew) {
			pc.unitId = guid;
			netPlayers.addElement(pc);
		}
	}

	/**
	 * Removes the player from the list, clears its speech and sets state 0.
	 */
	public static void removeNetPlayer(int id) {
		PlayerState pc = findNetPlayer(id);
		if (pc == null) {
			return;
		}
		netPlayers.removeElement(pc);

		pc.speech = null;
		pc.setState((byte) 0);
		System.out.println("net player leave ID[" + pc.unitId + "]Name[" + pc.name + "]");
	}

	public static int getNetPlayerLimit() {
		switch (displayQuality) {
		case 0:
			return 20;
		case 1:
			return 10;
		case 2:
			return 0;
		}
		return 20;
	}

	/**
	 * Applies a partial state update only to a known player, and re-adds a party member missing
	 * from netPlayers. A failed read is logged and ignored.
	 */
	public static void updateNetPlayer(Packet p) {
		int pid = p.readInt();
		PlayerState pc = findNetPlayer(pid);
		if (pc == null) {
			return;
		}
		try {
			pc.readState(p);
			if (netPlayers.indexOf(pc) == -1) {
				netPlayers.addElement(pc);
			}
		} catch (Exception e) {
			System.out.println("update net player position information error ["
					+ pid + "]");
		}
	}

	/**
	 * Party members are checked first, so the party's object is returned even when netPlayers
	 * holds none for that id.
	 */
	public static PlayerState findNetPlayer(int id) {
		Actor member = AppConfig.party.findById(id);
		if (member != null && member instanceof PlayerState) {
			return (PlayerState) member;
		}
		for (int i = 0; i < netPlayers.size(); i++) {
			PlayerState player = (PlayerState) netPlayers.elementAt(i);
			if (player.unitId == id) {
				return player;
			}
		}
		return null;
	}

	/**
	 * Clears every NPC's task emote and sets taskState to -1, which hides the task icon in
	 * renderScene.
	 */
	public static void clearTaskMarks() {
		for (int i = 0; npcs != null && i < npcs.length; i++) {
			npcs[i].removeSpeech("EMOTEID_TASK");
			npcs[i].taskState = -1;
		}
	}

	/**
	 * Grows the list by copying into a new array one longer, with the new NPC last; references to
	 * the old array keep the old contents.
	 */
	public static void addNpc(Npc npc) {
		synchronized (npcs) {
			Npc[] list = new Npc[npcs.length + 1];
			System.arraycopy(npcs, 0, list, 0, npcs.length);
			list[npcs.length] = npc;
			npcs = list;
		}
	}

	/**
	 * Removes the first NPC whose unitId matches by copying the rest into a shorter array. An
	 * unknown id changes nothing.
	 */
	public static void removeNpc(int id) {
		synchronized (npcs) {
			int index = -1;
			for (int i = 0; npcs != null && i < npcs.length; i++) {
				if (npcs[i].unitId == id) {
					index = i;
					break;
				}
			}

			if (index != -1) {
				Npc[] list = new Npc[npcs.length - 1];
				System.arraycopy(npcs, 0, list, 0, index);
				System.arraycopy(npcs, index + 1, list, index, list.length - index);
				npcs = list;
			}
		}
	}

	/**
	 * Linear search by unitId; returns null when none matches or the list is null. findFixture and
	 * findPortal below follow the same rule.
	 */
	public static Npc findNpc(int id) {
		for (int i = 0; npcs != null && i < npcs.length; i++) {
			if (npcs[i].unitId == id) {
				return npcs[i];
			}
		}
		return null;
	}

	public static MonsterSprite findFixture(int id) {
		for (int i = 0; fixtures != null && i < fixtures.length; i++) {
			if (fixtures[i].unitId == id) {
				return fixtures[i];
			}
		}
		return null;
	}

	public static MapNpc findPortal(int id) {
		for (int i = 0; portals != null && i < portals.length; i++) {
			if (portals[i].id == id) {
				return portals[i];
			}
		}
		return null;
	}

	/**
	 * Enters any portal whose 16x16 tile overlaps the player's bounds, unless a pending portal is
	 * already waiting. Once the player no longer overlaps the pending portal, it is cleared so the
	 * next overlap can enter again. Nothing happens while the player's role is 1 and a party
	 * member is selected.
	 */
	public static void updateNearbyPortal() {
		if (AppConfig.player.role == 1 && AppConfig.party.selectedId != -1) {
			return;
		}
		AppConfig.player.updatePosition();
		AppConfig.player.updateState();
		MapNpc nearby = null;
		for (int i = 0; i < portals.length; i++) {
			int mx = AppConfig.player.x + AppConfig.player.getSpriteWidth() / 2;
			int my = AppConfig.player.y;
			int[] myRect = AppConfig.player.getBounds();
			if (rectOverlap(myRect[0], myRect[1], myRect[2], myRect[3], portals[i].tileX * 16, portals[i].tileY * 16, 16, 16)) {
				if (pendingPortal == null) {
					enterPortal(portals[i]);
				}
				nearby = portals[i];
			}
		}
		if (nearby != pendingPortal) {
			pendingPortal = null;
		}
	}

	/**
	 * Splits a cell index into x and y. With mapWidth 20, index 45 is cell (5, 2).
	 */
	public static boolean isTileFree(int index) {
		return isPassable(index % mapWidth, index / mapWidth);
	}

	/**
	 * Cells outside the map are never passable; inside it, a cell is passable unless its index
	 * appears in blockedTiles.
	 */
	public static boolean isPassable(int tx, int ty) {
		if (tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight) {
			return false;
		}
		int index = tx + ty * mapWidth;
		for (int i = 0; i < blockedTiles.length; i++) {
			if (blockedTiles[i] == index) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same map key: moves the player and keeps the loaded map, but a floor change empties the NPC
	 * list. A different key: marks the map not ready, drops the tile buffer, records the new key
	 * and floor, and shows the loading UI unless silent is nonzero.
	 */
	public static void changeMap(short key, short x, short y, int floor, int silent) {
		AppConfig.player.lastMapId = -1;
		if (key == AppConfig.player.mapKey) {
			AppConfig.player.x = x;
			AppConfig.player.y = y;
			AppConfig.player.layoutPet();
			mapReady = true;
			if (AppConfig.player.floor != floor) {
				npcs = new Npc[0];
				AppConfig.player.floor = floor;
			}
		} else {
			mapReady = false;
			mapImage = null;
			AppConfig.player.mapKey = key;
			AppConfig.player.x = x;
			AppConfig.player.y = y;
			AppConfig.player.layoutPet();
			AppConfig.player.floor = floor;
			if (silent == 0) {
				UiManager.loadUi("ui_loading");
			}
		}
		AppConfig.player.step(0, 0); // tile from the new x, y (setPosition takes screen coordinates)
	}

	/**
	 * A portal with talk is held as pendingPortal and the map stays ready; any other portal marks
	 * the map not ready. Either way, its id is stored in lastMapId and the loading UI is shown.
	 */
	public static void enterPortal(MapNpc portal) {

		if (portal.hasTalk) {
			pendingPortal = portal;
		} else {
			mapReady = false;
		}
		AppConfig.player.lastMapId = portal.id;
		UiManager.loadUi("ui_loading");
	}

	/**
	 * Reads the version of the cached package for serverId. The file holds a length int, a UTF
	 * string and then the version int. Returns -1 when resources are disabled, the file is absent
	 * or any read fails.
	 */
	public static int readPackageVersion(int serverId) {
		if (resourceDisabled != 0) {
			return -1;
		}
		FileConnection fc = null;
		DataInputStream ds = null;
		try {
			String path = PackageSaver.basePath + "s" + serverId + ".pkg";
			fc = (FileConnection) Connector.open(path, Connector.READ);
			if (!fc.exists()) {
				return -1;
			}
			ds = fc.openDataInputStream();
			ds.readInt();
			ds.readUTF();
			return ds.readInt();
		} catch (Exception e) {
		} finally {
			closeQuietly(ds, fc);
		}
		return -1;
	}

	/**
	 * Reads the byte block that follows the length int in the package file. Returns null when
	 * disabled or absent, and an empty array on I/O failure or a length that is negative or
	 * exceeds the file size.
	 */
	public static byte[] readPackageData(int serverId) {
		if (resourceDisabled != 0) {
			return null;
		}
		FileConnection fc = null;
		DataInputStream ds = null;
		try {
			String path = PackageSaver.basePath + "s" + serverId + ".pkg";
			fc = (FileConnection) Connector.open(path, Connector.READ);
			if (!fc.exists()) {
				return null;
			}
			ds = fc.openDataInputStream();
			int length = ds.readInt();
			if (length < 0 || length > fc.fileSize()) {
				throw new IOException("invalid package length");
			}
			byte[] buffer = new byte[length];
			ds.readFully(buffer);
			return buffer;
		} catch (IOException e) {
			return new byte[0];
		} finally {
			closeQuietly(ds, fc);
		}
	}

	/**
	 * Closes the stream before the connection and ignores close failures.
	 */
	private static void closeQuietly(DataInputStream ds, FileConnection fc) {
		try {
			if (ds != null) {
				ds.close();
			}
			if (fc != null) {
				fc.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Drops all map data, clears the map group and key, and clears GameView's packs and the chat
	 * contacts.
	 */
	public static void unloadMap() {
		mapGroup = -1;
		mapKey = 0;
		tileLayers = null;
		groundTiles = null;
		blockedTiles = null;
		items = null;
		npcs = null;
		portals = null;
		fixtures = null;
		savedTileLayers = null;
		mapImage = null;
		tileMapImage = null;
		GameView.clearPacks();
		ChatForm.contacts.removeAllElements();
	}
}
