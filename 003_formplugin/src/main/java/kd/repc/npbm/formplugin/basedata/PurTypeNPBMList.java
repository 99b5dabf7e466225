/*
 * Customizes the purchase-type tree list in two ways. It blocks adding a child under a node
 * already referenced by plan details or projects. It also fills a contracttypename column for each
 * loaded row from the contract-type field chosen by the integratetactics parameter, through a list
 * data provider registered in initialize.
 */
package kd.repc.npbm.formplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.basedata.PurTypeList;

public class PurTypeNPBMList extends PurTypeList implements CreateListDataProviderListener{

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operation = (FormOperate)args.getSource();
        if(StringUtils.equals(operation.getOperateKey(),"new")){
            ITreeModel treeModel = (ITreeModel)this.getTreeModel();
            String currentNodeId = (String)treeModel.getCurrentNodeId();
            // The root node is exempt; any other node's id is parsed as a Long, so node ids must
            // be numeric here.
            if (!currentNodeId.equals(this.getTreeModel().getRoot().getId())) {
                boolean planRef = QueryServiceHelper.exists("npbm_purplan_plandetail",
                        new QFilter[]{new QFilter("purtype","=",Long.valueOf(currentNodeId))});
                boolean projectRef = QueryServiceHelper.exists("npbm_project",
                        new QFilter[]{new QFilter("purtype","=",Long.valueOf(currentNodeId))});
                // A reference on purtype from either npbm_purplan_plandetail or npbm_project
                // blocks the new child node.
                if(planRef || projectRef){
                    this.getView().showTipNotification("该节点已被引用，无法新增下级节点。");
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin so createListDataProvider is called when the list builds its data
        // source.
        BillList billList = (BillList)this.getView().getControl("billlistap");
        billList.addCreateListDataProviderListener(this);
    }


    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // For each row of the requested page, the full npbm_purtype record is loaded, one
                // load per row, to read the contract-type reference; a row without one shows an
                // empty name.
                String contractType = PurTypeNPBMList.this.getContractType();
                DynamicObjectCollection data = super.getData(start, limit);
                for (DynamicObject object : data) {
                    Object pkValue = object.getPkValue();
                    DynamicObject purTypeObj = BusinessDataServiceHelper.loadSingle(pkValue,"npbm_purtype");
                    DynamicObject contractTypeObj = (DynamicObject)purTypeObj.getDynamicObject(contractType);
                    object.set("contracttypename", contractTypeObj == null ? "" :
                            contractTypeObj.getString("name"));
                }
                return data;
            }
        });
    }


    /**
     * Same mapping as the edit form: 1 to contracttype_cq, 2 to contracttype, 3 to
     * contracttype_ec, otherwise an empty string.
     */
    protected String getContractType() {
        String type = "";
        String systemParameterValue = String.valueOf(SystemParamHelper.getSystemParameterValue("npbm", null, "integratetactics"));
        switch (systemParameterValue) {
            case "1":
                type="contracttype_cq";
                break;
            case "2":
                type="contracttype";
                break;
            case "3":
                type="contracttype_ec";
                break;
            default:
                break;
        }
        return type;
    }
}
