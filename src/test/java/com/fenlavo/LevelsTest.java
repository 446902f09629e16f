/*
 * Plays each shipped level from a fresh activity: it opens the level selector, taps that level's
 * button, feeds the scripted moves, and then checks that the level-completed view is showing.
 */
package com.fenlavo;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Every level file can be finished: U, D, L, R step, X places a stick, W waits for the blast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelsTest {
    static final String[] SOLUTIONS = {
        "RRRRURRRRDDRRRRRRRRDDD",
        "RRRRRDDDLUULURRDDDDDLLLLRRRRUUUUURRRRRRXLLWRRRRLDDDDDLLRRRRRRD",
        "RRRRRRRDDDLLLLLUURRRRURDDDRRRRRUULLLLULDDDDDLLLLLDDDURRRRRRRRRRRRRRRRDD",
    };

    @Test
    public void everyLevelCanBeFinished() {
        // Level numbers start at 1, so level n uses SOLUTIONS[n - 1] and the n-th child of the
        // selector grid.
        for (int level = 1; level <= SOLUTIONS.length; level++) {
            MainActivity activity = Host.start();
            Host.tap(activity, activity.selectedLevelButton);
            Host.tap(activity, activity.levelSelectorGrid.getChildAt(level - 1));
            for (char move : SOLUTIONS[level - 1].toCharArray()) {
                if (move == 'X') {
                    Host.tap(activity, activity.rightDynamiteButton);
                } else if (move == 'W') {
                    Host.waitSeconds(activity, 8);
                } else {
                    // "UDLR".indexOf maps U to 0 through R to 3 to pick the matching key. Any
                    // other letter gives -1 and the array lookup throws, so a script may hold only
                    // U, D, L, R, X and W.
                    Host.step(activity, new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT}["UDLR".indexOf(move)]);
                }
            }
            assertEquals("level " + level, View.VISIBLE, activity.levelCompletedView.getVisibility());
        }
    }
}
