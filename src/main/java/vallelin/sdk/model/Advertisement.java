package vallelin.sdk.model;

/**
 * Defines the base set of information shared between all types of advertisements.
 */
public interface Advertisement {
    String accountName();

    String adId();

    String adTitle();

    AdType adType();

    String campaignName();
}
