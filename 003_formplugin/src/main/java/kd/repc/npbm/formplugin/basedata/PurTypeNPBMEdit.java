/*
 * Customizes the purchase-type edit form so that it shows only the contract-type field chosen by
 * the npbm system parameter integratetactics, and so that only leaf nodes keep a contract type.
 * afterBindData hides the fields that do not apply, locks the field on non-leaf nodes and seeds
 * new nodes from their parent. Saving is cancelled when a stored non-leaf node has a contract
 * type. After a successful save, the value is written to the saved record and the parent's value
 * is cleared.
 */
package kd.repc.npbm.formplugin.basedata;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IPurTypeService;
import kd.scm.bid.business.basedata.serviceImpl.PurTypeServiceImpl;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.basedata.PurTypeEdit;

public class PurTypeNPBMEdit extends PurTypeEdit {

    IPurTypeService purTypeService = new PurTypeServiceImpl();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Each source value hides the other two fields: 1 leaves contracttype_cq visible, 2 leaves
        // contracttype, 3 leaves contracttype_ec; any other value hides nothing.
        String source = getContractSource();
        if ( "1".equals(source)) {
            this.getView().setVisible(false, new String[] { "contracttype_ec" });
            this.getView().setVisible(false, new String[] { "contracttype" });
        }else if ( "2".equals(source)) {
            this.getView().setVisible(false, new String[] { "contracttype_cq" });
            this.getView().setVisible(false, new String[] { "contracttype_ec" });
        }else if ( "3".equals(source)) {
            this.getView().setVisible(false, new String[] { "contracttype_cq" });
            this.getView().setVisible(false, new String[] { "contracttype" });
        }
        String contractType=getContractType();
        Long id = (Long)this.getModel().getValue("id");
        boolean isLeaf=(boolean)this.getModel().getValue("isleaf");
        // Non-leaf nodes may not hold a contract type, so the field is locked for them.
        if(!isLeaf){
            this.getView().setEnable(false,new String[]{contractType});
        }
        // An id of null or 0 marks a record not yet saved; a new child node starts with its
        // parent's contract type.
        if(id == null || id == 0){
            DynamicObject parent = (DynamicObject) getModel().getValue("parent");
            if(parent != null){
                Long parentId = (Long)parent.getLong("id");
                DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(parentId,"npbm_purtype");
                getModel().setValue(contractType,parentObj.get(contractType));
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operation = (FormOperate)args.getSource();
        String key = operation.getOperateKey();
        if(StringUtils.equals(key,"save")){
            String contractType=getContractType();
            Long id = (Long)this.getModel().getValue("id");
            QFilter qFilter = new QFilter("id","=",id);
            // Reads the stored record, so a record with no saved row skips the check, and leaf
            // status comes from the database rather than the form.
            DynamicObject type = QueryServiceHelper.queryOne("npbm_purtype", "id,isleaf,"+contractType+",number", new QFilter[]{qFilter});
            if(type != null){
                boolean isLeaf = type.getBoolean("isleaf");
                DynamicObject eastype = (DynamicObject)getModel().getValue(contractType);
                if(!isLeaf && eastype != null){
                    String  billNo = type.getString("number");
                    this.getView().showTipNotification(billNo+"：非明细节点不允许对应合同类型。");
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if(StringUtils.equals(key,"save")){
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if(result.isSuccess()){
                // Each saved id is reloaded and given the form's contract type, then the parent's
                // contract type is cleared and saved. E.g. saving a new child under node A moves
                // the value off A, so it stays on the lowest level only.
                List<Object> ids = result.getSuccessPkIds();
                for(Object id:ids) {
                    String contractType=getContractType();
                    DynamicObject contractTypeObj = (DynamicObject)getModel().getValue(contractType);
                    DynamicObject purType = BusinessDataServiceHelper.loadSingle(id,"npbm_purtype");
                    if(contractTypeObj!=null) {
                        purType.set(contractType, contractTypeObj);
                        SaveServiceHelper.save(new DynamicObject[]{purType});
                    }
                    DynamicObject parent = purType.getDynamicObject("parent");
                    if(parent != null){
                        Long parentId = (Long)parent.getLong("id");
                        DynamicObject parentObject = BusinessDataServiceHelper.loadSingle(parentId,"npbm_purtype");
                        parentObject.set(contractType, null);
                        SaveServiceHelper.save(new DynamicObject[]{parentObject});
                    }
                }
            }
        }
    }

    /**
     * 合同来源，取系统参数 integratetactics
     */
    protected String getContractSource(){
        // String.valueOf turns a missing parameter into the text "null", which matches no case in
        // getContractType.
        return String.valueOf(SystemParamHelper.getSystemParameterValue("npbm",null,"integratetactics"));
    }

    /**
     * Maps the contract source to the field key holding the contract type: 1 to contracttype_cq, 2
     * to contracttype, 3 to contracttype_ec; any other value gives an empty string.
     */
    protected String getContractType() {
        String source = getContractSource();
        String type = "";
        switch (source) {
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
