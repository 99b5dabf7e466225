// Part of the host stand-in: an open form. It plays the host's form runtime: it makes the form's
// plug-ins from the metadata, runs their events in the host's order (preOpenForm, initialize,
// registerListener, afterCreateNewData, beforeBindData, afterBindData), runs operations between
// beforeDoOperation and afterDoOperation, opens child forms and hands their return data to the
// parent's closedCallBack, and tells the client (standin.Client) what the user would see.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.list."};

    private static final java.util.Set<String> STORE_OPERATIONS =
            java.util.Set.of("save", "submit", "audit", "unaudit", "delete");

    protected final FormMeta meta;
    protected final FormShowParameter parameter;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormView parent;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Boolean> hidden = new LinkedHashMap<>();
    private final Map<String, Boolean> disabled = new LinkedHashMap<>();
    private final Map<FormShowParameter, Object[]> lookups = new IdentityHashMap<>();
    private OperationStatus status;
    private Object returnData;
    private ConfirmCallBackListener pendingConfirm;
    private boolean closed;
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private kd.bos.entity.MainEntityType entityType;
    private String shownTabPage;

    protected FormView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.model = new AbstractFormDataModel(meta);
        this.status = parameter.getStatus();
        FormMeta.list(meta.get("hidden", "")).forEach(k -> hidden.put(k, true));
    }

    /** Opens a form as the host does; null when a plug-in refused to open it. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = create(parameter, parent);
        return view.start() ? view : null;
    }

    /** A form with its plug-ins, not yet opened (no event has run). */
    public static FormView create(FormShowParameter parameter, FormView parent) {
        FormMeta meta = new FormMeta(parameter.getFormId());
        if (parent != null && parent.plainLookup(parameter)) {
            meta.props.remove("listplugins");
            meta.props.remove("tree");
        }
        FormView view;
        String pluginKey = "plugins";
        if (parameter instanceof ListShowParameter) {
            view = new ListView(meta, parameter, parent);
            pluginKey = "listplugins";
        } else if ("report".equals(meta.get("type", ""))) {
            view = new ReportView(meta, parameter, parent);
        } else if (parameter instanceof BillShowParameter) {
            view = new BillView(meta, parameter, parent);
        } else {
            view = new FormView(meta, parameter, parent);
        }
        for (String name : FormMeta.list(meta.get(pluginKey, ""))) {
            view.addPlugin(name);
        }
        return view;
    }

    protected void addPlugin(String className) {
        Object p;
        try {
            p = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
        if (p instanceof AbstractFormPlugin) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) p;
            plugin.setView(this);
            model.addDataModelChangeListener(plugin);
            plugins.add(plugin);
        } else {
            addOtherPlugin(p);
        }
    }

    /** A plug-in that is not a form plug-in (a report's data plug-in). */
    protected void addOtherPlugin(Object plugin) {
        throw new IllegalStateException(plugin.getClass().getName() + " is not a form plug-in");
    }

    /** The plug-ins of a kind, in the order registered. */
    public <T> List<T> plugins(Class<T> kind) {
        List<T> out = new ArrayList<>();
        plugins.stream().filter(kind::isInstance).forEach(p -> out.add(kind.cast(p)));
        return out;
    }

    private boolean start() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs();
        plugins.forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Client.show("[cannot open " + meta.id + "] " + pre.getCancelMessage());
            return false;
        }
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
        customControlMetas.addAll(metas.getItems());
        GetEntityTypeEventArgs type = new GetEntityTypeEventArgs(model.getDataEntityType());
        plugins.forEach(p -> p.getEntityType(type));
        entityType = type.getNewEntityType() != null ? type.getNewEntityType() : model.getDataEntityType();
        Client.opened(this);
        Client.show("[opened " + describe() + (parameter.getCustomParams().isEmpty() ? "" : " " + params()) + "]");
        beforeData();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject record = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, meta.entity());
        if (record != null && parameter.getCustomParam("iscopy") != null) {
            model.setDataEntity(copy(record));
            plugins.forEach(p -> p.afterCopyData(e));
        } else if (record != null) {
            model.setDataEntity(record);
        } else {
            model.createNewData(parameter.getNewDataValues());
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        bind();
        return true;
    }

    /** Binds the model's data to the form: the plug-ins' bind events, then the view's own work. */
    protected void bind() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        afterBind();
    }

    /** A new record with the values of the one copied: no ids, no status, not from the store. */
    private static DynamicObject copy(DynamicObject source) {
        DynamicObject d = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> v : source.values().entrySet()) {
            if (v.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = d.getDynamicObjectCollection(v.getKey());
                ((List<DynamicObject>) v.getValue()).forEach(r -> rows.add(copy(r)));
            } else if (!"id".equals(v.getKey()) && !"billstatus".equals(v.getKey())) {
                d.set(v.getKey(), source.get(v.getKey()));
            }
        }
        return d;
    }

    protected String describe() {
        return meta.id + (parameter.getCaption() == null ? "" : " \"" + parameter.getCaption() + "\"");
    }

    /** The custom parameters the form was given, as the client shows values. */
    private String params() {
        List<String> out = new ArrayList<>();
        parameter.getCustomParams().forEach((k, v) -> out.add(k + "=" + Show.value(v)));
        return "{" + String.join(", ", out) + "}";
    }

    /** The tab control that has a page of this key: a page the plug-ins built for it, or the one it shows. */
    @SuppressWarnings("unchecked")
    private kd.bos.form.container.Tab tabOf(String page) {
        for (Map.Entry<String, String> c : meta.controls.entrySet()) {
            if ("Tab".equals(c.getValue())) {
                kd.bos.form.container.Tab tab = getControl(c.getKey());
                boolean built = customControlMetas.stream().anyMatch(m -> c.getKey().equals(m.get("id"))
                        && ((List<Map<String, Object>>) m.get("items")).stream().anyMatch(p -> page.equals(p.get("key"))));
                if (built || page.equals(tab.getActiveKey())) {
                    return tab;
                }
            }
        }
        return null;
    }

    /** A tab of this form shows the page of this key (activeTab or the user's click). */
    public void tabShown(String page) {
        shownTabPage = page;
    }

    /** The form opened in the tab page that this form shows, or null. */
    public FormView page() {
        for (FormView f : Client.forms()) {
            if (f.parent == this && !f.closed && shownTabPage != null
                    && shownTabPage.equals(f.parameter.getOpenStyle().getTargetKey())) {
                return f;
            }
        }
        return null;
    }

    /** Whether a key is this form's own: a field, a control, a toolbar item or a tab page. */
    public boolean owns(String key) {
        return meta.fields.containsKey(key) || meta.controls.containsKey(key) || tabOf(key) != null
                || meta.props.stringPropertyNames().stream().anyMatch(k -> k.startsWith("items.")
                && FormMeta.list(meta.get(k, "")).contains(key));
    }

    /** The controls the plug-ins built at run time for the client (loadCustomControlMetas). */
    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    /** The user clicks a label, a button, a toolbar item (the items.<toolbar> of the metadata) or another control (its click listeners are told). */
    public void click(String key) {
        Control c = meta.controls.containsKey(key) ? getControl(key) : null;
        kd.bos.form.container.Tab tab = c == null ? tabOf(key) : null;
        if (tab != null) {
            tab.activeTab(key);
            return;
        }
        if (c instanceof kd.bos.form.control.Label) {
            ((kd.bos.form.control.Label) c).click();
            return;
        }
        if (c instanceof kd.bos.form.control.Button) {
            ((kd.bos.form.control.Button) c).click();
            return;
        }
        String toolbar = null;
        for (String k : meta.props.stringPropertyNames()) {
            if (k.startsWith("items.") && FormMeta.list(meta.get(k, "")).contains(key)) {
                toolbar = k.substring(6);
            }
        }
        if (toolbar == null) {
            EventObject e = new EventObject(getControl(key));
            plugins(ClickListener.class).forEach(l -> l.click(e));
            return;
        }
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (toolbar != null && p.getItemClickKeys().contains(toolbar)) {
                BeforeItemClickEvent before = new BeforeItemClickEvent(this, key);
                p.beforeItemClick(before);
                if (!before.isCancel()) {
                    p.itemClick(new ItemClickEvent(this, key));
                }
            }
        }
    }

    /** The user opens the record that a base-data field shows; the field's listeners may take over. */
    public void viewDetail(String field, int row) {
        Object value = model.getValue(field, row);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(pk);
        ((BasedataEdit) getControl(field)).fireBeforeF7ViewDetail(e);
        if (!e.isCancel()) {
            BillShowParameter p = new BillShowParameter();
            String type = meta.type(field);
            p.setFormId(type.substring(type.indexOf(':') + 1));
            p.setPkId(pk);
            p.setStatus(OperationStatus.VIEW);
            showForm(p);
        }
    }

    /** Work of a kind of view before the data is made (a tree list builds its tree). */
    protected void beforeData() {
    }

    /** Work of a kind of view after the data is bound (a list shows its rows). */
    protected void afterBind() {
    }

    public FormMeta getMeta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    // ------------------------------------------------------------------ IFormView

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            OnGetControlArgs e = new OnGetControlArgs(k, createControl(k));
            plugins.forEach(p -> p.onGetControl(e));
            return e.getControl();
        });
    }

    protected Control createControl(String key) {
        String type = meta.controls.get(key);
        if (type == null && meta.fields.containsKey(key)) {
            type = meta.type(key).startsWith("basedata:") ? "BasedataEdit" : "FieldEdit";
        }
        if (type == null) {
            return null;
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Control c = (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                c.setKey(key);
                c.setView(this);
                return c;
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + key, e);
            }
        }
        throw new IllegalStateException("unknown control type " + type + " of " + key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public String getEntityId() {
        return meta.entity();
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            hidden.put(k, !visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            disabled.put(k, !enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            disabled.put(k + "#" + row, !enable);
        }
    }

    /** The user sets a field (row -1 for a header field): its row becomes the entry's current row; a field the
     *  form disables or locks (itself, or its entry's row) takes no input. */
    public void input(String field, Object value, int row) {
        String entry = meta.entryOf.get(field);
        focus(field, row);
        if (!isEnabled(field, row) || entry != null && !isEnabled(entry, row)) {
            Client.show("[disabled] " + field + (row < 0 ? "" : " of row " + (row + 1)) + " takes no input");
            return;
        }
        model.setValue(field, value, row);
    }

    /** The row of an entry field that the user edits or looks up in becomes its entry's current row. */
    private void focus(String field, int row) {
        if (meta.entryOf.containsKey(field) && row >= 0) {
            model.setEntryCurrentRowIndex(meta.entryOf.get(field), row);
        }
    }

    public boolean isVisible(String key) {
        return !hidden.getOrDefault(key, false);
    }

    /** Whether the control (or, with a row, the entry cell) takes input. */
    public boolean isEnabled(String key, int row) {
        return !disabled.getOrDefault(key, false) && !disabled.getOrDefault(key + "#" + row, false);
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /**
     * Empty in this stub, so the client gets nothing, unlike the host, whose updateView()
     * refreshes the whole form on the client from the model's current data.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
        if (!meta.entryOf.containsKey(key) && model.getDataEntity().containsProperty(key)) {
            Client.show("  " + key + " = " + Show.value(model.getValue(key)));
        }
    }

    /**
     * Does nothing in this stub, unlike the host, which refreshes the one entry cell of this key
     * and row on the client. Here only the single-key updateView prints a value, and only for
     * header fields.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showTipNotification(String message) {
        Client.show("[tip] " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Client.show("[success] " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Client.show("[error] " + message);
    }

    @Override
    public void showMessage(String message) {
        Client.show("[message] " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        Client.show("[confirm " + options + "] " + message);
    }

    /** The user's answer to the confirmation shown last. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        if (l == null) {
            throw new IllegalStateException("no confirmation is waiting for an answer");
        }
        pendingConfirm = null;
        ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(l.getCallBackId(), result));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /**
     * The metadata map is ignored in this stub, so a plug-in's change to a control's properties
     * reaches neither the client nor anything print() shows. The host sends those changes to the
     * client.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
    }

    @Override
    public void download(String url) {
        Client.download(url);
    }

    /**
     * Empty in this stub, unlike the host, which pushes the given view's pending actions to the
     * client, such as a form that another page changed.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showForm(FormShowParameter p) {
        open(p, this);
    }

    /** Opens the F7 lookup of a base-data field; the row picked there becomes the field's value. */
    public void showF7(String field, int row) {
        BasedataEdit edit = getControl(field);
        focus(field, row);
        ListShowParameter p = ShowFormHelper.createShowListForm(model.lookupEntity(field, row),
                meta.props.containsKey("entry." + field));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(new DynamicObjectType.DynamicProperty(field, null),
                meta.entryOf.containsKey(field) ? row : -1, p);
        edit.fireBeforeF7Select(e);
        if (!e.isCancel()) {
            lookups.put(p, new Object[]{field, row});
            showForm(p);
        }
    }

    /** Whether the list is the lookup of a field that the metadata's plainf7 names: a plain list of its entity. */
    private boolean plainLookup(FormShowParameter p) {
        List<String> plain = FormMeta.list(meta.get("plainf7", ""));
        return !plain.isEmpty() && lookups.containsKey(p) && plain.contains(lookups.get(p)[0]);
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        FormOperate op = new FormOperate(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Client.show("[" + operationKey + " cancelled]");
            return null;
        }
        OperationResult result = runOperation(operationKey);
        if (result == null) {
            return null;
        }
        plugins.forEach(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, result)));
        if (result.isSuccess() && result.isShowMessage() && STORE_OPERATIONS.contains(operationKey)) {
            Client.show("[" + operationKey + " done] " + Show.value(model.getDataEntity()));
        }
        if (!result.isSuccess()) {
            Client.show("[" + operationKey + " failed] " + (result.getMessage() != null ? result.getMessage()
                    : result.getAllErrorInfo()));
        } else if (result.getMessage() != null) {
            Client.show("[" + operationKey + " done] " + result.getMessage());
        }
        return result;
    }

    protected ListSelectedRowCollection selectedRows() {
        return null;
    }

    /** The operation's own work: a store operation on the form's record. */
    protected OperationResult runOperation(String operationKey) {
        if ("close".equals(operationKey)) {
            close();
            return null;
        }
        String[] entryOp = meta.get("op." + operationKey, "-:-").split(":");
        if ("newentry".equals(entryOp[0])) {
            int row = model.createNewEntryRow(entryOp[1]);
            ((kd.bos.form.control.EntryGrid) getControl(entryOp[1])).selectRows(new int[]{row});
            return new OperationResult();
        } else if ("deleteentry".equals(entryOp[0])) {
            model.deleteEntryRows(entryOp[1], ((kd.bos.form.control.EntryGrid) getControl(entryOp[1])).getSelectRows());
            return new OperationResult();
        }
        OperationResult r = OperationServiceHelper.executeOperate(operationKey, meta.entity(),
                new DynamicObject[]{model.getDataEntity()}, OperateOption.create());
        return r;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.forEach(pl -> pl.beforeClosed(before));
        closed = true;
        Client.closed(this);
        Client.show("[closed " + meta.id + "]");
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    /** A form this form opened was closed: its return data goes where it was asked for. */
    protected void childClosed(FormView child) {
        FormShowParameter p = child.parameter;
        Object[] lookup = lookups.remove(p);
        if (p.getCloseCallBack() != null) {
            ((AbstractFormPlugin) p.getCloseCallBack().getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(p.getCloseCallBack().getActionId(), child.returnData));
        } else if (lookup != null && child.returnData instanceof ListSelectedRowCollection
                && !((ListSelectedRowCollection) child.returnData).isEmpty() && meta.props.containsKey("entry." + lookup[0])) {
            String entity = model.lookupEntity((String) lookup[0], (Integer) lookup[1]);
            kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection();
            for (kd.bos.entity.datamodel.ListSelectedRow r : (ListSelectedRowCollection) child.returnData) {
                rows.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(r.getPrimaryKeyValue(), entity));
            }
            model.setValue((String) lookup[0], rows, (Integer) lookup[1]);
            ((BasedataEdit) getControl((String) lookup[0])).fireAfterF7Select();
        } else if (lookup != null && child.returnData instanceof ListSelectedRowCollection
                && !((ListSelectedRowCollection) child.returnData).isEmpty()) {
            Object pk = ((ListSelectedRowCollection) child.returnData).get(0).getPrimaryKeyValue();
            model.setValue((String) lookup[0], pk, (Integer) lookup[1]);
            ((BasedataEdit) getControl((String) lookup[0])).fireAfterF7Select();
        }
    }

    /** The model's values, and which controls are hidden or disabled. */
    public void print() {
        Client.show(meta.id + ": " + Show.value(model.getDataEntity()));
        List<String> off = new ArrayList<>();
        hidden.forEach((k, v) -> off.add(v ? "hidden " + k : null));
        disabled.forEach((k, v) -> off.add(v ? "disabled " + k : null));
        off.removeIf(s -> s == null);
        if (!off.isEmpty()) {
            Client.show("  " + String.join(", ", off));
        }
    }
}
