package it.ralsalor.cesenafc.cashback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.GothamLightTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * RecyclerView adapter for Transaction rows. It keeps the caller's list object, so rows the caller
 * appends appear after a notify call.
 */
public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.TransactionsViewHolder>
{
    private ArrayList<Transaction> transactions = new ArrayList<>();
    private Context context;
    private LayoutInflater layoutInflater;
    private DecimalFormat precision;

    /*
     *   Provide a reference to the views for each data item
     *   Complex data items may need more than one view per item, and
     *   you provide access to all the views for a data item in a view holder
     */
    public static class TransactionsViewHolder extends RecyclerView.ViewHolder
    {
        public GothamBookTextView tvDate;
        public GothamBookTextView tvMerchant;

        public GothamLightTextView tvAmount;
        public GothamLightTextView tvCashbackAmount;

        public View vDivider;

        public TransactionsViewHolder(View v)
        {
            super(v);

            tvDate = v.findViewById(R.id.tvDate);

            tvAmount = v.findViewById(R.id.tvAmount);
            tvCashbackAmount = v.findViewById(R.id.tvCashbackAmount);

            tvMerchant = v.findViewById(R.id.tvMerchant);

            vDivider = v.findViewById(R.id.vDivider);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public TransactionsAdapter(Context context, ArrayList<Transaction> transactions)
    {
        this.context = context;

        this.transactions = transactions;

        this.layoutInflater = LayoutInflater.from(context);

        // "0.00" always prints two decimals using the default locale's separator, e.g. 3.5 becomes
        // "3.50", or "3,50" in an Italian locale.
        this.precision = new DecimalFormat("0.00");
    }

    // Create new views (invoked by the layout manager)
    @Override
    public TransactionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.adapter_transactions_row, parent, false);

        TransactionsViewHolder vh = new TransactionsViewHolder(layout);

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(TransactionsViewHolder holder, final int position)
    {
        Transaction t = transactions.get(position);
        // The amount is written only when present; a null amount empties the view, which may hold
        // a recycled row's text.
        if(t.getAmount() != null) {
            holder.tvAmount.setText(precision.format(t.getAmount()));
        } else {
            holder.tvAmount.setText("");
        }

        holder.tvDate.setText(t.getCreatedDateForHuman());

        if(t.getCashbackAmount() != null) {
            // Example output: the plus string, " 1.20 ", then the euro string.
            holder.tvCashbackAmount.setText(context.getString(R.string.plus) + " " + precision.format(t.getCashbackAmount()) + " " + context.getString(R.string.euro));
        } else {
            holder.tvCashbackAmount.setText("");
        }

        holder.tvMerchant.setText(t.getMerchantName());

        holder.itemView.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // do something when user click on this row
                }
            }
        );

        // The last row hides its divider. INVISIBLE keeps the divider's space, so every row keeps
        // the same height. Both branches are needed because holders are recycled between
        // positions.
        if (position == transactions.size() - 1)
        {
            holder.vDivider.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.vDivider.setVisibility(View.VISIBLE);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        return transactions.size();
    }
}
