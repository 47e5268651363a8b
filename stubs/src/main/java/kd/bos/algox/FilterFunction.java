/* Stand-in for the host platform: a DataSetX row predicate. */
package kd.bos.algox;

public abstract class FilterFunction extends Function {
    public abstract boolean test(RowX row);
}
