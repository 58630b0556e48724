package app.analysis;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Board and network communication state and helpers. BoardCommands is the same class under
 * another name; its callers use this one.
 */
public class NetworkCommUtils {

    // ---- start, storage and log ----

    // ---- data layer ----
    /** Spectrum types, kept in StepResult.getX(). */
    public static final String spectrumTypeDark = "Dark";
    public static final String spectrumTypeRef = "Ref";
    public static final String spectrumTypeBlank = "Blank";

    // ---- board commands ----

    /** True while a dispatcher runs a command; shared by all dispatchers. */
    public static volatile boolean busy = false;

    /**
     * Asks the running dispatcher for a board command: the local broadcast NEW_COMMAND with the
     * command type, its parameters and who asks. Every caller passes null as content.
     */
    public static void broadcastNewCommand(Context context, String type, HashMap<?, ?> params,
                                           String content, String requestor) {
        Intent intent = new Intent("NEW_COMMAND");
        intent.putExtra("NEW_COMMAND_TYPE", type);
        intent.putExtra("NEW_COMMAND_PARAMS", params);
        intent.putExtra("NEW_COMMAND_REQUESTOR", requestor);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // ---- background services ----

    /** Set by InternetConnectionMonitorService: true while the internet is reachable. */
    public static volatile boolean connected = false;

    /** HTTP connect timeout of the licence service requests, in ms. */
    public static int connectTimeout = 10000;
    /** HTTP read timeout of the licence service requests, in ms. */
    public static int setupTimeout = 15000;
    /** HTTP connect timeout of the backup service requests, in ms. */
    public static int waitTimeout = 20000;
    /** HTTP read timeout of the backup service requests, in ms. */
    public static int waitTimeoutAlt = 60000;

    /**
     * The encoding of the request and reply bodies that the app and the licence and backup
     * services share: AES/ECB/PKCS5Padding with a fixed key, then Base64 without line breaks.
     */
    private static final String CIPHER = "AES/ECB/PKCS5Padding";
    private static final byte[] CIPHER_KEY = "SmartAnalysisKey".getBytes(StandardCharsets.UTF_8);

    public static String encryptString(String plain) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CIPHER_KEY, "AES"));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decryptString(String encoded) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CIPHER_KEY, "AES"));
            byte[] decrypted = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- area home ----

    // ---- area ble ----
    /** Port of the board's socket (host AppConstants.boardHost), used by MessageDispatcherService. */
    public static int defaultPort = 5000;
    /** LED answers counted in the current series: like over BLE, the LED command is delivered once all ledCount LEDs answered. */
    private static int ledAnswers = 0;

    /**
     * The socket path of a board command (MessageDispatcherService): sets busy, sends the command
     * frame (BleCommandBuilder) to AppConstants.boardHost:defaultPort, waits for the answer frame
     * "<Xtt.content>" with the same transaction id, then broadcasts MESSAGE_DELIVERED with the
     * extras of BLEMessageDispatcherService and clears busy. A socket that cannot be opened gives
     * SOCKET_ERROR; no answer, a wrong one or a command without a frame gives COMMUNICATION_ERROR.
     */
    public static void sendMessageAndWait(final Context context, final String type, final HashMap<String, String> params,
                                          String content, final String requestor) {
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("MESSAGE_DELIVERED");
                byte[] frame = null;
                try {
                    if ("spectrum".equals(type) || "spectrum_kinetics".equals(type)) {
                        frame = ble.command.BleCommandBuilder.buildSpectrumCommand(context);
                    } else if ("thermo_control".equals(type)) {
                        frame = ble.command.BleCommandBuilder.buildThermoCommand(params);
                    } else if ("led_management_on".equals(type)) {
                        frame = ble.command.BleCommandBuilder.buildLedCommand(Integer.parseInt(params.get("parameter_id")));
                    } else if ("led_management_off".equals(type)) {
                        frame = ble.command.BleCommandBuilder.buildLedOffCommand(Integer.parseInt(params.get("parameter_id")));
                    } else if ("read_parameters".equals(type)) {
                        frame = ble.command.BleCommandBuilder.buildReadParamCommand(Integer.parseInt(params.get("parameter_id")));
                    } else if ("write_parameters".equals(type)) {
                        frame = ble.command.BleCommandBuilder.buildWriteParamCommand(Integer.parseInt(params.get("parameter_id")), context);
                    } else if ("switch_between_hamamatsu_and_280".equals(type)) {
                        frame = ble.command.BleCommandBuilder.buildAcknowledgeCommand(Integer.parseInt(params.get("parameter_id")));
                    }
                } catch (Exception e) {
                    FileLogger.error("NetworkCommUtils", "SOCKET - cannot build the " + type + " command: " + e.getMessage());
                }
                if (frame == null) {
                    FileLogger.error("NetworkCommUtils", "SOCKET - no frame for the command " + type);
                    putCommunicationError(intent, type, params, requestor);
                } else {
                    String sent = new String(frame, StandardCharsets.UTF_8);
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(AppConstants.boardHost, defaultPort), connectTimeout);
                    } catch (IOException e) {
                        FileLogger.error("NetworkCommUtils", "SOCKET - cannot connect to " + AppConstants.boardHost + ":" + defaultPort + ": " + e.getMessage());
                        intent.putExtra("MESSAGE_TYPE_DELIVERED", "SOCKET_ERROR");
                        intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                        closeQuietly(socket);
                        busy = false;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        return;
                    }
                    try {
                        socket.setSoTimeout(waitTimeout);
                        socket.getOutputStream().write(frame);
                        socket.getOutputStream().flush();
                        FileLogger.debug("NetworkCommUtils", "SOCKET - sent " + sent);
                        InputStream in = socket.getInputStream();
                        StringBuilder answer = new StringBuilder();
                        int c;
                        while ((c = in.read()) != -1) {
                            answer.append((char) c);
                            if (c == '>') break;
                        }
                        String received = answer.toString().trim();
                        FileLogger.debug("NetworkCommUtils", "SOCKET - received " + received);
                        // the answer repeats the command's transaction id (characters 2-3)
                        if (!received.startsWith("<") || !received.endsWith(">") || received.length() < 5
                                || !received.substring(2, 4).equalsIgnoreCase(sent.substring(2, 4))) {
                            putCommunicationError(intent, type, params, requestor);
                        } else {
                            int dot = received.indexOf('.');
                            String answerContent = dot == -1 ? "" : received.substring(dot + 1, received.length() - 1);
                            if ((("led_management_on".equals(type) || "led_management_off".equals(type)))) {
                                if ("0".equals(params.get("parameter_id"))) ledAnswers = 0;
                                ledAnswers++;
                                if (ledAnswers < AppConstants.ledCount) {
                                    busy = false;
                                    return;
                                }
                            }
                            intent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                            intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                            intent.putExtra("content", answerContent);
                            if ("spectrum".equals(type) || "spectrum_kinetics".equals(type)) {
                                String readValues = "";
                                for (String value : answerContent.split(",")) {
                                    readValues += ("".equals(readValues) ? "" : ",") + Long.parseLong(value.trim(), 16);
                                }
                                intent.putExtra("READ_VALUES", readValues);
                            } else if ("read_parameters".equals(type)) {
                                String[] parameter = answerContent.split(",", 2);
                                intent.putExtra("parameter_id", Integer.parseInt(parameter[0], 16));
                                intent.putExtra("parameter_value", parameter.length > 1 ? parameter[1].replaceAll("\\s+", "") : "");
                            } else if ("switch_between_hamamatsu_and_280".equals(type)) {
                                intent.putExtra("switched_status", answerContent);
                            }
                        }
                    } catch (Exception e) {
                        FileLogger.error("NetworkCommUtils", "SOCKET - no answer to " + sent + ": " + e.getMessage());
                        putCommunicationError(intent, type, params, requestor);
                    } finally {
                        closeQuietly(socket);
                    }
                }
                busy = false;
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }).start();
    }

    private static void putCommunicationError(Intent intent, String type, HashMap<String, String> params, String requestor) {
        intent.putExtra("MESSAGE_TYPE_DELIVERED", "COMMUNICATION_ERROR");
        intent.putExtra("COMMUNICATION_ERROR_COMMAND", type);
        intent.putExtra("COMMUNICATION_ERROR_COMMAND_PARAMS", params);
        intent.putExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR", requestor);
        intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            FileLogger.error("NetworkCommUtils", "SOCKET - close: " + e.getMessage());
        }
    }

    /**
     * The firmware upload (OTA) once the board accepted the update control: the file at path is
     * sent whole over the board's socket (AppConstants.boardHost:defaultPort). The board reports
     * the progress through its update status characteristic.
     */
    public static void sendFirmware(final Context context, final String path, final String tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    byte[] firmware = Files.readAllBytes(new File(path).toPath());
                    socket.connect(new InetSocketAddress(AppConstants.boardHost, defaultPort), connectTimeout);
                    socket.getOutputStream().write(firmware);
                    socket.getOutputStream().flush();
                    FileLogger.debug(tag, "SOCKET - firmware " + path + " sent (" + firmware.length + " bytes)");
                } catch (Exception e) {
                    FileLogger.error(tag, "SOCKET - ERROR sending the firmware " + path + ": " + e.getMessage());
                }
            }
        }).start();
    }

    // ---- area users ----
    /** HTTP connect timeout of the OAuth token requests, in ms. */
    public static int maxTimeout = 30000;
    /** HTTP read timeout of the OAuth token requests, in ms. */
    public static int maxTimeoutAlt = 30000;

    // ---- area selection ----

    // ---- area executor ----

    // ---- area numerical ----
    /** The running timers of the numerical analysis save their progress every saveIntervalMs. */
    public static int saveIntervalMs = 10000;
    /** Interval of the kinetics spectra taken while a reading timer runs (ms). */
    public static int sendTimeout = 10000;

    // ---- area resume ----

    // ---- area history ----
    /** A sync with the backup microservice was asked for; the history starts it when shown. */
    public static volatile boolean isDbSyncRequested = false;

    // ---- area account ----

    // ---- area engineering ----

    // ---- area colour ----
    /** Type (StepResult x) of a sample spectrum read by the colour blocks. */
    public static final String spectrumTypeSample = "Sample";

    // ---- area charts ----
}
