package vallelin.sdk.model;

import vallelin.sdk.rest.models.AdRequestReply;

/**
 * Represents which type of ad is in use.
 */
public enum AdType {
    BRANDING,
    ENGAGEMENT,
    CONVERSION,
    CUSTOM;

    /**
     * Get the ad type from a reply: conversion if it has actions, engagement if it has a
     * more info URL, otherwise branding.
     */
    public static AdType fromReply(AdRequestReply reply) {
        // Checks are ordered from weakest to strongest: having actions outranks a more info URL,
        // which outranks branding. CUSTOM is never returned here.
        AdType adType = AdType.BRANDING;
        if (reply.hasMoreInfoUrl()) {
            adType = AdType.ENGAGEMENT;
        }
        if (reply.hasAdRequestActions()) {
            adType = AdType.CONVERSION;
        }
        return adType;
    }
}
