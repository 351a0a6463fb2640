// Stand-in for the support library's PreferenceManager: reads the default shared
// preferences and inflates a preference screen from XML.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class PreferenceManager {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public PreferenceScreen preferenceScreen;

    PreferenceManager() {
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Inflates the preference XML into a screen. */
    public PreferenceScreen inflateFromResource(Context context, int xmlRes, PreferenceScreen root) {
        // Only tags ending in ListPreference are read, into one flat new screen, and the root
        // argument is ignored; the library inflates every preference type and merges it into the
        // given root.
        PreferenceScreen screen = new PreferenceScreen(context);
        Resources res = context.getResources();
        try (XmlResourceParser parser = res.getXml(xmlRes)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().endsWith("ListPreference")) {
                    ListPreference list = new ListPreference(context);
                    list.key = parser.getAttributeValue(ANDROID_NS, "key");
                    list.title = text(res, parser, "title");
                    list.summary = text(res, parser, "summary");
                    list.defaultValue = String.valueOf(text(res, parser, "defaultValue"));
                    list.entries = res.getTextArray(parser.getAttributeResourceValue(ANDROID_NS, "entries", 0));
                    list.entryValues = res.getTextArray(parser.getAttributeResourceValue(ANDROID_NS, "entryValues", 0));
                    screen.children.add(list);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot inflate preferences", e);
        }
        return screen;
    }

    private static CharSequence text(Resources res, XmlResourceParser parser, String name) {
        int id = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
        return id != 0 ? res.getText(id) : parser.getAttributeValue(ANDROID_NS, name);
    }
}
