/*
 * Static helpers that clamp overlay window positions in screen pixels, keeping windows inside the
 * screen even when their size changes.
 */
package com.landevik.test;

public final class OverlayPlacement {
    private OverlayPlacement() {}
    public static int[] petPosition(int x, int y, int width, int height, int screenWidth, int screenHeight) {
        // A window larger than the screen pins to 0: width 500 on a 400 screen gives maxX 0.
        int maxX = Math.max(0, screenWidth - width), maxY = Math.max(0, screenHeight - height);
        return new int[]{Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y))};
    }

    // Returns the clamped position plus two flags telling which edges the window was anchored to
    public static int[] place(int x, int y, int oldW, int oldH, int screenW, int screenH, int newW, int newH, int realW, int realH, boolean leftAnchor) {
        boolean overflowsLeft = x < 0, overflowsBottom = y + oldH > screenH;
        // Keeps the right edge fixed: x 100, oldW 200, newW 150 gives 150, right edge still 300.
        int nextX = overflowsLeft ? Math.max(0, x) : Math.min(screenW - newW, x + oldW - newW);
        int nextY = overflowsBottom ? y : y + oldH - newH;
        nextX = Math.max(0, Math.min(Math.max(0, screenW - newW), nextX));
        nextY = Math.max(0, Math.min(Math.max(0, screenH - newH), nextY));
        int w = leftAnchor ? realW : newW, h = leftAnchor ? realH : newH;
        // With leftAnchor the real size replaces the new size, shifting only axes that did not
        // overflow.
        if (!overflowsLeft) nextX = nextX + newW - w;
        if (!overflowsBottom) nextY = nextY + newH - h;
        nextX = Math.max(0, Math.min(Math.max(0, screenW - w), nextX));
        nextY = Math.max(0, Math.min(Math.max(0, screenH - h), nextY));
        return new int[]{nextX, nextY, overflowsLeft ? 1 : 0, overflowsBottom ? 1 : 0};
    }
}
