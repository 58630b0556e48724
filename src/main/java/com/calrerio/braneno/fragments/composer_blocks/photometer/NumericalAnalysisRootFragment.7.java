package com.calrerio.braneno.fragments.composer_blocks.photometer;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;

import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import analysis.SampleTag;
import app.analysis.StepResult;
import data.AnalysisOutputData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {
    private String molecule = "";
    private String spectrumType;
    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<>();
	private String params;

	
	private int secondTimerDuration;
	private ArrayList<String> step5ImagesResources = new ArrayList<>();
	private ArrayList<String> step5LabelsResources = new ArrayList<>();
	/**
	 * Null means not yet loaded; both lists are filled together from the activity's step results
	 * on the first analysed sample.
	 */
	private ArrayList<Float> darkIntensities = null;
	private ArrayList<Float> refIntensities = null;
	private String measureUnit;
	private ArrayList<String> step2ImagesResources = new ArrayList<>();
	private String step5Title = "";
	private String step2Title = "";
	private String currentSampleRefValues = "";
	private String stringResourceTitle;
	private ExecutorActivity executorActivity;
	private ArrayList<String> materialsLabelsResources = new ArrayList<>();
	private ArrayList<String> materialImagesResources = new ArrayList<>();
	/**
	 * Stays -1 until the dark list is loaded, then holds the mean of all dark values.
	 */
	float darkAverageValue = -1f;


    int indexForCurrentFile;
    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private int samplesNumber = 0;
    /**
     * Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not a negative sentinel; this
     * value becomes the IBU A1 entry unless it is reassigned.
     */
    private float ibuConstant = Float.MIN_VALUE;


    private String temperatureT1WhenRefWasTaken;
    private String temperatureT2WhenRefWasTaken;
    private long timestampWhenRefWasTaken;

    private String readValues = "";
    private long sampleStartingTimestamp;

	private String minTemperature1;
	private String maxTemperature1;
	private String minTemperature2;
	private String maxTemperature2;
	private String minBattery;
	private String maxBattery;


	public ArrayList<String> getMaterialImagesResources() {
		return materialImagesResources;
	}

	public ArrayList<String> getMaterialsLabelsResources() {
		return materialsLabelsResources;
	}



	public String getMatrix() {
		// Requires executorActivity to be set, otherwise this throws a NullPointerException.
		return executorActivity.getFragmentMatrix();
	}


    public String getMaxBattery() {
        return maxBattery;
    }

    public String getMaxTemperature1() {
        return maxTemperature1;
    }

    public String getMaxTemperature2() {
        return maxTemperature2;
    }

    public String getMeasureUnit() {
        return measureUnit;
    }

    public String getMinBattery() {
        return minBattery;
    }

    public String getMinTemperature1() {
        return minTemperature1;
    }

    public String getMinTemperature2() {
        return minTemperature2;
    }

    public String getMolecule() {
        return molecule;
    }

    @Override
    public AnalysisOutputData getOutputAnalysisData() {
        FileLogger.debug("NumericalAnalysisRootFragment", "Analysis of current sample ended");
        try {
            // An empty reading is treated as no sample: nothing is written or stored and the
            // method returns null.
            if(!"".equals(readValues)) {
                // a single comma is taken as the decimal separator and replaced with a dot
                if (readValues.split(",").length == 2)
                    readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];

                // The sample id names every output file and the header, so
                // currentCalibrationSample must be set before this runs; any runtime exception
                // here or below reaches the outer catch and yields null, with no toast and no
                // saveState.
                final String sampleJSONName = currentCalibrationSample.getSampleId();

                long sampleEndingTimestamp = System.currentTimeMillis();
                FileLogger.debug("NumericalAnalysisRootFragment", "sampleStartingTimestamp: setting sampleEndingTimestamp = " + sampleEndingTimestamp);
                StepResult stepResult = new StepResult(
                        spectrumType,
                        readValues,
                        sampleJSONName,
                        this.getBlockId(),
                        "READ_SAMPLE_BLOCK",
                        currentSampleBatch,
                        "",
                        -1,
                        currentCalibrationSample.getLabel(),
                        currentCalibrationSample.getNotes(),
                        timestampWhenRefWasTaken,
                        System.currentTimeMillis(),
                        temperatureT1WhenRefWasTaken,
                        AppConstants.TEMPERATURE_T1_LABEL,
                        temperatureT2WhenRefWasTaken,
                        AppConstants.TEMPERATURE_T2_LABEL,
                        sampleStartingTimestamp,
                        sampleEndingTimestamp);
                stepResult.setRefValues(currentSampleRefValues);
                // Tags of the current calibration sample are copied onto the result in list order.
                for (SampleTag tag : currentCalibrationSampleTags) {
                    stepResult.addTag(tag);
                }
                FileLogger.debug("NumericalAnalysisRootFragment", "Creating ExperimentAnalysisData for sample named " + sampleJSONName + " of block having id " + this.getBlockId());

                /*
                 * write data into file
                 */
                File mFolder = new File(AppConstants.STORAGE_ROOT + AppConstants.DATA_FOLDER);
                File dataFolder = new File(AppConstants.STORAGE_ROOT + AppConstants.DATA_FOLDER + AppConstants.PLAIN_FOLDER + "/");
                // Missing keys fall back to exposition 250, filter 1, average 25, gain true and 0
                // for each LED, and these values are what the header records.
                SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                float exposition = settings.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250);
                int filter = settings.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                int average = settings.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean gain = settings.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
                String led1 = "" + settings.getInt("led1", 0);
                String led2 = "" + settings.getInt("led2", 0);
                String led3 = "" + settings.getInt("led3", 0);
                String led4 = "" + settings.getInt("led4", 0);
                String led5 = "" + settings.getInt("led5", 0);
                String led6 = "" + settings.getInt("led6", 0);
                String led7 = "" + settings.getInt("led7", 0);
                String led8 = "" + settings.getInt("led8", 0);
                String led9 = "" + settings.getInt("led9", 0);
                String led10 = "" + settings.getInt("led10", 0);
                String led11 = "" + settings.getInt("led11", 0);
                String led12 = "" + settings.getInt("led12", 0);

                // Despite the name this is a plain "key: value" text header, one per line (for
                // example "led3: 0"), written at the top of every output file for this sample.
                String sampleJSON = "experiment name: " + executorActivity.getFragmentId() + "\n" +
                        "exposition: " + exposition + "\n" +
                        "filter: " + filter + "\n" +
                        "average: " + average + "\n" +
                        "gain: " + gain + "\n" +
                        "led1: " + led1 + "\n" +
                        "led2: " + led2 + "\n" +
                        "led3: " + led3 + "\n" +
                        "led4: " + led4 + "\n" +
                        "led5: " + led5 + "\n" +
                        "led6: " + led6 + "\n" +
                        "led7: " + led7 + "\n" +
                        "led8: " + led8 + "\n" +
                        "led9: " + led9 + "\n" +
                        "led10: " + led10 + "\n" +
                        "led11: " + led11 + "\n" +
                        "led12: " + led12 + "\n" +
                        "Name: " + sampleJSONName + "\n";

                // Folders are created only when saving is enabled; with saving off the ratio and
                // A1/A2 work below still runs.
                if (AppConstants.SAVE_FILES_ENABLED && !mFolder.exists()) {
                    mFolder.mkdirs();
                }

                if (AppConstants.SAVE_FILES_ENABLED && !dataFolder.exists()) {
                    dataFolder.mkdirs();
                }
                indexForCurrentFile++;
                // Spaces become underscores, so id "Sample 1" gives prefix + "_Sample_1" + ".txt";
                // a later sample with the same id overwrites these files, since FileOutputStream
                // truncates.
                final String fileNameSample = AppConstants.SAMPLE_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");
                final String fileNameRef = AppConstants.SAMPLE_REF_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");

                FileOutputStream fout;
                OutputStreamWriter outputWriter = null;
                FileOutputStream foutRef;
                OutputStreamWriter ouputWriterRef = null;

                // parse the read values of the current sample to calculate the ratio
                String[] sampleStringValues = stepResult.getReadValues().split(",");
                ArrayList<Float> sampleValuesFloat = new ArrayList<>();
                for (String sampleValue : sampleStringValues) {
                    // Every comma-separated token must parse as a float; one bad token throws
                    // before any file is written and the method returns null.
                    sampleValuesFloat.add(Float.parseFloat(sampleValue));
                }

                // create the sample file and write samples data into it
                if (AppConstants.SAVE_FILES_ENABLED) {
                    File fSample = new File(dataFolder, fileNameSample + ".txt");
                    File fRef = new File(dataFolder, fileNameRef + ".txt");
                    // An IOException here is only printed; the ratio computation and A1/A2 update
                    // still run for this sample.
                    try {
                        fSample = new File(dataFolder, fileNameSample + ".txt");
                        fSample.createNewFile();
                        fRef = new File(dataFolder, fileNameRef + ".txt");
                        fRef.createNewFile();
                        fout = new FileOutputStream(fSample);
                        outputWriter = new OutputStreamWriter(fout);

                        foutRef = new FileOutputStream(fRef);
                        ouputWriterRef = new OutputStreamWriter(foutRef);
                        outputWriter.append(sampleJSON);
                        ouputWriterRef.append(sampleJSON);
                        for (int i = 0; i < sampleValuesFloat.size(); i++) {
                            // write sample
                            outputWriter.append(sampleValuesFloat.get(i) + "\n");
                        }

                        // write correction result
                        ArrayList<Float> correctionResult = AppConstants.computeCorrection(AppConstants.buildParams(executorActivity), sampleValuesFloat)[1];
                        for (int i = 0; i < correctionResult.size(); i++) {
                            ouputWriterRef.append(correctionResult.get(i) + "\n");
                        }

                        outputWriter.close();
                        fout.close();
                        ouputWriterRef.close();
                        foutRef.close();
                        FileLogger.debug("NumericalAnalysisRootFragment", "--- Created " + fSample.getAbsolutePath() + " and " + fRef.getAbsolutePath() + " files");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                /*
                 * END write data into file
                 * save the dark and reference values in lists if they were not initialized
                 */
                if (darkIntensities == null && refIntensities == null) {
                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();
                    ArrayList<Float> blanks = new ArrayList<>();
                    // Results of the same type are concatenated in order, so two dark results of N
                    // values give a 2N-value dark list, and the ratio loop below runs over that
                    // total.
                    ArrayList<StepResult> stepResults = ((ExecutorActivity) getActivity()).getStepResults();
                    for (StepResult result : stepResults) {
                        if (result.getX().equals(NetworkCommUtils.spectrumTypeDark)) {
                            for (String intensityString : result.getReadValues().split(","))
                                darkIntensities.add(Float.parseFloat(intensityString));
                        } else if (result.getX().equals(NetworkCommUtils.spectrumTypeRef)) {
                            for (String intensityString : result.getReadValues().split(","))
                                refIntensities.add(Float.parseFloat(intensityString));
                        } else if (result.getX().equals(NetworkCommUtils.spectrumTypeBlank)) {
                            String[] blankSampleStringValues = result.getReadValues().split(",");
                            for (String blankValue : blankSampleStringValues) {
                                blanks.add(Float.parseFloat(blankValue));
                            }
                        }
                    }
                    float darkSum = 0;
                    for (int i = 0; i < darkIntensities.size(); i++) {
                        darkSum += darkIntensities.get(i);
                    }
                    // With no dark result the list is empty and 0/0 gives NaN; the ratio loop then
                    // runs zero times and the ratio list is empty.
                    darkAverageValue = darkSum / (float) darkIntensities.size();
                }

                /* --------------------------------------------------
                 * COMPUTE RATIO
                 * --------------------------------------------------*/

                // create the file name ratio based on the spectrum name prefix
                final String fileNameRatio = AppConstants.RATIO_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");
                final String fileNameRefRatio = AppConstants.RATIO_REF_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");

                ArrayList<Float> ratioList = new ArrayList<>();
                ArrayList<Float> referenceSpectrum = new ArrayList<>();
                // Every entry of the current reference string must parse as a float, or the outer
                // catch returns null.
                String[] referenceStringValues = currentSampleRefValues.split(",");
                for (String referenceValue : referenceStringValues) {
                    referenceSpectrum.add(Float.parseFloat(referenceValue));
                }

                // ratio = log10(ref/sample) after subtracting the dark, 0 when either is not positive
                for (int i = 0; i < darkIntensities.size(); i++) {
                    float ratio = 0;
                    float reference = 0;
                    float sample = 0;
                    // The preference picks per-pixel dark subtraction or the single dark average;
                    // for example ref 1000, sample 100 with dark 0 gives log10(10) = 1, while a
                    // dark average of 50 gives log10(950/50) = log10(19), about 1.279.
                    if(settings.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.DEFAULT_NEW_DARK)){
                        reference = referenceSpectrum.get(i) - darkIntensities.get(i);
                        sample = sampleValuesFloat.get(i) - darkIntensities.get(i);
                    }
                    else {
                        reference = referenceSpectrum.get(i) - darkAverageValue;
                        sample = sampleValuesFloat.get(i) - darkAverageValue;
                    }
                    // The guard keeps log10 from a zero divisor or a non-positive quotient; a NaN
                    // dark average also fails both tests and leaves 0.
                    if (reference > 0 && sample > 0) {
                        ratio = (float) Math.log10(reference / sample);
                    }
                    ratioList.add(ratio);
                }

                /* --------------------------------------------------
                 * SAVE RATIO
                 * --------------------------------------------------*/

                // correction of the ratio spectrum
                ArrayList<Float> correctionResult = AppConstants.computeCorrection(AppConstants.buildParams(executorActivity), ratioList)[1];


                // File writing and the A1/A2 update share this try, so an IOException while
                // writing ratio files skips the A1/A2 update for this sample while the step result
                // is still returned.
                try {
                    if (AppConstants.SAVE_FILES_ENABLED) {
                        File ratioFile = new File(dataFolder, fileNameRatio + ".txt");
                        File ratioRefFile = new File(dataFolder, fileNameRefRatio + ".txt");

                        ratioFile = new File(dataFolder, fileNameRatio + ".txt");
                        ratioFile.createNewFile();
                        ratioRefFile = new File(dataFolder, fileNameRefRatio + ".txt");
                        ratioRefFile.createNewFile();
                        FileOutputStream foutRatio = new FileOutputStream(ratioFile);
                        OutputStreamWriter ratioOutputWriter = new OutputStreamWriter(foutRatio);
                        FileOutputStream foutRatioRef = new FileOutputStream(ratioRefFile);
                        OutputStreamWriter ratioRefOutputWriter = new OutputStreamWriter(foutRatioRef);
                        // write the same header on both files
                        ratioOutputWriter.append(sampleJSON);
                        ratioRefOutputWriter.append(sampleJSON);
                        // write ratio on the first file (ratioOutputWriter)
                        for (int i = 0; i < ratioList.size(); i++) {
                            ratioOutputWriter.append(ratioList.get(i) + "\n");
                        }
                        // write correction result on the ref file (ratioRefOutputWriter)
                        for (int i = 0; i < correctionResult.size(); i++) {
                            ratioRefOutputWriter.append(correctionResult.get(i) + "\n");
                        }

                        ratioOutputWriter.close();
                        foutRatio.close();
                        ratioRefOutputWriter.close();
                        foutRatioRef.close();
                    }
                    // Outside the first analysis each sample alternates: equal A1/A2 sizes add an
                    // A1 entry, unequal sizes add the matching A2 entry, so two calls make one
                    // pair.
                    if (!AppConstants.T_FIRST_ANALYSIS.equals(executorActivity.getCurrentAnalysis())) {
                        if (currentCalibrationSample.getA1Values().size() == currentCalibrationSample.getA2Values().size()) {
                            // put ratio into a1 list only if a2 was already added, so that the a1 and a2 list have the same size
                            FileLogger.debug("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A1");
                            // The IBU branch adds A1 and A2 in the same call, so the lists stay
                            // equal in size and every IBU sample forms a complete pair by itself.
                            if (!AppConstants.ANALYSIS_TYPE_IBU.equals(executorActivity.getCurrentAnalysis())) {
                                currentCalibrationSample.processA1(correctionResult, molecule, executorActivity.getCurrentAnalysis());
                            } else {
                                // in case the analysis is IBU the a1 value is the IBU constant
                                ArrayList<Float> IBUA1List = new ArrayList<>();
                                IBUA1List.add(ibuConstant);
                                currentCalibrationSample.processA1(IBUA1List, molecule, executorActivity.getCurrentAnalysis());
                                // a2 = ratio (ref vs sample)
                                currentCalibrationSample.processA2(correctionResult, molecule);
                                // reset the ref taken with another analysis for the serial assessment
                                if (isSerial()) {
                                    // Clearing the reference forces a new reference before the
                                    // next serial sample; until it is retaken, the next step
                                    // result carries empty temperatures and a timestamp of -1.
                                    currentSampleRefValues = "";
                                    FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Resetting T2 temp of REF acquisition");
                                    temperatureT1WhenRefWasTaken = "";
                                    temperatureT2WhenRefWasTaken = "";
                                    timestampWhenRefWasTaken = -1;
                                }
                            }
                        } else {
                            // a2 = ratio (ref vs sample)
                            FileLogger.debug("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A2");
                            currentCalibrationSample.processA2(correctionResult, molecule);
                            // reset the ref taken with another analysis for the serial assessment
                            if (isSerial()) {
                                currentSampleRefValues = "";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Resetting T2 temp of REF acquisition");
                                temperatureT1WhenRefWasTaken = "";
                                temperatureT2WhenRefWasTaken = "";
                                timestampWhenRefWasTaken = -1;
                            }
                        }
                    } else {
                        // In the first analysis the Ph lists alternate the same way, first A1 then
                        // A2.
                        if (currentCalibrationSample.getA1Ph1Values().size() == currentCalibrationSample.getA2Ph1Values().size() && currentCalibrationSample.getA1Ph1Values().size() == currentCalibrationSample.getA2Ph1Values().size()) {
                            FileLogger.debug("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A1");
                            currentCalibrationSample.processPhA1(correctionResult, molecule);
                        } else {
                            FileLogger.debug("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A2");
                            currentCalibrationSample.processPhA2(correctionResult, molecule);
                            // reset the ref taken with another analysis for the serial assessment
                            if (isSerial()) {
                                currentSampleRefValues = "";
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                /*
                 * END COMPUTE RATIO
                 */
                /* --------------------------------------------------
                 * save smoothed ratio and reference files
                 * --------------------------------------------------*/

                final String fileNameAdjusted = AppConstants.FIRST_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");
                final String fileNameCorrectedRatio = AppConstants.SECOND_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");
                final String fileNameRefAdjusted = AppConstants.THIRD_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");

                try {

                    // Smoothing runs on the uncorrected ratio list even when saving is off, and
                    // its result is used only for the files below.
                    ArrayList<Float> flatList = AppConstants.smoothSpectrum(getActivity(), ratioList);

                    if(AppConstants.SAVE_FILES_ENABLED) {
                        File fileAdjustedRatio = new File(dataFolder, fileNameAdjusted + ".txt");              // smoothed ratio
                        File fileCorrectedRatio = new File(dataFolder, fileNameCorrectedRatio + ".txt");       // corrected smoothed ratio
                        File fileRefAdjusted = new File(dataFolder, fileNameRefAdjusted + ".txt");             // reference values

                        fileAdjustedRatio = new File(dataFolder, fileNameAdjusted + ".txt");
                        fileAdjustedRatio.createNewFile();
                        fileCorrectedRatio = new File(dataFolder, fileNameCorrectedRatio + ".txt");
                        fileCorrectedRatio.createNewFile();
                        fileRefAdjusted = new File(dataFolder, fileNameRefAdjusted + ".txt");
                        fileRefAdjusted.createNewFile();
                        FileOutputStream foutAdjustedRatio = new FileOutputStream(fileAdjustedRatio);
                        OutputStreamWriter outputWriterAdjustedRatio = new OutputStreamWriter(foutAdjustedRatio);

                        FileOutputStream foutCorrectedRatio = new FileOutputStream(fileCorrectedRatio);
                        OutputStreamWriter outputWriterCorrectedRatio = new OutputStreamWriter(foutCorrectedRatio);

                        FileOutputStream foutRefAdjusted = new FileOutputStream(fileRefAdjusted);
                        OutputStreamWriter outputWriterRefAdjusted = new OutputStreamWriter(foutRefAdjusted);

                        // write the same header on all files

                        outputWriterAdjustedRatio.append(sampleJSON);
                        outputWriterCorrectedRatio.append(sampleJSON);
                        outputWriterRefAdjusted.append(sampleJSON);

                        for (int i = 0; i < flatList.size(); i++) {
                            outputWriterAdjustedRatio.append(flatList.get(i) + "\n");
                        }
                        // The same correction is applied to the smoothed ratio, again keeping
                        // element [1].
                        ArrayList<Float> correctedSpectrum = AppConstants.computeCorrection(AppConstants.buildParams(executorActivity), flatList)[1];
                        for (int i = 0; i < correctedSpectrum.size(); i++) {
                            outputWriterCorrectedRatio.append(correctedSpectrum.get(i) + "\n");
                        }

                        // This file gets the raw reference values as parsed, without dark
                        // subtraction.
                        for (int i = 0; i < referenceSpectrum.size(); i++) {
                            outputWriterRefAdjusted.append(referenceSpectrum.get(i) + "\n");
                        }

                        outputWriterAdjustedRatio.close();
                        foutAdjustedRatio.close();
                        outputWriterCorrectedRatio.close();
                        foutCorrectedRatio.close();

                        outputWriterRefAdjusted.close();
                        foutRefAdjusted.close();
                        FileLogger.debug("NumericalAnalysisRootFragment", "--- Created " + fileAdjustedRatio.getAbsolutePath()
                                + ", "
                                + fileCorrectedRatio.getAbsolutePath()
                                + " and "
                                + fileRefAdjusted.getAbsolutePath() + " file");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getActivity(), R.string.sampleAnalysisComplete, Toast.LENGTH_SHORT).show();
                // State is saved only on the success path, after all files and A1/A2 updates.
                saveState();
                return stepResult;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

	@Override
	public String getParams() {
		return params;
	}

	public int getSamplesNumber() {
		return samplesNumber;
	}

	public int getSecondTimerDuration() {
		return secondTimerDuration;
	}

	public ArrayList<String> getStep2ImagesResources() {
		return step2ImagesResources;
	}

	public String getStep2Title() {
		return step2Title;
	}

	public ArrayList<String> getStep5ImagesResources() {
		return step5ImagesResources;
	}

	public ArrayList<String> getStep5LabelsResources() {
		return step5LabelsResources;
	}

	public String getStep5Title() {
		return step5Title;
	}

	public String getStringResourceTitle() {
		return stringResourceTitle;
	}
}
