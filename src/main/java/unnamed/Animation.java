/*
 * Plays one sequence of a CompositeSprite. create sets the sprite, sequence, position and looping,
 * and nextFrame advances the frame once per tick. draw paints the current frame at posX/posY,
 * while drawAt paints it at a spot given by the caller. The frame starts at -1, so nothing is
 * drawn until the first nextFrame, and getFrames caches renderFrame's output until the frame or
 * sequence changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Animation {

	private int sequence;
	private int frame;
	private int lastSequence;
	private int noSequence;
	public CompositeSprite sprite;
	public boolean loop;
	public boolean finished;
	public String label;
	private int[][] cachedFrames;
	public int posX;
	public int posY;

	public Animation() {
		this.lastSequence = -1;
		// -1 marks "no sequence": setSequence(-1) keeps both the frame cache and lastSequence as
		// they are.
		this.noSequence = -1;
	}

	private void init(CompositeSprite s, int sequence, int x, int y) {
		this.sprite = s;
		this.sequence = sequence;
		this.posX = x;
		this.posY = y;
		this.frame = -1;
	}

	public void reset() {
		this.frame = -1;
		this.finished = false;
	}

	public int nextFrame() {
		if (this.finished) {
			return -1;
		}

		this.cachedFrames = null;
		++this.frame;

		// An out-of-range sequence falls back to 0 before its weight is read.
		if (this.sequence >= this.sprite.getSequenceCount()) {
			this.sequence = 0;
		}

		// With a total weight of 3 and loop on, successive calls return 0, 1, 2, 0. With loop off
		// the fourth call sets finished, and every call then returns -1 until reset.
		if (this.frame >= this.sprite.getTotalWeight(this.sequence)) {
			if (!this.loop) {
				this.finished = true;
				return -1;
			}
			this.frame = 0;
		}

		return this.frame;
	}

	public void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public int[][] getFrames() {
		if (this.cachedFrames == null) {
			this.cachedFrames = this.sprite.renderFrame(this.sequence, this.frame);
		}

		return this.cachedFrames;
	}


	public void drawAt(Graphics g, int x, int y) {
		if (!this.finished && this.frame >= 0) {
			this.sprite.drawPart(g, this.sequence, this.frame, x, y);
		}
	}

	public void draw(Graphics g) {
		this.drawAt(g, this.posX, this.posY);
	}

	public static Animation create(CompositeSprite sprite, int sequence, int x, int y, boolean loop) {
		Animation inst = new Animation();
		inst.loop = loop;
		inst.init(sprite, sequence, x, y);
		return inst;
	}

	public int currentFrameWidth() {
		return this.frameWidthAt(this.sequence, this.frame);
	}

	public int frameWidthAt(int sequence, int frame) {
		return this.sprite.getFrameWidth(sequence, frame);
	}

	public int frameHeightAt(int sequence, int frame) {
		return this.sprite.getFrameHeight(sequence, frame);
	}

	public int getSequence() {
		return this.sequence;
	}

	public void setSequence(int val) {
		if (val != this.noSequence) {
			this.cachedFrames = null;
			this.lastSequence = val;
		}

		this.sequence = val;
	}

	public CompositeSprite getSprite() {
		return this.sprite;
	}

	public int getFrame() {
		return this.frame;
	}

	public void setFrame(int val) {
		if (val != this.frame) {
			this.cachedFrames = null;
		}

		this.frame = val;
	}
}
