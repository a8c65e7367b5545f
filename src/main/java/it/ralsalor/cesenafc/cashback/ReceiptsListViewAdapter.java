/*
 * Feeds a receipt list to a ListView, one row per Receipts item, showing its display date and its
 * amount formatted to two decimals. Rows come from adapter_receipts_row and are reused through
 * convertView, so getView sets every view on each call rather than only on inflation.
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

public class ReceiptsListViewAdapter extends BaseAdapter {

    /**
     * Kept as the caller's list rather than a copy, and item ids are simply positions in it.
     */
    private ArrayList<Receipts> data;
    private Context context;
    private DecimalFormat precision;

    public ReceiptsListViewAdapter(ArrayList<Receipts> data, Context context) {
        this.data = data;
        this.context = context;
        this.precision = new DecimalFormat("0.00");
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the row's root layout parameters are not taken
            // from the ListView.
            convertView = inflater.inflate(R.layout.adapter_receipts_row, null);
        }

        GothamBookTextView tvDate = convertView.findViewById(R.id.tvDate);
        GothamLightTextView tvAmount = convertView.findViewById(R.id.tvAmount);
        View vDivider = convertView.findViewById(R.id.vDivider);

        // The last row hides its divider, e.g. with 3 receipts only position 2 does. INVISIBLE
        // keeps the row height unchanged, and the else branch resets recycled rows.
        if (position == data.size() - 1) {
            vDivider.setVisibility(View.INVISIBLE);
        } else {
            vDivider.setVisibility(View.VISIBLE);
        }

        Receipts currentReceipts = data.get(position);
        // A null amount is not formatted, and a recycled row's text is emptied.
        if(currentReceipts.getAmount() != null) {
            tvAmount.setText(precision.format(currentReceipts.getAmount()));
        } else {
            tvAmount.setText("");
        }
        tvDate.setText(currentReceipts.getCreatedDateForHuman());

        return convertView;
    }
}
