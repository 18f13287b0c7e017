package at.siemens.games.cycles.client.siemens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
		http = server.listen(0);
		Phone.boot("HighScoreServer: http://127.0.0.1:" + http.getAddress().getPort());
		Phone.waitFor("the main canvas", () -> Phone.commands().contains("Select Track"));
		Phone.command("Select Track");
		tracks = (TrackSelectCanvas) Phone.current();
	}

	static List<String> names(String track) {
		List<String> names = new ArrayList<>();
		for (Object[] entry : server.list(track)) names.add(entry[0] + " " + entry[1]);
		return names;
	}

	/** Races the track to a finish that the local list takes, and enters the name online. */
	static void submitOnline(int track, String name) throws Exception {
		RaceCanvas race = RaceTest.race(track);
		RaceTest.finish(race);
		Phone.waitFor("name entry", () -> Phone.current() instanceof ScoreTabs);
		((TextBox) Phone.current()).setString(name);
		Phone.command("Online");
		assertTrue(Phone.current() instanceof HighScoreCanvas);
		assertTrue(Phone.texts().containsAll(Arrays.asList(name, String.format("%05d", race.finalTime))));
	}

	@Test
	public void a_theOnlineListIsFetchedThenStored() throws Exception {
		server.add("Heaven", "Zed", 300);
		server.add("Heaven", "Amy", 120);
		server.add("Hell", "Other", 9999);
		tracks.highScores.openTrack(0);
		tracks.highScores.addScore(500, "Local", 0);
		Phone.press(Phone.LEFT_SOFT);
		HighScoreCanvas list = (HighScoreCanvas) Phone.current();
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the fetched list", () -> list.trackDone[0] && !list.loading);
		assertEquals(Arrays.asList("Heaven", "1", "Amy", "00120", "2", "Zed", "00300", "Back"), Phone.texts());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(Arrays.asList("Heaven", "1", "Amy", "00120", "2", "Zed", "00300", "3", "Local", "00500", "Back"),
				Phone.texts());
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void b_aSubmittedTimeGoesToTheServerAndTheStoreUnlessTheServerRefusesIt() throws Exception {
		submitOnline(RaceTest.HELL, "Bob");
		assertTrue(names("Hell").get(0).startsWith("Bob "));
		assertEquals("Other 9999", names("Hell").get(1));
		Phone.press(Phone.RIGHT_SOFT);

		for (int i = 0; i < 10; i++) server.add("Burnout", "Fast" + i, 0);
		List<String> before = names("Burnout");
		submitOnline(RaceTest.BURNOUT, "Cy");
		assertEquals(before, names("Burnout"));
		Phone.press(Phone.RED);
		Phone.press(Phone.RED);
	}

	@Test
	public void c_theWebFormAppendsTheServersReplyOrANetworkError() throws Exception {
		Phone.command("Download");
		Form form = (Form) Phone.current();
		Phone.command("Call");
		assertEquals("You passed to the servlet: \ntrackName=easytrack", ((StringItem) form.get(form.size() - 1)).getText());
		http.stop(0);
		Phone.command("Call");
		assertEquals("Network error", ((StringItem) form.get(form.size() - 1)).getText());
		Phone.command("Exit");
		assertTrue(Phone.commands().contains("Download"));
	}
}
