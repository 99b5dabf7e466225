// Stand-in for the host platform's TreeEntryGrid (the grid of a tree entry), with only the members that this project calls.
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

public class TreeEntryGrid extends EntryGrid {

    private final Set<Integer> expanded = new TreeSet<>();

    public void expand(int... rows) {
        for (int r : rows) {
            expanded.add(r);
        }
    }

    public void collapse(int... rows) {
        for (int r : rows) {
            expanded.remove(r);
        }
    }
}
