/*
 * Binds CustomerTransaction items to rows that show the date, the amount and the cashback, formats
 * both amounts with two decimals, and hides the divider under the last row. It keeps the list it
 * is given by reference, so items that the activity appends appear after notifyDataSetChanged.
 */
package it.ralsalor.cesenafc.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.GothamLightTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CustomersTransactionsAdapter extends RecyclerView.Adapter<CustomersTransactionsAdapter.TransactionsViewHolder> {

    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * The empty default is always replaced by the list passed to the constructor.
     */
    private ArrayList<CustomerTransaction> transactions = new ArrayList<>();

    private DecimalFormat precision;

    public CustomersTransactionsAdapter(Context context, ArrayList<CustomerTransaction> transactions) {
        this.context = context;

        this.transactions = transactions;

        this.layoutInflater = LayoutInflater.from(context);

        // "0.00" gives at least one integer digit and exactly two decimals, e.g. 12.5 becomes
        // "12.50" and 3 becomes "3.00"; the decimal separator follows the default locale.
        precision = new DecimalFormat("0.00");
    }

    @Override
    public TransactionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without being attached, since RecyclerView adds it itself; the cast
        // requires the layout's root to be a RelativeLayout.
        RelativeLayout transactionsRow = (RelativeLayout) layoutInflater.inflate(R.layout.adapter_customer_transactions_row, parent, false);

        TransactionsViewHolder transactionsViewHolder = new TransactionsViewHolder(transactionsRow);
        return transactionsViewHolder;
    }

    @Override
    public void onBindViewHolder(TransactionsViewHolder holder, final int position) {
        CustomerTransaction transaction = transactions.get(position);

        // A null amount empties tvAmount, which a recycled holder may have filled for another row.
        if (transaction.getAmount() != null)
            holder.tvAmount.setText(precision.format(transaction.getAmount()));
        else
            holder.tvAmount.setText("");

        holder.tvDate.setText(transaction.getCreatedDateForHuman());

        // Shown as the two-decimal value, a space, then R.string.euro. A null cashback empties the
        // text.
        if (transaction.getCashbackAmount() != null)
            holder.tvCashbackAmount.setText(precision.format(transaction.getCashbackAmount()) + " " + context.getString(R.string.euro));
        else
            holder.tvCashbackAmount.setText("");

        // Set in both branches because holders are recycled. With 5 items only position 4 hides
        // its divider, and INVISIBLE keeps its space.
        if (position == transactions.size() - 1)
            holder.vDivider.setVisibility(View.INVISIBLE);
        else
            holder.vDivider.setVisibility(View.VISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public int getItemCount() {
        // Follows the shared list, so appended items change the count.
        return transactions.size();
    }

///region VIEW HOLDER
    public static class TransactionsViewHolder extends RecyclerView.ViewHolder {
        public GothamBookTextView tvDate;
        public GothamBoldTextView tvAmount;
        public GothamLightTextView tvCashbackAmount;

        public View vDivider;

        public TransactionsViewHolder(View itemView) {
            super(itemView);

            tvDate = (GothamBookTextView) itemView.findViewById(R.id.tvDate);
            tvAmount = (GothamBoldTextView) itemView.findViewById(R.id.tvAmount);
            tvCashbackAmount = (GothamLightTextView) itemView.findViewById(R.id.tvCashbackAmount);
            vDivider = itemView.findViewById(R.id.vDivider);
        }
    }
    ///endregion
}
