/*
 * After a conversion, fills in the project on each generated target bill of the main type. For
 * each bill it follows the source decision id to the decision section, then to that section's
 * purchase project, then looks up the project record whose purchase project id matches. It assigns
 * that record to the bill and saves the bill at once.
 */
package kd.repc.npbm.formplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *@description 定标单对应的采购项目中生成合同
 */
public class BidDecisionGenerateContract extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        //下游单据数据
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // 目标单 主实体标识
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());

        for (int i = 0; i < entitys.length; i++) {

            ExtendedDataEntity entity = entitys[i];
            DynamicObject bill = entity.getDataEntity();

            long decisionId = bill.getLong("orginbillid");
            // A zero source id leaves the bill untouched, and so does a missing decision section
            // or a section without a purchase project.
            if (decisionId == 0) {
                continue;
            }
            //获取标段, 获取标段所属采购项目
            DynamicObject decisionsection = BusinessDataServiceHelper.loadSingle("rebm_decisionsection", "belongproject", new QFilter[]{new QFilter("decisionid", "=", decisionId)});
            if (decisionsection == null ) {continue;}

            DynamicObject belongproject = decisionsection.getDynamicObject("belongproject");
            if (belongproject != null) {
                Object belongProjectId = belongproject.getPkValue();
                //通过所属采购项目获取采购项目
                DynamicObject project = BusinessDataServiceHelper
                        .loadSingle("repmd_project_f7", "id",new QFilter[]{new QFilter("purprojectid", "=", belongProjectId)});

                // If no matching project record is found, the project field is set to null. Each
                // bill is saved on its own inside the loop, so there is one save call per bill.
                bill.set("project", project);
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }

        }

    }
}
