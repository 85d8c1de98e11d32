package dorsafen.otv.sdk.oc;

import android.content.Context;
import android.media.MediaRouter;
import android.media.MediaRouter.RouteGroup;
import android.media.MediaRouter.RouteInfo;
import android.view.Display;

import java.util.ArrayList;

import dorsafen.otv.sdk.OTVLog;

/**
 * The Device Connect Detector class. <br>
 * 
 */

public class OTVDeviceConnectDetector {

	/**
	 * The local device type.
	 */
	public static final int OUTPUT_DEVICE_LOCAL = 0;
	/**
	 * The HDMI device type.
	 */
	public static final int OUTPUT_DEVICE_DIGITAL = 1;
	/**
	 * The VGA device type.
	 */
	public static final int OUTPUT_DEVICE_ANALOG = 2;
	/**
	 * The wifi device type.
	 */
	public static final int OUTPUT_DEVICE_MIRROR = 3;
	/**
	 * The compromised device type.
	 */
	public static final int OUTPUT_DEVICE_COMPROMISED = 4;
	/**
	 * The unknown device type.
	 */
	public static final int OUTPUT_DEVICE_UNKNOWN = 5;
	
	
	private MediaRouter mMediaRouter;
	
	/**
	 * One flag per OUTPUT_DEVICE_* value (0 to 5), indexed by category. Slot 0 (local) is never
	 * set.
	 */
	private boolean[] mOutputDeviceArray = new boolean[6];
	
	private ArrayList<OTVDeviceConnectListener> mDeviceConnectListenersList = new ArrayList<OTVDeviceConnectListener>();
	
	private boolean mDetectionEnabled = false;
	/**
	 * The debug tag. <br>
	 */
	private static final String TAG = "DeviceConnectDetector";
	
	public OTVDeviceConnectDetector(Context xContext) {
		OTVLog.i(TAG, "Enter");
		// The application context is used so the router is not tied to a shorter-lived context.
		mMediaRouter = (MediaRouter) xContext.getApplicationContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
		OTVLog.i(TAG, "Leave");
		
	}
	
	/**
     * The Device Connect Listener, should be implemented by OTV Client. <br>
     * Called when external output device is connected or disconnected
     */
	public interface OTVDeviceConnectListener {
		/**
	     * to notify device connected  to the external output of Android Device.
	     * @param outputDeviceCategory category of the output device, one of the OUTPUT_DEVICE_* values. <br>
	     */
		public void onDeviceConnected(int outputDeviceCategory);
		
		/**
	     * to notify device disconnected from the external output of Android Device.
	     * @param outputDeviceCategory category of the output device, one of the OUTPUT_DEVICE_* values. <br>
	     */
		public void onDeviceDisconnected(int outputDeviceCategory);
	}
	
	/**
	 * Adds a Device Connect Listener. <br>
	 * @param xListener input, The Device Connect Listener<br>
	 */
	public void addDeviceConnectListener(OTVDeviceConnectListener xListener) {
		OTVLog.i(TAG, "Enter");
		// The same listener is never added twice, so it is notified once per event.
		if (!mDeviceConnectListenersList.contains(xListener)) {
			mDeviceConnectListenersList.add(xListener);		
		}
		OTVLog.i(TAG, "Leave");
	}
	
	/**
	 * Removes a Device Connect Listener. <br>
	 * @param xListener input, The Device Connect Listener<br>
	 */
	public void removeDeviceConnectListener(OTVDeviceConnectListener xListener) {
		OTVLog.i(TAG, "Enter");
		mDeviceConnectListenersList.remove(xListener);
		OTVLog.i(TAG, "Leave");
	}

	/**
	  * Start device connect detection. The media router routes to listen.  <br>
	  */
	public void startDetection() {
		OTVLog.i(TAG, "Enter");
		
		if(!mDetectionEnabled) {
			// The enabled flag guards this, so the callback is registered at most once.
			mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
			
			// get the current selected route
			RouteInfo outputRoute = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
			if (outputRoute != null) {
				// Reports an external route that is already active when detection starts.
				notifyDeviceConnectedAndDisconnected(outputRoute, true);
			}

			mDetectionEnabled = true;

		}
		
		OTVLog.i(TAG, "Leave");
	}
	
	/**
	 * Reset the device connect states. <br>
	 */
	private void reset() {
		for (int i = 0; i < mOutputDeviceArray.length; ++i) {
			mOutputDeviceArray[i] = false;
		}
		
		mDetectionEnabled = false;
	}
	
	/**
	 * Stop the device connect detection. <br>
	 */
	public void stopDetection() {
		OTVLog.i(TAG, "Enter");
		
		if(mDetectionEnabled) {
			mMediaRouter.removeCallback(mMediaRouterCallback);
			// Flags are cleared without notifying listeners, so the next startDetection reports
			// the current route again.
			reset();
		}
		
		OTVLog.i(TAG, "Leave");
	}
	
    /**
	 * notify the output device connected and disconnected.
	 * @param routeInfo input, the route selected or unselected.
	 * @param selected input, the route selected or unselected.
	 */
    private void notifyDeviceConnectedAndDisconnected(final RouteInfo routeInfo, boolean selected) {
		int outputDeviceCategory;
		
		OTVLog.d(TAG, "Enter");
		
		outputDeviceCategory = getOutputDeviceCategory(routeInfo);
		if(outputDeviceCategory != OUTPUT_DEVICE_LOCAL) {
			if(selected) {
				// Listeners hear only state changes. A repeated select of a connected category, or
				// unselect of a disconnected one, is silent.
				if(!mOutputDeviceArray[outputDeviceCategory]) {
					mOutputDeviceArray[outputDeviceCategory] = true;
					OTVLog.d(TAG, "output device connected ...");
					notifyOutputDeviceChanged(true, outputDeviceCategory);
				}	
			} else {
				if(mOutputDeviceArray[outputDeviceCategory]) {
					mOutputDeviceArray[outputDeviceCategory] = false;
					OTVLog.d(TAG, "output device disconnected ...");
					notifyOutputDeviceChanged(false, outputDeviceCategory);
				}
			}
		} else {
			// Leaving the local route disconnects every category marked connected, one
			// notification each. Selecting the local route changes nothing.
			if(!selected) {
				for(int i=0; i<mOutputDeviceArray.length;i++) {
					if(mOutputDeviceArray[i]) {
						mOutputDeviceArray[i] = false;
						OTVLog.d(TAG, "output device disconnected ...");
						notifyOutputDeviceChanged(false, i);
					}
				}
			}
		}
		
		OTVLog.d(TAG, "Leave");
    }
    
    
	/**
	 * notify the output device connected and disconnected. <br>
	 * @param xConnect input, connected or disconnected. <br>
	 * @param type input, the route type which has changed. <br>
	 */
    private void notifyOutputDeviceChanged(boolean xConnect, int type){
    	OTVLog.d(TAG, "Enter");
    	if (!mDeviceConnectListenersList.isEmpty()) {
        	// Listeners must not add or remove listeners from inside a callback. The for-each loop
        	// would throw ConcurrentModificationException.
        	for (OTVDeviceConnectListener listener : mDeviceConnectListenersList) {
            	if (xConnect) {
                	listener.onDeviceConnected(type);
            	} else {
            		listener.onDeviceDisconnected(type);
            	}
        	}
        }		
    	OTVLog.d(TAG, "Leave");
    }
    
    /**
	 * Gets the category of this output device. <br>
	 * See {@link #OUTPUT_DEVICE_LOCAL} for a list of categories. <br>
	 * 
	 * @param xInfo input, the route which has changed. <br>
	 * @return the output device category value. <br>
	 */
    private static int getOutputDeviceCategory(final RouteInfo xInfo) {
    	int outputDeviceCategory = OUTPUT_DEVICE_LOCAL;
    	
		// The presentation display name takes precedence over the route name. An unmatched display
		// name gives UNKNOWN, but an unmatched route name gives LOCAL.
		String display = getPresentationDisplayName(xInfo);
		if (display != null) {
			outputDeviceCategory = getCategoryFromDisplayName(display);
		} else {
			CharSequence deviceName = xInfo.getName();
			if (deviceName != null) {
				outputDeviceCategory = getCategoryFromRouterName(deviceName.toString());
			}
		}
		return outputDeviceCategory;	
    }

    /**
	 * Get the output device category by display name. <br>
	 * 
	 * @param xDisplay input, the display name <br>
	 * @return the output devie category value. <br>
	 */
    private static int getCategoryFromDisplayName(final String xDisplay) {
    	OTVLog.d(TAG, "Enter with : " + xDisplay);
    	
		int outputDeviceType = OUTPUT_DEVICE_UNKNOWN;
		// Checks run in order and the first match wins. "Compromised" must equal the whole name,
		// while the others are substring matches.
		if (xDisplay.equals("Compromised")) {
			outputDeviceType = OUTPUT_DEVICE_COMPROMISED;
		} else if (xDisplay.contains("type HDMI")) {
			outputDeviceType = OUTPUT_DEVICE_DIGITAL;
		} else if (xDisplay.contains("VGA")) {
			outputDeviceType = OUTPUT_DEVICE_ANALOG;
		} else if (xDisplay.contains("type WIFI") || xDisplay.contains("type VIRTUAL")) {
			outputDeviceType = OUTPUT_DEVICE_MIRROR;
		}

		OTVLog.d(TAG, "Leave with category: " + outputDeviceType);
		
		return outputDeviceType;
    }

    /**
	 * Gets the name of the presentation display for this device.<br>
	 * Returns null if this route doesn't have a presentation display.<br>
	 * @param xInfo input, the route which has changed.<br>
	 * @return the the presentation display. <br>
	 */
    private static String getPresentationDisplayName(final RouteInfo xInfo) { 
    	// The string comes from Display.toString(). getCategoryFromDisplayName searches it for
    	// text such as "type HDMI".
    	Display pDisplay = xInfo.getPresentationDisplay();
    	if(pDisplay != null) {
    		return pDisplay.toString();
    	}
    	
    	return null;
    }
    
    /**
	 * Get the output device category by router name. <br>
	 * 
	 * @param xRouterName input, the route name.<br>
	 * @return the output category. <br>
	 */
    private static int getCategoryFromRouterName(final String xRouterName) {
    	OTVLog.d(TAG, "Enter with : " + xRouterName);
    	
		int outputDeviceType = OUTPUT_DEVICE_LOCAL;
		if (xRouterName.contains("HDMI")) {
			outputDeviceType = OUTPUT_DEVICE_DIGITAL;
		} else if (xRouterName.contains("VGA")) {
			outputDeviceType = OUTPUT_DEVICE_ANALOG;
		}

		OTVLog.d(TAG, "Leave with category: " + outputDeviceType);
		
		return outputDeviceType;
    }
    
    
    private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
    	
		// Selection events are ignored. Connection state changes only through presentation display
		// changes, route removal and startDetection.
		@Override
		public void onRouteSelected(android.media.MediaRouter router, int type, RouteInfo info) {
			OTVLog.d(TAG, "Enter & Leave");
		}
		
		
		@Override
		public void onRouteUnselected(android.media.MediaRouter router, int type, RouteInfo info) {
			OTVLog.d(TAG, "Enter & Leave");
		}
		
		
		@Override
		public void onRoutePresentationDisplayChanged(android.media.MediaRouter router, RouteInfo info) {
			OTVLog.d(TAG, "Enter");
			if (info != null) {
				// A route gaining a presentation display counts as connected, and losing it counts
				// as disconnected.
				boolean selected = info.getPresentationDisplay() != null;
				notifyDeviceConnectedAndDisconnected(info, selected);
			}
			OTVLog.d(TAG, "Leave");
		}
		
		
		@Override
		public void onRouteAdded(MediaRouter router, RouteInfo info) {
			OTVLog.d(TAG, "Enter");
			OTVLog.d(TAG, "Leave");
		}
		
		
		@Override
		public void onRouteRemoved(MediaRouter router, RouteInfo info) {
			OTVLog.d(TAG, "Enter");

			if (info != null) {
				// A removed route is always treated as disconnected, whatever its previous state.
				notifyDeviceConnectedAndDisconnected(info, false);
			}

			OTVLog.d(TAG, "Leave");
		}
		
		
		@Override
		public void onRouteChanged(MediaRouter router, RouteInfo info) {
			OTVLog.d(TAG, "Enter");

			if (info != null) {
				OTVLog.d(TAG, "Info: " + info.toString());
			}
			OTVLog.d(TAG, "Leave");
		}
		
		
		@Override
		public void onRouteGrouped(MediaRouter router, RouteInfo info, RouteGroup group, int index) {
			OTVLog.d(TAG, "Enter & Leave");
		}
		
		
		@Override
		public void onRouteUngrouped(MediaRouter router, RouteInfo info, RouteGroup group) {
			OTVLog.d(TAG, "Enter & Leave");
		}
		
		@Override
		public void onRouteVolumeChanged(MediaRouter router, RouteInfo info) {
			OTVLog.d(TAG, "Enter - Volume: " + info.getVolume());
			OTVLog.d(TAG, "Leave");
		}
		
	};
}
