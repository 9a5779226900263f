/*
 * Holds the ordered requests behind a deeplink, plus a provider code and a separate tracking
 * provider code. Setters and addRequest return this for chaining. The request list is final but
 * handed out directly, so callers can change it.
 */
package wego.curiosity.core.models;

import com.google.common.collect.Lists;

import java.util.List;

public class Deeplink {

    private final List<Request> requests = Lists.newArrayList();
    public List<Request> getRequests() {
        return requests;
    }
    public Deeplink addRequest(Request request) {
        requests.add(request);
        return this;
    }

    private String providerCode;
    public String getProviderCode() {
        return providerCode;
    }
    public Deeplink setProviderCode(String providerCode) {
        this.providerCode = providerCode;
        return this;
    }

    private String trackingProviderCode;
    public String getTrackingProviderCode() {
        return trackingProviderCode;
    }
    public Deeplink setTrackingProviderCode(String trackingProviderCode) {
        this.trackingProviderCode = trackingProviderCode;
        return this;
    }

}
