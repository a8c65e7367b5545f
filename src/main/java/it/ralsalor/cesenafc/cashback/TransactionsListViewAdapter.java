/*
 * Binds transactions to rows for a ListView, using the same row layout and the same text rules as
 * the RecyclerView adapter. Each getView call reuses the view it is given when there is one and
 * inflates a new row otherwise. It then looks up the row's views, sets the divider, and writes the
 * merchant, amount, date and cashback.
 */
package it.ralsalor.cesenafc.cashback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.GothamLightTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TransactionsListViewAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<Transaction> data;
    /**
     * The "0.00" pattern always gives two decimals and a leading zero, e.g. 0.5 becomes "0.50" and
     * 12 becomes "12.00".
     */
    private DecimalFormat precision;

    public TransactionsListViewAdapter(ArrayList<Transaction> transactions, Context context)
    {
        // Keeps the caller's list object, so rows reflect later changes to it once the list view
        // is refreshed.
        this.data = transactions;
        this.context = context;

        this.precision = new DecimalFormat("0.00");
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so a row's id changes if items are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.adapter_transactions_row, null);
        }

        // Looked up on every call because no holder is cached on the row.
        GothamLightTextView tvAmount = convertView.findViewById(R.id.tvAmount);
        GothamBookTextView tvDate = convertView.findViewById(R.id.tvDate);
        GothamBookTextView tvMerchant = convertView.findViewById(R.id.tvMerchant);
        GothamLightTextView tvCashbackAmount = convertView.findViewById(R.id.tvCashbackAmount);

        View vDivider = convertView.findViewById(R.id.vDivider);
        // Hides the divider on the last row only; the else branch is needed because a reused view
        // may come from the former last row.
        if (position == data.size() - 1)
        {
            vDivider.setVisibility(View.INVISIBLE);
        }
        else
        {
            vDivider.setVisibility(View.VISIBLE);
        }

        Transaction transaction = data.get(position);

        tvMerchant.setText(transaction.getMerchantName());
        // A null amount empties the view, which may hold a reused row's text.
        if(transaction.getAmount() != null) {
            tvAmount.setText(precision.format(transaction.getAmount()));
        } else {
            tvAmount.setText("");
        }
        tvDate.setText(transaction.getCreatedDateForHuman());

        if(transaction.getCashbackAmount() != null) {
            // Built as the plus string, a space, the two-decimal amount, a space and the euro
            // string.
            tvCashbackAmount.setText(context.getString(R.string.plus) + " " + precision.format(transaction.getCashbackAmount()) + " " + context.getString(R.string.euro));
        } else {
            tvCashbackAmount.setText("");
        }

        return convertView;
    }
}
