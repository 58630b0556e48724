/*
 * Opens SpectrumAnalyzerActivity with no extras after the harness connects the dispatcher, then
 * waits until the chart's first data set holds more than 100 entries. It checks one plotted value
 * against a range, taps save, and compares the newest saved_spectrum_0.txt with the spectrum the
 * harness delivered to SpectrumAnalyzerFragment. The delivered READ_VALUES text links the plot to
 * the file: each comma-separated value must become one line of the file, in the same order.
 */
package com.calrerio.braneno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.SpectrumAnalyzerActivity;
import com.calrerio.braneno.services.DeviceHarness;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.analysis.AppConstants;

/** The spectrum analyzer against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpectrumAnalyzerFragmentTest {

    private DeviceHarness phone;

    @Before
    public void setUp() {
        phone = new DeviceHarness();
    }

    @After
    public void tearDown() {
        phone.tearDown();
    }

    @Test
    public void theAnalyzerPlotsTheBoardsSpectrumAndSavesIt() throws Exception {
        phone.connectDispatcher();
        SpectrumAnalyzerActivity analyzer = phone.open(SpectrumAnalyzerActivity.class, null);
        LineChart chart = analyzer.findViewById(R.id.spectrumAnalyzerChart);
        // More than 100 entries means a full spectrum has been plotted, not a partial or empty
        // one.
        assertTrue(phone.runUntil(() -> chart.getData().getDataSets().get(0).getEntryCount() > 100, 30));
        // First "spectrum" delivery addressed to SpectrumAnalyzerFragment; its READ_VALUES is a
        // comma-separated list of numbers.
        String reading = phone.delivered("spectrum", "SpectrumAnalyzerFragment").get(0).getStringExtra("READ_VALUES");
        // the dark of the board (its LEDs are off), plotted on the wavelengths
        float y = chart.getData().getDataSets().get(0).getEntryForIndex(50).getY();
        // Both bounds are exclusive, so a value of exactly 280 or 320 fails.
        assertTrue(y > 280 && y < 320);

        phone.tap(analyzer.findViewById(R.id.saveCurrentSpectrumButton));
        File folder = new File(AppConstants.storageRootPath + AppConstants.spectraFolderName + AppConstants.spectraSubFolderName);
        File saved = null;
        // File.lastModified returns 0 for a file that does not exist, so a session folder without
        // the save never replaces the newest one found so far.
        for (File session : folder.listFiles())
            if (new File(session, "saved_spectrum_0.txt").lastModified() > (saved == null ? 0 : saved.lastModified()))
                saved = new File(session, "saved_spectrum_0.txt");
        List<String> lines = Files.readAllLines(saved.toPath());
        // The file must hold exactly one value per line, in the order the board sent them, with no
        // header or trailing line.
        assertEquals(Arrays.asList(reading.split(",")), lines);
    }
}
