/*
 * Saves staff-to-organization detail rows as one link in a chain of save steps. invokeStaffSave
 * runs a subclass hook, then writes either temporary or regular detail data, runs a second hook,
 * and hands the same staff array and the same growing list of StaffHisParamBO to the next link.
 * The regular path compares each entry row from the page against the rows already stored for the
 * batch. It skips unchanged rows, copies changed values onto the stored row, and builds new rows
 * for ids not yet stored. Subclasses must fill staffIdVsEntryDataFromDBMap before saving, and
 * their before hook can use setEntryField to give page rows the ids of stored rows so they are
 * matched as updates.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.bean.StaffHisParamBO;
import kd.hr.haos.business.service.staff.helper.StaffEntryTempHelperEnum;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 关系结构人员-部门关联信息抽象类
 */
public abstract class AbstractOrgStaffSaveService implements OrgStaffConstants {

    protected static final Log logger = LogFactory.getLog(AbstractOrgStaffSaveService.class);

    /**
     * Neighbouring links in the chain; invokeStaffSave follows only nextStaffSaveService, and a
     * null value there ends the run.
     */
    protected AbstractOrgStaffSaveService preStaffSaveService;
    protected AbstractOrgStaffSaveService nextStaffSaveService;

    /**
     * entityName selects the stored detail entity and the duty-org, use-org and multi-dimension
     * branches; the first character of entryName is the field prefix of the page entry rows.
     */
    protected String entityName;
    protected String entryName;

    /**
     * Set once by the constructor; staffIdList keeps array order and limits the load in
     * getStaffInfoByStaffIdList.
     */
    protected DynamicObject[] staffDynArr;
    protected List<Long> staffIdList;
    /**
     * Business-object ids of every use-org row in the batch, in staff order, duplicates kept.
     */
    protected List<Long> useOrgBoIdList;

    /**
     * 未变更的数据id集合
     */
    protected Set<Long> noChangeIdList = Sets.newHashSetWithExpectedSize(16);

    /**
     * 只变更了组织版本的数据id集合
     */
    protected Set<Long> onlyOrgVersionChangeList = Sets.newHashSetWithExpectedSize(16);

    /**
     * 数据变更时忽略具体字段
     */
    protected static List<String> ignoreFieldList = Lists.newArrayListWithExpectedSize(100);

    /**
     * key=staffId
     */
    protected Map<Long, List<DynamicObject>> staffIdVsEntryDataFromDBMap;

    /**
     * Built lazily on the first updateEntryEntityValue call from all rows in
     * staffIdVsEntryDataFromDBMap, then reused for the rest of the batch, so later changes to that
     * map are not seen.
     */
    protected Map<Long, DynamicObject> idVsDynFromDBMap = null;

    /**
     * 变更失效数据的key集合
     */
    protected Set<String> invalidIdList = Sets.newHashSetWithExpectedSize(16);

    /**
     * 缓存当前标准人员的最新数据【职务组织信息】
     */
    protected Map<Long, DynamicObject> staffDutyOrgMap = new HashMap<>(16);

    /**
     * 缓存当前标准人员的最新数据【使用组织信息】
     */
    protected Map<Long, DynamicObject> staffUseOrgMap = new HashMap<>(16);

    /**
     * 缓存当前标准人员的最新数据【使用组织关联的职务组织信息】
     */
    protected Map<Long, DynamicObject> staffUseOrgDutyOrgMap = new HashMap<>(16);

    /**
     * updateEntryEntityValue uses ignoreFieldList both to decide whether a row changed and to
     * choose which fields to copy onto the stored row, so a name listed here is left out of both.
     */
    private static final List<String> diffIgnoreFieldList = Arrays.asList(
        "id", "seq", "bparentlongname", "multilanguagetext", "isGroupNode",
        "brealnumwithsub", "blevel", "bstaffnumwithsub", "bstaffnumwithsubnum",
        "byearstaffnumwithsubnum", "byearstaffnumwithsub", "bstaffnumwithsubnum",
        "astructlongnumber", "bstructlongnumber", "buseorgboid", "buseorgboid_id", "bhavesubentry", "buseorg",
        "buseorg_id");

    /**
     * Suffixes joined to every entry prefix in the static block; because the org fields among them
     * are never copied from the page, updateEntryEntityValue sets useorg, dutyorg and orgteam
     * itself.
     */
    private static final List<String> commonIgnoreFieldList = Arrays.asList("entryentity", "directnum",
        "yearstaffnum", "halfyearstaff1num", "halfyearstaff2num", "quarterstaff1num", "quarterstaff2num",
        "quarterstaff3num", "quarterstaff4num", "monthstaff1num", "monthstaff2num", "monthstaff3num",
        "monthstaff4num", "monthstaff5num", "monthstaff6num", "monthstaff7num", "monthstaff8num", "monthstaff9num",
        "monthstaff10num", "monthstaff11num", "monthstaff12num",
        "useorg", "useorg_id", "dutyorg", "dutyorg_id", "orgteam", "orgteam_id");

    static {
        // Runs once at class load and fills the shared static list, so every instance and subclass
        // compares with the same names; a prefix p adds p + "entryentity", p + "useorg_id" and so
        // on.
        ignoreFieldList.addAll(diffIgnoreFieldList);
        List<String> prefixListExcludeDutyOrg = StaffEntryTempHelperEnum.getAllPrefix();
        for (String prefix : prefixListExcludeDutyOrg) {
            for (String commonIgnoreField : commonIgnoreFieldList) {
                ignoreFieldList.add(prefix + commonIgnoreField);
            }
        }
    }

    /**
     * Reads the id of every staff object and the buseorg.boid of each row in its bentryentity
     * collection; a staff object whose use-org collection is empty adds no boid.
     */
    public AbstractOrgStaffSaveService(DynamicObject[] staffDynArr, String entityName, String entryName) {
        this.staffDynArr = staffDynArr;
        staffIdList = Arrays.stream(staffDynArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        useOrgBoIdList = Lists.newArrayListWithExpectedSize(staffDynArr.length);
        for (DynamicObject staffDyn : staffDynArr) {
            DynamicObjectCollection useOrgEntryCol = staffDyn.getDynamicObjectCollection("bentryentity");
            if(!CollectionUtils.isEmpty(useOrgEntryCol)) {
                useOrgEntryCol.stream().forEach(entry -> {
                    useOrgBoIdList.add(entry.getLong("buseorg.boid"));
                });
            }
        }
        this.entityName = entityName;
        this.entryName = entryName;
    }

    /**
     * 设置执行顺序
     *
     * @param nextStaffSaveService
     */
    public void setNextStaffSaveService(AbstractOrgStaffSaveService nextStaffSaveService) {
        this.nextStaffSaveService = nextStaffSaveService;
    }

    public void setPreStaffSaveService(AbstractOrgStaffSaveService preStaffSaveService) {
        this.preStaffSaveService = preStaffSaveService;
    }

    public AbstractOrgStaffSaveService getNextStaffSaveService() {
        return this.nextStaffSaveService;
    }

    public Set<String> getInvalidIdList() {
        return invalidIdList;
    }

    public Set<Long> getNoChangeIdList() {
        return noChangeIdList;
    }

    public Set<Long> getOnlyOrgVersionChangeList() {
        return onlyOrgVersionChangeList;
    }

    /**
     * 前置 抽象方法 入口方法
     *
     * @param staffDynArr      标准人员对象数组
     * @param staffHisParamBOs 单据人员业务数据包含操作类型
     */
    public void invokeStaffSave(DynamicObject[] staffDynArr, List<StaffHisParamBO> staffHisParamBOs) {
        logger.info("invokeStaffSave.begin!staffHisParamBOs.size:{}", staffHisParamBOs.size());

        // 执行前置步骤
        beforeInvokeStaff(staffDynArr);

        // Only the first staff object decides the path for the whole batch, so the array must not
        // be empty, and staff with other enable values follow the first one's branch.
        String enable = staffDynArr[0].getString("enable");
        // enable 为 10 时保存临时信息
        if ("10".equals(enable)) {
            saveTempStaffInfo(staffDynArr, staffHisParamBOs);
        } else {
            saveStaffInfo(staffDynArr, staffHisParamBOs);
        }

        afterInvokeStaff(staffHisParamBOs);

        // 执行下一步
        if (nextStaffSaveService != null) {
            // The next link gets the same array and the same list, so the list ends up holding the
            // results of every link in chain order.
            nextStaffSaveService.invokeStaffSave(staffDynArr, staffHisParamBOs);
        }
    }

    /**
     * 前置 抽象方法
     */
    protected abstract void beforeInvokeStaff(DynamicObject[] staffDynArr);

    /**
     * 后置 抽象方法
     */
    protected abstract void afterInvokeStaff(List<StaffHisParamBO> staffHisParamBOs);

    /**
     * 保存有效人员的部门信息
     *
     * @param staffDynArr
     * @param staffHisParamBOs
     */
    protected void saveStaffInfo(DynamicObject[] staffDynArr, List<StaffHisParamBO> staffHisParamBOs) {
        // Adds one StaffHisParamBO per staff object, in array order, even when nothing needs
        // saving; the id sets are copied at each step but not reset in this loop, so a later
        // staff's BO also carries ids recorded for earlier ones.
        for (DynamicObject staffDyn : staffDynArr) {
            // 初始化当前标准人员最新的使用组织、职务组织对象【用于校验组织版本变化】
            initstaffOrgMap(staffDyn);

            long staffId = staffDyn.getLong("id");
            // Must follow initstaffOrgMap, because the org version check reads the maps it has
            // just replaced.
            List<DynamicObject> useOrgHisInfoList = updateEntryEntityValue(staffDyn);
            // 无待保存的子实体数据时传入空集合
            if (CollectionUtils.isEmpty(useOrgHisInfoList)) {
                staffHisParamBOs.add(new StaffHisParamBO(entityName, Lists.newArrayListWithExpectedSize(1),
                    new ArrayList<>(noChangeIdList), new ArrayList<>(onlyOrgVersionChangeList), staffId));
            } else {
                staffHisParamBOs.add(new StaffHisParamBO(entityName, useOrgHisInfoList, new ArrayList<>(noChangeIdList),
                    new ArrayList<>(onlyOrgVersionChangeList), staffId));
            }
        }
    }

    /**
     * 初始化当前标准人员最新的使用组织、职务组织对象【用于校验组织版本变化】
     */
    protected void initstaffOrgMap(DynamicObject staffDyn) {
        // Each call replaces the maps with the current staff's data, keyed by org boid; when two
        // rows share a boid the merge function (v1, v2) -> v1 keeps the first.
        if (HRStringUtils.equals(entityName, "haos_dutyorgdetail")) {
            staffDutyOrgMap = staffDyn.getDynamicObjectCollection("aentryentity").stream()
                .collect(Collectors.toMap(dyn -> {
                    return dyn.getLong("adutyorg.boid");
                }, dyn -> {
                    return dyn.getDynamicObject("adutyorg");
                }, (v1, v2) -> v1));
        } else {
            staffUseOrgMap = staffDyn.getDynamicObjectCollection("bentryentity").stream()
                .collect(Collectors.toMap(dyn -> {
                    return dyn.getLong("buseorg.boid");
                }, dyn -> {
                    return dyn.getDynamicObject("buseorg");
                }, (v1, v2) -> v1));

            // 只在关联使用组织时，记录职务组织
            if (HRStringUtils.equals(entityName, "haos_useorgdetail")) {
                // Rows without a bdutyorg are dropped, so a missing key later reads as null and
                // isSameIdBetweenDyn treats it as changed unless the stored dutyorg is null too.
                staffUseOrgDutyOrgMap =
                    staffDyn.getDynamicObjectCollection("bentryentity").stream().filter(dyn -> {
                        return dyn.getDynamicObject("bdutyorg") != null;
                    }).collect(Collectors.toMap(dyn -> {
                        return dyn.getLong("buseorg.boid");
                    }, dyn -> {
                        return dyn.getDynamicObject("bdutyorg");
                    }, (v1, v2) -> v1));
            }
        }
    }

    /**
     * 处理数据为临时工作经历
     */
    protected abstract void saveTempStaffInfo(DynamicObject[] staffDynArr, List<StaffHisParamBO> staffHisParamBOs);

    /**
     * 设置特殊字段值
     */
    protected void setSpecialField(Map<String, Object> param) {
        // Reads the keys newDyn, entry and dynamicObject filled by updateEntryEntityValue; the
        // useOrgInfo key is not read here.
        DynamicObject newDyn = (DynamicObject) param.get("newDyn");
        DynamicObject entry = (DynamicObject) param.get("entry");
        DynamicObject dynamicObject = (DynamicObject) param.get("dynamicObject");

        // 以标准人员为头
        newDyn.set("staff", dynamicObject);
        newDyn.set("enable", dynamicObject.getString("enable"));
        // The new row keeps the page row's id and seq, so page row and stored row share one id.
        newDyn.set("id", entry.getLong("id"));
        newDyn.set("sequence", entry.getInt("seq"));
    }

    /**
     * 查询标准人员部门信息
     *
     * @param otherFilter
     * @return key=staffId
     */
    protected Map<Long, List<DynamicObject>> getStaffInfoByStaffIdList(QFilter otherFilter) {
        HRBaseServiceHelper useOrgHelper = new HRBaseServiceHelper(entityName);
        QFilter staffIdFilter = new QFilter("staff", "in", staffIdList);
        DynamicObject[] dynArr = useOrgHelper.loadDynamicObjectArray(new QFilter[]{staffIdFilter, otherFilter});
        // Staff with no stored rows get no key, so callers read null for them.
        return Arrays.stream(dynArr).collect(Collectors.groupingBy(dyn -> dyn.getLong("staff.id")));
    }

    /**
     * 修改更新标准人员部门对象
     *
     * @param dynamicObject 标准人员对象
     */
    protected List<DynamicObject> updateEntryEntityValue(DynamicObject dynamicObject) {
        return updateEntryEntityValue(dynamicObject, -1);
    }

    /**
     * 修改更新标准人员部门对象
     *
     * @param staffDyn
     * @param index
     * @return
     */
    protected List<DynamicObject> updateEntryEntityValue(DynamicObject staffDyn, int index) {
        // useOrgId stays 0 when entries hang directly on the staff object; getInvalidKey then
        // builds the key from the key field id alone.
        DynamicObject useOrgInfo = null;
        long useOrgId = 0L;
        // 统一使用 entryName 获取子实体
        DynamicObjectCollection entryCollFromPage;
        // A non-negative index reads the entries nested under that row of bentryentity instead of
        // under the staff object.
        if (index >= 0) {
            useOrgInfo = staffDyn.getDynamicObjectCollection("bentryentity").get(index);
            useOrgId = useOrgInfo.getLong("buseorg.boid");
            entryCollFromPage = useOrgInfo.getDynamicObjectCollection(entryName);
        } else {
            entryCollFromPage = staffDyn.getDynamicObjectCollection(entryName);
        }

        // Returning here before the id map is built means a batch whose rows are all empty never
        // reads staffIdVsEntryDataFromDBMap.
        if (entryCollFromPage.size() == 0) {
            return new ArrayList<>();
        }

        long staffId = staffDyn.getLong("id");

        if (idVsDynFromDBMap == null) {
            // 获取本次所有标准人员的库中数据（id 唯一，各标准人员共用）
            List<DynamicObject> entryDataFromDBList = this.staffIdVsEntryDataFromDBMap.values().stream()
                .flatMap(List::stream).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(entryDataFromDBList)) {
                // idVsDynFromDB 不为null
                idVsDynFromDBMap = Maps.newHashMapWithExpectedSize(0);
            } else {
                // Collectors.toMap throws IllegalStateException if two stored rows share an id.
                idVsDynFromDBMap =
                    entryDataFromDBList.stream().collect(java.util.stream.Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
            }
        }

        // Example: entryName "aentryentity" gives prefix "a", and the key field is read as "a" +
        // key field name + ".id".
        String prefix = entryName.substring(0, 1);
        String keyFiledName = StaffEntryTempHelperEnum.getKeyFieldByPrefix(prefix);
        // 变更或新增
        List<DynamicObject> toSaveList = Lists.newArrayListWithExpectedSize(entryCollFromPage.size());
        for (DynamicObject entryFromPage : entryCollFromPage) {
            long entryIdFromPage = entryFromPage.getLong("id");
            long keyFieldId = entryFromPage.getLong(prefix + keyFiledName + ".id");
            String invalidKey = getInvalidKey(useOrgId, keyFieldId);

            // 判断是否是原有id
            if (idVsDynFromDBMap.containsKey(entryIdFromPage)) {
                DynamicObject dynFromDB = idVsDynFromDBMap.get(entryIdFromPage);
                boolean isNoChange = StaffCommonService.compareDynamicObject(entryFromPage, dynFromDB, ignoreFieldList);

                // 通过关联组织/职务组织判断组织版本是否变化
                boolean orgVersionChange = false;
                DynamicObject newUseOrgDyn = null;
                DynamicObject newDutyOrgDynForUseOrgEntry = null;
                // The current org object is looked up by the stored row's org boid, so it is null
                // when the staff's current rows no longer hold that boid.
                if (HRStringUtils.equals(entityName, "haos_dutyorgdetail")) {
                    newUseOrgDyn = staffDutyOrgMap.get(dynFromDB.getLong("dutyorg.boid"));
                } else {
                    newUseOrgDyn = staffUseOrgMap.get(dynFromDB.getLong("useorg.boid"));
                    if (HRStringUtils.equals(entityName, "haos_useorgdetail")) {
                        newDutyOrgDynForUseOrgEntry = staffUseOrgDutyOrgMap.get(dynFromDB.getLong("useorg.boid"));
                    }
                }

                // The version check runs only for rows whose fields are unchanged; such a row is
                // recorded in noChangeIdList yet can still be saved below when its key is in
                // invalidIdList or its org version moved.
                if (isNoChange) {
                    noChangeIdList.add(entryIdFromPage);
                    orgVersionChange = checkOrgVersionChange(entryIdFromPage, dynFromDB, orgVersionChange, newUseOrgDyn,
                        newDutyOrgDynForUseOrgEntry);
                }

                // Example: a row equal to its stored copy, whose key "7" is absent from
                // invalidIdList and whose org id is unchanged, is skipped and not returned.
                if (isNoChange && !getInvalidIdList().contains(invalidKey) && !orgVersionChange) {
                    continue;
                }
                // Page field names carry the one-letter prefix, which is cut off to reach the
                // stored name, except "pid", which keeps its name.
                DataEntityPropertyCollection properties = entryFromPage.getDynamicObjectType().getProperties();
                properties.stream().filter(prop -> !ignoreFieldList.contains(prop.getName())).forEach(prop -> {
                    if ("pid".equals(prop.getName())) {
                        dynFromDB.set(prop.getName(), entryFromPage.get(prop));
                    } else {
                        // 库中数据的字段名不带前缀，去掉首字符
                        dynFromDB.set(prop.getName().substring(1), entryFromPage.get(prop));
                    }
                });

                // 设置最新的关联组织、职务组织
                if (Objects.nonNull(newUseOrgDyn)) {
                    if (HRStringUtils.equals(entityName, "haos_dutyorgdetail")) {
                        dynFromDB.set("dutyorg", newUseOrgDyn);
                    } else {
                        dynFromDB.set("useorg", newUseOrgDyn);
                        if (HRStringUtils.equals(entityName, "haos_muldimendetail")) {
                            dynFromDB.set("orgteam", newUseOrgDyn);
                        } else if (HRStringUtils.equals(entityName, "haos_useorgdetail")) {
                            dynFromDB.set("dutyorg", newDutyOrgDynForUseOrgEntry);
                        }
                    }
                }
                // The cached stored row itself is returned, so idVsDynFromDBMap holds the updated
                // values afterwards.
                toSaveList.add(dynFromDB);
            } else {
                // 新的id需要生成一个DynamicObject来map数据
                DataEntityPropertyCollection sourceProperties = entryFromPage.getDynamicObjectType().getProperties();
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
                // The empty row receives page values by name after the prefix is dropped; page
                // fields with no matching target name are left out.
                DynamicObject newdyn = helper.generateEmptyDynamicObject();
                DataEntityPropertyCollection targetProperties = newdyn.getDynamicObjectType().getProperties();

                sourceProperties.forEach(sourceProp -> {
                    String fieldName = sourceProp.getName().substring(1);
                    for (IDataEntityProperty targetProp : targetProperties) {
                        // pid is copied from the page row under its own name whenever the target
                        // has a pid property, whatever the source field.
                        if (targetProp.getName().equals("pid")) {
                            newdyn.set("pid", entryFromPage.get("pid"));
                        } else if (fieldName.equals(targetProp.getName())) {
                            newdyn.set(targetProp.getName(), entryFromPage.get(sourceProp.getName()));
                        }
                    }
                });

                Map<String, Object> param = Maps.newHashMapWithExpectedSize(16);
                param.put("newDyn", newdyn);
                param.put("entry", entryFromPage);
                param.put("dynamicObject", staffDyn);
                param.put("useOrgInfo", useOrgInfo);
                // The base setSpecialField links the row to the staff object and copies enable, id
                // and seq.
                setSpecialField(param);
                toSaveList.add(newdyn);
            }

        }
        return toSaveList;
    }

    /**
     * 判断组织版本是否变化
     */
    private boolean checkOrgVersionChange(long entryIdFromPage, DynamicObject dynFromDB, boolean orgVersionChange,
        DynamicObject newUseOrgDyn, DynamicObject newDutyOrgDynForUseOrgEntry) {
        // Returns true and records the id when the stored org id differs from the current object's
        // id, e.g. stored useorg.id 101 against current id 102, or when ids match but the stored
        // datastatus is the invalided-before-change status. newUseOrgDyn is dereferenced, so it is
        // expected to be non-null, and the only caller passes false as the start value.
        if (HRStringUtils.equals(entityName, "haos_dutyorgdetail")) {
            if (newUseOrgDyn.getLong("id") != dynFromDB.getLong("dutyorg.id")) {
                // 人员职务组织的组织版本改变
                orgVersionChange = true;
                onlyOrgVersionChangeList.add(entryIdFromPage);
            } else {
                // 原数据是变更失效数据时，组织版本未变化也视为变化
                if (HRStringUtils.equals(dynFromDB.getString("datastatus"),
                    EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue())) {
                    orgVersionChange = true;
                    onlyOrgVersionChangeList.add(entryIdFromPage);
                }
            }
        } else {
            if (newUseOrgDyn.getLong("id") != dynFromDB.getLong("useorg.id")) {
                // 人员使用组织的组织版本改变
                orgVersionChange = true;
                onlyOrgVersionChangeList.add(entryIdFromPage);
            } else {
                // 原数据是变更失效数据时，组织版本未变化也视为变化
                if (HRStringUtils.equals(dynFromDB.getString("datastatus"),
                    EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue())) {
                    orgVersionChange = true;
                    onlyOrgVersionChangeList.add(entryIdFromPage);
                }
            }

            // For use-org detail the associated duty org is also compared by id; adding the same
            // id again to the set has no effect.
            if (HRStringUtils.equals(entityName, "haos_useorgdetail")) {
                if (!isSameIdBetweenDyn(newDutyOrgDynForUseOrgEntry, dynFromDB.getDynamicObject("dutyorg"))) {
                    // 使用组织关联的职务组织版本改变
                    orgVersionChange = true;
                    onlyOrgVersionChangeList.add(entryIdFromPage);
                }
            }
        }
        return orgVersionChange;
    }

    /**
     * 比较动态对象
     */
    private boolean isSameIdBetweenDyn(DynamicObject dyn1, DynamicObject dyn2) {
        // Two nulls count as the same, one null as different, otherwise only the id fields are
        // compared.
        if (dyn1 == null && dyn2 == null) {
            return true;
        }
        if (dyn1 == null || dyn2 == null) {
            return false;
        }
        if (dyn1.getLong("id") == dyn2.getLong("id")) {
            return true;
        }
        return false;
    }

    // 获取对应无效指标或者无效下属key值
    private String getInvalidKey(long useOrgId, long keyFieldId) {
        // Example: for multi-dimension detail with useOrgId 5 and keyFieldId 7 the key is "5-7";
        // for other entities it is "7". Keys put into invalidIdList must use the same format to
        // match.
        String invalidKey = String.valueOf(keyFieldId);
        if ("haos_muldimendetail".equals(entityName)) {
            invalidKey = useOrgId + "-" + keyFieldId;
        }
        return invalidKey;
    }

    /**
     * 设置entry字段
     *
     * @param keyFieldBoId   boid字段名称
     * @param useOrgBoId     作用组织boId
     * @param entryData      标准人员子实体
     * @param boIdVsEntryIdMap 子表中关键字boid及对应实体id
     */
    protected void setEntryField(String keyFieldBoId, long useOrgBoId, DynamicObjectCollection entryData,
                               Map<String, Long> boIdVsEntryIdMap) {

        // An empty map returns at once, so setDutyOrg is then not called for any entry.
        if (CollectionUtils.isEmpty(boIdVsEntryIdMap)) {
            return;
        }
        for (DynamicObject entry : entryData) {
            String key = entry.getString(keyFieldBoId);
            // Same key format as getInvalidKey when useOrgBoId is non-zero, e.g. "5-7".
            if ("haos_muldimendetail".equals(entityName) && useOrgBoId != 0) {
                key = useOrgBoId + "-" + key;
            }
            Long id = boIdVsEntryIdMap.get(key);
            if (id != null) {
                // Taking the stored row's id is what lets updateEntryEntityValue treat this page
                // row as an update instead of building a new row.
                entry.set("id", id);
            }
            setDutyOrg(entry);
        }
    }

    /**
     * Hook called once per entry by setEntryField; the base version does nothing.
     */
    protected void setDutyOrg(DynamicObject entry) {
    }
}
