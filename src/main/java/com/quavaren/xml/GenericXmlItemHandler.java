/*
 * Collects text and attribute values from a SAX-parsed XML stream, producing one record per
 * occurrence of a configured item element plus values found outside any item. The constructor
 * sorts ValueIdentifier settings into lookup maps keyed by element name. startElement chooses
 * which identifier the following text belongs to by setting _currentValue, and characters appends
 * text to that identifier's builder. endElement clears _currentValue and, on the closing item tag,
 * files the item's maps into _items and _itemMultiples. Values found outside items are copied into
 * each item as it opens, so they can be read per item through getValueForIndex.
 */
package com.quavaren.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Generic XML handler that collects configured values from each occurrence of an item tag,
 * plus values found outside of any item.
 */
public class GenericXmlItemHandler extends XmlItemHandler {

    // Object to collect tag values from current item
    private HashMap<ValueIdentifier, StringBuilder> _collectedValues;
    /**
     * Holds one builder per occurrence for identifiers with hasMultiples; like _collectedValues it
     * is null between items, and that null is how useThisName knows no item is open.
     */
    private HashMap<ValueIdentifier, ArrayList<StringBuilder>> _collectedMultiples;
    
    /**
     * Identifier that receives text in characters; startElement sets it and every end tag clears
     * it, so text after a child element's closing tag is not captured.
     */
    private ValueIdentifier _currentValue = null;
    /**
     * _inNestedItemTag marks an item-tag element opened inside an open item, so its closing tag
     * does not end the outer item; being a boolean, it tracks one such level.
     */
    private boolean _inItemTag = false, _inNestedItemTag = false;
    private String _itemTag;

    // The number of values to be collected
    private final int _expectedItemSize;

    // The list of values fetched from the items in the feed
    private ArrayList<HashMap<ValueIdentifier, StringBuilder>> _items;
    /**
     * Parallel to _items: index i in both lists refers to the same item.
     */
    private ArrayList<HashMap<ValueIdentifier, ArrayList<StringBuilder>>> _itemMultiples;

    // Tags to identify values to collect
    private HashMap<String, ArrayList<ValueIdentifier>> _expectedTags;
    
    // Values to fetch from item tags
    private ArrayList<ValueIdentifier> _itemTagIdentifiers;

    // Tags to collect values not associated with any item
    private HashMap<String, ArrayList<ValueIdentifier>> _singleTags;
    /**
     * Single values seen outside items: a plain value is reset at each matching element, so the
     * last occurrence wins, while a multiple gains a new builder per occurrence.
     */
    private HashMap<ValueIdentifier, StringBuilder> _singleValues;
    private HashMap<ValueIdentifier, ArrayList<StringBuilder>> _singleMultiples;
    
    // Custom encoding to be reported, if any
    private final String _customEncoding;

    public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedValues) {
    	this(itemTag, expectedValues, null, null);
    }
    
    public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedValues, List<ValueIdentifier> singleValues) {
    	this(itemTag, expectedValues, singleValues, null);
    }
    
    public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedValues, List<ValueIdentifier> singleValues, String customEncoding) {
    	
    	_itemTag = itemTag;
    	
    	// Allocate HashMaps and ArrayList based on the number of tags expected
    	int size = expectedValues.size();
    	// Capacity hint for each item's maps, which hold both the item values and the copied
    	// single values; for example, 3 item values and 2 single values give 5.
    	_expectedItemSize = (singleValues == null ? 0 : singleValues.size()) + size;
    	_items = new ArrayList<HashMap<ValueIdentifier, StringBuilder>>(1);
    	_itemMultiples = new ArrayList<HashMap<ValueIdentifier,ArrayList<StringBuilder>>>(1);
    	
    	_expectedTags = new HashMap<String, ArrayList<ValueIdentifier>>();
    	_itemTagIdentifiers = new ArrayList<ValueIdentifier>();
    	// Identifiers flagged for item-tag attributes are read once when the item opens; the
    	// others are grouped by element name, so several identifiers can share a tag and differ by
    	// attribute filter.
    	for (ValueIdentifier expectedValue : expectedValues) {
    		if (expectedValue.getValueFromItemTagAttribute) {
    			_itemTagIdentifiers.add(expectedValue);
    		} else {
    			if (!_expectedTags.containsKey(expectedValue.tag)) {
    				_expectedTags.put(expectedValue.tag, new ArrayList<ValueIdentifier>(1));
    			}
    			_expectedTags.get(expectedValue.tag).add(expectedValue);
    		}
    	}
    	// Null signals that there are none, so startElement skips reading the item tag's
    	// attributes.
    	if (_itemTagIdentifiers.size() == 0) {
    		_itemTagIdentifiers = null;
    	}

    	_singleTags = new HashMap<String, ArrayList<ValueIdentifier>>();
    	if (singleValues != null) {
    		_singleValues = new HashMap<ValueIdentifier, StringBuilder>(singleValues.size());
    		_singleMultiples = new HashMap<ValueIdentifier, ArrayList<StringBuilder>>(singleValues.size());
    		// Builders are created up front because startElement and characters only look entries
    		// up with containsKey and get; multiples start as an empty list and grow one builder
    		// per occurrence.
    		for (ValueIdentifier singleValue : singleValues) {
    			if (singleValue.hasMultiples) {
    				_singleMultiples.put(singleValue, new ArrayList<StringBuilder>());
    			} else {
    				_singleValues.put(singleValue, new StringBuilder());
    			}
    			if (!_singleTags.containsKey(singleValue.tag)) {
    				_singleTags.put(singleValue.tag, new ArrayList<ValueIdentifier>(1));
    			}
    			_singleTags.get(singleValue.tag).add(singleValue);
    		}
    	} else {
    		// Empty maps rather than null let the copying loops in startElement run over nothing.
    		_singleValues = new HashMap<ValueIdentifier, StringBuilder>(0);
    		_singleMultiples = new HashMap<ValueIdentifier, ArrayList<StringBuilder>>(0);
    	}

    	_customEncoding = customEncoding;
    }

    @Override
    public int size() {
    	return _items.size();
    }

    /**
     * Checks the single-value map first, then falls back to the first occurrence of a multiple,
     * and returns the text trimmed, or null if neither exists. An index outside 0..size()-1 makes
     * ArrayList.get throw.
     */
    @Override
    public String getValueForIndex(int index, ValueIdentifier valueIdentifier) {
    	HashMap<ValueIdentifier, StringBuilder> item = _items.get(index);
    	if (item != null) {
    		StringBuilder capturedValue = item.get(valueIdentifier);
    		if (capturedValue == null) {
    			ArrayList<StringBuilder> multiples = _itemMultiples.get(index).get(valueIdentifier);
    			if (multiples != null && !multiples.isEmpty()) {
    				capturedValue = multiples.get(0);
    			}
    		}
    		if (capturedValue != null) {
    			return capturedValue.toString().trim();
    		}
    	}
    	return null;
    }
    
	@Override
	public String getCustomEncoding() {
		return _customEncoding;
	}
	
	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may deliver one element's text in several calls, so text is appended rather than
		// set. The first map holding _currentValue wins, in the order shown; for multiples, text
		// goes to the last builder, the one opened by the latest start tag.
		if (_currentValue != null) {
			if (_collectedValues != null && _collectedValues.containsKey(_currentValue)) {
				_collectedValues.get(_currentValue).append(ch, start, length);
			} else if (_collectedMultiples != null && _collectedMultiples.containsKey(_currentValue)) {
				ArrayList<StringBuilder> currentMultiple = _collectedMultiples.get(_currentValue);
				currentMultiple.get(currentMultiple.size()-1).append(ch, start, length);
	        } else if (_singleValues != null && _singleValues.containsKey(_currentValue)) {
				_singleValues.get(_currentValue).append(ch, start, length);
	        } else if (_singleMultiples != null && _singleMultiples.containsKey(_currentValue)) {
	        	ArrayList<StringBuilder> currentMultiple = _singleMultiples.get(_currentValue);
	        	currentMultiple.get(currentMultiple.size()-1).append(ch, start, length);
			}
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		
		// Named single value
		if (!_inItemTag) {
			String useName = useThisNameForSingleValues(localName, qName);
			if (useName != null) {
				ArrayList<ValueIdentifier> valuesForTag = _singleTags.get(useName);
	  			for (ValueIdentifier valueIdentifier : valuesForTag) {
	  				// An identifier with an attribute set applies only when the element's
	  				// attribute equals attributeValue; without one, it applies to every element
	  				// with that name.
	  				if (valueIdentifier.attribute == null ||
	  						valueIdentifier.attributeValue.equals(attributes.getValue(valueIdentifier.attribute))) {
	  						if (valueIdentifier.hasMultiples) {
	  							_singleMultiples.get(valueIdentifier).add(new StringBuilder());
	  						} else {
	  							_singleValues.get(valueIdentifier).setLength(0);
	  						}
	  						if (valueIdentifier.valueFromAttribute != null) {
	  							String value = attributes.getValue(valueIdentifier.valueFromAttribute);
	  							if (value != null) {
	  								if (valueIdentifier.hasMultiples) {
		  								ArrayList<StringBuilder> currentValue = _singleMultiples.get(valueIdentifier);
		  								currentValue.get(currentValue.size()-1).append(value);
		  							} else {
		  								_singleValues.get(valueIdentifier).append(value);
		  							}
	  							}
	  							// Values taken from an attribute never also take the element's
	  							// text.
	  							continue;
	  						}
	  						// Only the first matching identifier takes the element's text; later
	  						// identifiers on the same tag receive none.
	  						if (_currentValue == null) {
	  							_currentValue = valueIdentifier;
	  						}
	  				}
	  			}
				return;
			}
		}
		
		// The item element is recognised by localName, while value tags are matched by qName.
		if (!_inItemTag && localName.equals(_itemTag)) {
			_inItemTag = true;
			_collectedValues = new HashMap<ValueIdentifier, StringBuilder>(_expectedItemSize);
			_collectedMultiples = new HashMap<ValueIdentifier, ArrayList<StringBuilder>>(_expectedItemSize);
			
			// Single values seen so far are copied into the new item as fresh builders, so later
			// changes do not alter stored items. For example, a title before the first item
			// appears in every item, and one seen after item 2 appears only in items 3 onward.
			for (Map.Entry<ValueIdentifier, StringBuilder> entry : _singleValues.entrySet()) {
				_collectedValues.put(entry.getKey(), new StringBuilder(entry.getValue()));
			}

			for (Map.Entry<ValueIdentifier, ArrayList<StringBuilder>> entry : _singleMultiples.entrySet()) {
				_collectedMultiples.put(entry.getKey(), new ArrayList<StringBuilder>(entry.getValue().size()));
				ArrayList<StringBuilder> multipleValues = new ArrayList<StringBuilder>(entry.getValue().size());
				for (StringBuilder builder : entry.getValue()) {
					multipleValues.add(new StringBuilder(builder));
				}
				_collectedMultiples.put(entry.getKey(), multipleValues);
			}
			
			for (ArrayList<ValueIdentifier> keys : _expectedTags.values()) {
				for (ValueIdentifier valueIdentifier : keys) {
					if (valueIdentifier.hasMultiples) {
						_collectedMultiples.put(valueIdentifier, new ArrayList<StringBuilder>());
					} else {
						_collectedValues.put(valueIdentifier, new StringBuilder());
					}
				}
			}
			
			// A missing item-tag attribute is stored as an empty string, so the value is never
			// null for such identifiers.
			if (_itemTagIdentifiers != null) {
				for (ValueIdentifier valueIdentifier : _itemTagIdentifiers) {
					String value = attributes.getValue(valueIdentifier.valueFromAttribute);
					if (value == null) {
						value = "";
					}
					_collectedValues.put(valueIdentifier, new StringBuilder(value));
				}
			}
		} else {
			if (_collectedValues != null) {
				String useName = useThisName(localName, qName);
				if (useName != null) {
					if (localName.equals(_itemTag)) {
						_inNestedItemTag = true;
					}
		  			for (ValueIdentifier valueIdentifier : _expectedTags.get(useName)) {
		  				if (valueIdentifier.attribute == null ||
		  						valueIdentifier.attributeValue.equals(attributes.getValue(valueIdentifier.attribute))) {
		  						if (valueIdentifier.hasMultiples) {
		  							_collectedMultiples.get(valueIdentifier).add(new StringBuilder());
		  						}
		  						if (valueIdentifier.valueFromAttribute != null) {
		  							String value = attributes.getValue(valueIdentifier.valueFromAttribute);
		  							if (value != null) {
		  								if (valueIdentifier.hasMultiples) {
			  								ArrayList<StringBuilder> currentValue = _collectedMultiples.get(valueIdentifier);
			  								currentValue.get(currentValue.size()-1).append(value);
			  							} else {
			  								// For a plain value, the first non-empty occurrence in
			  								// an item is kept; with two matching link elements,
			  								// the first one's attribute stays.
			  								if (_collectedValues.get(valueIdentifier).length() == 0) {
			  									_collectedValues.get(valueIdentifier).append(value);
			  								}
			  							}
		  							}
		  							continue;
		  						}
		  						// Text is captured for a multiple at every occurrence, but for a
		  						// plain value only while its builder is still empty, so again the
		  						// first occurrence wins.
		  						if (_currentValue == null && (_collectedMultiples.containsKey(valueIdentifier) || _collectedValues.get(valueIdentifier).length() == 0)) {
		  							_currentValue = valueIdentifier;
		  						}
		  				}
		  			}
					return;
				}
			}
			// An item-tag element inside an item that is not configured as a value tag still has
			// to be marked nested.
			if (localName.equals(_itemTag)) {
				_inNestedItemTag = true;
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
		// Only the closing tag of the outermost item files the maps; a nested one just clears the
		// flag.
		if (localName.equals(_itemTag)) {
			if (_inNestedItemTag) {
				_inNestedItemTag = false;
			} else {
				_inItemTag = false;
				_items.add(_collectedValues);
				_itemMultiples.add(_collectedMultiples);
				_collectedValues = null;
				_collectedMultiples = null;
			}
		}
		
		_currentValue = null;
	}
	
	/**
	 * Returns the name to look up in _expectedTags, or null when no item is open or the qName is
	 * not configured; localName is not consulted.
	 */
	private String useThisName(String localName, String qName) {
		if (_collectedValues == null) {
			return null;
		}
		
		if (_expectedTags.containsKey(qName)) {
			return qName;
		} else {
			return null;
		}
	}
	
	private String useThisNameForSingleValues(String localName, String qName) {
		
		if (_singleTags.containsKey(qName)) {
			return qName;
		} else {
			return null;
		}
	}

}
