/*
 * Tests AdminOrgStructRepository against an in-memory store of haos_adminstruct rows that is
 * rebuilt before every test. The fixture mixes current versions of struct project 1010 with one
 * history version, another project, an unfinished initialization, and project 3000 data that is
 * neither current nor enabled. Each assertion shows which of these rows a query keeps or drops.
 */
package kd.hr.haos.business.domain.repository.adorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class AdminOrgStructRepositoryTest {

    /**
     * The singleton repository, obtained once per test instance.
     */
    private final AdminOrgStructRepository repository = AdminOrgStructRepository.getInstance();

    @Before
    public void setUp() throws ParseException {
        // Clears the store so that ids from 101 on are unique in every test.
        MemoryStore.clear();
        // 行政组织架构 1010 的当前版本：A > B > C，另一根组织 D
        save(101, 1, "A", 1010L, "1", "1", "2", "1", "2020-01-01", "2999-12-31");
        // B's current version begins only on 2023-01-01, so before 2023 only history row 105 can
        // place B.
        save(102, 2, "A!B", 1010L, "1", "1", "2", "1", "2023-01-01", "2999-12-31");
        save(103, 3, "A!B!C", 1010L, "1", "1", "2", "1", "2020-01-01", "2999-12-31");
        save(104, 4, "D", 1010L, "1", "1", "2", "1", "2020-01-01", "2999-12-31");
        // B 的历史版本：2020 至 2022 在 D 之下
        save(105, 2, "D!B", 1010L, "0", "2", "2", "1", "2020-01-01", "2022-12-31");
        // 其他架构方案、初始化未完成、停用的数据
        save(106, 3, "A!B!C", 2000L, "1", "1", "2", "1", "2020-01-01", "2999-12-31");
        // Org 5 under A!B, with initstatus "1".
        save(107, 5, "A!B!E", 1010L, "1", "1", "1", "1", "2020-01-01", "2999-12-31");
        // Belongs to project 3000 and is neither current nor enabled.
        save(108, 3, "X!C", 3000L, "0", "1", "2", "0", "2020-01-01", "2999-12-31");
    }

    @Test
    public void queryOriginStructInfoLikeStructLongNumFindsOrgAndSubordinatesOfAdminStruct() {
        // "A!B" matches B itself (102) and C below it (103). Row 107 "A!B!E" and row 106 of
        // project 2000 are left out.
        DynamicObject[] rows = repository.queryOriginStructInfoLikeStructLongNum("id, adminorg, structlongnumber",
                Collections.singletonList("A!B"));

        assertEquals(new TreeSet<>(Arrays.asList(102L, 103L)), ids(rows));
        assertEquals(2L, Arrays.stream(rows).filter(row -> row.getLong("id") == 102L).findFirst().get().getLong("adminorg"));
        // An empty list of long numbers yields no rows.
        assertEquals(0, repository.queryOriginStructInfoLikeStructLongNum("id", Collections.emptyList()).length);
    }

    @Test
    public void historyQueriesTakeTheVersionInEffectAtTheDate() throws ParseException {
        Set<Long> orgB = Collections.singleton(2L);
        // B between 2021-01-01 and 2021-06-30 resolves to history row 105, which places it under
        // D.
        assertEquals("D!B", repository.queryHisColByBoDate(orgB, date("2021-01-01"), date("2021-06-30"))
                .get(0).getString("structlongnumber"));
        // No history version covers 2023, and this query does not return the current row 102.
        assertTrue(repository.queryHisColByBoDate(orgB, date("2023-01-01"), date("2023-06-30")).isEmpty());

        // Among history rows, only 105 "D!B" lies under "D" on 2021-01-01.
        assertEquals(new TreeSet<>(Collections.singletonList(105L)), ids(repository.queryHisColBySLN(
                Collections.singleton("D"), Collections.emptySet(), date("2021-01-01"), date("2021-01-01"))
                .toArray(new DynamicObject[0])));
        // The end date 2022-12-31 is inclusive. One day later, no version of org 2 in project 1010
        // matches.
        assertEquals(105L, repository.queryStructHisByIdAndProjId("id", 2L, date("2022-12-31"), 1010L).getLong("id"));
        assertNull(repository.queryStructHisByIdAndProjId("id", 2L, date("2023-01-01"), 1010L));
        // save derives the level from the segment count, so no row has level 9.
        assertEquals(0, repository.queryOriginalByLevelAndDate("id", 9, date("2019-12-31")).length);
    }

    @Test
    public void currentQueriesLeaveOutHistoryUnfinishedAndOtherProjects() throws ParseException {
        // Returns current versions of project 1010 only: history row 105 and projects 2000 and
        // 3000 are absent, while 107 is kept.
        assertEquals(new TreeSet<>(Arrays.asList(101L, 102L, 103L, 104L, 107L)),
                ids(repository.queryEffStructInfo("id")));
        // Org 2 gives its current row 102, not history row 105.
        assertEquals(102L, repository.queryCurrOneByOrgId("id", 2L, 1010L).getLong("id"));
        // Org 5 (row 107) is not returned, even though it was requested.
        assertEquals(new TreeSet<>(Arrays.asList(101L, 102L, 103L, 104L)), ids(repository.queryColByOrgAndStructProject(
                "id", new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L, 5L)), 1010L).toArray(new DynamicObject[0])));
        // 非行政组织架构方案只取启用的版本
        assertEquals(0, repository.queryStructHisByIdAndProjId("id", Collections.singletonList(3L), new Date(), 3000L).length);
        // The subordinate of "A!B" in project 1010 is the row for C.
        assertEquals("A!B!C", repository.querySubDyBySLN(Collections.singleton("A!B"), Collections.singleton(2L), 1010L)
                .getString("structlongnumber"));
        // 停用的当前版本不取
        save(109, 3, "X!C", 3000L, "1", "1", "2", "0", "2020-01-01", "2999-12-31");
        // Row 108 is not a current version either, so the prefix "X!" matches nothing in project
        // 3000.
        assertEquals(0, repository.queryOriginStructInfoLikeStructNumOrOrgIds("id", Collections.singletonList("X!"), null, 3000L, "id").length);
    }

    @Test
    public void deleteByStructProjectNotOrgKeepsTheOrg() {
        // Removes the project 1010 rows, except those of org 2.
        repository.deleteByStructProjectNotOrg(Collections.singleton(1010L), 2L);

        // Rows 102 and 105 survive as org 2, and 106 and 108 as other projects. Rows 101, 103, 104
        // and 107 are gone.
        assertEquals(new TreeSet<>(Arrays.asList(102L, 105L, 106L, 108L)),
                ids(new HRBaseServiceHelper("haos_adminstruct").queryOriginalArray("id", null)));
    }

    private static Set<Long> ids(DynamicObject[] rows) {
        // A TreeSet makes comparisons independent of query order.
        return Arrays.stream(rows).map(row -> row.getLong("id")).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Date date(String text) throws ParseException {
        return HRDateTimeUtils.parseDate(text);
    }

    /**
     * Saves one struct row with an admin org whose id and boid both equal orgId. The level is the
     * number of "!" segments, so "A!B!C" gives 3. Flags are stored as the strings passed in.
     */
    private static void save(long id, long orgId, String structLongNumber, Long structProjectId, String isCurrentVersion,
                             String dataStatus, String initStatus, String enable, String bsed, String bsled) throws ParseException {
        DynamicObject adminOrg = new DynamicObject("haos_adminorg");
        adminOrg.set("id", orgId);
        adminOrg.set("boid", orgId);
        DynamicObject struct = new DynamicObject("haos_adminstruct");
        struct.set("id", id);
        struct.set("adminorg", adminOrg);
        struct.set("structproject", structProjectId);
        struct.set("structlongnumber", structLongNumber);
        struct.set("level", structLongNumber.split("!").length);
        struct.set("iscurrentversion", isCurrentVersion);
        struct.set("datastatus", dataStatus);
        struct.set("initstatus", initStatus);
        struct.set("enable", enable);
        struct.set("bsed", date(bsed));
        struct.set("bsled", date(bsled));
        new HRBaseServiceHelper("haos_adminstruct").save(new DynamicObject[]{struct});
    }
}
