/*
 * Tests OrgStaffSaveValidator and OrgStaffSaveService on one haos_staff record with id 100 under
 * the 集团 org. setUp empties the in-memory store and saves three admin orgs whose boid equals their
 * id. The staff carries duty-org entries (aentryentity) and use-org entries (bentryentity); under
 * each use-org entry sit duty-work-role entries (centryentity) and job entries (dentryentity).
 * Saving writes these to haos_dutyorgdetail, haos_useorgdetail and haos_muldimendetail. The tests
 * check validation messages and how repeated saves keep, update or delete those detail rows.
 * Permission records and sync tags are set within a test and removed before it ends.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.service.impl.staff.OrgStaffSaveService;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制保存校验及保存
 */
public class OrgStaffSaveValidatorTest {

    /**
     * A fixed id lets the staff sync tag be set before the record is built.
     */
    private static final long STAFF_ID = 100L;

    /**
     * The three admin orgs that setUp saves, with ids and boids 1, 2 and 3.
     */
    private DynamicObject group;
    private DynamicObject east;
    private DynamicObject south;

    @Before
    public void setUp() {
        MemoryStore.clear();
        group = adminOrg(1L, "集团");
        east = adminOrg(2L, "华东公司");
        south = adminOrg(3L, "华南公司");
    }

    /**
     * 校验通过后保存，明细按分录写入；只改一个数值再次保存时，原有明细就地更新而不新增；
     * 移除的使用组织连同其多维度明细被删除，但当前用户无权限的明细保留
     */
    @Test
    public void validStaffIsSavedAndUpdatedInPlace() {
        // The role and job records are stored so that the nested entries refer to saved data.
        DynamicObject dutyWorkRole = save(record("hbpm_dutyworkrole", 21L, "经理"));
        DynamicObject job = save(record("hbjm_jobhr", 31L, "工程师"));
        DynamicObject staff = staff();
        // The duty org 集团 sits at long number A with a yearly staff number of 10.
        DynamicObject dutyOrgEntry = entry(staff, "aentryentity", "adutyorg", group);
        dutyOrgEntry.set("astructlongnumber", "A");
        dutyOrgEntry.set("ayearstaffnum", 10);
        // The 华东公司 use org sits at A!B under A and gets one role entry and one job entry. The 华南公司
        // use org sits at A!C and gets one job entry, so three haos_muldimendetail rows are
        // expected.
        DynamicObject eastEntry = entry(staff, "bentryentity", "buseorg", east);
        eastEntry.set("bstructlongnumber", "A!B");
        entry(eastEntry, "centryentity", "cdutyworkrole", dutyWorkRole);
        entry(eastEntry, "dentryentity", "djob", job);
        DynamicObject southEntry = entry(staff, "bentryentity", "buseorg", south);
        southEntry.set("bstructlongnumber", "A!C");
        entry(southEntry, "dentryentity", "djob", job);

        assertEquals(Collections.emptyList(), validate(staff));
        new OrgStaffSaveService().save(new DynamicObject[]{staff});

        DynamicObject[] dutyOrgRows = query("haos_dutyorgdetail");
        assertEquals(10, dutyOrgRows[0].getInt("yearstaffnum"));
        assertEquals(1L, dutyOrgRows[0].getLong("dutyorg.id"));
        // useorgbo holds the boids of the use orgs, which equal their ids here, so the set is {2,
        // 3}.
        assertEquals(set(2L, 3L), Arrays.stream(query("haos_useorgdetail")).map(row -> row.getLong("useorgbo"))
            .collect(Collectors.toSet()));
        assertEquals(3, query("haos_muldimendetail").length);
        // The ids of every detail row, kept to show that later saves keep the same rows.
        Set<Long> rowIds = allRowIds();

        // Only this value changes; the second save must update the existing duty-org row rather
        // than add a new one.
        dutyOrgEntry.set("ayearstaffnum", 12);
        new OrgStaffSaveService().save(new DynamicObject[]{staff});

        // Same ids after the save means that no row was deleted or added. The use-org rows take 集团
        // (id 1) as their duty org, because A is the nearest ancestor of both A!B and A!C.
        assertEquals(rowIds, allRowIds());
        assertEquals(12, query("haos_dutyorgdetail")[0].getInt("yearstaffnum"));
        // 使用组织取长编码最近上级的职务组织
        assertEquals(set(1L), Arrays.stream(query("haos_useorgdetail")).map(row -> row.getLong("dutyorg.id"))
            .collect(Collectors.toSet()));

        // 华南公司 is removed from the entry list.
        staff.getDynamicObjectCollection("bentryentity").remove(southEntry);
        // A permission record for the current user and org 2 only, so org 3, whose rows would be
        // deleted, is not visible to this user.
        DynamicObject permOrg = record("perm_userorg", 0L, null);
        permOrg.set("user", RequestContext.get().getCurrUserId());
        permOrg.set("org", 2L);
        save(permOrg);
        new OrgStaffSaveService().save(new DynamicObject[]{staff});
        // The 华南公司 rows survive because the user has no permission on org 3.
        assertEquals(rowIds, allRowIds());

        // With no permission records the PermissionServiceHelper stub makes every org visible, so
        // this save deletes the 华南公司 rows.
        MemoryStore.delete("perm_userorg", null);
        new OrgStaffSaveService().save(new DynamicObject[]{staff});
        assertEquals(set(2L), Arrays.stream(query("haos_useorgdetail")).map(row -> row.getLong("useorgbo"))
            .collect(Collectors.toSet()));
        assertEquals(set(2L), Arrays.stream(query("haos_muldimendetail")).map(row -> row.getLong("useorg.id"))
            .collect(Collectors.toSet()));
        // The two remaining rows are 华东公司's role and job rows.
        assertEquals(2, query("haos_muldimendetail").length);
    }

    @Test
    public void repeatedUseOrgIsRejected() {
        DynamicObject staff = staff();
        // The same org is added twice as a use org; the expected message names it once.
        entry(staff, "bentryentity", "buseorg", east);
        entry(staff, "bentryentity", "buseorg", east);

        assertEquals(Collections.singletonList("使用组织“华东公司”重复。"), validate(staff));
    }

    /**
     * 组织或编制同步中时，仅在需要同步（有新的分录或分录缺少明细）时提示
     */
    @Test
    public void syncingIsRejectedOnlyWhenSyncIsNeeded() {
        SyncPersonStaffServiceImpl syncService = new SyncPersonStaffServiceImpl();
        // Both the org and the staff sync tag are on for the whole test; finally clears them even
        // when an assertion fails.
        syncService.cacheSyncIngTag(1L, true);
        syncService.cacheStaffSyncIngTag(STAFF_ID, true);
        try {
            DynamicObject staff = staff();
            // A new entry with no id and no detail row means a sync is needed, so both messages
            // appear, org first.
            DynamicObject useOrgEntry = entry(staff, "bentryentity", "buseorg", east);
            assertEquals(Arrays.asList("组织体系管理组织下存在未完成的同步任务。", "编制信息存在未完成的占编数据同步任务。"),
                validate(staff));

            // Giving the entry an id that matches a stored haos_useorgdetail row means no sync is
            // needed, so the tags no longer cause errors.
            useOrgEntry.set("id", 500L);
            save(record("haos_useorgdetail", 500L, null));
            assertEquals(Collections.emptyList(), validate(staff));
        } finally {
            syncService.cacheSyncIngTag(1L, false);
            syncService.cacheStaffSyncIngTag(STAFF_ID, false);
        }
    }

    /**
     * Flattens every entity's messages into one list. With a single entity this is that entity's
     * list in order, and it is empty when validation passes.
     */
    private static List<String> validate(DynamicObject staff) {
        OrgStaffSaveValidator validator = new OrgStaffSaveValidator();
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(staff)});
        validator.setOperateKey("save");
        validator.validate();
        return validator.getErrorMessages().values().stream().flatMap(List::stream).collect(Collectors.toList());
    }

    /**
     * Builds an unsaved, enabled staff with the fixed id 100 under the 集团 org.
     */
    private DynamicObject staff() {
        DynamicObject staff = record("haos_staff", STAFF_ID, "研发编制");
        staff.set("org", group);
        staff.set("enable", "1");
        return staff;
    }

    /**
     * Sets boid to the id, so boid and id match for every test org, and saves the org.
     */
    private static DynamicObject adminOrg(long id, String name) {
        DynamicObject org = record("haos_adminorg", id, name);
        org.set("boid", id);
        return save(org);
    }

    /**
     * A record with the given id and name; the name may be null where it is not used.
     */
    private static DynamicObject record(String entityName, long id, String name) {
        DynamicObject dyn = new DynamicObject(entityName);
        dyn.set("id", id);
        dyn.set("name", name);
        return dyn;
    }

    /**
     * The entry object takes the collection's name as its entity name, gets the one field, and is
     * appended to the parent's collection. Passing a use-org entry as the parent builds the nested
     * role and job entries.
     */
    private static DynamicObject entry(DynamicObject parent, String entryName, String field, DynamicObject value) {
        DynamicObject entry = new DynamicObject(entryName);
        entry.set(field, value);
        parent.getDynamicObjectCollection(entryName).add(entry);
        return entry;
    }

    /**
     * The entity name comes from the object's own type; returns the first saved object.
     */
    private static DynamicObject save(DynamicObject dyn) {
        return new HRBaseServiceHelper(dyn.getDynamicObjectType().getName()).save(new DynamicObject[]{dyn})[0];
    }

    /**
     * Called here with a null filter to read every row of the entity.
     */
    private static DynamicObject[] query(String entityName) {
        return new HRBaseServiceHelper(entityName).query("id", null);
    }

    /**
     * All row ids across the three detail tables. Equal sets before and after a save show that
     * rows were updated in place and none were added or removed.
     */
    private static Set<Long> allRowIds() {
        return Arrays.stream(new String[]{"haos_dutyorgdetail", "haos_useorgdetail", "haos_muldimendetail"})
            .flatMap(entityName -> Arrays.stream(query(entityName))).map(row -> row.getLong("id"))
            .collect(Collectors.toSet());
    }

    private static Set<Long> set(Long... ids) {
        return Arrays.stream(ids).collect(Collectors.toSet());
    }
}
