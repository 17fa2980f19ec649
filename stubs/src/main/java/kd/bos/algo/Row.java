/*
 * Reads a row's fields by name, as Long or String.
 */
package kd.bos.algo;

/**
 * 苍穹平台数据集行的替身。
 */
public interface Row {

    Long getLong(String field);

    String getString(String field);
}
