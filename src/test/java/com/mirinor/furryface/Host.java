/*
 * Runs a wallpaper or watch-face service under Robolectric as the system would and reports what
 * its engine drew. The constructor builds the service and engine. It swaps the holder's surface
 * for one that hands out fresh bitmap canvases and keeps each posted canvas in frame and frames,
 * then calls onCreate. Tests post the sticky battery intent with battery() before building a Host,
 * so the engine finds it when shown. They then drive visibility with show() and time with idle()
 * and runFor(). pictures(), fill() and describe() all read the shadow of the last posted frame,
 * which stays null until the engine posts one.
 */
package com.mirinor.furryface;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;
import com.caverock.androidsvg.SVG;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part, which the system plays on a device: it keeps the sticky battery intent,
 * creates a service, takes its engine, gives the engine's surface holder a surface to draw on and
 * a frame size, and runs the main looper. Everything drawn is the services' own doing.
 */
class Host {
    /**
     * Width and height of every canvas handed out and of the reported surface frame; the hand
     * positions in WatchFaceTest, with their centre at 160, follow from it.
     */
    static final int SIZE = 320;

    final WallpaperService service;
    final WallpaperService.Engine engine;
    /** The last canvas the engine posted, with Robolectric's record of what was drawn on it. */
    Canvas frame;
    /**
     * Only ever increased; framesIn() works on differences of it.
     */
    int frames;

    Host(Class<? extends WallpaperService> type) {
        service = Robolectric.setupService(type);
        engine = service.onCreateEngine();
        BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        // lockCanvas never reaches a real buffer: every call makes a new blank bitmap canvas, so a
        // frame never shows what an earlier one drew.
        holder.mSurface = new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                // The dirty rectangle is ignored; the whole SIZE square is always given.
                return new Canvas(Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888));
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // Only the latest canvas is kept, and every reader below inspects this one.
                frame = canvas;
                frames++;
            }
        };
        holder.setSurfaceFrameSize(SIZE, SIZE);
        // The field is private to the framework engine, so it is set through reflection. It is
        // set, like the surface and frame size, before onCreate, so the engine has them from its
        // first callback.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        engine.onCreate(holder);
    }

    /** The device's battery state, kept sticky as the system keeps it. */
    static Intent battery(int level, int scale, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
        // Being sticky, the intent goes at once to any receiver registered later for this action,
        // which is how a newly shown engine learns the level. idle() lets receivers that are
        // already registered handle it now.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        idle();
        // Returned so a test can also send it as a plain broadcast to a receiver that is already
        // registered.
        return intent;
    }

    Host show(boolean visible) {
        // The idle() after the callback lets posted draws and registrations run before the caller
        // inspects the frame. Returning this lets calls chain, as in show(false).show(true).
        engine.onVisibilityChanged(visible);
        idle();
        return this;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void runFor(long ms) {
        // Advances the looper clock by ms and runs every message that falls due meanwhile;
        // WallpaperTest, for example, expects 10 frames in runFor(100).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the looper for this long and counts the frames the engine posted meanwhile. */
    int framesIn(long ms) {
        int before = frames;
        runFor(ms);
        return frames - before;
    }

    ShadowLegacyCanvas record() {
        // Each reader calls this afresh, so it sees whichever frame is the latest at that moment.
        return Shadow.extract(frame);
    }

    /** Pictures in drawing order: bitmaps by their resource, SVG pictures by their colour. */
    List<String> pictures() {
        List<String> names = new ArrayList<>();
        // Group 1 is the resource name of a drawn bitmap and group 2 is the hex colour of an
        // erase, so a black erase gives "fill 0xff000000".
        Matcher bitmap = Pattern.compile("drawable/(\\w+)|erased with (0x\\w+)").matcher(record().getDescription());
        while (bitmap.find()) {
            names.add(bitmap.group(1) != null ? bitmap.group(1) : "fill " + bitmap.group(2));
        }
        // Path entries always come after all bitmap and erase entries, whatever the order in which
        // the two kinds were drawn.
        for (int i = 0; i < record().getPathPaintHistoryCount(); i++) {
            names.add(svgPainting(record().getDrawnPathPaint(i).getColor()));
        }
        return names;
    }

    /** The colour of the canvas fill, or null when the frame has none. */
    String fill() {
        // drawColor is recorded as a signed decimal int, hence the optional minus sign; -1 parses
        // and prints as #FFFFFFFF. Only the first such call counts.
        Matcher color = Pattern.compile("draw color (-?\\d+)").matcher(record().getDescription());
        return color.find() ? hex(Integer.parseInt(color.group(1))) : null;
    }

    String describe() {
        StringBuilder text = new StringBuilder("pictures " + pictures() + ", fill " + fill());
        // Lines, then dots, then paths, each kind in the order it was drawn.
        for (int i = 0; i < record().getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = record().getDrawnLine(i);
            text.append(String.format(", line (%.0f,%.0f)-(%.0f,%.0f) %s", line.startX, line.startY,
                    line.stopX, line.stopY, hex(line.paint.getColor())));
        }
        for (int i = 0; i < record().getCirclePaintHistoryCount(); i++) {
            ShadowCanvas.CirclePaintHistoryEvent dot = record().getDrawnCircle(i);
            text.append(String.format(", dot (%.0f,%.0f) %s", dot.centerX, dot.centerY, hex(dot.paint.getColor())));
        }
        for (int i = 0; i < record().getPathPaintHistoryCount(); i++) {
            text.append(", path ").append(hex(record().getDrawnPathPaint(i).getColor()));
        }
        return text.toString();
    }

    static String hex(int color) {
        // Eight upper-case hex digits with alpha first, so a negative int such as -16777216 prints
        // as #FF000000.
        return String.format("#%08X", color);
    }

    /** The drawable whose SVG paints in this colour. */
    private String svgPainting(int color) {
        // Renders every drawable onto a 1x1 canvas and compares the colour of its first painted
        // path. Two SVGs whose first paths share a colour resolve to whichever getFields() lists
        // first.
        for (Field drawable : R.drawable.class.getFields()) {
            try {
                Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                SVG.getFromResource(service.getResources(), drawable.getInt(null)).renderToCanvas(canvas);
                if (Shadow.<ShadowLegacyCanvas>extract(canvas).getDrawnPathPaint(0).getColor() == color) {
                    return drawable.getName();
                }
            } catch (Exception notAnSvg) {
                // A bitmap, or a picture only a watch has.
            }
        }
        // No drawable matched, so the entry is the raw colour, formatted as describe() formats it.
        return hex(color);
    }
}
