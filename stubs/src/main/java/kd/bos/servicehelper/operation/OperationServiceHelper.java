// Stand-in for the host platform's OperationServiceHelper, with only the members that this project calls.
// An operation runs every operation plug-in registered for its entity and key (the resource
// operations/<entity>.properties: key=class,class) through the host's cycle: onPreparePropertys,
// onAddValidators and the validators, beforeExecuteOperationTransaction, beginOperationTransaction,
// the operation's own change to the store, endOperationTransaction, afterExecuteOperationTransaction.
// Bills that a validator refuses go no further. save and submit write the whole bill with its status
// (A, B); audit and unaudit (C, A) write the status and the fields that the plug-ins prepared in
// onPreparePropertys onto the stored bill, so what the plug-ins saved meanwhile stays; delete
// removes it; other keys change only what their plug-ins change, and are recorded in standin.Journal
// (channel "operation": key, entity, ids), as the host's own work for them (a sync to a remote system) is not rebuilt.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import standin.Journal;
import standin.Store;

public class OperationServiceHelper {

    /**
     * The option is never read here, so no plug-in or validator sees the variables it carries. The
     * platform hands it to the operation's plug-ins.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] data,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            List<AbstractOperationServicePlugIn> plugins = plugins(entityNumber, operationKey);
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            PreparePropertysEventArgs prepared = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepared);
                p.onAddValidators(validators);
            }
            ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
            for (int i = 0; i < data.length; i++) {
                extended[i] = new ExtendedDataEntity(data[i]);
            }
            Set<Object> refused = new HashSet<>();
            // Only the validators that the plug-ins add are run. The platform also runs the checks
            // set on the operation itself, such as required fields.
            for (AbstractValidator v : validators.getValidators()) {
                v.initialize(extended, operationKey);
                v.validate();
                if (!v.getValidateResult().getAllErrorInfo().isEmpty()) {
                    result.getValidateResult().getValidateErrors().add(v.getValidateResult());
                    result.setSuccess(false);
                    v.getValidateResult().getAllErrorInfo().forEach(e -> refused.add(e.getPkValue()));
                }
            }
            List<DynamicObject> passed = new ArrayList<>();
            for (DynamicObject d : data) {
                if (!refused.contains(d.getPkValue())) {
                    passed.add(d);
                }
            }
            if (passed.isEmpty()) {
                return result;
            }
            DynamicObject[] bills = passed.toArray(new DynamicObject[0]);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, bills));
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, bills));
            }
            apply(operationKey, entityNumber, bills, prepared.getFieldKeys());
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, bills));
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, bills));
            }
            for (DynamicObject d : bills) {
                result.getSuccessPkIds().add(d.getPkValue());
            }
        } catch (RuntimeException e) {
            java.util.logging.Logger.getLogger(OperationServiceHelper.class.getName())
                    .log(java.util.logging.Level.WARNING, operationKey + " of " + entityNumber + " failed", e);
            result.addErrorInfo(new OperateErrorInfo(null, e.getMessage()));
            result.setMessage(e.getMessage());
        }
        return result;
    }

    private static void apply(String operationKey, String entityNumber, DynamicObject[] bills, List<String> fields) {
        String status;
        switch (operationKey) {
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject d : bills) {
                    pks.add(d.getPkValue());
                }
                Store.delete(entityNumber, pks);
                return;
            case "save":
                status = null;
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            default:
                Journal.record("operation", operationKey + " " + entityNumber + " "
                        + java.util.Arrays.stream(bills).map(DynamicObject::getPkValue).toList());
                return;
        }
        for (DynamicObject d : bills) {
            if (status != null) {
                d.set("billstatus", status);
            } else if (d.getString("billstatus") == null || d.getString("billstatus").isEmpty()) {
                d.set("billstatus", "A");
            }
            boolean partial = "audit".equals(operationKey) || "unaudit".equals(operationKey);
            DynamicObject stored = !partial ? null
                    : Store.find(EntityMetadataCache.getDataEntityType(entityNumber), d.getPkValue());
            if (stored == null) {
                Store.save(d);
                continue;
            }
            stored.set("billstatus", status);
            for (String field : fields) {
                if (d.containsProperty(field)) {
                    stored.set(field, d.get(field));
                }
            }
            Store.save(stored);
        }
    }

    /** New instances of the operation plug-ins registered for the entity and operation key. */
    public static List<AbstractOperationServicePlugIn> plugins(String entityNumber, String operationKey) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        String names = registrations(entityNumber).getProperty(operationKey, "");
        for (String name : names.split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn)
                        Class.forName(name.trim()).getDeclaredConstructor().newInstance();
                p.setBillEntityType(EntityMetadataCache.getDataEntityType(entityNumber));
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + name, e);
            }
        }
        return plugins;
    }

    private static Properties registrations(String entityNumber) {
        Properties props = new Properties();
        String path = "operations/" + entityNumber + ".properties";
        try (InputStream in = OperationServiceHelper.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
        return props;
    }
}
