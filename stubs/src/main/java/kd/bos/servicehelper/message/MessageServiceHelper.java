// Stand-in for the host platform's MessageServiceHelper, with only the members that this project calls.
// No message is sent: each is recorded in the journal (channel "sms").
package kd.bos.servicehelper.message;

import kd.bos.message.api.ShortMessageInfo;
import standin.Journal;

public class MessageServiceHelper {

    public static void sendShortMessage(ShortMessageInfo info) {
        Journal.record("sms", info);
    }
}
