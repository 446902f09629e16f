/*
 * A plain serializable record of six key codes, six matching text labels and two further settings,
 * which KeysetStore writes and reads whole through Java serialization. Because of that, the field
 * names, their types and serialVersionUID make up the file format. Renaming or retyping a field
 * loses its stored value, or breaks the reading of files already on the device.
 */
package IOKeyset;

import java.io.Serializable;

/** The key bindings, their labels, the handedness and the control type, as the keyset file keeps them. */
public class KeysetObject implements Serializable {
    /**
     * Kept at 1L so that files written earlier still read. Changing it makes readObject throw
     * InvalidClassException, which KeysetStore.load catches as an IOException and turns into null.
     */
    private static final long serialVersionUID = 1L;

    private int up, down, left, right, setTrap, undo;
    /**
     * Each label belongs to the code in the same position on the line above. Nothing keeps a pair
     * in step, so callers set both.
     */
    private String upMs, downMs, leftMs, rightMs, setTrapMs, undoMs;
    private boolean jobbkezes;
    private int vezerlestipus;

    /**
     * Every getter and setter copies its field as it is, with no range or null checks. A code that
     * was never set reads as 0, and a label that was never set reads as null.
     */
    public int get_KEY_MOVE_UP_BUTTON_CODE() { return up; }
    public int get_KEY_MOVE_DOWN_BUTTON_CODE() { return down; }
    public int get_KEY_MOVE_LEFT_BUTTON_CODE() { return left; }
    public int get_KEY_MOVE_RIGHT_BUTTON_CODE() { return right; }
    public int get_KEY_SET_TRAP_BUTTON_CODE() { return setTrap; }
    public int get_KEY_UNDO_BUTTON_CODE() { return undo; }
    public String get_KEY_MOVE_UP_BUTTON_CODE_MS() { return upMs; }
    public String get_KEY_MOVE_DOWN_BUTTON_CODE_MS() { return downMs; }
    public String get_KEY_MOVE_LEFT_BUTTON_CODE_MS() { return leftMs; }
    public String get_KEY_MOVE_RIGHT_BUTTON_CODE_MS() { return rightMs; }
    public String get_KEY_SET_TRAP_BUTTON_CODE_MS() { return setTrapMs; }
    public String get_KEY_UNDO_BUTTON_CODE_MS() { return undoMs; }
    public boolean get_jobbkezes() { return jobbkezes; }
    public int get_vezerlestipus() { return vezerlestipus; }

    public void set_KEY_MOVE_UP_BUTTON_CODE(int code) { up = code; }
    public void set_KEY_MOVE_DOWN_BUTTON_CODE(int code) { down = code; }
    public void set_KEY_MOVE_LEFT_BUTTON_CODE(int code) { left = code; }
    public void set_KEY_MOVE_RIGHT_BUTTON_CODE(int code) { right = code; }
    public void set_KEY_SET_TRAP_BUTTON_CODE(int code) { setTrap = code; }
    public void set_KEY_UNDO_BUTTON_CODE(int code) { undo = code; }
    public void set_KEY_MOVE_UP_BUTTON_CODE_MS(String label) { upMs = label; }
    public void set_KEY_MOVE_DOWN_BUTTON_CODE_MS(String label) { downMs = label; }
    public void set_KEY_MOVE_LEFT_BUTTON_CODE_MS(String label) { leftMs = label; }
    public void set_KEY_MOVE_RIGHT_BUTTON_CODE_MS(String label) { rightMs = label; }
    public void set_KEY_SET_TRAP_BUTTON_CODE_MS(String label) { setTrapMs = label; }
    public void set_KEY_UNDO_BUTTON_CODE_MS(String label) { undoMs = label; }
    public void set_jobbkezes(boolean rightHanded) { jobbkezes = rightHanded; }
    public void set_vezerlestipus(int controlType) { vezerlestipus = controlType; }
}
