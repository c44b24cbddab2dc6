/*
 * Robolectric tests that drive Main through its menu, a run, the result screen, its sound settings
 * and its Play Games and AdMob calls. Each test builds a fresh activity with start() or play() and
 * moves the paused clock with idle(), one millisecond per frame. Collisions are staged by writing
 * Main's package-visible fields, such as hero, speed_y, mushrooms and coins, then letting 10 ms,
 * one loop tick, pass. Outcomes are read from views, SharedPreferences, the media and sound-pool
 * shadows, the Ads log tag and the leaderboard's kept scores.
 */
package com.welbeno.walkingwaterninja;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+land")
public class MainTest {

	/**
	 * Kept so that tests can pause, resume or destroy the same activity after start().
	 */
	ActivityController<Main> controller;
	/**
	 * The running activity; tests read and overwrite its game fields directly instead of steering.
	 */
	Main main;

	@Before
	public void setUp() {
		// Frames come every millisecond of the test's clock, as a device's come in real time; by default
		// Robolectric moves the clock on with each frame and so runs an animation to its end at once.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
		// A long track: Robolectric's player piles up events each time a short looping one restarts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	void start() {
		// setup() takes the activity through create, start, resume and visible, so views are laid
		// out and have sizes before tests read them.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		idle(100);
	}

	/** Starts a run and waits until the loop MOVE has run once. */
	void play() {
		start();
		click(R.id.btn_start);
		idle(1000);
	}

	/** Runs the clock a millisecond at a time: each step draws the frame that a view asked for. */
	void idle(long millis) {
		for (long i = 0; i < millis; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
	}

	View view(int id) {
		return main.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void click(int id) {
		assertTrue(view(id).performClick());
	}

	boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	float musicVolume() {
		// The left volume stands for the music level: tests expect 0.2 with sound on, and 0 when
		// muted or paused.
		return shadowOf(main.mp).getLeftVolume();
	}

	int effectsPlayed() {
		// Reads the private playedSounds list of Robolectric's SoundPool shadow by reflection; its
		// size counts every effect played on main.sndpool so far.
		return ((List<?>) ReflectionHelpers.getField(shadowOf(main.sndpool), "playedSounds")).size();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	long leaderboardBest() {
		// A one-element array, because the lambda cannot assign a local; -1 means no score is kept
		// for this leaderboard.
		long[] best = {-1};
		// The leaderboard answers synchronously, so the callback has already set best[0] when
		// setResultCallback returns.
		Games.Leaderboards.loadCurrentPlayerLeaderboardScore(main.getApiClient(), main.getString(R.string.leaderboard_id), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(
				(Leaderboards.LoadPlayerScoreResult result) -> best[0] = result.getScore() == null ? -1 : result.getScore().getRawScore());
		return best[0];
	}

	/** Puts the hero's feet, the lower part of its hit box, onto the point (x, y), at rest. */
	void heroFeetAt(float x, float y) {
		// The hit box starts 10 dp in from the hero's left edge: at a density of 2, feet at x =
		// 100 px put the view at x = 80 px.
		main.hero.setX(x - main.DpToPx(10));
		main.hero.setY(y - main.hero.getHeight());
		// Clears the vertical speed, so the next tick's speed comes from that contact alone.
		main.speed_y = 0;
	}

	/** Moves the first mushroom under the hero, with the hero's feet the given depth below its top. */
	void heroFeetOnMushroom(float depth) {
		ImageView mushroom = main.mushrooms.get(0);
		mushroom.setX(main.hero.getX());
		// Tests treat a depth of 10 dp as on the cap, which bounces, and 30 dp as below it, which
		// does not.
		heroFeetAt(mushroom.getX() + main.DpToPx(10), mushroom.getY() + main.DpToPx(depth));
	}

	void collectCoin() {
		ImageView coin = main.coins.get(0);
		// Feet at the coin's left edge, 8 dp below its top, overlap the coin; one tick then scores
		// it.
		heroFeetAt(coin.getX(), coin.getY() + main.DpToPx(8));
		idle(10);
	}

	/** Holds the hero level with the bird, overlapping it, for the given number of ticks. */
	void besideBird(int ticks) {
		View bird = view(R.id.bird);
		for (int i = 0; i < ticks; i++) {
			// Both positions are reset on every tick because the loop moves the bird and the hero
			// between ticks.
			bird.setX(main.hero.getX());
			main.hero.setY(bird.getY() - main.DpToPx(10));
			main.speed_y = 0;
			idle(10);
		}
	}

	/** Lets the hero fall off the screen; the result shows 3 s after the game-over message. */
	void fall() {
		// At most 200 ticks, 2 s; the loop stops once the message shows, so the 3 s result delay
		// counts from here.
		for (int i = 0; i < 200 && !shown(R.id.mess); i++)
			idle(10);
		assertTrue(shown(R.id.mess));
	}

	@Test
	public void startShowsTheMenuWithMusicFontAndBanner() {
		start();
		assertTrue(shown(R.id.main));
		assertFalse(shown(R.id.game));
		assertFalse(shown(R.id.result));
		// The result text is checked for the bundled CooperBlack font through the typeface shadow.
		assertEquals("CooperBlack.otf", shadowOf(((TextView) view(R.id.txt_result)).getTypeface()).getFontDescription().getFamilyName());
		assertTrue(main.mp.isPlaying());
		assertEquals(0.2f, musicVolume(), 0);
		// With a network, an AdView is added as the admob container's first child.
		assertTrue(((ViewGroup) view(R.id.admob)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void savedMuteAndNoNetworkStartSilentWithoutBanner() {
		prefs().edit().putBoolean("mute", true).commit();
		// A null active network means no connection, and then no banner is added.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		assertEquals(main.getString(R.string.btn_sound), text(R.id.btn_sound));
		assertEquals(0f, musicVolume(), 0);
		assertEquals(0, ((ViewGroup) view(R.id.admob)).getChildCount());
	}

	@Test
	public void playStartsARunFromTheMenuAndFromTheResult() {
		start();
		click(R.id.btn_start);
		assertTrue(shown(R.id.game));
		assertFalse(shown(R.id.main));
		assertEquals(main.getString(R.string.score) + " 0", text(R.id.txt_score));
		assertTrue(shown(R.id.life1) && shown(R.id.life5));
		// At the start the hero's bottom sits 3 dp below the ground's top.
		assertEquals(view(R.id.ground).getY() + main.DpToPx(3), main.hero.getY() + main.hero.getHeight(), 0.01);
		// The five mushrooms run rightwards from mid-screen without overlapping, each with a
		// visible coin above it and within its width.
		float x = main.screen_width / 2f;
		for (int i = 0; i < 5; i++) {
			ImageView mushroom = main.mushrooms.get(i), coin = main.coins.get(i);
			assertTrue(mushroom.getX() >= x);
			x = mushroom.getX() + mushroom.getWidth();
			assertTrue(coin.getVisibility() == View.VISIBLE && coin.getY() < mushroom.getY() && coin.getX() > mushroom.getX() && coin.getX() < x);
		}
		float y = main.hero.getY();
		// Nothing moves before 1000 ms; by 1100 ms the pause button shows.
		idle(990);
		assertFalse(shown(R.id.btn_play));
		assertEquals(y, main.hero.getY(), 0);
		idle(110);
		assertTrue(shown(R.id.btn_play));
		// Ticks at 1000, 1010 … 1100 ms make 11, each taking 0.3 dp off the 7.7 dp start: 7.7 −
		// 3.3 = 4.4 dp.
		assertEquals(main.DpToPx(7.7f) - 11 * main.DpToPx(0.3f), main.speed_y, 0.001);
		// The controls are fully opaque at 2990 ms and have faded to 0 by 4090 ms.
		idle(1890);
		assertEquals(1, view(R.id.controls).getAlpha(), 0);
		idle(1100);
		assertEquals(0, view(R.id.controls).getAlpha(), 0);
		// Left alone, the run ends; at 5090 ms the result's play button starts a run with five
		// lives and score 0.
		idle(1000);
		click(R.id.btn_start2);
		assertTrue(shown(R.id.game));
		assertEquals(5, main.num_lifes);
		assertEquals(main.getString(R.string.score) + " 0", text(R.id.txt_score));
	}

	@Test
	public void steeringSpeedsUpDriftsBackDecaysAndScrollsTheWorld() {
		play();
		float ground = view(R.id.ground).getX(), mushroom = main.mushrooms.get(1).getX(), coin = main.coins.get(1).getX();
		// Holding is simulated with setPressed, which the loop reads on every tick.
		view(R.id.btn_right).setPressed(true);
		idle(200);
		// After 20 ticks held right, speed_x sits at a 7 dp limit.
		assertEquals(main.DpToPx(7), main.speed_x, 0.001);
		assertTrue(view(R.id.ground).getX() < ground);
		// Mushroom and coin shift by the same amount, so the world scrolls as one.
		assertEquals(mushroom - main.mushrooms.get(1).getX(), coin - main.coins.get(1).getX(), 0.01);
		assertTrue(main.mushrooms.get(1).getX() < mushroom);
		view(R.id.btn_right).setPressed(false);
		view(R.id.btn_left).setPressed(true);
		main.hero.setY(-main.screen_height);
		idle(500);
		// Held left, the limit is −3.5 dp, half the rightward one.
		assertEquals(-main.DpToPx(3.5f), main.speed_x, 0.001);
		view(R.id.btn_left).setPressed(false);
		idle(10);
		// One tick after release the speed is multiplied by 0.93: −3.5 dp × 0.93 ≈ −3.26 dp.
		assertEquals(-main.DpToPx(3.5f) * 0.93f, main.speed_x, 0.001);
		// A mushroom wholly past the left edge, its coin taken, is expected one tick later beyond
		// the right edge with the coin shown again.
		main.mushrooms.get(0).setX(-main.mushrooms.get(0).getWidth() - 10);
		main.coins.get(0).setVisibility(View.GONE);
		idle(10);
		assertTrue(main.mushrooms.get(0).getX() > main.screen_width);
		assertEquals(View.VISIBLE, main.coins.get(0).getVisibility());
	}

	@Test
	public void landingOnAMushroomCapBouncesSpinsAndDipsIt() {
		play();
		main.hero.setY(-main.screen_height);
		idle(600);
		ImageView mushroom = main.mushrooms.get(0);
		float rest = mushroom.getY();
		heroFeetOnMushroom(10);
		idle(10);
		// A landing sets speed_y to 11 dp upward rather than adding to it.
		assertEquals(main.DpToPx(11), main.speed_y, 0.001);
		idle(100);
		// The cap dips and the hero spins; within 600 ms the cap is back at rest.
		assertTrue(mushroom.getY() > rest);
		assertTrue(main.hero.getRotation() > 0);
		idle(500);
		assertEquals(rest, mushroom.getY(), 0.001);
	}

	@Test
	public void touchingAMushroomBelowItsCapDoesNotBounce() {
		play();
		heroFeetOnMushroom(30);
		idle(10);
		// Only gravity acts, so one tick from rest gives −0.3 dp.
		assertEquals(-main.DpToPx(0.3f), main.speed_y, 0.001);
	}

	@Test
	public void touchingACoinScoresItOnce() {
		play();
		collectCoin();
		assertEquals(View.GONE, main.coins.get(0).getVisibility());
		assertEquals(10, main.score);
		assertEquals(main.getString(R.string.score) + " 10", text(R.id.txt_score));
		assertTrue(main.anim_score.isRunning());
		// The score popup is centred over the hero, within 1 px.
		assertEquals(main.hero.getX() + main.hero.getWidth() / 2 - view(R.id.score).getWidth() / 2, view(R.id.score).getX(), 1);
		// The same coin, now hidden, scores nothing a second time.
		collectCoin();
		assertEquals(10, main.score);
	}

	@Test
	public void landingOnABirdKillsItForPointsAndASmallerBounce() {
		play();
		View bird = view(R.id.bird);
		bird.setX(main.hero.getX());
		heroFeetAt(main.hero.getX() + main.DpToPx(10), bird.getY());
		// Waits up to 30 ticks for the bird to be disabled.
		for (int i = 0; i < 30 && bird.isEnabled(); i++)
			idle(10);
		assertFalse(bird.isEnabled());
		assertEquals(10, main.score);
		assertEquals(5, main.num_lifes);
		// A stomp gives 10 points, costs no life and bounces at 5.5 dp, half a mushroom's 11 dp.
		assertEquals(main.DpToPx(5.5f), main.speed_y, 0.001);
		float y = bird.getY();
		idle(10);
		// The dead bird then falls 5 dp per tick.
		assertEquals(y + main.DpToPx(5), bird.getY(), 0.001);
	}

	@Test
	public void aBirdHitFromTheSideCostsOneLifeAndNoneMoreWhileBlinking() {
		play();
		main.over_bird = false;
		besideBird(1);
		// One tick of side contact costs one life and hides the fifth life icon; the bird stays
		// alive.
		assertEquals(4, main.num_lifes);
		assertFalse(shown(R.id.life5));
		assertTrue(view(R.id.bird).isEnabled());
		// 110 more ticks cost nothing, and the next life goes within 20 more, so the protection
		// lasts between 110 and 130 ticks.
		besideBird(110);
		assertEquals(4, main.num_lifes);
		besideBird(20);
		assertEquals(3, main.num_lifes);
	}

	@Test
	public void withNoLivesLeftSteeringAndBouncesStop() {
		play();
		main.num_lifes = 1;
		main.over_bird = false;
		besideBird(1);
		assertEquals(0, main.num_lifes);
		view(R.id.btn_right).setPressed(true);
		heroFeetOnMushroom(10);
		idle(10);
		// With 0 lives, held steering leaves speed_x at 0 and a cap gives only gravity's −0.3 dp.
		assertEquals(0, main.speed_x, 0);
		assertEquals(-main.DpToPx(0.3f), main.speed_y, 0.001);
	}

	@Test
	public void fallingEndsTheRunShowsTheResultAndSubmitsTheKeptBest() {
		start();
		// Signed in, so the result submits the best score.
		click(R.id.btn_sign);
		// The leaderboard keeps its scores for the whole test process, so the stored best is set
		// 100 above whatever earlier tests left, with −1 read as 0.
		int best = (int) Math.max(leaderboardBest(), 0) + 100;
		prefs().edit().putInt("score", best).commit();
		click(R.id.btn_start);
		idle(1000);
		fall();
		idle(2990);
		// The result shows 3 s after the message: hidden at 2990 ms, shown by 3010 ms.
		assertFalse(shown(R.id.result));
		idle(20);
		assertTrue(shown(R.id.result));
		// A run scoring 0 leaves the larger stored best, which is shown and submitted.
		assertEquals(main.getString(R.string.score) + " 0", text(R.id.txt_result));
		assertEquals(main.getString(R.string.high_score) + " " + best, text(R.id.txt_high_result));
		assertEquals(best, prefs().getInt("score", 0));
		assertEquals(best, leaderboardBest());
	}

	@Test
	public void aHigherScoreBecomesTheBest() {
		play();
		collectCoin();
		// The hero is put at the screen's bottom so that it falls off at once.
		main.hero.setY(main.screen_height);
		fall();
		idle(3010);
		assertEquals(10, prefs().getInt("score", 0));
		assertEquals(main.getString(R.string.high_score) + " 10", text(R.id.txt_high_result));
	}

	@Test
	public void thePauseTogglePausesAndResumesTheLoop() {
		play();
		click(R.id.btn_play);
		float y = main.hero.getY();
		idle(100);
		// While paused the hero stays put; one tick after resuming it moves.
		assertEquals(y, main.hero.getY(), 0);
		click(R.id.btn_play);
		idle(10);
		assertNotEquals(y, main.hero.getY());
	}

	@Test
	public void theSoundButtonFlipsMuteMusicAndItsLabel() {
		start();
		click(R.id.btn_sound);
		assertTrue(prefs().getBoolean("mute", false));
		assertEquals(0f, musicVolume(), 0);
		assertEquals(main.getString(R.string.btn_sound), text(R.id.btn_sound));
		click(R.id.btn_sound);
		assertFalse(prefs().getBoolean("mute", true));
		assertEquals(0.2f, musicVolume(), 0);
		assertEquals(main.getString(R.string.btn_mute), text(R.id.btn_sound));
	}

	@Test
	public void effectsPlayOnlyUnmutedAndInTheForeground() {
		start();
		click(R.id.btn_sound);
		click(R.id.btn_start);
		idle(1000);
		collectCoin();
		// Muted, a coin plays no effect.
		assertEquals(0, effectsPlayed());
		main.onBackPressed();
		click(R.id.btn_sound);
		click(R.id.btn_start);
		idle(1000);
		// Unmuted after returning to the menu, one effect has played by the time the loop runs.
		assertEquals(1, effectsPlayed());
		controller.pause();
		collectCoin();
		assertEquals(10, main.score);
		// In the background a coin still scores but plays no effect.
		assertEquals(1, effectsPlayed());
	}

	@Test
	public void theSignButtonSignsInAndOut() {
		start();
		click(R.id.btn_sign);
		assertTrue(main.getApiClient().isConnected());
		assertEquals(main.getString(R.string.btn_sign_out), text(R.id.btn_sign));
		click(R.id.btn_sign);
		assertFalse(main.getApiClient().isConnected());
		assertEquals(main.getString(R.string.btn_sign_in), text(R.id.btn_sign));
	}

	@Test
	public void theLeaderboardButtonSignsInSubmitsTheBestAndOpensTheLeaderboard() {
		start();
		// 1000 above any score earlier tests left, so submitting it raises the kept score.
		int best = (int) Math.max(leaderboardBest(), 0) + 1000;
		prefs().edit().putInt("score", best).commit();
		click(R.id.btn_leaderboard);
		assertTrue(main.getApiClient().isConnected());
		assertEquals(best, leaderboardBest());
		// The leaderboard opens as an activity started for a result with request code 9999.
		assertEquals(9999, shadowOf(main).getNextStartedActivityForResult().requestCode);
		assertEquals(best, prefs().getInt("score", 0));
	}

	@Test
	public void theLeaderboardsScoreReplacesTheLocalBestOnlyWhenHigher() {
		start();
		main.getApiClient().connect();
		int board = (int) Math.max(leaderboardBest(), 0) + 2000;
		// Submitted while connected, 2000 above anything kept.
		Games.Leaderboards.submitScore(main.getApiClient(), main.getString(R.string.leaderboard_id), board);
		main.signOut();
		click(R.id.btn_sign);
		// Signing in again reads the leaderboard and adopts its higher score.
		assertEquals(board, prefs().getInt("score", 0));
		prefs().edit().putInt("score", board + 1).commit();
		// The first click signs out and the second signs in; a local best above the leaderboard's
		// is kept.
		click(R.id.btn_sign);
		click(R.id.btn_sign);
		assertEquals(board + 1, prefs().getInt("score", 0));
	}

	@Test
	public void homeBackAndExitNavigate() {
		play();
		// Left alone, the run ends and the result shows within 4 s.
		idle(4000);
		assertTrue(shown(R.id.result));
		click(R.id.btn_home);
		assertTrue(shown(R.id.main));
		click(R.id.btn_start);
		idle(5000);
		// Back from the result leads to the menu, and back from the menu finishes the activity.
		main.onBackPressed();
		assertTrue(shown(R.id.main));
		assertFalse(shown(R.id.result));
		main.onBackPressed();
		assertTrue(main.isFinishing());
		start();
		click(R.id.btn_exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backFromTheGameStopsEveryPendingStep() {
		start();
		click(R.id.btn_start);
		// Back before the loop starts must cancel the delayed start: no pause button at 1100 ms.
		main.onBackPressed();
		assertTrue(shown(R.id.main));
		idle(1100);
		assertFalse(shown(R.id.btn_play));
		click(R.id.btn_start);
		idle(1000);
		// Back during a run stops the loop.
		main.onBackPressed();
		float y = main.hero.getY();
		idle(100);
		assertEquals(y, main.hero.getY(), 0);
		click(R.id.btn_start);
		idle(1000);
		fall();
		// Back after the message cancels the pending result.
		main.onBackPressed();
		idle(4000);
		assertTrue(shown(R.id.main));
		assertFalse(shown(R.id.result));
	}

	@Test
	public void anInterstitialIsRequestedAfterEveryGameAndShownOnlyOutsideIt() {
		play();
		idle(4000);
		// After one run there is one interstitial request, shown once the result is up.
		assertEquals(1, adLogs("requested"));
		assertEquals(1, adLogs("shown"));
		click(R.id.btn_start2);
		// A request made during a run is logged, but its ad, which is reported loaded at once, is
		// not shown there.
		main.add_admob_interstitial();
		assertEquals(2, adLogs("requested"));
		assertEquals(1, adLogs("shown"));
	}

	long adLogs(String what) {
		// Counts the lines under the Ads tag that mention interstitial and the given word.
		return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.contains("interstitial") && log.msg.contains(what)).count();
	}

	@Test
	public void theNavigationBarStaysHiddenAndMusicFollowsTheLifecycle() {
		start();
		View decor = main.getWindow().getDecorView();
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		// The navigation bar is hidden at start and hidden again after the system clears it.
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
		controller.pause();
		// Pause silences the music and resume restores 0.2, unless muted.
		assertEquals(0f, musicVolume(), 0);
		controller.resume();
		assertEquals(0.2f, musicVolume(), 0);
		click(R.id.btn_sound);
		controller.pause().resume();
		assertEquals(0f, musicVolume(), 0);
		click(R.id.btn_start);
		idle(1000);
		controller.pause().stop().destroy();
		// Destroying releases the player, END in the shadow's states, and stops the loop mid-run.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(main.mp).getState());
		float y = main.hero.getY();
		idle(100);
		assertEquals(y, main.hero.getY(), 0);
	}
}
