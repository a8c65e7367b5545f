/*
 * Main screen of the app: a side drawer whose sections swap fragments into one content frame. At
 * creation it reads the saved squad list and current squad as JSON from preferences, colors the
 * drawer with the squad's color and builds either single-team sections or a tappable list of the
 * squad's teams. Every drawer choice goes through selectDrawerItem, which records whether the
 * screen is away from news, highlights the chosen label and replaces the shown fragment. onResume
 * switches the drawer header between a login area and a profile card from stored profile values,
 * and the back key returns to news before leaving.
 */
package it.ralsalor.cesenafc;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import it.ralsalor.cesenafc.auth.AuthActivity;
import it.ralsalor.cesenafc.auth.SignUpActivity;
import it.ralsalor.cesenafc.calendar.CalendarFragment;
import it.ralsalor.cesenafc.media.MediaFragment;
import it.ralsalor.cesenafc.news.NewsFragment;
import it.ralsalor.cesenafc.profile.ProfileFragment;
import it.ralsalor.cesenafc.ranking.RankingFragment;
import it.ralsalor.cesenafc.squads.Squad;
import it.ralsalor.cesenafc.squads.SquadsActivity;
import it.ralsalor.cesenafc.squads.TeamSquad;
import it.ralsalor.cesenafc.team.TeamFragment;
import it.ralsalor.cesenafc.team.TeamGroupedInfoFragment;
import it.ralsalor.cesenafc.utils.CircleTransform;
import it.ralsalor.cesenafc.utils.Constants;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.GothamRegularTextView;
import it.ralsalor.cesenafc.utils.Preferences;
import it.ralsalor.cesenafc.utils.Utilities;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Owns the drawer, its header and the content frame, and forwards permission answers to whichever
 * fragment is shown.
 */
public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private LinearLayout llCategories, llCalendar, llMedia, llRanking, llTeamsContainer, llTeam, llProfile;
    private RelativeLayout content, rlChooseTeam, rlProfile, rlLogin;
    private ScrollView drawer;
    private GothamRegularTextView tvNews, tvContacts, tvCompany, tvMembership, tvShop, tvCalendar, tvMedia, tvRanking, tvTeam, tvStadium;
    /**
     * Starts empty and is replaced by the deserialized squad list when one is stored.
     */
    private ArrayList<Squad> squads = new ArrayList<Squad>();
    private GothamBoldTextView tvLabelCesenaCashBack, tvCurrentSquad, tvName, tvSignUp;
    private GothamBookTextView tvLogIn;
    private GothamBookTextView tvSubscriptionNumber;
    private ImageView ivFacebook, ivTwitter, ivInstagram, ivOpenDrawer, ivProfileImg, ivArrowDown;
    /**
     * Stays empty when no squad is stored or no stored squad matches the current one, which sends
     * onCreate down the single-team branch without setting teamId.
     */
    private ArrayList<TeamSquad> currentSquadTeams = new ArrayList<TeamSquad>();
    /**
     * Taken from the only team in the single-team case, or from the tag of the tapped team view in
     * the multi-team case.
     */
    private String teamId;
    private Squad currentSquad;
    private View vNewsBorder, vTeamBorder, vCalendarBorder, vRankingBorder, vDividerCurrentSquad;
    private TeamSquad currentTeam;
    /**
     * True while any section other than news is shown; onBackPressed reads it to decide between
     * going back to news and leaving.
     */
    private boolean returnToHome;
    /**
     * Stays white until a squad is loaded, and it is the highlight color for the selected drawer
     * label and team.
     */
    int squadColor = Color.WHITE;
    /**
     * Always created, but holds values only when the launch link carried both parameters; every
     * news fragment built by selectDrawerItem(0) receives this same bundle.
     */
    private Bundle bundleConfirmProfile;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bundleConfirmProfile = new Bundle();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        content = (RelativeLayout) findViewById(R.id.rlMainNewsLayout);
        drawer = (ScrollView) findViewById(R.id.drawer);
        llCategories = (LinearLayout) findViewById(R.id.llCategories);
        llCalendar = (LinearLayout) findViewById(R.id.llCalendar);
        llMedia = (LinearLayout) findViewById(R.id.llMedia);
        llRanking = (LinearLayout) findViewById(R.id.llRanking);
        llTeamsContainer = (LinearLayout) findViewById(R.id.llTeamsContainer);
        llTeam = (LinearLayout) findViewById(R.id.llTeam);
        rlChooseTeam = (RelativeLayout) findViewById(R.id.rlChooseTeam);
        tvNews = (GothamRegularTextView) findViewById(R.id.tvNews);
        tvContacts = (GothamRegularTextView) findViewById(R.id.tvContacts);
        tvCompany = (GothamRegularTextView) findViewById(R.id.tvCompany);
        tvLabelCesenaCashBack = (GothamBoldTextView) findViewById(R.id.tvLabelCesenaCashBack);
        tvShop = (GothamRegularTextView) findViewById(R.id.tvShop);
        tvMembership = (GothamRegularTextView) findViewById(R.id.tvMembership);
        tvCalendar = (GothamRegularTextView) findViewById(R.id.tvCalendear);
        tvMedia = (GothamRegularTextView) findViewById(R.id.tvMedia);
        tvRanking = (GothamRegularTextView) findViewById(R.id.tvRanking);
        tvTeam = (GothamRegularTextView) findViewById(R.id.tvTeam);
        tvStadium = (GothamRegularTextView) findViewById(R.id.tvStadium);
        ivFacebook = (ImageView) findViewById(R.id.ivFacebook);
        ivInstagram = (ImageView) findViewById(R.id.ivInstagram);
        ivProfileImg = (ImageView) findViewById(R.id.ivProfileImg);
        ivTwitter = (ImageView) findViewById(R.id.ivTwitter);
        llProfile = (LinearLayout) findViewById(R.id.llProfile);
        vNewsBorder = findViewById(R.id.vNewsBorder);
        vTeamBorder = findViewById(R.id.vTeamBorder);
        vCalendarBorder = findViewById(R.id.vCalendarBorder);
        vRankingBorder = findViewById(R.id.vRankingBorder);
        ivOpenDrawer = (ImageView) findViewById(R.id.ivOpenDrawer);
        rlProfile = (RelativeLayout) findViewById(R.id.rlProfile);
        rlLogin = (RelativeLayout) findViewById(R.id.rlLogin);
        tvCurrentSquad = (GothamBoldTextView) findViewById(R.id.tvCurrentTeam);
        tvLogIn = (GothamBookTextView) findViewById(R.id.tvLogIn);
        tvSubscriptionNumber = (GothamBookTextView) findViewById(R.id.tvSubscriptionNumber);
        tvSignUp = (GothamBoldTextView) findViewById(R.id.tvSignUp);
        tvName = (GothamBoldTextView) findViewById(R.id.tvName);
        vDividerCurrentSquad = findViewById(R.id.vDividerCurrentSquad);

        // A transparent scrim keeps the content from dimming, so together with the slide
        // translation below the content looks pushed aside rather than covered.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        ivArrowDown = (ImageView) findViewById(R.id.ivArrowDown);
        // Raises the open-drawer icon above its siblings in the same parent so overlapping views
        // cannot hide it or take its taps.
        ivOpenDrawer.bringToFront();

        returnToHome = false;
        // Profile confirmation link: pass its parameters on to the news fragment
        Uri data = getIntent().getData();
        if (data != null) {
            String profileID = data.getQueryParameter("profileID");
            String token = data.getQueryParameter("token");
            // Both values must be non-empty, otherwise the bundle stays empty and the news
            // fragment gets no confirmation data.
            if (!TextUtils.isEmpty(profileID) && !TextUtils.isEmpty(token)) {
                bundleConfirmProfile.putString("profileID", profileID);
                bundleConfirmProfile.putString("token", token);
            }
        }

        String jsonSquads = Preferences.getSquads(this);
        String jsonCurrentSquad = Preferences.getCurrentSquad(this);
        // Whether a squad list is stored decides between restoring the squad here and sending the
        // user to pick one.
        if (!TextUtils.isEmpty(jsonSquads)) {
            Gson gson = new GsonBuilder().create();
            // The anonymous TypeToken subclass keeps the generic ArrayList<Squad> type at runtime,
            // which Gson needs to build Squad elements instead of untyped maps.
            Type squadArray = new TypeToken<ArrayList<Squad>>() {
            }.getType();
            squads = gson.fromJson(Preferences.getSquads(this), squadArray);
            if (!TextUtils.isEmpty(jsonCurrentSquad)) {
                Type squad = new TypeToken<Squad>() {
                }.getType();
                currentSquad = gson.fromJson(jsonCurrentSquad, squad);
            } else {
                // With no stored current squad the first squad in the list becomes the current
                // one.
                currentSquad = squads.get(0);
            }
            // The color string is the prefix resource followed by the squad's color value;
            // Color.parseColor accepts only its own color formats and throws
            // IllegalArgumentException on anything else.
            squadColor = Color.parseColor(String.format("%1$s%2$s", getString(R.string.color_prefix),currentSquad.getColor()));
            tvCurrentSquad.setText(currentSquad.getName());
            tvCurrentSquad.setTextColor(squadColor);
            // SRC_ATOP paints the squad color only over the arrow's opaque pixels, so its shape
            // stays the same.
            ivArrowDown.setColorFilter(squadColor, PorterDuff.Mode.SRC_ATOP);

            vDividerCurrentSquad.setBackgroundColor(squadColor);

            // Matching by squad id is needed because currentSquad was deserialized on its own and
            // is a separate object from every entry of squads; when no id matches,
            // currentSquadTeams keeps its earlier value.
            for (Squad squad : squads) {
                if (squad.getSquadId().equals(currentSquad.getSquadId())) {
                    currentSquadTeams = squad.getTeams();
                    break;
                }
            }

        } else {
            // Without a stored squad list the squad picker is opened, and onCreate still finishes
            // with an empty team list.
            Intent intent = new Intent(this, SquadsActivity.class);
            startActivity(intent);
        }

        // Zero or one team shows the single-team sections; two or more hide them and show a list
        // of teams instead.
        if (currentSquadTeams.size() <= 1) {
            llCategories.setVisibility(View.GONE);
            llCalendar.setVisibility(View.VISIBLE);
            llMedia.setVisibility(View.VISIBLE);
            llRanking.setVisibility(View.VISIBLE);
            llTeam.setVisibility(View.VISIBLE);
            if (!currentSquadTeams.isEmpty()) {
                teamId = currentSquadTeams.get(0).getTeamId();
            }
        } else {
            llCategories.setVisibility(View.VISIBLE);
            llCalendar.setVisibility(View.GONE);
            llRanking.setVisibility(View.GONE);
            llTeam.setVisibility(View.GONE);
            Gson gson = new GsonBuilder().create();
            // The stored current team is read back from its JSON form when present, else cleared.
            if (Preferences.getCurrentTeam(this) != null) {
                Type team = new TypeToken<TeamSquad>() {
                }.getType();
                currentTeam = gson.fromJson(Preferences.getCurrentTeam(this), team);
            } else {
                currentTeam = null;
            }
            // One text view is built per team, in list order, so each view's position matches its
            // team's index.
            for (int i = 0; i < currentSquadTeams.size(); i++) {
                final TeamSquad team = currentSquadTeams.get(i);
                final GothamBookTextView tvTeamName = new GothamBookTextView(this);

                // The view id is the list index, which the click handler uses to find the team;
                // the tag holds the team id, which becomes teamId.
                tvTeamName.setId(i);
                tvTeamName.setTag(team.getTeamId());
                tvTeamName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tvTeamName.setAllCaps(true);
                // A plain setTextSize value is read in scaled pixels.
                tvTeamName.setTextSize(15);
                tvTeamName.setText(team.getName());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // This margin is in raw pixels, so the gap is a different physical size on screens
                // of different density.
                lp.bottomMargin = 20;
                tvTeamName.setLayoutParams(lp);
                llTeamsContainer.addView(tvTeamName);
                tvTeamName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // view.getId() is the index set above, so for the third view (id 2) this
                        // returns currentSquadTeams.get(2).
                        TeamSquad teamSquad = currentSquadTeams.get(view.getId());
                        Gson gson = new Gson();
                        String teamSquadJson = gson.toJson(teamSquad);
                        drawerLayout.closeDrawers();
                        // Stores the tapped team as JSON under the current-team preference, the
                        // same value onCreate reads back.
                        Preferences.setCurrentTeam(MainActivity.this, teamSquadJson);
                        // All team labels go back to white before the tapped one takes the squad
                        // color, so only one team is highlighted.
                        _setCategoriesDefaultColor(llTeamsContainer);
                        tvTeamName.setTextColor(squadColor);
                        teamId = view.getTag().toString();
                        // Position 6 shows the grouped information for the team now held in
                        // teamId.
                        selectDrawerItem(6);

                    }
                });
            }
        }
        // News is always the first section shown when the activity is created.
        selectDrawerItem(0);
        ivOpenDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(drawer);
            }
        });

        tvLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving for login or sign-up clears the team highlight first.
                _setCategoriesDefaultColor(llTeamsContainer);
                Intent intent = new Intent(MainActivity.this, AuthActivity.class);
                startActivity(intent);
            }
        });

        tvSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _setCategoriesDefaultColor(llTeamsContainer);
                Intent intent = new Intent(MainActivity.this, SignUpActivity.class);
                startActivity(intent);
            }
        });

        tvNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each section label clears the team highlight, closes the drawer and then picks
                // its position code.
                _setCategoriesDefaultColor(llTeamsContainer);
                drawerLayout.closeDrawers();
                selectDrawerItem(0);

            }
        });

        tvMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _setCategoriesDefaultColor(llTeamsContainer);
                drawerLayout.closeDrawers();
                selectDrawerItem(4);

            }
        });

        tvTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _setCategoriesDefaultColor(llTeamsContainer);
                drawerLayout.closeDrawers();
                selectDrawerItem(1);
            }
        });
        tvCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _setCategoriesDefaultColor(llTeamsContainer);
                drawerLayout.closeDrawers();
                selectDrawerItem(2);
            }
        });
        tvRanking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _setCategoriesDefaultColor(llTeamsContainer);
                drawerLayout.closeDrawers();
                selectDrawerItem(3);
            }
        });
        tvStadium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The external-link entries open a browser view and leave the drawer, selection
                // and shown fragment as they are.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.arena.example/"));
                startActivity(intent);
            }
        });
        tvContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://club.example/it/contatti"));
                startActivity(intent);
            }
        });
        tvCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://club.example/it/societa"));
                startActivity(intent);
            }
        });
        // Shop and membership also clear the team highlight, unlike the stadium, contacts and
        // company links above.
        tvShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _setCategoriesDefaultColor(llTeamsContainer);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.club.example/"));
                startActivity(intent);
            }
        });
        tvMembership.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _setCategoriesDefaultColor(llTeamsContainer);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://membership.club.example/"));
                startActivity(intent);
            }
        });

        // Opens the team-choice screen without closing the drawer.
        rlChooseTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ChooseTeamActivity.class);
                startActivity(intent);
            }
        });

        // The social icons open each network's page through a plain ACTION_VIEW intent.
        ivInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.instagram.com/exampleclub/"));

                startActivity(intent);

            }
        });
        ivFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/exampleclub/"));

                startActivity(intent);
            }
        });

        ivTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://twitter.com/exampleclub"));

                startActivity(intent);
            }
        });

        llProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile section opens only while a non-empty access token is stored;
                // otherwise the tap does nothing.
                if (!TextUtils.isEmpty(Preferences.getAccessToken(MainActivity.this))) {
                    drawerLayout.closeDrawers();
                    selectDrawerItem(5);
                }
            }
        });


        // The toggle serves only as a drawer listener here; the two string resources are its open
        // and close descriptions.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.share) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The content shifts by the drawer's visible width: a 300 px drawer at slide
                // offset 0.5 moves it 150 px, and at offset 1 it moves the full 300 px.
                float xPositionOffset = drawerView.getWidth() * slideOffset;
                content.setTranslationX(xPositionOffset);
            }
        };
        // Without this registration onDrawerSlide is never called and the content would stay put
        // while the drawer slides over it.
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A non-zero profile id counts as logged in. This runs on every resume, so changes made in
        // the login or sign-up screens appear on return.
        if (Preferences.getProfileId(this) != 0) {

            rlLogin.setVisibility(View.GONE);
            rlProfile.setVisibility(View.VISIBLE);

            // First and last name are joined with a single space.
            tvName.setText(String.format("%s %s", Preferences.getProfileFirstName(this), Preferences.getProfileLastName(this)));

            // A null club number hides the field; a number shows it again.
            if (Preferences.getProfileClubNumber(this) != null) {
                tvSubscriptionNumber.setText(String.format("%s", Preferences.getProfileClubNumber(this)));
                tvSubscriptionNumber.setVisibility(View.VISIBLE);
            } else {
                tvSubscriptionNumber.setVisibility(View.GONE);
            }

            // The label shows when either feature flag is set, and the merchant flag wins the
            // color when both are set.
            if (Preferences.getProfileMerchantFeaturesEnabled(this) || Preferences.getProfileCustomerFeaturesEnabled(this)) {
                tvLabelCesenaCashBack.setVisibility(View.VISIBLE);


                if (Preferences.getProfileMerchantFeaturesEnabled(this)) {
                    tvLabelCesenaCashBack.setTextColor(ContextCompat.getColor(this, R.color.chartreuse_yellow));
                } else {
                    tvLabelCesenaCashBack.setTextColor(ContextCompat.getColor(this, R.color.gamboge));
                }
            } else {
                tvLabelCesenaCashBack.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(Preferences.getProfileImageUrl(this))) {
                // The image is loaded asynchronously and cut to a circle with a white border of 5
                // dp converted to pixels.
                Picasso.get().load(Preferences.getProfileImageUrl(this))
                        .transform(new CircleTransform((int) Utilities.convertDpToPixel(5), ContextCompat.getColor(this, R.color.white)))
                        .into(ivProfileImg, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The white circle background is set only after the image has
                                // loaded.
                                ivProfileImg.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.circle_background_white));
                            }

                            @Override
                            public void onError(Exception e) {
                                // A failed load falls back to the same dark circle and anonymous
                                // icon used when there is no image address.
                                ivProfileImg.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.circle_background_mine_shaft));
                                ivProfileImg.setImageResource(R.drawable.ic_anonymous);
                            }
                        });
            } else {
                ivProfileImg.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_background_mine_shaft));
                ivProfileImg.setImageResource(R.drawable.ic_anonymous);
            }

        } else {
            // With this constant on, a logged-out user is sent to the login screen and this
            // activity finishes, so back cannot return to it.
            if (Constants.POS_IS_ENABLED) {
                Intent intent = new Intent(this, AuthActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Otherwise the login area replaces the profile card in the drawer header.
                rlLogin.setVisibility(View.VISIBLE);
                rlProfile.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Position codes are 0 news, 1 team, 2 calendar, 3 ranking, 4 media, 5 profile, 6 grouped team
     * info. Any position but news marks the screen as not home for the back handling.
     */
    public void selectDrawerItem(int position) {
        // Position 0 sets this false and every other position sets it true.
        returnToHome = position != 0;
        Fragment fragment = null;
        // The labels are recolored before the fragment is built.
        setSelectionDrawerItem(position);
        switch (position) {
            case 0:
                try {
                    // Class.newInstance calls the public no-argument constructor; its checked
                    // exceptions are caught here.
                    fragment = NewsFragment.class.newInstance();
                    // Every news fragment gets the same confirmation bundle, so its values travel
                    // with each return to news.
                    fragment.setArguments(bundleConfirmProfile);
                } catch (Exception e) {
                }
                break;
            case 1:
                try {
                    fragment = TeamFragment.class.newInstance();

                } catch (Exception e) {
                }
                break;
            case 2:
                try {
                    fragment = CalendarFragment.class.newInstance();
                } catch (Exception e) {
                }
                break;
            case 3:
                try {
                    fragment = RankingFragment.class.newInstance();
                } catch (Exception e) {
                }
                break;
            case 4:
                try {
                    fragment = MediaFragment.class.newInstance();
                } catch (Exception e) {
                }
                break;
            case 5:
                try {
                    fragment = ProfileFragment.class.newInstance();
                } catch (Exception e) {
                }
                break;
            case 6:
                try {
                    fragment = TeamGroupedInfoFragment.class.newInstance();
                } catch (Exception e) {
                }
                break;
        }
        // replace is not added to the back stack, so the back key does not return to the earlier
        // fragment; onBackPressed handles that by going to news.
        getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commit();
    }


    @Override
    public void onBackPressed() {
        // From another section back reloads news; from news the default handling runs, which
        // finishes the activity.
        if (returnToHome) {
            // Back from another section reloads news first; back on news leaves.
            selectDrawerItem(0);
            returnToHome = false;
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Lets the activity's own handling run before the answer is passed on.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The shown fragment asks for permissions through this activity, so it gets the answer.
        getSupportFragmentManager().findFragmentById(R.id.flContent).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Colors one of the five section labels with squadColor and the other four white. Positions 0
     * to 3 also reset the team list, while 4 and 6 leave it as it is, so a team just highlighted
     * by its click handler keeps its color when position 6 follows. Position 5 has no branch and
     * leaves every label unchanged.
     */
    public void setSelectionDrawerItem(int position) {
        switch (position) {
            case 0:
                _setCategoriesDefaultColor(llTeamsContainer);
                tvNews.setTextColor(squadColor);
                tvTeam.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvRanking.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvCalendar.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvMedia.setTextColor(ContextCompat.getColor(this, R.color.white));
                break;
            case 1:
                _setCategoriesDefaultColor(llTeamsContainer);
                tvNews.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvTeam.setTextColor(squadColor);
                tvRanking.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvCalendar.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvMedia.setTextColor(ContextCompat.getColor(this, R.color.white));
                break;
            case 2:
                _setCategoriesDefaultColor(llTeamsContainer);
                tvNews.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvTeam.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvRanking.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvMedia.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvCalendar.setTextColor(squadColor);
                break;
            case 3:
                _setCategoriesDefaultColor(llTeamsContainer);
                tvNews.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvTeam.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvRanking.setTextColor(squadColor);
                tvCalendar.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvMedia.setTextColor(ContextCompat.getColor(this, R.color.white));
                break;
            case 4:
                tvNews.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvTeam.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvRanking.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvCalendar.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvMedia.setTextColor(squadColor);
                break;
            // No section label is highlighted for the grouped team view; the tapped team carries
            // the highlight instead.
            case 6:
                tvNews.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvTeam.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvRanking.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvCalendar.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvMedia.setTextColor(ContextCompat.getColor(this, R.color.white));
                break;
        }
    }

    /**
     * Sets every direct child of the given container that is a GothamBookTextView to white,
     * skipping children of other types; an empty container is left as it is.
     */
    private void _setCategoriesDefaultColor(LinearLayout allTeamsContainer) {
        int total_items = allTeamsContainer.getChildCount();
        for (int i = 0; i < total_items; i++) {
            View v = allTeamsContainer.getChildAt(i);
            if (v instanceof GothamBookTextView) {
                ((GothamBookTextView) v).setTextColor(Color.WHITE);
            }
        }
    }
}
