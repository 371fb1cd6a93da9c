/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each result by broadcast. The playlist from the last successful load or
 * expand is kept in a static field, which expand and save read and other components reach through
 * the static accessors. Each status change is written to the field and to shared preferences, so
 * readStatus and the is* helpers can poll it without a service instance. A cancel request is
 * caught in onStartCommand on the main thread. It sets a flag and cancels the active loader or
 * expander before stopping the service.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous load, expand and
 * save playlist requests in a service on a separate handler thread.
 */
public class Audio288690_PlaylistManager extends IntentService {
	/**
	 * Static and shared by every service instance and caller. Successful LOAD and EXPAND overwrite
	 * it, and EXPAND and SAVE take their input from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Both are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status. broadcastError reads it for its STATUS extra, so
	 * setStatus must run before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL intent sets this, and nothing resets it. Later LOAD or EXPAND work handled by
	 * the same instance therefore reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio288690_PlaylistManager() {
		super("Audio288690_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null whenever nothing was read. On cancel or failure the status stays LOADING, and
	 * stale, not-found and I/O cases set their own status. A maxAgeMillis of zero or less turns
	 * the age check off.
	 */
	private Playlist loadPlaylist(String filx, long maxAgeMillis) {
		Playlist playlist = null;

		// The loader is stored in the field before load starts so a CANCEL arriving meanwhile can
		// mark it cancelled.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long startTime = System.currentTimeMillis();

				storage.load(this, filx);

				if (storage.isCancelled() || storage.hasFailed()) {
					// Cancelled or failed: nothing is read and null is
					// returned.
				} else {
					long fileTime = storage.timestamp;
					// Age counts from the start of the load. For example, a max age of 86400000 ms
					// and a file timestamp 90000000 ms before start give STALE. A timestamp after
					// start gives a negative age, which is also treated as stale.
					long elapsedTimeMillis = startTime - fileTime;

					if ((maxAgeMillis > 0)
							&& ((elapsedTimeMillis < 0) || (elapsedTimeMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored. The stored string must match an enum
	 * constant name, as setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
	 * storage. Success sends PLAYLIST_SAVED carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String filx) {
		if ((playlist == null) || (filx == null) || "".equals(filx)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filx, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filx);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
							.putExtra(
									"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
									filx);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filx, null);
				}
			}
		}
	}

	/**
	 * The field is updated first, then the name is persisted with a synchronous commit so a later
	 * readStatus from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		SharedPreferences prefs = getSharedPreferences(
				"com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",
						playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The file name and playlist id extras are added only when they are non-null, so receivers
	 * must allow for either being absent.
	 */
	private void broadcastError(String filx, String playlistIdx) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.ERROR");
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
		if (filx != null) {
			broadcastIntent
					.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filx);
		}
		if (playlistIdx != null) {
			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
					playlistIdx);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component without a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is left alone while SAVING so that tearing down the service does not cancel a
	 * save in progress.
	 */
	@Override
	public void onDestroy() {
		// Playlist Loader maintenance.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Playlist Expander maintenance.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Resources res;
		String filx;
		String playlistId = null;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filx = intent
						.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// The default max age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
				long maxAgeMillis = intent.getLongExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filx == null) || "".equals(filx)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					playlistId = null;
					broadcastError(filx, playlistId);
				} else {
					Playlist playlist = loadPlaylist(filx, maxAgeMillis);

					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped.
					if (cancelled
							|| ((storage != null) && storage.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						playlistId = null;
						broadcastError(filx, playlistId);
					} else {
						// A null result means stale, not found, I/O error or loader failure. The
						// STATUS extra lets receivers tell these apart, and for a failure it still
						// reads LOADING.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent
									.putExtra(
											"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
											filx);
							sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// The static playlist is updated before the broadcast so receivers
								// calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;

								broadcastIntent
										.putExtra(
												"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
												filx);
								sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.action.EXPAND"
					.equals(action)) {
				Playlist srcPlaylist;
				Playlist playlist;

				String[] sources;
				String[] trackTitles;
				String[] trackDescriptions;
				String[] trackTypes;
				String saveFilename;
				boolean saveFile;

				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist from an earlier LOAD or setCurrentPlaylist.
				// Without one it ends in ERROR_EXPANDING.
				srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					playlistId = srcPlaylist.id;
					playlist = null;

					int playlistSourceResId = intent.getIntExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
					int playlistTitleResId = intent.getIntExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					int playlistDescriptionResId = intent.getIntExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int playlistTrackTypesResId = intent.getIntExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filx = intent.getStringExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
					saveFilename = "";
					// With no FILENAME extra, filx is null, so saveFilename becomes null and
					// saveFile can still be true. The later savePlaylist call then reports
					// ERROR_SAVING.
					if (!"".equals(filx)) {
						saveFilename = filx;
					}
					// An empty file name means the expanded playlist is not saved.
					saveFile = !"".equals(filx)
							&& intent
									.getBooleanExtra(
											"com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					// A cancel seen before expansion starts returns at once, reporting the source
					// playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else {
						if (srcPlaylist != null) {
							res = getResources();
							if (res != null) {
								// The expander is stored in the field before expand runs so
								// onStartCommand can cancel it midway.
								expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
								if (expander != null) {
									sources = res
											.getStringArray(playlistSourceResId);
									trackTitles = res
											.getStringArray(playlistTitleResId);
									trackDescriptions = res
											.getStringArray(playlistDescriptionResId);
									trackTypes = res
											.getStringArray(playlistTrackTypesResId);

									// Metadata is copied from the source so the expanded playlist
									// keeps its description, category, author and version.
									expander.description = srcPlaylist.description;
									expander.category = srcPlaylist.category;
									expander.author = srcPlaylist.author;
									expander.version = srcPlaylist.version;

									playlist = expander.expand(sources, trackTitles,
											trackDescriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// As in LOAD, cancellation wins over any result the expander produced.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcastIntent
										.putExtra(
												"com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);
								sendBroadcast(broadcastIntent);
							}

							// The save runs only after the EXPANDED broadcast. Status then moves
							// to SAVING and on to SAVED or ERROR_SAVING, each saved in turn.
							if (saveFile) {
								savePlaylist(playlist, saveFilename);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					playlistId = null;
					broadcastError(null, playlistId);
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// This saves whatever playlist is current. If none is set, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				filx = intent
						.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filx);
			} else if ("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL takes effect while an
		// earlier intent is still being handled rather than waiting in the queue. The intent still
		// goes to super and is queued, and onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Asks the service to stop, which leads to onDestroy and its own cancellation of
				// any pending or running loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
