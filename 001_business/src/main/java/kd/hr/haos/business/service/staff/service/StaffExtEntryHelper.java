package kd.hr.haos.business.service.staff.service;

import java.util.List;

public class StaffExtEntryHelper {
    public List<String> getAllMulPrefix() { throw new UnsupportedOperationException(); }
}
