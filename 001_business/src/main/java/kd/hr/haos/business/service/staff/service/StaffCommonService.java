package kd.hr.haos.business.service.staff.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class StaffCommonService {
    public static boolean compareDynamicObject(DynamicObject entry, DynamicObject row, List<String> ignoreFieldList) { throw new UnsupportedOperationException(); }
    public static DynamicObjectCollection removePrefix(DynamicObjectCollection entries, String entityName) { throw new UnsupportedOperationException(); }
    public static QFilter getOrgPermQFilterForUseOrgEntry() { throw new UnsupportedOperationException(); }
    public static QFilter getOrgPermQFilterForMultiEntry() { throw new UnsupportedOperationException(); }
    public static String[] buildStructLongNumberArr(String structLongNumber) { throw new UnsupportedOperationException(); }
    public static int queryCount(String entityName, List<Long> ids) { throw new UnsupportedOperationException(); }
}
