/*
 * Runs as a started service that posts local notifications on a wall-clock schedule sent as JSON.
 * Each start parses the intent's jsText extra into a list of entries and schedules a Timer that
 * asks every entry to fire every five seconds. An entry posts a notification only when each field
 * it constrains matches the current time, and then marks itself used. The timer thread clears
 * every used flag while Calendar.HOUR reads 0, so entries can fire again after that. fire posts
 * nothing while SystemUtilsOperation._contextUnity is null, and each notification opens the class
 * of SystemUtilsOperation._activityUnity.
 */
package com.torvilia.unityplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService extends Service {

	/**
	 * One scheduled notification; used stops it from firing again until reset clears it.
	 */
	class NotificationDataObject {
		public int 		id = 0;
		/**
		 * Entries with open false never fire.
		 */
		public boolean 	open = false;
		public int 		yy = 0;
		/**
		 * Compared with Calendar.MONTH, which counts January as 0, so the range is 0..11.
		 */
		public int 		mm = 0;
		public int 		dd = 0;
		/**
		 * Compared with Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday.
		 */
		public int 		week = 0;
		public int 		hour = 0;
		public int 		minute = 0;
		public String   title = "";
		public String   text = "";
		public boolean  used = false;
		
		/**
		 * Example: with yy, mm, dd and week all -1, hour 8 and minute 30, the entry matches every
		 * day at 08:30. Several five-second ticks fall in that minute, and used limits it to one
		 * notification.
		 */
		public void fire() throws PackageManager.NameNotFoundException {
			if ( !open || used )
				return;
			
			Calendar c = Calendar.getInstance();
			int nYear = c.get( Calendar.YEAR );
			int nMonth = c.get( Calendar.MONTH );
			int nDate = c.get( Calendar.DATE );
			// HOUR_OF_DAY is the 24-hour field, 0..23, so hour must lie in that range.
			int nHour = c.get( Calendar.HOUR_OF_DAY );
			int nWeek = c.get( Calendar.DAY_OF_WEEK );
			int nMinute = c.get( Calendar.MINUTE );
			
			// -1 in a field means "any value"
			if ( yy != -1 ) {
				if ( yy != nYear )
					return;
			}

			if ( mm != -1 ) {
				if ( mm != nMonth )
					return;
			}
			
			if ( dd != -1 ) {
				if ( dd != nDate )
					return;
			}
			
			if ( week != -1 ) {
				if ( week != nWeek )
					return;
			}

			if ( hour != -1 ) {
				if ( hour != nHour )
					return;
			}

			if ( minute != -1 ) {
				if ( minute != nMinute )
					return;
			}
			
			if ( SystemUtilsOperation._contextUnity == null )
				return;
			
			PackageManager pkgMgr = getApplicationContext().getPackageManager();
			ApplicationInfo appInfo = pkgMgr.getApplicationInfo( SystemUtilsOperation._contextUnity.getPackageName(), PackageManager.GET_META_DATA );
			if ( appInfo == null )
				return;
			
			Intent intent = new Intent( Intent.ACTION_MAIN );
			intent.addCategory( Intent.CATEGORY_LAUNCHER );
			intent.setClass( SystemUtilsOperation._contextUnity, SystemUtilsOperation._activityUnity.getClass() );  
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			// id serves both as the PendingIntent request code and as the notification id, so
			// entries that share an id replace each other's notification.
			PendingIntent pendItt = PendingIntent.getActivity( SystemUtilsOperation._contextUnity, id , intent , 0 );	
			
			if ( pendItt == null )
				return;
			
			Notification notification = new Notification.Builder( SystemUtilsOperation._contextUnity )
				.setSmallIcon( appInfo.icon )
				.setContentTitle( title )
				.setContentText( text )
				.setContentIntent( pendItt )
				.setAutoCancel( true )
				.build();
			NotificationManager notifyMgr = ( NotificationManager )getSystemService( NOTIFICATION_SERVICE );
			notifyMgr.notify( id, notification );
			used = true;
		}
		
		public void reset() {
			used = false;
		}
	}
	
	/**
	 * Runs the five-second check on its own thread. It is replaced on each start and cancelled in
	 * onDestroy.
	 */
	Timer _timer = null;
	ArrayList<NotificationDataObject> _listNotifications = new ArrayList<NotificationDataObject>();
	
	String _TAG = "WODONG"; 
	
	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}
	
	/**
	 * Reads the local array. A missing key or a wrong type throws JSONException, and entries
	 * parsed before the bad one stay in the list.
	 */
	private void parseJsonText( String strJson ) throws JSONException {
		JSONObject jObj = new JSONObject( strJson );
		JSONArray jArray = jObj.getJSONArray( "local" );
		for ( int i = 0; i < jArray.length(); ++i ) {
			JSONObject jo = ( JSONObject )jArray.get( i );
			
			NotificationDataObject nfObject = new NotificationDataObject();
			nfObject.id      = jo.getInt( "id" );
			nfObject.open    = jo.getBoolean( "open" );
			nfObject.yy      = jo.getInt( "yy" );
			nfObject.mm      = jo.getInt( "mm" );
			nfObject.dd      = jo.getInt( "dd" );
			nfObject.week    = jo.getInt( "week" );
			nfObject.hour    = jo.getInt( "hour" );
			nfObject.minute  = jo.getInt( "minute" );
			nfObject.title   = jo.getString( "title" );
			nfObject.text    = jo.getString( "text" );
			
			_listNotifications.add( nfObject );
		}
	}
	
	private void resetNotification() {
		for ( int i = 0; i < _listNotifications.size(); ++i )
		{
			_listNotifications.get( i ).reset();
		}
	}
	
	@Override
	public int onStartCommand( final Intent intent, int flags, int startId ) {
		
		// A null intent leaves the current schedule and timer untouched.
		if ( intent == null )   
            return super.onStartCommand( intent , Service.START_REDELIVER_INTENT, startId );  
		
		String strJson = intent.getStringExtra( "jsText" );
		// A new start replaces the schedule and the timer of an earlier one.
		if ( _timer != null )
			_timer.cancel();
		_listNotifications.clear();
		try {
			parseJsonText( strJson );
		} catch ( JSONException e ) {
			// On a parse error the old timer has already been cancelled, so no schedule runs until
			// the next start with valid JSON.
			return super.onStartCommand( intent, flags, startId );
		}
		
		// Five seconds in milliseconds, so each minute gets several checks.
		long lPeriod = 1000 * 5;
		
		_timer = new Timer();
		_timer.schedule( new TimerTask() {
				@Override
				public void run() {
					// HOUR is the 12-hour field, so it reads 0 through both the midnight and the
					// noon hours, and used flags are cleared on every tick during those hours.
					int nHour = Calendar.getInstance().get( Calendar.HOUR );
					if ( nHour == 0 )
					{
						resetNotification();
					}
					
					for ( int i = 0; i < _listNotifications.size(); ++i )
					{
						try {
							// A failed package lookup skips only this entry; the remaining entries
							// are still checked.
							_listNotifications.get( i ).fire();
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
		}, 0, lPeriod );
		
		return super.onStartCommand( intent, flags, startId );
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if ( _timer != null )
		{
			// Cancelling stops further ticks of the timer task.
			_timer.cancel();
		}
		
		_listNotifications.clear();
	}

}
