// Stand-in for androidx.preference's PreferenceFragmentCompat: a framework Fragment listing preferences inflated from XML.
package androidx.preference;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayDeque;

public abstract class PreferenceFragmentCompat extends Fragment {
    public static final String ARG_PREFERENCE_ROOT = "androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity());
        final Bundle args = getArguments();
        onCreatePreferences(savedInstanceState, args == null ? null : args.getString(ARG_PREFERENCE_ROOT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rows go into a LinearLayout with id android.R.id.list inside a ScrollView, not into a
        // RecyclerView as in androidx, and they are built once here, so a later
        // setPreferenceScreen does not change a view already made.
        final ScrollView scroll = new ScrollView(getActivity());
        final LinearLayout list = new LinearLayout(getActivity());
        list.setId(android.R.id.list);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        for (int i = 0; preferenceScreen != null && i < preferenceScreen.getPreferenceCount(); i++) {
            list.addView(preferenceScreen.getPreference(i).createView(list));
        }
        return scroll;
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        this.preferenceScreen = preferenceScreen;
    }

    public <T extends Preference> T findPreference(CharSequence key) {
        @SuppressWarnings("unchecked")
        final T found = preferenceScreen == null ? null : (T) preferenceScreen.find(key);
        return found;
    }

    /**
     * Inflates PreferenceScreen, Preference, SwitchPreference(Compat) and CheckBoxPreference elements
     * (with a nested intent) and shows the screen, or the nested screen named by key.
     */
    public void setPreferencesFromResource(int preferencesResId, String key) {
        final Context context = getActivity();
        final ArrayDeque<PreferenceScreen> screens = new ArrayDeque<>();
        PreferenceScreen root = null;
        Preference last = null;
        try (XmlResourceParser parser = getResources().getXml(preferencesResId)) {
            final AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.END_TAG && parser.getName().equals("PreferenceScreen")) {
                    screens.pop();
                } else if (type == XmlPullParser.START_TAG && parser.getName().equals("intent")) {
                    last.intent = Intent.parseIntent(getResources(), parser, attrs);
                } else if (type == XmlPullParser.START_TAG) {
                    final String tag = parser.getName();
                    // Any tag other than PreferenceScreen becomes a plain Preference, unlike
                    // androidx, which inflates the named class: a PreferenceCategory is a single
                    // row whose children join the enclosing screen, and list or text entries store
                    // nothing.
                    last = tag.equals("PreferenceScreen") ? new PreferenceScreen(context) : new Preference(context);
                    last.read(attrs, tag.startsWith("SwitchPreference") || tag.equals("CheckBoxPreference"));
                    last.attach(preferenceManager);
                    if (screens.isEmpty()) {
                        root = (PreferenceScreen) last;
                    } else {
                        screens.peek().children.add(last);
                    }
                    if (last instanceof PreferenceScreen) {
                        screens.push((PreferenceScreen) last);
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Cannot inflate preferences", e);
        }
        if (key != null) {
            final Preference nested = root.find(key);
            if (!(nested instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + key + " is not a PreferenceScreen");
            }
            root = (PreferenceScreen) nested;
        }
        setPreferenceScreen(root);
    }
}
