/*
 * Stand-in for WatchFaceStyle of the Wear support library, which no registry serves: the builder
 * with the setters and constants that CatService and PigService use.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 2;

    private final Service service;
    private int cardPeekMode;
    private int backgroundVisibility;
    private int viewProtection;
    private boolean showSystemUiTime = true;

    private WatchFaceStyle(Service service) {
        this.service = service;
    }

    public static class Builder {
        private final WatchFaceStyle style;

        public Builder(Service service) {
            style = new WatchFaceStyle(service);
        }

        public Builder setCardPeekMode(int cardPeekMode) {
            style.cardPeekMode = cardPeekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            style.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setViewProtection(int viewProtection) {
            style.viewProtection = viewProtection;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            style.showSystemUiTime = showSystemUiTime;
            return this;
        }

        /**
         * Returns the builder's single style, so setters called later still change it; the library
         * builds a new style on each call.
         */
        public WatchFaceStyle build() {
            return style;
        }
    }
}
