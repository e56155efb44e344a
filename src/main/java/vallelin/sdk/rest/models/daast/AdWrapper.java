package vallelin.sdk.rest.models.daast;

class AdWrapper extends Element {
    public static final String NAME = "Wrapper";
    
    private String mUri;
    
    public AdWrapper() {
        super(NAME);
    }


    /**
     * Each text or CDATA chunk is appended to the stored URI, so split text is kept whole.
     */
    @Override
    public void parseText(final int type, final String text) {
        mUri = mUri == null ? text : mUri + text;
    }
    
    public String uri() {
        return mUri == null ? null : mUri.trim();
    }

}
