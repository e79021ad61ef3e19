/*
 * Static helpers shared by the screens: toasts, themed alert and progress dialogs, runtime
 * permission requests, a network check, input types, rounding and formatting, and a few view
 * utilities. Toasts go through one static currentToast, so each new message cancels the one before
 * it on every screen. Every AlertDialog built here uses the theme from
 * getAlertDialogThemeResource. requestPermissions checks the grants with hasPermissions and, when
 * an explanation is due, asks first through showConfirmDialog. The answer then reaches the
 * activity.
 */
package common.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.gsl_map_lib.Feature;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import app.ui.dialog.InfoDialog;

/**
 * Dialogs, toasts, permissions, network checks, input types and number formatting shared by the
 * screens.
 */
public class ConnectivityUtils {

    /**
     * One-argument callback: requestPermissions calls it with null, and showOptionsDialog calls it
     * with the clicked or cancelled dialog.
     */
    public interface Callback {
        void onHandle(Object o);
    }

    /**
     * Background work returns its result through onHandle; data loaders report through onResult.
     */
    public interface ResultCallback {
        /**
         * Both methods have defaults, so an implementation overrides only the one its caller uses;
         * onHandle gives null unless overridden.
         */
        default Object onHandle(Object o) {
            return null;
        }

        default void onResult(Object data, long requestId) {
        }
    }

    public interface PlotPolygonStyle {
        void onHandle(Feature plot);
    }

    /**
     * Reads the images of an HTML text from local files (a path or a file: URI).
     */
    public static class HtmlImageGetter implements Html.ImageGetter {
        /**
         * Used only to reach the resources that the BitmapDrawable is scaled with.
         */
        public Context context;

        public HtmlImageGetter(Context context) {
            this.context = context;
        }

        @Override
        public Drawable getDrawable(String source) {
            if (source == null) return null;
            String path = source.startsWith("file://") ? source.substring(7) : source;
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // decodeFile gives null for a missing or undecodable file, and then no drawable is
            // returned for that image.
            if (bitmap == null) return null;
            Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            // A drawable without bounds has no size in the text, so it gets the bitmap's intrinsic
            // size, which is density-scaled through the context's resources.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    }

    /**
     * A single static Jackson converter instance shared by every caller.
     */
    public static HttpMessageConverter<?> messageConverter = new MappingJackson2HttpMessageConverter();

    /**
     * Last toast shown by showMessage; it is kept so that the next call can cancel it before
     * showing its own.
     */
    private static Toast currentToast;

    /**
     * The one theme used by every AlertDialog built in this class and by applyDialogStyle.
     */
    public static Integer getAlertDialogThemeResource() {
        return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    /**
     * Stops at the first permission that is not granted; an empty array gives true because the
     * loop never runs.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Calls onGranted at once when every permission is held. Otherwise asks for them, after
     * explaining why (title, message) when the system says so; declining the explanation calls
     * onDenied. The answer reaches the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode,
                                          String title, String message, Callback onGranted, final Callback onDenied) {
        // ORed over the missing permissions only, so one permission that needs an explanation is
        // enough to show the dialog for all of them.
        boolean rationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        // When all permissions are held, onGranted runs at once with null and nothing is
        // requested, even if rationale was set.
        if (hasPermissions(activity, permissions)) {
            onGranted.onHandle(null);
        } else if (rationale) {
            // The dialog is not cancelable and has only OK and Cancel. OK makes the real request,
            // Cancel calls onDenied with null, and in that case no request is made.
            showConfirmDialog(activity, title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDenied.onHandle(null);
                }
            }, null, activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel), null,
                    false, null, null, null);
        } else {
            // With no explanation due, the request goes out directly, and its result comes only
            // through the activity's callback.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * getActiveNetworkInfo gives null when no network is active; that case and a network that is
     * not yet connected both give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Replaces the current toast with the text; a null context or text only hides the current one.
     */
    public static void showMessage(Context context, String text, Integer duration) {
        // The previous toast is cancelled before the null checks, so a call with null text still
        // hides it.
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
        if (context == null || text == null) return;
        // A null duration falls back to Toast.LENGTH_SHORT.
        currentToast = Toast.makeText(context, text, duration == null ? Toast.LENGTH_SHORT : duration);
        currentToast.show();
    }

    /**
     * Unlike the three-argument form, this one needs a non-null context, because getString is
     * called before showMessage checks for null.
     */
    public static void showMessage(Context context, int resId) {
        showMessage(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showErrorMessage(Context context, int resId) {
        showMessage(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    /**
     * The message is read with getText, so styling in the string resource survives; the title is
     * read with getString as plain text.
     */
    public static void showAlert(Context context, int titleRes, int messageRes) {
        showMessageDialog(context, context.getString(titleRes), context.getText(messageRes));
    }

    /**
     * The OK button has no listener and only closes the dialog.
     */
    public static void showMessageDialog(Context context, String title, CharSequence message) {
        new AlertDialog.Builder(context, getAlertDialogThemeResource())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A null titleRes gives a dialog without a title.
     */
    public static void showMessageDialog(Context context, CharSequence message, Integer titleRes) {
        showMessageDialog(context, titleRes == null ? null : context.getString(titleRes), message);
    }

    /**
     * Shows a dialog with a button for each text given; a button without listener just closes it.
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener positive,
                                         DialogInterface.OnClickListener negative,
                                         DialogInterface.OnClickListener neutral,
                                         String positiveText, String negativeText, String neutralText,
                                         boolean cancelable, DialogInterface.OnCancelListener onCancel,
                                         View view, Integer iconRes) {
        // Delegates with no dismiss listener.
        showConfirmDialog(context, title, message, positive, negative, neutral, positiveText, negativeText,
                neutralText, cancelable, onCancel, view, iconRes, null);
    }

    public static void showConfirmDialog(Context context, String title, CharSequence message,
                                         DialogInterface.OnClickListener positive,
                                         DialogInterface.OnClickListener negative,
                                         DialogInterface.OnClickListener neutral,
                                         String positiveText, String negativeText, String neutralText,
                                         boolean cancelable, DialogInterface.OnCancelListener onCancel,
                                         View view, Integer iconRes, DialogInterface.OnDismissListener onDismiss) {
        // A button is added only when its text is non-null. A listener whose text is null is
        // ignored, and a text whose listener is null gives a button that just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, getAlertDialogThemeResource());
        builder.setTitle(title);
        builder.setMessage(message);
        if (positiveText != null) builder.setPositiveButton(positiveText, positive);
        if (negativeText != null) builder.setNegativeButton(negativeText, negative);
        if (neutralText != null) builder.setNeutralButton(neutralText, neutral);
        if (view != null) builder.setView(view);
        if (iconRes != null) builder.setIcon(iconRes);
        // With cancelable false, back and outside taps do not close the dialog, so onCancel runs
        // only if something calls cancel on it.
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(onCancel);
        builder.setOnDismissListener(onDismiss);
        // The dialog is created and shown but not returned, so callers reach it only through the
        // listeners.
        builder.show();
    }

    /**
     * Like showConfirmDialog, with callbacks that receive the dialog.
     */
    public static void showOptionsDialog(Context context, String title, CharSequence message,
                                         Callback positive, Callback negative, Callback neutral,
                                         String positiveText, String negativeText, String neutralText,
                                         boolean cancelable, final Callback onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, getAlertDialogThemeResource());
        builder.setTitle(title);
        builder.setMessage(message);
        // Each Callback is wrapped by toClickListener; a null callback gives a button that just
        // closes the dialog.
        if (positiveText != null) builder.setPositiveButton(positiveText, toClickListener(positive));
        if (negativeText != null) builder.setNegativeButton(negativeText, toClickListener(negative));
        if (neutralText != null) builder.setNeutralButton(neutralText, toClickListener(neutral));
        builder.setCancelable(cancelable);
        // onCancel is wrapped only when given; otherwise the builder's cancel listener stays
        // unset.
        if (onCancel != null) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onCancel.onHandle(dialog);
                }
            });
        }
        builder.show();
    }

    /**
     * Null stays null, so the builder treats the button as close-only; otherwise the Callback gets
     * the DialogInterface, and the which argument is dropped.
     */
    private static DialogInterface.OnClickListener toClickListener(final Callback callback) {
        if (callback == null) return null;
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onHandle(dialog);
            }
        };
    }

    /**
     * Creates a progress dialog without showing it.
     */
    public static ProgressDialog createProgressDialog(Context context, CharSequence title, CharSequence message,
                                                      boolean indeterminate, boolean cancelable) {
        // The caller must show and later dismiss this dialog.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message,
                                                    boolean indeterminate, boolean cancelable) {
        // Shown at once; the caller keeps the returned dialog to dismiss it.
        return ProgressDialog.show(context, title, message, indeterminate, cancelable);
    }

    /**
     * Gives InfoDialog the same theme as the alert dialogs here.
     */
    public static void applyDialogStyle(InfoDialog.InfoDialogBuilder builder) {
        builder.theme = getAlertDialogThemeResource();
    }

    /**
     * Scrolls so that the target view's top sits just below a header of the given height.
     */
    public static void scrollToView(ScrollView scrollView, View target, int headerHeight) {
        // getTop is relative to the parent, so the tops are summed up the parent chain to get the
        // target's offset inside the scroll content. Example: a target at 40 inside a layout at
        // 300 gives 340; with a header of 100, the view scrolls to 240.
        int top = 0;
        View view = target;
        // The walk also stops at the first parent that is not a View, so a target outside
        // scrollView ends at its root and sums all offsets up to there.
        while (view != null && view != scrollView) {
            top += view.getTop();
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        // Math.max keeps a target that sits within the header's height from giving a negative
        // scroll; it scrolls to 0 instead.
        scrollView.smoothScrollTo(0, Math.max(0, top - headerHeight));
    }

    public static void tintDrawable(Context context, Drawable drawable, int colorRes, PorterDuff.Mode mode) {
        // mutate gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource.
        drawable.mutate().setColorFilter(ContextCompat.getColor(context, colorRes), mode);
    }

    public static void clearDrawableTint(Drawable drawable) {
        drawable.clearColorFilter();
    }

    public static void setIntegerInput(EditText editText) {
        // A number class without flags takes digits only, with no sign and no decimal separator.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public static void setDecimalInput(EditText editText) {
        // The decimal flag allows a separator; with no signed flag, negative values can't be
        // typed.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public static void setTextInput(EditText editText, boolean multiLine) {
        // The multi-line flag is ORed in only when asked for; otherwise the input is plain
        // single-line text.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | (multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
    }

    public static void configureEditText(EditText editText, boolean decimal) {
        if (decimal) setDecimalInput(editText);
        else setIntegerInput(editText);
    }

    /**
     * NaN and infinities are returned as they are, because BigDecimal.valueOf throws for them.
     * valueOf goes through Double.toString, so round(2.675, 2) gives 2.68, and HALF_UP rounds away
     * from zero: round(-1.5, 0) gives -2.0. A negative decimals value rounds to tens and above:
     * round(1234, -2) gives 1200.0.
     */
    public static double round(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * At most the given decimals, '.' as separator, no grouping: 2.5 gives "2.5", 1/3 gives "0.333".
     */
    public static String formatDecimal(double value, int decimals) {
        // The "0" pattern keeps at least one integer digit and adds no grouping, and US symbols
        // force '.' whatever the device locale is.
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMaximumFractionDigits(decimals);
        // HALF_UP is set explicitly because DecimalFormat rounds HALF_EVEN by default;
        // formatDecimal(0.125, 2) gives "0.13".
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    public static String getCurrentYear() {
        // The year comes from the default calendar, so it follows the device's time zone.
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }

    /**
     * True when the label's text does not fit: it is ellipsized or has more lines than shown, or,
     * when not laid out yet, is wider than the view.
     */
    public static boolean isTextCut(TextView textView) {
        // getLayout is null until the view has been laid out.
        Layout layout = textView.getLayout();
        if (layout == null) {
            // Before layout, getWidth is usually 0, so the available width is 0 or less and any
            // non-empty text counts as cut.
            int available = textView.getWidth() - textView.getTotalPaddingLeft() - textView.getTotalPaddingRight();
            return textView.getPaint().measureText(textView.getText().toString()) > available;
        }
        if (layout.getLineCount() > textView.getMaxLines()) return true;
        for (int i = 0; i < layout.getLineCount(); i++) {
            // A line with ellipsized characters has hidden text, even when the line count fits.
            if (layout.getEllipsisCount(i) > 0) return true;
        }
        return false;
    }
}
