/*
 * Builds a summary grid in which each bid list of a summary detail bill gets its own group of
 * three decimal columns: amount, deviation value and deviation rate. These columns are keyed
 * "dyn_<bid list id>amount", "dyn_<bid list id>devivalue" and "dyn_<bid list id>devirate". The
 * form events split the work. loadCustomControlMetas sends the column metadata to the client, and
 * getEntityType registers matching decimal properties on a cloned entity type. onGetControl
 * supplies a field control for each "dyn_" key, and beforeBindData adds the runtime columns to the
 * grid and copies values from each row's sub-entry. Every step reads the bid lists through
 * getTenlistBill, so all of them see the same sorted list and build the same keys.
 */
package kd.repc.npbm.formplugin.bidlist.bidclear.summarydetail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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

public class ReSummaryDetailFormPlugin extends ReDetailCompareTempFormPlugin {

	// 动态列数据装载
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		// The map targets the "dataentry" grid; its "columns" value carries the form's existing
		// grid columns followed by the dynamic ones from buildDyncColumns.
		Map<String, Object> mapEntry = new HashMap<String, Object>();
		mapEntry.put("id", "dataentry");
		BillShowParameter billShowParameter = (BillShowParameter) args.getSource();
		mapEntry.put("columns", buildDyncColumns(billShowParameter));
		args.getItems().add(mapEntry);
	}

	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			// Properties are registered on the clone, not on the type from getOriginalEntityType;
			// a clone failure is rethrown as KDBizException.
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException e1) {
			throw new KDBizException(e1.getMessage());
		}
		EntityType entryType = (EntityType) newMainType.getAllEntities().get("dataentry");
		// 获取当前单据
		BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
		// 获取到投标清单
		List<DynamicObject> tenListBills = getTenlistBill(billShowParameter.getPkId());

		// The property names registered here must equal the control keys from createFieldParams
		// and the names written in setDynColumnVal, or the values have no property to bind to.
		this.registerFieldInfo(newMainType, entryType, tenListBills);

		// Called after all dynamic properties are registered and before the new type is handed
		// back to the event.
		newMainType.createPropIndexsNoCache();
		e.setNewEntityType(newMainType);
	}

	// 为动态列设置控件
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String key = e.getKey();
		// Any key with the "dyn_" prefix gets a FieldEdit bound to the "dataentry" entry, since
		// these columns are built at runtime.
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

	@Override
	public void beforeBindData(EventObject e) {
		// Columns are added to the grid control first, then the values are written into the dyn_
		// properties, and the page number and total price columns are fixed after that.
		BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
		// 向控件模型增加动态列
		this.addDynFieldsToConModel(billShowParameter.getPkId());
		// 设置动态列的值
		this.setDynColumnVal(billShowParameter.getPkId());
		// 固定列
		fixedColumns();
		// 获取投标清单
		this.getTenlistBill(billShowParameter.getPkId());
		super.beforeBindData(e);
	}

	/**
	 * 更新单元格颜色
	 * 
	 * @param propertyNames 属性数组
	 */
	@Override
	protected void updateDataEntryCellColor(String[] propertyNames) {
		DynamicObjectCollection tree_dataEntry = (DynamicObjectCollection) this.getModel()
				.getEntryEntity("dataentry");
		List<String> propertyList = new ArrayList<>();
		String name = "";
		DataEntityPropertyCollection properties = null;
		// Property names come from the first row's entity type, so they include the dyn_
		// properties registered in getEntityType; an empty entry passes an empty array to the
		// parent.
		if (!tree_dataEntry.isEmpty()) {
			properties = ((DynamicObject) tree_dataEntry.get(0)).getDataEntityType().getProperties();
			for (IDataEntityProperty iDataEntityProperty : properties) {
				name = iDataEntityProperty.getName();
				if (name.endsWith("devirate")) {
					propertyList.add(name);
				}
			}
		}

		// The propertyNames argument is not used; only names ending in "devirate" are forwarded,
		// such as "dyn_1001devirate" for a bid list with id 1001.
		super.updateDataEntryCellColor(propertyList.toArray(new String[0]));
	}

	/**
	 * 动态列设置值
	 * 
	 * @param pkId     详单主键
	 */
	protected void setDynColumnVal(Object pkId) {
		DynamicObjectCollection dataEntry = (DynamicObjectCollection) this.getModel().getEntryEntity("dataentry");
		
		// 遍历主分录
		for (DynamicObject entryRow : dataEntry) {
			// 页码
			entryRow.getString("dataentry_pagedetail");
			// 获取到子分录
			DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentry");
			// For each sub-entry row, the bid list whose primary key equals subentry_tenlist
			// receives that row's amount, deviation value and rate. For example, a sub-entry for
			// bid list 1001 with amount 500 sets dyn_1001amount to 500, and a row with no matching
			// bid list sets nothing.
			for (DynamicObject subEntryRow : subEntry) {
				List<DynamicObject> tenlistBills = this.getTenlistBill(pkId);
				for (DynamicObject tenListBill : tenlistBills) {
					Object pkValue = tenListBill.getPkValue();
					Object subEntryRowListId = subEntryRow.getDynamicObject("subentry_tenlist").getPkValue();
					if (Objects.equals(pkValue, subEntryRowListId)) {
						BigDecimal devivalue = subEntryRow.getBigDecimal("subentry_devivalue");
						BigDecimal devirate = subEntryRow.getBigDecimal("subentry_rate");
						entryRow.set("dyn_" + pkValue + "amount", subEntryRow.getBigDecimal("subentry_amount"));
						entryRow.set("dyn_" + pkValue + "devivalue", devivalue);
						entryRow.set("dyn_" + pkValue + "devirate", devirate);
					}
				}
			}
		}
	}

	/**
	 * 获取投标清单并以投标清单id进行升序排序
	 * 
	 * @return
	 */
	protected List<DynamicObject> getTenlistBill(Object pkId) {
		DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(pkId,
                "npbm_summarydetail");
		// Only the first main row's sub-entry is read, so every main row is expected to list the
		// same bid lists; with no rows the list is empty and no dynamic columns appear.
		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("dataentry");
		List<DynamicObject> tenLists = new ArrayList<>();
		if (entryEntity.size() > 0) {
			DynamicObjectCollection subEntry = entryEntity.get(0).getDynamicObjectCollection("subentry");
			for (DynamicObject subEntryRow : subEntry) {
				DynamicObject tenlist = subEntryRow.getDynamicObject("subentry_tenlist");
				tenLists.add(tenlist);
			}
		}
		// 对投标清单升序排序
		tenLists.sort(Comparator.comparing(tenList -> tenList.getLong("id")));

		return tenLists;
	}

	/**
	 * 为每个投标清单向分录注册动态字段
	 * 
	 * @param newMainType
	 * @param entryType
	 * @param tenListBills
	 */
	protected void registerFieldInfo(MainEntityType newMainType, EntityType entryType,
			List<DynamicObject> tenListBills) {
		String entryFieldName = "";
		String entryFieldDisplayName = "";
		// Each bid list adds three properties, so two bid lists add six.
		for (int i = 0; i < tenListBills.size(); i++) {
			DynamicObject tenListBill = tenListBills.get(i);
			Object pkValue = tenListBill.getPkValue();
			// 录入金额
			entryFieldName = "dyn_" + pkValue + "amount";
			entryFieldDisplayName = "amount";
			this.addDynEntryFieldToEntry(entryType, newMainType, entryFieldName, entryFieldDisplayName);
			// 录入偏差值
			entryFieldName = "dyn_" + pkValue + "devivalue";
			entryFieldDisplayName = "devivalue";
			this.addDynEntryFieldToEntry(entryType, newMainType, entryFieldName, entryFieldDisplayName);

			// 录入偏差率
			entryFieldName = "dyn_" + pkValue + "devirate";
			entryFieldDisplayName = "devirate";
			this.addDynEntryFieldToEntry(entryType, newMainType, entryFieldName, entryFieldDisplayName);
		}
	}

	/**
	 * 向控件模型中增加动态列
	 * 
	 * @param pkId 主键
	 */
	protected void addDynFieldsToConModel(Object pkId) {
		// 获取到动态列布局
		EntryAp dynamicEntryAp = this.createDynamicEntryAp(pkId);

		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("dataentry");

		Container c;
		// buildRuntimeControl yields the field groups; each group and its child columns are bound
		// to this view before the group is appended to the grid's items.
		List<Control> entryFieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
		for (Control entryFieldEdit : entryFieldEdits) {
			// 获取到父列
			if (entryFieldEdit instanceof Container) {
				c = (Container) entryFieldEdit;
				// 获取到子列
				for (Control control : c.getItems()) {
					control.setView(this.getView());
				}
				entryFieldEdit.setView(this.getView());
				entryGrid.getItems().add(c);
			} else {
				entryFieldEdit.setView(this.getView());
				entryGrid.getItems().add(entryFieldEdit);
			}
		}

	}

	/**
	 * 增加动态字段到主分录
	 * 
	 * @param entryType
	 * @param newMainType
	 * @param name
	 * @param displayName
	 */
	protected void addDynEntryFieldToEntry(EntityType entryType, MainEntityType newMainType, String name,
			String displayName) {
		DecimalProp decimalProp = new DecimalProp();
		decimalProp.setName(name);
		decimalProp.setDisplayName(new LocaleString(displayName));
		// Each property is marked to be ignored by the database layer and allowed to be null, so
		// it only holds values shown in the grid.
		decimalProp.setDbIgnore(true);
		decimalProp.setAlias("");
		decimalProp.setEnableNull(true);
		entryType.registerSimpleProperty(decimalProp);
	}

	/**
	 * 创建动态列
	 * 
	 * @param billShowParameter
	 * @return
	 */
	protected Object buildDyncColumns(BillShowParameter billShowParameter) {
		// 获取到动态列基础字段
		EntryAp entryAp = createDynamicEntryAp(billShowParameter.getPkId());
		if (entryAp == null) {
			return null;
		}

		// 获取到组建对象
		ArrayList<HashMap<String, String>> newColumns = (ArrayList<HashMap<String, String>>) entryAp.createControl()
				.get("columns");
		// The form's client metadata is parsed to find the existing dataentry grid nested under
		// contentpanelflex, contentpanel and dataflex; that grid's columns list is extended and
		// returned.
		MetadataService metaService = (MetadataService) ServiceFactory.getService(MetadataService.class);
		// 加载单据
		String metadata = metaService.loadClientFormMeta(billShowParameter.getFormId());
		JSONObject parseObj = JSON.parseObject(metadata);
		JSONArray items = (JSONArray) parseObj.get("items");
		// 所有列信息
		JSONObject component = null;
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			JSONObject obj = (JSONObject) iterator.next();
			String key = obj.getString("id");
			// 面板信息
			if ("contentpanelflex".equals(key)) {
				// 获取到子级容器信息
				JSONArray object = (JSONArray) obj.get("items");
				JSONObject next;
				// 遍历子级容器
				for (Iterator iterator2 = object.iterator(); iterator2.hasNext();) {
					next = (JSONObject) iterator2.next();
					String key1 = next.getString("id");
					// 获取到面板参数
					if ("contentpanel".equals(key1)) {
						JSONArray object2 = (JSONArray) next.get("items");
						JSONObject next2;
						// 遍历子级容器
						for (Iterator iterator3 = object2.iterator(); iterator3.hasNext();) {
							next2 = (JSONObject) iterator3.next();
							String key2 = next2.getString("id");
							// dataflex容器
							if ("dataflex".equals(key2)) {
								JSONArray object3 = (JSONArray) next2.get("items");
								JSONObject next3;
								// 遍历子级容器
								for (Iterator iterator4 = object3.iterator(); iterator4.hasNext();) {
									next3 = (JSONObject) iterator4.next();
									String key3 = next3.getString("id");
									// 分录
									if ("dataentry".equals(key3)) {
										component = next3;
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
		// 这里是通过循环添加数据
		for (int i = 0; i < newColumns.size(); i++) {
			HashMap<String, String> newColumnMap = newColumns.get(i);
			// 过滤掉前两个合并列
			if (i >= 2) {
				JSONObject newColumnJson = (JSONObject) JSON.toJSON(newColumnMap);
				columns.add(newColumnJson);
			}
		}

		return columns;
	}

	// 创建动态列表
	protected EntryAp createDynamicEntryAp(Object pkId) {

		EntryAp entryAp = new EntryAp();
		// 修改为当前的key
		entryAp.setKey("dataentry");

		// 投标清单
		List<DynamicObject> tenlistBills = this.getTenlistBill(pkId);

		// For each bid list, offerrounds and the tender unit name label one column group, which
		// createFieldParams then fills with the three fields.
		for (int i = 0; i < tenlistBills.size(); i++) {
			DynamicObject tenListBill = tenlistBills.get(i);
			Object pkValue = tenListBill.getPkValue();
			// 投标轮次
			int offerRounds = tenListBill.getInt("offerrounds");
			// 投标单位名称
			String tenUnitName = tenListBill.getDynamicObject("tenderunit").getString("name");

			// 创建字段组
			EntryFieldGroupAp supplierFieldGroupAp = this.createFieldGroupAp(entryAp, tenUnitName, offerRounds,
					pkValue);

			this.createFieldParams(supplierFieldGroupAp, pkValue);
		}
		return entryAp;
	}

	/**
	 * 为父列添加子列并设置参数
	 * 
	 * @param supplierFieldGroupAp
	 * @param pkValue
	 */
	protected void createFieldParams(EntryFieldGroupAp supplierFieldGroupAp, Object pkValue) {
		// The ids amount, devivalue and devirate repeat in every group; only the keys carry the
		// bid list id and stay unique.
		String fieldId = "";
		String fieldKey = "";
		String fieldName = "";
		// 设置录入金额字段
		fieldId = "amount";
		fieldKey = "dyn_" + pkValue + "amount";
		fieldName = "金额";
		this.createAmountEntryFieldAp(supplierFieldGroupAp, fieldId, fieldKey, fieldName);

		// 设置录入偏差值
		fieldId = "devivalue";
		fieldKey = "dyn_" + pkValue + "devivalue";
		fieldName = "偏差值";
		this.createDeviationEntryFieldAp(supplierFieldGroupAp, fieldId, fieldKey, fieldName);

		// 设置录入偏差率
		fieldId = "devirate";
		fieldKey = "dyn_" + pkValue + "devirate";
		fieldName = "偏差率";
		this.createDeviationRateEntryFieldAp(supplierFieldGroupAp, fieldId, fieldKey, fieldName);
	}

	/**
	 * 给父列添加偏差率字段
	 * 
	 * @param supplierFieldGroupAp
	 * @param fieldId
	 * @param fieldKey
	 * @param fieldName
	 */
	protected void createDeviationRateEntryFieldAp(EntryFieldGroupAp supplierFieldGroupAp, String fieldId,
			String fieldKey, String fieldName) {
		// 创建录入偏差率字段
		EntryFieldAp suppDeviationRateFieldAp = this.createEntryFieldAp(fieldId, fieldKey, fieldName, "%");

		// 增加这个item
		supplierFieldGroupAp.getItems().add(suppDeviationRateFieldAp);
	}

	/**
	 * 给父列添加偏差值字段
	 * 
	 * @param supplierFieldGroupAp
	 * @param fieldId
	 * @param fieldKey
	 * @param fieldName
	 */
	protected void createDeviationEntryFieldAp(EntryFieldGroupAp supplierFieldGroupAp, String fieldId, String fieldKey,
			String fieldName) {
		// 创建录入偏差值字段
		EntryFieldAp suppDeviationFieldAp = this.createEntryFieldAp(fieldId, fieldKey, fieldName, null);

		// 增加这个item
		supplierFieldGroupAp.getItems().add(suppDeviationFieldAp);
	}

	/**
	 * 给父列添加金额字段
	 * 
	 * @param supplierFieldGroupAp
	 * @param fieldId
	 * @param fieldKey
	 * @param fieldName
	 */
	protected void createAmountEntryFieldAp(EntryFieldGroupAp supplierFieldGroupAp, String fieldId, String fieldKey,
			String fieldName) {
		// 创建录入金额字段
		EntryFieldAp suppAmountFieldAp = this.createEntryFieldAp(fieldId, fieldKey, fieldName, null);

		// 增加这个item
		supplierFieldGroupAp.getItems().add(suppAmountFieldAp);
	}

	/**
	 * 创建字段
	 * 
	 * @param fieldId
	 * @param fieldKey
	 * @param fieldName
	 * @param mask
	 * @return
	 */
	protected EntryFieldAp createEntryFieldAp(String fieldId, String fieldKey, String fieldName, String mask) {
		EntryFieldAp suppAmountFieldAp = new EntryFieldAp();
		suppAmountFieldAp.setId(fieldId);
		suppAmountFieldAp.setKey(fieldKey);
		suppAmountFieldAp.setName(new LocaleString(fieldName));
		// The width is 25px per character of the caption: "金额" gives 50px and "偏差率" gives 75px.
		suppAmountFieldAp.setWidth(new LocaleString(fieldName.length() * 25 + "px"));
		suppAmountFieldAp.setTextAlign("center");
		suppAmountFieldAp.setFireUpdEvt(true);

		// The column is locked in the new, view, submit and audit states.
		String lock = String.join(",", "new", "view", "submit", "audit");
		suppAmountFieldAp.setLock(lock);
		// Only the deviation rate column passes a mask, "%"; amount and deviation value pass null
		// and get none.
		if (mask != null) {
			suppAmountFieldAp.setMask(mask);
		}

		// 创建字段
		this.createDecimalField(fieldId, fieldKey, suppAmountFieldAp);

		return suppAmountFieldAp;
	}

	/**
	 * 给父列创建decimal字段
	 * 
	 * @param fieldId
	 * @param fieldKey
	 * @param suppAmountFieldAp
	 */
	protected void createDecimalField(String fieldId, String fieldKey, EntryFieldAp suppAmountFieldAp) {
		DecimalField suppAmountField = new DecimalField();
		suppAmountField.setId(fieldId);
		suppAmountField.setKey(fieldKey);
		suppAmountField.setMustInput(false);
		suppAmountField.setDefValue(BigDecimal.ZERO);
		// Precision 19 with scale 2 leaves 17 integer digits. The zero default applies to every
		// dynamic column, and none has a data scope: values may be above 100 or negative.
		suppAmountField.setPrecision(19);
		suppAmountField.setScale(2);
		suppAmountField.setZeroShow(true);
		suppAmountField.setEnableNull(true);

		suppAmountFieldAp.setField(suppAmountField);
	}

	/**
	 * 给字段添加父列
	 * 
	 * @param entryAp
	 * @param tenUnitName
	 * @param i
	 * @param pkValue
	 * @return
	 */
	protected EntryFieldGroupAp createFieldGroupAp(EntryAp entryAp, String tenUnitName, int i, Object pkValue) {
		// Group id and key are "tenUnit" plus the bid list id. The caption joins the tender unit
		// name, "第", the offer round and "次报价", so unit X in round 2 gives "X第2次报价".
		EntryFieldGroupAp supplierFieldGroupAp = new EntryFieldGroupAp();
		supplierFieldGroupAp.setId("tenUnit" + pkValue);
		supplierFieldGroupAp.setKey("tenUnit" + pkValue);
		supplierFieldGroupAp.setName(new LocaleString(tenUnitName + "第" + i + "次报价"));

		// 增加表项
		entryAp.getItems().add(supplierFieldGroupAp);
		return supplierFieldGroupAp;
	}

	/**
	 * 将页码和总价固定
	 */
	protected void fixedColumns() {
		EntryGrid entryGrid = this.getView().getControl("dataentry");
		// Both columns are set fixed, so they stay in place while the dynamic column groups
		// scroll.
		entryGrid.setColumnProperty("dataentry_pagedetail", "isFixed", true);
		entryGrid.setColumnProperty("dataentry_totalprice", "isFixed", true);
	} 
}
