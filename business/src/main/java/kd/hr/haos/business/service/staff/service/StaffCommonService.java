/*
 * Converts between prefixed staff entry rows and unprefixed detail records, and compares the two.
 * It also builds org-permission filters and the ancestor chain of a struct long number. Entry
 * field names carry a one-letter prefix that toFieldName strips, except for pid, and both
 * compareDynamicObject and removePrefix rely on that mapping. isSameValue reduces base data to its
 * id and numbers to BigDecimal before comparing. All members are static and keep no state.
 */
package kd.hr.haos.business.service.staff.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制公共服务：分录与明细数据的转换、比较，组织权限及长编码处理
 */
public class StaffCommonService {

    /**
     * The one entry field that has no prefix and maps to itself.
     */
    private static final String PID = "pid";

    private static final String LONG_NUMBER_SEPARATOR = "!";

    /**
     * 比较编制分录行与库中明细数据是否一致
     *
     * @param entry           编制分录行（字段带一位前缀）
     * @param row             库中明细数据（字段不带前缀）
     * @param ignoreFieldList 不参与比较的分录字段
     * @return 未忽略的字段均一致时为 true（基础资料比较 id，数值比较大小）
     */
    public static boolean compareDynamicObject(DynamicObject entry, DynamicObject row, List<String> ignoreFieldList) {
        // Walks the entry's own properties, so detail fields the entry lacks are never compared.
        // If no property is left after the ignored ones are removed, the result is true.
        // ignoreFieldList must not be null.
        return entry.getDynamicObjectType().getProperties().stream().map(IDataEntityProperty::getName)
            .filter(name -> !ignoreFieldList.contains(name))
            .allMatch(name -> isSameValue(entry.get(name), row.get(toFieldName(name))));
    }

    /**
     * 分录行去掉字段前缀，转为明细实体的新数据
     *
     * @param entries    编制分录
     * @param entityName 明细实体
     * @return 明细实体的新数据，只含实体中存在的字段
     */
    public static DynamicObjectCollection removePrefix(DynamicObjectCollection entries, String entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        // Target field names are read once from an empty object, so entry fields the detail entity
        // lacks are dropped rather than set.
        Set<String> targetFieldSet = helper.generateEmptyDynamicObject().getDynamicObjectType().getProperties()
            .stream().map(IDataEntityProperty::getName).collect(Collectors.toSet());
        DynamicObjectCollection newDyns = new DynamicObjectCollection();
        for (DynamicObject entry : entries) {
            // Builds one new detail object per entry, in entry order, and an empty input gives an
            // empty collection. For example, "ayearstaffnum" is written as "yearstaffnum".
            DynamicObject newDyn = helper.generateEmptyDynamicObject();
            entry.getDynamicObjectType().getProperties().forEach(prop -> {
                String fieldName = toFieldName(prop.getName());
                if (targetFieldSet.contains(fieldName)) {
                    newDyn.set(fieldName, entry.get(prop));
                }
            });
            newDyns.add(newDyn);
        }
        return newDyns;
    }

    /**
     * 使用组织明细的组织权限过滤
     *
     * @return 当前用户可见全部组织时为 null
     */
    public static QFilter getOrgPermQFilterForUseOrgEntry() {
        // Returns the same filter as the multi-dimension variant. Callers must treat null as no
        // restriction and not add it to a query.
        return getUseOrgPermQFilter();
    }

    /**
     * 多维度明细的组织权限过滤
     *
     * @return 当前用户可见全部组织时为 null
     */
    public static QFilter getOrgPermQFilterForMultiEntry() {
        return getUseOrgPermQFilter();
    }

    /**
     * 组织及其各级上级的结构长编码，根组织在前
     *
     * @param structLongNumber 结构长编码，各级以 "!" 连接
     */
    public static String[] buildStructLongNumberArr(String structLongNumber) {
        if (HRStringUtils.isEmpty(structLongNumber)) {
            return new String[0];
        }
        // Example: "A!B!C" splits into A, B and C and accumulates to ["A", "A!B", "A!B!C"], so the
        // last element is the input itself. split drops trailing separators.
        String[] levels = structLongNumber.split(LONG_NUMBER_SEPARATOR);
        String[] longNumbers = new String[levels.length];
        longNumbers[0] = levels[0];
        for (int i = 1; i < levels.length; i++) {
            longNumbers[i] = longNumbers[i - 1] + LONG_NUMBER_SEPARATOR + levels[i];
        }
        return longNumbers;
    }

    /**
     * 实体中 id 在给定集合内的数据条数
     */
    public static int queryCount(String entityName, List<Long> ids) {
        // Null or empty ids return 0 without querying.
        if (CollectionUtils.isEmpty(ids)) {
            return 0;
        }
        QFilter idFilter = new QFilter("id", QFilter.in, ids);
        // Counts the rows whose id is in the list, loading only the id column.
        return new HRBaseServiceHelper(entityName).queryOriginalArray("id", idFilter.toArray()).length;
    }

    /**
     * 明细数据限于当前用户可见的使用组织
     */
    private static QFilter getUseOrgPermQFilter() {
        Set<Long> permOrgIds = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId());
        // A null set from the permission service means no restriction, so no filter is built.
        // Otherwise rows are matched on the use org's business-object id.
        return permOrgIds == null ? null : new QFilter("useorg.boid", QFilter.in, permOrgIds);
    }

    /**
     * 分录字段对应的明细字段：去掉一位前缀，pid 不变
     */
    private static String toFieldName(String entryFieldName) {
        // Every other name loses its first character, so "buseorg" becomes "useorg".
        return PID.equals(entryFieldName) ? PID : entryFieldName.substring(1);
    }

    private static boolean isSameValue(Object entryValue, Object rowValue) {
        Object left = toCompareValue(entryValue);
        Object right = toCompareValue(rowValue);
        // Numbers are compared by value: Integer 5 against BigDecimal 5.00 is equal here, while
        // Objects.equals would return false. Two nulls compare equal.
        if (left instanceof BigDecimal && right instanceof BigDecimal) {
            return ((BigDecimal) left).compareTo((BigDecimal) right) == 0;
        }
        return Objects.equals(left, right);
    }

    private static Object toCompareValue(Object value) {
        // Base data is reduced to its id, so two references to the same record match. Numbers go
        // through toString into BigDecimal, so Long, Integer and decimal types compare alike.
        Object compareValue = value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
        return compareValue instanceof Number ? new BigDecimal(compareValue.toString()) : compareValue;
    }
}
