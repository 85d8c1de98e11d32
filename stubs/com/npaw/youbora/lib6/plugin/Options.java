// Stand-in for the Youbora (NPAW lib6) analytics library's settings,
// com.npaw.youbora.lib6.plugin.Options. Written from this repository's callers only; it is not the
// published library.
package com.npaw.youbora.lib6.plugin;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of a Plugin. The content custom dimensions are plain fields, written by name through
 * reflection (e.g. "contentCustomDimension3"); the plugin sends those that are set.
 */
public class Options {

    /** Number of contentCustomDimension fields, 1 to this. */
    static final int CUSTOM_DIMENSIONS = 20;

    private volatile String accountCode;
    /** URL the records are POSTed to; null sends nothing. */
    private volatile String host;

    private volatile String contentCustomDimension1;
    private volatile String contentCustomDimension2;
    private volatile String contentCustomDimension3;
    private volatile String contentCustomDimension4;
    private volatile String contentCustomDimension5;
    private volatile String contentCustomDimension6;
    private volatile String contentCustomDimension7;
    private volatile String contentCustomDimension8;
    private volatile String contentCustomDimension9;
    private volatile String contentCustomDimension10;
    private volatile String contentCustomDimension11;
    private volatile String contentCustomDimension12;
    private volatile String contentCustomDimension13;
    private volatile String contentCustomDimension14;
    private volatile String contentCustomDimension15;
    private volatile String contentCustomDimension16;
    private volatile String contentCustomDimension17;
    private volatile String contentCustomDimension18;
    private volatile String contentCustomDimension19;
    private volatile String contentCustomDimension20;

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * The custom dimensions that are set, by field name, in number order.
     */
    Map<String, String> getContentCustomDimensions() {
        Map<String, String> dimensions = new LinkedHashMap<>();
        for (int i = 1; i <= CUSTOM_DIMENSIONS; i++) {
            String name = "contentCustomDimension" + i;
            try {
                Field field = Options.class.getDeclaredField(name);
                Object value = field.get(this);
                if (value != null) {
                    dimensions.put(name, value.toString());
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                throw new IllegalStateException(name, e);
            }
        }
        return dimensions;
    }
}
