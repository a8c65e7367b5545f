/*
 * Renders the mixed list built by TeamFragment. Role entries become header rows that show the
 * role's plural name. Player entries become cards with a photo, first name, last name and birth
 * date string. The row type is chosen by testing whether an item is a Player, and anything else is
 * treated as a role. isHeader uses the same test, so the grid's span lookup always agrees with the
 * view type.
 */
package it.ralsalor.cesenafc.team;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.CircleTransform;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;

import java.util.ArrayList;

/**
 * Adapter for team fragment.
 */

public class TeamPlayersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept by reference, so its contents must match what the RecyclerView
     * last saw, or positions can go out of range.
     */
    private ArrayList<Object> items;
    private LayoutInflater mInflater;
    private Context context;

    /**
     * The ordinals serve as view type ids: ROLE_NAME is 0 and PLAYER is 1.
     */
    public enum RowItemType {
        ROLE_NAME,
        PLAYER
    }

    public TeamPlayersAdapter(ArrayList<Object> items, Context context) {
        this.context = context;
        this.items = items;
        mInflater = LayoutInflater.from(context);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;
        // The role row is inflated first and replaced only for the PLAYER type, so any other view
        // type gets a RoleViewHolder.
        LinearLayout roleRow = (LinearLayout) mInflater.inflate(R.layout.adapter_role_row, parent, false);
        vh = new RoleViewHolder(roleRow);

        if (viewType == RowItemType.PLAYER.ordinal()) {
            RelativeLayout playerRow = (RelativeLayout) mInflater.inflate(R.layout.adapter_player_row, parent, false);
            vh = new PlayerViewHolder(playerRow);
        }

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        if (holder.getItemViewType() == RowItemType.ROLE_NAME.ordinal()) {

            // This cast is sound because getItemViewType gives ROLE_NAME only to items that are
            // not Players, and in practice TeamFragment adds only Role objects besides players.
            Role role = (Role) items.get(position);
            TeamPlayersAdapter.RoleViewHolder rowRoleViewHolder = (TeamPlayersAdapter.RoleViewHolder) holder;
            rowRoleViewHolder.tvRoleName.setText(role.getPluralName());
            // Role names stretch to the full row width, matching the full-width span given to
            // headers.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowRoleViewHolder.tvRoleName.setLayoutParams(layoutParams);

        } else {

            Player player = (Player) items.get(position);
            TeamPlayersAdapter.PlayerViewHolder rowPlayerViewHolder = (TeamPlayersAdapter.PlayerViewHolder) holder;
            // The card width is half the screen width, which matches the two-column grid.
            int widthPostImage = _getWidthPostImage();

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthPostImage, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowPlayerViewHolder.rlMainContent.setLayoutParams(layoutParams);

            // Picasso resizes the image to a square of half the screen width on each side, crops
            // it to the center, then applies CircleTransform before loading it into the card.
            Picasso.get().load(player.getPlayerImageUrl())
                    .noFade()
                    .resize(widthPostImage, widthPostImage)
                    .centerCrop()
                    .transform(new CircleTransform(0, ContextCompat.getColor(this.context, android.R.color.transparent)))
                    .into(rowPlayerViewHolder.ivPLayer);

            rowPlayerViewHolder.tvFirstName.setText(player.getFirstname());
            rowPlayerViewHolder.tvLastName.setText(player.getLastname());
            rowPlayerViewHolder.tvBirthDate.setText(player.getBirthDateString());
        }
    }

    // Return the size of items dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Defaults to ROLE_NAME; only items that are Player instances get the PLAYER type.
        int viewType = RowItemType.ROLE_NAME.ordinal();
        if (items.get(position) instanceof Player) {
            return RowItemType.PLAYER.ordinal();
        }
        return viewType;
    }

    /**
     * -----------------
     * Adapter view holders
     * -----------------
     */

    // Provide a reference to the views for each data item
    public static class RoleViewHolder extends RecyclerView.ViewHolder {
        public GothamBoldTextView tvRoleName;

        public RoleViewHolder(View v) {
            super(v);
            tvRoleName = (GothamBoldTextView) v.findViewById(R.id.tvRoleName);
        }


    }

    // Provide a reference to the views for each data item
    public static class PlayerViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivPLayer;

        // Player view holder items.
        public RelativeLayout rlMainContent;
        public GothamBoldTextView tvLastName;
        public GothamBookTextView tvFirstName;
        public GothamBookTextView tvBirthDate;

        public PlayerViewHolder(View v) {
            super(v);
            ivPLayer = (ImageView) v.findViewById(R.id.ivPlayer);
            rlMainContent = (RelativeLayout) v.findViewById(R.id.rlMainContent);
            tvBirthDate = (GothamBookTextView) v.findViewById(R.id.tvBirthDate);
            tvFirstName = (GothamBookTextView) v.findViewById(R.id.tvFirstName);
            tvLastName = (GothamBoldTextView) v.findViewById(R.id.tvLastName);

        }
    }

    // Return width for post image.
    private int _getWidthPostImage() {
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int widthPixels =  metrics.widthPixels / 2;

        return widthPixels;
    }

    /**
     * True for every item that is not a Player. TeamFragment's span lookup calls this to give
     * header rows both columns.
     */
    public boolean isHeader(int position) {
        return !(items.get(position) instanceof Player);
    }
}
