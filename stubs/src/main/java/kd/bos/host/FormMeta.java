// Stand-in for the host platform: a form's metadata, read from metadata/<formId>.json on the class path
// (the format is in the README): kind, plug-ins, fields, entries, controls and operations.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.UnitProp;

public class FormMeta {
    private static final Map<String, FormMeta> CACHE = new HashMap<>();

    public final String id;
    public final JSONObject json;
    /** bill, base, form or report. */
    public final String kind;
    public final List<String> plugins;
    public final List<String> listPlugins;
    /** Control key to control kind, entries' grids included. */
    public final Map<String, String> controls = new LinkedHashMap<>();
    /** Field key to field kind, for every field of the main entity and its entries. */
    public final Map<String, String> fieldKinds = new LinkedHashMap<>();
    /** Field key to the value a new record or row starts with ("$org", "$user" and "$today" are the session's). */
    public final Map<String, Object> defaults = new LinkedHashMap<>();
    /** Entry key to the number of rows a new record starts with ("rows" of an entry). */
    public final Map<String, Integer> newRows = new LinkedHashMap<>();
    private final MainEntityType type;

    private FormMeta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.kind = json.getString("kind") == null ? "form" : json.getString("kind");
        this.plugins = strings(json.getJSONArray("plugins"));
        this.listPlugins = strings(json.getJSONArray("listPlugins"));
        type = new MainEntityType(id);
        type.setDisplayName(new LocaleString(json.getString("name") == null ? id : json.getString("name")));
        type.setAppId(json.getString("app"));
        build(type, json);
        JSONObject ctl = json.getJSONObject("controls");
        if (ctl != null) {
            ctl.forEach((k, v) -> controls.put(k, v instanceof JSONObject ? ((JSONObject) v).getString("type") : v.toString()));
        }
    }

    /** The same form with other list plug-ins. */
    public FormMeta withListPlugins(List<String> classes) {
        JSONObject copy = JSON.parseObject(json.toJSONString(), Feature.OrderedField);
        copy.put("listPlugins", classes);
        return new FormMeta(id, copy);
    }

    /** A control's spec: {"type", "name", "items": {dropdown item key: title}}, or just its type. */
    public JSONObject controlSpec(String key) {
        JSONObject ctl = json.getJSONObject("controls");
        Object spec = ctl == null ? null : ctl.get(key);
        return spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
    }

    /** The metadata of a form or entity, or null when there is none. */
    public static synchronized FormMeta find(String id) {
        if (id == null) {
            return null;
        }
        if (!CACHE.containsKey(id)) {
            CACHE.put(id, read(id));
        }
        return CACHE.get(id);
    }

    /** The metadata of a form, or that of a bare form (no plug-ins, fields or operations) for another app's form that is not here. */
    public static FormMeta orBare(String id) {
        FormMeta meta = find(id);
        return meta == null ? new FormMeta(id, new JSONObject()) : meta;
    }

    public static FormMeta get(String id) {
        FormMeta meta = find(id);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + id);
        }
        return meta;
    }

    /** The ids of all form metadata files on the class path, sorted. */
    public static List<String> ids() {
        List<String> ids = new ArrayList<>();
        try {
            for (URL dir : Collections.list(FormMeta.class.getClassLoader().getResources("metadata"))) {
                try (Stream<Path> files = Files.list(Path.of(dir.toURI()))) {
                    files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json"))
                            .forEach(n -> ids.add(n.substring(0, n.length() - 5)));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(ids);
        return ids;
    }

    private static FormMeta read(String id) {
        try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            return in == null ? null : new FormMeta(id, inherit(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A form made from a template ("extends": the template's form id) has the template's metadata with
     * its own laid over it: objects (fields, entries, controls, operations) merge, other values replace.
     */
    private static JSONObject inherit(JSONObject json) {
        String template = json.getString("extends");
        if (template == null) {
            return json;
        }
        JSONObject merged = JSON.parseObject(get(template).json.toJSONString(), Feature.OrderedField);
        json.remove("extends");
        overlay(merged, json);
        return merged;
    }

    private static void overlay(JSONObject into, JSONObject from) {
        from.forEach((k, v) -> {
            if (v instanceof JSONObject && into.get(k) instanceof JSONObject) {
                overlay(into.getJSONObject(k), (JSONObject) v);
            } else {
                into.put(k, v);
            }
        });
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            array.forEach(o -> list.add(o.toString()));
        }
        return list;
    }

    public MainEntityType getType() {
        return type;
    }

    public String getName() {
        return type.getDisplayName().toString();
    }

    /** An operation's kind and its parameter ("deleteentry:entryentity"); an undeclared key is donothing. */
    public String[] operation(String key) {
        JSONObject ops = json.getJSONObject("operations");
        String spec = ops == null || ops.getString(key) == null ? "donothing" : ops.getString(key);
        int colon = spec.indexOf(':');
        return colon < 0 ? new String[] {spec, null} : new String[] {spec.substring(0, colon), spec.substring(colon + 1)};
    }

    private void build(DynamicObjectType t, JSONObject spec) {
        t.registerProperty(prop("id", spec.getString("pk") == null ? "long" : spec.getString("pk")));
        if (t instanceof EntryType) {
            t.registerProperty(prop("seq", "integer"));
        }
        JSONObject fields = spec.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((key, f) -> {
                JSONObject fs = f instanceof JSONObject ? (JSONObject) f : new JSONObject();
                String k = f instanceof JSONObject ? fs.getString("type") : f.toString();
                int colon = k.indexOf(':');
                String kindName = colon < 0 ? k : k.substring(0, colon);
                DynamicProperty p = prop(key, kindName);
                p.setForm(id);
                if (p instanceof MulBasedataProp) {
                    ((MulBasedataProp) p).setBaseEntityId(colon < 0 ? fs.getString("entity") : k.substring(colon + 1));
                }
                if (p instanceof BasedataProp) {
                    String entity = colon < 0 ? fs.getString("entity") : k.substring(colon + 1);
                    ((BasedataProp) p).setBaseEntityId(entity == null && p instanceof OrgProp ? "bos_org" : entity);
                }
                if (p instanceof ParentBasedataProp && fs.getString("dlm") != null) {
                    ((ParentBasedataProp) p).setLongNumberDLM(fs.getString("dlm"));
                }
                if (p instanceof ComboProp && fs.getJSONArray("items") != null) {
                    ((ComboProp) p).getItemValues().addAll(strings(fs.getJSONArray("items")));
                }
                if (fs.getString("name") != null) {
                    p.setDisplayName(new LocaleString(fs.getString("name")));
                }
                if (p instanceof DecimalProp) {
                    ((DecimalProp) p).setBounds(fs.getBigDecimal("max"), fs.getBigDecimal("min"), fs.getInteger("precision"), fs.getInteger("scale"));
                }
                p.setMustInput(fs.getBooleanValue("mustinput"));
                if (p instanceof QtyProp) {
                    ((QtyProp) p).setUnitProp(fs.getString("unit"));
                    ((QtyProp) p).setBaseQtyProp(fs.getString("base"));
                }
                if (p instanceof UnitProp) {
                    ((UnitProp) p).setFollowUnitToChange(fs.getBooleanValue("follow"));
                }
                if (fs.containsKey("default")) {
                    defaults.put(key, fs.get("default"));
                }
                fieldKinds.put(key, kindName);
                t.registerProperty(p);
            });
        }
        JSONObject entries = spec.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((key, e) -> {
                JSONObject es = (JSONObject) e;
                boolean tree = es.getBooleanValue("tree");
                EntryProp p = t instanceof EntryType ? new SubEntryProp() : tree ? new TreeEntryProp() : new EntryProp();
                p.setName(key);
                if (es.getString("name") != null) {
                    p.setDisplayName(new LocaleString(es.getString("name")));
                }
                EntryType item = new EntryType(key);
                p.setItemType(item);
                t.registerProperty(p);
                if (tree) {
                    item.registerProperty(prop("pid", "long"));
                }
                build(item, es);
                controls.put(key, tree ? "treeentrygrid" : "entrygrid");
                if (es.containsKey("rows")) {
                    newRows.put(key, es.getIntValue("rows"));
                }
            });
        }
    }

    private static DynamicProperty prop(String name, String kind) {
        DynamicProperty p;
        switch (kind) {
            case "text": p = new TextProp(); break;
            case "mltext": p = new MuliLangTextProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "qty": p = new QtyProp(); break;
            case "amount": p = new AmountProp(); break;
            case "integer": p = new IntegerProp(); break;
            case "long": p = new LongProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "combo": p = new ComboProp(); break;
            case "mulcombo": p = new MulComboProp(); break;
            case "basedata": p = new BasedataProp(); break;
            case "parent": p = new ParentBasedataProp(); break;
            case "mulbasedata": p = new MulBasedataProp(); break;
            case "org": p = new OrgProp(); break;
            case "unit": p = new UnitProp(); break;
            case "value": p = new FieldProp(); break;
            default: throw new IllegalArgumentException("unknown field kind " + kind + " of " + name);
        }
        p.setName(name);
        return p;
    }
}
