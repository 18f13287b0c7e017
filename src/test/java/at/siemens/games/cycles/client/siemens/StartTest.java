/*
 * Boots the unchanged descriptor and checks that the start ends on the main canvas with exactly
 * Exit, Select Track and Download and no status bar, then that Exit ends the MIDlet. Name order
 * keeps the start checks before the exit.
 */
package at.siemens.games.cycles.client.siemens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import at.siemens.games.client.SplashScreen;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	static SplashScreen midlet;

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
		// Kept from right after boot so the exit test can tell by identity when the MIDlet has
		// ended.
		midlet = (SplashScreen) MIDletBridge.getCurrentMIDlet();
		Phone.waitFor("the main canvas", () -> Phone.commands().contains("Download"));
	}

	@Test
	public void a_startEndsOnTheMainCanvasWithItsCommandsAndNoStatus() throws Exception {
		assertTrue(Phone.current() == midlet.getCanvas());
		assertEquals(new HashSet<>(Arrays.asList("Exit", "Select Track", "Download")), new HashSet<>(Phone.commands()));
		// Under 5 black pixels in row 78 means the status bar is gone.
		Phone.waitFor("the status bar to go", () -> Phone.blackPixels(Phone.screen(), 78) < 5);
	}

	@Test
	public void b_exitEndsTheMidlet() throws Exception {
		Phone.command("Exit");
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
