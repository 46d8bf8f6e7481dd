/*
 * Prints frames instead of asserting anything. Each test starts a service with the battery level
 * from the level system property and the charging flag, then prints describe() of the frame it
 * drew. faces() also applies round insets and shows the face, then prints again after switching to
 * ambient mode. wallpapers() only shows each service.
 */
package com.mirinor.furryface;

import android.os.BatteryManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.WindowInsets;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts each of the six services as the system does and prints the frame it draws. Not part of
 * the test run: mvn test -Dtest=Start -Dlevel=45 (the level in percent, 50 if not given; -Dcharging
 * for a charging battery).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Start {
    /**
     * Integer.getInteger reads a system property; a value that is missing or not numeric gives 50.
     */
    private static final int LEVEL = Integer.getInteger("level", 50);

    private static Host start(Class<? extends WallpaperService> type) {
        // Sets Robolectric's clock to the real wall time, so the printed hands show the current
        // time rather than the test clock's starting time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Posted before the Host is built, so the sticky intent is already there when the engine
        // registers its receiver.
        Host.battery(LEVEL, 100, Boolean.getBoolean("charging")
                ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        return new Host(type);
    }

    @Test
    @Config(qualifiers = "watch")
    public void faces() {
        for (Class<? extends WallpaperService> type : new Class[] {CatService.class, PigService.class}) {
            Host host = start(type);
            WatchFaceService.Engine face = (WatchFaceService.Engine) host.engine;
            face.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
            host.show(true);
            System.out.println(type.getSimpleName() + ", battery " + LEVEL + "%: " + host.describe());
            face.onAmbientModeChanged(true);
            System.out.println(type.getSimpleName() + ", ambient: " + host.describe());
        }
    }

    @Test
    public void wallpapers() {
        for (Class<? extends WallpaperService> type : new Class[] {WallpaperDogService.class,
                WallpaperPandaService.class, WallpaperPigService.class, WallpaperSealService.class}) {
            Host host = start(type).show(true);
            System.out.println(type.getSimpleName() + ", battery " + LEVEL + "%: " + host.describe());
        }
    }
}
