/*
 * An analog Wear watch face whose background picture follows the battery: charging shows one
 * image, and otherwise each 20% band of charge shows its own image. Battery broadcasts and the
 * sticky battery intent read at creation go to batteryHasChanged on the outer service. That method
 * swaps mBackgroundBitmap and clears the scaled cache, which onDraw rebuilds at screen size. The
 * Engine redraws once a second through its handler while visible and interactive, and in ambient
 * mode only on the system time tick. The premium flag is re-read from shared preferences on
 * visibility and ambient changes and decides whether onDraw draws the overlay image.
 */
package com.mirinor.furryface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CatService extends CanvasWatchFaceService {
    private static final String TAG = "CatService";
    /**
     * Interactive redraw period; the handler aligns each redraw to a whole multiple of this.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    public static final String PREFS_NAME = "Preferences";
    /**
     * Written by checkSharedPreferences. It starts false by Java default, so onDraw draws the
     * overlay until the first preference read.
     */
    private boolean premium;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine {
        static final int MSG_UPDATE_TIME = 0;

        Paint mHourPaint;
        Paint mMinutePaint;
        Paint mSecondPaint;
        Paint mTickPaint;
        Paint mAmbientHandPaint;

        boolean mLowBitAmbient;
        boolean mBurnInProtection;
        boolean mIsRound;

        Time mTime;

        /**
         * Runs on the main thread; each message triggers a redraw and, while the timer condition
         * holds, posts the next message, forming a self-sustaining chain that updateTimer starts
         * and stops.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what) {
                    case MSG_UPDATE_TIME:
                        if(Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        invalidate();
                        if(shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Waits until the next whole second, so the second hand ticks on the
                            // boundary: at 12,345 ms the delay is 1000 - 345 = 655 ms, so the next
                            // message lands at 13,000 ms.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);

                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                }
            }
        };

        /**
         * Registered only while the face is visible (see onVisibilityChanged), so zone and battery
         * changes that arrive while hidden are handled on the next show.
         */
        final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    Log.v(TAG, "Intent: ACTION_TIMEZINE_CHANGED");
                    // Re-bases the shared Time on the new zone before reading the clock; otherwise
                    // the hands would keep the old zone's offset.
                    mTime.clear(intent.getStringExtra("time-zone"));
                    mTime.setToNow();
                }else if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    Log.v(TAG, "Intent: ACTION_BATTERY_CHANGED");
                    batteryHasChanged(intent);
                }
            }
        };

        /**
         * Guards both helper methods so repeated visibility callbacks never register twice or
         * unregister a receiver that is not registered, which Android rejects with an exception.
         */
        boolean isReceiverRegistred = false;

        @Override
        public void onCreate(SurfaceHolder holder) {
            if(Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            setWatchFaceStyle(new WatchFaceStyle.Builder(CatService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .setShowSystemUiTime(false)
                    .build());

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery action returns the last battery
            // intent at once, so a background is chosen before any broadcast arrives.
            Intent batteryStatus = CatService.this.registerReceiver(null, intentFilter);
            batteryHasChanged(batteryStatus);

            mHourPaint = new Paint();
            mHourPaint.setColor(getResources().getColor(R.color.dark_grey));
            mHourPaint.setStrokeWidth(2f);
            mHourPaint.setAntiAlias(true);
            mHourPaint.setStrokeCap(Paint.Cap.ROUND);
            mMinutePaint = new Paint();
            mMinutePaint.setColor(getResources().getColor(R.color.dark_grey));
            mMinutePaint.setStrokeWidth(2f);
            mMinutePaint.setAntiAlias(true);
            mMinutePaint.setStrokeCap(Paint.Cap.ROUND);
            mSecondPaint = new Paint();
            mSecondPaint.setColor(getResources().getColor(R.color.brown));
            mSecondPaint.setStrokeWidth(2f);
            mSecondPaint.setAntiAlias(true);
            mSecondPaint.setStrokeCap(Paint.Cap.ROUND);
            mTickPaint = new Paint();
            mTickPaint.setColor(getResources().getColor(R.color.dark_grey));
            mTickPaint.setStrokeWidth(2f);
            mTickPaint.setAntiAlias(true);

            mAmbientHandPaint = new Paint();
            mAmbientHandPaint.setColor(getResources().getColor(R.color.darkgray));
            mAmbientHandPaint.setStrokeWidth(2f);
            mAmbientHandPaint.setAntiAlias(true);

            mTime = new Time();
        }

        @Override
        public void onDestroy() {
            // Drops any pending tick so the handler cannot invalidate the engine after it is
            // destroyed.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            unregisterReceiver();
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Both flags default to false when the device does not report them; they pick the
            // plain black ambient background in onDraw and the white ambient paint in
            // onAmbientModeChanged.
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            if(Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if(Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            }
            // In ambient mode the handler is stopped, so this once-a-minute system tick is the
            // only thing that redraws the hands.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            Log.v("watchdebugg", "onAmbientModeChanged: " + inAmbientMode);

            // Refreshes premium so a purchase made elsewhere shows on the next mode switch.
            checkSharedPreferences();

            // On low-bit or burn-in screens the ambient hands become white and lose anti-aliasing
            // while ambient; the colour is not set back, but this paint is only used in ambient
            // drawing.
            if (mLowBitAmbient || mBurnInProtection) {
                Log.v("watchdebugg", "onAmbientModeChanged: low bit ambient & burn in protection!");
                boolean antiAlias = !inAmbientMode;
                mAmbientHandPaint.setAntiAlias(antiAlias);
                mAmbientHandPaint.setColor(getResources().getColor(R.color.white));
            }
            invalidate();
            // Stops the per-second chain on entering ambient and restarts it on leaving, because
            // shouldTimerBeRunning depends on the mode.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            // Remembered for onDraw, which draws hour dots only on round screens.
            mIsRound = insets.isRound();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if(Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onVisibilityChanged: " + visible);
            }
            checkSharedPreferences();
            if(visible) {
                registerReceiver();
                // Re-reads the default zone because a zone change while hidden was not received.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            }else {
                unregisterReceiver();
            }
            updateTimer();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Chooses one of three cached backgrounds by mode and screen flags; each cache is
            // rebuilt only when it is null or its size no longer matches the bounds.
            final Bitmap currentBackground;
            mTime.setToNow();
            int width = bounds.width();
            int height = bounds.height();

            if (!isInAmbientMode()) {
                if (mBackgroundScaledBitmap == null || mBackgroundScaledBitmap.getWidth() != width || mBackgroundScaledBitmap.getHeight() != height) {
                    // mBackgroundBitmap comes from batteryHasChanged, which nulls this cache when
                    // the battery picture changes, forcing a fresh scale here.
                    mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, width, height, true);
                }
                currentBackground = mBackgroundScaledBitmap;

            } else if (mLowBitAmbient || mBurnInProtection) {
                if (mAmbientLowBurnBackgroundScaledBitmap == null || mAmbientLowBurnBackgroundScaledBitmap.getWidth() != width || mAmbientLowBurnBackgroundScaledBitmap.getHeight() != height) {
                    // Low-bit and burn-in screens get a solid black background instead of the
                    // ambient image.
                    mAmbientLowBurnBackgroundScaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    mAmbientLowBurnBackgroundScaledBitmap.eraseColor(Color.BLACK);
                }
                currentBackground = mAmbientLowBurnBackgroundScaledBitmap;
            } else {
                if (mAmbientBackgroundScaledBitmap == null || mAmbientBackgroundScaledBitmap.getWidth() != width || mAmbientBackgroundScaledBitmap.getHeight() != height) {
                    mAmbientBackgroundScaledBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getDrawable(R.drawable.cat_ambient)).getBitmap(), width, height, true);
                }
                currentBackground = mAmbientBackgroundScaledBitmap;
            }

            canvas.drawBitmap(currentBackground, 0, 0, null);

            float centerX = width / 2f;
            float centerY = height / 2f;
            // Dots sit 10 px inside the edge.
            float innerTickRadius = width/2f - 10;
            float outerTickRadius = width / 2f;
            for(int tickIndex = 0; tickIndex < 12; tickIndex++) {
                // Twelve dots every 30 degrees; x uses sin and y uses -cos so angle 0 points to 12
                // o'clock and grows clockwise, e.g. index 3 gives rot = pi/2, x = r, y = 0, the 3
                // o'clock dot.
                float tickRot = (float) (tickIndex * Math.PI * 2 /12);
                float innerX = (float)Math.sin(tickRot)*innerTickRadius;
                float innerY = (float)-Math.cos(tickRot)*innerTickRadius;
                float outerX = (float)Math.sin(tickRot)*outerTickRadius;
                float outerY = (float)-Math.cos(tickRot)*outerTickRadius;
                // Dots are drawn only on round interactive screens.
                if(mIsRound && !isInAmbientMode()) {
                    canvas.drawCircle(centerX + innerX, centerY + innerY, 4f, mTickPaint);
                }
            }

            if(!premium) {
                // When not premium, the overlay is rescaled to the full bounds on every frame and
                // drawn over the background and dots, under the hands.
                premiumTextBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getDrawable(R.drawable.premium_text)).getBitmap(), width, height, true);
                canvas.drawBitmap(premiumTextBitmap, 0, 0, null);
            }

            /* Hand angles in radians */
            final float secondsRotation = mTime.second / 30f * (float) Math.PI;
            final float minutesRotation = mTime.minute / 30f * (float) Math.PI;
            // Seconds and minutes map 60 units to 2 pi (15 gives pi/2). The hour hand adds the
            // minute fraction and maps 12 hours to 2 pi, so 3:30 gives 3.5 / 6 * pi, or 105
            // degrees. A 24-hour value such as 15 gives 2.5 pi, the same direction as 3.
            final float hourRotation = (mTime.hour + mTime.minute/60f) / 6f * (float) Math.PI;

            // Lengths are taken from the horizontal centre, so on a 320 px face the second, minute
            // and hour hands are 140, 130 and 80 px long.
            float secondHandLength = centerX - 20f;
            float minuteHandLength = centerX - 30f;
            float hourHandLength = centerX - 80f;
            /* draw the minute and hour hands, and the second hand while interactive */
            if(isInAmbientMode()) {
                // Ambient shows only the minute and hour hands in the ambient paint; a second hand
                // would be stale because redraws come once a minute.
                float minX = (float) Math.sin(minutesRotation) * minuteHandLength;
                float minY = (float) -Math.cos(minutesRotation) * minuteHandLength;
                canvas.drawLine(centerX, centerY, centerX + minX, centerY + minY, mAmbientHandPaint);
                float hourX = (float) Math.sin(hourRotation) * hourHandLength;
                float hourY = (float) -Math.cos(hourRotation) * hourHandLength;
                canvas.drawLine(centerX, centerY, centerX + hourX, centerY + hourY, mAmbientHandPaint);

            } else if(!isInAmbientMode()) {
                // Drawn in the order minute, hour, second, so the second hand lies on top.
                float minX = (float) Math.sin(minutesRotation) * minuteHandLength;
                float minY = (float) -Math.cos(minutesRotation) * minuteHandLength;
                canvas.drawLine(centerX, centerY, centerX + minX, centerY + minY, mMinutePaint);
                float hourX = (float) Math.sin(hourRotation) * hourHandLength;
                float hourY = (float) -Math.cos(hourRotation) * hourHandLength;
                canvas.drawLine(centerX, centerY, centerX + hourX, centerY + hourY, mHourPaint);
                float secX = (float) Math.sin(secondsRotation) * secondHandLength;
                float secY = (float) -Math.cos(secondsRotation) * secondHandLength;
                canvas.drawLine(centerX, centerY, centerX + secX, centerY + secY, mSecondPaint);
            }

        }

        /**
         * The shared flag makes this a no-op when already registered; onVisibilityChanged pairs it
         * with unregisterReceiver.
         */
        private void registerReceiver() {
            if(!isReceiverRegistred) {
                isReceiverRegistred = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                CatService.this.registerReceiver(intentReceiver, filter);
            }
        }

        private void unregisterReceiver() {
            if(isReceiverRegistred) {
                isReceiverRegistred = false;
                CatService.this.unregisterReceiver(intentReceiver);
            }
        }

        private void updateTimer() {
            if(Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateTimer");
            }
            // Clearing first keeps a single message chain alive even when this runs several times
            // in a row.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if(shouldTimerBeRunning()) {
                // The first message goes out immediately, and the handler aligns every later one
                // to the second.
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }
    }

    /**
     * Background state lives on the service so batteryHasChanged, which runs outside the Engine,
     * can feed onDraw; lastPaintedBackgroundDrawable records the picture now in use.
     */
    Drawable lastPaintedBackgroundDrawable;
    Bitmap mBackgroundBitmap;
    Bitmap mBackgroundScaledBitmap;
    Bitmap mAmbientBackgroundScaledBitmap;
    Bitmap mAmbientLowBurnBackgroundScaledBitmap;
    Bitmap premiumTextBitmap;

    /**
     * Charging status takes priority over level, and otherwise the percentage picks a band: 55%
     * falls through to the <= 60 case and gets cat4. A percentage above 100 reaches the final
     * branch, which also uses cat4.
     */
    private void batteryHasChanged(Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int batteryLevel = getBatteryPercentage(intent);

        Resources res = getResources();
        Drawable background;

        if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
            Log.v(TAG, "BATTERY_STATUS_CHARGING");
           background = res.getDrawable(R.drawable.cat1);

        } else if(batteryLevel <= 20) {
            Log.v(TAG, "Battery is between 0 and 20");
            background = res.getDrawable(R.drawable.cat2);

        } else if(batteryLevel <= 40) {
            Log.v(TAG, "Battery is between 21 and 40");
            background = res.getDrawable(R.drawable.cat3);

        } else if(batteryLevel <= 60) {
            Log.v(TAG, "Battery is between 41 and 60");
            background = res.getDrawable(R.drawable.cat4);

        } else if(batteryLevel <= 80) {
            Log.v(TAG, "Battery is between 61 and 80");
            background = res.getDrawable(R.drawable.cat5);

        } else if(batteryLevel <= 100) {
            Log.v(TAG, "Battery is between 81 and 100");
            background = res.getDrawable(R.drawable.cat6);

        } else {
            Log.v(TAG, "Battery state unhandled");
            background = res.getDrawable(R.drawable.cat4);

        }

        // Comparison goes through ConstantState, which drawables loaded from the same resource
        // share, so a new reading in the same band keeps the current bitmap and cache.
        if (backgroundNeedsRepaint(background)) {
            Log.v(TAG, "Please repaint background");
            // Nulling the scaled cache makes onDraw rescale the new picture on the next frame.
            mBackgroundScaledBitmap = null;
            mBackgroundBitmap = ((BitmapDrawable) background).getBitmap();
            lastPaintedBackgroundDrawable = background;
        } else {
            Log.v(TAG, "Background doesnt need repaint");
        }
    }

    /**
     * With no picture recorded yet, a repaint is always needed.
     */
    private boolean backgroundNeedsRepaint(Drawable NewBackgroundDrawable) {
        return lastPaintedBackgroundDrawable == null ||
                !NewBackgroundDrawable.getConstantState().equals((lastPaintedBackgroundDrawable.getConstantState()));
    }

    public int getBatteryPercentage(Intent batteryStatus) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The float cast avoids integer division: level 57 with scale 100 gives 0.57 * 100, then
        // 57. If both extras are missing, -1 / -1 gives 100.
        return (int) (((float) level / batteryScale) * 100.0f);
    }

    private void checkSharedPreferences() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        // A missing key counts as premium, so the overlay appears only when the stored value is
        // false.
        premium = prefs.getBoolean(getString(R.string.hasPremiumBoolean), true);
    }
}
