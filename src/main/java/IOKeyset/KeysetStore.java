/*
 * Persists one KeysetObject by Java serialization, under a fixed name in Context.getFilesDir. Each
 * call to load or save opens and closes the file. load reports a missing, corrupt or wrong-typed
 * file alike as null, so exists is the way to tell a missing file apart.
 */
package IOKeyset;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Keeps one KeysetObject in a file of the app's files folder. */
public class KeysetStore {
    File file;

    public KeysetStore(Context context, String fileName) {
        file = new File(context.getFilesDir(), fileName);
    }

    public boolean exists() {
        return file.exists();
    }

    /** Returns null when the file can't be read as a keyset. */
    public KeysetObject load() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (KeysetObject) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    public void save(KeysetObject keys) {
        // FileOutputStream replaces any earlier content. A failed write is only printed, so the
        // caller learns nothing of it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(keys);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
