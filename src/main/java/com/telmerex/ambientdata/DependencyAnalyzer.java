package com.telmerex.ambientdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class that builds dependency tree and calculates dependency order,
 * consequently it also detects cyclic dependencies and reports them by
 * throwing an exception.
 *
 * @param <T> Type of objects that can have dependencies between them.
 *
 */
class DependencyAnalyzer<T> {

    /**
     * Graph vertex. Equality and hash follow the wrapped object, so equal objects share one node.
     */
    private static class Node<T> {

        private final T object;
        private final Set<Node<T>> dependencies = new HashSet<>();
        /**
         * Set only while this node's dependencies are being walked. Meeting a set mark means the
         * walk has come back round to the node, which is a cycle.
         */
        private boolean mark;

        Node(T object) {
            this.object = object;
        }

        public T getObject() {
            return object;
        }

        public boolean hasDependencies() {
            return !dependencies.isEmpty();
        }

        public Set<Node<T>> getDependencies() {
            return Collections.unmodifiableSet(dependencies);
        }

        public void addDependency(Node<T> node) {
            dependencies.add(node);
        }

        public boolean isMarked() {
            return mark;
        }

        public void setMark(boolean mark) {
            this.mark = mark;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            @SuppressWarnings("unchecked")
            final Node<T> other = (Node<T>) obj;
            return this.object == other.object || (this.object != null && this.object.equals(other.object));
        }

        @Override
        public int hashCode() {
            return object != null ? this.object.hashCode() : 0;
        }
    }

    /**
     * Interface for the dependency checking algorithm that is user dependent.
     *
     * @param <T> Type of objects for which the dependencies are checked.
     */
    public interface DepChecker<T> {

        /**
         * Returns true if first object from the comparison pair is dependent on
         * (depends on) the second object from the comparison pair.
         *
         * @param first Object to check for dependency.
         * @param second Object to check the first object against.
         * @return true is first is dependent on second, false otherwise.
         */
        boolean dependsOn(T first, T second);
    }

    /**
     * Returns a list of objects in the order they should go so that
     * dependencies they are having to each other are resolved.
     *
     * @param objects A set of objects that can depend on each other.
     * @param checker An implementation of the DepChecker interface.
     * @return An ordered list of object where dependencies among them are
     * preserved.
     * @throws AmbientDataException If dependencies cannot be resolved due to
     * circular dependency.
     */
    public List<T> determineOrder(Set<T> objects, DepChecker<T> checker) throws AmbientDataException {
        // build the tree
        Set<Node<T>> graph = new HashSet<>();

        for (T object : objects) {
            graph.add(new Node<>(object));
        }

        // Checks every ordered pair, so the checker runs n*(n-1) times. A node is never made to
        // depend on itself.
        for (Node<T> node : graph) {
            graph.stream()
                    .filter((other) -> (node != other && checker.dependsOn(node.getObject(), other.getObject())))
                    .forEach(node::addDependency);
        }

        // build the result
        List<Node<T>> list = new ArrayList<>();
        // Nodes with no path between them come out in HashSet iteration order.
        for (Node<T> node : graph) {
            buildList(node, list);
        }

        List<T> result = new ArrayList<>();
        for (Node<T> node : list) {
            result.add(node.getObject());
        }

        return result;

    }

    /**
     * Appends dependencies before the node itself. If A depends on B the list becomes [B, A]; A ->
     * B -> A throws.
     */
    private void buildList(Node<T> node, List<Node<T>> list) throws AmbientDataException {
        if (node.isMarked()) {
            throw new AmbientDataException("Cyclic dependency detected");
        }
        // Nodes without dependencies are never marked. They have no outgoing edge, so they cannot
        // close a cycle.
        if (node.hasDependencies()) {
            node.setMark(true);
            for (Node<T> dependency : node.getDependencies()) {
                buildList(dependency, list);
            }
            // Clearing the mark on the way out means a node reached by two paths is not taken for
            // a cycle. For example, with A->B, A->C, B->D and C->D, D is reached twice.
            node.setMark(false);
        }
        // A node reached by several paths is still added only once.
        if (!list.contains(node)) {
            list.add(node);
        }
    }

}
