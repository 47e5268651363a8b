/* Stand-in for the host platform: an error of the DataSet engines. */
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    public AlgoException(String message) {
        super(message);
    }

    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }
}
