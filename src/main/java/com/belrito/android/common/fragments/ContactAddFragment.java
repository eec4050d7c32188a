/*
 * Builds the add-contact form, fills the address and name fields from the hosting activity's
 * intent extras, and on the button's click hands the trimmed texts to a ContactTask. The fragment
 * registers itself as that task's success listener, and success closes the activity if the
 * fragment is still attached.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.view.listener.OnContactAddListener;
import com.xo.worktime.R;

/**
 * The form that adds a contact: an IM contact by its XMPP address, or a conference contact by its
 * number, with a name; the number and name may come filled in.
 */
public class ContactAddFragment extends Fragment implements View.OnClickListener, OnContactAddListener {

    /**
     * Action values that AddNewContactListener.onAddContact receives.
     */
    public static final int ACTION_ADD_IM = 1;
    public static final int ACTION_ADD_CONFERENCE = 2;

    public static final String EXTRA_ACTION = "extra_action";
    public static final String EXTRA_NUMBER = "extra_number";
    public static final String EXTRA_NAME = "extra_name";

    private EditText address;
    private EditText name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_add_fragment, container, false);
        address = (EditText) view.findViewById(R.id.contact_add_address);
        name = (EditText) view.findViewById(R.id.contact_add_name);
        // A missing extra gives null, which the EditText shows as empty text.
        address.setText(getActivity().getIntent().getStringExtra(EXTRA_NUMBER));
        name.setText(getActivity().getIntent().getStringExtra(EXTRA_NAME));
        view.findViewById(R.id.contact_add_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the outer spaces are removed, so "  bob  " is sent as "bob"; an empty field reaches
        // the task as an empty string.
        ContactTask task = new ContactTask(getActivity(), address.getText().toString().trim(), name.getText().toString().trim());
        task.setOnContactAddSuccessListener(this);
        task.execute();
    }

    @Override
    public void onContactSuccessfullyAdded() {
        // The task reports back after its work, when the fragment may already be detached and
        // getActivity() returns null.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
