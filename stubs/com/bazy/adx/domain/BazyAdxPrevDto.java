// Stand-in for the Bazy ADX SDK's preload request (com.bazy.adx.domain); the stand-in preloads
// nothing, so the builder keeps nothing.
package com.bazy.adx.domain;

import java.util.Map;

public final class BazyAdxPrevDto {
    public static final class Builder {
        public Builder userId(String userId) {
            return this;
        }

        public Builder rewardId(String pid) {
            return this;
        }

        public Builder interstitialId(String pid) {
            return this;
        }

        public Builder fullScreenId(String pid) {
            return this;
        }

        public Builder rewardOptions(Map<?, ?> options) {
            return this;
        }

        public BazyAdxPrevDto build() {
            return new BazyAdxPrevDto();
        }
    }
}
