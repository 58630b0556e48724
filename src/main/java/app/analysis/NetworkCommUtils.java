package app.analysis;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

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
    public static void broadcastNewCommand(android.content.Context context, String type, java.util.HashMap<?, ?> params,
                                           String content, String requestor) {
        android.content.Intent intent = new android.content.Intent("NEW_COMMAND");
        intent.putExtra("NEW_COMMAND_TYPE", type);
        intent.putExtra("NEW_COMMAND_PARAMS", params);
        intent.putExtra("NEW_COMMAND_REQUESTOR", requestor);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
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

    // ---- area users ----

    // ---- area selection ----

    // ---- area executor ----

    // ---- area numerical ----

    // ---- area resume ----

    // ---- area history ----

    // ---- area account ----

    // ---- area engineering ----

    // ---- area colour ----

    // ---- area charts ----
}
