/*
 * Exercises the library's widgets and helpers on a Robolectric host activity with native graphics,
 * so text layout and bitmaps are really computed. CustomFontTextView is measured to read the
 * letter-gap spans it draws, ActionEditText is compared with EditText on IME flags, and the date
 * and time picker fragments report back through the Host callbacks. TimePreference and
 * WidgetUtils.setSummaryAll are driven on a bare PreferenceActivity, and ImageUtils is checked on
 * sample, resize and PNG output sizes. Dialog tests rely on show() running fragment transactions
 * at once and on ok() idling the main looper so posted callbacks have run before asserting.
 */
package com.dravira.common.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dravira.common.R;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The library's widgets and helpers, used as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    /** An activity using the pickers, as the app's calendar views do. */
    public static class Host extends FragmentActivity
            implements DatePickerFragment.OnDateSetCallback, TimePickerFragment.OnTimeSetCallback {
        /**
         * The last callback's arguments, formatted by Arrays.toString so tests compare one string.
         */
        String picked;

        @Override
        public void onDateSet(int id, int year, int month, int day) {
            picked = Arrays.toString(new int[] {id, year, month, day});
        }

        @Override
        public void onTimeSet(int id, int hour, int minute) {
            picked = Arrays.toString(new int[] {id, hour, minute});
        }
    }

    /**
     * An empty activity that only hosts a preference screen.
     */
    public static class Settings extends PreferenceActivity {}

    private Host host;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so fragments can be shown
        // on it.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, including those posted by dialog button
        // clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gap spans of the text on screen, which must be "abc" spaced out. */
    private static ScaleXSpan[] gaps(CustomFontTextView view) {
        // -2 is WRAP_CONTENT; the view needs layout params before it is measured.
        view.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        // Width is exactly 2000 px, and a height spec of 0 means UNSPECIFIED, so the text is laid
        // out on one line.
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), 0);
        // The layout holds the text as drawn, which differs from what getText returns.
        Spanned shown = (Spanned) view.getLayout().getText();
        assertEquals("a\u00A0b\u00A0c", shown.toString());
        ScaleXSpan[] spans = shown.getSpans(0, shown.length(), ScaleXSpan.class);
        assertEquals(2, spans.length);
        assertEquals(3, shown.getSpanStart(spans[1]));
        return spans;
    }

    @Test
    public void textWidgetsSpaceLettersAndKeepTheEnterAction() {
        CustomFontTextView view = new CustomFontTextView(host);
        view.setText("abc");
        assertEquals("abc", view.getText().toString());
        // With no kerning set, each gap is scaled to 0.1; kerning 9 gives 1 and kerning 4 from XML
        // gives 0.5.
        assertEquals(0.1f, gaps(view)[0].getScaleX(), 1e-6);
        view.setKerning(9);
        assertEquals(1f, gaps(view)[1].getScaleX(), 1e-6);
        // Spacing changes only the drawn text; getText still returns the plain letters.
        assertEquals("abc", view.getText().toString());

        // Kerning is given here as an XML attribute instead of through setKerning.
        view = new CustomFontTextView(host, Robolectric.buildAttributeSet().addAttribute(R.attr.kerning, "4").build());
        view.setText("abc");
        assertEquals(0.5f, gaps(view)[0].getScaleX(), 1e-6);
        view.setText(null); // clears it, as for any text view
        assertEquals("", view.getText().toString());

        // A touch while nothing has focus leaves the keyboard alone
        assertNull(host.getCurrentFocus());
        WidgetUtils.hideKeyboardOnTouch(host, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));

        // ActionEditText keeps the IME action of a multi-line field, which EditText hides
        assertTrue(noEnterAction(new EditText(host)) != 0);
        assertEquals(0, noEnterAction(new ActionEditText(host)));
    }

    /**
     * Returns the IME_FLAG_NO_ENTER_ACTION bit after a multi-line field fills an EditorInfo, so 0
     * means the enter action is kept.
     */
    private static int noEnterAction(EditText field) {
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        EditorInfo info = new EditorInfo();
        field.onCreateInputConnection(info);
        return info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION;
    }

    /**
     * The picker gets 10 March 2024, 09:05 (months count from 0) and id 7, which come back in
     * every callback.
     */
    private DialogInterface show(DialogFragment picker) {
        Bundle args = new Bundle();
        args.putSerializable("calendar", new GregorianCalendar(2024, 2, 10, 9, 5));
        args.putInt("id", 7);
        picker.setArguments(args);
        picker.show(host.getSupportFragmentManager(), "picker");
        // Running the pending transaction now creates the dialog, so getDialog does not return
        // null.
        host.getSupportFragmentManager().executePendingTransactions();
        return picker.getDialog();
    }

    /**
     * Clicks OK, then idles so the fragment's result has reached the Host before the test reads
     * it.
     */
    private void ok(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pickersHandThePickedDateAndTimeToTheActivity() {
        DialogInterface date = show(new DatePickerFragment());
        ((DatePickerDialog) date).updateDate(2025, 0, 31);
        ok(date);
        assertEquals("[7, 2025, 0, 31]", host.picked);

        DialogInterface time = show(new TimePickerFragment());
        // Left untouched, the time dialog returns the 09:05 from the arguments.
        ok(time);
        assertEquals("[7, 9, 5]", host.picked);
        // A new fragment is used for the second pick, since the first has already been dismissed.
        time = show(new TimePickerFragment());
        ((TimePickerDialog) time).updateTime(17, 45);
        ok(time);
        assertEquals("[7, 17, 45]", host.picked);
    }

    /**
     * Searches the view tree depth first and returns the first TimePicker found, or null.
     */
    private static TimePicker findPicker(View view) {
        if (view instanceof TimePicker) return (TimePicker) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TimePicker found = findPicker(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void timePreferenceStoresThePickedTimeAndSummariesShowValues() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceManager().createPreferenceScreen(settings);
        settings.setPreferenceScreen(screen);
        TimePreference wake = new TimePreference(settings, Robolectric.buildAttributeSet().build());
        wake.setKey("wake");
        // When the preference is added to the screen, the default "08:05" becomes its time.
        wake.setDefaultValue("08:05");
        screen.addPreference(wake);
        assertEquals("08:05", wake.getTime());

        // Position 0 is the first preference, wake, so this opens its dialog.
        screen.onItemClick(null, null, 0, 0); // the user taps the preference
        TimePicker picker = findPicker(wake.getDialog().getWindow().getDecorView());
        // The picker opens on the stored time, hour 8.
        assertEquals(8, picker.getHour());
        picker.setHour(17);
        picker.setMinute(30);
        ok(wake.getDialog());
        assertEquals("17:30", wake.getTime());
        // The time is stored in the screen's shared preferences under the preference key as HH:mm.
        assertEquals("17:30", screen.getSharedPreferences().getString("wake", null));

        // A stored tone that no longer resolves leaves its summary empty
        RingtonePreference tone = new RingtonePreference(settings);
        tone.setKey("tone");
        screen.addPreference(tone);
        // A media URI that resolves to no ringtone.
        screen.getSharedPreferences().edit().putString("tone", "content://media/internal/audio/media/999").commit();

        WidgetUtils.setSummaryAll(settings, screen, null);
        assertEquals("17:30", wake.getSummary());
        assertNull(tone.getSummary());
    }

    @Test
    public void imageUtilsSampleScaleAndEncode() throws Exception {
        // 48x48 icon asked for 10x10: sampled by 4, the largest power of 2 keeping both sides above 10
        Bitmap sampled = ImageUtils.decodeSampledBitmapFromResource(host, host.getResources(),
                R.drawable.ic_stat_notify_icon, 10, 10, false);
        // 48 sampled by 4 gives 12.
        assertEquals(12, sampled.getHeight());
        Bitmap fitted = ImageUtils.resizeToFit(Bitmap.createBitmap(600, 2000, Bitmap.Config.ARGB_8888), 400, 800);
        // 600x2000 must fit 400x800: height limits the scale to 800/2000 = 0.4, so the width
        // becomes 600 × 0.4 = 240.
        assertEquals(240, fitted.getWidth());
        assertEquals(800, fitted.getHeight());

        byte[] png = ImageUtils.toByteArray(sampled, Bitmap.CompressFormat.PNG);
        // The PNG bytes decode back to a bitmap of the same width, 12.
        assertEquals(12, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }
}
