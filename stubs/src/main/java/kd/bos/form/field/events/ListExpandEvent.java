// Stand-in for the host platform's ListExpandEvent (a list row expanded), with only the members that this project calls.
package kd.bos.form.field.events;

public class ListExpandEvent {

    private final int rowIndex;

    public ListExpandEvent(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
