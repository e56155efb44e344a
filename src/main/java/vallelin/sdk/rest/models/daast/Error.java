package vallelin.sdk.rest.models.daast;

public class Error extends Element {

    public static final String NAME = "Error";

    public String mErrorUri;

    public Error() {
        super(NAME);
    }

    public String uri() {
        return mErrorUri == null ? null : mErrorUri.trim();
    }

    /**
     * Each text event is appended to the stored URI, so split text is kept whole.
     */
    @Override
    public void parseText(int event, String text) {
        mErrorUri = mErrorUri == null ? text : mErrorUri + text;
    }
}
