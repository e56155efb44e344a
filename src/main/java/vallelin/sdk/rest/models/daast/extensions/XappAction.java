/*
 * Model for an Action element: setup reads the actionType attribute, and the Phrase and Data child
 * elements fill fields exposed by getters.
 */
package vallelin.sdk.rest.models.daast.extensions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vallelin.sdk.rest.models.daast.Element;
import vallelin.sdk.rest.models.xml.XmlUtils;

public class XappAction extends Element
{
   public static final String NAME = "Action";
   private String mActionType;
   private String mData;
   private String mPhrase;

   public XappAction()
   {
      super(NAME);
   }

   public String actionType()
   {
      return this.mActionType;
   }

   public String data()
   {
      return this.mData;
   }

   @Override
   protected void parseAttributes(final XmlPullParser parser)
   {
      // Null when the attribute is absent, per XmlPullParser's getAttributeValue.
      this.mActionType = XmlUtils.getStringAttribute(parser, nameSpace(), "actionType");
   }

   @Override
   public void parseElement(final String name, final XmlPullParser parser) throws IOException, XmlPullParserException
   {
      switch (name)
      {
         case "Phrase":
            // Empty string for a self-closing tag or when the first inner token is not text.
            this.mPhrase = XmlUtils.getStringElement(parser, nameSpace(), name);
            break;
         case "Data":
            // Keeps only the last CDATA section and ignores plain text; with no CDATA, the value
            // is an empty string.
            this.mData = XmlUtils.getCDataElement(parser, nameSpace(), name);
            break;
         default:
            break;
      }
   }

   public String phrase()
   {
      return this.mPhrase;
   }
}
