/*
 * Holds one record and returns it unchanged.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 苍穹平台校验数据包的替身：包着一条单据记录。
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
