/*
 * Optional location and audience context for an ad request, nested in AdRequestCall under the key
 * context. Values are set only through the Builder, which the package-private constructor copies
 * field by field. The no-argument constructor is private, leaving Gson as the only other way to
 * create an instance.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

public class AdRequestContext {
    @SerializedName("location")
    private XSCoordinates location       = null;
    @SerializedName("state")
    private String        state          = null;
    @SerializedName("county")
    private String        county         = null;
    @SerializedName("street")
    private String        street         = null;
    @SerializedName("zipCode")
    private String        zipCode        = null;
    @SerializedName("stationFormat")
    private String        stationFormat  = null;
    @SerializedName("genre")
    private String        genre          = null;

    /**
     * Private so code outside the class cannot make an empty context; Gson can still reach it by
     * reflection.
     */
    private AdRequestContext() {

    }

    AdRequestContext(Builder builder){
        this.location = builder.location;
        this.state = builder.state;
        this.county = builder.county;
        this.street = builder.street;
        this.zipCode = builder.zipCode;
        this.stationFormat = builder.stationFormat;
        this.genre = builder.genre;
    }

    public String county() {
        return county;
    }

    public String genre() {
        return genre;
    }

    public XSCoordinates location() {
        return location;
    }

    public String state() {
        return state;
    }

    public String stationFormat() {
        return stationFormat;
    }

    public String street() {
        return street;
    }

    public String zipCode() {
        return zipCode;
    }

    /**
     * Lists the seven fields, printing location through the XSCoordinates toString.
     */
    @Override
    public String toString()  {
        return "class AdRequestContext {\n" +
                "  location: " + location + "\n" +
                "  state: " + state + "\n" +
                "  county: " + county + "\n" +
                "  street: " + street + "\n" +
                "  zipCode: " + zipCode + "\n" +
                "  stationFormat: " + stationFormat + "\n" +
                "  genre: " + genre + "\n" +
                "}\n";
    }

    /**
     * Every setter is optional and returns the builder. A value never set stays null, and Gson's
     * default configuration omits it from the request body.
     */
    public static class Builder {
        private String county;
        private String genre;
        private XSCoordinates location;
        private String state;
        private String stationFormat;
        private String street;
        private String zipCode;

        public Builder(){

        }
        /**
         * Each call returns a new context from the current values, so one builder can produce
         * several contexts that differ only in later setter calls.
         */
        public AdRequestContext build(){
            return new AdRequestContext(this);
        }
        public Builder county(String county){
            this.county = county;
            return this;
        }
        public Builder genre(String genre){
            this.genre = genre;
            return this;
        }
        /**
         * Stores the XSCoordinates reference as given, so the context shares it rather than
         * copying it.
         */
        public Builder location(XSCoordinates location){
            this.location = location;
            return this;
        }
        public Builder state(String state){
            this.state = state;
            return this;
        }
        public Builder stationFormat(String stationFormat){
            this.stationFormat = stationFormat;
            return this;
        }
        public Builder street(String street){
            this.street = street;
            return this;
        }
        public Builder zipCode(String zipCode){
            this.zipCode = zipCode;
            return this;
        }
    }
}
