package kd.hr.haos.example;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 示例：做宿主的那部分工作——向内存库放入一小份数据，再把每个作业运行一次并打印结果。
 */
public class StaffExample {

    private static final Map<Long, DynamicObject> ORGS = new HashMap<>();

    public static void main(String[] args) throws ParseException {
        seedAdminOrgs();
        queryAdminOrgStruct();
    }

    /**
     * 行政组织及其架构（当前版本及各历史版本）：集团 > 华东公司 > 上海分部，集团 > 华南公司；
     * 华东公司 2020 至 2022 年曾在华南公司之下
     */
    private static void seedAdminOrgs() throws ParseException {
        for (String isCurrentVersion : Arrays.asList("1", "0")) {
            adminOrg(1L, "集团", "A", isCurrentVersion, "2020-01-01", "2999-12-31");
            adminOrg(2L, "华东公司", "A!B", isCurrentVersion, "2023-01-01", "2999-12-31");
            adminOrg(3L, "上海分部", "A!B!C", isCurrentVersion, "2020-01-01", "2999-12-31");
            adminOrg(4L, "华南公司", "A!D", isCurrentVersion, "2020-01-01", "2999-12-31");
        }
        adminOrg(2L, "华东公司", "A!D!B", "0", "2020-01-01", "2022-12-31");
    }

    /**
     * J8 行政组织架构查询
     */
    private static void queryAdminOrgStruct() throws ParseException {
        System.out.println("== J8 行政组织架构查询 ==");
        AdminOrgStructRepository repository = AdminOrgStructRepository.getInstance();
        for (DynamicObject row : repository.queryOriginStructInfoLikeStructLongNum("adminorg.name as name, structlongnumber",
                Collections.singletonList("A!B"))) {
            System.out.println("长编码以 A!B 开头: " + row.getString("name") + " " + row.getString("structlongnumber"));
        }
        repository.queryHisColByBoDate(Collections.singleton(2L), date("2021-01-01"), date("2021-12-31"))
                .forEach(row -> System.out.println("华东公司 2021 年的架构: " + row.getString("structlongnumber")));
        repository.queryHisColBySLN(Collections.singleton("A!D"), Collections.emptySet(), date("2021-06-30"), date("2021-06-30"))
                .forEach(row -> System.out.println("2021-06-30 华南公司及下级: " + ORGS.get(row.getLong("adminorg.id")).getString("name")
                        + " " + row.getString("structlongnumber")));
    }

    private static void adminOrg(long id, String name, String structLongNumber, String isCurrentVersion,
                                 String bsed, String bsled) throws ParseException {
        DynamicObject org = ORGS.get(id);
        if (org == null) {
            org = new DynamicObject("haos_adminorg");
            org.set("id", id);
            org.set("boid", id);
            org.set("name", name);
            org.set("number", structLongNumber.substring(structLongNumber.length() - 1));
            new HRBaseServiceHelper("haos_adminorg").save(new DynamicObject[]{org});
            ORGS.put(id, org);
        }
        DynamicObject struct = new DynamicObject("haos_adminstruct");
        struct.set("adminorg", org);
        struct.set("structproject", 1010L);
        struct.set("structlongnumber", structLongNumber);
        struct.set("level", structLongNumber.split("!").length);
        struct.set("iscurrentversion", isCurrentVersion);
        struct.set("datastatus", date(bsled).before(new Date()) ? "2" : "1");
        struct.set("initstatus", "2");
        struct.set("enable", "1");
        struct.set("bsed", date(bsed));
        struct.set("bsled", date(bsled));
        new HRBaseServiceHelper("haos_adminstruct").save(new DynamicObject[]{struct});
    }

    private static Date date(String text) throws ParseException {
        return HRDateTimeUtils.parseDate(text);
    }
}
