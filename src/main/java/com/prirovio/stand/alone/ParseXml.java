/*
 * Reads JSON or XML streams into trees of XmlObject nodes, or a friends JSON stream into a vector
 * of id strings. parseJson and parseXML link each node to its parent through Parent and store it
 * in that parent under a key made from a counter padded to five digits. addJsonXml advances that
 * counter for each leaf it adds, and the counter runs across the whole call, so within one result
 * each key follows document order and none repeats. Read errors that reach a catch block are
 * printed, and whatever was built up to that point is returned.
 */
package com.prirovio.stand.alone;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no fields, so one instance can serve any number of calls; each parse method keeps its own
 * id counter in local variables.
 */
public class ParseXml {

    public ParseXml() {

    }

    /***
     * get an uniform xml instance out from json file
     * @param is - input stream from json file
     * @return the "users" object holding one "profile" per hit
     */
    public XmlObject parseJson(InputStream is) {
        if (is == null)
            return null;

        // Start time for the debug timing printout after parsing.
        long tl = System.currentTimeMillis();

        // Stays null when the stream has no inner "hits" key, and then the caller gets null.
        XmlObject main_xml = null;
        // Shared by the root, its profiles and every field leaf; after each addJsonXml call it is
        // reassigned to the returned value so no key is reused.
        int id = 0;
        try {
            // JsonReader reads tokens strictly in order, so each begin call needs its matching end
            // call, and every unwanted value must be consumed with skipValue before the next
            // nextName.
            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // The expected shape is {"hits":{"hits":[{"_source":{...}}, ...]}}; every other
                // key at either level is skipped whole.
                if (name.equals("hits")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name1 = reader.nextName();
                        if (name1.equals("hits")) {
                            // A new "users" root is made each time an inner "hits" key appears, so
                            // if the key repeats, only the last array's profiles are returned.
                            main_xml = new XmlObject();
                            // Pads to five digits: id 7 gives "00007", 42 gives "00042" and 1234
                            // gives "01234"; from 10000 up the plain number is used.
                            main_xml.id = id < 10 ? "0" + "000" + id : id < 100 ? "0" + "00" + id : id < 1000 ? "0" + "0" + id : id < 10000 ? "0" + id : "" + id;
                            id++;
                            main_xml.name = "users";

                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String name2 = reader.nextName();
                                    if (name2.equals("_source")) {
                                        XmlObject source_xml = new XmlObject();
                                        source_xml.id = id < 10 ? "0" + "000" + id : id < 100 ? "0" + "00" + id : id < 1000 ? "0" + "0" + id : id < 10000 ? "0" + id : "" + id;
                                        // The profile is stored under the same string as its own
                                        // id, for example "00001" for the first profile after the
                                        // root.
                                        main_xml.addData(id < 10 ? "0" + "000" + id : id < 100 ? "0" + "00" + id : id < 1000 ? "0" + "0" + id : id < 10000 ? "0" + id : "" + id, source_xml);
                                        id++;
                                        // The Parent link lets code holding a profile reach the
                                        // "users" root.
                                        source_xml.Parent = main_xml;
                                        source_xml.name = "profile";
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            String name3 = reader.nextName();

                                            // A null value here fails its check and falls through
                                            // to the final skipValue, so the profile has no leaf
                                            // for that key. JsonReader.nextString also accepts
                                            // numbers and returns them as text, so an age of 31 is
                                            // stored as "31".
                                            if (name3.equals("id") && reader.peek() != JsonToken.NULL) {
                                                id = addJsonXml(id, source_xml, reader.nextString(), name3);
                                            } else if (name3.equals("gender") && reader.peek() != JsonToken.NULL) {
                                                id = addJsonXml(id, source_xml, reader.nextString(), name3);
                                            } else if (name3.equals("age") && reader.peek() != JsonToken.NULL) {
                                                id = addJsonXml(id, source_xml, reader.nextString(), name3);
                                            } else if (name3.equals("alias") && reader.peek() != JsonToken.NULL) {
                                                id = addJsonXml(id, source_xml, reader.nextString(), name3);
                                            } else if (name3.equals("noPandoraFriends") && reader.peek() != JsonToken.NULL) {
                                                // JSON count keys are stored under different leaf
                                                // names, with the integer turned into text.
                                                id = addJsonXml(id, source_xml, "" + reader.nextInt(), "totalamountpandora");
                                            } else if (name3.equals("noPandoraFriends")) {
                                                // A null count is stored as "0"; the skipValue call
                                                // then consumes the null token that peek left in
                                                // place, and without it the next nextName call would
                                                // fail.
                                                id = addJsonXml(id, source_xml, "0", "totalamountpandora");
                                                reader.skipValue();
                                            } else if (name3.equals("noPandoraPreviews") && reader.peek() != JsonToken.NULL) {
                                                id = addJsonXml(id, source_xml, "" + reader.nextInt(), "pandorapreviewamount");
                                            } else if (name3.equals("noPandoraPreviews")) {
                                                id = addJsonXml(id, source_xml, "0", "pandorapreviewamount");
                                                reader.skipValue();
                                            } else if (name3.equals("previewurl") && reader.peek() != JsonToken.NULL) {
                                                id = addJsonXml(id, source_xml, reader.nextString(), "previewurl");
                                            } else {
                                                // Keys that are not mapped, and mapped keys whose
                                                // value is null, are skipped.
                                                reader.skipValue();
                                            }
                                        }
                                        reader.endObject();
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            }
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Closing the JsonReader closes the InputStreamReader and so the stream.
            reader.close();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Printed only when both debug flags in Application are set.
        if (Application.Debug && Application.DebugTime)
            System.out.println("AZA parseXML4 time " + (System.currentTimeMillis() - tl));
        tl = System.currentTimeMillis();
        try {
            // Closes the stream here as well because on the error path reader.close was not
            // reached.
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On an IOException this is the part of the tree built before the failure.
        return main_xml;
    }

    /***
     * Used to parse the pending, denied and granted friends json file. Return a list with the
     * friends id.
     * @param is - input stream
     * @return vector with the friends id
     */
    public Vector<String> parseJsonFriends(InputStream is) {
        if (is == null)
            return null;

        long tl = System.currentTimeMillis();

        // Returned empty, not null, when none of the three arrays is present.
        Vector<String> friends = new Vector<>();
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Pending, denied and granted entries are collected into one list in document
                // order, with duplicates kept: {"pending":[{"id":4}],"granted":[{"id":9}]} yields
                // ["4","9"].
                if (name.equals("pending") || name.equals("denied") || name.equals("granted")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name1 = reader.nextName();
                            if (name1.equals("id")) {
                                // The numeric id is read as an int and stored as text.
                                friends.add("" + reader.nextInt());
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                } else {
                    // Values under any other top-level key are skipped.
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (Application.Debug && Application.DebugTime)
            System.out.println("AZA parseXML4 time " + (System.currentTimeMillis() - tl));

        tl = System.currentTimeMillis();
        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return friends;
    }

    /**
     * Adds one leaf under main_xml, keyed by the padded id and holding data as text, and returns
     * the next counter value. For example, id 3 makes key "00003" and returns 4, so callers must
     * assign the result back to their counter.
     */
    public int addJsonXml(int id, XmlObject main_xml, String data, String name) {
        XmlObject sub_xml = new XmlObject();
        sub_xml.id = id < 10 ? "0" + "000" + id : id < 100 ? "0" + "00" + id : id < 1000 ? "0" + "0" + id : id < 10000 ? "0" + id : "" + id;
        main_xml.addData(id < 10 ? "0" + "000" + id : id < 100 ? "0" + "00" + id : id < 1000 ? "0" + "0" + id : id < 10000 ? "0" + id : "" + id, sub_xml);
        sub_xml.Parent = main_xml;
        sub_xml.name = name;
        // The text overload of addData stores the value itself, while the keyed overload above
        // stores the child node.
        sub_xml.addData(data);

        return ++id;
    }

    /***
     * Create the system xml structure from xml file
     * @param is - XML file
     * @return an object for the information
     */
    public XmlObject parseXML(InputStream is) {
        if (is == null)
            return null;

        // Acts as a cursor on the element currently open, and ends up holding the root once the
        // climb below has run.
        XmlObject main_xml = null;
        XmlPullParserFactory xmlFactoryObject;

        long tl = System.currentTimeMillis();
        int id = 0;
        XmlPullParser myparser = null;
        try {
            xmlFactoryObject = XmlPullParserFactory.newInstance();
            myparser = xmlFactoryObject.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            // Returns null if no pull parser can be created.
            return null;
        }
        if (Application.Debug && Application.DebugTime)
            System.out.println("AZA parseXML1 time " + (System.currentTimeMillis() - tl));

        tl = System.currentTimeMillis();
        try {
            // With namespace processing off, getName returns tag names with any prefix as written.
            myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the document itself.
            myparser.setInput(is, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (Application.Debug && Application.DebugLog)
            System.out.println("AZA parseXML " + myparser.toString());

        if (Application.Debug && Application.DebugTime)
            System.out.println("AZA parseXML2 time " + (System.currentTimeMillis() - tl));

        tl = System.currentTimeMillis();
        try {
            // The first event is START_DOCUMENT, which the default branch ignores.
            int event = myparser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                XmlObject new_xml;
                String name = myparser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // The first start tag becomes the root with id "00000"; each later tag
                        // becomes a child of the cursor.
                        if (main_xml == null) {
                            main_xml = new XmlObject();
                            main_xml.id = id < 10 ? "0" + "000" + id : id < 100 ? "0" + "00" + id : id < 1000 ? "0" + "0" + id : id < 10000 ? "0" + id : "" + id;
                            id++;
                            main_xml.name = name;
                        } else {
                            new_xml = new XmlObject();
                            new_xml.id = id < 10 ? "0" + "000" + id : id < 100 ? "0" + "00" + id : id < 1000 ? "0" + "0" + id : id < 10000 ? "0" + id : "" + id;
                            main_xml.addData(id < 10 ? "0" + "000" + id : id < 100 ? "0" + "00" + id : id < 1000 ? "0" + "0" + id : id < 10000 ? "0" + id : "" + id, new_xml);
                            id++;
                            new_xml.Parent = main_xml;
                            new_xml.name = name;
                            // Moving the cursor down makes later text, attributes and nested tags
                            // belong to the new element until its end tag.
                            main_xml = new_xml;
                        }

                        for (int i = 0; i < myparser.getAttributeCount(); i++) {
                            main_xml.addAttrib(myparser.getAttributeName(i), myparser.getAttributeValue(i));
                        }

                        break;
                    case XmlPullParser.TEXT:
                        // Text made only of whitespace, such as indentation between tags, is
                        // dropped; other text is stored untrimmed.
                        if (!myparser.getText().trim().isEmpty())
                            main_xml.addData(myparser.getText());

                        break;
                    case XmlPullParser.END_TAG:
                        for (int i = 0; i < myparser.getAttributeCount(); i++) {
                            main_xml.addAttrib(myparser.getAttributeName(i), myparser.getAttributeValue(i));
                        }

                        // When the root closes, Parent is null and the cursor stays on the root.
                        if (main_xml.Parent != null)
                            main_xml = main_xml.Parent;

                        break;
                    default:
                        break;
                }
                event = myparser.next();
            }
        } catch (Exception e) {
            // A parse error ends the loop, leaving a partial tree that is still returned.
            e.printStackTrace();
        }
        if (Application.Debug && Application.DebugTime)
            System.out.println("AZA parseXML3 time " + (System.currentTimeMillis() - tl));

        tl = System.currentTimeMillis();
        try {
            // Climbs back to the root, because an exception can stop the loop with the cursor left
            // on a nested element. If no start tag was read, main_xml is still null here, and the
            // stream is closed and null returned below.
            while (main_xml != null && main_xml.Parent != null) {
                main_xml = main_xml.Parent;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (Application.Debug && Application.DebugTime)
            System.out.println("AZA parseXML4 time " + (System.currentTimeMillis() - tl));

        tl = System.currentTimeMillis();
        try {
            // The stream is closed only on this path; the earlier null returns leave it open.
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null if the document had no start tag.
        return main_xml;
    }
}
