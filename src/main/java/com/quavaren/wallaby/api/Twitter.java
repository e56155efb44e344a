package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * Twitter API details
 */
public class Twitter extends Api {
  /**
   * Each value is null when its key is missing from settings.
   */
  protected String _consumerKey;
  protected String _consumerSecret;
  protected String _callbackUrl;

  public Twitter(JsonObject settings) {
    super(ApiType.TWITTER, settings);

    _consumerKey = getSettingString("consumer_key");
    _consumerSecret = getSettingString("consumer_secret");
    _callbackUrl = getSettingString("callback_url");
  }

  /**
   * Gets the consumer key (API Key from Twitter API KEYS page).
   * @return Consumer key to use with Twitter API
   */
  public String getConsumerKey() {
    return _consumerKey;
  }

  /**
   * Gets the consumer secret (API Secret from Twitter KEYS page)
   * @return Consumer Secret to use with Twitter API
   */
  public String getConsumerSecret() {
    return _consumerSecret;
  }

  /**
   * Gets the callback URL (Callback URL from Twitter API settings page)
   * @return Callback URL
   */
  public String getCallbackUrl(){
    return _callbackUrl;
  }
}
