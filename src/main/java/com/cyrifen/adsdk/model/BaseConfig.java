package com.cyrifen.adsdk.model;

/**
 * sdk_base_config 表的一行
 */
public class BaseConfig {

    private String configId;
    private String configValue;
    private long lastModified;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getConfigValue() {
        return configValue;
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
