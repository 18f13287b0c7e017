package at.siemens.games.cycles.client.siemens;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * The phone for the tests: boots the game's MIDlet headless in MicroEmulator, with the Siemens
 * device profile and Cycles.jad, and presses its keys and commands as a player does.
 */
class Phone {
	static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, RED = -12;

	/**
	 * Each extra line ("Key: value") replaces the descriptor's line of that key or is added.
	 */
	static void boot(String... descriptorLines) throws Exception {
		List<String> jad = new ArrayList<>(Files.readAllLines(Paths.get("Cycles.jad")));
		for (String line : descriptorLines) {
			jad.removeIf(old -> old.startsWith(line.substring(0, line.indexOf(':') + 1)));
			jad.add(line);
		}
		File file = File.createTempFile("cycles", ".jad");
		file.deleteOnExit();
		Files.write(file.toPath(), jad);
		Headless.main(new String[] { "--device", "siemens/device.xml", "--appclassloader", "system",
				"--propertiesjad", file.getPath(), "at.siemens.games.client.SplashScreen" });
		waitFor("the first screen", () -> DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage() != null);
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
		}
	}

	/** Waits until the events queued so far, and those they queue, have run. */
	static void settle() {
		try {
			for (int i = 0; i < 2; i++) {
				CountDownLatch done = new CountDownLatch(1);
				display().getDisplay().callSerially(done::countDown);
				if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the phone hangs on " + current());
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases the phone's button with this key code. */
	static void press(int keyCode) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton button = (J2SEButton) e.nextElement();
			if (button.getKeyCode() == keyCode) {
				input.buttonPressed(button, '\0');
				input.buttonReleased(button, '\0');
				settle();
				return;
			}
		}
		throw new AssertionError("no button with key code " + keyCode);
	}

	static List<String> commands() {
		List<String> labels = new ArrayList<>();
		if (display().getCurrentUI() == null) return labels;
		for (Object ui : display().getCurrentUI().getCommandsUI()) labels.add(((CommandUI) ui).getCommand().getLabel());
		return labels;
	}

	/** Runs the current screen's command with this label, as its soft key or menu entry does. */
	static void command(String label) {
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (Object ui : commands) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				display().commandAction(command, current());
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current());
	}

	/** The current screen as the phone shows it, as RGB pixels of its 101 x 80 display. */
	static int[] screen() {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		synchronized (image) {
			return ((BufferedImage) image.getImage()).getRGB(0, 0, 101, 80, null, 0, 101);
		}
	}

	/** The strings that the current screen draws when it is painted. */
	static List<String> texts() {
		return texts(display()::paint);
	}

	static List<String> texts(Consumer<javax.microedition.lcdui.Graphics> painter) {
		List<String> texts = new ArrayList<>();
		J2SEMutableImage image = new J2SEMutableImage(101, 80);
		Graphics2D g = (Graphics2D) image.getImage().getGraphics();
		g.setClip(0, 0, 101, 80);
		painter.accept(new J2SEDisplayGraphics(g, image) {
			public void drawString(String text, int x, int y, int anchor) {
				texts.add(text);
				super.drawString(text, x, y, anchor);
			}
		});
		return texts;
	}

	static int blackPixels(int[] screen, int y) {
		int count = 0;
		for (int x = 0; x < 101; x++) if ((screen[y * 101 + x] & 0xffffff) == 0) count++;
		return count;
	}
}
