/*
 * List plugin for bid clearing settings that changes both the filter and the shown rows. setFilter
 * finds each filter on queryproject.id, and setProjectQfliter rewrites it in place into an "id in"
 * filter over the settings whose multi-valued project field holds that project.
 * beforeCreateListDataProvider swaps in MyListDataProvider, which fills the tenbackcase column of
 * each page of rows from the opened bid record of the row's bid project.
 * filterContainerAfterSearchClick records the chosen main organization in the page cache under
 * "orgId".
 */
package kd.repc.npbm.formplugin.bidlist.bidclear.setting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.repc.common.util.MetaDataUtil;

/**
 * 报价清标设置列表插件
 */
public class ReBidClearSettingListPlugin extends AbstractListPlugin {
	
	/**
	 * 工程项目
	 */
	protected static final String QUERYPROJECT_ID = "queryproject.id";

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filterList = e.getQFilters();
		String property = null;
		// Every filter on that property is rewritten; other filters are left as they are.
		for (QFilter qFilter : filterList) {
			property = qFilter.getProperty();
			if (StringUtils.equals(QUERYPROJECT_ID, property)) {
				setProjectQfliter(qFilter);
			}
		}
	}
	
	protected void setProjectQfliter(QFilter qFilter) {
		Object value = qFilter.getValue();
		if(value == null) {
			return;
		}
		// Loads every setting that has a project and matches projects in memory. For example, a
		// value of 100L, with setting 1 holding projects 100 and 200 and setting 2 holding 300,
		// yields "id in [1]".
		DynamicObject[] bidClearSettingArray = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "bidclearsetting"),
				"project",new QFilter[] { new QFilter("project", "is not null", null) });
		if (bidClearSettingArray == null || bidClearSettingArray.length == 0) {
			return;
		}
		DynamicObjectCollection projectColl = null;
		long projectId = 0L;
		List<Long> idList = new ArrayList<>(bidClearSettingArray.length);
		for (DynamicObject bidClearSetting : bidClearSettingArray) {
			projectColl = bidClearSetting.getDynamicObjectCollection("project");
			for (DynamicObject project : projectColl) {
				// Only a Long filter value can match; any other type leaves idList empty, so the
				// rewritten filter "id in []" matches no setting.
				if(value instanceof Long == false) {
					continue;
				}
				projectId = project.getDynamicObject("fbasedataid").getLong("id");
				if((Long)value == projectId) {
					idList.add(bidClearSetting.getLong("id"));
					// Stops at the first matching project, so each setting id is added at most
					// once.
					break;
				}
			}
		}
		// The filter object held in the event's list is changed in place rather than replaced.
		qFilter.__setProperty("id");
		qFilter.__setCP("in");
		qFilter.__setValue(idList);
	}
	
	protected String getAppId() {
		return "npbm";
	}
	
	/**
	 * 重写ListDataProvider
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new MyListDataProvider());
	}

	class MyListDataProvider extends ListDataProvider {
		private static final String BIDSECTION = "bidsection";
		private static final String SUPPLIERENTRY = "supplierentry";

		public MyListDataProvider() {
		}

		public DynamicObjectCollection getData(int start, int size) {
			DynamicObjectCollection rows = super.getData(start, size);
			if (rows.isEmpty()) {
				return rows;
			}

			for (DynamicObject row : rows) {
				DynamicObject bidSectionObj = row.getDynamicObject(BIDSECTION);
				DynamicObject bidProjectObj = row.getDynamicObject("bidproject");

				if (bidSectionObj == null || bidProjectObj == null) {
					continue;
				}

				// The opened record is looked up by bid project and status "O"; if none is found,
				// the row keeps its current tenbackcase value.
				DynamicObject bidOpenObj = BusinessDataServiceHelper.loadSingle("npbm_bidopen",
                        BIDSECTION + ".id," + BIDSECTION + ".sectionname," + "supplierentry.supplier_istender,supplierentry.supplier",
                        new QFilter[] { new QFilter("bidproject", "=", bidProjectObj.getPkValue()),
								new QFilter("billstatus", "=", "O") });

				if (bidOpenObj == null) {
					continue;
				}

				DynamicObjectCollection bidSection = bidOpenObj.getDynamicObjectCollection(BIDSECTION);
				// 投标回案
				int tenCount = 0;
				int allCount = 0;

				// Only the first section whose name equals the row's section name is counted; if
				// none matches, the value is "0/0".
				if (!bidSection.isEmpty()) {

					for (int i = 0; i < bidSection.size(); i++) {
						DynamicObject bidSectionTemp = bidSection.get(i);

						if (!bidSectionTemp.getString("sectionname").equals(bidSectionObj.getString("sectionname"))) {
							continue;
						}
						// 子分录
						DynamicObjectCollection supplierEntryColl = bidSectionTemp
								.getDynamicObjectCollection(SUPPLIERENTRY);

						DynamicObject supplierentry;
						DynamicObject supplier;
						// allCount counts entries that have a supplier, and tenCount counts those
						// that also have supplier_istender set. Three suppliers with two flagged
						// give "2/3".
						for (int j = 0; j < supplierEntryColl.size(); ++j) {
							supplierentry = (DynamicObject) supplierEntryColl.get(j);
							supplier = supplierentry.getDynamicObject("supplier");
							if (supplier != null) {
								++allCount;
							}

							if (supplier != null && supplierentry.getBoolean("supplier_istender")) {
								++tenCount;
							}
						}
						break;
					}
				}
				// 投标回案
				String tenBackCase = tenCount + "/" + allCount;
				row.set("tenbackcase", tenBackCase);
			}

			return rows;
		}
	}

	/**
	 * 重写这个方法
	 * 获取到当前的单据的组织的ID
	 * @param args
	 */
	@Override
	public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerAfterSearchClick(args);
		List<Long> selectMainOrgIds = args.getSelectMainOrgIds();
		// An empty selection stores "allOrg"; otherwise only the first selected organization id is
		// kept.
		if (selectMainOrgIds.isEmpty()) {
			// 切换组织时加一个标识，记录切换的为所有组织
			this.getPageCache().put("orgId", "allOrg");
		}else {
			this.getPageCache().put("orgId",String.valueOf(selectMainOrgIds.get(0)));
		}

	}
}
