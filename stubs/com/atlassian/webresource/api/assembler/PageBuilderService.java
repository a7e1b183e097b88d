/* Stand-in for the host's web resource API: records the web resources and contexts a page requires. */
package com.atlassian.webresource.api.assembler;

import java.util.ArrayList;
import java.util.List;

public class PageBuilderService {
    private final List<String> required = new ArrayList<>();

    public PageBuilderService assembler() {
        return this;
    }

    public PageBuilderService resources() {
        return this;
    }

    public PageBuilderService requireWebResource(String moduleKey) {
        required.add(moduleKey);
        return this;
    }

    public PageBuilderService requireContext(String context) {
        required.add(context);
        return this;
    }
}
