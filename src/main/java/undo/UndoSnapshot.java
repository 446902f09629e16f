/*
 * Holds a fixed 48 × 48 tile grid and three counters, all public.
 */
package undo;

/** The board and counters as they were before a pickup, push or explosion. */
public class UndoSnapshot {
    public int[][] tiles = new int[48][48];
    public int dynamiteCount, gemsCollected, facing;
}
