/* Stand-in for the host platform: builds a DataSet row by row. */
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Object[] values);

    DataSetBuilder append(Row row);

    DataSet build();
}
