package alert;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The app's one message box: the message and an OK button that closes it.
 */
public class AlertUtil {

    public static void showAlert(String message, Activity host) {
        new AlertDialog.Builder(host)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }
}
