/*
 * Starts an in-memory HighScoreServer on a free port, points the descriptor's HighScoreServer line
 * at it and opens the track list. The tests share the server's lists, the track canvas and the
 * HTTP server, so they run in name order: test c stops the HTTP server, which is what makes test
 * d's fetch fail.
 */
package at.siemens.games.cycles.client.siemens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import server.HighScoreServer;

/** The online list, submitting online and the Highscore Web form, against the server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	static HighScoreServer server = new HighScoreServer();
	static HttpServer http;
	static TrackSelectCanvas tracks;

	@BeforeClass
	public static void boot() throws Exception {
		// Port 0 lets the system pick a free port, read back from the server's address for the
		// descriptor.
		http = server.listen(0);
		Phone.boot("HighScoreServer: http://127.0.0.1:" + http.getAddress().getPort());
		Phone.waitFor("the main canvas", () -> Phone.commands().contains("Select Track"));
		Phone.command("Select Track");
		tracks = (TrackSelectCanvas) Phone.current();
	}

	static List<String> names(String track) {
		List<String> names = new ArrayList<>();
		// Each entry is name then time, joined with a space, as in "Other 9999".
		for (Object[] entry : server.list(track)) names.add(entry[0] + " " + entry[1]);
		return names;
	}

	/** Keeps the server from answering for two seconds; the returned thread lives as long. */
	static Thread holdServer() throws InterruptedException {
		// The holder takes the server's monitor; handle and add synchronize on the same object, so
		// requests wait up to two seconds. The latch makes sure the monitor is held before this
		// returns.
		CountDownLatch held = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			synchronized (server) {
				held.countDown();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
		});
		holder.start();
		held.await();
		return holder;
	}

	/** Races the track to a finish that the local list takes, and enters the name online. */
	static void submitOnline(int track, String name) throws Exception {
		RaceCanvas race = RaceTest.race(track);
		RaceTest.finish(race);
		Phone.waitFor("name entry", () -> Phone.current() instanceof ScoreTabs);
		((TextBox) Phone.current()).setString(name);
		Thread holder = holdServer();
		Phone.command("Online");
		// The server is held, so a live holder here shows the Online command shows the list
		// without waiting for the reply.
		assertTrue("the list shows before the server answers", holder.isAlive());
		assertTrue(Phone.current() instanceof HighScoreCanvas);
		assertTrue(Phone.texts().containsAll(Arrays.asList(name, String.format("%05d", race.finalTime))));
		// trackDone for the track turns true only once the server's answer has arrived.
		Phone.waitFor("the server's answer", () -> tracks.highScores.trackDone[track]);
	}

	@Test
	public void a_theOnlineListIsFetchedThenStored() throws Exception {
		server.add("Heaven", "Zed", 300);
		server.add("Heaven", "Amy", 120);
		// The Hell entry is not in Heaven's list, and in test b it lets Bob's time land ahead of
		// 9999.
		server.add("Hell", "Other", 9999);
		tracks.highScores.openTrack(0);
		tracks.highScores.addScore(500, "Local", 0);
		Phone.press(Phone.LEFT_SOFT);
		HighScoreCanvas list = (HighScoreCanvas) Phone.current();
		// The first LEFT_SOFT opens Heaven's list from the track list; the second fetches it from
		// the server.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the fetched list", () -> list.trackDone[0] && !list.loading);
		// Only the server's two entries show, best first: Amy at 120 ahead of Zed at 300.
		assertEquals(Arrays.asList("Heaven", "1", "Amy", "00120", "2", "Zed", "00300", "Back"), Phone.texts());
		Phone.press(Phone.LEFT_SOFT);
		// After the fetch the stored list holds Amy and Zed ahead of the local 500.
		assertEquals(Arrays.asList("Heaven", "1", "Amy", "00120", "2", "Zed", "00300", "3", "Local", "00500", "Back"),
				Phone.texts());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the list fetched again", () -> list.trackDone[0] && !list.loading);
		// Fetching again leaves three records, so the same entries are not stored twice.
		assertEquals(3, list.getRecordCount(0));
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void b_aSubmittedTimeGoesToTheServerAndTheStoreUnlessTheServerRefusesIt() throws Exception {
		submitOnline(RaceTest.HELL, "Bob");
		assertTrue(names("Hell").get(0).startsWith("Bob "));
		assertEquals("Other 9999", names("Hell").get(1));
		Phone.press(Phone.RIGHT_SOFT);

		// Ten times of 0 fill Burnout: add walks past every entry with time at most the new one,
		// reaches place 10 and refuses, so the list stays unchanged.
		for (int i = 0; i < 10; i++) server.add("Burnout", "Fast" + i, 0);
		List<String> before = names("Burnout");
		submitOnline(RaceTest.BURNOUT, "Cy");
		assertEquals(before, names("Burnout"));
		Phone.press(Phone.RED);
		// Two RED presses lead back to the main canvas, where test c finds Download.
		Phone.press(Phone.RED);
	}

	@Test
	public void c_theWebFormAppendsTheServersReplyOrANetworkError() throws Exception {
		Phone.command("Download");
		Form form = (Form) Phone.current();
		Thread holder = holdServer();
		// Call is sent while the server is held; a live holder shows the command returns first and
		// the reply is appended later.
		Phone.command("Call");
		assertTrue("the command returns before the server answers", holder.isAlive());
		Phone.waitFor("the reply", () -> form.size() == 3);
		// Without an action parameter the server echoes the raw query as plain text, here
		// trackName=easytrack.
		assertEquals("You passed to the servlet: \ntrackName=easytrack", ((StringItem) form.get(2)).getText());
		// With the HTTP server stopped, the next Call can only fail, and the form gains a fourth
		// item with the error.
		http.stop(0);
		Phone.command("Call");
		Phone.waitFor("the error", () -> form.size() == 4);
		assertEquals("Network error", ((StringItem) form.get(3)).getText());
		Phone.command("Exit");
		assertTrue(Phone.commands().contains("Download"));
	}

	@Test
	public void d_aFailedFetchEndsTheLoading() throws Exception {
		Phone.command("Select Track");
		Phone.press(Phone.LEFT_SOFT);
		HighScoreCanvas list = (HighScoreCanvas) Phone.current();
		Phone.press(Phone.LEFT_SOFT);
		// The server is stopped since test c, so this fetch fails; loading must still end and
		// "loading..." go.
		Phone.waitFor("the failed fetch to end", () -> !list.loading);
		assertFalse(Phone.texts().contains("loading..."));
	}
}
