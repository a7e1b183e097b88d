/*
 * Stand-in for the host's Soy renderer: renders a template of the soy files that a web resource
 * of the plug-in holds, with Google's Soy.
 */
package com.atlassian.soy.renderer;

import com.google.template.soy.SoyFileSet;
import com.google.template.soy.tofu.SoyTofu;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SoyTemplateRenderer {
    private final Map<String, List<URL>> soyFilesByModuleKey;
    private final Map<String, SoyTofu> compiled = new ConcurrentHashMap<>();

    /** The soy files of each web resource, by its complete key: plugin-key:resource-key. */
    public SoyTemplateRenderer(Map<String, List<URL>> soyFilesByModuleKey) {
        this.soyFilesByModuleKey = soyFilesByModuleKey;
    }

    public void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data) {
        SoyTofu tofu = compiled.computeIfAbsent(completeModuleKey, key -> {
            SoyFileSet.Builder files = SoyFileSet.builder();
            soyFilesByModuleKey.get(key).forEach(files::add);
            return files.build().compileToTofu();
        });
        tofu.newRenderer(templateName).setData(data).render(appendable);
    }
}
