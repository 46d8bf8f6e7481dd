/*
 * Checks the four wallpaper services through Host. It covers the fill colour and pictures of the
 * first frame at 45 percent and the battery bands shared with WatchFaceTest. It also covers hiding
 * premium_text once the stored premium flag is true, registering the battery receiver only while
 * visible, and stopping the draw loop when hidden or when the surface is destroyed. Each helper
 * posts the sticky battery intent before building its Host, so the engine reads the level at its
 * first show. Panda is left out of the premium test, and its first frame has no premium text.
 */
package com.mirinor.furryface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * Shared with WatchFaceTest, so the rows of BANDS, which are built with this value, mean the
     * same status here.
     */
    private static final int DISCHARGING = WatchFaceTest.DISCHARGING;
    private static final List<Class<? extends WallpaperService>> PREMIUM_WALLPAPERS =
            List.of(WallpaperDogService.class, WallpaperPigService.class, WallpaperSealService.class);
    private static final List<Class<? extends WallpaperService>> WALLPAPERS = List.of(WallpaperDogService.class,
            WallpaperPandaService.class, WallpaperPigService.class, WallpaperSealService.class);
    private final Application app = RuntimeEnvironment.getApplication();

    private static Host wallpaper(Class<? extends WallpaperService> type, int level) {
        Host.battery(level, 100, DISCHARGING);
        return new Host(type).show(true);
    }

    private void assertFrame(Class<? extends WallpaperService> type, int fill, List<String> pictures) {
        // Every test here expects picture 4 at 45 percent.
        Host host = wallpaper(type, 45);
        assertEquals(Host.hex(fill), host.fill());
        assertEquals(pictures, host.pictures());
    }

    @Test
    public void dogWallpaperShowsBatteryPictureAndPremiumText() {
        assertFrame(WallpaperDogService.class, app.getColor(R.color.dog), List.of("dog4", "premium_text"));
    }

    @Test
    public void pandaWallpaperShowsBatteryPictureOnWhite() {
        assertFrame(WallpaperPandaService.class, app.getColor(android.R.color.white), List.of("panda4"));
    }

    @Test
    public void pigWallpaperShowsBatteryPictureAndPremiumText() {
        assertFrame(WallpaperPigService.class, app.getColor(R.color.pig), List.of("pig4", "premium_text"));
    }

    @Test
    public void sealWallpaperShowsBatteryPictureAndPremiumText() {
        assertFrame(WallpaperSealService.class, app.getColor(R.color.seal), List.of("seal4", "premium_text"));
    }

    @Test
    public void batteryBandsChargingFirstThenLevelCutTowardZero() {
        // Each row builds a new Host after posting its intent, so the first picture comes from the
        // sticky intent at show and not from a live broadcast.
        for (Class<? extends WallpaperService> type : WALLPAPERS) {
            for (int[] c : WatchFaceTest.BANDS) {
                Host.battery(c[0], c[1], c[2]);
                assertEquals(WatchFaceTest.animal(type) + c[3], new Host(type).show(true).pictures().get(0));
            }
        }
    }

    @Test
    public void storedPremiumHidesPremiumTextFromTheNextShow() {
        for (Class<? extends WallpaperService> type : PREMIUM_WALLPAPERS) {
            Host host = wallpaper(type, 45);
            // All three services write the flag under WallpaperDogService.PREFS_NAME. The host is
            // then shown again because the new value is expected to take effect from the next
            // show.
            app.getSharedPreferences(WallpaperDogService.PREFS_NAME, 0).edit()
                    .putBoolean(app.getString(R.string.hasPremiumBoolean), true).commit();
            host.show(false).show(true);
            assertEquals(List.of(WatchFaceTest.animal(type) + "4"), host.pictures());
            // Cleared so the next service in the loop starts without premium.
            app.getSharedPreferences(WallpaperDogService.PREFS_NAME, 0).edit().clear().commit();
        }
    }

    @Test
    public void receiverHearsBatteryOnlyWhileVisible() {
        for (Class<? extends WallpaperService> type : WALLPAPERS) {
            // Showing twice must still leave exactly one receiver.
            Host host = wallpaper(type, 45).show(true);
            assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
            // A plain broadcast to the registered receiver: 90 percent moves the picture from 4 to
            // 6, and runFor(20) lets the redraw run.
            app.sendBroadcast(Host.battery(90, 100, DISCHARGING));
            Host.runFor(20);
            assertEquals(WatchFaceTest.animal(type) + "6", host.pictures().get(0));

            // Hiding twice must leave no receiver, and the second hide must not fail.
            host.show(false).show(false);
            assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        }
    }

    @Test
    public void drawLoopStopsWhenHiddenOrSurfaceDestroyed() {
        for (Class<? extends WallpaperService> type : WALLPAPERS) {
            Host host = wallpaper(type, 45);
            // Ten frames in 100 ms while visible. None once hidden, and none after the surface is
            // destroyed while visible.
            assertEquals(10, host.framesIn(100));

            host.show(false);
            assertEquals(0, host.framesIn(100));

            host.show(true);
            host.engine.onSurfaceDestroyed(host.engine.getSurfaceHolder());
            assertEquals(0, host.framesIn(100));
            // Hidden at the end so the shared application holds no receiver when the next service
            // starts.
            host.show(false);
        }
    }
}
