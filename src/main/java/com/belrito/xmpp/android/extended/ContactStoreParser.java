package com.belrito.xmpp.android.extended;

import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.utils.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the address book element, {@code <contact_storage>}, see {@link Addressbook}.
 */
public final class ContactStoreParser {

    private static final String TAG = Log.getTagClient(ContactStoreParser.class);

    private ContactStoreParser() {
    }

    /**
     * @param parser positioned on the start of the address book element; left on its end
     * @return the address book, downloaded
     */
    public static Addressbook getAddressbook(XmlPullParser parser) throws Exception {
        Addressbook addressbook = new Addressbook();
        List<ExtendedContact> contacts = new ArrayList<ExtendedContact>();
        String element = parser.getName();
        int depth = parser.getDepth();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth
                && element.equals(parser.getName())); event = parser.next()) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new IllegalStateException("address book element not closed");
            }
            if (event == XmlPullParser.START_TAG && "contact".equals(parser.getName())) {
                contacts.add(new ExtendedContact(parser.getAttributeValue(null, "jid"), parser.getAttributeValue(null, "name"),
                        parser.getAttributeValue(null, "number"), "true".equals(parser.getAttributeValue(null, "favorite")),
                        parser.getAttributeValue(null, "group")));
            } else if (event == XmlPullParser.START_TAG && "group".equals(parser.getName())) {
                Group group = new Group();
                group.setId(parser.getAttributeValue(null, "id"));
                group.setName(parser.getAttributeValue(null, "name"));
                group.setOrder(Integer.parseInt(parser.getAttributeValue(null, "order")));
                addressbook.addGroup(group);
            }
        }
        // The groups come after the contacts; each contact joins its group when added.
        for (ExtendedContact contact : contacts) {
            addressbook.addContact(contact);
        }
        addressbook.setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);
        return addressbook;
    }

    /** @return the address book in the given XML, or an empty one if there is none or it is broken */
    public static Addressbook getAddressbook(String xml) {
        if (!TextUtils.isEmpty(xml)) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                parser.nextTag();
                return getAddressbook(parser);
            } catch (Exception e) {
                Log.e(TAG, "address book not readable", e);
            }
        }
        return new Addressbook();
    }
}
