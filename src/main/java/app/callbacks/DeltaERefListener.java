package app.callbacks;

/**
 * Told which ΔE reference the user picked (or wants to edit or delete) in the reference lists:
 * each method gets the position of the row.
 */
public interface DeltaERefListener {
    void selectedDeltaERefFromCurrentSession(int position);

    void selectedDeltaERefFromPastSession(int position);

    void selectedPreviouslySavedDeltaERef(int position);

    void editPreviouslySavedDeltaERef(int position);

    void deletePreviouslySavedDeltaERef(int position);
}
