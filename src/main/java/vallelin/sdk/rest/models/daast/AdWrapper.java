package vallelin.sdk.rest.models.daast;

class AdWrapper extends Element {
    public static final String NAME = "Wrapper";
    
    private String mUri;
    
    public AdWrapper() {
        super(NAME);
    }


    /**
     * Each text or CDATA chunk overwrites the previous one, so uri() holds the last chunk seen.
     */
    @Override
    public void parseText(final int type, final String text) {
        mUri = text;
    }
    
    public String uri() {
        return mUri;
    }

}
