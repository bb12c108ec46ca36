/*
 * Checks a server for a newer build of the app, asks the user whether to update, downloads the
 * package with resume support and then launches the system installer. checkUpdate fetches JSON on
 * a worker thread and fills the version, URL, md5, size, type and interval fields, then posts to
 * updateHandler, which shows the prompt. Accepting the prompt calls downloadPackage, whose worker
 * thread writes the file and posts progress to updateHandler for the progress dialog. A 500 ms
 * timer task posts to noticeHandler for the status-bar notification. update() relies on savefolder
 * and fileName, which downloadPackage sets.
 */
package com.telvevel.ddz.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telvevel.ddz.util.DialogHelper;
import com.telvevel.ddz.util.FileHelper;
import com.telvevel.ddz.util.PackUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateManager {
	private Context ctx;
	private UpdateCallback callback;

	/**
	 * One id is shared by the progress, completion and cancel notifications, so each notify
	 * replaces the previous one and a cancel removes it.
	 */
	private final int notificationID = 1;

	private String curVersion;
	private int curVersionCode; // 当前版本
	private int newVersionCode; // 新版本（判断更新用）
	private String newVersion; // 新版本（界面显示用）
	private String updateInfo; // 更新信息
	private String downUrl;
	private String md5;
	/**
	 * Expected byte length from the server, used for the already-downloaded check, the Range
	 * header and the percentage.
	 */
	private long size;

	private File savefolder;
	private String fileName;
	/**
	 * Percentage 0-100, written by the download thread and read on the handler thread by both
	 * handlers.
	 */
	private int progress;
	/**
	 * Volatile so that the download loop sees a cancelDownload call made from another thread.
	 */
	private volatile Boolean canceled; // 取消下载标记
	private int uType; // 更新类型，强制更新/提示更新
	private int uInterval; // 提示更新的时机

	private TimerTask task;
	private Timer timer;

	/**
	 * Message codes shared by both handlers; the check codes are only handled by updateHandler.
	 */
	private final static int U_CHECK_COMPLETED = 1;
	private final static int U_CHECK_ERROR = 2;
	private final static int U_DOWNLOADING = 3;
	private final static int U_DOWNLOAD_ERROR = 4;
	private final static int U_DOWNLOAD_COMPLETED = 5;
	private final static int U_DOWNLOAD_CANCELED = 6;

	private final static int U_TIP_INTERVAL_DEFAULT = 0; // 默认
	private final static int U_TIP_INTERVAL_LOGIN = 1; // 登录
	private final static int U_TIP_INTERVAL_DAY = 2; // 每天一次

	private final static int U_TYPE_FORCE = 1; // 强制更新
	private final static int U_TYPE_TIP = 2; // 提示更新

	/**
	 * Values of resultCode in the check response; only RESULT_UPDATE causes the update fields to
	 * be read.
	 */
	public final static int RESULT_ERROR = 1003;
	public final static int RESULT_NO_UPDATE = 1002;
	public final static int RESULT_UPDATE = 1001;

	private ProgressDialog updateProgressDialog;

	private NotificationManager notificationManager;
	private Notification notification;
	private RemoteViews remoteViews;

	private String checkUrl;
	private String chn;
	private int appId;
	private Toast checkToast;

	/**
	 * Set false at the start of each check and true only when the server reports an update with
	 * newVersionCode above curVersionCode.
	 */
	private Boolean hasNew;

	public UpdateManager(Context context, UpdateCallback _callback) {
		ctx = context;
		callback = _callback;
		canceled = false;
		init();
	}

	/**
	 * All setup is in one try block, so an exception at any step leaves every later field unset.
	 */
	private void init() {
		try {

			curVersion = PackUtil.getVersion(ctx);
			curVersionCode = PackUtil.getVersionCode(ctx);
			appId = PackUtil.getAppId(ctx);
			chn = PackUtil.getChn(ctx);

			// 更新数据服务地址
			checkUrl = (String) PackUtil.getMetaData(ctx, "check_update_url");

			notificationManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notification = new Notification();
			notification.icon = PackUtil.getAppIcon(ctx);
			notification.tickerText = "正在下载更新中...";

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			// Tapping the notification targets the activity class of the context that was passed
			// in, and the launcher flags bring its task forward.
			intent.setClass(ctx, ctx.getClass());

			PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.contentIntent = pendingIntent;
			remoteViews = new RemoteViews(ctx.getPackageName(),
					PackUtil.getResourseIdByName(ctx.getPackageName(), "layout",
							"update_noti_progress"));

			timer = new Timer();

		} catch (Exception e) {
			Log.e("update", e.getMessage());
		}
	}

	// 设置更新检测路径
	public void setUpdateChechURL(String _url) {
		checkUrl = _url;
	}

	// 获取服务器上的新版本名称
	public String getNewVersionName() {
		return newVersion;
	}

	// 获取新版本的更新描述
	public String getUpdateInfo() {
		return updateInfo;
	}

	// 设置更新渠道
	public void setChn(String _chn) {
		chn = _chn;
	}

	// 设置应用编号
	public void setAppId(int _appId) {
		appId = _appId;
	}

	// 设置更新检测路径
	public void setCheckUrl(String _url) {
		checkUrl = _url;
	}

	// 更新检测
	public void checkUpdate() {
		hasNew = false;
		// The toast is built once and reused across checks, and updateHandler cancels it when a
		// check completes.
		if (checkToast == null)
			checkToast = Toast.makeText(ctx, ctx.getText(PackUtil
					.getResourseIdByName(ctx.getPackageName(), "string",
							"update_check_ing")), Toast.LENGTH_SHORT);
		checkToast.show();

		new Thread() {
			public void run() {
				try {
					// Values are concatenated as they are, e.g. chn "a", appId 3, verCode 12 gives
					// "?chn=a&appId=3&verCode=12".
					URL url = new URL(checkUrl + "?chn=" + chn + "&appId=" + appId
							+ "&verCode=" + curVersionCode);
					HttpURLConnection httpConnection = (HttpURLConnection) url
							.openConnection();
					InputStream is = httpConnection.getInputStream();
					ByteArrayOutputStream answer = new ByteArrayOutputStream();
					byte buffer[] = new byte[512];
					int readsize;
					while ((readsize = is.read(buffer)) > 0) {
						answer.write(buffer, 0, readsize);
					}
					is.close();
					JSONObject json = new JSONObject(answer.toString("UTF-8"));
					// Any other resultCode leaves the earlier fields as they were and hasNew
					// false, but it still reports completion. md5 is optional and becomes empty
					// when absent, while a missing required key throws JSONException and is
					// reported as a check error.
					if (json.getInt("resultCode") == RESULT_UPDATE) {
						newVersionCode = json.getInt("newVersionCode");
						newVersion = json.getString("newVersion");
						updateInfo = json.getString("updateInfo");
						downUrl = json.getString("downUrl");
						md5 = json.optString("md5");
						size = json.getLong("size");
						uType = json.getInt("uType");
						uInterval = json.getInt("uInterval");
						hasNew = newVersionCode > curVersionCode;
					}
					updateHandler.sendEmptyMessage(U_CHECK_COMPLETED);
				} catch (IOException | JSONException e) {
					Log.e("update", "check failed: " + e);
					updateHandler.sendEmptyMessage(U_CHECK_ERROR);
				}
			}
		}.start();
	}

	// 安装最新版本
	public void update() {

		// Removes the download notification before handing the file to the package installer.
		notificationManager.cancel(notificationID);

		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setDataAndType(Uri.fromFile(new File(savefolder, fileName)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	// 下载最新的安装包
	public void downloadPackage() {
		// Reset so that an earlier cancel does not stop this new download.
		canceled = false;

		// A fresh task is needed on each call because java.util.Timer rejects a TimerTask that was
		// already scheduled or cancelled.
		task = new TimerTask() {

			@Override
			public void run() {
				noticeHandler.sendEmptyMessage(U_DOWNLOADING);
			}
		};

		new Thread() {
			public void run() {
				long totalDowned = 0;
				try {
					// Saves to the external storage root when present, otherwise to the app's
					// private "update" directory.
					if (PackUtil.checkExistSDCard())
						savefolder = Environment.getExternalStorageDirectory();
					else
						savefolder = ctx.getDir("update",
								Context.MODE_WORLD_READABLE);
					URL url = new URL(downUrl);
					fileName = downUrl
							.substring(downUrl.lastIndexOf("/") + 1);
					File file = new File(savefolder, fileName);
					// The length of any existing file becomes the resume offset.
					if (file.exists()) {
						totalDowned = file.length();
					}
					// A file of the full size is accepted without download when no md5 was given
					// or the digest matches. Otherwise it is deleted and the download restarts
					// from zero.
					if (totalDowned == size) {
						String fileMD5 = FileHelper.getFileMD5(file);

						if (md5 == null || md5.length() == 0
								|| md5.equals(fileMD5)) {
							progress = 100;
							updateHandler.sendEmptyMessage(U_DOWNLOAD_COMPLETED);
							noticeHandler
									.sendEmptyMessage(U_DOWNLOAD_COMPLETED);
							return;
						}
						file.delete();
						totalDowned = 0;
					}

					HttpURLConnection httpConnection = (HttpURLConnection) url
							.openConnection();
					// For example, 1000 bytes on disk and a size of 5000 give "bytes=1000-5000".
					String sProperty = "bytes=" + totalDowned + "-" + size;

					httpConnection.addRequestProperty("Range", sProperty);
					httpConnection.connect();
					InputStream is = httpConnection.getInputStream();
					// 服务器不支持断点续传时返回整个文件，从头写入
					if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
						totalDowned = 0;
					RandomAccessFile fos = new RandomAccessFile(file, "rw");
					// Writing resumes at the offset, which is zero when the server ignored the
					// range.
					fos.seek(totalDowned);
					byte buffer[] = new byte[512];
					int readsize = 0;
					do {
						readsize = is.read(buffer);
						totalDowned += readsize;
						// Float division keeps the fraction, e.g. 2500 of 5000 gives 50, where
						// integer division would give 0.
						progress = (int) (((float) totalDowned / (float) size) * 100);
						updateHandler.sendMessage(updateHandler
								.obtainMessage(U_DOWNLOADING));
						// read returns -1 at end of stream. The file is then checked against md5
						// when one was given, and a mismatch deletes it so that a retry starts
						// from scratch.
						if (readsize <= 0) {
							fos.close();
							if (md5 != null && md5.length() != 0
									&& !md5.equals(FileHelper.getFileMD5(file))) {
								file.delete();
								updateHandler.sendMessage(updateHandler
										.obtainMessage(U_DOWNLOAD_ERROR,
												"md5 mismatch"));
								noticeHandler.sendMessage(noticeHandler
										.obtainMessage(U_DOWNLOAD_ERROR,
												"md5 mismatch"));
							} else {
								updateHandler
										.sendEmptyMessage(U_DOWNLOAD_COMPLETED);
								noticeHandler
										.sendEmptyMessage(U_DOWNLOAD_COMPLETED);
							}
							break;
						}
						fos.write(buffer, 0, readsize);
					} while (!canceled);
					if (canceled) {
						updateHandler.sendEmptyMessage(U_DOWNLOAD_CANCELED);
						noticeHandler.sendEmptyMessage(U_DOWNLOAD_CANCELED);
					}
					fos.close();
					is.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
					updateHandler.sendMessage(updateHandler.obtainMessage(
							U_DOWNLOAD_ERROR, e.getMessage()));
					noticeHandler.sendMessage(noticeHandler.obtainMessage(
							U_DOWNLOAD_ERROR, e.getMessage()));

				} catch (IOException e) {
					e.printStackTrace();
					updateHandler.sendMessage(updateHandler.obtainMessage(
							U_DOWNLOAD_ERROR, e.getMessage()));
					noticeHandler.sendMessage(noticeHandler.obtainMessage(
							U_DOWNLOAD_ERROR, e.getMessage()));
				}
			}
		}.start();
		// The first tick runs at once and then every 500 ms, until noticeHandler cancels the task
		// on completion, error or cancel.
		timer.schedule(task, 0, 500);
	}

	// 取消下载最新版本
	public void cancelDownload() {
		canceled = true;
	}

	/**
	 * Stops only the current task; the Timer thread itself keeps running.
	 */
	private void cancelNoticeTask() {
		if (task != null)
			task.cancel();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the UpdateManager,
	 * so construction must happen on a looper thread such as the main thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// checkToast is non-null here because checkUpdate created it before starting the
			// thread.
			case U_CHECK_COMPLETED:
				checkToast.cancel();
				if (hasNew) {
					showUpdateDialog();
				}
				break;
			case U_CHECK_ERROR:
				Toast
						.makeText(
								ctx,
								ctx
										.getText(PackUtil
												.getResourseIdByName(ctx
														.getPackageName(),
														"string",
														"update_check_error")),
								Toast.LENGTH_SHORT).show();
				break;
			case U_DOWNLOADING:
				if (updateProgressDialog != null
						&& updateProgressDialog.isShowing()) {
					updateProgressDialog.setProgress(progress);
				}
				break;
			case U_DOWNLOAD_COMPLETED:
				downloadCompleted(true, "");
				break;
			case U_DOWNLOAD_CANCELED:
				callback.onDownloadCanceled();
				break;
			// msg.obj carries the exception message or "md5 mismatch"; String.valueOf turns a null
			// into "null".
			case U_DOWNLOAD_ERROR:
				downloadCompleted(false, String.valueOf(msg.obj));
			default:
				break;
			}
		}
	};

	/**
	 * Repaints the notification from the shared progress field each time the timer tick posts
	 * U_DOWNLOADING.
	 */
	@SuppressLint("HandlerLeak")
	Handler noticeHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case U_DOWNLOADING:
				remoteViews.setTextViewText(PackUtil.getResourseIdByName(ctx
						.getPackageName(), "id", "tvProcess"), "已下载"
						+ progress + "%");
				remoteViews.setProgressBar(PackUtil.getResourseIdByName(ctx
						.getPackageName(), "id", "pbDownload"), 100, progress,
						false);
				notification.contentView = remoteViews;
				notificationManager.notify(notificationID, notification);
				break;
			// The bar is set to 100 whatever the last computed progress was.
			case U_DOWNLOAD_COMPLETED:
				cancelNoticeTask();
				remoteViews.setTextViewText(PackUtil.getResourseIdByName(ctx
						.getPackageName(), "id", "tvProcess"), "下载完成");
				remoteViews.setProgressBar(PackUtil.getResourseIdByName(ctx
						.getPackageName(), "id", "pbDownload"), 100, 100,
						false);
				notification.contentView = remoteViews;
				notificationManager.notify(notificationID, notification);
				break;
			// On error the notification is removed entirely instead of showing a status text.
			case U_DOWNLOAD_ERROR:
				cancelNoticeTask();
				notificationManager.cancel(notificationID);
				break;
			case U_DOWNLOAD_CANCELED:
				cancelNoticeTask();
				remoteViews.setTextViewText(PackUtil.getResourseIdByName(ctx
						.getPackageName(), "id", "tvProcess"), "已取消");
				notification.contentView = remoteViews;
				notificationManager.notify(notificationID, notification);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Decides whether to prompt from uInterval: 0 and 1 always prompt, 2 prompts once per stored
	 * day per version using the "ddz" preferences, and any other value never prompts.
	 */
	private void showUpdateDialog() {
		Boolean flag = false;
		switch (uInterval) {
		case U_TIP_INTERVAL_DEFAULT:
		case U_TIP_INTERVAL_LOGIN:
			flag = true;
			break;
		case U_TIP_INTERVAL_DAY:
			SharedPreferences sp = ctx.getSharedPreferences("ddz",
					Context.MODE_PRIVATE);
			String day = sp.getString("tip_day", "");
			String cur = (new SimpleDateFormat("yyyyMMDD")).format(new Date());
			int ver = sp.getInt("update_ver_code", 0);

			// && binds tighter than ||, so the prompt shows when the version differs from the
			// stored one, or when it matches but the stored day differs. For example, with stored
			// 12, a server version of 13 prompts and records 13. A second check on the same day
			// with 12 stored does not prompt.
			if (!day.equals(cur) && newVersionCode == ver
					|| newVersionCode != ver) {
				flag = true;
				sp.edit().putString("tip_day", cur).putInt("update_ver_code",
						newVersionCode).commit();
			}
			break;
		default:
			break;
		}
		if (flag) {
			String title = ctx.getText(
					PackUtil.getResourseIdByName(ctx.getPackageName(),
							"string", "dialog_force_update_title")).toString();
			String msg = "";
			// A forced update puts a fixed warning before the server's updateInfo text.
			if (uType == U_TYPE_FORCE)
				msg = ctx.getText(
						PackUtil.getResourseIdByName(ctx.getPackageName(),
								"string", "dialog_force_update_msg"))
						.toString();

			Log.i("update", updateInfo);
			msg += updateInfo;
			DialogHelper.Confirm(ctx, title, msg, ctx.getText(PackUtil
					.getResourseIdByName(ctx.getPackageName(), "string",
							"dialog_update_btnupdate")),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A new progress dialog, from 0 to 100, is created on each accept
							// before the download starts.
							updateProgressDialog = new ProgressDialog(ctx);// 进度条对话框
							updateProgressDialog
									.setMessage(ctx
											.getText(PackUtil
													.getResourseIdByName(
															ctx
																	.getPackageName(),
															"string",
															"dialog_downloading_msg")));
							updateProgressDialog.setIndeterminate(false);
							updateProgressDialog
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							updateProgressDialog.setMax(100);
							updateProgressDialog.setProgress(0);
							updateProgressDialog.show();
							updateProgressDialog
									.setCanceledOnTouchOutside(false);
							downloadPackage();
						}
					}, ctx
							.getText(PackUtil.getResourseIdByName(ctx
									.getPackageName(), "string",
									"dialog_update_btnnext")), false,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining tells the caller which kind of update was refused; an
							// unknown uType notifies nobody.
							switch (uType) {
							case U_TYPE_TIP:
								callback.onTipUpdateCancel();
								break;
							case U_TYPE_FORCE:
								callback.onForceUpdateCancel();
								break;
							default:
								break;
							}
						}
					});
		}

	}

	// 更新包下载完成处理
	private void downloadCompleted(Boolean success, CharSequence msg) {
		// Success starts the installer and then ends the process at once with System.exit. Failure
		// offers a retry dialog built from resource ids.
		if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
			updateProgressDialog.dismiss();
		}
		if (success) {
			update();
			System.exit(0);
		} else {
			DialogHelper
					.Confirm(
							ctx,
							PackUtil.getResourseIdByName(ctx.getPackageName(),
									"string", "dialog_error_title"),
							PackUtil.getResourseIdByName(ctx.getPackageName(),
									"string", "dialog_downfailed_msg"),
							PackUtil
									.getResourseIdByName(
											ctx.getPackageName(),
											"string",
											"dialog_downfailed_btndown"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Re-shows the dialog dismissed above, and downloadPackage
									// resumes from whatever partial file remains.
									updateProgressDialog.show();
									downloadPackage();
								}
							},
							PackUtil.getResourseIdByName(ctx.getPackageName(),
									"string", "dialog_downfailed_btnnext"),
							false, null);
		}
	}

	/**
	 * Callbacks run on updateHandler's thread: two report which kind of update prompt the user
	 * declined, and one reports a cancelled download.
	 */
	public interface UpdateCallback {
		void onForceUpdateCancel();

		void onTipUpdateCancel();

		void onDownloadCanceled();
	}
}
