/* Stand-in for the host platform: a scope whose DataSets close together. */
package kd.bos.algo;

public interface AlgoContext extends AutoCloseable {
    @Override
    void close();
}
