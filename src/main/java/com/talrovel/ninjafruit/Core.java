/*
 * Runs a single-screen arcade game in which a tap on the play area fires a shot from the bottom
 * centre of the screen towards the touch point, and shots that pass close to flying targets slice
 * them for points while touching trace items costs a heart. onCreate loads the sounds, bitmaps and
 * views, and the start and restart buttons call bringUpARPanel, which installs a fresh
 * MainDrawView and starts or resets one spawn thread (BringThread) and one timer thread
 * (TimeThread). Every target, trace item and shot then runs as its own thread that moves it every
 * 15 ms in a three-axis space held in latE6, lngE6 and lzzE6. All threads share static fields,
 * reading isPaused to freeze and isStageOver to stop. A stage passes when the 60-second timer runs
 * out with hearts left and fails when the last heart goes, after which TimeThread shows the result
 * panel and moves stageNum on, up to stage 15.
 */
package com.talrovel.ninjafruit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Random;

/**
 * The deprecated calls silenced here are setBackgroundDrawable and
 * getResources().getDrawable(int), which are used throughout for button and heart images.
 */
@SuppressWarnings("deprecation")
public class Core extends Activity {

	/**
	 * Only defers to the superclass, so no game state is rebuilt here when the configuration
	 * changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public static ImageButton in_pause_bt;
	private static AdView adView;
	private static LinearLayout ad_layout;
	public static Context mContext;
	private static RelativeLayout ar_panel_ll;
	/**
	 * Read by every worker thread on each tick; while it is true they keep sleeping but do not
	 * move, count down or spawn.
	 */
	private static boolean isPaused;
	/**
	 * Selects the spawn timing in BringThread.reInit and the target types in BringThread.run.
	 * TimeThread raises it after a passed stage and puts it back to 1 after stage 15; the Start
	 * button also sets it to 1.
	 */
	private static int stageNum = 1;
	/**
	 * Highest combo reached in the current stage; the restart and start buttons clear it, and
	 * checkHit raises it.
	 */
	public static int stageMaxCombo = 0;
	/**
	 * Highest combo across the whole run of stages, carried from one stage to the next until stage
	 * 15 ends or Start is pressed.
	 */
	public static int gameMaxCombo = 0;
	/**
	 * Number of consecutive hits. checkHit raises it, and it drops to 0 when a shot reaches
	 * laserLimit without a hit or when a target falls below minAtt.
	 */
	public static int comboNum = 0;
	public static boolean isMute = false;
	/**
	 * Sum of the scores of passed stages; a failed stage adds nothing.
	 */
	public static int gameScore = 0;
	public static int currentScore;
	/**
	 * Seconds left in the stage. TimeThread counts it down from 60 and, once the result has been
	 * shown, parks it at -100 so that the result is not shown twice. Losing the last heart forces
	 * it to 0.
	 */
	public static int remainedTime;
	/**
	 * Set by the touch listener: the down pair is the fixed shot origin and the up pair is the
	 * touch point.
	 */
	public static float downX = 0, downY = 0, upX = 0, upY = 0;
	/**
	 * The trace lists hold 7 bitmaps each in the same order, and bmIdx of a TraceItem indexes
	 * them.
	 */
	public static ArrayList<Bitmap> trace_bitmap_list;
	public static ArrayList<Bitmap> hit_trace_bitmap_list1, hit_trace_bitmap_list2;

	/**
	 * target_bitmap_list and both hit_target lists hold 21 bitmaps in matching order, so the
	 * single bmIdx of a TargetItem picks its whole and both hit images.
	 */
	public static ArrayList<Bitmap> star_bitmap_list, target_bitmap_list, hit_target_bitmap_list1, hit_target_bitmap_list2, nife_bitmap_list, waterball_bitmap_list;

	/**
	 * Both lists are replaced by empty ones in BringThread.reInit at every stage. The spawn thread
	 * appends to them while the shot threads scan them in checkHit.
	 */
	public static ArrayList<TargetItem> target_itemlist;
	public static ArrayList<TraceItem> trace_itemlist;

	public static final double approximity = 0.5;

	/**
	 * Great-circle distance between two points given in millionths of a degree, using the
	 * spherical law of cosines. The central angle in degrees times 60 gives nautical miles, times
	 * 1.1515 gives statute miles and times 1.609344 gives kilometres. For example, two points
	 * 1,000,000 apart in latitude on the same longitude are 1 degree apart, giving 60 × 1.1515 ×
	 * 1.609344 ≈ 111.2 km.
	 */
	public static double distance(int lat1E6, int lng1E6, int lat2E6, int lng2E6) {

		double lat1 = lat1E6 / 1e6, lon1 = lng1E6 / 1e6, lat2 = lat2E6 / 1e6, lon2 = lng2E6 / 1e6;

		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		dist = dist * 1.609344;
		return (dist);
	}

	public static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	public static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

	/**
	 * Bearing in degrees from the current point to the item, from 0 to under 360. The point (item
	 * latitude, current longitude) gives z, the east-west leg, and asin(z / x) over the direct
	 * distance x gives the angle from north, which the branches then place in its quadrant. For an
	 * item due east at the same latitude, z equals x, so asin(1) gives 90 and the first branch
	 * returns 90.
	 */
	public static double getSetha(int item_latE6, int item_lngE6, int cur_latE6, int cur_lngE6) {
		int n_latE6 = item_latE6;
		int n_lngE6 = cur_lngE6;

		double x = distance(cur_latE6, cur_lngE6, item_latE6, item_lngE6);
		double z = distance(item_latE6, item_lngE6, n_latE6, n_lngE6);
		double rtv = 0;

		// The four branches cover north-east, south-east, south-west and north-west in that order;
		// the last branch also takes an item exactly north-west of the current point.
		if (item_latE6 >= cur_latE6 && item_lngE6 >= cur_lngE6) {
			rtv = rad2deg(Math.asin(z / x));
		} else if (item_latE6 < cur_latE6 && item_lngE6 >= cur_lngE6) {
			rtv = 180 - rad2deg(Math.asin(z / x));
		} else if (item_latE6 < cur_latE6 && item_lngE6 < cur_lngE6) {
			rtv = 180 + rad2deg(Math.asin(z / x));
		} else {
			rtv = 360 - rad2deg(Math.asin(z / x));
		}
		return rtv;
	}

	/**
	 * Maps an angle to the range from -180 up to but not including 180. The item threads pass
	 * their headings through it before taking sin and cos. For example, 270 becomes d = 270 and
	 * returns -90, 90 returns 90, and -30 becomes 330 and returns -30.
	 */
	public static double translate_setha(double setha) {
		double d = (setha + 360) % 360;
		if (d >= 180) {
			return -(360 - d);
		} else {
			return d;
		}
	}

	/**
	 * One MediaPlayer list per sound family. onCreate fills them, the play methods pick one at
	 * random, and onDestroy releases them.
	 */
	private static ArrayList<MediaPlayer> fastfoodMP_list;
	private static ArrayList<MediaPlayer> groundMP_list;
	private static ArrayList<MediaPlayer> metalMP_list;

	public void playFruitSound() {

	}

	public void playExplosionSound() {

	}

	/**
	 * Called from shot threads on a hit. It stays silent when muted or when the notification
	 * stream volume is 0. Otherwise it rewinds a random player and starts it, so a player that is
	 * already sounding is restarted from its beginning. The null check covers MediaPlayer.create
	 * returning null when a player cannot be made.
	 */
	public void playFoodSound() {
		if (!isMute) {
			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

			if (curVolume != 0) {
				MediaPlayer mp = fastfoodMP_list.get(rand.nextInt(fastfoodMP_list.size()));
				if (mp != null) {
					mp.seekTo(0);
					mp.start();
				}
			}
		}
	}

	/**
	 * Same pattern as playFoodSound, with the ground sounds; TargetItem plays it when an unshot
	 * target falls below minAtt.
	 */
	public void playGroundSound() {
		if (!isMute) {
			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

			if (curVolume != 0) {
				MediaPlayer mp = groundMP_list.get(rand.nextInt(groundMP_list.size()));
				if (mp != null) {
					mp.seekTo(0);
					mp.start();
				}
			}
		}
	}

	/**
	 * Same pattern as playFoodSound, with the metal sounds; checkHit plays it when a shot touches
	 * a trace item.
	 */
	public void playDangSound() {
		if (!isMute) {
			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

			if (curVolume != 0) {
				MediaPlayer mp = metalMP_list.get(rand.nextInt(metalMP_list.size()));
				if (mp != null) {
					mp.seekTo(0);
					mp.start();
				}
			}
		}
	}

	public static float[] mGravs = new float[3];
	public static float[] mGeoMags = new float[3];
	public static float[] mRotationM = new float[9];
	public static float[] mRemapedRotationM = new float[9];
	public static float[] mCompassValues = new float[3];

	/**
	 * Screen size in pixels, filled in onCreate and used to place the shot origin and to work out
	 * the shot's climb ratio.
	 */
	private static DisplayMetrics metrics;
	private static Typeface font;
	private static RelativeLayout opening_screen_rl, closing_screen_rl;
	private static Button game_start_bt, game_restart_bt, game_resume_bt;
	/**
	 * The single timer thread. Its run loop keeps going only while this field points to it, so
	 * onDestroy ends it by setting the field to null.
	 */
	private static TimeThread timeThread;

	public static final int moveUnit = 20;

	public static TextView currentScore_tv, userMsg_tv;
	public static TextView remainedTime_tv, finalResult_tv;
	/**
	 * Static, so one wake lock serves every instance of the activity: onCreate creates it only if
	 * it is still null, onResume and onCreate acquire it, and onPause releases it.
	 */
	private static PowerManager.WakeLock wakelock;

	/**
	 * Called from item and shot threads, so the drawable changes are posted to the UI thread.
	 * heartNum values of 3, 2 and 1 light that many hearts from the left, and any other value,
	 * including 0 or below, shows all three as lost.
	 */
	private void setHeartIcon() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (heartNum == 3) {
					heartImg1.setBackgroundDrawable(getResources().getDrawable(R.drawable.live_heart));
					heartImg2.setBackgroundDrawable(getResources().getDrawable(R.drawable.live_heart));
					heartImg3.setBackgroundDrawable(getResources().getDrawable(R.drawable.live_heart));
				} else if (heartNum == 2) {
					heartImg1.setBackgroundDrawable(getResources().getDrawable(R.drawable.live_heart));
					heartImg2.setBackgroundDrawable(getResources().getDrawable(R.drawable.live_heart));
					heartImg3.setBackgroundDrawable(getResources().getDrawable(R.drawable.die_heart));
				} else if (heartNum == 1) {
					heartImg1.setBackgroundDrawable(getResources().getDrawable(R.drawable.live_heart));
					heartImg2.setBackgroundDrawable(getResources().getDrawable(R.drawable.die_heart));
					heartImg3.setBackgroundDrawable(getResources().getDrawable(R.drawable.die_heart));
				} else {
					heartImg1.setBackgroundDrawable(getResources().getDrawable(R.drawable.die_heart));
					heartImg2.setBackgroundDrawable(getResources().getDrawable(R.drawable.die_heart));
					heartImg3.setBackgroundDrawable(getResources().getDrawable(R.drawable.die_heart));
				}
			}
		});
	}

	public static ImageButton heartImg1, heartImg2, heartImg3;
	/**
	 * Set to 3 at the start of each stage. It drops when a target falls or a trace item is shot
	 * while time remains, and reaching 0 ends the stage as failed.
	 */
	public static int heartNum;
	/**
	 * Set only in onCreate and in showAds, so the interstitial appears at most once per activity
	 * instance.
	 */
	public static boolean isAdShown;
	public static InterstitialAd interstitial;

	public static TextView interMsg_tv;

	/**
	 * Shared random source for spawning, bitmap choice and sound choice, created in onCreate
	 * before any thread uses it.
	 */
	public static Random rand;

	/**
	 * Drives the stage clock and ends each stage. It is started once by bringUpARPanel and
	 * re-armed for later stages through init, never restarted.
	 */
	class TimeThread extends Thread {

		public TimeThread() {
			init();
		}

		/**
		 * Puts the clock back to 60 seconds and refreshes the label. Because this also replaces
		 * the -100 parked value, calling it from bringUpARPanel restarts the countdown for the
		 * next stage.
		 */
		public void init() {
			remainedTime = 60;
			runOnUiThread(new Runnable() {
				public void run() {
					remainedTime_tv.setText(getResources().getString(R.string.time) + " " + remainedTime);
				}
			});
		}

		@Override
		public void run() {
			// Runs until onDestroy clears timeThread or another thread takes its place in the
			// field.
			while (timeThread == this) {

				// Sleeps a full second before each decrement. A second in which the game is paused
				// when the sleep ends is not counted, and continue skips the 15 ms idle sleep at
				// the bottom of the loop.
				if (remainedTime > 0) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
					}

					if (!isPaused) {
						remainedTime--;
						// Keeps the clock from going below 0 when a lost last heart has already
						// forced it to 0 during the sleep.
						if (remainedTime < 0)
							remainedTime = 0;
						runOnUiThread(new Runnable() {
							public void run() {
								remainedTime_tv.setText(getResources().getString(R.string.time) + " " + remainedTime);
							}
						});
					}
					continue;
				} else {
					// Only values from 0 down to -99 reach this block. Because it ends by setting
					// -100, the result is shown once per stage, and the loop then idles at 15 ms
					// until init re-arms it.
					if (remainedTime <= 0 && remainedTime > -100) {
						runOnUiThread(new Runnable() {
							public void run() {
								if (heartNum <= 0)
									interMsg_tv.setText("Stage Fail");
								else
									interMsg_tv.setText("Stage Success");
							}
						});
						// Gives the pass or fail message a second on screen before the stage is
						// frozen.
						try {
							sleep(1000);
						} catch (InterruptedException e) {
						}
						// Setting isStageOver makes every target, trace and shot thread return on
						// its next tick and stops BringThread from spawning.
						isPaused = true;
						isStageOver = true;

						showAds();

						// Hearts left when time runs out means the stage passed, and only then is
						// the stage score added to gameScore.
						if (heartNum > 0) {
							gameScore += currentScore;
							String msg = "Stage : " + stageNum + "\n";
							msg += "Max combo: " + stageMaxCombo + "\n";
							msg += "Stage score: " + currentScore + "\n";
							msg += "     Stage PASS     ";

							// Stage 15 is the last. Its message shows the totals, and the UI
							// runnable below resets stageNum, gameScore and gameMaxCombo, so the
							// restart button begins again at stage 1.
							if (stageNum == 15) {
								msg = "Congratulation! \n\n";
								msg += "You just finished all stages\n";
								msg += "Total score : " + gameScore + "\n";
								msg += "Max combos : " + gameMaxCombo;
							}
							final String f_msg = msg;
							// stageNum changes inside this runnable, after the message text has
							// been built with the old number; the restart button then starts
							// bringUpARPanel with the new stage.
							runOnUiThread(new Runnable() {
								public void run() {
									closing_screen_rl.setVisibility(View.VISIBLE);
									finalResult_tv.setText(f_msg);

									if (stageNum == 15) {
										game_restart_bt.setText(Core.this.getResources().getString(R.string.replay));
										gameMaxCombo = 0;
										stageNum = 1;
										gameScore = 0;
									} else {
										game_restart_bt.setText(Core.this.getResources().getString(R.string.next_stage));
										stageNum++;
									}
								}
							});
						} else {
							// Fail path: stageNum stays as it is, so the retry button replays the
							// same stage, and currentScore is not added to gameScore.
							String msg = Core.this.getResources().getString(R.string.stage) + " " + stageNum + "\n";
							msg += "     FAIL     ";
							final String f_msg = msg;
							runOnUiThread(new Runnable() {
								public void run() {
									closing_screen_rl.setVisibility(View.VISIBLE);
									finalResult_tv.setText(f_msg);
									game_restart_bt.setText(getResources().getString(R.string.retry));
								}
							});
						}
						remainedTime = -100;
					}
				}
				try {
					sleep(15);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Posts to the UI thread because TimeThread calls it. If the interstitial has not finished
	 * loading it is skipped, and after one showing isAdShown keeps it from showing again.
	 */
	public void showAds() {

		runOnUiThread(new Runnable() {
			public void run() {
				if (interstitial.isLoaded() && !isAdShown) {
					interstitial.show();
					isAdShown = true;
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored first because the sound methods, the ARView objects of shots and alert all go
		// through mContext, and onDestroy compares it with the instance being destroyed.
		mContext = this;

		rand = new Random();

		// requestWindowFeature has to come before setContentView, and setContentView has to come
		// before any findViewById call below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		AdRequest adRequest = new AdRequest.Builder().build();

		// Loaded once per activity here; showAds shows it only if loading has finished by the end
		// of a stage.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitial.loadAd(adRequest);
		isAdShown = false;

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		fastfoodMP_list = new ArrayList<MediaPlayer>();
		fastfoodMP_list.add(MediaPlayer.create(mContext, R.raw.fastfood1));
		fastfoodMP_list.add(MediaPlayer.create(mContext, R.raw.fastfood2));
		fastfoodMP_list.add(MediaPlayer.create(mContext, R.raw.fastfood3));

		groundMP_list = new ArrayList<MediaPlayer>();
		groundMP_list.add(MediaPlayer.create(mContext, R.raw.ground1));
		groundMP_list.add(MediaPlayer.create(mContext, R.raw.ground2));

		metalMP_list = new ArrayList<MediaPlayer>();
		metalMP_list.add(MediaPlayer.create(mContext, R.raw.metal1));
		metalMP_list.add(MediaPlayer.create(mContext, R.raw.metal2));

		// The bitmaps are decoded once here and shared by every item created later. Items index
		// these lists directly, so the lists must not be emptied while a stage runs.
		trace_bitmap_list = new ArrayList<Bitmap>();
		trace_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.j1));
		trace_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.j2));
		trace_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.j3));
		trace_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.j4));
		trace_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.j5));
		trace_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.j6));
		trace_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.j7));

		hit_trace_bitmap_list1 = new ArrayList<Bitmap>();
		hit_trace_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.j1_1));
		hit_trace_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.j2_1));
		hit_trace_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.j3_1));
		hit_trace_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.j4_1));
		hit_trace_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.j5_1));
		hit_trace_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.j6_1));
		hit_trace_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.j7_1));

		hit_trace_bitmap_list2 = new ArrayList<Bitmap>();
		hit_trace_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.j1_2));
		hit_trace_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.j2_2));
		hit_trace_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.j3_2));
		hit_trace_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.j4_2));
		hit_trace_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.j5_2));
		hit_trace_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.j6_2));
		hit_trace_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.j7_2));

		// The same typeface is used on the labels and buttons and on the paints that TraceItem
		// builds.
		font = Typeface.createFromAsset(getAssets(), "american.ttf");

		interMsg_tv = findViewById(R.id.interMsg_tv);
		interMsg_tv.setTypeface(font);
		interMsg_tv.setTextColor(Color.WHITE);
		interMsg_tv.setTextSize(30.0f);

		heartImg1 = findViewById(R.id.heart1);
		heartImg2 = findViewById(R.id.heart2);
		heartImg3 = findViewById(R.id.heart3);

		// Star bitmaps for shots; LaserItem.init picks a random index into this list.
		star_bitmap_list = new ArrayList<Bitmap>();
		star_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.b1));
		star_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.b2));
		star_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.b3));

		target_bitmap_list = new ArrayList<Bitmap>();
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f1));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f2));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f3));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f4));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f5));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f6));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f7));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f8));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f9));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f10));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f11));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f12));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f13));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f14));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f15));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f16));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f17));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f18));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f19));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f20));
		target_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.f21));

		hit_target_bitmap_list1 = new ArrayList<Bitmap>();
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f1_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f2_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f3_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f4_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f5_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f6_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f7_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f8_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f9_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f10_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f11_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f12_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f13_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f14_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f15_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f16_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f17_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f18_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f19_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f20_1));
		hit_target_bitmap_list1.add(BitmapFactory.decodeResource(getResources(), R.drawable.f21_1));

		hit_target_bitmap_list2 = new ArrayList<Bitmap>();
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f1_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f2_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f3_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f4_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f5_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f6_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f7_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f8_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f9_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f10_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f11_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f12_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f13_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f14_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f15_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f16_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f17_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f18_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f19_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f20_2));
		hit_target_bitmap_list2.add(BitmapFactory.decodeResource(getResources(), R.drawable.f21_2));

		// TargetItem chooses one of these three at random as its extra bitmap, bm3.
		nife_bitmap_list = new ArrayList<Bitmap>();
		nife_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.nife1));
		nife_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.nife2));
		nife_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.nife3));

		waterball_bitmap_list = new ArrayList<Bitmap>();
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble1));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble2));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble3));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble4));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble5));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble6));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble7));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble8));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble9));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble10));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble11));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble12));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble13));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble14));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble15));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble16));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble17));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble18));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble19));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble20));
		waterball_bitmap_list.add(BitmapFactory.decodeResource(getResources(), R.drawable.bubble21));

		TextView opening_title_tv = findViewById(R.id.opening_title_tv);
		opening_title_tv.setTypeface(font);
		opening_title_tv.setTextColor(Color.WHITE);
		opening_title_tv.setTextSize(40.0f);
		opening_title_tv.setText(getResources().getString(R.string.app_name));

		// FULL_WAKE_LOCK keeps the screen and keyboard light on while it is held, and
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (wakelock == null) {
			wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "NinjaTraining");
		}
		if (wakelock != null && !wakelock.isHeld()) {
			wakelock.acquire();
		}

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The play area stays hidden until bringUpARPanel shows it.
		ar_panel_ll = findViewById(R.id.arPanelLL);
		ar_panel_ll.setVisibility(View.GONE);

		opening_screen_rl = findViewById(R.id.openingPanelLL);
		opening_screen_rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.opening_back));

		// Swallow touches so they don't reach the views below the opening screen
		opening_screen_rl.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				return true;
			}
		});

		// Begins a new game: every counter that spans stages is cleared before stage 1 is brought
		// up.
		game_start_bt = findViewById(R.id.startButton);
		game_start_bt.setTypeface(font);
		game_start_bt.setTextColor(Color.WHITE);
		game_start_bt.setTextSize(30.0f);
		game_start_bt.setText(getResources().getString(R.string.start));
		game_start_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stageNum = 1;
				currentScore = 0;
				gameScore = 0;
				penaltyNum = 0;
				stageMaxCombo = 0;
				gameMaxCombo = 0;
				comboNum = 0;
				bringUpARPanel();
			}
		});

		// One button serves for next stage, retry and replay, and TimeThread sets its label. It
		// clears only the per-stage counters and leaves stageNum, gameScore and gameMaxCombo as
		// TimeThread left them.
		game_restart_bt = findViewById(R.id.restartButton);
		game_restart_bt.setTypeface(font);
		game_restart_bt.setTextColor(Color.WHITE);
		game_restart_bt.setTextSize(30.0f);
		game_restart_bt.setText(getResources().getString(R.string.next_stage));
		game_restart_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stageMaxCombo = 0;
				currentScore = 0;

				comboNum = 0;
				bringUpARPanel();
			}
		});

		closing_screen_rl = findViewById(R.id.closingPanelLL);
		closing_screen_rl.setVisibility(View.GONE);

		in_pause_bt = findViewById(R.id.in_pause_bt);
		in_pause_bt.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause_bt));
		// Toggles the shared pause flag that every worker thread checks. onClick already runs on
		// the UI thread, so runOnUiThread runs each image and text update at once.
		in_pause_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isPaused = !isPaused;
				if (isPaused) {
					runOnUiThread(new Runnable() {
						public void run() {
							in_pause_bt.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_bt));
							userMsg_tv.setText(getResources().getString(R.string.paused));
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							in_pause_bt.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause_bt));
							userMsg_tv.setText("");
						}
					});
				}
			}
		});
		isPaused = false;
		isMute = false;
		// While isMute is false the button shows the mute image, and while it is true it shows the
		// soundon image.
		final ImageButton sound_bt = findViewById(R.id.sound_bt);
		sound_bt.setBackgroundDrawable(getResources().getDrawable(R.drawable.mute));
		sound_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isMute = !isMute;
				if (isMute) {
					runOnUiThread(new Runnable() {
						public void run() {
							sound_bt.setBackgroundDrawable(Core.this.getResources().getDrawable(R.drawable.soundon));
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {

							sound_bt.setBackgroundDrawable(Core.this.getResources().getDrawable(R.drawable.mute));
						}
					});
				}
			}
		});

		currentScore_tv = findViewById(R.id.currentScore_tv);
		currentScore_tv.setTypeface(font);
		currentScore_tv.setTextColor(Color.GREEN);
		currentScore_tv.setTextSize(30.0f);

		userMsg_tv = findViewById(R.id.user_message_tv);
		userMsg_tv.setTypeface(font);
		userMsg_tv.setTextColor(Color.RED);
		userMsg_tv.setTextSize(30.0f);

		remainedTime_tv = findViewById(R.id.remainedTime_tv);
		remainedTime_tv.setTypeface(font);
		remainedTime_tv.setTextColor(Color.GREEN);
		remainedTime_tv.setTextSize(30.0f);

		finalResult_tv = findViewById(R.id.final_result_tv);
		finalResult_tv.setTypeface(font);
		finalResult_tv.setTextColor(Color.WHITE);
		finalResult_tv.setTextSize(30.0f);

		// Returning true on ACTION_DOWN keeps the gesture coming to this listener, so ACTION_UP
		// arrives and fires the shot.
		ar_panel_ll.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View argView, MotionEvent me) {

				if (me.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (me.getAction() == MotionEvent.ACTION_UP) {

					// The shot list is null until the first stage has started, so taps made before
					// then are refused.
					if (laser_itemlist == null)
						return false;
					else {

						// Fire a laser from the bottom centre of the screen towards the touch point
						downX = metrics.widthPixels / 2;
						downY = metrics.heightPixels;
						upX = me.getX();
						upY = me.getY();

						// Angle of the tap from straight up, with negative values to the left. For
						// example, on a 1080×1920 screen the origin is (540, 1920), and a tap at
						// (1080, 1380) gives dx 540, dy -540, l ≈ 763.7 and asin(0.707), which is
						// 45 degrees.
						double l = Math.sqrt((upX - downX) * (upX - downX) + (upY - downY) * (upY - downY));
						float deg = (float) rad2deg(Math.asin((upX - downX) / l));
						LaserItem laserItem = new LaserItem();

						// Climb ratio measured against two thirds of the screen height, worked out
						// with integer division. On a 1920-pixel screen that is 1280, so a tap at
						// the top gives 1, a tap at y 1280 gives 0, and a tap at the bottom gives
						// -0.5. LaserItem turns this into a climb of lzzRatio × 40 + 20 per tick.
						laserItem.init(deg, (metrics.heightPixels * 2 / 3 - upY) / ((metrics.heightPixels * 2 / 3)));
						laserItem.start();
						// Shots take themselves out of this list from their own threads when they
						// end, so the list is locked both for adding and for removing.
						synchronized (laser_itemlist) {
							laser_itemlist.add(laserItem);
						}

						return true;
					}
				}

				return true;
			}
		});

	}

	/**
	 * Score table for each stage: stage 1 gives 10, stages 2 to 6 give 20, stage 13 gives 60,
	 * stage 15 and above give 80, and any stage below 1 keeps the default of 20.
	 */
	private int getTargetScore(int stage) {
		int rtv = 20;
		if (stage == 1) {
			rtv = 10;
		} else if (stage == 2) {
			rtv = 20;
		} else if (stage == 3) {
			rtv = 20;
		} else if (stage == 4) {
			rtv = 20;
		} else if (stage == 5) {
			rtv = 20;
		} else if (stage == 6) {
			rtv = 20;
		} else if (stage == 7) {
			rtv = 30;
		} else if (stage == 8) {
			rtv = 30;
		} else if (stage == 9) {
			rtv = 40;
		} else if (stage == 10) {
			rtv = 40;
		} else if (stage == 11) {
			rtv = 50;
		} else if (stage == 12) {
			rtv = 50;
		} else if (stage == 13) {
			rtv = 60;
		} else if (stage == 14) {
			rtv = 70;
		} else if (stage >= 15) {
			rtv = 80;
		}
		return rtv;
	}

	/**
	 * Picks one of three backgrounds for the next stage and decodes it into the shared static
	 * field. It runs on the caller's thread before bringUpARPanel posts its UI work.
	 */
	private void pickBackground() {
		int rd = rand.nextInt(3);
		if (rd == 0)
			background_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back1);
		else if (rd == 1)
			background_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back2);
		else if (rd == 2)
			background_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back3);
	}

	public static Bitmap background_bitmap;

	/**
	 * Spawns items for the whole life of the activity, until onDestroy clears bringThread. It is
	 * reused across stages through reInit instead of being restarted.
	 */
	class BringThread extends Thread {

		int rd;
		/**
		 * Milliseconds BringThread sleeps between spawn cycles; a target spawns in each cycle that
		 * is neither paused nor over.
		 */
		int delay;
		boolean isFirstShot;
		int objectDelayCount = 0;
		int objectDelayCountMax = 5;
		/**
		 * Counts spawn cycles towards the next trace item. With a maximum of 10, the first trace
		 * item comes on cycle 11, when the count reaches 10, and each one after that comes 10
		 * cycles later.
		 */
		int traceDelayCount, traceDelayCountMax;

		public BringThread() {
			reInit();
		}

		/**
		 * Runs from the UI thread while the spawn loop keeps going. It swaps in empty item lists,
		 * so items of the last stage stop being checked for hits. objectDelayCountMax is set only
		 * from stage 4 on, so stages 1 to 3 keep its earlier value. Example: stage 2 sleeps 3000
		 * ms, so its first trace item comes after about 33 s and the next ones about every 30 s.
		 */
		public void reInit() {
			traceDelayCount = 0;
			traceDelayCountMax = 20;
			isFirstShot = true;
			target_itemlist = new ArrayList<TargetItem>();
			trace_itemlist = new ArrayList<TraceItem>();

			if (stageNum == 1) {
				delay = 4000;
			} else if (stageNum == 2) {
				delay = 3000;
				traceDelayCountMax = 10;
			} else if (stageNum == 3) {
				delay = 2000;
				traceDelayCountMax = 10;
			} else if (stageNum == 4) {
				delay = 2000;
				objectDelayCountMax = 5;
				traceDelayCountMax = 10;
			} else if (stageNum == 5) {
				delay = 2000;
				objectDelayCountMax = 4;
				traceDelayCountMax = 10;
			} else if (stageNum == 6) {
				delay = 2000;
				objectDelayCountMax = 3;
				traceDelayCountMax = 10;
			} else if (stageNum == 7) {
				delay = 2000;
				objectDelayCountMax = 2;
				traceDelayCountMax = 5;
			} else if (stageNum == 8) {
				delay = 2000;
				objectDelayCountMax = 2;
				traceDelayCountMax = 5;
			} else if (stageNum == 9) {
				delay = 2000;
				objectDelayCountMax = 1;
				traceDelayCountMax = 4;
			} else if (stageNum == 10) {
				delay = 1000;
				objectDelayCountMax = 1;
				traceDelayCountMax = 4;
			} else if (stageNum == 11) {
				delay = 1000;
				objectDelayCountMax = 1;
				traceDelayCountMax = 4;
			} else if (stageNum == 12) {
				delay = 1000;
				objectDelayCountMax = 1;
				traceDelayCountMax = 4;
			} else if (stageNum >= 13) {
				delay = 1000;
				objectDelayCountMax = 1;
				traceDelayCountMax = 2;
			}
		}

		/**
		 * Each cycle sleeps first, so the first spawn of a stage comes one full delay after the
		 * stage starts.
		 */
		public void run() {
			while (bringThread == this) {

				try {
					sleep(delay);
				} catch (InterruptedException e1) {
				}
				// The first cycle after reInit clears the "Ready!" message set by bringUpARPanel.
				if (isFirstShot) {
					runOnUiThread(new Runnable() {
						public void run() {
							interMsg_tv.setText("");
						}
					});
					isFirstShot = false;
				}
				if (!isStageOver && !isPaused) {

					// 미션 아이템 생성

					if (target_itemlist != null) {
						int type;
						// Stages 1 and 2 launch only types 1 and 2, stages 3 to 5 launch types 1
						// to 4, and later stages launch all 8 types.
						if (stageNum <= 2) {
							type = rand.nextInt(2) + 1;
						} else if (stageNum <= 5) {
							type = rand.nextInt(4) + 1;
						} else {
							type = rand.nextInt(8) + 1;
						}

						TargetItem targetItem = new TargetItem(type);
						targetItem.start();

						target_itemlist.add(targetItem);
					}

					// No trace items are spawned in stage 1. The counter advances only in cycles
					// that are not paused or over.
					if (trace_itemlist != null && stageNum >= 2) {

						if (traceDelayCount >= traceDelayCountMax) {
							TraceItem traceItem = new TraceItem(rand.nextInt(8) + 1);
							traceItem.start();
							trace_itemlist.add(traceItem);
							traceDelayCount = 0;
						}

						traceDelayCount++;
					}
				}
			}
		}
	}

	/**
	 * Depth of 12,000 at which shots end; TargetItem fragments also stop advancing in this axis
	 * past it.
	 */
	public static int laserLimit = (int) 12e3;
	/**
	 * Set by TimeThread and by the back key, and cleared last in bringUpARPanel. Every item and
	 * shot thread returns once it sees this set.
	 */
	private static boolean isStageOver = false;
	private static long adsTime = -1L;
	private static long adsTime2 = -1L;

	/**
	 * Starts or restarts a stage. Everything runs on the UI thread because it swaps views. The two
	 * worker threads are created once per activity and are later reset through reInit and init.
	 */
	public void bringUpARPanel() {

		// Runs before the UI runnable, so the new background is already in place when the new
		// MainDrawView is built.
		pickBackground();

		runOnUiThread(new Runnable() {
			public void run() {

				opening_screen_rl.setVisibility(View.GONE);
				closing_screen_rl.setVisibility(View.GONE);

				currentScore_tv.setText(Core.this.getResources().getString(R.string.score) + " " + currentScore);
				// Removes the previous stage's view and puts in a new MainDrawView on each call.
				ar_panel_ll.removeAllViews();
				mainDrawView = new MainDrawView(mContext);
				mainDrawThread = mainDrawView.getThread();
				ar_panel_ll.addView(mainDrawView);

				ar_panel_ll.setVisibility(View.VISIBLE);

				heartImg1.setBackgroundDrawable(getResources().getDrawable(R.drawable.live_heart));
				heartImg2.setBackgroundDrawable(getResources().getDrawable(R.drawable.live_heart));
				heartImg3.setBackgroundDrawable(getResources().getDrawable(R.drawable.live_heart));
				interMsg_tv.setText("Ready!");

				heartNum = 3;
				userMsg_tv.setText("");
				// The two long-lived threads are created only on the first call; after that they
				// are reset in place, which restores the 60-second clock and the stage's spawn
				// timing.
				if (bringThread == null) {
					bringThread = new BringThread();
					bringThread.start();
				} else
					bringThread.reInit();
				if (timeThread == null) {
					timeThread = new TimeThread();
					timeThread.start();
				} else
					timeThread.init();

				// A fresh shot list for the stage. The pause and stage-over flags are cleared
				// last, after both threads have been reset.
				laser_itemlist = new ArrayList<LaserItem>();
				isPaused = false;
				isStageOver = false;
			}
		});
	}

	public static BringThread bringThread;
	private static MainDrawView.MainDrawThread mainDrawThread;
	private static MainDrawView mainDrawView;

	/**
	 * Every shot starts from these coordinates through LaserItem.init; the code here only reads
	 * them.
	 */
	public static int cur_latE6 = 0, cur_lngE6 = 0, cur_lzzE6 = 0;
	public static int penaltyNum = 0;

	/**
	 * Releases the screen wake lock. If a stage is running it pauses the game and shows the paused
	 * message. onResume does not unpause, so play continues only when the pause button is pressed
	 * again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (wakelock != null) {
			if (wakelock.isHeld())
				wakelock.release();
		}

		if (!isStageOver) {
			isPaused = true;
			runOnUiThread(new Runnable() {
				public void run() {
					if (in_pause_bt != null)
						in_pause_bt.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_bt));
					if (userMsg_tv != null)
						userMsg_tv.setText(getResources().getString(R.string.paused) + "\n" + getResources().getString(R.string.click_play_button_to_resume));
				}
			});

		}
	}

	/**
	 * Takes the wake lock again if onPause released it.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (wakelock != null) {
			if (!wakelock.isHeld())
				wakelock.acquire();
		}
	}

	/**
	 * The spawn and timer threads and the sounds belong to the newest activity. Clearing the
	 * threads ends their loops, so the next activity starts its own.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Comparing with the static mContext means that an older instance destroyed after a newer
		// one has started does not stop the newer one's threads or release its sounds.
		if (mContext == this) {
			// Cleared before the interrupt, so a woken thread sees that it is no longer wanted.
			Thread spawner = bringThread, timer = timeThread;
			bringThread = null;
			timeThread = null;
			if (spawner != null)
				spawner.interrupt();
			if (timer != null)
				timer.interrupt();
			// All three sound lists are released together; the null check skips any player that
			// MediaPlayer.create could not make.
			ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>(fastfoodMP_list);
			players.addAll(groundMP_list);
			players.addAll(metalMP_list);
			for (MediaPlayer mp : players)
				if (mp != null)
					mp.release();
		}
	}

	/**
	 * Shows a dialog titled with the app name and a single OK button whose handler does nothing,
	 * so pressing it only closes the dialog.
	 */
	public void alert(CharSequence cs) {
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
		ad.setTitle(R.string.app_name);
		ad.setMessage(cs);
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		ad.show();

	}

	private static Bitmap picture_bmp;

	/**
	 * Radius of 500 at zoom 18 and above, doubled for each level below 18. Zoom 16 gives 2² × 500
	 * = 2000, zoom 1 gives 2¹⁷ × 500 = 65,536,000, and a zoom of 0 or below keeps 500.
	 */
	private int getProximityValue(int zoom_level) {

		int proximity = 500;
		if (zoom_level >= 18) {
			proximity = 500;
		} else if (zoom_level >= 1) {
			proximity = (int) (Math.pow(2, 18 - zoom_level) * 500);
		}
		return proximity;
	}

	/**
	 * Holds a shot's position on the three axes, its star bitmap index and its tilt. The
	 * constructor ignores its context.
	 */
	public class ARView {

		int bullet_size = 20;
		RectF rect_bullet = null;

		Random random = new Random();
		public int latE6;
		public int lngE6;
		public int lzzE6;
		private Bitmap bm;
		public int bmIdx;
		private RectF rect;
		public float tiltDeg;

		public ARView(Context context) {
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Decodes an image file, shrunk by the sample size; for example, 4 gives a quarter of the
	 * width and height. A missing file or running out of memory returns null, and the result is
	 * also kept in the static picture_bmp.
	 */
	private Bitmap decodeFile(File f, int scaleSize) {
		picture_bmp = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scaleSize;
			picture_bmp = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
		} catch (FileNotFoundException e) {
		} catch (OutOfMemoryError e) {
		}

		return picture_bmp;
	}

	/**
	 * Back during play or on the result panel returns to the opening screen and sets isStageOver,
	 * which stops every item and shot thread. TimeThread stops counting because isPaused is set.
	 * Back on the opening screen gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK) && opening_screen_rl.getVisibility() == View.GONE) {
			closing_screen_rl.setVisibility(View.GONE);
			opening_screen_rl.setVisibility(View.VISIBLE);
			isPaused = true;
			isStageOver = true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	public static ArrayList<LaserItem> laser_itemlist;

	/**
	 * A thrown target that runs on its own thread. It flies a curved path until a shot marks it
	 * hit or it falls below minAtt; a hit breaks it into 20 fragments that spread out and then
	 * settle. The thread ends 200 ticks after either event, or at once when the stage ends.
	 */
	class TargetItem extends Thread {

		public boolean isHit = false;
		public boolean isGrounded = false;
		public int latE6 = 0;
		public int lngE6 = 0;
		public int lzzE6 = 0;
		/**
		 * State for 20 fragments. checkHit fills hit_setha and hit_spinDegree, and run fills the
		 * rest on the first tick after the hit.
		 */
		public int[] hit_latE6 = new int[20];
		public int[] hit_lngE6 = new int[20];
		public int[] hit_lzzE6 = new int[20];
		public float[] hit_setha = new float[20];
		public float[] hit_spinDegree = new float[20];
		public float[] hit_velocity = new float[20];
		public float[] hit_latVel = new float[20];
		public int[] hit_SpinDelta = new int[20];
		private boolean postAction = false;
		private int new_lngE6 = 0;
		private int new_latE6 = 0;
		private int new_lzzE6 = 0;
		private int new_hit_lngE6 = 0;
		private int new_hit_latE6 = 0;
		private int new_hit_lzzE6 = 0;
		Random random = new Random();

		/**
		 * Both count down once per tick after a hit and stop at -1.
		 */
		public int hitStallCount = 100;
		public int scoreShowCount = 100;

		public Paint dotGreenPaint = new Paint();
		public Paint dotRedPaint = new Paint();

		/**
		 * Ticks to go on after a hit or a fall before the thread returns; at 15 ms of sleep each
		 * that is about 3 s.
		 */
		public int settleCount = 200;
		private int type;
		private float spinUnit;
		private float velocity;
		private float setha;

		public float spinDegree;
		public int bmIdx;
		public Bitmap bm, bm1, bm2, bm3;
		public int width;
		public int height;
		public int width1;
		public int height1;
		public int width2;
		public int height2;
		public int width3;
		public int height3;

		/**
		 * Heading setha uses 0 for straight up and 90 for rightwards: sin of the heading moves
		 * lngE6 and cos moves lzzE6. Odd types start on the left at -5000 or -10000 aimed up and
		 * right, and even types start mirrored on the right. Types 5 to 8 start farther out, and
		 * types 7 and 8 launch at 6 to 11. The spin per tick is -20 to 19 degrees.
		 */
		public TargetItem(int type_p) {

			dotGreenPaint.setColor(Color.GREEN);
			// The typeface is loaded from assets again for each target.
			Typeface font = Typeface.createFromAsset(getAssets(), "american.ttf");
			dotGreenPaint.setTypeface(font);
			dotGreenPaint.setTextSize(40.0f);

			dotRedPaint.setColor(Color.RED);
			dotRedPaint.setTypeface(font);
			dotRedPaint.setTextSize(40.0f);

			type = type_p;
			spinUnit = rand.nextInt(40) - 20;

			if (type == 1) {
				lngE6 = -5000;
				lzzE6 = -450;
				latE6 = 5000;
				velocity = 2.0f;
				setha = rand.nextInt(25) + 20;
				spinDegree = rand.nextInt(360);

			} else if (type == 2) {
				lngE6 = 5000;
				lzzE6 = -450;
				latE6 = 5000;
				velocity = 2.0f;
				setha = rand.nextInt(25) + 315;
				spinDegree = rand.nextInt(360);

			} else if (type == 3) {
				lngE6 = -5000;
				lzzE6 = -450;
				latE6 = 5000;
				velocity = 2.0f;
				setha = rand.nextInt(25) + 20;
				spinDegree = rand.nextInt(360);

			} else if (type == 4) {
				lngE6 = 5000;
				lzzE6 = -450;
				latE6 = 5000;
				velocity = 2.0f;
				setha = rand.nextInt(25) + 315;
				spinDegree = rand.nextInt(360);

			} else if (type == 5) {
				lngE6 = -10000;
				lzzE6 = -450;
				latE6 = 10000;
				velocity = 4.0f;
				setha = rand.nextInt(10) + 20;
				spinDegree = rand.nextInt(360);

			} else if (type == 6) {
				lngE6 = 10000;
				lzzE6 = -450;
				latE6 = 10000;
				velocity = 4.0f;
				setha = rand.nextInt(10) + 340;
				spinDegree = rand.nextInt(360);

			} else if (type == 7) {
				lngE6 = -10000;
				lzzE6 = -450;
				latE6 = 10000;
				velocity = rand.nextInt(6) + 6;
				setha = rand.nextInt(35) + 20;
				spinDegree = rand.nextInt(360);

			} else if (type == 8) {
				lngE6 = 10000;
				lzzE6 = -450;
				latE6 = 10000;
				velocity = rand.nextInt(6) + 6;
				setha = rand.nextInt(35) + 305;
				spinDegree = rand.nextInt(360);
			}

			// One index picks the matching whole and hit bitmaps from the three aligned lists,
			// while the extra bitmap comes from its own random pick.
			bmIdx = rand.nextInt(target_bitmap_list.size());

			bm = target_bitmap_list.get(bmIdx);
			bm1 = hit_target_bitmap_list1.get(bmIdx);
			bm2 = hit_target_bitmap_list2.get(bmIdx);
			bm3 = nife_bitmap_list.get(rand.nextInt(nife_bitmap_list.size()));

			width = bm.getWidth();
			height = bm.getHeight();
			width1 = bm1.getWidth();
			height1 = bm1.getHeight();
			width2 = bm2.getWidth();
			height2 = bm2.getHeight();
			width3 = bm3.getWidth();
			height3 = bm3.getHeight();

		}

		/**
		 * Ticks every 15 ms. It returns when the stage ends, or after settleCount ticks once the
		 * target is hit or has fallen.
		 */
		public void run() {

			while (true) {

				try {
					sleep(15);
				} catch (InterruptedException e) {
				}
				if (isStageOver)
					return;

				if (!isPaused) {

					if (!isHit) {
						doActionByType(type);

						// A target that falls unshot counts as a miss: the combo resets, and while
						// time remains a heart is lost. Losing the last heart sets the time to 0
						// so that TimeThread fails the stage. isGrounded keeps its fragments from
						// moving afterwards.
						if (new_lzzE6 < minAtt) {
							comboNum = 0;
							isHit = true;
							isGrounded = true;
							if (remainedTime > 0) {
								heartNum--;
								if (heartNum == 0) {
									remainedTime = 0;
								}
							}
							setHeartIcon();
							playGroundSound();
						}

					} else {

						// First tick after a hit: every fragment starts at the hit point.
						// Fragments 0 and 1 keep the full speed and the rest half of it, each
						// drifts -100 to 99 per tick in latE6, and each spins by -5 to -1 degrees
						// per tick.
						if (!postAction) {
							for (int i = 0; i < hit_lngE6.length; i++) {

								hit_lngE6[i] = lngE6;
								hit_latE6[i] = latE6;
								hit_lzzE6[i] = lzzE6;
								hit_latVel[i] = rand.nextInt(200) - 100;

								if (i == 0 || i == 1)
									hit_velocity[i] = velocity;
								else
									hit_velocity[i] = velocity / 2;

								hit_SpinDelta[i] = rand.nextInt(5) - 5;
							}
							postAction = true;
						}

						if (hitStallCount >= 0)
							hitStallCount--;
						if (scoreShowCount >= 0)
							scoreShowCount--;

						// Each fragment turns towards heading 180, straight down, by velocity/20
						// degrees per tick and snaps to 180 once within one step. For example, at
						// velocity 8 a fragment heading 90 turns 0.4 degrees per tick and reaches
						// 170 after 200 ticks.
						if (!isGrounded) {
							for (int i = 0; i < hit_lngE6.length; i++) {
								try {
									new_hit_lngE6 = (int) (hit_lngE6[i] + hit_velocity[i] * (float) Math.sin(deg2rad(translate_setha(hit_setha[i]))));
									new_hit_latE6 = hit_latE6[i] + (int) (hit_latVel[i]);
									new_hit_lzzE6 = (int) (hit_lzzE6[i] + hit_velocity[i] * (float) Math.cos(deg2rad(translate_setha(hit_setha[i]))));

									if (Math.abs(hit_setha[i] - 180) <= (hit_velocity[i] / 20))
										hit_setha[i] = 180;
									else if (hit_setha[i] < 180)
										hit_setha[i] += (hit_velocity[i] / 20);
									else if (hit_setha[i] > 180)
										hit_setha[i] -= (hit_velocity[i] / 20);

									hit_spinDegree[i] += hit_SpinDelta[i];

									// A fragment whose next step would fall below minAtt stays
									// where it is and stops spinning.
									if (new_hit_lzzE6 < minAtt) {
										hit_SpinDelta[i] = 0;
									} else {
										hit_lzzE6[i] = new_hit_lzzE6;
										hit_lngE6[i] = new_hit_lngE6;
										if (new_hit_latE6 <= laserLimit) {
											hit_latE6[i] = new_hit_latE6;
										}
									}

								} catch (Exception e) {
								}
							}
						}
						doPostAction();

						// The target stays in target_itemlist after its thread ends; checkHit
						// passes over it because isHit is set.
						settleCount--;
						if (settleCount <= 0) {
							return;
						}
					}

					// After a hit no new step is computed, so these assignments keep the body at
					// its last computed position.
					lngE6 = new_lngE6;
					lzzE6 = new_lzzE6;
					latE6 = new_latE6;
				}
			}
		}

		private void doPostAction() {
		}

		/**
		 * Advances one tick of flight. Odd types turn towards a higher heading and wrap at 360,
		 * while even types turn lower and wrap below 0. The turn per tick is velocity divided by
		 * 50 for types 1, 2, 5 and 6, by 30 for types 3 and 4, and by 120 for types 7 and 8. Speed
		 * only grows, by |90 - setha|/90 × 2 for odd types or |270 - setha|/90 × 2 for even ones.
		 * Types 1 to 4 also advance latE6 by the speed, and types 5 to 8 stay at their latE6.
		 */
		private void doActionByType(int type) {

			try {

				if (type == 1) {
					// Example, type 1 at heading 30 and speed 2: the heading becomes 30.04 and the
					// speed 2 + (59.96/90) × 2 ≈ 3.33. lngE6 goes from -5000 to (int)(-4998.33),
					// which is -4998; lzzE6 goes from -450 to -447; latE6 goes to 5003.
					setha = setha + velocity / 50.f;
					setha = (setha + 360) % 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(90 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6 + (int) (velocity);

				} else if (type == 2) {
					setha = setha - velocity / 50.f;
					if (setha < 0)
						setha += 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(270 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6 + (int) (velocity);

				} else if (type == 3) {
					setha = setha + velocity / 30.f;
					setha = (setha + 360) % 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(90 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6 + (int) (velocity);

				} else if (type == 4) {
					setha = setha - velocity / 30.f;
					if (setha < 0)
						setha += 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(270 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6 + (int) (velocity);

				} else if (type == 5) {
					setha = setha + velocity / 50.f;
					setha = (setha + 360) % 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(90 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6;

				} else if (type == 6) {
					setha = setha - velocity / 50.f;
					if (setha < 0)
						setha += 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(270 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6;

				} else if (type == 7) {
					setha = setha + velocity / 120.f;
					setha = (setha + 360) % 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(90 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6;

				} else if (type == 8) {
					setha = setha - velocity / 120.f;
					if (setha < 0)
						setha += 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(270 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6;

				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * A hazard item that flies the same paths as TargetItem. If it falls below minAtt unshot, it
	 * explodes and takes one point off the score. If a shot touches it, checkHit takes a heart and
	 * it splits into two pieces. Its thread ends 200 ticks after either event, or when the stage
	 * ends.
	 */
	class TraceItem extends Thread {

		public boolean isHit = false;
		public int latE6 = 0;
		public int lngE6 = 0;
		public int lzzE6 = 0;
		/**
		 * State for the two pieces; checkHit sets their headings to the shot's tilt and to the
		 * opposite direction.
		 */
		public int[] hit_latE6 = new int[2];
		public int[] hit_lngE6 = new int[2];
		public int[] hit_lzzE6 = new int[2];
		public float[] hit_setha = new float[2];
		public float[] hit_spinDegree = new float[2];
		public float[] hit_velocity = new float[2];
		private boolean postAction = false;
		private int new_lngE6 = 0;
		private int new_latE6 = 0;
		private int new_lzzE6 = 0;
		private int new_hit_lngE6 = 0;
		private int new_hit_latE6 = 0;
		private int new_hit_lzzE6 = 0;
		Random random = new Random();

		public boolean isExploded = false;
		public Paint dotRedPaint = new Paint();

		public int settleCount = 200;
		public Paint dotGreenPaint = new Paint();

		private int type;
		private float velocity;
		private float setha;

		public float spinDegree;
		private float spinUnit;
		public int bmIdx;

		/**
		 * Same starting positions as TargetItem, but types 1 to 4 launch at speed 1 and every type
		 * spins at -5 to 4 degrees per tick.
		 */
		public TraceItem(int type_p) {

			dotRedPaint.setColor(Color.RED);
			dotRedPaint.setTypeface(font);
			dotRedPaint.setTextSize(40.0f);

			dotGreenPaint.setColor(Color.GREEN);
			dotGreenPaint.setTypeface(font);
			dotGreenPaint.setTextSize(40.0f);

			type = type_p;

			if (type == 1) {
				lngE6 = -5000;
				lzzE6 = -450;
				latE6 = 5000;
				velocity = 1.0f;
				setha = rand.nextInt(25) + 20;
				spinDegree = rand.nextInt(360);
				spinUnit = rand.nextInt(10) - 5;
			} else if (type == 2) {
				lngE6 = 5000;
				lzzE6 = -450;
				latE6 = 5000;
				velocity = 1.0f;
				setha = rand.nextInt(25) + 315;
				spinDegree = rand.nextInt(360);
				spinUnit = rand.nextInt(10) - 5;
			} else if (type == 3) {
				lngE6 = -5000;
				lzzE6 = -450;
				latE6 = 5000;
				velocity = 1.0f;
				setha = rand.nextInt(25) + 20;
				spinDegree = rand.nextInt(360);
				spinUnit = rand.nextInt(10) - 5;
			} else if (type == 4) {
				lngE6 = 5000;
				lzzE6 = -450;
				latE6 = 5000;
				velocity = 1.0f;
				setha = rand.nextInt(25) + 315;
				spinDegree = rand.nextInt(360);
				spinUnit = rand.nextInt(10) - 5;
			} else if (type == 5) {
				lngE6 = -10000;
				lzzE6 = -450;
				latE6 = 10000;
				velocity = 4.0f;
				setha = rand.nextInt(10) + 20;
				spinDegree = rand.nextInt(360);
				spinUnit = rand.nextInt(10) - 5;
			} else if (type == 6) {
				lngE6 = 10000;
				lzzE6 = -450;
				latE6 = 10000;
				velocity = 4.0f;
				setha = rand.nextInt(10) + 340;
				spinDegree = rand.nextInt(360);
				spinUnit = rand.nextInt(10) - 5;
			} else if (type == 7) {
				lngE6 = -10000;
				lzzE6 = -450;
				latE6 = 10000;
				velocity = rand.nextInt(6) + 6;
				setha = rand.nextInt(35) + 20;
				spinDegree = rand.nextInt(360);
				spinUnit = rand.nextInt(10) - 5;
			} else if (type == 8) {
				lngE6 = 10000;
				lzzE6 = -450;
				latE6 = 10000;
				velocity = rand.nextInt(6) + 6;
				setha = rand.nextInt(35) + 305;
				spinDegree = rand.nextInt(360);
				spinUnit = rand.nextInt(10) - 5;
			}

			bmIdx = rand.nextInt(trace_bitmap_list.size());
		}

		public void run() {

			while (true) {

				try {
					sleep(15);
				} catch (InterruptedException e) {
				}
				if (isStageOver)
					return;

				if (!isPaused) {

					// Once it has exploded, the item only counts down settleCount and then ends.
					if (isExploded) {
						settleCount--;
						if (settleCount <= 0)
							return;
					} else if (!isHit) {
						doActionByType(type);

						if (new_lzzE6 < minAtt) {
							doExplode();
						}

					} else {

						if (!postAction) {
							for (int i = 0; i < hit_lngE6.length; i++) {

								hit_lngE6[i] = lngE6;
								hit_latE6[i] = latE6;
								hit_lzzE6[i] = lzzE6;
								// Each piece's spin starts at its own heading.
								hit_spinDegree[i] = hit_setha[i];
								hit_velocity[i] = velocity;
							}
							postAction = true;
						}

						for (int i = 0; i < hit_lngE6.length; i++) {
							try {

								new_hit_lngE6 = (int) (hit_lngE6[i] + hit_velocity[i] * (float) Math.sin(deg2rad(translate_setha(hit_setha[i]))));
								new_hit_latE6 = hit_latE6[i];
								new_hit_lzzE6 = (int) (hit_lzzE6[i] + hit_velocity[i] * (float) Math.cos(deg2rad(translate_setha(hit_setha[i]))));

								// Pieces turn towards 180 at velocity/40 degrees per tick, half
								// the rate of target fragments, and their spin drifts 0.1 degree
								// per tick the same way.
								if (Math.abs(hit_setha[i] - 180) <= (hit_velocity[i] / 40))
									hit_setha[i] = 180;
								else if (hit_setha[i] < 180) {
									hit_setha[i] += (hit_velocity[i] / 40);
									hit_spinDegree[i] += 0.1;
								} else if (hit_setha[i] > 180) {
									hit_setha[i] -= (hit_velocity[i] / 40);
									hit_spinDegree[i] -= 0.1;
								}

								// A piece whose next step would fall below minAtt stays where it
								// is.
								if (new_hit_lzzE6 < minAtt) {
								} else {
									hit_lzzE6[i] = new_hit_lzzE6;
									hit_lngE6[i] = new_hit_lngE6;
									hit_latE6[i] = new_hit_latE6;
								}
							} catch (Exception e) {
							}
						}

						settleCount--;
						if (settleCount <= 0) {
							return;
						}
					}

					lngE6 = new_lngE6;
					lzzE6 = new_lzzE6;
					latE6 = new_latE6;

				}
			}
		}

		/**
		 * Takes a point off the score for a trace item that falls unshot, never going below 0. The
		 * label update is posted because this runs on the item's own thread.
		 */
		private void doExplode() {

			isExploded = true;
			currentScore--;
			if (currentScore < 0)
				currentScore = 0;
			runOnUiThread(new Runnable() {
				public void run() {
					currentScore_tv.setText(getResources().getString(R.string.score) + " " + currentScore);
				}
			});
		}

		/**
		 * Identical flight rules to TargetItem.doActionByType, including the per-type turn rates
		 * and the speed growth.
		 */
		private void doActionByType(int type) {

			try {

				if (type == 1) {
					setha = setha + velocity / 50.f;
					setha = (setha + 360) % 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(90 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6 + (int) (velocity);

				} else if (type == 2) {
					setha = setha - velocity / 50.f;
					if (setha < 0)
						setha += 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(270 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6 + (int) (velocity);

				} else if (type == 3) {
					setha = setha + velocity / 30.f;
					setha = (setha + 360) % 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(90 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6 + (int) (velocity);

				} else if (type == 4) {
					setha = setha - velocity / 30.f;
					if (setha < 0)
						setha += 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(270 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6 + (int) (velocity);

				} else if (type == 5) {
					setha = setha + velocity / 50.f;
					setha = (setha + 360) % 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(90 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6;

				} else if (type == 6) {
					setha = setha - velocity / 50.f;
					if (setha < 0)
						setha += 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(270 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6;

				} else if (type == 7) {
					setha = setha + velocity / 120.f;
					setha = (setha + 360) % 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(90 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6;

				} else if (type == 8) {
					setha = setha - velocity / 120.f;
					if (setha < 0)
						setha += 360;
					spinDegree = (spinDegree + spinUnit) % 360;
					velocity = (velocity + (Math.abs(270 - setha) / 90) * 2);

					new_lngE6 = (int) (lngE6 + velocity * (float) Math.sin(deg2rad(translate_setha(setha))));
					new_lzzE6 = (int) (lzzE6 + velocity * (float) Math.cos(deg2rad(translate_setha(setha))));
					new_latE6 = latE6;

				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * A fired shot running on its own thread. Each tick it turns towards its aim angle, moves 400
	 * units along it, climbs by the tap's ratio and tests for hits. It ends at laserLimit or when
	 * the stage ends, and then takes itself out of laser_itemlist.
	 */
	class LaserItem extends Thread {

		public float deg = 0.f;
		public ARView arView = new ARView(mContext);
		public float lzzRatio;
		private float targetDeg;
		private boolean isHit;

		/**
		 * Starts at laserLimit, so a shot started without init would end on its first tick; init
		 * moves it to the firing point.
		 */
		public LaserItem() {
			arView.latE6 = laserLimit;

		}

		/**
		 * The heading starts at 0, straight ahead, and run turns it towards deg_p; the star image
		 * is chosen here.
		 */
		public void init(float deg_p, float lzzRatio_p) {

			arView.bmIdx = rand.nextInt(star_bitmap_list.size());
			deg = 0;
			targetDeg = deg_p;
			arView.latE6 = cur_latE6;
			arView.lngE6 = cur_lngE6;
			arView.lzzE6 = cur_lzzE6;
			arView.tiltDeg = 0;
			lzzRatio = lzzRatio_p;
			isHit = false;
		}

		public void run() {

			while (true) {

				try {
					sleep(15);
				} catch (InterruptedException e) {
				}

				if (isStageOver)
					break;

				if (!isPaused) {
					// Turn gradually towards the target direction
					if (deg != targetDeg) {
						// Turns 1.8 degrees per tick and snaps once within one step. For a
						// 45-degree aim, tick 24 reaches 43.2 and snaps to 45, but tiltDeg moves
						// only with the steps and stays at 43.2.
						if (targetDeg > deg) {
							deg += 1.8;
							arView.tiltDeg += 1.8;
						} else if (targetDeg < deg) {
							deg -= 1.8;
							arView.tiltDeg -= 1.8;
						}
						if (Math.abs(deg - targetDeg) <= 1.8) {
							deg = targetDeg;
						}
					}

					// Straight ahead, a shot from latE6 0 reaches laserLimit in 30 ticks. The
					// climb is added as an int, so a ratio of 0.5 adds 40 per tick, which is 1200
					// over those 30 ticks.
					int delta = 400;
					arView.latE6 += (int) (delta * Math.cos(deg2rad(deg)));
					arView.lngE6 += (int) (delta * Math.sin(deg2rad(deg)));
					arView.lzzE6 += lzzRatio * 40f + 20f;

					checkHit();

					// A shot that ends without touching anything breaks the combo.
					if ((arView.latE6) >= laserLimit) {
						if (!isHit) {
							comboNum = 0;
						}
						break;
					}
				}
			}

			// The shot removes itself from the list when it ends, whether it reached laserLimit or
			// the stage ended. Shots end on their own threads, so adding and removing lock the list.
			if (laser_itemlist != null)
				synchronized (laser_itemlist) {
					laser_itemlist.remove(this);
				}
		}

		/**
		 * An item counts as touched when it lies within ±1000 on lngE6, ±2000 on latE6 and ±500 on
		 * lzzE6. The lists are scanned by index while the spawn thread may still be appending, and
		 * one shot can hit several items, in one tick or across its flight.
		 */
		private void checkHit() {

			for (int i = 0; i < target_itemlist.size(); i++) {

				try {
					TargetItem targetItem = target_itemlist.get(i);

					if (!targetItem.isHit) {
						if (targetItem.lngE6 - 1e3 <= arView.lngE6 && targetItem.lngE6 + 1e3 >= arView.lngE6) {
							if ((arView.latE6 >= targetItem.latE6 - 2000 && arView.latE6 <= targetItem.latE6 + 2000)) {
								if ((arView.lzzE6 >= targetItem.lzzE6 - 500 && arView.lzzE6 <= targetItem.lzzE6 + 500)) {

									targetItem.isHit = true;
									isHit = true;
									targetItem.spinDegree = arView.tiltDeg;
									// Fragment 0 flies along the shot's tilt and fragment 1 the
									// opposite way. The others are spread at j × 18 degrees from
									// the tilt, using integer j × 360 / 20; with tilt 10, fragment
									// 2 heads 46 and fragment 3 heads 64.
									for (int j = 0; j < targetItem.hit_setha.length; j++) {

										if (j == 0)
											targetItem.hit_setha[j] = arView.tiltDeg;
										else if (j == 1)
											targetItem.hit_setha[j] = (arView.tiltDeg + 180) % 360;
										else
											targetItem.hit_setha[j] = (arView.tiltDeg + (j * 360 / targetItem.hit_setha.length)) % 360;

										targetItem.hit_spinDegree[j] = (arView.tiltDeg + (j * 360 / targetItem.hit_setha.length)) % 360;
									}

									playFoodSound();

									// The first two hits of a chain score 1 each, and later hits
									// score the current combo count. So four hits in a row score 1
									// + 1 + 2 + 3 = 7.
									if (comboNum > 1) {
										currentScore += comboNum;
									} else {
										currentScore += 1;
									}

									comboNum++;

									if (stageMaxCombo < comboNum) {
										stageMaxCombo = comboNum;
									}

									if (gameMaxCombo < stageMaxCombo) {
										gameMaxCombo = stageMaxCombo;
									}

									runOnUiThread(new Runnable() {
										public void run() {
											currentScore_tv.setText(getResources().getString(R.string.score) + " " + currentScore);
										}
									});

								}
							}
						}
					}

				} catch (Exception e) {
				}
			}

			for (int i = 0; i < trace_itemlist.size(); i++) {

				try {
					TraceItem traceItem = trace_itemlist.get(i);

					if (!traceItem.isHit) {
						if (traceItem.lngE6 - 1e3 <= arView.lngE6 && traceItem.lngE6 + 1e3 >= arView.lngE6) {
							if ((arView.latE6 >= traceItem.latE6 - 2e3 && arView.latE6 <= traceItem.latE6 + 2e3)) {
								if ((arView.lzzE6 >= traceItem.lzzE6 - 500 && arView.lzzE6 <= traceItem.lzzE6 + 500)) {

									traceItem.isHit = true;
									isHit = true;
									// The two pieces split along the shot's tilt and in the
									// opposite direction. The score label is refreshed, although
									// this hit leaves the score unchanged.
									traceItem.hit_setha[0] = (arView.tiltDeg + 360) % 360;
									traceItem.hit_setha[1] = (arView.tiltDeg + 180) % 360;

									playDangSound();
									runOnUiThread(new Runnable() {
										public void run() {
											currentScore_tv.setText(getResources().getString(R.string.score) + " " + currentScore);
										}
									});

									// Hitting a trace item costs a heart while time remains, so a
									// hit after time-out cannot change the result already shown.
									// Losing the last heart sets the remaining time to 0, so
									// TimeThread ends the stage as failed on its next pass.
									if (remainedTime > 0) {
										heartNum--;

										if (heartNum == 0) {
											remainedTime = 0;
										}
									}
									setHeartIcon();

								}
							}
						}
					}

				} catch (Exception e) {
				}
			}

		}
	}

	public static final int maxWideDistance = (int) (1e4);
	public static final int maxDistance = (int) (1e4);
	public static final int minDistance = 50;
	public static final int maxAtt = 1000;
	/**
	 * Height floor: items are launched at -450, just above it, and an item whose next step falls
	 * below it is counted as fallen or exploded. Fragments and pieces stop there.
	 */
	public static final int minAtt = -500;
}
