/*
 * Draws an analog watch face whose background picture follows battery level and charging state.
 * The service creates an Engine. Its onCreate reads the sticky battery broadcast once so
 * batteryHasChanged can pick a background before the first draw; later battery and time-zone
 * broadcasts arrive through a receiver that is registered while visible and removed when hidden or
 * destroyed. onDraw scales the chosen picture to the surface, caching the scaled bitmaps in
 * service fields, then draws tick dots, an overlay when the premium flag is false, and the hands.
 * A handler message redraws once per second while visible and interactive, and in ambient mode the
 * system's minute tick drives redraws instead.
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
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class PigService extends CanvasWatchFaceService {

    /**
     * Period of the interactive redraw loop; the handler aims each next message at the next whole
     * multiple of this value.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);
    private static final String TAG = "PigService";
    public static final String PREFS_NAME = "Preferences";

    /**
     * Unscaled background chosen by batteryHasChanged; onDraw scales it into
     * mBackgroundScaledBitmap.
     */
    Bitmap mBackgroundBitmap;
    /**
     * Scaled caches, each rebuilt in onDraw only when null or when its size no longer matches the
     * surface bounds.
     */
    Bitmap mBackgroundScaledBitmap;
    Bitmap mAmbientBackgroundScaledBitmap;
    Bitmap mAmbientLowBurnBackgroundScaledBitmap;
    /**
     * Drawable behind the current background, kept so backgroundNeedsRepaint can tell whether a
     * new battery reading changes the picture.
     */
    Drawable lastPaintedBackgroundDrawable;
    /**
     * Refreshed from shared preferences by checkSharedPreferences on every visibility and ambient
     * change; when false, onDraw draws the overlay picture.
     */
    private boolean premium;
    Bitmap premiumTextBitmap;


    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine {

        /**
         * Each MSG_UPDATE_TIME redraws and, while shouldTimerBeRunning holds, posts itself again,
         * so the loop stops on its own once hidden or ambient.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns ticks to second boundaries: at timeMs 12345 the remainder is
                            // 345, so the delay is 655 ms and the next redraw lands at 13000.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };


        boolean mLowBitAmbient;
        boolean mBurnInProtection;

        Paint mHourPaint;
        Paint mMinutePaint;
        Paint mSecondPaint;
        Paint mAmbientHandPaint;
        Paint mTickPaint;

        static final int MSG_UPDATE_TIME = 0;
        Time mTime;


        /**
         * Receives battery and time-zone broadcasts only while registered by registerReceiver,
         * that is while the face is visible.
         */
        final BroadcastReceiver intentReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)){

                    Log.v(TAG, "Intent: ACTION_TIMEZINE_CHANGED");

                    // Clearing to the zone named in the broadcast before setToNow makes the hands
                    // show local time in the new zone.
                    mTime.clear(intent.getStringExtra("time-zone"));
                    mTime.setToNow();

                } else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){

                    Log.v(TAG, "Intent: ACTION_BATTERY_CHANGED");

                    batteryHasChanged(intent);

                }
            }

        };


        /**
         * Tracks registration so repeated visibility events neither register twice nor unregister
         * a receiver that is not registered, which Context.unregisterReceiver rejects with an
         * exception.
         */
        boolean isReceiverRegistred = false;
        boolean mIsRound;


        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);


            setWatchFaceStyle(new WatchFaceStyle.Builder(PigService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .setShowSystemUiTime(false)
                    .build());

            //First time, calculate the drawable we need, based on battery status
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver returns the current sticky battery intent without registering
            // anything, so mBackgroundBitmap is set before onDraw first scales it.
            Intent batteryIntent = PigService.this.registerReceiver(null, intentFilter);
            batteryHasChanged(batteryIntent);

            mHourPaint = new Paint();
            mHourPaint.setColor(getResources().getColor(R.color.darkpink));
            mHourPaint.setStrokeWidth(2.f);
            mHourPaint.setAntiAlias(true);
            mHourPaint.setStrokeCap(Paint.Cap.ROUND);

            mMinutePaint = new Paint();
            mMinutePaint.setColor(getResources().getColor(R.color.darkpink));
            mMinutePaint.setStrokeWidth(2.f);
            mMinutePaint.setAntiAlias(true);
            mMinutePaint.setStrokeCap(Paint.Cap.ROUND);

            mSecondPaint = new Paint();
            mSecondPaint.setColor(getResources().getColor(R.color.darkpink));
            mSecondPaint.setStrokeWidth(2.f);
            mSecondPaint.setAntiAlias(true);
            mSecondPaint.setStrokeCap(Paint.Cap.ROUND);

            mTickPaint = new Paint();
            mTickPaint.setColor(getResources().getColor(R.color.pink));
            mTickPaint.setStrokeWidth(2.f);
            mTickPaint.setAntiAlias(true);

            mAmbientHandPaint = new Paint();
            mAmbientHandPaint.setColor(getResources().getColor(R.color.darkgray));
            mAmbientHandPaint.setStrokeWidth(2.f);
            mAmbientHandPaint.setAntiAlias(true);
            // Shared by onDraw, onVisibilityChanged and the receiver; each sets it to the current
            // time before use.
            mTime = new Time();

        }

        @Override
        public void onDestroy(){
            // Drops any queued redraw so the handler stops invalidating after the engine is gone.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            unregisterReceiver();
            super.onDestroy();
        }


        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            // Both flags default to false when the system does not report them;
            // onAmbientModeChanged and onDraw branch on them.
            mBurnInProtection = properties.getBoolean(WatchFaceService.PROPERTY_BURN_IN_PROTECTION, false);
            mLowBitAmbient = properties.getBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
            }
        }


        @Override
        public void onTimeTick() {
            super.onTimeTick();

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            }
            // In ambient mode the per-second handler loop is stopped, so this per-minute callback
            // is what keeps the hands current.
            invalidate();
        }


        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            Log.v("samsdebugg", "onAmbientModeChanged: " + inAmbientMode);

            // Picks up a premium flag changed while the face was showing, before the redraw below.
            checkSharedPreferences();
            // Screens needing low-bit or burn-in handling get white, non-antialiased ambient
            // hands; the color stays white afterwards, but this paint is only drawn in ambient
            // mode.
            if (mLowBitAmbient || mBurnInProtection) {
                Log.v("samsdebugg", "onAmbientModeChanged: low bit ambient & burn in protection!");
                final boolean antiAlias = !inAmbientMode;
                mAmbientHandPaint.setAntiAlias(antiAlias);
                mAmbientHandPaint.setColor(getResources().getColor(R.color.white));
            }
            invalidate();
            // Stops the per-second loop on entering ambient mode and restarts it on leaving.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);

        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            // Tick dots are drawn only when this is true.
            mIsRound = insets.isRound();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onVisibilityChanged: " + visible);
            }

            checkSharedPreferences();

            if (visible) {
                registerReceiver();
                // The time zone may have changed while the receiver was unregistered, so mTime is
                // reset to the default zone each time the face becomes visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }
            // Starts the per-second loop when visible and interactive, and stops it otherwise.
            updateTimer();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            mTime.setToNow();

            int width = bounds.width();
            int height = bounds.height();

            Bitmap finalBitmap;

            if(!isInAmbientMode()) {

                // Rescaling is costly, so it happens only when the cache is missing, the surface
                // size changed, or batteryHasChanged nulled it for a new picture.
                if(mBackgroundScaledBitmap == null || mBackgroundScaledBitmap.getWidth() != width
                        || mBackgroundScaledBitmap.getHeight() != height ){
                    mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, width, height,true /* filter */);
                }
                finalBitmap = mBackgroundScaledBitmap;

            } else {

                // Low-bit or burn-in screens get an all-black background in ambient mode instead
                // of the ambient picture.
                if (mLowBitAmbient || mBurnInProtection) {
                    if (mAmbientLowBurnBackgroundScaledBitmap == null || mAmbientLowBurnBackgroundScaledBitmap.getWidth() != width || mAmbientLowBurnBackgroundScaledBitmap.getHeight() != height) {

                        // Full black background
                        mAmbientLowBurnBackgroundScaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        mAmbientLowBurnBackgroundScaledBitmap.eraseColor(Color.BLACK);
                    }
                    finalBitmap = mAmbientLowBurnBackgroundScaledBitmap;

                } else {
                    if (mAmbientBackgroundScaledBitmap == null || mAmbientBackgroundScaledBitmap.getWidth() != width || mAmbientBackgroundScaledBitmap.getHeight() != height ){

                        // The ambient picture is loaded from resources only when its cache must be
                        // rebuilt.
                        Drawable ambientDrawable = getDrawable(R.drawable.pig_ambient);
                        Bitmap ambientBitmap = ((BitmapDrawable) ambientDrawable).getBitmap();

                        mAmbientBackgroundScaledBitmap = Bitmap.createScaledBitmap(ambientBitmap, width, height,true /* filter */);

                    }
                    finalBitmap = mAmbientBackgroundScaledBitmap;
                }
            }

            canvas.drawBitmap(finalBitmap, 0, 0, null);

            final float centerX = width / 2f;
            final float centerY = height / 2f;

            // Dots sit on a circle 10 px inside half the width; a 320 px wide surface gives radius
            // 150 around the center.
            float tickStartRadiusInnerCircle = (width / 2f) - 10f;
            float tickEndRadiusInnerCircle =  (width / 2f);
            int ticks = 12;
            
            for (int i = 0; i < ticks; i++){

                // Each step is 30 degrees. Using sin for x and negative cos for y puts angle 0 at
                // 12 o'clock and turns clockwise, because canvas y grows downward; at i = 3 the
                // offset is (r, 0), the 3 o'clock position.
                float rotx = (float) (i * Math.PI * 2 / ticks);

                float rSinInner = (float) Math.sin(rotx) * tickStartRadiusInnerCircle;
                float rCosInner = (float) -Math.cos(rotx) * tickStartRadiusInnerCircle;
                float rSinOuter = (float) Math.sin(rotx) * tickEndRadiusInnerCircle;
                float rCosOuter = (float) -Math.cos(rotx) * tickEndRadiusInnerCircle;

                if(mIsRound & !isInAmbientMode()) {
                    canvas.drawCircle(centerX + rSinInner, centerY + rCosInner, 4f, mTickPaint);
                }

            }

            // The overlay is stretched to the whole surface and drawn over the background and
            // ticks, but under the hands.
            if(!premium){

                Drawable premiumDrawable = getDrawable(R.drawable.premium_text);
                Bitmap premiumBitmap = ((BitmapDrawable) premiumDrawable).getBitmap();
                premiumTextBitmap = Bitmap.createScaledBitmap(premiumBitmap, width, height,true /* filter */);
                canvas.drawBitmap(premiumTextBitmap, 0, 0, null);

            }

            // Angles are in radians from 12 o'clock. Seconds and minutes use a half turn per 30
            // units, and hours add the minute fraction over 6 per half turn; at 15:30 that is 15.5
            // / 6 π ≈ 2.58π, which points midway between 3 and 4.
            float seconds =
                    (mTime.second / 30f) * (float) Math.PI;
            float minutes = (mTime.minute / 30f) * (float) Math.PI;
            float hours = ((mTime.hour + (mTime.minute / 60f)) / 6f) * (float) Math.PI;

            // Hand lengths come from half the width: 320 px gives 140 for seconds, 130 for minutes
            // and 80 for hours.
            float secRadius = width / 2f - 20f;
            float minRadius = width / 2f - 30f;
            float hrRadius = width / 2f - 80f;

            // Ambient mode draws only hour and minute hands with the single ambient paint, since
            // redraws then come only once a minute.
            if (isInAmbientMode()) {

                //minutes
                final float minx = (float) Math.sin(minutes) * minRadius;
                final float miny = (float) -Math.cos(minutes) * minRadius;
                canvas.drawLine(centerX, centerY, centerX + minx, centerY + miny, mAmbientHandPaint);

                //hours
                final float hrx = (float) Math.sin(hours) * hrRadius;
                final float hry = (float) -Math.cos(hours) * hrRadius;
                canvas.drawLine(centerX, centerY, centerX + hrx, centerY + hry, mAmbientHandPaint);

            } else {
                if (!isInAmbientMode()) {

                    //minutes
                    final float minx = (float) Math.sin(minutes) * minRadius;
                    final float miny = (float) -Math.cos(minutes) * minRadius;
                    canvas.drawLine(centerX, centerY, centerX + minx, centerY + miny, mMinutePaint);

                    //hours
                    final float hrx = (float) Math.sin(hours) * hrRadius;
                    final float hry = (float) -Math.cos(hours) * hrRadius;
                    canvas.drawLine(centerX, centerY, centerX + hrx, centerY + hry, mHourPaint);

                    //seconds
                    final float secx = (float) Math.sin(seconds) * secRadius;
                    final float secy = (float) -Math.cos(seconds) * secRadius;
                    canvas.drawLine(centerX, centerY, centerX + secx, centerY + secy, mSecondPaint);

                }

            }

        }

        /**
         * Registers for both battery and time-zone actions with one filter, so both reach
         * intentReceiver.
         */
        private void registerReceiver(){

            if(!isReceiverRegistred){
                isReceiverRegistred = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                PigService.this.registerReceiver(intentReceiver, filter);
            }
        }

        /**
         * Clears the flag before unregistering, matching registerReceiver, so a later visibility
         * change can register again.
         */
        private void unregisterReceiver(){

            if(isReceiverRegistred){
                isReceiverRegistred = false;
                PigService.this.unregisterReceiver(intentReceiver);
            }
        }

        private void updateTimer() {

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateTimer");
            }
            // Clearing queued messages first means repeated calls never run two redraw loops;
            // sendEmptyMessage then starts a new loop at once.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            // The per-second loop runs only when the face is on screen and interactive.
            return isVisible() && !isInAmbientMode();
        }



    }

    /**
     * Maps battery state to one of six pictures: charging always gives pig1; otherwise 20-point
     * bands pick pig2 to pig6, so 55% gives pig4, and anything above 100 also falls back to pig4.
     * The bitmap is swapped only when the chosen picture differs from the current one.
     */
    private void batteryHasChanged(Intent batteryStatus) {

        Drawable batteryPigDrawable;


        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        int percentage = getBatteryPercentage(batteryStatus);

        Resources res = getResources();

        boolean isCharging = status ==  BatteryManager.BATTERY_STATUS_CHARGING;

        if (isCharging) {
            Log.v(TAG,"BATTERY_STATUS_CHARGING");
            batteryPigDrawable = res.getDrawable(R.drawable.pig1);
        } else if (percentage <= 20){
            Log.v(TAG,"Battery is between 0 and 20");
            batteryPigDrawable = res.getDrawable(R.drawable.pig2);
        } else if (percentage <= 40) {
            Log.v(TAG,"Battery is between 21 and 40");
            batteryPigDrawable = res.getDrawable(R.drawable.pig3);
        } else if (percentage <= 60) {
            Log.v(TAG,"Battery is between 41 and 60");
            batteryPigDrawable = res.getDrawable(R.drawable.pig4);
        } else if (percentage <= 80) {
            Log.v(TAG,"Battery is between 61 and 80");
            batteryPigDrawable = res.getDrawable(R.drawable.pig5);
        } else if (percentage <= 100) {
            Log.v(TAG,"Battery is between 81 and 100");
            batteryPigDrawable = res.getDrawable(R.drawable.pig6);
        } else {
            Log.v(TAG,"Battery state unhandled");
            batteryPigDrawable = res.getDrawable(R.drawable.pig4);
        }

        if(backgroundNeedsRepaint(batteryPigDrawable)){

            Log.v(TAG,"Please repaint background");

            // Nulling the cache forces onDraw to rescale the new picture on the next frame.
            mBackgroundScaledBitmap = null;

            mBackgroundBitmap = ((BitmapDrawable) batteryPigDrawable).getBitmap();

            lastPaintedBackgroundDrawable = batteryPigDrawable;

        } else {
            Log.v(TAG,"Background doesnt need repaint");
        }


    }

    /**
     * Compares constant states because each getDrawable call can return a new Drawable object,
     * while instances loaded from the same resource share one state; a null last drawable, as on
     * the first call, always means a repaint.
     */
    private boolean backgroundNeedsRepaint(Drawable drawable) {

        if(lastPaintedBackgroundDrawable == null || !drawable.getConstantState().equals(lastPaintedBackgroundDrawable.getConstantState())){

            return true;

        } else {

            return false;

        }
    }

    /**
     * Converts level over scale to a whole percent, truncating: level 37 of scale 50 gives 74.
     */
    public int getBatteryPercentage(Intent intent) {
        int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        return (int) ((float) currentLevel / scale * 100.0f);
    }

    private void checkSharedPreferences(){

        SharedPreferences sharedPref = PigService.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Defaults to true when the key is absent, so the overlay appears only after the stored
        // value is false.
        premium = sharedPref.getBoolean(getString(R.string.hasPremiumBoolean), true);

    }

}
