/*
 * Starts the game once in the emulator and checks that GameView keeps painting: frameCounter must
 * rise by more than 3 within 500 ms.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.galvoria.monster.MonsterMIDlet;

public class StartTest {
	/** startApp creates GameView, whose thread paints frame after frame. */
	@Test
	public void gameViewRunsFrames() throws Exception {
		TestSupport.startGame(null);
		assertTrue(MonsterMIDlet.started);
		int first = GameView.frameCounter;
		Thread.sleep(500);
		assertTrue("frames advance", GameView.frameCounter > first + 3);
	}
}
