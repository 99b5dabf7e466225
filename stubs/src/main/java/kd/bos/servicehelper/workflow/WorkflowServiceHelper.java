// Stand-in for the host platform's WorkflowServiceHelper, with only the members that this project calls.
// There is no workflow engine here: a bill is in a process when the store holds a running
// wf_processinstance record for it (businesskey = the bill id); the question is noted.
package kd.bos.servicehelper.workflow;

import kd.bos.orm.query.QFilter;
import standin.Client;
import standin.Store;

public class WorkflowServiceHelper {

    public static boolean inProcess(String billId) {
        Client.note("workflow: is bill " + billId + " in a process?");
        return !Store.select("wf_processinstance", new QFilter[]{new QFilter("businesskey", "=", billId)}, null).isEmpty();
    }
}
