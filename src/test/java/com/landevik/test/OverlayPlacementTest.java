/*
 * Checks OverlayPlacement's static arithmetic directly, without Robolectric. petPosition is tried
 * with 400 by 500 against 320 by 470. place is tried with its eleven arguments, with the final
 * flag off and on. Each result is compared as a whole int array.
 */
package com.landevik.test;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class OverlayPlacementTest {
    @Test public void petPositionIsZeroWhenTheWindowIsLarger() {
        assertArrayEquals(new int[]{0, 0}, OverlayPlacement.petPosition(10, 10, 400, 500, 320, 470));
    }

    @Test public void placeKeepsTheRightAndBottomEdgesUnlessTheWindowOverflows() {
        assertArrayEquals(new int[]{700, 250, 0, 0}, OverlayPlacement.place(500, 100, 400, 300, 1000, 800, 200, 150, 200, 150, false));
        assertArrayEquals(new int[]{0, 600, 1, 1}, OverlayPlacement.place(-50, 600, 400, 300, 1000, 800, 200, 150, 200, 150, false));
    }

    @Test public void placeUsesTheRealSizeWhenAnchored() {
        assertArrayEquals(new int[]{650, 220, 0, 0}, OverlayPlacement.place(500, 100, 400, 300, 1000, 800, 200, 150, 250, 180, true));
    }
}
