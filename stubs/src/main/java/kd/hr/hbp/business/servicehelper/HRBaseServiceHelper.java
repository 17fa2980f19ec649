package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * 金蝶 HR 平台实体服务的替身，在内存库上查询、加载、删除与保存一个实体的记录。
 * query/load 返回整条记录（含引用的记录），queryOriginal 返回按所选字段平铺的行
 * （键为所选名称，支持 "a as b"；直接选引用字段得其 id）。返回的都是副本。
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * selectFields is not read, unlike the platform, which fills in only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return MemoryStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return MemoryStore.sort(MemoryStore.query(entityName, filters), orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] records = query(selectFields, filters);
        return records.length == 0 ? null : records[0];
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return flat(selectFields, MemoryStore.query(entityName, filters)).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return flat(selectFields, MemoryStore.sort(MemoryStore.query(entityName, filters), orderBy)).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return flat(selectFields, MemoryStore.query(entityName, filters));
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return flat(selectFields, MemoryStore.sort(MemoryStore.query(entityName, filters), orderBy));
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        DynamicObject[] records = loadDynamicObjectArray(new QFilter[]{filter});
        return records.length == 0 ? null : records[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public boolean isExists(QFilter filter) {
        return !MemoryStore.query(entityName, new QFilter[]{filter}).isEmpty();
    }

    public void deleteByFilter(QFilter[] filters) {
        MemoryStore.delete(entityName, filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    /**
     * 保存记录：id 为 0 的取新 id，已有 id 的替换库中记录
     */
    public DynamicObject[] save(DynamicObject[] records) {
        return MemoryStore.save(entityName, records);
    }

    private DynamicObjectCollection flat(String selectFields, List<DynamicObject> records) {
        String[] fields = selectFields.trim().split("\\s*,\\s*");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : records) {
            DynamicObject row = new DynamicObject(entityName);
            Arrays.stream(fields).forEach(field -> {
                String[] parts = field.split("(?i)\\s+as\\s+");
                Object value = record.get(parts[0]);
                row.set(parts[parts.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            });
            rows.add(row);
        }
        return rows;
    }
}
