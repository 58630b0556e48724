/*
 * Collects absorbance readings for one calibration sample and reduces them to a single mean value.
 * Callers pass whole spectra to processA1/processA2 (one wavelength) or processPhA1/processPhA2
 * (the sample wavelength plus AppConstants.secondPhWavelength). Each of these keeps a copy of the
 * spectrum, takes the point at the index AppConstants.findLambdaIndex returns, and hands it to a
 * private add method that stores the raw value and, for A1/A2, a value that may be corrected. Each
 * A2 call pairs with the most recent A1 value to append one difference, so an A1 call must come
 * before its matching A2 call. computeAMean or computePhRatio then average those differences into
 * aMean, and whichever of them runs last sets the result.
 */
package app.analysis;

import java.util.ArrayList;

public class CalibrationSample {

	/**
	 * Tag passed to every FileLogger call in this class.
	 */
	public static String TAG = "CalibrationSample";

	String sampleId;
	/**
	 * Each process call appends a new copy of its whole spectrum; processA1 and processPhA1 both
	 * append here.
	 */
	ArrayList<ArrayList<Float>> rawSpectraA1 = new ArrayList<ArrayList<Float>>();
	ArrayList<ArrayList<Float>> rawSpectraA2 = new ArrayList<ArrayList<Float>>();

	/**
	 * Raw readings in call order; the corrected lists below hold one entry per raw entry at the
	 * same index.
	 */
	ArrayList<Float> a1Values = new ArrayList<Float>();
	ArrayList<Float> a2Values = new ArrayList<Float>();
	ArrayList<Float> a1Ph1Values = new ArrayList<Float>();
	ArrayList<Float> a1Ph2Values = new ArrayList<Float>();
	ArrayList<Float> a2Ph1Values = new ArrayList<Float>();
	ArrayList<Float> a2Ph2Values = new ArrayList<Float>();
	
	/**
	 * Holds the corrected value, or the raw value when no correction branch applies.
	 */
	ArrayList<Float> correctedA1Values = new ArrayList<Float>();
	ArrayList<Float> correctedA2Values = new ArrayList<Float>();

	/**
	 * These lists receive the same values as the a1Ph/a2Ph lists; the Ph differences are computed
	 * from these.
	 */
	ArrayList<Float> refA1Ph1Values = new ArrayList<Float>();
	ArrayList<Float> refA1Ph2Values = new ArrayList<Float>();
	ArrayList<Float> refA2Ph1Values = new ArrayList<Float>();
	ArrayList<Float> refA2Ph2Values = new ArrayList<Float>();

	/**
	 * Gets one entry per addA22 call.
	 */
	ArrayList<Float> a2MinusA1Values = new ArrayList<Float>();
	ArrayList<Float> ph1Differences = new ArrayList<Float>();
	ArrayList<Float> ph2Differences = new ArrayList<Float>();

	/**
	 * -1 means not computed; both computeAMean and computePhRatio write this field.
	 */
	float aMean = -1;
	float ratioMeanA = -1;
	float ratioMeanB = -1;
	float wavelength;

	ArrayList<Float> spectraSetW = new ArrayList<Float>();
	ArrayList<Float> spectraSetX = new ArrayList<Float>();
	ArrayList<Float> spectraSetY = new ArrayList<Float>();
	ArrayList<Float> spectraSetZ = new ArrayList<Float>();

	ArrayList<Float> a2MinusA1Values370 = new ArrayList<Float>();
	float a2MinusA1Mean370 = -1;
	String label = "";
	String sampleType;
	private String notes = "";

	/**
	 * The wavelength picks the spectrum point: exactly 280 uses index 0, any other value goes
	 * through AppConstants.findLambdaIndex.
	 */
	public CalibrationSample(String sampleId, float wavelength, String sampleType) {
		this.sampleId = sampleId;
		this.wavelength = wavelength;
		this.sampleType = sampleType;
	}

	/**
	 * Unlike addA22, a smartSn equal to AppConstants.IBU_ANALYSIS stores A1 unchanged, even when
	 * correction is on.
	 */
	private void addA12(float A1, String paramName, String smartSn) {
		// Every branch appends exactly one value to correctedA1Values after the raw one goes to
		// a1Values, which keeps both lists the same length.
		a1Values.add(A1);
		if (AppConstants.IBU_ANALYSIS.equals(smartSn)) {
			FileLogger.debug(TAG, "TESTING LED MANAGEMENT NOT CORRECTING BECAUSE IT IS IBU's A1");
			correctedA1Values.add(A1);
			FileLogger.debug(TAG, "TESTING LED MANAGEMENT A1 = " + A1 + " ; A1_corrected = " + A1);
		} else {
			// The ethanol correction needs LED management on, an ethanol sample type and both 425
			// constants non-empty, and it takes priority over the general correction.
			if (AppConstants.ledManagementEnabled && AppConstants.ANALYSIS_ETHANOL.equals(sampleType) && !"".equals(AppConstants.ETHANOL_425_FIRST_CONSTANT) && !"".equals(AppConstants.ETHANOL_425_SECOND_CONSTANT)) {
				FileLogger.debug(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : on/off is active, param is Ethanol and 425 constants exist on the Smart. Correcting using such constants : " + AppConstants.ETHANOL_425_FIRST_CONSTANT + ", " + AppConstants.ETHANOL_425_SECOND_CONSTANT);
				float a1_corrected = AppConstants.correctEthanolAbsorbance(A1);
				FileLogger.debug(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : In CalibrationSample addA1(), A1_corrected = " + a1_corrected);
				correctedA1Values.add(a1_corrected);
			} else if (AppConstants.ledManagementEnabled && (!"".equals(AppConstants.correctionConstant) || (!"".equals(AppConstants.aCorrectionConstant) && !"".equals(AppConstants.bCorrectionConstant) && !"".equals(AppConstants.cCorrectionConstant)) || (!"".equals(AppConstants.aCorrectionConstant4) && !"".equals(AppConstants.bCorrectionConstant4) && !"".equals(AppConstants.cCorrectionConstant4)))) {
				FileLogger.debug(TAG, "TESTING LED MANAGEMENT CORRECTING USING a, b, c (" + AppConstants.aCorrectionConstant + ", " + AppConstants.bCorrectionConstant + ", " + AppConstants.cCorrectionConstant + ") or a (4), b (4), c (4) (" + AppConstants.aCorrectionConstant4 + ", " + AppConstants.bCorrectionConstant4 + ", " + AppConstants.cCorrectionConstant4+ ") or K (" + AppConstants.correctionConstant + ")");
				float a1_corrected = AppConstants.correctAbsorbance(A1, wavelength);
				correctedA1Values.add(a1_corrected);
				FileLogger.debug(TAG, "TESTING LED MANAGEMENT A1 = " + A1 + " ; A1_corrected = " + a1_corrected);
			} else {
				FileLogger.debug(TAG, "TESTING LED MANAGEMENT NOT CORRECTING");
				correctedA1Values.add(A1);
				FileLogger.debug(TAG, "TESTING LED MANAGEMENT A1 = " + A1 + " ; A1_corrected = " + A1);
			}
		}
	}

	/**
	 * Stores both readings with no correction, unlike the single-wavelength A1 path.
	 */
	private void addPhA1(float Ph1_A1, float Ph2_A1, String paramName) {
		a1Ph1Values.add(Ph1_A1);
		a1Ph2Values.add(Ph2_A1);

		// Set refs
		refA1Ph1Values.add(Ph1_A1);
		refA1Ph2Values.add(Ph2_A1);
	}

	/**
	 * Uses the same branch order as addA12 but has no IBU exception, then records the A2 minus A1
	 * difference.
	 */
	private void addA22(float A2, String paramName) {
		a2Values.add(A2);
		if (AppConstants.ledManagementEnabled && AppConstants.ANALYSIS_ETHANOL.equals(sampleType) && !"".equals(AppConstants.ETHANOL_425_FIRST_CONSTANT) && !"".equals(AppConstants.ETHANOL_425_SECOND_CONSTANT)) {
			FileLogger.debug(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : on/off is active, param is Ethanol and 425 constants exist on the Smart. Correcting using such constants : "+ AppConstants.ETHANOL_425_FIRST_CONSTANT + ", " + AppConstants.ETHANOL_425_SECOND_CONSTANT);
			float a2_corrected = AppConstants.correctEthanolAbsorbance(A2);
			FileLogger.debug(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : In CalibrationSample addA2(), A2_corrected = " + a2_corrected);
			correctedA2Values.add(a2_corrected);
		} else if (AppConstants.ledManagementEnabled && (!"".equals(AppConstants.correctionConstant) || (!"".equals(AppConstants.aCorrectionConstant) && !"".equals(AppConstants.bCorrectionConstant) && !"".equals(AppConstants.cCorrectionConstant)) || (!"".equals(AppConstants.aCorrectionConstant4) && !"".equals(AppConstants.bCorrectionConstant4) && !"".equals(AppConstants.cCorrectionConstant4)))) {
			FileLogger.debug(TAG, "TESTING LED MANAGEMENT CORRECTING USING a, b, c (" + AppConstants.aCorrectionConstant + ", " + AppConstants.bCorrectionConstant + ", " + AppConstants.cCorrectionConstant + ") or a (4), b (4), c (4) (" + AppConstants.aCorrectionConstant4 + ", " + AppConstants.bCorrectionConstant4 + ", " + AppConstants.cCorrectionConstant4+ ") or K (" + AppConstants.correctionConstant + ")");
			float a2_corrected = AppConstants.correctAbsorbance(A2, wavelength);
			correctedA2Values.add(a2_corrected);
			FileLogger.debug(TAG, "TESTING LED MANAGEMENT A2 = "+A2+" ; A2_corrected = "+a2_corrected);
		} else {
			FileLogger.debug(TAG, "TESTING LED MANAGEMENT NOT CORRECTING");
			correctedA2Values.add(A2);
			FileLogger.debug(TAG, "TESTING LED MANAGEMENT A1 = " + A2 + " ; A1_corrected = " + A2);
		}
		// Must run after the corrected A2 is appended, because it reads the last entry of both
		// corrected lists.
		computeA2MinusA1();
	}

	/**
	 * Like addPhA1, this stores without correction and then records both wavelength differences.
	 */
	private void addPhA2(float Ph1_A2, float Ph2_A2, String paramName) {
		a2Ph1Values.add(Ph1_A2);
		a2Ph2Values.add(Ph2_A2);
		// Set refs
		refA2Ph1Values.add(Ph1_A2);
		refA2Ph2Values.add(Ph2_A2);

		computePhDifferences();
	}

	/**
	 * Pairs the newest corrected A2 with the newest corrected A1, not with equal indexes. With
	 * corrected A1 0.12 and A2 0.47 it appends 0.35. If no A1 has been added, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	private void computeA2MinusA1() {
		float aDiff = correctedA2Values.get(correctedA2Values.size() - 1) - correctedA1Values.get(correctedA1Values.size() - 1);

		a2MinusA1Values.add(aDiff);

		FileLogger.debug(TAG, "TESTING LED MANAGEMENT Computing A2 - A1 = " + correctedA2Values.get(correctedA2Values.size() - 1) + " - " + correctedA1Values.get(correctedA1Values.size() - 1) + " = " + aDiff);
	}

	private void computePhDifferences() {
		// Ph1 is read at the sample wavelength and Ph2 at AppConstants.secondPhWavelength. Each
		// difference is A2 minus A1 at the same wavelength.
		float phDiff1 = refA2Ph1Values.get(refA2Ph1Values.size() - 1) - refA1Ph1Values.get(refA1Ph1Values.size() - 1);
		// Example: Ph2 A1 0.05 and A2 0.21 give 0.16.
		float phDiff2 = refA2Ph2Values.get(refA2Ph2Values.size() - 1) - refA1Ph2Values.get(refA1Ph2Values.size() - 1);

		ph1Differences.add(phDiff1);
		ph2Differences.add(phDiff2);
	}

	public void setSampleId(String sampleId) {
		this.sampleId = sampleId;
	}

	/**
	 * Arithmetic mean of all differences, e.g. [0.30, 0.34, 0.32] gives 0.96 / 3 = 0.32. On an
	 * empty list it only logs, and aMean keeps its previous value (-1 if never set).
	 */
	public void computeAMean() {
		if (a2MinusA1Values.size() > 0) {
			float sumA = 0.0f;

			for (int i = 0; i < a2MinusA1Values.size(); i++) {
				sumA = sumA + a2MinusA1Values.get(i);
			}
			aMean = sumA / a2MinusA1Values.size();
			FileLogger.debug(TAG, "TESTING LED MANAGEMENT AMean = " + aMean);
			// A single NaN entry makes the sum NaN; the fallback then takes the last difference,
			// which may itself be NaN.
			if (Float.isNaN(aMean)) {
				aMean = a2MinusA1Values.get(a2MinusA1Values.size() - 1);
				FileLogger.debug(TAG, "TESTING LED MANAGEMENT AMean is Nan so it is seto to " + aMean);
			}
		} else {
			FileLogger.error(TAG, "ERROR: A2MinusA1 is empty.");
		}	
	}

	/**
	 * Sets aMean to mean(Ph1 differences) / mean(Ph2 differences) × ratio, replacing any result
	 * from computeAMean. Example: Ph1 [0.30, 0.34] has mean 0.32, Ph2 [0.16, 0.16] has mean 0.16,
	 * and ratio 1.5 gives 2 × 1.5 = 3.0. Filling only through addPhA2 keeps both lists the same
	 * size.
	 */
	public void computePhRatio(float ratio) {
		if ((ph1Differences.size() > 0) && (ph1Differences.size() == ph2Differences.size())) {
			float sumP1 = 0.0f;
			float sumP2 = 0.0f;

			for (int i = 0; i < ph1Differences.size(); i++) {
				sumP1 = sumP1 + ph1Differences.get(i);
			}

			for (int i = 0; i < ph2Differences.size(); i++) {
				sumP2 = sumP2 + ph2Differences.get(i);
			}

			aMean = ((sumP1 / ph1Differences.size()) / (sumP2 / ph2Differences.size())) * ratio;
			// NaN comes from 0/0 or a NaN entry; a zero Ph2 mean over a non-zero Ph1 mean gives
			// Infinity, which does not trigger this fallback.
			if (Float.isNaN(aMean)) {
				aMean = ph1Differences.get(ph1Differences.size() - 1) / ph2Differences.get(ph2Differences.size() - 1) * ratio;
			} 
		} else {
			if (ph1Differences.size() == 0) {
				FileLogger.error(TAG, "ERROR: A2MinusA1 is empty.");
			} else {
				FileLogger.error(TAG, "ERROR: phA2MinusA1_1 and phA2MinusA1_2 have a different size.");
			}
		}
	}

	/**
	 * Same averaging and NaN fallback as computeAMean, but over the 370 list and into
	 * a2MinusA1Mean370.
	 */
	public void computeA2MinusA1Mean370() {
		if (a2MinusA1Values370.size() > 0) {
			float sumA = 0.0f;
			for (int i = 0; i < a2MinusA1Values370.size(); i++) {
				sumA = sumA + a2MinusA1Values370.get(i);
			}
			a2MinusA1Mean370 = sumA / a2MinusA1Values370.size();
			if (Float.isNaN(a2MinusA1Mean370)) {
				a2MinusA1Mean370 = a2MinusA1Values370.get(a2MinusA1Values370.size() - 1);
			}
		} else {
			FileLogger.error(TAG, "ERROR: A2MinusA1_370 is empty.");
		}
	}

	/**
	 * smartSn only decides whether addA12 skips correction; paramName is passed on but not read by
	 * the add methods.
	 */
	public void processA1(ArrayList<Float> spectrum, String paramName, String smartSn) {
		ArrayList<Float> baseAValues = new ArrayList<>();
		// Stores a new list, so the caller can reuse or clear its own spectrum.
		baseAValues.addAll(spectrum);
		rawSpectraA1.add(baseAValues);

		float a1Value;
		// At exactly 280 the spectrum's first element is read and no wavelength lookup is done.
		if (Float.compare(wavelength, 280.0f) == 0) {
			a1Value = spectrum.get(0);
		} else {
			int nearestIdx = AppConstants.findLambdaIndex(wavelength);
			// wl is only logged; the spectrum is read by nearestIdx.
			float wl = (Float) AppConstants.getWavelengths().get(nearestIdx);
			// The spectrum must be indexed like AppConstants.getWavelengths(), or this reads the
			// wrong point or throws.
			a1Value = spectrum.get(nearestIdx);
			FileLogger.debug(TAG, ".-.-.-.-.-.-. The nearest lambda to " + wavelength + "  is " + wl + " and A1 is " + a1Value);
		}
		addA12(a1Value, paramName, smartSn);
	}

	/**
	 * Reads both wavelengths with no 280 special case and no correction; rawSpectraA1 receives
	 * this spectrum too.
	 */
	public void processPhA1(ArrayList<Float> spectrum, String paramName) {
		ArrayList<Float> baseAValues = new ArrayList<>();
		baseAValues.addAll(spectrum);
		rawSpectraA1.add(baseAValues);

		int nearestId_1 = AppConstants.findLambdaIndex(wavelength);
		float wl_1 = (Float) AppConstants.getWavelengths().get(nearestId_1);

		int nearestId_2 = AppConstants.findLambdaIndex(AppConstants.secondPhWavelength);
		float wl_2 = (Float) AppConstants.getWavelengths().get(nearestId_2);

		float a1_ph1 = spectrum.get(nearestId_1);
		float a1_ph2 = spectrum.get(nearestId_2);

		FileLogger.debug(TAG, ".-.-.-.-.-.-. The nearest lambda to " + wavelength + "  is " + wl_1 + " and A1_ph1 is " + a1_ph1 + " ; The nearest lambda to " + AppConstants.secondPhWavelength + "  is " + wl_2 + " and A1_ph2 is " + a1_ph2);
		addPhA1(a1_ph1, a1_ph2, paramName);
	}

	/**
	 * Same as processA1 except that it has no smartSn, so addA22 always applies the correction
	 * rules.
	 */
	public void processA2(ArrayList<Float> spectrum, String paramName) {
		ArrayList<Float> baseAValues = new ArrayList<>();
		baseAValues.addAll(spectrum);
		rawSpectraA2.add(baseAValues);

		float a2Value;

		if (Float.compare(wavelength, 280f) == 0) {
			a2Value = spectrum.get(0);
		} else {
			int nearestIdx = AppConstants.findLambdaIndex(wavelength);
			float wl = (Float) AppConstants.getWavelengths().get(nearestIdx);
			a2Value = spectrum.get(nearestIdx);
			FileLogger.debug(TAG, ".-.-.-.-.-.-. The nearest lambda to " + wavelength + "  is " + wl + " and A2 is " + a2Value);
		}
		addA22(a2Value, paramName);
	}

	/**
	 * Same as processPhA1, but it feeds the A2 lists and triggers the Ph differences, so a
	 * processPhA1 call must come first.
	 */
	public void processPhA2(ArrayList<Float> spectrum, String paramName) {
		ArrayList<Float> baseAValues = new ArrayList<>();
		baseAValues.addAll(spectrum);
		rawSpectraA2.add(baseAValues);

		int nearestId_1 = AppConstants.findLambdaIndex(wavelength);
		float wl_1 = (Float) AppConstants.getWavelengths().get(nearestId_1);

		int nearestId_2 = AppConstants.findLambdaIndex(AppConstants.secondPhWavelength);
		float wl_2 = (Float) AppConstants.getWavelengths().get(nearestId_2);

		float a2_ph1 = spectrum.get(nearestId_1);
		float a2_ph2 = spectrum.get(nearestId_2);

		FileLogger.debug(TAG, ".-.-.-.-.-.-. The nearest lambda to " + wavelength + "  is " + wl_1 + " and A2_ph1 is " + a2_ph1 + " ; The nearest lambda to " + AppConstants.secondPhWavelength+ "  is " + wl_2 + " and A2_ph2 is " + a2_ph2);
		addPhA2(a2_ph1, a2_ph2, paramName);
	}

	/**
	 * The getters return the live lists, so changes made by a caller alter this sample.
	 */
	public ArrayList<Float> getA1Values() {
		return a1Values;
	}

	public ArrayList<Float> getCorrectedA1Values() {
		return correctedA1Values;
	}

	public ArrayList<Float> getA2Values() {
		return a2Values;
	}

	public ArrayList<Float> getCorrectedA2Values() {
		return correctedA2Values;
	}

	/**
	 * Returns -1 until computeAMean or computePhRatio has produced a value.
	 */
	public float getAMean() {
		return aMean;
	}

	public String getLabel() {
		return label;
	}

	public float getWavelength() {
		return wavelength;
	}

	public ArrayList<Float> getA1Ph1Values() {
		return a1Ph1Values;
	}

	public ArrayList<Float> getA2Ph1Values() {
		return a2Ph1Values;
	}
    
	public String getNotes() {
		return notes;
	}

	public String getSampleId() {
		return sampleId;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
}
