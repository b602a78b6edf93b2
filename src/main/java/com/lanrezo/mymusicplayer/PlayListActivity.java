/*
 * Shows the playlist table in a list and drives a playback service by sending it action intents,
 * all of which are tied to this package. The service reports back through the servicebackbroadcast
 * receiver, which updates the song title, the duration, the highlighted row, the seek bar and the
 * play button. While the activity is not paused, mHandlerRefresh asks the service for the current
 * position every 500 ms. Screen-off and onStop set paused and drop the pending refresh, which
 * stops that loop. Headset and media keys are mapped to service actions, and a double press of
 * play/pause skips to the next track.
 */
package com.lanrezo.mymusicplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.lanrezo.mymusicplayer.filemanager.FileManager;

public class PlayListActivity extends Activity implements Handler.Callback, SeekBar.OnSeekBarChangeListener {
    
    /**
     * This is the what-code posted to mHandler on the first play/pause press; while it is pending,
     * a second press counts as a double press.
     */
    private static final int MSG_SINGLE_PRESS_TIMEOUT = 0;
    /**
     * This is the double-press window in milliseconds.
     */
    private static final int DOUBLE_CLICK_DELAY = 400;
    DBHelper dbHelper;
    SQLiteDatabase db;
    Cursor cursor;
    ListView lvData;
    PlayListAdapter scAdapter;
    ToggleButton tbInCar;
    ToggleButton tbShuffle;
    ToggleButton playButton;
    ImageButton remButton;
    SharedPreferences sPref;
    TextView curSong;
    TextView curSongDuration;
    BroadcastReceiver broadcastReceiver;
    /**
     * This is the list position of the playing track, read from preferences or from a broadcast,
     * and used to pick the highlighted row and as the target of GoToCurrentSong.
     */
    int trackId = 0 ;
    SeekBar mediaPosSeekBar = null;
    /**
     * This becomes true once screen-off has already removed the pending refresh, so that the
     * second screen-off event does not repeat that work.
     */
    private boolean mIntentDeRegistered = false;
    private Handler mHandler;
    private AdView mAdView;
	/**
	 * While this is true, queueNextRefresh queues nothing, so the position polling stops after its
	 * current step.
	 */
	private boolean paused;
    /**
     * This is the what-code of the position-polling message on mHandlerRefresh.
     */
    private static final int REFRESH = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_list);
        
        mAdView = (AdView) findViewById(R.id.adView);
        

        // The request is built here and used by loadAd at the end of onCreate.
        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .build();

        // Messages on this handler go to this activity's handleMessage, because the activity is
        // the handler's Callback.
        mHandler = new Handler(this);
        
        // подключаемся к БД
        dbHelper = new DBHelper(this);
        db = dbHelper.getWritableDatabase();
        
        // Reads every column of every row with no ordering clause, and the adapter's row positions
        // are what SET_CURRENT_TRACK sends to the service.
        cursor = db.query("playListTable", null, null, null,
                null, null, null);
        
        if (cursor != null) {
        	cursor.moveToFirst();
        }
        
        // The activity then deactivates and requeries this cursor along with its own lifecycle.
        startManagingCursor(cursor);
        
        // загружаем настройки и состояния переключателей
        refreshToogles();
        
        // The sPref field is assigned inside refreshToogles, so that call must come before these
        // reads or they would throw on a null field.
        curSong = (TextView)findViewById(R.id.currentSong);
        curSong.setText(sPref.getString("SAVED_CURRENT_SONG_NAME", ""));
        curSongDuration = (TextView)findViewById(R.id.textDuration);
        String songDuration = sPref.getString("SAVED_CURRENT_SONG_DURATION", "");
        curSongDuration.setText(songDuration);
        trackId =  sPref.getInt("SAVED_CURRENT_SONG_ID", 0);

        // The service reloads its own copy of the playlist.
        startService(new Intent("com.lanrezo.mymusicplayer.action.RELOADPLAYLIST"));
        

        mediaPosSeekBar = (SeekBar) findViewById(R.id.seekBarSongDuration);
        mediaPosSeekBar.setOnSeekBarChangeListener(this);
        

        // The receiver tells messages apart by their extras: a full song change, an in-car mode
        // switch-off, or a position update.
        broadcastReceiver = new BroadcastReceiver() {
          // действия при получении сообщений
          public void onReceive(Context context, Intent intent) {
        	// A song change carries songName, songDuration and PARAM_SONG_DURATION_MS. The max is
        	// set in milliseconds and progress restarts at 0. For example, a duration of 185000
        	// gives a bar from 0 to 185000.
        	if (intent.hasExtra("songName") && intent.hasExtra("songDuration") && intent.hasExtra("PARAM_SONG_DURATION_MS")) {
        	  // включаем прогресс
              long duration = intent.getLongExtra("PARAM_SONG_DURATION_MS",0);
              mediaPosSeekBar.setMax((int)duration);
              mediaPosSeekBar.setProgress(0);

        	  String dur = intent.getStringExtra("songDuration");
        	  String title = intent.getStringExtra("songName");
        	  // If songID is missing, the first row is highlighted.
        	  int  position = intent.getIntExtra("songID", 0);
        	  curSong.setText(title);
              curSongDuration.setText(dur);
              //записав ид трека, он попадает в шкалу отображения в ListView
              trackId = position; 
              // Storing the position and then notifying the adapter redraws the rows, so the green
              // highlight moves to the new track.
              scAdapter.setCurrentPos(trackId);
              scAdapter.notifyDataSetChanged();
              // The polling restarts after one second unless paused is set.
              queueNextRefresh(1000);
              
              // синхронизируем состояние кнопки с сервисом
              boolean state =  intent.getBooleanExtra("PARAM_STATE", false);
              playButton.setChecked(state);
        	} else
        		if (intent.hasExtra("PARAM_IN_CAR_OFF")){	
        			tbInCar.setChecked(false);
        		} else
        		  if (intent.hasExtra("PARAM_SONG_CURRENT_POS")) {
            	    // Выставляем позицию скобара   
        			int curDur = intent.getIntExtra("PARAM_SONG_DURATION_MS",0);
	                // The max is set before the progress because SeekBar clamps progress to its
	                // max. With an older max of 1000, a position of 90000 would otherwise show as
	                // full.
	                mediaPosSeekBar.setMax(curDur);
	        					  
	        				
	        		int curPos = intent.getIntExtra("PARAM_SONG_CURRENT_POS", 0);
	        				  
	        			    mediaPosSeekBar.setProgress(curPos);
	        			    boolean state =  intent.getBooleanExtra("PARAM_STATE", false);
	        			    playButton.setChecked(state);
	        			    Log.d("M2P", "onReceive: curPos = "+ curPos);
        	  }
          }
        };
        // создаем фильтр для BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter("com.lanrezo.mymusicplayer.servicebackbroadcast");
        // регистрируем (включаем) BroadcastReceiver
        registerReceiver(broadcastReceiver, intentFilter);
        
        // The adapter is created after the receiver, but the receiver only uses it when a
        // broadcast arrives.
        scAdapter = new PlayListAdapter(this, cursor);
        scAdapter.setCurrentPos(trackId);
        lvData = (ListView) findViewById(R.id.playList);
        lvData.setAdapter(scAdapter);
        
        //устанавливаем интент на каждый кликнутый трек в листвью
        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position sent is the list position, not the row's _id.
				Intent intentPlay = new Intent("com.lanrezo.mymusicplayer.action.SET_CURRENT_TRACK");
				intentPlay.putExtra("com.lanrezo.mymusicplayer.CURRENT_TRACK", position);
				startService(intentPlay);	
            }
        });

        registerForContextMenu(lvData);
        
        playButton = (ToggleButton) findViewById(R.id.buttonPlay);
        remButton = (ImageButton)findViewById(R.id.buttonRemFiles);
        
        // A long press clears the whole playlist, and a short press only shows a hint in
        // onButtonClick.
        remButton.setLongClickable(true);
        remButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
                switch (v.getId()) {
                    case R.id.buttonRemFiles:
                        // удаляем все записи
                        db.delete("playListTable", null, null);
                        // Requery refreshes the adapter so the list shows empty, and then the
                        // service is told to reload.
                        cursor.requery();

						startService(new Intent("com.lanrezo.mymusicplayer.action.RELOADPLAYLIST"));
                        break;
                }
                // The long press is consumed, so the click does not run on release as well.
                return true;
			}
		});

        
        mAdView.loadAd(adRequest);

        // Obtain the shared Tracker instance.
        ((mymusicplayer_app) getApplication()).getTracker(mymusicplayer_app.TrackerName.APP_TRACKER);
    }
    /**
     * Assigns sPref and copies the saved shuffle and in-car flags into the toggles, so the UI
     * matches preferences each time the activity starts or resumes.
     */
    private void refreshToogles(){
        tbShuffle = (ToggleButton) findViewById(R.id.toggleButtonRandom);
        // The preferences file is named after the package.
        sPref = getSharedPreferences(getPackageName(),MODE_PRIVATE);
        boolean shaffle = sPref.getBoolean("saved_shaffle", false);
        tbShuffle.setChecked(shaffle);
        
        tbInCar = (ToggleButton)findViewById(R.id.toggleButtonInCar);
        boolean inCar = sPref.getBoolean("saved_incar", false);
        tbInCar.setChecked(inCar);

    }
    
    public void onStart(){
        super.onStart();
        
        // Google Analitics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        
        // The button starts unchecked until the service reports the real state in its reply to
        // GET_CURRENT_SONG.
        playButton.setChecked(false);

        paused = false;
        // The first position request goes out one second after start.
        queueNextRefresh(1000);
        
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on/off events pause and resume the polling, and this registration is undone in
        // onStop.
        registerReceiver(mScreenTimeoutListener, screenFilter);
        // создаем фильтр для BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter("com.lanrezo.mymusicplayer.servicebackbroadcast");
        // регистрируем (включаем) BroadcastReceiver
        registerReceiver(broadcastReceiver, intentFilter);

        // Asks the service to broadcast the current song, which fills the title, the seek bar and
        // the play button.
        startService(new Intent("com.lanrezo.mymusicplayer.action.GET_CURRENT_SONG"));
        refreshToogles();
    };
    @Override
    public void onResume() {
        super.onResume();
        mAdView.resume();
        
        startService(new Intent("com.lanrezo.mymusicplayer.action.GET_CURRENT_SONG"));
        
        // A screen-off that came earlier set paused, so resuming clears it so that
        // queueNextRefresh will queue again.
        if (mIntentDeRegistered) {
            paused = false;
        }
        queueNextRefresh(1000);
        // загружаем настройки и состояния переключателей
        refreshToogles();
        // The button is again reset until the service replies.
        playButton.setChecked(false);
    }
    @Override 
    public void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // Отписка на включение/выключение экрана
        paused = true;
        // Setting paused stops any further queueing, and this removes the refresh already waiting
        // in the queue.
        if (!mIntentDeRegistered)
        	mHandlerRefresh.removeMessages(REFRESH);
        unregisterReceiver(mScreenTimeoutListener);
        // разрегистрируем (выключаем) BroadcastReceiver
        unregisterReceiver(broadcastReceiver);
        super.onStop();
        

    };
    @Override
    protected void onPause() {
      mAdView.pause();
      super.onPause();
    }

    /** Called before the activity is destroyed. */
    @Override
    protected void onDestroy() {
      mAdView.destroy();
      super.onDestroy();
      dbHelper.close();
    }

    /**
     * Android 5 and later refuse implicit service intents: every action intent goes to this package.
     */
    @Override
    public ComponentName startService(Intent service) {
        // The setPackage call returns the same Intent object, so the caller's intent is changed as
        // well.
        return super.startService(service.setPackage(getPackageName()));
    }

	/**
	 * Handles clicks by view id. Each toggle case sends its new checked state, which the
	 * ToggleButton has already flipped by the time this runs.
	 */
	public void onButtonClick(View v) {
   	 // узнаем, какая кнопка была нажата
       switch (v.getId()) {
           case R.id.toggleButtonRandom:
        	   // Сменить режим проигрывания
        	Intent intentShuffle = new Intent("com.lanrezo.mymusicplayer.action.SET_SHUFFLE");
            intentShuffle.putExtra("com.lanrezo.mymusicplayer.SHUFFLE", tbShuffle.isChecked());
            startService(intentShuffle);
            break;
           case R.id.toggleButtonInCar:
               // Сменить режим проигрывания в авто(автозапуск)  
            	Intent intentInCar = new Intent("com.lanrezo.mymusicplayer.action.SET_IN_CAR");
                intentInCar.putExtra("in_car", tbInCar.isChecked());
                startService(intentInCar);        
                break; 

    		case R.id.buttonAddFolder:
                Intent intent = new Intent(this, FileManager.class);
                // Request code 1; onActivityResult does not check the code and reacts only to
                // resultCode.
                startActivityForResult(intent, 1);
                break;
    		case R.id.buttonRemFiles:
    			// A short press gives only a hint, and the delete runs in the long-click listener.
    			Toast.makeText(getApplicationContext(),
    				"Hold for clear...", Toast.LENGTH_SHORT).show();
    			break;
            case R.id.buttonPlay:
            	// With an empty list the button is unchecked, yet TOGGLE_PLAYBACK is still sent.
            	if (lvData.getCount() == 0) {
					playButton.setChecked(false);
				}

            	//Пуск работы плейера 
            	Intent intentPlay = new Intent("com.lanrezo.mymusicplayer.action.TOGGLE_PLAYBACK");
       		 	startService(intentPlay);
                 break;
           case R.id.buttonPrev:
        	//назад
      		 Intent intentPrev = new Intent("com.lanrezo.mymusicplayer.action.REWIND");
       		 startService(intentPrev);
       		 
           break;
           case R.id.buttonNext:
        	 //вперед
       		 Intent intentNext = new Intent("com.lanrezo.mymusicplayer.action.SKIP");
       		 startService(intentNext);

           default:
               break; 
        }
    }
    
    
	/**
	 * Scrolls the list so the row at trackId is shown.
	 */
	public void GoToCurrentSong(View v){
        switch (v.getId()) {
    	case R.id.currentSong:
        	// Переход на текущую запущенную композицию
        	//тут получить номер запущенного файла и перейти на него в списке файлов
        	    lvData.setSelection(trackId);
                break; 
        default:
            break; 
        }
   }

    
    
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED reloads the service playlist and the list.
        if (resultCode == RESULT_CANCELED){
        }else{
            startService(new Intent("com.lanrezo.mymusicplayer.action.RELOADPLAYLIST"));
         	// The list is requeried so rows added through the file manager appear.
         	cursor.requery();
        }

    }

	/**
	 * When the screen turns on, this clears the paused state set by screen-off, requests the
	 * position at once and queues the next poll. When the screen turns off, it sets paused and
	 * removes the pending poll once.
	 */
	private BroadcastReceiver mScreenTimeoutListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                if (mIntentDeRegistered) {
                    mIntentDeRegistered = false;
                    paused = false;
                }
                // The value returned here, 500, becomes the delay before the next poll.
                long next = refreshNow();
                queueNextRefresh(next);
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                paused = true;
                if (mIntentDeRegistered) {
                } else {
                    // After this, the refresh loop has no message in the queue and stays stopped
                    // until screen-on.
                    mHandlerRefresh.removeMessages(REFRESH);
                    mIntentDeRegistered = true;
                }
            }
        }
    };	
 	
	/**
	 * The first play/pause or headset press posts MSG_SINGLE_PRESS_TIMEOUT with a 400 ms delay. If
	 * a second press arrives inside that window, it cancels the message and sends SKIP. For
	 * example, presses at 0 and 250 ms give one SKIP, while a single press toggles playback at 400
	 * ms through handleMessage.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        int action = event.getAction();
        switch (keyCode) {

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (mHandler.hasMessages(MSG_SINGLE_PRESS_TIMEOUT)) {
                        // двойное нажатие
                        mHandler.removeMessages(MSG_SINGLE_PRESS_TIMEOUT);
						startService(new Intent("com.lanrezo.mymusicplayer.action.SKIP"));
                        handled = true;
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_SINGLE_PRESS_TIMEOUT, DOUBLE_CLICK_DELAY);
                    }
                }
                // Both key down and key up are consumed, so the system does not act on these keys
                // as well.
                handled = true;
                break;

			case KeyEvent.KEYCODE_MEDIA_NEXT:
				startService(new Intent("com.lanrezo.mymusicplayer.action.SKIP"));
				handled = true;
				break;

			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				startService(new Intent("com.lanrezo.mymusicplayer.action.REWIND"));
				handled = true;
				break;
        }
        // Other keys go to the default handling.
        if (!handled) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
	/**
	 * Runs when a play/pause press was not followed by a second one within the window.
	 */
	@Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case MSG_SINGLE_PRESS_TIMEOUT:
				startService(new Intent("com.lanrezo.mymusicplayer.action.TOGGLE_PLAYBACK"));
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {    		
    	// Only drags by the user send a seek. When the receiver calls setProgress, fromUser is
    	// false, so no seek goes back to the service.
    	if(fromUser){
          // передаем новую позицию сервису
           Intent intentCurrentPos = new Intent("com.lanrezo.mymusicplayer.action.SET_CURRENT_POS");
           intentCurrentPos.putExtra("PARAM_SONG_CURRENT_POS", progress);
           startService(intentCurrentPos);
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {   }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {	}//остановка скрола   

    /**
     * Any pending REFRESH is removed before the new one is sent, so at most one poll is ever
     * queued. When paused is set, the loop ends.
     */
    private void queueNextRefresh(long delay) {
        if (!paused) {
            Message msg = mHandlerRefresh.obtainMessage(REFRESH);
            mHandlerRefresh.removeMessages(REFRESH);
            mHandlerRefresh.sendMessageDelayed(msg, delay);
        }
    }
 	/**
 	 * The handler is created with the activity, on the main thread, so refreshes run on the UI
 	 * thread. Each REFRESH polls once and then queues the next poll.
 	 */
 	final Handler mHandlerRefresh = new Handler() {
        @Override
		public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:
                    long next = refreshNow();
                    queueNextRefresh(next);
                    break;
                default:
                    break;
            }
        }
    };   
	/**
	 * Only sends the request, because the service answers by broadcast with
	 * PARAM_SONG_CURRENT_POS. The fixed 500 ms it returns is the polling interval.
	 */
	private long refreshNow() {
		startService(new Intent("com.lanrezo.mymusicplayer.action.GET_CURRENT_POS"));
	    return 500;
    }	 
}
