/*
 * Saves the multi-dimension detail rows held under the use organization entries of staffing
 * records, as a chain of services of the same kind. The head of the chain assigns entry ids and
 * builds history rows for itself and each linked service. It merges the linked services' unchanged
 * and org-version-only lists into its own, then emits one history parameter per staffing record.
 * After the save, each row keeps the stored bo of a row that matches it on its first filled key
 * dimension within the same use organization; otherwise it takes a new id. The temporary save
 * gathers all dimension sub-entries at once.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.business.service.staff.bean.StaffHisParamBO;
import kd.hr.haos.business.service.staff.helper.StaffEntryTempHelperEnum;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制多维度信息保存基础数据维度的基类
 *
 */
public abstract class AbstractMultiSaveService extends AbstractOrgStaffSaveService {
	private static final Log LOGGER = LogFactory.getLog(AbstractMultiSaveService.class);
	/**
	 * Next link in the chain; null ends it. Only the head's beforeInvokeStaff and saveStaffInfo
	 * walk the chain, so links must be set before those run.
	 */
	protected AbstractMultiSaveService nextMultiSaveService;
	/**
	 * 使用组织业务主键及任职经历id 和 包含多维度数据的bo
	 */
	protected Map<String, Long> boEntryIdMap = Maps.newHashMapWithExpectedSize(16);

	/**
	 * The entity is fixed to the multi-dimension detail entity; entryName tells the base class
	 * which entry this subclass handles.
	 */
	public AbstractMultiSaveService(DynamicObject[] staffDynArr, String entryName) {
		super(staffDynArr, "haos_muldimendetail", entryName);
	}

	public void setNextMultiSaveService(AbstractMultiSaveService nextMultiSaveService) {
		this.nextMultiSaveService = nextMultiSaveService;
	}

	protected abstract void initDimensionInfoByStaffId(List<Long> staffIds);

	@Override
	protected void afterInvokeStaff(List<StaffHisParamBO> staffHisParamBOs) {
		// Only the first matching parameter's rows are processed. Rows in any later parameter with
		// the same entity name keep whatever bo they had.
		List<StaffHisParamBO> boList =
				staffHisParamBOs.stream().filter(bo -> HRStringUtils.equals(bo.getEntityName(), entityName)).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(boList)) {
			return;
		}
		List<DynamicObject> curEntityDynList = boList.get(0).getDyns();
		Map<Long, Map<String, Long>> orgBoIdVsKeyFieldBoMap = getOrgBoIdVsKeyFieldBoMap();
		// One id per row is reserved up front. Each row consumes at most one, so the array cannot
		// run out.
		long[] ids = ORM.create().genLongIds(entityName, curEntityDynList.size());
		AtomicInteger idIndex = new AtomicInteger(0);
		List<String> multiKeyFieldList = StaffEntryTempHelperEnum.getMultiKeyFieldList();
		curEntityDynList.forEach(dyn -> {
			long orgBoId = dyn.getLong("useorg.boid");
			Map<String, Long> keyFieldVsBoIdMap = orgBoIdVsKeyFieldBoMap.get(orgBoId);
			// A use organization with no stored rows has nothing to match against, so the row gets
			// a new bo.
			if (CollectionUtils.isEmpty(keyFieldVsBoIdMap)) {
				dyn.set("bo", ids[idIndex.getAndIncrement()]);
				return;
			}
			long keyFieldId = 0;
			String keyField = "";
			// The key is the id of the first key field that is set, in getMultiKeyFieldList order,
			// followed by that field's prefix. For a row whose first set field has id 100, the key
			// is "100" plus the prefix. When no field is set, the key stays empty and can only
			// match a stored row that also had none.
			for (String multiKeyField : multiKeyFieldList) {
				if (Objects.nonNull(dyn.getDynamicObject(multiKeyField)) || dyn.getLong(multiKeyField + "_id") != 0L) {
					keyFieldId = dyn.getLong(multiKeyField + "_id");
					keyField = String.valueOf(dyn.getLong(multiKeyField + "_id"))
							+ StaffEntryTempHelperEnum.getPrefixByFieldKey(multiKeyField);
					break;
				}
			}

			Long bo = keyFieldVsBoIdMap.get(keyField);
			// A stored bo of 0 counts as missing, so such a row also gets a new id.
			if (Objects.nonNull(bo) && bo != 0L) {
				dyn.set("bo", bo);
			} else {
				dyn.set("bo", ids[idIndex.getAndIncrement()]);
			}
		});
	}

	/**
	 * Reads the stored rows of every use organization in useOrgBoIdList and groups them by use
	 * organization. Within each group, rows are keyed by the same id-plus-prefix form as
	 * afterInvokeStaff, taken here from the plain field value. When two stored rows share a key in
	 * one organization, the first one read wins.
	 */
	private Map<Long, Map<String, Long>> getOrgBoIdVsKeyFieldBoMap() {
		HRBaseServiceHelper multiHelper = new HRBaseServiceHelper(entityName);
		QFilter useOrgBoIdFilter = new QFilter("useorg.boid", "in", useOrgBoIdList);
		DynamicObject[] multiDyns = multiHelper.queryOriginalArray(getSelectFields(), new QFilter[] {useOrgBoIdFilter});
		List<String> multiKeyFieldList = StaffEntryTempHelperEnum.getMultiKeyFieldList();
		Map<Long, Map<String, Long>> orgBoIdVsKeyFieldBoMap =
				Arrays.stream(multiDyns).collect(Collectors.groupingBy(dyn -> dyn.getLong("useorg.boid"), Collectors.toMap(dyn -> {
					for (String multiKey : multiKeyFieldList) {
						if (!isEmptyOfLong(dyn.getLong(multiKey))) {
							return String.valueOf(dyn.getLong(multiKey)) + StaffEntryTempHelperEnum.getPrefixByFieldKey(multiKey);
						}
					}
					return "";
				}, dyn -> dyn.getLong("bo"), (v1, v2) -> v1)));
		LOGGER.info("afterInvokeStaff orgBoIdVsKeyFieldBoMap : {} ", orgBoIdVsKeyFieldBoMap.toString());
		return orgBoIdVsKeyFieldBoMap;
	}

	private boolean isEmptyOfLong(Long value) {
		if (value == null || value == 0L) {
			return true;
		}
		return false;
	}

	protected abstract void setEntryId(Long staffId, DynamicObject useOrgEntry);

	@Override
	protected void beforeInvokeStaff(DynamicObject[] staffDynArr) {
		// Every link gets setEntryId for each use organization entry before any save, so all
		// services see ids for the same entries.
		for (DynamicObject staffDyn : staffDynArr) {
			long staffId = staffDyn.getLong("id");
			DynamicObjectCollection useOrgEntryCol = staffDyn.getDynamicObjectCollection("bentryentity");
			for (DynamicObject useOrgEntry : useOrgEntryCol) {
				setEntryId(staffId, useOrgEntry);
				AbstractMultiSaveService curNextMultiSaveService = nextMultiSaveService;
				while (curNextMultiSaveService != null) {
					curNextMultiSaveService.setEntryId(staffId, useOrgEntry);
					curNextMultiSaveService = curNextMultiSaveService.nextMultiSaveService;
				}
			}
		}
	}

	@Override
	protected void saveStaffInfo(DynamicObject[] staffDynArr, List<StaffHisParamBO> staffHisParamBOs) {
		for (DynamicObject staffDyn : staffDynArr) {
			initstaffOrgMap(staffDyn);
			DynamicObjectCollection useOrgInfos = staffDyn.getDynamicObjectCollection("bentryentity");
			long staffId = staffDyn.getLong("id");
			int size = useOrgInfos.size();
			List<DynamicObject> dimensionHisInfoList = Lists.newArrayListWithExpectedSize(size);
			for (int i = 0; i < size; i++) {
				dimensionHisInfoList.addAll(this.updateEntryEntityValue(staffDyn, i));
				AbstractMultiSaveService curNextMultiSaveService = nextMultiSaveService;
				// Links share the head's organization maps by reference for this staffing record.
				// Their unchanged and org-version-only lists are moved into the head's lists and
				// then cleared, so the next entry index does not add them again.
				while (curNextMultiSaveService != null) {
					// 给子服务赋值
					curNextMultiSaveService.staffDutyOrgMap = staffDutyOrgMap;
					curNextMultiSaveService.staffUseOrgMap = staffUseOrgMap;
					curNextMultiSaveService.staffUseOrgDutyOrgMap = staffUseOrgDutyOrgMap;
					dimensionHisInfoList.addAll(curNextMultiSaveService.updateEntryEntityValue(staffDyn, i));
					getNoChangeIdList().addAll(curNextMultiSaveService.getNoChangeIdList());
					getOnlyOrgVersionChangeList().addAll(curNextMultiSaveService.getOnlyOrgVersionChangeList());
					curNextMultiSaveService.getNoChangeIdList().clear();
					curNextMultiSaveService.getOnlyOrgVersionChangeList().clear();
					curNextMultiSaveService = curNextMultiSaveService.nextMultiSaveService;
				}
			}
			// One parameter is added per staffing record even when it has no rows. Each parameter
			// carries a copy of the lists, so later changes to the lists do not alter it.
			if (CollectionUtils.isEmpty(dimensionHisInfoList)) {
				// 无多维度数据时仍传递未变更及仅组织版本变更的数据
				staffHisParamBOs.add(new StaffHisParamBO(entityName, Lists.newArrayListWithExpectedSize(1), new ArrayList<>(noChangeIdList),
						new ArrayList<>(onlyOrgVersionChangeList), staffId));
			} else {
				// staffId需要传给后续操作
				staffHisParamBOs.add(new StaffHisParamBO(entityName, dimensionHisInfoList, new ArrayList<>(noChangeIdList),
						new ArrayList<>(onlyOrgVersionChangeList), staffId));
			}
		}
	}

	@Override
	protected void setSpecialField(Map<String, Object> param) {
		// Expects the keys newDyn, useOrgInfo and dynamicObject in param. The entry's buseorg
		// fills both useorg and orgteam.
		DynamicObject newDyn = (DynamicObject)param.get("newDyn");
		DynamicObject useOrgInfo = (DynamicObject)param.get("useOrgInfo");
		DynamicObject dynamicObject = (DynamicObject)param.get("dynamicObject");
		newDyn.set("staff", dynamicObject);
		newDyn.set("useorg", useOrgInfo.getDynamicObject("buseorg"));
		newDyn.set("orgteam", useOrgInfo.getDynamicObject("buseorg"));
	}

	@Override
	protected void saveTempStaffInfo(DynamicObject[] staffDynArr, List<StaffHisParamBO> staffHisParamBOs) {
		// 多个子表的数据一次性加入
		List<DynamicObject> dimensionHisInfoList = Lists.newArrayListWithExpectedSize(16);

		// Holds staffing ids whose entries yield no dimension rows. A record with no use
		// organization entries is added both at the first check and at the later one.
		List<Long> toDeleteStaffIdList = Lists.newArrayListWithExpectedSize(16);
		List<String> multiPrefixList = StaffEntryTempHelperEnum.getMultiPrefixList();
		// 遍历所有人员的所有任职信息
		for (DynamicObject staffDyn : staffDynArr) {
			long id = staffDyn.getLong("id");
			List<DynamicObject> staffDimensionHisInfoList = new ArrayList<>();
			DynamicObjectCollection useOrgInfos = staffDyn.getDynamicObjectCollection("bentryentity");
			if (CollectionUtils.isEmpty(useOrgInfos)) {
				toDeleteStaffIdList.add(staffDyn.getLong("id"));
			}
			for (DynamicObject useOrgInfo : useOrgInfos) {
				//一个任职记录可能有多个基础数据，都要保存
				for (String prefix : multiPrefixList) {
					DynamicObjectCollection multiCol = useOrgInfo.getDynamicObjectCollection(prefix + "entryentity");
					// Each prefix names one dimension sub-entry of the use organization entry.
					// removePrefix turns it into rows of this entity, which are then linked to the
					// staffing record and its organization.
					DynamicObjectCollection newMultiCol = StaffCommonService.removePrefix(multiCol, entityName);
					newMultiCol.forEach(dyn -> {
						dyn.set("staff", staffDyn);
						dyn.set("useorg", useOrgInfo.get("buseorg"));
						dyn.set("orgteam", useOrgInfo.get("buseorg"));
					});
					staffDimensionHisInfoList.addAll(newMultiCol);
				}
			}

			if (CollectionUtils.isEmpty(staffDimensionHisInfoList)) {
				toDeleteStaffIdList.add(id);
			} else {
				dimensionHisInfoList.addAll(staffDimensionHisInfoList);
			}
		}
		if (!CollectionUtils.isEmpty(dimensionHisInfoList)) {
			// Unlike saveStaffInfo, all staffing records share one parameter here, and it carries
			// no staffing id.
			staffHisParamBOs.add(new StaffHisParamBO(entityName, dimensionHisInfoList));
		}
		// 删除没有多维度数据的编制对应的记录及历史记录
		if (!CollectionUtils.isEmpty(toDeleteStaffIdList)) {
			QFilter staffIdFilter = new QFilter("staff", "in", toDeleteStaffIdList);
			HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_muldimendetail");
			// Version ids are read before the current rows are deleted, because the delete removes
			// the rows that hold them. The history rows are then deleted by those ids.
			DynamicObject[] curDynArr = helper.query("vid", new QFilter[] {staffIdFilter});
			List<Long> vidList = Arrays.stream(curDynArr).map(dyn -> dyn.getLong("vid.id")).collect(Collectors.toList());
			helper.deleteByFilter(new QFilter[] {staffIdFilter});
			HRBaseServiceHelper hisHelper = new HRBaseServiceHelper("haos_muldimendetailhis");
			QFilter vidFilter = new QFilter("id", "in", vidList);
			hisHelper.deleteByFilter(new QFilter[] {vidFilter});
		}
	}

	private String getSelectFields() {
		String defaultFields = "id, useorg.boid, bo, dutyworkrole, job, laborreltype";
		// For example, if the dimensions are named a and b and the entity only has a, the result
		// is the default fields followed by ",a".
		return defaultFields + listStaffDimensionInfo();
	}

	/**
	 * 获取编制维度中在多维度实体里实际存在的字段，以逗号开头拼接
	 */
	private String listStaffDimensionInfo() {
		DynamicObject[] dynamicObjects = StaffDimensionRepository.getInstance().listAllDimension();
		Set<String> staffimension = Arrays.stream(dynamicObjects).map(temp -> temp.getString("staffdimension")).collect(Collectors.toSet());
		// 获取实体中所实际存在的字段
		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_muldimendetail");
		DynamicObject mulitStaffdimension = hrBaseServiceHelper.generateEmptyDynamicObject();
		DataEntityPropertyCollection properties = mulitStaffdimension.getDataEntityType().getProperties();
		Set<String> propertyName = properties.stream().map(temp -> temp.getName()).collect(Collectors.toSet());
		// 取交集
		HashSet<String> needAppendInSqlStrs = Sets.intersection(staffimension, propertyName).copyInto(new HashSet<>(16));
		String join = String.join(",", needAppendInSqlStrs);
		// With no shared field, the empty string is returned, so no trailing comma reaches the
		// select list. The field order follows set iteration and is not fixed.
		if (HRStringUtils.isEmpty(join)) {
			return join;
		}
		return "," + join;
	}
}
