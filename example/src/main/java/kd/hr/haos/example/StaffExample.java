/*
 * main runs six steps in a fixed order, and later steps rely on earlier ones. seedAdminOrgs fills
 * ORGS and the structure records that every other step reads by id. enableStaff expects the
 * enabled 2024 staff that saveStaff saves for use orgs 2 and 3. Records are built as DynamicObject
 * values by the helpers staff, entry and save, written through HRBaseServiceHelper, and then
 * passed to validators via run or to the services under test. Results are read back by queries and
 * printed to standard output.
 */
package kd.hr.haos.example;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobForm;
import kd.bos.schedule.api.JobInfo;
import kd.hr.haos.business.application.impl.staff.SyncPersonStaffApplicationImpl;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.service.impl.staff.OrgStaffSaveService;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.opplugin.web.staff.validate.OrgStaffEnableValidator;
import kd.hr.haos.opplugin.web.staff.validate.OrgStaffRuleConfigValidator;
import kd.hr.haos.opplugin.web.staff.validate.OrgStaffSaveValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 示例：做宿主的那部分工作——向内存库放入一小份数据，再把每个作业运行一次并打印结果。
 */
public class StaffExample {

    /**
     * Maps an org id to its haos_adminorg record and is filled only by adminOrg. Any id that was
     * never seeded (anything but 1 to 4) gives null.
     */
    private static final Map<Long, DynamicObject> ORGS = new HashMap<>();
    /**
     * Used only by printRows, to print Date columns as yyyy-MM-dd.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static void main(String[] args) throws ParseException {
        seedAdminOrgs();
        saveStaff();
        enableStaff();
        saveRuleConfig();
        syncOccupancy();
        queryAdminOrgStruct();
    }

    /**
     * 行政组织及其架构（当前版本及各历史版本）：集团 > 华东公司 > 上海分部，集团 > 华南公司；
     * 华东公司 2020 至 2022 年曾在华南公司之下
     */
    private static void seedAdminOrgs() throws ParseException {
        // Each org gets one current ("1") and one non-current ("0") structure record with the same
        // long number and dates. Org records are created on the first pass, so the second pass
        // only adds structure rows.
        for (String isCurrentVersion : Arrays.asList("1", "0")) {
            adminOrg(1L, "集团", "A", isCurrentVersion, "2020-01-01", "2999-12-31");
            adminOrg(2L, "华东公司", "A!B", isCurrentVersion, "2023-01-01", "2999-12-31");
            adminOrg(3L, "上海分部", "A!B!C", isCurrentVersion, "2020-01-01", "2999-12-31");
            adminOrg(4L, "华南公司", "A!D", isCurrentVersion, "2020-01-01", "2999-12-31");
        }
        // This third record for org 2 has the older path A!D!B and ends 2022-12-31. It is the only
        // one of org 2's records that covers 2021, which queryAdminOrgStruct relies on.
        adminOrg(2L, "华东公司", "A!D!B", "0", "2020-01-01", "2022-12-31");
    }

    /**
     * 编制保存：保存校验，保存编制，再由保存入口写入职务组织、使用组织及多维度明细
     */
    private static void saveStaff() throws ParseException {
        System.out.println("== 编制保存 ==");
        DynamicObject role = save("hbpm_dutyworkrole", "name", "部门经理");
        DynamicObject job = save("hbjm_jobhr", "name", "软件工程师");
        DynamicObject staff = staff("2024年人力编制", "1");
        // The tree built here has one duty-org row for org 1 with 50. Under it are one use-org row
        // each for orgs 2 and 3 (20 each, duty org 1), and each of those holds one duty work role
        // row with 2 and one job row with 10.
        DynamicObject dutyOrgEntry = entry(staff, "aentryentity", "adutyorg", ORGS.get(1L));
        dutyOrgEntry.set("astructlongnumber", "A");
        dutyOrgEntry.set("ayearstaffnum", 50);
        for (long useOrgId : new long[]{2L, 3L}) {
            DynamicObject useOrgEntry = entry(staff, "bentryentity", "buseorg", ORGS.get(useOrgId));
            useOrgEntry.set("bdutyorg", ORGS.get(1L));
            useOrgEntry.set("byearstaffnum", 20);
            entry(useOrgEntry, "centryentity", "cdutyworkrole", role).set("cyearstaffnum", 2);
            entry(useOrgEntry, "dentryentity", "djob", job).set("dyearstaffnum", 10);
        }
        // The validator sees the bill before it is saved. The detail entities are printed only
        // after both the haos_staff save and OrgStaffSaveService have run.
        run(new OrgStaffSaveValidator(), "save", staff);
        new HRBaseServiceHelper("haos_staff").save(new DynamicObject[]{staff});
        new OrgStaffSaveService().save(new DynamicObject[]{staff});
        printRows("haos_dutyorgdetail", "dutyorg.name, yearstaffnum, enable");
        printRows("haos_useorgdetail", "useorg.name, dutyorg.name, yearstaffnum, enable");
        printRows("haos_muldimendetail", "useorg.name, dutyworkrole.name, job.name, yearstaffnum");
    }

    /**
     * 编制启用校验：新编制（暂存）的使用组织在同一年已有启用的编制
     */
    private static void enableStaff() throws ParseException {
        System.out.println("== 编制启用校验 ==");
        // The enable flag here is "10", not the "1" used in saveStaff. The only use-org row is org
        // 3, which the enabled 2024 staff from saveStaff also has.
        DynamicObject staff = staff("2024年人力编制（上海）", "10");
        entry(staff, "bentryentity", "buseorg", ORGS.get(3L));
        new HRBaseServiceHelper("haos_staff").save(new DynamicObject[]{staff});
        new OrgStaffSaveService().save(new DynamicObject[]{staff});
        // This runs only after both saves, so the bill and its details are already stored when the
        // validator runs.
        run(new OrgStaffEnableValidator(), "enable", staff);
    }

    /**
     * 编制规则配置保存校验：华东公司（含下级）与其下级上海分部的组织范围重合
     */
    private static void saveRuleConfig() throws ParseException {
        System.out.println("== 编制规则配置保存校验 ==");
        save("bos_coderule", "bizobject", "haos_staff");
        DynamicObject config = save("haos_staffruleconfig", "org", ORGS.get(1L), "year", date("2024-01-01"), "enable", "0");
        for (long orgId : new long[]{2L, 3L}) {
            // Org 2 gets includesub true and org 3 false. The nested staffruleorg row is added to
            // each of these rows, not to config, because entry works on any parent.
            DynamicObject entry = entry(config, "entryentity", "includesub", orgId == 2L);
            entry(entry, "staffruleorg", "fbasedataid", ORGS.get(orgId));
        }
        run(new OrgStaffRuleConfigValidator(), "save", config);
    }

    /**
     * 调度同步占编信息任务，按人员同步，组织的参数
     */
    private static void syncOccupancy() throws ParseException {
        System.out.println("== 同步占编信息 ==");
        // 不占编规则：用工关系类型为实习（9）的人员不占编
        save("hrcs_rule", "scene", "haos_staffnotoccupy", "field", "laborreltype", "compare", "=", "value", 9L);
        List<DynamicObject> relations = new ArrayList<>();
        // Persons run from 1 to 1001. Even ids (500 of them) go to org 2 and odd ids (501) to org
        // 3. Only person 7, in org 3, gets labor relation type 9, the value in the rule saved
        // above.
        for (long person = 1; person <= 1001; person++) {
            relations.add(save("hrpi_empposorgrel", "person", person, "adminorg", ORGS.get(person % 2 == 0 ? 2L : 3L),
                    "position", 10L, "job", 20L, "laborreltype", person == 7 ? 9L : 1L,
                    "startdate", date("2023-01-01"), "enddate", date("2999-12-31")));
        }
        ISyncPersonStaffService syncService = new SyncPersonStaffServiceImpl();
        syncService.dispatchSyncSpecialRuleStaffTask(1L, "rule-1", null, null, date("2024-01-01"));
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("haos_orgusestaffdetail");
        for (long useOrgId : new long[]{2L, 3L}) {
            System.out.println(ORGS.get(useOrgId).getString("name") + " 占编明细: "
                    + detailHelper.query("id", new QFilter("useorg", "=", useOrgId).toArray()).length + " 条");
        }
        // This takes the most recently dispatched job. If none was ever dispatched, get(-1) throws
        // IndexOutOfBoundsException.
        JobInfo job = JobForm.getDispatchedJobs().get(JobForm.getDispatchedJobs().size() - 1);
        System.out.println("任务参数: " + job.getParams() + "，异常: " + job.getError());
        System.out.println("进度: " + job.getTask().getProgressFeedbacks() + "，自定义数据: " + job.getTask().getCustomData());

        System.out.println("== 按人员同步 ==");
        // relations.get(0) is person 1, the first one the loop added. Person 1 moves from org 3 to
        // org 2 with position 11 and is saved again before only that person is synced as of
        // 2024-06-01.
        DynamicObject relation = relations.get(0);
        relation.set("adminorg", ORGS.get(2L));
        relation.set("position", 11L);
        new HRBaseServiceHelper("hrpi_empposorgrel").save(new DynamicObject[]{relation});
        new SyncPersonStaffApplicationImpl().doSyncByPersonId(Collections.singletonList(1L), date("2024-06-01"), false);
        printRows("haos_orgusestaffdetail", new QFilter("person", "=", 1L), "useorg, stafftype, bsed");

        System.out.println("== 组织的参数 ==");
        // The parameter for org 1 is saved before the rule for org 1 is requested below.
        save("bos_sysparameter", "org", 1L, "params", Collections.singletonMap("staffcontrol", "1"));
        System.out.println("集团: " + syncService.getSystemParameterRule(1L));
    }

    /**
     * 行政组织架构查询
     */
    private static void queryAdminOrgStruct() throws ParseException {
        System.out.println("== 行政组织架构查询 ==");
        AdminOrgStructRepository repository = AdminOrgStructRepository.getInstance();
        // A!B is matched as a prefix, so both the A!B (org 2) and A!B!C (org 3) structure rows,
        // current and non-current, can match.
        for (DynamicObject row : repository.queryOriginStructInfoLikeStructLongNum("adminorg.name as name, structlongnumber",
                Collections.singletonList("A!B"))) {
            System.out.println("长编码以 A!B 开头: " + row.getString("name") + " " + row.getString("structlongnumber"));
        }
        // Of org 2's three structure records, only the A!D!B one, dated 2020 to 2022, lies in
        // 2021.
        repository.queryHisColByBoDate(Collections.singleton(2L), date("2021-01-01"), date("2021-12-31"))
                .forEach(row -> System.out.println("华东公司 2021 年的架构: " + row.getString("structlongnumber")));
        // Each result row is looked up by adminorg.id in ORGS, so an id outside 1 to 4 would throw
        // NullPointerException here.
        repository.queryHisColBySLN(Collections.singleton("A!D"), Collections.emptySet(), date("2021-06-30"), date("2021-06-30"))
                .forEach(row -> System.out.println("2021-06-30 华南公司及下级: " + ORGS.get(row.getLong("adminorg.id")).getString("name")
                        + " " + row.getString("structlongnumber")));
    }

    /**
     * The org record is created and cached on the first call for an id, so name is ignored on
     * later calls for that id. Every call saves one new haos_adminstruct row.
     */
    private static void adminOrg(long id, String name, String structLongNumber, String isCurrentVersion,
                                 String bsed, String bsled) throws ParseException {
        DynamicObject org = ORGS.get(id);
        if (org == null) {
            org = new DynamicObject("haos_adminorg");
            org.set("id", id);
            org.set("boid", id);
            org.set("name", name);
            // number is the last character of the long number; for example, A!D!B gives B. This
            // holds only while each segment is one letter.
            org.set("number", structLongNumber.substring(structLongNumber.length() - 1));
            new HRBaseServiceHelper("haos_adminorg").save(new DynamicObject[]{org});
            ORGS.put(id, org);
        }
        DynamicObject struct = new DynamicObject("haos_adminstruct");
        struct.set("adminorg", org);
        struct.set("structproject", AdminOrgConstants.ADMINORG_STRUCT);
        struct.set("structlongnumber", structLongNumber);
        // The level is the segment count; for example, A!B!C splits into three parts, giving level
        // 3.
        struct.set("level", structLongNumber.split("!").length);
        struct.set("iscurrentversion", isCurrentVersion);
        // A range ending before now gets "2", otherwise "1". So 2022-12-31 gives "2" and
        // 2999-12-31 gives "1".
        struct.set("datastatus", date(bsled).before(new Date()) ? "2" : "1");
        struct.set("initstatus", "2");
        struct.set("enable", "1");
        struct.set("bsed", date(bsed));
        struct.set("bsled", date(bsled));
        new HRBaseServiceHelper("haos_adminstruct").save(new DynamicObject[]{struct});
    }

    /**
     * Every staff bill is for org 1 and year 2024-01-01; only name and enable vary.
     */
    private static DynamicObject staff(String name, String enable) throws ParseException {
        DynamicObject staff = new DynamicObject("haos_staff");
        staff.set("name", name);
        staff.set("org", ORGS.get(1L));
        staff.set("year", date("2024-01-01"));
        staff.set("enable", enable);
        return staff;
    }

    /**
     * The new row's entity name equals the collection name. getDynamicObjectCollection stores the
     * collection on the parent when it is missing, so repeated calls append to the same list.
     */
    private static DynamicObject entry(DynamicObject parent, String entryName, String field, Object value) {
        DynamicObject entry = new DynamicObject(entryName);
        entry.set(field, value);
        parent.getDynamicObjectCollection(entryName).add(entry);
        return entry;
    }

    /**
     * fieldValues alternate name and value. An odd count throws ArrayIndexOutOfBoundsException,
     * and a non-String name throws ClassCastException. The method returns the first record that
     * the helper's save gives back.
     */
    private static DynamicObject save(String entityName, Object... fieldValues) {
        DynamicObject dyn = new DynamicObject(entityName);
        for (int i = 0; i < fieldValues.length; i += 2) {
            dyn.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return new HRBaseServiceHelper(entityName).save(new DynamicObject[]{dyn})[0];
    }

    /**
     * 像平台那样运行操作校验器，打印校验信息
     */
    private static void run(AbstractValidator validator, String operateKey, DynamicObject bill) {
        // Each run wraps exactly one data package. Every caller passes a new validator, so
        // messages from earlier runs do not carry over.
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(bill)});
        validator.setOperateKey(operateKey);
        validator.validate();
        // Prints 通过 when no package has errors, or else all of the message lists.
        System.out.println(validator.getClass().getSimpleName() + "（" + operateKey + "）: "
                + (validator.getErrorMessages().isEmpty() ? "通过" : validator.getErrorMessages().values()));
    }

    private static void printRows(String entityName, String fields) {
        printRows(entityName, null, fields);
    }

    private static void printRows(String entityName, QFilter filter, String fields) {
        // When printRows is called without a filter, the query gets a one-element array holding
        // null.
        for (DynamicObject row : new HRBaseServiceHelper(entityName).queryOriginalArray(fields, new QFilter[]{filter})) {
            // fields must be separated by exactly a comma and a space, the same string the query
            // used, so each name can be read back from the row.
            System.out.println(entityName + ": " + Arrays.stream(fields.split(", "))
                    .map(field -> field + "=" + (row.get(field) instanceof Date ? FORMAT.format(row.get(field)) : row.get(field)))
                    .collect(Collectors.joining(", ")));
        }
    }

    private static Date date(String text) throws ParseException {
        return HRDateTimeUtils.parseDate(text);
    }
}
