/*
 * A name/value pair of strings mapped to the JSON keys name and value through Gson annotations. It
 * is read through name() and value() and created with the nested Builder, whose build() passes
 * both fields to the package-private constructor; either may be left null.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

public class ConfigValue {
    @SerializedName("name")
    private String mName;

    @SerializedName("value")
    private String mValue;

    public String name() { return mName; }

    @Override
    public String toString()  {
        // Debug text with one line per field; a null value prints as null.
        StringBuilder sb = new StringBuilder();
        sb.append("class ConfigValue {\n");

        sb.append("  name: ").append(mName).append("\n");
        sb.append("  value: ").append(mValue).append("\n");
        sb.append("}\n");
        return sb.toString();
    }

    public String value() { return mValue; }

    ConfigValue(ConfigValue.Builder builder) {
        this.mName = builder.name;
        this.mValue = builder.value;
    }

    public static class Builder {
        private String name;
        private String value;

        public ConfigValue.Builder name(String name) {
            this.name = name;
            return this;
        }

        public ConfigValue.Builder value(String value) {
            this.value = value;
            return this;
        }

        public ConfigValue build() {
            return new ConfigValue(this);
        }
    }
}
