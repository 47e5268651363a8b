/*
 * Vertex of the directed graph, holding a key and two lazily created lists, successors and
 * predecessors, that appendNext keeps mirrored. appendNext refuses an edge to a node with the same
 * key or to any ancestor, so graphs built only through it contain no cycles. Equality and hash use
 * only the key, which is what HashSet and removeAll in the graph code rely on.
 */
package kd.fi.calx.algox.sortmodel;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 有向图的节点
 */
public class Node<K> {

    private K key;
    //该节点的下一个节点
    private LinkedList<Node<K>> dNext;
    //该节点的上节点
    private LinkedList<Node<K>> dBefore;

    public K getKey() {
        return key;
    }

    public void setK(K k) {
        this.key = k;
    }

    public Node(K key) {
        this.key = key;
    }

    /**
     * Returns true when the node has no predecessors, that is when the list is null or empty.
     */
    public boolean hasBeforeNode(){
        return dBefore == null ||  dBefore.isEmpty();
    }

    /**
     * 添加后续节点，存在环时不添加并返回false
     */
    public boolean appendNext(Node<K> nextNode) {

        if (key.equals(nextNode.getKey())) {
            return false;
        }
        // hasLoop walks predecessors upward; if the new successor is already an ancestor, the edge
        // would close a cycle. Example: with A->B and B->C, adding C->A finds A among B's
        // predecessors and is refused.
        if (hasLoop(nextNode)) {//存在循环关系
            return false;
        }

        if (dNext == null) {
            dNext = new LinkedList<Node<K>>();
        }
        // The same edge added twice is stored twice on both sides.
        dNext.add(nextNode);
        // Recording the reverse link keeps dBefore in step with dNext, which Graph reads as
        // in-degrees.
        nextNode.appendBefore(this);
        return true;
    }

    /**
     * 判断两个节点是否构成环形结构
     * */
    private boolean hasLoop(Node<K> nextNode) {
        if(dBefore == null){
            return false;
        }
        if (dBefore.contains(nextNode)) { //直接形成环
            return true;
        }
        for (Node<K> node : dBefore) {
            if(node.hasLoop(nextNode)){
                return true;
            }
        }
        return false;
    }

    private void appendBefore(Node<K> node) {

        if (dBefore == null) {
            dBefore = new LinkedList<>();
        }
        dBefore.add(node);
    }

    /**
     * Merges both directions into a set, so a neighbour linked both ways or twice appears only
     * once.
     */
    public Set<Node<K>> getAllConnectedNodes() {
        Set<Node<K>> set = new HashSet<Node<K>>();
        if(this.dBefore != null){
            set.addAll(dBefore);
        }
        if(this.dNext != null){
            set.addAll(dNext);
        }
        return set;
    }
    public List<Node<K>> getNextNodes() {
        return dNext;
    }
    public List<Node<K>> getBeforeNodes() {
        return dBefore;
    }

    public int hashCode(){
        return this.key.hashCode();
    }

    public boolean equals(Object obj){
        if(obj instanceof Node){
            Node<?> node = (Node<?>)obj;
            return this.key.equals(node.getKey());
        }
        return false;
    }

    public String toString(){
        return this.key.toString();
    }
}
