/*
 * On save, checks a bid clearing setting's selected bid documents (tenlistbill rows) against its
 * base column. With the AVERAGE base column, the counts of highest and lowest to discard must
 * leave at least one document. With LOWER, exactly one selected document is rejected. Other
 * operations and base columns pass unchecked.
 */
package kd.repc.npbm.opplugin.bill.bidclear;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.repc.npbm.common.constant.enums.BaseColumnEnum;

/**
 * description: [新造价招投标清标]
 *
 */
public class ReBidClearSettingValidator extends AbstractValidator {

    @Override
    public void validate() {
        String key = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if(StringUtils.equals("save", key)){
            for (ExtendedDataEntity de : dataEntities) {
                DynamicObject dataEntity = de.getDataEntity();
                DynamicObjectCollection multiTenListBillColl = dataEntity.getDynamicObjectCollection("tenlistbill");
                int selectSize = multiTenListBillColl.size();
                String baseColumn = dataEntity.getString("basecolumn");
                if(StringUtils.equals(BaseColumnEnum.AVERAGE.getValue(),baseColumn)){
                    int cancleHighestNum = dataEntity.getInt("canclehighestnum");
                    int cancleLowestNum = dataEntity.getInt("canclelowestnum");
                    int cancleNum = cancleHighestNum + cancleLowestNum;
                    // For example, five documents with three highest and two lowest discarded
                    // gives 5 <= 5 and an error, while discarding only one lowest passes.
                    if(selectSize <= cancleNum){
                        this.addErrorMessage(de, "\u57fa\u51c6\u5217\u53bb\u6389\u4e2a\u6570\u5927\u4e8e\u6216\u7b49\u4e8e\u5df2\u9009\u6295\u6807\u6587\u4ef6\u6570\uff0c\u8bf7\u4fee\u6539\u3002");
                    }
                }else if(StringUtils.equals(BaseColumnEnum.LOWER.getValue(),baseColumn)){
                    // Only a count of exactly one triggers this, so zero selected documents pass
                    // the check.
                    if(selectSize == 1){
                        this.addErrorMessage(de, "\u5df2\u9009\u6295\u6807\u6587\u4ef6\u6570\u4e3a1\u65f6\uff0c\u57fa\u51c6\u5217\u4e0d\u53ef\u9009\u62e9\u6b21\u4f4e\u4ef7\uff0c\u8bf7\u4fee\u6539\u3002");
                    }
                }
            }
        }
    }
}
