/*
 * Describes one value to collect. It holds the element name, an optional attribute filter, whether
 * the value comes from an attribute instead of text, whether it is read from the item tag itself,
 * and whether each occurrence is kept separately. Because equals and hashCode cover all six
 * fields, instances serve as HashMap keys, and two identifiers with identical fields share a
 * single entry.
 */
package com.quavaren.xml;

public class ValueIdentifier {

    public final String tag;
    /**
     * attribute and attributeValue form a filter: when attribute is non-null, only elements whose
     * attribute equals attributeValue match.
     */
    public final String attribute;
    public final String attributeValue;
    /**
     * When non-null, the value is read from this attribute instead of from the element's text.
     */
    public final String valueFromAttribute;
    public final boolean getValueFromItemTagAttribute;
    public final boolean hasMultiples;

    /**
     * Builds an identifier with an empty tag and no filter, whose value is read from the named
     * attribute of the item's start tag; hasMultiples is false.
     */
    public static ValueIdentifier valueIdentifierForItemAttribute(String attribute) {
        return new ValueIdentifier("", null, null, attribute, true);
    }

    public ValueIdentifier(String tag) {
        this(tag, null, null, null, false, false);
    }

    public ValueIdentifier(String tag, boolean hasMultiples) {
        this(tag, null, null, null, false, hasMultiples);
    }

    public ValueIdentifier(String tag, String valueFromAttribute, boolean hasMultiples) {
        this(tag, null, null, valueFromAttribute, false, hasMultiples);
    }

    public ValueIdentifier(String tag, String attribute, String attributeValue, String valueFromAttribute, boolean getValueFromItemTagAttribute) {
        this(tag, attribute, attributeValue, valueFromAttribute, getValueFromItemTagAttribute, false);
    }

    public ValueIdentifier(String tag, String attribute, String attributeValue, String valueFromAttribute, boolean getValueFromItemTagAttribute, boolean hasMultiples) {
        this.tag = tag;
        this.attribute = attribute;
        this.attributeValue = attributeValue;
        this.valueFromAttribute = valueFromAttribute;
        this.getValueFromItemTagAttribute = getValueFromItemTagAttribute;
        this.hasMultiples = hasMultiples;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValueIdentifier that = (ValueIdentifier) o;

        if (getValueFromItemTagAttribute != that.getValueFromItemTagAttribute) return false;
        if (hasMultiples != that.hasMultiples) return false;
        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
        if (attribute != null ? !attribute.equals(that.attribute) : that.attribute != null) return false;
        if (attributeValue != null ? !attributeValue.equals(that.attributeValue) : that.attributeValue != null)
            return false;
        return valueFromAttribute != null ? valueFromAttribute.equals(that.valueFromAttribute) : that.valueFromAttribute == null;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with the usual multiplier 31, treating null
        // strings as 0, so equal identifiers always hash alike.
        int result = tag != null ? tag.hashCode() : 0;
        result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
        result = 31 * result + (attributeValue != null ? attributeValue.hashCode() : 0);
        result = 31 * result + (valueFromAttribute != null ? valueFromAttribute.hashCode() : 0);
        result = 31 * result + (getValueFromItemTagAttribute ? 1 : 0);
        result = 31 * result + (hasMultiples ? 1 : 0);
        return result;
    }
}
