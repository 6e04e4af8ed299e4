// Stands in for the Wearable NodeApi: a connected client sees the one paired node.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public class NodeApi {

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        // Unlike Play services' result, which is an interface extending Result, this one offers no
        // getStatus() check.
        return new PendingResult<>(new GetConnectedNodesResult(client.isConnected()
                ? Collections.singletonList(new Node()) : Collections.<Node>emptyList()));
    }

    public static class GetConnectedNodesResult {
        private final List<Node> nodes;

        private GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }
}
