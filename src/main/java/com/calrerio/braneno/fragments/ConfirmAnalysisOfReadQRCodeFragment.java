/*
 * Shows a confirmation screen for a scanned kit QR code and, on a tap of Next, starts the analysis
 * it describes. onCreateView does all the work in order: it splits the pipe-separated QR string
 * into fields, counts earlier uses in the local database, checks the user's stored licenses and
 * the expiry date, and shows warning dialogs. It then reads thresholds and a title from the
 * embedded JSON, fills the labels and draws two QR codes and a Code 128 barcode. The Next listener
 * validates the stored experiment for the license and hands all parsed fields to ExecutorActivity
 * through a background task. The lifecycle overrides dismiss that task's progress dialog.
 */
package com.calrerio.braneno.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.activities.SelectAnalysisBetweenListOrQRActivity;
import com.calrerio.braneno.model.ComposerExperiment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;

import com.google.zxing.common.BitMatrix;

import app.db.MainDbDataSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import app.analysis.SingleTapListener;
import app.analysis.AppConstants;
import app.analysis.FileLogger;

public class ConfirmAnalysisOfReadQRCodeFragment extends Fragment
{
	private String logTag = "ConfirmAnalysisOfReadQRCodeFrg";

	/**
	 * Number of stored results whose QR text matches the scanned string exactly; it drives both
	 * the overuse warning and the usage label.
	 */
	private int timesUsed;

	private MainDbDataSource experimentDatabase;

	private TextView kitDescriptionView, refView, lotView , rangeView, bestBeforeView, usageCountView;

	private ImageView qrKitImage , qrRefLotImage;
	private ImageView barcodeLotImage;

	private GestureDetector gestureDetector;

	/**
	 * The QR fields below are filled once in onCreateView and later copied into the extras for
	 * ExecutorActivity, so they must be set before Next can be tapped.
	 */
	private String licenseName = "";
	private String productCode = "";
	private String bestBeforeDate = "";
	private String batch = "";
	private String box = "";
	private String ref = "";
	private String numericalAnalysisJson = "";
	private String analysisTitle = "";

	private SharedPreferences sharedPreferences;

	private ProgressDialog progressDialog;

	public ConfirmAnalysisOfReadQRCodeFragment()
	{

	}

	/**
	 * Raw scanned text from the "qrContent" argument; it is parsed, counted, re-encoded as the
	 * large QR image and forwarded unchanged.
	 */
	private String qrCodeContent = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.confirm_analysis_of_read_qr_code_layout_fragment, container, false);

		gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

		sharedPreferences = getActivity().getSharedPreferences
				(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		final ImageButton nextButton = (ImageButton) rootView.findViewById(R.id.nextButton);
		final ImageButton rescanQRButton = (ImageButton) rootView.findViewById(R.id.rescanQRButton);

		Bundle arguments = getArguments();

		// The fragment must be created with arguments holding "qrContent", otherwise this call or
		// the later split throws.
		qrCodeContent = arguments.getString("qrContent");

		experimentDatabase = new MainDbDataSource(getActivity());

		timesUsed = experimentDatabase.countMatchingQrResults(qrCodeContent);

		FileLogger.error(logTag, "MINIMINIMINI you read the QR " + timesUsed + " times");

		// Kept outside the if so the missing-licenses branch can dismiss it and leave only one
		// dialog on screen.
		AlertDialog kitUsedMaxTimesAlertDialog = null;

		// warn when the kit has already been used too many times
		if(timesUsed >= 10)
		{

			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setTitle(getActivity().getResources().getString(R.string.attention)).
						setMessage(getActivity().getResources().getString(R.string.kit_used_max_times))
						.setPositiveButton
								(
										getActivity().getResources().getString(R.string.dialog_ok),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
											}
										}
								);

				kitUsedMaxTimesAlertDialog = builder.create();
				kitUsedMaxTimesAlertDialog.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// The pipe is escaped because split takes a regex. Segment 0 is ignored and segments 1 to
		// 7 must exist, or indexing throws. For example "a|L1|P7|<date>|B3|R9|X2|{...}" gives
		// license L1, product P7, batch B3, ref R9, box X2 and the JSON.
		licenseName = qrCodeContent.split("\\|")[1];
		productCode = qrCodeContent.split("\\|")[2];
		bestBeforeDate = qrCodeContent.split("\\|")[3]; //yyyy-MM-dd HH:mm:ss
		batch = qrCodeContent.split("\\|")[4];
		ref = qrCodeContent.split("\\|")[5];
		box = qrCodeContent.split("\\|")[6];
		numericalAnalysisJson = qrCodeContent.split("\\|")[7];

		// The license check is skipped entirely when it is disabled or when the kit carries the
		// default license.
		if (!AppConstants.LICENSE_CHECK_DISABLED && !licenseName.equals(AppConstants.DEFAULT_LICENSE_NAME))
		{
			// check first if the user has this license
			String jsonLicensesFromShared = sharedPreferences.getString(getString(R.string
					.available_user_licenses_shared_pref), "");

			// An empty stored value means licenses were never fetched; the only way out is the
			// dialog, which is not cancelable and finishes the host activity.
			if("".equals(jsonLicensesFromShared))
			{
				try
				{
					if(kitUsedMaxTimesAlertDialog != null) kitUsedMaxTimesAlertDialog.dismiss();

					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

					builder.setMessage(getString(R.string.connect_to_get_licenses))
							.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface
									.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							getActivity().finish();
						}
					}).setCancelable(false);

					AlertDialog dialog = builder.create();

					dialog.show();
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
				}
			}
			else
			{
				JsonParser parser = new JsonParser();

				// The stored value must be a JSON object whose "licenses" member is a
				// comma-separated string. Matching is exact, so "A, B" yields " B" and would not
				// match "B".
				JsonObject jsonObject = parser.parse(jsonLicensesFromShared).getAsJsonObject();

				String last_check = jsonObject.get("last_check").getAsString();

				String userLicenses = jsonObject.get("licenses").getAsString();

				List<String> userLicensesList = Arrays.asList(userLicenses.split(","));

				// A missing license also ends in a dialog that finishes the activity, while an
				// owned one only logs and lets setup continue.
				if (userLicensesList.contains(licenseName))
				{
					FileLogger.debug(logTag, "The user owns the requested " + licenseName  + " license");
				}
				else
				{
					FileLogger.debug(logTag, "The user misses the " + licenseName  + " license");

					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

					builder.setMessage(getString(R.string.missing_license_to_upload))
							.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface
									.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									getActivity().finish();
								}
							}).setCancelable(false);

					AlertDialog dialog = builder.create();

					dialog.show();
				}
			}
		}

		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getResources().getConfiguration().locale);

			// Formatting the current time and parsing it back drops the milliseconds, so both
			// dates are compared at one-second precision.
			Date nowDate = dateFormat.parse(dateFormat.format(new Date()));

			Date expiryDate = dateFormat.parse(bestBeforeDate);

			FileLogger.debug(logTag,"bestBeforeDate = " + expiryDate + " ; nowDate = " + nowDate );

			// An expired kit only produces a warning; the user can still press Next.
			if(nowDate.after(expiryDate))
			{
				new AlertDialog.Builder(getActivity()).setTitle(getActivity().getResources().getString(R.string.attention))
						.setMessage(getActivity().getResources().getString(R.string.kit_expired))
						.setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).create().show();
			}
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		JsonParser parser = new JsonParser();

		// The embedded JSON must be an object with "flow_id", "low_th", "up_th" and "unit". A
		// missing key makes getAsJsonPrimitive return null and the following getAsString throw.
		JsonObject analysisJsonObject = parser.parse(numericalAnalysisJson).getAsJsonObject();

		String flowFromJson = AppConstants.getFlowJson(analysisJsonObject.getAsJsonPrimitive("flow_id").getAsString());

		// Reading the value as a string and then parsing it accepts both a quoted value like "3.5"
		// and a bare JSON number, giving 3.5f either way.
		float lowTh = Float.parseFloat(analysisJsonObject.getAsJsonPrimitive("low_th").getAsString());
		float upTh = Float.parseFloat(analysisJsonObject.getAsJsonPrimitive("up_th").getAsString());
		String unit = analysisJsonObject.getAsJsonPrimitive("unit").getAsString();

		// "{}" is the value treated as "no flow"; the title then stays empty.
		if (!"{}".equals(flowFromJson))
		{
			// get the string id of the analysis title (read from the flow json)
			// and translate the string id in its descriptive string
			try
			{
				String analysisTitleKey = parser.parse(flowFromJson).getAsJsonObject()
						.getAsJsonPrimitive("analysis_title").getAsString();

				// If the key names no string resource, getIdentifier returns 0 and getString
				// throws; the catch leaves analysisTitle empty.
				analysisTitle = getString(getResources().getIdentifier(analysisTitleKey, "string", getActivity().getPackageName()));
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}

		}


		kitDescriptionView = (TextView)rootView.findViewById(R.id.kitDescription);
		refView = (TextView)rootView.findViewById(R.id.ref);
		lotView = (TextView)rootView.findViewById(R.id.lot);
		rangeView = (TextView)rootView.findViewById(R.id.range);
		bestBeforeView = (TextView)rootView.findViewById(R.id.bestBefore);
		usageCountView = (TextView)rootView.findViewById(R.id.numberOfTimesAKitHasBeenUsedTextView);
		qrKitImage = (ImageView) rootView.findViewById(R.id.qrKit);
		qrRefLotImage = (ImageView) rootView.findViewById(R.id.qrRefLotBox);
		barcodeLotImage = (ImageView) rootView.findViewById(R.id.barcodeLot);

		String kitDescription = AppConstants.getKitDescription(getActivity(),licenseName, productCode);

		kitDescriptionView.setText(kitDescription);
		lotView.setText(batch);
		refView.setText(ref);
		// Float concatenation keeps a decimal, so lowTh 3.5, upTh 10 and unit "mg" display as
		// "3.5-10.0 mg".
		rangeView.setText(lowTh +"-"+upTh+ " "+unit);

		// The date part before the space splits on '-' into year, month and day, which are shown
		// reordered as day/month/year.
		String day = bestBeforeDate.split(" ")[0].split("-")[2];
		String month = bestBeforeDate.split(" ")[0].split("-")[1];
		String year = bestBeforeDate.split(" ")[0].split("-")[0];
		bestBeforeView.setText(getString(R.string.best_before,
				day + "/" + month + "/" + year));

		// Zero uses get their own message instead of a count of zero.
		if(timesUsed == 0)
		{
			usageCountView.setText(getString(R.string.kit_never_used));
		}
		else
		{
			usageCountView.setText(getString(R.string.times_the_kit_has_been_used, timesUsed));
		}

		// Tints the button on press and clears the tint on release or cancel. The shared
		// gestureDetector decides whether the event completes a single tap. Returning true
		// consumes every event so the rest of the gesture keeps arriving.
		nextButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				switch(motionEvent.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						ImageButton downView = (ImageButton) view;
						downView.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
						downView.invalidate();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						ImageButton upView = (ImageButton) view;
						upView.getBackground().clearColorFilter();
						upView.invalidate();
						break;
				}

				if (gestureDetector.onTouchEvent(motionEvent))
				{
					// The license name from the QR code doubles as the method id used to find the
					// stored experiment.
					final ComposerExperiment composerExperiment =
							experimentDatabase.getComposerExperimentByMethodId(licenseName);

					final String composerExperimentState =
							AppConstants.getExperimentMethodState
									(composerExperiment.getmComposerExperiment());

					if (composerExperimentState.equals(AppConstants.EXPERIMENT_METHOD_OK))
					{
						final LinkedHashMap orderedBlocks =
								AppConstants.parseOrderedBlocks
										(composerExperiment.getmComposerExperiment());

						// A null result means the experiment JSON failed to parse, and an empty
						// map means it has no blocks; both stop with a toast.
						if (orderedBlocks == null)
						{
							Toast.makeText(getActivity(),
									getString(R.string.experiment_json_error),
									Toast.LENGTH_SHORT)
									.show();
						}
						else
						{
							if (orderedBlocks.size() > 0)
							{
								// onPreExecute shows a non-cancelable progress dialog,
								// doInBackground packs the extras and starts ExecutorActivity, and
								// onPostExecute finishes the host activity. The dialog is closed
								// later by setUserVisibleHint or onStop.
								new AsyncTask<Void, Void, Void>()
								{
									@Override
									protected void onPreExecute()
									{
										try
										{
											progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
											progressDialog.setMessage(getString(R.string.please_wait));
											progressDialog.setIndeterminate(true);
											progressDialog.setCancelable(false);
											progressDialog.show();
										}
										catch (Exception e)
										{
											FileLogger.error(logTag, "An error occurred in displaying the dialog: " + e.getMessage());
										}
									}

									@Override
									protected Void doInBackground(Void... arg0)
									{

										SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");

										String uniqueAnalysisId = formatter1.format(new Date()); //unique analysis id

										String username = experimentDatabase.getCurrentUser().getmUsername();

										// The ordered block map travels as a JSON string, since
										// the extras here carry only primitives and strings.
										String orderedParams = new Gson().toJson(orderedBlocks);

										// The current session's user id is sent under the "userId"
										// key.
										long sessionId = experimentDatabase.getCurrentSession().getmUserId();

										Double latitude = 44.21212; // lat
										Double longitude = 10.321321;

										String subCategoryName = "TEST";

										// The extras carry the experiment definition together with
										// every field parsed from the QR code, including the raw
										// string, so the executor gets the full kit data.
										Bundle bundle = new Bundle();

										bundle.putLong("userId", sessionId);
										bundle.putDouble("lat", latitude);
										bundle.putDouble("lgt", longitude);
										bundle.putString("subCategoryName", subCategoryName);
										bundle.putString("orderedBlocksAndParams", orderedParams);
										bundle.putString("experimentJson", composerExperiment.getmComposerExperiment());
										bundle.putInt("categoryId", (int) composerExperiment.getmExperimentTypeId());
										bundle.putString("experimentName", composerExperiment.getExperimentName());
										bundle.putLong("composerExperimentId", composerExperiment.getmId());
										bundle.putString("currentAnalysisTypes", composerExperiment.getCurrentAnalysisTypes());
										bundle.putString("experimentMethodId", composerExperiment.getExperimentMethodId());
										bundle.putString("qrCodeContent", qrCodeContent);
										bundle.putString("bestBefore", bestBeforeDate);
										bundle.putString("batch", batch);
										bundle.putString("ref", ref);
										bundle.putString("box", box);
										bundle.putString("numericalAnalysisJson", numericalAnalysisJson);
										bundle.putString("analysisTitle",analysisTitle);
										bundle.putBoolean("isRecovering",false);

										Intent intent = new Intent(getActivity(), ExecutorActivity.class);

										intent.putExtras(bundle);

										startActivity(intent);

										return null;
									}

									@Override
									protected void onPostExecute(Void results)
									{
										// Finishing the host activity removes this screen from the
										// back stack once the executor has been started.
										getActivity().finish();
									}
								}.execute();
							}
							else
							{
								Toast.makeText(getActivity(),
										getResources().getString(R.string.empty_graph),
										Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
					else
					{
						// Any state other than the two named ones leaves the message empty, but
						// the dialog still appears and closes the activity.
						String errorMessage = "";

						if (composerExperimentState.equals(AppConstants.EXPERIMENT_METHOD_BLOCKS_NOT_CONNECTED))
						{
							errorMessage = getResources().getString(R.string.some_experiment_method_blocks_are_not_connected);
						}
						else if (composerExperimentState.equals(AppConstants.EXPERIMENT_METHOD_MINIMUM_FLOW_ERROR))
						{
							errorMessage = getResources().getString(R.string.experiment_method_minimum_flow_error);
						}

						new AlertDialog.Builder(getActivity())
								.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
								.setMessage(errorMessage)
								.setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												getActivity().finish();
											}
										})
								.create()
								.show();
					}
				}

				return true;
			}
		});


		rescanQRButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				switch(motionEvent.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						ImageButton downView = (ImageButton) view;
						downView.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
						downView.invalidate();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						ImageButton upView = (ImageButton) view;
						upView.getBackground().clearColorFilter();
						upView.invalidate();
						break;
				}

				// The host must be SelectAnalysisBetweenListOrQRActivity, or the cast throws on
				// tap.
				if (gestureDetector.onTouchEvent(motionEvent))
				{
					((SelectAnalysisBetweenListOrQRActivity)getActivity()).returnToSelection();
				}

				return true;
			}
		});

		// These sizes are requests; the bitmap takes its dimensions from the matrix the encoder
		// returns.
		int desiredQrCodeWidth = 240;
		int desiredQrCodeHeight = 240;

		Bitmap qrKitBitmap = createQrBitmap(qrCodeContent, desiredQrCodeWidth, desiredQrCodeHeight);

		if(qrKitBitmap != null)
		{
			qrKitImage.setImageBitmap(qrKitBitmap);
		}

		desiredQrCodeWidth = 150;
		desiredQrCodeHeight = 150;

		// Ref, batch and box are joined with underscores, so R9, B3 and X2 become "R9_B3_X2".
		String codeForRefAndLot = ref + "_" + batch + "_" + box;

		Bitmap qrRefLotBitmap = createQrBitmap(codeForRefAndLot, desiredQrCodeWidth, desiredQrCodeHeight);

		if(qrRefLotBitmap != null)
		{
			qrRefLotImage.setImageBitmap(qrRefLotBitmap);
		}

		// Only the batch goes into the linear barcode.
		Bitmap barcodeRefLotBitmap = createCode128Bitmap(batch, 400, 80);

		if(barcodeRefLotBitmap != null)
		{
			barcodeLotImage.setImageBitmap(barcodeRefLotBitmap);
		}

		return rootView;
	}


	/**
	 * Encodes the text as a QR matrix and maps each module to the black or white color resource.
	 * Any encoder failure returns null, for example an empty string, so callers leave the image
	 * unchanged.
	 */
	private Bitmap createQrBitmap(String QrcodeString, int desiredQrCodeWidth, int desiredQrCodeHeight)
	{
		Bitmap bitmap;

		try
		{
			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix bm = writer.encode(QrcodeString, BarcodeFormat.QR_CODE,desiredQrCodeWidth, desiredQrCodeHeight, null);

			int sizeX = bm.getWidth();
			int sizeY = bm.getHeight();

			// Pixels are stored row-major with index y*sizeX + x, so a 240x240 matrix fills 57,600
			// ints.
			int mat_[] = new int[sizeY*sizeX];

			for(int y=0; y < sizeY; y++)
			{
				int offset = y*sizeX;

				for(int x=0; x < sizeX; x++)
				{
					mat_[offset + x] = bm.get(x,y) ? getResources().getColor(R.color.grey_black_1000) : getResources().getColor(R.color.grey_white_1000);
				}
			}

			bitmap = Bitmap.createBitmap(sizeX,sizeY, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(mat_,0,sizeX,0,0,sizeX,sizeY);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return bitmap;
	}


	/**
	 * Same pixel mapping as createQrBitmap, but with the CODE_128 format; failures, such as
	 * characters the format cannot encode, return null.
	 */
	private Bitmap createCode128Bitmap(String codeString, int desiredBarcodeWidth, int desiredBarcodeHeight)
	{
		Bitmap bitmap;

		try
		{
			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix bm = writer.encode(codeString,
					BarcodeFormat.CODE_128, desiredBarcodeWidth, desiredBarcodeHeight, null);

			int sizeX = bm.getWidth();
			int sizeY = bm.getHeight();

			int mat_[] = new int[sizeY*sizeX];

			for(int y = 0; y < sizeY; y++)
			{
				int offset = y*sizeX;

				for(int x=0; x < sizeX; x++)
				{
					mat_[offset + x] = bm.get(x,y) ? getResources().getColor(R.color.grey_black_1000) : getResources().getColor(R.color.grey_white_1000);
				}
			}

			bitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(mat_,0,sizeX,0,0,sizeX,sizeY);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return bitmap;
	}

	/**
	 * Before the first Next tap progressDialog is still null; the resulting exception is caught
	 * and logged, so this is harmless.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		try
		{

			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
		catch (Exception e)
		{
			FileLogger.error(logTag, "An error occurred dismissing the dialog");
		}
	}

	/**
	 * Closes the progress dialog when the fragment stops so it does not outlive the screen; it
	 * uses the same null handling as setUserVisibleHint.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		try
		{
			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
		catch (Exception e)
		{
			FileLogger.error(logTag, "An error occurred dismissing the dialog");
		}
	}

}
