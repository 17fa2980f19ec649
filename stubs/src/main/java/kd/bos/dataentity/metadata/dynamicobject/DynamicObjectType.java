/*
 * Properties are the entity's schema fields followed by names set on the record, without
 * duplicates.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.MemoryStore;

/**
 * 苍穹平台动态对象类型的替身：实体在 schema 中的字段，加上记录上已设置的属性。
 */
public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String entityName, Collection<String> setNames) {
        this.name = entityName;
        Set<String> names = new LinkedHashSet<>(MemoryStore.fieldsOf(entityName));
        names.addAll(setNames);
        names.forEach(name -> properties.add((IDataEntityProperty) () -> name));
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
