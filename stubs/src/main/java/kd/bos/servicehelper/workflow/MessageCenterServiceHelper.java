// Stand-in for the host platform's MessageCenterServiceHelper, with only the members that this project calls.
// No message is sent: each is recorded in the journal (channel "message").
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Journal;

public class MessageCenterServiceHelper {

    public static void sendMessage(MessageInfo info) {
        Journal.record("message", info);
    }
}
