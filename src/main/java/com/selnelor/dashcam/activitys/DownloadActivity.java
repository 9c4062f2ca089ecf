/*
 * Lists the files named in the launching intent's "ServerInfo" extra, one row per file, each with
 * a download button whose label and enabled state depend on the file type. Tapping a row's button
 * starts a download through UpgradeDevice, stores its id in downloadId and shows a modal progress
 * dialog. The same tap starts a handler loop that polls progress every 250 ms. When the amount
 * done reaches the total, the downloaded file's Uri goes to installAPK and a success message stops
 * polling, closes the dialog, refreshes the rows and clears the id. The dialog's cancel button
 * does the same cleanup after cancelling the download.
 */
package com.selnelor.dashcam.activitys;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selnelor.cameralib.utils.updata.UpgradeDevice;
import com.selnelor.dashcam.R;

import java.util.List;

public class DownloadActivity extends Activity {
	private ListView listViewPackage;
	ServerFileAdapter adapter;
	List<String> serverFileList;
	String strServerInfo;
	private static final String TAG = "DownloadActivity";
	private static final int MSG_QUERY_PROGRESS = 2001;
	private static final int MSG_DOWNLOAD_SUCCESS = 2002;
	private static final int MSG_REFRESH_UI = 2003;

	/**
	 * Id of the tracked download, or -1 when none is active. A row's click sets it, the progress
	 * poll and the cancel button read it, and success or cancel resets it to -1.
	 */
	long downloadId = -1;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_download_packages);
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		// Expects the launching intent to carry a "ServerInfo" extra; the parsed list becomes the
		// rows of the list view.
		strServerInfo = data.getString("ServerInfo");
		serverFileList = UpgradeDevice.parseServerFileList(strServerInfo);
		listViewPackage = (ListView) this.findViewById(R.id.listViewPackage);
		progressDialog = new ProgressDialog(DownloadActivity.this);
		progressDialog.setTitle(getString(R.string.action_download));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so while a download runs the only way out is the cancel button below,
		// which also stops the polling.
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UpgradeDevice.cancelDownload(DownloadActivity.this, downloadId);
				progressDialog.dismiss();
				handler.removeMessages(MSG_QUERY_PROGRESS);
				// Refreshes the rows a second later; because getView resets every button's state,
				// the clicked button is enabled again unless its file check disables it.
				handler.sendEmptyMessageDelayed(MSG_REFRESH_UI, 1000);
				downloadId = -1;
			}
		});
	}

	@Override
	protected void onStart() {
		// Rebuilt on every start, so each button's state is recomputed whenever the screen becomes
		// visible again.
		adapter = new ServerFileAdapter(DownloadActivity.this);
		adapter.setDataSource(serverFileList);
		listViewPackage.setAdapter(adapter);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private final Handler handler = new Handler () {
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
				case MSG_QUERY_PROGRESS: {
					// The poll loop ends once the dialog is gone, so dismissing the dialog is
					// enough to stop it.
					if (progressDialog.isShowing() == false){
						break;
					}
					// Schedules the next poll before reading progress, so polling repeats every
					// 250 ms until the message is removed or the dialog closes.
					handler.sendEmptyMessageDelayed(MSG_QUERY_PROGRESS, 250);
					int[] progress = UpgradeDevice.getDownloadProgress(DownloadActivity.this, downloadId);
					// progress[0] is treated as the amount done and progress[1] as the total. For
					// example, {512, 1024} sets max 1024 and progress 512, while a non-positive
					// value in either slot resets the bar to 0 of 100.
					if (progress[0] > 0 && progress[1] > 0) {
						if (progress[0] < progress[1]){
							progressDialog.setMax(progress[1]);
							progressDialog.setProgress(progress[0]);
						}else if (progress[0] == progress[1]){
							DownloadManager dm =(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
							Uri downloadUri = dm.getUriForDownloadedFile(downloadId);
							if (downloadUri != null) {
								UpgradeDevice.installAPK(DownloadActivity.this, downloadUri);
							}
							handler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
						}
					} else {
						progressDialog.setMax(100);
						progressDialog.setProgress(0);
					}
				}

				break;
				case MSG_DOWNLOAD_SUCCESS: {
					// Drops the poll already queued above, so it cannot run after the id is reset.
					handler.removeMessages(MSG_QUERY_PROGRESS);
					progressDialog.dismiss();
					adapter.notifyDataSetChanged();
					downloadId = -1;
				}

				break;
				case MSG_REFRESH_UI: {
					adapter.notifyDataSetChanged();
				}

				break;
			}
		}
	};

	class ServerFileAdapter extends BaseAdapter {
		private Context mContext;
		private List<String> fileList;
		private LayoutInflater inflater;

		public ServerFileAdapter(Context context) {
			this.mContext = context;
			inflater = LayoutInflater.from(mContext);
		}

		public void setDataSource(List<String> list) {
			this.fileList = list;
		}

		@Override
		public int getCount() {
			return fileList.size();
		}

		@Override
		public Object getItem(int position) {
			return fileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled, so text and enabled state are reset below for every position;
			// otherwise a disabled button would carry over to another file's row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.server_file_item, null);
				viewHolder = new ViewHolder();
				viewHolder.textFileName = (TextView) convertView.findViewById(R.id.textFileName);
				viewHolder.btnDownloadFile = (Button) convertView.findViewById(R.id.btnDownloadFile);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String strFileName = fileList.get(position);
			viewHolder.textFileName.setText(strFileName);
			viewHolder.btnDownloadFile.setText(R.string.settings_download);
			viewHolder.btnDownloadFile.setEnabled(true);
			boolean bFileExists = false;
			// A ".apk" entry is disabled when serverHaveLatestAPK returns false, and a ".sw" entry
			// when the file already exists; any other name stays enabled.
			if (strFileName.endsWith(".apk")) {
				bFileExists = UpgradeDevice.serverHaveLatestAPK(mContext, strFileName);
				if (bFileExists == false) {
					viewHolder.btnDownloadFile.setText(R.string.already_latest);
					viewHolder.btnDownloadFile.setEnabled(false);
				}
			} else if (strFileName.endsWith(".sw")) {
				bFileExists = UpgradeDevice.exists(mContext, strFileName);
				if (bFileExists) {
					viewHolder.btnDownloadFile.setText(R.string.downloaded);
					viewHolder.btnDownloadFile.setEnabled(false);
				}
			}

			// The tag carries the file name to the single click listener that all rows share.
			viewHolder.btnDownloadFile.setTag(strFileName);
			viewHolder.btnDownloadFile.setOnClickListener(clickListener);

			return convertView;
		}

		private final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fileName = (String) v.getTag();
				downloadId = UpgradeDevice.download(mContext, fileName);
				v.setEnabled(false);
				// The poll is queued on the main looper and runs after this click returns. By then
				// show() below has made the dialog visible, so the poll's isShowing check passes.
				handler.sendEmptyMessage(MSG_QUERY_PROGRESS);
				progressDialog.setMax(100);
				progressDialog.setProgress(0);
				progressDialog.show();
			}
		};

		class ViewHolder {
			TextView textFileName;
			Button btnDownloadFile;
		}
	}
}
