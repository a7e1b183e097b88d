package com.norsabex.general.support;

/**
 * The support bar that the app's admin pages show above their content.
 */
public class SupportBarService
{
    public String getHtml()
    {
        return "<div class=\"norsabex-support-bar\">Delegated Group Management by Norsabex</div>";
    }
}
