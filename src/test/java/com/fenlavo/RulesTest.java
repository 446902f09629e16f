/*
 * Each test plays one rule on a tiny board laid out by Host.board. The play button has already
 * started a game, so every test begins inside a level. The last two tests check what comes back
 * through the save store, and how start handles an unreadable keyset file.
 */
package com.fenlavo;

import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The rules the jobs rest on, played on small boards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    MainActivity activity;
    GameBoard game;
    config.KeyBindings codes;

    @Before
    public void start() {
        activity = Host.start();
        game = activity.game;
        codes = game.tileCodes;
        Host.tap(activity, activity.playButton);
    }

    @Test
    public void rockPushedIntoACrackLowersItOneStage() {
        // Pushing the rock onto a crack of stage 3, 2 or 1 lowers that cell one stage, with stage
        // 1 turning to floor. The rock does not stay on the cell, and the player takes the rock's
        // old cell.
        String[] stages = {"3", "2", "1"};
        int[] after = {codes.crackedFloor2, codes.crackedFloor1, codes.floor};
        for (int i = 0; i < stages.length; i++) {
            Host.board(activity, 1,
                    "######",
                    "#PR" + stages[i] + ".#",
                    "######");
            Host.step(activity, KEYCODE_DPAD_RIGHT);
            assertEquals(after[i], game.tiles[3][1]);
            assertEquals(codes.player, game.tiles[2][1]);
        }
    }

    @Test
    public void pushIntoAWallARockOrAGemMovesNothing() {
        // A wall, a rock, a gem and a breakable wall all block the push, so neither rock nor
        // player moves.
        for (String blocker : new String[] {"#", "R", "G", "%"}) {
            Host.board(activity, 1,
                    "######",
                    "#PR" + blocker + ".#",
                    "######");
            Host.step(activity, KEYCODE_DPAD_RIGHT);
            assertEquals(codes.player, game.tiles[1][1]);
            assertEquals(codes.rock, game.tiles[2][1]);
        }
    }

    @Test
    public void blastAtThePlayersFeetEndsTheGame() {
        Host.board(activity, 1,
                "#####",
                "#PD.#",
                "#####");
        // The step takes the stick. Placing it at the player's own cell and staying there ends the
        // game when it blows.
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        Host.tap(activity, activity.rightDynamiteButton);
        Host.waitSeconds(activity, 8);
        assertEquals(View.VISIBLE, activity.gameOverView.getVisibility());
    }

    @Test
    public void undoWaitsForTheBlastThenRestoresTheWallAndTheStick() {
        Host.board(activity, 1,
                "######",
                "#.PD%#",
                "######");
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        Host.tap(activity, activity.rightDynamiteButton);
        Host.step(activity, KEYCODE_DPAD_LEFT);
        Host.step(activity, KEYCODE_DPAD_LEFT);
        // Undo while the fuse burns leaves the count at 4. After the blast, the same button undoes
        // the placement, bringing back the wall, the empty cell and five sticks.
        Host.tap(activity, activity.undoRightButton);
        assertEquals(4, game.dynamiteCount);
        Host.waitSeconds(activity, 8);
        assertEquals(codes.floor, game.tiles[4][1]);
        Host.tap(activity, activity.undoRightButton);
        assertEquals(codes.breakableWall, game.tiles[4][1]);
        assertEquals(codes.floor, game.tiles[3][1]);
        assertEquals(5, game.dynamiteCount);
        assertEquals("5", activity.rightDynamiteButton.getText().toString());
    }

    @Test
    public void saveReadsBackAndABrokenNumberingKeepsWhatCameBefore() {
        Host.board(activity, 3,
                "######",
                "#P3R%#",
                "#GE2D#",
                "######");
        game.gemsCollected = 2;
        game.dynamiteCount = 4;
        game.saveGame("test.sav");
        // The board is 48 by 48. Every column is copied before the load overwrites tiles.
        int[][] saved = new int[48][];
        for (int x = 0; x < 48; x++) {
            saved[x] = game.tiles[x].clone();
        }
        // A one-cell board and zeroed counters make sure the load, not leftover state, supplies
        // every checked value.
        Host.board(activity, 9, "P");
        game.gemsCollected = 0;
        game.dynamiteCount = 0;
        game.parseLevel(game.saveStore.read("test.sav"));
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                // The gem at column 1, row 2 may come back as a pearl, coin or diamond, so only
                // its kind is checked; every other cell must match exactly.
                if (x == 1 && y == 2) {
                    assertTrue(game.tiles[x][y] == codes.pearl || game.tiles[x][y] == codes.coin || game.tiles[x][y] == codes.diamond);
                } else {
                    assertEquals(saved[x][y], game.tiles[x][y]);
                }
            }
        }
        assertEquals(3, game.gemsNeeded);
        assertEquals(2, game.gemsCollected);
        assertEquals(4, game.dynamiteCount);
        assertEquals(1, game.levelNumber);

        // The keys run 1, 2, 4, 5, 6 with 3 missing. The entries before the gap set gemsCollected
        // to 7, while those after it are not read, so dynamiteCount keeps the 4 loaded above.
        String gap = "{\"1\":\"gyujtott\",\"2\":\"7\",\"4\":\"1\",\"5\":\"dinamitokszama\",\"6\":\"9\"}";
        game.parseLevel(Base64.encodeToString(gap.getBytes(), Base64.DEFAULT));
        assertEquals(7, game.gemsCollected);
        assertEquals(4, game.dynamiteCount);
    }

    @Test
    public void unreadableKeysetLeavesTheDefaults() throws Exception {
        // Junk is written to the keyset file before a fresh start, which must fall back to the
        // default bindings and right-handed play.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), codes.keysetFileName))) {
            out.write("not a keyset".getBytes());
        }
        activity = Host.start();
        assertEquals(new config.KeyBindings().keyUp, activity.game.tileCodes.keyUp);
        assertTrue(activity.game.tileCodes.rightHanded);
    }
}
