/*
 * Extends the base bid mode edit form and overrides getPreDataId so that it returns a fixed list
 * of two record ids.
 */
package kd.repc.npbm.formplugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.scm.bid.formplugin.basedata.BidModeEdit;

public class BidModeNPBMEdit extends BidModeEdit {
    public List<Long> getPreDataId() {
        List<Long> list = new ArrayList<>();
        list.add(500436149982990336L);
        list.add(500436230379409408L);

        return list;
    }
}
