package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.GestureDetector;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.calrerio.braneno.utils.NonSwipeableViewPager;

import listeners.AnalysisStepListener;
import app.analysis.CalibrationSample;
import analysis.SampleTag;
import app.db.MainDbDataSource;
import java.util.ArrayList;

/**
 * Holds the state shared by the numerical analysis pages; all members here are instance fields
 * except the page count and the log tag.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    private static final String TAG = "NumericalAnalysisRootFragment";
    private PagerAdapter mPagerAdapter;
    private NonSwipeableViewPager mPager;
    /**
     * This is static and not final, so it is shared by every instance and any assignment changes
     * the page count for all of them. The serial step fragments Step0 to Step8 number nine,
     * matching this value.
     */
    private static int NUM_PAGES = 9;
    private ImageView arrow1;
    private RelativeLayout circleBackground;
    private ImageView bottomBg;
    private ImageView arrow2;
    private RelativeLayout glucFructSucroseInstructions1Container;
    private LinearLayout containerLL;
    private RelativeLayout containerRL;

    private NumericalAnalysisStep0Fragment numericalAnalysisStep0Fragment;
    private NumericalAnalysisStep1Fragment numericalAnalysisStep1Fragment;
    private NumericalAnalysisStep2Fragment numericalAnalysisStep2Fragment;
    private NumericalAnalysisStep2FragmentParallel numericalAnalysisStep2FragmentParallel;
    private NumericalAnalysisStep3Fragment numericalAnalysisStep3Fragment;
    private NumericalAnalysisStep4Fragment numericalAnalysisStep4Fragment;
    private NumericalAnalysisStep4FragmentParallel numericalAnalysisStep4FragmentParallel;
    private NumericalAnalysisStep5Fragment numericalAnalysisStep5Fragment;
    private NumericalAnalysisStep5FragmentParallel numericalAnalysisStep5FragmentParallel;
    /**
     * This field has exactly the same name as its type. Java resolves that simple name to the
     * field first, so a static member reached through it goes via the field.
     */
    private NumericalAnalysisStep5FragmentParallel2 NumericalAnalysisStep5FragmentParallel2;
    private NumericalAnalysisStep6Fragment numericalAnalysisStep6Fragment;
    private NumericalAnalysisStep6FragmentParallel numericalAnalysisStep6FragmentParallel;
    private NumericalAnalysisStep7FragmentParallel numericalAnalysisStep7FragmentParallel;
    private NumericalAnalysisStep7Fragment numericalAnalysisStep7Fragment;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private ExecutorActivity executorActivity;
    private Fragment fragment;
    private GestureDetector gestureDetector;
    private SharedPreferences sharedPref;

    private TextView timerValue;
    private CountDownTimer countDownTimer;
    private long millisecondsUntilTimerFinished;
    private int currentTimerValue;
    private ProgressDialog progressDialog;
    private LinearLayout serialButton;
    private LinearLayout parallelButton;

    private String measureUnit;
    /**
     * This is a boxed Boolean starting at null, so it carries a third "not chosen yet" state.
     * Unboxing it while it is still null throws NullPointerException.
     */
    private Boolean serialExecution = null;
    private boolean isVisibleToUser = false;
    private boolean a2RefAcquiringNow = false;
    private int calibrationGrade = 0;
    private String calibrationEquationParameters = "";
    private int calibrationVersion = 0 ;
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one. The start value
     * is therefore above zero, and a "< 0" or "<= 0" test will not detect it.
     */
    private float ibuConstant = Float.MIN_VALUE;
    private float phConstant;
    private String flowId = "";
    /**
     * These lists and the strings around them start empty rather than null, so they can be
     * iterated or compared before anything is loaded.
     */
    private ArrayList<String> materialsLabelsResources = new ArrayList<>();
    private ArrayList<String> materialImagesResources = new ArrayList<>();
    private ArrayList<String> step2ImagesResources = new ArrayList<>();
    private String step5Title = "";
    private ArrayList<String> step5ImagesResources = new ArrayList<>();
    private ArrayList<String> step5LabelsResources = new ArrayList<>();
    private String step2Title = "";
    private boolean recoverFromPastAnalysis = false;
    private boolean samplesNumberSet = false;
    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<>();
    private ArrayList<SampleTag> selectedSampleTags = new ArrayList<>();
    private ArrayList<String> equations = new ArrayList<>();
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();

    private TextView titleTV1;
    private int firstTimerDuration;
    private int currentFirstTimerValue = 0;
    private int secondTimerDuration;
    private int currentSecondTimerValue = 0;
    private TextView titleTV2;
    private TextView titleTV3;
    /**
     * This is the only timer duration given a start value. The first and second durations default
     * to 0 until they are assigned.
     */
    int thirdTimerDuration = 20000;
    private ObjectAnimator timerBarAnimation;
    private ImageButton skipTimerButton;
    private FrameLayout glucFructSucroseTimerContainer;
    private RelativeLayout glucFructSucroseInstructions1ContainerPage2;
    private RelativeLayout glucFructSucroseInstructions1ContainerPage3;
    private RelativeLayout glucFructSucroseInstructions2Container;
    private TextView timerTitleTV;
    private Button displayScreen2;
    private Button displayTimerButton;
    private Button displayTimerButton2;
    private Button displayTimerButton3;
    /**
     * These two flags change separately and should be kept consistent with countDownTimer.
     */
    private boolean countDownTimerIsRunning = false;
    private boolean timersAlreadyStopped = false;

    /** Molecule name */
    private String molecule = "";

    /**
     * These are int counters starting at 0, and sampleNameIndex defaults to 0 as well.
     */
    private int currentPosition = 0;
    private int samplesNumber = 0;
    private int analyzedSamples = 0;
    private int sampleNameIndex;

    private Dialog serialDialog;
    private Dialog parallelAnalysisDialog;
    private RelativeLayout serialOrParallelContainer;
    private ScrollView serialOrParallelContainerSV;
    private TextView requiredOvenTV;
    private TextView material1TV;
    private TextView material2TV;
    private TextView material3TV;
    private ImageView material4;
    private TextView material5TV;
    private TextView material6TV;
    private Button editButton;
    private ImageView material1;
    private ImageView material2;
    private ImageView material3;
    private ImageView material5;
    private ImageView material6;
    private ImageView material8;
    private ImageView material6_2;
    private ProgressBar progressBar;
    private AlertDialog alert1;
    private AlertDialog alert2;
    private AlertDialog alert3;
    private Handler handler;
    private TextView material6TV_2;
    private ImageView material7;
    private RelativeLayout rootContainer;
    private RelativeLayout glucFructSucroseContainer;
    private LinearLayout ethanolFlow2Container;
    private LinearLayout dilutionEthanolButton;
    private LinearLayout capillaryEthanolButton;
    private boolean computingA2Values = false;
    private String stringResourceTitle;
    /**
     * Unlike the other lists, these two start as null rather than empty, so every read needs a
     * null check until they are assigned.
     */
    private ArrayList<Float> darkIntensities = null;
    private ArrayList<Float> refIntensities = null;

    /**
     * Starts at -1, which differs from Java's default of 0 for a float field.
     */
    float darkAverageValue = -1;
    private String readValues = "";
    private String currentSampleRefValues = "";

    /// request constants
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID;

    /**
     * Unregistering a BroadcastReceiver that is not registered throws IllegalArgumentException.
     * This flag should stay in step with the receivers below.
     */
    private boolean broadcastReceiverIsRegistered = false;
    int screenHeight;
    int screenWidth;
    int indexForCurrentFile;
    private AnalysisAdditionalInfo analysisAdditionalInfo;
    private int reReadingSampleIndex;
    private boolean requestingRef;
    private String temperatureT1WhenRefWasTaken;
    private String temperatureT2WhenRefWasTaken;
    private long timestampWhenRefWasTaken;
    private long sampleStartingTimestamp;

    private boolean updatingRefDueToTemperature;
    private String currentSampleBatchTemp;
    private String oldSampleName;
    private String minTemperature1;
    private String maxTemperature1;
    private String minTemperature2;
    private String maxTemperature2;
    private String minBattery;
    private String maxBattery;
    private int interruptedAndResumed;
    private String classId;
    private long timestampOfLastSave;
    private String ethanolHandlingMethod = "";

    private float upperThreshold;
    private float lowerThreshold;

    private float lambda;
    private float lambda2;

    private LinearLayout topBar;
    private Dialog datasetDialog;

    private MainDbDataSource datasource;
    private String spectrumType;
    private BroadcastReceiver userPressedEditDatasetButton;
    private BroadcastReceiver mMessageSentToBroker;
    private BroadcastReceiver editSampleId;
    private BroadcastReceiver editDilutionFactor;
    private BroadcastReceiver editSampleName;
    /**
     * This field has no initializer, so it is null until assigned.
     */
    private ArrayList<SampleTag> currentCalibrationSampleTagsTemp;
    private AnalysisStepListener onExperimentStepCompletedListener;

    private String id;
    private String params;
    private String graphicalParams;
    private String bgImageParams;
}
