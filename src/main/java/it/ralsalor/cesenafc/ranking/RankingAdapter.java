/*
 * Shows a list of TeamRanking rows in a RecyclerView. onCreateViewHolder inflates one row layout,
 * and RankingViewHolder looks up that row's views once. onBindViewHolder then fills those views
 * from the list item at the given position and loads the team logo through Picasso. Each row has a
 * second section that can be shown or hidden, and its state is stored on the TeamRanking itself.
 * The adapter keeps the list reference it is given rather than a copy, and writes those hide flags
 * back into it.
 */
package it.ralsalor.cesenafc.ranking;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamRegularTextView;

import java.util.ArrayList;

public class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.RankingViewHolder> {

    /**
     * Tag used by the Log call in getItemCount.
     */
    private final static String LOG_NEWS_ADAPTER = "NEWS_ADAPTER";
    private ArrayList<TeamRanking> teams;
    private Context context;


    public static class RankingViewHolder extends RecyclerView.ViewHolder {

        public GothamRegularTextView tvName;
        public GothamRegularTextView tvRanking;
        public GothamBoldTextView tvPoints;
        public GothamRegularTextView tvPlayed;
        public GothamRegularTextView tvWon;
        public GothamRegularTextView tvDrawn;
        public GothamRegularTextView tvLost;
        public ImageView ivLogo;
        public LinearLayout llParentContainer;
        public RelativeLayout rlSecondRowContainer;

        /**
         * Finds each child view by id once per inflated row, so binding does not search the view
         * tree again. Each cast must match the widget type declared in adapter_ranking_row, or a
         * ClassCastException is thrown here.
         */
        public RankingViewHolder(View rankingView) {
            super(rankingView);
            this.tvName = (GothamRegularTextView) rankingView.findViewById(R.id.tvName);
            this.tvRanking = (GothamRegularTextView) rankingView.findViewById(R.id.tvRanking);
            this.tvPoints = (GothamBoldTextView) rankingView.findViewById(R.id.tvPoints);
            this.tvPlayed = (GothamRegularTextView) rankingView.findViewById(R.id.tvPlayed);
            this.tvWon = (GothamRegularTextView) rankingView.findViewById(R.id.tvWon);
            this.tvDrawn = (GothamRegularTextView) rankingView.findViewById(R.id.tvDrawn);
            this.tvLost = (GothamRegularTextView) rankingView.findViewById(R.id.tvLost);
            this.llParentContainer = (LinearLayout) rankingView.findViewById(R.id.llParentContainer);
            this.rlSecondRowContainer = (RelativeLayout) rankingView.findViewById(R.id.rlSecondRowContainer);
            this.ivLogo = (ImageView) rankingView.findViewById(R.id.ivLogo);

        }
    }

    public RankingAdapter(Context context, ArrayList<TeamRanking> teams) {
        //Initialize values
        this.teams = teams;
        this.context = context;
    }

    @Override
    public RankingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Called when the ViewHolder is created
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_ranking_row, parent, false);
        RankingAdapter.RankingViewHolder rankingViewHolder = new RankingAdapter.RankingViewHolder(view);
        return rankingViewHolder;
    }

    @Override
    public void onBindViewHolder(final RankingAdapter.RankingViewHolder holder, final int position) {
        //Use the provided ViewHolder on the onCreateViewHolder method to populate the current row on the RecyclerView

        holder.tvName.setText(teams.get(position).getTeamName());
        // Adds a trailing dot to the position in the table, so a ranking of 3 is shown as "3.".
        holder.tvRanking.setText(String.format("%s.",teams.get(position).getRanking()));
        holder.tvPoints.setText(teams.get(position).getPoints());
        holder.tvPlayed.setText(teams.get(position).getPlayed());
        holder.tvWon.setText(teams.get(position).getWon());
        holder.tvDrawn.setText(teams.get(position).getDrawn());
        holder.tvLost.setText(teams.get(position).getLost());

        // Picasso loads the image off the main thread. A new load into the same ImageView replaces
        // any earlier request for it, so a recycled row does not keep showing the previous team's
        // logo once the new one arrives.
        Picasso.get().load(teams.get(position).getLogoUrl()).into(holder.ivLogo);

        // Both branches are needed because holders are reused: a row hidden for one team would
        // otherwise stay hidden when it is bound to another.
        if(teams.get(position).isHide())
            holder.rlSecondRowContainer.setVisibility(View.GONE);
        else
            holder.rlSecondRowContainer.setVisibility(View.VISIBLE);

        // The toggle is driven by the section's current visibility and also stored in the model.
        // For example, a tap on a collapsed row sets hide to false and shows the section, so the
        // open state survives when the row is rebound.
        holder.llParentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(holder.rlSecondRowContainer.getVisibility() == View.GONE){
                    teams.get(position).setHide(false);
                    holder.rlSecondRowContainer.setVisibility(View.VISIBLE);
                }else{
                    teams.get(position).setHide(true);
                    holder.rlSecondRowContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        Log.i(LOG_NEWS_ADAPTER,"getItemCount");
        // The row count is simply the size of the list passed to the constructor.
        return teams.size();
    }

}
