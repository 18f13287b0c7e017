/*
 * Runs one race of a pseudo-3D cycle game on a handset canvas. startRace resets the race state,
 * scatters opponents over track segments and starts a GameLoop thread. Each tick, that thread
 * moves the bike along the track and projects six road rows into the lanes table from track
 * curvature and the current heading. It also applies the steering, crash and collision rules, then
 * requests a repaint. paint renders those rows, a panorama scrolled by heading and the sprites
 * into an off-screen buffer, then draws the timer and gauges straight to the screen; key events
 * and the loop thread share the race fields.
 */
package at.siemens.games.cycles.client.siemens;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.Vibrator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends Canvas {

	private static CyclesApp app;
	private static TrackSelectCanvas listener;
	private static HighScoreCanvas highScores;

	public static final int MAX_STEPS = 20;
	public static final int ROW_HEIGHT = 17;
	public static final int DEFAULT_LANE = 3;

	public static final int KEY_BACK = -12;
	public static final int NOT_STARTED = -1;
	public static final int KEY_SOFT_RIGHT = -4;
	public static final int KEY_UP = -59;
	public static final int KEY_DOWN = -60;

    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_PAUSED = 2;

	/**
	 * Quarter-wave lookup indexed by 0 to 89 degrees, from which sine and cosine build all four
	 * quadrants.
	 */
	private int[] trigTable;
	private String trackName;
	/**
	 * Per segment, as the code reads it: [0] the heading change across the segment, [1] an
	 * opponent index or -1000 for none, [2] the base heading in degrees, [3] and [4] the position
	 * of the minimap dot.
	 */
	private int[][] track;
	/**
	 * Base screen y of each projected row; scaleTable adds a shift that depends on progress, so
	 * the rows slide toward the viewer.
	 */
	int[] laneOffsets = {64, 48, 40, 36, 34, 33, 32};
	int dashPhase = 0;
	/**
	 * One entry per projected row, row 0 nearest: [0] road centre x, [1] screen y, [2] signed
	 * half-width, [3] opponent index or -1000, [4] 1 when the row shows segment 0 (the start
	 * line), else -1000.
	 */
	int[][] lanes = {{50, 0, 0, 0, 0}, {50, 0, 0, 0, 0}, {50, 0, 0, 0, 0}, {50, 0, 0, 0, 0}, {50, 0, 0, 0, 0}, {50, 0, 0, 0, 0}, {50, 0, 0, 0, 0}};
	int roadWidth = 32;
	int margin = 8;
	int horizon = 32;
	/**
	 * Toggles between 0 and 1 on each new segment, shifting the thick edges and centre dashes by
	 * one row so they appear to move.
	 */
	int sectionIndex = 0;
	int carX = 50;
	int segmentIndex;
	/**
	 * Progress within the current segment, 0 to 15; at 16 it wraps into the next segment, and it
	 * indexes the first dimension of scaleTable.
	 */
	int segmentProgress;
	/**
	 * Sideways drift from the road centre, four times finer than screen pixels; the loop shifts it
	 * right by 2 before use.
	 */
	int lateralOffset;
	int speed;
	int steerAngle;
	int steerIndex;
	/**
	 * Indexed by steerIndex; index 3 is straight ahead.
	 */
	int[] steerAngles = {-20, -10, -5, 0, 5, 10, 20};
	/**
	 * Millisecond stamps cast to int; the displayed times shift their differences right by 6,
	 * giving units of 64 ms (6400 ms shows as 100).
	 */
	int startTime;
	int prevLapTime;
	int lapTime;
	int elapsed;
	int finalTime;
	/**
	 * Time units added on crash recovery (50) and on each collision (100).
	 */
	int penalty;
	boolean crashed = false;
	boolean collided = false;
	boolean soundOn = true;
	boolean markerVisible = true;
	/**
	 * Ticks left to show the last lap time instead of the running clock.
	 */
	int freezeTicks = 0;
	int shakeTicks = 0;
	int skidTicks = 0;
	/**
	 * Stays -1 until the bike first crosses segment 0; the race finishes when it reaches 3.
	 */
	int lap = NOT_STARTED;
	int heading = 0;
	int headingNorm = 0;
	int raceId = 0;
	Opponent[] opponents;
	Random random = new Random();
	Image[] backgrounds;
	Image spareImage;
	Image crashImage;
	Image[] holeImages;
	Font smallFont;
	Font boldFont;
	ExtendedImage buffer;
	final byte mode;
	Graphics bufferGraphics;
	Sprite bikeSprite;
	Sprite spareSprite;
	Sprite markerSprite;
	Sprite panelSprite;
	GraphicObjectManager sprites;
	/**
	 * [progress][row] screen y of each road row, filled in the constructor.
	 */
	int[][] scaleTable;

	public RaceCanvas(int[] table, CyclesApp parent)
	{
		mode = 0;
		stopped = false;
		finished = false;
		trigTable = table;
		app = parent;
		try
		{
			// Row y for progress i is laneOffsets[j] + i / j!, so near rows move fast and far rows
			// barely move: at i = 15 the rows are 79, 63, 47, 38, 34, 33, while at i = 0 they are
			// 64, 48, 40, 36, 34, 33.
			scaleTable = new int[16][6];
			for(int i = 0; i < 16; i++)
			{
				for(int j = 0; j < 6; j++)
					scaleTable[i][j] = laneOffsets[j] + i / factorial(j);

			}

			String backSprites[] = {
				"/bgS.png", "/bgW.png", "/bgN.png", "/bgO.png"
			};
			backgrounds = new Image[4];
			for(int j = 0; j < 4; j++)
			{
				backgrounds[j] = Image.createImage(backSprites[j]);
			}

			InputStream is = getClass().getResourceAsStream("/sprites/bikemsk.dat");
			byte bikeMask[];
			// Six 24x32 frames at one bit per pixel: 6 * 24 * 32 / 8 = 576 bytes; frame 2 is the
			// upright bike.
			bikeMask = new byte[576];
			is.read(bikeMask);
			is.close();
			is = getClass().getResourceAsStream("/sprites/bikespr.dat");
			byte spriteData[];
			spriteData = new byte[576];
			is.read(spriteData);
			is.close();
			bikeSprite = new Sprite(spriteData, 0, 24, 32, bikeMask, 0, 6);
			bikeSprite.setFrame(2);
			spriteData = null;
			bikeMask = null;
			bikeSprite.setPosition(carX, 50);
			is = getClass().getResourceAsStream("/sprites/panelspr.dat");
			// One 96x16 frame: 96 * 16 / 8 = 192 bytes.
			spriteData = new byte[192];
			is.read(spriteData);
			is.close();
			// the panel uses its own pixel data as the mask
			byte mask[] = new byte[192];
			System.arraycopy(spriteData, 0, mask, 0, spriteData.length);
			panelSprite = new Sprite(spriteData, 0, 96, 16, mask, 0, 1);
			panelSprite.setFrame(0);
			panelSprite.setPosition(0, 0);
			sprites = new GraphicObjectManager();
			sprites.addObject(bikeSprite);
			sprites.addObject(panelSprite);
			Image holeSource = Image.createImage("/roadhole.png");
			holeImages = new Image[3];
			// The hole source holds three 8-pixel-high strips; image i is cut from strip i by
			// drawing the source shifted up by i * 8, giving sizes of 16x8, 13x6 and 10x4.
			for(int i = 0; i < 3; i++)
			{
				holeImages[i] = Image.createImage(16 - i * 3, 8 - i * 2);
				holeImages[i].getGraphics().drawImage(holeSource, 0, -i * 8, Graphics.TOP | Graphics.LEFT);
			}

			crashImage = Image.createImage("/auto.png");
			// Each side is rounded down to a multiple of 8 and then grows by 8, so a width of 101
			// becomes 104; the buffer works in byte columns of 8 pixels.
			buffer = new ExtendedImage(Image.createImage(getWidth() / 8 * 8 + 8, getHeight() / 8 * 8 + 8));
			bufferGraphics = buffer.getImage().getGraphics();
			smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}
		catch(Exception e)
		{
			// A load failure is only printed, so later fields can stay null.
			e.printStackTrace();
		}
	}

	public void startRace(String name, int[][] trackdata, Sprite marker, int trackId, TrackSelectCanvas trackSelect)
	{
		trackName = name;
		track = trackdata;
		raceId = trackId;
		listener = trackSelect;
		// A hidden marker is not in the manager, so it is deleted and added only while visible.
		if(markerSprite != null && markerVisible)
			sprites.deleteObject(markerSprite);
		markerSprite = marker;
		if(markerVisible)
			sprites.addObject(marker);
		marker.setFrame(0);
		marker.setPosition(1, 43);
		// Starting five segments before the end, at progress 15, means the bike crosses segment 0
		// within a few segments, which moves lap from -1 to 0 and starts the clock.
		segmentIndex = trackdata.length - 5;
		segmentProgress = 15;
		lateralOffset = 0;
		speed = 0;
		skidTicks = 0;
		freezeTicks = 0;
		penalty = 0;
		steerIndex = 3;
		setSteer(steerIndex);
		lap = NOT_STARTED;
		stopped = false;
		finished = false;
		dashPhase = 0;
		opponents = new Opponent[10];
		// Clears every segment's opponent slot before new opponents are placed.
		for(int i = 0; i < trackdata.length; i++)
		{
			trackdata[i][1] = -1000;
		}

		for(int i = 0; i < opponents.length; i++)
		{
			// nextInt() >> 26 yields -32 to 31, so the sum is 0 to 63 before the modulo; two
			// opponents that draw the same segment leave only the later one in the track.
			int offset = ((random.nextInt() >> 26) + 32) % trackdata.length;
			int laneOffset = (random.nextInt() >> 26) + (random.nextInt() >> 27);
			// Every opponent starts with an offset of -16.
			opponents[i] = new Opponent(i, -16);
			trackdata[offset][1] = i;
		}

		(new GameLoop(this)).start();
	}

	public String getTrackName()
	{
		return trackName;
	}

	public int getFinalTime()
	{
		return finalTime;
	}
	/**
	 * A press is handled exactly like a repeat.
	 */
	public void keyPressed(int keyCode)
	{
		keyRepeated(keyCode);
	}

	public void keyRepeated(int keyCode)
	{
		// Input is ignored while crashed, and after the finish only the back key gets through.
		if(crashed)
			return;
		if(finished && keyCode != KEY_BACK)
			return;
		int action = getGameAction(keyCode);
		int key;
		// Game actions are folded onto number keys: UP 2, DOWN 8, LEFT 4, RIGHT 6, FIRE 5, GAME_A
		// pound, GAME_C star; other codes pass unchanged.
		if(action != 0)
		{
			key = action != UP ? (action != DOWN ? (action != LEFT ? (action != RIGHT ? (action != FIRE ? (action != GAME_A ? (action != GAME_C ? keyCode
				: KEY_STAR) : KEY_POUND) : KEY_NUM5) : KEY_NUM6) : KEY_NUM4) : KEY_NUM8) : KEY_NUM2;
		} else
		{
			key = keyCode;
		}
		switch(key)
		{
		case KEY_BACK:
			app.notifyRaceEnd();
			break;

		case KEY_NUM4:
			// The index is clamped to 0..6; steering during a skid cuts the skid down to one last
			// tick.
			steerIndex--;
			if(steerIndex < 0)
				steerIndex++;
			if(skidTicks != 0)
				skidTicks = 1;
			setSteer(steerIndex);
			break;

		case KEY_NUM6:
			steerIndex++;
			if(steerIndex == steerAngles.length)
				steerIndex--;
			if(skidTicks != 0)
				skidTicks = 1;
			setSteer(steerIndex);
			break;

		case KEY_NUM5:
			steerIndex = 3;
			setSteer(steerIndex);
			break;

		case KEY_NUM2:
			// Accelerating past 25 starts a five-tick skid with frame 5 and straight steering; for
			// example, speed 20 plus 8 is 28, which is capped to 25 and starts the skid.
			speed += 8;
			if(speed > 25)
			{
				speed = 25;
				skidTicks = 5;
				carX = 41;
				bikeSprite.setFrame(5);
				steerIndex = 3;
				steerAngle = steerAngles[3];
			}
			break;

		case KEY_NUM8:
			// Braking cancels any skid and never goes below 0.
			speed -= 6;
			skidTicks = 0;
			if(speed < 0)
				speed = 0;
			break;

		case KEY_STAR:
			soundOn = !soundOn;
			break;

		case KEY_POUND:
			// The marker sprite is in the manager only while it is visible, and startRace relies
			// on that.
			markerVisible = !markerVisible;
			if(markerVisible && markerSprite != null)
			{
				sprites.addObject(markerSprite);
				markerSprite.setFrame(0);
				markerSprite.setPosition(1, 43);
			} else
			if(!markerVisible && markerSprite != null)
				sprites.deleteObject(markerSprite);
			break;

		case KEY_NUM0:
			// Ends the race at once; finalTime counts 64 ms units from the start plus the penalty.
			prevLapTime = lapTime;
			lapTime = (int)System.currentTimeMillis();
			freezeTicks = 30;
			finished = true;
			finalTime = (lapTime - startTime >> 6) + penalty;
			break;

		default:
			return;
		}
	}

	/**
	 * Maps a steering index, which must be 0..6, to angle, bike frame and x: 0 and 1 use frame 0
	 * at 30, 2 frame 1 at 34, 3 frame 2 at 41, 4 frame 3 at 43, 5 and 6 frame 4 at 47.
	 */
	public void setSteer(int index)
	{
		steerAngle = steerAngles[index];
		if(index > 4)
		{
			bikeSprite.setFrame(4);
			carX = 47;
		} else
		if(index == 4)
		{
			bikeSprite.setFrame(3);
			carX = 43;
		} else
		if(index == 3)
		{
			bikeSprite.setFrame(2);
			carX = 41;
		} else
		if(index == 2)
		{
			bikeSprite.setFrame(1);
			carX = 34;
		} else
		if(index < 2)
		{
			bikeSprite.setFrame(0);
			carX = 30;
		}
	}

	public void paint(Graphics g)
	{
		// A skid lifts the view by its remaining ticks; while shakeTicks is still 5 or 4 at the
		// start of a collision, 5 more is added.
		int shake = skidTicks;
		if(shakeTicks > 3)
		{
			shake = skidTicks + 5;
		}
		buffer.clear((byte)0);
		bufferGraphics.setColor(0);
		bufferGraphics.drawLine(0, 32, 101, 32);
		// The half-width is negative below the horizon (row y 64 gives 32 * (32 - 64) / 32 - 8 =
		// -40), so leftEdge lies right of the centre and rightEdge left of it.
		int leftEdge = lanes[0][0] - lanes[0][2];
		int rightEdge = lanes[0][0] + lanes[0][2];
		// Holes are drawn first, so the road lines drawn afterwards lie on top of them.
		for(int i = 0; i < 5; i++)
		{
			if(lanes[i][3] == -1000)
				continue;
			int opponent = lanes[i][3];
			// Rows 0-1 use the largest hole, rows 2-3 the middle one and row 4 the smallest.
			// The image is centred on the opponent.
			bufferGraphics.drawImage(holeImages[i >> 1], opponents[opponent].x, opponents[opponent].y, Graphics.HCENTER | Graphics.VCENTER);
		}

		int screenWidth = getWidth();
		for(int i = 0; i < 5; i++)
		{
			// Each row is joined to the row above it, so lanes[i + 1] is read up to row 5.
			int nextLeft = lanes[i + 1][0] - lanes[i + 1][2];
			int nextRight = lanes[i + 1][0] + lanes[i + 1][2];
			// Horizontal ground lines run from the road out to the screen edges.
			bufferGraphics.drawLine(rightEdge - 10, lanes[i][1], 0, lanes[i][1]);
			bufferGraphics.drawLine(leftEdge + 10, lanes[i][1], screenWidth, lanes[i][1]);
			if(i != 5)
			{
				bufferGraphics.drawLine(leftEdge - 3 + i / 2, lanes[i][1], nextLeft - 3 + i / 2, lanes[i + 1][1]);
				bufferGraphics.drawLine(rightEdge + 3 - i / 2, lanes[i][1], nextRight + 3 - i / 2, lanes[i + 1][1]);
			}
			// Edges are thickened on rows sectionIndex and sectionIndex + 2; as sectionIndex
			// toggles each segment, the bands alternate.
			if(i == sectionIndex)
			{
				bufferGraphics.drawLine(leftEdge - 1, lanes[i][1], nextLeft - 1, lanes[i + 1][1]);
				bufferGraphics.drawLine(rightEdge + 1, lanes[i][1], nextRight + 1, lanes[i + 1][1]);
				bufferGraphics.drawLine(leftEdge - 2, lanes[i][1], nextLeft - 2, lanes[i + 1][1]);
				bufferGraphics.drawLine(rightEdge + 2, lanes[i][1], nextRight + 2, lanes[i + 1][1]);
			} else
			if(i == sectionIndex + 2)
			{
				bufferGraphics.drawLine(leftEdge - 1, lanes[i][1], nextLeft - 1, lanes[i + 1][1]);
				bufferGraphics.drawLine(rightEdge + 1, lanes[i][1], nextRight + 1, lanes[i + 1][1]);
			}
			// The start line is drawn as a quad whose depth grows with dashPhase / 6; dashPhase
			// rises with every start-line row drawn and is reset only in startRace.
			if(lanes[i][4] != -1000)
			{
				dashPhase++;
				bufferGraphics.drawLine(rightEdge, lanes[i][1], leftEdge, lanes[i][1]);
				bufferGraphics.drawLine(rightEdge - dashPhase / 6, lanes[i][1] + (lanes[i][1] - 32) / 3, leftEdge, lanes[i][1]);
				bufferGraphics.drawLine(rightEdge, lanes[i][1], leftEdge + dashPhase / 6, lanes[i][1] + (lanes[i][1] - 32) / 3);
				bufferGraphics.drawLine(rightEdge - dashPhase / 6, lanes[i][1] + (lanes[i][1] - 32) / 3, leftEdge + dashPhase / 6, lanes[i][1] + (lanes[i][1] - 32) / 3);
			}
			bufferGraphics.drawLine(leftEdge, lanes[i][1], nextLeft, lanes[i + 1][1]);
			bufferGraphics.drawLine(rightEdge, lanes[i][1], nextRight, lanes[i + 1][1]);
			leftEdge = nextLeft;
			rightEdge = nextRight;
		}

		// Centre dashes join rows sectionIndex and sectionIndex + 1, then rows sectionIndex + 2
		// and sectionIndex + 3, so they move with sectionIndex.
		bufferGraphics.drawLine(lanes[sectionIndex][0], lanes[sectionIndex][1], lanes[sectionIndex + 1][0], lanes[sectionIndex + 1][1]);
		bufferGraphics.drawLine(lanes[sectionIndex + 2][0], lanes[sectionIndex + 2][1], lanes[sectionIndex + 3][0], lanes[sectionIndex + 3][1]);
		// A single correction step maps headings up to one turn out of range into 0..359.
		headingNorm = heading;
		if(headingNorm < 0)
			headingNorm += 360;
		if(headingNorm > 359)
			headingNorm -= 360;
		// Each panorama image is 90 px wide, one per quarter turn, and headingNorm is the scroll
		// offset; at 45, image 3 is drawn at -45 and image 0 at 45, while image 1 would start at
		// 135 and is drawn only when headingNorm is below 12.
		int offset = 90;
		if(headingNorm < offset + 1)
		{
			bufferGraphics.drawImage(backgrounds[3], headingNorm - offset, 0, Graphics.TOP | Graphics.LEFT);
			bufferGraphics.drawImage(backgrounds[0], headingNorm, 0, Graphics.TOP | Graphics.LEFT);
			if(headingNorm < 12)
				bufferGraphics.drawImage(backgrounds[1], headingNorm + offset, 0, Graphics.TOP | Graphics.LEFT);
		} else
		if(headingNorm < offset * 2 + 1)
		{
			bufferGraphics.drawImage(backgrounds[2], headingNorm - offset * 2, 0, Graphics.TOP | Graphics.LEFT);
			bufferGraphics.drawImage(backgrounds[3], headingNorm - offset, 0, Graphics.TOP | Graphics.LEFT);
			if(headingNorm < 102)
				bufferGraphics.drawImage(backgrounds[0], headingNorm, 0, Graphics.TOP | Graphics.LEFT);
		} else
		if(headingNorm < offset * 3 + 1)
		{
			bufferGraphics.drawImage(backgrounds[1], headingNorm - offset * 3, 0, Graphics.TOP | Graphics.LEFT);
			bufferGraphics.drawImage(backgrounds[2], headingNorm - offset * 2, 0, Graphics.TOP | Graphics.LEFT);
			if(headingNorm < 192)
				bufferGraphics.drawImage(backgrounds[3], headingNorm - offset, 0, Graphics.TOP | Graphics.LEFT);
		} else
		{
			bufferGraphics.drawImage(backgrounds[0], headingNorm - offset * 4, 0, Graphics.TOP | Graphics.LEFT);
			bufferGraphics.drawImage(backgrounds[1], headingNorm - offset * 3, 0, Graphics.TOP | Graphics.LEFT);
			if(headingNorm < 282)
				bufferGraphics.drawImage(backgrounds[2], headingNorm - offset * 2, 0, Graphics.TOP | Graphics.LEFT);
		}
		// Sprites move up by shake, and the buffer is blitted down by the same amount.
		bikeSprite.setPosition(carX, 32 - shake);
		panelSprite.setPosition(0, -shake);
		sprites.paint(buffer, 0, 0);
		buffer.blitToScreen(0, shake);

		long time;
		// During a freeze the last lap's duration is shown, before the start 0 is shown, and
		// otherwise the running time plus penalty.
		if(freezeTicks != 0)
		{
			time = lapTime - prevLapTime >> 6;
			freezeTicks--;
		} else
		if(lap == NOT_STARTED)
		{
			time = 0L;
		} else
		{
			elapsed = ((int)System.currentTimeMillis() - startTime >> 6) + penalty;
			time = elapsed;
		}
		String text = "";
		// Times are padded to five digits, so 42 becomes "00042"; values of 100000 or more keep
		// only their first five digits.
		if(time < 10L)
			text = ("0000" + time).substring(0, 5);
		else
		if(time < 100L)
			text = ("000" + time).substring(0, 5);
		else
		if(time < 1000L)
			text = ("00" + time).substring(0, 5);
		else
		if(time < 10000L)
			text = ("0" + time).substring(0, 5);
		else
			text = ("" + time).substring(0, 5);
		g.setColor(0xffffff);
		g.setFont(smallFont);
		g.drawString(text, 62, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		// The speed bar is speed pixels wide (at most 25), a skid or collision mark follows, and
		// the lap bar adds 3 px per lap.
		g.fillRect(96, 0, getWidth(), 12);
		g.fillRect(10, 1, speed, 4);
		if(skidTicks != 0 || shakeTicks == 5)
			g.fillRect(35, 1, 3, 4);
		if(lap != NOT_STARTED)
			g.fillRect(12, 7, lap * 3, 4);
		if(crashed || collided)
		{
			g.drawImage(crashImage, 50, 20, Graphics.HCENTER | Graphics.VCENTER);
		}
		// The minimap dot comes from the current segment's [3] and [4].
		if(markerVisible)
			g.fillRect(track[segmentIndex][3], track[segmentIndex][4] + 42 + shake, 3, 3);
		if(finished)
		{
			time = finalTime;
			text = "";
			if(time < 10L)
				text = ("0000" + time).substring(0, 5);
			else
			if(time < 100L)
				text = ("000" + time).substring(0, 5);
			else
			if(time < 1000L)
				text = ("00" + time).substring(0, 5);
			else
			if(time < 10000L)
				text = ("0" + time).substring(0, 5);
			else
				text = ("" + time).substring(0, 5);
			// The finish box is sized from the bold text width and right-aligned.
			g.fillRect(getWidth() - boldFont.stringWidth(text) - 11, 30, boldFont.stringWidth(text) + 6, 20);
			g.setFont(boldFont);
			g.setColor(0xffffff);
			g.drawRect(getWidth() - boldFont.stringWidth(text) - 10, 31, boldFont.stringWidth(text) + 3, 17);
			g.drawString(text, getWidth() - boldFont.stringWidth(text) - 8, 35, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * degree must be 0..359; for example, sine(100) reads trigTable[79], the same as sine(80), and
	 * sine(200) is -trigTable[20].
	 */
	int sine(int degree)
	{
		if(degree < 90)
			return trigTable[degree];
		if(degree < 180)
			return trigTable[179 - degree];
		if(degree < 270)
			return -trigTable[degree - 180];
		else
			return -trigTable[359 - degree];
	}

	/**
	 * degree must be 0..359; for example, cosine(0) reads trigTable[89], and cosine(180) gives
	 * -trigTable[89].
	 */
	int cosine(int degree)
	{
		if(degree < 90)
			return trigTable[89 - degree];
		if(degree < 180)
			return -trigTable[degree - 90];
		if(degree < 270)
			return -trigTable[269 - degree];
		else
			return trigTable[degree - 270];
	}

	/**
	 * factorial(0) is 1, so row 0 shifts by the full progress; here it is called only with n from
	 * 0 to 5.
	 */
	int factorial(int n)
	{
		int result = 1;
		for(int i = 1; i <= n; i++)
			result *= i;

		return result;
	}

	/**
	 * Draws the image onto a cleared image and packs 8 pixels per byte, width / 8 * height bytes,
	 * so a width that is not a multiple of 8 drops its last columns; on IOException null is
	 * returned.
	 */
	static byte[] loadPixels(String inImgPath)
	{
		byte[] imgbyte = null;
		try
		{
			Image inImg = Image.createImage(inImgPath);
			int width = inImg.getWidth();
			int height = inImg.getHeight();
			ExtendedImage inImage = new ExtendedImage(Image.createImage(width, height));
			inImage.clear((byte)0);
			inImage.getImage().getGraphics().drawImage(inImg, 0, 0, Graphics.TOP | Graphics.LEFT);
			imgbyte = new byte[width / 8 * height];
			inImage.getPixelBytes(imgbyte, 0, 0, width, height);
			inImage.blitToScreen(0, 0);
		}
		catch(IOException e)
		{
			System.out.println(e);
		}
		return imgbyte;
	}

	/**
	 * stopped ends the loop; finished blocks input other than back and switches the loop into the
	 * coast-down branch.
	 */
	boolean stopped;
	boolean finished;
	/**
	 * Drives the race one tick at a time until the race ends or stopped is set.
	 */
	static class GameLoop extends Thread {

		private final RaceCanvas race;

		GameLoop(RaceCanvas race)
		{
			this.race = race;
		}

		public void run()
		{
			// angle carries over between rows, and lateralOffset holds the pixel drift
			// (race.lateralOffset >> 2) applied to every row of a tick.
			int angle = 0;
			int heading = 0;
			int correction = 0;
			int lateralOffset = 0;
			try {
				while(!race.stopped)
				{
					// A skid moves a fixed 6 progress per tick and ends upright at speed 24.
					if(race.skidTicks != 0)
					{
						race.segmentProgress += 6;
						race.skidTicks--;
						if(race.skidTicks == 0)
						{
							race.speed = 24;
							race.bikeSprite.setFrame(2);
						}
					} else
					{
						// Otherwise progress grows by speed / 8 + 2, so speed 25 gives 5 per tick
						// and speed 0 still gives 2, which keeps the bike rolling.
						race.segmentProgress += race.speed >> 3;
						race.segmentProgress += 2;
					}
					if(race.segmentProgress >= 16)
					{
						race.segmentProgress -= 16;
						race.sectionIndex = (race.sectionIndex + 1) % 2;
						race.segmentIndex++;
						// Passing the track end counts a lap: lap 0 starts the clock, later laps
						// record a lap time and show it for 30 ticks unless a freeze is already
						// showing, and lap 3 finishes the race.
						if(race.segmentIndex == race.track.length)
						{
							race.segmentIndex = 0;
							race.lap++;
							if(race.lap == 0)
							{
								race.startTime = (int)System.currentTimeMillis();
								race.prevLapTime = race.startTime;
								race.lapTime = race.startTime;
							}
							if(race.freezeTicks == 0 && race.lap != 0)
							{
								race.prevLapTime = race.lapTime;
								race.lapTime = (int)System.currentTimeMillis();
								race.freezeTicks = 30;
							}
							if(race.lap == 3)
							{
								race.finished = true;
								race.finalTime = (race.lapTime - race.startTime >> 6) + race.penalty;
							}
						}
					}
					int segment = race.segmentIndex;
					int x = 50;
					
					// Rows 0 to 5 each take the next segment, wrapping to segment 0.
					for (int row = 0; row < 6; row++) {
						if (segment == race.track.length) {
							segment = 0;
						}
						if (row == 0) {
							if (segment + 1 == race.track.length) {
								// The heading is the segment's base plus the next segment's turn
								// scaled by progress / 16; for example, base 30, turn 8 and
								// progress 12 give 30 + (96 >> 4) = 36.
								heading = race.track[segment][2]
										+ (race.segmentProgress
												* race.track[0][0] >> 4);
							} else {
								heading = race.track[segment][2]
										+ (race.segmentProgress
												* race.track[segment + 1][0] >> 4);
							}

							race.heading = heading;
							// correction is minus the steering angle minus the turn ahead, blended
							// across progress, so steering with a bend cancels it; the branches
							// wrap the segment + 1 and segment + 2 indexes.
							if (segment + 2 == race.track.length) {
								correction = -race.steerAngle
										- race.track[segment + 1][0]
										- (race.segmentProgress
												* (race.track[0][0] - race.track[segment + 1][0]) >> 4);
							} else if (segment + 1 == race.track.length) {
								correction = -race.steerAngle
										- race.track[0][0]
										- (race.segmentProgress
												* (race.track[1][0] - race.track[0][0]) >> 4);
							} else {
								correction = -race.steerAngle
										- race.track[segment + 1][0]
										- (race.segmentProgress
												* (race.track[segment + 2][0] - race.track[segment + 1][0]) >> 4);
							}
							if (!race.crashed && !race.finished) {
								race.lateralOffset += correction * 2;
								lateralOffset = race.lateralOffset >> 2;
								if (!race.collided) {
									// A collision counts only with the opponent in row 1, late in
									// the segment (progress above 10), when its offset plus the
									// bike's pixel drift is between -5 and 5.
									if (race.lanes[1][3] != -1000) {
										if (race.segmentProgress > 10) {
											correction = race.opponents[race.lanes[1][3]].offset
													+ lateralOffset;
											if (correction < 6 && correction > -6) {
												race.collided = true;
												race.shakeTicks = 5;
												Vibrator.startVibrator();
											}
										}
									}
								}
								// A pixel drift beyond ±roadWidth counts as a crash.
								if (lateralOffset < -race.roadWidth || lateralOffset > race.roadWidth) {
									race.crashed = true;
								}
								// Full steering lock above speed 10 costs one speed unit per tick.
								if (race.steerAngle == race.steerAngles[0]
										|| race.steerAngle == race.steerAngles[race.steerAngles.length - 1]) {
									if (race.speed > 10) {
										race.speed--;
									}
								}
							} else if (race.finished) {
								// After the finish, drift returns toward the centre by 40 per tick
								// and snaps to 0 inside ±40 while speed falls; once both are 0,
								// the final time is reported and the thread ends.
								if (race.lateralOffset < 0) {
									race.lateralOffset += 40;
								}
								if (race.lateralOffset > 0) {
									race.lateralOffset -= 40;
								}
								if (race.speed < 10 && race.speed > 0) {
									race.speed--;
								}
								if (race.lateralOffset < 40
										&& race.lateralOffset > -40) {
									race.lateralOffset = 0;
									if (race.speed > 0) {
										race.speed--;
									}
								}
								lateralOffset = race.lateralOffset >> 2;
								if (race.lateralOffset == 0 && race.speed == 0) {
									listener.checkHighScore(race.finalTime,
											race.raceId);
									return;
								}
							} else {
								// Crash recovery pushes drift 30 toward the centre each tick,
								// turns the steering toward that side and cuts speed by 4, to no
								// less than 1; once the pixel drift is within ±14, 50 is added to
								// the penalty and the crash clears.
								if (race.lateralOffset > 0) {
									race.lateralOffset -= 30;
									if (race.steerIndex < 2) {
										race.steerIndex = 2;
									} else {
										race.steerIndex++;
									}
									if (race.steerIndex > 5) {
										race.steerIndex = 5;
									}
								} else {
									race.lateralOffset += 30;
									if (race.steerIndex > 4) {
										race.steerIndex = 4;
									} else {
										race.steerIndex--;
									}
									if (race.steerIndex < 0) {
										race.steerIndex = 0;
									}
								}
								race.setSteer(race.steerIndex);
								race.lateralOffset += correction;
								lateralOffset = race.lateralOffset >> 2;
								race.speed -= 4;
								if (race.speed < 1) {
									race.speed = 1;
								}
								if (lateralOffset < 15 && lateralOffset > -15) {
									race.penalty += 50;
									race.crashed = false;
									if (race.heading > -6 && race.heading < 6) {
										race.steerIndex = 3;
										race.setSteer(race.steerIndex);
									}
								}
							}
							// A collision runs until shakeTicks drops below 0, which is six ticks
							// from 5; each tick adds jitter of -8 to 7 to the drift and sets a
							// random steering index of 1 to 4, holds speed at 10 or more, and at
							// the end stops vibrating and adds 100.
							if (race.collided) {
								race.shakeTicks--;
								race.lateralOffset += race.random.nextInt() >> 28;
								race.setSteer((race.random.nextInt() >> 30) + 3);
								race.speed--;
								if (race.speed < 10) {
									race.speed = 10;
								}
								if (race.shakeTicks < 0) {
									Vibrator.stopVibrator();
									race.collided = false;
									race.penalty += 100;
								}
							}
						} else {
							// For far rows the angle between the current heading and the segment
							// heading, kept in 0..359, adds scale * tan(angle) to x row after row,
							// which bends the road centre.
							angle = race.heading - race.track[segment][2];
							if (angle < 0) {
								angle += 360;
							}
							if (angle > 359) {
								angle -= 360;
							}
							x += race.scaleTable[race.segmentProgress][row] * race.sine(angle)
									/ race.cosine(angle);
						}
						// The row records any opponent index for paint, and the opponent is
						// positioned at the row's x.
						if (race.track[segment][1] != -1000) {
							race.opponents[race.track[segment][1]].place(x + lateralOffset, row, angle);
							race.lanes[row][3] = race.track[segment][1];
						} else {
							race.lanes[row][3] = -1000;
						}
						race.lanes[row][0] = x + lateralOffset;
						race.lanes[row][1] = race.scaleTable[race.segmentProgress][row];
						// The half-width comes from the row's distance from the horizon, minus the
						// margin.
						race.lanes[row][2] = race.roadWidth * (race.horizon - race.scaleTable[race.segmentProgress][row])
								/ race.horizon
								- race.margin;
						// Marks rows that show segment 0 so paint draws the start line.
						if (segment == 0) {
							race.lanes[row][4] = 1;
						} else {
							race.lanes[row][4] = -1000;
						}
						segment++;
					}
					
					// After the repaint, a tone of 4 * speed + 50 plays for 50 ms.
					race.repaint();
					if(race.soundOn)
						Sound.playTone((race.speed << 2) + 50, 50);
					// The tick delay is (25 - speed) * 16 ms: speed 0 waits 400 ms, speed 24 waits
					// 16 ms, and speed 25 does not sleep.
					if(race.speed != 25)
					{
						Thread.sleep(25 - race.speed << 4);
					}
				}

			}
			catch(Exception e)
			{
				// Any exception ends the loop after being printed.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the outer scaleTable and segmentProgress; place divides the offset by row + 1, so an
	 * offset of -16 in row 3 becomes -4 px, while y follows the row.
	 */
	class Opponent {

		void place(int x, int lane, int angle)
		{
			this.x = x + ((offset / (lane + 1)));
			y = scaleTable[segmentProgress][lane];
		}

		int getIndex()
		{
			return index;
		}

		int index;
		int offset;
		int x;
		int y;

		Opponent(int index, int offset)
		{
			this.index = index;
			this.offset = offset;
		}
	}

}
