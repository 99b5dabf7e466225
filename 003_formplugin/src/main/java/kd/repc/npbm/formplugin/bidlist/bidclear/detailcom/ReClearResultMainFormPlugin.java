/*
 * Builds a bid-clear result page whose detail tab pages come from the set entries of the bid clear
 * setting named by the "bidClearSettingId" custom parameter. While control metadata loads,
 * getTabInfoMapList reads those entries as {entry id, analysis dimension} pairs, and
 * createDynamicTabAp turns each pair into a tab page keyed by the entry id and captioned by the
 * dimension's alias. Before data binding, a tender back view bill is embedded in the navigation
 * tab. Then, for each pair, a form chosen by the analysis dimension is opened inside the matching
 * tab page, but only when a saved record for it exists. The pairs and the tab-key/page-id string
 * are kept in the page cache, and a successful excel export downloads the setting's inventory
 * attachments.
 */
package kd.repc.npbm.formplugin.bidlist.bidclear.detailcom;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.repc.common.util.MetaDataUtil;
import kd.repc.npbm.common.constant.enums.AnalysisDimeEnum;

public class ReClearResultMainFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    protected static final String TABAP_NAVIGATIONTABAP="navigationtabap";

    protected static final String TABAP_BUSINESSDETAIL="tabap_businesscom";

    protected static final String TBMAIN="tbmain";

    /**
     * Page cache key for the joined entry id and analysis dimension string that getTabInfoMapList
     * writes.
     */
    protected static final String CACHEENTRYIDANDANALYISDIME="cacheentryidandanalyisdime";

    /**
     * Page cache key for the tab-key and child-page-id string that formBeforeBindData writes.
     */
    protected static final String CACHETABKEYANDSONPAGEID="cachetabkeyandsonpageid";

    protected static final String CACHESELECTTABKEYSONPAGEID="cacheselecttabkeysonpageid";

    protected static final String TRUE="true";

    protected static final String FALSE="false";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e){
        super.loadCustomControlMetas(e);
        // The event source is the form's show parameter, so the setting id is already readable
        // here, before the view has data.
        FormShowParameter formShowParameter=(FormShowParameter)e.getSource();
        List<String[]> tabInfoList=getTabInfoMapList(formShowParameter);
        TabAp tab=createDynamicTabAp(tabInfoList);
        Map<String,Object> mapHead=new HashMap<>();
        // The id matches the key given to the generated TabAp, so the generated tab pages fill the
        // "tabap_businesscom" container.
        mapHead.put("id","tabap_businesscom");
        // Only the "items" part of the generated control map is passed on.
        mapHead.put("items",tab.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    @Override
    public void registerListener(EventObject e){
        addItemClickListeners(new String[]{TBMAIN});
        super.registerListener(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Downloads run only after a successful "excelport" operation, and the files come from the
        // "inventoryaccessory" field of the rebm_bidclearsetting record with the passed-in id.
        if( "excelport".equals(operateKey) && operationResult.isSuccess() ) {
            Object bidClearSettingId=this.getView().getFormShowParameter().getCustomParam("bidClearSettingId");
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("rebm_bidclearsetting", bidClearSettingId, "inventoryaccessory");
            // Each attachment starts its own download, so three attachments give three downloads
            // and an empty list gives none.
            for (Map<String, Object> attachment : attachments) {
                String url = attachment.get("url").toString();
                getView().download(url);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e){
        // The pages are opened before the parent's beforeBindData runs.
        formBeforeBindData();
        super.beforeBindData(e);
    }

    protected void formBeforeBindData(){
        // The tender back view opens first, and its returned page id is not kept.
        this.showTanBackViewSonPage();
        List<String[]> tabInfoList=this.getTabInfoMapList(this.getView().getFormShowParameter());
        String sonPageIdtabKeys="";
        String sonPageId="";
        String[] tabInfoArray=null;
        // Each tab gets one attempt to open its form, and showSonPageByArray returns its
        // parameter's page id even when nothing was shown.
        for(int i=0;i<tabInfoList.size();i++){
            tabInfoArray=tabInfoList.get(i);
            sonPageId=this.showSonPageByArray(tabInfoArray);
            // Each step appends the tab key, "@@@" and the page id; for example, tab key 1001 and
            // page id p1 give "1001@@@p1".
            sonPageIdtabKeys=sonPageIdtabKeys+this.getTabKeyFormArray(tabInfoArray)+"@@@"+sonPageId;
        }
        this.getPageCache().put(CACHETABKEYANDSONPAGEID,sonPageIdtabKeys);
        Tab tab_navigationTabap = this.getView().getControl(TABAP_NAVIGATIONTABAP);
        // The navigation tab always ends on the tender back view tab, whether or not any form
        // opened.
        tab_navigationTabap.activeTab("tab_tenbackview");
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // Copies the setting id from the show parameter into the model field bidclearsettingid
        // when new data is created.
        this.getModel().setValue("bidclearsettingid",this.getView().getFormShowParameter().getCustomParam("bidClearSettingId"));
    }

    protected String showTanBackViewSonPage(){
        BillShowParameter billShowParameter = new BillShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey("tab_tenbackview");
        // The bill opens in view status inside the "tab_tenbackview" container of this page.
        openStyle.setShowType(ShowType.InContainer);
        billShowParameter.setOpenStyle(openStyle);
        String formId="rebm_tenbackview";
        billShowParameter.setFormId(formId);
        billShowParameter.setStatus(OperationStatus.VIEW);
        Object bidClearSettingId=this.getView().getFormShowParameter().getCustomParam("bidClearSettingId");
        billShowParameter.setCustomParam("bidClearSettingId",bidClearSettingId);
        // The form is shown only when a rebm_tenbackview record is linked to the setting;
        // otherwise the container stays empty, but a page id is still returned.
        boolean showForm=this.setTenBackViewBillId(formId,bidClearSettingId,billShowParameter);
        if(showForm){
            this.getView().showForm(billShowParameter);
        }
        return billShowParameter.getPageId();
    }

    protected boolean setTenBackViewBillId(String formId,Object bidClearSettingId,BillShowParameter billShowParameter){
        // A null setting id shows nothing, and a non-numeric one throws
        // NumberFormatException here.
        if(bidClearSettingId==null){
            return false;
        }
        // Loads only the id of the record whose bidclearsettingid equals the parsed long, and
        // loadSingle gives null when none matches.
        DynamicObject tenBackView=BusinessDataServiceHelper.loadSingle(formId,"id",new QFilter[]{new QFilter("bidclearsettingid","=",Long.parseLong(bidClearSettingId.toString()))});
        if(tenBackView!=null){
            billShowParameter.setPkId(tenBackView.getPkValue());
            return true;
        }
        return false;
    }

    @Override
    public void tabSelected(TabSelectEvent e){
    }

    protected String showSonPageByArray(String[] tabInfoArray){
        String tabAnalysisDime=this.getTabAnalysisDimeFormArray(tabInfoArray);
        BillShowParameter billShowParameter = new BillShowParameter();
        OpenStyle openStyle = new OpenStyle();
        String tabEntryKey=this.getTabKeyFormArray(tabInfoArray);
        // The target key is the entry id, so the form opens inside the tab page that
        // createDynamicTabAp built with that same key.
        openStyle.setTargetKey(tabEntryKey);
        openStyle.setShowType(ShowType.InContainer);
        billShowParameter.setOpenStyle(openStyle);
        billShowParameter.setCaption(this.getTabNameFormArray(tabInfoArray));
        String formId=this.getFormIdByTabAnalysisDime(tabAnalysisDime);
        billShowParameter.setFormId(formId);
        // These forms open in edit status, unlike the view-only tender back view.
        billShowParameter.setStatus(OperationStatus.EDIT);
        Object bidClearSettingId=this.getView().getFormShowParameter().getCustomParam("bidClearSettingId");
        // The form receives the setting id, tab key and analysis dimension, the same three values
        // used to find its record.
        billShowParameter.setCustomParam("bidClearSettingId",bidClearSettingId);
        billShowParameter.setCustomParam("tabEntryKey",tabEntryKey);
        billShowParameter.setCustomParam("analysisDime",tabAnalysisDime);
        boolean needShow=this.setComSonPagePkId(formId,tabEntryKey,tabAnalysisDime,bidClearSettingId,billShowParameter);
        if(needShow){
            this.getView().showForm(billShowParameter);
        }
        return billShowParameter.getPageId();
    }

    protected boolean setComSonPagePkId(String formId,String tabEntryKey,String tabAnalysisDime,Object bidClearSettingId,BillShowParameter billShowParameter){
        // An empty form id means the dimension has no comparison form, so nothing is loaded and
        // nothing is shown.
        if("".equals(formId)){
            return false;
        }
        List<QFilter> qFilters=new ArrayList<>(16);
        // these forms store the bid clear setting id as text
        if("rebm_unitpricecompare".equals(formId)||"rebm_meacostcom_price".equals(formId)||"rebm_meacostcom_rate".equals(formId)){
            qFilters.add(new QFilter("bidclearsettingid","=",bidClearSettingId.toString()));
        }
        else{
            qFilters.add(new QFilter("bidclearsettingid","=",Long.parseLong(bidClearSettingId.toString())));
        }
        // A record must match the setting id, the tab entry key and the analysis dimension all at
        // once, so each tab binds to its own saved record.
        qFilters.add(new QFilter("tabentrykey","=",tabEntryKey));
        qFilters.add(new QFilter("analysisdime","=",tabAnalysisDime));
        // Only the id is loaded, because the record serves just to supply the primary key for the
        // form.
        DynamicObject load=BusinessDataServiceHelper.loadSingle(formId,"id",qFilters.toArray(new QFilter[0]));
        if(load!=null){
            billShowParameter.setPkId(load.getPkValue());
            return true;
        }
        return false;
    }

    /**
     * Sporadic unit price, tentative unit price and material loss rate map to "", as does any
     * constant not listed, and setComSonPagePkId treats "" as no form.
     */
    protected String getFormIdByTabAnalysisDime(String tabAnalysisDime){
        String formId="";
        AnalysisDimeEnum analysisDimeEnum=AnalysisDimeEnum.getAnalysisDimeEnumByValue(tabAnalysisDime);
        switch (analysisDimeEnum){
            case TOTALCOST:
                formId="rebm_totalcostcom";
                break;
            case SUMMARYDETAIL:
                formId="rebm_summarydetail";
                break;
            case LISTUNITPRICE:
                formId="rebm_unitpricecompare";
                break;
            case MEASURESFEE_PRICE:
                formId="rebm_meacostcom_price";
                break;
            case MEASURESFEE_RATE:
                formId="rebm_meacostcom_rate";
                break;
            case SPORADICUNITPRICE:
                formId="";
                break;
            case TENTATIVEUNITPRICE:
                formId="";
                break;
            case INDIRECTCOSTSRATE:
                formId="rebm_indirectratecom";
                break;
            case MATERIALLOSSRATE:
                formId="";
                break;
            default:
                break;
        }
        return formId;
    }

    protected TabAp createDynamicTabAp(List<String[]> tabInfoList){
        TabAp tab = new TabAp();
        // The key matches the id used in loadCustomControlMetas, which is how these items reach
        // the form.
        tab.setKey(TABAP_BUSINESSDETAIL);
        for(String[] tabInfoArray:tabInfoList){
            TabPageAp tabPageAp=new TabPageAp();
            tabPageAp.setKey(this.getTabKeyFormArray(tabInfoArray));
            // Key and id are both the entry id, so showSonPageByArray can target the page with the
            // same string.
            tabPageAp.setId(this.getTabKeyFormArray(tabInfoArray));
            tabPageAp.setName(new LocaleString(this.getTabNameFormArray(tabInfoArray)));
            tab.getItems().add(tabPageAp);
        }
        return tab;
    }

    /**
     * The caption is the enum alias for the dimension value, not a name stored on the entry.
     */
    protected String getTabNameFormArray(String[] tabInfoArray){
        String analysisDime=getTabAnalysisDimeFormArray(tabInfoArray);
        return AnalysisDimeEnum.getAliasByValue(analysisDime);
    }

    protected String getTabKeyFormArray(String[] tabInfoArray){
        // Index 0 holds the entry id and index 1 the analysis dimension, in the order
        // getTabInfoMapList builds them.
        return tabInfoArray[0];
    }

    protected String getTabAnalysisDimeFormArray(String[] tabInfoArray){
        return tabInfoArray[1];
    }

    /**
     * Returns {entryid, analysisdime} pairs of the setting entries and caches them
     * as entryid@@@analyisdime joined by ###.
     */
    protected List<String[]> getTabInfoMapList(FormShowParameter formShowParameter){
        List<String[]> resultList = new ArrayList<>();
        Object listTemplateId = formShowParameter.getCustomParam("bidClearSettingId");
        // Without a setting id, no tabs are built and nothing is cached.
        if (listTemplateId == null) {
            return resultList;
        }
        // Loads the setting by primary key with only billstatus and the set entry fields, and
        // resolves the entity id from the form's app id.
        DynamicObject bidClearSetting = BusinessDataServiceHelper.loadSingle(listTemplateId,MetaDataUtil.getEntityId(formShowParameter.getAppId(),"bidclearsetting"),String.join(",","billstatus","setentry","setentry_analysisdime"));
        DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
        String entryIdAndAnalyisDime="";
        for(int i=0;i<setEntryColl.size();i++){
            DynamicObject setEntryRow=setEntryColl.get(i);
            String entryId=setEntryRow.getString("id");
            String analyisDime=setEntryRow.getString("setentry_analysisdime");
            resultList.add(new String[]{entryId,setEntryRow.getString("setentry_analysisdime")});
            // The last entry gets no trailing "###"; for example, entries (11, A) and (12, B) give
            // "11@@@A###12@@@B".
            if(i==setEntryColl.size()-1){
                entryIdAndAnalyisDime=entryIdAndAnalyisDime+entryId+"@@@"+analyisDime;
            }
            else{
                entryIdAndAnalyisDime=entryIdAndAnalyisDime+entryId+"@@@"+analyisDime+"###";
            }
        }
        // When no page cache is available, the cache write is skipped, but the list is still
        // returned.
        if(this.getPageCache()!=null){
            this.getPageCache().put(CACHEENTRYIDANDANALYISDIME,entryIdAndAnalyisDime);
        }
        return resultList;
    }

}
