/*
 * Carries a guest's first and last name in a Smack IQ of type set, both when the request is sent
 * and when it is received. getChildElementXML writes the guest element with both names escaped,
 * and the nested Provider reads them back, leaving the packet's addresses and id to the
 * connection. The Parcelable methods let the request cross Android components: writeToParcel and
 * CREATOR must write and read the same five strings in the same order, or each value lands in the
 * wrong field.
 */
package com.belrito.xmpp.android.core;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A guest's request to join the user's room, with the guest's name:
 * {@code <iq type="set"><guest xmlns="urn:xmpp:belrito:guest"><firstname/><lastname/></guest></iq>}.
 * It is answered with a result to let the guest in, or an error to turn it away.
 */
public class GuestIQ extends IQ implements Parcelable {

    public static final String ELEMENT = "guest";
    public static final String NAMESPACE = "urn:xmpp:belrito:guest";

    private final String firstName;
    private final String lastName;

    public GuestIQ(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
        // Every GuestIQ is a set, including ones rebuilt by the Provider or from a parcel; the
        // answer (result or error) is a separate IQ.
        setType(IQ.Type.SET);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public String getChildElementXML() {
        // The names are escaped so that characters such as & or < in a name do not break the XML:
        // "A&B" is written as A&amp;B.
        return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"><firstname>" + StringUtils.escapeForXML(firstName) + "</firstname><lastname>"
                + StringUtils.escapeForXML(lastName) + "</lastname></" + ELEMENT + ">";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        // The packet id, from and to go after the names; createFromParcel reads them back in this
        // exact order.
        dest.writeString(getPacketID());
        dest.writeString(getFrom());
        dest.writeString(getTo());
    }

    public static final Parcelable.Creator<GuestIQ> CREATOR = new Parcelable.Creator<GuestIQ>() {
        @Override
        public GuestIQ createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes firstName
            // and the second lastName, matching the write order.
            GuestIQ iq = new GuestIQ(in.readString(), in.readString());
            iq.setPacketID(in.readString());
            iq.setFrom(in.readString());
            iq.setTo(in.readString());
            return iq;
        }

        @Override
        public GuestIQ[] newArray(int size) {
            return new GuestIQ[size];
        }
    };

    /** Reads the request; the IQ's addresses, id and type are read by the connection. */
    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            String firstName = null;
            String lastName = null;
            // Reads events until the closing guest tag; other elements inside it are passed over,
            // and a missing firstname or lastname leaves that name null.
            while (!(parser.next() == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName()))) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "firstname".equals(parser.getName())) {
                    // nextText returns the element's text and moves the parser to its end tag, so
                    // the loop resumes after it.
                    firstName = parser.nextText();
                } else if (parser.getEventType() == XmlPullParser.START_TAG && "lastname".equals(parser.getName())) {
                    lastName = parser.nextText();
                }
            }
            return new GuestIQ(firstName, lastName);
        }
    }
}
