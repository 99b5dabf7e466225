// Part of the host stand-in: the runner, which plays the host's part for one user. It loads seed
// records (a JSON file: entity -> records) into the store, then reads the user's actions, one a
// line, from a session file or the standard input, and prints what the forms show.
//
//   open <form> [pk] [key=value ...]   open an edit form (a new record without pk), with custom
//                               parameters (an all-digit value is a Long, one in quotes text)
//   list <form> [key=value ...] open a list, with custom parameters;  report <form>: open a report
//   task <class>                run a scheduled task
//   set <field> <value>         set a field (a base-data field takes the record's id; "null" clears)
//   setrow <entry> <row> <field> <value>   set a field of an entry row (rows count from 1)
//   addrow <entry>              add an entry row;  selectrows <entry> <rows>: select grid rows
//   select <rows>               select list rows (1,3);  edit <row>: open a list row
//   node <id> | expand <id>     click or expand a tree node
//   search <field>=<value> ...  search in a list's filter panel (an all-digit value is a Long)
//   op <key>                    run an operation (toolbar item): save, delete, new, refresh, ...
//   click <key>                 click a control or a toolbar item;  detail <field> [row]: open a field's record
//   upload <panel> <file>       upload a file into an attachment panel
//   f7 <field> [row]            open a base-data field's lookup;  pick <rows>: pick there
//   answer yes|no               answer the confirmation;  close: close the form
//   show                        print the form's values;  records <entity>: print an entity's records
//   notes                       print what the permission and licence services were asked
//   tick <progress bar>         one poll of a running progress bar
//   hyperlink <row>             click the link of a row of the form's list control (billlistap)
//   expandrow <row>             expand a list row;  push <source> <target> <pks>: convert bills
//   call <class> <method> [arg ...]   call a service as another app does (args: numbers, text, null,
//                               a JSON object for a map) and print its result
//   qing <class> <fields> <pageNo> <pageSize>   ask an analytics data provider for its table, row
//                               count and a page of rows, as the analytics service does
//   return key=value ...        the form hands this map back to its parent and closes (an all-digit
//                               value is a Long)
// Where the user's form shows pages in its tabs, the actions go to the page of the tab shown (a
// click on a tab page shows it), unless the key belongs to the form alone; close closes the form.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.qing.data.domain.source.api.ITableDataProvider;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            Store.seed(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        }
        List<String> lines = args.length > 1 ? Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)
                : new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8))
                .lines().toList();
        for (String line : lines) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                exec(line);
            } catch (RuntimeException e) {
                Client.show("[failed] " + e);
            }
        }
    }

    /** Runs the user's actions, one a line. */
    public static void exec(String... lines) {
        for (String line : lines) {
            run(line.trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT), line.trim().split("\\s+"));
        }
    }

    private static int[] rows(String text) {
        return Arrays.stream(text.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
    }

    private static String rest(String[] w, int from) {
        return String.join(" ", Arrays.asList(w).subList(from, w.length));
    }

    private static Object value(String text) {
        return "null".equals(text) ? null : text;
    }

    /** A word as a value: an all-digit word is a Long. */
    private static Object typed(String text) {
        return text.matches("\\d+") ? (Object) Long.valueOf(text) : text;
    }

    /** key=value words as a map; an all-digit value is a Long, one in quotes text. */
    private static Map<String, Object> params(String[] w, int from) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = from; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            map.put(kv[0], kv[1].matches("\".*\"") ? kv[1].substring(1, kv[1].length() - 1) : typed(kv[1]));
        }
        return map;
    }

    private static Object instance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot make " + className, e);
        }
    }

    /** The host's service dispatch: a method of a service class, the words taken as its parameter types. */
    private static void call(String[] w) {
        Object[] args = new Object[w.length - 3];
        try {
            for (java.lang.reflect.Method m : Class.forName(w[1]).getMethods()) {
                if (m.getName().equals(w[2]) && m.getParameterCount() == args.length) {
                    for (int i = 0; i < args.length; i++) {
                        args[i] = arg(w[i + 3], m.getParameterTypes()[i]);
                    }
                    Object result = m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null
                            : instance(w[1]), args);
                    Client.show("[call done] " + w[2] + (m.getReturnType() == void.class ? "" : ": " + Show.value(result)));
                    return;
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot call " + w[1], e);
        }
        throw new IllegalArgumentException("no method " + w[2] + " of " + args.length + " arguments in " + w[1]);
    }

    private static Object arg(String text, Class<?> type) {
        if ("null".equals(text)) {
            return null;
        } else if (Map.class.isAssignableFrom(type)) {
            return JSON.parseObject(text);
        } else if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text);
        } else if (type != String.class && text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        return text;
    }

    private static void run(String cmd, String[] w) {
        FormView form = Client.current();
        FormView page = form == null ? null : form.page();
        if (page != null && !"close".equals(cmd) && !(w.length > 1 && form.owns(w[1]) && !page.owns(w[1]))) {
            form = page;
        }
        switch (cmd) {
            case "open":
            case "report":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(w[1]);
                boolean pk = w.length > 2 && !w[2].contains("=");
                if (pk) {
                    bill.setPkId(Long.valueOf(w[2]));
                    bill.setStatus(OperationStatus.EDIT);
                }
                bill.setCustomParams(params(w, pk ? 3 : 2));
                FormView.open(bill, null);
                break;
            case "list":
                ListShowParameter list = new ListShowParameter();
                list.setFormId(w[1]);
                for (int i = 2; i < w.length; i++) {
                    list.setCustomParam(w[i].split("=", 2)[0], w[i].split("=", 2)[1]);
                }
                FormView.open(list, null);
                break;
            case "task":
                ((AbstractTask) instance(w[1])).execute(RequestContext.get(), new HashMap<>());
                Client.show("[task done] " + w[1]);
                break;
            case "call":
                call(w);
                break;
            case "qing":
                ITableDataProvider table = (ITableDataProvider) instance(w[1]);
                String name = table.getTableStructure().getName();
                Client.show("[table " + name + "] " + table.getRowCount() + " rows");
                table.getData(Integer.valueOf(w[3]), Integer.valueOf(w[4]), w[2])
                        .forEach(r -> Client.show("  " + Arrays.toString(r)));
                break;
            case "return":
                form.returnDataToParent(params(w, 1));
                form.close();
                break;
            case "set":
                form.input(w[1], value(rest(w, 2)), -1);
                break;
            case "setrow":
                form.input(w[3], value(rest(w, 4)), Integer.parseInt(w[2]) - 1);
                break;
            case "addrow":
                form.getModel().createNewEntryRow(w[1]);
                break;
            case "selectrows":
                int[] picked = Arrays.stream(rows(w[2])).map(r -> r - 1).toArray();
                ((EntryGrid) form.getControl(w[1])).selectRows(picked);
                break;
            case "select":
                ((ListView) form).select(rows(w[1]));
                break;
            case "edit":
                ((ListView) form).showBill(Integer.parseInt(w[1]));
                break;
            case "node":
                ((ListView) form).clickNode(w[1]);
                break;
            case "expand":
                ((ListView) form).expandNode(w[1]);
                break;
            case "search":
                List<QFilter> filters = new ArrayList<>();
                for (int i = 1; i < w.length; i++) {
                    String[] kv = w[i].split("=", 2);
                    filters.add(new QFilter(kv[0], "=", typed(kv[1])));
                }
                ((ListView) form).search(filters);
                break;
            case "op":
                form.invokeOperation(w[1]);
                break;
            case "click":
                form.click(w[1]);
                break;
            case "upload":
                try {
                    ((kd.bos.form.control.AttachmentPanel) form.getControl(w[1])).upload(Path.of(w[2]).getFileName()
                            .toString(), Files.readAllBytes(Path.of(w[2])));
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                break;
            case "detail":
                form.viewDetail(w[1], w.length > 2 ? Integer.parseInt(w[2]) - 1 : -1);
                break;
            case "f7":
                form.showF7(w[1], w.length > 2 ? Integer.parseInt(w[2]) - 1 : -1);
                break;
            case "pick":
                ((ListView) form).pick(rows(w[1]));
                break;
            case "answer":
                form.answer("yes".equalsIgnoreCase(w[1]) ? MessageBoxResult.Yes : MessageBoxResult.No);
                break;
            case "close":
                form.close();
                break;
            case "show":
                form.print();
                break;
            case "records":
                for (DynamicObject d : Store.select(w[1], null, null)) {
                    Client.show("  " + Show.value(d));
                }
                break;
            case "tick":
                ((ProgressBar) form.getControl(w[1])).tick();
                break;
            case "hyperlink":
                ((BillList) form.getControl("billlistap")).hyperLinkClick(Integer.parseInt(w[1]) - 1);
                break;
            case "expandrow":
                ((ListView) form).expandRow(Integer.parseInt(w[1]));
                break;
            case "push":
                Convert.push(w[1], w[2], Arrays.stream(w[3].split(",")).map(Long::valueOf).toArray());
                break;
            case "notes":
                Client.notes().forEach(n -> Client.show("  " + n));
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + cmd);
        }
    }
}
