/*
 * Checks a batch of staffing records before they are enabled, and adds error messages to the
 * records that fail. validate loads the use-org detail rows for the batch and groups them by staff
 * id. It then builds "year + use-org boid" keys twice: once for every enabled record, and once for
 * the batch itself. Each record is then checked for missing use-org rows, key clashes with enabled
 * records, keys repeated within the batch, and name clashes with the queried records or within the
 * batch. A final check flags sync tasks still running for the record's org or for the record
 * itself. All checks run independently, so one record can collect several messages.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * hr-haos-opplugin
 * 启用操作校验器
 *
 */
public class OrgStaffEnableValidator extends HRDataBaseValidator implements OrgStaffConstants {

    /**
     * Created once per validator instance and used only for the two sync-in-progress checks at the
     * end of each record's loop.
     */
    private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // The batch's ids drive every repository query below.
        List<Long> staffIdList = Arrays.stream(extendedDataEntities).map(
                extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        DynamicObject[] useOrgDyns = UseOrgDetailRepository.getInstance().queryUseOrgDynArrByIdList(staffIdList);
        // groupingBy creates keys only for staff that have rows, so a record with no use-org rows
        // gets null from the map, which the isEmpty check treats as empty.
        Map<Long, List<DynamicObject>> staffIdVsUseOrgDynListMap = Arrays.stream(useOrgDyns).collect(
                Collectors.groupingBy(dyn -> dyn.getLong("staff.id")));
        // The names of these rows are later compared against each batch record's name.
        DynamicObject[] otherStaffDyns = StaffRepository.getInstance().queryEnableAndNotInIdDyns(staffIdList);
        List<String> otherNameList = Arrays.stream(otherStaffDyns).map(dyn -> dyn.getString("name")).collect(Collectors.toList());
        Map<String, Integer> nameVsSizeMap = this.getNameVsSizeMap(extendedDataEntities);
        // The argument is used only to size the result set; the keys come from all enabled
        // records.
        Set<String> yearUseOrgBoIdSet = this.getYearUseOrgStrList(otherStaffDyns);
        List<String> curStaffYearUseOrgStrList = getCurStaffYearUseOrgStrList(extendedDataEntities, staffIdVsUseOrgDynListMap);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long id = dataEntity.getLong("id");
            String name = dataEntity.getString("name");
            List<DynamicObject> useOrgDynList = staffIdVsUseOrgDynListMap.get(id);
            if (CollectionUtils.isEmpty(useOrgDynList)) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                        "“%s”中无有效的组织数据，请添加。", "OrgStaffEnableValidator_00", "hrmp-haos-opplugin"),
                        dataEntity.getString("name")));
            } else {
                // The record's year is combined with each use-org boid, so the same use org may be
                // enabled once per year.
                Date yearDate = dataEntity.getDate("year");
                int year = HRDateTimeUtils.getYear(yearDate);
                // These flags cap each of the two duplicate messages at one per record, even when
                // several of its use orgs match.
                boolean validDBRepeat = true;
                boolean validMemoryRepeat = true;
                for (DynamicObject useOrgDyn : useOrgDynList) {
                    String useOrgBoId = useOrgDyn.getString("useorg.boid");
                    // The key is plain concatenation, for example year 2024 and boid "123" give
                    // "2024123".
                    String yearUseOrgBoIdStr = year + useOrgBoId;
                    // 使用组织、年份校验
                    if (yearUseOrgBoIdSet.contains(yearUseOrgBoIdStr) && validDBRepeat) {
                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString(
                                        "“%1$s”中的使用组织存在已启用的人力编制（年份：%2$s），无需重复设置。",
                                        "OrgStaffEnableValidator_01", "hrmp-haos-opplugin"),
                                dataEntity.getString("name"), year));
                        validDBRepeat = false;
                    }
                    // 所选编制中，多个使用组织中存在相同，不能同时启用
                    if (curStaffYearUseOrgStrList.stream().filter(
                            str -> HRStringUtils.equals(str, yearUseOrgBoIdStr)).count() > 1
                            && validMemoryRepeat) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                "所选编制信息中的“使用组织”重复，不能同时启用。",
                                "OrgStaffEnableValidator_02", "hrmp-haos-opplugin"));
                        validMemoryRepeat = false;
                    }
                }
            }
            // This check runs even when use-org errors were already added.
            if (otherNameList.contains(name)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("名称已存在，请修改。",
                        "OrgStaffEnableValidator_03", "hrmp-haos-opplugin"));
            }
            // The map was built from these same entities, so every batch name has an entry and the
            // value is at least 1.
            if(nameVsSizeMap.get(name) > 1){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("不能同时启用名称相同的人力编制。",
                        "OrgStaffEnableValidator_04", "hrmp-haos-opplugin"));
            }
            Long orgId = dataEntity.getLong("org.id");
            // The org check and the staff check run separately, so a record can receive both
            // messages.
            if(syncPersonStaffService.isOrgSyncIng(orgId)){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("组织体系管理组织下存在未完成的同步任务。",
                        "OrgStaffEnableValidator_05", "hrmp-haos-opplugin"));
            }
            if(syncPersonStaffService.isStaffSyncIng(id)){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("编制信息存在未完成的占编数据同步任务。",
                        "OrgStaffEnableValidator_06", "hrmp-haos-opplugin"));
            }
        }
    }

    /**
     * 获取名称相同编制数量的Map
     *
     * @param extendedDataEntities extendedDataEntities
     * @return Map<名称, 数量>
     */
    private Map<String, Integer> getNameVsSizeMap(ExtendedDataEntity[] extendedDataEntities) {
        // Counts how many batch records share each name; for names A, B, A the result is {A=2,
        // B=1}.
        Map<String, Integer> nameVsSizeMap = Maps.newHashMapWithExpectedSize(extendedDataEntities.length);
        Arrays.stream(extendedDataEntities).forEach(extendedDataEntity -> {
            String name = extendedDataEntity.getDataEntity().getString("name");
            nameVsSizeMap.put(name, nameVsSizeMap.getOrDefault(name, 0) + 1);
        });
        return nameVsSizeMap;
    }

    /**
     * 获取当前编制中每个组织维度的年份
     * @param extendedDataEntities extendedDataEntities
     * @param staffIdVsUseOrgDynListMap staffIdVsUseOrgDynListMap
     * @return 当前编制中，每个组织维度的年份
     *
     */
    private List<String> getCurStaffYearUseOrgStrList (
            ExtendedDataEntity[] extendedDataEntities, Map<Long, List<DynamicObject>> staffIdVsUseOrgDynListMap){
        // The capacity is only a hint; the list holds one entry per use-org row and keeps
        // duplicates so the caller can count them.
        List<String> curStaffYearUseOrgBoIdStrList = Lists.newArrayListWithExpectedSize(staffIdVsUseOrgDynListMap.size());
        Arrays.stream(extendedDataEntities).forEach(ex ->{
            DynamicObject dyn = ex.getDataEntity();
            Date year = dyn.getDate("year");
            int  yearValue = HRDateTimeUtils.getYear(year);
            long staffId = dyn.getLong("id");
            // Records without use-org rows contribute no keys.
            List<DynamicObject> useOrgDynList = staffIdVsUseOrgDynListMap.getOrDefault(staffId, new ArrayList<>()) ;
            useOrgDynList.stream().forEach(useOrgDyn -> {
                String useOrgBoIdStr = useOrgDyn.getString("useorg.boid");
                String yearUseOrgBoIdStr = yearValue + useOrgBoIdStr;
                curStaffYearUseOrgBoIdStrList.add(yearUseOrgBoIdStr);
            });
        });
        return curStaffYearUseOrgBoIdStrList;
    }

    /**
     * 获取已启用编制的各组织年份维度的字符串
     * @param staffDyns staffDyns
     * @return 已启用编制的各组织年份维度的字符串
     *
     */
    private Set<String> getYearUseOrgStrList(DynamicObject[] staffDyns){
        // Queries all enabled records, independent of the batch passed in.
        DynamicObject[] enableStaffDyns = StaffRepository.getInstance().queryEnableDyns();
        // Collectors.toMap throws IllegalStateException if the query returns the same id twice.
        Map<Long, Integer> staffIdVsYearMap = Arrays.stream(enableStaffDyns).collect(
                Collectors.toMap(dyn -> dyn.getLong("id"),
                        dyn -> HRDateTimeUtils.getYear(dyn.getDate("year"))));
        List<Long> enableStaffIdList = Arrays.stream(enableStaffDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        // Loads the use-org rows of every enabled record; each row is mapped back to its record's
        // year through staff.id.
        DynamicObject[] enableUseOrgDyns = UseOrgDetailRepository.getInstance().queryUseOrgDynArrByIdList(enableStaffIdList);
        Set<String> yearUseOrgBoIdStrSet = Sets.newHashSetWithExpectedSize(staffDyns.length);
        Arrays.stream(enableUseOrgDyns).forEach(dyn -> {
            long staffId = dyn.getLong("staff.id");
            Integer year = staffIdVsYearMap.get(staffId);
            Long useOrgBoId = dyn.getLong("useorg.boid");
            // The leading "" forces string concatenation, so the key has the same year-then-boid
            // form as the batch keys instead of being a numeric sum.
            String yearUseOrgBoIdStr = "" + year + useOrgBoId;
            yearUseOrgBoIdStrSet.add(yearUseOrgBoIdStr);
        });
        return yearUseOrgBoIdStrSet;
    }

}
