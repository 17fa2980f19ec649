package kd.hr.haos.business.domain.service.impl.staff;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制保存入口：临时数据
 */
public class OrgStaffSaveServiceTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * 临时数据（enable 为 10）由分录去掉前缀写入，再次保存时整体替换；编制不再有使用组织、职务组织时其明细被删除
     */
    @Test
    public void tempStaffInfoIsWrittenAndDeletedWithoutEntries() {
        DynamicObject org = record("haos_adminorg", 1L);
        org.set("boid", 1L);
        save(org);
        DynamicObject dutyWorkRole = record("hbpm_dutyworkrole", 2L);
        save(dutyWorkRole);
        DynamicObject staff = record("haos_staff", 100L);
        staff.set("enable", "10");
        DynamicObject dutyOrgEntry = entry(staff, "aentryentity", "adutyorg", org);
        dutyOrgEntry.set("ayearstaffnum", 5);
        DynamicObject useOrgEntry = entry(staff, "bentryentity", "buseorg", org);
        entry(useOrgEntry, "centryentity", "cdutyworkrole", dutyWorkRole);

        new OrgStaffSaveService().save(new DynamicObject[]{staff});
        new OrgStaffSaveService().save(new DynamicObject[]{staff});

        assertEquals(1, query("haos_dutyorgdetail").length);
        assertEquals(1, query("haos_useorgdetail").length);
        assertEquals(1, query("haos_muldimendetail").length);
        assertEquals(5, query("haos_dutyorgdetail")[0].getInt("yearstaffnum"));
        assertEquals(1L, query("haos_useorgdetail")[0].getLong("useorgbo"));
        DynamicObject mulDimenRow = query("haos_muldimendetail")[0];
        assertEquals(2L, mulDimenRow.getLong("dutyworkrole.id"));
        assertEquals(100L, mulDimenRow.getLong("staff.id"));

        staff.getDynamicObjectCollection("aentryentity").clear();
        staff.getDynamicObjectCollection("bentryentity").clear();
        new OrgStaffSaveService().save(new DynamicObject[]{staff});

        assertEquals(0, query("haos_dutyorgdetail").length);
        assertEquals(0, query("haos_useorgdetail").length);
        assertEquals(0, query("haos_muldimendetail").length);
    }

    private static DynamicObject record(String entityName, long id) {
        DynamicObject dyn = new DynamicObject(entityName);
        dyn.set("id", id);
        return dyn;
    }

    private static DynamicObject entry(DynamicObject parent, String entryName, String field, DynamicObject value) {
        DynamicObject entry = new DynamicObject(entryName);
        entry.set(field, value);
        parent.getDynamicObjectCollection(entryName).add(entry);
        return entry;
    }

    private static void save(DynamicObject dyn) {
        new HRBaseServiceHelper(dyn.getDynamicObjectType().getName()).save(new DynamicObject[]{dyn});
    }

    private static DynamicObject[] query(String entityName) {
        return new HRBaseServiceHelper(entityName).query("id", null);
    }
}
