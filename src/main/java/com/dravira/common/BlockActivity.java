/*
 * Gates entry to a registered child activity behind a device session, update and status check.
 * onCreate accepts only launches carrying REQUEST_CODE, then posts getSession to a background
 * HandlerThread. getSession chains to checkUpdate, which posts either displayUpdate to the UI
 * handler when an update exists or loadStatus to the worker. loadStatus posts displayStatus and,
 * when the device is activated with a session and employee info (or OFFLINE_MODE is set), launches
 * CHILD_ACTIVITY with EXTRA_DATA and finishes. The static fields are process-wide settings that
 * must be set before startActivity, and the button handlers either restart this chain, download
 * the update APK, or open store pages.
 */
package com.dravira.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapObject;

final public class BlockActivity extends FragmentActivity implements View.OnClickListener
	{
		/**
		 * The SharedPreferences file name and keys: check_update turns false after the user
		 * bypasses an update, and has_update records whether the last check found one.
		 */
		public static final String PREFERENCE = "common",
									PREF_CHECK_UPDATE = "check_update",
									PREF_HAS_UPDATE = "has_update";
		
		private static final boolean DEBUG = false;
		
		private static final int REQUEST_CODE = 676215;                       //This is the request code to identify the condition, don't change this value.
		
		/**
		 * FORCE_UPDATE starts true, so checkUpdate queries for updates regardless of check_update
		 * and the bypass button stays hidden; displayUpdate can overwrite it from the server
		 * reply. OFFLINE_MODE lets the child open whatever the device status is.
		 */
		private static boolean OFFLINE_MODE = false,
								FORCE_UPDATE = true;
		
		/**
		 * Forwarded to the child on launch and then replaced by an empty Bundle, so each set of
		 * extras is delivered once.
		 */
		private static Bundle EXTRA_DATA = new Bundle();
		
		/**
		 * The activity launched when the gate passes; startActivity fills it only while it is
		 * null, so a class given to registerChildActivity takes precedence.
		 */
		private static Class<? extends Activity> CHILD_ACTIVITY;
		
		/**
		 * mUpdateUrl is set by checkUpdate, mUpdateDetails holds the HTML for the What's new
		 * dialog, and mInstallationFilePath caches a finished download so a second Update tap
		 * skips the network.
		 */
		private String mUpdateDetails, mUpdateUrl, mInstallationFilePath;
			
		private SoapObject mSoapUpdateDetails;
		
		private HandlerThread mThread;
		
		/**
		 * mHandler runs device and network work on the "ASM" thread; mUiHandler is created in
		 * onCreate on the main thread, so view changes posted to it run there.
		 */
		private Handler mHandler, mUiHandler;
		
		private SharedPreferences sharedPref;
		
		/**
		 * One editor is shared by every runnable; apply writes asynchronously.
		 */
		private SharedPreferences.Editor editor;
		
		private Button btAction, btBypass, btRegister, btWhatsNew, btActivate;
		
		private ProgressBar progress;
		
		private TextView tvStatus, tvUpdate;
		
		@Override
		protected final void onCreate(final Bundle bundle)
			{
				super.onCreate(bundle);
				// Launches without the request code, which only the static startActivity methods
				// add, are rejected before any view or thread is created.
				if (getIntent().getIntExtra("requestCode", 0) != REQUEST_CODE)
					{
						Toast.makeText(getApplicationContext(), "Illegal launching. Use BlockActivity.startActivity(Activity activity) instead.", Toast.LENGTH_LONG).show();
						finish();
						return;
					}
				setContentView(R.layout.activity_block);
				
				//Load all views.
				tvStatus = (TextView)findViewById(R.id.tv_status);
				tvUpdate = (TextView)findViewById(R.id.tv_update);
				btAction = (Button)findViewById(R.id.bt_action);
				btBypass = (Button)findViewById(R.id.bt_bypass);
				btRegister = (Button)findViewById(R.id.bt_register);
				btWhatsNew = (Button)findViewById(R.id.bt_whats_new);
				btActivate = (Button)findViewById(R.id.bt_activate);
				progress = (ProgressBar)findViewById(R.id.progress_bar);
				
				btAction.setOnClickListener(this);
				btBypass.setOnClickListener(this);
				btRegister.setOnClickListener(this);
				btWhatsNew.setOnClickListener(this);
				btActivate.setOnClickListener(this);
				
				//Create message loop
				mThread = new HandlerThread("ASM");
				mThread.start();
				mHandler = new Handler(mThread.getLooper());
				mUiHandler = new Handler();
				
				//Initiate SharedPreferences
				sharedPref = getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
				editor = sharedPref.edit();
				
				// Shows the busy state first, then starts the worker chain.
				displayCheckingStatus();
				mHandler.post(getSession);
			}
		
		@Override
		protected final void onDestroy()
			{
				// The handlers and thread are still null when onCreate returned early on an
				// illegal launch.
				if (mHandler != null)
					{
						mHandler.removeCallbacks(getSession);
						mHandler.removeCallbacks(checkUpdate);
						mHandler.removeCallbacks(loadStatus);
					}
				if (mUiHandler != null)
					{
						mUiHandler.removeCallbacks(displayUpdate);
						mUiHandler.removeCallbacks(displayStatus);
					}
				// Queued runnables are removed first so they do not run after the activity is
				// gone; quitting ends the worker thread.
				if (mThread != null) mThread.quit();
				super.onDestroy();
			}
		
		@Override
		public final void onClick(final View view)
			{
				int id = view.getId();
				if (id == R.id.bt_action)
					{
						// bt_action has three roles, chosen by the label that displayUpdate or
						// displayStatus last set; a label matching none of them does nothing.
						String text = ((Button)view).getText().toString();
						if (text.equals(getString(R.string.btn_update)))
							{
								update();
								return;
							}
						if (text.equals(getString(R.string.btn_check_status)))
							{
								checkStatus();
								return;
							}
						if (text.equals(getString(R.string.btn_register)))
							{
								register();
								return;
							}
						return;
					}
				if (id == R.id.bt_bypass)
					{
						bypassUpdate();
						return;
					}
				if (id == R.id.bt_register)
					{
						registerAsNewUser();
						return;
					}
				if (id == R.id.bt_whats_new)
					{
						showWhatsNewDialog();
						return;
					}
				if (id == R.id.bt_activate)
					{
						activate();
						return;
					}
			}
		
		//UI updates
		private final void displayCheckingStatus()
			{
				tvStatus.setVisibility(View.VISIBLE);
				// When offline, the spinner is hidden and the action button left enabled so the
				// user can retry with whatever role it currently has.
				if (Utils.isOnline(getApplicationContext()))
					{
						btAction.setEnabled(false);
						progress.setVisibility(View.VISIBLE);
						tvStatus.setText(R.string.status_msg_authenticating);
					}
				else
					{
						btAction.setEnabled(true);
						progress.setVisibility(View.GONE);
						tvStatus.setText(R.string.message_no_network_connection);
					}
				// Secondary buttons start hidden; displayUpdate and displayStatus reveal them per
				// state.
				btBypass.setVisibility(View.INVISIBLE);
				btActivate.setVisibility(View.INVISIBLE);
				btWhatsNew.setVisibility(View.INVISIBLE);
				btRegister.setVisibility(View.INVISIBLE);
			}
		
		private final void displayUpdating()
			{
				// Disabling the action and What's new buttons keeps a second download from
				// starting while DownloadApkTask runs.
				btAction.setEnabled(false);
				btWhatsNew.setEnabled(false);
				progress.setVisibility(View.VISIBLE);
				tvStatus.setText("Downloading the installation file...");
				btActivate.setVisibility(View.INVISIBLE);
				btRegister.setVisibility(View.INVISIBLE);
			}
		
		/**
		 *  <p><b>Deprecated</b>, use the static final method {@link #startActivity(Activity activity, boolean frameless)} instead.<p>
		 *  This static method is used to start {@link BlockActivity} from any activity.
		 *  Once the activity is completed, it will call the registered activity. 
		 *  @param registeredActivity The activity to be start once the BlockActivity completes its job.
		 */
		@Deprecated
		public static final void startActivity(Activity registeredActivity)
			{
				// The caller stays open when the version check fails, when offline mode is on and
				// there is no network, or when the device is already validated. Otherwise the
				// caller's class becomes the child if none is registered, the gate starts with the
				// request code, and the caller finishes so it is relaunched after the gate.
				if (!ASMobile.verifyVersion(registeredActivity) ||
						(OFFLINE_MODE && !Utils.isOnline(registeredActivity)) ||
						ASMDevice.getInstance().isValidated()) return;
				if (CHILD_ACTIVITY == null) CHILD_ACTIVITY = registeredActivity.getClass();
				Intent intent = new Intent(registeredActivity.getApplicationContext(), BlockActivity.class);
				intent.putExtra("requestCode", REQUEST_CODE);
				registeredActivity.startActivity(intent);
				registeredActivity.finish();
			}
		
		/**
		 *  <p>Does the same thing as {@link #startActivity(Activity activity)}, passing <b>frameless</b> on to the version check.<p>
		 */
		public static final void startActivity(Activity activity, boolean frameless)
			{
				// Same sequence as the deprecated overload; only the version check receives
				// frameless.
				if (!ASMobile.verifyVersion(activity, frameless) ||
						(OFFLINE_MODE && !Utils.isOnline(activity)) ||
						ASMDevice.getInstance().isValidated()) return;
				if (CHILD_ACTIVITY == null) CHILD_ACTIVITY = activity.getClass();
				Intent intent = new Intent(activity.getApplicationContext(), BlockActivity.class);
				intent.putExtra("requestCode", REQUEST_CODE);
				activity.startActivity(intent);
				activity.finish();
			}
		
		private final void checkStatus()
			{
				// The device is invalidated before the whole chain is reposted, including
				// getSession.
				ASMDevice.getInstance().invalidate(getApplicationContext());
				displayCheckingStatus();
				mHandler.post(getSession);
			}
		
		private void showWhatsNewDialog()
			{
				// mUpdateDetails is set only when displayUpdate found non-empty details, which is
				// also the only time this button is made visible.
				new AlertDialog.Builder(BlockActivity.this).setTitle(R.string.btn_whats_new)
					.setMessage(Html.fromHtml(mUpdateDetails)).setNeutralButton(R.string.ok, null).setCancelable(true).show();
			}
		
		private void bypassUpdate()
			{
				// Storing false makes later checkUpdate runs skip the update query while
				// FORCE_UPDATE is false; loadStatus is posted directly, skipping the session and
				// update steps.
				editor.putBoolean(PREF_CHECK_UPDATE, false);
				editor.apply();
				displayCheckingStatus();
				mHandler.post(loadStatus);
			}
		
		private final void update()
			{
				displayUpdating();
				// A new task is created per tap because an AsyncTask instance can execute only
				// once.
				new DownloadApkTask().execute();
			}
		
		private final void register()
			{	
				String url = getString(R.string.AppStore_ATS_URL);
				ASMDevice device = ASMDevice.getInstance();
				
				// The URL is the store base, then the tablet or phone page, then "?" and the
				// device's register parameters.
				if (Utils.isTablet(this)) url += getString(R.string.AppStore_Page_RegisterDevice_Tablet);
				else url += getString(R.string.AppStore_Page_RegisterDevice_Phone);
				url += "?" + device.getRegisterParam(getApplicationContext());
				// The device is invalidated and the gate finishes, so the next launch rechecks
				// status after the user returns from the browser.
				device.invalidate(BlockActivity.this);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				finish();
			}
		
		private final void activate()
			{
				String url = getString(R.string.AppStore_ATS_URL);
				ASMDevice device = ASMDevice.getInstance();
				
				// The tablet page receives operation=Manage, the phone page status=Deactivated.
				if (Utils.isTablet(getApplicationContext())) url += getString(R.string.AppStore_Page_ManageDevice_Tablet)+ "?operation=Manage";
				else url += getString(R.string.AppStore_Page_ManageDevice_Phone) + "?status=Deactivated";
				device.invalidate(this);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				finish();
			}
		
		private final void registerAsNewUser()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(BlockActivity.this);
				builder.setTitle("Confirm?");
				builder.setMessage("All data associated with this device will be cleared. Are you sure?");
				// After unregistering, displayStatus reads the status again and redraws the
				// buttons for it.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
							{
								displayCheckingStatus();
								ASMDevice device = ASMDevice.getInstance();
								device.unregisterDevice(getApplicationContext());
								mUiHandler.post(displayStatus);
							}
					});
				builder.setNegativeButton("Cancel", null).show();
			}
		//END of UI updates
		
		private final class DownloadApkTask extends AsyncTask<Void, Void, String>
			{	
				@Override
				protected final String doInBackground(Void... params)
					{					
						// A file already downloaded in this activity instance is reused instead of
						// fetched again.
						if (mInstallationFilePath != null) return mInstallationFilePath;
						
						try
							{
								// The name is taken from the last '/' inclusive: for ".../app.apk"
								// it is "/app.apk", which File(parent, child) places inside the
								// download directory.
								String filename = mUpdateUrl.substring(mUpdateUrl.lastIndexOf('/'));
								HttpURLConnection con = (HttpURLConnection)new URL(mUpdateUrl).openConnection();
								// Any response other than 200 falls through to null, which
								// onPostExecute shows as a failure.
								if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
									{
										InputStream inputStream = con.getInputStream();
										
										//Download file.
										File downloadPath = new File(getCacheDir(), "ASMTemp");                //Private to the app; the installer reads it through the app's ".updates" FileProvider.
										// mkdirs also succeeds silently when the directory already
										// exists.
										downloadPath.mkdirs();
										File file = new File(downloadPath, filename);
										FileOutputStream fos = new FileOutputStream(file);
										byte[] buffer = new byte[1024];
										int len = 0;                                 //Bytes read; zero or less ends the loop.
										try {while ((len = inputStream.read(buffer)) > 0) fos.write(buffer, 0, len);}
										finally {fos.close(); inputStream.close(); con.disconnect();}
										return file.getAbsolutePath();
									}
							} catch (Exception e) {e.printStackTrace();}
						return null;
					}
				
				@Override
				protected final void onPostExecute(String path)
					{
						if (path != null)
							{
								// Caching the path and clearing has_update happen before the
								// installer is launched.
								mInstallationFilePath = path;
								editor.putBoolean(BlockActivity.PREF_HAS_UPDATE, false);
								editor.apply();
								
								//Install file
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// The file is exposed through a content URI from the FileProvider
								// with authority package name + ".updates", and the read grant
								// lets the installer open it.
								intent.setDataAndType(FileProvider.getUriForFile(BlockActivity.this, getPackageName() + ".updates", new File(path)), "application/vnd.android.package-archive");
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivity(intent);

								// Restarts the status chain so the gate reflects the state after
								// the install attempt.
								checkStatus();
							}
						else
							{
								// On failure the buttons are re-enabled for a retry; the cached
								// path stays null, so the retry downloads again.
								btAction.setEnabled(true);
								btWhatsNew.setEnabled(true);
								progress.setVisibility(View.GONE);
								tvStatus.setText("Failed to download the installation file.");
							}
					}
			}
		
		//----- Handler -----
		
		private final Runnable getSession = new Runnable()
			{
				@Override
				public final void run()
					{
						ASMDevice.getInstance().getSession(getApplicationContext());                //Get session id on the background thread.
						// The returned session is not used here; loadStatus fetches it again and
						// compares it with "-1".
						mHandler.post(checkUpdate);
					}
			};
			
			private final Runnable checkUpdate = new Runnable()
			{
				@Override
				public final void run()
					{
						// When updates are not forced and an earlier check found one, the update
						// notice is shown even though the query below may be skipped.
						if (!FORCE_UPDATE && sharedPref.getBoolean(BlockActivity.PREF_HAS_UPDATE, false))
							mUiHandler.post(new Runnable()
								{
									@Override
									public final void run()
										{tvUpdate.setVisibility(View.VISIBLE);}
								});
						// The server is asked only when online and either forced or not bypassed.
						// For example, FORCE_UPDATE false with check_update false goes straight to
						// loadStatus.
						if ((FORCE_UPDATE || sharedPref.getBoolean(PREF_CHECK_UPDATE, true)) && Utils.isOnline(getApplicationContext()))
							{
								if (ASMApp.checkUpdate(getApplicationContext()))
									{
										// The details, flag and URL are all stored before
										// displayUpdate is posted, so the UI thread reads values
										// that are already set.
										mSoapUpdateDetails = ASMApp.versionUpdateDetails(getApplicationContext());
										editor.putBoolean(PREF_HAS_UPDATE, true);
										editor.apply();
										mUpdateUrl = ASMApp.getUpdateUrl(getApplicationContext());
										mUiHandler.post(displayUpdate);
									}
								else
									{
										editor.putBoolean(PREF_HAS_UPDATE, false);
										editor.apply();
										mHandler.post(loadStatus);
									}
							}
						else {
							mHandler.post(loadStatus);
						}
					}
			};
			
			private Runnable loadStatus = new Runnable()
				{
					@Override
					public final void run()
						{
							ASMDevice device = ASMDevice.getInstance();
							try
								{
									// Any exception from the device calls is logged and ends the
									// gate without starting the child.
									ASMDevice.Status status = device.getStatus(getApplicationContext());
									// The status screen is posted before the launch decision, so
									// it shows even when the gate stays open.
									mUiHandler.post(displayStatus);
									// A session of "-1" counts as no session; activated devices
									// without employee info stay on the gate.
									if (status == ASMDevice.Status.ACTIVATED && !device.getSession(getApplicationContext()).equals("-1"))
										{
											ASMApp.appLoginLog(getApplicationContext());
											if (device.getEmployeeInfo(getApplicationContext()) != null)
												{
													Intent intent = new Intent(getApplicationContext(), CHILD_ACTIVITY);
													// If the child already exists in the task, the
													// activities above it are cleared and that instance
													// receives the intent instead of a new one being
													// created.
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
													if (EXTRA_DATA != null) intent.putExtras(EXTRA_DATA);
													startActivity(intent);
													finish();
													EXTRA_DATA = new Bundle();
												}
										}
									else if (OFFLINE_MODE)
										{
											Intent intent = new Intent(getApplicationContext(), CHILD_ACTIVITY);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											if (EXTRA_DATA != null) intent.putExtras(EXTRA_DATA); 
											startActivity(intent);
											finish();
											EXTRA_DATA = new Bundle();
										}
								} catch (Exception e)
									{
										if (e.getMessage() != null) Log.e("BlockActivity", e.getMessage());
										else e.printStackTrace();
										finish();
									}
						}
				};
				
				private final Runnable displayUpdate = new Runnable()
				{
					@Override
					public final void run()
						{
							// The status text is replaced by the update notice and the action
							// button takes the Update role.
							tvStatus.setVisibility(View.INVISIBLE);
							tvUpdate.setVisibility(View.VISIBLE);
							btAction.setText(R.string.btn_update);
							btAction.setEnabled(true);
							progress.setVisibility(View.GONE);
							
							if (mSoapUpdateDetails != null)
								{
									// forceupdate is read only when the details are non-empty;
									// Boolean.valueOf gives true only for "true", ignoring case,
									// and the static field keeps that value for the rest of the
									// process.
									mUpdateDetails = DbUtils.convertAnyTypeValue(mSoapUpdateDetails.getPropertySafelyAsString("details").trim());
									if (!TextUtils.isEmpty(mUpdateDetails))
										{
											FORCE_UPDATE = Boolean.valueOf(mSoapUpdateDetails.getPropertyAsString("forceupdate"));
											btWhatsNew.setEnabled(true);
											btWhatsNew.setVisibility(View.VISIBLE);
										}
								}
							// The bypass button appears only when the update is not forced.
							if (!FORCE_UPDATE) btBypass.setVisibility(View.VISIBLE);
						}
				};
				
				private final Runnable displayStatus = new Runnable()
					{
						@Override
						public final void run()
							{
								ASMDevice device = ASMDevice.getInstance();
								// The status is read again on the UI thread, and values without a
								// case fall to default, which changes nothing.
								switch (device.getStatus(getApplicationContext()))
									{
										default:
											break;
										case NEW_DEVICE:
											tvStatus.setText(R.string.status_msg_register);
											btAction.setText(R.string.btn_register);
											btAction.setEnabled(true);
											progress.setVisibility(View.GONE);
											break;
										case REGISTERED:
											tvStatus.setText(R.string.status_msg_registered);
											btAction.setText(R.string.btn_check_status);
											btAction.setEnabled(true);
											progress.setVisibility(View.GONE);
											break;
										// ACTIVATED leaves the spinner running and the action
										// button disabled from displayCheckingStatus, since
										// loadStatus may be launching the child.
										case ACTIVATED:
											tvStatus.setText(R.string.status_msg_activated);
											btAction.setText(R.string.btn_check_status);
											break;
										case DEACTIVATED:
											tvStatus.setText(R.string.status_msg_deactivated);
											btAction.setText(R.string.btn_check_status);
											btAction.setEnabled(true);
											progress.setVisibility(View.GONE);
											// Only a deactivated device offers the activate and
											// register-anew buttons.
											btActivate.setVisibility(View.VISIBLE);
											btRegister.setVisibility(View.VISIBLE);
											break;
										case UNKNOWN:
											tvStatus.setText(R.string.status_msg_unknown);
											btAction.setText(R.string.btn_check_status);
											btAction.setEnabled(true);
											progress.setVisibility(View.GONE);
											break;
									}
							}
					};
		//End of handler
	
		/**
		 * Set a value to indicate whether the system can switch to {@link #OFFLINE_MODE}.
		 * @param offline Pass <b>true</b> to switch to offline mode, otherwise {@code ONLINE mode}.
		 */
		public static final void setOfflineMode(boolean offline)
			{
				// Static, so it applies to every later gate check in the process, including the
				// early return in startActivity.
				OFFLINE_MODE = offline;
			}
		
		public static final boolean isOfflineMode()
			{
				return OFFLINE_MODE;
			}
		
		/**
		 * Set a value to indicate whether the application needs to be updated before it can continue.
		 * @param forceUpdate Pass <b>true</b> to force update the application, otherwise <b>false</b>.
		 */
		public static final void setForcedUpdate(boolean forceUpdate)
			{
				// The value can later be overwritten by displayUpdate from the server's
				// forceupdate field.
				FORCE_UPDATE = forceUpdate;
			}
		
		public static final boolean isForcedUpdate()
			{
				return FORCE_UPDATE;
			}
		
		/**
		 * The registered class is started when the {@link BlockActivity} process is done.
		 * @param cls The class of the {@link Activity} to be started after the procedures in {@link BlockActivity} are done.
		 */
		public static final void registerChildActivity(Class<? extends Activity> cls)
			{
				CHILD_ACTIVITY = cls;
			}
		
		public static final String getChildActivityName()
			{
				if (CHILD_ACTIVITY == null) return null;
				return CHILD_ACTIVITY.getName();
			}
		
		/**
		 * @param extra   The data to be passed into the registered {@link Activity} class after the procedure in the {@link BlockActivity} is done.
		 */
		public static final void setExtraData(Bundle extra)
			{
				// Null is allowed; loadStatus then launches without extras and resets the field to
				// an empty Bundle afterwards.
				EXTRA_DATA = extra;
			}
		
		public static final Bundle getExtraData()
			{
				return EXTRA_DATA;
			}
	}
