/*
 * Extends the base advertisement contract with URL accessors for cues, prompt, image, more-info
 * page and target, plus a more-info action flag.
 */
package vallelin.sdk.model;

public interface MediaAdvertisement extends Advertisement {
    String busyCueWebUrl();

    boolean hasMoreInfoAction();

    String imageWebUrl();

    String introductoryCueWebUrl();

    String listeningEndCueWebUrl();

    String listeningStartCueWebUrl();

    String moreInfoWebUrl();

    String promptWebUrl();

    String recognitionFailureCueWebUrl();

    String recognitionSuccessCueWebUrl();

    String targetUrl();

}
