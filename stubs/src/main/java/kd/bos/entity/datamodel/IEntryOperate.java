// Stand-in for the host platform's IEntryOperate (row operations on a form's entries), with only the members that this project calls.
package kd.bos.entity.datamodel;

public interface IEntryOperate {

    void deleteEntryRows(String entryKey, int[] rows);

    int getEntryRowCount(String entryKey);
}
