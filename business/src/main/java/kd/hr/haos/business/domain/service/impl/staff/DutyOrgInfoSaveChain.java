/*
 * Duty-org link of the save chain, handling each staff object's aentryentity rows against the
 * haos_dutyorgdetail entity. The constructor loads the stored rows for the whole batch. The before
 * hook gives page rows the ids of stored rows with the same duty-org boid, marks boids whose
 * stored row is invalided, and gathers duty orgs by structure long number. The temporary path
 * saves prefix-stripped copies in one BO and deletes current and history rows for staff left with
 * no duty orgs.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.bean.StaffHisParamBO;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

/**
 * @Description 员工基本信息的职务组织子实体链路
 */
public class DutyOrgInfoSaveChain extends AbstractOrgStaffSaveService {

	/**
	 * 职务组织长编码对应职务组织
	 */
	private Map<String, DynamicObject> dutyStructLongNumberMap = Maps.newHashMapWithExpectedSize(16);

	public Map<String, DynamicObject> getDutyStructLongNumberMap() {
		return dutyStructLongNumberMap;
	}

	public DutyOrgInfoSaveChain(DynamicObject[] staffDynArr) {
		super(staffDynArr, "haos_dutyorgdetail", "aentryentity");
		// Loaded here so the stored rows exist before beforeInvokeStaff and updateEntryEntityValue
		// read them.
		staffIdVsEntryDataFromDBMap = getStaffInfoByStaffIdList(null);
	}

	@Override
	protected void beforeInvokeStaff(DynamicObject[] staffDynArr) {
		for (DynamicObject staffDyn : staffDynArr) {
			long staffId = staffDyn.getLong("id");
			// Null when the staff has no stored rows, leaving the map empty so setEntryField
			// changes nothing.
			List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);

			Map<String, Long> boEntryIdMap = Maps.newHashMapWithExpectedSize(16);
			if (!CollectionUtils.isEmpty(entryDataFromDBList)) {
				for (DynamicObject entryData : entryDataFromDBList) {
					String dataStatus = entryData.getString("datastatus");
					String dutyOrgBoId = entryData.getString("dutyorg.boid");
					if (EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue().equals(dataStatus)) {
						invalidIdList.add(dutyOrgBoId);
					}
					// If two stored rows share a boid, the later row's id wins.
					boEntryIdMap.put(dutyOrgBoId, entryData.getLong("id"));
				}
			}

			// 职务组织子实体
			DynamicObjectCollection dutyOrgEntryCol = staffDyn.getDynamicObjectCollection(entryName);
			setEntryField("adutyorg.boid", 0L, dutyOrgEntryCol, boEntryIdMap);
			// 累加本次所有标准人员的职务组织
			dutyOrgEntryCol.forEach(dyn -> dutyStructLongNumberMap.putIfAbsent(dyn.getString("astructlongnumber"), dyn));
		}

	}

	@Override
	protected void afterInvokeStaff(List<StaffHisParamBO> staffHisParamBOs) {
	}

	@Override
	protected void saveTempStaffInfo(DynamicObject[] staffDynArr, List<StaffHisParamBO> staffHisParamBOs) {
		List<DynamicObject> dutyOrgHisInfoList = Lists.newArrayListWithExpectedSize(16);
		List<Long> toDeleteStaffIdList = Lists.newArrayListWithExpectedSize(16);
		for (DynamicObject staffDyn : staffDynArr) {
			DynamicObjectCollection dutyOrgInfos = staffDyn.getDynamicObjectCollection(entryName);
			// 职务组织信息为空，删除该标准人员的职务组织记录
			if (CollectionUtils.isEmpty(dutyOrgInfos)) {
				toDeleteStaffIdList.add(staffDyn.getLong("id"));
			}
			DynamicObjectCollection dutyOrgInfoNew = StaffCommonService.removePrefix(dutyOrgInfos, entityName);
			dutyOrgInfoNew.forEach(dyn -> {
				// 以标准人员为头
				dyn.set("staff", staffDyn);
			});
			dutyOrgHisInfoList.addAll(dutyOrgInfoNew);
		}
		if (!CollectionUtils.isEmpty(dutyOrgHisInfoList)) {
			// One BO for the whole batch, added only when some staff has rows.
			staffHisParamBOs.add(new StaffHisParamBO(entityName, dutyOrgHisInfoList));
		}
		if (!CollectionUtils.isEmpty(toDeleteStaffIdList)) {
			QFilter staffIdFilter = new QFilter("staff", "in", toDeleteStaffIdList);
			HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_dutyorgdetail");
			// Version ids are read before the current rows are deleted, because they come from
			// those rows.
			DynamicObject[] curDynArr = helper.query("vid", new QFilter[]{staffIdFilter});
			List<Long> vidList = Arrays.stream(curDynArr).map(dyn -> dyn.getLong("vid.id"))
					.collect(Collectors.toList());
			// 删除当前表的数据
			helper.deleteByFilter(new QFilter[]{staffIdFilter});
			// 删除历史表的数据
			HRBaseServiceHelper hisHelper = new HRBaseServiceHelper("haos_dutyorgdetailhis");
			QFilter vidFilter = new QFilter("id", "in", vidList);
			hisHelper.deleteByFilter(new QFilter[]{vidFilter});
		}
	}

}
