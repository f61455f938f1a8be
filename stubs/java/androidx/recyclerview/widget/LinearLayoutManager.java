// Stand-in for androidx.recyclerview's LinearLayoutManager: selects the RecyclerView's vertical list layout.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
