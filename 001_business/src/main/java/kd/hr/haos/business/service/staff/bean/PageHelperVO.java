package kd.hr.haos.business.service.staff.bean;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PageHelperVO {
    public List<DynamicObject> getStaffDimensionDy() { throw new UnsupportedOperationException(); }
    public int getPageCount() { throw new UnsupportedOperationException(); }
}
