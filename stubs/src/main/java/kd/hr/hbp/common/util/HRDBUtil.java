package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * 金蝶 HR 平台 SQL 工具的替身：在内存库上执行简单查询
 * select 列 [as 别名], … from 表 where 列 = 字面量 [AND …]。
 * 表按 schema 对应实体；列为 "f" + 字段，"f" + 引用 + "id" 为该引用的 id。
 */
public final class HRDBUtil {

    private static final Pattern SELECT = Pattern.compile(
            "(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*");

    private HRDBUtil() {
    }

    /**
     * algoKey, dbRoute and params are not read here, while the platform binds params to ?
     * placeholders, so a ? in the where clause is matched as literal text.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        Matcher matcher = SELECT.matcher(sql);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("sql not supported: " + sql);
        }
        String entityName = MemoryStore.entityOfTable(matcher.group(2));
        List<QFilter> filters = new ArrayList<>();
        if (matcher.group(3) != null) {
            for (String condition : matcher.group(3).split("(?i)\\s+and\\s+")) {
                String[] parts = condition.split("\\s*=\\s*", 2);
                filters.add(new QFilter(field(entityName, parts[0]), "=", parts[1].trim().replaceAll("^'|'$", "")));
            }
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject record : MemoryStore.query(entityName, filters.toArray(new QFilter[0]))) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String column : matcher.group(1).split("\\s*,\\s*")) {
                String[] parts = column.trim().split("(?i)\\s+as\\s+");
                Object value = record.get(field(entityName, parts[0]));
                row.put(parts[parts.length - 1].trim(), value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            }
            rows.add(new MapRow(row));
        }
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return rows.iterator();
            }

            @Override
            public void close() {
            }
        };
    }

    private static String field(String entityName, String column) {
        String name = column.trim().toLowerCase().substring(1);
        List<String> fields = MemoryStore.fieldsOf(entityName);
        if ("id".equals(name) || fields.contains(name) || !name.endsWith("id")) {
            return name;
        }
        return name.substring(0, name.length() - 2);
    }

    private static class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Long getLong(String field) {
            Object value = values.get(field);
            return value == null ? null : Long.valueOf(value.toString());
        }

        @Override
        public String getString(String field) {
            Object value = values.get(field);
            return value == null ? null : value.toString();
        }
    }
}
