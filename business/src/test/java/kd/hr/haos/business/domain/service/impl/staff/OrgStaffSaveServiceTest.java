/*
 * Tests OrgStaffSaveService and the duty-org and use-org save chains against an in-memory store.
 * Staffs are built in memory with prefixed entries and saved through the service. The resulting
 * detail entities are read back to check prefix removal, replacement and deletion.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.hr.haos.business.service.staff.bean.StaffHisParamBO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制保存入口：临时数据
 */
public class OrgStaffSaveServiceTest {

    @Before
    public void setUp() {
        // Each test starts from an empty store.
        MemoryStore.clear();
    }

    /**
     * 临时数据（enable 为 10）由分录去掉前缀写入，再次保存时整体替换；编制不再有使用组织、职务组织时其明细被删除
     */
    @Test
    public void tempStaffInfoIsWrittenAndDeletedWithoutEntries() {
        DynamicObject org = adminOrg(1L);
        DynamicObject dutyWorkRole = save(record("hbpm_dutyworkrole", 2L));
        DynamicObject staff = record("haos_staff", 100L);
        // The value "10" marks the staff as temporary data.
        staff.set("enable", "10");
        DynamicObject dutyOrgEntry = entry(staff, "aentryentity", "adutyorg", org);
        // Expected back as "yearstaffnum" once the prefix is removed.
        dutyOrgEntry.set("ayearstaffnum", 5);
        DynamicObject useOrgEntry = entry(staff, "bentryentity", "buseorg", org);
        entry(useOrgEntry, "centryentity", "cdutyworkrole", dutyWorkRole);

        new OrgStaffSaveService().save(new DynamicObject[]{staff});
        // Saving twice still leaves one row per detail entity, so a later save replaces the
        // earlier one rather than appending.
        new OrgStaffSaveService().save(new DynamicObject[]{staff});

        assertEquals(1, query("haos_dutyorgdetail").length);
        assertEquals(1, query("haos_useorgdetail").length);
        assertEquals(1, query("haos_muldimendetail").length);
        assertEquals(5, query("haos_dutyorgdetail")[0].getInt("yearstaffnum"));
        // The use-org detail carries the org's boid, 1.
        assertEquals(1L, query("haos_useorgdetail")[0].getLong("useorgbo"));
        DynamicObject mulDimenRow = query("haos_muldimendetail")[0];
        assertEquals(2L, mulDimenRow.getLong("dutyworkrole.id"));
        assertEquals(100L, mulDimenRow.getLong("staff.id"));

        // Clearing the use-org entries also drops the centryentity rows nested under them, so the
        // multi-dimension detail must go as well.
        staff.getDynamicObjectCollection("aentryentity").clear();
        staff.getDynamicObjectCollection("bentryentity").clear();
        new OrgStaffSaveService().save(new DynamicObject[]{staff});

        assertEquals(0, query("haos_dutyorgdetail").length);
        assertEquals(0, query("haos_useorgdetail").length);
        assertEquals(0, query("haos_muldimendetail").length);
    }

    /**
     * 链路一次处理多个编制：各编制库中的明细按原有 id 识别，使用组织取本编制长编码最近上级的职务组织
     */
    @Test
    public void chainsKeepEachStaffOfOneBatch() {
        DynamicObject group = adminOrg(1L);
        DynamicObject east = adminOrg(2L);
        DynamicObject south = adminOrg(3L);
        DynamicObject north = adminOrg(4L);
        // East staff: duty org 2 at "A!B", use org 3 at "A!B!C". Group staff: duty org 1 at "A",
        // use org 4 at "A!D".
        DynamicObject eastStaff = staff(100L, east, "A!B", south, "A!B!C");
        DynamicObject groupStaff = staff(200L, group, "A", north, "A!D");
        // Each staff is saved on its own first, so both have details in the store before the
        // chains run.
        new OrgStaffSaveService().save(new DynamicObject[]{eastStaff});
        new OrgStaffSaveService().save(new DynamicObject[]{groupStaff});

        DynamicObject[] staffs = {eastStaff, groupStaff};
        DutyOrgInfoSaveChain dutyOrgChain = new DutyOrgInfoSaveChain(staffs);
        UseOrgInfoSaveChain useOrgChain = new UseOrgInfoSaveChain(staffs);
        // Both links are set: the duty-org chain passes on to the use-org chain, and the use-org
        // chain can reach back to the duty-org chain.
        dutyOrgChain.setNextStaffSaveService(useOrgChain);
        useOrgChain.setPreStaffSaveService(dutyOrgChain);
        List<StaffHisParamBO> staffHisParamBOs = new ArrayList<>();
        // Runs both chains over the two staffs and collects what each would save into
        // staffHisParamBOs.
        dutyOrgChain.invokeStaffSave(staffs, staffHisParamBOs);

        // "A!B!C" has ancestors "A!B" and "A". "A" belongs to the other staff, so the east staff's
        // use org takes duty org 2.
        assertEquals(2L, eastStaff.getDynamicObjectCollection("bentryentity").get(0).getLong("bdutyorg.id"));
        // 两个编制未改的职务组织明细都不再保存
        assertTrue(staffHisParamBOs.stream().filter(bo -> "haos_dutyorgdetail".equals(bo.getEntityName()))
            .allMatch(bo -> bo.getDyns().isEmpty()));
    }

    private static DynamicObject adminOrg(long id) {
        DynamicObject org = record("haos_adminorg", id);
        // boid equals id, so assertions on boid-based fields can use the same number.
        org.set("boid", id);
        return save(org);
    }

    private static DynamicObject staff(long id, DynamicObject dutyOrg, String dutyLongNumber, DynamicObject useOrg,
                                       String useLongNumber) {
        DynamicObject staff = record("haos_staff", id);
        staff.set("enable", "1");
        entry(staff, "aentryentity", "adutyorg", dutyOrg).set("astructlongnumber", dutyLongNumber);
        entry(staff, "bentryentity", "buseorg", useOrg).set("bstructlongnumber", useLongNumber);
        return staff;
    }

    private static DynamicObject record(String entityName, long id) {
        DynamicObject dyn = new DynamicObject(entityName);
        dyn.set("id", id);
        return dyn;
    }

    /**
     * Creates an entry row, sets one field, appends the row to the parent's collection of that
     * name, and returns it so callers can set more fields.
     */
    private static DynamicObject entry(DynamicObject parent, String entryName, String field, DynamicObject value) {
        DynamicObject entry = new DynamicObject(entryName);
        entry.set(field, value);
        parent.getDynamicObjectCollection(entryName).add(entry);
        return entry;
    }

    private static DynamicObject save(DynamicObject dyn) {
        new HRBaseServiceHelper(dyn.getDynamicObjectType().getName()).save(new DynamicObject[]{dyn});
        return dyn;
    }

    /**
     * Reads every row of the entity with its id field.
     */
    private static DynamicObject[] query(String entityName) {
        return new HRBaseServiceHelper(entityName).query("id", null);
    }
}
