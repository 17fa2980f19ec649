/*
 * Tests OrgStaffRuleConfigValidator with operate key "save" on haos_staffruleconfig records. setUp
 * stores a current admin-structure row for each of orgs 1 to 4, with the long numbers from
 * LONG_NUMBERS, and a haos_staff code rule. Each config holds entries, and each entry has an
 * optional referenced staff, an include-subordinates flag and one rule org. Configs are built in
 * memory and saved only where a test needs existing ones. The tests cover overlapping org ranges,
 * a second config for the same org and year, and the code rule needed by rows without a staff.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制规则配置保存校验。组织：1 集团（1）、2 研发部（1!2）、3 研发一组（1!2!3）、4 销售部（1!4）
 */
public class OrgStaffRuleConfigValidatorTest {

    /**
     * Indexed by org id; index 0 is an unused placeholder, so ids 1 to 4 map directly.
     */
    private static final String[] ORG_NAMES = {"", "集团", "研发部", "研发一组", "销售部"};
    /**
     * Each path lists an org's ancestors joined by "!". 1!2!3 starts with 1!2, so org 3 lies under
     * org 2. 1!2 does not start with 1!4, so org 2 does not lie under org 4.
     */
    private static final String[] LONG_NUMBERS = {"", "1", "1!2", "1!2!3", "1!4"};
    /**
     * Expected when org 3 falls inside a range that takes org 2 with its subordinates.
     */
    private static final String SUB_OF_RD = "组织范围重合，“研发一组”为“研发部”的下级，请修改。";

    @Before
    public void setUp() {
        MemoryStore.clear();
        // One structure row per org, each marked as the current version with data status "1" under
        // AdminOrgConstants.ADMINORG_STRUCT.
        for (long orgId = 1; orgId <= 4; orgId++) {
            DynamicObject struct = new DynamicObject("haos_adminstruct");
            struct.set("adminorg", org(orgId));
            struct.set("structlongnumber", LONG_NUMBERS[(int) orgId]);
            struct.set("structproject", AdminOrgConstants.ADMINORG_STRUCT);
            struct.set("iscurrentversion", "1");
            struct.set("datastatus", "1");
            new HRBaseServiceHelper("haos_adminstruct").save(new DynamicObject[]{struct});
        }
        // The rule has no org, which the CodeRuleServiceHelper stub treats as applying to every
        // org, so isExist holds for haos_staff until a test deletes it.
        DynamicObject codeRule = new DynamicObject("bos_coderule");
        codeRule.set("bizobject", "haos_staff");
        new HRBaseServiceHelper("bos_coderule").save(new DynamicObject[]{codeRule});
    }

    @Test
    public void newRangeUnderNewRangeWithSubIsRejected() {
        // Org 2 with subordinates and org 3 in another row: 1!2!3 falls under 1!2, so this config
        // is rejected.
        ExtendedDataEntity overlapping = config(11L, 1L, 2024, "0",
                entry(null, true, 2L), entry(null, false, 3L));
        // Org 4 with subordinates and org 2: 1!2 is not under 1!4, so this config passes.
        ExtendedDataEntity disjoint = config(12L, 4L, 2024, "0",
                entry(null, true, 4L), entry(null, false, 2L));

        Map<ExtendedDataEntity, List<String>> errors = validate(overlapping, disjoint);

        assertEquals(Collections.singletonList(SUB_OF_RD), errors.get(overlapping));
        assertNull(errors.get(disjoint));
    }

    @Test
    public void newRangeUnderExistingRangeWithSubIsRejectedAndDisabledStaffIgnored() {
        // The first row points at enabled staff 501 and covers org 2 with subordinates, so the new
        // org 3 row overlaps it. The third row covers org 1 with subordinates, which would overlap
        // both, but its staff 502 is disabled, so only one overlap message is expected.
        ExtendedDataEntity config = config(13L, 1L, 2024, "0",
                entry(staff(501L, "1"), true, 2L), entry(null, false, 3L), entry(staff(502L, "0"), true, 1L));

        assertEquals(Collections.singletonList(SUB_OF_RD), validate(config).get(config));
    }

    @Test
    public void secondConfigForOrgAndYearIsRejected() {
        // Stored enabled config for org 1 in 2024; the other two configs are checked against it.
        ExtendedDataEntity enabled = config(0L, 1L, 2024, "1");
        save(enabled);
        // Disabled, yet still rejected, because org 1 already has an enabled config for 2024.
        ExtendedDataEntity sameYear = config(14L, 1L, 2024, "0");
        ExtendedDataEntity otherYear = config(15L, 1L, 2025, "0");

        Map<ExtendedDataEntity, List<String>> errors = validate(sameYear, enabled, otherYear);

        List<String> repeated = Collections.singletonList("“集团”在“2024”内已配置编制规则，不可重复配置。");
        assertEquals(repeated, errors.get(sameYear));
        // The stored copy of enabled does not count against enabled itself.
        assertNull(errors.get(enabled));
        // Org 1 has no config for 2025, so this config passes.
        assertNull(errors.get(otherYear));

        // A second stored enabled config for org 1 and 2024, separate from enabled, now makes
        // enabled itself a repeat.
        save(config(0L, 1L, 2024, "1"));
        assertEquals(repeated, validate(enabled).get(enabled));

        // 已启用的配置改到该组织另一已启用配置的年度
        ExtendedDataEntity moved = config(0L, 4L, 2024, "1");
        save(moved);
        save(config(0L, 4L, 2025, "1"));
        // The new year is set in memory only and not saved, so the validator must read the
        // record's own year; 2025 already holds the other stored enabled org 4 config.
        moved.getDataEntity().set("year", new GregorianCalendar(2025, 0, 1).getTime());
        assertEquals(Collections.singletonList("“销售部”在“2025”内已配置编制规则，不可重复配置。"), validate(moved).get(moved));

        // 同一次提交中同组织同年度的两个启用配置
        ExtendedDataEntity first = config(0L, 2L, 2024, "1");
        ExtendedDataEntity second = config(0L, 2L, 2024, "1");
        // Neither config is stored, so the repeat is found within the batch, and both records get
        // the message.
        errors = validate(first, second);
        List<String> repeatedInBatch = Collections.singletonList("“研发部”在“2024”内已配置编制规则，不可重复配置。");
        assertEquals(repeatedInBatch, errors.get(first));
        assertEquals(repeatedInBatch, errors.get(second));
    }

    @Test
    public void rowWithoutStaffNeedsCodeRule() {
        // With no filter every code rule is deleted, so isExist is false for haos_staff.
        new HRBaseServiceHelper("bos_coderule").deleteByFilter(new QFilter[0]);
        // The rows for orgs 3 and 4 have no referenced staff and need the code rule. No row
        // includes subordinates, so no overlap message is mixed in.
        ExtendedDataEntity newStaffRow = config(16L, 1L, 2024, "0", entry(staff(501L, "1"), false, 2L),
                entry(null, false, 3L), entry(null, false, 4L));
        // Every row refers to an existing staff, so the missing code rule does not matter.
        ExtendedDataEntity staffRowsOnly = config(17L, 4L, 2024, "0", entry(staff(502L, "1"), false, 4L));

        Map<ExtendedDataEntity, List<String>> errors = validate(newStaffRow, staffRowsOnly);

        assertEquals(Collections.singletonList("请先启用编制信息的编码规则。"), errors.get(newStaffRow));
        assertNull(errors.get(staffRowsOnly));
    }

    /**
     * A new validator per call; the returned map gives null for a config with no error.
     */
    private static Map<ExtendedDataEntity, List<String>> validate(ExtendedDataEntity... configs) {
        OrgStaffRuleConfigValidator validator = new OrgStaffRuleConfigValidator();
        validator.setDataEntities(configs);
        validator.setOperateKey("save");
        validator.validate();
        return validator.getErrorMessages();
    }

    /**
     * Stores the config so that later validations see it as existing.
     */
    private static void save(ExtendedDataEntity config) {
        new HRBaseServiceHelper("haos_staffruleconfig").save(new DynamicObject[]{config.getDataEntity()});
    }

    /**
     * Builds an unsaved config with the given id, org, January 1 of the year and enable flag "1"
     * or "0", and appends the entries to entryentity. Tests pass id 0 for configs they save and
     * distinct ids for the others.
     */
    private static ExtendedDataEntity config(long id, long orgId, int year, String enable, DynamicObject... entries) {
        DynamicObject config = new DynamicObject("haos_staffruleconfig");
        config.set("id", id);
        config.set("org", org(orgId));
        config.set("year", new GregorianCalendar(year, 0, 1).getTime());
        config.set("enable", enable);
        config.getDynamicObjectCollection("entryentity").addAll(Arrays.asList(entries));
        return new ExtendedDataEntity(config);
    }

    /**
     * An entry whose refstaff is null for a row that will create a new staff. The single rule org
     * goes into the staffruleorg collection through fbasedataid.
     */
    private static DynamicObject entry(DynamicObject refStaff, boolean includeSub, long orgId) {
        DynamicObject entry = new DynamicObject("haos_staffruleconfig.entryentity");
        entry.set("refstaff", refStaff);
        entry.set("includesub", includeSub);
        DynamicObject ruleOrg = new DynamicObject("haos_staffruleconfig.staffruleorg");
        ruleOrg.set("fbasedataid", org(orgId));
        entry.getDynamicObjectCollection("staffruleorg").add(ruleOrg);
        return entry;
    }

    /**
     * An unsaved staff reference carrying only id and enable ("1" enabled, "0" disabled).
     */
    private static DynamicObject staff(long id, String enable) {
        DynamicObject staff = new DynamicObject("haos_staff");
        staff.set("id", id);
        staff.set("enable", enable);
        return staff;
    }

    /**
     * An org reference whose name the expected messages quote, such as 集团 for id 1.
     */
    private static DynamicObject org(long orgId) {
        DynamicObject org = new DynamicObject("haos_adminorg");
        org.set("id", orgId);
        org.set("name", ORG_NAMES[(int) orgId]);
        return org;
    }
}
