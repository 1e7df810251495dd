package com.core.download;

/**
 * Names a map partition: the country it covers and the partner that supplies it.
 */
public final class PartitionId {
    private final String countryCode;
    private final String partnerId;

    public PartitionId(String countryCode, String partnerId) {
        this.countryCode = countryCode;
        this.partnerId = partnerId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPartnerId() {
        return partnerId;
    }

    @Override
    public String toString() {
        return countryCode + ", " + partnerId;
    }
}
