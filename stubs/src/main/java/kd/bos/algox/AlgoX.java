/* Stand-in for the host platform: opens DataSetX job sessions, run in this process. */
package kd.bos.algox;

public class AlgoX {
    public static JobSession createSession(String name) {
        return new LocalJobSession(name);
    }
}
