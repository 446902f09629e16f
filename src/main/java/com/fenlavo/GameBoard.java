package com.fenlavo;

import IOKeyset.KeysetObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import config.KeyBindings;
import config.LayeredTile;
import undo.UndoSnapshot;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameBoard {
    /**
     * Undo stack: saveUndo appends, undo restores and removes the last entry, and startNewGame and
     * startTutorial empty it.
     */
    public ArrayList<UndoSnapshot> history = new ArrayList<UndoSnapshot>();
    /**
     * Detonation requests per cell: tickFuses sets a cell to 1 when its fuse runs out,
     * tickExplosions calls explodeAt for any cell above 0, and clearCell sets it back to 0 when
     * the cell is blasted.
     */
    public long[][] tileTimers = new long[48][48];
    public int levelNumber = 1;
    int stepCount = 0;
    Context context;
    // tiles[tileX][tileY] stores the level tile codes from level files.
    public int[][] tiles = new int[48][48];
    /**
     * Remaining blast frames per cell; clearCell starts it at explosionSprite.frameCount - 1 and
     * tickExplosions lowers it by one per call, while drawTile shows frame frameCount minus the
     * timer, so a 10-frame sprite plays frames 1 up to 9.
     */
    public int[][] explosionTimers = new int[48][48];
    /**
     * Fuse frames left for placed dynamite, started at fuseSprite.frameCount - 1 by placeDynamite
     * and lowered by tickFuses; drawTile only draws the fuse while it is above 0.
     */
    public int[][] fuseTimers = new int[48][48];
    Random rng;
    FileStore saveStore;
    String saveFileName = "save.sav";
    public IOKeyset.KeysetStore keyStore;
    KeyBindings tileCodes;
    public String levelData;
    /**
     * messageTimer is the number of blinkMessage calls for which the message buttons stay visible;
     * gemsNeeded is the gem target read from the level or save data.
     */
    public int gemsNeeded = 0, messageTimer;
    /**
     * hasSave follows the save file through checkSave; paused is cleared when a game is started,
     * resumed or saved.
     */
    Boolean hasSave = false, paused = false;
    /**
     * dynamitesPerPickup is added to dynamiteCount for each dynamite tile the player walks onto.
     */
    public int dynamiteCount = 0, gemsCollected = 0, dynamitesPerPickup = 5;
    /**
     * playerRow indexes the first tiles dimension and playerCol the second; viewOffsetX and
     * viewOffsetY are the tile coordinates of the top-left drawn cell, and originX and originY the
     * pixel position of that cell, set one tile off the canvas in the constructor.
     */
    public int viewOffsetX = 0, viewOffsetY = 0, originX = 0, originY = 0, playerRow = 0, playerCol = 0;
    /**
     * animOffsetX and animOffsetY shift every tile while the player slides; moveAnimFrames counts
     * down from moveAnimLength after each step, and movePlayer only starts a new step once it is
     * 0.
     */
    public int animOffsetX = 0, animOffsetY = 0, moveAnimFrames = 0, moveAnimLength = 8;
    public long pendingTime;
    public boolean tutorialMode = false;
    /**
     * pendingDirection is the held direction that update turns into a step each time the previous
     * slide has finished; facing is the direction of the last step attempt, whether it moved or
     * was blocked.
     */
    public int tutorialStep = 0, facing = 0, pendingDirection = 0;
    /**
     * trapX and trapY are the pixel position of the player cell and exitRow and exitCol its tile
     * coordinates, written by drawTile when it draws the player code, so they keep their old
     * values while the player stands on a cell that does not hold that code.
     */
    int trapX = 0, trapY = 0, exitRow = 0, exitCol = 0;
    Sprite floorSprite, crackedFloorSprite1, crackedFloorSprite2, crackedFloorSprite3;
    LayeredTile crackAnim1, crackAnim2, crackAnim3;
    Sprite frameSprite, fuseSprite, unbreakableWallSprite, breakableWallSprite;
    Sprite playerUpSprite, playerDownSprite, playerRightSprite, playerLeftSprite;
    Sprite playerPushUpSprite, playerPushDownSprite, playerPushRightSprite, playerPushLeftSprite;
    Sprite rockSprite, dynamiteSprite, pearlSprite, coinSprite, diamondSprite;
    Sprite elevatorSprite, explosionSprite;
    Sprite elevatorAnimSprite;
    LayeredTile rockAnim, pearlAnim, dynamiteAnim, coinAnim, diamondAnim;
    Sprite logoPearlSprite, logoHunterSprite, logoTheSprite;
    /**
     * pendingLevelWin, pendingComplete, pendingSwitch and pendingPush are effects held back until
     * the slide reaches moveAnimFrames == 1 in update.
     */
    boolean won = false, lost = false, running = false, pendingLevelWin = false, pendingComplete = false, pendingSwitch = false, pendingPush = false, elevatorMessageShown = false;
    /**
     * Destination cell of the rock being pushed, read when pendingSwitch or pendingPush is applied
     * in update.
     */
    int pendingRow = 0, pendingCol = 0;
    String messageText;

    /**
     * The sprite tiles read tileSize from the context, so it must be the MainActivity; keys are
     * loaded before tileCodes' key fields are read, and the level list is loaded from
     * tileCodes.levelFolder so loadLevel can index it by levelNumber.
     */
    public GameBoard(Context c) {
        context = c;
        rng = new Random();
        saveStore = new FileStore(context);
        tileCodes = new KeyBindings();
        keyStore = new IOKeyset.KeysetStore(context, tileCodes.keysetFileName);
        loadKeys();
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                tileTimers[x][y] = 0;
                explosionTimers[x][y] = 0;
                fuseTimers[x][y] = 0;
            }
        }

        if (stepCount == 0) stepCount = 1;

        saveStore.loadLevelList(tileCodes.levelFolder);

        // A fresh board faces up until the first step attempt changes facing.
        facing = tileCodes.dirUp;
        floorSprite = new Sprite(context, R.drawable.padlo, false);
        crackedFloorSprite1 = new Sprite(context, R.drawable.padlo_lyukas1, false);
        crackedFloorSprite2 = new Sprite(context, R.drawable.padlo_lyukas2, false);
        crackedFloorSprite3 = new Sprite(context, R.drawable.padlo_lyukas3, false);
        // Each LayeredTile pairs an item bitmap with the floor bitmap at the activity's tile size,
        // so drawTile draws such a cell with one call.
        crackAnim1 = new LayeredTile(crackedFloorSprite1.getBitmap(), floorSprite.getBitmap(), ((MainActivity)context).tileSize);
        crackAnim2 = new LayeredTile(crackedFloorSprite2.getBitmap(), floorSprite.getBitmap(), ((MainActivity)context).tileSize);
        crackAnim3 = new LayeredTile(crackedFloorSprite3.getBitmap(), floorSprite.getBitmap(), ((MainActivity)context).tileSize);
        frameSprite = new Sprite(context, R.drawable.frame, false);
        fuseSprite = new Sprite(context, R.drawable.dinamit_anim, false);
        unbreakableWallSprite = new Sprite(context, R.drawable.fal_torhetetlen, false);
        breakableWallSprite = new Sprite(context, R.drawable.fal_torheto, false);
        playerUpSprite = new Sprite(context, R.drawable.jatekos_fel, false);
        playerDownSprite = new Sprite(context, R.drawable.jatekos_le, false);
        playerRightSprite = new Sprite(context, R.drawable.jatekos_jobb, false);
        playerLeftSprite = new Sprite(context, R.drawable.jatekos_bal, false);
        playerPushUpSprite = new Sprite(context, R.drawable.jatekos_tol_fel, false);
        playerPushDownSprite = new Sprite(context, R.drawable.jatekos_tol_le, false);
        playerPushRightSprite = new Sprite(context, R.drawable.jatekos_tol_jobb, false);
        playerPushLeftSprite = new Sprite(context, R.drawable.jatekos_tol_bal, false);
        explosionSprite = new Sprite(context, R.drawable.robbanas, false);
        elevatorSprite = new Sprite(context, R.drawable.elevator, false);
        rockSprite = new Sprite(context, R.drawable.ko, false);
        rockAnim = new LayeredTile(rockSprite.getBitmap(), floorSprite.getBitmap(), ((MainActivity)context).tileSize);
        dynamiteSprite = new Sprite(context, R.drawable.dinamit, false);
        dynamiteAnim = new LayeredTile(dynamiteSprite.getBitmap(), floorSprite.getBitmap(), ((MainActivity)context).tileSize);
        pearlSprite = new Sprite(context, R.drawable.gyongy, false);
        pearlAnim = new LayeredTile(pearlSprite.getBitmap(), floorSprite.getBitmap(), ((MainActivity)context).tileSize);
        elevatorAnimSprite = new Sprite(context, R.drawable.elevator_anim, false);
        coinSprite = new Sprite(context, R.drawable.penz, false);
        coinAnim = new LayeredTile(coinSprite.getBitmap(), floorSprite.getBitmap(), ((MainActivity)context).tileSize);
        diamondSprite = new Sprite(context, R.drawable.gyemant, false);
        diamondAnim = new LayeredTile(diamondSprite.getBitmap(), floorSprite.getBitmap(), ((MainActivity)context).tileSize);
        logoPearlSprite = new Sprite(context, R.drawable.logo_pearl, true);
        logoHunterSprite = new Sprite(context, R.drawable.logo_hunter, true);
        logoTheSprite = new Sprite(context, R.drawable.logo_the, true);
        // Grid column and row 0 are drawn one tile left of and above the canvas edge: with
        // tileSize 64 the cell at x1 = 5 lands at drawX = -64 + 5 * 64 = 256.
        originX = 0 - ((MainActivity)context).tileSize;
        originY = 0 - ((MainActivity)context).tileSize;
    }

    /**
     * Arms the player's own cell; it refuses when a stick already sits under the player or none
     * are left, and takes no undo snapshot, so undo is blocked by timersRunning while the fuse
     * burns and afterwards returns to the snapshot taken inside explodeAt.
     */
    public void placeDynamite() {
        if ((tiles[playerRow][playerCol] != tileCodes.dynamiteUnderPlayer) && (dynamiteCount > 0)) {
            // The fuse starts one short of the sprite's frame count: with 8 frames, tickFuses runs
            // 7 times before it sets tileTimers on this cell.
            fuseTimers[playerRow][playerCol] = fuseSprite.frameCount - 1;
            ((MainActivity)context).fuseSound.start();
            // dynamiteUnderPlayer marks a stick the player still stands on; moveTo turns it into
            // placedDynamite when the player steps off.
            tiles[playerRow][playerCol] = tileCodes.dynamiteUnderPlayer;
            dynamiteCount--;
            // The icons are only hidden here, never shown, because the pickup in movePlayer has
            // already made them visible.
            if (dynamiteCount > 0) {
                ((MainActivity)context).leftDynamiteButton.setVisibility(View.VISIBLE);
                ((MainActivity)context).rightDynamiteButton.setVisibility(View.VISIBLE);
                ((MainActivity)context).leftDynamiteButton.setText(String.valueOf(dynamiteCount));
                ((MainActivity)context).rightDynamiteButton.setText(String.valueOf(dynamiteCount));
            } else {
                ((MainActivity)context).dynamiteIconRight.setVisibility(View.INVISIBLE);
                ((MainActivity)context).dynamiteIconLeft.setVisibility(View.INVISIBLE);
                ((MainActivity)context).leftDynamiteButton.setVisibility(View.INVISIBLE);
                ((MainActivity)context).rightDynamiteButton.setVisibility(View.INVISIBLE);

            }

        }

    }

//    JÁTÉKTER HATÁROK

    public void centerView() {
        // Puts the player in the middle of the drawn grid: with gridColumns 11 and playerRow 12,
        // viewOffsetX = 12 - 5 = 7, so tile column 12 is drawn at grid column 5. Offsets can go
        // negative near the edges, and drawTile then skips the cells outside 0..47.
        viewOffsetX = playerRow - (((MainActivity)context).gridColumns / 2);
        viewOffsetY = playerCol - (((MainActivity)context).gridRows / 2);
    }

    /**
     * Puts the same text on both message buttons and arms blinkMessage to keep them shown for
     * duration calls.
     */
    public void showMessage(String message, int duration) {
        ((MainActivity)context).rightButton.setText(message);
        ((MainActivity)context).leftButton.setText(message);
        messageTimer = duration;
    }

    public void blinkMessage() {
        // messageTimer counts calls. The buttons stay visible for that many calls, then go invisible.
        if (messageTimer > 0) {
            ((MainActivity)context).leftButton.setVisibility(View.VISIBLE);
            ((MainActivity)context).rightButton.setVisibility(View.VISIBLE);
            messageTimer--;
        } else {
            if (((MainActivity)context).leftButton.getVisibility() == View.VISIBLE) {
                ((MainActivity)context).leftButton.setVisibility(View.INVISIBLE);
            }
            if (((MainActivity)context).rightButton.getVisibility() == View.VISIBLE) {
                ((MainActivity)context).rightButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Advances a fixed script for the tutorial level using hard-coded tile coordinates. drawTile
     * calls it once per visible cell, so the tile tests run many times per frame while a highlight
     * is drawn only when tileX and tileY match the cell being drawn, at its screen position
     * screenX, screenY. Steps that only show a message (1, 3, 7 and 10) advance on the first call,
     * so the next step's test can already run on later cells of the same frame.
     */
    public void runTutorial(int tileX, int tileY, int screenX, int screenY) {
        if (tutorialStep == 1) {
            tutorialStep = 2;
            showMessage(" pick up dynamite ", 8);
        } else if (tutorialStep == 2) {
            // Step 2 ends once cell (3, 5) no longer holds the dynamite code, which happens when
            // the player walks onto it.
            if (tiles[3][5] != tileCodes.dynamite) {
                tutorialStep = 3;

            }
            if ((tileX == 3) && (tileY == 5)) {
                frameSprite.drawFrame(((MainActivity)context).gameView.canvas, screenX, screenY, -2);
            }
        } else if (tutorialStep == 3) {
            tutorialStep = 4;
            // updateHandedness(false) only reads rightHanded; right-handed play names the button
            // in the left corner, left-handed play the one in the right corner.
            if (updateHandedness(false)) {
                messageText =" place a dynamite next to the rock \n using the " + tileCodes.keySetTrapMs + " or the button in left corner ";
            } else {
                messageText = " place a dynamite next to the rock \n using the " + tileCodes.keySetTrapMs + " or the button in right corner ";
            }
            showMessage(messageText, 10);


        } else if (tutorialStep == 4) {
            // Either dynamite code passes the test, so the step advances whether or not the player
            // still stands on the stick.
            if ((tiles[6][4] == tileCodes.placedDynamite) || (tiles[6][4] == tileCodes.dynamiteUnderPlayer)) {
                showMessage(" go far away from dynamite ", 6);
                tutorialStep = 5;
            }
            if ((tileX == 6) && (tileY == 4)) {
                frameSprite.drawFrame(((MainActivity)context).gameView.canvas, screenX, screenY, -2);
            }
        } else if (tutorialStep == 5) {
            // Cell (6, 4) turns to floor when the blast there clears the stick through clearCell.
            if (tiles[6][4] == tileCodes.floor) {
                showMessage(" push the rock over the pit ", 6);
                tutorialStep = 6;
            }
            if ((tileX == 3) && (tileY == 4)) {
                frameSprite.drawFrame(((MainActivity)context).gameView.canvas, screenX, screenY, -2);
            }
        } else if (tutorialStep == 6) {
            // Step 6 waits for (10, 4) to hold floor, which the pending push in update produces
            // when it lowers crackedFloor1 to floor.
            if (tiles[10][4] == tileCodes.floor) {
                tutorialStep = 7;
            }
            if ((tileX == 8) && (tileY == 4)) {
                frameSprite.drawFrame(((MainActivity)context).gameView.canvas, screenX, screenY, -2);
            }
            if ((tileX == 10) && (tileY == 4)) {
                frameSprite.drawFrame(((MainActivity)context).gameView.canvas, screenX, screenY, -2);
            }

        } else if (tutorialStep == 7) {
            showMessage(" place a dynamite at the breakable wall ", 6);
            tutorialStep = 8;
        } else if (tutorialStep == 8) {
            if ((tiles[12][6] == tileCodes.placedDynamite) || (tiles[12][6] == tileCodes.dynamiteUnderPlayer)) {
                showMessage(" go far away from dynamite ", 6);
                tutorialStep = 9;
            }
            if ((tileX == 12) && (tileY == 6)) {
                frameSprite.drawFrame(((MainActivity)context).gameView.canvas, screenX, screenY, -2);
            }
        } else if (tutorialStep == 9) {
            // As in step 5, the blast turns (12, 6) to floor through clearCell.
            if (tiles[12][6] == tileCodes.floor) {
                tutorialStep = 10;
            }
            if ((tileX == 10) && (tileY == 6)) {
                frameSprite.drawFrame(((MainActivity)context).gameView.canvas, screenX, screenY, -2);
            }
        } else if (tutorialStep == 10) {
            showMessage(" pick up treasure ", 6);
            tutorialStep = 11;
        } else if (tutorialStep == 11) {
            // A collected treasure is cleared to floor by movePlayer, which ends this step.
            if (tiles[14][6] == tileCodes.floor) {
                showMessage(" elevator has activated, go there ", 6);
                tutorialStep = 12;
            }
            if ((tileX == 14) && (tileY == 6)) {
                frameSprite.drawFrame(((MainActivity)context).gameView.canvas, screenX, screenY, -2);
            }
        } else if (tutorialStep == 12) {
            // Step 12 has no exit test; it keeps highlighting (14, 1) until the level ends.
            if ((tileX == 14) && (tileY == 1)) {
                frameSprite.drawFrame(((MainActivity)context).gameView.canvas, screenX, screenY, -2);
            }
        }


    }

    /**
     * Only ever sets hasSave to true; nothing in this class resets it to false.
     */
    public void checkSave() {
        if (saveStore.exists(saveFileName)) hasSave = true;
    }

    /**
     * Stores a full copy of tiles plus the counters and facing. extraDynamite is added to
     * dynamiteCount, and explodeAt passes 1 so undo hands back the stick spent. Plain floor moves
     * and placing dynamite record nothing, so undo returns to the state before the last pickup,
     * push or explosion.
     */
    public void saveUndo(int extraDynamite) {
        // The new snapshot is appended and then filled through its index, so history.size() - 1
        // points at it.
        history.add(new UndoSnapshot());
        int last = history.size() - 1;
        for (int x = 0; x < 48; x++) {
            // Row arrays are copied, not shared, so later edits to tiles do not change the
            // snapshot; the player position exists only as the player code in the copied tiles and
            // is recovered by findPlayer on undo.
            System.arraycopy(tiles[x], 0, history.get(last).tiles[x], 0, tiles[x].length);
        }

        // gemsNeeded, the timer grids and the pending flags are not stored, so undo leaves them as
        // they are.
        history.get(last).dynamiteCount = dynamiteCount + extraDynamite;
        history.get(last).gemsCollected = gemsCollected;
        history.get(last).facing = facing;
    }

    /**
     * Decodes Base64 text into a JSON object keyed "1", "2", ... and fills tiles and the counters
     * from it; it reads level assets and files written by saveGame alike. Cells and counters not
     * named in the data keep their current values. The decoded text is returned even when JSON
     * parsing throws, with fields filled only up to the failing key.
     */
    public String parseLevel(String fullText) {

        byte[] data = Base64.decode(fullText, Base64.DEFAULT);
        String text = null;
        try {
            text = new String(data);
            JSONObject jObject = new JSONObject(text);


            String entryName = "";
            int saveTextRow = 0;
            // Keys are fetched by number from 1 to the object's length, so the data must use
            // consecutive numeric keys with no gaps.
            for (int i = 1; i <= jObject.length(); i++) {


                // odd keys hold the entry name, the following even key its value
                if (1 == (i & 1)) {
                    entryName = jObject.getString(String.valueOf(i));
                } else if (entryName.matches("jatekter\\d+")) {
                    // The limit -1 keeps empty trailing fields instead of dropping them.
                    String[] fields = jObject.getString(String.valueOf(i)).split("\\|", -1);
                    for (int x = 0; x < fields.length; x++) {
                        // Every pearl code is replaced by a random pearl, coin or diamond on each
                        // load, so the treasure mix changes between loads; a pearl stored in a
                        // save is drawn again on resume, while stored coins and diamonds keep
                        // their codes.
                        if (Integer.parseInt(fields[x]) == tileCodes.pearl) {
                            tiles[x][saveTextRow] = randomTile();
                        } else {
                            tiles[x][saveTextRow] = Integer.parseInt(fields[x]);
                        }
                    }
                    saveTextRow++;
                } else if ("gyujtendogyemantokszama".equals(entryName)) {
                    // Values are stored as JSON strings and parsed to int; "jatszottlevel",
                    // "gyujtott" and "dinamitokszama" set levelNumber, gemsCollected and
                    // dynamiteCount the same way.
                    gemsNeeded = Integer.valueOf(jObject.getString(String.valueOf(i)));
                } else if ("jatszottlevel".equals(entryName)) {
                    levelNumber = Integer.valueOf(jObject.getString(String.valueOf(i)));
                } else if ("gyujtott".equals(entryName)) {
                    gemsCollected = Integer.valueOf(jObject.getString(String.valueOf(i)));
                } else if ("dinamitokszama".equals(entryName)) {
                    dynamiteCount = Integer.valueOf(jObject.getString(String.valueOf(i)));
                }
            }
        } catch (JSONException e1) {
        }

        return text;
    }

    /**
     * Restores the newest snapshot and drops it, then rebuilds the dynamite and gem labels from
     * the restored counters, so repeated calls walk back one pickup, push or explosion at a time.
     * With an empty history undos is -1 and nothing happens.
     */
    public void undo() {

        // timersRunning is true while any timer runs, so undo does nothing during a fuse or an
        // explosion.
        if (!timersRunning()) {
            int undos = history.size() - 1;

            if (undos >= 0) {
                for (int x = 0; x < 48; x++) {
                    System.arraycopy(history.get(undos).tiles[x], 0, tiles[x], 0, history.get(undos).tiles[x].length);
                }
                dynamiteCount = history.get(undos).dynamiteCount;
                gemsCollected = history.get(undos).gemsCollected;
                facing = history.get(undos).facing;

                if (dynamiteCount > 0) {
                    ((MainActivity)context).leftDynamiteButton.setVisibility(View.VISIBLE);
                    ((MainActivity)context).rightDynamiteButton.setVisibility(View.VISIBLE);
                    ((MainActivity)context).leftDynamiteButton.setText(String.valueOf(dynamiteCount));
                    ((MainActivity)context).rightDynamiteButton.setText(String.valueOf(dynamiteCount));

                    ((MainActivity)context).dynamiteIconRight.setVisibility(View.VISIBLE);
                    ((MainActivity)context).dynamiteIconLeft.setVisibility(View.VISIBLE);
                } else {
                    ((MainActivity)context).dynamiteIconRight.setVisibility(View.INVISIBLE);
                    ((MainActivity)context).dynamiteIconLeft.setVisibility(View.INVISIBLE);
                    ((MainActivity)context).leftDynamiteButton.setVisibility(View.INVISIBLE);
                    ((MainActivity)context).rightDynamiteButton.setVisibility(View.INVISIBLE);

                }
                // Same label rule as in movePlayer: once the target is met the counter text
                // becomes the elevator hint.
                if (gemsCollected >= gemsNeeded) {
                    ((MainActivity)context).gemCountRight.setText("go to elevator");
                    ((MainActivity)context).gemCountLeft.setText("go to elevator");
                } else {
                    ((MainActivity)context).gemCountRight.setText(Integer.toString(gemsCollected) + "/" + Integer.toString(gemsNeeded));
                    ((MainActivity)context).gemCountLeft.setText(Integer.toString(gemsCollected) + "/" + Integer.toString(gemsNeeded));
                }


                // The snapshot is removed only after it has been applied; findPlayer then reads
                // the player cell from the restored tiles and recentres the view.
                history.remove(undos);
                findPlayer();
            }
        }
    }

    /**
     * Returns rightHanded; with reload true it first rereads the stored key set, which can change
     * the value.
     */
    public Boolean updateHandedness(Boolean reload) {
        if (reload.equals(true)) {
            loadKeys();
        }
        return tileCodes.rightHanded;
    }

    // Returns true while any fuse, explosion or detonation timer is still running.
    public boolean timersRunning() {
        // break leaves only the inner loop, so anyRunning is tested again to stop the outer loop
        // at the first busy cell.
        boolean anyRunning = false;
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                if ((tileTimers[x][y] != 0) || (explosionTimers[x][y] != 0) || (fuseTimers[x][y] != 0)) {
                    anyRunning = true;

                    break;
                }
            }
            if (anyRunning) {
                break;
            }
        }
        return anyRunning;
    }

    /**
     * Per-frame step, whose order matters: the step starts before the slide offsets are computed,
     * the tiles are drawn before the player so the player sits on top and drawTile has refreshed
     * trapX, trapY, exitRow and exitCol, and tickExplosions runs last so a blast is tested against
     * this frame's player cell.
     */
    public void update() {

        final long now = System.currentTimeMillis() / 1000;
        // A held direction repeats: each time the slide has run out, pendingDirection starts the
        // next step.
        if (moveAnimFrames <= 0) {
            if (pendingDirection == tileCodes.dirLeft) movePlayer(-1, 0);
            else if (pendingDirection == tileCodes.dirRight) movePlayer(1, 0);
            else if (pendingDirection == tileCodes.dirUp) movePlayer(0, -1);
            else if (pendingDirection == tileCodes.dirDown) movePlayer(0, 1);
        }
        // The slide moves in whole pixels per frame: with tileSize 64 and moveAnimLength 8 each
        // frame is 8 px, so the first frame after a step (moveAnimFrames 7) shifts the board 56 px
        // and the last 0. Integer division truncates, so tileSize 60 gives 7 px per frame and a
        // first shift of 49 px.
        if (moveAnimFrames > 0) {
            moveAnimFrames--;
            // Moving up lowers viewOffsetY, which draws every tile one cell lower; the negative
            // offset pulls the tiles back up and lets them slide down into place. The other three
            // directions mirror this.
            if (facing == tileCodes.dirUp) {
                animOffsetX = 0;
                animOffsetY = -(((MainActivity)context).tileSize / moveAnimLength) * moveAnimFrames;
            } else if (facing == tileCodes.dirDown) {
                animOffsetX = 0;
                animOffsetY = (((MainActivity)context).tileSize / moveAnimLength) * moveAnimFrames;
            } else if (facing == tileCodes.dirRight) {
                animOffsetX = (((MainActivity)context).tileSize / moveAnimLength) * moveAnimFrames;
                animOffsetY = 0;
            } else if (facing == tileCodes.dirLeft) {
                animOffsetX = -(((MainActivity)context).tileSize / moveAnimLength) * moveAnimFrames;
                animOffsetY = 0;
            }
        } else {
            animOffsetX = 0;
            animOffsetY = 0;
        }

        // The deferred effects fire when the slide has one frame left, the seventh update after a
        // step with moveAnimLength 8; the else-if chain applies at most one of them per frame.
        if ((pendingComplete) && (moveAnimFrames == 1)) {
            completeLevel();
        } else if ((pendingLevelWin) && (moveAnimFrames == 1)) {
            pendingLevelWin = false;
            won = true;
            ((MainActivity)context).gameView.hideRequested = true;
            running = false;
        } else if ((pendingSwitch) && (moveAnimFrames == 1)) {
            // The rock that pushRock lifted out of tiles is written back at its destination cell.
            pendingSwitch = false;
            tiles[pendingRow][pendingCol] = tileCodes.rock;
        } else if ((pendingPush) && (moveAnimFrames == 1)) {
            pendingPush = false;
            if (((MainActivity)context).soundEnabled) {
                ((MainActivity)context).breakSound.start();
            }

            // A rock pushed onto cracked floor is used up and lowers the floor one stage:
            // crackedFloor3 becomes crackedFloor2, then crackedFloor1, then floor, so a
            // crackedFloor3 cell takes three rocks to fill.
            if (tiles[pendingRow][pendingCol] == tileCodes.crackedFloor3) {
                tiles[pendingRow][pendingCol] = tileCodes.crackedFloor2;

            } else if (tiles[pendingRow][pendingCol] == tileCodes.crackedFloor2) {
                tiles[pendingRow][pendingCol] = tileCodes.crackedFloor1;

            } else if (tiles[pendingRow][pendingCol] == tileCodes.crackedFloor1) {
                tiles[pendingRow][pendingCol] = tileCodes.floor;

            }

        }

        // Covers the gridColumns by gridRows window; drawTile adds viewOffsetX and viewOffsetY to
        // reach tile coordinates.
        for (int y = 0; y < ((MainActivity)context).gridRows; y++) {
            for (int x = 0; x < ((MainActivity)context).gridColumns; x++) {

                drawTile(x, y);


            }
        }
        int rockX = 0;
        int rockY = 0;
        // The player is drawn at trapX, trapY without the slide offset, so it stays fixed on
        // screen while the board slides under it. The animated frame is used while the held
        // direction matches facing, and the push frame while pendingSwitch is set or a rock sits
        // in the next cell.
        if (facing == tileCodes.dirUp) {

            if (pendingDirection == tileCodes.dirUp) {
                // exitCol - 1 is the cell above the player; the other branches test exitCol + 1,
                // exitRow + 1 and exitRow - 1 the same way.
                if (pendingSwitch || (tiles[exitRow][exitCol - 1] == tileCodes.rock)) {
                    playerPushUpSprite.drawFrame(((MainActivity)context).gameView.canvas, trapX, trapY, -2);
                } else {
                    playerUpSprite.drawFrame(((MainActivity)context).gameView.canvas, trapX, trapY, -2);
                }

                // During a push the rock is absent from tiles, so it is drawn here one tile ahead
                // of the player.
                if (pendingSwitch || pendingPush) {
                    rockX = trapX;
                    rockY = trapY - ((MainActivity)context).tileSize;
                }
            } else {
                playerUpSprite.draw(((MainActivity)context).gameView.canvas, trapX, trapY);
            }
        } else if (facing == tileCodes.dirDown) {

            if (pendingDirection == tileCodes.dirDown) {
                if (pendingSwitch || (tiles[exitRow][exitCol + 1] == tileCodes.rock)) {
                    playerPushDownSprite.drawFrame(((MainActivity)context).gameView.canvas, trapX, trapY, -2);
                } else {
                    playerDownSprite.drawFrame(((MainActivity)context).gameView.canvas, trapX, trapY, -2);
                }

                if (pendingSwitch || pendingPush) {
                    rockX = trapX;
                    rockY = trapY + ((MainActivity)context).tileSize;
                }
            } else {
                playerDownSprite.draw(((MainActivity)context).gameView.canvas, trapX, trapY);
            }
        } else if (facing == tileCodes.dirRight) {

            if (pendingDirection == tileCodes.dirRight) {
                if (pendingSwitch || (tiles[exitRow + 1][exitCol] == tileCodes.rock)) {
                    playerPushRightSprite.drawFrame(((MainActivity)context).gameView.canvas, trapX, trapY, -2);

                } else {
                    playerRightSprite.drawFrame(((MainActivity)context).gameView.canvas, trapX, trapY, -2);

                }
                if (pendingSwitch || pendingPush) {
                    rockX = trapX + ((MainActivity)context).tileSize;
                    rockY = trapY;
                }
            } else {
                playerRightSprite.draw(((MainActivity)context).gameView.canvas, trapX, trapY);
            }
        } else if (facing == tileCodes.dirLeft) {

            if (pendingDirection == tileCodes.dirLeft) {
                if (pendingSwitch || (tiles[exitRow - 1][exitCol] == tileCodes.rock)) {
                    playerPushLeftSprite.drawFrame(((MainActivity)context).gameView.canvas, trapX, trapY, -2);
                } else {
                    playerLeftSprite.drawFrame(((MainActivity)context).gameView.canvas, trapX, trapY, -2);
                }
                if (pendingSwitch || pendingPush) {
                    rockX = trapX - ((MainActivity)context).tileSize;
                    rockY = trapY;
                }
            } else {
                playerLeftSprite.draw(((MainActivity)context).gameView.canvas, trapX, trapY);
            }
        }

        // 0 marks that no rock is being moved, so the rock is drawn only when both coordinates are
        // positive.
        if ((rockX > 0) && (rockY > 0)) {

            rockSprite.draw(((MainActivity)context).gameView.canvas, rockX, rockY);
        }


        tickExplosions();
    }

    /**
     * Tries one step by (dx, dy), where dx moves along the first tiles index and dy along the
     * second and only one of them is non-zero. facing changes and the view recentres even when the
     * step is blocked, and any code not handled below, such as placed dynamite or an elevator with
     * too few gems, also blocks it. The next cell is indexed directly, so levels must keep the
     * player off the grid edge.
     */
    public void movePlayer(int dx, int dy) {
        if (moveAnimFrames <= 0) {
            if (dx > 0) facing = tileCodes.dirRight;
            else if (dx < 0) facing = tileCodes.dirLeft;
            else if (dy > 0) facing = tileCodes.dirDown;
            else if (dy < 0) facing = tileCodes.dirUp;


            if ((tiles[playerRow + dx][playerCol + dy] == tileCodes.solidWall) || (tiles[playerRow + dx][playerCol + dy] == tileCodes.breakableWall)) {
                // walls block the move
            } else if (tiles[playerRow + dx][playerCol + dy] == tileCodes.rock) {
                pushRock(dx, dy);
            } else if (tiles[playerRow + dx][playerCol + dy] == tileCodes.pearl || (tiles[playerRow + dx][playerCol + dy] == tileCodes.coin) || (tiles[playerRow + dx][playerCol + dy] == tileCodes.diamond)) {
                // Collecting is a step of its own: the treasure cell becomes floor but the player
                // does not move, so walking onto that cell takes a second step.
                saveUndo(0);
                tiles[playerRow + dx][playerCol + dy] = tileCodes.floor;
                gemsCollected++;
                // With gemsNeeded 3, the third pickup switches the label to the elevator hint; the
                // activation message is shown once per game, guarded by elevatorMessageShown.
                if (gemsCollected >= gemsNeeded) {
                    ((MainActivity)context).gemCountRight.setText("go to elevator");
                    ((MainActivity)context).gemCountLeft.setText("go to elevator");
                    if (!elevatorMessageShown) {
                        elevatorMessageShown = true;
                        showMessage(" elevator has activated, go there ", 6);
                    }
                } else {
                    ((MainActivity)context).gemCountRight.setText(Integer.toString(gemsCollected) + "/" + Integer.toString(gemsNeeded));
                    ((MainActivity)context).gemCountLeft.setText(Integer.toString(gemsCollected) + "/" + Integer.toString(gemsNeeded));
                }
            } else if (tiles[playerRow + dx][playerCol + dy] == tileCodes.dynamite) {
                // The snapshot is taken before the count changes and before moveTo overwrites the
                // cell, so undo restores both the stick on the board and the old count.
                saveUndo(0);
                dynamiteCount += dynamitesPerPickup;
                ((MainActivity)context).dynamiteIconRight.setVisibility(View.VISIBLE);
                ((MainActivity)context).dynamiteIconLeft.setVisibility(View.VISIBLE);
                ((MainActivity)context).leftDynamiteButton.setVisibility(View.VISIBLE);
                ((MainActivity)context).rightDynamiteButton.setVisibility(View.VISIBLE);
                ((MainActivity)context).leftDynamiteButton.setText(String.valueOf(dynamiteCount));
                ((MainActivity)context).rightDynamiteButton.setText(String.valueOf(dynamiteCount));
                moveTo(dx, dy);

                // In the tutorial the script gives its own dynamite instructions, so this hint is
                // skipped.
                if (!tutorialMode) {
                    if (updateHandedness(false)) {
                        messageText = " place dynamites using the \n " + tileCodes.keySetTrapMs + " or the button in left corner ";
                    } else {
                        messageText = " place dynamites using the \n " + tileCodes.keySetTrapMs + " or the button in right corner ";
                    }
                    showMessage(messageText, 14);
                }
            } else if (tiles[playerRow + dx][playerCol + dy] == tileCodes.floor) {
                moveTo(dx, dy);
            } else if ((tiles[playerRow + dx][playerCol + dy] == tileCodes.crackedFloor1) || (tiles[playerRow + dx][playerCol + dy] == tileCodes.crackedFloor2) || (tiles[playerRow + dx][playerCol + dy] == tileCodes.crackedFloor3)) {
                // Stepping onto any cracked floor stage ends the run through pendingLevelWin in
                // update, which sets won and gameView.hideRequested.
                pendingLevelWin = true;
                moveTo(dx, dy);
            } else if ((tiles[playerRow + dx][playerCol + dy] == tileCodes.elevator) && (gemsCollected >= gemsNeeded)) {
                // The elevator only admits the player once gemsCollected reaches gemsNeeded;
                // before that the cell falls through as blocked. completeLevel runs from update
                // near the end of the slide.
                pendingComplete = true;
                moveTo(dx, dy);
            }
            // Recentres after every attempt so the view follows playerRow and playerCol as moveTo
            // changed them.
            centerView();
        }

    }

    /**
     * Draws screen grid cell (x1, y1) from tile (x1 + viewOffsetX, y1 + viewOffsetY) and leaves
     * cells outside 0..47 undrawn. Each cell gets its base sprite, then any explosion frame on
     * top, then in the tutorial the script's highlight.
     */
    public void drawTile(int x1, int y1) {
        int tx = x1 + viewOffsetX;
        int ty = y1 + viewOffsetY;

        if ((tx >= 0 && tx < 48) && (ty > -1 && ty < 48)) {

            // animOffsetX and animOffsetY move all tiles together during a slide.
            int drawX = originX + (((MainActivity)context).tileSize * x1) + animOffsetX;
            int drawY = originY + (((MainActivity)context).tileSize * y1) + animOffsetY;

            if (tiles[tx][ty] == tileCodes.solidWall) {
                unbreakableWallSprite.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
            } else if (tiles[tx][ty] == tileCodes.breakableWall) {
                breakableWallSprite.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
            } else if (tiles[tx][ty] == tileCodes.floor) {
                floorSprite.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
            } else if (tiles[tx][ty] == tileCodes.crackedFloor1) {
                crackAnim1.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
            } else if (tiles[tx][ty] == tileCodes.crackedFloor2) {
                crackAnim2.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
            } else if (tiles[tx][ty] == tileCodes.crackedFloor3) {
                crackAnim3.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
            } else if (tiles[tx][ty] == tileCodes.dynamite) {
                dynamiteAnim.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
            } else if ((tiles[tx][ty] == tileCodes.placedDynamite) || (tiles[tx][ty] == tileCodes.dynamiteUnderPlayer)) {
                floorSprite.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
                if (fuseTimers[tx][ty] > 0) {
                    fuseSprite.drawFrame(((MainActivity)context).gameView.canvas, drawX, drawY, fuseSprite.frameCount - fuseTimers[tx][ty]);
                }
            } else if (tiles[tx][ty] == tileCodes.rock) {
                rockAnim.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
            } else if (tiles[tx][ty] == tileCodes.pearl) {
                pearlAnim.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
            } else if (tiles[tx][ty] == tileCodes.coin) {
                coinAnim.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
            } else if (tiles[tx][ty] == tileCodes.diamond) {
                diamondAnim.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
            } else if (tiles[tx][ty] == tileCodes.elevator) {
                floorSprite.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
                // The elevator animates once enough gems are collected, the same test movePlayer
                // uses to let the player in.
                if (gemsCollected >= gemsNeeded) {
                    elevatorAnimSprite.drawFrame(((MainActivity)context).gameView.canvas, drawX, drawY, -2);
                } else {
                    elevatorSprite.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
                }
            } else if (tiles[tx][ty] == tileCodes.player) {
                floorSprite.draw(((MainActivity)context).gameView.canvas, drawX, drawY);
                trapX = originX + (((MainActivity)context).tileSize * x1);
                trapY = originY + (((MainActivity)context).tileSize * y1);
                exitRow = tx;
                exitCol = ty;
            }

            if (explosionTimers[tx][ty] > 0) {
                explosionSprite.drawFrame(((MainActivity)context).gameView.canvas, drawX, drawY, explosionSprite.frameCount - explosionTimers[tx][ty]);
            }

            if (tutorialMode) {

                runTutorial(tx, ty, drawX, drawY);
            }
        }
    }

    /**
     * Scans tiles for the player code and recentres the view on it. break leaves only the inner
     * loop, so the last row holding a player code wins, and with no player code anywhere the
     * position becomes (0, 0).
     */
    public void findPlayer() {
        int x1 = 0;
        int y1 = 0;

        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                if (tiles[x][y] == tileCodes.player) {
                    x1 = x;
                    y1 = y;
                    break;
                }
            }
        }
        playerRow = x1;
        playerCol = y1;
        centerView();
    }

    /**
     * Counts every burning fuse down by one and, when one reaches 0, sets tileTimers on that cell
     * for tickExplosions to detonate. Only fuses still counting are touched, so a fuse at 0 sets
     * tileTimers once.
     */
    public void tickFuses() {

        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {

                if (fuseTimers[x][y] > 0) {
                    fuseTimers[x][y]--;

                    if (fuseTimers[x][y] == 0) {
                        tileTimers[x][y] = 1;

                    }
                }
            }
        }
    }

    /**
     * Runs one step of every blast: it counts down explosion frames and detonates each cell with a
     * pending tileTimers request. Because explodeAt starts explosion frames during this same scan,
     * neighbours later in scan order (x + 1 or y + 1) lose their first frame in this pass, while
     * the centre and earlier neighbours keep it until the next call.
     */
    public void tickExplosions() {
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                if (explosionTimers[x][y] > 0) {
                    // exitRow/exitCol hold the player cell from the tile pass, so an explosion
                    // there ends the run with won and gameView.hideRequested set.
                    if ((x == exitRow) && (y == exitCol)) {
                        won = true;
                        ((MainActivity)context).gameView.hideRequested = true;
                        running = false;
                    }
                    explosionTimers[x][y]--;

                }

                // clearCell zeroes tileTimers on the detonating cell when its code is one it
                // clears, so each request explodes once; the sound follows soundEnabled.
                if (tileTimers[x][y] > 0) {
                    explodeAt(x, y);
                    if (((MainActivity)context).soundEnabled) {
                        ((MainActivity)context).explosionSound.start();
                    }
                }
            }
        }
    }

    /**
     * Handles a step into a rock by looking at the cell beyond it. Onto floor the rock is lifted
     * out of tiles and written back by update through pendingSwitch; onto any cracked floor it is
     * removed and update lowers that floor one stage through pendingPush. In both cases the player
     * moves into the rock's old cell, while any other cell beyond, or a push already pending,
     * blocks the step and clears the push state.
     */
    public void pushRock(int dx, int dy) {
        if (tiles[playerRow + (dx * 2)][playerCol + (dy * 2)] == tileCodes.floor && !pendingSwitch) {
            pendingSwitch = true;
            if (((MainActivity)context).soundEnabled) {
                ((MainActivity)context).slideSound.start();
            }
            saveUndo(0);
            tiles[playerRow + dx][playerCol + dy] = tileCodes.floor;
            pendingRow = playerRow + (dx * 2);
            pendingCol = playerCol + (dy * 2);
            moveTo(dx, dy);

        } else if (tiles[playerRow + (dx * 2)][playerCol + (dy * 2)] == tileCodes.crackedFloor3 && !pendingPush) {
            pendingPush = true;
            if (((MainActivity)context).soundEnabled) {
                ((MainActivity)context).breakSound.start();
            }
            saveUndo(0);
            tiles[playerRow + dx][playerCol + dy] = tileCodes.floor;
            pendingRow = playerRow + (dx * 2);
            pendingCol = playerCol + (dy * 2);
            moveTo(dx, dy);

        } else if (tiles[playerRow + (dx * 2)][playerCol + (dy * 2)] == tileCodes.crackedFloor2 && !pendingPush) {
            pendingPush = true;
            if (((MainActivity)context).soundEnabled) {
                ((MainActivity)context).breakSound.start();
            }
            saveUndo(0);
            tiles[playerRow + dx][playerCol + dy] = tileCodes.floor;
            pendingRow = playerRow + (dx * 2);
            pendingCol = playerCol + (dy * 2);
            moveTo(dx, dy);
        } else if (tiles[playerRow + (dx * 2)][playerCol + (dy * 2)] == tileCodes.crackedFloor1 && !pendingPush) {
            pendingPush = true;
            if (((MainActivity)context).soundEnabled) {
                ((MainActivity)context).breakSound.start();
            }
            saveUndo(0);
            tiles[playerRow + dx][playerCol + dy] = tileCodes.floor;
            pendingRow = playerRow + (dx * 2);
            pendingCol = playerCol + (dy * 2);

            moveTo(dx, dy);
        } else {
            pendingSwitch = false;
            pendingPush = false;
            pendingRow = 0;
            pendingCol = 0;
        }
    }

    /**
     * Moves the player one cell and starts the slide. The cell left behind becomes placedDynamite
     * if a stick was under the player, keeps its code if it is cracked floor or elevator, and
     * becomes floor otherwise. The player code is written into the new cell only when it is
     * neither, so on those cells findPlayer and drawTile do not see the player.
     */
    public void moveTo(int dx, int dy) {
        if (tiles[playerRow][playerCol] == tileCodes.dynamiteUnderPlayer) {
            tiles[playerRow][playerCol] = tileCodes.placedDynamite;
        } else if ((tiles[playerRow][playerCol] != tileCodes.crackedFloor1) && (tiles[playerRow][playerCol] != tileCodes.crackedFloor2) && (tiles[playerRow][playerCol] != tileCodes.crackedFloor3) && (tiles[playerRow][playerCol] != tileCodes.elevator)) {
            tiles[playerRow][playerCol] = tileCodes.floor;
        }
        playerRow = playerRow + dx;

        playerCol = playerCol + dy;

        // Setting moveAnimFrames blocks further steps in movePlayer until update has counted it
        // back to 0.
        moveAnimFrames = moveAnimLength;


        if ((tiles[playerRow][playerCol] != tileCodes.crackedFloor1) && (tiles[playerRow][playerCol] != tileCodes.crackedFloor2) && (tiles[playerRow][playerCol] != tileCodes.crackedFloor3) && (tiles[playerRow][playerCol] != tileCodes.elevator)) {
            tiles[playerRow][playerCol] = tileCodes.player;
        }
    }

    /**
     * Ends a level: pauses the view, stops running and hides the play views. The tutorial returns
     * straight to the main view; a normal level is marked done at index levelNumber - 1, its
     * selector cell restyled, and the end screen shown 2000 ms later on the main thread.
     */
    public void completeLevel() {
        ((MainActivity)context).gameView.paused = true;


        running = false;
        ((MainActivity)context).hideAll();
        if (tutorialMode) {
            ((MainActivity)context).mainView.setVisibility(View.VISIBLE);
        } else {
            ((MainActivity)context).gameScreen.setVisibility(View.INVISIBLE);
            ((MainActivity)context).levelCompletedView.setVisibility(View.VISIBLE);
            ((MainActivity)context).levelStore.markCompleted(levelNumber - 1);


            if (((MainActivity)context).levelSelectorGrid != null) {
                // getChildAt returns null for an index the grid does not have, and the catch
                // absorbs the resulting exception.
                try {
                    ((MainActivity)context).levelSelectorGrid.getChildAt(levelNumber - 1).setBackgroundResource(R.drawable.portrait_b_szoveg_muveleti);
                } catch (NullPointerException e) {
                }
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)context).showGameEndScreen();
                }
            }, 2000);

        }
    }

    /**
     * Copies the stored key set into tileCodes when one exists and loads; otherwise the values
     * already in tileCodes stay. saveKeys writes back the same fields.
     */
    public void loadKeys() {
        if (keyStore.exists()) {
            KeysetObject loadedKeys = keyStore.load();
            if (loadedKeys != null) {
                tileCodes.keyDown = loadedKeys.get_KEY_MOVE_DOWN_BUTTON_CODE();
                tileCodes.keyLeft = loadedKeys.get_KEY_MOVE_LEFT_BUTTON_CODE();
                tileCodes.keyRight = loadedKeys.get_KEY_MOVE_RIGHT_BUTTON_CODE();
                tileCodes.keyUp = loadedKeys.get_KEY_MOVE_UP_BUTTON_CODE();
                tileCodes.keySetTrap = loadedKeys.get_KEY_SET_TRAP_BUTTON_CODE();
                tileCodes.keyUndo = loadedKeys.get_KEY_UNDO_BUTTON_CODE();
                tileCodes.keyDownMs = loadedKeys.get_KEY_MOVE_DOWN_BUTTON_CODE_MS();
                tileCodes.keyLeftMs = loadedKeys.get_KEY_MOVE_LEFT_BUTTON_CODE_MS();
                tileCodes.keyRightMs = loadedKeys.get_KEY_MOVE_RIGHT_BUTTON_CODE_MS();
                tileCodes.keyUpMs = loadedKeys.get_KEY_MOVE_UP_BUTTON_CODE_MS();
                tileCodes.keySetTrapMs = loadedKeys.get_KEY_SET_TRAP_BUTTON_CODE_MS();
                tileCodes.keyUndoMs = loadedKeys.get_KEY_UNDO_BUTTON_CODE_MS();
                tileCodes.rightHanded = loadedKeys.get_jobbkezes();
                tileCodes.controlType = loadedKeys.get_vezerlestipus();
            }
        }
    }

    /**
     * Reloads the board and counters from the save file through parseLevel, refreshes the labels,
     * leaves tutorial mode and shows the play view for the current hand. findPlayer must come
     * after parseLevel, since the player position is read from the loaded tiles.
     */
    public void resumeGame() {
        parseLevel(saveStore.read(saveFileName));
        paused = false;
        ((MainActivity)context).gemCountRight.setText(Integer.toString(gemsCollected) + "/" + Integer.toString(gemsNeeded));
        ((MainActivity)context).gemCountLeft.setText(Integer.toString(gemsCollected) + "/" + Integer.toString(gemsNeeded));
        // The dynamite controls are only shown here; with 0 sticks they keep whatever visibility
        // they had.
        if (dynamiteCount > 0) {
            ((MainActivity)context).dynamiteIconRight.setVisibility(View.VISIBLE);
            ((MainActivity)context).dynamiteIconLeft.setVisibility(View.VISIBLE);
            ((MainActivity)context).leftDynamiteButton.setVisibility(View.VISIBLE);
            ((MainActivity)context).rightDynamiteButton.setVisibility(View.VISIBLE);
            ((MainActivity)context).leftDynamiteButton.setText(String.valueOf(dynamiteCount));
            ((MainActivity)context).rightDynamiteButton.setText(String.valueOf(dynamiteCount));
        }
        tutorialMode = false;
        tutorialStep = 0;
        ((MainActivity)context).hideAll();
        if (tileCodes.rightHanded) {
            ((MainActivity)context).playRightView.setVisibility(View.VISIBLE);
        } else {
            ((MainActivity)context).playLeftView.setVisibility(View.VISIBLE);
        }
        findPlayer();
        running = true;
        paused = false;
    }

    /**
     * Resets gemsCollected and all three timer grids but leaves tiles as they are, so a level is
     * loaded before this in startNewGame and startTutorial.
     */
    public void clearBoard() {
        gemsCollected = 0;
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                tileTimers[x][y] = 0;
                explosionTimers[x][y] = 0;
                fuseTimers[x][y] = 0;
            }
        }
    }

    /**
     * Reads the tutorial asset or the current level's file, parses it into tiles and counters, and
     * writes the gem label from the parsed values.
     */
    public void loadLevel(boolean isDemo) {
        if (isDemo) {
            levelData = saveStore.readAsset("tutorial/tutorial.lev.cod");
        } else {
            // Levels count from 1, so level n is levelFiles entry n - 1, as in completeLevel.
            levelData = saveStore.readAsset(tileCodes.levelFolder + "/" + saveStore.levelFiles.get(levelNumber - 1));
        }

        parseLevel(levelData);
        ((MainActivity)context).gemCountRight.setText(Integer.toString(gemsCollected) + "/" + Integer.toString(gemsNeeded));
        ((MainActivity)context).gemCountLeft.setText(Integer.toString(gemsCollected) + "/" + Integer.toString(gemsNeeded));
    }

    /**
     * Starts levelNumber from scratch. The order matters: loadLevel fills tiles, then clearBoard
     * and dynamiteCount = 0 override any collected or dynamite counts the level data set, and
     * findPlayer reads the player from the fresh tiles before running is set.
     */
    public void startNewGame() {
        // removeAll(history) empties the undo stack so undo cannot reach a board from an earlier
        // game.
        history.removeAll(history);
        tutorialMode = false;
        elevatorMessageShown = false;
        pendingSwitch = false;
        gemsCollected = 0;
        tutorialStep = 0;
        pendingDirection = 0;
        ((MainActivity)context).hideAll();
        if (tileCodes.rightHanded) {
            ((MainActivity)context).playRightView.setVisibility(View.VISIBLE);
        } else {
            ((MainActivity)context).playLeftView.setVisibility(View.VISIBLE);
        }
        loadLevel(false);
        clearBoard();
        dynamiteCount = 0;
        ((MainActivity)context).leftDynamiteButton.setText("");
        ((MainActivity)context).rightDynamiteButton.setText("");
        ((MainActivity)context).leftDynamiteButton.setVisibility(View.INVISIBLE);
        ((MainActivity)context).rightDynamiteButton.setVisibility(View.INVISIBLE);
        ((MainActivity)context).saveRightButton.setVisibility(View.GONE);
        ((MainActivity)context).saveLeftButton.setVisibility(View.GONE);
        ((MainActivity)context).dynamiteIconRight.setVisibility(View.INVISIBLE);
        ((MainActivity)context).dynamiteIconLeft.setVisibility(View.INVISIBLE);
        findPlayer();
        running = true;
        paused = false;
        won = false;
        lost = false;
        pendingLevelWin = false;
        pendingComplete = false;
    }

    /**
     * Same sequence as startNewGame on the tutorial asset, with tutorialMode on and the script at
     * step 1; hideAll is not called here.
     */
    public void startTutorial() {
        history.removeAll(history);
        tutorialMode = true;
        elevatorMessageShown = false;
        pendingSwitch = false;
        gemsCollected = 0;
        tutorialStep = 1;
        pendingDirection = 0;
        if (tileCodes.rightHanded) {
            ((MainActivity)context).playRightView.setVisibility(View.VISIBLE);
        } else {
            ((MainActivity)context).playLeftView.setVisibility(View.VISIBLE);
        }
        loadLevel(true);
        clearBoard();
        dynamiteCount = 0;
        ((MainActivity)context).leftDynamiteButton.setText("");
        ((MainActivity)context).rightDynamiteButton.setText("");
        ((MainActivity)context).leftDynamiteButton.setVisibility(View.INVISIBLE);
        ((MainActivity)context).rightDynamiteButton.setVisibility(View.INVISIBLE);
        ((MainActivity)context).saveRightButton.setVisibility(View.GONE);
        ((MainActivity)context).saveLeftButton.setVisibility(View.GONE);
        ((MainActivity)context).dynamiteIconRight.setVisibility(View.INVISIBLE);
        ((MainActivity)context).dynamiteIconLeft.setVisibility(View.INVISIBLE);
        findPlayer();
        running = true;
        paused = false;
        won = false;
        lost = false;
        pendingLevelWin = false;
        pendingComplete = false;
    }

    /**
     * Draws 0, 1 or 2 with equal chance: 0 keeps pearl, 1 gives coin and 2 gives diamond.
     */
    public int randomTile() {
        int randomTile = tileCodes.pearl;

        int draw = rng.nextInt(3);

        if (draw == 1) {
            randomTile = tileCodes.coin;
        } else if (draw == 2) {
            randomTile = tileCodes.diamond;
        }

        return randomTile;
    }

    /**
     * Leaves tutorial mode and resumes play on tiles as they stand; it neither reloads the level
     * nor touches the counters or history.
     */
    public void resetLevel() {
        tutorialMode = false;
        tutorialStep = 0;
        ((MainActivity)context).hideAll();
        if (tileCodes.rightHanded) {
            ((MainActivity)context).playRightView.setVisibility(View.VISIBLE);
        } else {
            ((MainActivity)context).playLeftView.setVisibility(View.VISIBLE);
        }
        findPlayer();
        running = true;
        paused = false;
    }

    /**
     * Blasts the cell and its four orthogonal neighbours, leaving diagonals untouched. The centre
     * is cleared before saveUndo, so the snapshot holds the board with the stick gone but the
     * neighbours intact, and saveUndo(1) adds the spent stick back to that snapshot's count.
     * Neighbours are indexed directly, so the blast cell must lie at least one cell inside the
     * grid.
     */
    public void explodeAt(int tx, int ty) {
        clearCell(tx, ty);
        saveUndo(1);
        clearCell(tx - 1, ty);
        clearCell(tx + 1, ty);
        clearCell(tx, ty - 1);
        clearCell(tx, ty + 1);
    }

    /**
     * Turns every dynamite code, the player, floor, breakable wall, rock and each treasure into
     * floor and starts its explosion frames; solid walls, cracked floors and the elevator keep
     * their codes and show no explosion. It sets tileTimers to 0 and leaves fuseTimers alone.
     */
    public void clearCell(int tx, int ty) {
        if ((tiles[tx][ty] == tileCodes.dynamite) || (tiles[tx][ty] == tileCodes.placedDynamite) || (tiles[tx][ty] == tileCodes.dynamiteUnderPlayer) || (tiles[tx][ty] == tileCodes.player) || (tiles[tx][ty] == tileCodes.floor) || (tiles[tx][ty] == tileCodes.breakableWall) || (tiles[tx][ty] == tileCodes.rock) || (tiles[tx][ty] == tileCodes.pearl) || (tiles[tx][ty] == tileCodes.coin) || (tiles[tx][ty] == tileCodes.diamond)) {
            tiles[tx][ty] = tileCodes.floor;
            tileTimers[tx][ty] = 0;
            explosionTimers[tx][ty] = explosionSprite.frameCount - 1;
        }
    }

    /**
     * Writes the same fields loadKeys reads back, including handedness and control type.
     */
    public void saveKeys() {

        KeysetObject saveKeys = new KeysetObject();
        saveKeys.set_KEY_MOVE_UP_BUTTON_CODE(tileCodes.keyUp);
        saveKeys.set_KEY_MOVE_DOWN_BUTTON_CODE(tileCodes.keyDown);
        saveKeys.set_KEY_MOVE_LEFT_BUTTON_CODE(tileCodes.keyLeft);
        saveKeys.set_KEY_MOVE_RIGHT_BUTTON_CODE(tileCodes.keyRight);
        saveKeys.set_KEY_SET_TRAP_BUTTON_CODE(tileCodes.keySetTrap);
        saveKeys.set_KEY_UNDO_BUTTON_CODE(tileCodes.keyUndo);
        saveKeys.set_KEY_MOVE_UP_BUTTON_CODE_MS(tileCodes.keyUpMs);
        saveKeys.set_KEY_MOVE_DOWN_BUTTON_CODE_MS(tileCodes.keyDownMs);
        saveKeys.set_KEY_MOVE_LEFT_BUTTON_CODE_MS(tileCodes.keyLeftMs);
        saveKeys.set_KEY_MOVE_RIGHT_BUTTON_CODE_MS(tileCodes.keyRightMs);
        saveKeys.set_KEY_SET_TRAP_BUTTON_CODE_MS(tileCodes.keySetTrapMs);
        saveKeys.set_KEY_UNDO_BUTTON_CODE_MS(tileCodes.keyUndoMs);
        saveKeys.set_jobbkezes(tileCodes.rightHanded);
        saveKeys.set_vezerlestipus(tileCodes.controlType);
        keyStore.save(saveKeys);

    }

    /**
     * Writes the board and counters in the format parseLevel reads: a JSON object keyed "1", "2",
     * ..., where each odd key holds an entry name and the next even key its value, Base64-encoded
     * and stored under saveName. The 48 rows take keys 1 to 96, and the level, collected, needed
     * and dynamite counts take 97 to 104.
     */
    public void saveGame(String saveName) {
        String textToSave = "{";

        int i = 1;

        // Rows run over the second tiles index and each holds tiles[0..47][row], matching how
        // parseLevel fills them.
        for (int saveTextRow = 0; saveTextRow < tiles.length; saveTextRow++) {
            textToSave = textToSave + "\"" + i + "\":\"jatekter" + saveTextRow + "\",";
            i++;
            textToSave = textToSave + "\"" + i + "\":\"";
            for (int x = 0; x < tiles.length; x++) {
                // Pads each code to four digits by keeping the last four characters: 7 gives
                // "00007" with end 1, so "0007", and 123 gives "0123".
                int end = ("0000" + tiles[x][saveTextRow]).length() - 4;
                textToSave += ("0000" + tiles[x][saveTextRow]).substring(end) + "|";
            }
            // Drops the '|' left after the last field of the row.
            textToSave = textToSave.substring(0, textToSave.length() - 1);
            textToSave = textToSave + "\",";
            i++;

        }

        textToSave = textToSave + "\"" + i + "\":\"jatszottlevel\",";
        i++;
        textToSave = textToSave + "\"" + i + "\":\"" + levelNumber + "\",";
        i++;
        textToSave = textToSave + "\"" + i + "\":\"gyujtott\",";
        i++;
        textToSave = textToSave + "\"" + i + "\":\"" + gemsCollected + "\",";
        i++;
        textToSave = textToSave + "\"" + i + "\":\"gyujtendogyemantokszama\",";
        i++;
        textToSave = textToSave + "\"" + i + "\":\"" + gemsNeeded + "\",";
        i++;
        textToSave = textToSave + "\"" + i + "\":\"dinamitokszama\",";
        i++;
        textToSave = textToSave + "\"" + i + "\":\"" + dynamiteCount + "\",";
        // Removes the comma that ends the last value before the object is closed.
        textToSave = textToSave.substring(0, textToSave.length() - 1);
        textToSave = textToSave + "}";

        // Base64.DEFAULT wraps the output into lines; parseLevel decodes with the same flag.
        String codedString = Base64.encodeToString(textToSave.getBytes(), Base64.DEFAULT);
        saveStore.write(saveName, codedString);
        // checkSave marks hasSave once the file exists, and the load button follows that flag.
        checkSave();
        if (hasSave) {
            ((MainActivity)context).loadButton.setVisibility(View.VISIBLE);
        } else {
            ((MainActivity)context).loadButton.setVisibility(View.GONE);
        }
        // Saving also leaves the game running and unpaused.
        won = false;
        running = true;
        paused = false;
    }

}
