/*
 * Builds the QFilter conditions shared by history-model queries; the public builders combine
 * package-level primitives, and each primitive tests one field (version flag, data status, bsed,
 * bsled) against a fixed value or a date.
 */
package kd.hr.haos.business.domain.repository;

import java.util.Arrays;
import java.util.Date;

import kd.bos.orm.query.QFilter;

/**
 * 历史模型的通用过滤条件，每个字段的含义只在此处定义
 */
public class QFilterHelper {

    /**
     * 有效的数据状态：待生效、生效中、已失效
     */
    private static final String[] VALID_DATA_STATUS = {"0", "1", "2"};

    /**
     * 有效的历史版本
     */
    public static QFilter createValidHisVersionFilter() {
        return versionFilter(false).and(validDataStatusFilter());
    }

    /**
     * 指定日期及之后有效的历史版本
     */
    public static QFilter createValidHisVersionFilter(Date date) {
        // Adds bsled on or after the date, so versions that ended before the date drop out while
        // later ones stay.
        return createValidHisVersionFilter().and(bsledFilter(date));
    }

    /**
     * 指定日期有效的历史版本
     */
    public static QFilter createValidHisVersionFilterByOnePoint(Date date) {
        // With bsed on or before the same date, a version is kept only when bsed <= date <= bsled;
        // a version running day 10 to day 20 matches day 15 but not day 21.
        return createValidHisVersionFilter(date).and(bsedFilter(date));
    }

    /**
     * 生效中的当前版本
     */
    public static QFilter createValidHisCurrentDataFilter() {
        return createHisCurrentDataFilter().and(effDataStatusFilter());
    }

    /**
     * 当前版本
     */
    public static QFilter createHisCurrentDataFilter() {
        return versionFilter(true);
    }

    /**
     * 初始化已完成
     */
    public static QFilter createInitFinishedFilter() {
        return new QFilter("initstatus", QFilter.equals, "2");
    }

    /**
     * 与日期区间重叠：生效日期不晚于结束日期，失效日期不早于开始日期
     */
    public static QFilter createOverlapsFilter(Date startDate, Date endDate) {
        // A record running day 5 to day 12 overlaps a range of day 10 to day 30, since bsed 5 <=
        // 30 and bsled 12 >= 10; both bounds are inclusive.
        return bsedFilter(endDate).and(bsledFilter(startDate));
    }

    /**
     * 已启用
     */
    public static QFilter createEnabledFilter() {
        return new QFilter("enable", QFilter.equals, "1");
    }

    static QFilter versionFilter(boolean current) {
        return new QFilter("iscurrentversion", QFilter.equals, current ? "1" : "0");
    }

    static QFilter validDataStatusFilter() {
        return new QFilter("datastatus", QFilter.in, Arrays.asList(VALID_DATA_STATUS));
    }

    static QFilter effDataStatusFilter() {
        return new QFilter("datastatus", QFilter.equals, "1");
    }

    static QFilter bsedFilter(Date date) {
        return new QFilter("bsed", "<=", date);
    }

    static QFilter bsledFilter(Date date) {
        return new QFilter("bsled", ">=", date);
    }
}
