/*
 * Mutable description of one outgoing HTTP call: its URL, method, POST form parameters and a delay
 * before sending.
 */
package wego.curiosity.core.models;

import java.util.Map;

public class Request {

    private String url;
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    private RequestMethod method;
    public RequestMethod getMethod() {
        return method;
    }
    public void setMethod(RequestMethod method) {
        this.method = method;
    }

    /**
     * Name-value pairs for a POST form body; starts null.
     */
    private Map<String, String> postParams;
    public Map<String, String> getPostParams() {
        return postParams;
    }
    public void setPostParams(Map<String, String> postParams) {
        this.postParams = postParams;
    }

    // milliseconds to wait before sending it
    private int delay;
    public int getDelay() {
        return delay;
    }
    /**
     * No range check, so a negative value is stored as given.
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }
}
