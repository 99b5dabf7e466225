/*
 * Narrows a tree of purchase projects and its list of programming rows. From the show parameters,
 * initializeTree keeps one purchase project, or the projects of an org and its subordinates in org
 * view "02", or none. buildTreeListFilter uses genRefreshFilter, which maps a node to EAS projects
 * sharing its longnumber prefix. genProgrammingIds then maps those projects to programming bills
 * with billstatus C, and only leaf rows of those bills are kept. A fixed node id routes to
 * genRefreshFilterByShowParam, which also requires iscost 0. Both methods fall back to a filter
 * that matches nothing, while the two public helpers return null instead.
 */
package kd.repc.npbm.formplugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;

public class ProgrammingContractPlugin extends TemplateGroupBaseDataPlugin implements IDataModelChangeListener
{

	public void propertyChanged(PropertyChangedArgs e) {
	    
		// Only a single-row change of iscontainlower rebuilds the list, and only when the tree has
		// both a current node and a root.
		if (e.getProperty().getName().equals("iscontainlower") && e.getChangeSet().length == 1) {
			if (getTreeListView().getTreeModel() != null) {
				Object nodeId = getTreeListView().getTreeModel().getCurrentNodeId();
				TreeNode rootNode = getTreeListView().getTreeModel().getRoot();
				if ((nodeId != null) && (rootNode != null)) {
					BillList billList = (BillList) getControl("billlistap");
					List<QFilter> filters = new ArrayList<>();
					QFilter filter = genRefreshFilter(nodeId
							.toString());

					filters.add(filter);
					// The list's query filter is replaced outright by the one node filter, and
					// then the list reloads.
					billList.setQueryFilterParameter(new FilterParameter(filters, null));
					billList.refresh();
				}
			}
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		this.getView().setVisible(false, new String[]{"iscontainlower"});
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// iscontainlower is hidden again after binding, now together with iscontainnow.
		this.getView().setVisible(false, new String[]{"iscontainlower"});
		this.getView().setVisible(false, new String[]{"iscontainnow"});
	}
	
	public void buildTreeListFilter(BuildTreeListFilterEvent e){
		// Cancelling drops the standard tree filter, so genRefreshFilter alone decides which rows
		// the node shows.
		e.setCancel(true);
		QFilter f = genRefreshFilter(e.getNodeId().toString());
		if(f != null) {
			e.addQFilter(f);
		}
    }
	
	private QFilter genRefreshFilter(String nodeId) {
		// Comparing the constant 1 with 2 matches no row; every failed lookup below hands back
		// this filter.
		QFilter qFilter = new QFilter("1", "=", 2);
		// this fixed node id takes its filter from the form's show parameters
		if("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
			return genRefreshFilterByShowParam(getView().getFormShowParameter());
		}
		if(StringUtils.isBlank(nodeId)) {
			return qFilter;
		}
		// The node id is looked up as a rebm_purproject primary key.
		DynamicObject purproject = BusinessDataServiceHelper.loadSingle(nodeId,"rebm_purproject");
		if(purproject == null) {
			return qFilter;
		}
		DynamicObject easPro = purproject.getDynamicObject("eascurproject");
		if(easPro == null) {
			return qFilter;
		}
		Object easProId = easPro.getPkValue();
		DynamicObject project = BusinessDataServiceHelper.loadSingle(easProId,"rebm_eascurproject");
		if(project == null) {
			// Like the other early exits, this returns the always-false filter.
			return qFilter;
		}
		String longNumber = project.getString("longnumber");
		// A prefix match: longnumber "P01" matches "P01" and "P01.02", and also "P010".
		QFilter filter = new QFilter("longnumber","like",longNumber+"%");
		DynamicObject[] pros = BusinessDataServiceHelper.load("rebm_eascurproject", "id", new QFilter[] {filter});
		// Collecting into a set merges duplicate ids.
		Set<?> proIds = Arrays.stream(pros).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
		// The stream never yields null; if no project matched, the always-false filter stays.
		if(proIds != null && proIds.size() > 0) {
			Set<?> programmingIds = genProgrammingIds(proIds);
			QFilter progIdFilter = new QFilter("billid", "in", programmingIds);
			QFilter isLeafFilter = new QFilter("isLeaf", "=", "1");
			// Rows must be leaves whose billid is one of the programming ids.
			qFilter = progIdFilter.and(isLeafFilter);
		}
		return qFilter;
	}
	
	public QFilter genRefreshFilterByShowParam(FormShowParameter parameter) {
		QFilter qFilter = new QFilter("1", "=", 2);
		// An orgId parameter takes priority; purprojectId is read only when orgId is absent.
		Object orgId  =parameter.getCustomParam("orgId");
		if(orgId == null) {
			//预留由采购项目获取的代码
			Object purprojectId  =parameter.getCustomParam("purprojectId");
			if(purprojectId == null) {
				return qFilter;
			}
			DynamicObject purproject = BusinessDataServiceHelper.loadSingle(purprojectId,"rebm_purproject");
			if(purproject == null) {
				return qFilter;
			}
			DynamicObject easPro = purproject.getDynamicObject("eascurproject");
			if(easPro == null) {
				return qFilter;
			}
			Object easProId = easPro.getPkValue();
			DynamicObject project = BusinessDataServiceHelper.loadSingle(easProId,"rebm_eascurproject");
			if(project == null) {
				return qFilter;
			}
			String longNumber = project.getString("longnumber");
			QFilter filter = new QFilter("longnumber","like",longNumber+"%");
			DynamicObject[] pros = BusinessDataServiceHelper.load("rebm_eascurproject", "id", new QFilter[] {filter});
			Set<?> proIds = Arrays.stream(pros).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
			if(proIds != null && proIds.size() > 0) {
				Set<?> programmingIds = genProgrammingIds(proIds);
				QFilter progIdFilter = new QFilter("billid", "in", programmingIds);
				QFilter isLeafFilter = new QFilter("isLeaf", "=", "1");
				// Unlike genRefreshFilter, this path also requires iscost to be 0.
				QFilter isCostFilter = new QFilter("iscost", "=", "0");
				qFilter = progIdFilter.and(isLeafFilter).and(isCostFilter);
			}
			return qFilter;
			
		} else {
			//由采购组织获取的代码
			List<Long> lists = getPurcharseSubOrgById(Long.parseLong(orgId.toString()));
			QFilter filterOrg = new QFilter("org", "in", lists);
			QFilter filterEntityType = new QFilter("entitytypeid","=","rebm_purproject");
			QFilter enableFilter = new QFilter("enable", "=", "1"); 
			// Only enabled purchase projects of the org and its subordinates, with entitytypeid
			// rebm_purproject, are loaded.
			DynamicObject[] purPros = BusinessDataServiceHelper.load("rebm_purproject", "id,name,number,eascurproject", new QFilter[] {filterOrg, filterEntityType, enableFilter});
			if(purPros == null || purPros.length == 0) {
				return qFilter;
			}
			// Projects without an eascurproject are dropped, and shared EAS projects are counted
			// once.
			Set<?> easProIds = Arrays.stream(purPros).map(purPro -> purPro.getDynamicObject("eascurproject")).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
			if(easProIds != null && easProIds.size() > 0) {
				Set<?> programmingIds = genProgrammingIds(easProIds);
				QFilter progIdFilter = new QFilter("billid", "in", programmingIds);
				QFilter isLeafFilter = new QFilter("isLeaf", "=", "1");
				QFilter isCostFilter = new QFilter("iscost", "=", "0");
				return progIdFilter.and(isLeafFilter).and(isCostFilter);
			}
			return qFilter;
		}
	}
	
	private Set<?> genProgrammingIds(Set<?> easProIds) {
		// Only programming bills with billstatus C on any of the given projects count; if none
		// match, the set is empty and the billid in-filter matches nothing.
		DynamicObject[] programmings = BusinessDataServiceHelper.load("rebm_easprogramming", "id", new QFilter[] {new QFilter("project", "in", easProIds), new QFilter("billstatus","=","C")});
		Set<?> programmingIds = Arrays.stream(programmings).map(programming -> programming.get("id")).collect(Collectors.toSet());
		return programmingIds;
	}
	
	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);
		 FormShowParameter parameter = this.getView().getFormShowParameter();
		 Object purprojectId=null;
		// An exception while reading the parameter is swallowed and treated as an absent value.
		try {
			 purprojectId  =parameter.getCustomParam("purprojectId");
		} catch (Exception e1) {
		}
		 if(purprojectId != null) {
			 TreeListModel model = (TreeListModel)this.getTreeModel();
			 // The id condition is appended to the tree's existing filters rather than replacing
			 // them.
			 List<QFilter> qFilters = model.getTreeFilter();
		     qFilters.add(new QFilter("id","=",purprojectId));
		     model.setTreeFilter(qFilters);
		 }else {
			 Object orgId  =null;
			 try {
				 orgId  =parameter.getCustomParam("orgId");
			} catch (Exception e1) {
			}
			 if(orgId != null) {
				List<Long> orgs = getPurcharseSubOrgById(Long.parseLong(orgId.toString()));
				QFilter qFilter = new QFilter("org","in",orgs);
				qFilter.and(new QFilter("entitytypeid","=","rebm_purproject"));
				DynamicObjectCollection colls = QueryServiceHelper.query("rebm_purproject", "id", new QFilter[] {qFilter});
				List<Long> ids = new ArrayList<>();
				for(DynamicObject coll : colls) {
					// If the org tree owns no purchase projects, ids stays empty.
					ids.add(coll.getLong("id"));
				}
				TreeListModel model = (TreeListModel)this.getTreeModel();
				List<QFilter> qFilters = model.getTreeFilter();
				qFilters.add(new QFilter("id","in",ids));
				model.setTreeFilter(qFilters);
			 } else {
				 // With neither parameter, the root is left with no children, so the tree shows
				 // nothing under it.
				 this.getTreeModel().getRoot().setChildren(new ArrayList<>());
			 }
		 }
	}
	
	/**
	 * For org 1 with children 2 and 3, where 3 has child 4: ids starts as [1], becomes [1,2,3],
	 * then [1,2,3,4], and the loop stops when no level yields more.
	 */
	private List<Long> getPurcharseSubOrgById(long orgId) {
		List<Long> ids = new ArrayList<>();
		ids.add(orgId);
		List<Long> toFind = OrgViewServiceHelper.getOVSubordinateOrgs("02", orgId);
		// walk the org view level by level until no subordinates remain
		while (toFind != null && toFind.size() > 0) {
			List<Long> nextToFind = new ArrayList<>();
			ids.addAll(toFind);
			for (Long temp : toFind) {
				// Orgs without subordinates are not queried for children.
				if (OrgViewServiceHelper.existsSubOrg("02", temp)) {
					List<Long> now = OrgViewServiceHelper.getOVSubordinateOrgs("02", temp);
					if (toFind != null && toFind.size() > 0) {
						nextToFind.addAll(now);
					}
				}
			}
			toFind = nextToFind;
		}
		return ids;
	}
	
	/**
	 * Follows the same chain as genRefreshFilter, plus iscost 0. It returns null for a null id, a
	 * failed lookup or no matching projects.
	 */
	public QFilter getProgrammingFilterByPrj(Object purprojectId) {
			if(null==purprojectId){
				return null;
			}
			QFilter qFilter = null;
			DynamicObject purproject = BusinessDataServiceHelper.loadSingle(purprojectId,"rebm_purproject");
			if(purproject == null) {
				return qFilter;
			}
			DynamicObject easPro = purproject.getDynamicObject("eascurproject");
			if(easPro == null) {
				return qFilter;
			}
			Object easProId = easPro.getPkValue();
			DynamicObject project = BusinessDataServiceHelper.loadSingle(easProId,"rebm_eascurproject");
			if(project == null) {
				return null;
			}
			String longNumber = project.getString("longnumber");
			QFilter filter = new QFilter("longnumber","like",longNumber+"%");
			DynamicObject[] pros = BusinessDataServiceHelper.load("rebm_eascurproject", "id", new QFilter[] {filter});
			Set<?> proIds = Arrays.stream(pros).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
			if(proIds != null && proIds.size() > 0) {
				Set<?> programmingIds = genProgrammingIds(proIds);
				QFilter progIdFilter = new QFilter("billid", "in", programmingIds);
				QFilter isLeafFilter = new QFilter("isLeaf", "=", "1");
				QFilter isCostFilter = new QFilter("iscost", "=", "0");
				qFilter = progIdFilter.and(isLeafFilter).and(isCostFilter);
			}
			return qFilter;
		}
		
	
	/**
	 * Mirrors the orgId branch of genRefreshFilterByShowParam but returns null when nothing is
	 * found.
	 */
	public QFilter getProgrammingFilterByOrg(Object orgId) {
		if(null==orgId){
			return null;
		}
		List<Long> lists = getPurcharseSubOrgById(Long.parseLong(orgId.toString()));
		QFilter filterOrg = new QFilter("org", "in", lists);
		QFilter filterEntityType = new QFilter("entitytypeid","=","rebm_purproject");
		QFilter enableFilter = new QFilter("enable", "=", "1"); 
		DynamicObject[] purPros = BusinessDataServiceHelper.load("rebm_purproject", "id,name,number,eascurproject", new QFilter[] {filterOrg, filterEntityType, enableFilter});
		if(purPros == null || purPros.length == 0) {
			return null;
		}
		Set<?> easProIds = Arrays.stream(purPros).map(purPro -> purPro.getDynamicObject("eascurproject")).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
		if(easProIds != null && easProIds.size() > 0) {
			Set<?> programmingIds = genProgrammingIds(easProIds);
			QFilter progIdFilter = new QFilter("billid", "in", programmingIds);
			QFilter isLeafFilter = new QFilter("isLeaf", "=", "1");
			QFilter isCostFilter = new QFilter("iscost", "=", "0");
			return progIdFilter.and(isLeafFilter).and(isCostFilter);
		}
		return null;
	}
}
