/*
 * Runs one analysis as a sequence of block fragments shown in a ViewPager. It starts either a new
 * run from the fragment arguments or a recovered run from a serialized history record. Blocks
 * report back through onStepCompleted, which inserts each StepResult into stepResults grouped by
 * block id, persists the record and moves the pager on, adding a ResumeFragmentV2 page after the
 * last block. Most changes to stepResults or to the label fields are followed by
 * sendStepResultsToActivity, which hands the serialized list to ExecutorActivity, and by
 * updateRecord, which rewrites the stored record. The analysisState JSON keeps the current page
 * index so that a recovered run reopens that page. A local broadcast receiver, active between
 * onResume and onStop, closes the wait dialog once the device answers the switch command sent from
 * onCreateView, and shows error dialogs.
 */
package com.calrerio.braneno.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.composer_blocks.photometer.GraphFragment;
import com.calrerio.braneno.fragments.composer_blocks.photometer.InitializationFragment;
import com.calrerio.braneno.fragments.composer_blocks.photometer.MathRootFragment;
import com.calrerio.braneno.fragments.composer_blocks.photometer.NoteFragment;
import com.calrerio.braneno.fragments.composer_blocks.photometer.NumericalAnalysisRootFragment;
import com.calrerio.braneno.fragments.composer_blocks.photometer.ReadSampleRootFragment;
import com.calrerio.braneno.fragments.composer_blocks.photometer.ReadWhiteFragment;
import com.calrerio.braneno.fragments.composer_blocks.photometer.ResumeFragment;
import com.calrerio.braneno.fragments.composer_blocks.photometer.ResumeFragmentV2;
import com.calrerio.braneno.fragments.composer_blocks.photometer.TemporalReadingRootFragment;
import com.calrerio.braneno.fragments.composer_blocks.photometer.TimerFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.calrerio.braneno.model.AnalysisHistoryManager;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.Session;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import app.analysis.ActivityState;
import app.analysis.AppConstants;
import app.analysis.ComposerAnalysisFactory;
import app.analysis.ExperimentBlockCollection;
import app.analysis.ExperimentPagerAdapter;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.analysis.ParcelableString;
import app.analysis.SampleTag;
import app.analysis.StepResult;
import app.db.MainDbDataSource;

import app.model.AnalysisOutputData;
import app.listeners.AnalysisStepListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Block fragments are created by ComposerAnalysisFactory with this instance as their listener, so
 * their completions arrive in onStepCompleted. Methods that touch stepResults, gson, dataSource or
 * the dialogs depend on onCreateView having run first.
 */
public class ExecutorFragment extends Fragment implements AnalysisStepListener {
    public static String LOG_TAG = "ExecutorFragment";
    
    private String experimentName;    
    private long composerExperimentId;
    private String experimentMethodId;
    
    /**
     * Holds a "state" object whose "currentStep" member is the pager index of the active block. It
     * is stored as text in every record and parsed back on recovery. Whatever replaces it through
     * setAnalysisState must keep that shape, because recovery reads state.currentStep directly.
     */
    private JsonObject analysisState;
    
    private float temperature;
    
    /**
     * Set when the last block completes or when the user confirms the missing-results dialog.
     * updateRecord stores it as 1 or 0, while saveData always writes 0.
     */
    private boolean analysisOver = false;
    
    private ExperimentPagerAdapter pagerAdapter = null;
    
    private ViewPager viewPager = null;
    
    private ArrayList<ExperimentBlockFragment> blockFragments;
    
    private String defaultTimeSeries = "ALL";
    private String defaultOrder = "ASC";
    
    /**
     * Name of the run's subfolder under the app folder. A new run builds it from a timestamp, and
     * a recovered run takes it from the record.
     */
    private String filesFolder;   

	/**
	 * Null until onCreateView creates or recovers it. Results that share a block id sit in one
	 * contiguous run, which lets several methods below address an entry as "first entry of a block
	 * plus an offset".
	 */
	private ArrayList<StepResult> stepResults = null;	
	
	/**
	 * Written only by setThresholds and never passed into the history record, so they are not
	 * restored on recovery.
	 */
	private float lowerThreshold;
	private float upperThreshold;
    private String currentAnalysisTypes;
    
    private MainDbDataSource dataSource;
    private SharedPreferences preferences;
    
    private AnalysisHistoryRecordDescriptor analysisRecord;
    
    /**
     * Category id taken from the arguments or the record. Ids 2 to 5 choose the left-section
     * header and icon, and -1 means no value has been set yet.
     */
    private int analysisType = -1;
    
    /**
     * Both dialogs are built non-cancelable in onCreateView, so only code can close them.
     * waitDialog stays up while the switch command is pending, and the receiver dismisses it.
     */
    private ProgressDialog disconnectDialog, waitDialog;
    
    /**
     * These strings are written into every record by updateRecord and saveData. A recovered run
     * reads them back through record getters whose names differ from the field names.
     */
    private String qrCodeContent = "";
    private String locationDescription = "";
    private String analyst = "";
    private String locationName = "";
    private String analysisNote = "";
    private String notes = "";
    private String measureUnit = "";
    private String ref = "";
    private String boxLabel = "";
    private String calibrationGrade = "";
    private String thresholdUnit = "";
    private String locationDetail = "";
    private String bestBeforeLabel = "";
    private String sampleRef = "";
    private String analysisLabel = "";
    private String sampleLabel = "";
    private String extraLabel = "";
    /**
     * Only matrix gets the empty default here. batch, box and bestBefore stay null until a new run
     * reads them from the arguments, which is why their checks test for null as well as empty.
     */
    private String batch, box, bestBefore, matrix = "";
    
    /**
     * The graph is stored as a string value rather than a nested object, so recovery reads it back
     * with getAsString.
     */
    private JsonObject metadataJson; /* contains the creation date, the execution date and the experiment graph */
    /**
     * Shown by the receiver when a command error for this requestor arrives. Its OK button only
     * closes it.
     */
    private AlertDialog stateDialog;
    private Gson gson;
    
    private String blockDescription;
    
    /**
     * New runs take it from the arguments, where block order arrives separately as JSON. Recovered
     * runs take it from the metadata "graph" value and derive the block order from it with
     * AppConstants.parseOrderedBlocks.
     */
    private String experimentJson;
    
    /**
     * Stays null until the last block completes. It is then created and added as an extra pager
     * page.
     */
    private ResumeFragmentV2 resumeFragment = null;
    
    private long recordId = -1L;
    /**
     * Sent with every command broadcast. The receiver compares it, ignoring case, with the
     * requestor extra, so it only handles answers to commands sent from this fragment. It is also
     * passed into the initial dark StepResult.
     */
    private String requestorTag = "ExecutorFragment";
    
    private LinkedHashMap<String, String> extraValues = new LinkedHashMap<String, String>();
    
    /**
     * Keeps onResume from registering the receiver twice, and keeps onStop from unregistering a
     * receiver that is not registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Listens on the "MESSAGE_DELIVERED" action and branches on the MESSAGE_TYPE_DELIVERED extra,
     * compared without regard to case.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		
		// Senders must set MESSAGE_TYPE_DELIVERED and the requestor extra of the branch that is
		// taken, since both are dereferenced without a null check.
		@Override
		public void onReceive(Context context, Intent intent) {
			String messageReceived = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
			FileLogger.debug(LOG_TAG, "BLETEST ---- RECEIVED MESSAGE : " + messageReceived);			
			// An answer to this fragment's switch command only closes the wait dialog. The
			// analysis itself was already set up in onCreateView and needs nothing more here.
			if(messageReceived.equalsIgnoreCase("switch_between_hamamatsu_and_280")) {
				String commandRequestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
				if(commandRequestor.equalsIgnoreCase(requestorTag)) {
					FileLogger.debug(LOG_TAG, "TESTING LED MANAGEMENT: Switched. Setting the analysis up...");
					// Any exception thrown while closing the dialog is printed and ignored, so the
					// receiver carries on.
					try {
		            	if(waitDialog.isShowing()) {
		            		waitDialog.dismiss();
		            	}
		            } catch(Exception e) {
		            	e.printStackTrace();
		            }				
				}
			} else if(messageReceived.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
				String error = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
				String commandRequestor = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");
				if(commandRequestor.equalsIgnoreCase(requestorTag)) {
					try {
		            	if(waitDialog.isShowing()) {
		            		waitDialog.dismiss();
		            	}
		            } catch(Exception e) {
		            	FileLogger.error(LOG_TAG, "An error occurred in dismissing the dialog.");
		            }
					
		            if(stateDialog != null) {
		            	if(!stateDialog.isShowing()) {
		            		stateDialog.show();
		            	}
		            }
				}
			} else if(messageReceived.equalsIgnoreCase("COMMUNICATION_ERROR")
					&& intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(requestorTag)) {
				String error = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
				String commandRequestor = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");
				if(commandRequestor.equalsIgnoreCase(requestorTag)) {
					try {
		            	if(waitDialog.isShowing()) {
		            		waitDialog.dismiss();
		            	}
		            } catch(Exception e) {
		            	FileLogger.error(LOG_TAG, "An error occurred in dismissing the dialog.");
		            }
					
					// AppConstants.communicationErrorShown is shared across instances, so at most
					// one communication error dialog is up at a time. Closing the dialog in any way
					// clears the flag for the next error.
					if(AppConstants.communicationErrorShown) {
						return;
					}
					
					AppConstants.communicationErrorShown = true;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.communication_error).setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {																
								@Override
								public void onClick(DialogInterface dialog, int which) {																	
									AppConstants.communicationErrorShown = false;
								}
							});
					AlertDialog dialog = builder.create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							AppConstants.communicationErrorShown = false;
						}
					});
					dialog.show();
				}
			}
		}
	};
    
    /**
     * Rewrites the stored history record from the current fields and the activity's values.
     * Skipped in simulation mode. It needs metadataJson and analysisState, which onCreateView sets
     * only once blocks are created; calling toString() on a null one throws. Almost every setter
     * calls it, so each change is persisted at once. The final results are kept from the record
     * that the last ending block, or the recovery, handed to the activity.
     */
    private void updateRecord() {
    	if(!AppConstants.TEST_MODE) {
    		Session currentSession = dataSource.getCurrentSession();
    		// A new descriptor is built on each call. Its argument order matches saveData's, and
    		// the two differ only in the completion flag and the final-results string.
    		analysisRecord = new AnalysisHistoryRecordDescriptor(
            		AppConstants.timestamp(),
            		currentSession.getmUserId(),
            		analysisType,
            		stepResults,            		
        			experimentName,
            		metadataJson.toString(),
            		composerExperimentId,
            		currentAnalysisTypes,
            		temperature,
            		experimentMethodId,
            		AppConstants.diagnosticsId,
            		((ExecutorActivity)getActivity()).getKitType(),
            		AppConstants.getLatitude(),
            		AppConstants.getLongitude(),
            		((ExecutorActivity)getActivity()).getCurrentAnalysis(),
            		((ExecutorActivity)getActivity()).getReagentLot(),
            		((ExecutorActivity)getActivity()).getSampleLot(),
            		((ExecutorActivity)getActivity()).getCalibrationCode(),
            		((ExecutorActivity)getActivity()).getKitSerial(),
            		((ExecutorActivity)getActivity()).getStepIndex(),
            		((ExecutorActivity)getActivity()).getLotCounter(),
            		((ExecutorActivity)getActivity()).getFragmentCaption(),
            		((ExecutorActivity)getActivity()).getFragmentWeight(),
            		((ExecutorActivity)getActivity()).getMeasuredValue(),
            		analysisOver ? 1 : 0,
            		((ExecutorActivity)getActivity()).getFragmentTitle(),
            		analysisState.toString(),
            		((ExecutorActivity)getActivity()).getDeviceName(),
            		((ExecutorActivity)getActivity()).getCalibrationData(),
            		((ExecutorActivity)getActivity()).getQrCodeContent(),
            		"",
            		((ExecutorActivity)getActivity()).getAnalysisRecord() == null ? "" : ((ExecutorActivity)getActivity()).getAnalysisRecord().getFinalResults(),
            		((ExecutorActivity)getActivity()).getStartTime(),
            		((ExecutorActivity)getActivity()).getEndTime(),
            		qrCodeContent,
            		((ExecutorActivity)getActivity()).getKitLevel(),
            		locationDescription,
                    analyst,
                    locationName,
                    analysisNote,
                    notes,
                    measureUnit,
                    ref,
                    boxLabel,
                    calibrationGrade,
                    thresholdUnit,
                    locationDetail,
                    bestBeforeLabel,
                    sampleRef,
                    analysisLabel,
                    sampleLabel,
                    ((ExecutorActivity)getActivity()).getChannelCount(),
                    "",
                    0
            		);
            // The outcome is logged through a main-looper Handler, so the log line runs on the UI
            // thread after this method returns, whichever thread called it.
            AnalysisHistoryManager managerForUpdate = new AnalysisHistoryManager(getActivity());
            if(managerForUpdate.updateAnalysisHistoryRecord(analysisRecord))
            	new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						FileLogger.debug(LOG_TAG, "Record updated");
						
					}
				});
            else
            	new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						FileLogger.error(LOG_TAG, "An error occurred while updating the record");						
					}
				});
    	}
    }
    
    /**
     * Picks the description string by the first instanceof that matches, testing the types in this
     * order. A fragment of none of these types leaves the left section unchanged. ResumeFragment
     * and ResumeFragmentV2 share one string.
     */
    private void showBlockDescription(ExperimentBlockFragment fragment) {
    	if(fragment instanceof InitializationFragment) {
    		((ExecutorActivity)getActivity()).setLeftSectionInfo(getString(R.string.initialization_block_description));
    	} else if(fragment instanceof ReadWhiteFragment) {
    		((ExecutorActivity)getActivity()).setLeftSectionInfo(getString(R.string.blank_block_description));
    	} else if(fragment instanceof GraphFragment) {
    		((ExecutorActivity)getActivity()).setLeftSectionInfo(getString(R.string.graph_block_description));
    	} else if(fragment instanceof MathRootFragment) {
    		((ExecutorActivity)getActivity()).setLeftSectionInfo(getString(R.string.math_block_description));
    	} else if(fragment instanceof NoteFragment) {
    		((ExecutorActivity)getActivity()).setLeftSectionInfo(getString(R.string.note_block_description));
    	} else if(fragment instanceof ReadSampleRootFragment) {
    		((ExecutorActivity)getActivity()).setLeftSectionInfo(getString(R.string.read_sample_block_description));
    	} else if(fragment instanceof ResumeFragment) {
    		((ExecutorActivity)getActivity()).setLeftSectionInfo(getString(R.string.resume_block_description));
    	} else if(fragment instanceof ResumeFragmentV2) {
    		((ExecutorActivity)getActivity()).setLeftSectionInfo(getString(R.string.resume_block_description));
    	} else if(fragment instanceof TemporalReadingRootFragment) {
    		((ExecutorActivity)getActivity()).setLeftSectionInfo(getString(R.string.temporal_reading_block_description));
    	} else if(fragment instanceof NumericalAnalysisRootFragment) {
    		((ExecutorActivity)getActivity()).setLeftSectionInfo(getString(R.string.advanced_temporal_reading_block_description));
    	} else if(fragment instanceof TimerFragment) {
    		((ExecutorActivity)getActivity()).setLeftSectionInfo(getString(R.string.timer_block_description));
    	}  	
    }
    
    /**
     * Adds the record instead of updating it, with completion 0 and empty final results. It is
     * called only on the new-run path, before the initial dark result goes to onStepCompleted. At
     * that point stepResults is still empty, and the row exists before updateRecord first tries to
     * update it.
     */
    private void saveData() {
    	if(!AppConstants.TEST_MODE) {
    		Session currentSession = dataSource.getCurrentSession();
        	analysisRecord = new AnalysisHistoryRecordDescriptor(
            		AppConstants.timestamp(),
            		currentSession.getmUserId(),
            		analysisType,
            		stepResults,            		
            		experimentName,
            		metadataJson.toString(),
            		composerExperimentId,
            		currentAnalysisTypes,
            		temperature,
            		experimentMethodId,
            		AppConstants.diagnosticsId,
            		((ExecutorActivity)getActivity()).getKitType(),
            		AppConstants.getLatitude(),
            		AppConstants.getLongitude(),
            		((ExecutorActivity)getActivity()).getCurrentAnalysis(),
            		((ExecutorActivity)getActivity()).getReagentLot(),
            		((ExecutorActivity)getActivity()).getSampleLot(),
            		((ExecutorActivity)getActivity()).getCalibrationCode(),
            		((ExecutorActivity)getActivity()).getKitSerial(),
            		((ExecutorActivity)getActivity()).getStepIndex(),
            		((ExecutorActivity)getActivity()).getLotCounter(),
            		((ExecutorActivity)getActivity()).getFragmentCaption(),
            		((ExecutorActivity)getActivity()).getFragmentWeight(),
            		((ExecutorActivity)getActivity()).getMeasuredValue(),
            		0,
            		((ExecutorActivity)getActivity()).getFragmentTitle(),
            		analysisState.toString(),
            		((ExecutorActivity)getActivity()).getDeviceName(),
            		((ExecutorActivity)getActivity()).getCalibrationData(),
            		((ExecutorActivity)getActivity()).getQrCodeContent(),
            		"",
            		"",
            		((ExecutorActivity)getActivity()).getStartTime(),
            		((ExecutorActivity)getActivity()).getEndTime(),
            		qrCodeContent,
            		((ExecutorActivity)getActivity()).getKitLevel(),
            		locationDescription,
                    analyst,
                    locationName,
                    analysisNote,
                    notes,
                    measureUnit,
                    ref,
                    boxLabel,
                    calibrationGrade,
                    thresholdUnit,
                    locationDetail,
                    bestBeforeLabel,
                    sampleRef,
                    analysisLabel,
                    sampleLabel,
                    ((ExecutorActivity)getActivity()).getChannelCount(),
                    "",
                    0
            		);    		
    		AnalysisHistoryManager manager = new AnalysisHistoryManager(getActivity());
            if(manager.addAnalysisHistoryRecord(analysisRecord) == true)
            	new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						FileLogger.debug(LOG_TAG, "Partial analysis record created");
						
					}
				});
            else
            	new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						FileLogger.error(LOG_TAG, "An error occurred while creating the partial analysis record");						
					}
				});
    	}
    }
    
    /**
     * Serializes the whole list with gson on each call and passes it to the activity inside an
     * ActivityState, together with the experiment identifiers. The three empty strings are passed
     * as they stand.
     */
    private void sendStepResultsToActivity() {
    	String resultsJson = gson.toJson(stepResults);
    	((ExecutorActivity)getActivity()).setBleConnection(new ActivityState(resultsJson, experimentJson, experimentName, "", "", "", composerExperimentId, analysisType, currentAnalysisTypes, temperature, experimentMethodId));
    }
    
    /**
     * Returns the live list, not a copy. Changes a caller makes are neither sent to the activity
     * nor persisted until a method here calls sendStepResultsToActivity or updateRecord.
     */
    public ArrayList<StepResult> getStepResults() {
		return stepResults;
	}
    
    /**
     * Pushes the new value to the activity but does not call updateRecord. The temperature reaches
     * the stored record on the next updateRecord call.
     */
    public void setTemperature(float temperature) {
    	this.temperature = temperature;
    	sendStepResultsToActivity();
    }
    
    public float getTemperature() {
    	return temperature;
    }
    
    public void setBlockDescription(String description) {
    	this.blockDescription = description;
    }
    
    public String getBlockDescription() {
    	return blockDescription;
    }
    
    public String getExperimentName() {
    	return experimentName;
    }
    
    public String getMatrix() {
    	return matrix;
    }
    
    public ArrayList<ExperimentBlockFragment> getBlockFragments() {
    	return blockFragments;
    }
    
    public ArrayList<ExperimentBlockFragment> getExperimentBlocks() {
    	return blockFragments;
    }
    
    /**
     * Replaces the whole JSON and persists it at once. Recovery later parses state.currentStep out
     * of this object, so a replacement without it breaks reopening the run.
     */
    public void setAnalysisState(JsonObject state) {
    	this.analysisState = state;
    	updateRecord();
    }
    
    public JsonObject getAnalysisState() {
    	return analysisState;
    }
	
	/**
	 * Called by a block when it finishes. A StepResult is inserted and persisted, a
	 * ParcelableString or null is only logged, and then the pager moves only when hasNextStep is
	 * true. onCreateView passes false for the initial dark result, which keeps the pager on page
	 * 0.
	 */
	@Override
	public void onStepCompleted(AnalysisOutputData results, boolean hasNextStep) {
		if(results != null && results instanceof StepResult) {		
			FileLogger.debug(LOG_TAG, "***************************************");
			FileLogger.debug(LOG_TAG, "Current stepResults content:");
			for(StepResult result : stepResults) {
				FileLogger.debug(LOG_TAG, result.getBlockId());
			}
			int indexDefinedByOrder = -1;
			StepResult stepResult = (StepResult)results;
			FileLogger.debug(LOG_TAG, "-------- new result block id = " + stepResult.getBlockId());
			// Results of the same block are kept together: the new one goes after the last of them
			boolean startToo = false;
			// Example: with ids [A, B, B, C] and a new B, the loop sets the index to 1, then 2,
			// and stops at C. The new result goes in at 3, giving [A, B, B, B, C]. A new D matches
			// nothing and is appended at index 4. Every stored result needs a non-null block id,
			// because equals is called on it.
			for(int i = 0; i < stepResults.size(); i++) {
				if(stepResults.get(i).getBlockId().equals(stepResult.getBlockId())) {
					indexDefinedByOrder = i;
					startToo = true;
				} else if(startToo) {
					break;
				}
			}
			
			if(indexDefinedByOrder == -1) {
				indexDefinedByOrder = stepResults.size();
			} else {
				indexDefinedByOrder += 1;
			}
			FileLogger.debug(LOG_TAG, "TEST_SKIP_WARMUP: adding to stepResults " + stepResult.getBlockType() + (stepResult.getSampleName() == null ? "" : "\n-----sample name: " + stepResult.getSampleName()) + "\n-----REF: " + stepResult.getRefValues() + "\n-----values: " + stepResult.getReadValues());
			FileLogger.debug(LOG_TAG, "index = " + indexDefinedByOrder);
			FileLogger.debug(LOG_TAG, "***************************************");
			stepResults.add(indexDefinedByOrder, stepResult);
			updateRecord();
			FileLogger.debug(LOG_TAG, "***************************************");
			FileLogger.debug(LOG_TAG, "AFTER ADDITION current stepResults content:");
			for(StepResult result : stepResults) {
				FileLogger.debug(LOG_TAG, "Block id: " + result.getBlockId() + " ; " + result.getBlockType() + (result.getSampleName() == null ? "" : " ; sample name: " + result.getSampleName()));
			}
			FileLogger.debug(LOG_TAG, "***************************************");
			sendStepResultsToActivity();
			FileLogger.debug(LOG_TAG, "onCurrentStepCompleted: currentAnalysisTypes = " + currentAnalysisTypes);
			FileLogger.debug(LOG_TAG, "Step completed - step results list size is " + stepResults.size());
		} else if(results != null && results instanceof ParcelableString) {
			FileLogger.debug(LOG_TAG, "Step completed for a new note)");
		} else {
			FileLogger.debug(LOG_TAG, "Step completed, but no result has been received (a block like the timer has been executed)");
		}
		
		// The completing block was the last one when its page index plus one equals the number of
		// blocks. With 4 blocks, completing page 3 gives 3 + 1 = 4, so the run ends.
		int currentFragment = viewPager.getCurrentItem();
		if(hasNextStep && currentFragment+1 == blockFragments.size()) {
			FileLogger.debug(LOG_TAG, "Analysis is over");
			analysisOver = true;
			// The record is written before the resume page is added, so it holds completion 1
			// while state.currentStep still points at the last block's page.
			updateRecord();
			resumeFragment = new ResumeFragmentV2();
			pagerAdapter.addBlock(resumeFragment);
			pagerAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem(pagerAdapter.getCount()-1);
			((ExecutorActivity)getActivity()).setLeftSectionInfo(getString(R.string.resume_block_description));
			AppConstants.currentFilesFolder = "";
		} else if(hasNextStep) {
			FileLogger.debug(LOG_TAG, blockFragments.size()-currentFragment-1 + " blocks more");
			
			// This case applies when the adapter has no page after the current one even though
			// blockFragments reports more blocks. The user is told results are missing, and OK
			// marks the run over and broadcasts "finishActivityIntent" locally.
			if(pagerAdapter.getBlocks().getFragments().size() == currentFragment+1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    			
				builder.setMessage(R.string.dialog_missing_results_computer).setNegativeButton(R.string.dialog_ok,
	        		new DialogInterface.OnClickListener() {												
						@Override
						public void onClick(DialogInterface dialog, int which) {
							analysisOver = true;
			    			
				    		Intent i = new Intent("finishActivityIntent");										    		
				    		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);												    		
			            }
					});
				AlertDialog dialog = builder.create();
		        dialog.show();
			} else {
				FileLogger.debug(LOG_TAG, "Starting next block...");
				
				// The next block is given this step's output, which may be a StepResult, a
				// ParcelableString or null. The pager then advances, and the new index is
				// persisted so that recovery reopens this page.
				showBlockDescription(((ExperimentBlockFragment)pagerAdapter.getBlocks().getFragments().get(currentFragment+1)));
				
				((ExperimentBlockFragment)pagerAdapter.getBlocks().getFragments().get(currentFragment+1)).setData(results);
				viewPager.setCurrentItem(currentFragment+1);
				
				// JsonObject.add replaces any existing "state" member, so the object only ever
				// holds the latest step.
				JsonObject state = new JsonObject();
				state.addProperty("currentStep", currentFragment+1);
				
				analysisState.add("state", state);
				updateRecord();
			}
		}
	}	
	
	/**
	 * Returns null until the last block has completed.
	 */
	public ResumeFragmentV2 getResumeFragment() {
		return resumeFragment;
	}
	
	public String getQrCodeContent() {
		return qrCodeContent;
	}
	
	public float getLowerThreshold() {
		return lowerThreshold;
	}
	
	public float getUpperThreshold() {
		return upperThreshold;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds the shared helpers and dialogs, then handles the light-source setup from the
	 * activity's calibration data, then either recovers a run or starts a new one. If the factory
	 * returns null, the pager gets no adapter and stepResults and analysisState stay unset; only
	 * the new-run path logs an error.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_executor, container, false);
		
		viewPager = (ViewPager)fragmentView.findViewById(R.id.pager);
		
		preferences = getActivity().getSharedPreferences(
	            getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		
		dataSource = new MainDbDataSource(getActivity().getApplicationContext());
		
		gson = new Gson();
		
		// Both progress dialogs are non-cancelable, so a back press cannot hide them. They are
		// closed only by the receiver or by dismissDisconnectDialog.
		disconnectDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        disconnectDialog.setMessage(getString(R.string.disconnection_event_occurred));
        disconnectDialog.setIndeterminate(true);
        disconnectDialog.setCancelable(false);	
        
        waitDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        waitDialog.setMessage(getString(R.string.please_wait));
        waitDialog.setIndeterminate(true);
        waitDialog.setCancelable(false);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.board_error).setPositiveButton(R.string.dialog_ok,
			new DialogInterface.OnClickListener() {																
				@Override
				public void onClick(DialogInterface dialog, int which) {
						
				}
			});
		stateDialog = builder.create();
		
		Bundle arguments = getArguments(); // Getting the bundle of arguments
		
		// "{}" means no calibration data. Any other value must be a JSON object holding "flow_id",
		// and for the result display also "low_th", "up_th" and "unit" as string primitives. A
		// 12-LED device still receives the switch command with parameter 0 and shows the wait
		// dialog until the receiver sees an answer or an error.
		String calibrationData = ((ExecutorActivity)getActivity()).getCalibrationData();
		if("{}".equals(calibrationData)) {
			if(AppConstants.ledCount == 12) {
		    	FileLogger.debug(LOG_TAG, "TESTING LED MANAGEMENT: Switching to Hamamatsu...");
		    	
		    	HashMap<String, String> extra = new HashMap<>();
		    	extra.put("parameter_id", "" + 0);
		    	NetworkCommUtils.broadcastNewCommand(getActivity(), "switch_between_hamamatsu_and_280", extra, null, requestorTag);
		    	try {
	            	if(!waitDialog.isShowing()) {
	            		waitDialog.show();
	            	}
	            } catch(Exception e) {
	            	e.printStackTrace();
	            }
		    }
			
			if(AppConstants.leftSectionResetRequired) {
				((ExecutorActivity)getActivity()).resetLeftSectionView();
			}
		} else {
			// The flow JSON returned by AppConstants.getFlowJson must hold "lambda", parseable as
			// a float, and "matrix".
			JsonObject json = new JsonParser().parse(calibrationData).getAsJsonObject();						
			JsonPrimitive prim = json.getAsJsonPrimitive("flow_id");
	        String flow_id = prim.getAsString();						
	        
	        String flowJson = AppConstants.getFlowJson(flow_id);
	        
	        JsonObject json2 = new JsonParser().parse(flowJson).getAsJsonObject();						
			JsonPrimitive prim2 = json2.getAsJsonPrimitive("lambda");
	        float qrCodeLambda = Float.parseFloat(prim2.getAsString());
	        
	        JsonPrimitive matrixPrim = json2.getAsJsonPrimitive("matrix");
	        matrix = matrixPrim.getAsString();
	        // A "water" matrix selects left-section mode 0, and any other matrix selects mode 8.
	        if(matrix.equals("water")) {
	        	((ExecutorActivity)getActivity()).setLeftSectionMode(0);
	        } else {
	        	((ExecutorActivity)getActivity()).setLeftSectionMode(8);
	        }
	        
	        FileLogger.debug(LOG_TAG, "TESTING LED MANAGEMENT: qrCodeLambda = " + qrCodeLambda + " ; LEDS_NUMBER = " + AppConstants.ledCount);
	        
	        // Outside simulation mode, a lambda of exactly 280 on an 11-LED device shows a dialog
	        // whose OK button finishes the activity. The method still goes on to build the
	        // analysis below.
	        if(!AppConstants.TEST_MODE && Float.compare(280, qrCodeLambda) == 0 && AppConstants.ledCount == 11) {
	        	FileLogger.debug(LOG_TAG, "TESTING LED MANAGEMENT: qrCodeLambda is 280 and LEDS_NUMBER is 11. Finishing activity.");
	        	
	        	AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());
	    		builder3.setMessage(R.string.smart_does_not_have_12_leds).setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
		            		@Override
		            		public void onClick(DialogInterface dialog,
		            				int which) {
		            			getActivity().finish();
		            		}
		            	});
	    		AlertDialog dialog = builder3.create();
	    	    dialog.show();
	        } else {
	        	// On 12 LEDs the wait dialog is shown before the command goes out. parameter_id 1
	        	// is sent only for a lambda of exactly 280, and 0 for every other value.
	        	if(AppConstants.ledCount == 12) {
	        		try {
		            	if(!waitDialog.isShowing()) {
		            		waitDialog.show();
		            	}
		            } catch(Exception e) {
		            	e.printStackTrace();
		            }
	        		
	        		if(Float.compare(280, qrCodeLambda) == 0) {
	        			// Switching to 280
	        			FileLogger.debug(LOG_TAG, "TESTING LED MANAGEMENT: Switching to 280...");
	        			
	        			HashMap<String, String> extra = new HashMap<>();
				    	extra.put("parameter_id", "" + 1);
	    				NetworkCommUtils.broadcastNewCommand(getActivity(), "switch_between_hamamatsu_and_280", extra, null, requestorTag);
	    				
	        		} else {
	        			// Switching to Hamamatsu
	        			FileLogger.debug(LOG_TAG, "TESTING LED MANAGEMENT: Switching to Hamamatsu...");
	        			
	        			HashMap<String, String> extra = new HashMap<>();
				    	extra.put("parameter_id", "" + 0);
	    				NetworkCommUtils.broadcastNewCommand(getActivity(), "switch_between_hamamatsu_and_280", extra, null, requestorTag);
	        		}
	        	} else {
	        		FileLogger.debug(LOG_TAG, "TESTING LED MANAGEMENT: qrCodeLambda is not 280 and the Smart Analysis device does not have 12 LEDs. Setting the analysis up...");
	        	}
	        }
		} 
		
        // A non-null recovered record selects the recovery path. Otherwise the analysis is built
        // from the individual argument keys read in the else branch.
        String recoveredJson = arguments.getString("AnalysisHistoryRecordDescriptor"); // Recovered record descriptor json
        if(recoveredJson != null) {
        	FileLogger.debug(LOG_TAG, "--------- Starting the recovery process...");
        	Type type = new TypeToken<AnalysisHistoryRecordDescriptor>(){}.getType();
        	
        	analysisRecord = gson.fromJson(recoveredJson, type);
        	
        	long userId = analysisRecord.getUserId();
        	double lat = analysisRecord.getLocationLat();
    		double lgt = analysisRecord.getLocationLon();
    		// The record's coordinates are copied into the shared AppConstants values, which are
    		// what later records read through AppConstants.getLatitude and getLongitude.
    		AppConstants.latitude = lat;
    		AppConstants.longitude = lgt;
    		analysisType = analysisRecord.getAnalysisType();
    		
    		String metadata = analysisRecord.getComposerExperimentJson();
    		
    		// The stored metadata must hold creationDate, executionDate and graph as primitives.
    		// metadataJson is rebuilt with the same three keys, so later updates write the same
    		// shape back.
    		JsonObject metadataJsonRoot = new JsonParser().parse(metadata).getAsJsonObject();
    		String creationDate = metadataJsonRoot.getAsJsonPrimitive("creationDate").getAsString();
    		String executionDate = metadataJsonRoot.getAsJsonPrimitive("executionDate").getAsString();
    		experimentJson = metadataJsonRoot.getAsJsonPrimitive("graph").getAsString();

    		experimentName = analysisRecord.getExperimentName();
    		
    		composerExperimentId = analysisRecord.getComposerExperimentId();
    		currentAnalysisTypes = analysisRecord.getCurrentAnalysisTypes();
    		experimentMethodId = analysisRecord.getExperimentMethodId();
    		// Each field is restored from a record getter with a different name, for example
    		// analyst from getColContainerKind. Changing either side of a pairing changes what a
    		// recovered run shows and writes back.
    		qrCodeContent = analysisRecord.getColExecution();
    		locationDescription = analysisRecord.getColContainerName();
    		analyst = analysisRecord.getColContainerKind();
    		locationName = analysisRecord.getColContainerVolume();
    		analysisNote = analysisRecord.getColContainerMaterial();
    		notes = analysisRecord.getColContainerFillingDate();
    		measureUnit = analysisRecord.getColContentState();
    		ref = analysisRecord.getColContentColor();
    		boxLabel = analysisRecord.getColContentKind();
    		calibrationGrade = analysisRecord.getColContentVariety();
    		thresholdUnit = analysisRecord.getColContentQuantity();
    		locationDetail = analysisRecord.getColContentYear();
    		bestBeforeLabel = analysisRecord.getColVineyard();
    		sampleRef = analysisRecord.getColDepartment();
    		analysisLabel = analysisRecord.getColFarm();
    		sampleLabel = analysisRecord.getColWarehouse();
    		
    		metadataJson = new JsonObject();
    		metadataJson.addProperty("creationDate", creationDate);
    		metadataJson.addProperty("executionDate", executionDate);
    		metadataJson.addProperty("graph", experimentJson);
    		((ExecutorActivity)getActivity()).setLeftSectionMessage(analysisRecord.getExperimentName());
    		((ExecutorActivity)getActivity()).setQrCodeContent(analysisRecord.getQrCodeContent());
    		((ExecutorActivity)getActivity()).setCalibrationData(analysisRecord.getNumericalAnalysisJson());
    		((ExecutorActivity)getActivity()).setDeviceName(analysisRecord.getAnalysisNameProvidedByTheUser());
    		((ExecutorActivity)getActivity()).setKitType(analysisRecord.getLocationDescription());
    		((ExecutorActivity)getActivity()).setCalibrationCode(analysisRecord.getBox());
    		((ExecutorActivity)getActivity()).setSampleLot(analysisRecord.getRef()); // Reference
    		((ExecutorActivity)getActivity()).setFragmentStatus(analysisRecord.getMeasureUnit()); // Measurement unit
    		((ExecutorActivity)getActivity()).setFragmentRange(analysisRecord.getLowerThreshold(), analysisRecord.getUpperThreshold()); // Thresholds
    		((ExecutorActivity)getActivity()).setStepIndex(analysisRecord.getCalibrationFunctionGrade()); // Calibration grade
    		((ExecutorActivity)getActivity()).setLotCounter(analysisRecord.getCalibrationFunctionParameters()); // Calibration parameters
    		((ExecutorActivity)getActivity()).setFragmentThreshold(analysisRecord.getLambda()); // Lambda
    		((ExecutorActivity)getActivity()).setChannelCount(analysisRecord.getCalibrationFunctionVersion()); // Calibration function version
    		
    		// Serial and lot overwrite the activity's values only when the record holds a
    		// non-empty string. An empty column keeps whatever the activity already had.
    		if(!"".equals(analysisRecord.getBestBefore()) && analysisRecord.getBestBefore() != null) {    		
	    		((ExecutorActivity)getActivity()).setKitSerial(analysisRecord.getBestBefore());
    		}
    		
    		if(!"".equals(analysisRecord.getBatch()) && analysisRecord.getBatch() != null) {    		
    			((ExecutorActivity)getActivity()).setReagentLot(analysisRecord.getBatch());
    		}
    		
    		// This tests the calibrationData read at the top of the method, not the value just
    		// handed to the activity from the record.
    		if(!"{}".equals(calibrationData)) {
    			String dataFromQrCode = ((ExecutorActivity)getActivity()).getQrCodeContent();
    			
    			JsonObject jC = new JsonParser().parse(calibrationData).getAsJsonObject();
    			
    			float lt = Float.parseFloat(jC.getAsJsonPrimitive("low_th").getAsString());
    			float ut = Float.parseFloat(jC.getAsJsonPrimitive("up_th").getAsString());
    			String unit = jC.getAsJsonPrimitive("unit").getAsString();
    			
    			((ExecutorActivity)getActivity()).showLeftSectionResult(lt, ut, unit, analysisRecord.getRef());
    		}
    		
    		// A recovered run derives the block order from the stored graph, whereas a new run
    		// receives the order as a ready-made JSON map.
    		LinkedHashMap<String, String[]> orderedBlocksAndParams = AppConstants.parseOrderedBlocks(experimentJson);
    		
    		// Categories 2 to 5 set the header and icon. Any other id leaves both unchanged.
    		switch(analysisType) {
    			case 2: // Wine
    				((ExecutorActivity)getActivity()).setLeftSectionHeader(getString(R.string.experiment_wine_category_name));
    				((ExecutorActivity)getActivity()).setLeftSectionIcon(R.drawable.grapes);
    				break;
    			case 3: // Olive oil
    				((ExecutorActivity)getActivity()).setLeftSectionHeader("Olio");
    				((ExecutorActivity)getActivity()).setLeftSectionIcon(R.drawable.olio_store_detail);
    				break;
    			case 4: // Beer
    				((ExecutorActivity)getActivity()).setLeftSectionHeader(getString(R.string.experiment_beer_category_name));
    				((ExecutorActivity)getActivity()).setLeftSectionIcon(R.drawable.birra_store_detail);
    				break;
    			case 5: // Cow
    				((ExecutorActivity)getActivity()).setLeftSectionHeader("");
    				((ExecutorActivity)getActivity()).setLeftSectionIcon(R.drawable.cow_pattern);
    				break;
    			default:
    				break;
    		}

    		FileLogger.debug(LOG_TAG, "experimentName = " + experimentName);
    		FileLogger.debug(LOG_TAG, "experimentMethodId = " + experimentMethodId);
    		
    		// The factory gets this fragment as the step listener and a fresh timestamp, while
    		// user and location come from the record.
    		ExperimentBlockCollection experimentBlockCollection = ComposerAnalysisFactory.createBlockFragments(orderedBlocksAndParams, new AnalysisAdditionalInfo(analysisType, AppConstants.timestamp(), userId, lat, lgt, experimentName), this, getActivity(), analysisType);
            
    		if(experimentBlockCollection != null) {
	            blockFragments = experimentBlockCollection.getFragments();    
	            
	            // The recorded folder is copied into both shared folder values, so files written
	            // after recovery go into the run's original folder.
	            AppConstants.currentFilesFolder = analysisRecord.getFilesFolder();
	    		AppConstants.recoveredFilesFolder = analysisRecord.getFilesFolder();
	    		filesFolder = AppConstants.currentFilesFolder;
	            
	            // The backup string must parse to an object that contains state.currentStep, which
	            // is read below.
	            analysisState = new JsonParser().parse(analysisRecord.getAnalysisStepsStateForBackup()).getAsJsonObject();
	            
	            // Results collected before the interruption are kept, and new ones are inserted
	            // among them by the same grouping rule in onStepCompleted.
	            stepResults = analysisRecord.getStepResults();
	            
	            pagerAdapter = new ExperimentPagerAdapter(getActivity().getSupportFragmentManager(), experimentBlockCollection);
	            
	            // Pages are changed only through setCurrentItem calls made here and in
	            // onStepCompleted.
	            viewPager.setOffscreenPageLimit(1);
	            viewPager.setAdapter(pagerAdapter);
	            viewPager.setEnabled(false);
	            
	            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {			
					@Override
					public void onPageSelected(int index) {
						FileLogger.debug(LOG_TAG, "ViewPager Page Selected: " + index);						
					}
					
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {						
						
					}
					
					@Override
					public void onPageScrollStateChanged(int arg0) {
						
					}
				});
	            
	            // currentStep is stored as a number and read back through getAsString. Example:
	            // with 2, descriptions for pages 0 and 1 are replayed in order, then page 2 is
	            // selected and described. The value must be below the number of blocks, or get
	            // throws.
	            int currentStep = Integer.parseInt(analysisState.getAsJsonObject("state").get("currentStep").getAsString());
	            for(int i = 0; i < currentStep; i++) {
	            	showBlockDescription(blockFragments.get(i));
	            }
	            viewPager.setCurrentItem(currentStep);
	            showBlockDescription(blockFragments.get(currentStep));
	            
                ((ExperimentBlockFragment)pagerAdapter.getItem(currentStep)).recoverPartialAnalysis(analysisRecord.getAnalysisStepsStateForBackup());
                
                sendStepResultsToActivity();
    		}
        } else {        
    		/* Creating a new analysis */
        	FileLogger.debug(LOG_TAG, "--------- Starting a new analysis...");
        	// A missing long or double key yields 0 here, so a run without userId or coordinates
        	// starts with zeros.
        	long userId = arguments.getLong("userId");
    		double lat = arguments.getDouble("lat");
    		double lgt = arguments.getDouble("lgt");
    		AppConstants.latitude = lat;
    		AppConstants.longitude = lgt;
    		String categoryName = arguments.getString("subCategoryName");
    		String orderedBlocksAndParamsJson = arguments.getString("orderedBlocksAndParams");
    		analysisType = arguments.getInt("categoryId");
    		
    		experimentJson = arguments.getString("experimentJson");

    		experimentName = arguments.getString("experimentName");
    		
    		composerExperimentId = arguments.getLong("composerExperimentId");
    		
    		currentAnalysisTypes = arguments.getString("currentAnalysisTypes");
    		experimentMethodId = arguments.getString("experimentMethodId");
    		
    		// These three may be null when the caller did not supply them.
    		bestBefore = arguments.getString("bestBefore");
    		batch = arguments.getString("batch");
    		box = arguments.getString("box");
    		
    		switch(analysisType) {
			case 2: // Wine
				((ExecutorActivity)getActivity()).setLeftSectionHeader(getString(R.string.experiment_wine_category_name));
				((ExecutorActivity)getActivity()).setLeftSectionIcon(R.drawable.grapes);
				break;
			case 3: // Olive oil
				((ExecutorActivity)getActivity()).setLeftSectionHeader("Olio");
				break;
			case 4: // Beer
				((ExecutorActivity)getActivity()).setLeftSectionHeader(getString(R.string.experiment_beer_category_name));
				((ExecutorActivity)getActivity()).setLeftSectionIcon(R.drawable.birra_store_detail);
				break;
			case 5: // Cow
				((ExecutorActivity)getActivity()).setLeftSectionHeader("Mucca");
				break;
			default:
				break;
    		}
    		
    		// The best-before date and lot are shown only when non-empty. They are not written
    		// into the record here.
    		if(!"".equals(bestBefore) && bestBefore != null) {    		
    			((ExecutorActivity)getActivity()).showBestBefore(bestBefore);
    		}
    		
    		if(!"".equals(batch) && batch != null) {    		
    			((ExecutorActivity)getActivity()).updateLeftSectionLot(batch);
    		}
    		
    		// The same calibration parsing as in recovery, except that the reference comes from
    		// the "ref" argument.
    		if(!"{}".equals(calibrationData)) {
    			String dataFromQrCode = ((ExecutorActivity)getActivity()).getQrCodeContent();
    			
    			JsonObject jC = new JsonParser().parse(calibrationData).getAsJsonObject();
    			
    			float lt = Float.parseFloat(jC.getAsJsonPrimitive("low_th").getAsString());
    			float ut = Float.parseFloat(jC.getAsJsonPrimitive("up_th").getAsString());
    			String unit = jC.getAsJsonPrimitive("unit").getAsString();
    			
    			((ExecutorActivity)getActivity()).showLeftSectionResult(lt, ut, unit, arguments.getString("ref"));
    		}
    		
    		FileLogger.debug(LOG_TAG, "experimentName = " + experimentName);
    		FileLogger.debug(LOG_TAG, "experimentMethodId = " + experimentMethodId);
    		
    		// The map is deserialized as a LinkedHashMap, so blocks keep the order of the JSON
    		// object.
    		Type type = new TypeToken<LinkedHashMap<String, String[]>>(){}.getType();
    		LinkedHashMap<String, String[]> orderedBlocksAndParams = gson.fromJson(orderedBlocksAndParamsJson, type);
            
    		ExperimentBlockCollection experimentBlockCollection = ComposerAnalysisFactory.createBlockFragments(orderedBlocksAndParams, new AnalysisAdditionalInfo(
            		analysisType, AppConstants.timestamp(), userId, lat, lgt, experimentName
                    ), this, getActivity(), analysisType);
            
            // Creation and execution dates both get the current timestamp. Recovery later reads
            // them back unchanged.
            metadataJson = new JsonObject();
            metadataJson.addProperty("creationDate", AppConstants.timestamp());
            metadataJson.addProperty("executionDate", AppConstants.timestamp());
            metadataJson.addProperty("graph", experimentJson);
            
            if(experimentBlockCollection != null) {
	            blockFragments = experimentBlockCollection.getFragments();            
	            // The folder name is the timestamp with every ":" removed; for example, a
	            // timestamp containing 10:42:07 yields 104207 in that position. The same value
	            // goes into the shared AppConstants folder.
	            filesFolder = AppConstants.currentFilesFolder = AppConstants.timestamp().replace(":", "");
	            // A new run starts at step 0 with an empty result list.
	            analysisState = new JsonObject();
	            
	            JsonObject state = new JsonObject();
	            state.addProperty("currentStep", 0);
	            
	            analysisState.add("state", state);
	            
	            stepResults = new ArrayList<StepResult>();
	            pagerAdapter = new ExperimentPagerAdapter(getActivity().getSupportFragmentManager(), experimentBlockCollection);
	            // Reading index 0 requires the factory to have produced at least one block.
	            showBlockDescription(blockFragments.get(0));
	            
	            viewPager.setOffscreenPageLimit(1);
	            viewPager.setAdapter(pagerAdapter);
	            viewPager.setEnabled(false);
	            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {			
					@Override
					public void onPageSelected(int index) {
						FileLogger.debug(LOG_TAG, "ViewPager Page Selected: " + index);						
					}
					
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {						
						
					}
					
					@Override
					public void onPageScrollStateChanged(int arg0) {
						
					}
				});
	            
				FileLogger.debug(LOG_TAG, "TESTING LED MANAGEMENT: Saving DARK read values: " + AppConstants.darkSpectrum + "\nStarting thermostatation...");
				
				String darkReadValues = "";
				// Simulation mode uses this fixed list instead of AppConstants.darkSpectrum.
				if(AppConstants.TEST_MODE) {
					darkReadValues = "6649,6647,6641,6643,6647,6643,6642,6643,6651,6643,6639,6642,6645,6655,6649,6641,6647,6642,6646,6654,6653,6655,6649,6649,6654,6647,6651,6649,6652,6645,6648,6651,6652,6649,6645,6652,6655,6649,6641,6648,6649,6650,6651,6640,6647,6646,6645,6649,6654,6653,6650,6651,6648,6647,6646,6656,6656,6642,6646,6658,6651,6645,6648,6643,6646,6649,6648,6651,6647,6648,6647,6649,6655,6647,6647,6644,6648,6651,6654,6641,6651,6654,6655,6648,6651,6653,6655,6642,6637,6642,6648,6645,6650,6651,6646,6648,6650,6655,6654,6644,6655,6648,6649,6652,6650,6650,6653,6654,6648,6650,6657,6653,6653,6648,6650,6657,6647,6644,6651,6654,6646,6650,6646,6651,6644,6648,6653,6651,6650,6651,6643,6652,6652,6648,6653,6646,6653,6664,6647,6649,6648,6650,6643,6641,6649,6649,6644,6644,6645,6653,6640,6642,6654,6652,6652,6646,6646,6652,6644,6653,6654,6647,6652,6652,6642,6653,6651,6650,6648,6648,6647,6649,6654,6650,6651,6651,6656,6661,6650,6648,6656,6647,6646,6649,6652,6651,6645,6655,6648,6645,6659,6646,6654,6650,6646,6644,6652,6643,6647,6649,6654,6656,6650,6658,6648,6651,6649,6654,6654,6646,6652,6644,6648,6653,6643,6655,6645,6654,6652,6649,6656,6656,6655,6655,6652,6644,6655,6647,6652,6645,6649,6657,6650,6659,6651,6650,6654,6653,6654,6647,6647,6646,6656,6648,6641,6641,6645,6649,6656,6656,6653,6650,6657,6654,6650,6659";
				} else {
					darkReadValues = AppConstants.darkSpectrum;
				}
				
				String blockId = ((ExperimentBlockFragment)pagerAdapter.getItem(0)).getBlockId();
				// updatePostWarmupDarkValues later finds this entry by comparing getX() with
				// spectrumTypeDark, so it must stay in stepResults.
				StepResult initResult = new StepResult(NetworkCommUtils.spectrumTypeDark, darkReadValues, null, "-1", requestorTag, "", "",
						-1.0F, "", "", -1L, System.currentTimeMillis(), "",
						AppConstants.TEMPERATURE_T1_LABEL, "", AppConstants.temperature2,
		                -1L, -1L
		            );
				FileLogger.debug(LOG_TAG, "Creating ExperimentAnalysisData for initialization block having id " + blockId);
				
				/* Files management - begin */
				if(AppConstants.SAVE_FILES_ENABLED) {
					// Missing preferences fall back to 250, 1, 25 and true, and every LED value
					// defaults to 0.
					float exposition = preferences.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250);
		            int filter =  preferences.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
		            int averageN = preferences.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
		            boolean gain =  preferences.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
		            
		            String ledL1 = preferences.getInt("led1", 0)+ "";
		            String ledL2 = preferences.getInt("led2", 0)+ "";
		            String ledL3 = preferences.getInt("led3", 0)+ "";
		            String ledL4 = preferences.getInt("led4", 0)+ "";
		            String ledL5 = preferences.getInt("led5", 0)+ "";
		            String ledL6 = preferences.getInt("led6", 0)+ "";
		            String ledL7 = preferences.getInt("led7", 0)+ "";
		            String ledL8 = preferences.getInt("led8", 0)+ "";
		            String ledL9 = preferences.getInt("led9", 0)+ "";
		            String ledL10 = preferences.getInt("led10", 0)+ "";
		            String ledL11 = preferences.getInt("led11", 0)+ "";
		            String ledL12 = preferences.getInt("led12", 0)+ "";
		            
		            // This header, the LED values and "Name: dark" are written at the top of both
		            // files.
		            String preTxtString = "experiment name: " + experimentName + "\nexposition: " + exposition + "\nfilter: " + filter + "\naverage: " + averageN + "\n" + "gain: " + gain + "\n";
		            
		            String strValues = preTxtString + "led1: " + ledL1 +
		    				"\nled2: " + ledL2 +
		    				"\nled3: " + ledL3 +
		    				"\nled4: " + ledL4 +
		    				"\nled5: " + ledL5 +
		    				"\nled6: " + ledL6 +
		    				"\nled7: " + ledL7 +
		    				"\nled8: " + ledL8 +
		    				"\nled9: " + ledL9 +
		    				"\nled10: " + ledL10 +
		    				"\nled11: " + ledL11 +
		    				"\nled12: " + ledL12 + "\n" +
		    				"Name: dark\n";
		            
		            // mkdirs creates the app folder and the run subfolder, including any missing
		            // parents. Its return value is not checked.
		            File path = new File(AppConstants.storageRootPath + AppConstants.appFolderPath);
		            if(!path.exists()) {
		            	path.mkdirs();
		            }
		            
		            path = new File(AppConstants.storageRootPath + AppConstants.appFolderPath + AppConstants.currentFilesFolder + "/");
		            if(!path.exists()) {
		            	path.mkdirs();
		            }
		            
		            File postInt = null;
		            String fileName = AppConstants.darkFileName;
			        float fileReadsAverageValue = 0;
			        
		            // The mean is the sum divided by the count; for example, "10,20,30" gives 60 /
		            // 3 = 20. Each comma-separated item must parse as a float, because a
		            // NumberFormatException is not caught by the IOException handler below.
		            ArrayList<Float> readsValues = new ArrayList<>();
		            String[] items = initResult.getReadValues().split(",");			        
		        	for(String value : items) {
		        		float item = Float.parseFloat(value);
		        		readsValues.add(item);
		        	}
		            
		        	fileReadsAverageValue = 0;
			        for(int k = 0; k < readsValues.size(); k++) {
			        	float item = readsValues.get(k);
			        	fileReadsAverageValue += item;
			        }
			        fileReadsAverageValue = fileReadsAverageValue / readsValues.size();
			        FileLogger.debug(LOG_TAG, "TESTING LED MANAGEMENT: pre warmup not interpolated darkAverageValue = " + fileReadsAverageValue);
			        
		            // The same string is parsed again into its own list. That second list is
		            // written as the raw series and passed to computeCorrection.
		            String[] itemsI = initResult.getReadValues().split(",");
		        	ArrayList<Float> readsValuesToInterpolate = new ArrayList<>();
		        	for(String value : itemsI) {			        		
		        		float item = Float.parseFloat(value);
		        		readsValuesToInterpolate.add(item);
		        	}
			        
			        File fileI = new File(path, fileName + ".txt");
		            // fileName was just set to darkFileName, so the first branch picks the file
		            // name here.
		            if(fileName.equals(AppConstants.darkFileName)) {
		            	postInt = new File(path, AppConstants.interpolatedDarkFileName + ".txt");
		            } else if(fileName.equals(AppConstants.alternateFileName)) {
		            	postInt = new File(path, AppConstants.interpolatedAlternateFileName + ".txt");
		            } else {
		            	postInt = new File(path, "interpolated_" + fileName + ".txt");
		            }
		            
		            // Old files are deleted and recreated, so each file holds only this write.
		            try {
		            	if(fileI.exists()) {
		            		fileI.delete();
		            	}
		            	if(postInt.exists()) {
		            		postInt.delete();
		            	}
		            	
		            	fileI = new File(path, fileName + ".txt");
		            	fileI.createNewFile();
		            	if(fileName.equals(AppConstants.darkFileName)) {
			            	postInt = new File(path, AppConstants.interpolatedDarkFileName + ".txt");
			            } else if(fileName.equals(AppConstants.alternateFileName)) {
			            	postInt = new File(path, AppConstants.interpolatedAlternateFileName + ".txt");
			            } else {
			            	postInt = new File(path, "interpolated_" + fileName + ".txt");
			            }
		            	postInt.createNewFile();
		            	
		            	FileOutputStream fOutI = new FileOutputStream(fileI);
		            	OutputStreamWriter myOutWriterI = new OutputStreamWriter(fOutI);
		            	
		            	FileOutputStream fOutIInt = new FileOutputStream(postInt);
		            	OutputStreamWriter myOutWriterIInt = new OutputStreamWriter(fOutIInt);
		            	
		            	// File layout: the header lines, then "Average value: x", then one value
		            	// per line.
		            	myOutWriterI.append(strValues);
		            	myOutWriterI.append("Average value: " + fileReadsAverageValue + "\n");
		        		for(int i = 0; i < readsValuesToInterpolate.size(); i++) {
		            		myOutWriterI.append(readsValuesToInterpolate.get(i) + "\n");
			            }
			        	
			        	// Element [1] of computeCorrection is the series written to the
			        	// interpolated file. Its mean is computed the same way as the raw one.
			        	ArrayList<Float> readsValuesInterpolated = AppConstants.computeCorrection(AppConstants.getLambdas(getActivity()),
						        readsValuesToInterpolate
					    )[1];

		        		// An empty corrected list gives 0 / 0, which is NaN for a float, and NaN
		        		// is what would be written as the average.
		        		float fileReadsAverageValueInt = 0;				        
				        for(int i = 0; i < readsValuesInterpolated.size(); i++) {
				        	float item = readsValuesInterpolated.get(i);
				        	fileReadsAverageValueInt += item;
				        }
				        fileReadsAverageValueInt = fileReadsAverageValueInt / readsValuesInterpolated.size();
				        FileLogger.debug(LOG_TAG, "TESTING LED MANAGEMENT: pre warmup interpolated darkAverageValue = " + fileReadsAverageValueInt);				        
				        
				        myOutWriterIInt.append(strValues);
		            	myOutWriterIInt.append("Average value: " + fileReadsAverageValueInt + "\n");
		            	for(int i = 0; i < readsValuesInterpolated.size(); i++) {
		            		myOutWriterIInt.append(readsValuesInterpolated.get(i) + "\n");
		            	}
				        
				        myOutWriterI.close();
				        fOutI.close();	
				        myOutWriterIInt.close();
				        fOutIInt.close();
		            	 
		            	FileLogger.debug(LOG_TAG, "--- Created " + fileI.getAbsolutePath() + " and " + postInt.getAbsolutePath() + " files");
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
				/* Files management - end */
				}
		        
				// The record has to be added before onStepCompleted runs, because that call
				// persists through updateRecord, which updates an existing row.
				saveData();
				
				// With hasNextStep false, the result is inserted and persisted, but the pager
				// stays on page 0 and currentStep stays 0.
				onStepCompleted(initResult, false);
			} else {
				FileLogger.error(LOG_TAG, "Error creating the experiment list");
			}
        }
		
		// Set on both paths, including when block creation failed.
		AppConstants.currentExperimentMethodId = experimentMethodId;
        
		return fragmentView;
	}
	
	/**
	 * The switch command is broadcast in onCreateView, before this registration. The broadcast
	 * below is tagged with requestorTag and asks for the last command answer, so the receiver's
	 * requestor checks can match a reply.
	 */
	@Override
    public void onResume() {
        super.onResume();
        
        if(!receiverRegistered) {
        	FileLogger.debug(LOG_TAG, "SOCKET - mMessageSentToBroker: REGISTERING IN onResume()");
        	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, new IntentFilter("MESSAGE_DELIVERED"));
        	receiverRegistered = true;
        	
        	// Asking for the last answer to a command
        	FileLogger.debug(LOG_TAG, "SOCKET - sending " + "NOTIFY_LAST_ANSWER_TO_COMMAND" + " intent");
        	Intent new_intent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
        	new_intent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", requestorTag);
        	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new_intent);
        }
    }
	
	/**
	 * Unregisters so that no dialog is shown from a broadcast while the fragment is stopped. The
	 * next onResume registers again and repeats the last-answer request.
	 */
	@Override
	public void onStop() {
		if(receiverRegistered) {
			FileLogger.debug(LOG_TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onStop()");
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
			receiverRegistered = false;
		}
		super.onStop();
	}
	
	/**
	 * Replaces the values of the first entry whose getX() equals spectrumTypeDark, then pushes the
	 * list, saves the formatted values in the database and writes the post-warm-up files. The
	 * record is rewritten last.
	 */
	public void updatePostWarmupDarkValues(String readValues) {
		int index = -1;
		for(int j = 0; j < stepResults.size(); j++) {
			if(stepResults.get(j).getX().equals(NetworkCommUtils.spectrumTypeDark)) {
				index = j;
				break;
			}
		}
		// If no dark entry exists, index stays -1 and get throws. On the new-run path,
		// onCreateView always inserts one.
		stepResults.get(index).setReadValues(readValues);
		sendStepResultsToActivity();
		String formattedValues = AppConstants.formatReadValues(getActivity(), readValues);
		// The formatted values are stored under AppConstants.readValuesKey, independently of the
		// history record.
		dataSource.saveReadValues(formattedValues, AppConstants.readValuesKey);
		
		/* Files management - begin */
		if(AppConstants.SAVE_FILES_ENABLED) {
			float exposition = preferences.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250);
            int filter =  preferences.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
            int averageN = preferences.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
            boolean gain =  preferences.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
            
            String ledL1 = preferences.getInt("led1", 0)+ "";
            String ledL2 = preferences.getInt("led2", 0)+ "";
            String ledL3 = preferences.getInt("led3", 0)+ "";
            String ledL4 = preferences.getInt("led4", 0)+ "";
            String ledL5 = preferences.getInt("led5", 0)+ "";
            String ledL6 = preferences.getInt("led6", 0)+ "";
            String ledL7 = preferences.getInt("led7", 0)+ "";
            String ledL8 = preferences.getInt("led8", 0)+ "";
            String ledL9 = preferences.getInt("led9", 0)+ "";
            String ledL10 = preferences.getInt("led10", 0)+ "";
            String ledL11 = preferences.getInt("led11", 0)+ "";
            String ledL12 = preferences.getInt("led12", 0)+ "";
            
            String preTxtString = "experiment name: " + experimentName + "\nexposition: " + exposition + "\nfilter: " + filter + "\naverage: " + averageN + "\n" + "gain: " + gain + "\n";
            
            String strValues = preTxtString + "led1: " + ledL1 +
    				"\nled2: " + ledL2 +
    				"\nled3: " + ledL3 +
    				"\nled4: " + ledL4 +
    				"\nled5: " + ledL5 +
    				"\nled6: " + ledL6 +
    				"\nled7: " + ledL7 +
    				"\nled8: " + ledL8 +
    				"\nled9: " + ledL9 +
    				"\nled10: " + ledL10 +
    				"\nled11: " + ledL11 +
    				"\nled12: " + ledL12 + "\n" +
    				"Name: dark\n";
            
            File path = new File(AppConstants.storageRootPath + AppConstants.appFolderPath);
            if(!path.exists()) {
            	path.mkdirs();
            }
            
            path = new File(AppConstants.storageRootPath + AppConstants.appFolderPath + AppConstants.currentFilesFolder + "/");
            if(!path.exists()) {
            	path.mkdirs();
            }
            
            File postInt = null;
            // The same file format as the initial dark files, but using the post-warm-up file
            // names, so both pairs can sit in one run folder.
            String fileName = AppConstants.postWarmupDarkFileName;
	        float fileReadsAverageValue = 0;
	        
            ArrayList<Float> readsValues = new ArrayList<>();
            String[] items = readValues.split(",");			        
        	for(String value : items) {
        		float item = Float.parseFloat(value);
        		readsValues.add(item);
        	}
            
	        for(int k = 0; k < readsValues.size(); k++) {
	        	float item = readsValues.get(k);
	        	fileReadsAverageValue += item;
	        }
	        fileReadsAverageValue = fileReadsAverageValue / readsValues.size();
	        FileLogger.debug(LOG_TAG, "TESTING LED MANAGEMENT: post warmup not interpolated darkAverageValue = " + fileReadsAverageValue);
	        
            String[] itemsI = readValues.split(",");
        	ArrayList<Float> readsValuesToInterpolate = new ArrayList<>();
        	for(String value : itemsI) {			        		
        		float item = Float.parseFloat(value);
        		readsValuesToInterpolate.add(item);
        	}
	        
	        File fileI = new File(path, fileName + ".txt");
            // fileName was just set to postWarmupDarkFileName, so the first branch picks the file
            // name here.
            if(fileName.equals(AppConstants.postWarmupDarkFileName)) {
            	postInt = new File(path, AppConstants.interpolatedPostWarmupDarkFileName + ".txt");
            } else if(fileName.equals(AppConstants.alternateFileName)) {
            	postInt = new File(path, AppConstants.interpolatedAlternateFileName + ".txt");
            } else {
            	postInt = new File(path, "interpolated_" + fileName + ".txt");
            }
            
            try {
            	if(fileI.exists()) {
            		fileI.delete();
            	}
            	if(postInt.exists()) {
            		postInt.delete();
            	}
            	
            	fileI = new File(path, fileName + ".txt");
            	fileI.createNewFile();
            	if(fileName.equals(AppConstants.postWarmupDarkFileName)) {
	            	postInt = new File(path, AppConstants.interpolatedPostWarmupDarkFileName + ".txt");
	            } else if(fileName.equals(AppConstants.alternateFileName)) {
	            	postInt = new File(path, AppConstants.interpolatedAlternateFileName + ".txt");
	            } else {
	            	postInt = new File(path, "interpolated_" + fileName + ".txt");
	            }
            	postInt.createNewFile();
            	
            	FileOutputStream fOutI = new FileOutputStream(fileI);
            	OutputStreamWriter myOutWriterI = new OutputStreamWriter(fOutI);
            	
            	FileOutputStream fOutIInt = new FileOutputStream(postInt);
            	OutputStreamWriter myOutWriterIInt = new OutputStreamWriter(fOutIInt);
            	
            	myOutWriterI.append(strValues);
            	myOutWriterI.append("Average value: " + fileReadsAverageValue + "\n");
        		for(int i = 0; i < readsValuesToInterpolate.size(); i++) {
            		myOutWriterI.append(readsValuesToInterpolate.get(i) + "\n");
	            }
	        	
	        	// As for the initial dark files, element [1] of the correction result is the
	        	// series written to the interpolated file.
	        	ArrayList<Float> readsValuesInterpolated = AppConstants.computeCorrection(AppConstants.getLambdas(getActivity()),
				        readsValuesToInterpolate
			    )[1];

        		float fileReadsAverageValueInt = 0;				        
		        for(int i = 0; i < readsValuesInterpolated.size(); i++) {
		        	float item = readsValuesInterpolated.get(i);
		        	fileReadsAverageValueInt += item;
		        }
		        fileReadsAverageValueInt = fileReadsAverageValueInt / readsValuesInterpolated.size();
		        FileLogger.debug(LOG_TAG, "TESTING LED MANAGEMENT: post warmup interpolated darkAverageValue = " + fileReadsAverageValueInt);				        
		        
		        myOutWriterIInt.append(strValues);
            	myOutWriterIInt.append("Average value: " + fileReadsAverageValueInt + "\n");
            	for(int i = 0; i < readsValuesInterpolated.size(); i++) {
            		myOutWriterIInt.append(readsValuesInterpolated.get(i) + "\n");
            	}
		        
		        myOutWriterI.close();
		        fOutI.close();	
		        myOutWriterIInt.close();
		        fOutIInt.close();
            	 
            	FileLogger.debug(LOG_TAG, "--- Created " + fileI.getAbsolutePath() + " and " + postInt.getAbsolutePath() + " files");
            } catch (IOException e) {
                e.printStackTrace();
            }
		/* Files management - end */
		}
		// The record is rewritten even when file saving is off or a file write failed.
		updateRecord();
	}

	/**
	 * Includes the ResumeFragmentV2 page once it has been added. It requires the adapter that
	 * onCreateView sets.
	 */
	public int getPageCount() {
		return pagerAdapter.getCount();
	}

	public boolean isAnalysisOver() {
		return analysisOver;
	}

	/**
	 * Deletes the record with AppConstants.lastRecordId, not the recordId field. Returns true
	 * only when at least one row was removed.
	 */
	public boolean removeRecord() {
		if(dataSource.deleteExperimentResult(AppConstants.lastRecordId) > 0L) {
			FileLogger.debug(LOG_TAG, "Record removed from the db");
			return true;
		}
		return false;
	}

	/**
	 * position counts from the first result of currentBlockId. Example: if that block starts at
	 * index 2, position 1 removes index 3. The only bound is the list size, so the offset counts
	 * across the whole list from that start.
	 */
	public void removeStepResult(int position, String currentBlockId) {
		int index = -1;
		for(int j = 0; j < stepResults.size(); j++) {
			StepResult result = stepResults.get(j);				
			if(result.getBlockId().equals(currentBlockId)) {
				index = j;
				break;
			}
		}
		if(index != -1 && stepResults.size() > (index + position)) {
			FileLogger.debug(LOG_TAG, "***************************************");
			FileLogger.debug(LOG_TAG, "Before removing element, current stepResults content:");
			for(StepResult result : stepResults) {
				FileLogger.debug(LOG_TAG, result.getBlockId());
			}
			stepResults.remove(index + position);
			FileLogger.debug(LOG_TAG, "***************************************");
			FileLogger.debug(LOG_TAG, "After removing element, current stepResults content:");
			for(StepResult result : stepResults) {
				FileLogger.debug(LOG_TAG, result.getBlockId());
			}
			sendStepResultsToActivity();
			updateRecord();
		}
	}
	
	/**
	 * Both increments are relative to the first result of blockIdToFind. Example: with 7 entries
	 * and the block at 2, from 3 and to 1 take the entry at index 5, remove it, and insert it at
	 * index 3 of the shortened list. Only the from index is checked against the size.
	 */
	public void moveStepResult(String blockIdToFind, int fromIncrementOfPosition, int toIncrementOfPosition) {
		int index = -1;
		for(int j = 0; j < stepResults.size(); j++) {
			StepResult result = stepResults.get(j);				
			if(result.getBlockId().equals(blockIdToFind)) {
				index = j;
				break;
			}
		}
		if(index != -1) {
			int indexForFrom = index + fromIncrementOfPosition;
			if(indexForFrom < stepResults.size()) {
				StepResult currentResultInPosition = stepResults.get(indexForFrom);
				stepResults.remove(indexForFrom);
				stepResults.add(index + toIncrementOfPosition, currentResultInPosition);
				sendStepResultsToActivity();
				updateRecord();
			} else {
				FileLogger.error(LOG_TAG, "TESTING_PARALLEL_SAMPLES_STEPESULTS_RE: ERROR moving elements in  stepResults. Index = " + index + " ; from = " + fromIncrementOfPosition + " . Index + from = " + indexForFrom);
			}
		} else {
			FileLogger.debug(LOG_TAG, "TESTING_PARALLEL_SAMPLES_STEPESULTS_RE-ARRANGE: Eor index is -1");
		}
	}
	
	/**
	 * Each pass removes the first entry with the given name and then breaks, so at most two
	 * entries go per call. Breaking right after remove ends the for-each before its iterator
	 * detects the change. Only the first pass sets removed, so nothing is pushed or persisted
	 * unless it found a match.
	 */
	public void removeSample(String sampleName) {
		try {
			boolean removed = false;
			for(StepResult s : stepResults) {
				if(s.getSampleName() != null) {
					if(s.getSampleName().equals(sampleName)) {
						stepResults.remove(s);
						removed = true;
						break;
					}
				}
			}
			// The second pass runs even when the first found nothing.
			for(StepResult s : stepResults) {
				if(s.getSampleName() != null) {
					if(s.getSampleName().equals(sampleName)) {
						stepResults.remove(s);
						break;
					}
				}
			}
			if(removed) {
				sendStepResultsToActivity();
				updateRecord();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Like removeSample, at most two entries are renamed, and only a match in the first pass
	 * triggers the push and the record update.
	 */
	public void renameSample(String currentName, String newName) {
		try {
			boolean updated = false;
			for(StepResult s : stepResults) {
				if(s.getSampleName() != null) {
					if(s.getSampleName().equals(currentName)) {
						s.setSampleName(newName);
						updated = true;
						break;
					}
				}
			}
			for(StepResult s : stepResults) {
				if(s.getSampleName() != null) {
					if(s.getSampleName().equals(currentName)) {
						s.setSampleName(newName);
						break;
					}
				}
			}
			if(updated) {
				sendStepResultsToActivity();
				updateRecord();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same block-start-plus-offset addressing and the same size check as
	 * removeStepResult.
	 */
	public void setSampleNameAt(int position, String sampleNameEntered, String currentBlockId) {
		int index = -1;
		for(int j = 0; j < stepResults.size(); j++) {
			StepResult result = stepResults.get(j);				
			if(result.getBlockId().equals(currentBlockId)) {
				index = j;
				break;
			}
		}
		if(index != -1 && stepResults.size() > (index + position)) {
			stepResults.get(index + position).setSampleName(sampleNameEntered);
			sendStepResultsToActivity();
			updateRecord();
		}
	}

	/**
	 * index + position is not checked against the list size here. The record is rewritten even
	 * when currentBlockId matches no result.
	 */
	public void updateSampleValues(int position, StepResult newResult, String currentBlockId) {
		int index = -1;
		for(int j = 0; j < stepResults.size(); j++) {
			StepResult result = stepResults.get(j);				
			if(result.getBlockId().equals(currentBlockId)) {
				index = j;
				break;
			}
		}
		if(index != -1) {
			FileLogger.debug(LOG_TAG, "Updating sample at position " + (index + position));
			stepResults.get(index + position).setReadValues(newResult.getReadValues());
			sendStepResultsToActivity();
		}
		
		sendStepResultsToActivity();
		updateRecord();
	}

	/**
	 * Returns the first result that belongs to currentBlockId and has the given sample name.
	 * getSampleName is called on the matching block's results without a null check, so every
	 * result in that block reached before a match needs a name.
	 */
	public StepResult findStepResult(String sampleLabel, String currentBlockId) {
		int index = -1;
		for(int j = 0; j < stepResults.size(); j++) {
			StepResult result = stepResults.get(j);				
			if(result.getBlockId().equals(currentBlockId) && result.getSampleName().equals(sampleLabel)) {
				index = j;
				break;
			}
		}
		if(index != -1 && stepResults.size() > index) {
			return stepResults.get(index);
		}
		return null;
	}

	/**
	 * sampleName is compared with block ids, not sample names. It returns null when no block
	 * matches or the computed index passes the end of the list.
	 */
	public ArrayList<SampleTag> getTagsOffset(int offset, String sampleName, boolean isAnalyteBlock) {
		int index = -1;
		for(int j = 0; j < stepResults.size(); j++) {
			StepResult result = stepResults.get(j);				
			if(result.getBlockId().equals(sampleName)) {
				index = j;
				break;
			}
		}
		if(index != -1) {
			if(isAnalyteBlock) {
				// For analyte blocks each sample takes two entries, so offset 2 reads index + 4.
				int offsetWITHANALYTE = offset * 2;
				if(stepResults.size() > (index + offsetWITHANALYTE)) {
					return stepResults.get(index + offsetWITHANALYTE).getTags();
				}
			} else {
				if(stepResults.size() > (index + offset)) {
					return stepResults.get(index + offset).getTags();
				}
			}
		}
		return null;
	}

	/**
	 * The base index is fixed at 3, so position 0 edits the fourth entry of stepResults. The
	 * change is pushed to the activity but reaches the record only on the next updateRecord.
	 */
	public void updateTagsAt(int position, ArrayList<SampleTag> tags) {
		StepResult elementAt;
		
		elementAt = stepResults.get(3 + position);		
		elementAt.clearTags();
		for(SampleTag tagEntered : tags) {
			elementAt.addTag(tagEntered);
		}	
		
		sendStepResultsToActivity();
	}

	/**
	 * Logs only named entries, joining tag keys with " ; ".
	 */
	public void logStepResults(int pos) {
		FileLogger.debug(LOG_TAG, "-------- TESTINGEDITS Log stepResults from " + pos + "--------");
		for(int k = 0; k < stepResults.size(); k++) {
			StepResult current = stepResults.get(k);
			if(current.getSampleName() != null) {
				String tags = "";
				for(SampleTag t : current.getTags()) {
					if(!"".equals(tags)) {
						tags += " ; ";
					}
					tags += t.getKey();
				}
				FileLogger.debug(LOG_TAG, k + ". TESTINGEDITS" + "\n Name: " + current.getSampleName() + "\n Id: " + current.getSampleId() +
						"\n Batch: " + current.getBatch() + "\n" + " Dil. factor: " + current.getDilutionFactor() + "\n Tags: " + tags);
			}
		}
		FileLogger.debug(LOG_TAG, "-------- TESTINGEDITS End of stepResults log --------");
	}

	/**
	 * These values are kept only in this fragment and are not persisted.
	 */
	public void setThresholds(float lowerThreshold, float upperThreshold) {
		this.lowerThreshold = lowerThreshold;
		this.upperThreshold = upperThreshold;
	}

	/**
	 * Restored on recovery from getColContainerFillingDate.
	 */
	public void setNotes(String notes) {
		this.notes = notes;
		updateRecord();
	}
	
	/**
	 * Restored on recovery from getColContainerKind.
	 */
	public void setAnalyst(String analyst) {
		this.analyst = analyst;
		updateRecord();
	}
	
	public String getAnalyst() {
		return analyst;
	}
	
	/**
	 * Every entry with the given name is updated, and the record is rewritten once per match. With
	 * three entries named S, updateRecord runs three times.
	 */
	public void updateDilutionFactor(String sampleName, String updatedDilutionFactor) {
		for(int i = 0; i < stepResults.size(); i++) {
			StepResult current = stepResults.get(i);			
			if(current.getSampleName() != null && current.getSampleName().equals(sampleName)) {
				if(i < stepResults.size()) {
					current.setDilutionFactor(updatedDilutionFactor);
					sendStepResultsToActivity();
					updateRecord();
				} else {
					FileLogger.error(LOG_TAG, "ERROR updating dilution factor");
				}
			}
		}
	}

	/**
	 * Matching uses the old sampleName on every iteration, so each entry with that name is renamed
	 * and has its batch set. Tags are replaced with trimmed keys that have empty values.
	 */
	public void updateSampleInfo(String newName, String sampleName, String updatedBatch, String[] tags) {
		for(int i = 0; i < stepResults.size(); i++) {
			StepResult current = stepResults.get(i);			
			if(current.getSampleName() != null && current.getSampleName().equals(sampleName)) {
				if(i < stepResults.size()) {
					current.setSampleName(newName);
					current.setBatch(updatedBatch);
					current.clearTags();
					for(String tag : tags) {
						current.addTag(new SampleTag(tag.trim(), ""));
					}
					String tagsLog = "";
					for(SampleTag t : current.getTags()) {
						tagsLog = tagsLog + t.getKey() + " ; ";
					}
					FileLogger.debug(LOG_TAG, "************* TESTINGEDITS Updating tags of sample " + i + " ; sampleName = " + sampleName
							+ " ; experimentAnalysisData updated name = " + current.getSampleName() + " ; updated batch = "
							+ current.getBatch() + " ; updated tags = " + tagsLog);
					sendStepResultsToActivity();
					updateRecord();
				} else {
					FileLogger.error(LOG_TAG, "ERROR updating dilution factor");
				}
			}
		}
	}

	/**
	 * Replaces the tags of every entry with the given name, using trimmed keys with empty values,
	 * and persists once per match.
	 */
	public void updateTags(String[] tags, String sampleName) {
		for(int i = 0; i < stepResults.size(); i++) {
			StepResult current = stepResults.get(i);			
			if(current.getSampleName() != null && current.getSampleName().equals(sampleName)) {
				if(i < stepResults.size()) {
					current.clearTags();
					for(String tag : tags) {
						current.addTag(new SampleTag(tag.trim(), ""));
					}
					sendStepResultsToActivity();
					updateRecord();
				} else {
					FileLogger.error(LOG_TAG, "ERROR updating dilution factor");
				}
			}
		}
	}

	/**
	 * Sets the id on every entry with the given name and persists once per match.
	 */
	public void updateSampleId(String sampleName, String updatedId) {
		for(int i = 0; i < stepResults.size(); i++) {
			StepResult current = stepResults.get(i);			
			if(current.getSampleName() != null && current.getSampleName().equals(sampleName)) {
				if(i < stepResults.size()) {
					current.setSampleId(updatedId);
					sendStepResultsToActivity();
					updateRecord();
				} else {
					FileLogger.error(LOG_TAG, "ERROR updating sample id");
				}
			}
		}
	}

	/**
	 * Restored on recovery from getColContainerMaterial.
	 */
	public void setAnalysisNote(String analysisNote) {
		this.analysisNote = analysisNote;
		updateRecord();
	}
	
	/**
	 * Restored on recovery from getColContainerName.
	 */
	public void setLocationDescription(String locationDescription) {
		this.locationDescription = locationDescription;
		updateRecord();
	}
	
	/**
	 * Restored on recovery from getColContainerVolume.
	 */
	public void setLocationName(String locationName) {
		this.locationName = locationName;
		updateRecord();
	}

	public String getLocationName() {
		return locationName;
	}

	public String getLocationDescription() {
		return locationDescription;
	}

	public String getNotes() {
		return notes;
	}

	public String getAnalysisNote() {
		return analysisNote;
	}

	/**
	 * The disconnect dialog is non-cancelable, so this is the only way it closes. Exceptions from
	 * the window are printed and logged, then ignored.
	 */
	public void dismissDisconnectDialog() {
		try {
        	if(disconnectDialog.isShowing()) {
        		disconnectDialog.dismiss();
        	}
        } catch(Exception e) {
        	e.printStackTrace();
        	FileLogger.error(LOG_TAG, "An error occurred in showing the dialog.");
        }
	}

	/**
	 * Shows the dialog only if it is not already up, so repeated calls leave a single dialog.
	 */
	public void showDisconnectDialog() {
		try {
        	if(!disconnectDialog.isShowing()) {
        		disconnectDialog.show();
        	}
        } catch(Exception e) {
        	e.printStackTrace();
        	FileLogger.error(LOG_TAG, "An error occurred in showing the dialog.");
        }
	}

	/**
	 * Rewrites the record without changing any field here, picking up values that have changed in
	 * the activity since the last write.
	 */
	public void refreshRecord() {
		updateRecord();		
	}

	public String getFilesFolder() {
		return filesFolder;
	}

	public String getCurrentAnalysisTypes() {
		return currentAnalysisTypes;
	}

	/**
	 * Restored on recovery from getColWarehouse.
	 */
	public void setSampleLabel(String sampleLabel) {
		this.sampleLabel = sampleLabel;
		updateRecord();
	}

	public String getSampleLabel() {
		return sampleLabel;
	}

	/**
	 * Restored on recovery from getColVineyard.
	 */
	public void setBestBeforeLabel(String bestBeforeLabel) {
		this.bestBeforeLabel = bestBeforeLabel;
		updateRecord();
	}

	public String getBestBeforeLabel() {
		return bestBeforeLabel;
	}

	/**
	 * Restored on recovery from getColFarm.
	 */
	public void setAnalysisLabel(String analysisLabel) {
		this.analysisLabel = analysisLabel;
		updateRecord();
	}

	public String getAnalysisLabel() {
		return analysisLabel;
	}

	/**
	 * Separate from the activity's own QR content, which the record also stores. On recovery this
	 * field is restored from getColExecution.
	 */
	public void setQrCodeContent(String qrCodeContent) {
		this.qrCodeContent = qrCodeContent;
		updateRecord();
	}

	/**
	 * Sets sampleRef, not the ref field, despite the parameter name. Restored on recovery from
	 * getColDepartment.
	 */
	public void setSampleRef(String ref) {
		this.sampleRef = ref;
		updateRecord();		
	}

	public String getSampleRef() {
		return sampleRef;
	}

	public String getLocationDetail() {
		return locationDetail;
	}
	
	/**
	 * Restored on recovery from getColContentYear.
	 */
	public void setLocationDetail(String locationDetail) {
		this.locationDetail = locationDetail;
		updateRecord();
	}

	public String getCalibrationGrade() {
		return calibrationGrade;
	}
	
	/**
	 * Separate from the activity's step index, which recovery fills from
	 * getCalibrationFunctionGrade. This field is restored from getColContentVariety.
	 */
	public void setCalibrationGrade(String calibrationGrade) {
		this.calibrationGrade =calibrationGrade;
		updateRecord();
	}

	public String getThresholdUnit() {
		return thresholdUnit;
	}

	/**
	 * Restored on recovery from getColContentQuantity. The numeric thresholds themselves are not
	 * persisted.
	 */
	public void setThresholdUnit(String thresholdUnit) {
		this.thresholdUnit = thresholdUnit;
		updateRecord();
	}

	public String getBoxLabel() {
		return boxLabel;
	}

	/**
	 * Restored on recovery from getColContentKind.
	 */
	public void setBoxLabel(String boxLabel) {
		this.boxLabel = boxLabel;
		updateRecord();
	}

	/**
	 * Restored on recovery from getColContentColor.
	 */
	public void setRef(String ref) {
		this.ref = ref;
		updateRecord();
	}

	public String getRef() {
		return ref;
	}

	public String getMeasureUnit() {
		return measureUnit;
	}

	/**
	 * Restored on recovery from getColContentState.
	 */
	public void setMeasureUnit(String measureUnit) {
		this.measureUnit = measureUnit;
		updateRecord();
	}

}
