/*
 * Renders the game scene on a SurfaceView from a background thread that locks the surface canvas,
 * draws a frame and posts it, in a loop. Each frame paints a background bitmap, then target items,
 * trace items and laser AR views read from static lists and bitmaps on Core. getTranslatedCoor
 * places each of them by projecting a three-part integer position to a screen rectangle sized by
 * depth. The view's surface callbacks own the thread's lifetime: surfaceCreated starts a new
 * thread, surfaceDestroyed stops and joins it, and window focus changes pause or resume it. The
 * thread only reads Core's data, except each AR view's bmIdx, which it advances every frame.
 */
package com.talrovel.ninjafruit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MainDrawView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Runs the render loop for one surface lifetime, since surfaceCreated builds a fresh instance
	 * each time.
	 */
	class MainDrawThread extends Thread {

		private SurfaceHolder mSurfaceHolder;
		/**
		 * Both flags are volatile because the UI thread sets them through pause and setRunning
		 * while run reads them on the draw thread.
		 */
		private volatile boolean isPaused;
		private volatile boolean mRun;

		public MainDrawThread(SurfaceHolder surfaceHolder) {
			mSurfaceHolder = surfaceHolder;
		}

		@Override
		public void run() {
			// The loop ends only when mRun goes false; while paused it keeps re-checking the flags
			// without touching the canvas.
			while (mRun) {
				if (isPaused) {
					continue;
				}

				Canvas c = null;
				try {
					// lockCanvas may return null when no surface is available; doDraw then returns
					// at once and the finally block skips the unlock, so only a canvas that was
					// locked is posted.
					c = mSurfaceHolder.lockCanvas(null);
					synchronized (mSurfaceHolder) {
						doDraw(c);
					}
				} finally {
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}

		}

		public void pause() {
			isPaused = true;
		}

		/**
		 * Clearing isPaused here lets setRunning(false) stop a paused thread, and lets
		 * setRunning(true) resume one after focus returns.
		 */
		public void setRunning(boolean b) {
			isPaused = false;
			mRun = b;
		}

		public void setSurfaceSize(int width, int height) {

		}

		/**
		 * The call order sets the layering: background first, then targets, traces, and AR stars
		 * last so they sit on top.
		 */
		private void doDraw(Canvas canvas) {
			if (canvas == null) {
				return;
			}

			drawBackground(canvas);
			drawTarget(canvas);
			drawTrace(canvas);
			drawAR(canvas);
		}

		private void drawBackground(Canvas canvas) {
			if (Core.background_bitmap != null) {
				RectF rect = new RectF();
				rect.top = 0;
				rect.bottom = canvas.getHeight();
				rect.left = 0;
				rect.right = canvas.getWidth();

				canvas.drawBitmap(Core.background_bitmap, null, rect, null);
			}
		}

		private void drawTarget(Canvas canvas) {
			if (Core.target_itemlist == null) {
				return;
			}
			// Size is read from each frame's canvas, so getTranslatedCoor always projects against
			// the current surface size.
			int width = canvas.getWidth();
			int height = canvas.getHeight();

			// A failed item still gives back its save, so the rest are drawn unrotated.
			int saveCount = canvas.getSaveCount();
			for (int i = 0; i < Core.target_itemlist.size(); i++) {
				try {
					RectF rect;
					Core.TargetItem targetItem = Core.target_itemlist.get(i);

					// check if the ball is hit or not
					if (targetItem.isHit && !targetItem.isGrounded) {
						// Piece 0 uses bm2 at width2 by height2, piece 1 uses bm1 at width1 by
						// height1, and every later piece a 20 by 20 water ball chosen by bmIdx,
						// each rotated about its own center.
						for (int j = 0; j < targetItem.hit_latE6.length; j++) {
							if (j == 0) {
								/********* Draw Splash 2 *********/
				                canvas.save();
				                rect = getTranslatedCoor(targetItem.hit_latE6[j], targetItem.hit_lngE6[j], targetItem.hit_lzzE6[j], width, height, targetItem.width2, targetItem.height2);
				                canvas.rotate(targetItem.hit_spinDegree[j], rect.centerX(), rect.centerY());
				                canvas.drawBitmap(targetItem.bm2, null, rect, null);
				                canvas.restore();

							} else if (j == 1) {
								/********* Draw Splash 1 *********/
				                canvas.save();
				                rect = getTranslatedCoor(targetItem.hit_latE6[j], targetItem.hit_lngE6[j], targetItem.hit_lzzE6[j], width, height, targetItem.width1, targetItem.height1);
				                canvas.rotate(targetItem.hit_spinDegree[j], rect.centerX(), rect.centerY());
				                canvas.drawBitmap(targetItem.bm1, null, rect, null);
				                canvas.restore();

							} else {
								canvas.save();
								rect = getTranslatedCoor(targetItem.hit_latE6[j],
										targetItem.hit_lngE6[j],
										targetItem.hit_lzzE6[j], width, height,
										20, 20);
								canvas.rotate(targetItem.hit_spinDegree[j],
										rect.centerX(), rect.centerY());
								canvas.drawBitmap(
										Core.waterball_bitmap_list.get(targetItem.bmIdx),
										null, rect, null);
								canvas.restore();
							}
						}

						/********* Draw Stall *********/
						if (targetItem.hitStallCount > 0) {
							canvas.save();
							rect = getTranslatedCoor(targetItem.latE6,
									targetItem.lngE6, targetItem.lzzE6, width,
									height, targetItem.width3,
									targetItem.height3);
							canvas.rotate(targetItem.spinDegree,
									rect.centerX(), rect.centerY());
							canvas.drawBitmap(targetItem.bm3, null, rect, null);
							canvas.restore();
						}

						/********* Draw Score *********/
						if (targetItem.scoreShowCount > 0) {
							rect = getTranslatedCoor(targetItem.latE6,
									targetItem.lngE6, targetItem.lzzE6, width,
									height, targetItem.width, targetItem.height);

							// With comboNum 3 this draws "3 combo" at the item's center; a single
							// hit shows "Nice".
							if (Core.comboNum > 1) {
								canvas.drawText(Core.comboNum + " combo",
										rect.centerX(), rect.centerY(),
										targetItem.dotGreenPaint);
							} else {
								canvas.drawText("Nice", rect.centerX(),
										rect.centerY(),
										targetItem.dotGreenPaint);
							}
						}
					} else {
						// draw target
						canvas.save();
						rect = getTranslatedCoor(targetItem.latE6,
								targetItem.lngE6, targetItem.lzzE6, width,
								height, targetItem.width, targetItem.height);
						canvas.rotate(targetItem.spinDegree, rect.centerX(),
								rect.centerY());
						canvas.drawBitmap(targetItem.bm, null, rect, null);
						canvas.restore();

						// draw "Missed" text if it just fell on the ground
						if (targetItem.isGrounded) {
							rect = getTranslatedCoor(targetItem.latE6,
									targetItem.lngE6, targetItem.lzzE6, width,
									height, targetItem.width, targetItem.height);

							// While settleCount is above zero the label shows; at zero the
							// grounded target is drawn without it.
							if (targetItem.settleCount > 0) {
								canvas.drawText("Missed", rect.centerX(),
										rect.centerY(), targetItem.dotRedPaint);
							}
						}
					}
				} catch (Exception e) {
					// The exception is swallowed, so only this item is skipped and the loop goes
					// on with the next one in the same frame.
					canvas.restoreToCount(saveCount);
				}

			}
		}

		private void drawTrace(Canvas canvas) {
			if (Core.trace_itemlist == null) {
				return;
			}
			int width = canvas.getWidth();
			int height = canvas.getHeight();

			// A failed item still gives back its save, so the rest are drawn unrotated.
			int saveCount = canvas.getSaveCount();
			for (int i = 0; i < Core.trace_itemlist.size(); i++) {
				try {
					RectF rect;
					Core.TraceItem traceItem = Core.trace_itemlist.get(i);

					// check if we have hit the trace or not
					if (!traceItem.isHit) {
						// draw trace
						canvas.save();
						rect = getTranslatedCoor(traceItem.latE6,
								traceItem.lngE6, traceItem.lzzE6, width, height,
								Core.trace_bitmap_list.get(traceItem.bmIdx).getWidth(),
								Core.trace_bitmap_list.get(traceItem.bmIdx)
										.getHeight());
						canvas.rotate(traceItem.spinDegree, rect.centerX(),
								rect.centerY());
						canvas.drawBitmap(
								Core.trace_bitmap_list.get(traceItem.bmIdx),
								null, rect, null);
						canvas.restore();
					} else {
						// draw hit splash
						for (int j = 0; j < traceItem.hit_latE6.length; j++) {
							canvas.save();
							// Pieces alternate between two lists: even indices use
							// hit_trace_bitmap_list1 and odd ones hit_trace_bitmap_list2, both
							// indexed by the trace's bmIdx.
							if (j % 2 == 0) {
								rect = getTranslatedCoor(traceItem.hit_latE6[j],
										traceItem.hit_lngE6[j],
										traceItem.hit_lzzE6[j], width, height,
										Core.hit_trace_bitmap_list1.get(
												traceItem.bmIdx).getWidth(),
										Core.hit_trace_bitmap_list1.get(
												traceItem.bmIdx).getHeight());

								canvas.rotate(traceItem.hit_spinDegree[j],
										rect.centerX(), rect.centerY());
								canvas.drawBitmap(Core.hit_trace_bitmap_list1
										.get(traceItem.bmIdx), null, rect, null);

							} else {
								rect = getTranslatedCoor(traceItem.hit_latE6[j],
										traceItem.hit_lngE6[j],
										traceItem.hit_lzzE6[j], width, height,
										Core.hit_trace_bitmap_list2.get(
												traceItem.bmIdx).getWidth(),
										Core.hit_trace_bitmap_list2.get(
												traceItem.bmIdx).getHeight());

								canvas.rotate(traceItem.hit_spinDegree[j],
										rect.centerX(), rect.centerY());
								canvas.drawBitmap(Core.hit_trace_bitmap_list2
										.get(traceItem.bmIdx), null, rect, null);
							}
							canvas.restore();

						}
						// position of the trace
						rect = getTranslatedCoor(traceItem.latE6,
								traceItem.lngE6, traceItem.lzzE6, width, height,
								Core.trace_bitmap_list.get(traceItem.bmIdx).getWidth(),
								Core.trace_bitmap_list.get(traceItem.bmIdx)
										.getHeight());

						// draw "Oops!" text if we have hit the trace.
						if (traceItem.settleCount > 0) {
							// The label is centered where the unhit trace bitmap would sit, not on
							// any splash piece.
							canvas.drawText("Oops!", rect.centerX(), rect
									.centerY(), traceItem.dotRedPaint);
						}

					}

				} catch (Exception e) {
					// A bmIdx outside a bitmap list, for example, ends up here and the trace is
					// skipped for this frame.
					canvas.restoreToCount(saveCount);
				}
			}

		}

		private void drawAR(Canvas canvas) {
			if (Core.laser_itemlist == null) {
				return;
			}
			int width = canvas.getWidth();
			int height = canvas.getHeight();

			// A failed item still gives back its save, so the rest are drawn unrotated.
			int saveCount = canvas.getSaveCount();
			for (int i = 0; i < Core.laser_itemlist.size(); i++) {
				try {
					RectF rect;
					Core.ARView arView = Core.laser_itemlist.get(i).arView;

					// Laser items without an AR view are skipped.
					if (arView == null) {
						continue;
					}

					// Stars are drawn only while latE6 is below Core.laserLimit; beyond it the
					// view stays in the list but is not shown.
					if (arView.latE6 < Core.laserLimit) {
						canvas.save();
						// bmIdx advances once per drawn frame and wraps to 0, cycling the star
						// bitmaps; with four bitmaps the order runs 1, 2, 3, 0, 1 and so on.
						arView.bmIdx++;
						if (arView.bmIdx >= Core.star_bitmap_list.size()) {
							arView.bmIdx = 0;
						}
						Bitmap bm = Core.star_bitmap_list.get(arView.bmIdx);
						rect = getTranslatedCoor(arView.latE6, arView.lngE6,
								arView.lzzE6, width, height, bm.getWidth(), bm
										.getHeight());
						canvas.rotate(arView.tiltDeg, rect.centerX(), rect
								.centerY());
						canvas.drawBitmap(bm, null, rect, null);
						canvas.restore();
					}
				} catch (Exception e) {
					// An empty star list makes get throw, so that view is skipped.
					canvas.restoreToCount(saveCount);
				}
			}
		}
	}

	// Projects a position onto the canvas and scales the bitmap size by its distance.
	private RectF getTranslatedCoor(int latE6, int lngE6, int lzzE6,
			int canvas_width, int canvas_height, int bm_width, int bm_height) {
		// latE6 divided by 10 is the depth d; a value at or below zero would divide by zero below,
		// so d is floored at 0.0001.
		float d = (float) (latE6 / 10.0);
		if (d < 0.0001) {
			d = 0.0001f;
		}

		// Horizontal position scales lngE6/10 by half the width over d and offsets it from the
		// center: lngE6 100, width 1000 and d 1000 give 10 times 500 over 1000 plus 500, so w is
		// 505.
		float w = (float) (((lngE6 / 10.0) * (canvas_width / 2.0) / d) + canvas_width / 2.0);
		// The base is three quarters down the canvas; d lifts it by d/1000 quarter-heights and
		// lzzE6 lifts it by lzzE6*100/d. With height 800, d 1000 and lzzE6 0, h is 600 minus 200,
		// so 400.
		float h = (float) ((float) (canvas_height / 2.0 + canvas_height / 4.0) - ((float) (d / 1000.0)
				* (canvas_height / 4.0) + (lzzE6 * 100) / d));
		// Size falls in inverse proportion to d and equals the bitmap size at d 500; at d 1000 a
		// 100-pixel bitmap is drawn 50 wide.
		float wsize = (float) (bm_width * 500.0 / d);
		float hsize = (float) (bm_height * 500.0 / d);

		// Closer than d 250 the size would pass double, so both sides are clamped to twice the
		// bitmap size, keeping its aspect ratio.
		if (wsize > bm_width * 2) {
			wsize = bm_width * 2;
			hsize = bm_height * 2;
		}

		// The rectangle is centered on (w, h), which is why callers rotate about its center.
		return new RectF(w - wsize / 2, h - hsize / 2, wsize / 2 + w,
				hsize / 2 + h);
	}

	/**
	 * Null until the first surfaceCreated, so the callbacks check it before use.
	 */
	private MainDrawThread thread;

	public MainDrawThread getThread() {
		return thread;
	}

	public MainDrawView(Context context) {
		super(context);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Losing focus pauses the thread, and focus coming back resumes it.
		if (!hasWindowFocus) {
			if (thread != null) {
				thread.pause();
			}
		} else if (thread != null) {
			thread.setRunning(true);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (thread != null) {
			thread.setSurfaceSize(width, height);
		}
	}

	/**
	 * A new thread is made each time because a finished Thread cannot be started again; setRunning
	 * must come before start so run sees mRun true.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		thread = new MainDrawThread(holder);
		thread.setRunning(true);
		thread.start();
	}

	/**
	 * After setRunning(false) the loop exits at its next check; join waits for that, retrying on
	 * interrupt, so no frame is drawn once this callback returns.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (thread != null) {
			boolean retry = true;
			thread.setRunning(false);
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
					// we will try it again and again...
				}
			}
		}
	}

}
