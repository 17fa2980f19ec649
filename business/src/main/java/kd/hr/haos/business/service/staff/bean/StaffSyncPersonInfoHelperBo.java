/*
 * Holds the fixed start date of one person sync and a page number that begins at 1 and is advanced
 * by nextPage after each page of at most PAGE_SIZE records is fetched.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Date;

/**
 * 人员同步参数：同步日期与当前页（从 1 开始，每取一页后移到下一页）
 */
public class StaffSyncPersonInfoHelperBo {

    /**
     * 每页的人员任职记录数
     */
    public static final int PAGE_SIZE = 1000;

    private final Date startDate;
    /**
     * There is no reset, so starting again from page 1 needs a new instance.
     */
    private int page = 1;

    public StaffSyncPersonInfoHelperBo(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public int getPage() {
        return page;
    }

    public void nextPage() {
        page++;
    }
}
