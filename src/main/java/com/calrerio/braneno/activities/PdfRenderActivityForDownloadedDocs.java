/*
 * Shows a downloaded PDF inside a hosted fragment under a toolbar that displays up to two
 * temperature readings and a battery level. All readings live in static fields of AppConstants:
 * this activity both reads them to fill the toolbar and writes them when a local broadcast
 * delivers new values. The receiver is registered in onStart and removed in onStop, so updates
 * reach this screen only while it is visible; onStart and onResume redraw from the cached values.
 * When reporting is enabled, a background task stores a diagnostic report through MainDbDataSource
 * whenever a reading moves more than a threshold away from the last value stored.
 */
package com.calrerio.braneno.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.PdfRenderFragmentForDownloadedDocs;

import app.db.MainDbDataSource;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class PdfRenderActivityForDownloadedDocs extends AppCompatActivity {

	/**
	 * Tag passed to FileLogger for every log line this activity writes.
	 */
	private final String logTag = "PdfRenderActivity";
	private PdfRenderFragmentForDownloadedDocs pdfRenderFragment;
	private Toolbar toolbar;
	private TextView temperatureSensor1Text, temperatureSensor2Text, batteryText;
	/**
	 * Set to this in onCreate; the background tasks use it to build reports without touching the
	 * receiver's own context parameter.
	 */
	private Context context;
	private SharedPreferences preferences;
	/**
	 * Created in onCreate; its insertReport is called only from the background tasks.
	 */
	private MainDbDataSource reporter;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets ViewPump intercept view inflation for this activity's
		// layouts.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_activity_layout);

		preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		context = this;
		reporter = new MainDbDataSource(this);
		// Keeps the screen on and lets the activity show over, and wake from, the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// During creation, attach the PDF fragment using the Intent-extras as the bundle.
		pdfRenderFragment = (PdfRenderFragmentForDownloadedDocs) getSupportFragmentManager().findFragmentById(R.id.container);
		// After a recreation such as a rotation, the fragment manager restores the fragment
		// already in R.id.container, so a new one is added only when none is found; adding
		// unconditionally would stack a second copy. The Intent extras are passed unchanged as its
		// arguments.
		if (pdfRenderFragment == null) {
			pdfRenderFragment = new PdfRenderFragmentForDownloadedDocs();
			Bundle bundle = getIntent().getExtras();
			pdfRenderFragment.setArguments(bundle);
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container,
							pdfRenderFragment)
					.commit();
		}

		toolbar = findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);

		if (toolbar != null) {
			ImageView batteryIcon = toolbar.findViewById(R.id.batteryIV);
			// batteryIconRes holds the last icon chosen by the battery logic below, so the icon is
			// right before any new message arrives.
			batteryIcon.setImageResource(AppConstants.batteryIconRes);
		}

		temperatureSensor1Text = toolbar.findViewById(R.id.temperatureSensor1TV);
		temperatureSensor1Text.setText(AppConstants.temperature1);

		// When the colour-mode-only preference is on, the first temperature and its icon are
		// hidden; the default comes from AppConstants.
		if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault)) {
			temperatureSensor1Text.setVisibility(View.GONE);
			toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
		} else {
			temperatureSensor1Text.setVisibility(View.VISIBLE);
			toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
		}

		temperatureSensor2Text = toolbar.findViewById(R.id.temperatureSensor2TV);
		temperatureSensor2Text.setText(AppConstants.temperature2);

		// The separator and second reading are only made visible here, never hidden, so otherwise
		// they keep the layout's own visibility.
		if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
			((TextView)toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
			temperatureSensor2Text.setVisibility(View.VISIBLE);
		}

		batteryText = toolbar.findViewById(R.id.batteryTV);

		// An empty level means none has been received, and the layout's text is left as is;
		// otherwise "75" is shown as "75%".
		if (!"".equals(AppConstants.batteryLevel)) {
			batteryText.setText(AppConstants.batteryLevel + "%");
		}

		if (getSupportActionBar() != null) {
			TextView toolbarTitle = findViewById(R.id.toolbarTitle);
			toolbarTitle.setText(getResources().getString(R.string.title_doc_downloads_activity));

			// The up arrow this enables is handled by the android.R.id.home branch in
			// onOptionsItemSelected.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu, so the bar shows no menu items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Up closes this activity rather than starting a new parent one.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles "MESSAGE_DELIVERED" broadcasts, dispatching on the MESSAGE_TYPE_DELIVERED extra
	 * compared case-insensitively; it runs on the main thread, so work that parses and stores goes
	 * to AsyncTask.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

			// Get extra data included in the Intent
			if (messageType.equalsIgnoreCase("thermo_monitor")) {
				String content = intent.getStringExtra("content");
				String message1 = intent.getStringExtra("temperature1");
				String message2 = intent.getStringExtra("temperature2");

				// Writing the shared fields first lets onStart, onResume and the report task below
				// see the newest values.
				AppConstants.temperature1 = message1;
				AppConstants.temperature2 = message2;

				if (toolbar != null) {
					((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText(message1);
					TextView tempSensor2TV = toolbar.findViewById(R.id.temperatureSensor2TV);
					tempSensor2TV.setText(message2);

					if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
						((TextView)toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
						tempSensor2TV.setVisibility(View.VISIBLE);
					}
				}

				// Save this measurement in a diagnostics report if it differs from the last one by a minimum amount
				if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
					// The task does the parse, compare and insert off the main thread; its
					// onPreExecute and onPostExecute do nothing.
					AsyncTask<Void, Void, Void> uploadDiagTask = new AsyncTask<Void, Void, Void>() {

						@Override
						protected void onPreExecute() {

						}

						@Override
						protected Void doInBackground(Void... params) {
							try {
								// Each sensor has its own try, so a parse failure on sensor 1 does
								// not skip sensor 2. Empty and "not available" readings are
								// skipped. Example: reading 21.5, last stored 20.0, threshold 1.0
								// gives a difference of 1.5, so a report is inserted; a difference
								// exactly equal to the threshold is not enough, because compare
								// must return more than zero.
								if (!"".equals(AppConstants.temperature1) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature1)) {
									if (Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature1) - Float.parseFloat(AppConstants.lastSentTemperature1)),
											AppConstants.temperatureThreshold) > 0) {
										String diagnosticReport = AppConstants.buildTemperature1Report(PdfRenderActivityForDownloadedDocs.this.context);
										reporter.insertReport(diagnosticReport, AppConstants.THERMO_REPORT);
										// Updated only after the insert returns normally, so a
										// failed insert is retried on the next message.
										AppConstants.lastSentTemperature1 = AppConstants.temperature1;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								// Same rule as sensor 1, against the second sensor's own last
								// stored value.
								if (!"".equals(AppConstants.temperature2) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {
									if (Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature2) - Float.parseFloat(AppConstants.lastSentTemperature2)),
											AppConstants.temperatureThreshold) > 0) {
										String diagnosticReport = AppConstants.buildTemperature2Report(PdfRenderActivityForDownloadedDocs.this.context);
										reporter.insertReport(diagnosticReport, AppConstants.THERMO_REPORT);
										AppConstants.lastSentTemperature2 = AppConstants.temperature2;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void response) {

						}
					};

					uploadDiagTask.execute();
				}
			}

			// Get extra data included in the Intent
			else if (messageType.equalsIgnoreCase("device_monitor")) {
				String content = intent.getStringExtra("content");
				String batteryLevel = intent.getStringExtra("battery");

				// The previous level is saved before overwriting so the low-battery check can tell
				// whether the level fell; a missing extra is stored as the "not available" string.
				if (batteryLevel != null) {
					AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
					AppConstants.batteryLevel = batteryLevel;
				} else {
					AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
					AppConstants.batteryLevel = getString(R.string.temperature_not_available);
				}

				if (toolbar != null) {
					// Set the text corresponding to the messages
					TextView batteryTextView = toolbar.findViewById(R.id.batteryTV);
					ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);

					if (batteryLevel != null) {
						// An empty level leaves the old text in place.
						if (!"".equals(batteryLevel)) {
							batteryTextView.setText(batteryLevel + "%");
						}
					} else {
						batteryTextView.setText(getString(R.string.temperature_not_available));
					}

					// A missing or empty battery level has no icon to pick
					if (batteryLevel != null && !"".equals(batteryLevel)) {
						// Icon bands: at least 90 gives ic_battery_100, at least 60 ic_battery_80,
						// at least 30 ic_battery_50, at least 20 ic_battery_20, anything lower
						// ic_battery_0; "65" picks ic_battery_80. The choice is also kept in
						// batteryIconRes for onCreate.
						if (Float.parseFloat(batteryLevel) >= 90.0f) { batteryImageView.setImageResource(R.drawable.ic_battery_100); AppConstants.batteryIconRes = R.drawable.ic_battery_100; }
						else if (Float.parseFloat(batteryLevel) >= 60.0f) { batteryImageView.setImageResource(R.drawable.ic_battery_80); AppConstants.batteryIconRes = R.drawable.ic_battery_80; }
						else if (Float.parseFloat(batteryLevel) >= 30.0f) { batteryImageView.setImageResource(R.drawable.ic_battery_50); AppConstants.batteryIconRes = R.drawable.ic_battery_50; }
						else if (Float.parseFloat(batteryLevel) >= 20.0f) { batteryImageView.setImageResource(R.drawable.ic_battery_20); AppConstants.batteryIconRes = R.drawable.ic_battery_20; }
						else {
							batteryImageView.setImageResource(R.drawable.ic_battery_0);
							AppConstants.batteryIconRes = R.drawable.ic_battery_0;

							try {
								// The toast appears only when the level dropped, e.g. 15 after 18;
								// 15 after 15 shows nothing. A previous level that does not parse,
								// such as an empty one on the first message, is only logged.
								if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)) {
									Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								FileLogger.error(logTag, "An error occurred trying to notify that the battery is low");
							}
						}
					}
				}

				// Save this measurement in a diagnostic report if it differs from the last one by a minimum amount
				if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
					AsyncTask<Void, Void, Void> uploadDiagTask = new AsyncTask<Void, Void, Void>() {

						@Override
						protected void onPreExecute() {

						}

						@Override
						protected Void doInBackground(Void... params) {
							try {
								// One try covers the whole check, so a level that does not parse,
								// such as the "not available" string, inserts nothing. Example:
								// current 72, last stored 80, threshold 5 gives a difference of 8,
								// so the report is inserted and 72 becomes the last stored level.
								String diagnosticReport = AppConstants.buildBatteryReport(PdfRenderActivityForDownloadedDocs.this.context, AppConstants.batteryLevel);

								float currentBatteryLevel = Float.parseFloat(AppConstants.batteryLevel);

								float batteryDifference = Math.abs(Float.parseFloat(AppConstants.lastSentBatteryLevel) - currentBatteryLevel);

								FileLogger.debug(logTag, "BATTERY_LOG: Comparing current battery = " + currentBatteryLevel +
										" to last sent value = " + AppConstants.lastSentBatteryLevel);

								if (Float.compare(batteryDifference, AppConstants.batteryThreshold) > 0) {
									FileLogger.debug(logTag, "BATTERY_LOG: Difference >  " + AppConstants.batteryThreshold + " so sending report to diagnostic server: " + diagnosticReport);
									reporter.insertReport(diagnosticReport, AppConstants.DEVICE_REPORT);
									AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
								} else {
									FileLogger.debug(logTag, "BATTERY_LOG: Difference <= " + AppConstants.batteryThreshold + " so NOT sending report to diagnostic server");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void response) {

						}
					};

					uploadDiagTask.execute();
				}
			} else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
			} else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Temperatures are redrawn even when empty; the battery text only when a level exists.
		temperatureSensor1Text.setText(AppConstants.temperature1);
		temperatureSensor2Text.setText(AppConstants.temperature2);

		if (!"".equals(AppConstants.batteryLevel)) {
			batteryText.setText(AppConstants.batteryLevel + "%");
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Listen for the messages delivered by the device
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter(
				"MESSAGE_DELIVERED"));

		// Empty cached temperatures leave the texts as they are.
		if (!"".equals(AppConstants.temperature1)) {
			if (toolbar != null) {
				TextView tempSensor1TV = toolbar.findViewById(R.id.temperatureSensor1TV);
				tempSensor1TV.setText(AppConstants.temperature1);
			}
		}

		if (!"".equals(AppConstants.temperature2)) {
			if (toolbar != null) {
				TextView tempSensor2TV = toolbar.findViewById(R.id.temperatureSensor2TV);
				tempSensor2TV.setText(AppConstants.temperature2);
			}
		}

		// Empty and "not available" levels are skipped because parseFloat below would throw on
		// them.
		if (!"".equals(AppConstants.batteryLevel) && !getString(R.string.temperature_not_available).equals(AppConstants.batteryLevel)) {
			if (toolbar != null) {
				TextView batteryTextView = toolbar.findViewById(R.id.batteryTV);
				ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);

				batteryTextView.setText(AppConstants.batteryLevel + "%");

				// Same bands as in the receiver, applied to the cached level so the icon matches
				// on return to this screen.
				if (Float.parseFloat(AppConstants.batteryLevel) >= 90.0f) { batteryImageView.setImageResource(R.drawable.ic_battery_100); AppConstants.batteryIconRes = R.drawable.ic_battery_100; }
				else if (Float.parseFloat(AppConstants.batteryLevel) >= 60.0f) { batteryImageView.setImageResource(R.drawable.ic_battery_80); AppConstants.batteryIconRes = R.drawable.ic_battery_80; }
				else if (Float.parseFloat(AppConstants.batteryLevel) >= 30.0f) { batteryImageView.setImageResource(R.drawable.ic_battery_50); AppConstants.batteryIconRes = R.drawable.ic_battery_50; }
				else if (Float.parseFloat(AppConstants.batteryLevel) >= 20.0f) { batteryImageView.setImageResource(R.drawable.ic_battery_20); AppConstants.batteryIconRes = R.drawable.ic_battery_20; }
				else {
					batteryImageView.setImageResource(R.drawable.ic_battery_0);
					AppConstants.batteryIconRes = R.drawable.ic_battery_0;

					try {
						// Same drop test as in the receiver, comparing the cached level with the
						// one before it.
						if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)) {
							Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						FileLogger.error(logTag, "An error occurred trying to notify that the battery is low");
					}
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop listening for device messages
		Context context = this;
		// Removes the receiver registered in onStart; readings that arrive while stopped are
		// picked up from AppConstants on the next onStart.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				messageReceiver);
	}
}
