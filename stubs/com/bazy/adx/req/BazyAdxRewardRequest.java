// Stand-in for the Bazy ADX SDK's reward request (com.bazy.adx.req): the placement to load.
package com.bazy.adx.req;

import java.util.Map;

public final class BazyAdxRewardRequest {
    public final String pid;

    public BazyAdxRewardRequest(String pid, String userId, Map<?, ?> params) {
        this.pid = pid;
    }
}
