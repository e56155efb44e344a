package vallelin.sdk.rest.models.daast;

public class Error extends Element {

    public static final String NAME = "Error";

    public String mErrorUri;

    public Error() {
        super(NAME);
    }

    public String uri() {
        return mErrorUri;
    }

    /**
     * Each text event replaces the stored URI, so the last one is kept.
     */
    @Override
    public void parseText(int event, String text) {
        mErrorUri = text;
    }
}
