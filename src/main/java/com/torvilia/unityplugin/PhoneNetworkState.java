/*
 * Reports the device's connection class and signal levels for a Unity plugin. The constructor
 * records the current class and registers a PhoneStateListener, so the latest SignalStrength
 * reaches a field from the telephony callback. getLTEsignalStrength later reads that field by
 * reflection and buckets the reading into levels. getWIFILevel recomputes the connection class
 * through getNetworkClass on every call and measures Wi-Fi RSSI only when Wi-Fi is the active
 * connection. A null context makes both the class lookup and the Wi-Fi level fall back to their
 * zero values.
 */
package com.torvilia.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class PhoneNetworkState {
	/**
	 * Connection classes returned by getNetworkClass; UNKNOWN is also returned when there is no
	 * connection or the type is not listed.
	 */
	public static final int NETWORK_CLASS_UNKNOWN = 0;
    public static final int NETWORK_CLASS_2_G = 1;
    public static final int NETWORK_CLASS_3_G = 2;
    public static final int NETWORK_CLASS_4_G = 3;
    public static final int NETWORK_CLASS_WIFI = 4;
    
    private Context                 _context = null;
    private int                     _networkClass = NETWORK_CLASS_UNKNOWN;
    
    private final static String     LTE_SIGNAL_STRENGTH = "getLteSignalStrength";
    /**
     * Clamp range for the reflected LTE reading: a value at or below LTE_MIN maps to level 0, and
     * a value at or above LTE_MAX maps to the top level.
     */
    private final static int        LTE_MIN = -90;
    private final static int        LTE_MAX = 0;
    
    /**
     * Latest value delivered by the listener registered in the constructor. It is written from the
     * listener callback and read in getLTEsignalStrength.
     */
    private SignalStrength _signalStrength;
    
    public PhoneNetworkState( Context context ) {
    	_context = context;
    	_networkClass = getNetworkClass();
    	
    	TelephonyManager telephonyManager = ( TelephonyManager )_context.getSystemService( Context.TELEPHONY_SERVICE );
    	PhoneStateListener mListener = new PhoneStateListener()
    	{
	        public void onSignalStrengthsChanged(SignalStrength sStrength)
	        {  
	        	_signalStrength = sStrength;
	        }  
    	};
    	
        // LISTEN_SIGNAL_STRENGTHS makes the telephony service call onSignalStrengthsChanged on
        // each change, which keeps _signalStrength current while the listener is registered.
        telephonyManager.listen( mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }
    
    /**
     * Returns a level in 0..numLevels-1 from the reflected LTE reading. If the method is not
     * found, or any exception is thrown by the lookup, the invoke or the arithmetic, the trace is
     * printed and the result is 0.
     */
    public int getLTEsignalStrength( int numLevels )
    {
    	try {    	      
            // getLteSignalStrength is not public API, so it is looked up by reflection
            Method[] methods = SignalStrength.class.getMethods();  
            for ( Method mthd : methods )
            {
                if ( mthd.getName().equals( LTE_SIGNAL_STRENGTH ) )
                {  
                	int LTEsignalStrength =  (Integer) mthd.invoke( _signalStrength );
                	
                	if ( LTEsignalStrength <= LTE_MIN ) {
                		return 0;
                	} else if ( LTEsignalStrength >= LTE_MAX ) {
                		return numLevels - 1;
                	} else {
                		// Integer division throughout: with numLevels 5 the step is 90 / 4 = 22,
                		// so a reading of -50 gives (-50 + 90) / 22 = 40 / 22 = 1.
                		return ( LTEsignalStrength - LTE_MIN ) / ( ( LTE_MAX - LTE_MIN ) / ( numLevels - 1 ) );
                	}  
                } 
            }  
        } catch ( Exception e ) {  
        	  e.printStackTrace();  
        }  
    	
    	return 0;
    }
    
    /**
     * Returns 0 unless Wi-Fi is the active connected network at the moment of the call. In that
     * case calculateSignalLevel maps the current RSSI to 0..numLevels-1.
     */
    public int getWIFILevel( int numLevels )
    {
    	if ( _context == null )
    		return 0;
    	
    	int networkClass = getNetworkClass();
    	switch( networkClass )
    	{
    	case NETWORK_CLASS_WIFI:
    	{
    		WifiManager wifi_service = (WifiManager) _context.getSystemService( Context.WIFI_SERVICE );
            WifiInfo wifiInfo = wifi_service.getConnectionInfo();
            return WifiManager.calculateSignalLevel( wifiInfo.getRssi(), numLevels );
    	}
    	default:
    		return 0;
    	}
    }
    
    private class WIFIReceiver extends BroadcastReceiver {
        
		@Override
		public void onReceive( Context context, Intent intent ) {
			
		}
	}
    
    /**
     * Needs an active network that is both available and connected. Wi-Fi maps directly and a
     * mobile link is classed by its radio technology; every other connection type, and every
     * unlisted radio type, falls through to UNKNOWN.
     */
    private int getNetworkClass() {  
        if ( _context == null )
        {
        	return NETWORK_CLASS_UNKNOWN;  
        }
        
        ConnectivityManager connect = (ConnectivityManager) _context.getSystemService( Context.CONNECTIVITY_SERVICE );  
        
        NetworkInfo info = connect.getActiveNetworkInfo();  
        if ( info != null && info.isAvailable() && info.isConnected() )
        {  
            int connType = info.getType();
            if ( connType == ConnectivityManager.TYPE_WIFI ) {
            	return NETWORK_CLASS_WIFI;
            } else if ( connType == ConnectivityManager.TYPE_MOBILE ) {
            	TelephonyManager telephManager = (TelephonyManager) _context.getSystemService( Context.TELEPHONY_SERVICE );  
            	int networkType = telephManager.getNetworkType();  
            	switch( networkType )
            	{
            	case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:  
                case TelephonyManager.NETWORK_TYPE_CDMA:  
                case TelephonyManager.NETWORK_TYPE_1xRTT:  
                case TelephonyManager.NETWORK_TYPE_IDEN:
                {
                	return NETWORK_CLASS_2_G;
                }
                case TelephonyManager.NETWORK_TYPE_UMTS:  
                case TelephonyManager.NETWORK_TYPE_EVDO_0:  
                case TelephonyManager.NETWORK_TYPE_EVDO_A:  
                case TelephonyManager.NETWORK_TYPE_HSDPA:  
                case TelephonyManager.NETWORK_TYPE_HSUPA:  
                case TelephonyManager.NETWORK_TYPE_HSPA:  
                case TelephonyManager.NETWORK_TYPE_EVDO_B:  
                case TelephonyManager.NETWORK_TYPE_EHRPD:  
                {
                	return NETWORK_CLASS_3_G;
                }
                case TelephonyManager.NETWORK_TYPE_LTE:  
                {
                	return NETWORK_CLASS_4_G;
                }
                default:
                {
                	break;
                }
            	}    
            }               
        }
        
        return NETWORK_CLASS_UNKNOWN;  
    }  
}
