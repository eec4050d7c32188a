package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.belrito.android.utils.Log;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Manager controlling the actions needed to correctly handle the audio stream over the connected Bluetooth device.
 * 
 */
public class BluetoothManager implements BluetoothEventsListener
{
	private static final int STATE_WAITING_FOR_AUDIO_CONNECT = 2;
	private static final int STATE_AUDIO_CONNECTED = 1;
	private static final int STATE_AUDIO_DISCONNECTED = 0;
    private static final int STATE_WAITING_FOR_AUDIO_DISCONNECT = 4;
	
	private final static String TAG = Log.getTagClient(BluetoothManager.class);
	
	// AudioManager used for routing the audio to and from the Bluetooth device
	private AudioManager audioManager;

	// Proxy data for Bluetooth device
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothHeadset bluetoothHeadset;
	private BluetoothProfile.ServiceListener profileListener;
	
	// Every action should wait for the bluetooth device to be connected/disconnected
	private Semaphore serviceSemaphore = new Semaphore(1);
	// Every action should wait for the system not to change it's internal state
	private Semaphore routeSemaphore = new Semaphore(1);
	
	// Actual Bluetooth connection state
	private boolean isBluetoothScoConnected = false;

	/**
	 * This field is read by ControlThread and by caller threads, so it is volatile.
	 */
	private volatile int state = STATE_AUDIO_DISCONNECTED;
	
	// Context used for controlling bluetooth changes
	private Context ctx;
	
	// Listener used for handling incoming Bluetooth and Audio state events 
	private BluetoothEventsListener uiListener;
	
	// Thread used to monitor changes in the status of the connection 
	private ControlThread controlThread;

	/**
	 * Constructor 
	 * @param ctx - Context used for performing actions on the connected device
	 * @param audioManager - AudioManager used for routing audio
	 */
	public BluetoothManager(Context ctx, AudioManager audioManager)
	{
		this.audioManager = audioManager;
		this.ctx = ctx;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		initHeadset();
	}
	
	/**
	 * Adds a new listener for bluetooth state and audio route events
	 * @param listener - listener replacing any previously set one
	 */
	public void addListener(BluetoothEventsListener listener)
	{
		uiListener = listener;
	}

	/**
	 * Releases the Manager and removes any initialized listeners
	 */
	public void releaseManager()
	{
		ctx = null;
		uiListener = null;
		resetHeadset();
		audioManager = null;
	}

	/**
	 * Callback method
	 */
	@Override
	public void onBluetoothHeadsetConnected()
	{
		Log.d(TAG, "[bluetoothDevice] onBluetoothHeadsetConnected");
		// A repeated connect event is ignored while a headset is already known. This keeps a
		// second proxy from being opened.
		if(isBluetoothScoConnected)
		{
			Log.d(TAG, "[bluetoothDevice] already connected");
		}
		else
		{
			initHeadset();
		}
	}

	/**
	 * Callback method
	 */
	@Override
	public void onBluetoothHeadsetDisconnected()
	{
		Log.d(TAG, "[bluetoothDevice] onBluetoothHeadsetDisconnected");
		// A disconnect event is ignored when no headset is known, so resetHeadset never runs
		// twice.
		if(!isBluetoothScoConnected)
		{
			Log.d(TAG, "[bluetoothDevice] already disconnected");
		}
		else
		{
			resetHeadset();
		}
	}

	/**
	 * Callback method
	 */
	@Override
	public void onBluetoothCallButtonPressed()
	{
		if(uiListener != null)
		{
			uiListener.onBluetoothCallButtonPressed();
		}
	}

	/**
	 * Callback method
	 */
	@Override
	public void onBluetoothCallButtonLongPressed()
	{
		if(uiListener != null)
		{
			uiListener.onBluetoothCallButtonLongPressed();
		}
	}

	/**
	 * Determines if the audio output channel is redirected to the connected bluetooth device.
	 * @return true if the audio is routed through the bluetooth device, false otherwise
	 */
	public boolean isAudioThroughBluetooth()
	{
		Log.d(TAG, "[bluetoothDevice] isAudioThroughBluetooth " + (state == STATE_AUDIO_CONNECTED));
		return state == STATE_AUDIO_CONNECTED;
	}

	/**
	 * Returns the connection status for the bluetooth audio device.
	 * @return true if the a bluetooth audio device is connected, false otherwise
	 */
	public boolean isBluetoothDeviceAvailable()
	{
		Log.d(TAG, "[bluetoothDevice] isBluetoothDeviceAvailable " + isBluetoothScoConnected);
		return isBluetoothScoConnected;
	}
	
	/**
	 * Determines if the bluetooth device is in a state in which it is waiting for the system to perform a Bluetooth route change.
	 * @return true if we are waiting for the system to effectively perform a Bluetooth route change, false otherwise
	 */
	public boolean isWaitingForAudioRouteChange()
	{
		boolean isWaiting =  (state == STATE_WAITING_FOR_AUDIO_CONNECT || state == STATE_WAITING_FOR_AUDIO_DISCONNECT);
		Log.d(TAG, "[bluetoothDevice] isWaitingForAudioRouteChange " + isWaiting);
		return isWaiting;
	}
	
	/**
	 * Wait for the bluetooth device to be connected and for the system to perform the bluetooth audio route change
	 */
	public void waitForServiceConnection()
	{
		try
		{
			Log.d(TAG, "[bluetoothDevice-semaphore] waitForServiceConnection get semaphore");
			serviceSemaphore.acquire();
		}
		catch(InterruptedException e)
		{
		}
		// The permit is released again straight away. Acquiring it only blocks until any headset
		// setup or route change in progress has finished, and takes nothing.
		serviceSemaphore.release();
		Log.d(TAG, "[bluetoothDevice-semaphore] waitForServiceConnection release semaphore");

		try
		{
			Log.d(TAG, "[bluetoothDevice-semaphore] waitForServiceConnection get semaphore");
			routeSemaphore.acquire();
		}
		catch(InterruptedException e)
		{
		}
		// As with the service permit, this only waits out a pending route change. The permit is
		// held until onAudioStateChanged releases it.
		routeSemaphore.release();
		Log.d(TAG, "[bluetoothDevice-semaphore] waitForServiceConnection release semaphore");
	}
	
	/**
	 * Routes the audio on the mobile device speaker or headset.
	 */
	public void routeAudioToDevice()
	{
		try
		{
			Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice get serviceSemaphore");
			serviceSemaphore.acquire();
		}
		catch(InterruptedException e)
		{
		}

		Log.d(TAG, "[bluetoothDevice] routeAudioToDevice");
		if(state == STATE_AUDIO_CONNECTED)
		{
			Log.d(TAG, "[bluetoothDevice] routeAudioToDevice in if");
			try
			{
				Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get routeSemaphore");
				// This permit is not released in this method. It stays held until
				// onAudioStateChanged runs, either from the system or from ControlThread after its
				// timeout.
				routeSemaphore.acquire();
			}
			catch(InterruptedException e)
			{
			}
		
			// The waiting state is set before SCO is stopped, so isWaitingForAudioRouteChange is
			// already true when the system reply or the ControlThread check arrives.
			state = STATE_WAITING_FOR_AUDIO_DISCONNECT;
			audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
			startControlThread();
		}

		serviceSemaphore.release();
	}
	
	/**
	 * Routes the audio on the Bluetooth headset connected to the device
	 */
	public void routeAudioToBluetooth()
	{
		try
		{
			Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get serviceSemaphore");
			serviceSemaphore.acquire();
		}
		catch(InterruptedException e)
		{
		}

		Log.d(TAG, "[bluetoothDevice] routeAudioToBluetooth isBluetoothScoConnected: " + isBluetoothScoConnected + " isBluetoothScoAvailableOffCall: " + audioManager.isBluetoothScoAvailableOffCall() + " state: " + state);
		// Routing starts only from the idle state. A pending or already connected route is left as
		// it is.
		if(isBluetoothScoConnected && audioManager.isBluetoothScoAvailableOffCall() && state == STATE_AUDIO_DISCONNECTED)
		{
			Log.d(TAG, "[bluetoothDevice] routeAudioToBluetooth in if");
			try
			{
				Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get routeSemaphore");
				// This permit is held until onAudioStateChanged releases it, which blocks any
				// other route change in the meantime.
				routeSemaphore.acquire();
			}
			catch(InterruptedException e)
			{
			}
			
			state = STATE_WAITING_FOR_AUDIO_CONNECT;
			// The order is the reverse of routeAudioToDevice: SCO is switched on first and then
			// started.
			audioManager.setBluetoothScoOn(true);
			audioManager.startBluetoothSco();
			startControlThread();
		}
		serviceSemaphore.release();
	}

	/**
	 * Initializes the connected bluetooth device using the default {@code BluetoothAdapter} as
	 * entry point. The method uses the methods introduced in API 11 to get the Profile proxy
	 * for the Headset. 
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initHeadset()
	{
		// A device without Bluetooth has no default adapter, and so no headset.
		if(bluetoothAdapter != null && bluetoothAdapter.isEnabled())
		{
			Log.d(TAG, "[bluetoothDevice] initHeadset");

			try
			{
				Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset get semaphore");
				// The permit is held until the profile listener reports back, so any routing
				// request waits until the headset state is known. When the adapter is disabled no
				// permit is taken.
				serviceSemaphore.acquire();
			}
			catch(InterruptedException e)
			{
			}

			profileListener = new BluetoothProfile.ServiceListener()
			{

				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@SuppressWarnings({ "deprecation", "null" })
				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy)
				{
					boolean hasConnectedHeadset = false;
					if(profile == BluetoothProfile.HEADSET)
					{
						// A proxy kept from an earlier request is closed before the new one takes
						// its place.
						if(bluetoothHeadset != null && bluetoothHeadset != proxy)
						{
							bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
						}
						bluetoothHeadset = (BluetoothHeadset) proxy;
						List<BluetoothDevice> devices = proxy.getConnectedDevices();
						if(!devices.isEmpty())
						{
							BluetoothDevice headset = null;
							for(BluetoothDevice device : devices)
							{
								int deviceConnectionState = proxy.getConnectionState(device);
								Log.d(TAG, "[bluetoothDevice] initHeadset: has device: " + device.getName() + " deviceConnectionState " + deviceConnectionState);
								if(deviceConnectionState == BluetoothProfile.STATE_CONNECTED)
								{
									headset = device;
									break;
								}
							}

							hasConnectedHeadset = headset != null;
						}
					}
					
					if(hasConnectedHeadset)
					{
						Log.d(TAG, "[bluetoothDevice] initHeadset: has headset");
						isBluetoothScoConnected = true;
						if(uiListener != null)
						{
							uiListener.onBluetoothHeadsetConnected();
						}

						// The permit was taken in initHeadset before the proxy was requested. It
						// is returned only when none is left, so a repeated callback cannot push
						// the count above one.
						if(serviceSemaphore.availablePermits() == 0)
						{
							serviceSemaphore.release();
							Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
						}

						// This runs after the service permit is returned, because
						// routeAudioToBluetooth acquires serviceSemaphore itself and would block
						// here otherwise.
						routeAudioToBluetooth();
					}
					else
					{
						Log.d(TAG, "[bluetoothDevice] initHeadset: has no headset");
						onBluetoothHeadsetDisconnected();
						
						if(serviceSemaphore.availablePermits() == 0)
						{
							serviceSemaphore.release();
							Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
						}
					}
				}

				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void onServiceDisconnected(int profile)
				{
					onBluetoothHeadsetDisconnected();
					
					if(serviceSemaphore.availablePermits() == 0)
					{
						serviceSemaphore.release();
						Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
					}
				}
			};

			bluetoothAdapter.getProfileProxy(ctx, profileListener, BluetoothProfile.HEADSET);	
		}
		else
		{
			onBluetoothHeadsetDisconnected();
		}
	}
	
	/**
	 * Closes the profile proxy of the connected headset.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void resetHeadset()
	{
		Log.d(TAG, "[bluetoothDevice] resetHeadset");
		isBluetoothScoConnected = false;
		if(bluetoothAdapter != null)
		{
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
		}
		bluetoothHeadset = null;
		// routeAudioToDevice acts only when the state is STATE_AUDIO_CONNECTED, so it has to run
		// before the state is forced to disconnected below.
		routeAudioToDevice();
		state = STATE_AUDIO_DISCONNECTED;
		if(uiListener != null)
		{
			uiListener.onBluetoothHeadsetDisconnected();
		}
	}

	/**
	 * Performs the action required when a mobile call session ended. 
	 */
	public void mobileCallEnded() 
	{
		Log.d(TAG, "[bluetoothDevice] mobileCallEnded");
		// Only an already connected route is reset to disconnected here, so that
		// routeAudioToBluetooth, whose guard needs STATE_AUDIO_DISCONNECTED, will start SCO again.
		if(state == STATE_AUDIO_CONNECTED)
		{
			Log.d(TAG, "[bluetoothDevice] mobileCallEnded in if");
			state = STATE_AUDIO_DISCONNECTED;
			routeAudioToBluetooth();
		}
	}

	/**
	 * Callback - called each time the Audio State changes 
	 */
	@Override
	public synchronized void onAudioStateChanged(int systemState)
	{
		Log.d(TAG, "[bluetoothDevice] onAudioStateChanged systemState " + systemState + " our state " + state);
		
		// The system state is compared with this class's own constants, so their values 0 and 1
		// have to match what the caller passes in.
		boolean isConnected = systemState == BluetoothManager.STATE_AUDIO_CONNECTED;
		// The error state is treated as a disconnected system state as well
		boolean isDisconnected = systemState == BluetoothManager.STATE_AUDIO_DISCONNECTED || systemState == AudioManager.SCO_AUDIO_STATE_ERROR;
		
		// check with our states and do the needed transitions 
		if(isConnected)
		{
			// waiting for connection or disconnection and already connected => stop control thread
			stopControlThread();
			state = STATE_AUDIO_CONNECTED;
		} 
		else if(isDisconnected)
		{
			// waiting for connection or disconnection and already disconnected => stop control thread
			stopControlThread();
			state = STATE_AUDIO_DISCONNECTED;
		}

		// notify listener that the state has changed
		if(uiListener != null)
		{
			uiListener.onAudioStateChanged(systemState);
		}
		// whether the audio is currently routed through bluetooth
		boolean isUsingBluetoothAudioRoute = state == STATE_AUDIO_CONNECTED;
		Log.d(TAG, "[bluetoothDevice] onAudioStateChanged isUsingBluetoothAudioRoute: " + isUsingBluetoothAudioRoute);
		// This returns the route permit taken by routeAudioToDevice or routeAudioToBluetooth. The
		// zero check keeps the permit count at most one when the system reports a state without a
		// pending request.
		if(routeSemaphore.availablePermits() == 0)
		{
			routeSemaphore.release();
			Log.d(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
		}
	}
	
	/**
	 * Stops and starts a new {@code ControlThread} used for monitoring route transitions
	 */
	private void startControlThread()
	{
		stopControlThread();
		controlThread = new ControlThread();
		controlThread.start();
	}
	
	/**
	 * In case a {@code ControlThread} exists it is stopped.
	 */
	private void stopControlThread()
	{
		if(controlThread != null)
		{
			controlThread.cancel();
		}
	}
	
	/**
	 * Thread that force stops the Bluetooth SCO connection in case the system does not finish a route change. 
	 */
	private class ControlThread extends Thread
	{
		/**
		 * This is written by cancel() from other threads and read once, after the sleep, so it is
		 * volatile.
		 */
		private volatile boolean isCanceled;
		
		/** 
		 * Cancels the current thread 
		 */
		public void cancel()
		{
			this.isCanceled = true;
		}

		/**
		 * Sleeps for 5 seconds and, if the {@code isCanceled} param is false and a route change is still pending,
		 * force stops the Bluetooth SCO connection and marks the audio as disconnected.
		 */
		@Override
		public void run()
		{
			try
			{
				// After five seconds without a system confirmation the route change is treated as
				// failed.
				sleep(5000);
			}
			catch(InterruptedException e)
			{
			}
			
			// A route change confirmed or replaced since then has canceled this thread.
			if(!isCanceled && isWaitingForAudioRouteChange())
			{
				Log.d(TAG, "[bluetoothDevice] ControlThread isNotCanceled");
				// Only a pending connect needs SCO stopped. A pending disconnect has already
				// called stopBluetoothSco.
				if(state == STATE_WAITING_FOR_AUDIO_CONNECT)
				{
					audioManager.stopBluetoothSco();
					audioManager.setBluetoothScoOn(false);
				}
				// This goes through the synchronized callback so that the state is reset and the
				// held route permit is released.
				onAudioStateChanged(STATE_AUDIO_DISCONNECTED);
			}
		}
	}
}
