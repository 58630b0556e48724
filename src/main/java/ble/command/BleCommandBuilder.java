/*
 * Builds the ASCII frames this app sends to a BLE device and checks the device's answers. Each
 * builder lays out a frame as "<", one command letter, a two-hex-digit transaction id, ".",
 * comma-separated hex or space-padded text fields, and ">". It then copies the parts into one byte
 * array sized from the sum of their lengths. A builder calls
 * BLEMessageDispatcherService.nextTransactionId once for each frame it builds, and not at all when
 * it returns null. Settings come from the app's private SharedPreferences file and from
 * AppConstants. The read and write builders share one mapping from app parameter index to device
 * parameter id.
 */
package ble.command;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrerio.braneno.R;
import com.calrerio.braneno.services.BLEMessageDispatcherService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.analysis.FileLogger;
import app.analysis.AppConstants;

/**
 * Has only static members and no per-instance state, so every method can be called without an
 * instance and without any setup order.
 */
public class BleCommandBuilder {

    /**
     * Tag passed to every FileLogger call in this class. It is static and not final, so
     * reassigning it changes the tag for all later log lines from every method.
     */
    private static String logTag = "BLEMessages";
    /**
     * Letters that isValidReadAnswer accepts as the second character of an answer. The builders
     * here emit L, T, S, W, R and A; 'P' is accepted in answers although no method here builds it.
     */
    private static char[] commandCodes = {'L', 'T', 'S', 'W', 'R', 'P', 'A'};

    /**
     * Returns true only when the answer starts with '<', ends with '>', has '.' at index 4 and a
     * letter from commandCodes at index 1. A read answer ('R') must also carry a comma right after
     * its two-character parameter id. Example: "<R05.02,       1F4>" passes, while "<R05.02>"
     * fails because its content "02>" has '>' as third character.
     */
    public static boolean isValidReadAnswer(String data){
        FileLogger.debug(logTag, "................... "+"Checking param read answer: "+data);
        // Starts false and becomes true only after every check passes; each failed check just logs
        // and falls through to the final return.
        boolean fine = false;
        // Catches anything thrown by the checks, including null input, an empty string or a string
        // shorter than five characters. Such input makes charAt throw, and the method returns
        // false instead of passing the exception on.
        try {
            // The checks run in this order and only the first failing one is logged. Index 4 must
            // be the dot because '<' sits at 0, the letter at 1 and the transaction id at 2 and 3,
            // so an id of any width other than two characters is rejected.
            if (data.charAt(0) != '<')
                FileLogger.debug(logTag, "................... "+"It does not start with <");
            else if (data.charAt(data.length() - 1) != '>')
                FileLogger.debug(logTag, "................... "+"It does not end with >");
            else if (data.charAt(4) != '.')
                FileLogger.debug(logTag, "................... "+"It does not have a . as 5th char");
            else if (new String(commandCodes).indexOf(data.charAt(1)) == -1) {
                FileLogger.debug(logTag, "................... "+"It does not include a command as 2nd char");
            }
            else{
                // Only read answers get the content check; any other accepted letter passes once
                // the header checks succeed.
                if (data.charAt(1) == 'R') {
                    // Splitting "<R05.02,       1F4>" on dots gives "<R05" and "02,       1F4>".
                    // If the value itself holds a dot, as a stored decimal would, later pieces are
                    // ignored and only the second piece is inspected. An answer with nothing after
                    // the dot, like "<R05.>", leaves a piece of length 1, so charAt(2) throws and
                    // the catch returns false.
                    String[] broken_data = data.split("\\.");
                    // substring from 0 to the full length yields the whole piece, so
                    // command_content is the same text as broken_data[1], still ending in '>' when
                    // the value has no dot.
                    String command_content = broken_data[1].substring(0, broken_data[1].length());
                    // Position 2 holds the comma because the parameter id is written as two hex
                    // digits, as buildReadParamCommand and buildWriteParamCommand format it.
                    if (command_content.charAt(2) != ',') {
                        FileLogger.debug(logTag, "................... "+"The read param answer content does not have a , as 3rd char");
                        return fine;
                    }
                }
                // Reached for every accepted non-read answer and for read answers whose content
                // passed the comma check.
                fine = true;
            }
        } catch (Exception e) {
            // Logs the exception text; fine is still false here, so the caller gets false.
            FileLogger.error(logTag, "An error occurred while checking if the answer is fine: "+e.toString());
        }
        return fine;
    }

    /**
     * Builds a thermo frame from the "enable", "target" and "threshold" entries, each written as
     * two hex digits. Example: enable 1, target 37, threshold 2 and transaction id 0x0A give
     * "<T0A.01,25,02>", 14 bytes.
     */
    public static byte[] buildThermoCommand(HashMap<String, String> params){

        // Keys missing from the map leave their field at 0, so an empty map still produces a frame
        // with "00,00,00".
        int enable = 0;
        int target = 0;
        int thresh = 0;

        // Walks every entry once; keys other than the three known ones are ignored. A value that
        // is not a decimal integer makes Integer.parseInt throw NumberFormatException, which is
        // not caught here, so no frame is built.
        Iterator<Map.Entry<String, String>> mapIterator = params.entrySet().iterator();
        while (mapIterator.hasNext()) {
            Map.Entry<String, String> entry = mapIterator.next();
            if(entry.getKey().toString().equals("enable")) enable = Integer.parseInt(entry.getValue().toString());
            else if(entry.getKey().toString().equals("target")) target = Integer.parseInt(entry.getValue().toString());
            else if(entry.getKey().toString().equals("threshold")) thresh = Integer.parseInt(entry.getValue().toString());
        }

        // Every part is ASCII, so its UTF-8 byte length equals its character count and the offsets
        // below can be computed from part lengths.
        byte[] start_of_message = "<".getBytes(StandardCharsets.UTF_8);
        byte[] data_to_byte_set = "T".getBytes(StandardCharsets.UTF_8);
        // Drawn before any field is copied; the id is formatted as two uppercase hex digits, which
        // is the width isValidReadAnswer expects at indices 2 and 3.
        byte[] transaction_id = String.format("%02X", BLEMessageDispatcherService.nextTransactionId()).getBytes(StandardCharsets.UTF_8);
        byte[] first_comma = ".".getBytes(StandardCharsets.UTF_8);
        // %02X pads values 0 to 255 to exactly two digits; larger values give more digits, and the
        // array stays consistent because it is sized from the actual part lengths.
        byte[] first_param = String.format("%02X", enable).getBytes(StandardCharsets.UTF_8);
        byte[] second_comma = ",".getBytes(StandardCharsets.UTF_8);
        byte[] second_param = String.format("%02X", target).getBytes(StandardCharsets.UTF_8);
        byte[] third_comma = ",".getBytes(StandardCharsets.UTF_8);
        byte[] third_param = String.format("%02X", thresh).getBytes(StandardCharsets.UTF_8);
        byte[] end_of_message = ">".getBytes(StandardCharsets.UTF_8);
        // With two-digit fields the size is 1+1+2+1+2+1+2+1+2+1 = 14. Adding or removing a part
        // means changing this sum and every later copy offset together.
        byte[] message_by_byte = new byte[start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length + second_param.length + third_comma.length + third_param.length + end_of_message.length];
        // Each copy's destination offset is the sum of the lengths of all parts before it, so the
        // parts land back to back in frame order.
        System.arraycopy(start_of_message, 0, message_by_byte, 0, start_of_message.length);
        System.arraycopy(data_to_byte_set, 0, message_by_byte, start_of_message.length, data_to_byte_set.length);
        System.arraycopy(transaction_id, 0, message_by_byte, start_of_message.length + data_to_byte_set.length, transaction_id.length);
        System.arraycopy(first_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length, first_comma.length);
        System.arraycopy(first_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length, first_param.length);
        System.arraycopy(second_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length, second_comma.length);
        System.arraycopy(second_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length, second_param.length);
        System.arraycopy(third_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length + second_param.length, third_comma.length);
        System.arraycopy(third_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length + second_param.length + third_comma.length, third_param.length);
        System.arraycopy(end_of_message, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length  + second_param.length + third_comma.length + third_param.length, end_of_message.length);

        // Prints each byte as a decimal number to standard output, separately from FileLogger.
        for (byte b : message_by_byte) {
            System.out.println(b);
        }

        // Casting each byte to char rebuilds the text for the log only; this works because every
        // byte is ASCII, that is 0 to 127. The byte array, not this string, is what the method
        // returns.
        char[] message_char = new char[message_by_byte.length];
        for(int i = 0; i < message_char.length; i++){
            message_char[i] = (char)message_by_byte[i];
        }
        String message = new String(message_char);

        FileLogger.debug(logTag, "Manage thermo command: "+message);

        // Returns the frame bytes; the caller is responsible for sending them.
        return message_by_byte;
    }

    /**
     * Builds a read request "<R" + transaction id + "." + device parameter id in two hex digits +
     * ">". Example: index 12 with transaction id 0x05 maps to device id 2 and gives "<R05.02>", 8
     * bytes. Indexes with no mapping log an error and return null.
     */
    public static byte[] buildReadParamCommand(int id){
        // -1 marks "no mapping". Before the else branch, indexes below 11, negatives included,
        // become index + 0x30, so 5 becomes 0x35, and index 35 becomes 0x3F.
        int command_param_id = -1;
        byte[] command = null;
        // maps the app-side parameter index to the device parameter id
        if(id < 11 || id == 35) command_param_id = id == 35? 0x3F : id + 0x30;
        else {
            // Mapping for the remaining indexes: 11 to 22 become 1 to 12; 23 becomes 0x20; 24 to
            // 31 become index minus 9 (15 to 22) through four branches with the same formula; 32
            // to 34 become 0x3C to 0x3E; 36 to 39 become 0x17 to 0x1A; 40 to 51 become 0x40 to
            // 0x4B; 52 to 56 become 0xFB to 0xFF. Index 57 or higher keeps -1.
            // buildWriteParamCommand uses the same table, so a change here must be matched there.
            if (id < 23) command_param_id = id - 10;
            else if (id == 23) command_param_id = 0x20;
            else if (id < 26) command_param_id = id - 9;
            else if (id < 28) command_param_id = id - 9;
            else if (id < 30) command_param_id = id - 9;
            else if (id < 32) command_param_id = id - 9;
            else if (id == 32) command_param_id = 0x3C;
            else if (id == 33) command_param_id = 0x3D;
            else if (id == 34) command_param_id = 0x3E;
            else if (id == 36) command_param_id = 0x17;
            else if (id == 37) command_param_id = 0x18;
            else if (id == 38) command_param_id = 0x19;
            else if (id == 39) command_param_id = 0x1A;
            else if (id == 40) command_param_id = 0x40;
            else if (id == 41) command_param_id = 0x41;
            else if (id == 42) command_param_id = 0x42;
            else if (id == 43) command_param_id = 0x43;
            else if (id == 44) command_param_id = 0x44;
            else if (id == 45) command_param_id = 0x45;
            else if (id == 46) command_param_id = 0x46;
            else if (id == 47) command_param_id = 0x47;
            else if (id == 48) command_param_id = 0x48;
            else if (id == 49) command_param_id = 0x49;
            else if (id == 50) command_param_id = 0x4A;
            else if (id == 51) command_param_id = 0x4B;
            else if (id == 52) command_param_id = 0xFB;
            else if (id == 53) command_param_id = 0xFC;
            else if (id == 54) command_param_id = 0xFD;
            else if (id == 55) command_param_id = 0xFE;
            else if (id == 56) command_param_id = 0xFF;
        }
        // Only a mapped index reaches nextTransactionId, so an unmapped index uses no transaction
        // id.
        if(command_param_id != -1) {
            byte[] start_of_message = "<".getBytes(StandardCharsets.UTF_8);
            byte[] data_to_byte_set = "R".getBytes(StandardCharsets.UTF_8);
            byte[] transaction_id = String.format("%02X", BLEMessageDispatcherService.nextTransactionId()).getBytes(StandardCharsets.UTF_8);
            byte[] first_comma = ".".getBytes(StandardCharsets.UTF_8);
            // Every mapped id from 0x01 to 0xFF fits in the two digits that isValidReadAnswer
            // expects before the comma of the answer.
            byte[] first_param = String.format("%02X", command_param_id).getBytes(StandardCharsets.UTF_8);
            byte[] end_of_message = ">".getBytes(StandardCharsets.UTF_8);
            // 1+1+2+1+2+1 = 8 bytes for a two-digit parameter id.
            byte[] message_by_byte = new byte[start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + end_of_message.length];
            System.arraycopy(start_of_message, 0, message_by_byte, 0, start_of_message.length);
            System.arraycopy(data_to_byte_set, 0, message_by_byte, start_of_message.length, data_to_byte_set.length);
            System.arraycopy(transaction_id, 0, message_by_byte, start_of_message.length + data_to_byte_set.length, transaction_id.length);
            System.arraycopy(first_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length, first_comma.length);
            System.arraycopy(first_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length, first_param.length);
            System.arraycopy(end_of_message, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length, end_of_message.length);
            // Only this assignment makes command non-null, so the method returns null exactly when
            // no mapping was found.
            command = message_by_byte;

            // Prints each byte in decimal to standard output, as buildThermoCommand does,
            // separately from FileLogger.
            for (byte b : message_by_byte) {
                System.out.println(b);
            }

            // Rebuilds the frame as text for the two log lines below; every byte is ASCII, so the
            // char cast keeps each character.
            char[] message_char = new char[message_by_byte.length];
            for(int i = 0; i < message_char.length; i++){
                message_char[i] = (char)message_by_byte[i];
            }
            String message = new String(message_char);

            FileLogger.debug(logTag, "Read param command: "+message);
            // Logs the mapped id both in decimal and in the two-digit hex form that is placed in
            // the frame, which lets an index be matched to what was sent.
            FileLogger.debug(logTag, "READING PARAM: id = " +command_param_id + " ; formatted id = " + String.format("%02X", command_param_id) + " ; command = " + message);
        }
        else{
            // No frame and no transaction id in this case; the caller receives null and must check
            // for it.
            FileLogger.error(logTag, "The parameter id and/or value are/is not available.");
        }
        return command;
    }

    /**
     * Builds a spectrum request from the stored averages, exposition and gain, plus a fixed last
     * field of 1. With all defaults and transaction id 0x07 it gives "<S07.19,00FA,00,01>", 19
     * bytes.
     */
    public static byte[] buildSpectrumCommand(Context context){
        FileLogger.debug(logTag, "TESTING LED MANAGEMENT: Getting spectrum");
        // All settings are read from the app's private preference file, named by the
        // preference_file_key string resource.
        SharedPreferences methodSharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Defaults to 25 scans when nothing is stored.
        int averages = methodSharedPref.getInt(context.getResources().getString(R.string.average_shared_pref), 25);
        // Exposition is stored as a float and truncated toward zero, so 250.9 is sent as 250; the
        // default is 250.0.
        int exposition = (int) methodSharedPref.getFloat(context.getResources().getString(R.string.exposition_shared_pref), 250.0F);
        // The flag is inverted on the wire: a stored true, which is also the default, is sent as
        // 0, and false is sent as 1.
        int gain = methodSharedPref.getBoolean(context.getResources().getString(R.string.gain_shared_pref), true) ? 0 : 1;

        // Ethanol analysis overrides whatever averages value was stored with 80, written as "50".
        if(AppConstants.currentParameter.equals(AppConstants.ANALYSIS_ETHANOL)) {
            FileLogger.debug(logTag, "TEST_NEW_CALIBRATION : Setting scans to 80 since the param is Ethanol");
            averages = 80;
        }

        byte[] start_of_message = "<".getBytes(StandardCharsets.UTF_8);
        byte[] data_to_byte_set = "S".getBytes(StandardCharsets.UTF_8);
        // Drawn after the preferences are read, so one frame uses one id.
        byte[] transaction_id = String.format("%02X", BLEMessageDispatcherService.nextTransactionId()).getBytes(StandardCharsets.UTF_8);
        byte[] first_comma = ".".getBytes(StandardCharsets.UTF_8);
        // 25 is written as "19" and 80 as "50"; values above 255 give more than two digits.
        byte[] first_param = String.format("%02X", averages).getBytes(StandardCharsets.UTF_8);
        byte[] second_comma = ",".getBytes(StandardCharsets.UTF_8);
        // Four hex digits hold exposition values up to 65535; for example 250 is written as
        // "00FA".
        byte[] second_param = String.format("%04X", exposition).getBytes(StandardCharsets.UTF_8);
        byte[] third_comma = ",".getBytes(StandardCharsets.UTF_8);
        byte[] third_param = String.format("%02X", gain).getBytes(StandardCharsets.UTF_8);
        byte[] fourth_comma = ",".getBytes(StandardCharsets.UTF_8);
        // A fixed value of 1, written as "01", regardless of any setting.
        byte[] fourth_param = String.format("%02X", 1).getBytes(StandardCharsets.UTF_8);
        byte[] end_of_message = ">".getBytes(StandardCharsets.UTF_8);

        // With the usual widths the size is 1+1+2+1+2+1+4+1+2+1+2+1 = 19.
        byte[] message_by_byte = new byte[start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length + second_param.length + third_comma.length + third_param.length + fourth_comma.length + fourth_param.length + end_of_message.length];
        System.arraycopy(start_of_message, 0, message_by_byte, 0, start_of_message.length);
        System.arraycopy(data_to_byte_set, 0, message_by_byte, start_of_message.length, data_to_byte_set.length);
        System.arraycopy(transaction_id, 0, message_by_byte, start_of_message.length + data_to_byte_set.length, transaction_id.length);
        System.arraycopy(first_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length, first_comma.length);
        System.arraycopy(first_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length, first_param.length);
        System.arraycopy(second_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length, second_comma.length);
        System.arraycopy(second_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length, second_param.length);
        System.arraycopy(third_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length + second_param.length, third_comma.length);
        System.arraycopy(third_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length + second_param.length + third_comma.length, third_param.length);
        System.arraycopy(fourth_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length + second_param.length + third_comma.length + third_param.length, fourth_comma.length);
        System.arraycopy(fourth_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length + second_param.length + third_comma.length + third_param.length + fourth_comma.length, fourth_param.length);
        System.arraycopy(end_of_message, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length  + second_param.length + third_comma.length + third_param.length + fourth_comma.length + fourth_param.length, end_of_message.length);

        // Unlike the read and write builders, this one logs only the start message and not the
        // finished frame.
        return message_by_byte;
    }

    /**
     * Builds "<A" + transaction id + "." + result in hex + ">". Example: result 1 with transaction
     * id 0x0B gives "<A0B.1>", 7 bytes.
     */
    public static byte[] buildAcknowledgeCommand(int result){
        byte[] start_of_message = "<".getBytes(StandardCharsets.UTF_8);
        byte[] data_to_byte_set = "A".getBytes(StandardCharsets.UTF_8);
        byte[] transaction_id = String.format("%02X", BLEMessageDispatcherService.nextTransactionId()).getBytes(StandardCharsets.UTF_8);
        byte[] first_comma = ".".getBytes(StandardCharsets.UTF_8);
        // %01X uses as many digits as needed: 0 to 15 give one digit, while 16 gives "10" and
        // makes the frame one byte longer.
        byte[] first_param = String.format("%01X", result).getBytes(StandardCharsets.UTF_8);
        byte[] end_of_message = ">".getBytes(StandardCharsets.UTF_8);
        byte[] message_by_byte = new byte[start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length  + end_of_message.length];
        System.arraycopy(start_of_message, 0, message_by_byte, 0, start_of_message.length);
        System.arraycopy(data_to_byte_set, 0, message_by_byte, start_of_message.length, data_to_byte_set.length);
        System.arraycopy(transaction_id, 0, message_by_byte, start_of_message.length + data_to_byte_set.length, transaction_id.length);
        System.arraycopy(first_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length, first_comma.length);
        System.arraycopy(first_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length, first_param.length);
        System.arraycopy(end_of_message, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length , end_of_message.length);
        return message_by_byte;
    }

    /**
     * Builds an LED frame that sets the given LED to level 0. Example: ledId 2 with transaction id
     * 0x0C gives "<L0C.1,2,0000>", 14 bytes.
     */
    public static byte[] buildLedOffCommand(int ledId){
        // The log shows ledId + 1, so ledId 0 appears as LED 1 while the frame carries 0.
        FileLogger.debug(logTag, "TESTING LED MANAGEMENT: LEDS_FINGERPRINT: Setting LED "+(ledId+1)+" to 0");
        byte[] start_of_message = "<".getBytes(StandardCharsets.UTF_8);
        byte[] data_to_byte_set = "L".getBytes(StandardCharsets.UTF_8);
        byte[] transaction_id = String.format("%02X", BLEMessageDispatcherService.nextTransactionId()).getBytes(StandardCharsets.UTF_8);
        byte[] first_comma = ".".getBytes(StandardCharsets.UTF_8);
        // A constant field of 1, written as one hex digit before the LED number.
        byte[] first_param = String.format("%01X", 1).getBytes(StandardCharsets.UTF_8);
        // ledId is written in as few hex digits as it needs, which is one digit for 0 to 15.
        byte[] second_param = String.format("%01X", ledId).getBytes(StandardCharsets.UTF_8);
        // One comma array serves as both separators, which is why third_comma appears twice in the
        // size and in the copies.
        byte[] third_comma = ",".getBytes(StandardCharsets.UTF_8);
        // The level is always zero here, padded to the same four digits that buildLedCommand uses
        // for a real level.
        byte[] fourth_param = String.format("%04X", 0).getBytes(StandardCharsets.UTF_8);
        byte[] end_of_message = ">".getBytes(StandardCharsets.UTF_8);

        // 1+1+2+1+1+1+1+1+4+1 = 14 bytes when ledId is one hex digit.
        byte[] message_by_byte = new byte[start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + third_comma.length + second_param.length + third_comma.length + fourth_param.length  + end_of_message.length];
        System.arraycopy(start_of_message, 0, message_by_byte, 0, start_of_message.length);
        System.arraycopy(data_to_byte_set, 0, message_by_byte, start_of_message.length, data_to_byte_set.length);
        System.arraycopy(transaction_id, 0, message_by_byte, start_of_message.length + data_to_byte_set.length, transaction_id.length);
        System.arraycopy(first_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length, first_comma.length);
        System.arraycopy(first_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length, second_param.length);
        System.arraycopy(third_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length, third_comma.length);
        System.arraycopy(second_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + third_comma.length, second_param.length);
        // The offset terms are listed in a different order from the frame layout, but their sum is
        // still the position right after the LED number.
        System.arraycopy(third_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + third_comma.length + first_param.length + second_param.length, third_comma.length);
        System.arraycopy(fourth_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + third_comma.length + first_param.length + second_param.length + third_comma.length, fourth_param.length);
        System.arraycopy(end_of_message, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + third_comma.length + first_param.length + second_param.length + third_comma.length + fourth_param.length, end_of_message.length);

        return message_by_byte;
    }

    /**
     * The level comes from AppConstants.getLedValue as a decimal string and is sent as four hex
     * digits. An empty value returns null without drawing a transaction id, and a non-numeric
     * value throws NumberFormatException. Example: ledId 3 with value "500" and transaction id
     * 0x0D gives "<L0D.1,3,01F4>".
     */
    public static byte[] buildLedCommand(int ledId){

        // The level is looked up by LED index in AppConstants; the javadoc above states how empty
        // and non-numeric values are handled.
        String value = AppConstants.getLedValue(ledId);
        byte[] message_by_byte = null;

        // Logged before the empty check, so an unavailable value still appears here as the text it
        // had.
        FileLogger.debug(logTag, "TESTING LED MANAGEMENT: LEDS_FINGERPRINT: Setting LED "+(ledId+1)+" to "+value);

        // Only an empty string takes this branch; a null value goes to the else branch, where
        // Integer.parseInt(null) throws NumberFormatException.
        if("".equals(value)) {
            FileLogger.error(logTag, "The led value is not available.");
        }
        else {
            byte[] start_of_message = "<".getBytes(StandardCharsets.UTF_8);
            byte[] data_to_byte_set = "L".getBytes(StandardCharsets.UTF_8);
            // Reached only once a level is present, so an empty value uses no transaction id.
            byte[] transaction_id = String.format("%02X", BLEMessageDispatcherService.nextTransactionId()).getBytes(StandardCharsets.UTF_8);
            byte[] first_comma = ".".getBytes(StandardCharsets.UTF_8);
            byte[] first_param = String.format("%01X", 1).getBytes(StandardCharsets.UTF_8);
            byte[] second_param = String.format("%01X", ledId).getBytes(StandardCharsets.UTF_8);
            byte[] third_comma = ",".getBytes(StandardCharsets.UTF_8);
            byte[] fourth_param = String.format("%04X", Integer.parseInt(value)).getBytes(StandardCharsets.UTF_8);
            byte[] end_of_message = ">".getBytes(StandardCharsets.UTF_8);

            // Same layout and offsets as buildLedOffCommand, 14 bytes when the level fits in four
            // hex digits (up to 65535).
            message_by_byte = new byte[start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + third_comma.length + second_param.length + third_comma.length + fourth_param.length + end_of_message.length];
            System.arraycopy(start_of_message, 0, message_by_byte, 0, start_of_message.length);
            System.arraycopy(data_to_byte_set, 0, message_by_byte, start_of_message.length, data_to_byte_set.length);
            System.arraycopy(transaction_id, 0, message_by_byte, start_of_message.length + data_to_byte_set.length, transaction_id.length);
            System.arraycopy(first_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length, first_comma.length);
            System.arraycopy(first_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length, second_param.length);
            System.arraycopy(third_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length, third_comma.length);
            System.arraycopy(second_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + third_comma.length, second_param.length);
            System.arraycopy(third_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + third_comma.length + first_param.length + second_param.length, third_comma.length);
            System.arraycopy(fourth_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + third_comma.length + first_param.length + second_param.length + third_comma.length, fourth_param.length);
            System.arraycopy(end_of_message, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + third_comma.length + first_param.length + second_param.length + third_comma.length + fourth_param.length, end_of_message.length);
        }
        // Null when the level was empty; otherwise the frame.
        return message_by_byte;
    }

    /**
     * Builds "<W" + transaction id + "." + device parameter id in two hex digits + "," + payload +
     * ">". The payload is the stored value for the index, right-aligned to at least 10 characters.
     * Example: index 0 with led1 = 500 and transaction id 0x10 gives "<W10.30,       1F4>", 19
     * bytes. Index-to-id mapping matches buildReadParamCommand.
     */
    public static byte[] buildWriteParamCommand(int id, Context context){

        // Used in two phases: first it holds only the payload bytes, then the finished frame
        // replaces it. It stays null if no branch produced a payload.
        byte[] message_by_byte = null;
        int command_param_id = -1;

        // Same private preference file that buildSpectrumCommand reads.
        SharedPreferences methodSharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Stays empty for unmapped indexes; each branch overwrites it with the text to send.
        String value = "";
        if(id < 11 || id == 35) {
            // Indexes 0 to 10 read the ints stored as led1 to led11 and index 35 reads led12, each
            // defaulting to 0. A negative index yields an empty string, so the parse below fails.
            value = id == 35? methodSharedPref.getInt("led12", 0) + "" : id >= 0 ? methodSharedPref.getInt("led"+(1+id), 0) + "" : "";
            command_param_id = id == 35? 0x3F : id + 0x30;
            try {
                // The level is written in hex and left-padded with spaces to 10 characters; 500
                // becomes seven spaces followed by "1F4".
                value = String.format("%10X", Integer.parseInt(value));
                message_by_byte = value.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // A failed parse, such as from an empty string, is only printed; message_by_byte
                // stays null, so the method logs an error and returns null.
                e.printStackTrace();
            }
        }
        else {
            // Indexes 11 to 22 send six decimal constants, two indexes each, to device ids 1 to
            // 12.
            if (id < 23) {
                command_param_id = id - 10;
                // All six stored strings are parsed on every call in this range, falling back to
                // the AppConstants defaults when a key is missing. This happens outside any try,
                // so one non-numeric stored string makes every index from 11 to 22 throw
                // NumberFormatException out of the method.
                double[] b_constants = {Double.parseDouble(methodSharedPref.getString(context.getString(R.string.a1_shared_pref), ""+ AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[0])),
                                        Double.parseDouble(methodSharedPref.getString(context.getString(R.string.b1_shared_pref), ""+ AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[1])),
                                        Double.parseDouble(methodSharedPref.getString(context.getString(R.string.b2_shared_pref), ""+ AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[2])),
                                        Double.parseDouble(methodSharedPref.getString(context.getString(R.string.b3_shared_pref), ""+ AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[3])),
                                        Double.parseDouble(methodSharedPref.getString(context.getString(R.string.b4_shared_pref), ""+ AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[4])),
                                        Double.parseDouble(methodSharedPref.getString(context.getString(R.string.b5_shared_pref), ""+ AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[5]))};

                // each constant is sent in two parts of 10 characters
                if ((id - 11) % 2 == 0) {
                    // Odd indexes (11, 13 … 21) send the first 10 characters of the constant's
                    // Double.toString text. For example, index 11 with 0.123456789012 sends
                    // "0.12345678" to device id 1.
                    value = b_constants[(id - 11) / 2] + "";
                    if (value.length() >= 10)
                        value = value.substring(0, 10);
                } else {
                    // Even indexes (12 … 22) use the same constant as the index before, (12 - 12)
                    // / 2 = 0 for index 12, and send the text from character 10 onward. For
                    // 0.123456789012 that is "9012", padded to "      9012". A text of 10
                    // characters or fewer leaves this half empty, sent as ten spaces.
                    value = b_constants[(id - 12) / 2] + "";
                    if (value.length() >= 10)
                        value = value.substring(10, value.length());
                    else
                        value = "";
                }
                // %10s pads on the left but never truncates, so a second half longer than 10
                // characters gives a longer payload. The frame is sized from the payload's length,
                // so such a frame is still built whole.
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == 23) {
                // Device id 0x20 takes the stored exposition, truncated to an int, in hex; the
                // default 250 becomes eight spaces and "FA".
                command_param_id = 0x20;
                value = ((int) methodSharedPref.getFloat(context.getResources().getString(R.string.exposition_shared_pref), 250.0F)) + "";
                try {
                    value = String.format("%10X", Integer.parseInt(value));
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id < 26) {
                // Indexes 24 and 25 split the sensor serial number like the constants: 24 sends
                // characters 0 to 9 as device id 15 and 25 sends the rest as id 16. For example,
                // "SN0123456789AB" gives "SN01234567" and "      89AB".
                if(id == 24) {
                    command_param_id = 15;
                    // An unset serial defaults to an empty string, which is sent as ten spaces
                    // rather than treated as missing.
                    value = methodSharedPref.getString(context.getString(R.string.sensor_sn_shared_pref), "");
                    if (value.length() >= 10)
                        value = value.substring(0, 10);
                }
                else {
                    // Serials of 10 characters or fewer leave this second half empty.
                    command_param_id = 16;
                    value = methodSharedPref.getString(context.getString(R.string.sensor_sn_shared_pref), "");
                    if (value.length() >= 10)
                        value = value.substring(10, value.length());
                    else
                        value = "";
                }
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id < 28) {
                // Same two-part split for the product serial number, on device ids 17 and 18.
                if(id == 26) {
                    command_param_id = 17;
                    value = methodSharedPref.getString(context.getString(R.string.product_sn_shared_pref), "");
                    if (value.length() >= 10)
                        value = value.substring(0, 10);
                }
                else {
                    command_param_id = 18;
                    value = methodSharedPref.getString(context.getString(R.string.product_sn_shared_pref), "");
                    if (value.length() >= 10)
                        value = value.substring(10, value.length());
                    else
                        value = "";
                }
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id < 30) {
                // Same two-part split for the stored BLE MAC text, on device ids 19 and 20.
                if(id == 28) {
                    command_param_id = 19;
                    value = methodSharedPref.getString(context.getString(R.string.ble_mac_shared_pref), "");
                    if (value.length() >= 10)
                        value = value.substring(0, 10);
                }
                else {
                    command_param_id = 20;
                    value = methodSharedPref.getString(context.getString(R.string.ble_mac_shared_pref), "");
                    if (value.length() >= 10)
                        value = value.substring(10, value.length());
                    else
                        value = "";
                }
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id < 32) {
                // Same two-part split for the stored Wi-Fi MAC text, on device ids 21 and 22.
                if(id == 30) {
                    command_param_id = 21;
                    value = methodSharedPref.getString(context.getString(R.string.wifi_mac_shared_pref), "");
                    if (value.length() >= 10)
                        value = value.substring(0, 10);
                }
                else {
                    command_param_id = 22;
                    value = methodSharedPref.getString(context.getString(R.string.wifi_mac_shared_pref), "");
                    if (value.length() >= 10)
                        value = value.substring(10, value.length());
                    else
                        value = "";
                }
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == 32) {
                // 60 is 0x3C, the id the read mapping gives index 32.
                command_param_id = 60;
                // Falls back to AppConstants.defaultInternalPingInterval when nothing is stored,
                // so a missing value still sends text.
                value = methodSharedPref.getString(context.getResources().getString(R.string.internal_ping_interval_shared_pref), AppConstants.defaultInternalPingInterval);
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == 33) {
                command_param_id = 61;
                // Indexes 33 and 34 (device ids 61 and 62) and the later single-value indexes
                // default to an empty string, which is sent as ten spaces.
                value = methodSharedPref.getString(context.getResources().getString(R.string.reading_mode_shared_pref), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == 34) {
                command_param_id = 62;
                value = methodSharedPref.getString(context.getResources().getString(R.string.correction_constant_shared_pref), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == 36) {
                // Indexes 36 to 39 map to device ids 23 to 26, which are 0x17 to 0x1A, each
                // sending one stored string padded to 10 characters.
                command_param_id = 23;
                value = methodSharedPref.getString(context.getResources().getString(R.string.product_type_shared_pref), "");;
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == 37) {
                command_param_id = 24;
                value = methodSharedPref.getString(context.getResources().getString(R.string.hw_version_shared_pref), "");;
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == 38) {
                command_param_id = 25;
                value = methodSharedPref.getString(context.getResources().getString(R.string.min_app_version_to_interact_with_the_firmware_shared_pref), "");;
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == 39) {
                command_param_id = 26;
                value = methodSharedPref.getString(context.getResources().getString(R.string.current_installed_fw_version_shared_pref), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (id == 40) {
                // Indexes 40 to 51 map to device ids 64 to 75, which are 0x40 to 0x4B. They cover
                // four sets of a, b and c correction constants, each sent as stored text padded to
                // 10.
                command_param_id = 64;
                value = methodSharedPref.getString(context.getResources().getString(R.string.a_correction_constant_shared_pref), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (id == 41) {
                command_param_id = 65;
                value = methodSharedPref.getString(context.getResources().getString(R.string.b_correction_constant_shared_pref), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (id == 42) {
                command_param_id = 66;
                value = methodSharedPref.getString(context.getResources().getString(R.string.c_correction_constant_shared_pref), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (id == 43) {
                command_param_id = 67;
                value = methodSharedPref.getString(context.getResources().getString(R.string.a_correction_constant_shared_pref_2), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (id == 44) {
                command_param_id = 68;
                value = methodSharedPref.getString(context.getResources().getString(R.string.b_correction_constant_shared_pref_2), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (id == 45) {
                command_param_id = 69;
                value = methodSharedPref.getString(context.getResources().getString(R.string.c_correction_constant_shared_pref_2), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (id == 46) {
                command_param_id = 70;
                value = methodSharedPref.getString(context.getResources().getString(R.string.a_correction_constant_shared_pref_3), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (id == 47) {
                command_param_id = 71;
                value = methodSharedPref.getString(context.getResources().getString(R.string.b_correction_constant_shared_pref_3), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (id == 48) {
                command_param_id = 72;
                value = methodSharedPref.getString(context.getResources().getString(R.string.c_correction_constant_shared_pref_3), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (id == 49) {
                command_param_id = 73;
                value = methodSharedPref.getString(context.getResources().getString(R.string.a_correction_constant_shared_pref_4), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (id == 50) {
                command_param_id = 74;
                value = methodSharedPref.getString(context.getResources().getString(R.string.b_correction_constant_shared_pref_4), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (id == 51) {
                command_param_id = 75;
                value = methodSharedPref.getString(context.getResources().getString(R.string.c_correction_constant_shared_pref_4), "");
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (id == 52) {
                // Indexes 52 and 53 split the stored LED on timestamp text into two 10-character
                // halves on device ids 0xFB and 0xFC.
                command_param_id = 0xFB;
                value = methodSharedPref.getString(context.getString(R.string.timestamp_of_last_leds_turning_on), "");
                if (value.length() >= 10)
                    value = value.substring(0, 10);
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == 53) {
                // Timestamp text of 10 characters or fewer leaves this half empty, sent as ten
                // spaces.
                command_param_id = 0xFC;
                value = methodSharedPref.getString(context.getString(R.string.timestamp_of_last_leds_turning_on), "");
                if (value.length() >= 10)
                    value = value.substring(10, value.length());
                else
                    value = "";
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == 54) {
                // Indexes 54 and 55 split the LED off timestamp the same way on device ids 0xFD
                // and 0xFE.
                command_param_id = 0xFD;
                value = methodSharedPref.getString(context.getString(R.string.timestamp_of_last_leds_turning_off), "");
                if (value.length() >= 10)
                    value = value.substring(0, 10);
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == 55) {
                command_param_id = 0xFE;
                value = methodSharedPref.getString(context.getString(R.string.timestamp_of_last_leds_turning_off), "");
                if (value.length() >= 10)
                    value = value.substring(10, value.length());
                else
                    value = "";
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == 56) {
                // Index 56 sends one stored string on device id 0xFF with no split.
                command_param_id = 0xFF;
                value = methodSharedPref.getString(context.getResources().getString(R.string.app_that_managed_leds), "");;
                try {
                    value = String.format("%10s", value);
                    message_by_byte = value.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Both checks are needed: an unmapped index leaves the id at -1, and a failed parse leaves
        // a mapped id with no payload. In either case no frame and no transaction id are produced.
        if(command_param_id != -1 && message_by_byte != null) {
            byte[] start_of_message = "<".getBytes(StandardCharsets.UTF_8);
            byte[] data_to_byte_set = "W".getBytes(StandardCharsets.UTF_8);
            byte[] transaction_id = String.format("%02X", BLEMessageDispatcherService.nextTransactionId()).getBytes(StandardCharsets.UTF_8);
            byte[] first_comma = ".".getBytes(StandardCharsets.UTF_8);
            // Every mapped id from 0x01 to 0xFF fits in two hex digits, matching the read frame
            // for the same index.
            byte[] first_param = String.format("%02X", command_param_id).getBytes(StandardCharsets.UTF_8);
            byte[] second_comma = ",".getBytes(StandardCharsets.UTF_8);
            byte[] param_value = message_by_byte;
            byte[] end_of_message = ">".getBytes(StandardCharsets.UTF_8);
            // Size is 1+1+2+1+2+1 + payload length + 1, which is 19 for the usual 10-character
            // payload.
            message_by_byte = new byte[start_of_message.length + data_to_byte_set.length  + transaction_id.length + first_comma.length + first_param.length + second_comma.length + param_value.length  + end_of_message.length];
            System.arraycopy(start_of_message, 0, message_by_byte, 0, start_of_message.length);
            System.arraycopy(data_to_byte_set, 0, message_by_byte, start_of_message.length, data_to_byte_set.length);
            System.arraycopy(transaction_id, 0, message_by_byte, start_of_message.length + data_to_byte_set.length, transaction_id.length);
            System.arraycopy(first_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length, first_comma.length);
            System.arraycopy(first_param, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length, first_param.length);
            System.arraycopy(second_comma, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length, second_comma.length);
            // The payload is copied after the comma as is, so its padding spaces are part of the
            // frame.
            System.arraycopy(param_value, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length, param_value.length);
            System.arraycopy(end_of_message, 0, message_by_byte, start_of_message.length + data_to_byte_set.length + transaction_id.length + first_comma.length + first_param.length + second_comma.length + param_value.length, end_of_message.length);

            for (byte b : message_by_byte) {
                System.out.println(b);
            }

            char[] message_char = new char[message_by_byte.length];
            for(int i = 0; i < message_char.length; i++){
                message_char[i] = (char)message_by_byte[i];
            }
            String message = new String(message_char);

            // Logs the whole frame as text, padding spaces included, with the device id in
            // decimal.
            FileLogger.debug(logTag, "TESTTESTTEST Write param command having id "+command_param_id+" : "+message);
        }
        else{
            // Reached only when message_by_byte is still null, so the method returns null here.
            FileLogger.error(logTag, "The parameter id and/or value are/is not available.");
        }
        return message_by_byte;
    }

}
