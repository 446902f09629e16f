/*
 * Wraps one Context for two stores: level files listed and read from the assets, and private text
 * files in the app's files folder for saves and completion marks. loadLevelList must run first,
 * because the position of a name in the sorted levelFiles is the level index that markCompleted
 * and isCompleted use. Every read turns a failure into empty text, and every write only prints its
 * failure.
 */
package com.fenlavo;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Level files from the assets, and the saves and level marks in the app's files folder. */
public class FileStore {
    Context context;
    public List<String> levelFiles = new ArrayList<String>();
    public int level;

    public FileStore(Context context) {
        this.context = context;
    }

    public void loadLevelList(String folder) {
        try {
            levelFiles = new ArrayList<String>(Arrays.asList(context.getAssets().list(folder)));
            // Plain string order, so a name such as level10 sorts before level2.
            Collections.sort(levelFiles);
        } catch (IOException e) {
            levelFiles = new ArrayList<String>();
        }
    }

    /** An unreadable asset reads as empty text, which parseLevel ignores. */
    public String readAsset(String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return new String(in.readAllBytes());
        } catch (IOException e) {
            return "";
        }
    }

    public String read(String name) {
        try (InputStream in = context.openFileInput(name)) {
            return new String(in.readAllBytes());
        } catch (IOException e) {
            return "";
        }
    }

    public void write(String name, String text) {
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            // MODE_PRIVATE replaces an existing file, so each write stores the whole text anew.
            // getBytes here, and new String in the reads, use the platform default charset.
            out.write(text.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean exists(String name) {
        return context.getFileStreamPath(name).exists();
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** Levels count from 0 here, in the order of levelFiles. */
    public void markCompleted(int index) {
        // The file stays empty and only its presence counts; index 0 makes the file completed0.
        write("completed" + index, "");
    }

    public boolean isCompleted(int index) {
        return exists("completed" + index);
    }
}
