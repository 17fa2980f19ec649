package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * 苍穹平台动态对象集合（分录）的替身：记录的列表。
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
