/* Stand-in for the host platform: the kinds of join. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
