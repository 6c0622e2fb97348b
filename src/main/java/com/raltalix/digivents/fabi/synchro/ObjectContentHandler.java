/*
 * A SAX handler that sets "articles" as the root. At each closing tag it clears the current object
 * when the tag equals openName; otherwise it sets the element's text as a property of the current
 * object. Text that parses with the timestamp pattern is stored as a Date, any other text as the
 * raw string, and blank text is skipped.
 */
package com.raltalix.digivents.fabi.synchro;

import com.raltalix.digivents.Digivents;

import java.text.SimpleDateFormat;

import org.xml.sax.SAXException;

public class ObjectContentHandler extends com.raltalix.digivents.synchro.ObjectContentHandler {

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public ObjectContentHandler(Digivents digivents, Class clazz) {
        super(digivents, clazz);
        setRootName("articles");
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException  {
        if (localName.equals(openName)) {
            this.current = null;
        }
        else {
            if (elementValue != null && elementValue.trim().length() > 0) {
                Object value;
                try {
                    // SimpleDateFormat.parse(String) needs only a matching prefix, so text that
                    // starts with a valid timestamp becomes a Date even with characters after it.
                    value = sdf.parse(elementValue);
                }
                catch(Exception e) {
                    value = elementValue;
                }

                setProperty(current, localName, value, null, null, null, null, null, null, null, null, null, null, null, null, null);
            }
        }
        // Cleared after every closing tag, so one element's text never carries over to the next.
        elementValue = null;
    }

}
