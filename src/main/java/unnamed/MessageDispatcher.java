/*
 * Routes decoded server packets into game state. dispatch rewinds the read position and logs and
 * drops error packets. Any other packet goes to a handler chosen by opcode, which switches on
 * subOpcode and reads fields in exactly the order they were written. Handlers write into shared
 * static state in MapManager, AppConfig, UiManager, GameView and BattleController, and opcodes or
 * subopcodes without a case are ignored. Nested records arrive as byte blocks parsed through a
 * DataInputStream, and most IOExceptions are swallowed, which can leave partly filled objects.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class MessageDispatcher {

	/**
	 * Opcode 17: resource bundles, tasks, NPC lists and states, UI loading, map changes and
	 * dialogs.
	 */
	private static void handleSystemMessages(Packet packet) {
		switch (packet.subOpcode) {
			// The data block holds a byte count, then for each file a UTF name, an int size and
			// that many bytes. Each file is stored in GameView.resourceCache under "/" plus its
			// name, and the image id is then delivered with the first name.
			case 4: {
				int imageId = packet.readInt();
				byte[] data = packet.readBytes();

				ByteArrayInputStream bytes = new ByteArrayInputStream(data);
				DataInputStream stream = new DataInputStream(bytes);

				try {
					String firstName = null;
					// The count is a signed byte, so a value of 128 or more reads as negative, no
					// file is read, and firstName stays null.
					byte count = stream.readByte();

					for (int i = 0; i < count; ++i) {
						String fileName = stream.readUTF();
						if (firstName == null) {
							firstName = fileName;
						}

						int size = stream.readInt();
						// A size below 0 or beyond the bytes left ends the bundle with an
						// IOException before allocating, and deliverImage is then skipped.
						if (size < 0 || size > stream.available()) {
							throw new IOException();
						}
						byte[] content = new byte[size];
						stream.read(content);
						GameView.resourceCache.put("/" + fileName, content);
					}

					ResourceCache.deliverImage(imageId, firstName);
				} catch (IOException e) {
				}
				break;
			}

			case 5: {
				int groupId = packet.readInt();
				byte[] data = packet.readBytes();
				// The add/remove flag comes after the data block, so the block is read first even
				// for a removal.
				if (packet.readByte() == 0) {
					TaskGroup group = new TaskGroup();
					group.readFrom(new DataInputStream(new ByteArrayInputStream(data)));
					AppConfig.player.addTaskGroup(group);
					// Only groups of type 0 announce themselves with a dialog.
					if (group.type == 0) {
						UiManager.showDialog("系统信息", -1, "接受任务：" + group.name, true, true, true);
					}
				} else {
					AppConfig.player.removeTaskGroup(groupId);
				}
				break;
			}

			case 6: {
				boolean clearFirst = packet.readBoolean();
				int[] npcIds = packet.readIntArray();
				byte[] states = packet.readBytes();
				if (clearFirst) {
					MapManager.clearTaskMarks();
				}

				// Ids and states pair by index. With 3 ids and 2 states only the first two NPCs
				// change, and ids with no NPC on the map are skipped.
				int npcEntries = Math.min(npcIds.length, states.length);
				for (int i = 0; i < npcEntries; ++i) {
					Npc npc;
					if ((npc = MapManager.findNpc(npcIds[i])) != null) {
						// The mark is shown only for a state that indexes TASK_MARK_SEQUENCES, but
						// taskState is stored for any value.
						if (states[i] >= 0 && states[i] < Actor.TASK_MARK_SEQUENCES.length) {
							npc.say("EMOTEID_TASK", Actor.TASK_MARK_SEQUENCES[states[i]], true);
						}
						npc.taskState = states[i];
					}
				}
				break;
			}

			case 15: {
				// Any dialog is cleared first. "close" closes the UI. Otherwise an empty block
				// loads the UI by name, a non-empty one builds it from the data, and any load
				// failure is swallowed.
				UiManager.clearDialog();
				String uiName;
				if ((uiName = packet.readString()).equals("close")) {
					UiManager.closeUi();
				} else {
					byte[] data = packet.readBytes();

					try {
						if (data.length == 0) {
							UiManager.loadUi(uiName);
						} else {
							UiManager.loadUiData(uiName, data);
						}
					} catch (Exception e) {
					}
				}
				break;
			}

			case 17: {
				short mapId = packet.readShort();
				short x = packet.readShort();
				short y = packet.readShort();
				byte direction = packet.readByte();
				int value = packet.readInt();
				// changeMap takes value before direction, the reverse of the order they are read.
				MapManager.changeMap(mapId, x, y, value, direction);
				break;
			}

			case 18: {
				UiManager.clearDialog();
				String title = packet.readString();
				String message = packet.readString();
				byte mode = packet.readByte();
				int timeout = packet.readInt();
				// An empty title falls back to the default heading.
				if (title.equals("")) {
					title = "系统消息";
				}

				// A positive timeout turns on the timer, which showDialog sets to 3000 ms, and
				// setTimeout then replaces that with the packet's value. showDialog has just set
				// UiManager.dialog, so the mode is written to the new dialog.
				UiManager.showDialog(title, -1, message, true, true, timeout > 0);
				UiManager.dialog.mode = mode;
				if (timeout > 0) {
					UiManager.dialog.setTimeout(timeout);
				}
				break;
			}

			case 26: {
				// Replaces both the NPC and the portal lists. Counts are unsigned bytes, 0 to 255.
				// Each entry has its own byte block, so an NPC that fails to parse stays
				// default-built without shifting the entries after it.
				int npcCount = packet.readByte() & 255;
				MapManager.npcs = new Npc[npcCount];

				for (int i = 0; i < npcCount; ++i) {
					MapManager.npcs[i] = new Npc();

					try {
						MapManager.npcs[i].readFrom(new DataInputStream(new ByteArrayInputStream(packet.readBytes())));
					} catch (IOException e) {
					}
				}

				int portalCount = packet.readByte() & 255;
				MapManager.portals = new MapNpc[portalCount];

				for (int i = 0; i < portalCount; ++i) {
					MapManager.portals[i] = new MapNpc();
					MapManager.portals[i].readFrom(new DataInputStream(new ByteArrayInputStream(packet.readBytes())));
				}
				break;
			}

			case 27: {
				Npc npc;
				// Ids with no NPC on the map are ignored here and in case 28.
				if ((npc = MapManager.findNpc(packet.readInt())) != null) {
					npc.active = false;
				}
				break;
			}

			case 28: {
				Npc npc;
				if ((npc = MapManager.findNpc(packet.readInt())) != null) {
					npc.active = true;
				}
				break;
			}

			case 29:
				MapManager.removeNpc(packet.readInt());
				break;

			case 30: {
				byte[] data = packet.readBytes();
				Npc npc = new Npc();

				try {
					npc.readFrom(new DataInputStream(new ByteArrayInputStream(data)));
					// The NPC is added only if its block parsed.
					MapManager.addNpc(npc);
				} catch (IOException e) {
				}
				break;
			}

			case 31:
				Npc.talkingNpc = null;
				Npc.talking = false;
				break;

			case 33: {
				// With a progress value, key 196615 (3 << 16 | 7) gives group 3 and task 7, and
				// that task's progress and state are set. With progress -1 the whole key is the
				// group id, and state and text become the group's status and end time.
				int taskKey = packet.readInt();
				String text = packet.readString();
				int progress = packet.readInt();
				byte state = packet.readByte();
				// Text is logged only for updates that carry a progress value.
				if (!text.equals("") && progress != -1) {
					ChatLog.addMessage(taskKey, text);
				}

				if (state != -1) {
					// With a progress value the key holds the group id in its upper 16 bits
					int groupId = taskKey;
					if (progress != -1) {
						groupId = taskKey >> 16;
					}

					int taskId = taskKey & 65535;
					TaskGroup group;
					if ((group = AppConfig.player.findTaskGroup(groupId)) != null) {
						if (progress == -1) {
							group.status = state;
							group.endTime = text;
							// Status 3 also logs the group name with a completion suffix.
							if (group.status == 3) {
								ChatLog.addMessage(taskKey, group.name + "(完成)");
							}
						} else {
							Task task;
							if ((task = group.findTask(taskId)) != null) {
								task.progress = progress;
								task.state = state;
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Opcode 16: the account summary (11) and the full player load (13).
	 */
	private static void handlePlayerLogin(Packet packet) {
		switch (packet.subOpcode) {
			case 11:
				// The packet has no field tags, so these reads must stay in this exact order.
				AppConfig.account.id = packet.readInt();
				AppConfig.account.name = packet.readString();
				AppConfig.account.guild = packet.readString();
				AppConfig.account.clan = packet.readString();
				AppConfig.account.level = packet.readInt();
				AppConfig.account.exp = packet.readInt();
				AppConfig.account.online = packet.readBoolean();
				AppConfig.account.vip = packet.readBoolean();
				break;
			case 13:
				try {
					AppConfig.player.load(packet);
				} catch (Exception e) {
				}
				// The login flag is set even if load threw.
				MapManager.loggedIn = true;
				Settings.put("PLAYERLOGIN", "true");
				break;
		}
	}

	/**
	 * Opcode 18: listed players, network players, item and skill text, value bars, status effects
	 * and player details.
	 */
	private static void handleWorldUpdates(Packet packet) {
		switch (packet.subOpcode) {
			case 7: {
				int playerId = packet.readInt();
				String name = packet.readString();
				byte kind = packet.readByte();
				byte status = packet.readByte();
				AppConfig.player.addListedPlayer(playerId, name, kind, status);
				break;
			}
			case 11:
				MapManager.updateNetPlayer(packet);
				break;
			case 12:
				MapManager.loadNetPlayer(packet);
				break;
			case 13:
				MapManager.removeNetPlayer(packet.readInt());
				break;
			case 15: {
				int itemId = packet.readInt();
				ItemInfo.cacheDescription(packet.readString(), itemId);
				break;
			}
			case 17: {
				int itemId = packet.readInt();
				byte[] data = packet.readBytes();
				ItemInfo.cacheIcon(new SpriteSheet(data), itemId);
				break;
			}
			case 19: {
				int id = packet.readInt();
				int current = packet.readInt();
				int max = packet.readInt();
				AppConfig.player.updateValues(id, current, max);
				break;
			}
			case 22: {
				int[] itemIds = packet.readIntArray();
				byte[] priorities = packet.readBytes();

				// As in opcode 17 case 6, only the shorter array's length is used, and the list is
				// resorted once after all updates.
				int itemEntries = Math.min(itemIds.length, priorities.length);
				for (int i = 0; i < itemEntries; ++i) {
					SortKey item;
					if ((item = AppConfig.player.findListedPlayer(itemIds[i])) != null) {
						item.onlineState = priorities[i];
					}
				}

				AppConfig.player.sortListedPlayers();
				break;
			}
			case 23: {
				int petId = packet.readInt();
				int exp = packet.readInt();

				Pet pet;
				if ((pet = AppConfig.player.findPetById(petId)) != null) {
					pet.exp = exp;
				}
				break;
			}
			case 27:
				// Java evaluates arguments left to right, so the int, byte and string are read in
				// packet order.
				SkillInfo.setDescription(packet.readInt(), packet.readByte(), packet.readString());
				break;

			case 29: {
				byte[] data = packet.readBytes();
				Countdown countdown = new Countdown();
				countdown.readFrom(new DataInputStream(new ByteArrayInputStream(data)));
				AppConfig.player.setStatusEffect(countdown);
				break;
			}
			case 32: {
				PlayerState player;
				// The remaining fields are read only when the player is known. For an unknown id
				// they are left unread.
				if ((player = MapManager.findNetPlayer(packet.readInt())) != null) {
					player.speed = packet.readByte();
					player.label = packet.readString();
					player.wins = packet.readInt();
					player.losses = packet.readInt();
					player.petDetails.name = packet.readString();
					player.petDetails.sex = packet.readByte();
					player.petDetails.fusionCount = packet.readByte();
					player.petDetails.setAttr((byte) 52, packet.readByte());
					player.petDetails.setAttr((byte) 58, packet.readByte());
					player.petDetails.setAttr((byte) 8, packet.readInt());
				}
				break;
			}
		}
	}

	/**
	 * Opcode 23: party status and item changes, and the player's right label.
	 */
	private static void handleMapEvents(Packet packet) {
		switch (packet.subOpcode) {
			case 6:
				AppConfig.party.applyStatus(packet);
				break;
			case 7:
				AppConfig.party.addItems(packet);
				break;
			case 9:
				AppConfig.party.removeItems(packet);
				break;
			case 38:
				AppConfig.player.rightLabel = packet.readString();
				break;
		}
	}

	/**
	 * Opcode 20: battle start, battle messages, snapshots and the battle overlay.
	 */
	private static void handleBattleEvents(Packet packet) {
		switch (packet.subOpcode) {
			case 2: {
				byte mode = packet.readByte();
				// The mode byte is only peeked at. Rewinding lets loadBattle read the packet from
				// the start, mode included.
				packet.resetReadPos();
				if (mode == 1) {
					UiManager.closeUi();
					BattleController.loadBattle(packet);
				} else {
					UiManager.closeUi();
					BattleController.loadBattle(packet);
				}
				break;
			}
			case 3:
				// Messages and snapshots that arrive with no battle loaded are dropped.
				if (BattleController.instance != null) {
					BattleController.instance.receiveMessage(packet);
				}
				break;
			case 4:
				if (BattleController.instance != null) {
					BattleController.instance.readSnapshot(packet);
				}
				break;
			case 14: {
				String title = packet.readString();
				String opponent = packet.readString();
				int level = packet.readInt();
				String[] names = packet.readStringArray();
				int[] values = packet.readIntArray();
				boolean show = packet.readBoolean();
				// With show set, this creates the overlay when none exists, or updates and
				// advances the existing one. With show false nothing changes.
				if (GameView.overlay == null && show) {
					GameView.overlay = new BattleScreen(title, opponent, level, names, values);
				} else if (GameView.overlay != null && show) {
					GameView.overlay.setOpponent(opponent, level, names, values);
					GameView.overlay.advancePhase();
				}
				break;
			}
			case 16:
				if (GameView.overlay != null) {
					GameView.overlay.closeBattle();
				}
				// The overlay is cleared even when none existed.
				GameView.overlay = null;
				break;
		}
	}

	/**
	 * Handles opcode 25. Mode 0 sets an absolute count, mode 1 adds to it and posts a notice, and other
	 * values are ignored.
	 */
	private static void handleMailNotice(Packet packet) {
		switch (packet.subOpcode) {
			case 2:
				byte mode = packet.readByte();
				int value = packet.readInt();
				if (mode == 0) {
					MapManager.mailCount = value;
					break;
				}
				if (mode == 1) {
					MapManager.mailCount += value;
					Notice.add("[系]", "您收到了一封新的邮件", 16776960, 0);
				}
				break;
		}
	}

	/**
	 * Opcode 26: adding and updating pet skills.
	 */
	private static void handleBarUpdates(Packet packet) {
		switch (packet.subOpcode) {
			case 5: {
				Pet pet;
				int petId = packet.readInt();
				byte[] data = packet.readBytes();
				if ((pet = AppConfig.player.findPetById(petId)) != null) {
					pet.addSkillFromBytes(data);
				}
				return;
			}
			case 6: {
				Pet pet;
				int petId = packet.readInt();
				int itemId = packet.readInt();
				byte state = packet.readByte();
				int extra = packet.readInt();
				if ((pet = AppConfig.player.findPetById(petId)) != null) {
					// The int is cut to 16 bits, so 70000 becomes 4464.
					pet.updateSkill(itemId, state, (short) extra);
				}
				return;
			}
		}
	}

	/**
	 * Opcode 21: the map's pet list and pet details.
	 */
	private static void handlePetUpdates(Packet packet) {

		switch (packet.subOpcode) {
			case 2: {
				// A count of 0 leaves an empty list. The count is unsigned, up to 255 pets.
				int count = packet.readByte() & 255;
				MapManager.items = new Pet[count];

				if (count > 0) {
					for (int i = 0; i < count; ++i) {
						Pet pet = new Pet();
						byte[] data = packet.readBytes();

						try {
							pet.load(new DataInputStream(new ByteArrayInputStream(data)));
						} catch (IOException e) {
						}

						// Pets stand 50 px apart from x 320 on row y 220, so the third pet (i = 2)
						// is at 420. A pet whose block fails to load is still placed.
						pet.x = (short) (320 + i * 50);
						pet.y = 220;
						pet.active = true;
						pet.roaming = true;
						pet.speed = 2;
						pet.step(0, 0);
						MapManager.items[i] = pet;
					}
				}
				break;
			}

			case 7: {
				// All pets share one block: an unsigned count, then consecutive pet records, so
				// one failed read ends the loop.
				byte[] data = packet.readBytes();

				ByteArrayInputStream bytes = new ByteArrayInputStream(data);
				DataInputStream stream = new DataInputStream(bytes);

				int count = 0;

				try {
					count = stream.readUnsignedByte();
				} catch (IOException e) {
				}

				Vector added = new Vector();

				// A count of 0 leaves the list unchanged. This case expects
				// MapManager.items to have been set by subOpcode 2.
				if (count > 0) {
					for (int i = 0; i < count; ++i) {
						Pet pet = new Pet();

						try {
							pet.load(stream);
						} catch (IOException e) {
							break; // the pets after one that fails can't be found in the stream
						}

						// A pet whose unitId matches an existing one replaces it in place, placed
						// by its index in the packet. Unmatched pets are appended after the old
						// ones and spaced by their index among the new ones.
						boolean found = false;

						for (int j = 0; j < MapManager.items.length; ++j) {
							if (MapManager.items[j].unitId == pet.unitId) {
								MapManager.items[j] = pet;
								pet.x = (short) (320 + i * 50);
								pet.y = 220;
								pet.active = true;
								pet.roaming = true;
								pet.speed = 2;
								pet.step(0, 0);
								found = true;
								break;
							}
						}

						if (!found) {
							added.addElement(pet);
						}
					}

					Pet[] merged = new Pet[MapManager.items.length + added.size()];
					System.arraycopy(MapManager.items, 0, merged, 0, MapManager.items.length);

					for (int i = 0; i < added.size(); ++i) {
						Pet pet = (Pet) added.elementAt(i);
						pet.x = (short) (320 + i * 50);
						pet.y = 220;
						pet.active = true;
						pet.roaming = true;
						pet.speed = 2;
						pet.step(0, 0);
						merged[i + MapManager.items.length] = pet;
					}

					MapManager.items = merged;
				}
				break;
			}
			case 8: {
				int petId = packet.readInt();

				// Only the first pet with that unitId is deactivated.
				for (int i = 0; i < MapManager.items.length; ++i) {
					if (MapManager.items[i].unitId == petId) {
						MapManager.items[i].active = false;
						break;
					}
				}
				break;
			}

			case 10: {
				int petId = packet.readInt();
				String name = packet.readString();
				Pet pet;
				if ((pet = AppConfig.player.findPetById(petId)) != null) {
					pet.name = name;
				}
				break;
			}

			case 18: {
				int itemId = packet.readInt();
				// The string is read and dropped to reach the data block.
				packet.readString();
				byte[] data = packet.readBytes();
				ItemInfo item;

				if ((item = AppConfig.player.findBagItem(itemId)) != null) {
					item.readExtra(new DataInputStream(new ByteArrayInputStream(data)));
					// The description follows the block and is read only when the item is found.
					item.description = packet.readString();
				}
				break;
			}
		}
	}

	public static void dispatch(Packet packet) {
		// Rewinding lets each handler read from the start of the payload, whatever was read
		// before.
		packet.resetReadPos();
		// An error packet carries only an error code and a string. It is logged and dropped,
		// never passed to a handler.
		if (packet.isError()) {
			int errorCode = packet.readInt();
			System.out.println("Error Type[" + errorCode + "]: " + packet.opcode + "." + packet.subOpcode + " , " + packet.requestId);
			packet.readString();
			// A failed 17.14 request also ends the current NPC talk, as case 31 does.
			if (packet.opcode == 17 && packet.subOpcode == 14) {
				Npc.talkingNpc = null;
				Npc.talking = false;
			}
		} else {
			switch (packet.opcode) {
				case 16:
					handlePlayerLogin(packet);
					break;
				case 17:
					handleSystemMessages(packet);
					break;
				case 18:
					handleWorldUpdates(packet);
					break;
				case 19:
					ChatLog.fromPacket(packet); // logs the line, which also shows it in the chat area
					break;
				case 20:
					handleBattleEvents(packet);
					break;
				case 21:
					handlePetUpdates(packet);
					break;
				case 23:
					handleMapEvents(packet);
					break;
				case 25:
					handleMailNotice(packet);
					break;
				case 26:
					handleBarUpdates(packet);
					break;
			}
		}
	}
}
