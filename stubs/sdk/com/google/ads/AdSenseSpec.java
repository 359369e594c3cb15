// Stand-in for the AdSense for Mobile Apps SDK, which no registry serves: the spec the app fills.
package com.google.ads;

public class AdSenseSpec {
    public enum AdType { TEXT_IMAGE }

    private final String clientId;
    private String companyName;
    private String appName;
    private String channel;
    private AdType adType;
    private boolean adTestEnabled;
    private String keywords;

    public AdSenseSpec(String clientId) {
        this.clientId = clientId;
    }

    public AdSenseSpec setCompanyName(String companyName) {
        this.companyName = companyName;
        return this;
    }

    public AdSenseSpec setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public AdSenseSpec setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public AdSenseSpec setAdType(AdType adType) {
        this.adType = adType;
        return this;
    }

    public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
        this.adTestEnabled = adTestEnabled;
        return this;
    }

    public AdSenseSpec setKeywords(String keywords) {
        this.keywords = keywords;
        return this;
    }

    public String getKeywords() {
        return keywords;
    }
}
