/*
 * Manages offline downloads through one process-wide instance: public calls check their input
 * against the in-memory item list, then post messages to a handler on a background thread that
 * prepares, starts, pauses, resumes, removes, recovers and renews downloads. At startup the
 * database is cleaned and read, and each stored item is posted for recovery. The item list and
 * listener list are shared with the inner listener, and the downloader list is shared with the
 * message handler. A listener must be registered before registerDownload succeeds, and
 * renewLicense must be called off the main thread.
 */
package dorsafen.otv.sdk.offline.impl;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadError;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.offline.database.DownloadRepository;
import dorsafen.otv.sdk.utility.DevicePermissions;
import dorsafen.otv.sdk.utility.QueryStreamTypeTask;
import dorsafen.otv.sdk.utility.Utils;

public class DownloadManagerImpl
{
	private static final String TAG = "DownloadManagerImpl";
	private static final String ENTER_WITH_UUID = "Enter with xUUID = ";

	/**
	 * Created lazily by gGetInstance; the Context passed on the first call is kept for the
	 * object's life, and Contexts passed later are ignored.
	 */
	private static DownloadManagerImpl gDlManagerImplInstance = null;

	/**
	 * Registration and removal synchronize on this list itself; the same list object is handed to
	 * the inner listener.
	 */
	private final List<OTVDownloadListener> mListeners = new ArrayList<>();
	/**
	 * Loaded from the database at startup and shared with the inner listener; every UUID lookup in
	 * this class scans it.
	 */
	private final List<OTVDownloadItem> mDlItems;
	private final DownloadRepository mDBRepository;
	private final OTVDownloadListener mInternalListener;
	/**
	 * Per-item downloaders, shared by reference with the message handler; getSimpleCache and
	 * releaseSimpleCache look them up here.
	 */
	private List<DownloadItemImpl> mStreamDownloaders = new ArrayList<>();
	private final DownloadMessageHandler mDlHandler;
	private final HandlerThread mHandlerThread;
	private final Context mContext;
	/**
	 * Empty until setStorage succeeds; while it is empty, registerDownload places content under
	 * the app's data directory.
	 */
	private String mStoragePath = "";

	private DownloadManagerImpl (Context xContext) {
		OTVLog.i(TAG,"Enter");
		mContext = xContext;
		mDBRepository = new DownloadRepository(xContext);
		mDBRepository.removeDownloadsWithoutStreamKeys();
		// Items left PREPARING or RUNNING by a stopped process are restored (to FAILED or PAUSED)
		// before they are loaded.
		mDBRepository.scanAndUpdateDownloadState();
		mDlItems = mDBRepository.getDownloadItems();
		mInternalListener = new DownloadListenerInnerImpl(mListeners, mDlItems);
		mHandlerThread = new HandlerThread("DownloadManagerThread",
				Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();
		mDlHandler = new DownloadMessageHandler(xContext, mHandlerThread.getLooper(),
				mInternalListener, mStreamDownloaders);
		// Runs after mDlHandler exists; each persisted item is posted as a recover message so its
		// downloader is rebuilt on the handler thread, not here.
		buildDownloadItemImpWithDownloadItem();
		OTVLog.i(TAG,"Leave");
	}

	/**
	 * Takes every collaborator from the caller and runs none of the private constructor's startup
	 * steps: no database cleanup, no thread start and no recovery messages. The listener list and
	 * storage path start empty.
	 */
	DownloadManagerImpl (Context xContext, HandlerThread xHandlerThread,
						 DownloadMessageHandler xDlHandler, DownloadRepository xDBRepository,
						 ArrayList<OTVDownloadItem> xDlItems, ArrayList<DownloadItemImpl> xDownloaders,
						 DownloadListenerInnerImpl xDLInnerImp) {
		mContext = xContext;
		mHandlerThread = xHandlerThread;
		mDlHandler = xDlHandler;
		mDBRepository = xDBRepository;
		mDlItems = xDlItems;
		mStreamDownloaders = xDownloaders;
		mInternalListener = xDLInnerImp;
	}
	public static DownloadManagerImpl gGetInstance(Context xContext){

		if (gDlManagerImplInstance == null) {
			gDlManagerImplInstance = new DownloadManagerImpl(xContext);
			OTVLog.i(TAG, "DownloadManagerImpl object is created");

		}

		return gDlManagerImplInstance;
	}

	/**
	 * Returns true only when a non-null listener not already in the list is added; null and
	 * duplicate listeners leave the list unchanged and return false.
	 */
	public boolean registerDownloadStateListener(OTVDownloadListener xListener) {
		boolean bIsListenerRegistered = false;

		OTVLog.i(TAG,"Enter");
		if (xListener != null) {
			synchronized(mListeners){
				if (!mListeners.contains(xListener)) {
					bIsListenerRegistered = mListeners.add(xListener);
					OTVLog.i(TAG,"Leave");
				} else {
					OTVLog.w(TAG,"Leave with warning: xListener is already registered");
				}
			}
		} else {
			OTVLog.e(TAG,"Leave with error: xListener is null");
		}

		return bIsListenerRegistered;

	}

	/**
	 * Returns whether the listener was present and removed; null returns false without touching
	 * the list.
	 */
	public boolean unregisterDownloadStateListener(OTVDownloadListener xListener) {

		OTVLog.i(TAG,"Enter");
		if (xListener != null) {
			synchronized(mListeners) {
				OTVLog.i(TAG,"Leave");
				return mListeners.remove(xListener);
			}
		} else {
			OTVLog.e(TAG,"Error: xListener is null");
			return false;
		}

	}

	/**
	 * The path is stored only if write permission is granted for it, so a refused path leaves the
	 * previous storage path in place.
	 */
	public boolean setStorage(String xPath) {
		OTVLog.i(TAG, "Enter with path :" + xPath);
		boolean bGotWritePermission = checkWritePermission(xPath);
		if (bGotWritePermission) {
			mStoragePath = xPath;
		}
		OTVLog.i(TAG, "Leave");
		return bGotWritePermission;
	}

	public String getStorage() {
		return mStoragePath;
	}

	/**
	 * Checks run in order: URL syntax, at least one registered listener, then write permission
	 * only when a custom storage path is set. On success the item gets a fresh random UUID and a
	 * local URI of root/offline/uuid, is announced through onDownloadAdded, and the UUID is
	 * returned while preparation goes on asynchronously.
	 */
	public String registerDownload(String xUrl, OTVMediaDrmCallback xMediaDrmCallback, int xContentType) {

		OTVLog.i(TAG,"Enter with url = "+xUrl);
		if(!isURLValid(xUrl)) {
			OTVLog.w(TAG, "Leave fail with invalid url");
			return null;
		}
		if(!checkListeners()) {
			OTVLog.w(TAG, "Leave fail with listener not registered");
			return null;
		}
		if(!mStoragePath.isEmpty() && !checkWritePermission(mStoragePath)) {
			OTVLog.w(TAG, "Leave fail with no write permission");
			return null;
		}
		String uuid = UUID.randomUUID().toString();
		OTVDownloadItem dlItem = new OTVDownloadItem(uuid, xUrl, xContentType);
		if(mStoragePath.isEmpty() ) {
			dlItem.mLocalURI = mContext.getApplicationInfo().dataDir +
					"/offline/" + uuid;
		} else {
			dlItem.mLocalURI = mStoragePath + "/offline/" + uuid;
		}
		// -1: content type unknown, must be queried first
		if (dlItem.getContentType() == -1) {
			registerUnknownContentTypeDownload(dlItem, xMediaDrmCallback);
		} else {
			// content type 2 cannot be downloaded
			if (dlItem.getContentType() == 2) {
				// The item is marked failed and persisted, but the method returns before
				// onDownloadAdded, so the item is never announced as added.
				fireErrorEvent(dlItem, OTVDownloadError.ERROR_SETUP, OTVDownloadError.ERROR_UNSUPPORTED_MANIFEST);
				return null;
			} else {
				Message msg = Message.obtain(mDlHandler, DownloadMessageHandler.MESSAGE_TO_PREPARE,
						new DownloadPreparationParams(dlItem, xMediaDrmCallback));
				mDlHandler.sendMessage(msg);
			}
		}
		if (mInternalListener != null) {
			mInternalListener.onDownloadAdded(dlItem);
		}
		OTVLog.i(TAG,"Leave with dlItem.mLocalURI = "+dlItem.mLocalURI);

		return uuid;
	}

	/**
	 * The array is newly built from the list, but its elements are the same item objects the
	 * manager keeps updating.
	 */
	public OTVDownloadItem[] getDownloadItems() {

		OTVLog.i(TAG,"Enter");
		OTVLog.i(TAG,"Leave with " + mDlItems.size() + " items");
		return mDlItems.toArray(new OTVDownloadItem[0]);

	}

	/**
	 * Matches the UUID ignoring case, unlike getDlItemByUUID, which the command methods use and
	 * which needs an exact match; returns the first match or null.
	 */
	public OTVDownloadItem getDownloadByUUID(String xUUID) {

		OTVDownloadItem returnItem = null;

		OTVLog.i(TAG,ENTER_WITH_UUID+xUUID);
		for (OTVDownloadItem item : mDlItems) {
			if(item.uuid.equalsIgnoreCase(xUUID)) {
				returnItem = item;
				break;
			}
		}
		OTVLog.i(TAG,"Leave with "+((returnItem == null) ? "null" : returnItem.uuid));

		return returnItem;

	}

	/**
	 * Fails without posting when the UUID is unknown or the item's local URI is not writable; the
	 * permission failure also marks the item failed and notifies listeners. True means the remove
	 * message was queued, not that removal has happened.
	 */
	public boolean removeDownload(String xUUID) {

		OTVLog.i(TAG,ENTER_WITH_UUID + xUUID);
		OTVDownloadItem dlItem = getDlItemByUUID(xUUID, mDlItems);
		if (dlItem == null) {
			OTVLog.e(TAG, "Leave fail to remove download : unrecognised UUID");
			return false;
		}

		if (!checkWritePermission(dlItem.mLocalURI)) {
			fireErrorEvent(dlItem, OTVDownloadError.ERROR_SETUP, OTVDownloadError.ERROR_MISSING_PERMISSION);
			OTVLog.e(TAG, "Leave failure with no write permission ");
			return false;
		}

		boolean ret = sendMessageToHandler(xUUID, DownloadMessageHandler.MESSAGE_TO_REMOVE_DOWNLOAD);
		OTVLog.i(TAG,"Leave");
		return ret;

	}

	/**
	 * Only the RUNNING state is refused here; other states go on to the permission and disk-space
	 * checks, each of which marks the item failed when it refuses. The bitrate travels in the
	 * message's arg2 field, with arg1 set to 0.
	 */
	public boolean startDownload(String xUUID, final int xBitrate) {

		OTVLog.i(TAG,ENTER_WITH_UUID + xUUID + ",bitrate = " + xBitrate);
		OTVDownloadItem dlItem = getDlItemByUUID(xUUID, mDlItems);
		if (dlItem == null) {
			OTVLog.e(TAG, "Leave fail to start download : unrecognised UUID");
			return false;
		}

		if (dlItem.getState() == OTVDownloadState.STATE_RUNNING) {
			OTVLog.e(TAG, "Leave fail to start download : download already started");
			return false;
		}

		if (!checkWritePermission(dlItem.mLocalURI)) {
			fireErrorEvent(dlItem, OTVDownloadError.ERROR_SETUP, OTVDownloadError.ERROR_MISSING_PERMISSION);
			OTVLog.e(TAG, "Leave failure with no write permission ");
			return false;
		}
		if (!checkStorageEnough(dlItem, xBitrate)) {
			fireErrorEvent(dlItem, OTVDownloadError.ERROR_SETUP, OTVDownloadError.ERROR_INSUFFICIENT_DISK_SPACE);
			OTVLog.e(TAG, "Leave failure with no enough storage space ");
			return false;
		}
		Message msg = Message.obtain(mDlHandler, DownloadMessageHandler.MESSAGE_TO_START_DOWNLOAD, 0,
				xBitrate, dlItem);
		mDlHandler.sendMessage(msg);
		OTVLog.i(TAG,"Leave");
		return true;

	}

	/**
	 * True means the pause message was queued, not that the download has paused.
	 */
	public boolean pauseDownload(String xUUID) {
		OTVLog.i(TAG,ENTER_WITH_UUID + xUUID);
		OTVDownloadItem dlItem = getDlItemByUUID(xUUID, mDlItems);
		if (dlItem == null) {
			OTVLog.e(TAG, "Leave fail to pause download : unrecognised UUID");
			return false;
		}

		boolean ret = sendMessageToHandler(xUUID, DownloadMessageHandler.MESSAGE_TO_PAUSE_DOWNLOAD);
		OTVLog.i(TAG,"Leave");
		return ret;
	}

	/**
	 * No state check is made before queuing the resume message; only an unknown UUID is refused.
	 */
	public boolean resumeDownload(String xUUID) {

		OTVLog.i(TAG,ENTER_WITH_UUID + xUUID);
		OTVDownloadItem dlItem = getDlItemByUUID(xUUID, mDlItems);
		if (dlItem == null) {
			OTVLog.e(TAG, "Leave fail to resume download : unrecognised UUID");
			return false;
		}

		boolean ret = sendMessageToHandler(xUUID, DownloadMessageHandler.MESSAGE_TO_RESUME_DOWNLOAD);
		OTVLog.i(TAG,"Leave");
		return ret;

	}

	/**
	 * Looks the item up again by UUID and posts it as the message object under the given command
	 * code; returns false only if no item matches.
	 */
	private boolean sendMessageToHandler(String xUUID, int cmd) {
		OTVDownloadItem dlItem = getDlItemByUUID(xUUID, mDlItems);
		if(dlItem == null) {
			OTVLog.e(TAG, "Leave fail to get download item: unrecognised UUID");
			return false;
		}
		Message msg = Message.obtain(mDlHandler, cmd, dlItem);
		mDlHandler.sendMessage(msg);
		return true;
	}

	/**
	 * Changes the in-memory item first, then writes the whole item to the database; an unknown
	 * UUID is logged and ignored.
	 */
	public void setPrivateMetadata(String xUUID, String xMetadata) {
		OTVLog.i(TAG,ENTER_WITH_UUID + xUUID);
		OTVDownloadItem dlItem = getDlItemByUUID(xUUID, mDlItems);
		if (dlItem == null) {
			OTVLog.e(TAG, "Leave - fail to update metadata : unrecognised UUID");
			return;
		}

		dlItem.mPrivateMetadata = xMetadata;
		mDBRepository.updateDownloadItem(dlItem);
		OTVLog.i(TAG,"Leave");
	}

	/**
	 * The stored metadata may itself be null, so a null result does not prove the UUID is unknown.
	 */
	public String getPrivateMetadata(String xUUID) {

		OTVDownloadItem dlItem = getDlItemByUUID(xUUID, mDlItems);
		if (dlItem == null) {
			OTVLog.e(TAG, "Leave fail to fetch metadata : unrecognised UUID");
			return null;
		}

		return dlItem.mPrivateMetadata;


	}

	/**
	 * Returns null when no downloader in the shared list has this item's UUID.
	 */
	public SimpleCache getSimpleCache(OTVDownloadItem xDownloadItem) {
		DownloadItemImpl dlItemImpl = getDownloadItemImpl(xDownloadItem);
		if (dlItemImpl != null) {
			return dlItemImpl.getSimpleCache();
		} else {
			return null;
		}
	}

	public void releaseSimpleCache(OTVDownloadItem xDownloadItem) {
		DownloadItemImpl dlItemImpl = getDownloadItemImpl(xDownloadItem);
		if (dlItemImpl != null) {
			dlItemImpl.releaseSimpleCache();
		}
	}

	/**
	 * Scans every downloader without stopping early, so if several share the UUID the last one
	 * wins; null when none match.
	 */
	private DownloadItemImpl getDownloadItemImpl(OTVDownloadItem xDownloadItem) {
		DownloadItemImpl dlItemImpl = null;
		for (DownloadItemImpl downloader : mStreamDownloaders) {
			if (downloader.getDlItem().getUUID().equals(xDownloadItem.getUUID())) {
				dlItemImpl = downloader;
			}
		}
		return dlItemImpl;
	}

	/**
	 * Only the syntax is checked by building a java.net.URL; nothing is fetched.
	 */
	private boolean isURLValid (String xUrl) {
		try {
			new URL(xUrl);
		} catch (MalformedURLException e) {
			OTVLog.e(TAG,"the url is Malformed");
			return false;
		}

		return true;
	}

	/**
	 * Used by registerDownload: with no registered listener the download is refused.
	 */
	private boolean checkListeners() {
		if (mListeners.isEmpty()) {
			OTVLog.e(TAG, "Fatal Error: APP must register DownloadListener firstly");
			return false;
		}

		return true;
	}

	/**
	 * The root path is the part of the local URI before offline/uuid: for /data/app/offline/ab12
	 * with UUID ab12 it is /data/app/. If that text is missing or starts at index 0, the whole URI
	 * is used. A duration of 600 at 800000 bps gives 600*800000/8 = 60,000,000 bytes, and the
	 * check passes only when free space is strictly greater.
	 */
	private boolean checkStorageEnough(OTVDownloadItem xItem, int bitRate) {
		String localStoragePath = xItem.getLocalURI();
		String rootPath;
		int index = localStoragePath.indexOf("offline/" + xItem.getUUID());
		if (index > 0){
			rootPath = localStoragePath.substring(0, index);
		} else {
			rootPath = localStoragePath;
		}
		long availableSpace = Utils.getBytesAvailable(rootPath);
		// duration * bits per second, converted to bytes
		long videoSize = xItem.getAsset().getDuration() * bitRate / 8L;
		OTVLog.d(TAG, " Available Storage space :" + availableSpace
				+ ",video stream size :" + videoSize);

		return availableSpace > videoSize;
	}

	/**
	 * Delegates to DevicePermissions for the given path and logs the path when refused.
	 */
	private boolean checkWritePermission(String xPath) {
		if (!DevicePermissions.isWritePermissionGranted(mContext, xPath)) {
			OTVLog.e(TAG, "Does not have write permission for the folder: " + xPath);
			return false;
		}
		return true;
	}



	/**
	 * Linear scan with an exact, case-sensitive UUID match; returns the first hit or null.
	 */
	private OTVDownloadItem getDlItemByUUID(String xUUID, List<OTVDownloadItem> dlItems) {
		for (int i = 0; i < dlItems.size(); ++i) {
			OTVDownloadItem dlItem = dlItems.get(i);
			if(dlItem.getUUID().equals(xUUID)) {
				return dlItem;
			}
		}

		return null;
	}

	/**
	 * Posts one recover message per stored item in list order; the handler thread takes them one
	 * at a time, so the constructor returns before recovery finishes.
	 */
	private void buildDownloadItemImpWithDownloadItem() {
		OTVLog.d(TAG, "Enter (" + mDlItems.size() +" items)");
		for (OTVDownloadItem item: mDlItems) {
			Message msg = Message.obtain(mDlHandler, DownloadMessageHandler.MESSAGE_TO_RECOVER_DOWNLOAD, item);
			mDlHandler.sendMessage(msg);
		}
		OTVLog.d(TAG, "Leave");
	}
	
	/**
	 * Sets FAILED and both error codes on the item, persists it, then reports the change through
	 * the internal listener, so the stored state already matches what listeners are told.
	 */
	private void fireErrorEvent(OTVDownloadItem xDlItem, int xErrorWhat, int xErrorExtra) {
		xDlItem.mState = OTVDownloadState.STATE_FAILED;
		xDlItem.mErrorWhat = xErrorWhat;
		xDlItem.mErrorExtra = xErrorExtra;
		mDBRepository.updateDownloadItem(xDlItem);
		mInternalListener.onDownloadStateChange(xDlItem, OTVDownloadState.STATE_FAILED);
	}

	/**
	 * The stream type is queried asynchronously from the item's URI; the callback fails the item
	 * when the reported type is still -1, otherwise it stores the type and posts the prepare
	 * message.
	 */
	private void registerUnknownContentTypeDownload(final OTVDownloadItem xDownloadItem,
													final OTVMediaDrmCallback xMediaDrmCallback) {
		OTVLog.d(TAG, "Download's content type must be determined before preparing it");
		QueryStreamTypeTask.OnStreamTypeReportedListener onStreamTypeReportedListener =
				streamTypeData -> {
					if (streamTypeData.getStreamType() == -1) {
						fireErrorEvent(xDownloadItem, OTVDownloadError.ERROR_SETUP, OTVDownloadError.ERROR_UNSUPPORTED_MANIFEST);
					} else {
						// The type must be set before the prepare message is posted so preparation sees a
						// known type.
						xDownloadItem.mContentType = streamTypeData.getStreamType();
						Message msg = Message.obtain(mDlHandler, DownloadMessageHandler.MESSAGE_TO_PREPARE,
								new DownloadPreparationParams(xDownloadItem, xMediaDrmCallback));
						mDlHandler.sendMessage(msg);
					}
				};
		QueryStreamTypeTask queryStreamTypeTask =
				new QueryStreamTypeTask(onStreamTypeReportedListener);
		queryStreamTypeTask.execute(xDownloadItem.uri);
	}

	/**
	 * Sends message code 22 through sendBlockingQueueMessage, whose false result is logged as a
	 * time-out; the main-thread check throws before anything is sent. Only content type 1 is sent
	 * for renewal; any other type marks the item failed with codes -3000 and -3001 and returns
	 * false.
	 */
	public boolean renewLicense(String xUUID, OTVMediaDrmCallback xMediaDrmCallback) {
		OTVLog.i(TAG,ENTER_WITH_UUID + xUUID);
		OTVDownloadItem dlItem = getDlItemByUUID(xUUID, mDlItems);
		if (dlItem == null) {
			OTVLog.e(TAG, "Leave fail to renew license : unrecognised UUID");
			return false;
		}

		if (Utils.isRunInMainThread()) {
			throw new IllegalStateException("Can not run in applications main thread");
		}
		if (dlItem.getContentType() == 1) {
			DownloadPreparationParams renewParams = new DownloadPreparationParams(dlItem,
					xMediaDrmCallback);
			Message msg = Message.obtain(mDlHandler, 22,
					renewParams);
			boolean ret = mDlHandler.sendBlockingQueueMessage(msg);
			if (ret) {
				OTVLog.i(TAG,"Leave with result: " + renewParams.mResult);
				// The outcome is read back from the same params object that travelled in the
				// message.
				return renewParams.mResult;
			} else {
				OTVLog.w(TAG, "Renew license has timed out");
			}

		} else {
			fireErrorEvent(dlItem, -3000, -3001);
		}
		OTVLog.i(TAG,"Leave");
		return false;
	}
}
