/*
 * Touch handler for the send-order button. It tints the button while pressed. When the fragment's
 * gesture detector accepts the event, it validates the form, saves the entered fields to
 * preferences, builds the order JSON from fragment.orderItems and sends it on a background thread.
 * sendOrder encrypts the JSON, POSTs it, and on success clears the order state; results and errors
 * are posted back to the UI as dialogs. showProgress and hideProgress share the fragment's
 * waitDialog and both run through fragment.handler, before and after the request.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.FileLogger;
import org.apache.commons.codec.binary.Base64;

class SendOrderTouchListener implements View.OnTouchListener {

    /**
     * The dialog is only passed on to sendOrder and ShowOrderSuccess.
     */
    final OrdersFragment fragment;
    final Dialog dialog;

    SendOrderTouchListener(OrdersFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    private void showProgress() {
        // A new ProgressDialog replaces any earlier one on each send, so hideProgress always
        // dismisses the latest.
        fragment.waitDialog = new ProgressDialog(fragment.getActivity(), R.style.Theme_CustomProgressDialog);
        fragment.waitDialog.setMessage(fragment.getString(R.string.please_wait));
        fragment.waitDialog.setIndeterminate(true);
        fragment.waitDialog.setCancelable(false);
        // A failed show is printed, and sending continues without the spinner.
        try {
            if (!fragment.waitDialog.isShowing()) {
                fragment.waitDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgress() {
        try {
            if (fragment.waitDialog.isShowing()) {
                fragment.waitDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order, the backslash added
     * before each quote would itself be doubled. Example: a"b\c becomes a\"b\\c. Line breaks and
     * other control characters pass through unchanged.
     */
    private static String escapeJson(String s) {
        return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Runs on the executor thread, so it blocks on network I/O and posts every UI change back
     * through handlers.
     */
    private void sendOrder(String jsonParam, Dialog dialog) {
        long serviceStartTime = System.currentTimeMillis();
        // The caller id is the start time in milliseconds as a string, so two sends in the same
        // millisecond share an id.
        String callerId = serviceStartTime + "";
        String lang = Locale.getDefault().getLanguage();

        // The product serial comes from preferences under product_sn_shared_pref and is empty if
        // it was never stored.
        String jsonPayload = AppConstants.buildOrderPayload(callerId, fragment.user,
                                            fragment.preferences.getString(fragment.getActivity().getString(R.string.product_sn_shared_pref),""),
                                            lang, jsonParam
        );

        HttpURLConnection urlConnection = null;
        try {
            // The whole payload is encrypted and sent as the single "r" property, giving a body of
            // the form {"r":"<ciphertext>"} encoded as UTF-8.
            jsonPayload = NetworkCommUtils.encryptString(jsonPayload);
            JsonObject jUnifiedObj = new JsonObject();
            jUnifiedObj.addProperty("r", jsonPayload);
            byte[] postData = jUnifiedObj.toString().getBytes(StandardCharsets.UTF_8);

            String urlStr = "http://orders.example:1342/o";
            URL url = new URL(urlStr);

            urlConnection = (HttpURLConnection) url.openConnection();
            // The connect and read timeouts come from NetworkCommUtils. A timeout throws an
            // exception that the catch below handles.
            urlConnection.setConnectTimeout(NetworkCommUtils.connectTimeout);
            urlConnection.setReadTimeout(NetworkCommUtils.setupTimeout);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Basic authentication: the fixed user:password string is Base64-encoded and prefixed
            // with "Basic ".
            byte[] messageBytes = "ORDERS_API_USER:ORDERS_API_PASSWORD".getBytes();
            String authHeader = "Basic " + new String(Base64.encodeBase64(messageBytes));
            urlConnection.setRequestProperty("Authorization", authHeader);
            // The stream is closed in finally so that a failed write still releases it; the
            // exception then goes to the outer catch.
            OutputStream os = urlConnection.getOutputStream();
            try {
                os.write(postData);
            } finally {
                os.close();
            }
            // Reading the message or code waits for the server's reply. Any status other than 200,
            // including other 2xx codes, goes to the error dialog.
            String resMessage = urlConnection.getResponseMessage();
            int resCode = urlConnection.getResponseCode();

            if (resCode == HttpURLConnection.HTTP_OK) {
                // The body is read line by line and joined without line breaks; it is used only
                // for the log.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                StringBuffer response = new StringBuffer();
                try {
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } finally {
                    reader.close();
                }

                FileLogger.debug("OrdersFragment", "response = " + response.toString());

                // Success resets the order: the items are cleared, the kit box count is set to
                // zero and the saved items string is emptied, all before the success dialog is
                // posted. The clear runs on this worker thread.
                fragment.orderItems.clear();

                AppConstants.kitBoxCount = 0;
                AppConstants.savedOrderItems = "";

                fragment.handler.post(new ShowOrderSuccess(this, dialog));
            } else {
                // The error path posts to a new main-looper Handler, passing the HTTP status and
                // message.
                new Handler(Looper.getMainLooper()).post(new ShowOrderServiceError(this, resCode, resMessage));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.error("OrdersFragment", "ERROR - " + e.getMessage());
            // Any failure here, including encryption, URL, connection and read errors, is logged
            // and shown through ShowOrderExceptionDialog.
            new Handler(Looper.getMainLooper()).post(new ShowOrderExceptionDialog(this, e));
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Placed outside the try, so the spinner is hidden after every outcome: success, HTTP
        // error or exception.
        fragment.handler.post(this::hideProgress);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The casts require this listener to be attached to a Button. Its background is tinted
        // with pressedColor on press and cleared on release or cancel.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                Button myButton = (Button) v;
                myButton.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);

                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                Button myButton2 = (Button) v;
                myButton2.getBackground().clearColorFilter();

                v.invalidate();
                break;
        }

        // The order logic runs only when the fragment's gestureDetector reports the event as
        // handled, not on every touch. The method returns true in every case, so the view's own
        // click handling never runs.
        if (fragment.gestureDetector.onTouchEvent(event)) {
            if (NetworkCommUtils.connected) {
                // Checks run in this order: connection, e-mail validity, then at least one of farm
                // name or referent name. The first failure shows its message and stops.
                if (AppConstants.isValidEmail(fragment.altEmailField.getText().toString())) {
                    if (!"".equals(fragment.farmName.getText().toString()) || !"".equals(fragment.referentName.getText().toString())) {
                        SharedPreferences.Editor prefsEditor = fragment.preferences.edit();
                        prefsEditor.putString(fragment.getString(R.string.order_farm_shared_pref), fragment.farmName.getText().toString());
                        prefsEditor.putString(fragment.getString(R.string.contact_person_shared_pref), fragment.referentName.getText().toString());
                        // commit writes synchronously on the UI thread, before the order is built.
                        prefsEditor.commit();

                        // An empty order passes validation but sends nothing and shows no message.
                        if (fragment.orderItems.size() > 0) {

                            String jsonParam = "{\"content\":[";

                            // We create the string representing the json (each line of the order)
                            double total_cost_no_vat_tot = 0.0;
                            double total_cost_vat_tot = 0.0;
                            String currency = "";

                            for (Map.Entry<String, OrdersFragment.OrderItem> entry : fragment.orderItems.entrySet()) {
                                String pid = escapeJson(entry.getValue().id);
                                String pname = escapeJson(entry.getValue().name);
                                int pqty = entry.getValue().quantity;

                                String strPrice = entry.getValue().price;
                                // -1 marks a missing or unparsable price, and every later branch
                                // tests for it with Double.compare.
                                double unit_price_no_vat = -1;

                                if (!"".equals(strPrice)) {
                                    try {
                                        unit_price_no_vat = Double.parseDouble(strPrice);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                double unit_price_vat = 0.0;
                                // currency is overwritten for each item, so the total_cost line
                                // uses the last item's currency.
                                currency = entry.getValue().currency;
                                String strVat = entry.getValue().vatRate;


                                // The VAT price is price × (1 + rate/100). Example: price 10 and
                                // rate "22" give 10 + 22/100 × 10 = 12.2. A rate that does not
                                // parse leaves unit_price_vat at 0.
                                if (!"".equals(strVat) && Double.compare(-1, unit_price_no_vat) != 0) {
                                    try {
                                        unit_price_vat = unit_price_no_vat + Double.parseDouble(strVat) / 100 * unit_price_no_vat;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Items without a price add nothing to the totals. A quantity of
                                // -1 means unset and counts as one unit: price 10 adds 10 at
                                // quantity -1 and 30 at quantity 3.
                                if (Double.compare(-1, unit_price_no_vat) != 0) {
                                    if (pqty != -1) {
                                        total_cost_no_vat_tot += pqty * unit_price_no_vat;
                                        total_cost_vat_tot += pqty * unit_price_vat;
                                    } else {
                                        total_cost_no_vat_tot += unit_price_no_vat;
                                        total_cost_vat_tot += unit_price_vat;
                                    }
                                }

                                // Each item becomes one JSON object ending in "},", in one of
                                // three shapes. With VAT, both price pairs are filled. With a
                                // price but no VAT, the VAT fields are "". Without a price, all
                                // four price fields are "".
                                if (pqty != -1) {
                                    // A computed VAT price of exactly 0, as with a price of 0,
                                    // follows the no-VAT shape.
                                    if (unit_price_vat != 0) {
                                        double total_cost_no_vat = AppConstants.roundPrice(unit_price_no_vat * pqty);
                                        // Rounding is done after multiplying, so floating residue
                                        // such as 12.2 × 3 = 36.599999999999994 is handed to
                                        // roundPrice.
                                        double total_cost_vat = AppConstants.roundPrice(unit_price_vat * pqty);
                                        jsonParam += "{\"name\":\"" + pname + "\","
                                                + "\"id\":\"" + pid + "\","
                                                + "\"quantity\":" + pqty + ","
                                                + "\"currency\":\"" + currency + "\","
                                                + "\"total_price_no_vat\":\"" + total_cost_no_vat + "\","
                                                + "\"total_price_vat\":\"" + total_cost_vat + "\","
                                                + "\"unit_price_no_vat\":\"" + AppConstants.roundPrice(unit_price_no_vat) + "\","
                                                + "\"unit_price_vat\":\"" + AppConstants.roundPrice(unit_price_vat) + "\"},";
                                    } else {
                                        if (Double.compare(-1, unit_price_no_vat) != 0) {
                                            double total_cost_no_vat = AppConstants.roundPrice(unit_price_no_vat * pqty);
                                            jsonParam += "{\"name\":\"" + pname + "\","
                                                    + "\"id\":\"" + pid + "\","
                                                    + "\"quantity\":" + pqty + ","
                                                    + "\"currency\":\"" + currency + "\","
                                                    + "\"total_price_no_vat\":\"" + total_cost_no_vat + "\","
                                                    + "\"total_price_vat\":\"\","
                                                    + "\"unit_price_no_vat\":\"" + AppConstants.roundPrice(unit_price_no_vat) + "\","
                                                    + "\"unit_price_vat\":\"\"},";
                                        } else {
                                            jsonParam += "{\"name\":\"" + pname + "\","
                                                    + "\"id\":\"" + pid + "\","
                                                    + "\"quantity\":" + pqty + ","
                                                    + "\"currency\":\"" + currency + "\","
                                                    + "\"total_price_no_vat\":\"\","
                                                    + "\"total_price_vat\":\"\","
                                                    + "\"unit_price_no_vat\":\"\","
                                                    + "\"unit_price_vat\":\"\"},";
                                        }
                                    }
                                } else {
                                    // pqty not set
                                    if (unit_price_vat != 0) {
                                        // With quantity unset, the item is sent with quantity 1,
                                        // and its unit and total prices carry the same rounded
                                        // values.
                                        double total_cost_no_vat = AppConstants.roundPrice(unit_price_no_vat);
                                        double total_cost_vat = AppConstants.roundPrice(unit_price_vat);
                                        jsonParam += "{\"name\":\"" + pname + "\","
                                                + "\"id\":\"" + pid + "\","
                                                + "\"quantity\":1,"
                                                + "\"currency\":\"" + currency + "\","
                                                + "\"total_price_no_vat\":\"" + total_cost_no_vat + "\","
                                                + "\"total_price_vat\":\"" + total_cost_vat + "\","
                                                + "\"unit_price_no_vat\":\"" + total_cost_no_vat + "\","
                                                + "\"unit_price_vat\":\"" + total_cost_vat + "\"},";
                                    } else {
                                        if(Double.compare(-1, unit_price_no_vat) != 0) {
                                            double total_cost_no_vat = AppConstants.roundPrice(unit_price_no_vat);
                                            jsonParam += "{\"name\":\"" + pname + "\","
                                                    + "\"id\":\"" + pid + "\","
                                                    + "\"quantity\":1,"
                                                    + "\"currency\":\"" + currency + "\","
                                                    + "\"total_price_no_vat\":\"" + total_cost_no_vat + "\","
                                                    + "\"total_price_vat\":\"\","
                                                    + "\"unit_price_no_vat\":\"" + total_cost_no_vat + "\","
                                                    + "\"unit_price_vat\":\"\"},";
                                        } else {
                                            jsonParam += "{\"name\":\"" + pname + "\","
                                                    + "\"id\":\"" + pid + "\","
                                                    + "\"quantity\":1,"
                                                    + "\"currency\":\"" + currency + "\","
                                                    + "\"total_price_no_vat\":\"\","
                                                    + "\"total_price_vat\":\"\","
                                                    + "\"unit_price_no_vat\":\"\","
                                                    + "\"unit_price_vat\":\"\"},";
                                        }

                                    }
                                }
                            }

                            // Here I trim the json to remove the last "," char
                            StringBuilder sb = new StringBuilder(jsonParam);
                            // Every item ends in "},", so the last comma is the trailing one. The
                            // replace end is clipped to the builder's length, so only that comma
                            // is removed. Because the list is non-empty, the comma is always
                            // found.
                            int position = sb.lastIndexOf(",");
                            if (position != -1) {
                                sb.replace(position, position + jsonParam.length(), "");
                                jsonParam = sb.toString();
                            }

                            // Here I add the trailing part to the json

                            // End of order list
                            jsonParam += "],";

                            // If the farm name field is not empty
                            if (!"".equals(fragment.farmName.getText().toString())) {
                                // Replace all the carriage return in html with "<br/>"
                                jsonParam += "\"farm_name\":\"" + fragment.farmName.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "<br/>").replace("\\", "\\\\").replace("\"", "\\\"") + "\",";
                            } else {
                                // Blank farm, referent and notes fields are sent as "-".
                                jsonParam += "\"farm_name\":\"-\",";
                            }

                            // If the contact person text is not empty
                            if (!"".equals(fragment.referentName.getText().toString())) {
                                //Replace all the carriage return in html with "<br/>"
                                jsonParam += "\"referent_name\":\"" + fragment.referentName.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "<br/>").replace("\\", "\\\\").replace("\"", "\\\"") + "\",";
                            } else {
                                jsonParam += "\"referent_name\":\"-\",";
                            }

                            if (!"".equals(fragment.notesField.getText().toString())) {
                                //Replace all the carriage return in html with "<br/>"
                                jsonParam += "\"shipping_notes\":\"" + fragment.notesField.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "<br/>").replace("\\", "\\\\").replace("\"", "\\\"") + "\",";
                            } else {
                                jsonParam += "\"shipping_notes\":\"-\",";
                            }

                            // The alternate e-mail only has its runs of line breaks removed. When
                            // it is empty, the logged-in user's e-mail is sent instead.
                            if (!"".equals(fragment.altEmailField.getText().toString())) {
                                // Must not have carriage return
                                jsonParam += "\"alt_email\":\"" + fragment.altEmailField.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "") + "\",";
                            } else {
                                jsonParam += "\"alt_email\":\"" + fragment.user.getmEmail() + "\",";
                            }

                            // The total is a readable string of the form "<currency> <net total>
                            // (<currency> <VAT total> <vat_included text>)" with both totals
                            // rounded, and it closes the JSON object. A net total of exactly 0, as
                            // when no item has a price, sends "" instead.
                            if (Double.compare(0, total_cost_no_vat_tot) != 0) {
                                jsonParam += "\"total_cost\":\"" + currency
                                        + " " + AppConstants.roundPrice(total_cost_no_vat_tot)
                                        + " (" + currency + " " + AppConstants.roundPrice(total_cost_vat_tot)
                                        + " " + fragment.getString(R.string.vat_included) + ")\"}";
                            } else {
                                jsonParam += "\"total_cost\":\"\"}";
                            }

                            // Remember the e-mail address used for the order confirmation
                            SharedPreferences.Editor prefsEditor2 = fragment.preferences.edit();
                            // The confirmation e-mail is stored with line breaks removed, even
                            // when it is empty.
                            prefsEditor2.putString(fragment.getString(R.string.alt_email_for_order_confirm_shared_pref), fragment.altEmailField.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+",""));
                            prefsEditor2.commit();

                            // A new single-thread executor is created for each send. Calling
                            // shutdown right after execute lets the queued send finish and then
                            // ends the thread.
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            // The spinner is shown through fragment.handler. jsonParam is copied
                            // to a final local because the lambda needs an effectively final
                            // value.
                            fragment.handler.post(this::showProgress);
                            String finalJsonParam = jsonParam;
                            executor.execute(() -> sendOrder(finalJsonParam, dialog));
                            executor.shutdown();
                        }
                    } else {
                        // Shown when both farm name and referent name are empty.
                        Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getString(R.string.fulfill_mandatory_fields), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Shown when isValidEmail rejects the alternate e-mail text.
                    Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getString(R.string.error_invalid_email), Toast.LENGTH_LONG).show();
                }
            } else {
                // device not connected
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                // When offline, only this alert is shown; nothing is saved or sent.
                builder
                        .setTitle(R.string.error)
                        .setMessage(R.string.device_not_online)
                        .setPositiveButton(R.string.dialog_ok, new NoOpDismissListener(this))
                        .create()
                        .show();
            }
        }

        return true;
    }
}
