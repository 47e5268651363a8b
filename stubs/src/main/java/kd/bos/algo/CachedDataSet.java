/* Stand-in for the host platform: a DataSet kept by id for later readers. */
package kd.bos.algo;

public interface CachedDataSet {
    String getCacheId();

    DataSet toDataSet(Algo algo, boolean closeAfterRead);
}
