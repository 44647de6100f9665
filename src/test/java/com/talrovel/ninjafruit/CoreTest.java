/*
 * Drives the Core activity under Robolectric through its opening, stage, result and pause screens,
 * and checks the views, Core's static game state and the sound players as the game's own threads
 * change them. Every test begins in launch, which registers the raw sounds and builds the
 * activity, and finishes in endStage, which backs out of any open stage and wakes the spawn
 * thread. Because those threads update state and post UI work on their own schedule, tests poll
 * with waitUntil, which idles the main looper between checks. Private Core fields such as
 * stageNum, wakelock and the sound lists are read and written by reflection through get and set.
 */
package com.talrovel.ninjafruit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * The game's threads are static and live for the whole test run, so each test starts its own
 * stage and ends it again afterwards, as the Back key does.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	/**
	 * Drives the activity's lifecycle; leavingPausesStageAndReleasesWakeLock pauses, stops and
	 * destroys through it.
	 */
	private ActivityController<Core> controller;
	private Core core;
	/**
	 * Used to set the notification stream's volume, which playFoodSound is shown to respect: at
	 * volume 0 no food sound plays.
	 */
	private AudioManager audio;

	/**
	 * Also called directly after a destroy in leavingPausesStageAndReleasesWakeLock, so it must be
	 * able to run again within one test.
	 */
	@Before
	public void launch() {
		// A device has the codec for the raw sounds; Robolectric needs to be told about them.
		for (int id : new int[] { R.raw.fastfood1, R.raw.fastfood2, R.raw.fastfood3, R.raw.ground1, R.raw.ground2, R.raw.metal1, R.raw.metal2 }) {
			// Each clip is registered as 150 ms long with no preparation delay, so the game's
			// players can be prepared and started and anyPlaying can see them playing.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.talrovel.ninjafruit/" + id), new ShadowMediaPlayer.MediaInfo(150, 0));
		}
		// setup() takes the activity through create, start and resume, so the opening screen is
		// live and the wake lock has been acquired.
		controller = Robolectric.buildActivity(Core.class).setup();
		core = controller.get();
		audio = (AudioManager) core.getSystemService(Context.AUDIO_SERVICE);
		// Volume 5 gives a non-zero notification volume; soundButtonMutesSounds shows that at 0
		// the food sound stays silent.
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		// Runs work the activity posted to the main looper while starting up, before any test
		// reads views.
		idle();
	}

	@After
	public void endStage() {
		// Anything other than the opening panel means a stage or result screen is up, and one Back
		// returns it to the opening screen and stops spawning, as
		// backReturnsToOpeningScreenThenFinishes and spawnsByStageAndNotWhilePausedOrOver show.
		if (view(R.id.openingPanelLL).getVisibility() != View.VISIBLE) {
			back();
		}
		if (Core.bringThread != null) {
			// Puts back stage 1's spawn delay and interrupts any sleep in progress, so a thread
			// parked by holdSpawns for an hour does not stay parked.
			Core.bringThread.delay = 4000;
			Core.bringThread.interrupt();
		}
	}

	@Test
	public void launchShowsOpeningScreen() throws Exception {
		assertEquals("Ninja Fruit", text(R.id.opening_title_tv));
		assertEquals("Start", text(R.id.startButton));
		assertEquals(View.VISIBLE, view(R.id.openingPanelLL).getVisibility());
		assertEquals(View.GONE, view(R.id.arPanelLL).getVisibility());
		assertEquals(View.GONE, view(R.id.closingPanelLL).getVisibility());
		// Expects 21 target bitmaps, the last one 64 px wide with a 40 px hit version, 7 hazard
		// bitmaps and 3 food sound players, all loaded before the first stage.
		assertEquals(21, Core.target_bitmap_list.size());
		assertEquals(64, Core.target_bitmap_list.get(20).getWidth());
		assertEquals(40, Core.hit_target_bitmap_list2.get(20).getWidth());
		assertEquals(7, Core.trace_bitmap_list.size());
		assertEquals(3, ((List<?>) get("fastfoodMP_list")).size());
		assertTrue(((PowerManager.WakeLock) get("wakelock")).isHeld());

		// Touches on the opening screen go nowhere, and a tap before the first stage fires nothing.
		Core.laser_itemlist = null;
		// The visible opening panel consumes the release, while the stage panel, still GONE,
		// returns false; laser_itemlist stays null, so no shot was made.
		assertTrue(view(R.id.openingPanelLL).dispatchTouchEvent(up(10, 10)));
		assertFalse(view(R.id.arPanelLL).dispatchTouchEvent(up(10, 10)));
		assertNull(Core.laser_itemlist);
	}

	@Test
	public void startShowsReadyStageAndClearsReadyOnFirstSpawn() {
		start();
		assertEquals(View.GONE, view(R.id.openingPanelLL).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.arPanelLL).getVisibility());
		// The stage panel's first child is the surface view that draws the game.
		assertTrue(((ViewGroup) view(R.id.arPanelLL)).getChildAt(0) instanceof MainDrawView);
		assertEquals(R.drawable.live_heart, resId(R.id.heart3));
		assertEquals("Ready!", text(R.id.interMsg_tv));
		assertEquals("Score 0", text(R.id.currentScore_tv));
		assertEquals("Time 60", text(R.id.remainedTime_tv));
		assertEquals(3, Core.heartNum);
		assertEquals(90, Core.background_bitmap.getWidth());

		// "Ready!" stays up until the spawn thread brings its first target, and then the message
		// is cleared.
		waitUntil(() -> Core.target_itemlist.size() > 0);
		assertEquals("", text(R.id.interMsg_tv));
	}

	@Test
	public void spawnsByStageAndNotWhilePausedOrOver() throws Exception {
		start();
		// Interrupting cuts the current 4000 ms sleep short so the 50 ms delay applies at once and
		// three targets come quickly.
		Core.bringThread.delay = 50;
		Core.bringThread.interrupt();
		waitUntil(() -> Core.target_itemlist.size() >= 3);
		// Copied because the spawn thread can add items while the loop runs; stage 1 is expected
		// to spawn only types 1 and 2 and no hazards.
		for (Core.TargetItem item : new ArrayList<>(Core.target_itemlist)) {
			int type = (Integer) get(item, "type");
			assertTrue(type == 1 || type == 2);
		}
		assertEquals(0, Core.trace_itemlist.size());

		// While paused, the target count must not change over 200 ms; the second click resumes.
		Core.in_pause_bt.performClick();
		int spawned = Core.target_itemlist.size();
		Thread.sleep(200);
		assertEquals(spawned, Core.target_itemlist.size());
		Core.in_pause_bt.performClick();

		// From stage 2 hazards come every traceDelayCountMax spawn ticks.
		set("stageNum", 2);
		// Setting the counter to its maximum makes the next spawn tick at stage 2 bring a hazard,
		// rather than waiting traceDelayCountMax ticks.
		Core.bringThread.traceDelayCount = Core.bringThread.traceDelayCountMax;
		waitUntil(() -> Core.trace_itemlist.size() == 1);

		// After Back the stage has ended and the count must again stay still.
		back();
		spawned = Core.target_itemlist.size();
		Thread.sleep(200);
		assertEquals(spawned, Core.target_itemlist.size());
	}

	@Test
	public void stageSettingsFollowTheStage() throws Exception {
		start();
		// Each row is stage, expected spawn delay in ms, and expected traceDelayCountMax; reInit
		// reads stageNum, so stage 7, for example, gives a 2000 ms delay and a hazard every 5
		// ticks.
		int[][] settings = { { 1, 4000, 20 }, { 2, 3000, 10 }, { 7, 2000, 5 }, { 10, 1000, 4 }, { 13, 1000, 2 } };
		for (int[] s : settings) {
			set("stageNum", s[0]);
			Core.bringThread.reInit();
			assertEquals(s[1], Core.bringThread.delay);
			assertEquals(s[2], Core.bringThread.traceDelayCountMax);
		}
	}

	@Test
	public void shotHitsTargetAndScores() throws Exception {
		start();
		// With spawning parked, the only target in flight is the one added here, so the score and
		// combo come from this shot alone.
		holdSpawns();
		Core.TargetItem target = stillTarget();
		fire();
		waitUntil(() -> "Score 1".equals(text(R.id.currentScore_tv)));
		assertTrue(target.isHit);
		assertEquals(1, Core.stageMaxCombo);
		// A hit plays one of the food sounds, and the shot is removed from laser_itemlist once it
		// has finished its flight.
		waitUntil(() -> anyPlaying("fastfoodMP_list"));
		waitUntil(() -> Core.laser_itemlist.isEmpty());
	}

	@Test
	public void comboScoresAndMissBreaksIt() throws Exception {
		start();
		holdSpawns();
		// One shot through four targets in a row scores 1 + 1 + 2 + 3.
		for (int i = 0; i < 4; i++) {
			stillTarget();
		}
		fire();
		waitUntil(() -> Core.laser_itemlist.isEmpty());
		assertEquals(7, Core.currentScore);
		assertEquals(4, Core.comboNum);
		assertEquals(4, Core.gameMaxCombo);

		// A second shot with nothing in its path is a miss: comboNum goes back to 0, but
		// stageMaxCombo keeps the 4 reached before.
		fire();
		waitUntil(() -> Core.laser_itemlist.isEmpty());
		assertEquals(0, Core.comboNum);
		assertEquals(4, Core.stageMaxCombo);
	}

	@Test
	public void shotHazardCostsHeart() throws Exception {
		start();
		holdSpawns();
		// Placed where stillTarget places targets, so the straight shot hits it; a hit hazard
		// costs a heart, adds no score, plays a metal sound and turns the third heart icon dead.
		Core.TraceItem hazard = core.new TraceItem(1);
		hazard.lngE6 = 0;
		hazard.latE6 = 5000;
		hazard.lzzE6 = 200;
		Core.trace_itemlist.add(hazard);
		fire();
		waitUntil(() -> Core.heartNum == 2);
		assertTrue(hazard.isHit);
		assertEquals(0, Core.currentScore);
		waitUntil(() -> anyPlaying("metalMP_list"));
		waitUntil(() -> resId(R.id.heart3) == R.drawable.die_heart);
	}

	@Test
	public void fallenTargetCostsHeartAndBreaksCombo() throws Exception {
		start();
		holdSpawns();
		// Starts with a combo of 3 to show that a target reaching the ground resets it to 0.
		Core.comboNum = 3;
		Core.TargetItem target = fallingTarget();
		waitUntil(() -> anyPlaying("groundMP_list"));
		assertTrue(target.isGrounded);
		assertEquals(0, Core.comboNum);
		assertEquals(2, Core.heartNum);
		waitUntil(() -> resId(R.id.heart3) == R.drawable.die_heart);
		// Hearts are lost from the third one down, so after the first loss heart3 is dead and
		// heart2 still alive.
		assertEquals(R.drawable.live_heart, resId(R.id.heart2));
	}

	@Test
	public void fallenHazardTakesPointButNeverBelowZero() throws Exception {
		start();
		holdSpawns();
		// A fallen type 2 hazard takes one point, 2 to 1, and neither costs a heart nor takes the
		// score below 0 when it falls again at 0.
		Core.currentScore = 2;
		fallingHazard();
		waitUntil(() -> Core.currentScore == 1);
		waitUntil(() -> "Score 1".equals(text(R.id.currentScore_tv)));
		Core.currentScore = 0;
		Core.TraceItem second = fallingHazard();
		waitUntil(() -> second.isExploded);
		// Gives any late deduction after the explosion flag is set time to happen before the score
		// is checked.
		Thread.sleep(30);
		assertEquals(0, Core.currentScore);
		assertEquals(3, Core.heartNum);
	}

	@Test
	public void lastHeartEndsStageAsFail() {
		start();
		holdSpawns();
		// With one heart left a single fallen target ends the stage: "Stage Fail", then the result
		// panel with a Retry button.
		Core.heartNum = 1;
		fallingTarget();
		waitUntil(() -> "Stage Fail".equals(text(R.id.interMsg_tv)));
		waitUntil(() -> view(R.id.closingPanelLL).getVisibility() == View.VISIBLE);
		assertEquals("Stage 1\n     FAIL     ", text(R.id.final_result_tv));
		assertEquals("Retry", text(R.id.restartButton));
	}

	@Test
	public void timerCountsDownAndPassesStage() {
		start();
		// The timer first shows 59 a second after the stage starts; setting remainedTime to 1 then
		// ends the stage on its next tick.
		waitUntil(() -> "Time 59".equals(text(R.id.remainedTime_tv)));
		Core.currentScore = 3;
		Core.remainedTime = 1;
		waitUntil(() -> "Stage Success".equals(text(R.id.interMsg_tv)));
		waitUntil(() -> view(R.id.closingPanelLL).getVisibility() == View.VISIBLE);
		assertEquals("Stage : 1\nMax combo: 0\nStage score: 3\n     Stage PASS     ", text(R.id.final_result_tv));
		assertEquals("Next stage", text(R.id.restartButton));
		// A passed stage adds its score to the game total: 0 plus 3 gives 3.
		assertEquals(3, Core.gameScore);
	}

	@Test
	public void lastStageShowsTotalsAndReplaysFromStageOne() throws Exception {
		start();
		set("stageNum", 15);
		Core.gameScore = 100;
		Core.gameMaxCombo = 7;
		Core.currentScore = 5;
		runOutTime();
		assertEquals("Congratulation! \n\nYou just finished all stages\nTotal score : 105\nMax combos : 7", text(R.id.final_result_tv));
		assertEquals("Replay", text(R.id.restartButton));

		// Replay starts over at stage 1 with gameScore 0, stage 1's 4000 ms delay and a full 60
		// second clock.
		view(R.id.restartButton).performClick();
		idle();
		assertEquals(1, get("stageNum"));
		assertEquals(0, Core.gameScore);
		assertEquals(4000, Core.bringThread.delay);
		assertEquals("Time 60", text(R.id.remainedTime_tv));
	}

	@Test
	public void restartGoesToNextStageOrRetriesAfterFail() throws Exception {
		start();
		// Passing stage 1 with 4 points moves to stage 2 with its 3000 ms delay, a cleared stage
		// score, 4 in the total and a fresh "Ready!".
		Core.currentScore = 4;
		runOutTime();
		view(R.id.restartButton).performClick();
		idle();
		assertEquals(2, get("stageNum"));
		assertEquals(3000, Core.bringThread.delay);
		assertEquals(0, Core.currentScore);
		assertEquals(4, Core.gameScore);
		assertEquals("Ready!", text(R.id.interMsg_tv));
		assertEquals(View.GONE, view(R.id.closingPanelLL).getVisibility());

		// With no hearts left, running out of time ends as a fail; Retry keeps stage 2 and the
		// total stays 4.
		Core.heartNum = 0;
		runOutTime();
		assertEquals("Retry", text(R.id.restartButton));
		view(R.id.restartButton).performClick();
		idle();
		assertEquals(2, get("stageNum"));
		assertEquals(4, Core.gameScore);
	}

	@Test
	public void pauseStopsTimeAndItems() throws Exception {
		start();
		holdSpawns();
		Core.TargetItem target = core.new TargetItem(1);
		Core.target_itemlist.add(target);
		// Started so it moves; its lzzE6 is the value watched to see whether items move while
		// paused.
		target.start();
		Core.in_pause_bt.performClick();
		idle();
		assertEquals(R.drawable.play_bt, resId(R.id.in_pause_bt));
		assertEquals("Paused", text(R.id.user_message_tv));
		// Lets a tick already under way finish before the values are taken; over the next 1.2 s
		// neither the clock nor the target may change.
		Thread.sleep(100);
		int time = Core.remainedTime;
		int lzz = target.lzzE6;
		Thread.sleep(1200);
		assertEquals(time, Core.remainedTime);
		assertEquals(lzz, target.lzzE6);

		Core.in_pause_bt.performClick();
		idle();
		assertEquals(R.drawable.pause_bt, resId(R.id.in_pause_bt));
		assertEquals("", text(R.id.user_message_tv));
		// After resuming, the same target thread moves it again.
		waitUntil(() -> target.lzzE6 != lzz);
	}

	@Test
	public void soundButtonMutesSounds() throws Exception {
		View sound = view(R.id.sound_bt);
		// Muting sets isMute and swaps the button's background; a food sound requested while muted
		// does not play.
		sound.performClick();
		idle();
		assertTrue(Core.isMute);
		assertEquals(R.drawable.soundon, resId(R.id.sound_bt));
		core.playFoodSound();
		assertFalse(anyPlaying("fastfoodMP_list"));

		sound.performClick();
		idle();
		assertEquals(R.drawable.mute, resId(R.id.sound_bt));
		// Unmuted but at volume 0 still plays nothing; at volume 5 a food sound plays.
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
		core.playFoodSound();
		assertFalse(anyPlaying("fastfoodMP_list"));
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		core.playFoodSound();
		assertTrue(anyPlaying("fastfoodMP_list"));
	}

	@Test
	public void drawingFollowsFocusAndEndsWithSurface() throws Exception {
		start();
		holdSpawns();
		// Sets up one item in each drawn state: a plain target, a missed target that reached the
		// ground, a hit target, a hit hazard and a shot.
		stillTarget();
		Core.TargetItem missed = stillTarget();
		missed.isHit = true;
		missed.isGrounded = true;
		Core.TargetItem hit = stillTarget();
		hit.isHit = true;
		Core.TraceItem hazard = core.new TraceItem(1);
		hazard.isHit = true;
		Core.trace_itemlist.add(hazard);
		Core.LaserItem shot = core.new LaserItem();
		shot.init(0, 0);
		Core.laser_itemlist.add(shot);

		Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		AtomicInteger frames = new AtomicInteger();
		// The system's part: each lockCanvas waits for the next frame, as a display does.
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
				return canvas;
			}

			@Override
			public void unlockCanvasAndPost(Canvas c) {
				frames.incrementAndGet();
			}
		};
		MainDrawView drawView = (MainDrawView) ((ViewGroup) view(R.id.arPanelLL)).getChildAt(0);
		// Starts the view's draw thread, which draws onto the shared canvas.
		drawView.surfaceCreated(holder);
		waitUntil(() -> frames.get() > 3);
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		StringBuilder texts = new StringBuilder();
		// The first three texts drawn are expected to include "Missed", "Nice" and "Oops!" in any
		// order; the joined text is the failure message.
		for (int i = 0; i < 3; i++) {
			texts.append(drawn.getDrawnTextEvent(i).text).append(' ');
		}
		assertTrue(texts.toString(), texts.toString().contains("Missed") && texts.toString().contains("Nice") && texts.toString().contains("Oops!"));
		// Robolectric's bitmap keeps a description of what was drawn into it, here a bitmap taken
		// from a drawable resource.
		assertTrue(shadowOf(screen).getDescription().contains("drawable/b"));

		View decor = core.getWindow().getDecorView();
		// Without window focus no more frames are posted; the first 50 ms lets a frame already
		// under way finish.
		decor.dispatchWindowFocusChanged(false);
		Thread.sleep(50);
		int paused = frames.get();
		Thread.sleep(100);
		assertEquals(paused, frames.get());
		decor.dispatchWindowFocusChanged(true);
		waitUntil(() -> frames.get() > paused + 3);

		// surfaceDestroyed runs on its own thread with focus lost so that, if it blocked, the join
		// would time out and fail the test instead of hanging it; it must also end the draw
		// thread.
		decor.dispatchWindowFocusChanged(false);
		Thread ending = new Thread(() -> drawView.surfaceDestroyed(holder));
		ending.start();
		ending.join(2000);
		assertFalse(ending.isAlive());
		assertFalse(drawView.getThread().isAlive());
	}

	@Test
	public void translatedCoorPlacesAndCapsSize() throws Exception {
		start();
		MainDrawView drawView = (MainDrawView) ((ViewGroup) view(R.id.arPanelLL)).getChildAt(0);
		// Private, so it is reached by reflection with seven int arguments.
		Method coor = MainDrawView.class.getDeclaredMethod("getTranslatedCoor", int.class, int.class, int.class, int.class, int.class, int.class, int.class);
		coor.setAccessible(true);
		// On a 600 by 800 area a 64 by 40 image at 5000 keeps its own 64 px width, centred at
		// (300, 500).
		RectF atOwnSize = (RectF) coor.invoke(drawView, 5000, 0, 0, 600, 800, 64, 40);
		assertEquals(300f, atOwnSize.centerX(), 0.01);
		assertEquals(500f, atOwnSize.centerY(), 0.01);
		assertEquals(64f, atOwnSize.width(), 0.01);
		// At 10000 the image is halved to 32 px and centred higher at y 400, and a sideways value
		// of 1000 moves its centre 30 px right to x 330.
		RectF far = (RectF) coor.invoke(drawView, 10000, 1000, 0, 600, 800, 64, 40);
		assertEquals(400f, far.centerY(), 0.01);
		assertEquals(330f, far.centerX(), 0.01);
		assertEquals(32f, far.width(), 0.01);
		// At 1000 the image is drawn at 128 by 80, twice its own size.
		RectF near = (RectF) coor.invoke(drawView, 1000, 0, 0, 600, 800, 64, 40);
		assertEquals(128f, near.width(), 0.01);
		assertEquals(80f, near.height(), 0.01);
	}

	@Test
	public void backReturnsToOpeningScreenThenFinishes() throws Exception {
		start();
		Core.TargetItem target = core.new TargetItem(1);
		Core.target_itemlist.add(target);
		target.start();
		// The first Back returns to the opening screen and ends a running target's thread within a
		// second without finishing the activity; only the second Back finishes it.
		back();
		assertEquals(View.VISIBLE, view(R.id.openingPanelLL).getVisibility());
		target.join(1000);
		assertFalse(target.isAlive());
		assertFalse(core.isFinishing());

		back();
		assertTrue(core.isFinishing());
	}

	@Test
	public void leavingPausesStageAndReleasesWakeLock() throws Exception {
		start();
		PowerManager.WakeLock wakelock = (PowerManager.WakeLock) get("wakelock");
		// Leaving the activity releases the wake lock, pauses the stage with a resume hint and the
		// play icon, and coming back takes the lock again.
		controller.pause();
		idle();
		assertFalse(wakelock.isHeld());
		assertEquals("Paused\nClick play button to resume", text(R.id.user_message_tv));
		assertEquals(R.drawable.play_bt, resId(R.id.in_pause_bt));
		assertTrue((Boolean) get("isPaused"));
		controller.resume();
		assertTrue(wakelock.isHeld());

		// The result screen is left as it is.
		Core.in_pause_bt.performClick();
		runOutTime();
		controller.pause();
		idle();
		assertEquals("", text(R.id.user_message_tv));
		controller.resume();

		// Leaving for good ends the spawn and timer threads, and a new activity starts its own.
		Thread spawner = Core.bringThread, timer = (Thread) get("timeThread");
		controller.pause().stop().destroy();
		spawner.join(1000);
		timer.join(1000);
		assertFalse(spawner.isAlive() || timer.isAlive());
		launch();
		start();
		assertTrue(Core.bringThread != spawner && Core.bringThread.isAlive());
	}

	@Test
	public void stageEndShowsNoAdAndGoesOn() {
		start();
		runOutTime();
		// No interstitial is loaded here, so the stage end goes on without showing an ad.
		assertFalse(Core.interstitial.isLoaded());
		assertFalse(Core.isAdShown);
	}

	@Test
	public void alertShowsTextWithOkButton() {
		// Expects a dialog titled "Ninja Fruit" with the message given and an OK button.
		core.alert("Hello");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ninja Fruit", shadowOf(dialog).getTitle().toString());
		assertEquals("Hello", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", ((Button) dialog.getButton(AlertDialog.BUTTON_POSITIVE)).getText().toString());
	}

	@Test
	public void headingHelpers() {
		// Expected values: distance over a change of 1000000 in the first coordinate is about
		// 111.2.
		assertEquals(111.2, Core.distance(0, 0, 1000000, 0), 0.1);
		// getSetha gives an angle from 0 to 360 going round from the first argument's axis: (0,
		// 1000000) is 90, (-1000, 1000) 135, (-1000, -1000) 225, (1000, -1000) 315.
		assertEquals(90.0, Core.getSetha(0, 1000000, 0, 0), 0.001);
		assertEquals(135.0, Core.getSetha(-1000, 1000, 0, 0), 0.01);
		assertEquals(225.0, Core.getSetha(-1000, -1000, 0, 0), 0.01);
		assertEquals(315.0, Core.getSetha(1000, -1000, 0, 0), 0.01);
		// translate_setha moves angles into a range of plus or minus 180: 270 becomes -90, 90
		// stays 90 and 180 becomes -180.
		assertEquals(-90.0, Core.translate_setha(270), 0.001);
		assertEquals(90.0, Core.translate_setha(90), 0.001);
		assertEquals(-180.0, Core.translate_setha(180), 0.001);
	}

	private void start() {
		view(R.id.startButton).performClick();
		idle();
	}

	// Holds the spawn thread in a long sleep while paused, so that only the test's own items fly.
	private void holdSpawns() {
		// Pausing first keeps the woken thread from spawning before it sleeps again; the wait ends
		// once the interrupt is used up and the thread sleeps, now for an hour.
		Core.in_pause_bt.performClick();
		Core.bringThread.delay = 3600000;
		Core.bringThread.interrupt();
		waitUntil(() -> !Core.bringThread.isInterrupted() && Core.bringThread.getState() == Thread.State.TIMED_WAITING);
		Core.in_pause_bt.performClick();
		idle();
	}

	// A target that stands in the path of a shot fired straight ahead, until a shot hits it.
	private Core.TargetItem stillTarget() {
		// Never started, so it stays where it is put until a shot hits it.
		Core.TargetItem target = core.new TargetItem(1);
		target.lngE6 = 0;
		target.latE6 = 5000;
		target.lzzE6 = 200;
		Core.target_itemlist.add(target);
		return target;
	}

	private Core.TargetItem fallingTarget() {
		Core.TargetItem target = core.new TargetItem(1);
		// Started below ground level so its thread soon grounds it.
		target.lzzE6 = -600;
		Core.target_itemlist.add(target);
		target.start();
		return target;
	}

	private Core.TraceItem fallingHazard() {
		// Type 2 is the hazard that takes a point when it falls.
		Core.TraceItem hazard = core.new TraceItem(2);
		hazard.lzzE6 = -600;
		Core.trace_itemlist.add(hazard);
		hazard.start();
		return hazard;
	}

	// Taps two thirds of the way down the middle of the screen: a shot straight ahead.
	private void fire() {
		DisplayMetrics metrics = new DisplayMetrics();
		core.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The stage panel must consume the release; on a 320 by 480 display the tap lands at (160,
		// 320).
		assertTrue(view(R.id.arPanelLL).dispatchTouchEvent(up(metrics.widthPixels / 2, metrics.heightPixels * 2 / 3)));
	}

	private void runOutTime() {
		// The clock's next tick ends the stage, as a pass or a fail by hearts, and the wait lasts
		// until the result panel shows.
		Core.remainedTime = 1;
		waitUntil(() -> view(R.id.closingPanelLL).getVisibility() == View.VISIBLE);
	}

	private void back() {
		// Sends both halves of a key press, then idles so the view changes it posts are applied.
		core.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		core.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static MotionEvent up(float x, float y) {
		// A release at time 0 with no meta state, the event that fires a shot on the stage panel.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
	}

	private boolean anyPlaying(String list) {
		// The named list is a private Core field read by reflection.
		for (Object mp : (List<?>) get(list)) {
			if (((MediaPlayer) mp).isPlaying()) {
				return true;
			}
		}
		return false;
	}

	private View view(int id) {
		return core.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private int resId(int id) {
		// Robolectric records the resource each drawable was created from, so icon swaps are
		// checked by resource id.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	private void idle() {
		// Runs the tasks posted to the main looper, where the game threads' UI updates land.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitUntil(BooleanSupplier condition) {
		// Polls every 15 ms for up to 8 seconds, idling each time so posted updates can make the
		// condition true; interrupts of the test thread are ignored.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
			}
			idle();
		}
		// One last idle applies anything posted just as the condition became true.
		idle();
	}

	private static Object get(String name) {
		return get(null, name);
	}

	private static Object get(Object owner, String name) {
		try {
			// With no owner the field is a static one of Core; otherwise it must be declared on
			// the owner's own class, such as TargetItem's type. Failures surface as test failures.
			Field field = (owner == null ? Core.class : owner.getClass()).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void set(String name, Object value) throws Exception {
		// Only static fields of Core can be set this way, since it passes no owner.
		Field field = Core.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
