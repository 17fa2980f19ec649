package kd.hr.haos.business.service.staff.bean;

import java.util.Date;

public class StaffSyncPersonInfoHelperBo {
    public StaffSyncPersonInfoHelperBo(Date startDate) { }
    public int getPage() { throw new UnsupportedOperationException(); }
}
