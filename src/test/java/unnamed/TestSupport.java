/*
 * Helpers that share one MicroEmulator Common across the tests in a JVM. initDevice sets up only a
 * device, for tests that need lcdui without the game. startGame sets up a device and launches
 * MonsterMIDlet at most once, and restartGame relaunches it in that same emulator, so it needs
 * emulator set by an earlier call.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import com.galvoria.monster.MonsterMIDlet;

/**
 * Runs MicroEmulator headless inside the test JVM, with the MIDlet's classes loaded by the system
 * class loader, so tests share the game's static state.
 */
public class TestSupport {
	/**
	 * Set by initDevice or startGame; null until one of them runs.
	 */
	private static Common emulator;

	/** A 240x320 device with in-memory RMS, so lcdui (Image, Font, Graphics) works. */
	public static synchronized void initDevice() throws Exception {
		if (emulator != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		// Headless keeps its Common in a private field named emulator; reflection reads it so the
		// tests can call initParams and initMIDlet themselves.
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		emulator = (Common) f.get(new Headless());
		// RMS in memory and a resizable 240×320 device; initMIDlet isn't called here, so no MIDlet
		// starts.
		emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--resizableDevice", "240", "320" })),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	/** Starts MonsterMIDlet once (GameView and its thread), with the given JAD properties file. */
	public static synchronized void startGame(String jad) throws Exception {
		// The guard is MonsterMIDlet.started, not emulator, so a device set up by initDevice is
		// replaced below.
		if (MonsterMIDlet.started) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		List args = new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
				"--appclassloader", "system", MonsterMIDlet.class.getName() }));
		if (jad != null) {
			args.add("--propertiesjad");
			args.add(jad);
		}
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		emulator = (Common) f.get(new Headless());
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		// Waits up to 100 × 50 ms = 5 s for started; on a timeout it returns without failing.
		for (int i = 0; i < 100 && !MonsterMIDlet.started; i++) {
			Thread.sleep(50);
		}
	}

	/** After the game was left, starts the MIDlet again in the same emulator (the same RMS). */
	public static synchronized void restartGame() throws Exception {
		emulator.initMIDlet(true);
		for (int i = 0; i < 100 && !MonsterMIDlet.started; i++) {
			Thread.sleep(50);
		}
	}
}
