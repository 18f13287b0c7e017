/*
 * Boots with the unchanged descriptor and opens the track list; the tests run in name order and
 * share the track canvas and the selected index. Each test leaves the phone on the track list for
 * the next. OnlineTest reuses select, race, finish and the track constants.
 */
package at.siemens.games.cycles.client.siemens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The track list, the race, name entry and the stored lists, as a player reaches them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
	/**
	 * Indices in list order, as test a pages through: Heaven, Hell, Burnout.
	 */
	static final int HEAVEN = 0, HELL = 1, BURNOUT = 2;
	static TrackSelectCanvas tracks;
	/**
	 * Mirrors the canvas' selection instead of reading it, so every press that moves the selection
	 * must go through select or leave it where it started.
	 */
	static int selected = HEAVEN;

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
		Phone.waitFor("the main canvas", () -> Phone.commands().contains("Select Track"));
		Phone.command("Select Track");
		tracks = (TrackSelectCanvas) Phone.current();
	}

	/** From the track list: selects the track with up/down. */
	static void select(int track) {
		// Only DOWN is used and the list wraps after three, so from Burnout (2) to Hell (1) takes
		// two presses: 2 to 0 to 1.
		while (selected != track) {
			Phone.press(Phone.DOWN);
			selected = (selected + 1) % 3;
		}
	}

	static RaceCanvas race(int track) throws Exception {
		select(track);
		// RIGHT_SOFT is the "Race" soft key of the track list.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the race", () -> Phone.current() instanceof RaceCanvas);
		return (RaceCanvas) Phone.current();
	}

	/** Drives from a stop (at 24, short of the 25 that skips the loop's sleep) and ends the race with 0. */
	static void finish(RaceCanvas race) throws Exception {
		Phone.press('8');
		for (int i = 0; i < 3; i++) Phone.press('2');
		// Lap 0 means the bike has reached the start line, where 0 ends the race.
		Phone.waitFor("the start line", () -> race.lap == 0);
		Phone.press('0');
		Phone.waitFor("the bike to stop", () -> race.speed == 0 && race.lateralOffset == 0);
		Thread.sleep(300);
	}

	@Test
	public void a_trackListShowsEachTrackAndCycles() throws Exception {
		assertTrue(Phone.texts().containsAll(Arrays.asList("Heaven", "easy", "Laps 3", "Score", "Race")));
		Phone.press(Phone.DOWN);
		assertTrue(Phone.texts().containsAll(Arrays.asList("Hell", "hard", "Laps 3")));
		Phone.press(Phone.DOWN);
		assertTrue(Phone.texts().containsAll(Arrays.asList("Burnout", "medium", "Laps 3")));
		// A third DOWN wraps to Heaven and UP wraps back to Burnout; the last DOWN returns to
		// Heaven so selected stays right.
		Phone.press(Phone.DOWN);
		assertTrue(Phone.texts().contains("Heaven"));
		Phone.press(Phone.UP);
		assertTrue(Phone.texts().contains("Burnout"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RED);
		assertFalse(Phone.current() instanceof TrackSelectCanvas);
		Phone.command("Select Track");
	}

	@Test
	public void b_crashAddsFiftyAndTheFinishShowsAndStoresTheTime() throws Exception {
		tracks.highScores.openTrack(HEAVEN);
		tracks.highScores.addScore(99999, "Last", HEAVEN);
		// Times of 0 and 99999 bracket any finish, so the new name must land second.
		tracks.highScores.addScore(0, "Best", HEAVEN);
		RaceCanvas race = race(HEAVEN);
		// Row 32 mostly black shows the horizon, so the race is drawn before steering.
		Phone.waitFor("the horizon on the screen", () -> Phone.blackPixels(Phone.screen(), 32) > 90);
		// Three presses of 6 steer off the track into a crash, which adds a penalty of 50.
		for (int i = 0; i < 3; i++) Phone.press('6');
		Phone.waitFor("a crash", () -> race.crashed);
		Phone.waitFor("the crash to end", () -> !race.crashed);
		assertEquals(50, race.penalty);
		finish(race);
		Phone.waitFor("name entry", () -> Phone.current() instanceof ScoreTabs);
		String time = String.format("%05d", race.finalTime);
		assertTrue(race.finalTime >= 50);
		List<String> box = Phone.texts(race::paint);
		// The last string the race canvas draws under the name entry is its five-digit time.
		assertEquals(time, box.get(box.size() - 1));

		((TextBox) Phone.current()).setString("Ann");
		Phone.command("Save");
		assertTrue(Phone.current() instanceof HighScoreCanvas);
		// The sublist skips the track title and the Back label.
		assertEquals(Arrays.asList("1", "Best", "00000", "2", "Ann", time, "3", "Last", "99999"), Phone.texts().subList(1, 10));
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void c_aFinishSlowerThanTenStoredTimesOpensNoNameEntry() throws Exception {
		tracks.highScores.openTrack(BURNOUT);
		// Ten times of 0 fill Burnout, so any finish is slower and no name entry opens.
		for (int i = 0; i < 10; i++) tracks.highScores.addScore(0, "Fast" + i, BURNOUT);
		RaceCanvas race = race(BURNOUT);
		finish(race);
		assertTrue(Phone.current() == race);
		assertEquals(10, tracks.highScores.getRecordCount(BURNOUT));
		Phone.press(Phone.RED);
		Phone.command("Select Track");
	}

	@Test
	public void d_theStoredListComesBestFirstScrollsPastThreeRowsAndGoesBack() throws Exception {
		// Selecting Hell first makes LEFT_SOFT open Hell's list.
		select(HELL);
		tracks.highScores.openTrack(HELL);
		// Added out of order as 123, 7, 45; the list shows 7, 45, 123.
		for (int time : new int[] { 123, 7, 45 }) tracks.highScores.addScore(time, "P" + time, HELL);
		Phone.press(Phone.LEFT_SOFT);
		HighScoreCanvas list = (HighScoreCanvas) Phone.current();
		assertEquals(Arrays.asList("Hell", "1", "P7", "00007", "2", "P45", "00045", "3", "P123", "00123", "Back"), Phone.texts());
		Phone.press(Phone.DOWN);
		assertEquals(16, list.scrollY);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.current() == tracks);

		tracks.highScores.addScore(3, "P3", HELL);
		tracks.highScores.addScore(9000, "P9000", HELL);
		Phone.press(Phone.LEFT_SOFT);
		// Times 3 and 9000 take rank 1 and rank 5, shown as "00003" and "09000".
		assertTrue(Phone.texts().containsAll(Arrays.asList("1", "P3", "00003", "5", "P9000", "09000")));
		Phone.press(Phone.DOWN);
		assertEquals(11, list.scrollY);
		// With five rows one DOWN scrolls to 11, where the first row, P3, is no longer drawn.
		assertFalse(Phone.texts().contains("P3"));
		Phone.press(Phone.UP);
		assertEquals(16, list.scrollY);
		Phone.press(Phone.RED);
		assertTrue(Phone.current() == tracks);
	}
}
