package com.dravira.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.RingtonePreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;

import java.util.Locale;

public final class WidgetUtils {
	private WidgetUtils() {
	}

	/**
	 * convert dip to pixel
	 * 
	 * @param dips
	 * @param activity
	 * @return
	 */
	public static final int convertDipToPixel(final int dips,
			final Context activity) {

		int result;

		// Result is truncated; e.g. 10dp at density 1.5 gives 15px and 3dp at 1.5 gives 4px (4.5
		// truncated).
		result = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dips, activity.getResources().getDisplayMetrics());
		return result;
	}

	/**
	 * dynamically sets the height of the listview from the measured height of
	 * all its items
	 * 
	 * @param listView
	 */
	public static final void setListViewHeightBasedOnChildren(
			final ListView listView) {
		ListAdapter listAdapter;

		listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		int listItemCount = listAdapter.getCount(); // no. of items in the
													// listview
		for (int size = 0; size < listItemCount; size++) {
			View listItem = listAdapter.getView(size, null, listView);
			// Measuring with unspecified size (0, 0) gives each row its natural height, which may
			// differ from the laid-out height for rows that wrap or fill parent.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// One divider goes between each pair of rows, count - 1 in total, none for an empty adapter.
		params.height = totalHeight
				+ (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * workaround for the checked items count, which is not in the listview
	 * before API 11
	 * 
	 * @param lv
	 * @return
	 */
	public static final int getCheckedItemCount(final ListView lv) {
		// Before API 11 the count is made by checking each row's checked state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return lv.getCheckedItemCount();
		}

		int ctr = 0;
		for (int i = lv.getCount() - 1; i >= 0; i--) {
			if (lv.isItemChecked(i)) {
				ctr++;
			}
		}
		return ctr;
	}

	/**
	 * sets the summary value for the preference listed, this method also works
	 * recursively to handle the case of PreferenceGroup, which shows the
	 * collection details.
	 * 
	 * @param context
	 * @param ps
	 * @param spsCallback
	 */
	public static final void setSummaryAll(final Context context,
			final PreferenceGroup ps, SetPasswordSummary spsCallback) {
		Preference p;
		ListPreference lp;
		EditTextPreference ep;

		SharedPreferences sharedPrefs;

		for (int i = 0; i < ps.getPreferenceCount(); ++i) {
			p = ps.getPreference(i);
			if (p instanceof ListPreference) {
				lp = (ListPreference) p;

				if ((lp.getEntry() != null)
						&& (lp.getEntry().length() != 0)) {
					p.setSummary(lp.getEntry());
				}
			} else if (p instanceof EditTextPreference) {
				ep = (EditTextPreference) p;

				// Only an exact match of text plus password variation is masked; other flags on
				// the input type show the text in plain.
				if (ep.getEditText().getInputType() == (InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
					if (!TextUtils.isEmpty(ep.getText())) {
						if (spsCallback == null) {
							// Without a callback the summary is one '*' per character, so the
							// length is still shown.
							String mask = "";
							for (int n = 0; n < ep.getText().length(); n++) {
								mask += "*";
							}
							p.setSummary(mask);
						} else {
							p.setSummary(spsCallback.process(ep.getText()));
						}
					}
				} else {
					p.setSummary(ep.getText());
				}
			} else if (p instanceof RingtonePreference) {
				RingtonePreference rp = (RingtonePreference) p;

				String tone;
				sharedPrefs = rp.getSharedPreferences();
				tone = sharedPrefs.getString(rp.getKey(), null);

				if (tone != null) {
					Ringtone ring = RingtoneManager.getRingtone(context,
							Uri.parse(tone));

					// getRingtone returns null for an unknown URI, such as a stale tone.
					if (ring != null) rp.setSummary(ring.getTitle(context));
				}
			} else if (p instanceof TimePreference) {
				TimePreference tp = (TimePreference) p;

				// TimePreference is checked before the generic Preference branch, which would
				// otherwise read its value as a plain string.
				p.setSummary(tp.getTime());
			} else if (p instanceof CheckBoxPreference) {

			} else if (p instanceof PreferenceGroup) {
				// Nested groups and screens are handled by recursion with the same callback.
				setSummaryAll(context, (PreferenceGroup) p, spsCallback);

			} else if (p instanceof Preference) {
				sharedPrefs = p.getSharedPreferences();
				// This reads the value as a String; a preference stored as another type makes
				// getString throw.
				p.setSummary(sharedPrefs.getString(p.getKey(), null));
			}
		}
	}

	/**
	 * invoke this when preference got changed, this method will update the
	 * preference screen summary accordingly
	 * 
	 * @param pa
	 * @param prefs
	 * @param key
	 * @param spsCallback
	 */
	public static final void onSharedPreferenceChanged(PreferenceActivity pa,
			SharedPreferences prefs, String key, final SetPasswordSummary spsCallback) {
		Preference pref = pa.findPreference(key);

		if (pref instanceof ListPreference) {
			// Unlike setSummaryAll, an empty or null entry is written here, clearing the summary.
			pref.setSummary(((ListPreference) pref).getEntry());
		} else if (pref instanceof EditTextPreference) {
			EditTextPreference ep = (EditTextPreference) pref;
			if (ep.getEditText().getInputType() == (InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				if (!TextUtils.isEmpty(ep.getText())) {
					if (spsCallback == null) {
						String mask = "";
						for (int n = 0; n < ep.getText().length(); n++) {
							mask += "*";
						}
						pref.setSummary(mask);
					} else {
						pref.setSummary(spsCallback.process(ep.getText()));
					}
				}
			} else {
				pref.setSummary(ep.getText());
			}
		} else if (pref instanceof TimePreference) {
			pref.setSummary(((TimePreference) pref).getTime());
		}
	}

	/**
	 * change the device language on the fly
	 * 
	 * @param context
	 * @param locale
	 */
	public static final void setUserLocale(Context context, Locale locale) {
		// Sets the JVM default and this context's resources only; views already built keep their
		// text until recreated, e.g. via restartActivity.
		Locale.setDefault(locale);
		Configuration config = new Configuration(
				context.getResources().getConfiguration());
		config.locale = locale;
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * reopen the current activity
	 * 
	 * @param a
	 */
	public static final void restartActivity(Activity a) {
		Intent intent = new Intent(a, a.getClass());
		// CLEAR_TOP with NEW_TASK brings up a fresh instance while finish removes the current one;
		// NO_ANIMATION hides the switch.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		a.finish();
		a.startActivity(intent);
	}

	/**
	 * Set the background to the specified drawable. This method is compatible
	 * with all API regardless of the current SDK version.
	 * 
	 * @param v
	 * @param d
	 */
	public static final void setBackground(View v, Drawable d) {
		// < API 16
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackgroundDrawable(d);
		} else {
			v.setBackground(d);
		}
	}

	/**
	 * Hide software keyboard
	 * 
	 * @param a
	 *            : calling activity
	 * 
	 */
	public static final void hideSoftKeyboard(Activity a) {
		a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		InputMethodManager mgr = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusView = a.getCurrentFocus();
		if (focusView != null) {
			mgr.hideSoftInputFromWindow(focusView.getApplicationWindowToken(), 0);
		}
	}

	/**
	 * Hide the keyboard on touch. The view that fails to
	 * satisfy the if statement gets the keyboard hidden. 
	 * Usually a view that is both not an edittext and outside 
	 * the radius will cause the keyboard to be hidden.
	 * 
	 * @param a
	 * @param event
	 */
	public static final void hideKeyboardOnTouch(Activity a, MotionEvent event) {
		boolean touchConsumed = false;
		View currentView = a.getCurrentFocus();
		// With nothing focused no field holds the keyboard.
		if (currentView == null) return;

		// Needed to check if the touch band is around the view.
		int[] viewLocation = new int[2];
		currentView.getLocationOnScreen(viewLocation);
		int viewX1 = viewLocation[0];
		int viewY1 = viewLocation[1];
		int viewX2 = viewX1 + currentView.getWidth();
		int viewY2 = viewY1 + currentView.getHeight();

		// Strict comparisons treat a touch exactly on the edge as outside the view.
		if (event.getRawX() > viewX1 && event.getRawY() > viewY1
				&& event.getRawX() < viewX2 && event.getRawY() < viewY2) {
			touchConsumed = true;
		}

		// The keyboard stays up only when the focused view is an EditText and the touch lands
		// inside it.
		if (!(currentView instanceof EditText) || !touchConsumed) {
			hideSoftKeyboard(a);
		}
	}

	/**
	 * Offset to get the real position within ExpandableList
	 * 
	 * @param lv
	 * @param groupPos
	 * @param childPos
	 * @return
	 */
	public static final int getListViewPosition(ExpandableListView lv,
			int groupPos, int childPos) {
		return lv.getFlatListPosition(ExpandableListView
				.getPackedPositionForChild(groupPos, childPos));
	}

	/**
	 * Add horizontal scroll bar for tabs.
	 * This wraps the tab widget in a horizontal scroll view
	 * placed at the start of its parent linear layout
	 * 
	 * @param context
	 * @param tw
	 */
	public static final void addHorizontalScrollForTabWidget(
			final Context context, TabWidget tw) {
		// The tab widget's parent must be a LinearLayout, or the cast throws.
		LinearLayout ll = (LinearLayout) tw.getParent();

		HorizontalScrollView hs = new HorizontalScrollView(context);
		hs.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		// The scroll view is added before the widget is removed, then the widget is moved into it;
		// a view must leave its parent before addView on another.
		ll.addView(hs, 0);
		ll.removeView(tw);
		hs.addView(tw);

		hs.setHorizontalScrollBarEnabled(false);
	}

	/**
	 * Add horizontal scroll bar for tabs.
	 * This wraps the tab widget in a horizontal scroll view
	 * inside its parent linear layout
	 * 
	 * @param context
	 * @param tw
	 * @param afterLast
	 */
	public static final void addHorizontalScrollForTabWidget(
			final Context context, TabWidget tw, boolean afterLast) {
		LinearLayout ll = (LinearLayout) tw.getParent();

		HorizontalScrollView hs = new HorizontalScrollView(context);
		hs.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		
		// Add the scroll view first, or after the last child
		if (!afterLast) {
			ll.addView(hs, 0);
		} else {
			// Appending at getChildCount means the last slot while the widget is still counted
			// among the children.
			ll.addView(hs, ll.getChildCount());
		}
		
		ll.removeView(tw);
		hs.addView(tw);

		hs.setHorizontalScrollBarEnabled(false);
	}
	
	public static interface SetPasswordSummary {
		public String process(String password);
	}
}
