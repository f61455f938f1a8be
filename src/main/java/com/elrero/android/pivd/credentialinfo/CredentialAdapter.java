/*
 * Backs a RecyclerView list of credentials grouped under an active-credentials header and an
 * expired-credentials header, where a long press selects one row. The adapter copies the given
 * TreeSet and flattens it with rebuildItems into the items list. Positions in that list drive both
 * the view types and selectedIndex. Header items carry a title resource and no credential, and
 * credential items carry no title. Clicks and selection changes go to the
 * CredentialListActivity.SelectionListener. Each change of credentials or selection calls
 * notifyDataSetChanged, so the whole list rebinds and the selected row gets its own layout.
 */
package com.elrero.android.pivd.credentialinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrero.android.pivd.R;

import app.core.Credential;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

public class CredentialAdapter extends RecyclerView.Adapter<CredentialAdapter.BaseViewHolder> {

    /**
     * Common base, so that onBindViewHolder can bind any kind of row without knowing which holder
     * it has.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(final View view) {
            super(view);
        }

        /**
         * Binds the item to this holder.
         *
         * @param item the item to display
         */
        public abstract void bind(CredentialItem item);
    }

    public class HeaderViewHolder extends BaseViewHolder {

        public final TextView titleView;

        public HeaderViewHolder(final View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.credential_header_text_view);
        }

        @Override
        public void bind(final CredentialItem item) {
            // Only header items reach this holder, because getItemViewType returns 0 only when
            // headerTitleRes is set. The Integer is therefore never null when it is unboxed here.
            titleView.setText(item.headerTitleRes);
        }
    }

    /**
     * Serves both the plain and the selected credential layouts, so both layouts must contain the
     * view ids looked up in the constructor.
     */
    public class CredentialViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public final TextView nameView;
        public final TextView expiryView;
        public final View activeIndicator;

        public CredentialViewHolder(final View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.credential_name_text_view);
            expiryView = itemView.findViewById(R.id.expiration_date_text_view);

            // Clicks are taken on the card view rather than the whole item view, so each
            // credential layout needs a credential_card view.
            final View root = itemView.findViewById(R.id.credential_card);
            root.setOnClickListener(this);
            root.setOnLongClickListener(this);

            activeIndicator = itemView.findViewById(R.id.active_credential_indicator);
        }

        @Override
        public void bind(final CredentialItem item) {
            nameView.setText(item.credential.getName());
            final DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            final String dateString = dateFormat.format(item.credential.getExpiryDate());
            expiryView.setText(dateString);

            // rebuildItems flags only the first unexpired credential as active, so at most one row
            // shows the indicator.
            activeIndicator.setVisibility(item.active ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(final View view) {
            // Reads the item at click time through the current adapter position rather than
            // keeping the item it was bound with.
            final CredentialItem item = items.get(getAdapterPosition());
            listener.onInfoClicked(item.credential);
        }

        @Override
        public boolean onLongClick(final View view) {
            // A long press on a row that is not selected selects it and then reports its
            // credential. A long press on the row that is already selected clears the selection
            // instead, because selectIndex returns false when the index does not change. Returning
            // true consumes the event, so no ordinary click follows.
            final int position = getAdapterPosition();
            if (selectIndex(position)) {
                final CredentialItem item = items.get(position);
                listener.onSelected(item.credential);
            } else {
                clearSelection();
            }
            return true;
        }
    }

    /**
     * A header has headerTitleRes set and credential null, and a credential row has headerTitleRes
     * null. getItemViewType relies on this split, which is why the field is a boxed Integer.
     */
    public static class CredentialItem {

        public final Integer headerTitleRes;
        public final Credential credential;
        public final boolean active;

        public CredentialItem(final Integer headerTitleRes, final Credential credential, final boolean active) {
            this.headerTitleRes = headerTitleRes;
            this.credential = credential;
            this.active = active;
        }
    }

    @NonNull
    public final ArrayList<CredentialItem> items = new ArrayList<>();
    /**
     * The two header items are single instances that every rebuild reuses.
     */
    @NonNull
    public final CredentialItem activeHeader = new CredentialItem(R.string.active_credentials, null, false);
    @NonNull
    public final CredentialItem expiredHeader = new CredentialItem(R.string.expired_credentials, null, false);

    @NonNull
    public TreeSet<Credential> credentials;
    @NonNull
    public final CredentialListActivity.SelectionListener listener;

    /**
     * Index into items, not into credentials, so header rows count towards it. NO_POSITION means
     * nothing is selected.
     */
    public int selectedIndex = RecyclerView.NO_POSITION;

    /**
     * Instantiates a new Credential adapter.
     *
     * @param credentials the credentials
     * @param listener    the listener
     */
    public CredentialAdapter(@NonNull final TreeSet<Credential> credentials,
                             @NonNull final CredentialListActivity.SelectionListener listener) {
        // The copy keeps the sorted order that rebuildItems iterates in, and later changes to the
        // caller's set do not reach the adapter.
        this.credentials = new TreeSet<>(credentials);
        this.listener = listener;
        rebuildItems(this.credentials);
    }

    public Credential getSelected() {
        if (!hasSelection()) {
            return null;
        }
        // Resolves the credential through the items list, so the result is only right while
        // selectedIndex still matches the current items.
        return items.get(selectedIndex).credential;
    }

    /**
     * Counts every credential held, including ones rebuildItems leaves out because they are not
     * activated. It can therefore differ from getItemCount, which also counts headers. For
     * example, two unexpired credentials and one expired credential give 3 here and 5 items.
     */
    public int getCount() {
        return credentials.size();
    }

    public boolean hasSelection() {
        return selectedIndex != RecyclerView.NO_POSITION;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final BaseViewHolder viewHolder;
        switch (viewType) {
            // View types come from getItemViewType. The selected row, type 2, gets its own layout
            // but the same holder class as type 1.
            case 0:
                final View headerView = inflater.inflate(R.layout.credential_header_list_item, parent, false);
                viewHolder = new HeaderViewHolder(headerView);
                break;
            case 1:
                final View listItemView = inflater.inflate(R.layout.credential_list_item, parent, false);
                viewHolder = new CredentialViewHolder(listItemView);
                break;
            case 2:
                final View selectedListItemView = inflater.inflate(R.layout.credential_selected_list_item, parent,
                    false);
                viewHolder = new CredentialViewHolder(selectedListItemView);
                break;
            default:
                throw new IllegalArgumentException("No such viewType");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final BaseViewHolder holder, final int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 0 is a header, 1 a credential, 2 the selected credential.
    @Override
    public int getItemViewType(final int position) {
        if (items.get(position).headerTitleRes != null) {
            return 0;
        }
        // For example, with items [active header, A, B, expired header, C] and selectedIndex 2, B
        // gets type 2, A and C get type 1, and both headers get type 0.
        return (position == selectedIndex) ? 2 : 1;
    }

    @Override
    public boolean onFailedToRecycleView(final BaseViewHolder holder) {
        // Returning true lets RecyclerView recycle the holder even if its view still has transient
        // state.
        return true;
    }

    /**
     * Removes credential.
     *
     * @param credential the credential to remove
     */
    public void removeCredential(final Credential credential) {
        if (credential != null) {
            // The selection is cleared first because removing a credential shifts positions in
            // items, which would leave selectedIndex pointing at a different row.
            clearSelection();
            credentials.remove(credential);
            rebuildItems(credentials);
            notifyDataSetChanged();
        }
    }

    /**
     * Clears selection if there is one.
     *
     * @return true if selection cleared, false if no credential selected
     */
    public boolean clearSelection() {
        if (selectedIndex != RecyclerView.NO_POSITION) {
            selectedIndex = RecyclerView.NO_POSITION;
            notifyDataSetChanged();
            listener.onSelectionChanged(false);
            return true;
        }
        return false;
    }

    public boolean selectCredential(final Credential credential) {
        // Matches with equals against each item's credential, and headers hold null there. Returns
        // false when the credential is not shown, for example because it is not activated, or when
        // it is already selected.
        for (CredentialItem item : items) {
            if (credential.equals(item.credential)) {
                return selectIndex(items.indexOf(item));
            }
        }
        return false;
    }

    /**
     * Sets Set of credentials to this adapter.
     *
     * @param credentials the new credentials
     */
    public void setCredentials(final TreeSet<Credential> credentials) {
        // Replacing the set does not reset selectedIndex. The caller must reselect or clear
        // afterwards, as onResume in CredentialListActivity does.
        this.credentials = new TreeSet<>(credentials);
        rebuildItems(credentials);
        notifyDataSetChanged();
    }

    public final boolean selectIndex(final int index) {
        // Returns true only when the index actually changes. Selecting the index that is already
        // selected does nothing and returns false, which onLongClick turns into clearing the
        // selection.
        if (selectedIndex != index) {
            selectedIndex = index;
            notifyDataSetChanged();
            listener.onSelectionChanged(true);
            return true;
        }
        return false;
    }

    // Activated credentials only: unexpired ones first under their header, then expired ones;
    // the first unexpired one is marked as active.
    public final void rebuildItems(final TreeSet<Credential> credentials) {
        items.clear();
        final Date now = new Date();
        // activeIndex counts the unexpired credentials and also serves as the insertion point.
        // This keeps them, in set order, ahead of every expired one.
        int activeIndex = 0;
        int expiredCount = 0;
        for (Credential credential : credentials) {
            if (credential.getStatus() == Credential.CredentialStatus.STATUS_ACTIVATED) {
                // A credential whose expiry equals the current instant counts as expired, because
                // after is strict.
                if (credential.getExpiryDate().after(now)) {
                    // Only the first unexpired credential in set order gets active set to true.
                    items.add(activeIndex, new CredentialItem(null, credential, activeIndex == 0));
                    activeIndex++;
                } else {
                    ++expiredCount;
                    items.add(new CredentialItem(null, credential, false));
                }
            }
        }
        // The expired header goes in before the active header, because inserting at 0 first would
        // shift the slot at activeIndex by one. For example, unexpired A and B with expired C
        // build [A, B, C], then [A, B, expired header, C], then [active header, A, B, expired
        // header, C].
        if (expiredCount > 0) {
            items.add(activeIndex, expiredHeader);
        }
        if (activeIndex > 0) {
            items.add(0, activeHeader);
        }
    }
}
