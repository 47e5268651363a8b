/* Stand-in for the host platform: reduces the rows of one group, emitting result rows to a collector. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ReduceGroupFunctionWithCollector extends ReduceGroupFunction {
    public abstract void reduce(Iterator<Row> rows, Collector collector);

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> rows) {
        List<Object[]> out = new ArrayList<>();
        reduce(rows, out::add);
        return out.iterator();
    }
}
