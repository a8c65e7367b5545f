/*
 * Binds merchants to the rows of a RecyclerView and opens a detail screen when a row is tapped. It
 * holds the list it is given, so rows the caller adds to that list appear after
 * notifyDataSetChanged. Each row shows category, name and, when present, a readable distance; a
 * tap puts the merchant's fields as strings into a Bundle and starts MerchantDetailActivity with
 * it.
 */
package it.ralsalor.cesenafc.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;

import java.util.ArrayList;

public class MerchantsAdapter extends RecyclerView.Adapter<MerchantsAdapter.MerchantsViewHolder> {

    /**
     * Holds the three text views found once per inflated row, so binding does not search the view
     * tree again.
     */
    public static class MerchantsViewHolder extends RecyclerView.ViewHolder {

        public GothamBookTextView tvCategory;
        public GothamBookTextView tvName;
        public GothamBoldTextView tvDistance;

        public MerchantsViewHolder(@NonNull View itemView) {
            super(itemView);

            tvCategory = (GothamBookTextView) itemView.findViewById(R.id.tvCategory);
            tvName     = (GothamBookTextView) itemView.findViewById(R.id.tvName);
            tvDistance = (GothamBoldTextView) itemView.findViewById(R.id.tvDistance);

        }
    }

    private Context context;
    /**
     * The empty list here is replaced by the constructor's argument.
     */
    private ArrayList<Merchant> merchants = new ArrayList<>();
    private LayoutInflater layoutInflater;

    public MerchantsAdapter(Context context, ArrayList<Merchant> merchants){
        this.context      = context;
        this.merchants    = merchants;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public MerchantsAdapter.MerchantsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        // attachToRoot is false because the RecyclerView adds the row itself; the row layout's
        // root must be a RelativeLayout for this cast.
        RelativeLayout rlAdapter = (RelativeLayout) layoutInflater.inflate(R.layout.adapter_merchants_row, parent, false);
        MerchantsViewHolder vh = new MerchantsViewHolder(rlAdapter);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final MerchantsAdapter.MerchantsViewHolder holder, int position) {

        final Merchant m = merchants.get(position);
        // getCategory must return a non-null value for each merchant bound here.
        holder.tvCategory.setText(m.getCategory().getName());
        holder.tvName.setText(m.getName());

        // Both branches set the visibility because holders are reused, so a row without distance
        // must hide what an earlier merchant showed.
        if( !TextUtils.isEmpty(m.getDistanceForHuman()) ) {
            holder.tvDistance.setText(m.getDistanceForHuman());
            holder.tvDistance.setVisibility(View.VISIBLE);

        } else {
            holder.tvDistance.setVisibility(View.GONE);
        }

        // The listener keeps the merchant of this bind; binding the holder to another position
        // sets a new listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString("merchantName", m.getName());
                bundle.putString("merchantEmail", m.getEmail());
                bundle.putString("merchantTelephone", m.getTelephone());
                bundle.putString("merchantCompleteAddress", m.getCompleteAddress());
                bundle.putString("merchantDescription", m.getDescription());
                // These three values have toString called on them, so they must be non-null; the
                // detail screen receives them as strings under the keys shown.
                bundle.putString("merchantLatitude", m.getLatitude().toString());
                bundle.putString("merchantLongitude", m.getLongitude().toString());
                bundle.putString("merchantTransactionsCount", m.getTransactionsCount().toString());

                // Started from the context given to the constructor.
                Intent intent = new Intent(MerchantsAdapter.this.context, MerchantDetailActivity.class);
                intent.putExtras(bundle);
                MerchantsAdapter.this.context.startActivity(intent);

            }
        });

    }

    @Override
    public int getItemCount() {
        return merchants.size();
    }
}
