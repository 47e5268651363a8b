/*
 * Builds a directed graph from pairs of keys and turns it into orderings. addVector creates Nodes
 * on demand in nodeMap and links them through Node.appendNext, which refuses edges that would
 * close a cycle. The three sort methods share one loop: take any remaining node, collect its whole
 * component with roundNode, sort that component with Graph, and drop it from the remaining list
 * until none is left. groupSort keeps components apart under numbers counting from 1, while the
 * linear methods concatenate them; the order of components follows the iteration order of the
 * HashMap values.
 */
package kd.fi.calx.algox.sortmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 有向图管理，根据每对向量构建有向图
 */
public class GraphNodeManager<K> {

    /**
     * Holds one Node per key ever passed to addVector.
     */
    private Map<K,Node<K>> nodeMap;

    public GraphNodeManager()
    {
        nodeMap = new HashMap<>();
    }

    public Map<K, Node<K>> getNodeMap() {
        return nodeMap;
    }

    /**
     * return 形成环时返回false，不添加该向量
     */
    public boolean addVector(K beforeK,K afterK) {
        // Equal keys count as success without recording any edge.
        if (beforeK.equals(afterK)) {
            return true;
        }
        // Both nodes are registered before appendNext runs, so a refused edge still leaves its
        // keys in nodeMap as nodes.
        Node<K> beforeNode = getNode(beforeK);
        Node<K> afterNode = getNode(afterK);
        return beforeNode.appendNext(afterNode);
    }

    private Node<K> getNode(K k) {
        return nodeMap.computeIfAbsent(k, a -> new Node<>(a));
    }

    public Map<Integer,List<K>> groupSort() {
        List<Node<K>> nodeList = new ArrayList<>(nodeMap.values());
        Map<Integer,List<K>> listMap = new HashMap<>(1024);
        int groupNo = 1;
        while (nodeList.size() > 0) {
            Node<K> node = nodeList.get(0);
            Set<Node<K>> nodeSet = roundNodeAndSplitGraph(node);
            Graph<K> graph = new Graph<>(nodeSet);
            List<K> list = graph.sort();
            listMap.put(groupNo,list);
            // removeAll relies on Node.equals, which compares keys. The component always contains
            // the node at index 0, so every pass shrinks the list and the loop ends.
            nodeList.removeAll(nodeSet);
            groupNo++;
        }
        return listMap;
    }

    public List<K> linearSort2List()
    {
        List<Node<K>> nodeList = new ArrayList<>(nodeMap.values());
        List<K> list = new ArrayList<>();
        while (nodeList.size() > 0) {
            Node<K> node = nodeList.get(0);
            Set<Node<K>> nodeSet = roundNodeAndSplitGraph(node);
            Graph<K> graph = new Graph<>(nodeSet);
            list.addAll(graph.sort());
            nodeList.removeAll(nodeSet);
        }
        return list;
    }


    /**
     * 根据所有依赖数据生成结果
     */
    public Map<K,Integer> linearSort2Map(){
        List<Node<K>> nodeList = new ArrayList<>(nodeMap.values());
        List<K> list = new ArrayList<>(256);
        while (nodeList.size() > 0) {
            Node<K> node = nodeList.get(0);
            Set<Node<K>> nodeSet = roundNodeAndSplitGraph(node);
            Graph<K> graph = new Graph<>(nodeSet);
            list.addAll(graph.sort());
            nodeList.removeAll(nodeSet);
        }
        // Positions are 1-based: for the order [A, B, C] the map is A=1, B=2, C=3. Each key sits
        // in exactly one component, so no key is written twice.
        Map<K,Integer> map = new HashMap<>(list.size());
        for (int i = 0;i<list.size();i++) {
            map.put(list.get(i),i+1);
        }
        return map;
    }

    public Set<Node<K>> roundNodeAndSplitGraph(Node<K> node) {
        Set<Node<K>> nodeSet = new HashSet<>();
        roundNode(node,nodeSet);
        return nodeSet;
    }

    /**
     * Recursion follows both predecessors and successors, so edges are crossed regardless of
     * direction; the contains check at the top stops at nodes already collected.
     */
    public void roundNode(Node<K> node,Set<Node<K>> nodeSet) {
        if(nodeSet.contains(node)){
            return;
        }
        nodeSet.add(node);
        for (Node<K> newNode : node.getAllConnectedNodes()) {
            if(newNode.equals(node)){
                continue;
            }
            roundNode(newNode,nodeSet);
        }
    }

    public boolean isEmpty() {
        return nodeMap.isEmpty();
    }

    /**
     * Builds a small sample graph from string keys and groups it; the result is not used.
     */
    public static void main(String[] args) {
        GraphNodeManager<String> graphM = new GraphNodeManager<String>();
        graphM.addVector("779583408610242560_01", "779583408643798016_01");
        graphM.addVector("779583408610242560_01", "779583408836736000_01");
        graphM.addVector("779583408610242560_20191231", "779583408836736000_20191231");
        graphM.addVector("779583408836736000_01", "779583408836736000_20191231");
        graphM.addVector("779583408836736000_20200101JBBF", "779583408836736000_20191231");
        graphM.addVector("779583408610242560_20200101JBBF", "779583408836736000_20200101JBBF");
        graphM.addVector("779583408610242560_20200201JBBF", "779583408836736000_20200201JBBF");
        graphM.addVector("779583408836736000_01", "779583408836736000_20200201JBBF");
        graphM.addVector("779583408836736000_01", "833102316792993792_01");

        graphM.groupSort();
    }

}
