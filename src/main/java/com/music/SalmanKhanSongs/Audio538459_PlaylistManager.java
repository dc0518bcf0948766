/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread,
 * while CANCEL is handled at once in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static helpers can
 * read progress from any component, and each outcome goes out as a local broadcast. LOAD reads a
 * saved file. EXPAND rebuilds the current playlist with tracks from string-array resources and may
 * then save it. SAVE writes the current playlist. The static currentPlaylist is replaced after a
 * successful load or expand.
 */
package com.music.SalmanKhanSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio538459_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; broadcastError and
	 * the not-loaded broadcast send its name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by CANCEL and never reset, so later LOAD requests in this instance end as
	 * CANCELLED_LOADING, and later EXPAND requests with a current playlist end as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each load and each save, so a cancel or onDestroy acts on whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private static Playlist currentPlaylist;

	public Audio538459_PlaylistManager()
	{
		super("Audio538459_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A maximum age of 0 turns off the staleness check in load.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent loadI = new Intent("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.action.LOAD", null, context, Audio538459_PlaylistManager.class);
		loadI.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
		loadI.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadI;
	}

	private Playlist load(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				long unixTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled read returns null without changing status, so the caller still sees
				// LOADING. A failed read returns null and sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Age of the saved file. A negative age, meaning a timestamp in the future,
					// counts as stale just like one older than maxAgeMillis.
					long ageMillis = unixTimestamp - loader.timestamp;
					
					// With a 24-hour limit, a file saved 25 hours ago is STALE and no playlist is
					// returned; a limit of 0 or less accepts any age.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets currentPlaylist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				playlist = null;
				// A missing file is reported as NOT_FOUND, not as ERROR_LOADING, and nothing is
				// printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	private void setStatus(PlaylistStatus playlistS)
	{
		status = playlistS;
		putStatus("STATUS", playlistS);
	}

	private void broadcastSaved(String searchStr)
	{
		Intent searchI = new Intent();
		searchI.setAction("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.PLAYLIST_SAVED");
		searchI.addCategory("android.intent.category.DEFAULT");
		searchI.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", searchStr);
		broadcastManager.sendBroadcast(searchI);
	}

	/**
	 * Stores the enum name under the key in a private preferences file named like getPrefix
	 * without its trailing dot.
	 */
	private void putStatus(String prefStr, PlaylistStatus statusP)
	{
		SharedPreferences sharedPf = getSharedPreferences("com.music.SalmanKhanSongs.Audio538459.PlaylistManager", 0);
		
		if (sharedPf != null)
		{
			android.content.SharedPreferences.Editor edit = sharedPf.edit();
			
			if (edit != null)
			{
				edit.putString(prefStr, statusP.name());
				// commit writes synchronously, so a getStatus call right after sees the new value.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playListID)
	{
		Intent errI = new Intent();
		errI.setAction("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.ERROR");
		errI.addCategory("android.intent.category.DEFAULT");
		errI.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			errI.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playListID != null)
		{
			errI.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID", playListID);
		}
		
		broadcastManager.sendBroadcast(errI);
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistS = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPf = contextWrapper.getSharedPreferences("com.music.SalmanKhanSongs.Audio538459.PlaylistManager", 0);
		
		if (sharedPf != null)
		{
			if (sharedPf.contains("STATUS"))
			{
				// The stored text must be a PlaylistStatus name, since valueOf throws otherwise;
				// putStatus only writes names, and a missing key gives UNKNOWN.
				playlistS = PlaylistStatus.valueOf(sharedPf.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return playlistS;
	}

	/**
	 * Prefix of the action strings and the preferences name; the extra keys use a shorter prefix
	 * without Audio538459 and do not match it.
	 */
	public static String getPrefix()
	{
		return "com.music.SalmanKhanSongs.Audio538459.PlaylistManager.";
	}

	private void save(Playlist p, String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING.
		if (p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the one from any earlier load, so a later cancel targets
			// this save.
			loader = new Playlist.PlaylistLoader(p);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistS = getStatus(contextWrapper);
		return playlistS == PlaylistStatus.LOADING || playlistS == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playList)
	{
		currentPlaylist = playList;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistS = getStatus(contextWrapper);
		return playlistS == PlaylistStatus.SAVING || playlistS == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone so a save is not cut short; otherwise an
		// active load or save is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isLoading() || loader.isSaving())
			{
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		
		if (builder != null && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent operation)
	{
		if (operation != null)
		{
			String intentAction = operation.getAction();
			
			if ("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.action.LOAD".equals(intentAction))
			{
				// loading playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = operation.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME");
				// The default is 86,400,000 ms, or 24 hours. newLoadIntent
				// always sends 0.
				long maxAgeMillis = operation.getLongExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A null or empty filename gives ERROR_LOADING without any read.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = load(filename, maxAgeMillis);
				
				// A builder cancelled during an earlier EXPAND in this instance also marks this
				// load as cancelled.
				if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent loadI = new Intent();
						loadI.setAction("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadI.addCategory("android.intent.category.DEFAULT");
						// Set before the broadcast, so PLAYLIST_LOADED receivers can read it
						// through getCurrentPlaylist.
						currentPlaylist = playlist;
						loadI.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
						loadI.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadI);
					}
				}
				else
				{
					Intent notLoadedI = new Intent();
					notLoadedI.setAction("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedI.addCategory("android.intent.category.DEFAULT");
					// Carries STALE, NOT_FOUND or ERROR_LOADING. A loader that failed without an
					// exception sets ERROR_LOADING.
					notLoadedI.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.STATUS", status.name());
					notLoadedI.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedI);
				}
			}
			else if ("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.action.EXPAND".equals(intentAction))
			{
				// Expanding playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of currentPlaylist; with none, the request ends as
				// ERROR_EXPANDING with no ids in the broadcast.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for the default 0.
					int filesResId = operation.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = operation.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = operation.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = operation.getIntExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = operation.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off; a null one leaves it to the flag,
					// and save then reports ERROR_SAVING.
					boolean saveToFile = !"".equals(filename) && operation.getBooleanExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						newPlaylist = null;
						return;
					}
					else
					{
						if (playlist == null)
						{
							newPlaylist = null;
						}
						else
						{
							Resources res = getResources();
							
							if (res == null)
							{
								newPlaylist = null;
							}
							else
							{
								// The new playlist keeps the old id, name, image, source,
								// description and category, and takes its tracks from the four
								// arrays.
								builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								
								if (builder == null)
								{
									newPlaylist = null;
								}
								else
								{
									String files[] = res.getStringArray(filesResId);
									String titles[] = res.getStringArray(titlesResId);
									String descriptions[] = res.getStringArray(descriptionsResId);
									String trackTypes[] = res.getStringArray(trackTypesResId);
									builder.imageUrl = playlist.imageUrl;
									builder.source = playlist.source;
									builder.description = playlist.description;
									builder.category = playlist.category;
									newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Cancellation is checked before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (newPlaylist != null)
						{
							Intent expandI = new Intent();
							expandI.setAction("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandI.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = newPlaylist;
							expandI.putExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(expandI);
						}
						
						// Saving moves the stored status on to SAVING, then SAVED or ERROR_SAVING,
						// so EXPANDED is not the final status here.
						if (saveToFile)
						{
							save(newPlaylist, filename);
						}
					}
					
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);				
			}
			else if ("com.music.SalmanKhanSongs.Audio538459.PlaylistManager.action.SAVE".equals(intentAction))
			{
				// save the playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now; if that is null, the result is
				// ERROR_SAVING.
				save(currentPlaylist, operation.getStringExtra("com.music.SalmanKhanSongs.PlaylistManager.extra.FILENAME"));
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread while onHandleIntent may be busy, so cancelling only sets flags
		// the worker checks; the CANCEL intent is still queued through super, but onHandleIntent
		// has no branch for it.
		if (intent != null && "com.music.SalmanKhanSongs.Audio538459.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			
			if (builder != null)
			{
				builder.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
