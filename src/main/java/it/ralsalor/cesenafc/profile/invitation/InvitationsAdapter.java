/*
 * Shows a list of invitations as RecyclerView rows, each with the sender's full name, the
 * requested club number and a fixed label. Tapping a row opens SubscriptionAuthorizationActivity,
 * passing the invitation's club number, club name and id as string extras. The adapter keeps the
 * list reference it is given, so later changes to that list show only once the adapter is
 * notified.
 */
package it.ralsalor.cesenafc.profile.invitation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.profile.subscription.SubscriptionAuthorizationActivity;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;

import java.util.ArrayList;

public class InvitationsAdapter extends RecyclerView.Adapter<InvitationsAdapter.InvitationsViewHolder>{

    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<Invitation> invitations = new ArrayList<>();


    public InvitationsAdapter(Context context, ArrayList<Invitation> invitations) {
        this.context = context;
        this.invitations = invitations;
        this.layoutInflater = LayoutInflater.from(this.context);
    }

    @Override
    public InvitationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching to RecyclerView; the cast needs the row layout's root to
        // be a RelativeLayout.
        RelativeLayout view = (RelativeLayout) layoutInflater.inflate(R.layout.adapter_invitations_row, parent, false);
        InvitationsViewHolder myViewHolder = new InvitationsViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(InvitationsViewHolder holder, final int position) {

        final Invitation invitation = invitations.get(position);

        holder.tvSuppliantCompleteName.setText(invitation.getSenderCompleteName());
        holder.tvSubscriptionCode.setText(invitation.getClubNumber());

        // Every row gets the same authorization-request label, whatever the invitation's status
        // is.
        String label = context.getString(R.string.authorization_request);
        holder.tvSubscriptionStatus.setText(label);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                // These keys are what the authorization screen reads. The club name travels as
                // subscriptionOwnerName, and the id is sent as decimal text, so 42 becomes "42".
                bundle.putString("clubNumber", invitation.getClubNumber());
                bundle.putString("subscriptionOwnerName", invitation.getClubName());
                bundle.putString("invitationID", invitation.getProfileInviteId().toString());

                Intent intent = new Intent(context, SubscriptionAuthorizationActivity.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return invitations.size();
    }



    /**
     * Looks up the three text views once per inflated row, so binding only has to set text.
     */
    public static class InvitationsViewHolder extends RecyclerView.ViewHolder {

        public GothamBookTextView tvSuppliantCompleteName;
        public GothamBookTextView tvSubscriptionCode;
        public GothamBoldTextView tvSubscriptionStatus;

        public InvitationsViewHolder(View itemView) {
            super(itemView);

            this.tvSuppliantCompleteName = (GothamBookTextView) itemView.findViewById(R.id.tvSuppliantCompleteName);
            this.tvSubscriptionCode = (GothamBookTextView) itemView.findViewById(R.id.tvSubscriptionCode);
            this.tvSubscriptionStatus = (GothamBoldTextView) itemView.findViewById(R.id.tvSubscriptionStatus);

        }
    }
}
