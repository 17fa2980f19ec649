/*
 * Fields are kept in insertion order, and the typed getters convert through get. A reference
 * record therefore yields its id for getString, getLong and getInt, and a missing field gives 0,
 * null or false instead of failing. getDynamicObjectCollection stores a new collection on first
 * use, so rows added to it stay on the record.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemoryStore;

/**
 * 苍穹平台动态对象的替身：一个实体或分录行的记录，字段存于内存。
 * get(name) 先取字面键（平铺查询行含 "useorg.boid" 这样的键），否则按点号路径穿过引用的记录；"x_id" 为引用 x 的 id。
 */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            // 引用只存了 id 时，"x.id" 即为该 id
            return "id".equals(rest) ? head : null;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get("id") : ref;
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || MemoryStore.fieldsOf(entityName).contains(name);
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return value instanceof Number && ((Number) value).doubleValue() != 0;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection entries = new DynamicObjectCollection();
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(row -> entries.add((DynamicObject) row));
        }
        values.put(name, entries);
        return entries;
    }

    public DynamicObjectType getDynamicObjectType() {
        return new DynamicObjectType(entityName, values.keySet());
    }

    public DynamicObjectType getDataEntityType() {
        return getDynamicObjectType();
    }

    @Override
    public String toString() {
        return entityName + values;
    }

    private static Number toNumber(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        // A blank string counts as 0, while a non-numeric string throws NumberFormatException.
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim());
        }
        return 0;
    }
}
