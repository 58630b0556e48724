package com.calrerio.braneno.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Runs a composer method: hosts ExecutorFragment (the block pager) and
 * ExecutorLeftSectionFragment (the side panel), and keeps the run's state that the blocks read
 * and set.
 */
public class ExecutorActivity extends AppCompatActivity {

    // ---- area executor ----

    // ---- area colour ----

    // ---- area numerical ----

    // ---- area resume ----
}
