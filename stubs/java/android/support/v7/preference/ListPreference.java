// Stand-in for the support library's ListPreference: a tap opens the
// choices and the chosen value is written to the default shared preferences.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Arrays;

public class ListPreference extends Preference {
    CharSequence[] entries;
    CharSequence[] entryValues;
    String defaultValue;

    ListPreference(Context context) {
        super(context);
    }

    String getValue() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    /** Returns the entry shown for the current value. */
    public CharSequence getEntry() {
        int index = Arrays.asList(entryValues).indexOf(getValue());
        return index >= 0 ? entries[index] : null;
    }

    @Override
    void performClick() {
        int checked = Arrays.asList(entryValues).indexOf(getValue());
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes the value straight away, with no change listener call or summary
                        // refresh, unlike the support ListPreference.
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString(key, entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
