package it.ralsalor.cesenafc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import it.ralsalor.cesenafc.auth.AuthActivity;
import it.ralsalor.cesenafc.auth.SignUpActivity;
import it.ralsalor.cesenafc.calendar.CalendarFragment;
import it.ralsalor.cesenafc.media.MediaFragment;
import it.ralsalor.cesenafc.news.NewsFragment;
import it.ralsalor.cesenafc.ranking.RankingFragment;
import it.ralsalor.cesenafc.squads.SquadsActivity;
import it.ralsalor.cesenafc.team.TeamFragment;
import it.ralsalor.cesenafc.team.TeamGroupedInfoFragment;
import it.ralsalor.cesenafc.utils.Preferences;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CONFIRM_LINK = "https://club.example/profiles/confirm?profileID=1001&token=";

    @Before
    public void setUp() {
        AppRun.start();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    @Test
    public void firstRunOpensMainWithTheFirstSquad() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SquadsActivity squads = follow(splash, SquadsActivity.class);
        MainActivity main = follow(squads, MainActivity.class);

        assertTrue(Preferences.getSquads(main).contains("Settore Giovanile"));
        assertTrue(Preferences.getCurrentTeam(main).contains("\"teamID\":\"11\""));
        assertEquals("Prima Squadra", text(main, R.id.tvCurrentTeam));
        int red = Color.parseColor("#B22222");
        assertEquals(red, ((TextView) main.findViewById(R.id.tvCurrentTeam)).getCurrentTextColor());
        assertEquals(red, ((ColorDrawable) main.findViewById(R.id.vDividerCurrentSquad).getBackground()).getColor());
        // one team: the flat menu
        assertEquals(View.GONE, main.findViewById(R.id.llCategories).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llTeam).getVisibility());
        assertTrue(AppRun.until(() -> content(main) instanceof NewsFragment, 10));
        assertEquals(red, ((TextView) main.findViewById(R.id.tvNews)).getCurrentTextColor());
        // Back on the home screen leaves
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerChangesSquadAndBack() {
        MainActivity main = firstRun();
        MainActivity youth = chooseSquad(main, "Settore Giovanile");
        assertEquals("Settore Giovanile", text(youth, R.id.tvCurrentTeam));
        assertEquals(Color.parseColor("#1F4E79"), ((TextView) youth.findViewById(R.id.tvCurrentTeam)).getCurrentTextColor());
        assertEquals(View.VISIBLE, youth.findViewById(R.id.llCategories).getVisibility());
        assertEquals(View.GONE, youth.findViewById(R.id.llTeam).getVisibility());
        assertEquals(List.of("Primavera", "Under 17"), teamLabels(youth));
        assertNull(Preferences.getCurrentTeam(youth));

        // a later launch reloads the squads but keeps the chosen one
        SquadsActivity squads = Robolectric.buildActivity(SquadsActivity.class).setup().get();
        assertEquals("Settore Giovanile", text(follow(squads, MainActivity.class), R.id.tvCurrentTeam));

        MainActivity first = chooseSquad(youth, "Prima Squadra");
        assertEquals("Prima Squadra", text(first, R.id.tvCurrentTeam));
        assertEquals(View.GONE, first.findViewById(R.id.llCategories).getVisibility());
        assertTrue(teamLabels(first).isEmpty());
        assertTrue(Preferences.getCurrentTeam(first).contains("\"teamID\":\"11\""));
    }

    @Test
    public void drawerEntriesShowTheirSectionsAndHandLinksToTheSystem() {
        MainActivity main = firstRun();
        int red = Color.parseColor("#B22222");
        show(main, R.id.tvTeam, TeamFragment.class);
        assertEquals(red, ((TextView) main.findViewById(R.id.tvTeam)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.tvNews)).getCurrentTextColor());
        show(main, R.id.tvCalendear, CalendarFragment.class);
        show(main, R.id.tvRanking, RankingFragment.class);
        show(main, R.id.tvMedia, MediaFragment.class);
        // Back from another section returns to the news first
        main.onBackPressed();
        assertTrue(AppRun.until(() -> content(main) instanceof NewsFragment, 10));
        assertFalse(main.isFinishing());
        show(main, R.id.tvNews, NewsFragment.class);

        main.findViewById(R.id.tvLogIn).performClick();
        assertFalse(follow(main, AuthActivity.class).isFinishing());
        main.findViewById(R.id.tvSignUp).performClick();
        assertFalse(follow(main, SignUpActivity.class).isFinishing());

        int[] links = {R.id.tvCompany, R.id.tvContacts, R.id.tvShop, R.id.tvMembership, R.id.tvStadium,
                R.id.ivFacebook, R.id.ivInstagram, R.id.ivTwitter};
        String[] urls = {"https://club.example/it/societa", "https://club.example/it/contatti", "https://store.club.example/",
                "https://membership.club.example/", "http://www.arena.example/", "https://www.facebook.com/exampleclub/",
                "https://www.instagram.com/exampleclub/", "https://twitter.com/exampleclub"};
        for (int i = 0; i < links.length; i++) {
            main.findViewById(links[i]).performClick();
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
            assertNull(view.getComponent());
        }
    }

    @Test
    public void teamLabelsOfASquadWithSeveralTeamsOpenTheGroupedInfo() {
        MainActivity main = chooseSquad(firstRun(), "Settore Giovanile");
        int blue = Color.parseColor("#1F4E79");
        TextView under17 = label(main, "Under 17");
        show(main, under17.getId(), TeamGroupedInfoFragment.class);
        assertEquals(blue, under17.getCurrentTextColor());
        assertEquals(Color.WHITE, label(main, "Primavera").getCurrentTextColor());
        assertTrue(Preferences.getCurrentTeam(main).contains("\"teamID\":\"22\""));

        // Media clears the highlighted team label
        show(main, R.id.tvMedia, MediaFragment.class);
        assertEquals(Color.WHITE, under17.getCurrentTextColor());
        assertEquals(blue, ((TextView) main.findViewById(R.id.tvMedia)).getCurrentTextColor());
    }

    @Test
    public void confirmationLinkConfirmsTheProfile() throws Exception {
        firstRun();
        assertFalse(confirmed());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(CONFIRM_LINK + "c0nf1rm-1001"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
        link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Intent auth = nextStarted(main);
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        assertTrue((auth.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(confirmed());
    }

    @Test
    public void confirmationLinkWithAWrongTokenShowsTheGenericError() throws Exception {
        firstRun();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(CONFIRM_LINK + "wrong"))).setup().get();
        String oops = main.getString(R.string.oops);
        assertTrue(AppRun.until(() -> AppRun.texts(main.findViewById(R.id.flContent)).contains(oops), 15));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(confirmed());
    }

    /** Splash's next screen onwards: SquadsActivity loads and stores the squads, then MainActivity opens. */
    private static MainActivity firstRun() {
        return follow(Robolectric.buildActivity(SquadsActivity.class).setup().get(), MainActivity.class);
    }

    /** The drawer's squad chooser, from `main` to the MainActivity it starts for the squad `name`. */
    private static MainActivity chooseSquad(MainActivity main, String name) {
        main.findViewById(R.id.rlChooseTeam).performClick();
        ChooseTeamActivity choose = follow(main, ChooseTeamActivity.class);
        LinearLayout list = choose.findViewById(R.id.llCategoriesContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof TextView && name.contentEquals(((TextView) v).getText())) {
                v.performClick();
                return follow(choose, MainActivity.class);
            }
        }
        throw new AssertionError("no squad " + name);
    }

    private static void show(MainActivity main, int entry, Class<? extends Fragment> section) {
        main.findViewById(entry).performClick();
        assertTrue(section.getSimpleName(), AppRun.until(() -> section.isInstance(content(main)), 10));
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private static Intent nextStarted(Activity from) {
        assertTrue(AppRun.until(() -> shadowOf(from).peekNextStartedActivity() != null, 30));
        return shadowOf(from).getNextStartedActivity();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> next) {
        Intent intent = nextStarted(from);
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> teamLabels(MainActivity main) {
        return AppRun.texts(main.findViewById(R.id.llTeamsContainer));
    }

    private static TextView label(MainActivity main, String name) {
        ViewGroup teams = main.findViewById(R.id.llTeamsContainer);
        for (int i = 0; i < teams.getChildCount(); i++) {
            TextView label = (TextView) teams.getChildAt(i);
            if (name.contentEquals(label.getText())) return label;
        }
        throw new AssertionError("no team label " + name);
    }

    /** Whether the stand-in holds the seeded user's profile as confirmed, as its own profile call tells. */
    private static boolean confirmed() throws Exception {
        JsonObject token = JsonParser.parseString(AppRun.backend("POST", "/connect/token",
                "grant_type=password&client_id=mobile&username=mario.rossi%40example.com&password=Forza1940",
                "application/x-www-form-urlencoded", null)).getAsJsonObject();
        String me = AppRun.backend("GET", "/v2.1/profiles/Me", null, "application/json", "Bearer " + token.get("access_token").getAsString());
        JsonObject profile = JsonParser.parseString(me).getAsJsonObject().getAsJsonObject("item");
        return profile.has("confirmed") && profile.get("confirmed").getAsBoolean();
    }
}
