/*
 * Collects vertices from directed edges into an insertion-ordered map keyed by K. It then either
 * passes all vertices to Graph in one sort, or splits them into weakly connected groups and sorts
 * each group separately. Nodes compare by key, so adding an edge with an existing key reuses that
 * vertex.
 */
package kd.fi.cal.business.autosort.graphmodel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Description: 按有向边（源 -> 目标）收集顶点，做整体拓扑排序，或按连通分组分别拓扑排序
 */
public class GraphNodeManager<K> {

    /**
     * First-seen key order fixes both the iteration order handed to Graph and the numbering of
     * groups in groupSort.
     */
    private Map<K, Node<K>> nodeMap = new LinkedHashMap<>(64);

    /**
     * 添加一条源指向目标的边，重复的边只记一次
     */
    public void addVector(K src, K dest) {
        Node<K> srcNode = nodeMap.computeIfAbsent(src, Node::new);
        Node<K> destNode = nodeMap.computeIfAbsent(dest, Node::new);
        // contains relies on Node.equals by key, so a repeated edge adds nothing and each list
        // holds a neighbour at most once.
        if (!srcNode.getNextNodes().contains(destNode)) {
            srcNode.getNextNodes().add(destNode);
            destNode.getBeforeNodes().add(srcNode);
        }
    }

    /**
     * 是否还没有任何顶点
     */
    public boolean isEmpty() {
        return nodeMap.isEmpty();
    }

    /**
     * 全部顶点的拓扑顺序，有环时抛出异常
     */
    public List<K> linearSort2List() {
        return new Graph<>(new LinkedHashSet<>(nodeMap.values())).sort();
    }

    /**
     * 按连通分组拓扑排序，key 为分组序号（从 1 开始）
     */
    public Map<Integer, List<K>> groupSort() {
        Map<Integer, List<K>> result = new HashMap<>(16);
        Set<Node<K>> visited = new LinkedHashSet<>(nodeMap.size());
        int groupIndex = 0;
        for (Node<K> start : nodeMap.values()) {
            if (visited.contains(start)) {
                continue;
            }
            Set<Node<K>> group = new LinkedHashSet<>(16);
            Deque<Node<K>> queue = new ArrayDeque<>();
            queue.add(start);
            // Breadth-first walk over both successors and predecessors, so a group is a weakly
            // connected component. group.add returning false stops revisits and keeps cycles from
            // looping.
            while (!queue.isEmpty()) {
                Node<K> node = queue.poll();
                if (!group.add(node)) {
                    continue;
                }
                queue.addAll(node.getNextNodes());
                queue.addAll(node.getBeforeNodes());
            }
            visited.addAll(group);
            // Pre-increment makes numbering start at 1. For example, edges a->b and c->d give
            // group 1 {a,b} and group 2 {c,d}.
            result.put(++groupIndex, new Graph<>(group).sort());
        }
        return result;
    }
}
