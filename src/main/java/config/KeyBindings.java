/*
 * Plain public fields with defaults. MainActivity's onKeyDown fills the key slots and labels, and
 * its option toggles change controlType and rightHanded, each followed by game.saveKeys.
 */
package config;

import android.view.KeyEvent;

/**
 * Settings and codes the game reads through GameBoard.tileCodes: tile codes stored in the level
 * files, movement directions, the bound keys with their labels, and the control options that the
 * keyset file keeps.
 */
public class KeyBindings {
    public String keysetFileName = "keyset.dat";
    public String levelFolder = "levels";
    public int initialLevel = 1;

    // Tile codes of the level files. Saves keep four digits, so every code stays below 10000.
    public int solidWall = 1, breakableWall = 2, floor = 3;
    public int crackedFloor1 = 4, crackedFloor2 = 5, crackedFloor3 = 6;
    public int dynamite = 7, placedDynamite = 8, dynamiteUnderPlayer = 9, rock = 10;
    public int pearl = 11, coin = 12, diamond = 13, elevator = 14, player = 15;

    public int dirUp = 1, dirDown = 2, dirLeft = 3, dirRight = 4;

    public int keyUp = KeyEvent.KEYCODE_DPAD_UP, keyDown = KeyEvent.KEYCODE_DPAD_DOWN;
    public int keyLeft = KeyEvent.KEYCODE_DPAD_LEFT, keyRight = KeyEvent.KEYCODE_DPAD_RIGHT;
    public int keySetTrap = KeyEvent.KEYCODE_SPACE, keyUndo = KeyEvent.KEYCODE_U;
    /**
     * The default labels match what onKeyDown builds for these keys: constant names without the
     * KEYCODE_ prefix, and the letter itself for U.
     */
    public String keyUpMs = "DPAD_UP", keyDownMs = "DPAD_DOWN", keyLeftMs = "DPAD_LEFT";
    public String keyRightMs = "DPAD_RIGHT", keySetTrapMs = "SPACE", keyUndoMs = "U";

    public boolean rightHanded = true;
    /**
     * Static, so code can compare against KeyBindings.KEYBOARD without an instance.
     */
    public static final int TOUCHSCREEN = 0, KEYBOARD = 1;
    public int controlType = TOUCHSCREEN;

    // The key slot waiting for a key press in the options (0 = none), A up to F undo.
    public int currentColor = 0;
    /**
     * All nonzero, since 0 means no slot waits. onKeyDown maps B to left, C to right, D to down
     * and E to set trap, which differs from the field order up, down, left, right.
     */
    public int colorA = 1, colorB = 2, colorC = 3, colorD = 4, colorE = 5, colorF = 6;
}
