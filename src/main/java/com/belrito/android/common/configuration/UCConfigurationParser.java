package com.belrito.android.common.configuration;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads the UC configuration document: a root element whose children are settings, each named
 * after its setting and holding its value as text, e.g.
 * {@code <config><videoEnabled>false</videoEnabled><xmppUserName>alice</xmppUserName></config>}.
 */
public final class UCConfigurationParser {

    private UCConfigurationParser() {
    }

    public static UCConfiguration loadConfigFromString(final String xml) throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        final UCConfiguration configuration = new UCConfiguration();
        // The loop reads to the end of the document, so every child of the root is taken.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Settings are the root's children; the root itself is depth 1.
            if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                final String name = parser.getName();
                // nextText() reads the element's text and leaves the parser on its end tag. A
                // setting with child elements makes it throw XmlPullParserException. Surrounding
                // whitespace is dropped, and a repeated setting keeps its last value.
                configuration.put(name, parser.nextText().trim());
            }
        }
        return configuration;
    }
}
