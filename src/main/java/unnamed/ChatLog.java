/*
 * Keeps a capped, oldest-first list of tagged lines and also passes each new line to Notice.
 * fromPacket decodes one incoming chat packet into a single line and routes it through addMessage.
 * addMessage picks a tag from the key, appends the line while holding the shared Vector's lock and
 * then trims the list back to MAX_LINES.
 */
package unnamed;

import java.util.Vector;

/**
 * The message log scripts show (native 572): task progress lines and incoming chat, oldest first.
 */
public class ChatLog {
	/** Lines kept; the oldest is dropped first. */
	public static final int MAX_LINES = 30;
	private static Vector messages = new Vector();

	/**
	 * Negative keys are the chat channels of ChatForm (-1 world, -2 region, -3 guild, -5 party);
	 * any other key is a task key.
	 */
	public static void addMessage(int key, String text) {
		String tag;
		switch (key) {
			case -1:
				tag = "[\u4e16\u754c]";
				break;
			case -2:
				tag = "[\u5730\u533a]";
				break;
			case -3:
				tag = "[\u516c\u4f1a]";
				break;
			case -5:
				tag = "[\u5c0f\u961f]";
				break;
			default:
				// Negative keys not listed above, such as -4, get no tag at all. Every key of zero
				// or more gets the task tag.
				tag = key < 0 ? "" : "[\u4efb\u52a1]";
		}
		synchronized (messages) {
			messages.addElement(tag + text);
			if (messages.size() > MAX_LINES) {
				messages.removeElementAt(0);
			}
		}
		Notice.add(tag, text, 0xFFFF00, 0); // and scrolls through the chat area below the map
	}

	/**
	 * Reads an incoming chat message laid out like the 19/1 request (int sender id, sender name,
	 * int channel, target name, text), logs it and returns the logged line.
	 */
	public static Object fromPacket(Packet packet) {
		// The sender id is read only to move past it in the stream.
		packet.readInt();
		String sender = packet.readString();
		int channel = packet.readInt();
		String target = packet.readString();
		String text = packet.readString();
		if (!target.equals("")) {
			text = "@" + target + " " + text;
		}
		addMessage(channel, sender.equals("") ? text : sender + ": " + text);
		return messages.lastElement();
	}

	public static Object getMessages() {
		return messages;
	}
}
