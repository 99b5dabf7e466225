/*
 * Extends the inherited purchase project edit plugin so that picking an org fills belongmanageorg
 * from getOrgHasCuByOrgId and leaves that field editable. propertyChanged returns early when the
 * first change leaves a non-null value unchanged, or when no data entity is loaded. Fields other
 * than org are ignored here.
 */
package kd.repc.npbm.formplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.scm.bid.formplugin.basedata.PurProjectEdit;

public class PurProjectNPBMEditPlugin extends PurProjectEdit {

	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is examined.
		ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        if(newVal != null && newVal.equals(oldVal)){
            return;
        }
        //空页面，无界面操作内容，直接返回
        DynamicObject dataEntity=this.getModel().getDataEntity();
        if(dataEntity == null) {
        	return;
        }
        
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals("org", fieldKey)) {
        	if(newVal != null) {
        		// The org is re-read from the data entity rather than taken from newVal, and a
        		// null org leaves belongmanageorg untouched.
        		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        		if(org != null) {
        			getModel().setValue("belongmanageorg", this.getOrgHasCuByOrgId(org.getLong("id")));
                    getView().setEnable(Boolean.TRUE, new String[]{"belongmanageorg"});
        		}
        	}
        	
        }
	}
}
