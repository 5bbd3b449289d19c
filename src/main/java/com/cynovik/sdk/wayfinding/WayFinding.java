/*
 * Finds the cheapest walking route through the guide's way graph to any node of a target region,
 * using Dijkstra's search seeded from several start nodes. The two public entry points build the
 * start set, either every node of a start region at cost zero or the nodes nearest a point on a
 * floor. Both then call the private search. Each is wrapped in Single.fromCallable, so nothing
 * runs until the Single is subscribed. Any missing input or unreachable target throws
 * WayNotExistsError, which reaches the subscriber as the Single's error.
 */
package com.cynovik.sdk.wayfinding;

import android.util.Log;

import androidx.collection.LongSparseArray;

import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayEdge;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.sromku.polygon.Point;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;

public class WayFinding {
    private final static String TAG = WayFinding.class.getName();
    /**
     * Search entry: a node, the total cost to reach it, and the entry it came from, so following
     * previousNode back to null gives the path to a start node. Equality and hash use only the
     * node, so queue.remove can find an older entry for the same node even though its cost
     * differs.
     */
    static class NodeWithDistance {
        final WayNode node;
        final double distance;
        final NodeWithDistance previousNode;
        NodeWithDistance(WayNode node, double distance, NodeWithDistance previousNode) {
            this.node = node;
            this.distance = distance;
            this.previousNode = previousNode;
        }
        @Override
        public int hashCode() {
            return node.hashCode();
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof NodeWithDistance && node.equals(((NodeWithDistance) obj).node);
        }
    }

    /**
     * Thrown for missing start or target data and for an unreachable target.
     */
    public static class WayNotExistsError extends RuntimeException {

    }

    public static Single<WayNode[]> findWay(final IndoorGuide guide,
                                                             final IndoorRegion fromRegion,
                                                             final IndoorRegion toRegion)
    {
        return Single.fromCallable(new Callable<WayNode[]>() {
            @Override
            public WayNode[] call() throws Exception {
                List<WayNode> nodes = guide.getNodesInRegion(fromRegion);
                if (nodes == null) {
                    Log.e(TAG, "cannot find node in region: " + fromRegion.getId());
                    throw new WayNotExistsError();
                }
                WayNode[] nodesArray = new WayNode[nodes.size()];
                nodes.toArray(nodesArray);
                // Every node in the start region starts at cost 0.0, the default of a new double
                // array.
                double[] distances = new double[nodes.size()];

                return findWay(guide, nodesArray, distances, toRegion);
            }
        });
    }

    public static Single<WayNode[]> findWay(final IndoorGuide guide,
                                                             final int floorIndex,
                                                             final Point startPoint,
                                                             final IndoorRegion toRegion) {
        return Single.fromCallable(new Callable<WayNode[]>() {
            @Override
            public WayNode[] call() throws Exception {
                if (startPoint == null) {
                    Log.e(TAG, "start point is null");
                    throw new WayNotExistsError();
                }
                List<WayEdge> edges = guide.getEdgesAtFloor(floorIndex);
                if (edges == null || edges.size() == 0) {
                    Log.e(TAG, "cannot find an edge in floor: " + floorIndex);
                    throw new WayNotExistsError();
                }
                WayNode[] allNodes = guide.getFloor(floorIndex).getWayNodes();
                if (allNodes == null || allNodes.length == 0) {
                    Log.e(TAG, "cannot find a node in floor: " + floorIndex);
                    throw new WayNotExistsError();
                }
                // Collects every node whose squared distance to the point lies within 1e-6 of the
                // smallest seen. For example, squared distances 4.0, then 4.0000005, then 3.0: the
                // first is kept, the second joins it, and the third clears the list and is kept
                // alone.
                double distance = Double.MAX_VALUE;
                List<WayNode> nodes = new ArrayList<>();
                for (WayNode node: allNodes) {
                    double newDistance = (startPoint.x - node.point.x) * (startPoint.x - node.point.x) +
                            (startPoint.y - node.point.y) * (startPoint.y - node.point.y);
                    if (newDistance <= distance - 0.000001) {
                        nodes.clear();
                        nodes.add(node);
                        distance = newDistance;
                    } else if (newDistance < distance + 0.000001) {
                        nodes.add(node);
                    }
                }
                WayNode[] nodesArray = nodes.toArray(new WayNode[0]);
                double[] distances = new double[nodesArray.length];
                // All kept start nodes share the smallest squared distance as their starting cost.
                Arrays.fill(distances, distance);
                return findWay(guide, nodesArray, distances, toRegion);
            }
        });
    }

    /**
     * Multi-source Dijkstra: the queue orders entries by total cost, and bestNodes holds the best
     * entry known for each node id.
     */
    private static WayNode[] findWay(IndoorGuide guide, WayNode[] startNodes,
                                     double[] startNodeDistance, IndoorRegion toRegion) {
        List<WayNode> toNodes = guide.getNodesInRegion(toRegion);
        if (toNodes == null) {
            Log.e(TAG, "cannot find node in region: " + toRegion.getId());
            throw new WayNotExistsError();
        }
        // Target ids go in a hash set so each pop is checked against it quickly.
        Set<Long> toNodeSet = new HashSet<>(toNodes.size());
        for (WayNode node: toNodes) {
            toNodeSet.add(node.id);
        }
        PriorityQueue<NodeWithDistance> queue = new PriorityQueue<>(startNodes.length,
                new Comparator<NodeWithDistance>() {
                    @Override
                    public int compare(NodeWithDistance o1, NodeWithDistance o2) {
                        return Double.compare(o1.distance, o2.distance);
                    }
                });
        LongSparseArray<NodeWithDistance> bestNodes = new LongSparseArray<>();
        for (int i = 0; i < startNodes.length; ++i) {
            NodeWithDistance node = new NodeWithDistance(startNodes[i],
                    startNodeDistance[i], null);
            queue.add(node);
            bestNodes.append(startNodes[i].id, node);
        }
        while (!queue.isEmpty()) {
            NodeWithDistance node = queue.remove();
            // Targets are tested when popped, not when pushed, so with non-negative edge costs the
            // first target popped has the lowest total cost of all targets.
            if (toNodeSet.contains(node.node.id)) {
                Log.d(TAG, "found result for ways");
                // The chain runs from target back to start; the stack reverses it so the result
                // starts at a start node and ends at the target.
                Stack<WayNode> nodeStack = new Stack<>();
                while (node != null) {
                    nodeStack.push(node.node);
                    node = node.previousNode;
                }
                WayNode[] result = new WayNode[nodeStack.size()];
                for (int i = 0; i < result.length; ++i) {
                    result[i] = nodeStack.pop();
                }
                return result;
            }
            bestNodes.append(node.node.id, node);
            for (WayEdge edge: guide.getEdgesForNode(node.node.id)) {
                // Only edges that may be walked from this node come here (a one-way edge from its
                // from-node): whichever end is not the current node is the neighbour.
                long nextNodeId = edge.fromNodeId;
                if (nextNodeId == node.node.id) nextNodeId = edge.toNodeId;
                // guide.getNode is expected to return the neighbour; its floor is read on the next
                // line.
                WayNode nextNode = guide.getNode(nextNodeId);
                // moving between floors adds no cost
                double cost = node.distance + (node.node.floor != nextNode.floor ? 0 :
                        edge.weight * node.node.floor.distanceBetween(node.node, nextNode));
                NodeWithDistance oldNode = bestNodes.get(nextNodeId);
                // Relaxes only on a strictly lower cost; the old queued entry for that node is
                // removed first, and when there is none, remove(null) just returns false.
                if (oldNode == null || cost < oldNode.distance) {
                    queue.remove(oldNode);
                    NodeWithDistance newNode = new NodeWithDistance(nextNode, cost, node);
                    queue.add(newNode);
                    bestNodes.append(newNode.node.id, newNode);
                }
            }
        }

        // Reached when the queue empties without popping any target node.
        Log.e(TAG, "cannot find way to: " + toRegion.getId());
        throw new WayNotExistsError();
    }
}
