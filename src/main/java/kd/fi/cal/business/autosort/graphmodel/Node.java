/*
 * Graph vertex holding a key and mutable predecessor and successor lists. Equality and hashing use
 * only the key, so two Node objects with the same key are interchangeable in sets and lists.
 */
package kd.fi.cal.business.autosort.graphmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 有向图的顶点，记录前置顶点和后续顶点，按 key 判等
 */
public class Node<K> {

    private K key;
    private List<Node<K>> beforeNodes = new ArrayList<>(4);
    private List<Node<K>> nextNodes = new ArrayList<>(4);

    public Node(K key) {
        this.key = key;
    }

    public K getKey() {
        return key;
    }

    public List<Node<K>> getBeforeNodes() {
        return beforeNodes;
    }

    public List<Node<K>> getNextNodes() {
        return nextNodes;
    }

    @Override
    public boolean equals(Object obj) {
        // key must not be null, since both equals and hashCode dereference it.
        return obj instanceof Node && key.equals(((Node<?>) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
