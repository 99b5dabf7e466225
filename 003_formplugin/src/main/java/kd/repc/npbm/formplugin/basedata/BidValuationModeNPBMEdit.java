/*
 * After data binding, locks the name field when the record's id is one of the fixed ids from
 * getPreDataId, so those records' names cannot be changed from this form.
 */
package kd.repc.npbm.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.scm.bid.formplugin.basedata.BidValuationmodeEdit;

public class BidValuationModeNPBMEdit extends BidValuationmodeEdit {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<Long> list = getPreDataId();
        // The id is unboxed in the loop below, so it must not be null.
        Long id = (Long) this.getModel().getValue("id");
        Boolean isPre = false;
        // The scan stops at the first id that matches. For example, an id of 500551826270074880
        // matches the third entry.
        for(Long now:list){
            if(id.longValue()==now.longValue()){
                isPre = true;
                break;
            }
        }
        if(isPre){
            this.getView().setEnable(Boolean.valueOf(false),new String[]{"name"});
        }
    }

    /**
     * afterBindData reads this list, so a subclass that overrides it changes which records get
     * locked.
     */
    public List<Long> getPreDataId(){
        List<Long> list = new ArrayList<Long>();
        list.add(500551647710164992L);list.add(500551756611074048L);list.add(500551826270074880L);
        list.add(500551897002817536L);list.add(500551970830956544L);

        return list;
    }
}
