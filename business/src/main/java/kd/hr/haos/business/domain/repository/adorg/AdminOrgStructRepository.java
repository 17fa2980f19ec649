/*
 * Reads and deletes rows of the admin organization structure version entity, bound through the
 * constructor to the key from AdminOrgHisDynKey.ADMIN_STRUCT_KEY and reached through one shared
 * instance from getInstance. Each method builds QFilter conditions on admin org ids, structure
 * project, version, date, status, enable flag or structlongnumber and passes them to a single call
 * on the inherited serviceHelper, so calls need no order and share no state beyond that helper.
 * Overloads without a project id delegate with AdminOrgConstants.ADMINORG_STRUCT. Lookups by
 * structlongnumber find an organization together with the rows beneath it by prefix, either with
 * SQL like patterns or with an in-memory trie.
 */
package kd.hr.haos.business.domain.repository.adorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.IRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.trie.PatriciaTrie;

/**
 * 组织架构版本表（AdminOrgStructRepository）
 */
public class AdminOrgStructRepository extends HAOSBaseRepository implements IRepository {

    /**
     * Private so that the holder below creates the only instance; the base constructor receives
     * the entity key every serviceHelper call in this class works against.
     */
    private AdminOrgStructRepository() {
        super(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
    }

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * lazily and the JVM's class initialization makes that creation happen once.
     */
    private static class Instance {
        private static AdminOrgStructRepository INSTANCE = new AdminOrgStructRepository();
    }

    public static AdminOrgStructRepository getInstance() {
        return AdminOrgStructRepository.Instance.INSTANCE;
    }

    /**
     * Selects only the admin org id, level and structlongnumber for the given orgs, limited by the
     * valid-current-data filter and the ORG_STRUCT_FILTER supplied by StructProjectConstants; the
     * three filters in the array are combined with AND.
     */
    public DynamicObject[] queryPerformanceUpdateFields(Collection<Long> adminOrgIds) {
        QFilter orgFilter = new QFilter("adminorg", "in", adminOrgIds);
        return this.serviceHelper.queryOriginalArray("adminorg as adminorg.id, level, structlongnumber",
            new QFilter[]{orgFilter, QFilterHelper.createValidHisCurrentDataFilter(), StructProjectConstants.ORG_STRUCT_FILTER.get()});
    }

    /**
     * Loads full objects by primary key; no other condition is applied, so the rows come back
     * whatever their version or status.
     */
    public DynamicObject[] load(Set<Long> idSet) {
        QFilter idFilter = new QFilter("id", "in", idSet);
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
    }

    /**
     * Loads full objects by admin org id rather than by row id, restricted by ORG_STRUCT_FILTER,
     * the valid history version filter and the init-finished filter.
     */
    public DynamicObject[] loadByAdminOrg(Set<Long> set) {
        QFilter filter = new QFilter("adminorg", "in", set);
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{filter, StructProjectConstants.ORG_STRUCT_FILTER.get(), QFilterHelper.createValidHisVersionFilter(), QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * Same restrictions as loadByAdminOrg but returns only the caller's selectFields as a plain
     * collection instead of loaded objects.
     */
    public DynamicObjectCollection queryHisColByBoId(String selectFields, Set<Long> set) {
        QFilter filter = new QFilter("adminorg", "in", set);
        return this.serviceHelper.queryOriginalCollection(selectFields, new QFilter[]{filter, QFilterHelper.createValidHisVersionFilter(), StructProjectConstants.ORG_STRUCT_FILTER.get(),
                QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * Delegates with the default structure project AdminOrgConstants.ADMINORG_STRUCT.
     */
    public DynamicObjectCollection queryHisColByBoDate(Set<Long> boSet, Date startDate, Date endDate) {
        return this.queryHisColByBoDate(boSet,startDate,endDate, AdminOrgConstants.ADMINORG_STRUCT);
    }

    public DynamicObjectCollection queryHisColByBoDate(Set<Long> boSet, Date startDate, Date endDate,Long structProjectId) {
        // All conditions are chained onto one filter with AND: admin org in the set, valid history
        // version, init finished and overlap with the startDate to endDate range, then the project
        // id.
        QFilter qFilter = new QFilter("adminorg", "in", boSet);
        qFilter.and(QFilterHelper.createValidHisVersionFilter())
                .and(QFilterHelper.createInitFinishedFilter())
                .and(QFilterHelper.createOverlapsFilter(startDate,endDate));
        qFilter.and("structproject", "=", structProjectId);
        // Only adminorg.id and structlongnumber are selected, so callers get each org's long
        // number for every version that overlaps the range.
        return this.serviceHelper.queryOriginalCollection("adminorg.id,structlongnumber",qFilter.toArray());
    }

    public DynamicObjectCollection queryHisColBySLN(Set<String> likeStructLongNumberSet,
                                                    Set<String> equalsStructLongNumberSet,
                                                    Date startDate,
                                                    Date endDate) {
        // Delegates with the default structure project AdminOrgConstants.ADMINORG_STRUCT.
        return this.queryHisColBySLN(likeStructLongNumberSet,equalsStructLongNumberSet,startDate,endDate, AdminOrgConstants.ADMINORG_STRUCT);
    }

    public DynamicObjectCollection queryHisColBySLN(Set<String> likeStructLongNumberSet,
                                                    Set<String> equalsStructLongNumberSet,
                                                    Date startDate,
                                                    Date endDate,
                                                    Long structProjectId) {
        // The exact-match set seeds the filter and each like prefix is ORed onto it, so a row
        // matches if its long number equals any entry or starts with any like entry; for equals
        // {"01"} and like {"02"} this gives structlongnumber in ("01") or like "02%".
        QFilter qFilter = new QFilter("structlongnumber", "in", equalsStructLongNumberSet);
        if(!CollectionUtils.isEmpty(likeStructLongNumberSet)){
            likeStructLongNumberSet.forEach(sln -> qFilter.or("structlongnumber", "like", sln + "%"));
        }
        // Kept as a separate filter so that the version, init, date overlap and project conditions
        // are ANDed with the whole OR group above rather than with its last branch.
        QFilter dateQFilter =QFilterHelper.createValidHisVersionFilter()
                .and(QFilterHelper.createInitFinishedFilter())
                .and(QFilterHelper.createOverlapsFilter(startDate,endDate));
        dateQFilter.and("structproject", "=", structProjectId);
        // Returns row id, org, parent org, the bsed and bsled dates and long number, enough to
        // rebuild the overlapping part of the tree.
        return this.serviceHelper.queryOriginalCollection("id,adminorg.id,parentorg.id,bsed,bsled,structlongnumber", new QFilter[]{qFilter,dateQFilter});
    }

    public DynamicObject[] loadByOrgDateStructId(Set<Long> set, Date startDate, Date endDate, Long structProjectId) {
        // Same conditions as queryHisColByBoDate with an explicit project, but loads full objects
        // as an array.
        QFilter orgFilter = new QFilter("adminorg", "in", set);
        orgFilter.and(QFilterHelper.createValidHisVersionFilter());
        orgFilter.and(QFilterHelper.createInitFinishedFilter());
        orgFilter.and(QFilterHelper.createOverlapsFilter(startDate, endDate));
        orgFilter.and("structproject", QFilter.equals,structProjectId);
        return this.serviceHelper.loadDynamicObjectArray(orgFilter.toArray());
    }

    /**
     * 按组织和日期查询单条
     * @param orgId     指定组织
     * @param date      指定日期
     */
    public DynamicObject loadByAdminOrgAndDate(Long orgId,Date date){
        // Picks the version whose bsed is on or before the date and whose bsled is on or after it,
        // so both boundary days count; only the default structure project is searched.
        QFilter  qFilter = new QFilter("adminorg","=", orgId);
        qFilter.and("bsed","<=",date)
                .and("bsled",">=",date);
        qFilter.and(QFilterHelper.createValidHisVersionFilter())
                .and(QFilterHelper.createInitFinishedFilter());
        qFilter.and("structproject", QFilter.equals,AdminOrgConstants.ADMINORG_STRUCT);
        // Returns a single object; which row is returned when several versions match depends on
        // the helper.
        return this.serviceHelper.loadDynamicObject(qFilter);
    }

    /**
     * 根据动态对象的query方法查询
     * @param fields        查询字段
     * @param qFilters      过滤条件数组
     */
    public DynamicObject[] queryArray(String fields, QFilter[] qFilters) {
        // Passes the caller's fields and filters straight to serviceHelper.query with no added
        // conditions.
        return this.serviceHelper.query(fields, qFilters);
    }

    public DynamicObject[] queryOriVirtualOrgByStructProId(String fields, Long structProjectId) {
        // Matches rows whose admin org has isvirtualorg equal to "1" inside the given structure
        // project.
        QFilter filter = new QFilter("adminorg.isvirtualorg", QCP.equals,"1");
        filter.and(new QFilter("structproject.id",QCP.equals,structProjectId));
        return this.serviceHelper.queryOriginalArray(fields,new QFilter[]{filter});
    }

    public DynamicObject[] queryStructInfoByStruct(String fields, Long structId, String orderBy) {
        // Current version rows of the project with enable "1"; datastatus is not checked here.
        QFilter structQf = new QFilter("structproject", "=", structId);
        QFilter currentQf = new QFilter("iscurrentversion", "=", "1");
        QFilter enableQf = new QFilter("enable", "=", "1");
        return this.serviceHelper.query(fields, new QFilter[]{structQf, currentQf,enableQf}, orderBy);
    }

    public DynamicObject[] queryEffStructInfo(String fields) {
        // Current version rows with datastatus "1" under ORG_STRUCT_FILTER, ordered by
        // structlongnumber so that a parent's row sorts before the rows under it.
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        filter.and("datastatus", "=", "1");
        filter.and(StructProjectConstants.ORG_STRUCT_FILTER.get());

        return this.serviceHelper.query(fields, new QFilter[]{filter}, "structlongnumber");
    }

    public DynamicObject[] queryEffStructInfoByOrgId(String fields, Collection<Long> orgIds) {
        // Current, datastatus "1" rows of the given orgs under ORG_STRUCT_FILTER, with no enable
        // check and no ordering.
        QFilter filter = new QFilter("adminorg", QCP.in, orgIds);
        filter.and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        filter.and("iscurrentversion", "=", "1");
        filter.and("datastatus", "=", "1");
        return this.serviceHelper.query(fields, new QFilter[]{filter});
    }

    public DynamicObject[] queryEffAndTempStructInfoByOrgId(String fields, Collection<Long> orgIds) {
        // Like queryEffStructInfoByOrgId but without the datastatus condition, so rows in any data
        // status are returned for current versions.
        QFilter filter = new QFilter("adminorg", QCP.in, orgIds);
        filter.and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        filter.and("iscurrentversion", "=", "1");
        return this.serviceHelper.query(fields, new QFilter[]{filter});
    }

    public DynamicObject[] queryEffStructInfoByOrgId(String fields, List<Long> orgIds, String orderby) {
        // Same conditions as the Collection overload, with the caller's order.
        QFilter filter = new QFilter("adminorg", QCP.in, orgIds);
        filter.and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        filter.and("iscurrentversion", "=", "1");
        filter.and("datastatus", "=", "1");
        return this.serviceHelper.query(fields, new QFilter[]{filter}, orderby);
    }

    public DynamicObject[] queryOriginStructInfoLikeStructLongNum(String fields, List<String> structLongNumberList) {
        // An empty or null list returns an empty array before any database access.
        if (CollectionUtil.isEmpty(structLongNumberList)) {
            return new DynamicObject[0];
        }
        // The SQL does not use the requested long numbers; it loads id and long number of every
        // current row with datastatus '1', finitstatus '2' and the fixed project id, and the
        // matching happens in memory below.
        String sql = "select fid as id ,fstructlongnumber as structlongnumber from T_HAOS_ADMINSTRUCT " +
                " where fiscurrentversion = '1' AND fdatastatus = '1' AND fstructprojectid = 1010 AND finitstatus = '2'";
        List<Map<String, Object>> list = new ArrayList<>();
        // The DataSet is closed by try-with-resources once the rows are copied into plain maps.
        try (DataSet dataSet = HRDBUtil.queryDataSet("haos_useStaffSearch", new DBRoute("hr"),
                sql, new Object[]{})) {
            for (Row row : dataSet) {
                long id = row.getLong("id");
                String structLongNumber = row.getString("structlongnumber");
                Map<String, Object> map = new HashMap<>();
                map.put("id", id);
                map.put("structLongNumber", structLongNumber);
                list.add(map);
            }
        }
        // 按长编码建立前缀树，便于按前缀匹配下级
        PatriciaTrie<Map<String, Object>> patriciaTrie = list.stream().collect(Collectors.toMap(map -> (String) map.get("structLongNumber"),
                dyn -> dyn, (value1, value2) -> value1, PatriciaTrie::new));
        Set<Long> idList = new HashSet<>();
        // prefixMap returns every key starting with the given string including the key itself;
        // with keys "0101", "010102" and "0102", the request "0101" collects the ids of the first
        // two only.
        for (String structNumber : structLongNumberList) {
            SortedMap<String, Map<String, Object>> sortedMap = patriciaTrie.prefixMap(structNumber);
            sortedMap.forEach((key, map) -> {
                // The id was boxed from a long when the map was filled, so the cast to Long holds.
                idList.add((Long) map.get("id"));
            });
        }
        // The set removes duplicates when requested prefixes overlap; the second query fetches the
        // caller's fields for the matched ids.
        QFilter idFilter = new QFilter("id", QCP.in, idList);
        return serviceHelper.queryOriginalArray(fields, new QFilter[]{idFilter});
    }

    public DynamicObject[] queryOriginStructInfoLikeStructNum(String fields, List<String> structNumberList) {
        // An empty or null list returns an empty array without querying.
        if (CollectionUtil.isEmpty(structNumberList)) {
            return new DynamicObject[0];
        }
        // Uses a separate helper on the admin org entity to turn each structnumber into its
        // current, datastatus "1" structlongnumber.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        QFilter structNumberFilter = new QFilter("structnumber", QCP.in, structNumberList);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject[] adminorgs = helper.queryOriginalArray("structlongnumber", new QFilter[]{structNumberFilter, versionFilter, dataStatusFilter});
        List<String> structLongNumberList = Arrays.stream(adminorgs).map(dyn -> dyn.getString("structlongnumber")).collect(Collectors.toList());
        // The collected long numbers then go through the trie-based prefix match, so the result
        // covers each matched org and everything under it in the structure table.
        return this.queryOriginStructInfoLikeStructLongNum(fields, structLongNumberList);
    }

    public DynamicObject[] queryOriginStructInfoLikeStructNumOrOrgIds(String fields, List<String> structNumberList, List<Long> orgIds, Long structId, String orderby) {
        // Stays null when neither list has entries, which decides below whether an org condition
        // is sent at all.
        QFilter structNumberFilter = null;
        if (!CollectionUtils.isEmpty(structNumberList)) {
            for (String structNumber : structNumberList) {
                if(structNumberFilter == null){
                    // Each number is matched anywhere inside structlongnumber, not only as a
                    // prefix, and the patterns are ORed together.
                    structNumberFilter = new QFilter("structlongnumber", "like", "%" + structNumber + "%");
                }else{
                    structNumberFilter.or(new QFilter("structlongnumber", "like", "%" + structNumber + "%"));
                }
            }
        }
        if (!CollectionUtils.isEmpty(orgIds)) {
            if(structNumberFilter == null){
                structNumberFilter = new QFilter("adminorg", QCP.in, orgIds);
            }else{
                // The org id list is ORed with the number patterns, so a row qualifies through
                // either one.
                structNumberFilter.or(new QFilter("adminorg", QCP.in, orgIds));
            }
        }
        QFilter versionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter structFilter = new QFilter("structproject", QCP.equals, structId);
        // With no number or org condition only the version, status, enable and project filters
        // apply, which returns every such row of the project.
        if(structNumberFilter == null){
            return this.serviceHelper.queryOriginalArray(fields, new QFilter[]{versionFilter, dataStatusFilter, enableFilter,structFilter}, orderby);
        }else{
            return this.serviceHelper.queryOriginalArray(fields, new QFilter[]{structNumberFilter, versionFilter, dataStatusFilter, enableFilter,structFilter}, orderby);
        }

    }

    @Deprecated
    public DynamicObject[] queryOriginal(String selectFields, QFilter[] filters) {
        // Passes the caller's fields and filters to queryOriginalArray with no added conditions.
        return this.serviceHelper.queryOriginalArray(selectFields, filters);
    }

    public DynamicObject[] queryOriginalByLevelAndDate(String selectFields, int level, Date date) {
        // Keeps rows whose level is at most the given value, meaning that depth and every
        // shallower one.
        QFilter levelFilter = new QFilter("level", "<=", level);
        // The version filter is built for the single date, so the rows are those valid on that
        // date rather than the current ones.
        QFilter dateFilter = QFilterHelper.createValidHisVersionFilterByOnePoint(date);
        return this.serviceHelper.queryOriginalArray(selectFields, new QFilter[]{dateFilter, StructProjectConstants.ORG_STRUCT_FILTER.get(),
                QFilterHelper.createInitFinishedFilter(),levelFilter});
    }
    public DynamicObject[] queryOriginalByLevel(String selectFields, int level) {
        QFilter levelFilter = new QFilter("level", "<=", level);
        // Same as queryOriginalByLevelAndDate but with the valid current data filter instead of a
        // date.
        return this.serviceHelper.queryOriginalArray(selectFields, new QFilter[]{QFilterHelper.createValidHisCurrentDataFilter(),
                StructProjectConstants.ORG_STRUCT_FILTER.get(), QFilterHelper.createInitFinishedFilter(),levelFilter});
    }

    public DynamicObject[] queryStructHisByIdAndProjId(String selectField,List<Long> orgIds, Date queryDate, Long structProjectId) {
        // Combines the base class's version, data status and bsed and bsled filters for queryDate
        // with the org ids and project.
        QFilter filter = new QFilter("adminorg.id", QFilter.in,orgIds);
        filter.and(hisVersionFilter()).and(dataStatusFilter()).and(bsedFilter(queryDate)).and(blsedFilter(queryDate));
        filter.and("structproject",QCP.equals, structProjectId);
        // The enabled condition is added only for projects other than the default ADMINORG_STRUCT,
        // so rows of the default project are returned whatever their enable value.
        if(AdminOrgConstants.ADMINORG_STRUCT != structProjectId.longValue()){
            filter.and(enabledFilter());
        }
        return this.serviceHelper.query(selectField,new QFilter[]{filter});
    }

    /**
     * Single-org form with the same date conditions; unlike the list form it never adds the
     * enabled filter.
     */
    public DynamicObject queryStructHisByIdAndProjId(String selectField,Long orgId, Date queryDate, Long structProjectId) {
        QFilter filter = new QFilter("adminorg.id", QFilter.equals,orgId);
        filter.and(hisVersionFilter()).and(dataStatusFilter()).and(bsedFilter(queryDate)).and(blsedFilter(queryDate));
        filter.and("structproject",QCP.equals, structProjectId);
        return this.serviceHelper.queryOne(selectField,new QFilter[]{filter});
    }

    public DynamicObject[] queryHisByStructLongNumberAndProjId(String selectField, List<String> structLongNumbers, Date queryDate, Long structProjectId) {
        // Returns null rather than an empty array on empty or null input, so callers must check
        // for null.
        if(CollectionUtils.isEmpty(structLongNumbers)){
            return null;
        }
        // The first long number seeds the filter and the rest are ORed on, giving one prefix group
        // such as like "01%" or like "02%".
        QFilter structLongNumberFilter = new QFilter("structlongnumber", QCP.like,structLongNumbers.get(0)+"%");
        if(structLongNumbers.size()>1){
            for(int i =1;i< structLongNumbers.size();i++){
                structLongNumberFilter.or("structlongnumber", QCP.like,structLongNumbers.get(i)+"%");
            }
        }
        // The prefix group is passed as a separate filter so it is ANDed with the project and date
        // conditions.
        return this.queryHisByProjIdAndFilter(selectField, queryDate, structProjectId, structLongNumberFilter);
    }

    public DynamicObject[] queryHisByProjIdAndFilter(String selectField, Date queryDate, Long structProjectId, QFilter otherFilter) {
        QFilter filter = new QFilter("structproject",QCP.equals, structProjectId);
        // Same version, status and date conditions as queryStructHisByIdAndProjId, with
        // otherFilter ANDed as a second array element.
        filter.and(hisVersionFilter()).and(dataStatusFilter()).and(bsedFilter(queryDate)).and(blsedFilter(queryDate));
        if(AdminOrgConstants.ADMINORG_STRUCT != structProjectId.longValue()){
            filter.and(enabledFilter());
        }
        return this.serviceHelper.query(selectField,new QFilter[]{filter,otherFilter});
    }

    public void deleteByStructProjectNotOrg(Set<Long> structProjectSet, Long orgId) {
        // Deletes every row of the given projects; when orgId is null no org is spared, and
        // otherwise only that org's rows are kept.
        QFilter qFilter = new QFilter("structproject", "in", structProjectSet);
        if(orgId!=null){
            qFilter.and("adminorg", "!=", orgId);
        }
        this.serviceHelper.deleteByFilter(qFilter.toArray());
    }

    public DynamicObject[] queryByStructProjectAndOrg(String selectFields, Set<Long> structProjectSet, Set<Long> orgSet) {
        QFilter qFilter = new QFilter("structproject", "in", structProjectSet);
        // The org condition is added only when orgSet has entries; with an empty or null set all
        // rows of the projects are returned.
        if(!CollectionUtils.isEmpty(orgSet)){
            qFilter.and(new QFilter("adminorg", "in", orgSet));
        }
        return this.serviceHelper.query(selectFields, qFilter.toArray());
    }

    public DynamicObjectCollection queryColByOrgAndStructProject(String selectFields,
                                                                   Set<Long> set, Long structProjectId) {
        // Rows of the given orgs in one project, limited to init-finished and valid current data,
        // with no enable condition.
        QFilter filter = new QFilter("adminorg", "in", set);
        filter.and("structproject", "=", structProjectId);
        return this.serviceHelper.queryOriginalCollection(selectFields,
                new QFilter[]{filter, QFilterHelper.createInitFinishedFilter(), QFilterHelper.createValidHisCurrentDataFilter()});
    }

    public DynamicObjectCollection queryEnabledColByOrgAndStructProject(String selectFields, Set<Long> set, Long structProjectId) {
        // Same as queryColByOrgAndStructProject with the enabled filter from QFilterHelper added.
        QFilter filter = new QFilter("adminorg", "in", set);
        filter.and("structproject", "=", structProjectId);
        filter.and(QFilterHelper.createEnabledFilter());
        return this.serviceHelper.queryOriginalCollection(selectFields,
                new QFilter[]{filter, QFilterHelper.createInitFinishedFilter(), QFilterHelper.createValidHisCurrentDataFilter()});
    }

    public DynamicObjectCollection queryValidColByStructProject(String selectFields, Long structProjectId,
                                                                QFilter permQFilter, QFilter otherQFilter,String orderBys) {
        QFilter filter = new QFilter("structproject", "=", structProjectId);
        filter.and(QFilterHelper.createInitFinishedFilter());
        filter.and(QFilterHelper.createValidHisCurrentDataFilter());
        // Also requires the linked admin org itself to be its current version.
        filter.and("adminorg.iscurrentversion", "=", '1');
        // Without otherQFilter the default is enable in "10" or "1"; a supplied otherQFilter
        // replaces that default instead of adding to it.
        if(otherQFilter == null){
            filter.and("enable", "in", Arrays.asList("10", "1"));
        }else{
            filter.and(otherQFilter);
        }
        QFilter[] qFilters;
        // The permission filter is optional and is ANDed as a second array element when given.
        if(permQFilter == null){
            qFilters = filter.toArray();
        }else{
            qFilters = new QFilter[]{filter, permQFilter};
        }
        // An empty order string chooses the overload without ordering.
        return HRStringUtils.isEmpty(orderBys) ? this.serviceHelper.queryOriginalCollection(selectFields, qFilters)
                : this.serviceHelper.queryOriginalCollection(selectFields, qFilters, orderBys);
    }

    public DynamicObject querySubDyBySLN(Set<String> likeStructLongNumberSet, Set<Long> orgSet, Long structProjectId){
        // The seed condition 1 != 1 never holds, so the ORed long number patterns alone decide
        // which rows match, and an empty set matches nothing.
        QFilter qFilter = new QFilter("1","!=",1);
        likeStructLongNumberSet.forEach(sln->qFilter.or("structlongnumber", "like", sln + "!%"));
        // Excludes the given orgs so that only other rows matching a pattern are found.
        QFilter notOrgFilter = new QFilter("adminorg","not in",orgSet);
        QFilter dateQFilter =QFilterHelper.createInitFinishedFilter()
                .and(QFilterHelper.createValidHisCurrentDataFilter())
                .and("structproject", "=", structProjectId)
                .and(QFilterHelper.createEnabledFilter());
        // Returns at most one row with the org id and long number.
        return this.serviceHelper.queryOriginalOne("adminorg.id,structlongnumber",
                new QFilter[]{qFilter,notOrgFilter,dateQFilter});
    }

    public DynamicObject[] queryOriginalHisStructByOrgIdAndLevel(String selectField, Collection<Long> orgIds, Integer level, Date queryDate, Long structProjectId) {
        // Keeps rows at or below the given level, as level >= level, valid on queryDate in one
        // project.
        QFilter filter = new QFilter("adminorg.id", QFilter.in,orgIds);
        filter.and("level", ">=",level)
                .and(QFilterHelper.createValidHisVersionFilterByOnePoint(queryDate));
        filter.and(new QFilter("structproject",QCP.equals, structProjectId));
        return this.serviceHelper.queryOriginalArray(selectField, new QFilter[]{filter});
    }

    public DynamicObject[] queryOriginalHisStructByOrgNumberAndLevel(String selectField, Collection<String> orgNumbers, Integer level, Date queryDate, Long structProjectId) {
        // Same as the org id form but matches by the admin org's number.
        QFilter filter = new QFilter("adminorg.number", QFilter.in,orgNumbers);
        filter.and("level", ">=",level)
                .and(QFilterHelper.createValidHisVersionFilterByOnePoint(queryDate));
        filter.and(new QFilter("structproject",QCP.equals, structProjectId));
        return this.serviceHelper.queryOriginalArray(selectField, new QFilter[]{filter});
    }

    /**
     * True when the project has any current, init-finished row whose parentorg is not 0.
     */
    public Boolean isRootOrgMaintain(Long structProjectId){
        QFilter filter = new QFilter("structproject", QFilter.equals, structProjectId);
        filter.and(QFilterHelper.createInitFinishedFilter());
        filter.and(QFilterHelper.createValidHisCurrentDataFilter());
        filter.and("parentorg", QCP.not_in, 0L);
        return this.serviceHelper.isExists(filter);
    }

    public DynamicObject queryCurrOneByOrgId(String selectField,Long orgId, Long structProjectId){
        // Current, effective data status row of one org in one project, read without loading the
        // full object.
        QFilter filter = new QFilter("adminorg", QFilter.equals,orgId);
        filter.and(currentVersionFilter()).and(effDataStatusFilter()).and(new QFilter("structproject",QCP.equals, structProjectId));
        return this.serviceHelper.queryOriginalOne(selectField,new QFilter[]{filter});
    }

    public DynamicObject[] queryHisByOrgId(String selectField,Set<Long> orgIdSet, Long structProjectId, Date date){
        // Versions of the given orgs in one project valid on the given date.
        QFilter filter = new QFilter("adminorg", QFilter.in,orgIdSet);
        filter.and(QFilterHelper.createValidHisVersionFilterByOnePoint(date)).and(new QFilter("structproject",QCP.equals, structProjectId));
        return this.serviceHelper.query(selectField,new QFilter[]{filter});
    }

    public DynamicObjectCollection queryOrgByStructProjectNotOrg(String selectField, Set<Long> structProjectSet, Set<Long> orgIdSet) {
        QFilter qFilter = new QFilter("structproject", QFilter.in, structProjectSet);
        // Only rows whose admin org is virtual; orgIdSet, when not empty, lists orgs to leave out.
        qFilter.and("adminorg.isvirtualorg", QCP.equals, true);
        if(!CollectionUtils.isEmpty(orgIdSet)){
            qFilter.and("adminorg", QCP.not_in, orgIdSet);
        }
        return this.serviceHelper.queryOriginalCollection(selectField,qFilter.toArray());
    }

    public void deleteByStructProjectOrg(Long structProjectId, Set<Long> orgSet) {
        // Deletes the rows of the given orgs within one project.
        QFilter qFilter = new QFilter("structproject", "=", structProjectId);
        qFilter.and("adminorg", "in", orgSet);
        this.serviceHelper.deleteByFilter(qFilter.toArray());
    }

    public DynamicObjectCollection queryColByStructAndQFilter(String selectFields, Long structProjectId,QFilter qFilter) {
        // Every row must pass the project, init-finished, valid current data and enable "10" or
        // "1" conditions, and the caller's qFilter is ANDed on as a second element.
        QFilter commonQFilter = new QFilter("structproject", "=", structProjectId);
        commonQFilter.and(QFilterHelper.createInitFinishedFilter());
        commonQFilter.and(QFilterHelper.createValidHisCurrentDataFilter());
        commonQFilter.and("enable", "in", Arrays.asList("10", "1"));
        return this.serviceHelper.queryOriginalCollection(selectFields, new QFilter[]{commonQFilter,qFilter});
    }

    public DynamicObject queryRootByStructId(String selectFields, Long structProjectId, Date queryDate) {
        QFilter commonQFilter = new QFilter("structproject", "=", structProjectId);
        // The root row is the one flagged isroot "1" whose version is valid on queryDate.
        commonQFilter.and(new QFilter("isroot", "=", "1"));
        commonQFilter.and(QFilterHelper.createInitFinishedFilter());
        commonQFilter.and(QFilterHelper.createValidHisVersionFilter(queryDate));
        // The enable condition keeps values "10" and "1" only.
        commonQFilter.and("enable", "in", Arrays.asList("10", "1")); //屏蔽停用版本号
        return this.serviceHelper.queryOriginalOne(selectFields, new QFilter[]{commonQFilter});
    }

    public DynamicObject[] queryEffStructInfoByOrgId(String fields, Long orgId) {
        // Current, datastatus "1", enable "1" rows of one org, across all structure projects since
        // no project condition is added.
        QFilter filter = new QFilter("adminorg", QCP.equals, orgId);
        filter.and("iscurrentversion", "=", "1");
        filter.and("datastatus", "=", "1");
        filter.and("enable", "=", "1");
        return this.serviceHelper.query(fields, new QFilter[]{filter});
    }


    public DynamicObject[] queryHisEffStructInfoByOrgId(String fields, Long orgId,Date queryDate) {
        // Versions of one org valid on queryDate with enable "1", across all projects.
        QFilter filter = new QFilter("adminorg", QCP.equals, orgId);
        filter.and(QFilterHelper.createValidHisVersionFilterByOnePoint(queryDate));
        filter.and("enable", "=", "1");
        return this.serviceHelper.query(fields, new QFilter[]{filter});
    }

    public DynamicObject[] queryEffStructInfoByOrgIds(String fields, List<Long> orgIds) {
        // Multi-org form of the current, effective and enabled lookup, without a project condition
        // or ordering.
        QFilter filter = new QFilter("adminorg", QCP.in, orgIds);
        filter.and("iscurrentversion", "=", "1");
        filter.and("datastatus", "=", "1");
        filter.and("enable", "=", "1");
        return this.serviceHelper.query(fields, new QFilter[]{filter});
    }

    public DynamicObject[] queryOriginalEnableOtherStruct(String selectFields, Collection<Long> structProjectIdSet, Collection<Long> orgIds) {
        QFilter adminFilter = new QFilter("adminorg", QFilter.in, orgIds);
        // Compares enable against the single value "1".
        QFilter enableFilter = new QFilter("enable", QFilter.in, "1");
        // Restricts to the given projects minus the default ADMINORG_STRUCT, so the result lists
        // the orgs' enabled rows in other structures.
        QFilter structProjectQFilter = new QFilter("structproject",QFilter.in,structProjectIdSet)
                .and("structproject", "!=", AdminOrgConstants.ADMINORG_STRUCT);
        return this.serviceHelper.queryOriginalArray(selectFields, new QFilter[]{adminFilter,enableFilter,structProjectQFilter, QFilterHelper.createHisCurrentDataFilter()});
    }

    public DynamicObject[] queryHISEffStructInfoByOrgId(String fields, Long orgId, Date queryDate) {
        // Versions of one org valid on queryDate that have finished init, across all projects and
        // with no enable condition.
        QFilter filter = new QFilter("adminorg", QCP.equals, orgId);
        filter.and(QFilterHelper.createValidHisVersionFilterByOnePoint(queryDate));
        filter.and(QFilterHelper.createInitFinishedFilter());
        return this.serviceHelper.query(fields, new QFilter[]{filter});
    }
}
