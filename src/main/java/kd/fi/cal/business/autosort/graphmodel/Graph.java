/*
 * Orders the keys of a set of nodes so that each node comes after its predecessors, using Kahn's
 * algorithm with a stack. SortNode wraps each node with a working in-degree, taken from its
 * before-nodes, and a cursor over its next-nodes. sort pushes the nodes with zero in-degree, pops
 * them one at a time, emits each key and decrements the in-degree of that node's successors. If
 * not every node is emitted, a cycle remains and a KDBizException is thrown.
 */
package kd.fi.cal.business.autosort.graphmodel;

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
 * @Description: 拓扑结构封装
 */
public class Graph<K> {

    private Set<Node<K>> nodes;

    public Graph(Set<Node<K>> nodeSet) {
        this.nodes = nodeSet;

    }

    // 图的按照拓扑结构排序
    public List<K> sort() {
        // Maps each key to its position in nodeArr so that successor nodes can be found by key;
        // every successor's key must belong to a node in the set.
        Map<K, Integer> indexMap = new HashMap<>(1024);      // 主要用于更新指向顶点的入度
        List<SortNode> nodeArr = new ArrayList<>(1024);
        // 遍历节点
        int index = 0;
        for (Node<K> node : nodes) {
            nodeArr.add(new SortNode(node, index));
            indexMap.put(node.getKey(), index);
            index++;
        }
        // 借助辅助栈,将入度为零的顶点压入栈中
        Stack<SortNode> stack = new Stack<>();
        for (int i = 0; i < nodeArr.size(); i++) {
            if (nodeArr.get(i).inCount == 0) {
                stack.push(nodeArr.get(i));
            }
        }
        // 记录压出队的个数
        int count = 0;
        // 关于拓扑顺序的数组
        List<K> sortList = new LinkedList<>();
        // The stack is LIFO, so among independent nodes the one freed most recently comes out
        // first; the result also depends on the set's iteration order.
        while (!stack.empty()) {
            // 弹出顶点并记录到拓扑数组中
            SortNode sNode = stack.pop();
            Node<K> node = null;
            int sIndex = sNode.index;
            sortList.add(nodeArr.get(sIndex).node.getKey());
            count++;
            node = nodeArr.get(sIndex).node;
            // next() advances a cursor that is never reset, and each node is popped once, so each
            // node's successors are walked only once.
            while ((node) != null) {

                // 获取KV中的val值,找到顶点和图中的关联
                int k = indexMap.get(node.getKey());
                // 更新指向点的入度,如果入度为零则入栈
                if (--nodeArr.get(k).inCount == 0) {
                    stack.push(nodeArr.get(k));
                }
                node = sNode.next();
            }
        }
        // Nodes on a cycle never reach in-degree zero. For example, with A→B and B→A both start at
        // 1, the stack starts empty, count stays 0, which is less than 2, and the exception fires.
        if (count < nodeArr.size()) {
            throw new KDBizException(ResManager.loadKDString("存在环状有向图，排序出错。",
                    "Graph_0", "fi-cal-business", new Object[0]));
        }
        return sortList;
    }

    // 此类不能通过外部使用(非静态，一定要依赖类)
    private class SortNode {
        private int index;
        private int inCount;
        private Node<K> node;
        private int currentIndex = -1;

        public SortNode(Node<K> node, int index) {
            this.node = node;
            this.index = index;
            List<Node<K>> beforeNodes = node.getBeforeNodes();
            // The in-degree is the number of listed before-nodes; a null list counts as zero,
            // which makes that node a starting point.
            this.inCount = beforeNodes == null ? 0 : beforeNodes.size();
        }

        // 根据后续节点的数量进行遍历后续结点
        // 因为遍历后续结点的信息不属于任何一个顶点特有的,所以只能采用另一种方式便利方式来进行遍历,每次调用next()方法就获取下一个结点
        public Node<K> next() {
            List<Node<K>> nextNodes = node.getNextNodes();
            if (nextNodes == null) {
                return null;
            }
            // currentIndex starts at -1, so the first call returns element 0, and calls past the
            // end keep returning null.
            currentIndex++;

            if (currentIndex > nextNodes.size() - 1) {
                return null;
            }
            return nextNodes.get(currentIndex);
        }
    }
}
