/*
 * Exercises play on a started activity. Most tests tap play, lay out a small board with Host.board
 * and move the player with D-pad keys. They then check tile codes by column and row, along with
 * HUD texts. Fuses, hints and end screens are waited out with Host.waitSeconds or Host.frames. The
 * fields are set afresh before every test.
 */
package com.fenlavo;

import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The jobs of play: a new game, moving, dynamite, undo, finishing a level, losing, the tutorial. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
    MainActivity activity;
    GameBoard game;
    /**
     * The game's tileCodes object, which supplies both the tile codes compared below and the key
     * bindings.
     */
    config.KeyBindings codes;

    @Before
    public void start() {
        activity = Host.start();
        game = activity.game;
        codes = game.tileCodes;
    }

    @Test
    public void playStartsTheFirstLevelFile() {
        Host.tap(activity, activity.playButton);
        assertEquals(View.VISIBLE, activity.playRightView.getVisibility());
        assertEquals(View.GONE, activity.mainView.getVisibility());
        // The first level file needs two gems. It puts the player at column 1, row 3 and a
        // first-stage crack at column 4, row 3.
        assertEquals("0/2", activity.gemCountRight.getText().toString());
        assertEquals(codes.player, game.tiles[1][3]);
        assertEquals(codes.crackedFloor1, game.tiles[4][3]);
    }

    @Test
    public void heldArrowWalksUntilAWallAndKeysMoveToo() {
        Host.tap(activity, activity.playButton);
        // Holding up for 30 frames walks the player from row 3 to row 1 and stops it at the wall.
        // Twenty idle frames after release do not move it.
        Host.hold(activity, activity.rightUpArrowButton, 30);
        assertEquals(codes.player, game.tiles[1][1]);
        Host.frames(activity, 20);
        assertEquals(codes.player, game.tiles[1][1]);
        Host.step(activity, KEYCODE_DPAD_DOWN);
        assertEquals(codes.player, game.tiles[1][2]);
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        Host.step(activity, KEYCODE_DPAD_DOWN);
        assertEquals(codes.player, game.tiles[2][3]);
        assertEquals(codes.floor, game.tiles[1][3]);
        // After the handedness switch the left pad moves the player. A 1-frame press plus 6 frames
        // is one step, from row 3 to row 2 and back.
        Host.tap(activity, activity.rightKeyLayoutButton);
        Host.hold(activity, activity.leftUpArrowButton, 1);
        Host.frames(activity, 6);
        assertEquals(codes.player, game.tiles[2][2]);
        Host.hold(activity, activity.leftDownArrowButton, 1);
        Host.frames(activity, 6);
        assertEquals(codes.player, game.tiles[2][3]);
    }

    @Test
    public void rockSlidesGemIsTakenAndDynamiteGivesFive() {
        Host.tap(activity, activity.playButton);
        Host.board(activity, 2,
                "#######",
                "#PR.G.#",
                "#D....#",
                "#######");
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        assertEquals(codes.rock, game.tiles[3][1]);
        assertEquals(codes.player, game.tiles[2][1]);
        // The first push moved the rock from column 2 to 3. This second push is blocked, because
        // the gem at column 4 stops the rock, so neither the rock nor the player moves.
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        assertEquals(codes.rock, game.tiles[3][1]);
        assertEquals(codes.player, game.tiles[2][1]);
        Host.step(activity, KEYCODE_DPAD_LEFT);
        // Going back to column 1 and then down onto the stick at row 2 gives five sticks, shown on
        // the button. The hint names the left corner while the HUD is on the right.
        Host.step(activity, KEYCODE_DPAD_DOWN);
        assertEquals(5, game.dynamiteCount);
        assertEquals("5", activity.rightDynamiteButton.getText().toString());
        assertEquals(View.VISIBLE, activity.dynamiteIconRight.getVisibility());
        assertEquals(" place dynamites using the \n SPACE or the button in left corner ", activity.rightButton.getText().toString());
        Host.waitSeconds(activity, 1);
        assertEquals(View.VISIBLE, activity.rightButton.getVisibility());
    }

    @Test
    public void stickBurnsDownAndBlastsTheWall() {
        Host.tap(activity, activity.playButton);
        // The stick is picked up at column 2 and placed at column 3, next to the breakable wall at
        // column 4.
        Host.board(activity, 0,
                "########",
                "#PD.%R.#",
                "########");
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        Host.tap(activity, activity.rightDynamiteButton);
        assertEquals(4, game.dynamiteCount);
        // While the player stands on it, the cell is dynamiteUnderPlayer; once the player leaves,
        // it becomes placedDynamite.
        assertEquals(codes.dynamiteUnderPlayer, game.tiles[3][1]);
        Host.step(activity, KEYCODE_DPAD_LEFT);
        Host.step(activity, KEYCODE_DPAD_LEFT);
        assertEquals(codes.placedDynamite, game.tiles[3][1]);
        // Eight seconds outlast the fuse. The wall at column 4 and the stick's own cell clear, the
        // rock at column 5 stays, and the player two cells away survives.
        Host.waitSeconds(activity, 8);
        assertEquals(codes.floor, game.tiles[4][1]);
        assertEquals(codes.floor, game.tiles[3][1]);
        assertEquals(codes.rock, game.tiles[5][1]);
        assertEquals(codes.player, game.tiles[1][1]);
        assertEquals(View.GONE, activity.gameOverView.getVisibility());
    }

    @Test
    public void undoPutsTheGemBack() {
        Host.tap(activity, activity.playButton);
        // The second argument sets two gems as needed, so taking one shows 1/2.
        Host.board(activity, 2,
                "#####",
                "#PG.#",
                "#####");
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        assertEquals(1, game.gemsCollected);
        assertEquals("1/2", activity.gemCountRight.getText().toString());
        // Undo puts the pearl back where it was taken and lowers both the count and its label.
        Host.tap(activity, activity.undoRightButton);
        assertEquals(codes.pearl, game.tiles[2][1]);
        assertEquals(0, game.gemsCollected);
        assertEquals("0/2", activity.gemCountRight.getText().toString());
    }

    @Test
    public void elevatorEndsTheLevelAndNextPlaysTheSecond() {
        Host.tap(activity, activity.playButton);
        // With one gem needed, taking it switches the counter to the elevator prompt, and the next
        // two steps end the level.
        Host.board(activity, 1,
                "#####",
                "#PGE#",
                "#####");
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        assertEquals("go to elevator", activity.gemCountRight.getText().toString());
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        assertEquals(View.VISIBLE, activity.levelCompletedView.getVisibility());
        assertTrue(activity.levelStore.isCompleted(0));
        // The next-level button shows two seconds later. It loads level 2, whose file has a
        // second-stage crack at column 7, row 3.
        Host.waitSeconds(activity, 2);
        assertEquals(View.VISIBLE, activity.playNextLevelButton.getVisibility());
        Host.tap(activity, activity.playNextLevelButton);
        assertEquals(2, game.levelNumber);
        assertEquals(codes.crackedFloor2, game.tiles[7][3]);
        assertEquals(View.VISIBLE, activity.playRightView.getVisibility());
    }

    @Test
    public void pitEndsTheGameAndItsButtonLeadsToTheMenu() {
        Host.tap(activity, activity.playButton);
        Host.board(activity, 1,
                "####",
                "#P2#",
                "####");
        // Walking onto the 2 cell ends the game. The game-over view appears on the next frame,
        // with its button hidden for two seconds.
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        Host.frames(activity, 1);
        assertEquals(View.VISIBLE, activity.gameOverView.getVisibility());
        assertEquals(View.INVISIBLE, activity.gameOverButton.getVisibility());
        Host.waitSeconds(activity, 2);
        assertEquals(View.VISIBLE, activity.gameOverButton.getVisibility());
        Host.tap(activity, activity.gameOverButton);
        assertEquals(View.VISIBLE, activity.mainView.getVisibility());
    }

    @Test
    public void tutorialLeadsThroughEveryStepBackToTheMenu() {
        // rankingButton opens the tutorial board. Its first hint asks to pick up dynamite, and one
        // step right does it.
        Host.tap(activity, activity.rankingButton);
        Host.frames(activity, 1);
        assertEquals(" pick up dynamite ", activity.rightButton.getText().toString());
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        assertTrue(activity.rightButton.getText().toString().contains("place a dynamite next to the rock"));
        for (int key : new int[] {KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP}) {
            Host.step(activity, key);
        }
        Host.tap(activity, activity.rightDynamiteButton);
        Host.frames(activity, 1);
        assertEquals(" go far away from dynamite ", activity.rightButton.getText().toString());
        // Three steps left, then the full fuse. After the blast the hint turns to pushing the
        // rock.
        for (int i = 0; i < 3; i++) {
            Host.step(activity, KEYCODE_DPAD_LEFT);
        }
        Host.waitSeconds(activity, 8);
        assertEquals(" push the rock over the pit ", activity.rightButton.getText().toString());
        for (int i = 0; i < 6; i++) {
            Host.step(activity, KEYCODE_DPAD_RIGHT);
        }
        // Six steps right push the rock over the pit, leaving floor at column 10, row 4; the hint
        // changes a frame later.
        assertEquals(codes.floor, game.tiles[10][4]);
        Host.frames(activity, 1);
        assertEquals(" place a dynamite at the breakable wall ", activity.rightButton.getText().toString());
        for (int key : new int[] {KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN}) {
            Host.step(activity, key);
        }
        Host.tap(activity, activity.rightDynamiteButton);
        // The second stick lies under the player at column 12, row 6.
        assertEquals(codes.dynamiteUnderPlayer, game.tiles[12][6]);
        Host.step(activity, KEYCODE_DPAD_LEFT);
        Host.step(activity, KEYCODE_DPAD_LEFT);
        Host.waitSeconds(activity, 8);
        assertEquals(" pick up treasure ", activity.rightButton.getText().toString());
        for (int i = 0; i < 4; i++) {
            Host.step(activity, KEYCODE_DPAD_RIGHT);
        }
        // Four steps right take the treasure and switch the hint to the elevator. One step right
        // and five up reach it, which ends the tutorial on the main menu instead of a
        // level-completed screen.
        assertEquals(" elevator has activated, go there ", activity.rightButton.getText().toString());
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        for (int i = 0; i < 5; i++) {
            Host.step(activity, KEYCODE_DPAD_UP);
        }
        assertEquals(View.VISIBLE, activity.mainView.getVisibility());
        assertEquals(View.GONE, activity.playRightView.getVisibility());
    }
}
