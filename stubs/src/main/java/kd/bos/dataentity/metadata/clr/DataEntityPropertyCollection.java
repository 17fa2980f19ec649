package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 苍穹平台属性集合的替身：可遍历、可 stream()。
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
}
