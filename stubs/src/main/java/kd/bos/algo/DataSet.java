/*
 * Rows that can be iterated and closed; close declares no checked exception.
 */
package kd.bos.algo;

/**
 * 苍穹平台数据集的替身：可遍历的行，可关闭。
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
