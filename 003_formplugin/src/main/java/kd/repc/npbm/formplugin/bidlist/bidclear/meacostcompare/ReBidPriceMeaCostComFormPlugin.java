/*
 * Extends a detail-comparison form so that its tree entry grid gets one column group per tender
 * list bill attached to the loaded record, each group holding an amount, a deviation value and a
 * deviation rate. The bills come from the subentry of the record's first dataentry row, sorted by
 * id, and each bill's pk is built into the keys dyn_<pk>amount, dyn_<pk>devivalue and
 * dyn_<pk>devirate, which must match across the entity type, the client column metadata, the
 * runtime controls and the stored values. getEntityType registers those keys as decimal
 * properties, loadCustomControlMetas sends the column layout to the client, onGetControl serves an
 * edit control for any dyn_ key, and beforeBindData adds the controls, copies subentry values into
 * them, fixes leading columns and hides columns the first bill's settings leave out. Each of these
 * steps reloads the bill list from the service rather than sharing one copy.
 */
package kd.repc.npbm.formplugin.bidlist.bidclear.meacostcompare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.repc.npbm.formplugin.bidlist.bidclear.detailcom.ReDetailCompareTempFormPlugin;

/**
 * Every dynamic key depends on the bill list from getTenlistBill, so changing its source or sort
 * order changes columns, properties and values together.
 */
public class ReBidPriceMeaCostComFormPlugin extends ReDetailCompareTempFormPlugin {
	@Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		Map<String, Object> mapEntry = new HashMap<>(2);
		mapEntry.put("id", "dataentry");
		BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
		mapEntry.put("columns", buildDyncColumns(billShowParameter));
		e.getItems().add(mapEntry);
		
    }
	
	/**
	 * Runs before data is bound; without the dyn_ properties registered here, the entryRow.set
	 * calls in setDynColumnVal would name properties the row type does not have.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        // The original type is cloned so that the added properties land only on the copy handed
        // back for this view.
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        }
        catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new KDBizException(cloneNotSupportedException.getMessage());
        }
        EntityType entryType = newMainType.getAllEntities().get("dataentry");
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        List<DynamicObject> tenListBills = getTenlistBill(billShowParameter.getPkId());
        //注册分录字段
        this.registerFieldInfo(newMainType, entryType, tenListBills);
        // Property indexes are rebuilt after registration so the new properties can be found by
        // name.
        newMainType.createPropIndexsNoCache();
        e.setNewEntityType(newMainType);
    }

	/**
	 * Keys without the dyn_ prefix are left to the parent; dyn_ keys get a FieldEdit bound to the
	 * dataentry entry, since no designed control exists for them.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String key = e.getKey();
		if (key.startsWith("dyn_")) {
			FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey(key);
            fieldEdit.setView(this.getView());
            fieldEdit.setEntryKey("dataentry");
            e.setControl(fieldEdit);
        }
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
	}
	
	/**
	 * The order matters: controls are added first, then values filled, then columns fixed and
	 * visibility applied, all before the parent binds the data.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
		//构造动态列控件
		this.addDynFieldsToConModel(billShowParameter.getPkId());

		//回填动态列值
		this.setDynColumnVal(billShowParameter.getPkId());
		//固定列
		this.fixedColumns();
		//设置列的可见
		List<DynamicObject> tenlistBill = getTenlistBill(billShowParameter.getPkId());
		this.setFieldsVisible(tenlistBill);
		// Expands the tree at row index 0 so its child rows show on opening.
		TreeEntryGrid dataEntry = getView().getControl("dataentry");
		dataEntry.expand(0);
		super.beforeBindData(e);
	}
	/**
	 * The incoming property names are not used; highlighting goes to every property on the first
	 * row's type whose name ends in "devirate", one per bill, and an empty entry passes an empty
	 * array to the parent.
	 */
	@Override
	protected void updateDataEntryCellColor(String[] propertyNames) {
		//显示高亮颜色的字段
		DynamicObjectCollection tree_dataEntry = getModel().getEntryEntity("dataentry");
		List<String> propertyList = new ArrayList<String>();
		String name = "";
		DataEntityPropertyCollection properties = null;
		if(!tree_dataEntry.isEmpty()) {
			properties = tree_dataEntry.get(0).getDataEntityType().getProperties();
			for(IDataEntityProperty iDataEntityProperty : properties) {
				name = iDataEntityProperty.getName();
				if(name.endsWith("devirate")) {
					propertyList.add(name);
				}
			}
		}
		super.updateDataEntryCellColor(propertyList.toArray(new String[0]));
	}
	
	
	/**填充动态列值**/
	protected void setDynColumnVal(Object pkId){
		DynamicObjectCollection dataEntry = getModel().getEntryEntity("dataentry");
		List<DynamicObject> tenlistBills = getTenlistBill(pkId);
		for(DynamicObject entryRow : dataEntry){
			DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentry");
			for(DynamicObject subEntryRow : subEntry){
				for(DynamicObject tenListBill : tenlistBills) {
					Object pkValue = tenListBill.getPkValue();
					Object subEntryRowListId = subEntryRow.getDynamicObject("subentry_tenlist").getPkValue();
					// 子分录行属于该报价单
					if(Objects.equals(pkValue, subEntryRowListId)) {
						entryRow.set("dyn_"+pkValue+"amount",subEntryRow.getBigDecimal("subentry_amount"));
						entryRow.set("dyn_"+pkValue+"devivalue",subEntryRow.getBigDecimal("subentry_devivalue"));
						entryRow.set("dyn_"+pkValue+"devirate",subEntryRow.getBigDecimal("subentry_rate"));
					}
				}
			}
		}
	}
	
	/**获取报价单，按ID排序**/
	protected List<DynamicObject> getTenlistBill(Object pkId) {
		DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(pkId,"npbm_meacostcom_price");
		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("dataentry");
		List<DynamicObject> tenLists = new ArrayList<>();
		if (entryEntity.size()>0) {
			DynamicObjectCollection subEntry = entryEntity.get(0).getDynamicObjectCollection("subentry");
			for (DynamicObject subEntryRow : subEntry) {
				DynamicObject tenlist = subEntryRow.getDynamicObject("subentry_tenlist");
				tenLists.add(tenlist);
			}
		}
		// Ascending id order fixes the left-to-right group order, for example bills with ids 30
		// and 10 give the group for 10 first.
		tenLists.sort(Comparator.comparing(tenList->tenList.getLong("id")));
		return tenLists;
	}
	
	/**注册分录字段**/
	protected void registerFieldInfo(MainEntityType newMainType, EntityType entryType, List<DynamicObject> tenListBills) {
		for(int i=0;i<tenListBills.size();i++) {
			DynamicObject tenListBill = tenListBills.get(i);
			Object pkValue = tenListBill.getPkValue();
			String entryFieldName = "dyn_"+pkValue+"amount";
			String entryFieldDisplayName = "amount";
			this.addDynEntryFieldToEntry(entryType, newMainType, entryFieldName, entryFieldDisplayName);
			entryFieldName = "dyn_"+pkValue+"devivalue";
			entryFieldDisplayName = "devivalue";
			this.addDynEntryFieldToEntry(entryType, newMainType, entryFieldName, entryFieldDisplayName);
			entryFieldName = "dyn_"+pkValue+"devirate";
			entryFieldDisplayName = "devirate";
			this.addDynEntryFieldToEntry(entryType, newMainType, entryFieldName, entryFieldDisplayName);
		}
	}
	
	/**构造动态列控件**/
	protected void addDynFieldsToConModel(Object pkId) {
		EntryAp dynamicEntryAp = this.createDynamicEntryAp(pkId);
		EntryGrid entryGrid = getView().getControl("dataentry");
		List<Control> entryFieldEdits = ((Container)dynamicEntryAp.buildRuntimeControl()).getItems();
		for (Control entryFieldEdit : entryFieldEdits) {
            if (entryFieldEdit instanceof Container) {
                Container container = (Container)entryFieldEdit;
                for (Control control : container.getItems()) {
                    control.setView(this.getView());
                }
                entryFieldEdit.setView(this.getView());
                entryGrid.getItems().add(container);
            } else {
                entryFieldEdit.setView(this.getView());
                entryGrid.getItems().add(entryFieldEdit);
            }
        }
	}
	
	/**
	 * The property is marked as ignored by the database, so the dynamic values are held in the
	 * model only and not saved with the record.
	 */
	protected void addDynEntryFieldToEntry(EntityType entryType, MainEntityType newMainType, String name, String displayName) {
        DecimalProp decimalProp = new DecimalProp();
        decimalProp.setName(name);
        decimalProp.setDisplayName(new LocaleString(displayName));
        decimalProp.setDbIgnore(true);
        decimalProp.setAlias("");
        entryType.registerSimpleProperty(decimalProp);
    }
	
	/**构造分录列**/
	protected Object buildDyncColumns(BillShowParameter billShowParameter) {
		EntryAp entryAp = this.createDynamicEntryAp(billShowParameter.getPkId());
		if (entryAp == null) {
			return null;
		}
		ArrayList<HashMap<String, String>> newColumns = (ArrayList<HashMap<String, String>>) entryAp.createControl().get("columns");
		MetadataService metaService = (MetadataService)ServiceFactory.getService(MetadataService.class);
		String metadata = metaService.loadClientFormMeta(billShowParameter.getFormId());
		JSONObject parseObj = JSON.parseObject(metadata);
		JSONArray items = (JSONArray) parseObj.get("items");
		JSONObject component = null;
		Iterator<Object> it = items.iterator();
		while(it.hasNext()) {
			JSONObject obj = (JSONObject) it.next();
			String key = obj.getString("id");
			if ("contentpanelflex".equals(key)) {
				JSONArray panelItems = (JSONArray) obj.get("items");
				Iterator<Object> panelIt = panelItems.iterator();
				while(panelIt.hasNext()){
					JSONObject panelItem = (JSONObject) panelIt.next();
					String panelId = panelItem.getString("id");
					if ("contentpanel".equals(panelId)) {
						JSONArray contentItems = (JSONArray) panelItem.get("items");
						Iterator<Object> contentIt = contentItems.iterator();
						while(contentIt.hasNext()){
							JSONObject contentItem = (JSONObject) contentIt.next();
							String contentId = contentItem.getString("id");
							if ("dataflex".equals(contentId)) {
								JSONArray dataItems = (JSONArray) contentItem.get("items");
								Iterator<Object> dataIt = dataItems.iterator();
								while(dataIt.hasNext()){
									JSONObject dataItem = (JSONObject) dataIt.next();
									String dataId = dataItem.getString("id");
									if ("dataentry".equals(dataId)) {
										component = dataItem;
										// This break leaves only the innermost loop; the outer
										// loops keep iterating over the remaining items.
										break;
									}
								}
							}
						}
					}
				}
			}	
		}
		JSONArray columns = component.getJSONArray("columns");
		// 0，1不需要改变，所以从第三个开始
		for (int i =0;i<newColumns.size();i++) {
			HashMap<String, String> newColumnMap = newColumns.get(i);
			if(i>=2){
				JSONObject newColumnJson = (JSONObject)JSON.toJSON(newColumnMap);
				columns.add(newColumnJson);
			}
		}
		return columns;
	}
	
	/**构造动态列 **/
	protected EntryAp createDynamicEntryAp(Object pkId) {
		EntryAp entryAp = new EntryAp();
		entryAp.setKey("dataentry");
		// 每个报价单生成一组动态列，报价单ID作为列标识
		List<DynamicObject> tenlistBills = getTenlistBill(pkId);
		for(int i=0;i<tenlistBills.size();i++) {
			DynamicObject tenListBill = tenlistBills.get(i);
			Object pkValue = tenListBill.getPkValue();
			int offerRounds = tenListBill.getInt("offerrounds");
			// 获取该供应商名称
			String tenUnitName = tenListBill.getDynamicObject("tenderunit").getString("name");
			EntryFieldGroupAp supplierFieldGroupAp = this.createFieldGroupAp(entryAp, tenUnitName, offerRounds, pkValue);
			this.createFieldParams(supplierFieldGroupAp, pkValue);
		}
		return entryAp;
	}

	/**根据报价单填充动态列名**/
	protected void createFieldParams(EntryFieldGroupAp supplierFieldGroupAp, Object pkValue) {
		String fieldId = "";
		String fieldKey = "";
		String fieldName = "";
		fieldId= "amount";
		fieldKey= "dyn_"+pkValue+"amount";
		fieldName= "金额";
		this.createAmountEntryFieldAp(supplierFieldGroupAp, fieldId, fieldKey, fieldName);
		fieldId= "devivalue";
		fieldKey= "dyn_"+pkValue+"devivalue";
		fieldName= "偏差值";
		this.createDeviationEntryFieldAp(supplierFieldGroupAp, fieldId, fieldKey, fieldName);
		fieldId= "devirate";
		fieldKey= "dyn_"+pkValue+"devirate";
		fieldName= "偏差率";
		this.createDeviationRateEntryFieldAp(supplierFieldGroupAp, fieldId, fieldKey, fieldName);
	}

	/**创建偏差率**/
	protected void createDeviationRateEntryFieldAp(EntryFieldGroupAp supplierFieldGroupAp, String fieldId,
			String fieldKey, String fieldName) {
		EntryFieldAp suppDeviationRateFieldAp = this.createEntryFieldAp(fieldId, fieldKey, fieldName, "%");
		supplierFieldGroupAp.getItems().add(suppDeviationRateFieldAp);
	}
	
	/**创建偏差值**/
	protected void createDeviationEntryFieldAp(EntryFieldGroupAp supplierFieldGroupAp, String fieldId, String fieldKey,
			String fieldName) {
		EntryFieldAp suppDeviationFieldAp = this.createEntryFieldAp(fieldId, fieldKey, fieldName, null);
		supplierFieldGroupAp.getItems().add(suppDeviationFieldAp);
	}
	
	/**创建金额分录产品属性**/
	protected void createAmountEntryFieldAp(EntryFieldGroupAp supplierFieldGroupAp, String fieldId, String fieldKey, String fieldName) {
		EntryFieldAp suppAmountFieldAp = this.createEntryFieldAp(fieldId, fieldKey, fieldName, null);
		supplierFieldGroupAp.getItems().add(suppAmountFieldAp);
	}
	
	/**创建分录产品属性**/
	protected EntryFieldAp createEntryFieldAp(String fieldId, String fieldKey, String fieldName, String mask) {
		EntryFieldAp suppAmountFieldAp = new EntryFieldAp();
		suppAmountFieldAp.setId(fieldId);
		suppAmountFieldAp.setKey(fieldKey);
		suppAmountFieldAp.setName(new LocaleString(fieldName));
		// 每个字25px,取名称字数长度
		suppAmountFieldAp.setWidth(new LocaleString(fieldName.length()*25+"px"));
		suppAmountFieldAp.setTextAlign("center");
		// 支持失焦事件
		suppAmountFieldAp.setFireUpdEvt(true);
		//在新增、查看、提交、审核状态下锁定
		String lock = String.join(",", "new","view","submit","audit");
		suppAmountFieldAp.setLock(lock);
		if(mask != null) {
			suppAmountFieldAp.setMask(mask);
		}
		DecimalField suppAmountField = new DecimalField();
		suppAmountField.setId(fieldId);
		suppAmountField.setKey(fieldKey);
		// The same two-decimal scale applies to all three columns of a group, with no data
		// scope: amounts, deviations and rates may be above 100 or negative.
		suppAmountField.setScale(2);
		// 显示0
		suppAmountField.setZeroShow(true);
		suppAmountFieldAp.setField(suppAmountField);
		return suppAmountFieldAp;
	}

	/**创建报价单对应的分组列，以报价单ID作为唯一标识**/
	protected EntryFieldGroupAp createFieldGroupAp(EntryAp entryAp,String tenUnitName, int offerRounds,Object pkValue) {
		EntryFieldGroupAp supplierFieldGroupAp = new EntryFieldGroupAp();
		supplierFieldGroupAp.setId("tenUnit"+pkValue);
		supplierFieldGroupAp.setKey("tenUnit"+pkValue);
		supplierFieldGroupAp.setName(new LocaleString(tenUnitName+"第"+offerRounds+"次报价"));
		entryAp.getItems().add(supplierFieldGroupAp);
		return supplierFieldGroupAp;
	}
	
	/**设置列固定**/
	protected void fixedColumns() {
		// Freezes the four descriptive columns plus the designed field group entryfieldgroupap, so
		// they stay in view while the dynamic groups scroll.
		EntryGrid entryGrid = getView().getControl("dataentry");
		entryGrid.setColumnProperty("dataentry_name", "isFixed", true);
		entryGrid.setColumnProperty("dataentry_prjfeature", "isFixed", true);
		entryGrid.setColumnProperty("dataentry_workload", "isFixed", true);
		entryGrid.setColumnProperty("dataentry_unit", "isFixed", true);
		entryGrid.setColumnProperty("entryfieldgroupap", "isFixed", true);
	}
	
	/**
	 * 设置分录是否可见
	 */
	protected void setFieldsVisible(List<DynamicObject> tenListBill) {
		Set<String> headNameList = new HashSet<String>();
		// An empty list leaves the columns as they are. Visibility settings come only from the
		// first bill (lowest id), loaded as relis_tenlistbill with the same pk.
		if (tenListBill.isEmpty()) {
			return;
		}
		DynamicObject tenlistbill = tenListBill.get(0);
		Object tenListPk = tenlistbill.getPkValue();
		DynamicObject tenList = BusinessDataServiceHelper.loadSingle(tenListPk, "relis_tenlistbill");
		//从招标清单中获取分录的设置信息
		DynamicObjectCollection setEntry = tenList.getDynamicObjectCollection("setentry");
		// Only rows with tab type "D" contribute; each head setting's referenced base data
		// supplies a fieldtag, and the set removes duplicates.
		for (DynamicObject setEntryRow : setEntry) {
			String tabtype = setEntryRow.getString("setentry_tabtype");
			if ("D".equals(tabtype)) {
				DynamicObjectCollection headSettings = setEntryRow.getDynamicObjectCollection("setentry_headsetting");
				for (DynamicObject headSetting : headSettings) {
					DynamicObject headsetting = (DynamicObject) headSetting.get("fbasedataid");
					headNameList.add(headsetting.getString("fieldtag"));
				}
			}
		}
		this.setVisible(headNameList);      
	}
	
	/**
	 * Only hides columns, never shows them: each of name, prjfeature, unit and workload is hidden
	 * when its tag is missing from the set.
	 */
	protected void setVisible(Set<String> headNameList) {
		if (!headNameList.contains("name")) {
			getView().setVisible(false, new String[]{"dataentry_name"});
		}
		if (!headNameList.contains("prjfeature")) {
			getView().setVisible(false, new String[]{"dataentry_prjfeature"});
		}
		if (!headNameList.contains("unit")) {
			getView().setVisible(false, new String[]{"dataentry_unit"});
		}
		if (!headNameList.contains("workload")) {
			getView().setVisible(false, new String[]{"dataentry_workload"});
		}
	}
	
	
}
