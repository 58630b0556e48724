/*
 * Turns integer error codes into ErrorCode objects. The codes 0, 7, 15, 23, 29, 36 and 42 map to
 * shared instances. Any other code logs a warning and gets a new instance. The message text comes
 * from ErrorCodeTable, with a generic text naming the number when the table does not know the
 * code.
 */
package errors;

import errorcodes.ErrorCodeTable;

import org.apache.poi.util.POILogFactory;
import org.apache.poi.util.POILogger;

public class ErrorCode {
    private static POILogger LOG = POILogFactory.getLogger(ErrorCode.class);

    private static final ErrorCode NO_ERROR = new ErrorCode(0);
    private static final ErrorCode CODE_7 = new ErrorCode(7);
    private static final ErrorCode CODE_15 = new ErrorCode(15);
    private static final ErrorCode CODE_23 = new ErrorCode(23);
    private static final ErrorCode CODE_29 = new ErrorCode(29);
    private static final ErrorCode CODE_36 = new ErrorCode(36);
    private static final ErrorCode CODE_42 = new ErrorCode(42);

    private final int code;

    private ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Each listed code returns the same instance on every call, so == works between them. An
     * unlisted code such as 8 creates a new object on each call, so codes should be compared with
     * getCode.
     */
    public static ErrorCode fromCode(int code) {
        switch (code) {
            case 0:
                return NO_ERROR;
            case 7:
                return CODE_7;
            case 15:
                return CODE_15;
            case 23:
                return CODE_23;
            case 29:
                return CODE_29;
            case 36:
                return CODE_36;
            case 42:
                return CODE_42;
            default:
                LOG.log(5, "Warning - unexpected error code (" + code + ")");
                return new ErrorCode(code);
        }
    }

    public int getCode() {
        return this.code;
    }

    /**
     * For a code that ErrorCodeTable does not know, such as 8, the result is "unknown error code
     * (8)".
     */
    public String getMessage() {
        if (ErrorCodeTable.isKnownCode(this.code))
            return ErrorCodeTable.getText(this.code);
        return "unknown error code (" + this.code + ")";
    }

    @Override
    public String toString() {
        // For example: "errors.ErrorCode [unknown error code (8)]".
        return (new StringBuffer(64)).append(getClass().getName()).append(" [").append(getMessage()).
                append("]").toString();
    }
}
