package vallelin.sdk.rest.models.xml;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vallelin.sdk.util.Utils;

/**
 * XmlUtils provides helpful APIs for common parsing patterns
 */
public class XmlUtils
{
   /**
    * Parses a boolean, accepting "true" or "1"; returns defaultValue for null or blank values
    */
   private static boolean getBoolean(String value, boolean defaultValue)
   {
      // Null or whitespace-only input keeps the default. Any other text that is not "true" or "1"
      // yields false, so "yes" gives false.
      if (value != null && !value.trim().equals(""))
      {
         String lowerVal = value.toLowerCase(Locale.US);

         if (lowerVal.equals("true") || lowerVal.equals("1"))
         {
            defaultValue = true;
         }
         else
         {
            defaultValue = false;
         }
      }

      return defaultValue;
   }

   /**
    * Retrieves a boolean from a particular attribute
    * @param parser The XML parser
    * @param namespace The namespace
    * @param attribute The attribute
    * @param defaultValue The value to return if the attribute is missing
    * @return The xml attribute
    */
   public static boolean getBooleanAttribute(final XmlPullParser parser, final String namespace, final String attribute,
                                             final boolean defaultValue)
   {
      return getBoolean(getStringAttribute(parser, namespace, attribute), defaultValue);
   }

   /**
    * Retrieves a boolean from an element.  Accepts "1" or "true" (case-insensitive) as valid boolean response
    *
    * @param parser To read
    * @param nameSpace Namespace to use
    * @param name Element name
    * @param defaultValue To return if the element is missing
    * @return Boolean from the XML element
    * @throws IOException
    * @throws XmlPullParserException
    */
   public static boolean getBooleanElement(final XmlPullParser parser, final String nameSpace,
                                             final String name, final boolean defaultValue)
      throws IOException, XmlPullParserException
   {
      return getBoolean(getStringElement(parser, nameSpace, name), defaultValue);
   }

   /**
    * Retrieves a CDATA block from an element
    *
    * @param parser To read
    * @param nameSpace Namespace
    * @param name CDATA Element name
    * @return String of the CDATA element
    * @throws IOException
    * @throws XmlPullParserException
    */
   public static String getCDataElement(final XmlPullParser parser, final String nameSpace, final String name)
      throws IOException, XmlPullParserException
   {
      // Stays empty when the element is self-closing or holds no CDATA section.
      String value = "";
      if (parser.isEmptyElementTag())
      {
         // A self-closing tag has no content, so the parser moves straight to the next tag.
         parser.nextTag();
      }
      else
      {
         parser.require(XmlPullParser.START_TAG, nameSpace, name);
         int event;
         // nextToken is used instead of next because only nextToken reports CDSECT events. When
         // there are several CDATA sections, the last one wins.
         while ((event = parser.nextToken()) != XmlPullParser.END_TAG)
         {
            switch (event)
            {
               case XmlPullParser.CDSECT:
                  value = parser.getText();
                  break;
               default:
                  break;
            }
         }

         // Leaves the parser on the element's END_TAG for the caller.
         parser.require(XmlPullParser.END_TAG, nameSpace, name);
      }

      return value;
   }

   /**
    * Retrieves a double from a particular attribute
    * @param parser The XML parser
    * @param namespace The namespace
    * @param attribute The attribute
    * @param defaultValue The value to return if the attribute is missing
    * @return The xml attribute
    */
   public static double getDoubleAttribute(final XmlPullParser parser, final String namespace, final String attribute,
                                           final double defaultValue)
   {
      String value = getStringAttribute(parser, namespace, attribute);
      double result = defaultValue;

      // The value is parsed only when isNumeric accepts it. Otherwise the default is returned,
      // including for a missing attribute.
      if (Utils.isNumeric(value))
      {
         result = Double.parseDouble(value);
      }

      return result;
   }

   /**
    * Retrieves a double from a particular element
    *
    * @param parser To read
    * @param nameSpace Namespace
    * @param name Double element name
    * @param defaultValue Value to use if the element is null or missing.
    *
    * @return A double from an element
    * @throws IOException
    * @throws XmlPullParserException
    */
   public static double getDoubleElement(final XmlPullParser parser, final String nameSpace, final String name,
                                         final double defaultValue) throws IOException, XmlPullParserException
   {
      String value = getStringElement(parser, nameSpace, name);
      double result = defaultValue;

      if (Utils.isNumeric(value))
      {
         result = Double.parseDouble(value);
      }

      return result;
   }

   /**
    * Retrieves an int from a particular attribute
    * @param parser The XML parser
    * @param namespace The namespace
    * @param attribute The attribute
    * @param defaultValue The value to return if the attribute is missing
    * @return The xml attribute
    */
   public static int getIntAttribute(final XmlPullParser parser, final String namespace, final String attribute,
                                     final int defaultValue)
   {
      final String value = getStringAttribute(parser, namespace, attribute);
      int result = defaultValue;

      if (Utils.isNumeric(value))
      {
         // The value can still throw NumberFormatException if isNumeric accepts text that parseInt
         // rejects, such as "1.5" or an out-of-range value.
         result = Integer.parseInt(value);
      }

      return result;
   }

   /**
    * Retrieves an int from a particular element
    *
    * @param parser To read
    * @param nameSpace Namespace
    * @param name Int element name
    * @param defaultValue Value to use if the element is null or missing.
    *
    * @return An int from an element
    * @throws IOException
    * @throws XmlPullParserException
    */
   public static int getIntElement(final XmlPullParser parser, final String nameSpace, final String name,
                                    final int defaultValue) throws IOException, XmlPullParserException
   {
      String value = getStringElement(parser, nameSpace, name);
      int result = defaultValue;

      if (Utils.isNumeric(value))
      {
         // The same parse rule applies here as for the attribute form. An empty element yields ""
         // and so the default.
         result = Integer.parseInt(value);
      }

      return result;
   }

   /**
    * Retrieves a String from an attribute
    * @param parser The XML parser
    * @param namespace The namespace
    * @param attribute The attribute
    * @return String from the attribute
    */
   public static String getStringAttribute(final XmlPullParser parser, final String namespace,
                                           final String attribute)
   {
      return parser.getAttributeValue(namespace, attribute);
   }

   /**
    * Retrieves a String from an element
    *
    * @param parser To read
    * @param nameSpace Namespace
    * @param name Element name
    * @return String value of the element
    * @throws IOException
    * @throws XmlPullParserException
    */
   public static String getStringElement(final XmlPullParser parser, final String nameSpace,
                                            final String name) throws IOException, XmlPullParserException
   {
      String result = "";
      if (parser.isEmptyElementTag())
      {
         parser.nextTag();
      }
      else
      {
         parser.require(XmlPullParser.START_TAG, nameSpace, name);
         // Only a leading TEXT token is read. A comment or CDATA before the text leaves the result
         // empty, and the require below then fails unless the next token is the END_TAG.
         if (parser.nextToken() == XmlPullParser.TEXT)
         {
            result = parser.getText();
            // Advances past the text so the parser sits on the END_TAG.
            parser.nextTag();
         }

         parser.require(XmlPullParser.END_TAG, nameSpace, name);
      }

      return result;
   }

   /**
    * Skips the current element and all of its children, then steps past its END_TAG. It must be
    * called on a START_TAG, otherwise it throws IllegalStateException.
    */
   public static void skip(final XmlPullParser parser)
      throws IOException, XmlPullParserException
   {
      if (parser.getEventType() != XmlPullParser.START_TAG)
      {
         throw new IllegalStateException();
      }

      int depth = 1;
      while (depth != 0)
      {
         switch (parser.next())
         {
            case XmlPullParser.END_TAG:
               depth--;
               break;
            case XmlPullParser.START_TAG:
               depth++;
               break;
         }
      }

      // Moves one event beyond the matching END_TAG.
      parser.next();
   }
}
