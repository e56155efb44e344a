/*
 * Converts between Date values and the server's timestamp text, logging the failure and returning
 * null when the text does not parse.
 */
package vallelin.sdk.rest.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import vallelin.sdk.speech.LogglyLogger;

class ModelConstants {

    /**
     * Date and time followed by an RFC 822 zone offset such as +0100.
     */
    public static final String SERVER_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static String convertTime(Date timestamp) {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between callers.
        return new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US).format(timestamp);
    }

    public static Date convertTimeString(String timestamp) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US);
        Date date = null;

        try {
            date = format.parse(timestamp);
        } catch (ParseException e) {
            LogglyLogger logger = LogglyLogger.getInstance();
            String message = "Error parsing timestamp " + timestamp;
            int errorCode = LogglyLogger.LogEntry.NO_ERROR;
            LogglyLogger.LogBuilder entry = new LogglyLogger.LogBuilder();
            entry.errorCode = errorCode;
            entry.level = 5;
            logger.send(entry.setTag("RestClient").setMessage(message, e).build());
        }

        return date;
    }

}
