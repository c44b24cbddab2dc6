/*
 * An Android activity that runs a side-scrolling jump game. The player holds left or right
 * controls, bounces off mushrooms, collects coins, and stomps birds from above or loses a life
 * when hitting them otherwise. onCreate builds the views, audio and five pooled mushroom/coin
 * pairs; START resets the run and schedules JUMP, which starts MOVE, a frame loop that reposts
 * itself every 10 ms on the shared Handler until STOP, back or destroy removes it. Speed, score,
 * lives and the visible section are fields shared by these runnables and the click handlers.
 * SharedPreferences holds the best score under "score" and a "mute" flag that every sound effect
 * and the music volume check.
 */
package com.welbeno.walkingwaterninja;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadPlayerScoreResult;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Main extends BaseGameActivity {

	/**
	 * adMob_smart stays null when there was no active network in onCreate, which is why onDestroy
	 * null-checks it.
	 */
	AdView adMob_smart;
	InterstitialAd adMob_interstitial;

	/**
	 * The int fields are SoundPool sample IDs returned by load_sound and passed to sndpool.play.
	 */
	SoundPool sndpool;
	MediaPlayer mp;
	int snd_result,snd_go,snd_bird0,snd_bird1,snd_die,snd_mushroom,snd_coin,snd_life;

	/**
	 * One shared editor is used everywhere, and each put is followed by commit.
	 */
	SharedPreferences sp;
	SharedPreferences.Editor ed;


	/**
	 * Every runnable (JUMP, MOVE, STOP) is posted on this one Handler, so removeCallbacks on it
	 * cancels pending frames and transitions.
	 */
	Handler h = new Handler();
	/**
	 * Cleared in onPause and set in onResume; sound effects play only while it is true.
	 */
	boolean isForeground = true;
	AnimationDrawable anim_score, anim_hero;
	
	/**
	 * Parallel lists: coin i always sits over mushroom i, and MOVE and random_mushroom index both
	 * with the same i.
	 */
	List<ImageView> mushrooms=new ArrayList<ImageView>();
	List<ImageView> coins=new ArrayList<ImageView>();
	

	/**
	 * over_bird holds whether the hero was fully above the bird on the previous frame. speed_y is
	 * positive upward, because MOVE subtracts it from the hero's y. x_pos is the world x where the
	 * next recycled mushroom goes.
	 */
	boolean over_bird; float speed_x, speed_y, x_pos;
	boolean game_paused, show_leaderboard;
	/**
	 * current_section is the id of the one visible section; it starts on the main menu.
	 */
	int score, num_lifes, screen_width, screen_height, current_section = R.id.main;
	ImageView hero;
	/**
	 * Speeds and gravity are in DpToPx units per frame and are converted on each use.
	 */
	final float max_speed = 7f;
	final float jump_power = 11f;
	final float gravity = 0.3f;
	
                                  final boolean show_admob_smart = true; // true =  Show Admob_Smart
								  final boolean show_admob_interstitial = true; // true =  Show Admob_Interstitial

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		ed = sp.edit();

		if(show_admob_smart) add_admob_smart();

		hero = findViewById(R.id.hero);

		// Music loops from the start at zero volume and is raised only when not muted, so the
		// sound toggle changes only the volume. Any exception while loading or starting the track
		// is ignored.
		mp = new MediaPlayer();
		try {
			AssetFileDescriptor d = getAssets().openFd("snd_bg.mp3");
			mp.setDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength());
			d.close();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setLooping(true);
			mp.setVolume(0, 0);
			mp.prepare();
			mp.start();
		} catch (Exception e) {
		}
		if (sp.getBoolean("mute", false)) {
			((Button) findViewById(R.id.btn_sound)).setText(getString(R.string.btn_sound));
		} else {
			mp.setVolume(0.2f, 0.2f);
		}

		// Up to 3 effects can play at once. If any load throws, the IDs after it stay 0.
		sndpool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		try {
			snd_result = load_sound("snd_result.mp3");
			snd_go = load_sound("snd_go.mp3");
			snd_bird0 = load_sound("snd_bird0.mp3");
			snd_bird1 = load_sound("snd_bird1.mp3");
			snd_die = load_sound("snd_die.mp3");
			snd_mushroom = load_sound("snd_mushroom.mp3");
			snd_coin = load_sound("snd_coin.mp3");
			snd_life = load_sound("snd_life.mp3");

		} catch (IOException e) {

		}

		// The navigation bar is hidden again whenever system UI visibility changes.
		findViewById(R.id.all).setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				hide_navigation_bar();
			}
		});

		anim_score = (AnimationDrawable) this.getResources().getDrawable(R.drawable.score);
		((ImageView) findViewById(R.id.score)).setImageDrawable(anim_score);
		anim_score.start();
		
		anim_hero = (AnimationDrawable) this.getResources().getDrawable(R.drawable.hero);
		((ImageView) findViewById(R.id.hero)).setImageDrawable(anim_hero);
		anim_hero.start();
		
		// Five mushroom/coin pairs are created here, and this count fixes how many obstacles exist
		// for the whole game.
		for(int i=0;i<5; i++) {
		final ImageView img=new ImageView(Main.this);
		img.setImageResource(R.drawable.mushroom);
		((ViewGroup) findViewById(R.id.game)).addView(img);
		img.getLayoutParams().width=(int) DpToPx(68); img.getLayoutParams().height=(int) DpToPx(50);
		mushrooms.add(img);
		
		final ImageView img2=new ImageView(Main.this);
		img2.setImageResource(R.drawable.coin);
		((ViewGroup) findViewById(R.id.game)).addView(img2);
		img2.getLayoutParams().width=(int) DpToPx(20); img2.getLayoutParams().height=(int) DpToPx(24);
		coins.add(img2);
		
		}
		

		// The pooled images were added last, so they draw on top; these views are raised
		// afterwards to stay above them.
		findViewById(R.id.bird).bringToFront();
		findViewById(R.id.hero).bringToFront();
		findViewById(R.id.score).bringToFront();
		findViewById(R.id.life1).bringToFront();
		findViewById(R.id.life2).bringToFront();
		findViewById(R.id.life3).bringToFront();
		findViewById(R.id.life4).bringToFront();
		findViewById(R.id.life5).bringToFront();
		findViewById(R.id.txt_score).bringToFront();
		findViewById(R.id.controls).bringToFront();
		findViewById(R.id.btn_play).bringToFront();
		findViewById(R.id.mess).bringToFront();

		Typeface tf = Typeface.createFromAsset(getAssets(), "CooperBlack.otf");
		((TextView) findViewById(R.id.txt_result)).setTypeface(tf);
		((TextView) findViewById(R.id.txt_high_result)).setTypeface(tf);
		((TextView) findViewById(R.id.txt_score)).setTypeface(tf);
		((TextView) findViewById(R.id.mess)).setTypeface(tf);
		
		SCALE();
	}

	/**
	 * Sizes views in DpToPx units so the layout scales with the longer screen side. For example,
	 * with 1920 px on the long side, DpToPx(50) = 1920·50/540 ≈ 177.8, cast to 177 px.
	 */
	void SCALE() {

		FrameLayout.LayoutParams params;

		params = (FrameLayout.LayoutParams) findViewById(R.id.btn_play).getLayoutParams();
		params.width = (int) DpToPx(50);
		params.height = (int) DpToPx(50);
		params.setMargins(0, (int) DpToPx(7), (int) DpToPx(7), 0);
		findViewById(R.id.btn_play).setLayoutParams(params);

	
		findViewById(R.id.ground).getLayoutParams().width = (int) DpToPx(359);
		findViewById(R.id.ground).getLayoutParams().height = (int) DpToPx(150);
	
		findViewById(R.id.cloud).getLayoutParams().width = (int) DpToPx(300);
		findViewById(R.id.cloud).getLayoutParams().height = (int) DpToPx(139);

		findViewById(R.id.hero).getLayoutParams().width = (int) DpToPx(36);
		findViewById(R.id.hero).getLayoutParams().height = (int) DpToPx(48);

		findViewById(R.id.arrow_left).getLayoutParams().width = (int) DpToPx(80);
		findViewById(R.id.arrow_left).getLayoutParams().height = (int) DpToPx(80);
		findViewById(R.id.arrow_right).getLayoutParams().width = (int) DpToPx(80);
		findViewById(R.id.arrow_right).getLayoutParams().height = (int) DpToPx(80);

		findViewById(R.id.score).getLayoutParams().width = (int) DpToPx(60);
		findViewById(R.id.score).getLayoutParams().height = (int) DpToPx(90);

		((TextView) findViewById(R.id.txt_score)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(18));
		params = (FrameLayout.LayoutParams) findViewById(R.id.txt_score).getLayoutParams();
		params.setMargins((int) DpToPx(6), 0, 0, (int) DpToPx(2));
		findViewById(R.id.txt_score).setLayoutParams(params);

		// Life icons are 15 units wide and placed at x margins 5, 20, 35, 50 and 65, so they sit
		// side by side.
		params = (FrameLayout.LayoutParams) findViewById(R.id.life1).getLayoutParams();
		params.width = (int) DpToPx(15);
		params.height = (int) DpToPx(15);
		params.setMargins((int) DpToPx(5), (int) DpToPx(22), 0, 0);
		findViewById(R.id.life1).setLayoutParams(params);
		params = (FrameLayout.LayoutParams) findViewById(R.id.life2).getLayoutParams();
		params.width = (int) DpToPx(15);
		params.height = (int) DpToPx(15);
		params.setMargins((int) DpToPx(20), (int) DpToPx(22), 0, 0);
		findViewById(R.id.life2).setLayoutParams(params);

		params = (FrameLayout.LayoutParams) findViewById(R.id.life3).getLayoutParams();
		params.width = (int) DpToPx(15);
		params.height = (int) DpToPx(15);
		params.setMargins((int) DpToPx(35), (int) DpToPx(22), 0, 0);
		findViewById(R.id.life3).setLayoutParams(params);

		params = (FrameLayout.LayoutParams) findViewById(R.id.life4).getLayoutParams();
		params.width = (int) DpToPx(15);
		params.height = (int) DpToPx(15);
		params.setMargins((int) DpToPx(50), (int) DpToPx(22), 0, 0);
		findViewById(R.id.life4).setLayoutParams(params);

		params = (FrameLayout.LayoutParams) findViewById(R.id.life5).getLayoutParams();
		params.width = (int) DpToPx(15);
		params.height = (int) DpToPx(15);
		params.setMargins((int) DpToPx(65), (int) DpToPx(22), 0, 0);
		findViewById(R.id.life5).setLayoutParams(params);
		
		

		// MAIN & RESULT
		((TextView) findViewById(R.id.btn_sign)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(22));
		((TextView) findViewById(R.id.btn_leaderboard)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(22));
		((TextView) findViewById(R.id.btn_sound)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(22));
		((TextView) findViewById(R.id.btn_start)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(22));
		((TextView) findViewById(R.id.btn_exit)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(22));
		((TextView) findViewById(R.id.btn_home)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(22));
		((TextView) findViewById(R.id.btn_start2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(22));
		
		((TextView) findViewById(R.id.txt_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(64));
		((TextView) findViewById(R.id.txt_high_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(34));
		((TextView) findViewById(R.id.mess)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(30));

	}

	/**
	 * Resets state and positions for a new run. It reads view sizes, so it relies on layout having
	 * finished; it is only reached from the start buttons.
	 */
	void START() {
		show_section(R.id.game);

		score = 0;
		speed_x = 0;
		num_lifes = 5;
		over_bird = false;
		// The hero begins moving upward at 7.7 units per frame.
		speed_y = DpToPx(7.7f);
		game_paused = false;

		((TextView) findViewById(R.id.txt_score)).setText(getString(R.string.score) + " " + score);

		// The score popup is parked off-screen until show_score moves it over the hero.
		findViewById(R.id.score).setX(-1000);
		findViewById(R.id.score).setY(-1000);

		// The pause toggle stays hidden until JUMP, and it is checked so that checked means
		// "playing".
		findViewById(R.id.btn_play).setVisibility(View.GONE);
		((ToggleButton) findViewById(R.id.btn_play)).setChecked(true);

		findViewById(R.id.controls).setAlpha(1);

		findViewById(R.id.hero).setEnabled(true);
		findViewById(R.id.mess).setVisibility(View.GONE);

		// The ground starts half its width to the left, and the hero is placed two hero widths in
		// from the ground's right edge, 3 units sunk into it.
		findViewById(R.id.ground).setX(-findViewById(R.id.ground).getWidth() / 2);
		findViewById(R.id.hero).setX(findViewById(R.id.ground).getX() + findViewById(R.id.ground).getWidth() - findViewById(R.id.hero).getWidth() * 2);
		findViewById(R.id.hero).setY(findViewById(R.id.ground).getY() -  findViewById(R.id.hero).getHeight()+DpToPx(3));
		findViewById(R.id.hero).setRotation(0);
		anim_hero.stop();anim_hero.selectDrawable(0);
		
		// The longer root side is taken as width and the shorter as height, so the game treats the
		// screen as landscape.
		screen_width = Math.max(findViewById(R.id.all).getWidth(), findViewById(R.id.all).getHeight());
		screen_height = Math.min(findViewById(R.id.all).getWidth(), findViewById(R.id.all).getHeight());

		random_cloud();
		random_bird();

		// The first mushroom goes at mid-screen, and each random_mushroom call advances x_pos past
		// the one it placed.
		x_pos = (float) (screen_width * 0.5);
		for (int i = 0; i < mushrooms.size(); i++) {
			random_mushroom(i);
		}

		// Controls fade to invisible after 3 s over 1 s, but stay pressable.
		ObjectAnimator anim_controls = ObjectAnimator.ofFloat(findViewById(R.id.controls), "alpha", 0f);
		anim_controls.setStartDelay(3000);
		anim_controls.setDuration(1000);
		anim_controls.start();

		show_lifes();
		
		// Play begins one second later, when JUMP starts the MOVE loop.
		h.postDelayed(JUMP, 1000);
	}

	/**
	 * Puts mushroom i at x_pos on the bottom edge, centres its coin 2 units above it and shows the
	 * coin, then advances x_pos by the mushroom's width plus a random 100–400 unit gap. Because
	 * MOVE scrolls x_pos with the world, a mushroom recycled off the left edge lands just past the
	 * rightmost one. For example, with a 1080 px long side, the gap is 200–800 px.
	 */
	void random_mushroom(int i) {
		mushrooms.get(i).setX(x_pos);
		mushrooms.get(i).setY(screen_height - mushrooms.get(i).getHeight());
		
		coins.get(i).setX(x_pos+(mushrooms.get(i).getWidth()/2) - (coins.get(i).getWidth()/2));
		coins.get(i).setY(mushrooms.get(i).getY()-coins.get(i).getHeight() - DpToPx(2));
		coins.get(i).setVisibility(View.VISIBLE);
		
		x_pos += mushrooms.get(i).getWidth() + DpToPx((float) (100 + Math.random() * 300));
	}
	
	
	/**
	 * A disabled bird (one that was stomped) gets its live animation and size back first. Every
	 * bird respawns between 1 and 3 screen widths off the right edge, at 25–65 % of the screen
	 * height.
	 */
	void random_bird() {
		if(!findViewById(R.id.bird).isEnabled()) {
			AnimationDrawable anim_bird = (AnimationDrawable) this.getResources().getDrawable(R.drawable.bird_live);
			((ImageView) findViewById(R.id.bird)).setImageDrawable(anim_bird);
			anim_bird.start();
			findViewById(R.id.bird).getLayoutParams().width = (int) DpToPx(60);
			findViewById(R.id.bird).getLayoutParams().height = (int) DpToPx(37);
		}
		findViewById(R.id.bird).setEnabled(true);
		findViewById(R.id.bird).setX((float) (screen_width + Math.random() * screen_width*2));

		findViewById(R.id.bird).setY((float) (screen_height * 0.25 + Math.random() * (screen_height * 0.4)));
	}
	
	/**
	 * Math.round(random·2) yields 0, 1 or 2, so it picks cloud0, cloud1 or cloud2, with 1 twice as
	 * likely as the others. The cloud restarts at the right edge in the top half.
	 */
	void random_cloud() {
		((ImageView) findViewById(R.id.cloud)).setImageResource(getResources().getIdentifier("cloud" + Math.round(Math.random() * 2), "drawable", getPackageName()));
		findViewById(R.id.cloud).setX(screen_width);
		findViewById(R.id.cloud).setY((float) (Math.random() * screen_height * 0.5));
	}

	/**
	 * Icons life1..life5 are looked up by name. The first num_lifes are shown, so with 3 lives,
	 * life1–3 are visible and life4–5 are gone.
	 */
	void show_lifes() {
		for (int i = 1; i <= 5; i++) {
			if (i <= num_lifes) {
				findViewById(getResources().getIdentifier("life" + i, "id", getPackageName())).setVisibility(View.VISIBLE);
			} else {
				findViewById(getResources().getIdentifier("life" + i, "id", getPackageName())).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Centres the popup over the hero, 1.5 popup heights above it, and restarts its animation so
	 * each pickup replays it.
	 */
	void show_score() {
		((TextView) findViewById(R.id.txt_score)).setText(getString(R.string.score) + " " + score);
		findViewById(R.id.score).setX(hero.getX()+(hero.getWidth()/2) - (findViewById(R.id.score).getWidth()/2));
		findViewById(R.id.score).setY(hero.getY() - (findViewById(R.id.score).getHeight()*1.5f));
		anim_score.stop();
		anim_score.start();
	}
	
	/**
	 * ObjectAnimator with one value animates from the current rotation. Resetting to 0 at the end
	 * makes the next call spin a full turn instead of doing nothing from 360. A cancelled spin is
	 * not reset.
	 */
	void hero_rotate() {
		ObjectAnimator anim = ObjectAnimator.ofFloat(hero, "rotation", 360f);
		anim.setDuration(500);
		anim.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				hero.setRotation(0);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});
		anim.start();
	}

	/**
	 * Setting lives to 0 makes MOVE ignore the controls, mushrooms and coins. Disabling the hero
	 * stops bird hits and keeps the fall check from firing again. MOVE keeps running until STOP, 3
	 * s later.
	 */
	void game_over() {
		num_lifes = 0;
		findViewById(R.id.hero).setEnabled(false);
		findViewById(R.id.btn_play).setVisibility(View.GONE);
		show_lifes();
		
		findViewById(R.id.mess).setVisibility(View.VISIBLE);
		if (!sp.getBoolean("mute", false) && isForeground)
			sndpool.play(snd_die, 0.8f, 0.8f, 0, 0, 1);
		h.postDelayed(STOP, 3000);

	}

	/**
	 * Shows the pause toggle, starts the hero's animation and a spin, plays the start sound, then
	 * enters the frame loop.
	 */
	Runnable JUMP = new Runnable() {
		@Override
		public void run() {
			findViewById(R.id.btn_play).setVisibility(View.VISIBLE);
			anim_hero.start();
			hero_rotate();
			if (!sp.getBoolean("mute", false) && isForeground)
				sndpool.play(snd_go, 0.2f, 0.2f, 0, 0, 1);
			h.post(MOVE);
		}
	};

	/**
	 * One game frame. It reposts itself after 10 ms even while paused, so pausing only skips the
	 * updates.
	 */
	Runnable MOVE = new Runnable() {
		@Override
		public void run() {

			if (!game_paused) {

			
				// Parallax: the cloud moves at half the scroll speed, plus a constant 0.3-unit
				// drift so it moves even when standing still.
				findViewById(R.id.cloud).setX((float)(findViewById(R.id.cloud).getX() - (speed_x*0.5))-DpToPx(0.3f));
				if (findViewById(R.id.cloud).getX() < -findViewById(R.id.cloud).getWidth())
					random_cloud();

				// A live bird flies 2 units per frame faster than the scroll; a stomped bird falls
				// 5 units per frame.
				if(findViewById(R.id.bird).isEnabled()) {
					findViewById(R.id.bird).setX(findViewById(R.id.bird).getX() - speed_x-DpToPx(2));
				} else {
					findViewById(R.id.bird).setX(findViewById(R.id.bird).getX() - speed_x);
					findViewById(R.id.bird).setY(findViewById(R.id.bird).getY() + DpToPx(5));
				}
				
				if (findViewById(R.id.bird).getX() < -findViewById(R.id.bird).getWidth() || findViewById(R.id.bird).getY() > screen_height)
					random_bird();

				// Math.min keeps the ground's x at 0 or less, so walking back left can't expose
				// its left edge.
				findViewById(R.id.ground).setX(Math.min(0, findViewById(R.id.ground).getX() - speed_x));

				// Right accelerates by 0.5 up to 7 units; left by 0.25 down to −3.5. Otherwise
				// friction multiplies by 0.93 and snaps below 0.1 px to 0; for example, 1 px/frame
				// drops to ≈0.098 after 32 frames and stops.
				if (num_lifes != 0 && findViewById(R.id.btn_right).isPressed()) {
					speed_x = Math.min(speed_x + DpToPx(0.5f), DpToPx(max_speed));
				} else if (num_lifes != 0 && findViewById(R.id.btn_left).isPressed()) {
					speed_x = Math.max(speed_x - DpToPx(0.25f), -DpToPx(3.5f));
				} else {
					if (speed_x != 0) {
						speed_x *=0.93;
						if (Math.abs(speed_x) < 0.1)
							speed_x = 0;
					}
				}

				// x_pos scrolls with the world so later mushroom placement stays relative to it.
				x_pos -= speed_x;
				// Gravity takes 0.3 units off speed_y each frame. From 7.7 units, the hero stops
				// rising after about 26 frames and then falls.
				speed_y -= DpToPx(gravity);
				findViewById(R.id.hero).setY(findViewById(R.id.hero).getY() - speed_y);

				for (int i = 0; i < mushrooms.size(); i++) {

					mushrooms.get(i).setX(mushrooms.get(i).getX() - speed_x);
					coins.get(i).setX(coins.get(i).getX() - speed_x);

					if (mushrooms.get(i).getX() < -mushrooms.get(i).getWidth())
						random_mushroom(i);

					if (num_lifes != 0) {
						// The hero's box is a feet band, 40 units down to the bottom and 10–30
						// units across. The mushroom's box is a cap band, 6–15 units down and
						// 10–62 across. RectF.intersect shrinks rec1 to the overlap, so boxes are
						// rebuilt for each test. A bounce always sets speed_y to jump_power.
						RectF rec1 = new RectF(hero.getX()+DpToPx(10), hero.getY()+DpToPx(40), hero.getX() + DpToPx(30), hero.getY() + hero.getHeight());
						RectF rec2 = new RectF(mushrooms.get(i).getX()+DpToPx(10), mushrooms.get(i).getY()+DpToPx(6), mushrooms.get(i).getX() + DpToPx(62), mushrooms.get(i).getY()+DpToPx(15));
						if (rec1.intersect(rec2)) {
							speed_y = DpToPx(jump_power);
							
							anim_hero.stop();anim_hero.start();
							hero_rotate();
							
							if (!sp.getBoolean("mute", false) && isForeground)
								sndpool.play(snd_mushroom, 0.8f, 0.8f, 0, 0, 1);

							// The mushroom dips 5 units and then returns to the bottom edge, each
							// step taking 200 ms.
							AnimatorSet anim = new AnimatorSet();
							anim.playSequentially(ObjectAnimator.ofFloat(mushrooms.get(i), "y", mushrooms.get(i).getY() + DpToPx(5)),
											              ObjectAnimator.ofFloat(mushrooms.get(i), "y", screen_height - mushrooms.get(i).getHeight()));
							anim.setDuration(200);
							anim.start();
						}
					}
					
					// Only a visible coin can be taken; it stays hidden until random_mushroom
					// recycles its mushroom. Each coin adds 10.
					if (num_lifes != 0 && coins.get(i).getVisibility()==View.VISIBLE) {
						RectF rec1 = new RectF(hero.getX()+DpToPx(10), hero.getY()+DpToPx(40), hero.getX() + DpToPx(30), hero.getY() + hero.getHeight());
						RectF rec2 = new RectF(coins.get(i).getX(), coins.get(i).getY(), coins.get(i).getX() + coins.get(i).getWidth(), coins.get(i).getY()+coins.get(i).getHeight());
						if (rec1.intersect(rec2)) {
							coins.get(i).setVisibility(View.GONE);
							score +=10;
							show_score();	
							if (!sp.getBoolean("mute", false) && isForeground)
								sndpool.play(snd_coin, 0.5f, 0.5f, 0, 0, 1);
						}
					}
					
					
					
				}

				// Birds are checked only while the hero is enabled (not blinking or dead) and the
				// bird is alive.
				if (findViewById(R.id.hero).isEnabled() && findViewById(R.id.bird).isEnabled()) {
					RectF rec1 = new RectF(hero.getX()+DpToPx(3), hero.getY()+DpToPx(3), hero.getX() + DpToPx(35), hero.getY() + hero.getHeight());
					RectF rec2 = new RectF(findViewById(R.id.bird).getX()+DpToPx(6), findViewById(R.id.bird).getY() + DpToPx(8), findViewById(R.id.bird).getX() + DpToPx(46), findViewById(R.id.bird).getY() + DpToPx(24));
					if (rec1.intersect(rec2)) {
						
						// over_bird comes from the previous frame. If the hero's bottom was above
						// the bird's top plus 8 units before they overlapped, it is a stomp: the
						// bird is disabled, so it falls and is rebuilt by random_bird. Score gains
						// 10, and the hero rebounds at 5.5 units.
						if(over_bird) {
							
							findViewById(R.id.bird).setEnabled(false);
							
							if (!sp.getBoolean("mute", false) && isForeground){
								if(Math.random()>0.5) sndpool.play(snd_bird0, 1f, 1f, 0, 0, 1);
								else sndpool.play(snd_bird1, 1f, 1f, 0, 0, 1);
							}
							
							AnimationDrawable anim_bird = (AnimationDrawable) getResources().getDrawable(R.drawable.bird_die);
							((ImageView) findViewById(R.id.bird)).setImageDrawable(anim_bird);
							anim_bird.start();
							findViewById(R.id.bird).getLayoutParams().width = (int) DpToPx(50);
							findViewById(R.id.bird).getLayoutParams().height = (int) DpToPx(53);
							
							score +=10;
							show_score();	
							speed_y = DpToPx(5.5f);
							hero_rotate();
							
						} else { 
							
							// A side hit costs a life and disables the hero through six 200 ms
							// alpha steps (1.2 s), so repeated overlaps cost nothing more. If this
							// reaches 0 lives, mushrooms stop bouncing, and after re-enabling, the
							// fall check ends the game.
							num_lifes--;
							findViewById(R.id.hero).setEnabled(false);
							show_lifes();
							
							if (!sp.getBoolean("mute", false) && isForeground)
								sndpool.play(snd_life, 0.8f, 0.8f, 0, 0, 1);

							AnimatorSet anim = new AnimatorSet();
							anim.playSequentially(ObjectAnimator.ofFloat(hero, "alpha", 0.2f), ObjectAnimator.ofFloat(hero, "alpha", 1f), ObjectAnimator.ofFloat(hero, "alpha", 0.2f),
									ObjectAnimator.ofFloat(hero, "alpha", 1f), ObjectAnimator.ofFloat(hero, "alpha", 0.2f), ObjectAnimator.ofFloat(hero, "alpha", 1f));
							anim.setDuration(200);
							anim.addListener(new AnimatorListener() {
								@Override
								public void onAnimationStart(Animator arg0) {
								}

								@Override
								public void onAnimationRepeat(Animator arg0) {
								}

								@Override
								public void onAnimationEnd(Animator arg0) {
									findViewById(R.id.hero).setEnabled(true);
								}

								@Override
								public void onAnimationCancel(Animator arg0) {
	
								}
							});
							anim.start();
						}
					}
					
					// Recomputed every frame while both are enabled, for the next frame's stomp
					// test.
					if(findViewById(R.id.hero).getY()+findViewById(R.id.hero).getHeight()<=findViewById(R.id.bird).getY()+DpToPx(8)) {
						over_bird=true;
					} else over_bird=false;
				}
				
				
				// Falling below the bottom edge ends the run. The enabled check makes game_over
				// fire only once.
				if (findViewById(R.id.hero).isEnabled() && findViewById(R.id.hero).getY() > screen_height) {
					game_over();
				}
			}

			h.postDelayed(MOVE, 10);
		}
	};

	/**
	 * Shows results and stops the frame loop. It then saves the score if it beats the stored best,
	 * submits the best to the leaderboard when connected, and requests an interstitial.
	 */
	Runnable STOP = new Runnable() {
		@Override
		public void run() {

			show_section(R.id.result);

			h.removeCallbacks(MOVE);

			if (score > sp.getInt("score", 0)) {
				ed.putInt("score", score);
				ed.commit();
			}
			((TextView) findViewById(R.id.txt_result)).setText(getString(R.string.score) + " " + score);
			((TextView) findViewById(R.id.txt_high_result)).setText(getString(R.string.high_score) + " " + sp.getInt("score", 0));

			if (getApiClient().isConnected())
				Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_id), sp.getInt("score", 0));

			if (!sp.getBoolean("mute", false) && isForeground)
				sndpool.play(snd_result, 0.6f, 0.6f, 0, 0, 1);
			
			add_admob_interstitial(); 

		}
	};

	public void onClick(View v) {
		switch (v.getId()) {

		// The toggle's checked state means "playing"; unchecking it pauses MOVE.
		case R.id.btn_play:
			if (((ToggleButton) v).isChecked()) {
				game_paused = false;
			} else {
				game_paused = true;
			}
			break;

		// After signing out, onSignInFailed is called so the button text switches back to sign-in.
		case R.id.btn_sign:
			if (getApiClient().isConnected()) {
				signOut();
				onSignInFailed();
			} else {
				beginUserInitiatedSignIn();
			}
			break;
		// onSignInSucceeded reads this flag, either right away when connected or after the sign-in
		// flow completes.
		case R.id.btn_leaderboard:
			show_leaderboard=true;
			if (getApiClient().isConnected()) {
				onSignInSucceeded();
			} else {
				beginUserInitiatedSignIn();
			}
			break;

		// The mute preference is flipped and committed, music is set to 0 or 0.2, and the button
		// label is swapped.
		case R.id.btn_sound:
			if (sp.getBoolean("mute", false)) {
				ed.putBoolean("mute", false);
				mp.setVolume(0.2f, 0.2f);
				((Button) findViewById(R.id.btn_sound)).setText(getString(R.string.btn_mute));
			} else {
				ed.putBoolean("mute", true);
				mp.setVolume(0, 0);
				((Button) findViewById(R.id.btn_sound)).setText(getString(R.string.btn_sound));
			}
			ed.commit();
			break;
		case R.id.btn_start:
		case R.id.btn_start2:
			START();
			break;
		case R.id.btn_exit:
			finish();
			break;

		case R.id.btn_home:
			show_section(R.id.main);
			break;
		}
	}

	/**
	 * Leaving a game cancels all three runnables, so no frame, pending JUMP or pending STOP fires
	 * on the menu.
	 */
	@Override
	public void onBackPressed() {
		switch (current_section) {
		case R.id.main:
			super.onBackPressed();
			break;
		case R.id.game:
			show_section(R.id.main);
			h.removeCallbacks(MOVE);
			h.removeCallbacks(STOP);
			h.removeCallbacks(JUMP);
			break;
		case R.id.result:
			show_section(R.id.main);
			break;
		}
	}

	/**
	 * Hides all three sections and shows the requested one. The recorded id drives back handling
	 * and whether an interstitial may show.
	 */
	void show_section(int id) {
		current_section = id;
		findViewById(R.id.main).setVisibility(View.GONE);
		findViewById(R.id.game).setVisibility(View.GONE);
		findViewById(R.id.result).setVisibility(View.GONE);
		findViewById(current_section).setVisibility(View.VISIBLE);
	}

	/**
	 * Pending runnables are removed before the players are released, so no callback touches
	 * released audio.
	 */
	@Override
	protected void onDestroy() {
		h.removeCallbacks(MOVE);
		h.removeCallbacks(STOP);
		h.removeCallbacks(JUMP);
		mp.release();
		sndpool.release();
		if (adMob_smart != null) adMob_smart.destroy();
		super.onDestroy();
	}

	/**
	 * The music keeps looping at zero volume in the background, and effects are suppressed through
	 * isForeground.
	 */
	@Override
	protected void onPause() {
		isForeground = false;
		mp.setVolume(0, 0);
		super.onPause();
	}

	/**
	 * The music is restored to 0.2 only if not muted.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
		if (!sp.getBoolean("mute", false) && isForeground)
			mp.setVolume(0.2f, 0.2f);
	}

	// SoundPool keeps its own copy of the descriptor, so the asset file is closed after loading.
	int load_sound(String name) throws IOException {
		AssetFileDescriptor d = getAssets().openFd(name);
		int id = sndpool.load(d, 1);
		d.close();
		return id;
	}

	/**
	 * Not real density-independent pixels: 540 units always span the longer screen side. For
	 * example, on 1920 px, 1 unit ≈ 3.56 px and DpToPx(7) ≈ 24.9 px.
	 */
	float DpToPx(float dp) {
		return (Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels)) * dp / 540f;
	}

	/**
	 * On API 19 and later, this enters sticky immersive mode, hiding the status and navigation
	 * bars.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	void hide_navigation_bar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			hide_navigation_bar();
	}

	/**
	 * Updates the button text. If a leaderboard view was requested, it submits the stored best and
	 * opens the leaderboard with request code 9999. It always loads the player's all-time public
	 * score and adopts it locally when higher. The flag is cleared at once, before the async
	 * result arrives.
	 */
	@Override
	public void onSignInSucceeded() {
		((Button) findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_out));

		if (show_leaderboard) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_id), sp.getInt("score", 0));
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getString(R.string.leaderboard_id)), 9999);
		}

		Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), getString(R.string.leaderboard_id), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(
				new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
					@Override
					public void onResult(LoadPlayerScoreResult scoreResult) {
						if (scoreResult != null) {
							if (scoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
								// The raw score is a long and is cast to int before comparing with
								// the stored best.
								if (scoreResult.getScore() != null && (int) scoreResult.getScore().getRawScore() > sp.getInt("score", 0)) {
									ed.putInt("score", (int) scoreResult.getScore().getRawScore());
									ed.commit();
								}
							}
						}
					}
				});
		
		show_leaderboard=false;

	}

	@Override
	public void onSignInFailed() {
		((Button) findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_in));
		show_leaderboard=false;
	}

	/**
	 * The smart banner is created and added to the admob container only when an active network
	 * exists.
	 */
	void add_admob_smart() {

		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conn.getActiveNetworkInfo();
		if (network != null) {

			adMob_smart = new AdView(Main.this);
			adMob_smart.setAdUnitId(getString(R.string.adMob_smart));
			adMob_smart.setAdSize(AdSize.SMART_BANNER);
			((ViewGroup) findViewById(R.id.admob)).addView(adMob_smart);
			AdRequest.Builder builder = new AdRequest.Builder();
			adMob_smart.loadAd(builder.build());
		}

	}

	
	/**
	 * Builds a new interstitial on each call. It shows on load unless the game section is visible
	 * at that moment, in which case that ad is never shown.
	 */
	void add_admob_interstitial() {

		if(!show_admob_interstitial) return;
		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conn.getActiveNetworkInfo();
		if (network != null) {

			adMob_interstitial = new InterstitialAd(Main.this);
			adMob_interstitial.setAdUnitId(getString(R.string.adMob_interstitial));
	
			AdRequest.Builder builder = new AdRequest.Builder();
			adMob_interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					if(current_section!=R.id.game) adMob_interstitial.show();
				}
			});
			adMob_interstitial.loadAd(builder.build());
		}

	}
	

}
