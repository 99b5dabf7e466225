/*
 * Limits the contract list to one project when the opening form passes an easprojectid parameter,
 * keeping rows whose easproject equals it. With no parameter or an empty one the list is left
 * unfiltered.
 */
package kd.repc.npbm.formplugin.basedata;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class EasContractNPBMList extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String easProjectId = (String)showParameter.getCustomParam("easprojectid");
		if(!StringUtils.isEmpty(easProjectId)){
			filters.add(new QFilter("easproject","=",easProjectId));
		}
	}
}
