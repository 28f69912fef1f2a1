/*
 * Drives the main screen's GiftRunners tab end to end against a GiftRunnersServer from
 * HostServers. Each test gets a new account and an active challenge of 100000 steps that began 40
 * days ago and ends in 10. Tests log in through the tab's form and read the outcome from the
 * latest toast. They store days through SaveDataBase the way the band sync does, then run by hand
 * each GRSyncService start the app requested, because Robolectric only records started services.
 * Results are read back from the server's per-date step map and from the challenge screen's
 * percentage, which is the sent in-window steps over 100000.
 */
package com.valmetix.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.entiy.Pedometer;
import com.valmetix.life.gr.GRPrefs;
import com.valmetix.life.gr.GRService;
import com.valmetix.life.gr.GRSyncService;
import com.valmetix.life.host.Band;
import com.valmetix.life.host.GiftRunnersServer;
import com.valmetix.life.host.HostRunner;
import com.valmetix.life.host.HostServers;
import com.valmetix.life.host.Phone;
import com.valmetix.life.tool.SaveDataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The GiftRunners tab against the stand-in GiftRunners server: login, challenge, step sync, disconnect. */
@RunWith(HostRunner.class)
public class GiftRunnersTest {
    /**
     * Counts accounts across the whole class; it numbers each test's email and challenge id, and
     * the see-more URL in the challenge test is rebuilt from it.
     */
    private static int users;
    /**
     * Format of the start and end dates on the challenge screen, for example day 5 of month 3
     * shows as 05/03 followed by the four-digit year.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private final GiftRunnersServer server = HostServers.giftRunners();
    private final LocalDate today = LocalDate.now();
    private String email;

    @Before
    public void setUp() throws Exception {
        Fresh.statics();
        Phone.allowBluetooth();
        HostServers.start();
        // The counter plus nanoTime gives every test its own address, so no test sees steps or a
        // login left on the server by another.
        email = "runner" + (++users) + "." + System.nanoTime() + "@mail.example"; // a new account each test
        server.addUser(email, "run4fun");
        // A day 50 days back falls before this window, and every 1000 in-window steps add 1.00% to
        // the shown completion.
        server.setChallenge("ch" + users, "Spring Run", "Walk for good", 100000,
                today.minusDays(40).toString(), today.plusDays(10).toString());
    }

    /** A new main screen with the GiftRunners tab (the third) opened. */
    private static MainActivity openTab() {
        MainActivity main = Phone.open(MainActivity.class, new Intent());
        // Clicks the third tab; the short pass lets the fragment attach and send its first
        // requests before the caller inspects it.
        main.findViewById(R.id.search_tag_id).performClick();
        Phone.pass(20);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity main, int id) {
        View v = main.findViewById(id);
        // A view that is absent or hidden both count as not shown, so callers can test ids from
        // either the login or the challenge layout.
        return v != null && v.isShown();
    }

    private static String login(MainActivity main, String email, String password) throws Exception {
        ((EditText) main.findViewById(R.id.username)).setText(email);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        // Clearing toasts first makes the wait end only on the toast this login raises, not on one
        // left by an earlier step.
        ShadowToast.reset();
        main.findViewById(R.id.btn_login).performClick();
        // Success and failure both end in a toast, and its text is the only login result this
        // helper returns.
        AccountTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the GRSyncService starts the app asked for, as the system would; returns how many. */
    private static int runStartedSyncs() {
        int n = 0;
        // Robolectric queues services the app starts without running them; this drains that queue,
        // fails if anything but GRSyncService was started, and creates and starts each one with
        // start id 1.
        for (Intent i; (i = shadowOf(Phone.app()).getNextStartedService()) != null; ) {
            assertEquals(GRSyncService.class.getName(), i.getComponent().getClassName());
            Robolectric.buildService(GRSyncService.class, i).create().startCommand(0, 1);
            n++;
        }
        return n;
    }

    /** The challenge screen once its data arrived. */
    private static MainActivity awaitChallenge(MainActivity main) throws Exception {
        // Done only when the name is visible and filled and the progress view is hidden, so
        // callers read the fields after the challenge answer arrived, not the empty layout.
        AccountTest.await(() -> shown(main, R.id.challenge_name) && text(main, R.id.challenge_name).length() > 0
                && (!shown(main, R.id.progress)));
        return main;
    }

    /** Stores a day as the band sync does. */
    private static Pedometer day(LocalDate d, int steps) {
        Pedometer p = new Pedometer();
        p.year = d.getYear();
        p.month = d.getMonthValue();
        p.day = d.getDayOfMonth();
        p.steps = steps;
        // Zeroed 96-slot per-quarter arrays give the record the shape the band sync stores; these
        // tests set only the day total.
        p.step = new int[96];
        p.slept = new int[96];
        SaveDataBase.savePedometerInfo(Phone.app(), p);
        return p;
    }

    private static List<Pedometer> unsent() {
        // With false this lists days never sent; the sync test shows the true form listing days
        // edited after they were sent.
        return SaveDataBase.getNewPedometers(Phone.app(), false);
    }

    /** Logged in through the tab with nothing stored yet; the syncs the login started are run (nothing to send). */
    private MainActivity loggedIn() throws Exception {
        MainActivity main = openTab();
        assertEquals("You are successfully logged in to GIFTRUNNERS", login(main, email, "run4fun"));
        awaitChallenge(main);
        // One sync comes from the login and one from the tab; both run here with nothing stored,
        // so the test body starts with an empty upload queue.
        assertEquals("login and the tab each start a sync", 2, runStartedSyncs());
        return main;
    }

    @Test
    public void loginSwitchesToTheChallengeOrSaysWhyNot() throws Exception {
        // Taken before any request so threads created by the login calls can be told apart at the
        // end.
        Set<Thread> before = AccountTest.liveThreads("com.android.volley.");
        MainActivity main = openTab();
        assertTrue(shown(main, R.id.btn_login));
        // A wrong password and an unknown address give the same message, and neither leaves the
        // login form nor stores a token.
        assertEquals("Failed to login: Invalid email or password", login(main, email, "wrong"));
        assertEquals("Failed to login: Invalid email or password", login(main, "nobody." + email, "run4fun"));
        assertTrue("still on the login screen", shown(main, R.id.btn_login));
        assertNull(GRPrefs.getInstance().getToken());

        assertEquals("You are successfully logged in to GIFTRUNNERS", login(main, email, "run4fun"));
        awaitChallenge(main);
        assertTrue(!shown(main, R.id.btn_login));
        assertEquals("Spring Run", text(main, R.id.challenge_name));
        assertNotNull(GRPrefs.getInstance().getToken());
        // Any Volley thread alive now but not before would mean these calls built a second request
        // queue.
        Set<Thread> started = AccountTest.liveThreads("com.android.volley.");
        started.removeAll(before);
        assertTrue("the calls share the app's one queue: " + started, started.isEmpty());
    }

    @Test
    public void challengeScreenShowsTheChallengeAndOpensTheBrowser() throws Exception {
        MainActivity main = openTab();
        main.findViewById(R.id.btn_register).performClick();
        // Register works before any login and opens the browser on the sign-up page.
        assertBrowser(main, "https://app.giftrunners.eu/en/register");

        // steps already on the server: two days inside the challenge, one before it
        loggedIn();
        // Two days inside the window add 20000 + 5000 = 25000 steps; the 7000 from 50 days back
        // precede the start, so 25000 / 100000 shows as 25.00%.
        day(today.minusDays(1), 20000);
        day(today.minusDays(2), 5000);
        day(today.minusDays(50), 7000);
        runSync(openTab());
        // A newly opened tab fetches the challenge again, now counting the synced steps.
        main = awaitChallenge(openTab());
        assertEquals("Spring Run", text(main, R.id.challenge_name));
        assertEquals("Start date: " + today.minusDays(40).format(SHOWN), text(main, R.id.challenge_start));
        assertEquals("End date: " + today.plusDays(10).format(SHOWN), text(main, R.id.challenge_end));
        assertEquals("only the challenge's days count", "25.00% complete", text(main, R.id.complete_percent));
        ImageView image = main.findViewById(R.id.challenge_image);
        // The picture loads in the background; waiting for a bitmap and then checking its width of
        // 320 shows the served image was decoded.
        AccountTest.await(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        main.findViewById(R.id.see_more_btn).performClick();
        assertBrowser(main, "https://app.giftrunners.eu/en/account/challenges/view/ch" + users);
        main.findViewById(R.id.btn_goto_plarform).performClick();
        assertBrowser(main, "https://app.giftrunners.eu/account");

        // With no challenge on the server the tab shows the placeholder name and an empty
        // percentage.
        server.clearChallenge();
        main = awaitChallenge(openTab());
        assertEquals("NO ACTIVE CHALLENGE", text(main, R.id.challenge_name));
        assertEquals("", text(main, R.id.complete_percent));
    }

    private static void assertBrowser(MainActivity main, String url) {
        // Each click is expected to have launched one VIEW intent carrying exactly this URL.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(url, next.getDataString());
    }

    /** Runs the sync the tab started and waits until every request was answered. */
    private void runSync(MainActivity main) throws Exception {
        // The tab must show its challenge first so its single sync start exists; that sync is then
        // run and the test waits until GRService stops reporting syncing.
        awaitChallenge(main);
        assertEquals(1, runStartedSyncs());
        Phone.pass(20);
        AccountTest.await(() -> !GRService.getInstance().isSyncing());
    }

    @Test
    public void syncSendsUnsentDaysAndEditsChangedOnes() throws Exception {
        loggedIn();
        day(today.minusDays(3), 3000);
        // Kept so its steps can be raised after the first sync.
        Pedometer changed = day(today.minusDays(2), 4000);
        day(today.minusDays(1), 1000);
        runSync(openTab());
        assertTrue("all marked sent", unsent().isEmpty());
        Map<String, Integer> got = server.steps(email);
        assertEquals(3, got.size());
        assertEquals(4000, (int) got.get(today.minusDays(2).toString()));

        changed.steps = 4500;                            // the band reported more for that day
        SaveDataBase.updatePedometerInfo(Phone.app(), changed);
        Pedometer same = SaveDataBase.getPeodeterInfo(Phone.app(), today.minusDays(3).getYear(),
                today.minusDays(3).getMonthValue(), today.minusDays(3).getDayOfMonth());
        SaveDataBase.updatePedometerInfo(Phone.app(), same); // unchanged steps: not an edit
        day(today, 800);                                     // a new day
        // Only the raised day counts as edited: the record saved with unchanged steps is not
        // listed, and today's new day belongs to the unsent list instead.
        assertEquals(1, SaveDataBase.getNewPedometers(Phone.app(), true).size());

        ShadowToast.reset();
        runSync(openTab());
        assertNull("no errors", ShadowToast.getTextOfLatestToast());
        got = server.steps(email);
        assertEquals(4, got.size());
        assertEquals("the edit replaced the day", 4500, (int) got.get(today.minusDays(2).toString()));
        assertEquals(800, (int) got.get(today.toString()));
        assertTrue(unsent().isEmpty());
        assertTrue(SaveDataBase.getNewPedometers(Phone.app(), true).isEmpty());
        // Sent in-window steps are 3000 + 4500 + 1000 + 800 = 9300, so 9300 / 100000 shows as
        // 9.30%; the replaced 4000 no longer counts.
        assertEquals("% complete grew by the sent steps", "9.30% complete",
                text(awaitChallenge(openTab()), R.id.complete_percent));
    }

    @Test
    public void aBandSyncSendsTheBandsDays() throws Exception {
        loggedIn();
        // That band sync must itself request at least one GiftRunners sync.
        ActivityTabTest.synced(new Band("blestep-01", false)); // the main screen connects and syncs the band
        assertTrue("the band sync started a GiftRunners sync", runStartedSyncs() >= 1);
        // Sending runs in the background, so the test waits for the unsent list to empty before
        // reading the server.
        AccountTest.await(() -> unsent().isEmpty());
        // the days the band sync stored, 15 to a batch: today and yesterday carry the band's steps
        Map<String, Integer> got = server.steps(email);
        assertEquals(1500, (int) got.get(today.toString()));
        assertEquals(500, (int) got.get(today.minusDays(1).toString()));
    }

    @Test
    public void daysGoInBatchesAndAFailedBatchStaysUnsent() throws Exception {
        loggedIn();
        List<String> dates = new ArrayList<>();
        // Oldest first, so dates.get(0) is 20 days back and the list matches the order of the
        // unsent days.
        for (int i = 20; i >= 1; i--) {
            day(today.minusDays(i), 100);
            dates.add(today.minusDays(i).toString());
        }
        // The server rejects whichever batch it receives next.
        server.failNextBatch();
        ShadowToast.reset();
        runSync(openTab());
        assertEquals("Sync to GiftRunners completed with errors", ShadowToast.getTextOfLatestToast());
        List<String> left = new ArrayList<>();
        for (Pedometer p : unsent()) left.add(String.format("%04d-%02d-%02d", p.year, p.month, p.day));
        Map<String, Integer> got = server.steps(email);
        // two batches of 15 and 5 days, sent side by side: whichever reached the server first failed whole
        assertTrue("one whole batch failed: " + left, left.equals(dates.subList(0, 15)) || left.equals(dates.subList(15, 20)));
        // Every day outside the failed batch reached the server, and no day inside it did.
        assertEquals(20 - left.size(), got.size());
        for (String d : left) assertTrue(!got.containsKey(d));

        ShadowToast.reset();
        runSync(openTab());
        assertNull("the retry completes", ShadowToast.getTextOfLatestToast());
        assertTrue(unsent().isEmpty());
        assertEquals(20, server.steps(email).size());
        // The retry sends the failed batch, giving 20 days × 100 = 2000 steps, shown as 2.00%.
        assertEquals("2.00% complete", text(awaitChallenge(openTab()), R.id.complete_percent));
    }

    @Test
    public void disconnectReturnsToLoginAndForgetsTheToken() throws Exception {
        MainActivity main = loggedIn();
        // Recreating GRService keeps the stored token, so the tab still offers Disconnect.
        GRService.createInstance(Phone.app());               // a restart keeps a logged-in user
        assertTrue(shown(awaitChallenge(openTab()), R.id.btn_disconnect));
        // Runs the sync the reopened tab started before disconnecting.
        runStartedSyncs();

        main.findViewById(R.id.btn_disconnect).performClick();
        Phone.pass(20);
        assertTrue(shown(main, R.id.btn_login));
        assertTrue(!shown(main, R.id.btn_disconnect));
        assertNull(GRPrefs.getInstance().getToken());
        // Recreating GRService after the disconnect must not bring the login back.
        GRService.createInstance(Phone.app());               // as MyApplication.onCreate after a restart
        MainActivity after = openTab();
        assertTrue(shown(after, R.id.btn_login));
        assertTrue(!GRService.getInstance().loggedIn());
    }
}
