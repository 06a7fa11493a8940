/*
 * Keeps the list of API nodes, their health, and which node is active or manually selected, and
 * reports it all as JSON. The constructor builds numbered primary nodes from Analytics.endpointIds
 * plus one fallback node, puts any valid dynamic endpoints stored in preferences ahead of them,
 * and restores a saved selection. probeAll marks every node as checking, runs HealthChecker tasks
 * on a small thread pool, stores their results in health and, in automatic mode, moves the active
 * node to the first available one. probeAll, getCandidateNodes and markAvailable hold lock while
 * touching the shared fields, and the checking flag keeps two probe runs from overlapping.
 */
package app.endpoint;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrotix.literature.MainActivity;

import util.JsonFields;
import config.Analytics;
import core.FailedResult;
import collections.CollectionUtils;
import collections.CountOverflow;
import collections.EmptyList;
import collections.ListUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NodeSelector {
    /**
     * Private preferences file from which the constructor reads dynamic-endpoints, a JSON array,
     * and selected-node.
     */
    public final SharedPreferences prefs;
    public final Object lock;
    /**
     * Order matters: it decides which available node becomes active and the order of candidates
     * and status entries.
     */
    public final ArrayList<APIEndpoint> nodes;
    /**
     * Keyed by endpoint id; a node with no entry is not treated as available or unavailable by the
     * status checks.
     */
    public final LinkedHashMap<String, APIEndpointHealth> health;
    /**
     * Ids of the built-in nodes only, given to the stored-endpoint parser; three URLs give node1
     * to node4.
     */
    public final LinkedHashSet<String> nodeIds;
    public final String fallbackId;
    /**
     * Non-null means manual mode: it pins the active node and limits candidates to that one node.
     */
    public String selectedId;
    public String activeId;
    /**
     * True while probeAll runs; a second call then returns the current status instead of probing
     * again.
     */
    public boolean checking;
    public Long lastCheckedAt;

    public NodeSelector(MainActivity activity) {
    super();
    prefs = activity.getApplicationContext().getSharedPreferences("ralrotix-network-nodes", Context.MODE_PRIVATE);
    lock = new Object();
    nodes = new ArrayList();
    health = new LinkedHashMap();
    Iterable urls = Analytics.endpointIds;
    ArrayList builtIns = new ArrayList(CollectionUtils.sizeOrDefault(urls));
    int nextIndex = 0;
    for (Object item : urls) {
        int index = nextIndex++;
        // The index turns negative only if the counter wraps past Integer.MAX_VALUE, which is
        // reported as a count overflow.
        if (index < 0) {
            CountOverflow.throwCountOverflow();
        }
        String url = (String) item;
        // Ids and display names are 1-based, so the third URL becomes node3.
        String id = "node" + (index + 1);
        builtIns.add(new APIEndpoint(id, "节点 " + (index + 1), url, EndpointKind.PRIMARY));
    }
    // The fallback node is numbered after the built-in primary nodes.
    int fallbackNumber = builtIns.size() + 1;
    // With two URLs this adds node3, of kind FALLBACK, as the last built-in.
    ArrayList allBuiltIns = CollectionUtils.plus(builtIns, new APIEndpoint("node" + fallbackNumber, "节点 " + fallbackNumber, "https://fallback.example", EndpointKind.FALLBACK));
    LinkedHashSet set = new LinkedHashSet();
    for (Object endpoint : allBuiltIns) {
        set.add(((APIEndpoint) endpoint).id);
    }
    nodeIds = set;
    // The id is kept so the fallback can be left out of candidates and checked on its own in
    // status.
    fallbackId = ((APIEndpoint) CollectionUtils.last(allBuiltIns)).id;
    Object raw;
    try {
        // A failed read is caught and treated the same as no stored value.
        raw = prefs.getString("dynamic-endpoints", null);
    } catch (Throwable t) {
        raw = new FailedResult(t);
    }
    String stored = (String) (raw instanceof FailedResult ? null : raw);
    List dynamicEndpoints = EmptyList.INSTANCE;
    if (stored != null) {
        Object parsed;
        try {
            // Malformed JSON is ignored in the same way, leaving the dynamic list empty.
            parsed = new JSONArray(stored);
        } catch (Throwable t) {
            parsed = new FailedResult(t);
        }
        JSONArray array = (JSONArray) (parsed instanceof FailedResult ? null : parsed);
        if (array != null) {
            EndpointValidation validation = EndpointJson.parseEndpoints(array, nodeIds);
            // When validation gives a reason, none of the stored endpoints are used.
            if (validation.reason == null) {
                dynamicEndpoints = validation.endpoints;
            }
        }
    }
    // Stored dynamic endpoints come before the built-in ones.
    ListUtils.addAll(nodes, dynamicEndpoints);
    ListUtils.addAll(nodes, allBuiltIns);
    String saved = prefs.getString("selected-node", null);
    boolean hasSaved = false;
    for (Object element : nodes) {
        if (((APIEndpoint) element).id.equals(saved)) {
            hasSaved = true;
            break;
        }
    }
    // A saved selection is restored only if a node with that id exists; otherwise the mode stays
    // automatic.
    if (saved != null && hasSaved) {
        selectedId = saved;
        activeId = saved;
    } else {
        // Without a restored selection the first node, a dynamic one if any were stored, starts
        // active; activeId is null only when nodes is empty.
        APIEndpoint first = (APIEndpoint) CollectionUtils.firstOrNull(nodes);
        activeId = first == null ? null : first.id;
    }
}

    /**
     * Overwrites each probed node's health with available or unavailable, its latency and the
     * current wall-clock time; nodes missing from results keep their previous entry. probeAll
     * calls it under lock.
     */
    public final void applyProbeResults(ArrayList<APIProbeResult> results) {
    for (APIProbeResult result : results) {
        health.put(result.endpoint.id, new APIEndpointHealth(result.available ? AvailabilityState.AVAILABLE : AvailabilityState.UNAVAILABLE, result.latencyMilliseconds, Long.valueOf(System.currentTimeMillis())));
    }
}

    /**
     * Picks the first node in list order whose state is AVAILABLE; with nodes [dynamic, node1,
     * node2] and only node2 available, node2 becomes active. If none is available, the first node
     * is used even if it is unavailable.
     */
    public final void updateActiveNode() {
    APIEndpoint first = null;
    for (Object element : nodes) {
        APIEndpointHealth entry = health.get(((APIEndpoint) element).id);
        if ((entry != null ? entry.state : null) == AvailabilityState.AVAILABLE) {
            first = (APIEndpoint) element;
            break;
        }
    }
    APIEndpoint available = first;
    if (available == null) {
        available = (APIEndpoint) CollectionUtils.firstOrNull(nodes);
    }
    activeId = available == null ? null : available.id;
}

    public final ArrayList<APIEndpoint> getCandidateNodes() {
    synchronized (lock) {
        String selected = selectedId;
        // Manual mode keeps only the node matching selectedId; automatic mode keeps every node
        // except the fallback, in list order. Either way a new list is returned, built under lock.
        return selected != null ? nodes.stream().filter(node -> node.id.equals(selected)).collect(Collectors.toCollection(ArrayList::new)) : nodes.stream().filter(node -> ! node.id.equals(fallbackId)).collect(Collectors.toCollection(ArrayList::new));
    }
}

    /**
     * Records a successful use of the endpoint: creates its health entry if needed, marks it
     * available with the current time and, in automatic mode, makes it active. Latency is left
     * unchanged.
     */
    public final void markAvailable(APIEndpoint endpoint) {
    synchronized (lock) {
        APIEndpointHealth entry = health.computeIfAbsent(endpoint.id, id -> new APIEndpointHealth());
        entry.state = AvailabilityState.AVAILABLE;
        entry.checkedAtMilliseconds = System.currentTimeMillis();
        if (selectedId == null) {
            activeId = endpoint.id;
        }
    }
}

    public final JSONObject probeAll() throws InterruptedException, JSONException {
    List endpoints;
    synchronized (lock) {
        // A probe is already running, so the current status is returned, with checking set to
        // true.
        if (this.checking) {
            return buildStatusJson();
        }
        this.checking = true;
        for (APIEndpoint value : nodes) {
            // Every node shows CHECKING until results arrive, also in a status built by a
            // concurrent call.
            health.computeIfAbsent(value.id, id -> new APIEndpointHealth()).state = AvailabilityState.CHECKING;
        }
        // The probes iterate this list outside lock.
        endpoints = CollectionUtils.copyOf(nodes);
    }
    // Between 1 and 4 threads: 10 nodes get 4, and an empty list still gets 1, since a pool of
    // size 0 cannot be created.
    ExecutorService executor = Executors.newFixedThreadPool(JsonFields.clamp(endpoints.size(), 1, 4));
    ArrayList results;
    try {
        ArrayList tasks = new ArrayList(CollectionUtils.sizeOrDefault(endpoints));
        for (Object endpoint : endpoints) {
            tasks.add(new HealthChecker(this, (APIEndpoint) endpoint));
        }
        // invokeAll blocks until every task has finished and may throw InterruptedException.
        List futures = executor.invokeAll(tasks);
        results = new ArrayList();
        for (Object element : futures) {
            Future future = (Future) element;
            Object result;
            try {
                // A task that threw is caught here; its node gets no result, so applyProbeResults
                // leaves its state at CHECKING.
                result = (APIProbeResult) future.get();
            } catch (Throwable t) {
                result = new FailedResult(t);
            }
            APIProbeResult it = result instanceof FailedResult ? null : (APIProbeResult) result;
            if (it != null)
                results.add(it);
        }
    } catch (Throwable t) {
        // An interrupted run lets the next probeAll probe again.
        synchronized (lock) {
            checking = false;
        }
        throw t;
    } finally {
        // Runs on both the normal and the error path, interrupting any leftover pool threads.
        executor.shutdownNow();
    }
    synchronized(lock) {
        applyProbeResults(results);
    }
    synchronized(lock) {
        // Only automatic mode picks a new active node; a manual selection stays active whatever
        // the probe found.
        if (selectedId == null)
            updateActiveNode();

        // Clearing checking and stamping the time in the same lock as building the status makes
        // the JSON show the finished run.
        checking = false;
        lastCheckedAt = System.currentTimeMillis();
        return buildStatusJson();
    }
}

    /**
     * Reads the shared fields without locking itself; probeAll calls it while holding lock.
     */
    public final JSONObject buildStatusJson() throws JSONException {
    ArrayList primary = new ArrayList();
    for (Object element : nodes) {
        if (((APIEndpoint) element).kind == EndpointKind.PRIMARY)
            primary.add(element);

    }
    String fallback = fallbackId;
    ArrayList regular = new ArrayList();
    for (Object element : nodes) {
        if (!((APIEndpoint) element).id.equals(fallback))
            regular.add(element);

    }
    boolean primaryUnavailable;
    // True only when there is at least one primary and every primary is UNAVAILABLE; a node still
    // CHECKING or never probed stops it, so node1 UNAVAILABLE with node2 CHECKING gives false.
    if (!primary.isEmpty()) {
        primaryUnavailable = true;
        for (Object element : primary) {
            APIEndpointHealth entry = health.get(((APIEndpoint) element).id);
            if ((entry != null ? entry.state : null) != AvailabilityState.UNAVAILABLE) {
                primaryUnavailable = false;
                break;
            }
        }
    } else {
        primaryUnavailable = false;
    }
    boolean regularUnavailable;
    // The same test over every node except the fallback, so dynamic nodes count here too.
    if (!regular.isEmpty()) {
        regularUnavailable = true;
        for (Object element : regular) {
            APIEndpointHealth entry = health.get(((APIEndpoint) element).id);
            if ((entry != null ? entry.state : null) != AvailabilityState.UNAVAILABLE) {
                regularUnavailable = false;
                break;
            }
        }
    } else {
        regularUnavailable = false;
    }
    boolean fallbackAvailable;
    APIEndpoint fallbackEndpoint = null;
    for (Object element : nodes) {
        if (((APIEndpoint) element).id.equals(fallback)) {
            fallbackEndpoint = (APIEndpoint) element;
            break;
        }
    }
    // The fallback counts as available only with an explicit AVAILABLE state.
    if (fallbackEndpoint != null) {
        APIEndpointHealth entry = health.get(fallbackEndpoint.id);
        if ((entry != null ? entry.state : null) == AvailabilityState.AVAILABLE)
            fallbackAvailable = true;
        else
            fallbackAvailable = false;

    } else {
        fallbackAvailable = false;
    }
    JSONArray array = new JSONArray();
    for (APIEndpoint node : nodes) {
        String id = node.id;
        APIEndpointHealth entry = health.get(id);
        if (entry == null)
            entry = new APIEndpointHealth();
        // active and selected mark the node whose id matches activeId or selectedId.
        JSONObject item = new JSONObject().put("id", id).put("name", node.name).put("role", node.kind.label).put("status", entry.state.label).put("active", id.equals(activeId)).put("selected", id.equals(selectedId));
        Number latency = entry.latencyMilliseconds;
        if (latency != null) {
            // latencyMs and checkedAt are left out, not written as null, when unknown.
            item.put("latencyMs", latency.intValue());
        }
        Number checkedAt = entry.checkedAtMilliseconds;
        if (checkedAt != null) {
            item.put("checkedAt", checkedAt.longValue());
        }
        array.put(item);
    }
    // mode is manual whenever selectedId is set; putOpt skips activeNodeId, selectedNodeId and
    // checkedAt when their value is null.
    JSONObject json = new JSONObject().put("mode", selectedId == null ? "automatic" : "manual").put("checking", checking).put("primaryUnavailable", primaryUnavailable).put("regularUnavailable", regularUnavailable).put("fallbackAvailable", fallbackAvailable).put("waitingForNewNode", false).put("nodes", array).putOpt("activeNodeId", activeId).putOpt("selectedNodeId", selectedId).putOpt("checkedAt", lastCheckedAt);
    return json;
}


}
