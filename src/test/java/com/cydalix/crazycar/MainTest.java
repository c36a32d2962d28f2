/*
 * Robolectric tests that drive the Main activity as a user would and check what shows on screen,
 * what it stores and what it sends to the leaderboard. Each test launches Main through the
 * package's launcher intent, then moves time forward on the paused main looper with pass() to step
 * the game's posted callbacks. race() turns the menu into a running race with nothing in the
 * lanes, so a test can put one car or pickup exactly where it wants. Tests also set fields such as
 * t and score directly to reach an end state quickly.
 */
package com.cydalix.crazycar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.games.Games;

import cpn.crazycar.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	/**
	 * Robolectric gives each test a fresh application, so preferences and connectivity that one
	 * test sets do not reach the next.
	 */
	Context app=RuntimeEnvironment.getApplication();

	/** Main as Android launches it: through the manifest's launcher intent. */
	ActivityController<Main> launch()
	{
		// Looking up the launch intent fails the test if the manifest does not mark Main as the
		// launcher for this package.
		Intent launcher=app.getPackageManager().getLaunchIntentForPackage("cpn.crazycar");
		// setup() runs create, start, resume and the first layout, so view sizes and positions are
		// ready when this returns.
		return Robolectric.buildActivity(Main.class,launcher).setup();
	}

	/** A race under way at top speed, with every car and pickup moved out of the lanes. */
	Main race(Main m)
	{
		click(m,R.id.btn_start);
		// Placing every object 1000 px to the left keeps it clear of the hero, so no collision or
		// pickup happens unless a test causes one.
		for(View v:m.cars) v.setX(-1000);
		for(View v:m.coins) v.setX(-1000);
		for(View v:m.times) v.setX(-1000);
		// One millisecond lets the first posted frame run; after it the speed is already at the
		// top value and the controls have faded to alpha 0.
		pass(1);
		return m;
	}

	void pass(long ms)
	{
		// Time moves only here, because the main looper stays paused until it is idled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void click(Main m,int id)
	{
		m.findViewById(id).performClick();
	}

	String text(Main m,int id)
	{
		return ((TextView)m.findViewById(id)).getText().toString();
	}

	boolean shown(Main m,int id)
	{
		return m.findViewById(id).getVisibility()==View.VISIBLE;
	}

	int best(Main m)
	{
		return PreferenceManager.getDefaultSharedPreferences(m).getInt("score",0);
	}

	void resultsFollowThreeSecondsLater(Main m)
	{
		// The switch to results must fall between 2.9 and 3.1 seconds after the race ends.
		pass(2900);
		assertTrue(shown(m,R.id.game));
		pass(200);
		assertTrue(shown(m,R.id.result));
	}

	void toResults(Main m)
	{
		m.t=1;
		// Starting from t=1, about 1 second reaches zero and 3 more bring the results screen, with
		// 100 ms to spare.
		pass(4100);
		assertTrue(shown(m,R.id.result));
	}

	@Test
	public void startShowsTheMenuScaledWithFontSoundLabelAndBanner()
	{
		Main m=launch().get();
		assertTrue(shown(m,R.id.main));
		assertFalse(shown(m,R.id.game));
		assertFalse(shown(m,R.id.result));
		Typeface font=((TextView)m.findViewById(R.id.txt_result)).getTypeface();
		assertNotEquals(Typeface.DEFAULT,font);
		assertSame(font,((TextView)m.findViewById(R.id.mess)).getTypeface());
		// The play button's width must be 50 dp converted to pixels.
		assertEquals((int)m.DpToPx(50),m.findViewById(R.id.btn_play).getLayoutParams().width);
		assertEquals(m.getString(R.string.btn_mute),text(m,R.id.btn_sound));
		assertEquals(1,((ViewGroup)m.findViewById(R.id.admob)).getChildCount());
		// A nonzero height shows that the banner finished loading and was measured.
		assertTrue(((ViewGroup)m.findViewById(R.id.admob)).getChildAt(0).getHeight()>0);
	}

	@Test
	public void startWhenMutedAndOfflineHasSoundLabelAndNoBanner()
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mute",true).commit();
		// A null active network makes the device look offline, and no banner is added.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Main m=launch().get();
		assertEquals(m.getString(R.string.btn_sound),text(m,R.id.btn_sound));
		// A muted start leaves the music volume at 0; with sound on the volume is 0.2.
		assertEquals(0f,shadowOf(m.mp).getLeftVolume(),0);
		assertEquals(0,((ViewGroup)m.findViewById(R.id.admob)).getChildCount());
	}

	@Test
	public void startButtonOpensARaceInThreeLanes()
	{
		Main m=launch().get();
		click(m,R.id.btn_start);
		assertTrue(shown(m,R.id.game));
		assertFalse(shown(m,R.id.main));
		assertEquals("20",text(m,R.id.txt_time));
		assertEquals(0,m.score);
		assertEquals(m.screen_width/2f,m.hero.getX()+m.hero.getWidth()/2f,1);
		float lane=m.DpToPx(52);
		for(int i=0;i<3;i++)
		{
			// Lane centres sit 52 dp left of, at and right of the screen centre. For example, at
			// density 1 a 320-px screen gives 108, 160 and 212.
			float centre=m.screen_width/2f+(i-1)*lane;
			assertEquals(centre,m.cars.get(i).getX()+m.cars.get(i).getWidth()/2f,1);
			assertEquals(centre,m.coins.get(i).getX()+m.coins.get(i).getWidth()/2f,1);
			assertEquals(centre,m.times.get(i).getX()+m.times.get(i).getWidth()/2f,1);
			// Coins may start exactly at y 0, while cars and clocks start above the top edge.
			assertTrue(m.cars.get(i).getY()<0 && m.coins.get(i).getY()<=0 && m.times.get(i).getY()<0);
		}
		assertEquals(1f,m.findViewById(R.id.controls).getAlpha(),0);
		pass(1);
		assertEquals(0f,m.findViewById(R.id.controls).getAlpha(),0);
	}

	@Test
	public void drivingSteersBrakesAndScrollsTheRoad()
	{
		Main m=race(launch().get());
		float top=m.DpToPx(m.max_speed),x=m.hero.getX(),road=m.road0.getY();
		assertEquals(top,m.speed_y,0.01);
		m.findViewById(R.id.btn_right).setPressed(true);
		pass(100);
		assertTrue(m.hero.getX()>x);
		// Holding right tilts the hero 3 degrees.
		assertEquals(3f,m.hero.getRotation(),0.01);
		m.findViewById(R.id.btn_right).setPressed(false);
		m.findViewById(R.id.btn_break).setPressed(true);
		pass(500);
		assertTrue(m.speed_y<top/2);
		assertNotEquals(road,m.road0.getY());
		m.findViewById(R.id.btn_break).setPressed(false);
		pass(1000);
		// One second after the brake is released, speed is back at the top value.
		assertEquals(top,m.speed_y,0.01);
	}

	@Test
	public void steeringNeedsSpeedAndStopsAtTheRoadsEdges()
	{
		Main m=race(launch().get());
		m.findViewById(R.id.btn_left).setPressed(true);
		m.findViewById(R.id.btn_break).setPressed(true);
		// With the brake held and speed at 0, pressing left must not move the hero; t=99 keeps the
		// countdown from ending during the 8 seconds that follow.
		m.speed_y=0;
		m.t=99;
		float x=m.hero.getX();
		pass(200);
		assertEquals(x,m.hero.getX(),0);
		m.findViewById(R.id.btn_break).setPressed(false);
		pass(3000);
		// The left edge is 75 dp from the centre, and 3 seconds of steering is enough to reach it
		// and stop there.
		assertEquals(m.screen_width/2-m.DpToPx(75),m.hero.getX(),0.01);
		m.findViewById(R.id.btn_left).setPressed(false);
		m.findViewById(R.id.btn_right).setPressed(true);
		pass(5000);
		assertEquals(m.screen_width/2+m.DpToPx(75),m.hero.getX()+m.hero.getWidth(),0.01);
	}

	@Test
	public void roadTilesLoopWithoutGaps()
	{
		Main m=race(launch().get());
		pass(3000);
		float[] y={m.road0.getY(),m.road1.getY(),m.road2.getY()};
		java.util.Arrays.sort(y);
		float h=m.road0.getHeight();
		assertEquals(h,y[1]-y[0],0.01);
		assertEquals(h,y[2]-y[1],0.01);
		// The three tiles must touch end to end and together cover the whole screen height.
		assertTrue(y[0]<=0 && y[2]+h>=m.screen_height);
	}

	@Test
	public void crashExplodesStopsTheClockAndShowsResultsLater()
	{
		Main m=race(launch().get());
		m.cars.get(1).setX(m.hero.getX());
		m.cars.get(1).setY(m.hero.getY());
		pass(20);
		// The clock value taken right after the crash must not change while results are pending.
		int t=m.t;
		assertFalse(shown(m,R.id.hero));
		assertFalse(shown(m,R.id.btn_play));
		assertTrue(m.explode.getX()>0);
		assertTrue(shown(m,R.id.mess));
		assertEquals(m.getString(R.string.game_over),text(m,R.id.mess));
		resultsFollowThreeSecondsLater(m);
		assertEquals(t,m.t);
	}

	@Test
	public void hitboxesForgiveAGrazeButNotAHit()
	{
		Main m=race(launch().get());
		View car=m.cars.get(1);
		// An overlap of 4 px is forgiven, while 7 px counts as a crash.
		car.setX(m.hero.getX()+m.hero.getWidth()-4);
		car.setY(m.hero.getY());
		pass(10);
		assertTrue(shown(m,R.id.hero));
		car.setX(m.hero.getX()+m.hero.getWidth()-7);
		car.setY(m.hero.getY());
		pass(10);
		assertFalse(shown(m,R.id.hero));
	}

	@Test
	public void coinAndClockPickupsScoreAddTimeAndComeBack()
	{
		Main m=race(launch().get());
		View coin=m.coins.get(0),clock=m.times.get(2);
		coin.setX(m.hero.getX());
		coin.setY(m.hero.getY());
		pass(10);
		// Each coin adds 5 points.
		assertEquals(5,m.score);
		assertFalse(shown(m,R.id.coin0));
		clock.setX(m.hero.getX());
		clock.setY(m.hero.getY());
		int t=m.t;
		pass(10);
		// A clock adds 10 seconds; the tolerance of 1 allows for a countdown tick landing in the
		// same 10 ms.
		assertEquals(t+10,m.t,1);
		assertEquals(String.valueOf(m.t),text(m,R.id.txt_time));
		assertFalse(shown(m,R.id.time2));
		// Putting a pickup 60 dp below the screen makes it come back visible at or above the top.
		coin.setY(m.screen_height+m.DpToPx(60));
		clock.setY(m.screen_height+m.DpToPx(60));
		pass(10);
		assertTrue(shown(m,R.id.coin0) && coin.getY()<=0);
		assertTrue(shown(m,R.id.time2) && clock.getY()<0);
	}

	@Test
	public void countdownFallsEachSecondAndEndsTheRaceAtZero()
	{
		Main m=race(launch().get());
		int t=m.t;
		pass(1000);
		assertEquals(t-1,m.t);
		m.t=1;
		while(m.t>0) pass(10);
		assertEquals("0",text(m,R.id.txt_time));
		assertEquals(m.getString(R.string.time),text(m,R.id.mess));
		float road=m.road0.getY();
		resultsFollowThreeSecondsLater(m);
		// The road must not scroll while the time-out screen waits.
		assertEquals(road,m.road0.getY(),0);
	}

	@Test
	public void pauseFreezesMovementAndCountdownUntilToggledAgain()
	{
		Main m=race(launch().get());
		click(m,R.id.btn_play);
		int t=m.t;
		float road=m.road0.getY();
		pass(2000);
		assertEquals(t,m.t);
		assertEquals(road,m.road0.getY(),0);
		click(m,R.id.btn_play);
		pass(1000);
		assertEquals(t-1,m.t);
		assertNotEquals(road,m.road0.getY());
	}

	@Test
	public void resultsShowScoreAndKeepOnlyABeatenBest()
	{
		Main m=race(launch().get());
		m.score=15;
		toResults(m);
		// A best of 15 is stored from this race. The next race scores 10, and the best must stay
		// 15.
		assertEquals(m.getString(R.string.score)+" 15",text(m,R.id.txt_result));
		assertEquals(m.getString(R.string.high_score)+" 15",text(m,R.id.txt_high_result));
		click(m,R.id.btn_start2);
		assertTrue(shown(m,R.id.game));
		assertEquals(0,m.score);
		assertEquals(20,m.t);
		pass(1);
		m.score=10;
		toResults(m);
		assertEquals(m.getString(R.string.high_score)+" 15",text(m,R.id.txt_high_result));
		// Tapping anywhere on the results screen returns to the menu, just as the home button
		// does.
		click(m,R.id.result);
		assertTrue(shown(m,R.id.main));
		race(m);
		toResults(m);
		click(m,R.id.btn_home);
		assertTrue(shown(m,R.id.main));
		// A fresh launch reads the best from preferences, so 15 survives the restart.
		assertEquals(15,best(launch().get()));
	}

	@Test
	public void soundButtonMutesFlipsItsLabelAndLasts()
	{
		Main m=launch().get();
		click(m,R.id.btn_sound);
		assertEquals(m.getString(R.string.btn_sound),text(m,R.id.btn_sound));
		assertEquals(0f,shadowOf(m.mp).getLeftVolume(),0);
		Main again=launch().get();
		assertEquals(m.getString(R.string.btn_sound),text(again,R.id.btn_sound));
		click(again,R.id.btn_sound);
		assertEquals(m.getString(R.string.btn_mute),text(again,R.id.btn_sound));
		assertEquals(0.2f,shadowOf(again.mp).getLeftVolume(),0);
	}

	@Test
	public void signInRaisesTheBestToTheOnlineScoreAndSignsOut()
	{
		Main m=launch().get();
		PreferenceManager.getDefaultSharedPreferences(m).edit().putInt("score",300).commit();
		// The online best of 500 is higher than the local 300, so signing in must raise the local
		// best to 500.
		Games.Leaderboards.submitScore(m.getApiClient(),m.getString(R.string.leaderboard_id),500);
		click(m,R.id.btn_sign);
		assertTrue(m.getApiClient().isConnected());
		assertEquals(m.getString(R.string.btn_sign_out),text(m,R.id.btn_sign));
		assertEquals(500,best(m));
		// Signing in from this button must not open any screen.
		assertNull(shadowOf(m).getNextStartedActivityForResult());
		click(m,R.id.btn_sign);
		assertFalse(m.getApiClient().isConnected());
		assertEquals(m.getString(R.string.btn_sign_in),text(m,R.id.btn_sign));
	}

	@Test
	public void leaderboardButtonSignsInSubmitsAndOpensTheBoard()
	{
		Main m=launch().get();
		String id=m.getString(R.string.leaderboard_id);
		PreferenceManager.getDefaultSharedPreferences(m).edit().putInt("score",70).commit();
		click(m,R.id.btn_leaderboard);
		assertTrue(m.getApiClient().isConnected());
		// Pressing the leaderboard button while signed out signs in and submits the local best of
		// 70 before the board opens.
		assertEquals(70L,(long)m.getApiClient().scores.get(id));
		ShadowActivity.IntentForResult board=shadowOf(m).getNextStartedActivityForResult();
		// The board is started for a result with request code 9999.
		assertEquals(9999,board.requestCode);
		assertEquals(id,board.intent.getStringExtra("leaderboard_id"));
		click(m,R.id.btn_leaderboard);
		assertEquals(9999,shadowOf(m).getNextStartedActivityForResult().requestCode);
		m.signOut();
		click(m,R.id.btn_sign);
		// After a sign-out, pressing sign only signs in again and must not open the board.
		assertNull(shadowOf(m).getNextStartedActivityForResult());
	}

	@Test
	public void resultsSubmitTheBestOnlyWhileSignedIn()
	{
		Main m=race(launch().get());
		String id=m.getString(R.string.leaderboard_id);
		m.score=25;
		toResults(m);
		// Results reached while signed out submit nothing.
		assertNull(m.getApiClient().scores.get(id));
		click(m,R.id.btn_home);
		click(m,R.id.btn_sign);
		race(m);
		toResults(m);
		// Starting a race resets score to 0, so the 25 submitted here is the stored best, not the
		// second race's score.
		assertEquals(25L,(long)m.getApiClient().scores.get(id));
	}

	@Test
	public void backKeyLeavesTheRaceAndResultsThenClosesTheMenu()
	{
		Main m=race(launch().get());
		m.onBackPressed();
		assertTrue(shown(m,R.id.main));
		// Leaving the race must also remove the MOVE, TIMER and STOP callbacks, or they would keep
		// running over the menu.
		assertFalse(m.h.hasCallbacks(m.MOVE) || m.h.hasCallbacks(m.TIMER) || m.h.hasCallbacks(m.STOP));
		race(m);
		toResults(m);
		m.onBackPressed();
		assertTrue(shown(m,R.id.main));
		assertFalse(m.isFinishing());
		// Back on the menu closes the activity.
		m.onBackPressed();
		assertTrue(m.isFinishing());
	}

	@Test
	public void exitButtonClosesTheGame()
	{
		Main m=launch().get();
		click(m,R.id.btn_exit);
		assertTrue(m.isFinishing());
	}

	@Test
	public void leavingSilencesComingBackRestoresAndClosingReleases()
	{
		ActivityController<Main> c=launch();
		Main m=race(c.get());
		c.pause();
		// Pausing silences the music, and resuming brings back 0.2, unless the player muted it, in
		// which case it stays at 0.
		assertEquals(0f,shadowOf(m.mp).getLeftVolume(),0);
		c.resume();
		assertEquals(0.2f,shadowOf(m.mp).getLeftVolume(),0);
		click(m,R.id.btn_sound);
		c.pause().resume();
		assertEquals(0f,shadowOf(m.mp).getLeftVolume(),0);
		c.pause().stop().destroy();
		// After destroy the player must be released, and the game loop and countdown must not be
		// posted.
		assertEquals(ShadowMediaPlayer.State.END,shadowOf(m.mp).getState());
		assertFalse(m.h.hasCallbacks(m.MOVE) || m.h.hasCallbacks(m.TIMER));
	}

	@Test
	public void interstitialShowsAfterResultsUnlessANewRaceStarted()
	{
		Main m=race(launch().get());
		toResults(m);
		assertEquals("Ad",ShadowToast.getTextOfLatestToast());
		// Resetting toasts means a later "Ad" toast could only come from the steps that follow.
		ShadowToast.reset();
		click(m,R.id.btn_start2);
		pass(1);
		// STOP is run by hand during a running race. Clicking start again before the ad load
		// finishes, one looper turn later, must keep the ad from showing.
		m.STOP.run();
		click(m,R.id.btn_start2);
		pass(1);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void navigationBarIsHiddenOnFocusAndOnAnySystemUiChange()
	{
		Main m=launch().get();
		View decor=m.getWindow().getDecorView();
		m.onWindowFocusChanged(true);
		assertTrue((decor.getSystemUiVisibility()&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)!=0);
		decor.setSystemUiVisibility(0);
		// Clearing the flags and dispatching a change on the root view must make Main hide the
		// navigation bar again.
		m.findViewById(R.id.all).dispatchSystemUiVisibilityChanged(0);
		assertTrue((decor.getSystemUiVisibility()&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)!=0);
	}
}
