/*
 * Carries one page of employment records and the total page count, both fixed at construction; the
 * list is stored as passed, without copying.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分页查询结果：本页的人员任职记录及总页数
 */
public class PageHelperVO {

    private final List<DynamicObject> staffDimensionDy;
    private final int pageCount;

    public PageHelperVO(List<DynamicObject> staffDimensionDy, int pageCount) {
        this.staffDimensionDy = staffDimensionDy;
        this.pageCount = pageCount;
    }

    public List<DynamicObject> getStaffDimensionDy() {
        return staffDimensionDy;
    }

    /**
     * 总页数
     */
    public int getPageCount() {
        return pageCount;
    }
}
