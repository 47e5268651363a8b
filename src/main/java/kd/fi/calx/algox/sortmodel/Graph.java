/*
 * Orders the keys of one connected set of nodes so that every node comes after all its
 * predecessors, by counting in-degrees and using a stack. The constructor takes the node set. sort
 * wraps each node in a SortNode that holds its position, its remaining in-degree and a cursor over
 * its successors. It then repeatedly pops a node with no unprocessed predecessors and lowers its
 * successors' counts. Every successor of a node in the set must itself be in the set, because its
 * index is looked up in indexMap; nodes that never reach in-degree zero make sort throw
 * KDBizException.
 */
package kd.fi.calx.algox.sortmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 节点按照拓扑排序
 */
public class Graph<K> {

    private Set<Node<K>> nodes;

    public Graph(Set<Node<K>> nodeSet) {
        nodes = nodeSet;
    }

    public List<K> sort(){
        Map<K,Integer> indexMap = new HashMap<>(1024);
        List<Graph<K>.SortNode> nodeArr = new ArrayList<>(1024);
        int index = 0;
        for (Node<K> node : nodes) {
            nodeArr.add(new SortNode(node,index));
            indexMap.put(node.getKey(),index);
            index++;
        }
        // A stack means the node made ready last is emitted first, so the result is one valid
        // order, not a unique one.
        Stack<Graph<K>.SortNode> stack = new Stack<>();
        //入栈
        for (int i = 0;i<nodeArr.size();i++) {
            if (nodeArr.get(i).inCount == 0) {
                stack.push(nodeArr.get(i));
            }
        }

        int count = 0;
        List<K> sortList = new LinkedList<>();
        while(!stack.empty()) {
            SortNode sNode = stack.pop();
            Node<K> node = null;
            int sIndex = sNode.index;
            sortList.add(nodeArr.get(sIndex).node.getKey());
            count++;
            // The first pass of the inner loop works on the popped node itself, taking its
            // in-degree from 0 to -1 so it can never equal 0 and be pushed again; later passes
            // walk its successors through next(). Example with A->B, A->C, B->C: popping A drops B
            // to 0 (pushed) and C to 1, popping B drops C to 0, and the result is A, B, C.
            node = nodeArr.get(sIndex).node;
            while(node != null) {
                int k = indexMap.get(node.getKey());
                if ((--nodeArr.get(k).inCount) == 0) {
                    stack.push(nodeArr.get(k));
                }
                node = sNode.next();
            }
        }
        // Fewer emitted keys than nodes means some in-degrees never reached zero, so those nodes
        // lie on or behind a cycle.
        if (count < nodeArr.size()) {
            throw new KDBizException(ResManager.loadKDString("存在环状有向图，排序出错。","Graph_0", "fi-cal-business", new Object[0]));
        }
        return sortList;
    }

    /**
     * Per-call wrapper whose inCount is decremented during sort, so the shared Node objects keep
     * their own lists unchanged.
     */
    private class SortNode {
        private int index;
        private int inCount; //入度
        private Node<K> node;
        private int currentIndex = -1;  //当前指向的的位置

        public SortNode(Node<K> node,int index)
        {
            this.node = node;
            this.index = index;
            List<Node<K>> beforeNodes = node.getBeforeNodes();
            // A null predecessor list means in-degree 0; duplicate predecessor entries each count,
            // matching the duplicate successor entries that later decrement them.
            inCount = beforeNodes == null ? 0 : beforeNodes.size();
        }

        /**
         * Cursor over the successors: each call moves currentIndex on from -1 and returns null
         * once past the end or when there are none. It is never reset, so each SortNode can be
         * walked only once.
         */
        public Node<K> next(){
            List<Node<K>> nextNodes = node.getNextNodes();
            if (nextNodes == null)
                return null;
            currentIndex++;
            if (currentIndex > nextNodes.size() - 1) {
                return null;
            }
            return nextNodes.get(currentIndex);
        }
    }

}
