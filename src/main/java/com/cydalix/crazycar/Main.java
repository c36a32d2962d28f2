/*
 * Runs a top-down endless driving game in one activity. The player steers left and right past
 * traffic, collecting coins for points and clocks for extra seconds. show_section swaps three
 * sections (menu, game, result), and onClick moves the player between them and calls START. START
 * resets the state and starts two self-reposting Runnables on the shared Handler: MOVE steps
 * motion and collisions about every 10 ms, and TIMER counts seconds down. A crash or the countdown
 * reaching zero schedules STOP, which shows the results, keeps the best score in preferences,
 * submits it to the leaderboard when signed in and requests an interstitial ad.
 */
package com.cydalix.crazycar;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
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
import com.google.example.games.basegameutils.BaseGameActivity;

import cpn.crazycar.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Main extends BaseGameActivity 
{
	//-------------------------------------------------------INTERFACE
	
	SharedPreferences sp;
	/**
	 * Editor fetched once and reused for every preference write; changes persist only when commit
	 * is called.
	 */
	SharedPreferences.Editor ed;
	ImageView hero,road0,road1,road2,explode;
	AnimationDrawable anim_explode;
	MediaPlayer mp;
	SoundPool sndpool;
	/**
	 * Sound ids returned by SoundPool.load. An IOException partway through loading leaves the
	 * remaining ids at 0.
	 */
	int snd_result,snd_explode,snd_coin,snd_time,snd_time_up,snd_game_over,snd_go;
	
	/**
	 * Created on the thread that builds the activity. MOVE, TIMER and STOP all post here, so they
	 * run one at a time with the click handlers and never concurrently.
	 */
	final Handler h=new Handler();
	
	/**
	 * Three parallel lists share an index: slot i of cars, times and coins sits in the same lane,
	 * placed at offsets -52, 0 and +52 units from centre in START.
	 */
	final List<ImageView> cars=new ArrayList<ImageView>();
	final List<ImageView> times=new ArrayList<ImageView>();
	final List<ImageView> coins=new ArrayList<ImageView>();
	/**
	 * Each car's own speed in pixels per tick, subtracted from the scroll speed. It needs three
	 * entries before random_car calls set(i, ...).
	 */
	final List<Float> cars_speed=new ArrayList<Float>();
	
	/**
	 * game_paused freezes MOVE and TIMER while both keep reposting. isForeground silences effects
	 * while the activity is paused. show_leaderboard asks onSignInSucceeded to open the board.
	 */
	boolean game_paused,isForeground=true,show_leaderboard;
	int score,screen_width,screen_height;
	/**
	 * Pixels per MOVE tick. speed_y is the forward scroll speed added to every object's y, and
	 * speed_x is the hero's sideways drift.
	 */
	float speed_x,speed_y;
	
	/**
	 * Held so that leaving a game or STOP can cancel the fade of the controls hint.
	 */
	ObjectAnimator anim_controls;
	
	//-------------------------------------------------------SETTINGS//
	
	int current_section=R.id.main;
	
	/**
	 * In DpToPx units. max_speed caps speed_y, max_turn caps speed_x at full speed, and
	 * max_rotation is the hero's tilt in degrees when speed_x reaches that cap.
	 */
	final float max_speed=8,max_turn=1,max_rotation=3;
	/**
	 * Seconds left in the current run. START sets it to 20, TIMER decrements it and each clock
	 * pickup adds added_time.
	 */
	int t;
	final int added_time=10;
	
	
	
	//-------------------------------------------------------INIT
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {            
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        sp=PreferenceManager.getDefaultSharedPreferences(this);
        ed=sp.edit();
        
        // The flag is a constant true, so a banner is requested on every create, provided a
        // network is active.
        if(show_admob_smart==true) {add_admob_smart();}
                
        hero=findViewById(R.id.hero);
        road0=findViewById(R.id.road0);
        road1=findViewById(R.id.road1);
        road2=findViewById(R.id.road2);
        explode=findViewById(R.id.explode);
        
        // Music is prepared synchronously and started at volume 0, so muting and unmuting only
        // change the volume. Any failure is swallowed and leaves mp unstarted but non-null.
        mp=new MediaPlayer();
        try 
{
	AssetFileDescriptor afd=getAssets().openFd("snd_bg.mp3");
	mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
	afd.close();
	mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	mp.setLooping(true);
	mp.setVolume(0,0);
	mp.prepare();
	mp.start();
} 
	catch (Exception e) {}
        // A stored mute flag keeps the volume at 0 and labels the button to offer turning sound
        // back on.
        if(sp.getBoolean("mute",false)==true) 
{
	((Button)findViewById(R.id.btn_sound)).setText(getString(R.string.btn_sound));
} 
	else 
{
	mp.setVolume(0.2f,0.2f);
}     
        
        // Allows at most three effect streams at once, for example the explosion and game-over
        // sounds played together on a crash.
        sndpool=new SoundPool(3,AudioManager.STREAM_MUSIC,0);
		try
{
	AssetFileDescriptor afd;
	// One descriptor variable is reused, and each descriptor is closed after its load call
	// returns. A failing asset skips every load after it.
	snd_result=sndpool.load(afd=getAssets().openFd("snd_result.mp3"),1);
	afd.close();
	snd_explode=sndpool.load(afd=getAssets().openFd("snd_explode.mp3"),1);
	afd.close();
	snd_coin=sndpool.load(afd=getAssets().openFd("snd_coin.mp3"),1);
	afd.close();
	snd_time=sndpool.load(afd=getAssets().openFd("snd_time.mp3"),1);
	afd.close();
	snd_time_up=sndpool.load(afd=getAssets().openFd("snd_time_up.mp3"),1);
	afd.close();
	snd_game_over=sndpool.load(afd=getAssets().openFd("snd_game_over.mp3"),1);
	afd.close();
	snd_go=sndpool.load(afd=getAssets().openFd("snd_go.mp3"),1);
	afd.close();
} 
		catch (IOException e) {}
        
	// Reapplies immersive mode whenever the system bars change visibility, for example after a
	// swipe reveals them.
	findViewById(R.id.all).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
	{    
		@Override    
		public void onSystemUiVisibilityChange(int visibility) 
{        
			hide_navigation_bar();    
}   
});

        // The order of the adds fixes the lane index: car0 goes left, car1 centre and car2 right.
        cars.add(findViewById(R.id.car0));
        cars.add(findViewById(R.id.car1));
        cars.add(findViewById(R.id.car2));
        // Placeholders so random_car can replace entries by index.
        cars_speed.add(0.0f); 
cars_speed.add(0.0f); 
cars_speed.add(0.0f);
        
        times.add(findViewById(R.id.time0));
        times.add(findViewById(R.id.time1));
        times.add(findViewById(R.id.time2));
        
        coins.add(findViewById(R.id.coin0));
        coins.add(findViewById(R.id.coin1));
        coins.add(findViewById(R.id.coin2));
        
        // The explosion animation runs from the start. START parks its view off-screen, and a
        // crash moves it over the hero.
        anim_explode=(AnimationDrawable)getResources().getDrawable(R.drawable.explode);        
        explode.setImageDrawable(anim_explode);
        anim_explode.start();
                
        Typeface font=Typeface.createFromAsset(getAssets(),"CooperBlack.otf");
((TextView)findViewById(R.id.txt_result)).setTypeface(font);
((TextView)findViewById(R.id.txt_high_result)).setTypeface(font);
((TextView)findViewById(R.id.txt_time)).setTypeface(font);
((TextView)findViewById(R.id.mess)).setTypeface(font);
 
        SCALE();
}
	
	/**
	 * Sizes views in DpToPx units, which follow the screen's longer side rather than density, so
	 * the layout keeps its proportions across devices.
	 */
	void SCALE()
	{
		FrameLayout.LayoutParams l;

l=(FrameLayout.LayoutParams)findViewById(R.id.btn_play).getLayoutParams(); 
l.width=(int) DpToPx(50); l.height=(int) DpToPx(50);
l.setMargins(0,(int) DpToPx(7),(int) DpToPx(7),0);
findViewById(R.id.btn_play).setLayoutParams(l);
		
// Each road tile is 498 by 340 units. START stacks three tiles so they cover the screen as they
// scroll.
findViewById(R.id.road_back).getLayoutParams().width=(int) DpToPx(498);

road0.getLayoutParams().width=(int) DpToPx(498); road0.getLayoutParams().height=(int) DpToPx(340);

road1.getLayoutParams().width=(int) DpToPx(498); road1.getLayoutParams().height=(int) DpToPx(340);

road2.getLayoutParams().width=(int) DpToPx(498); road2.getLayoutParams().height=(int) DpToPx(340);

findViewById(R.id.hero).getLayoutParams().width=(int) DpToPx(32); findViewById(R.id.hero).getLayoutParams().height=(int) DpToPx(55); 

findViewById(R.id.car0).getLayoutParams().width=(int) DpToPx(32); findViewById(R.id.car0).getLayoutParams().height=(int) DpToPx(70);
findViewById(R.id.car1).getLayoutParams().width=(int) DpToPx(32); findViewById(R.id.car1).getLayoutParams().height=(int) DpToPx(70);
findViewById(R.id.car2).getLayoutParams().width=(int) DpToPx(32); findViewById(R.id.car2).getLayoutParams().height=(int) DpToPx(70);

findViewById(R.id.explode).getLayoutParams().width=(int) DpToPx(150); findViewById(R.id.explode).getLayoutParams().height=(int) DpToPx(150);

findViewById(R.id.coin0).getLayoutParams().width=(int) DpToPx(20); findViewById(R.id.coin0).getLayoutParams().height=(int) DpToPx(24);
findViewById(R.id.coin1).getLayoutParams().width=(int) DpToPx(20); findViewById(R.id.coin1).getLayoutParams().height=(int) DpToPx(24);
findViewById(R.id.coin2).getLayoutParams().width=(int) DpToPx(20); findViewById(R.id.coin2).getLayoutParams().height=(int) DpToPx(24);

findViewById(R.id.time0).getLayoutParams().width=(int) DpToPx(20); findViewById(R.id.time0).getLayoutParams().height=(int) DpToPx(24);
findViewById(R.id.time1).getLayoutParams().width=(int) DpToPx(20); findViewById(R.id.time1).getLayoutParams().height=(int) DpToPx(24);
findViewById(R.id.time2).getLayoutParams().width=(int) DpToPx(20); findViewById(R.id.time2).getLayoutParams().height=(int) DpToPx(24);

findViewById(R.id.arrow_left).getLayoutParams().width=(int) DpToPx(80); findViewById(R.id.arrow_left).getLayoutParams().height=(int) DpToPx(80);
findViewById(R.id.arrow_right).getLayoutParams().width=(int) DpToPx(80); findViewById(R.id.arrow_right).getLayoutParams().height=(int) DpToPx(80);
findViewById(R.id.arrow_break).getLayoutParams().width=(int) DpToPx(80); findViewById(R.id.arrow_break).getLayoutParams().height=(int) DpToPx(80);

			
((TextView)findViewById(R.id.txt_time)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(24));
l=(FrameLayout.LayoutParams)findViewById(R.id.txt_time).getLayoutParams();
l.setMargins((int) DpToPx(7),0,0,0);
findViewById(R.id.txt_time).setLayoutParams(l);

((TextView)findViewById(R.id.mess)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(30));

((TextView)findViewById(R.id.btn_sign)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(28));
((TextView)findViewById(R.id.btn_leaderboard)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(28));
((TextView)findViewById(R.id.btn_sound)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(18));
((TextView)findViewById(R.id.btn_start)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(26));
((TextView)findViewById(R.id.btn_exit)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(18));
((TextView)findViewById(R.id.btn_home)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(28));
((TextView)findViewById(R.id.btn_start2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(28));

((TextView)findViewById(R.id.txt_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(40));
((TextView)findViewById(R.id.txt_high_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(20));
	}
	
	
	//-----------------------------------------------------START
	
	void START()
	{
		// Resets every piece of game state, positions the views and starts the loops. It is called
		// from both start buttons.
		show_section(R.id.game);
        
// A checked toggle means running, and the pause handler in onClick reads it that way.
findViewById(R.id.btn_play).setVisibility(View.VISIBLE); ((ToggleButton)findViewById(R.id.btn_play)).setChecked(true);

score=0;
speed_x=0;
speed_y=0;       
t=20;
game_paused=false;
findViewById(R.id.controls).setAlpha(1);

((TextView)findViewById(R.id.txt_time)).setText(String.valueOf(t));

hero.setVisibility(View.VISIBLE);
// Moves the explosion far off-screen until the next crash places it.
explode.setX(-DpToPx(1000)); explode.setY(-DpToPx(1000));

findViewById(R.id.mess).setVisibility(View.GONE);
       
// Reads measured sizes from the last layout pass, and every placement below depends on them.
screen_width=findViewById(R.id.all).getWidth(); screen_height=findViewById(R.id.all).getHeight();
                
// Lane x is the centre minus half the view width, plus or minus 52 units. On a 1920x1080 screen,
// DpToPx(52) is about 184.9 and a coin is about 71.1 wide, so coin0 sits at about 960 - 35.6 -
// 184.9 = 739.5.
findViewById(R.id.coin0).setX(screen_width*0.5f-findViewById(R.id.coin0).getWidth()*0.5f-DpToPx(52));
findViewById(R.id.coin1).setX(screen_width*0.5f-findViewById(R.id.coin1).getWidth()*0.5f);
findViewById(R.id.coin2).setX(screen_width*0.5f-findViewById(R.id.coin2).getWidth()*0.5f+DpToPx(52));
                
findViewById(R.id.time0).setX(screen_width*0.5f-findViewById(R.id.time0).getWidth()*0.5f-DpToPx(52));
findViewById(R.id.time1).setX(screen_width*0.5f-findViewById(R.id.time1).getWidth()*0.5f);
findViewById(R.id.time2).setX(screen_width*0.5f-findViewById(R.id.time2).getWidth()*0.5f+DpToPx(52));
                
findViewById(R.id.car0).setX(screen_width*0.5f-findViewById(R.id.car0).getWidth()*0.5f-DpToPx(52));
findViewById(R.id.car1).setX(screen_width*0.5f-findViewById(R.id.car1).getWidth()*0.5f);
findViewById(R.id.car2).setX(screen_width*0.5f-findViewById(R.id.car2).getWidth()*0.5f+DpToPx(52));
                
// road0's bottom edge meets the screen bottom, and road1 and road2 are stacked directly above it
// with no gap.
road0.setY(screen_height-road0.getHeight()); road1.setY(road0.getY()-road1.getHeight()); road2.setY(road1.getY()-road2.getHeight());
                
hero.setX((screen_width-hero.getWidth())/2); 
// The hero stays 160 units above the bottom edge. Only its x changes during play.
hero.setY(screen_height-DpToPx(160));
hero.setRotation(0);
        
// The controls hint stays fully visible for 3 s and then fades to transparent over 1 s.
anim_controls=ObjectAnimator.ofFloat(findViewById(R.id.controls),"alpha",0); 
anim_controls.setStartDelay(3000); 
anim_controls.setDuration(1000); 
anim_controls.start();
        
for(int i=0;i<3;i++)
{
	random_car(i);
	random_time(i);
	random_coin(i);
}
       
if(sp.getBoolean("mute",false)!=true && isForeground==true) 
{
	sndpool.play(snd_go,0.5f,0.5f,0,0,1);
}
       
// TIMER first fires after one second. MOVE runs at once and reposts itself.
h.postDelayed(TIMER,1000);
MOVE.run();

	}
	
	
	//-------------------------------------------------------------OTHER
	
	void random_car(int i)
	{
		 // Math.round(random*5) yields 0 to 5, with 0 and 5 half as likely as the others, and the
		 // drawable is looked up by the name "car" plus that number.
		 cars.get(i).setImageResource(getResources().getIdentifier("car"+Math.round(Math.random()*5.0),"drawable",getPackageName()));
         // Places the car between 1.5 and 0.5 screen heights above the top edge. screen_height/2
         // uses integer division.
         cars.get(i).setY((float)(-screen_height/2-Math.random()*screen_height));
         cars.get(i).setEnabled(true);
         
         // pick a speed that no other car is using
         Float random_speed=null;
         // Retries until the speed matches no entry in cars_speed (compared with Float.equals).
         // This slot's old value is still in the list, so the new speed also differs from it. The
         // range is 1.6 to 4.8 units per tick.
         while(random_speed==null || cars_speed.indexOf(random_speed)!=-1) 
{
        	 random_speed=DpToPx((float)(1.6f+Math.random()*(max_speed*0.4f)));
}
         
         cars_speed.set(i,random_speed);
	}
	
	void random_time(int i)
	{
		// Clocks restart between 6 and 11 screen heights above the top, so they reach the player
		// far less often than coins.
		times.get(i).setY((float)(-screen_height*6-Math.random()*screen_height*5.0));
		times.get(i).setVisibility(View.VISIBLE);
	}
	
	void random_coin(int i)
	{
		// Coins restart anywhere within one screen height above the top.
		coins.get(i).setY((float)(-Math.random()*screen_height));
		coins.get(i).setVisibility(View.VISIBLE);
	}
	
	
	
	//----------------------------------------------------------MENU
	
	public void onClick(View b)
	{ 
        // Every branch depends on the view id, so each clickable view must route its onClick here.
        switch (b.getId()) 
{  	
        
       case R.id.btn_play:
            if(((ToggleButton)b).isChecked()) 
            	{
            		game_paused=false;
            	}
            else
            	{
            		game_paused=true;
            	}
            break;
        
        	case R.id.btn_sign:
            {
            	// When connected, signs out and then calls onSignInFailed to relabel the button
            	// and clear the leaderboard flag.
            	if(getApiClient().isConnected()) 
{
            		signOut();
            		onSignInFailed();
}
            	else 
{
            		beginUserInitiatedSignIn();
}
            	
            	break;
            }
        
        case R.id.btn_leaderboard:
            {
            	// If sign-in is needed, the flag survives the sign-in flow, so the board opens
            	// once onSignInSucceeded runs.
            	show_leaderboard=true;
            	
            	// Calling the success handler directly reuses its path that submits the score and
            	// opens the board.
            	if(getApiClient().isConnected()) 
{
            		onSignInSucceeded();
}
            	else 
{
            		beginUserInitiatedSignIn();
}
            	
            	break;
            }
        
        case R.id.btn_sound:
            {
            	// Flips the stored mute flag, sets the music volume and label to match, and
            	// persists the change with commit.
            	if(sp.getBoolean("mute",false)==true) 
{
            		ed.putBoolean("mute",false);
                    mp.setVolume(0.2f,0.2f);
                    ((Button)findViewById(R.id.btn_sound)).setText(getString(R.string.btn_mute));
}
            	else 
{
            		ed.putBoolean("mute",true);
                    mp.setVolume(0,0);
                    ((Button)findViewById(R.id.btn_sound)).setText(getString(R.string.btn_sound));
}
            	
            	ed.commit();
            	break;
            }
        
        case R.id.btn_start: case R.id.btn_start2: 
            {
            	START();
            	break;
            }
        
        case R.id.btn_exit:
            {
            	finish();
            	break;
            }
        
        // Tapping anywhere on the result section returns to the menu.
        case R.id.result:
            {
            	show_section(R.id.main);
            	break;
            }
        
        case R.id.btn_home:
            {
            	show_section(R.id.main);
            	break;
            }
}
   }
	
	@Override
	public void onBackPressed()
	{		
		// Back from a game removes all three loops, so a pending STOP cannot later show results
		// over the menu.
		switch(current_section)
		{
		
case R.id.game:
                
    show_section(R.id.main);
    
    h.removeCallbacks(MOVE);
    h.removeCallbacks(STOP);
    h.removeCallbacks(TIMER);
    anim_controls.cancel();
                    
    break;
                    
case R.id.main:
                    
    super.onBackPressed();
    break;
                    
case R.id.result:
                    
    show_section(R.id.main);
    break;
    
}        
		
	}
	
	/**
	 * Hides all three sections and then shows the requested one. The id must be one of those
	 * three, or nothing stays visible.
	 */
	void show_section(int section)
	{
		current_section=section;
		
        findViewById(R.id.main).setVisibility(View.GONE);
        findViewById(R.id.game).setVisibility(View.GONE);
        findViewById(R.id.result).setVisibility(View.GONE);
        
        findViewById(current_section).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onDestroy()
	{
		// Pending Runnables are removed before the players are released, so none of them can run
		// against a released player.
		h.removeCallbacks(MOVE);
		h.removeCallbacks(STOP);
		h.removeCallbacks(TIMER);
		
		mp.release();
		sndpool.release();
		
		if(show_admob_smart==true && adMob_smart!=null) {adMob_smart.destroy();}
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() 
	{
		// Effects check isForeground before playing. The music keeps looping at volume 0.
		isForeground=false;
		mp.setVolume(0,0);
		
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{    
		super.onResume(); 

		isForeground=true;
		
		// Restores the music volume unless the player has muted it.
		if(sp.getBoolean("mute",false)!=true && isForeground==true) 
{
			mp.setVolume(0.2f,0.2f);
}
	}
	
	
	//-----------------------------------------------------RUNNABLE
	
	Runnable MOVE=new Runnable()
	{
         // One physics tick: scroll the lane objects and test collisions, update steering and
         // speed, clamp and tilt the hero, and then wrap the road tiles.
         @Override
         public void run()
         {
        	 if(game_paused!=true)
        	 {
        		 // The hero's hitbox is inset 5 units on each side, so grazing contact does not
        		 // count.
        		 RectF hero_rect=new RectF(hero.getX()+DpToPx(5),hero.getY()+DpToPx(5),hero.getX()+hero.getWidth()-DpToPx(5),hero.getY()+hero.getHeight()-DpToPx(5));
                        
        		 for(int i=0;i<3;i++)
        		 {
        			 // A car moves by the scroll speed minus its own speed. When stopped, a car at
        			 // 2 px per tick climbs 2 px each tick. Once speed_y passes its speed, it
        			 // drifts down toward the player.
        			 cars.get(i).setY(cars.get(i).getY()+speed_y-cars_speed.get(i));
        			 times.get(i).setY(times.get(i).getY()+speed_y);
        			 coins.get(i).setY(coins.get(i).getY()+speed_y);
                        
        			 // An item that leaves the bottom edge by more than 50 units is respawned
        			 // above the screen.
        			 if(coins.get(i).getY()>screen_height+DpToPx(50)) 
{
        				 random_coin(i);
}
        			 if(times.get(i).getY()>screen_height+DpToPx(50)) 
{
        				 random_time(i);
}
                        
        			 // A car is recycled if it falls below the screen or outruns the player beyond
        			 // 1.5 screen heights above the top.
        			 if(cars.get(i).getY()>screen_height+DpToPx(100) || cars.get(i).getY()<-screen_height*1.5) 
{
        				 random_car(i);
}
        			 
        			 // Only a visible hero collides. After a crash, the world keeps scrolling
        			 // without further checks.
        			 if(hero.getVisibility()==View.VISIBLE)
        			 {
        				 if(cars.get(i).getVisibility()==View.VISIBLE)
        				 { 
        					 // Car hitboxes are inset by just 1 unit.
        					 if(RectF.intersects(hero_rect,new RectF(cars.get(i).getX()+DpToPx(1),cars.get(i).getY()+DpToPx(1),cars.get(i).getX()+cars.get(i).getWidth()-DpToPx(1),cars.get(i).getY()+cars.get(i).getHeight()-DpToPx(1))))       
        					 {
        						 hero.setVisibility(View.GONE); findViewById(R.id.btn_play).setVisibility(View.GONE);
        						 // Centres the explosion over the hero's last position.
        						 explode.setX(hero.getX()-(explode.getWidth()-hero.getWidth())/2); 
        						 explode.setY(hero.getY()-(explode.getHeight()-hero.getHeight())/2);
        						 
        						 // Stopping before starting restarts the animation from its first
        						 // frame.
        						 anim_explode.stop();
        						 anim_explode.start();
        						 
        						 if(sp.getBoolean("mute",false)!=true && isForeground==true) 
{
        							 sndpool.play(snd_explode,1,1,0,0,1); 
        							 sndpool.play(snd_game_over,1,1,0,0,1);
}
        						 
        						 ((TextView)findViewById(R.id.mess)).setText(R.string.game_over);
        						 findViewById(R.id.mess).setVisibility(View.VISIBLE);
        						 
        						 // Stops only the countdown. MOVE keeps running, and because the
        						 // hero is now GONE, speed_y decays by 0.95 per tick until STOP
        						 // runs 3 s later.
        						 h.removeCallbacks(TIMER);
        						 h.postDelayed(STOP,3000);
        						 
        						 // Leaves the lane loop, skipping the remaining lanes' checks for
        						 // this tick.
        						 break;
        					 }
        				 }
        				 
        				 if(times.get(i).getVisibility()==View.VISIBLE)
        				 {
        					 if(RectF.intersects(hero_rect,new RectF(times.get(i).getX()+DpToPx(3),times.get(i).getY()+DpToPx(3),times.get(i).getX()+times.get(i).getWidth()-DpToPx(3),times.get(i).getY()+times.get(i).getHeight()-DpToPx(3))))     
        					 { 
        						 // Hiding the pickup prevents collecting it twice. It stays hidden
        						 // until random_time respawns it.
        						 times.get(i).setVisibility(View.GONE); 
        						 t+=added_time;
        						 ((TextView)findViewById(R.id.txt_time)).setText(String.valueOf(t));
                        			
        						 if(sp.getBoolean("mute",false)!=true && isForeground==true) 
{
        							 sndpool.play(snd_time,0.5f,0.5f,0,0,1);
}
        					 }
        				 }
        				 
        				 if(coins.get(i).getVisibility()==View.VISIBLE)
        				 {
        					 if(RectF.intersects(hero_rect,new RectF(coins.get(i).getX()+DpToPx(3),coins.get(i).getY()+DpToPx(3),coins.get(i).getX()+coins.get(i).getWidth()-DpToPx(3),coins.get(i).getY()+coins.get(i).getHeight()-DpToPx(3))))     
        					 { 
        						 coins.get(i).setVisibility(View.GONE); 
        						 // Each coin adds 5 points. Coins are the only source of score.
        						 score+=5;
                        			
        						 if(sp.getBoolean("mute",false)!=true && isForeground==true) 
{
        							 sndpool.play(snd_coin,0.3f,0.3f,0,0,1);
}
        					 }
        				 }
        			 }
        		 }
                        
        		 // The steering limit scales with forward speed: limit = (speed_y / max) *
        		 // max_turn. At half of max_speed, speed_x can reach half a unit per tick, so a
        		 // stopped car cannot turn. Left takes priority when both buttons are pressed.
        		 if(findViewById(R.id.btn_left).isPressed()) 
{
        			 speed_x=Math.max(speed_x-DpToPx(0.5f),((speed_y/DpToPx(max_speed))*(-DpToPx(max_turn))));
}
        		 else if(findViewById(R.id.btn_right).isPressed()) 
{
        			 speed_x=Math.min(speed_x+DpToPx(0.5f),((speed_y/DpToPx(max_speed))*(DpToPx(max_turn))));
}
        		 else if(speed_x!=0) 
{
        			 // With no steering input, drift shrinks by 30% each tick.
        			 speed_x*=0.7;
}
                        
        		 // Accelerates by 0.2 raw pixels per tick up to max_speed. Braking, or a crashed
        		 // hero, multiplies speed by 0.95 instead.
        		 if(!findViewById(R.id.btn_break).isPressed() && hero.getVisibility()!=View.GONE) 
{
        			 speed_y=(float) Math.min(speed_y+0.2,DpToPx(max_speed));
}
        		 else 
{
        			 speed_y*=0.95;
}
                        
        		 hero.setX(hero.getX()+speed_x);
                        
        		 // Keeps the hero within 75 units of the screen centre, and hitting a wall halves
        		 // the sideways speed.
        		 if(hero.getX()<screen_width/2-DpToPx(75)) {hero.setX(screen_width/2-DpToPx(75)); speed_x*=0.5;}
        		 if(hero.getX()>screen_width/2-hero.getWidth()+DpToPx(75)) {hero.setX(screen_width/2-hero.getWidth()+DpToPx(75)); speed_x*=0.5;}
                                
        		 // Snaps tiny speeds to zero so the multiplicative decay actually ends.
        		 if(Math.abs(speed_y)<0.1) {speed_y=0;}
        		 if(Math.abs(speed_x)<0.1) {speed_x=0;}
                        
        		 // Tilt is proportional to drift: speed_x equal to DpToPx(max_turn) gives 3
        		 // degrees.
        		 hero.setRotation((speed_x*max_rotation)/DpToPx(max_turn));
                        
        		 road0.setY(road0.getY()+speed_y);
        		 road1.setY(road1.getY()+speed_y);
        		 road2.setY(road2.getY()+speed_y);
                        
        		 // A tile that passes the bottom jumps above its neighbour in the cycle road0 →
        		 // road2, road1 → road0, road2 → road1, which keeps the three tiles contiguous.
        		 if(road0.getY()>screen_height) {road0.setY(road2.getY()-road0.getHeight());}
        		 if(road1.getY()>screen_height) {road1.setY(road0.getY()-road1.getHeight());}
        		 if(road2.getY()>screen_height) {road2.setY(road1.getY()-road2.getHeight());}
        	 }
                        
        	 // Reposts even while paused. Only removeCallbacks stops the loop.
        	 h.postDelayed(MOVE,10);
         }
	};
	
    /**
     * Counts down once per second while not paused.
     */
    Runnable TIMER=new Runnable() 
    {
         @Override
         public void run()
         {
        	 if(game_paused!=true) 
{
        		 t--;
        		 ((TextView)findViewById(R.id.txt_time)).setText(String.valueOf(t));
                
        		 // Unlike a crash, time-up also removes MOVE, so the world freezes. The return
        		 // skips the repost.
        		 if(t==0) 
{
        			 h.removeCallbacks(TIMER);
                    h.removeCallbacks(MOVE);
                    
                    findViewById(R.id.btn_play).setVisibility(View.GONE);
                    
                    ((TextView)findViewById(R.id.mess)).setText(R.string.time);
                    findViewById(R.id.mess).setVisibility(View.VISIBLE);
                    
                    if(sp.getBoolean("mute",false)!=true && isForeground==true) 
{
                    sndpool.play(snd_time_up,1,1,0,0,1);
}
                    
                    h.postDelayed(STOP,3000);
                    
                    return;
}
}
        	 h.postDelayed(TIMER,1000);
         }
    };
    
                
    /**
     * Ends a run. It is posted 3 s after a crash or time-up.
     */
    Runnable STOP=new Runnable()
    {
         @Override
         public void run()
         {                
        	 show_section(R.id.result);
                
        	 h.removeCallbacks(MOVE);
        	 // Removes every loop, including its own pending copy, so it runs only once per game.
        	 h.removeCallbacks(STOP);
        	 h.removeCallbacks(TIMER);
        	 anim_controls.cancel();
                
        	 // The stored best changes only when this run beats it.
        	 if(score>sp.getInt("score",0)) 
{
        		 ed.putInt("score",score);
        		 ed.commit();
}
        	 
        	 ((TextView)findViewById(R.id.txt_result)).setText(getString(R.string.score)+" "+score);
        	 ((TextView)findViewById(R.id.txt_high_result)).setText(getString(R.string.high_score)+" "+sp.getInt("score",0));
                
        	 // Submits the stored best score, which may come from an earlier run.
        	 if(getApiClient().isConnected()) 
{
        		 Games.Leaderboards.submitScore(getApiClient(),getString(R.string.leaderboard_id),sp.getInt("score",0));
}
        	 
        	 if(sp.getBoolean("mute",false)!=true && isForeground==true) 
{
        		 sndpool.play(snd_result,1,1,0,0,1);
}
                
        	 // Requests a new interstitial after every game, subject to network availability.
        	 if(show_admob_interstitial==true) 
{
        		 add_admob_interstitial();
}
         }
    };
	
	
	//-----------------------------------------------------LEADERBOARD//
	
    final boolean show_admob_smart=true,show_admob_interstitial=true;
    /**
     * Null when no network was active at create time.
     */
    AdView adMob_smart;
    InterstitialAd adMob_interstitial;
    
    /**
     * Relabels the sign button, optionally submits the score and opens the board, then loads the
     * player's all-time public score and adopts it locally if it is higher than the stored best.
     */
    @Override
	public void onSignInSucceeded() 
	{
    	((Button)findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_out));
        	
    	if(show_leaderboard==true)
    	{
    		Games.Leaderboards.submitScore(getApiClient(),getString(R.string.leaderboard_id),sp.getInt("score",0));
            // No result is handled for request code 9999.
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),getString(R.string.leaderboard_id)),9999);
    	}
                
        // The result arrives asynchronously, after show_leaderboard has already been cleared.
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(),getString(R.string.leaderboard_id),LeaderboardVariant.TIME_SPAN_ALL_TIME,LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback
        (
            	new ResultCallback<Leaderboards.LoadPlayerScoreResult>() 				
{				
            		@Override				
            		public void onResult(Leaderboards.LoadPlayerScoreResult scoreResult)
            		{				
            			if(scoreResult!=null)
            			{				
            				if(scoreResult.getStatus().getStatusCode()==GamesStatusCodes.STATUS_OK 
&& scoreResult.getScore()!=null)
            				{					
            					// The raw score is cast to int and replaces the local best only
            					// when greater.
            					if((int)scoreResult.getScore().getRawScore()>sp.getInt("score",0)) 
            					{										
            						ed.putInt("score",(int)scoreResult.getScore().getRawScore());
                                    ed.commit();
            					}		
            				}				
            			}			
            		}		
            	}
);
		
		show_leaderboard=false;
	}
	
	/**
	 * Also called after an explicit sign-out, to reset the label and drop any pending leaderboard
	 * request.
	 */
	@Override
	public void onSignInFailed() 
	{
		((Button)findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_in));
		
		show_leaderboard=false;
	}

	
	//----------------------------------------------------------------ADMOB
	
	void add_admob_smart()
	{
    	// Adds a smart banner into the admob container only when an active network exists.
    	ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm.getActiveNetworkInfo()!=null)
        {
        	adMob_smart=new AdView(this);
                
        	adMob_smart.setAdUnitId(getString(R.string.adMob_smart));
        	adMob_smart.setAdSize(AdSize.SMART_BANNER);
                
        	((ViewGroup)findViewById(R.id.admob)).addView(adMob_smart);
                
        	adMob_smart.loadAd(new AdRequest.Builder().build());
        }
    }
	
	/**
	 * Builds a fresh interstitial on each call and shows it on load only when no game is running.
	 * An ad that loads during play is never shown.
	 */
	void add_admob_interstitial()
	{
		ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm.getActiveNetworkInfo()!=null)
        {
        	adMob_interstitial=new InterstitialAd(this);
        	adMob_interstitial.setAdUnitId(getString(R.string.adMob_interstitial));
                
        	adMob_interstitial.setAdListener(new AdListener()
        	{
        		@Override
                public void onAdLoaded()
        		{
                	super.onAdLoaded();
                	if(current_section!=R.id.game)
                	{
                		adMob_interstitial.show();
                	}
                }
            });
        	adMob_interstitial.loadAd(new AdRequest.Builder().build());
        }
	}
	
	//------------------------------------------------------OTHER
	
	float DpToPx(float dp)
	{
		// Converts units to pixels using the longer screen side divided by 540, so orientation
		// does not matter. On 1920x1080, one unit is about 3.556 px and DpToPx(50) is about 177.8.
		return(Math.max(getResources().getDisplayMetrics().widthPixels,getResources().getDisplayMetrics().heightPixels)*dp)/540;
	}   
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
    void hide_navigation_bar()
	{
		// On versions before KitKat, the bars are left alone.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Reapplies immersive mode each time the window regains focus.
		if(hasFocus)
		{
			hide_navigation_bar();
		}
	}

 }
