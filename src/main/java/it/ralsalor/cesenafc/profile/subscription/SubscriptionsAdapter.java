/*
 * Feeds a RecyclerView with one row per Subscription, showing the club name, the club number and
 * whether the entry is the main subscription or a joined one. The adapter keeps the list reference
 * passed to its constructor, and getItemCount reads that list's size live. After changing the
 * list, the caller therefore has to use the RecyclerView notify methods so the rows match. Row
 * taps are forwarded through SubscriptionListener with the bound Subscription, and the hosting
 * screen decides what to do with it.
 */
package it.ralsalor.cesenafc.profile.subscription;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.profile.Subscription;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;

import java.util.ArrayList;

public class SubscriptionsAdapter extends RecyclerView.Adapter<SubscriptionsAdapter.SubscriptionsViewHolder> {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * The initial empty list is replaced in the constructor, so the rows always come from the
     * caller's list.
     */
    private ArrayList<Subscription> subscriptions = new ArrayList<>();
    private SubscriptionListener listener;

    /**
     * Implemented by the host to receive the Subscription of a tapped row.
     */
    public interface SubscriptionListener {
        void subscriptionsActions(Subscription subscription);
    }

    /**
     * Caches the three text views of a row so that binding avoids repeated findViewById lookups.
     */
    public static class SubscriptionsViewHolder extends RecyclerView.ViewHolder {

        public GothamBoldTextView tvSubscriptionStatus;
        public GothamBookTextView tvOwnerCompleteName, tvSubscriptionCode;

        public SubscriptionsViewHolder(View v) {
            super(v);
            tvOwnerCompleteName = v.findViewById(R.id.tvOwnerCompleteName);
            tvSubscriptionCode = v.findViewById(R.id.tvSubscriptionCode);
            tvSubscriptionStatus = v.findViewById(R.id.tvSubscriptionStatus);
        }
    }

    public SubscriptionsAdapter(Context context, ArrayList<Subscription> subscriptions, SubscriptionListener listener) {
        this.context = context;
        this.subscriptions = subscriptions;
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public SubscriptionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params resolve. The cast requires the row layout's root to be
        // a RelativeLayout.
        RelativeLayout v = (RelativeLayout) layoutInflater.inflate(R.layout.adapter_subscriptions_row, parent, false);
        SubscriptionsViewHolder vh = new SubscriptionsViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(SubscriptionsViewHolder holder, int position) {
        // Declared final so the click listener below captures this row's Subscription.
        final Subscription subscription = subscriptions.get(position);
        holder.tvOwnerCompleteName.setText(subscription.getClubName());
        holder.tvSubscriptionCode.setText(subscription.getClubNumber());

        // Main subscriptions get the gamboge colour and the main label, and all others get the
        // dove gray joined label. Both branches set colour and text because a recycled holder
        // keeps the previous row's values.
        if (subscription.getMain()) {
            holder.tvSubscriptionStatus.setTextColor(ContextCompat.getColor(context, R.color.gamboge));
            holder.tvSubscriptionStatus.setText(context.getString(R.string.main));
        } else {
            holder.tvSubscriptionStatus.setTextColor(ContextCompat.getColor(context, R.color.dove_gray));
            holder.tvSubscriptionStatus.setText(context.getString(R.string.joined));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes taps do nothing.
                if (listener != null) listener.subscriptionsActions(subscription);
            }
        });

    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }
}
