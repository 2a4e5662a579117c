/*
 * Live wallpaper that slides one bitmap across a black background, redrawing about every 16 ms
 * while visible. Each engine draws through drawFrame, which posts itself again on the handler.
 * Visibility and surface callbacks start or cancel that chain, and the shared phase field advances
 * each frame to move the picture.
 */
package com.prirara.battery.skull.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.Random;

public class EasyWallpaper extends WallpaperService {
	/**
	 * Shared by every engine of this service, and reset to 0 whenever a new engine is built.
	 */
	double phase = 0d;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	class WallpaperEngine extends Engine {
		private final Handler handler = new Handler();
		private final Runnable frameCallback = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};
		private boolean visible = true;
		private Random random = new Random(System.currentTimeMillis());
		public Bitmap bitmap;

		WallpaperEngine() {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.p08);
			phase = 0;
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				handler.post(frameCallback);
			} else {
				handler.removeCallbacks(frameCallback);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			this.visible = false;
			handler.removeCallbacks(frameCallback);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			drawFrame();
		}

		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					c.drawColor(Color.BLACK);

					// Moves the bitmap along a sine/cosine path across the screen
					int startx = -bitmap.getWidth() + (int) ((bitmap.getWidth() + c.getWidth()) * (Math.sin(1.849312 * phase) + 1.0d) / 2.0d);
					int starty = (int) (c.getHeight() * (Math.cos(phase) + 1.0d) / 2.0d);
					c.drawBitmap(bitmap, startx, starty, null);

					phase += 0.007893448878366315d;
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}

			// Dropping any pending callback first keeps a single frame chain alive when drawFrame
			// is also entered from onOffsetsChanged.
			handler.removeCallbacks(frameCallback);
			if (visible) {
				handler.postDelayed(frameCallback, 16);
			}
		}
	}
}
