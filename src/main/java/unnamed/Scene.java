/*
 * Steps and draws the battle each frame through the static update and draw methods. Both run the
 * battle controller only while BattleController.instance is set, but always run the message panel.
 * The two static Scene instances each keep their own queue of animations, and tick advances only
 * the head of a queue.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The battle scene that GameView drives once per frame: the battle controller, the battle message
 * panel, and one effect queue per side of the field (enemies stand on the left, the player's units
 * on the right).
 */
public class Scene {
	/**
	 * Each of these two shared queues plays its animations independently of the other side's
	 * queue.
	 */
	public static Scene leftQueue = new Scene();
	public static Scene rightQueue = new Scene();

	/** Animations waiting on this side; only the head plays, the next starts once it finishes. */
	private Vector animations = new Vector();

	/**
	 * Plays one frame of the head animation and removes it once it is finished, so the next one
	 * starts on the following tick. An empty queue does nothing.
	 */
	public void tick() {
		if (animations.size() > 0) {
			Animation head = (Animation) animations.elementAt(0);
			head.nextFrame();
			if (head.finished) {
				animations.removeElementAt(0);
			}
		}
	}

	/**
	 * Runs the battle controller while a battle exists (it is nulled when the battle ends), then
	 * slides the message panel.
	 */
	public static void update() {
		if (BattleController.instance != null) {
			BattleController.instance.update();
		}
		BattleController.updateMessages();
	}

	/**
	 * Called after the HUD and before the UI, so the battle menu covers the HUD and the UI covers
	 * the battle.
	 */
	public static void draw(Graphics g) {
		if (BattleController.instance != null) {
			BattleController.instance.render(g);
		}
		BattleController.renderMessages(g);
	}
}
