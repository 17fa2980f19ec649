/*
 * Reads haos_staffdimension records through one lazily built shared instance.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.IRepository;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;

/**
 * 编制维度（haos_staffdimension）
 */
public class StaffDimensionRepository extends HAOSBaseRepository implements IRepository {

    private StaffDimensionRepository() {
        super("haos_staffdimension");
    }

    /**
     * Holder class: the JVM creates INSTANCE once, on the first call to getInstance, without
     * explicit locking.
     */
    private static class Instance {
        private static StaffDimensionRepository INSTANCE = new StaffDimensionRepository();
    }

    public static StaffDimensionRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 全部业务维度：staffdimension 为维度在多维度明细中的字段
     */
    public DynamicObject[] listAllDimension() {
        // Collects the identity of every DynamicDimensionEnum constant, so only dimension records
        // listed in that enum are returned, with just their id and staffdimension fields.
        QFilter filter = new QFilter("staffdimension", QFilter.in, Arrays.stream(DynamicDimensionEnum.values())
                .map(DynamicDimensionEnum::getDimenSionIdentity).collect(Collectors.toList()));
        return this.serviceHelper.queryOriginalArray("id, staffdimension", filter.toArray());
    }
}
