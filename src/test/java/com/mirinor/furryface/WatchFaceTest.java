/*
 * Checks the cat and pig watch faces on a watch configuration, through Host and the Wear library
 * classes under stubs. The interactive frame must show the battery picture, twelve tick dots and
 * three hand lines. Further tests cover the premium text, ambient frames under each screen
 * protection and reuse of the cached background while the battery picture stays the same. The rest
 * cover the battery receiver's lifetime, hand positions across a time-zone change and the
 * once-a-second redraw. face() builds a Host, applies round or square insets and shows it. The
 * battery intent must be posted before that, so the engine finds it at show.
 */
package com.mirinor.furryface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "watch")
public class WatchFaceTest {
    static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    private static final List<Class<? extends WallpaperService>> FACES = List.of(CatService.class, PigService.class);
    private final Application app = RuntimeEnvironment.getApplication();

    /** The animal a service draws, from its name: CatService cat, WallpaperDogService dog. */
    static String animal(Class<?> service) {
        // Removes every occurrence of either word and lower-cases the rest: WallpaperPandaService
        // gives panda, and PigService gives pig.
        return service.getSimpleName().replaceAll("Wallpaper|Service", "").toLowerCase();
    }

    private static WatchFaceService.Engine engine(Host host) {
        return (WatchFaceService.Engine) host.engine;
    }

    private static Host face(Class<? extends WallpaperService> type, boolean round) {
        Host host = new Host(type);
        engine(host).onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        return host.show(true);
    }

    private static Host face(Class<? extends WallpaperService> type, int level) {
        Host.battery(level, 100, DISCHARGING);
        return face(type, true);
    }

    /**
     * Checks only the first dot's colour and the colours of the first two lines; the colour of the
     * third line is not checked.
     */
    private void assertFace(Host host, List<String> pictures, int hands, int ticks) {
        assertEquals(pictures, host.pictures());
        assertEquals(12, host.record().getCirclePaintHistoryCount());
        assertEquals(ticks, host.record().getDrawnCircle(0).paint.getColor());
        assertEquals(3, host.record().getLinePaintHistoryCount());
        assertEquals(hands, host.record().getDrawnLine(0).paint.getColor());
        assertEquals(hands, host.record().getDrawnLine(1).paint.getColor());
    }

    @Test
    public void catFaceShowsBatteryPictureTicksAndHands() {
        int darkGrey = app.getColor(R.color.dark_grey);
        assertFace(face(CatService.class, 45), List.of("cat4"), darkGrey, darkGrey);
    }

    @Test
    public void pigFaceShowsBatteryPictureTicksAndHands() {
        assertFace(face(PigService.class, 45), List.of("pig4"), app.getColor(R.color.darkpink), app.getColor(R.color.pink));
    }

    /** Battery level, scale and status, with the picture they pick. */
    static final int[][] BANDS = {
            {20, 100, DISCHARGING, 2}, {21, 100, DISCHARGING, 3}, {209, 1000, DISCHARGING, 2},
            {100, 100, DISCHARGING, 6}, {101, 100, DISCHARGING, 4},
            {100, 100, BatteryManager.BATTERY_STATUS_CHARGING, 1}};

    /**
     * Each BANDS row holds a level, a scale, a status and the expected picture number. Charging
     * expects picture 1 even at a full level. Discharging rows take the level as a percentage cut
     * toward zero: 209 of 1000 is 20.9, read as 20, so it gives picture 2 like 20 of 100, while 21
     * gives 3. A level of 100 gives 6, and 101 of 100 gives 4.
     */
    @Test
    public void batteryBandsChargingFirstThenLevelCutTowardZero() {
        for (Class<? extends WallpaperService> type : FACES) {
            for (int[] c : BANDS) {
                Host.battery(c[0], c[1], c[2]);
                assertEquals(animal(type) + c[3], face(type, true).pictures().get(0));
            }
        }
    }

    @Test
    public void premiumTextOnlyWhenPreferenceStoresFalse() {
        // With false stored explicitly, each face must show premium_text after its battery
        // picture.
        app.getSharedPreferences(CatService.PREFS_NAME, 0).edit()
                .putBoolean(app.getString(R.string.hasPremiumBoolean), false).commit();
        for (Class<? extends WallpaperService> type : FACES) {
            assertEquals(List.of(animal(type) + "4", "premium_text"), face(type, 45).pictures());
        }
    }

    @Test
    public void ambientPictureAndHandsFollowScreenProtection() {
        for (Class<? extends WallpaperService> type : FACES) {
            // With null the bundle holds only a null key, so neither property is set.
            for (String protection : new String[] {null, WatchFaceService.PROPERTY_LOW_BIT_AMBIENT,
                    WatchFaceService.PROPERTY_BURN_IN_PROTECTION}) {
                Host host = face(type, 45);
                Bundle properties = new Bundle();
                properties.putBoolean(protection, true);
                // The properties arrive before the switch to ambient, so the ambient frame is
                // drawn with them already known.
                engine(host).onPropertiesChanged(properties);
                engine(host).onAmbientModeChanged(true);

                Paint hand = host.record().getDrawnLine(0).paint;
                // No tick dots in ambient mode, whatever the protection.
                assertEquals(0, host.record().getCirclePaintHistoryCount());
                if (protection == null) {
                    assertEquals(List.of(animal(type) + "_ambient"), host.pictures());
                    assertEquals(app.getColor(R.color.darkgray), hand.getColor());
                    assertTrue(hand.isAntiAlias());
                } else {
                    // Under either protection the picture gives way to a black erase, and the
                    // hands become white without anti-aliasing.
                    assertEquals(List.of("fill 0xff000000"), host.pictures());
                    assertEquals(app.getColor(R.color.white), hand.getColor());
                    assertFalse(hand.isAntiAlias());
                }
            }
            // A square face shown interactively draws no tick dots either, unlike the twelve a
            // round face draws.
            assertEquals(0, face(type, false).record().getCirclePaintHistoryCount());
        }
    }

    @Test
    public void batteryChangeReplacesOnlyADifferentPicture() {
        for (Class<? extends WallpaperService> type : FACES) {
            Host host = face(type, 45);
            // Reads a private field of the service by name, so renaming that field breaks this
            // test.
            Object cached = ReflectionHelpers.getField(host.service, "mBackgroundScaledBitmap");
            // 59 percent keeps picture 4, so the very same bitmap object must remain. 90 percent
            // moves to picture 6, and the frame must show it.
            app.sendBroadcast(Host.battery(59, 100, DISCHARGING));
            Host.runFor(1000);
            assertSame(cached, ReflectionHelpers.getField(host.service, "mBackgroundScaledBitmap"));

            app.sendBroadcast(Host.battery(90, 100, DISCHARGING));
            Host.runFor(1000);
            assertEquals(List.of(animal(type) + "6"), host.pictures());
        }
    }

    @Test
    public void receiverRegisteredOnlyWhileVisible() {
        for (Class<? extends WallpaperService> type : FACES) {
            // Shown twice still means one receiver, and hidden twice means none. onDestroy while
            // visible must also unregister.
            Host host = face(type, 45).show(true);
            assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
            host.show(false).show(false);
            assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
            host.show(true).engine.onDestroy();
            assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        }
    }

    private static void assertHand(Host host, int index, float x, float y) {
        assertEquals(x, host.record().getDrawnLine(index).stopX, 0.5f);
        assertEquals(y, host.record().getDrawnLine(index).stopY, 0.5f);
    }

    @Test
    public void handsShowTheTimeInTheNewZone() {
        // UTC is the default zone, so the zone the engine reads at show is known. The broadcast's
        // extra names another zone, which the engine is expected to use until it reads the zone
        // again.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        for (Class<? extends WallpaperService> type : FACES) {
            Host host = face(type, 45); // Robolectric's clock starts at 00:00 UTC
            assertHand(host, 0, 160, 30);
            assertHand(host, 1, 160, 80);
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Kolkata"));
            Host.runFor(1000); // 05:30 there: the minute hand points down, the hour hand halfway past five
            // At 30 minutes the minute hand points down: 160 + 130 = 290.
            assertHand(host, 0, 160, 290);
            // At 5:30 the hour hand is 165 degrees from twelve: 160 + 80·sin 165° ≈ 180.7 and 160
            // − 80·cos 165° ≈ 237.3.
            assertHand(host, 1, 180.7f, 237.3f);
            host.show(false).show(true); // unheard while hidden, so showing re-reads the zone
            // The minute hand is back at midnight's y 30, since the default zone is still UTC.
            assertHand(host, 0, 160, 30);
        }
    }

    @Test
    public void everySecondRedrawOnlyWhileVisibleAndInteractive() {
        for (Class<? extends WallpaperService> type : FACES) {
            Host host = face(type, 45);
            // Visible and interactive, it redraws at least twice in 3000 ms.
            assertTrue(host.framesIn(3000) >= 2);

            engine(host).onAmbientModeChanged(true);
            // Ambient mode stops the timed redraw, so frames then come only from onTimeTick,
            // exactly one per call.
            assertEquals(0, host.framesIn(3000));
            int frames = host.frames;
            engine(host).onTimeTick();
            assertEquals(frames + 1, host.frames);

            engine(host).onAmbientModeChanged(false);
            host.show(false);
            // Hidden, even after leaving ambient mode, it draws no frames. Next, onDestroy while
            // visible must also stop the loop.
            assertEquals(0, host.framesIn(3000));

            host.show(true);
            host.engine.onDestroy();
            assertEquals(0, host.framesIn(3000));
        }
    }
}
