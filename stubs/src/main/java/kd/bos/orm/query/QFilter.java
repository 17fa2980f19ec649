package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 苍穹平台过滤条件的替身，在内存中对记录求值。
 * 用到的比较符：= != in "not in" like <= >=；引用按 id 比较；"1"/"0" 与 true/false 等同；
 * 属性 "1" 即字面量 1；and/or 自左向右结合，传入的 null 条件略去。
 */
public class QFilter {

    public static final String equals = "=";
    public static final String in = "in";

    private final String property;
    private final String compare;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private Set<Object> valueKeys;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{Boolean.TRUE, filter});
        }
        return this;
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{Boolean.FALSE, filter});
        }
        return this;
    }

    public QFilter or(String property, String compare, Object value) {
        return or(new QFilter(property, compare, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * 记录是否满足本条件（含 and/or 连接的条件）
     */
    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(record);
            result = (Boolean) nest[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject record) {
        Object left = "1".equals(property) ? 1 : record.get(property);
        switch (compare) {
            case "=":
                return same(left, value);
            case "!=":
            case "<>":
                return !same(left, value);
            case "in":
                return keys().contains(key(left == null ? nullAs(values()) : left));
            case "not in":
                return !keys().contains(key(left == null ? nullAs(values()) : left));
            case "like":
                // Only % is a wildcard in this stub; an SQL LIKE, which the platform filter
                // becomes, also reads _ as any one character.
                return left != null && Pattern.compile(Arrays.stream(value.toString().split("%", -1))
                        .map(Pattern::quote).collect(Collectors.joining(".*")), Pattern.DOTALL)
                        .matcher(key(left).toString()).matches();
            case "<=":
                return left != null && order(left, value) <= 0;
            case ">=":
                return left != null && order(left, value) >= 0;
            case "<":
                return left != null && order(left, value) < 0;
            case ">":
                return left != null && order(left, value) > 0;
            default:
                throw new IllegalArgumentException("compare not supported: " + compare);
        }
    }

    private Set<Object> keys() {
        if (valueKeys == null) {
            valueKeys = values().stream().map(QFilter::key).collect(Collectors.toSet());
        }
        return valueKeys;
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object left, Object right) {
        return Objects.equals(key(left == null ? nullAs(Collections.singletonList(right)) : left), key(right));
    }

    /**
     * 库中数值、布尔列不为空：与数值或布尔比较时，空值按 0 比较
     */
    private static Object nullAs(Collection<?> compared) {
        return compared.stream().anyMatch(v -> v instanceof Number || v instanceof Boolean) ? 0 : null;
    }

    private static int order(Object left, Object right) {
        Object l = key(left);
        Object r = key(right);
        if (l instanceof Date && r instanceof Date) {
            return ((Date) l).compareTo((Date) r);
        }
        try {
            return new BigDecimal(l.toString()).compareTo(new BigDecimal(r.toString()));
        } catch (NumberFormatException e) {
            return l.toString().compareTo(r.toString());
        }
    }

    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            return key(((DynamicObject) value).get("id"));
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value == null || value instanceof Date) {
            return value;
        }
        return value.toString();
    }
}
