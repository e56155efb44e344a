/*
 * Model for the XAPP element; only its RequestKey child is read, and other children leave the
 * parser untouched here.
 */
package vallelin.sdk.rest.models.daast.extensions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vallelin.sdk.rest.models.daast.Element;
import vallelin.sdk.rest.models.xml.XmlUtils;

public class XappExtension extends Element
{
   public static final String NAME = "XAPP";

   private String mRequestKey;

   public XappExtension()
   {
      super(NAME);
   }

   @Override
   public void parseElement(final String name, final XmlPullParser parser) throws IOException, XmlPullParserException
   {
      switch (name)
      {
         case "RequestKey":
            // Empty string when RequestKey is self-closing or holds no leading text.
            this.mRequestKey = XmlUtils.getStringElement(parser, nameSpace(), name);
            break;
         default:
            break;
      }
   }

   public String requestKey()
   {
      return this.mRequestKey;
   }
}
