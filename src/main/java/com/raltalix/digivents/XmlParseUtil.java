/*
 * Reads an XML document whose root element is named "root" and turns each child element named like
 * a given class into an instance of that class. parseList drives an XmlPullParser; for each
 * matching entry parseXml copies attribute values into a separate object obtained from the entry,
 * and NodeParser handles child elements and text. Element text is stored in the field named after
 * its tag, or passed to setValue when there is no such field. Nested elements land on the same
 * object. DataConverter turns each string into the field's declared type. Both helpers sit in
 * static fields that parseList recreates, so parseXml only works after parseList has set them.
 */
package com.raltalix.digivents;

import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.raltalix.digivents.domain.models.CacheControl;
import com.raltalix.digivents.utils.ClassUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parsing di documenti XML in oggetti che implementano XmlParseableObject
 */
public final class XmlParseUtil {
    /**
     * A null namespace makes require skip the namespace check, so only the event type and the name
     * are matched.
     */
    private static final String ns = null;

    /**
     * The Field is passed in so that a converter can read generic type information as well as the
     * value text.
     */
    static interface Converter
    {
        Object convert(Field field, String value);
    }
    /**
     * Converters are looked up by the exact declared class of the field, so a boxed Long, Integer
     * or Boolean field has no entry.
     */
    private static class DataConverter
    {
        /**
         * No time zone is set, so text is parsed in the device's default zone unless setTimeZone
         * is called.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        private Map<Class<?>, Converter> converters=new HashMap<Class<?>, Converter>();

        DataConverter()
        {
            converters.put(long.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    // Empty or non-numeric text throws NumberFormatException; the caller catches
                    // it and leaves the field as it was.
                    return Long.parseLong(value);
                }
            });
            converters.put(int.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    return Integer.parseInt(value);
                }
            });
            converters.put(String.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    return value;
                }
            });
            converters.put(boolean.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    // Yields true only for "true" in any letter case; any other text gives false,
                    // with no exception.
                    return Boolean.parseBoolean(value);
                }
            });
            converters.put(Date.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    Date ret=null;
                    try {
                        // parse(String) may stop before the end of the text, so trailing
                        // characters after a matching prefix are ignored; text that does not match
                        // gives null.
                        ret = dateFormat.parse(value);
                    } catch (ParseException e) {
                        ret = null;
                    }
                    return ret;
                }
            });
            // The value text must be a JSON array, and each element is read as the list's element
            // class.
            converters.put(ArrayList.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    Class<?> t = null;
                    ParameterizedType pt = null;
                    List lst=null;

                    // For a raw ArrayList field the generic type is a plain Class, so this cast
                    // throws before the try, and the caller's catch leaves the field unset.
                    pt = (ParameterizedType) field.getGenericType();
                    if (pt == null) {
                        return lst;
                    }
                    if (pt.getActualTypeArguments().length==0) {
                        return lst;
                    }
                    try {
                        // A nested generic argument such as a List of lists is not a Class, so the
                        // cast throws and the catch below returns null.
                        t = (Class<?>) pt.getActualTypeArguments()[0];
                        lst = (List) field.getType().newInstance();

                        Gson gson = new Gson();
                        JsonParser jp = new JsonParser();
                        // Example: for an ArrayList<Integer> field, the text "[1,2]" gives a list
                        // holding 1 and 2.
                        JsonArray array = jp.parse(value).getAsJsonArray();
                        for (int j = 0; j < array.size(); j++) {
                            Object obj = gson.fromJson(array.get(j), t);
                            lst.add(obj);
                        }
                    } catch (Exception e) {
                        // Malformed JSON or a non-array value gives null, and the caller then sets
                        // the field to null.
                        lst=null;
                    }

                    return lst;
                }
            });
            converters.put(CacheControl.Sezione.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    // The text must equal a constant name exactly, including case; any other text
                    // throws IllegalArgumentException, which the caller swallows.
                    return CacheControl.Sezione.valueOf(CacheControl.Sezione.class, value);
                }
            });
        }

        Object convert(Field field, Class<?> fieldType, String value)
        {
            // A type with no registered converter makes get return null, so this call throws; both
            // callers catch that.
            return converters.get(fieldType).convert(field, value);
        }

        /**
         * Affects only this instance; the next parseList call replaces it with a fresh converter
         * in the default zone.
         */
        public void setTimeZone(TimeZone timeZone) {
            dateFormat.setTimeZone(timeZone);
        }
    }
    public static DataConverter dataConverter = null;
    /**
     * Returning true tells parseXml that the parser already sits on the enclosing END_TAG, so its
     * loop must stop instead of calling next() again.
     */
    static interface Parser
    {
        boolean parse(XmlParseableObject result, XmlPullParser parser, String tagName) throws Exception;
    }
    private static class NodeParser
    {
        private Map<Integer, Parser> parsers=new HashMap<Integer, Parser>();


        NodeParser()
        {
            parsers.put(XmlPullParser.START_TAG, new Parser() {
                @Override
                public boolean parse(XmlParseableObject result, XmlPullParser parser, String tagName) throws Exception {
                    // The child uses its own tag name for field lookup but writes into the same
                    // result object, so nested values are stored flat on the entry.
                    parseXml(result, parser, parser.getName());
                    int event = parser.next();
                    // A sibling that starts right after the child's END_TAG is parsed here, since
                    // the loop's own next() would step past it.
                    while (event == XmlPullParser.START_TAG) {
                        parseXml(result, parser, parser.getName());
                        event = parser.next();
                    }
                    // Example: in <a><b>1</b><c>2</c></a>, after b and c are read next() reaches
                    // </a>, and true ends a's loop; whitespace text after a child gives false
                    // instead, and the loop continues.
                    return event == XmlPullParser.END_TAG;
                }
            });
            parsers.put(XmlPullParser.TEXT, new Parser() {
                @Override
                public boolean parse(XmlParseableObject result, XmlPullParser parser, String tagName) throws Exception {
                    // The text belongs to the element named tagName, so it goes to the field of
                    // that name.
                    Field f = ClassUtils.getField(result.getClass(), tagName);
                    if (f != null)
                    {
                        boolean accessAllowed = f.isAccessible();
                        f.setAccessible(true);
                        try
                        {
                            // Whitespace between child elements also arrives here under the
                            // parent's tag name.
                            f.set(result, dataConverter.convert(f, f.getType(), parser.getText()));
                        }
                        catch(Exception ex)
                        {
                            //ignored
                        }
                        // Restores the field's earlier accessibility flag after the write.
                        f.setAccessible(accessAllowed);
                    }
                    else
                    {
                        result.setValue(tagName, parser.getText());
                    }

                    // False lets parseXml's own next() move on to the element's END_TAG.
                    return false;
                }
            });
        }

        boolean parse(XmlParseableObject result, XmlPullParser parser, String tagName) throws Exception {
            // Only START_TAG and TEXT have entries, because parseXml's loop stops on END_TAG
            // before dispatching.
            return parsers.get(parser.getEventType()).parse(result, parser, tagName);
        }
    }

    public static NodeParser nodeParser;

    /**
     * Entry classes implement this: setValue receives text of elements that have no matching
     * field, and createAttributeObject returns the object that takes a tag's attributes, or null
     * to ignore them.
     */
    public interface XmlParseableObject
    {
        void setValue(String fieldName, String value);
        XmlParseableObject createAttributeObject(String name);
    }

    public static <T> List<T> parseList(Class<T> type, InputStream in) {

        // Fresh helpers on every call reset the date format's time zone and give parseXml the
        // instances it reads.
        dataConverter = new DataConverter();
        nodeParser = new NodeParser();

        try {
            List<T> entries = new ArrayList<T>();

            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the name as written, including any
            // prefix.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(in, null);
            parser.nextTag();
            // A document whose first element is not "root" throws XmlPullParserException, and the
            // method returns null.
            parser.require(XmlPullParser.START_TAG, ns, "root");

            // The loop stops at the first END_TAG that next() returns, which is root's own end tag
            // when every child of root is an entry.
            while (parser.next() != XmlPullParser.END_TAG) {
                // Starts by looking for the entry tag
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Matching ignores case, so a class named Evento matches <evento>.
                if (type.getSimpleName().equalsIgnoreCase(parser.getName())) {
                    // Needs an accessible no-argument constructor; otherwise the exception is
                    // caught below and the whole call returns null.
                    T obj = type.newInstance();
                    XmlParseableObject pc=(XmlParseableObject)obj;
                    if (pc==null)
                        throw new IllegalAccessException(type.getSimpleName()+": missing XmlParseableObject implementation");

                    // Recorded so that a failed entry can be skipped up to its own END_TAG.
                    int depth = parser.getDepth();
                    try
                    {
                        parseXml(pc, parser, parser.getName());
                        entries.add(obj);
                    } catch(Exception ex)
                    {
                        // Example: if a value inside an entry at depth 2 fails at depth 4, next()
                        // is called until the END_TAG at depth 2, so that entry is dropped and the
                        // following entries are still read.
                        while ((parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth)
                                && parser.getEventType() != XmlPullParser.END_DOCUMENT)
                            parser.next();
                    }
                }
            }
            return entries;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Entries already read are discarded whenever one of the caught exceptions occurs.
        return null;
    }

    /**
     * Returns the first entry, or null when there are none or when parsing throws.
     */
    public static <T> T parse(Class<T> type, InputStream in) throws Exception {
        try {
            List<T> res = parseList(type, in);
            if (res!=null && res.size()>0) return res.get(0);
        }
        catch(Exception ex)
        {

        }
        return null;
    }



    /**
     * Expects the parser on this tag's START_TAG and leaves it on the matching END_TAG; attributes
     * with no field of that name are skipped.
     */
    private static void parseXml(XmlParseableObject result, XmlPullParser parser, String tagName) throws Exception {

            parser.require(XmlPullParser.START_TAG, ns, tagName);

            if (parser.getAttributeCount()>0)
            {
                XmlParseableObject po = result.createAttributeObject(tagName);
                if (po != null)
                {
                    for(int i=0;i<parser.getAttributeCount();i++)
                    {
                        Field f = ClassUtils.getField(po.getClass(), parser.getAttributeName(i));
                        if (f!=null) {
                            boolean accessAllowed = f.isAccessible();
                            f.setAccessible(true);
                            try {
                                f.set(po, dataConverter.convert(f, f.getType(), parser.getAttributeValue(i)));
                            } catch (Exception ex) {
                                //ignored
                            }
                            f.setAccessible(accessAllowed);
                        }
                    }
                }
            }

            while(parser.next()!=XmlPullParser.END_TAG)
            {
                // Stops when a child parser has already consumed up to this tag's END_TAG.
                if (nodeParser.parse(result, parser, tagName))
                    break;
            }
    }
}
