/*
 * Checks staffing rule configuration bills before they are saved. validate first loads the stored
 * enabled configurations for every organization in the batch and merges in the submitted bills
 * that are enabled. It then expands every bill's rows into per-organization BOs that carry each
 * organization's structure long number. Each bill is checked in turn: rows without a referenced
 * staffing record need a code rule, an organization may have only one enabled configuration per
 * year unless StaffRuleConfigExtend asks to skip that check, and organization ranges within one
 * bill must not overlap, found by prefix lookups on structure long numbers in PATRICIA tries.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.repository.staff.StaffRuleConfigRepository;
import kd.hr.haos.business.service.ext.StaffRuleConfigExtend;
import kd.hr.haos.business.service.staff.bean.StaffRuleConfigEntryBO;
import kd.hr.haos.business.service.staff.service.StaffRuleConfigHelper;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.constants.staff.OrgStaffRuleConfigConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

import org.apache.commons.collections4.trie.PatriciaTrie;

/**
 * 编制信息 编制规则配置 保存校验器
 */
public class OrgStaffRuleConfigValidator extends HRDataBaseValidator implements OrgStaffConstants, OrgStaffRuleConfigConstants {

    private static final Log logger = LogFactory.getLog(OrgStaffRuleConfigValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // These are the stored enabled configurations for the batch's organizations, and their ids
        // later tell an edit of a saved bill apart from a new one. The map built next also
        // receives each submitted bill whose enable is "1", so one enabled bill can appear twice:
        // once as its stored row and once as the submitted object.
        DynamicObject[] staffRuleInfoArr = queryEnableStaffRuleConfig(dataEntities);

        // 编制规则配置中启用的配置之id的集合
        Set<Long> idSetFromDB = Arrays.stream(staffRuleInfoArr)
                .map(staffRuleInfo -> staffRuleInfo.getLong("id")).collect(Collectors.toSet());
        // 编制规则配置中启用的配置之“组织id-该组织的配置”
        Map<Long, List<DynamicObject>> orgIdVsRuleConfigDynMap = Arrays.stream(staffRuleInfoArr)
                .collect(Collectors.groupingBy(staffRuleInfo -> staffRuleInfo.getLong("org.id")));
        // 本次提交中启用的配置也计入
        Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).filter(dyn -> HRStringUtils.equals(dyn.getString("enable"), "1"))
                .forEach(dyn -> orgIdVsRuleConfigDynMap.computeIfAbsent(dyn.getLong("org.id"), orgId -> Lists.newArrayList()).add(dyn));
        // “单据id-规则配置明细BO”
        Map<Long, List<StaffRuleConfigEntryBO>> ruleConfigIdVsBoList = getRuleConfigIdVsBoListMap(dataEntities);
        // 编制信息是否存在编码规则
        Boolean hasCodeRule = StaffRuleConfigHelper.codeRuleExistFlag("haos_staff", null);
        // 是否跳过BU编制规则配置查重校验
        boolean skipBURepeatConfigValidator = StaffRuleConfigExtend.getInstance().skipBURepeatConfigValidator();
        // The lookups above are built once for the batch; inside the loop only the checks run, and
        // each adds its own messages, so one bill can collect several errors.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 校验编码规则
			validateNumberRule(dataEntity, hasCodeRule);

            if (!skipBURepeatConfigValidator) {
                // 当前组织在同一年不能重复配置
                validateEnableConfig(dataEntity, idSetFromDB, orgIdVsRuleConfigDynMap);
            }

            // When no BO carries this bill's id, because every row was skipped or had an empty
            // organization range, the list is null and the range check returns at once.
            long ruleConfigId = dataEntity.getDataEntity().getLong("id");
            List<StaffRuleConfigEntryBO> staffRuleConfigEntryBOList = ruleConfigIdVsBoList.get(ruleConfigId);
            // 校验本单组织范围之间是否重合
            validateOrgRangeCoincidance(staffRuleConfigEntryBOList);
        }
    }

    /**
     * Turns every row of every bill into one BO per organization in its staffruleorg range, then
     * groups the BOs by rule configuration id. Structure long numbers for all bills are fetched in
     * one query before the loop.
     */
    private Map<Long, List<StaffRuleConfigEntryBO>> getRuleConfigIdVsBoListMap(ExtendedDataEntity[] dataEntities) {
        // 本次提交单据中 “组织id-结构长编码”
        Map<Long, String> orgBoIdVsStructLongNumberMap = getOrgBoIdVsStructLongNumMap(dataEntities);

        List<StaffRuleConfigEntryBO> staffRuleConfigBOList = Lists.newArrayListWithExpectedSize(16);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject ruleConfigDyn = dataEntity.getDataEntity();
            DynamicObjectCollection ruleConfigDynEntryCol = ruleConfigDyn.getDynamicObjectCollection("entryentity");
            ruleConfigDynEntryCol.stream()
                    .filter(entry -> {
						// A row that references a staffing record whose enable is "0" is left out
						// of the overlap check, while a row with no reference is kept.
						DynamicObject refStaff = entry.getDynamicObject("refstaff");
						if (Objects.nonNull(refStaff)) {
							return !HRStringUtils.equals(entry.getString("refstaff.enable"), "0");
						}
						return true;
					})
                    .forEach(entry -> staffRuleConfigBOList.addAll(buildRuleConfigEntryBO(dataEntity, entry, orgBoIdVsStructLongNumberMap)));
        });
        // “单据id-编制规则配置栏位实体对应的BO对象（比栏位实体多了具体组织和结构长编码的属性）”
        return staffRuleConfigBOList.stream().collect(Collectors.groupingBy(StaffRuleConfigEntryBO::getRuleConfigId));
    }

    /**
     * Collects organization ids from every row, including rows later skipped for a disabled
     * reference, and maps each to the structure long number of its effective structure.
     * Collectors.toMap throws IllegalStateException if two rows come back for one organization. An
     * organization with no effective row gets no key, so its BO's number is null.
     */
    private Map<Long, String> getOrgBoIdVsStructLongNumMap(ExtendedDataEntity[] dataEntities) {
        Set<Long> ruleOrgIdSet = Sets.newHashSetWithExpectedSize(16);
        Arrays.stream(dataEntities).forEach( dataEntity -> {
            DynamicObjectCollection ruleConfigDynEntryCol = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            ruleConfigDynEntryCol.stream()
                    .forEach(entry -> {
                        Set<Long> staffRuleOrgIdSet = entry.getDynamicObjectCollection("staffruleorg").stream()
                                .map(staffRuleOrg -> staffRuleOrg.getLong("fbasedataid.id"))
                                .collect(Collectors.toSet());
                        ruleOrgIdSet.addAll(staffRuleOrgIdSet);
                    });
        });

        DynamicObject[] orgStructDyns = AdminOrgStructRepository.getInstance().queryEffStructInfoByOrgId("id, adminorg, structlongnumber", ruleOrgIdSet);
        return Arrays.stream(orgStructDyns).collect(Collectors.toMap(dyn-> dyn.getLong("adminorg.id"), dyn -> dyn.getString("structlongnumber")));
    }

    /**
     * Filters only by the batch's organizations and the stored enable state, so the year is
     * compared later in memory.
     */
    private DynamicObject[] queryEnableStaffRuleConfig(ExtendedDataEntity[] dataEntities) {
        Set<Long> orgIdSet = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("org.id"))
                .collect(Collectors.toSet());
        QFilter filter = new QFilter("org", "in", orgIdSet);
        filter.and("enable", "=", "1");

        return StaffRuleConfigRepository.getInstance().queryOriginalArray("id, org.name, org.id, year", new QFilter[]{filter});
    }

    private void validateNumberRule(ExtendedDataEntity dataEntity, Boolean hasCodeRule) {
        DynamicObjectCollection ruleConfigEntryCol = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        // The loop stops after the first row that lacks a referenced staffing record while no code
        // rule exists, so a bill gets this message at most once.
        for (DynamicObject ruleConfigEntry : ruleConfigEntryCol) {
            // 未引用编制信息的行需要编码规则
			if (Objects.isNull(ruleConfigEntry.getDynamicObject("refstaff")) && !hasCodeRule) {
				addErrorMessage(dataEntity, ResManager.loadKDString("请先启用编制信息的编码规则。", "OrgStaffRuleConfigValidator_03", "hrmp-haos-opplugin"));
				return;
			}
        }
    }

    /**
     * Reports a bill whose organization already has another enabled configuration in the same
     * year. Example: org 100 has a stored row with id 5 in year Y. A new bill with id 9 for org
     * 100 in year Y gives the list [row 5, bill 9], and row 5 triggers the error. Re-saving bill 5
     * gives [row 5, bill 5]: the stored row is skipped by id and the submitted object by
     * reference, so nothing is reported. Two new bills for the same organization and year each see
     * the other, so both fail.
     */
    private void validateEnableConfig(ExtendedDataEntity dataEntity, Set<Long> idSetFromDB, Map<Long, List<DynamicObject>> orgIdVsRuleConfigDynMap) {
        // The map is empty only when nothing is stored and no submitted bill is enabled.
        if (CollectionUtils.isEmpty(orgIdVsRuleConfigDynMap)) {
            return;
        }
        DynamicObject ruleConfigDyn = dataEntity.getDataEntity();
        long ruleConfigId = ruleConfigDyn.getLong("id");
        long orgId = ruleConfigDyn.getLong("org.id");
        int year = HRDateTimeUtils.getYear(ruleConfigDyn.getDate("year"));

        // 该组织已启用的配置按年度分组
        Map<Integer, List<DynamicObject>> yearVsRuleConfigDynListMap = orgIdVsRuleConfigDynMap.getOrDefault(orgId, Collections.emptyList()).stream()
                .collect(Collectors.groupingBy(dyn -> HRDateTimeUtils.getYear(dyn.getDate("year"))));
        // This is null when the organization has nothing enabled in this year, and both conditions
        // below treat that as no conflict.
        List<DynamicObject> ruleVsRuleConfigDynList = yearVsRuleConfigDynListMap.get(year);

        // 当前组织在同一年不能重复配置
        boolean newSaveValid = !idSetFromDB.contains(ruleConfigId) && !CollectionUtils.isEmpty(ruleVsRuleConfigDynList)
                && ruleVsRuleConfigDynList.stream().anyMatch(dyn -> dyn != ruleConfigDyn);
        // 已启用的单据自身也在查询结果及本次提交中，需排除自身
        boolean changeSaveValid = idSetFromDB.contains(ruleConfigId) && !CollectionUtils.isEmpty(ruleVsRuleConfigDynList)
                && ruleVsRuleConfigDynList.stream().anyMatch(dyn -> dyn != ruleConfigDyn && dyn.getLong("id") != ruleConfigId);
        if (newSaveValid || changeSaveValid) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”在“%2$s”内已配置编制规则，不可重复配置。", "OrgStaffRuleConfigValidator_00", "hrmp-haos-opplugin"), ruleConfigDyn.getString("org.name"), year));
        }
    }

    /**
     * Splits the bill's BOs into two groups: new rows have no referenced staffing record (staff id
     * 0), and existing rows have one. Each group is indexed by structure long number in a PATRICIA
     * trie, so prefixMap yields an organization together with every number under it. When two BOs
     * share a number, the first one stays in the trie.
     */
    private void validateOrgRangeCoincidance(List<StaffRuleConfigEntryBO> staffRuleConfigBOList) {
        if (CollectionUtils.isEmpty(staffRuleConfigBOList)) {
            return;
        }

        // 提交的编制信息中，范围信息集合，新增策略 - 编制信息为空
        List<StaffRuleConfigEntryBO> newRuleConfigEntryBoList = staffRuleConfigBOList
                .stream().filter(bo -> bo.getStaffId() == 0L).collect(Collectors.toList());
        // Only entries that include subordinates can cover other organizations, so only these
        // drive the lookups.
        List<StaffRuleConfigEntryBO> newAndIncludeSubBoList = newRuleConfigEntryBoList
                .stream().filter(StaffRuleConfigEntryBO::getIncludeSub).collect(Collectors.toList());
        PatriciaTrie<StaffRuleConfigEntryBO> newDataPatriciaTrie = newRuleConfigEntryBoList
                .stream().collect(Collectors.toMap(
                        StaffRuleConfigEntryBO::getStructLongNumber,
                        dyn -> dyn,
                        (value, value2) -> value,
                        PatriciaTrie::new));

        // 保存的的编制信息中，范围信息集合，已存在策略 - 编制信息不为空（有策略的编制信息）
        List<StaffRuleConfigEntryBO> existRuleConfigBoList = staffRuleConfigBOList
                .stream().filter(bo -> bo.getStaffId() != 0L).collect(Collectors.toList());
        List<StaffRuleConfigEntryBO> existAndIncludeSubBoList = existRuleConfigBoList
                .stream().filter(StaffRuleConfigEntryBO::getIncludeSub).collect(Collectors.toList());
        PatriciaTrie<StaffRuleConfigEntryBO> existDataPatriciaTrie = existRuleConfigBoList
                .stream().collect(Collectors.toMap(
                        StaffRuleConfigEntryBO::getStructLongNumber,
                        dyn -> dyn,
                        (value, value2) -> value,
                        PatriciaTrie::new));

        // 校验新增 对比 现有
        validateNewIncludeSubData(newAndIncludeSubBoList, newDataPatriciaTrie, existDataPatriciaTrie);

        // 校验存在 对比 新增
        if (existAndIncludeSubBoList.size() > 0){
            // The new-against-existing check always runs; the reverse check runs only when some
            // existing row includes subordinates.
            validateExistIncludeSubData(existAndIncludeSubBoList, newDataPatriciaTrie, existDataPatriciaTrie);
        }
    }

    // 新数据 对比  新数据、已有数据
    private void validateNewIncludeSubData(List<StaffRuleConfigEntryBO> includeSubBoList,
                                           PatriciaTrie<StaffRuleConfigEntryBO> newDataPatriciaTrie,
                                           PatriciaTrie<StaffRuleConfigEntryBO> existDataPatriciaTrie){
        // For a new row that includes subordinates, two kinds of entry under its number count as
        // overlaps: every other new organization, and every existing organization whatever its own
        // flag. The error is added to the bill of the covered entry.
        for (StaffRuleConfigEntryBO includeSubBo: includeSubBoList) {
            String structNumber = includeSubBo.getStructLongNumber();
            SortedMap<String, StaffRuleConfigEntryBO> subSortedMap = newDataPatriciaTrie.prefixMap(structNumber);
            // The prefix map contains the key itself, so a size above one means another number
            // starts with this one. Entries with the same admin organization are skipped.
            if (subSortedMap != null && subSortedMap.size() > 1){
                subSortedMap.forEach((subStructNumber, subRuleConfigEntryBo) -> {
                    if (!includeSubBo.getAdminOrgId().equals(subRuleConfigEntryBo.getAdminOrgId())) {
                        addErrorMessage(subRuleConfigEntryBo.getRuleConfigDataEntity(),
                                String.format(
                                        ResManager.loadKDString(
                                                "组织范围重合，“%1$s”为“%2$s”的下级，请修改。",
                                                "OrgStaffRuleConfigValidator_02",
                                                "hrmp-haos-opplugin"
                                        ),
                                        subRuleConfigEntryBo.getAdminOrgName(),
                                        includeSubBo.getAdminOrgName()
                                )
                        );
                    }
                });
            }

            // The existing trie has no same-organization skip, so an existing row for the very
            // same organization also counts as an overlap.
            subSortedMap = existDataPatriciaTrie.prefixMap(structNumber);
            if (subSortedMap != null){
                subSortedMap.forEach((subStructNumber, subRuleConfigEntryBo) -> {
                    addErrorMessage(subRuleConfigEntryBo.getRuleConfigDataEntity(),
                            String.format(
                                    ResManager.loadKDString(
                                            "组织范围重合，“%1$s”为“%2$s”的下级，请修改。",
                                            "OrgStaffRuleConfigValidator_02",
                                            "hrmp-haos-opplugin"
                                    ),
                                    subRuleConfigEntryBo.getAdminOrgName(),
                                    includeSubBo.getAdminOrgName()
                            )
                    );
                });
            }
        }
    }

    // 已有数据 对比 新数据
    private void validateExistIncludeSubData(List<StaffRuleConfigEntryBO> includeSubBoList,
                                           PatriciaTrie<StaffRuleConfigEntryBO> newDataPatriciaTrie,
                                           PatriciaTrie<StaffRuleConfigEntryBO> existDataPatriciaTrie){
        // For each existing row that includes subordinates, every new organization below it is
        // compared with its closest existing ancestor. That ancestor is the longest existing key
        // under the same prefix that occurs within the new number, and an error is added only when
        // it includes subordinates. Example: existing 01 includes subordinates and existing 01.02
        // does not. New 01.02.03 finds 01.02 and passes, while new 01.05 finds 01 and fails.
        for (StaffRuleConfigEntryBO includeSubBo: includeSubBoList) {
            String structNumber = includeSubBo.getStructLongNumber();
            SortedMap<String, StaffRuleConfigEntryBO> subSortedMap = newDataPatriciaTrie.prefixMap(structNumber);
            if (subSortedMap != null){
                subSortedMap.forEach((subStructNumber, subRuleConfigEntryBo) -> {
                    SortedMap<String, StaffRuleConfigEntryBO> subSortedMapInExist = existDataPatriciaTrie.prefixMap(structNumber);
                    // 取最下级数据
                    String parentStructNumber = "";
                    // The existing row's own key lies under its prefix and occurs in every new
                    // number found there, so the search always has at least that candidate.
                    for (String subStructNumberInExist: subSortedMapInExist.keySet()) {
                        if (subStructNumber.contains(subStructNumberInExist)
                                && subStructNumberInExist.length() > parentStructNumber.length()){
                            parentStructNumber = subStructNumberInExist;
                        }
                    }
                    StaffRuleConfigEntryBO lastEntry = subSortedMapInExist.get(parentStructNumber);
                    if (lastEntry.getIncludeSub()){
                        addErrorMessage(subRuleConfigEntryBo.getRuleConfigDataEntity(),
                                String.format(
                                        ResManager.loadKDString(
                                                "组织范围重合，“%1$s”为“%2$s”的下级，请修改。",
                                                "OrgStaffRuleConfigValidator_02",
                                                "hrmp-haos-opplugin"
                                        ),
                                        subRuleConfigEntryBo.getAdminOrgName(),
                                        lastEntry.getAdminOrgName()
                                )
                        );
                    }
                });
            }
        }
    }

    /**
     * Builds one BO per organization in the row's multi-select range. Each BO carries the row's
     * includesub flag, the referenced staffing id and the organization's structure long number
     * from the map. The staffing id is 0 when there is no reference, which marks the row as new in
     * the overlap check.
     */
    private List<StaffRuleConfigEntryBO> buildRuleConfigEntryBO(ExtendedDataEntity ruleConfigDataEntity, DynamicObject entryDyn, Map<Long, String> orgBoIdVsStructLongNumberMap) {
        // 只需 组织范围 编制信息 下级包含
        boolean includeSub = entryDyn.getBoolean("includesub");
        Long refStaffId = Objects.isNull(entryDyn.getDynamicObject("refstaff")) ? 0L : entryDyn.getLong("refstaff.id");

        List<DynamicObject> staffRuleOrgDynList = entryDyn.getDynamicObjectCollection("staffruleorg").stream()
                .map(staffRuleOrgDyn -> staffRuleOrgDyn.getDynamicObject("fbasedataid"))
                .collect(Collectors.toList());

        return staffRuleOrgDynList.stream()
                .map(dyn -> new StaffRuleConfigEntryBO(ruleConfigDataEntity, dyn, includeSub, orgBoIdVsStructLongNumberMap.get(dyn.getLong("id")), refStaffId))
                .collect(Collectors.toList());
    }
}
