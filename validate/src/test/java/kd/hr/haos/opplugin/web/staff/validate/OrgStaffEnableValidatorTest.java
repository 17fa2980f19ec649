/*
 * Tests OrgStaffEnableValidator on haos_staff records that all belong to org ORG_ID and are stored
 * in the in-memory store. Each test builds and saves staff records and their use-org detail rows,
 * runs the validator with operate key "enable" on some of them, and compares the error messages
 * recorded for each entity. Records that are saved but not passed to validate act as already
 * stored data that the selected records are checked against. setUp empties the store. tearDown
 * switches off any sync tags a test turned on, so later tests start with both tags off.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制启用校验
 */
public class OrgStaffEnableValidatorTest {

    /**
     * The management org of every staff record built here; the org-level sync tag is set and
     * cleared under this id.
     */
    private static final long ORG_ID = 1L;

    /**
     * Used only to turn the org and staff sync tags on and off.
     */
    private final SyncPersonStaffServiceImpl syncService = new SyncPersonStaffServiceImpl();

    /**
     * Stays null unless a test turns on a staff sync tag; tearDown clears the tag only when this
     * is set.
     */
    private Long syncStaffId;

    @Before
    public void setUp() {
        // Records from an earlier test would otherwise count as stored, enabled staff and add
        // repeat or name errors.
        MemoryStore.clear();
    }

    @After
    public void tearDown() {
        // The org tag is cleared after every test, whether or not the test set it.
        syncService.cacheSyncIngTag(ORG_ID, false);
        if (syncStaffId != null) {
            syncService.cacheStaffSyncIngTag(syncStaffId, false);
        }
    }

    @Test
    public void useOrgRepeatedInEnabledStaffOrInSelectionIsRejected() {
        // Stored enabled staff for 2024 using org boid 100; it is not validated, only checked
        // against. B repeats boid 100 in the same year, C and D share boid 200 within the
        // selection, and E uses boid 100 in 2025.
        staff("A", 2024, "1", 100L);
        ExtendedDataEntity repeatStored = staff("B", 2024, "0", 100L);
        ExtendedDataEntity sameInSelection1 = staff("C", 2024, "0", 200L);
        ExtendedDataEntity sameInSelection2 = staff("D", 2024, "0", 200L, 300L);
        ExtendedDataEntity otherYear = staff("E", 2025, "0", 100L);

        Map<ExtendedDataEntity, List<String>> errors = validate(repeatStored, sameInSelection1, sameInSelection2, otherYear);

        // The message names the rejected record B and the year of the enabled staff it collides
        // with.
        assertEquals(Collections.singletonList("“B”中的使用组织存在已启用的人力编制（年份：2024），无需重复设置。"),
                errors.get(repeatStored));
        List<String> selectionRepeat = Collections.singletonList("所选编制信息中的“使用组织”重复，不能同时启用。");
        // Both records sharing boid 200 get the selection message once each; D's extra boid 300
        // adds no second error.
        assertEquals(selectionRepeat, errors.get(sameInSelection1));
        assertEquals(selectionRepeat, errors.get(sameInSelection2));
        // Boid 100 is free in 2025, so E has no entry at all: the year is part of the repeat
        // check.
        assertNull(errors.get(otherYear));
    }

    @Test
    public void nameUsedByEnabledStaffOrRepeatedInSelectionIsRejected() {
        // Enabled 2024 staff whose name the first selected record reuses with a different use org.
        staff("研发编制", 2024, "1", 100L);
        ExtendedDataEntity usedName = staff("研发编制", 2024, "0", 200L);
        // Two disabled 2025 records with the same name and different use orgs, so only the name
        // rule can reject them.
        ExtendedDataEntity sameName1 = staff("同名编制", 2025, "0", 300L);
        ExtendedDataEntity sameName2 = staff("同名编制", 2025, "0", 400L);

        Map<ExtendedDataEntity, List<String>> errors = validate(usedName, sameName1, sameName2);

        assertEquals(Collections.singletonList("名称已存在，请修改。"), errors.get(usedName));
        List<String> sameName = Collections.singletonList("不能同时启用名称相同的人力编制。");
        assertEquals(sameName, errors.get(sameName1));
        assertEquals(sameName, errors.get(sameName2));
    }

    @Test
    public void syncingOrgAndStaffAreRejected() {
        // A valid disabled staff with one use org, so the two sync messages are the only errors
        // expected.
        ExtendedDataEntity staff = staff("A", 2024, "0", 100L);
        // The id only exists after staff() has saved the record; it is kept so tearDown can clear
        // this staff's tag.
        syncStaffId = staff.getDataEntity().getLong("id");
        syncService.cacheSyncIngTag(ORG_ID, true);
        syncService.cacheStaffSyncIngTag(syncStaffId, true);

        Map<ExtendedDataEntity, List<String>> errors = validate(staff);

        // Both tags on give both messages, the org message before the staff message; assertEquals
        // on a list also checks this order.
        assertEquals(Arrays.asList("组织体系管理组织下存在未完成的同步任务。", "编制信息存在未完成的占编数据同步任务。"),
                errors.get(staff));
    }

    @Test
    public void staffWithoutValidUseOrgIsRejected() {
        // No use-org row at all.
        ExtendedDataEntity noRow = staff("A", 2024, "0");
        ExtendedDataEntity invalidRow = staff("B", 2024, "0");
        // The only row has data status "-2", the value
        // EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED holds in the stubs; such a row does not
        // count as valid, so B gets the same message as A.
        useOrgRow(invalidRow.getDataEntity(), 100L, "-2");

        Map<ExtendedDataEntity, List<String>> errors = validate(noRow, invalidRow);

        assertEquals(Collections.singletonList("“A”中无有效的组织数据，请添加。"), errors.get(noRow));
        assertEquals(Collections.singletonList("“B”中无有效的组织数据，请添加。"), errors.get(invalidRow));
    }

    /**
     * Each call uses a new validator, so errors from one call never carry into the next. The
     * returned map is keyed by the entity objects passed in, and gives null for an entity with no
     * error, which the assertNull checks rely on.
     */
    private static Map<ExtendedDataEntity, List<String>> validate(ExtendedDataEntity... staffs) {
        OrgStaffEnableValidator validator = new OrgStaffEnableValidator();
        validator.setDataEntities(staffs);
        validator.setOperateKey("enable");
        validator.validate();
        return validator.getErrorMessages();
    }

    /**
     * Builds a haos_staff record for ORG_ID with the year as January 1 of the given year
     * (GregorianCalendar months start at 0), saves it, then adds one valid use-org row (status
     * "1") per boid. enable is "1" for an enabled record and "0" otherwise; with no boids the
     * record has no use-org rows.
     */
    private static ExtendedDataEntity staff(String name, int year, String enable, long... useOrgBoIds) {
        DynamicObject staff = new DynamicObject("haos_staff");
        staff.set("name", name);
        staff.set("org", ref("haos_adminorg", ORG_ID));
        staff.set("year", new GregorianCalendar(year, 0, 1).getTime());
        staff.set("enable", enable);
        // Saving comes before the rows are added because it gives the record the id that useOrgRow
        // and the sync tag read.
        new HRBaseServiceHelper("haos_staff").save(new DynamicObject[]{staff});
        Arrays.stream(useOrgBoIds).forEach(boId -> useOrgRow(staff, boId, "1"));
        return new ExtendedDataEntity(staff);
    }

    /**
     * Stores a haos_useorgdetail row for the staff. The referenced org gets id boid + 1000 (boid
     * 100 gives id 1100) and carries the boid separately. The staff is referenced through a new
     * object that holds only its id.
     */
    private static void useOrgRow(DynamicObject staff, long useOrgBoId, String dataStatus) {
        DynamicObject useOrg = ref("haos_adminorg", useOrgBoId + 1000L);
        useOrg.set("boid", useOrgBoId);
        DynamicObject row = new DynamicObject("haos_useorgdetail");
        row.set("staff", ref("haos_staff", staff.getLong("id")));
        row.set("useorg", useOrg);
        row.set("datastatus", dataStatus);
        new HRBaseServiceHelper("haos_useorgdetail").save(new DynamicObject[]{row});
    }

    /**
     * A reference object that carries only an id; the QFilter stub compares references by their
     * id.
     */
    private static DynamicObject ref(String entityName, long id) {
        DynamicObject ref = new DynamicObject(entityName);
        ref.set("id", id);
        return ref;
    }
}
