// Stand-in for the host platform's AbstractValidator, with only the members that this project calls.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private final ValidateResult result = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        result.getAllErrorInfo().add(new OperateErrorInfo(entity == null ? null : entity.getBillPkId(), message));
    }

    /** Called by the operation runtime before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
    }

    public ValidateResult getValidateResult() {
        return result;
    }
}
