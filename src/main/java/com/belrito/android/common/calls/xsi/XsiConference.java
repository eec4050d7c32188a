package com.belrito.android.common.calls.xsi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's conference, kept among the calls under the id "XSI_CONFERENCE", with the calls that
 * take part in it.
 */
public class XsiConference extends XsiCall {

    /**
     * Copy-on-write, so callers may iterate while participants change. getParticipants returns
     * this live list.
     */
    private final List<XsiCall> participants = new CopyOnWriteArrayList<XsiCall>();

    public XsiConference() {
        super("XSI_CONFERENCE");
    }

    @Override
    public boolean isConference() {
        return true;
    }

    /**
     * A call the client does not know (null) is left out.
     */
    public void addParticipant(XsiCall call) {
        if (call != null) {
            participants.add(call);
        }
    }

    public void removeParticipant(XsiCall call) {
        // Removes the participant with the call's id, since equality is by id.
        participants.remove(call);
    }

    /**
     * Puts the given call in the place of the participant with its id.
     */
    public void updateParticipant(XsiCall call) {
        // indexOf matches by id. A newer copy replaces the old one, and a call that is not a
        // participant is not added.
        int index = participants.indexOf(call);
        if (index >= 0) {
            participants.set(index, call);
        }
    }

    public boolean hasParticipant(XsiCall call) {
        return participants.contains(call);
    }

    public List<XsiCall> getParticipants() {
        return participants;
    }
}
