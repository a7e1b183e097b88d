/* Stand-in for the host's web API: the request being served on this thread. */
package com.atlassian.sal.api.web.context;

import javax.servlet.http.HttpServletRequest;

public class HttpContext {
    private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

    /** The host's side: the request that this thread serves, null when it is done. */
    public void setRequest(HttpServletRequest request) {
        this.request.set(request);
    }

    public HttpServletRequest getRequest() {
        return request.get();
    }
}
