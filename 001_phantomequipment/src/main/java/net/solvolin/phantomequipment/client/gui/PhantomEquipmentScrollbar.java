/*
 * Handles left-button dragging of a vertical scrollbar thumb and converts between line scroll
 * offsets and thumb pixel positions. forLineScroll builds a Metrics snapshot for the current
 * layout. The mouse handlers read that snapshot and report new scroll values through the supplied
 * IntConsumer. Between calls, the only state kept is whether a drag is active and where in the
 * thumb it was grabbed, so mouseClicked must start a drag before mouseDragged does anything, and
 * mouseReleased ends it.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.function.IntConsumer;

final class PhantomEquipmentScrollbar {
    /**
     * Widens the hit area by two pixels on each side horizontally, but not vertically.
     */
    private static final int HIT_PADDING = 2;

    private boolean dragging;
    /**
     * Distance from the thumb top to the grab point, kept for the whole drag so the thumb does not
     * jump under the pointer.
     */
    private double grabOffset;

    /**
     * A click on the thumb keeps the grab point. A click on the track centres the thumb on the
     * pointer and scrolls at once.
     */
    boolean mouseClicked(double mouseX, double mouseY, int button, Metrics metrics, IntConsumer scrollSetter) {
        if (button != 0 || !metrics.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        if (mouseY >= metrics.thumbTop() && mouseY < metrics.thumbBottom()) {
            grabOffset = mouseY - metrics.thumbTop();
        } else {
            grabOffset = metrics.thumbHeight() / 2.0D;
            // Example: with thumbHeight 20, a click at y 150 gives grabOffset 10 and a requested
            // thumb top of 140.
            scrollSetter.accept(metrics.scrollForThumbTop(mouseY - grabOffset));
        }
        dragging = true;
        return true;
    }

    boolean mouseDragged(double mouseY, int button, Metrics metrics, IntConsumer scrollSetter) {
        if (button != 0 || !dragging) {
            return false;
        }
        scrollSetter.accept(metrics.scrollForThumbTop(mouseY - grabOffset));
        return true;
    }

    boolean mouseReleased(int button) {
        if (button != 0 || !dragging) {
            return false;
        }
        dragging = false;
        return true;
    }

    boolean isDragging() {
        return dragging;
    }

    /**
     * Example: top 0, bottom 100, visibleLines 10, totalLines 40, scroll 15 and minimum 8 give
     * maxScroll 30, thumbHeight 100*10/40=25, travel 75 and thumbTop 75*15/30=37.
     */
    static Metrics forLineScroll(
            int x,
            int width,
            int top,
            int bottom,
            int visibleLines,
            int totalLines,
            int scroll,
            int minimumThumbHeight
    ) {
        int trackHeight = Math.max(0, bottom - top);
        int safeVisibleLines = Math.max(1, visibleLines);
        int safeTotalLines = Math.max(0, totalLines);
        int maxScroll = Math.max(0, safeTotalLines - safeVisibleLines);
        // With nothing to scroll or no track, the Metrics is invisible because maxScroll is 0 or
        // bottom is not above top. Returning here also avoids dividing by maxScroll 0 further
        // down.
        if (trackHeight <= 0 || maxScroll <= 0) {
            return new Metrics(x, Math.max(1, width), top, bottom, top, trackHeight, maxScroll);
        }

        // The minimum is capped at the track height so the clamp range stays valid.
        int minimum = Math.min(Math.max(1, minimumThumbHeight), trackHeight);
        int proportional = trackHeight * safeVisibleLines / Math.max(1, safeTotalLines);
        int thumbHeight = clamp(proportional, minimum, trackHeight);
        int thumbTravel = Math.max(0, trackHeight - thumbHeight);
        int clampedScroll = clamp(scroll, 0, maxScroll);
        int thumbTop = top + thumbTravel * clampedScroll / maxScroll;
        return new Metrics(x, Math.max(1, width), top, bottom, thumbTop, thumbHeight, maxScroll);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    record Metrics(int x, int width, int top, int bottom, int thumbTop, int thumbHeight, int maxScroll) {
        boolean visible() {
            return maxScroll > 0 && bottom > top;
        }

        int thumbBottom() {
            return thumbTop + thumbHeight;
        }

        boolean isMouseOver(double mouseX, double mouseY) {
            return visible()
                    && mouseX >= x - HIT_PADDING
                    && mouseX < x + width + HIT_PADDING
                    && mouseY >= top
                    && mouseY < bottom;
        }

        /**
         * Inverts the thumb mapping with round-to-nearest. Continuing the example, maximumThumbTop
         * 75 and a requested top of 37 give 37/75*30=14.8, which rounds back to scroll 15.
         */
        int scrollForThumbTop(double requestedThumbTop) {
            int maximumThumbTop = bottom - thumbHeight;
            // Guards the division when the thumb fills the whole track.
            if (maxScroll <= 0 || maximumThumbTop <= top) {
                return 0;
            }
            double clampedThumbTop = Math.max(top, Math.min(maximumThumbTop, requestedThumbTop));
            double ratio = (clampedThumbTop - top) / (maximumThumbTop - top);
            return clamp((int) Math.floor(ratio * maxScroll + 0.5D), 0, maxScroll);
        }
    }
}
