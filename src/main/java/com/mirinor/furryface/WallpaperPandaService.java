/*
 * Draws a live wallpaper whose panda picture changes with charging state and battery level over a
 * white fill, with no premium overlay. onCreate picks the first picture from the last battery
 * broadcast. While the wallpaper is visible, a receiver feeds later broadcasts to
 * batteryHasChanged, which swaps the service-wide backgroundSVG. A handler loop redraws about
 * every 10 ms until the engine is hidden or its surface is destroyed, and hiding also unregisters
 * the receiver.
 */
package com.mirinor.furryface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public class WallpaperPandaService extends WallpaperService {

    private static final String TAG = "PandaWallpaperService";
    public static final String PREFS_NAME = "Preferences";


    /**
     * Platform white, resolved on each frame and painted under the picture, so it fills any
     * letterbox margins.
     */
    private static final int animalColor = android.R.color.white;

    @Override
        public Engine onCreateEngine() {
            return new MyWallpaperEngine();
        }

        /**
         * Each engine keeps its own handler, receiver and visibility flag, but it draws the
         * backgroundSVG stored on the service, which all of this service's engines share.
         */
        class MyWallpaperEngine extends Engine {

            final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                        Log.v(TAG, "Intent: ACTION_BATTERY_CHANGED");
                        batteryHasChanged(intent);
                    }
                }
            };

            /**
             * Keeps registration and unregistration paired across repeated visibility changes.
             * Unregistering a receiver that is not registered throws, and a double registration
             * would deliver each broadcast twice.
             */
            boolean isReceiverRegistred = false;

            private final Handler handler = new Handler();
            private final Runnable drawRunner = new Runnable() {

                @Override
                public void run() {
                    draw();
                }

            };

            /**
             * True from construction. Hiding or surface loss clears it, which ends the
             * self-posting draw loop.
             */
            private boolean visible = true;

            @Override
            public void onCreate(SurfaceHolder surfaceHolder) {
                super.onCreate(surfaceHolder);

                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // With a null receiver, this call registers nothing and returns the current sticky
                // battery intent, so a picture exists before the first live broadcast.
                Intent batteryStatus = WallpaperPandaService.this.registerReceiver(null, intentFilter);
                batteryHasChanged(batteryStatus);
            }

            @Override
            public void onVisibilityChanged(boolean visible) {
                this.visible = visible;
                if (visible) {
                    // The first frame is posted at once. Later frames come from draw rescheduling
                    // itself while visible stays true.
                    handler.post(drawRunner);
                    registerReceiver();
                } else {
                    handler.removeCallbacks(drawRunner);
                    unregisterReceiver();
                }
            }

            @Override
            public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
                super.onSurfaceDestroyed(surfaceHolder);
                this.visible = false;
                handler.removeCallbacks(drawRunner);
            }

            void draw() {

                SurfaceHolder holder = getSurfaceHolder();
                Canvas c = null;

                // Locking is skipped when the surface is invalid. c then stays null, no frame is
                // posted, but the loop continues.
                if (holder.getSurface().isValid()) {
                    c = holder.lockCanvas();
                }

                if (c != null) {
                    c.drawColor(getResources().getColor(animalColor));

                    int width = c.getWidth();
                    int height = c.getHeight();

                    if (backgroundSVG != null) {
                        backgroundSVG.setDocumentHeight(height);
                        backgroundSVG.setDocumentWidth(width);
                        // The document is sized to the whole canvas, and LETTERBOX fits the
                        // picture inside it without stretching, leaving the white fill visible on
                        // the shorter sides.
                        backgroundSVG.setDocumentPreserveAspectRatio(PreserveAspectRatio.LETTERBOX);
                        backgroundSVG.renderToCanvas(c);
                    }
                    holder.unlockCanvasAndPost(c);
                }
                // Clearing queued runs first means a post from onVisibilityChanged plus this one
                // never leaves two draws pending. The 10 ms delay aims at about 100 frames a
                // second.
                handler.removeCallbacks(drawRunner);
                if (visible) {
                    handler.postDelayed(drawRunner, 10);
                }
            }

            private void registerReceiver() {
                if (!isReceiverRegistred) {
                    isReceiverRegistred = true;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                    WallpaperPandaService.this.registerReceiver(intentReceiver, filter);
                }
            }

            private void unregisterReceiver() {
                if (isReceiverRegistred) {
                    isReceiverRegistred = false;
                    WallpaperPandaService.this.unregisterReceiver(intentReceiver);
                }
            }
        }

    /**
     * Shared by every engine of this service. It is replaced on each battery change and is null if
     * the chosen resource fails to parse.
     */
    SVG backgroundSVG;

    /**
     * Charging is checked first, so a charging battery at any level shows panda1. Bands use
     * inclusive upper bounds: 40 gives panda3 and 41 gives panda4. Negative levels land on panda2,
     * and levels above 100 reach the panda4 fallback.
     */
    private void batteryHasChanged(Intent batteryStatus) {
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        final int batteryLevel = getBatteryPercentage(batteryStatus);

        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            //Charging wallpaper
            this.backgroundSVG = getSVG(R.drawable.panda1);
            Log.v(TAG, "BATTERY_STATUS_CHARGING");
        } else if (batteryLevel <= 20) {
            this.backgroundSVG = getSVG(R.drawable.panda2);
            Log.v(TAG, "Battery is between 0 and 20");
        } else if (batteryLevel <= 40) {
            this.backgroundSVG = getSVG(R.drawable.panda3);
            Log.v(TAG, "Battery is between 21 and 40");
        } else if (batteryLevel <= 60) {
            this.backgroundSVG = getSVG(R.drawable.panda4);
            Log.v(TAG, "Battery is between 41 and 60");
        } else if (batteryLevel <= 80) {
            this.backgroundSVG = getSVG(R.drawable.panda5);
            Log.v(TAG, "Battery is between 61 and 80");
        } else if (batteryLevel <= 100) {
            this.backgroundSVG = getSVG(R.drawable.panda6);
            Log.v(TAG, "Battery is between 81 and 100");
        } else {
            //Fallback for out-of-range values
            this.backgroundSVG = getSVG(R.drawable.panda4);
            Log.v(TAG, "Battery state unhandled");
        }
    }

    /**
     * Parse failures are printed and turned into a null result, which draw skips.
     */
    private SVG getSVG(int svgResource) {
        SVG result = null;
        try {
            result = SVG.getFromResource(getResources(), svgResource);
        } catch (SVGParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Truncates level divided by scale to a whole percentage: level 1 of scale 4 gives 0.25, then
     * 25. Missing extras both default to -1, which gives 100. A zero scale with a positive level
     * gives infinity, which casts to Integer.MAX_VALUE and lands in the fallback branch.
     */
    public int getBatteryPercentage(Intent batteryStatus) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryPct = level / (float) scale;
        return (int) (batteryPct * 100);
    }
}
