/*
 * Stand-in for CanvasWatchFaceService of the Wear support library, which no registry serves. Its
 * engine draws a frame on invalidate(): it locks the surface holder's canvas, lets onDraw paint
 * the surface frame and posts the canvas. With no canvas to lock, the frame is skipped.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    public class Engine extends WatchFaceService.Engine {

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /**
         * Draws at once; the library's engine only schedules a draw for later.
         */
        public void invalidate() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                onDraw(canvas, holder.getSurfaceFrame());
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
