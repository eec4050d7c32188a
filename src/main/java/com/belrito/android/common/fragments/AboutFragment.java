package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.utils.ApplicationVersion;
import com.xo.worktime.R;

/**
 * The fragment displays Application info.
 */
public class AboutFragment extends BaseFragment {

	/**
	 * Null until initToolbar runs from onViewCreated, which is why updateToolbar checks it before
	 * use.
	 */
	private Toolbar toolbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.about_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initToolbar(view);

		String appVersion = ApplicationVersion.getApplicationVersion(getActivity());
		String brandVersion = getString(R.string.customer_code);
		// The customer code is appended with a hyphen only when that resource is non-empty;
		// version "2.1" with code "ab" gives "2.1-ab".
		if (!TextUtils.isEmpty(brandVersion)) {
			appVersion = appVersion + "-" + brandVersion;
		}
		String appVersionString;
		// If formatting the version into the template throws, the template is shown unformatted,
		// without the version.
		try {
			appVersionString = getString(R.string.pre_about_mgs_version, appVersion);
		} catch (Exception ex) {
			appVersionString = getString(R.string.pre_about_mgs_version);
		}

		TextView clientVersion = (TextView)view.findViewById(R.id.client_version);
		clientVersion.setText(appVersionString);

		TextView eulaTextView = (TextView)view.findViewById(R.id.client_eula_text_view);
		// Joins the two resources with no separator; LinkMovementMethod makes links in the
		// combined text clickable.
		String eulaText = getString(R.string.app_copyright) + getString(R.string.third_party_libraries);
		eulaTextView.setText(eulaText);
		eulaTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void initToolbar(View view) {
		toolbar = (Toolbar)view.findViewById(R.id.tool_bar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle(R.string.pre_about);
		updateToolbar();
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}

	@Override
	protected View getFocusPool() {
		return null;
	}

	@Override
	public void updateToolbar() {
		// Invalidates the activity menu only while attached, then prepares the toolbar's own menu,
		// skipped until initToolbar has set the field.
		if (getActivity() != null && !isDetached()) {
			getActivity().supportInvalidateOptionsMenu();
		}

		if (toolbar != null) {
			onPrepareOptionsMenu(toolbar.getMenu());
		}
	}
}
