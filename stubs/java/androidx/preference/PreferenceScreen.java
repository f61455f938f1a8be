// Stand-in for androidx.preference's PreferenceScreen: the root preference holding the inflated entries.
package androidx.preference;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceScreen extends Preference {
    final List<Preference> children = new ArrayList<>();

    PreferenceScreen(Context context) {
        super(context);
    }

    public int getPreferenceCount() {
        return children.size();
    }

    public Preference getPreference(int index) {
        return children.get(index);
    }

    Preference find(CharSequence key) {
        for (Preference child : children) {
            // The search only descends into nested PreferenceScreen entries, since this stub has
            // no other group type.
            final Preference found = key.toString().equals(child.key) ? child
                    : child instanceof PreferenceScreen ? ((PreferenceScreen) child).find(key) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
