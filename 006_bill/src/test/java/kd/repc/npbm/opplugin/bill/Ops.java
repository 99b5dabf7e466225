/*
 * Static helpers shared by the tests. seed resets Store and Journal and loads JSON written with
 * single quotes. load and run go through BusinessDataServiceHelper and OperationServiceHelper, and
 * errors flattens a result's messages.
 */
package kd.repc.npbm.opplugin.bill;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Journal;
import standin.Store;

/** Test support: seeds the store and runs operations as the host does. */
final class Ops {

    private Ops() {
    }

    /**
     * Clearing both first means each test starts with only what it seeds. Every single quote
     * becomes a double quote, so seeded values cannot contain a literal apostrophe.
     */
    static void seed(String json) {
        Store.clear();
        Journal.clear();
        Store.seed(json.replace('\'', '"'));
    }

    static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Each call gets a fresh OperateOption. Bills passed together run as one batch.
     */
    static OperationResult run(String key, String entity, DynamicObject... data) {
        return OperationServiceHelper.executeOperate(key, entity, data, OperateOption.create());
    }

    /**
     * Keeps the order of getAllErrorInfo, because tests compare the messages as exact lists.
     */
    static List<String> errors(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }
}
