// Stand-in for the host platform's AbstractGrid (a grid control), with only the members that this project calls.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {

    private final GridState entryState = new GridState();

    public AbstractGrid.GridState getEntryState() {
        return entryState;
    }

    /** What the client shows of a grid: the focused row (-1 for none) and the page. */
    public static class GridState {
        private int focusRow = -1;
        private int currentPageIndex;

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }
    }
}
