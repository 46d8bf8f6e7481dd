/*
 * A live wallpaper that fills the screen with a solid colour, draws one of several seal images
 * chosen by battery state, and adds a text overlay unless a stored premium flag is true. Each
 * engine's onCreate reads the current battery state and sets the background image. While the
 * wallpaper is visible, a broadcast receiver swaps the image on each battery change and a Handler
 * loop redraws about every 10 ms. The two SVG fields belong to the service, so every engine it
 * creates reads and replaces the same images.
 */
package com.mirinor.furryface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public class WallpaperSealService extends WallpaperService {
    public static final String PREFS_NAME = "Preferences";
    private static final int animalColor = R.color.seal;
    private static final String TAG = "SealWallpaperService";
    /**
     * Set by batteryHasChanged and read on every frame; null after a parse failure, in which case
     * draw skips it.
     */
    SVG backgroundSVG;
    SVG premiumTextSVG;

    @Override
    public Engine onCreateEngine() {
        return new MyWallpaperEngine();
    }

    /**
     * Charging takes priority over any level. Otherwise the percentage falls into 20-point bands
     * with inclusive upper bounds, so 55 selects seal4 and 20 selects seal2. Anything above 100
     * reaches the last branch, which reuses seal4.
     */
    private void batteryHasChanged(Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int batteryPct = getBatteryPercentage(intent);

        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            backgroundSVG = getSVG(R.drawable.seal1);
            Log.v(TAG, "BATTERY_STATUS_CHARGING");
        } else if (batteryPct <= 20) {
            backgroundSVG = getSVG(R.drawable.seal2);
            Log.v(TAG, "Battery is between 0 and 20");
        } else if (batteryPct <= 40) {
            backgroundSVG = getSVG(R.drawable.seal3);
            Log.v(TAG, "Battery is between 21 and 40");
        } else if (batteryPct <= 60) {
            backgroundSVG = getSVG(R.drawable.seal4);
            Log.v(TAG, "Battery is between 41 and 60");
        } else if (batteryPct <= 80) {
            backgroundSVG = getSVG(R.drawable.seal5);
            Log.v(TAG, "Battery is between 61 and 80");
        } else if (batteryPct <= 100) {
            backgroundSVG = getSVG(R.drawable.seal6);
            Log.v(TAG, "Battery is between 81 and 100");
        } else {
            backgroundSVG = getSVG(R.drawable.seal4);
            Log.v(TAG, "Battery state unhandled");
        }
    }

    /**
     * Parse errors are printed and turned into a null return, so callers must handle null rather
     * than an exception.
     */
    private SVG getSVG(int svgResource) {
        SVG svg = null;
        try {
            svg = SVG.getFromResource(getResources(), svgResource);
        } catch (SVGParseException e) {
            e.printStackTrace();
        }
        return svg;
    }

    public int getBatteryPercentage(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The float division keeps the fraction before scaling, and the cast truncates: level 3 of
        // scale 7 gives 42.857, which becomes 42.
        return (int) (((float) level / scale) * 100.0f);
    }

    class MyWallpaperEngine extends Engine {

        /**
         * Posts drawRunner back onto the looper of the thread that creates the engine, so each
         * frame runs there.
         */
        private final Handler handler = new Handler();
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        /**
         * Cleared when the engine is hidden or its surface is destroyed; draw only reschedules
         * itself while this is true.
         */
        private boolean visible = true;
        /**
         * Reloaded from preferences each time the wallpaper becomes visible; defaults to false,
         * which keeps the overlay drawn.
         */
        private boolean premium;

        MyWallpaperEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            // Get the current battery level from the sticky broadcast.
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver registers nothing but returns the sticky battery intent, so the
            // background is set before the first frame.
            Intent batteryIntent = WallpaperSealService.this.registerReceiver(null, ifilter);
            batteryHasChanged(batteryIntent);

            premiumTextSVG = getSVG(R.drawable.premium_text);

        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                handler.post(drawRunner);
                registerReceiver();

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

                premium = settings.getBoolean(getString(R.string.hasPremiumBoolean), false);

            } else {
                // Hiding stops the frame loop and battery updates until the wallpaper is shown
                // again.
                handler.removeCallbacks(drawRunner);
                unregisterReceiver();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Stops draw from rescheduling itself onto a surface that no longer exists.
            this.visible = false;
            handler.removeCallbacks(drawRunner);
        }

        void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;

            // The canvas is locked only on a valid surface; lockCanvas can still return null, and
            // the null check below skips drawing in both cases.
            if (holder.getSurface().isValid()) {
                c = holder.lockCanvas(); // Lock the canvas for drawing
            }
            if (c != null) { // Check if we have a valid canvas to paint
                // Clear the canvas
                c.drawColor(getResources().getColor(R.color.seal));
                int width = c.getWidth();
                int height = c.getHeight();

                if (backgroundSVG != null) {

                    // Resizing the SVG document to the canvas on every frame follows surface size
                    // changes. LETTERBOX keeps the aspect ratio, and the seal colour fills any
                    // margins.
                    backgroundSVG.setDocumentHeight(height);
                    backgroundSVG.setDocumentWidth(width);
                    backgroundSVG.setDocumentPreserveAspectRatio(PreserveAspectRatio.LETTERBOX);
                    backgroundSVG.renderToCanvas(c);
                }

                if (!premium){
                    premiumTextSVG.renderToCanvas(c);
                }

                holder.unlockCanvasAndPost(c);
            }

            // Removing pending callbacks first keeps at most one queued frame, even when
            // onVisibilityChanged has already posted one.
            handler.removeCallbacks(drawRunner);
            if (visible) {
                handler.postDelayed(drawRunner, 10);
            }

        }

        /**
         * Makes register and unregister idempotent, because unregistering a receiver that is not
         * registered throws.
         */
        boolean isReceiverRegistred = false;

        final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    Log.v(TAG, "Intent: ACTION_BATTERY_CHANGED");
                    batteryHasChanged(intent);

                }
            }
        };


        private void registerReceiver() {
            if (!isReceiverRegistred) {
                isReceiverRegistred = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                WallpaperSealService.this.registerReceiver(intentReceiver, filter);
            }
        }

        private void unregisterReceiver() {
            if (isReceiverRegistred) {
                isReceiverRegistred = false;
                WallpaperSealService.this.unregisterReceiver(intentReceiver);
            }
        }
    }
}
