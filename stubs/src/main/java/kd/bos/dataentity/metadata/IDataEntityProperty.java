/*
 * A property reduced to its name, which DynamicObject.get looks up.
 */
package kd.bos.dataentity.metadata;

/**
 * 苍穹平台实体属性的替身：只有名称。
 */
public interface IDataEntityProperty {

    String getName();
}
