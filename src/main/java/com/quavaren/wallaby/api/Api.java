package com.quavaren.wallaby.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for one configured third-party service: an ApiType plus its raw settings object, which
 * subclasses read through the getSetting helpers in their constructors.
 */
public abstract class Api {
  protected ApiType _type;
  protected JsonObject _settings;
  // Type number as read from JSON, kept so an entry whose number is not in ApiType can be written back.
  private Integer _typeValue;

  /**
   * Serializes API list to JSON string
   * @param apiList List of APIs
   * @return JSON string
   */
  public static String toJsonString(List<Api> apiList) {
    Gson json = new GsonBuilder()
        .registerTypeAdapter(Api.class, new ApiGsonConverter())
        .create();
    // The TypeToken keeps the List<Api> element type so Gson routes every element through
    // ApiGsonConverter.
    Type apiType = new TypeToken<List<Api>>() {}.getType();
    return json.toJson(apiList, apiType);
  }

  /**
   * Instantiates API list from json string
   * @param jsonString JSON string containing API list
   * @return API list
   */
  public static ArrayList<Api> fromJsonString(String jsonString) {
    Gson json = new GsonBuilder()
        .registerTypeAdapter(Api.class, new ApiGsonConverter())
        .create();
    Type apiType = new TypeToken<ArrayList<Api>>() {}.getType();
    ArrayList<Api> list;
    try {
      // Each element is built by ApiGsonConverter, so an unrecognized type number becomes an
      // UnknownApi instead of failing the whole list.
      list = json.fromJson(jsonString, apiType);
    } catch (final JsonSyntaxException e) {
      // Malformed JSON yields an empty list rather than an exception; a JsonParseException from a
      // missing "type" is not caught here and still propagates.
      list = new ArrayList<>(0);
    }
    return list;
  }

  /**
   * Instantiates an {@link Api} with the given type.
   * @param type Api type
   * @param settings Api settings
   * @return instantiated Api
   */
  private static Api instantiateApi(ApiType type, JsonObject settings) {
    // The null check is needed because a switch on a null enum throws NullPointerException;
    // getForValue returns null for unmapped numbers.
    if (type != null) {
      switch (type) {
        case FACEBOOK:
          return new Facebook(settings);
        case TWITTER:
          return new Twitter(settings);
        case LOCALYTICS:
          return new Localytics(settings);
        case GOOGLE_ANALYTICS:
          return new GoogleAnalytics(settings);
        case QUANTCAST:
          return new Quantcast(settings);
        case SPLUNK_MINT:
          return new SplunkMint(settings);
        case NIELSEN:
          return new Nielsen(settings);
        case TRITON_LOYALTY:
          return new TritonLoyalty(settings);
        case GOOGLE_CAST:
          return new GoogleCast(settings);
        case GIGYA:
          return new Gigya(settings);
        case URBAN_AIRSHIP:
          return new UrbanAirship(settings);
        case AUTH0:
          return new Auth0(settings);
        // SOUND_CLOUD has no dedicated class and falls through to UnknownApi like any unmapped
        // type.
        default:
          break;
      }
    }
    // Keeping type and settings lets the entry be written back unchanged by toJsonString.
    return new UnknownApi(type, settings);
  }

  /**
   * Base constructor for API classes.
   * @param type Api type
   * @param settings Api settings
   */
  protected Api(ApiType type, final JsonObject settings) {
    _type = type;
    _settings = settings;
  }

  /**
   * Base Gson type converter for api classes
   */
  public static class ApiGsonConverter implements JsonSerializer<Api>, GsonCustomDeserializer<Api> {

    @Override
    public JsonElement serialize(Api src, Type typeOfSrc,
        JsonSerializationContext context) {
      JsonObject j = new JsonObject();
      // Writes the numeric value, not the enum name, so it round-trips through
      // ApiType.getForValue.
      j.addProperty("type", src._type != null ? Integer.valueOf(src._type.getValue()) : src._typeValue);
      j.add("settings", src._settings);
      return j;
    }

    @Override
    public Api deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context)
            throws JsonParseException {
      JsonObject j = json.getAsJsonObject();

      JsonElement typeElement = j.get("type");
      if (typeElement == null) {
        throw new JsonParseException("Missing type field in Api");
      }
      ApiType type = ApiType.getForValue(typeElement.getAsInt());

      JsonElement settingsElement = j.get("settings");
      // A missing or non-object "settings" becomes an empty object, so subclass getters see absent
      // keys instead of a null _settings.
      JsonObject settings =
          settingsElement != null && settingsElement.isJsonObject() ? settingsElement.getAsJsonObject() :
          new JsonObject();

      Api api = instantiateApi(type, settings);
      api._typeValue = typeElement.getAsInt();
      return api;
    }

    @Override
    public Type getType() {
      return Api.class;
    }
  }

  /**
   * Utility method to get a string setting
   * @param name Setting name
   * @return setting or null if not found or null
   */
  protected String getSettingString(String name) {
    JsonElement settingElement = _settings.get(name);
    // getAsString throws if the element is an object or array; a JSON null is not Java null here.
    return settingElement != null ? settingElement.getAsString() : null;
  }

  /**
   * Utility method to get an integer setting
   * @param name Setting name
   * @return setting or 0 if not found or null
   */
  protected int getSettingsInt(String name) {
    JsonElement settingElement = _settings.get(name);
    // Absent yields 0, so callers cannot tell a missing value from an explicit 0.
    return settingElement != null ? settingElement.getAsInt() : 0;
  }

  /**
   * Utility method to get a boolean setting
   * @param name Setting name
   * @param defaultValue Default value to return if element is not found
   * @return setting or defaultValue if not found
   */
  protected boolean getSettingsBoolean(String name, boolean defaultValue) {
    JsonElement settingElement = _settings.get(name);
    return settingElement != null ? settingElement.getAsBoolean() : defaultValue;
  }

  /**
   * Utility method to get a object setting
   * @param name Setting name
   * @return setting or null if not found or null
   */
  protected JsonObject getSettingsObject(String name) {
    JsonElement objectElement = _settings.get(name);
    // A value of the wrong JSON kind is treated the same as absent.
    return objectElement != null && objectElement.isJsonObject() ? objectElement.getAsJsonObject() : null;
  }

  /**
   * Utility method to get an array setting
   * @param name Setting name
   * @return setting or null if not found or null
   */
  protected JsonArray getSettingsArray(String name) {
    JsonElement arrayElement = _settings.get(name);
    return arrayElement != null && arrayElement.isJsonArray() ? arrayElement.getAsJsonArray() : null;
  }

  /* Public Interface */

  /**
   * Gets the api type
   * @return ApiType
   */
  public ApiType getType() {
    return _type;
  }

  /**
   * API types
   */
  public enum ApiType implements EnumConverter<ApiType, Integer> {
    FACEBOOK(1),
    TWITTER(2),
    LOCALYTICS(3),
    SOUND_CLOUD(4),
    GOOGLE_ANALYTICS(5),
    QUANTCAST(6),
    SPLUNK_MINT(8),
    NIELSEN(9),
    TRITON_LOYALTY(10),
    GOOGLE_CAST(11),
    GIGYA(12),
    URBAN_AIRSHIP(13),
    AUTH0(14);

    private static ReverseEnumMap<ApiType, Integer> REVERSEMAP =
        new ReverseEnumMap<ApiType, Integer>(ApiType.class);

    public static ApiType getForValue(int value) {
      return REVERSEMAP.get(value);
    }

    private final int _value;

    private ApiType(int value) {
      _value = value;
    }

    public int getValue() {
      return _value;
    }

    @Override
    public Integer convert() {
      return _value;
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Fields match those compared in equals, keeping hashCode consistent with it.
    result = prime * result + ((_settings == null) ? 0 : _settings.hashCode());
    result = prime * result + ((_type == null) ? 0 : _type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Exact class comparison, so two different subclasses never compare equal even with the same
    // settings.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Api other = (Api) obj;
    if (_settings == null) {
      if (other._settings != null) {
        return false;
      }
    } else if (!_settings.equals(other._settings)) {
      return false;
    }
    if (_type != other._type) {
      return false;
    }
    return true;
  }

}
