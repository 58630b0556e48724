package errorcodes;

/**
 * The spreadsheet error codes and their texts (as in Excel's BIFF format).
 */
public class ErrorCodeTable {

    public static boolean isKnownCode(int code) {
        return getText(code) != null;
    }

    /** The text of a known code, or null. */
    public static String getText(int code) {
        switch (code) {
            case 0:
                return "#NULL!";
            case 7:
                return "#DIV/0!";
            case 15:
                return "#VALUE!";
            case 23:
                return "#REF!";
            case 29:
                return "#NAME?";
            case 36:
                return "#NUM!";
            case 42:
                return "#N/A";
            default:
                return null;
        }
    }
}
