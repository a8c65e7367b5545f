/*
 * Builds a list of tappable squad names from the squad list saved as JSON in Preferences, each
 * drawn in the squad's own color and followed by a one-pixel divider line of that color. Tapping a
 * name saves that squad, and its team when it has exactly one, as JSON in Preferences. It then
 * opens MainActivity in a fresh task. If no squads are stored, the container stays empty and
 * nothing can be picked.
 */
package it.ralsalor.cesenafc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.ralsalor.cesenafc.squads.Squad;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.Preferences;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ChooseTeamActivity extends Activity {

    /**
     * Receives one name view and one divider view per squad, in list order.
     */
    private LinearLayout llCategoriesContainer;
    /**
     * Replaced by the parsed list when squads are stored. Each name view's id is its index here,
     * so the click handler reads squads through the view id and the list must not be reordered
     * after the views are built.
     */
    private ArrayList<Squad> squads = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_choose_team);

        llCategoriesContainer = (LinearLayout) findViewById(R.id.llCategoriesContainer);

        if (!TextUtils.isEmpty(Preferences.getSquads(ChooseTeamActivity.this))) {
            Gson gson = new GsonBuilder()
                    .create();
            Type type = new TypeToken<ArrayList<Squad>>() {
            }.getType();
            squads = gson.fromJson(Preferences.getSquads(ChooseTeamActivity.this), type);
            for (int i = 0; i < squads.size(); i++) {
                Squad s = squads.get(i);
                // The color string is the color_prefix resource joined with the squad's color
                // text. Color.parseColor throws IllegalArgumentException when the result is not a
                // valid color, which would stop onCreate.
                int color = Color.parseColor(String.format("%1$s%2$s", getString(R.string.color_prefix), s.getColor()));
                GothamBoldTextView gothamBoldTextView = new GothamBoldTextView(ChooseTeamActivity.this);
                // The id is the list index, used by onClick to find the squad again.
                gothamBoldTextView.setId(i);
                gothamBoldTextView.setTag(s.getSquadId());
                gothamBoldTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                gothamBoldTextView.setTextColor(color);
                gothamBoldTextView.setAllCaps(true);
                gothamBoldTextView.setTextSize(25);
                gothamBoldTextView.setText(s.getName());
                View view = new View(ChooseTeamActivity.this);
                view.setBackgroundColor(color);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                // The 60-pixel bottom margin spaces each divider from the next squad name.
                layoutParams.bottomMargin = 60;
                view.setLayoutParams(layoutParams);
                llCategoriesContainer.addView(gothamBoldTextView);
                llCategoriesContainer.addView(view);

                gothamBoldTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Gson gson = new Gson();
                        Squad squad = squads.get(v.getId());
                        String currentTeam;
                        // A squad with a null, empty or multi-team list clears the current team
                        // instead, so an earlier choice is never left behind.
                        if (squad.getTeams() != null && squad.getTeams().size() == 1) {
                            currentTeam = gson.toJson(squad.getTeams().get(0));
                            Preferences.setCurrentTeam(ChooseTeamActivity.this, currentTeam);
                        } else {
                            Preferences.setCurrentTeam(ChooseTeamActivity.this, null);
                        }
                        currentTeam = gson.toJson(squads.get(v.getId()));
                        Preferences.setCurrentSquad(ChooseTeamActivity.this, currentTeam);
                        Intent intent = new Intent(ChooseTeamActivity.this, MainActivity.class);
                        // Clearing the task means Back from MainActivity does not return to this
                        // picker.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
