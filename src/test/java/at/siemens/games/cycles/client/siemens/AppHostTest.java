/*
 * Boots the phone with a descriptor whose AppClass names the nested Launcher, so the game host
 * hands itself to init and the tests call its services directly. The tests check app properties,
 * the start-up status bar and both kinds of alert against what the phone shows. They run in name
 * order because the second one ends the MIDlet, which the first still needs running.
 */
package at.siemens.games.cycles.client.siemens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import at.siemens.games.client.AppHost;
import at.siemens.games.client.AppLauncher;

/** The host services, used by a game that the descriptor's AppClass names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppHostTest {
	/**
	 * Set on the phone's thread when the launcher starts; boot polls it until it is no longer
	 * null.
	 */
	static AppHost host;

	public static class Launcher implements AppLauncher {
		public void init(AppHost h, String arguments) {
			host = h;
		}
	}

	@BeforeClass
	public static void boot() throws Exception {
		// The extra line replaces the descriptor's AppClass line, so the host starts this test's
		// Launcher.
		Phone.boot("AppClass: " + Launcher.class.getName());
		Phone.waitFor("the launcher", () -> host != null);
	}

	@Test
	public void a_propertiesStatusAndAlerts() throws Exception {
		assertEquals("Cycles", host.getAppProperty("MIDlet-Name"));
		host.displayStartUpMsg("ready");
		// Row 78 is near the bottom of the 80-row screen; more than 90 of its 101 pixels black
		// means the bar is drawn, and an empty message clears it to under 5.
		Phone.waitFor("the status bar", () -> Phone.blackPixels(Phone.screen(), 78) > 90);
		host.displayStartUpMsg("");
		Phone.waitFor("no status bar", () -> Phone.blackPixels(Phone.screen(), 78) < 5);

		host.showAlert("careful", false);
		Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
		assertEquals("careful", ((Alert) Phone.current()).getString());
		// waitForAlert blocks, so it runs on its own thread; still alive after 500 ms shows it
		// waits for OK, and join then gives it 5 s to return.
		Thread waiter = new Thread(host::waitForAlert);
		waiter.start();
		Thread.sleep(500);
		assertTrue("waitForAlert returned before the alert was dismissed", waiter.isAlive());
		Phone.command("OK");
		waiter.join(5000);
		assertTrue(!waiter.isAlive() && Phone.current() == host.getCanvas());
	}

	@Test
	public void b_abortingAlertEndsTheMidletOnceDismissed() throws Exception {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		// With true the MIDlet is still the same half a second after the alert shows, and it ends
		// only after OK.
		host.showAlert("fatal", true);
		Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
		Thread.sleep(500);
		assertTrue(MIDletBridge.getCurrentMIDlet() == midlet);
		Phone.command("OK");
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
