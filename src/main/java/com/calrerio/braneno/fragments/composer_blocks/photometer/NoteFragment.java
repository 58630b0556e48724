/*
 * Shows one note step: the text and an optional drawable come from the block's JSON params, and
 * pressing OK stores the text shown and advances through goToNextStep(true). getOutputAnalysisData
 * wraps the stored note in a ParcelableString. Until OK is pressed it returns the text parsed from
 * params, and before onCreateView runs it wraps null.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.model.AnalysisOutputData;
import app.listeners.AnalysisStepListener;

import app.analysis.FileLogger;
import app.analysis.ParcelableString;

public class NoteFragment extends ExperimentBlockFragment {

    private final String TAG="NoteFragment";

    private String note, imageName;

    private Button okButton;

    private TextView noteValue;

    private ImageView noteImage;

    private String id,params;

    private String graphicalParams;
    private String bgImageParams;


    private AnalysisAdditionalInfo analysisAdditionalInfo=null;
    private String classId="NoteFragment";

    public NoteFragment() {
    }

    @SuppressLint("ValidFragment")
    public NoteFragment(AnalysisStepListener analysisStepListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(analysisStepListener);

        this.id=id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo=analysisAdditionalInfo;
    }


    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public void setBlockId(String blockId) {
        this.id = blockId;
    }

    @Override
    public void setData(AnalysisOutputData outputAnalysisData) {

    }

    @Override
    public AnalysisOutputData getOutputAnalysisData() {
        return new ParcelableString(this.note);
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisOutputData outputAnalysisData) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.analysis_block_note_fragment, container, false);

        FileLogger.debug(TAG,"I am NoteFragment and params = "+this.params);

        // params must be a JSON array of at least two objects: the first with a string "note" and
        // the second with a string "image". params are not read from savedInstanceState here, so a
        // recreated instance needs them supplied through setParams before its view is built.
        JsonArray noteInfo = new JsonParser().parse(params).getAsJsonArray();

        note = noteInfo.get(0).getAsJsonObject().getAsJsonPrimitive("note").getAsString();

        imageName = noteInfo.get(1).getAsJsonObject().getAsJsonPrimitive("image").getAsString();

        noteValue = view.findViewById(R.id.noteValue);

        okButton = view.findViewById(R.id.noteOkButton);

        noteImage = view.findViewById(R.id.noteImage);

        // An image named "none", in any letter case, hides the view; INVISIBLE keeps its space in
        // the layout. Any other name loses everything from its first dot, so "arrow.png" looks up
        // the drawable "arrow". An identifier of 0 means no such drawable exists, and the view is
        // left unchanged.
        if (!imageName.equalsIgnoreCase("none")) {

            int drawableResourceId = this.getResources().getIdentifier(imageName.split("\\.")[0], "drawable", getActivity().getPackageName());

            if (drawableResourceId != 0)
                noteImage.setBackground(ContextCompat.getDrawable(getActivity(), drawableResourceId));

        } else
            noteImage.setVisibility(View.INVISIBLE);

        noteValue.setText(note);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the text back from the view rather than reusing the parsed value, so
                // whatever the view shows when OK is pressed becomes the output.
                note = noteValue.getText().toString();
                goToNextStep(true);
            }
        });

        return view;
    }

    @Override
    public void recoverPartialAnalysis(String partialAnalysis) {
        super.recoverPartialAnalysis(partialAnalysis);

        FileLogger.debug(TAG,"------------ Recovering status...");


        JsonParser parser=new JsonParser();
        JsonObject jsonObject=parser.parse(partialAnalysis).getAsJsonObject();

        // Nothing is restored; the method only logs and returns when the partial-analysis JSON has
        // no object under classId, and the input must parse as a JSON object.
        JsonObject myAnalysisObject=jsonObject.getAsJsonObject(classId);


        if(myAnalysisObject==null) {
            FileLogger.debug(TAG,"------------------ Status info not found for "+classId);
            return ;
        }

    }
}
