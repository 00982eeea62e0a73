package com.dalvarix.android.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.zenvalin.camera_sniffer_android_lib.network.request.HttpRequest;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.io.RandomAccessBuffer;
import com.dalvarix.android.events.Event;
import com.dalvarix.android.events.EventSource;
import com.dalvarix.android.events.EventType;
import com.dalvarix.android.events.parser.EventParser;
import com.dalvarix.android.model.AlarmEventData;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.EventRecordingInfo;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.AlarmEventType;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.http.Response;
import com.media.stream.player.multipart.MultipartParser;
import com.talmefen.header.RtspHeaders;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Downloads latest server events.
 * With a camera list, events of all listed cameras are requested and each part of the
 * response is mapped to its camera by the X-Sourceid header.
 * Without a list, the single given camera is used for all events.
 */
public class RecordingEventLoader {
	/**
	 * Static and reset by each constructor (50 for one camera, 4000 for a list), so the latest
	 * loader created sets the limit for every instance.
	 */
	public static int maxEvents = 50;
	/**
	 * Static: written by the background load and read in deliverResult, shared by all loaders.
	 */
	private static boolean loadSucceeded = false;
	private static EventSource streamKey;

	/*
	 * Client can set a listener to react on events load success or failure.
	 */
	public EventsListener listener;

	/*
	 * Running load task, cancelled through cancelLoad().
	 */
	public EventLoadTask eventTask;

	private boolean fallbackTried = false;
	private boolean recordingEnabled;
	private Context context;
	private EventRecordingInfo recordingServer;
	private ArrayList<AlarmEventData> events;
	private CameraManager cameraManager;
	private ArrayList<ListItem> cameras;
	// Camera the parsed events are assigned to.
	private Camera currentCamera;
	// Stores time from which to start loading events to be displayed.
	private Long startTime;
	// Fill this map of cameras to easily get Camera by ID from event if it is from different camera than the current camera.
	private HashMap<String, Camera> camerasById;

	/**
	 * cameras stays null here, so no id map is built and every parsed event goes to the given
	 * camera.
	 */
	public RecordingEventLoader(Context context, CameraManager cameraManager, Camera camera) {
		this.context = context;
		this.cameraManager = cameraManager;
		this.currentCamera = camera;
		this.startTime = null;
		events = new ArrayList<AlarmEventData>();

		recordingEnabled = cameraManager.getAccountInfo().getAccountRights().hasRight(com.dalvarix.android.model.list.UserRight.FOOTAGE_ACCESS_RIGHTS);
		this.cameras = null;

		recordingServer = cameraManager.getEventRecordingInfo();

		maxEvents = 50;
	}

	/**
	 * The list must be non-empty and hold Camera items: the request reads get(0) and the map casts
	 * each entry.
	 */
	public RecordingEventLoader(Context context, CameraManager cameraManager, ArrayList<ListItem> cameras, Long startTime) {
		this.context = context;
		this.cameraManager = cameraManager;
		this.cameras = cameras;
		this.startTime = startTime;
		events = new ArrayList<AlarmEventData>();

		recordingEnabled = cameraManager.getAccountInfo().getAccountRights().hasRight(com.dalvarix.android.model.list.UserRight.FOOTAGE_ACCESS_RIGHTS);

		recordingServer = cameraManager.getEventRecordingInfo();

		maxEvents = 4000;

		// Fill cameras HashMap to get cameras by ID
		buildCameraMap();
	}

	/**
	 * Returns the last event's timestamp, or -1 if the part held none. Parsing stops at
	 * StreamEndEvent or the first IOException; events read before it stay in the list. A part
	 * whose header does not parse is skipped.
	 */
	private long parseEventStream(byte[] binary, EventSource source, RtspHeaders headers) throws IOException {
		RandomAccessBuffer buffer = new RandomAccessBuffer(binary);
		long lastTimestamp = -1;

		// The response part names the camera its events belong to
		if (headers != null && cameras != null) {
			// Takes the first X-Sourceid value. An id absent from the map makes currentCamera
			// null, and the part's first event then throws NullPointerException.
			String cameraId = (String) headers.getValues("X-Sourceid").get(0);
			currentCamera = camerasById.get(cameraId);
		} else {
			LogUtils.error("CameraId is not found in Camera list");
		}

		try {
			EventParser parser = new EventParser(buffer, source, true, cameraManager.getAccountInfo().getTimeZone());
			while (true) {
				Event e = parser.readEvent();
				if (e.getType() == EventType.StreamEndEvent) {
					break;
				}

				AlarmEventType parsedEventType = AlarmEventType.fromNumber((int) e.getType().getId());
				// Camera ids must be decimal integers; otherwise NumberFormatException escapes, as
				// only IOException is caught.
				AlarmEventData e1 = new AlarmEventData(parsedEventType, Integer.parseInt(currentCamera.getId()), Long.valueOf(e.getTimestamp()));
				events.add(e1);

				lastTimestamp = e.getTimestamp();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return lastTimestamp;
	}

	/*
	 * Requests events of the last 24 hours (36 hours on the fallback attempt),
	 * or since the given start time.
	 */
	private boolean fetchEventsFromServer(String port, String host) {
		String timePeriod;

		// If start time is not null then add it in the request
		if (startTime != null) {
			timePeriod = "&start_time=" + startTime;
		} else if (!fallbackTried) {
			// Int arithmetic: 24 h is 86,400,000 ms and 36 h is 129,600,000 ms, both below
			// Integer.MAX_VALUE.
			timePeriod = "&start_time=" + String.valueOf(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
		} else {
			timePeriod = "&start_time=" + String.valueOf(System.currentTimeMillis() - 1000 * 60 * 60 * 36);
		}

		// If camera list is not null then include all cameras IDs in queue.
		String sourceIds;
		if (cameras != null) {
			// Ids are joined with commas, e.g. "12,15,20".
			sourceIds = cameras.get(0).getId();

			for (int i = 1; i < cameras.size(); i++) {
				sourceIds = sourceIds + "," + cameras.get(i).getId();
			}
		} else {
			sourceIds = currentCamera.getId();
		}

		String url = "https://" + host + ":" + port +
				"/event/recording/openRecording?source_type=Camera" +
				timePeriod +
				"&end_time=" + String.valueOf(System.currentTimeMillis()) +
				"&source_id=" + sourceIds +
				"&user_id=" + cameraManager.getSessionInfo().getUserId() +
				"&session_id=" + cameraManager.getSessionInfo().getSessionId();

		LogUtils.debug("- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -");
		// The session id is left out of the log
		LogUtils.debug("URL GET EVENTS: " + url.substring(0, url.lastIndexOf("&session_id=")));
		return downloadEvents(sourceIds, port, host, url);
	}

	/**
	 * Returns false only when an IOException escapes the request or parsing; a stream that ends
	 * early still counts as success.
	 */
	private boolean downloadEvents(String sourceIds, String port, String host, String url) {
		Request.Builder httpReq = new Request.Builder();

		OkHttpClient client = HttpRequest.createClient(30000).build();

		boolean loadSucceeded;
		okhttp3.Response response = null;
		try {
			response = client.newCall(httpReq.url(url).get().build()).execute();
			InputStream in = null;
			try {
				in = response.body().byteStream();
			} catch (Exception e) {
				response.body().close();
				LogUtils.error("First Exception caz of HttpResponese :" + e);
				e.printStackTrace();
			}

			// Clears results of a previous attempt so a retry does not append to them.
			events.clear();

			MultipartParser eventStream = new MultipartParser(in, "eventBoundary");
			/*
			 * Read event stream from server until EOF or an error occurs.
			 */
			while (true) {
				Object part;
				RtspHeaders headers;
				try {
					part = eventStream.readNextObject();
					headers = eventStream.getHeaders();
					if (part == null) {
						break;
					}
				} catch (EOFException e) {
					Log.i("EventLogicManager", "Event reading: EOF reached");
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}

				if (part instanceof byte[]) {
					parseEventStream((byte[]) part, streamKey, headers);
				}
			}

			// Keeps the last maxEvents in arrival order: 4100 events with a limit of 4000 keep
			// indices 100 to 4099.
			trimEvents();
			LogUtils.debug("Can get event binary");
			loadSucceeded = true;
		} catch (IOException e) {
			LogUtils.errorWithCause("Can't get event binary", e);
			loadSucceeded = false;
		} finally {
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}
		return loadSucceeded;
	}

	private void buildCameraMap() {
		camerasById = new HashMap<String, Camera>();
		for (int i = 0; i < cameras.size(); i++) {
			camerasById.put(cameras.get(i).getId(), (Camera) cameras.get(i));
		}
	}

	/*
	 * Before trying to start to fetch events, we need to know the current
	 * event recording server.
	 */
	private void requestRecordingServer() {
		//retrieve recording server address and port from server
		HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
		// The reply becomes recordingServer, is saved to the CameraManager, and only then does the
		// load task start.
		new ServerCallTask(context, "api/account/", "getEventRecordingServer",
				params, "").setResponseListener(new ServerCallTask.ResponseListener() {
			@Override
			public void onResponse(Response response, ResponseStatus status) {
				try {
					recordingServer = new EventRecordingInfo(status.asElement());
					if (recordingServer != null) {
						cameraManager.saveEventRecordingInfo(recordingServer);
						eventTask = new EventLoadTask();
						eventTask.execute();
					} else {
						notifyFailure();
					}
				} catch (Exception e) {
					notifyFailure();
					e.printStackTrace();
				}
			}
		}).setErrorHandler(new ServerCallTask.ErrorHandler() {
			@Override
			public boolean handle(ResponseStatus rs) {
				notifyFailure();
				return false;
			}
		}).execute();
	}

	private void notifyFailure() {
		if (listener != null) {
			listener.onEventsLoaded(false, null);
		}
	}

	/**
	 * Runs on the background thread. Without a known server, one fallback attempt is made, only
	 * for a single-camera loader with cached server info and a listener; otherwise loadSucceeded
	 * keeps its previous value.
	 */
	private void loadEvents() {
		if (recordingServer != null) {
			events.clear();
			loadSucceeded = fetchEventsFromServer(recordingServer.getHttpsPort(), recordingServer.getGlobalIp());
		} else {
			EventRecordingInfo reInfo = cameraManager.getEventRecordingInfo();

			if (cameras == null && reInfo != null && events.size() < maxEvents && !fallbackTried && listener != null) {
				fallbackTried = true;
				loadSucceeded = fetchEventsFromServer(reInfo.getHttpsPort(), reInfo.getGlobalIp());
			}
		}
	}

	private void trimEvents() {
		// limit the number of events we're interested in
		if (events != null && events.size() > 1) {
			int start = events.size() > maxEvents ? events.size() - maxEvents : 0;
			int end = events.size();
			events = new ArrayList<AlarmEventData>(events.subList(start, end));
		}
	}

	public void start() {
		// The event server is asked for on every load, so a changed address replaces the cached one.
		requestRecordingServer();
	}

	public void setListener(EventsListener l) {
		listener = l;
	}

	/**
	 * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the listener gets no
	 * result.
	 */
	public void cancelLoad() {
		if (eventTask != null) {
			eventTask.cancel(true);
			eventTask = null;
		}
	}

	public interface EventsListener {
		public void onEventsLoaded(boolean loadSuceeded, ArrayList<AlarmEventData> events);
	}

	private class EventLoadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			if (!isCancelled()) {
				loadEvents();
			}

			// The returned value is ignored; success is read from loadSucceeded.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			deliverResult(result);
		}

		protected void deliverResult(Boolean data) {
			try {
				if (!isCancelled() && loadSucceeded && listener != null) {
					if (events.size() >= 0) {
						listener.onEventsLoaded(true, events);
					}
				} else {
					notifyFailure();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
