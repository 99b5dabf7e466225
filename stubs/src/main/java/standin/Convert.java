// Part of the host stand-in: the conversion runtime (pushing source bills to target bills). A rule is the
// resource convert/<source>.<target>.properties: fields (target:source pairs, the source read by path) and
// plugins (conversion plug-in classes). Push makes one target bill per source bill, runs the plug-ins'
// afterConvert on them, then saves them.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Convert {

    private Convert() {
    }

    public static List<DynamicObject> push(String source, String target, Object... pks) {
        String path = "convert/" + source + "." + target + ".properties";
        Properties rule = new Properties();
        try (InputStream in = Convert.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no conversion rule " + path);
            }
            rule.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(target);
        List<DynamicObject> made = new ArrayList<>();
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (Object pk : pks) {
            DynamicObject src = BusinessDataServiceHelper.loadSingle(pk, source);
            DynamicObject bill = new DynamicObject(type);
            for (String pair : FormMeta.list(rule.getProperty("fields", ""))) {
                String[] kv = pair.split(":");
                bill.set(kv[0], src.get(kv[1]));
            }
            made.add(bill);
            set.add(target, new ExtendedDataEntity(bill));
        }
        for (String name : FormMeta.list(rule.getProperty("plugins", ""))) {
            try {
                AbstractConvertPlugIn p = (AbstractConvertPlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setTgtMainType(type);
                p.afterConvert(new AfterConvertEventArgs(set));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create conversion plug-in " + name, e);
            }
        }
        SaveServiceHelper.save(made.toArray(new DynamicObject[0]));
        Client.show("[pushed " + source + " -> " + target + "] " + Show.value(made));
        return made;
    }
}
