package com.obletix.mobile.listsharing;

import com.obletix.mobile.networking.NetworkHandler;

/**
 * Moves a sync participant to the application id: posts Data (the &lt;uID&gt;, &lt;pUID&gt;,
 * &lt;pDID&gt;, ... elements) to operation "AppUpgrade". Answer: Status.
 */
public class AppUpgradeMessage {

    public static class Request extends NetworkHandler.SimpleRequest {
        @Override
        public String getOperationName() {
            return "AppUpgrade";
        }

        public void setPayload(String payload) {
            mValueMap.put("Data", payload);
        }
    }

    public static class Response extends NetworkHandler.SimpleResponse {
    }
}
