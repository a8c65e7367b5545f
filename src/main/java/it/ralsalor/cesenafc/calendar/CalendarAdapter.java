/*
 * Shows each match as a calendar row. onCreateViewHolder inflates a row and caches its views in a
 * CalendarViewHolder, and onBindViewHolder fills it from the match at that position. The match
 * flagged as next gets a black date header and a visible label, while the others get a light
 * style. Tapping a row whose match has both scores opens MatchDetailActivity with the match id.
 * For that reason the adapter needs a context that can start activities, and it uses the list it
 * was given.
 */
package it.ralsalor.cesenafc.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;

import java.util.ArrayList;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.CalendarViewHolder> {
    private static final String LOG_NEWS_ADAPTER = "NEWS_ADAPTER";

    // Provide a reference to the views for each data item.
    public static class CalendarViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivGuestTeamLogo,
                ivHomeTeamLogo;
        public LinearLayout llDateContainer,
                llMainContent,
                llParentContainer;
        public GothamBoldTextView tvGuestTeamName,
                tvHomeTeamName,
                tvLabelNextMatch,
                tvMatchDate,
                tvScore;

        /**
         * Looks up every view of the row once, so binding does not search the layout again. Each
         * id must exist in the row layout and be of the cast type, or the cast fails.
         */
        public CalendarViewHolder(View v) {
            super(v);
            ivGuestTeamLogo = (ImageView) v.findViewById(R.id.ivGuestTeamLogo);
            ivHomeTeamLogo = (ImageView) v.findViewById(R.id.ivHomeTeamLogo);
            llDateContainer = (LinearLayout) v.findViewById(R.id.llDateContainer);
            llMainContent = (LinearLayout) v.findViewById(R.id.llMainContent);
            llParentContainer = (LinearLayout) v.findViewById(R.id.llParentContainer);
            tvGuestTeamName = (GothamBoldTextView) v.findViewById(R.id.tvGuestTeamName);
            tvHomeTeamName = (GothamBoldTextView) v.findViewById(R.id.tvHomeTeamName);
            tvLabelNextMatch = (GothamBoldTextView) v.findViewById(R.id.tvLabelNextMatch);
            tvMatchDate = (GothamBoldTextView) v.findViewById(R.id.tvMatchDate);
            tvScore = (GothamBoldTextView) v.findViewById(R.id.tvScore);
        }
    }

    // Matches shown in the calendar
    private ArrayList<Match> matches;
    /**
     * Used both to read colours and to start the detail activity.
     */
    private Context context;


    public CalendarAdapter(Context context, ArrayList<Match> matches) {
        this.matches = matches;
        this.context = context;
    }

    @NonNull
    @Override
    public CalendarViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                 int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. The cast requires
        // the root of adapter_calendar_row to be a LinearLayout.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_calendar_row, parent, false);
        CalendarViewHolder vh = new CalendarViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(CalendarViewHolder holder,
                                 final int position) {
        holder.tvMatchDate.setText(matches.get(position).getDateString());
        holder.tvHomeTeamName.setText(matches.get(position).getHomeName());
        holder.tvGuestTeamName.setText(matches.get(position).getGuestName());
        // Picasso loads both logos in the background and sets them on the image views when they
        // are ready.
        Picasso.get().load(matches.get(position).getGuestImageUrl()).into(holder.ivGuestTeamLogo);
        Picasso.get().load(matches.get(position).getHomeImageUrl()).into(holder.ivHomeTeamLogo);

        // A match not yet played has no scores, and its score stays blank.
        holder.tvScore.setText(matches.get(position).getHomeScore() == null || matches.get(position).getGuestScore() == null ? "" : String.format("%s - %s",
                matches.get(position).getHomeScore(),
                matches.get(position).getGuestScore()
        ));

        // Both branches set the same four properties because holders are reused. Without that, a
        // row once bound as the next match would keep the black header and the label when it later
        // shows another match.
        if (matches.get(position).isNextMatch()) {
            holder.llDateContainer.setBackgroundColor(context.getResources().getColor(R.color.black));
            holder.tvMatchDate.setTextColor(context.getResources().getColor(R.color.white));
            holder.tvLabelNextMatch.setVisibility(View.VISIBLE);
            holder.llMainContent.setBackgroundColor(ContextCompat.getColor(context, R.color.alabaster));
        } else {
            holder.llDateContainer.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.tvMatchDate.setTextColor(context.getResources().getColor(R.color.gray));
            holder.tvLabelNextMatch.setVisibility(View.GONE);
            holder.llMainContent.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        // The listener reads the position captured when this row was bound. Unlike the score text
        // above, which only tests for null, its check also rejects empty score strings.
        holder.llParentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only matches with a result open the detail screen
                if (matches.get(position).getHomeScore() != null &&
                        matches.get(position).getGuestScore() != null &&
                        !matches.get(position).getHomeScore().equals("") &&
                        !matches.get(position).getGuestScore().equals("")) {
                    // The context starts the activity, so the adapter must be built with an
                    // activity context, not an application one.
                    Intent intent = new Intent(context, MatchDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // The key "match_id" must be the same one MatchDetailActivity reads from its
                    // extras.
                    bundle.putString("match_id", matches.get(position).getMatchID());
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per match in the list passed to the constructor.
        return matches.size();
    }

}
