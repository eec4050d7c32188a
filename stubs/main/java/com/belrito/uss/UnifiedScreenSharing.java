package com.belrito.uss;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the screen-sharing client library (a remote-screen renderer, which can't be had
 * here), behind ClientCommonApplication.getUnifiedScreenSharing(). It renders no remote screen:
 * starting a room reports connecting, the picture's ratio and active, or an error when the host,
 * port or room is missing (3 for the server, 1 for the room) or the room is already joined (2),
 * and draws a plain placeholder into the surface given to init; stopping a joined room reports it
 * stopped. The callbacks come from the library's own thread.
 */
public class UnifiedScreenSharing {

	/** The ratio of the placeholder picture, width to height. */
	private static final double RATIO = 16.0 / 9.0;

	private final Map<String, SurfaceView> surfaces = new HashMap<String, SurfaceView>();

	private final Map<String, IUssCallbacksListener> joined = new HashMap<String, IUssCallbacksListener>();

	public synchronized void init(SurfaceView surface, String room) {
		surfaces.put(room, surface);
	}

	public void start(final String host, final int port, final String user, final String room, final IUssCallbacksListener callbacks) {
		final int error;
		synchronized (this) {
			if (host == null || host.isEmpty() || port <= 0) {
				error = 3;
			} else if (room == null || room.isEmpty()) {
				error = 1;
			} else if (joined.containsKey(room)) {
				error = 2;
			} else {
				error = 0;
				joined.put(room, callbacks);
			}
		}
		new Thread("USS " + room) {
			@Override
			public void run() {
				if (error != 0) {
					callbacks.onStateChanged(9, error, room);
					return;
				}
				callbacks.onStateChanged(5, 0, room);
				callbacks.onRatioUpdated(RATIO, room);
				draw(room);
				callbacks.onStateChanged(6, 0, room);
			}
		}.start();
	}

	public void stop(final String room) {
		final IUssCallbacksListener callbacks;
		synchronized (this) {
			callbacks = joined.remove(room);
			surfaces.remove(room);
		}
		if (callbacks != null) {
			new Thread("USS " + room) {
				@Override
				public void run() {
					callbacks.onStateChanged(0, 0, room);
				}
			}.start();
		}
	}

	private void draw(String room) {
		SurfaceView surface;
		synchronized (this) {
			surface = surfaces.get(room);
		}
		SurfaceHolder holder = surface == null ? null : surface.getHolder();
		Canvas canvas = holder == null ? null : holder.lockCanvas();
		if (canvas != null) {
			canvas.drawColor(Color.DKGRAY);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setTextSize(canvas.getHeight() / 10f);
			canvas.drawText(room, canvas.getWidth() / 10f, canvas.getHeight() / 2f, paint);
			holder.unlockCanvasAndPost(canvas);
		}
	}
}
