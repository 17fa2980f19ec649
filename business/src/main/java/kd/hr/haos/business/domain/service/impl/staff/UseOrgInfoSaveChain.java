/*
 * Prepares each staff record's use-org detail rows (haos_useorgdetail) for saving with history.
 * The constructor caches every staff's stored rows under the org permission filter.
 * beforeInvokeStaff turns that cache into a per-staff map from use-org boid to row id, records
 * rows in the invalid status, and writes row keys back into the entries. saveTempStaffInfo
 * flattens the entries into detail rows for the history parameters and purges the stored rows of
 * staff that have none. afterInvokeStaff then gives each of those rows a history bo.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.bean.StaffHisParamBO;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织信息
 **/
public class UseOrgInfoSaveChain extends AbstractOrgStaffSaveService {
    // 职务结构长编码缓存
    private Map<String, DynamicObject> dutyStructLongNumberMap = null;

    public UseOrgInfoSaveChain(DynamicObject[] staffDynArr) {
        super(staffDynArr, "haos_useorgdetail", "bentryentity");
        // 获取组织权限
        QFilter orgPermQFilter = StaffCommonService.getOrgPermQFilterForUseOrgEntry();
        // Stored rows are filtered only by the use-org entry permission filter and are kept in
        // staffIdVsEntryDataFromDBMap for beforeInvokeStaff.
        staffIdVsEntryDataFromDBMap = getStaffInfoByStaffIdList(orgPermQFilter);
    }


    /**
     * 对当前雇员集合单独处理
     *
     * @param staffDynArr 待存储的雇员集合
     */
    @Override
    protected void beforeInvokeStaff(DynamicObject[] staffDynArr) {
        for (DynamicObject staffDyn : staffDynArr) {
            long staffId = staffDyn.getLong("id");
            List<DynamicObject> entryDataList = staffIdVsEntryDataFromDBMap.get(staffId);
            // 用来存储数据库中的明细业务对象主键标识和当前明细数据主键标识的关系
            Map<String, Long> boIdVsEntryIdMap = Maps.newHashMapWithExpectedSize(16);
            // Staff without stored rows still reach setEntryField, just with an empty map. Keys
            // are the use-org boid as a string; if two rows share one, the later row's id wins.
            if (!CollectionUtils.isEmpty(entryDataList)) {
                for (DynamicObject entryData : entryDataList) {
                    String dataStatus = entryData.getString("datastatus");
                    String useOrgBoId = entryData.getString("useorg.boid");
                    if (EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue().equals(dataStatus)) {
                        // 设置失效id，排除除该条记录外的其他所有有效数据(因为可能有多条记录，最终存在一条为有效数据，因此在全部保存后，再排除除有效数据外的其他所有数据）
                        invalidIdList.add(useOrgBoId);
                    }
                    // 获取投放信息行的主键与业务对象主键行政组织明细的行主键
                    boIdVsEntryIdMap.put(useOrgBoId, entryData.getLong("id"));
                }
            }
            // 获取人员时效行政组织记录的分录
            DynamicObjectCollection useOrgEntryCol = staffDyn.getDynamicObjectCollection(this.entryName);
            // 设置行字段主键
            setEntryField("buseorg.boid", 0L, useOrgEntryCol, boIdVsEntryIdMap);
        }
    }

    /**
     * 在调用HIS时，对历史信息先默认赋值历史BO
     *
     * @param staffHisParamBOs his所需信息集合
     */
    @Override
    protected void afterInvokeStaff(List<StaffHisParamBO> staffHisParamBOs) {
        // 获取当前实体的数据历史信息BO
        List<StaffHisParamBO> boList = staffHisParamBOs.stream().filter(bo -> HRStringUtils.equals(bo.getEntityName(), entityName)).collect(Collectors.toList());
        // Nothing happens unless there is a parameter BO for this entity, such as the one
        // saveTempStaffInfo adds when any staff has use-org rows. Only the first match is used.
        if (CollectionUtils.isEmpty(boList)) {
            return;
        }
        List<DynamicObject> curEntityDynList = boList.get(0).getDyns();
        // 获取行政组织明细和历史记录的明细bo的对应关系
        Map<Long, Long> orgBoIdVsBoMap = getBoIdVsBoMap();
        // 循环判断对应的历史bo是否存在，不存在再从库里面生成唯一主键
        long[] ids = ORM.create().genLongIds("haos_useorgdetail", curEntityDynList.size());
        AtomicInteger idIndex = new AtomicInteger(0);
        curEntityDynList.forEach(dyn -> {
            long orgBoId = dyn.getLong("useorg.boid");
            Long bo = orgBoIdVsBoMap.get(orgBoId);
            // A missing or zero bo counts as having no history yet.
            if (Objects.nonNull(bo) && bo != 0L) {
                dyn.set("bo", bo);
            } else {
                dyn.set("bo", ids[idIndex.getAndIncrement()]);
            }
        });
    }

    /**
     * 保存临时数据
     *
     * @param staffDynArr      待存储的雇员集合
     * @param staffHisParamBOs his所需信息集合
     */
    @Override
    protected void saveTempStaffInfo(DynamicObject[] staffDynArr, List<StaffHisParamBO> staffHisParamBOs) {
        List<DynamicObject> useOrgInfoList = Lists.newArrayListWithExpectedSize(16);
        List<Long> toDeleteStaffIdList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject staffDyn : staffDynArr) {
            DynamicObjectCollection useOrgInfos = staffDyn.getDynamicObjectCollection(entryName);
            // 若行政组织信息为空，需要从临时表删除对应的人员记录（此处是全量插入逻辑，因此在为空时，需将临时表中已存在的同人员的同字段的数据删除，因为临时表需保证数据和当前一致）
            if (CollectionUtils.isEmpty(useOrgInfos)) {
                toDeleteStaffIdList.add(staffDyn.getLong("id"));
            }
            // 将字段名去掉前缀
            DynamicObjectCollection useOrgInfoNew = StaffCommonService.removePrefix(useOrgInfos, this.entityName);
            // Each flattened row points back to its staff and copies the use-org boid into
            // useorgbo, the field that getBoIdVsBoMap later queries.
            useOrgInfoNew.forEach(dyn -> {
                dyn.set("staff", staffDyn);
                dyn.set("useorgbo", dyn.get("useorg.boid"));
            });
            useOrgInfoList.addAll(useOrgInfoNew);
        }
        if (!CollectionUtils.isEmpty(useOrgInfoList)) {
            staffHisParamBOs.add(new StaffHisParamBO(entityName, useOrgInfoList));
        }
        if (!CollectionUtils.isEmpty(toDeleteStaffIdList)) {
            // 删除对应人员在脏数据中的记录(包括主表和历史记录对应的主表id)
            QFilter staffIdFilter = new QFilter("staff", "in", toDeleteStaffIdList);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_useorgdetail");
            // 获取历史记录对应的主表记录id
            DynamicObject[] curDynArr = helper.query("vid", new QFilter[]{staffIdFilter});
            List<Long> vidList = Arrays.stream(curDynArr).map(dyn -> dyn.getLong("vid.id")).collect(Collectors.toList());
            // 删除主表
            helper.deleteByFilter(new QFilter[]{staffIdFilter});
            // 删除历史表
            HRBaseServiceHelper hisHelper = new HRBaseServiceHelper("haos_useorgdetailhis");
            QFilter vidFilter = new QFilter("id", "in", vidList);
            hisHelper.deleteByFilter(new QFilter[]{vidFilter});
        }
    }

    /**
     * 获取行政组织业务单元信息和数据历史业务单元信息的对应关系
     *
     * @return 行政组织业务对象id与历史bo的对应关系
     */
    private Map<Long, Long> getBoIdVsBoMap() {
        HRBaseServiceHelper useOrgHelper = new HRBaseServiceHelper(entityName);
        QFilter useOrgBoIdFilter = new QFilter("useorgbo", "in", useOrgBoIdList);
        // Reads stored detail rows whose useorgbo is in useOrgBoIdList; when several rows share a
        // useorgbo, the merge function keeps the first one returned.
        DynamicObject[] useOrgDynArr = useOrgHelper.queryOriginalArray("id, useorgbo, bo", new QFilter[]{useOrgBoIdFilter});
        // 缓存数据bo和历史bo的关系
        return Arrays.stream(useOrgDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("useorgbo"), dyn -> dyn.getLong("bo"), (v1, v2) -> v1));
    }

    /**
     * 设置特殊字段（可重写）
     *
     * @param param 可用的参数
     */
    @Override
    protected void setSpecialField(Map<String, Object> param) {
        // The parent's special fields are set first, then useorgbo is overwritten from the entry's
        // buseorg.boid, so the parameter map must hold both newDyn and entry.
        super.setSpecialField(param);
        DynamicObject newDyn = (DynamicObject) param.get("newDyn");
        DynamicObject entry = (DynamicObject) param.get("entry");
        newDyn.set("useorgbo", entry.get("buseorg.boid"));
    }

    /**
     * 设置责任组织
     *
     * @param dyn 待设置字段集合
     */
    @Override
    protected void setDutyOrg(DynamicObject dyn) {
        // The duty org set by the parent stays unless a cached structure matches. The loop starts
        // at the last element of the built array and stops at the first hit, copying that record's
        // adutyorg into bdutyorg.
        super.setDutyOrg(dyn);
        // 获取职务结构长编码缓存
        Map<String, DynamicObject> dutyStructLongNumberMap = getDutyStructLongNumberMap();
        if (dutyStructLongNumberMap != null && dutyStructLongNumberMap.size() > 0) {
            String structLongNumber = dyn.getString("bstructlongnumber");
            // 筛选出符合的上级结构关系进行设置
            String[] parentStructLongNumbers = StaffCommonService.buildStructLongNumberArr(structLongNumber);
            // 倒序查找，优先匹配最近的上级结构
            for (int i = parentStructLongNumbers.length - 1; i >= 0; i--) {
                DynamicObject dutyOrgInfo = dutyStructLongNumberMap.get(parentStructLongNumbers[i]);
                if (dutyOrgInfo != null) {
                    dyn.set("bdutyorg", dutyOrgInfo.get("adutyorg"));
                    return;
                }
            }
        }
    }

    /**
     * 获取职务结构长编码缓存
     *
     * @return 职务结构长编码缓存
     */
    private Map<String, DynamicObject> getDutyStructLongNumberMap() {
        // The cache is borrowed from the preceding chain only when that chain is a
        // DutyOrgInfoSaveChain; otherwise it stays null and setDutyOrg skips the lookup. A null
        // result is fetched again on the next call.
        if (dutyStructLongNumberMap == null && this.preStaffSaveService != null && this.preStaffSaveService instanceof DutyOrgInfoSaveChain) {
            dutyStructLongNumberMap = ((DutyOrgInfoSaveChain) this.preStaffSaveService).getDutyStructLongNumberMap();
        }
        return dutyStructLongNumberMap;
    }
}
