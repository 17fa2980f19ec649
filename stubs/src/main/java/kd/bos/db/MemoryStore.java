/*
 * query checks a copy of each stored record against every non-null filter. save gives records with
 * id 0 an id from ORM.create, stores deep copies and returns the caller's own records, now with
 * ids. snapshot and restore copy every table, and clear drops all data but keeps the loaded
 * schema.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 苍穹平台数据库的替身：每个 JVM 一个内存库，实体名到记录。
 * 实体的表名与字段取自类路径上的 schema.properties（实体 = 表名:字段,字段…）。
 * 取出与存入的都是副本：改动取出的记录，保存之前库中不变。
 */
public final class MemoryStore {

    private static Map<String, Map<Long, DynamicObject>> data = new HashMap<>();
    private static Map<String, String[]> schema;

    private MemoryStore() {
    }

    /**
     * 实体在 schema 中的字段，无定义时为空
     */
    public static List<String> fieldsOf(String entityName) {
        String[] definition = schema().get(entityName);
        return definition == null ? Collections.emptyList() : Arrays.asList(definition[1].split("\\s*,\\s*"));
    }

    /**
     * 表名对应的实体名
     */
    public static String entityOfTable(String tableName) {
        return schema().entrySet().stream().filter(e -> e.getValue()[0].equalsIgnoreCase(tableName))
                .map(Map.Entry::getKey).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no entity for table " + tableName));
    }

    public static synchronized List<DynamicObject> query(String entityName, QFilter[] filters) {
        List<QFilter> filterList = filters == null ? Collections.emptyList()
                : Arrays.stream(filters).filter(Objects::nonNull).collect(Collectors.toList());
        return data.getOrDefault(entityName, Collections.emptyMap()).values().stream()
                .filter(record -> filterList.stream().allMatch(filter -> filter.test(record)))
                .map(MemoryStore::copy).collect(Collectors.toList());
    }

    /**
     * 保存记录：id 为 0 的记录取新 id，已有 id 的记录被替换
     */
    public static synchronized DynamicObject[] save(String entityName, DynamicObject[] records) {
        Map<Long, DynamicObject> table = data.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
        for (DynamicObject record : records) {
            if (record.getLong("id") == 0L) {
                record.set("id", ORM.create().genLongIds(entityName, 1)[0]);
            }
            table.put(record.getLong("id"), copy(record));
        }
        return records;
    }

    public static synchronized int delete(String entityName, QFilter[] filters) {
        List<Long> ids = query(entityName, filters).stream().map(record -> record.getLong("id"))
                .collect(Collectors.toList());
        ids.forEach(data.getOrDefault(entityName, new HashMap<>())::remove);
        return ids.size();
    }

    /**
     * 清空内存库
     */
    public static synchronized void clear() {
        data = new HashMap<>();
    }

    /**
     * 当前全部数据的副本，供事务回滚
     */
    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        return copyAll(data);
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        data = copyAll(snapshot);
    }

    private static Map<String, Map<Long, DynamicObject>> copyAll(Map<String, Map<Long, DynamicObject>> source) {
        Map<String, Map<Long, DynamicObject>> target = new HashMap<>();
        source.forEach((entityName, table) -> {
            Map<Long, DynamicObject> copied = new LinkedHashMap<>();
            table.forEach((id, record) -> copied.put(id, copy(record)));
            target.put(entityName, copied);
        });
        return target;
    }

    private static DynamicObject copy(DynamicObject record) {
        return copy(record, new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject record, Map<Object, Object> copied) {
        // Already copied records are looked up by identity, which keeps shared references shared
        // and stops endless recursion on cycles.
        if (copied.containsKey(record)) {
            return (DynamicObject) copied.get(record);
        }
        DynamicObject target = new DynamicObject(record.getDataEntityType().getName());
        copied.put(record, target);
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            Object value = record.get(property);
            if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value, copied);
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row, copied)));
                value = rows;
            }
            target.set(property.getName(), value);
        }
        return target;
    }

    private static synchronized Map<String, String[]> schema() {
        if (schema == null) {
            Properties properties = new Properties();
            try {
                Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources("schema.properties");
                while (resources.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        properties.load(reader);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            schema = new HashMap<>();
            properties.stringPropertyNames().forEach(name -> schema.put(name, properties.getProperty(name).split("\\s*:\\s*", 2)));
        }
        return schema;
    }

    /**
     * 记录排序，orderBy 形如 "a, b desc"
     */
    public static List<DynamicObject> sort(List<DynamicObject> records, String orderBy) {
        List<DynamicObject> sorted = new ArrayList<>(records);
        String[] items = orderBy.trim().split("\\s*,\\s*");
        // Keys are applied from last to first with a stable sort, so earlier keys win. For
        // example, "a, b desc" orders by a, then breaks ties by b descending.
        for (int i = items.length - 1; i >= 0; i--) {
            String[] parts = items[i].split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            sorted.sort((a, b) -> {
                int result = compare(a.get(parts[0]), b.get(parts[0]));
                return desc ? -result : result;
            });
        }
        return sorted;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        // Nulls sort first. Numbers compare by double value, so Long 2 equals Integer 2. Values of
        // different classes compare by their strings.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
