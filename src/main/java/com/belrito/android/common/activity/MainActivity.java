package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.belrito.android.common.module.PersonalAssistantBusinessLogic;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.ui.setting.MobilityManageActivity;
import com.welmelin.android.common.ui.setting.UntilActivity;
import com.welmelin.android.common.ui.setting.UntilFragment;
import com.welmelin.android.common.ui.setting.VoiceManageActivity;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

import java.io.FileNotFoundException;

/**
 * The main screen. Its options menu opens the screens that nothing else opens.
 */
public class MainActivity extends ActivityBase {

	private static final String TAG = Log.getTagClient(MainActivity.class);

	private static final int REQUEST_UNTIL = 1;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_about) {
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_voice_messaging) {
			startActivity(new Intent(this, VoiceManageActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_mobility) {
			startActivity(new Intent(this, MobilityManageActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_until) {
			openUntilPicker();
			return true;
		}
		if (item.getItemId() == R.id.menu_send_logs) {
			sendLogs();
			return true;
		}
		if (item.getItemId() == R.id.menu_delete_logs) {
			ClientCommonApplication.getInstance().getLogFileWriter().deleteAllLogs();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shares an archive of the log files, the buffered lines written first.
	 */
	private void sendLogs() {
		try {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("application/zip");
			send.putExtra(Intent.EXTRA_STREAM, ClientCommonApplication.getInstance().getLogFileWriter().getLogsArchiveUri());
			startActivity(Intent.createChooser(send, getString(R.string.send_logs)));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "sendLogs: no log files", e);
		}
	}

	/**
	 * Fetches the personal assistant settings, then opens the until picker at their expiry.
	 */
	private void openUntilPicker() {
		new Thread() {
			@Override
			public void run() {
				final PersonalAssistantBusinessLogic personalAssistant = PersonalAssistantBusinessLogic.getInstance();
				if (personalAssistant.fetchPersonalAssistantData()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(MainActivity.this, UntilActivity.class);
							intent.putExtra("DATE_EXTRA", personalAssistant.getExpirationTime());
							startActivityForResult(intent, REQUEST_UNTIL);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * The picked time becomes the personal assistant's expiry (Forever: none) and is put to the
	 * server.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_UNTIL && resultCode == RESULT_OK) {
			final String time = data.getStringExtra(UntilFragment.TIME);
			final PersonalAssistantBusinessLogic personalAssistant = PersonalAssistantBusinessLogic.getInstance();
			if (UntilFragment.FOREVER.equals(time)) {
				personalAssistant.setExpirationTimeEnabled(false);
			} else {
				personalAssistant.setExpirationTimeEnabled(true);
				personalAssistant.setExpirationTime(time);
			}
			new Thread() {
				@Override
				public void run() {
					personalAssistant.putPersonalAssistantData();
				}
			}.start();
		}
	}
}
