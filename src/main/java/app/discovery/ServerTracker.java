/*
 * Tracks the media players and servers the app can control. These are the ones the user added by
 * hand, kept in shared preferences as separator-joined text, and the ones found by multicast
 * service discovery on the Wi-Fi network. start loads the stored lists and opens discovery on a
 * background thread; once open, a lookup registers this tracker for three service types. Each
 * announcement, withdrawal and resolve becomes a change of the discovered lists on the handler's
 * thread, after which every ChangeListener is told. getAllPlayers merges all the lists, getRemote
 * hands out one cached RemoteConnection per player, stop closes discovery and clears discovered
 * results, and reset clears manual lists and connections.
 */
package app.discovery;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import app.movies.MediaSource;
import app.movies.MediaSource.SourceType;
import app.movies.Record;
import app.movies.SearchFilter2;
import app.params.RemoteCommandClient;

import dk.alvelor.mymoviesforandroidcore.ui.remote.BridgeRemoteConnection;
import dk.alvelor.mymoviesforandroidcore.ui.remote.MyMoviesRemoteConnection;
import dk.alvelor.mymoviesforandroidcore.ui.remote.RemoteConnection;
import dk.alvelor.mymoviesforandroidcore.ui.remote.XbmcRemoteConnection;

import servicediscovery.ServiceDiscovery;
import servicediscovery.ServiceEvent;
import servicediscovery.ServiceInfo;
import servicediscovery.ServiceListener;

import settings.AppSettings;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A single instance from getInstance is registered with discovery, whose callbacks only touch the
 * synchronized maps and post the actual list changes to handler.
 */
public class ServerTracker implements ServiceListener
{	
    public interface ChangeListener
    {
    	/**
    	 * Called on the handler's thread after a discovered list may have changed; a resolve whose
    	 * server was a duplicate still triggers a call.
    	 */
    	public void onServersChanged();
    }
    
    public enum PlayerKind
    {
    	UNDEFINED,
    	WMC,
    	DUNE,
    	DUNE_BRIDGE,
    	XBMC
    }
    
    public enum WmcPlayerType
    {
    	/**
    	 * UNDEFINED has no key, so getKeys leaves it out and fromKey returns it only as the
    	 * fallback.
    	 */
    	UNDEFINED(-1, 51414, null),
    	HOST_PC(0, 51408, "WmcPlayerTypeHostPc"),
    	MEDIA_CENTER_EXTENDER_1(1, 51409, "WmcPlayerTypeExtender1"),
    	MEDIA_CENTER_EXTENDER_2(2, 51410, "WmcPlayerTypeExtender2"),
    	MEDIA_CENTER_EXTENDER_3(3, 51411, "WmcPlayerTypeExtender3"),
    	MEDIA_CENTER_EXTENDER_4(4, 51412, "WmcPlayerTypeExtender4"),
    	MEDIA_CENTER_EXTENDER_5(5, 51413, "WmcPlayerTypeExtender5");
    	
    	private WmcPlayerType(int id, int port, String theKey)
    	{
    		this.id = id;
    		this.port = port;
    		this.key = theKey;
    	}
    	
    	private int id;
    	private int port;
    	private String key;
    	
    	public int getPort()
    	{
    		return this.port;
    	}
    	
    	public String getKey()
    	{
    		return this.key;
    	}
    	
    	/**
    	 * Collects keys in declaration order, skipping UNDEFINED's null key, so the result holds
    	 * six keys, from WmcPlayerTypeHostPc to WmcPlayerTypeExtender5.
    	 */
    	public static ArrayList getKeys()
    	{
    		ArrayList retVal = new ArrayList();
    		
    		for (WmcPlayerType p : WmcPlayerType.values())
    		{    			
    			if (TextUtils.isEmpty(p.getKey()) == false)
    			{
    				retVal.add(p.getKey());
    			}
    		}
    		
    		return retVal;
    	}
    	
    	/**
    	 * Null, empty or unknown keys all give UNDEFINED; for example "WmcPlayerTypeExtender2"
    	 * gives MEDIA_CENTER_EXTENDER_2 and with it that constant's port.
    	 */
    	public static WmcPlayerType fromKey(String key)
    	{
    		if (TextUtils.isEmpty(key))
    		{
    			return WmcPlayerType.UNDEFINED;
    		}
    		
    		for (WmcPlayerType p : WmcPlayerType.values())
    		{
    			if (TextUtils.isEmpty(p.getKey()) == false && p.getKey().equals(key))
    			{
    				return p;
    			}
    		}
    		
    		return WmcPlayerType.UNDEFINED;
    	}
    }
    
    public enum DunePlayerType
    {
    	/**
    	 * UNDEFINED shares the label "Full" with FULL but has no key; fromType skips it, so the
    	 * label "Full" resolves to FULL.
    	 */
    	UNDEFINED(-1, "Full", null),
    	FULL(0, "Full", "DunePlayerTypeFull"),
    	MEDIUM(1, "Medium", "DunePlayerTypeMedium"),
    	SIMPLE(2, "Simple", "DunePlayerTypeSimple");

    	private int id;
    	private String label;
    	private String key;
    	
    	private DunePlayerType(int id, String theType, String theKey)
    	{
    		this.id = id;
    		this.label = theType;
    		this.key = theKey;
    	}
    	
    	public int getId()
    	{
    		return this.id;
    	}
    	
    	public String getType()
    	{
    		return this.label;
    	}
    	
    	public String getKey()
    	{
    		return this.key;
    	}
    	
    	/**
    	 * Gathers the keys, not the labels, of the three defined types in declaration order:
    	 * DunePlayerTypeFull, DunePlayerTypeMedium, DunePlayerTypeSimple.
    	 */
    	public static ArrayList getTypeNames()
    	{
    		ArrayList retVal = new ArrayList();
    		
    		for (DunePlayerType t : DunePlayerType.values())
    		{    			
    			if (TextUtils.isEmpty(t.getKey()) == false)
    			{
    				retVal.add(t.getKey());
    			}
    		}
    		
    		return retVal;
    	}
    	
    	/**
    	 * Compares the argument with each label, not each key: "Medium" gives MEDIUM, while
    	 * "DunePlayerTypeMedium", null or empty gives UNDEFINED.
    	 */
    	public static DunePlayerType fromType(String theKey)
    	{
    		if (TextUtils.isEmpty(theKey))
    		{
    			return DunePlayerType.UNDEFINED;
    		}
    		
    		for (DunePlayerType t : DunePlayerType.values())
    		{
    			if (t != DunePlayerType.UNDEFINED && TextUtils.isEmpty(t.getType()) == false && t.getType().equals(theKey))
    			{
    				return t;
    			}
    		}
    		
    		return DunePlayerType.UNDEFINED;
    	}
    	
    	/**
    	 * Ids 0 to 2 give the defined types, -1 matches UNDEFINED directly, and any other id falls
    	 * back to UNDEFINED.
    	 */
    	public static DunePlayerType fromId(int theKey)
    	{
    		for (DunePlayerType t : DunePlayerType.values())
    		{
    			if (t.getId() == theKey)
    			{
    				return t;
    			}
    		}
    		
    		return DunePlayerType.UNDEFINED;
    	}
    }

	/**
	 * Created lazily by getInstance; the Handler field below binds to the Looper of the thread
	 * that constructs the tracker, so the first call must come from a thread that has one, such as
	 * the main thread.
	 */
	private static ServerTracker instance;
	private Handler handler = new Handler();
	private WifiManager wifiManager = null;
	private ServiceDiscovery jmdns = null;
	/**
	 * The thread currently opening discovery; the posted step takes its result only while this
	 * still names that thread, and stop() sets it to null.
	 */
	private Thread opening = null;
	/**
	 * Held from startLookup until stopLookup; null while no lookup is running.
	 */
	private WifiManager.MulticastLock multicastLock = null;
	private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private Activity activity = null;
	/**
	 * One RemoteConnection per player, created on demand by getRemote and disconnected when that
	 * player is removed or on reset.
	 */
	private HashMap<MediaSource, RemoteConnection> remotes = new HashMap<MediaSource, RemoteConnection>();
	/**
	 * The last announcement or withdrawal of each service (type and name); a resolve that ends
	 * after a later one of its service is dropped, and so is one of a service that stands withdrawn.
	 */
	private Map<String, ServiceEvent> latestEvents = Collections.synchronizedMap(new HashMap<String, ServiceEvent>());
	/**
	 * Keys (type plus name) of services withdrawn since their last announcement. Both this set and
	 * latestEvents are written on discovery's threads and read on the handler's, which is why they
	 * are synchronized wrappers.
	 */
	private Set<String> withdrawnServices = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Discovered servers that answered the ping; changed only inside runnables posted to handler.
	 */
	private ArrayList<Record> wmcServers = new ArrayList<Record>();
	// the service type each discovered server was resolved from
	private Map<Record, String> serverServices = new IdentityHashMap<Record, String>();
	/**
	 * User-added entries, filled by loadPlayers and the add methods; every add or remove writes
	 * the list back to preferences.
	 */
	private ArrayList<Record> manualWmcServers = new ArrayList<Record>();
	private ArrayList<SearchFilter2> manualDunePlayers = new ArrayList<SearchFilter2>();
	private ArrayList<SearchFilter2> duneBridgePlayers = new ArrayList<SearchFilter2>();
	private ArrayList<SearchFilter2> discoveredXbmcPlayers = new ArrayList<SearchFilter2>();
	private ArrayList<SearchFilter2> manualXbmcPlayers = new ArrayList<SearchFilter2>();

	public static SearchFilter2 selectedPlayer = null;

	public static ServerTracker getInstance()
	{
		if (instance == null)
		{
			instance = new ServerTracker();
		}
		
		return instance;
	}
		
	private ServerTracker()
	{
	}
	
	/**
	 * WifiInfo gives the IPv4 address as an int with the first octet in the low byte, so the bytes
	 * are taken lowest first: 0x0101A8C0 becomes 192.168.1.1.
	 */
	private InetAddress getLocalAddress() throws UnknownHostException
	{
		if (wifiManager == null)
		{
			wifiManager = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
		}
		
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
	    int intaddr = wifiinfo.getIpAddress();
	    
	    byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), 
	        (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
	    InetAddress addr = InetAddress.getByAddress(byteaddr);
	    
	    return addr;
	}

	private void initJmdns()
	{
		// Opening discovery needs the local Wi-Fi address and runs off the calling thread. On any
		// failure jmdns stays null and resumeLookup tries again. While it opens, a second call
		// (remote control and detection turned on at once) opens nothing more.
		if (opening != null && opening.isAlive()) return;
		// Once open it stays the only one while the tracker lives, past the activities that start it:
		// a second one would leave the first reporting players after detection is turned off.
		if (jmdns != null)
		{
			// An open instance is reused; the lookup is started again only when automatic
			// detection is on.
			if (AppSettings.session.getPreferences().getBoolean("key_automatically_detect_players", false)) startLookup();
			return;
		}
		Thread initInBackground = new Thread(null, new Runnable(){
			@Override
			public void run() 
			{
				InetAddress addr;
				final ServiceDiscovery opened;
				try 
				{
					addr = getLocalAddress();
					// Any exception while reading the address or opening leaves jmdns null and
					// opening pointing at a finished thread, so the next call opens again.
					opened = ServiceDiscovery.open(addr);
			    		
				} catch (Exception e) 
				{
					return;
				}
				
				// Do a new lookup only if told to do so
				final boolean autodetect = AppSettings.session.getPreferences().getBoolean("key_automatically_detect_players", false);
				
				// Captured so the posted step can tell whether this open is still the wanted one.
				final Thread self = Thread.currentThread();
				// discovery is taken on the handler's thread, where stop() runs; one that a
				// stop() has come before is closed instead
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Either stop() cleared opening, or a later open replaced it after this
						// thread ended: the instance is closed off the handler's thread and never
						// stored.
						if (opening != self)
						{
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										opened.close();
									} catch (IOException e)
									{
									}
								}
							}, "ClosingJmdns").start();
							return;
						}
						// Stored only here on the handler's thread, the same thread where stop()
						// reads and clears it.
						jmdns = opened;
						if (autodetect == true)
						{
							// startLookup runs on the handler's thread, not the background thread.
							startLookupTask.run();
						}
					}
				});
			}
		}, "CreatingJmdns");

		opening = initInBackground;
		initInBackground.start();
	}

	private Runnable startLookupTask = new Runnable()
	{
	       @Override
	       public void run()
    	   {
			   startLookup();
	       }
	};

	private Runnable notifyTask = new Runnable()
	{
	       @Override
	       public void run()
    	   {
	    	   // Runs on the handler's thread and calls listeners in the order they were added.
	    	   for (ChangeListener listener : listeners)
	    	   {
	    		   listener.onServersChanged();
	    	   }
	       }
	};

	/**
	 * Sends a synchronous ping to the server's host at the fixed port 51414, not the advertised
	 * port, and accepts the server only when the first reply map names one of two expected
	 * products. A null reply gives false, and the calling thread blocks until sendSync returns.
	 */
	private boolean verifyWmcServer(Record server)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("command", "ping");
		map.put("ip", server.getHost());
		map.put("port", String.valueOf(51414));
		
		RemoteCommandClient rcc = new RemoteCommandClient();
		ArrayList objects = rcc.sendSync(map);
		if (objects != null) 
		{
			map = (HashMap<String, String>) objects.get(0);
			String product = map.get("product");
			if ("My Movies for Windows".equals(product) || "My Movies for Windows Media Center".equals(product)) 
			{
				return true;
			}
		}
		
		return false;
	}

	private boolean isJmdnsCreated()
	{
		return jmdns != null;
	}
	
	private boolean acceptsPlayer(SearchFilter2 player)
	{
		// Every discovered XBMC player is accepted.
		return true;
	}

	/**
	 * Entries are appended without clearing the lists first, so a second start needs a reset() in
	 * between or every stored player is loaded twice.
	 */
	private void loadPlayers()
	{
		String manuallyAddedServers = AppSettings.session.getPreferences().getString("ManuallyAddedServers", ""); //$NON-NLS-1$
		if (TextUtils.isEmpty(manuallyAddedServers) == false)
		{
			String[] servers = manuallyAddedServers.split("sEpArAtOr");
			
			for (String s : servers)
			{
				String[] items = s.split("iNnEr");
				
				Record server = new Record();
				server.setName(items[0]);
				server.setHost(items[1]);
				server.setPort(Integer.valueOf(items[2]));
				server.setType(SourceType.WMC);
				if (items.length > 3)
				{
					server.setLabel(items[3]);
				}
				else
				{
					server.setLabel("");
				}
				
				// split() drops a trailing empty description
				if (items.length > 4)
				{
					server.setDescription(items[4]);
				}
				else
				{
					server.setDescription("");
				}
				
				this.manualWmcServers.add(server);
			}
		}
		
		String manuallyAddedDunePlayers = AppSettings.session.getPreferences().getString("key_dune_players", ""); //$NON-NLS-1$
		if (TextUtils.isEmpty(manuallyAddedDunePlayers) == false)
		{
			String[] players = manuallyAddedDunePlayers.split("sEpArAtOr");
			
			for (String s : players)
			{
				// Each stored Dune entry must keep three fields, or items[2] throws. bridge
				// false marks a manual player, and bridge players below use true, although both
				// have type DUNE.
				String[] items = s.split("iNnEr");
				
				SearchFilter2 player = new SearchFilter2();
				player.setName(items[0]);
				player.setTitle(items[1]);
				player.setDetailLevel(items[2]);
				player.setBridge(false);
				player.setType(SourceType.DUNE);
				
				this.manualDunePlayers.add(player);
			}
		}
		
		String manuallyAddedXbmcPlayers = AppSettings.session.getPreferences().getString("key_xbmc_players", ""); //$NON-NLS-1$
		if (TextUtils.isEmpty(manuallyAddedXbmcPlayers) == false)
		{
			String[] players = manuallyAddedXbmcPlayers.split("sEpArAtOr");
			
			for (String s : players)
			{
				// Four fields are read, so every stored XBMC entry must keep all four;
				// saveManualXbmcPlayers writes a blank field as one space so that split does not
				// drop it.
				String[] items = s.split("iNnEr");
				
				SearchFilter2 player = new SearchFilter2();
				player.setName(items[0]);
				player.setTitle(items[1]);
				player.setSubtitle(items[2]);
				player.setPosterPath(items[3]);
				player.setType(SourceType.XBMC);
				
				this.manualXbmcPlayers.add(player);
			}
		}
		
		String manuallyAddedDuneBridgePlayers = AppSettings.session.getPreferences().getString("key_dune_bridge_players", ""); //$NON-NLS-1$
		if (TextUtils.isEmpty(manuallyAddedDuneBridgePlayers) == false)
		{
			String[] players = manuallyAddedDuneBridgePlayers.split("sEpArAtOr");
			
			for (String s : players)
			{
				String[] items = s.split("iNnEr");
				
				SearchFilter2 player = new SearchFilter2();
				player.setName(items[0]);
				player.setTitle(items[1]);
				player.setDetailLevel(items[2]);
				// Same layout as manual Dune players; only the bridge flag set here sets these
				// apart.
				player.setBridge(true);
				player.setType(SourceType.DUNE);
				
				this.duneBridgePlayers.add(player);
			}
		}
	}
	
	private void removeRemote(MediaSource player)
	{
		// A player with no cached connection is left as it is; otherwise the connection is
		// disconnected before it leaves the map.
		if (this.remotes.containsKey(player))
		{
			RemoteConnection remote = this.remotes.get(player);
			remote.disconnect();
			this.remotes.remove(player);
		}
	}
	
	private void stopLookup()
	{
		if (multicastLock != null)
		{
	    	multicastLock.release();
	    	// each start takes a lock of its own: a second stop has none left to release
	    	multicastLock = null;
		}
		
		if (jmdns != null)
		{
			// The listeners are removed before stop, so the instance being closed stops calling
			// into this tracker.
			jmdns.removeServiceListener("_xbmc-jsonrpc-h._tcp.local.", this);
			jmdns.removeServiceListener("_mymoviesremote._tcp.local.", this);
			jmdns.removeServiceListener("_mymoviesdata._tcp.local.", this);
			
			jmdns.stop();
			// discovery is closed and opened anew by the next lookup, which then hears again every
			// player that is still announced (the same client would only replay their additions)
			final ServiceDiscovery closed = jmdns;
			jmdns = null;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// An IOException from closing is ignored.
						closed.close();
					} catch (IOException e)
					{
					}
				}
			}, "ClosingJmdns").start();
		}
	}
	
	/**
	 * Can run before discovery is open: then only the lock is taken, and listeners are added only
	 * once jmdns exists, through the autodetect step in initJmdns.
	 */
	private void startLookup()
	{
		if (wifiManager == null)
		{
			wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		}

    	// Wi-Fi drops multicast packets unless a multicast lock is held, and service discovery
    	// depends on them. A call creates and acquires a lock unless one is already held.
    	if (multicastLock == null)
    	{
    		multicastLock = wifiManager.createMulticastLock("serverTrackerLock");
    		multicastLock.setReferenceCounted(true);
    		multicastLock.acquire();
    	}
    		
		if (jmdns != null)
		{
			// Registering for these three types makes discovery call serviceAdded, serviceRemoved
			// and serviceResolved on this tracker.
			jmdns.addServiceListener("_xbmc-jsonrpc-h._tcp.local.", this);
			jmdns.addServiceListener("_mymoviesremote._tcp.local.", this);
			jmdns.addServiceListener("_mymoviesdata._tcp.local.", this);
		}
	}

	private void saveDuneBridgePlayers()
	{
		StringBuilder sb = new StringBuilder();
		
		// Writes name, title and detail level for each entry, the layout loadPlayers and
		// loadDuneBridgePlayers read back.
		for (SearchFilter2 player : this.duneBridgePlayers)
		{
			sb.append("sEpArAtOr");
			sb.append(player.getName());
			sb.append("iNnEr");
			sb.append(player.getTitle());
			sb.append("iNnEr");
			sb.append(player.getDetailLevel());
		}
		
		String value = "";
		if (sb.length() > 0)
		{
			// Every entry was prefixed with the 9-character separator, so cutting the first one
			// leaves entries joined by it, e.g. "AiNnErxiNnErFullsEpArAtOrBiNnEryiNnErSimple"; an
			// empty list stores "", which loadPlayers skips.
			value = sb.substring("sEpArAtOr".length()).toString();
		}
		AppSettings.session.getPreferences().edit().putString("key_dune_bridge_players", value).commit();
	}
	
	private void saveDunePlayers()
	{
		StringBuilder sb = new StringBuilder();
		
		for (SearchFilter2 player : this.manualDunePlayers)
		{
			sb.append("sEpArAtOr");
			sb.append(player.getName());
			sb.append("iNnEr");
			sb.append(player.getTitle());
			sb.append("iNnEr");
			sb.append(player.getDetailLevel());
		}
		
		String value = "";
		if (sb.length() > 0)
		{
			value = sb.substring("sEpArAtOr".length()).toString();
		}
		// commit writes the preference synchronously before returning.
		AppSettings.session.getPreferences().edit().putString("key_dune_players", value).commit();
	}
	
	private void saveManualWmcServers()
	{
		StringBuilder sb = new StringBuilder();
		
		// Five fields per server, the same fields loadPlayers splits back out.
		for (Record server : this.manualWmcServers)
		{
			sb.append("sEpArAtOr");
			sb.append(server.getName());
			sb.append("iNnEr");
			sb.append(server.getHost());
			sb.append("iNnEr");
			sb.append(server.getPort());
			sb.append("iNnEr");
			sb.append(server.getLabel());
			sb.append("iNnEr");
			sb.append(server.getDescription());
		}
		
		String value = "";
		if (sb.length() > 0)
		{
			value = sb.substring("sEpArAtOr".length()).toString();
		}
		AppSettings.session.getPreferences().edit().putString("ManuallyAddedServers", value).commit();
	}
	
	private void saveManualXbmcPlayers()
	{
		StringBuilder sb = new StringBuilder();
		
		for (SearchFilter2 player : this.manualXbmcPlayers)
		{
			sb.append("sEpArAtOr");
			sb.append(player.getName());
			sb.append("iNnEr");
			sb.append(player.getTitle());
			sb.append("iNnEr");
			String sub = player.getSubtitle();
			if (sub != null && sub.length() > 0)
			{
				sb.append(sub);
			}
			else
			{
				// A blank subtitle or poster path is stored as one space, and it is read back as "
				// " rather than as empty.
				sb.append(" ");
			}
			sb.append("iNnEr");
			String img = player.getPosterPath();
			if (img != null && img.length() > 0)
			{
				sb.append(img);
			}
			else
			{
				sb.append(" ");
			}
		}
		
		String value = "";
		if (sb.length() > 0)
		{
			value = sb.substring("sEpArAtOr".length()).toString();
		}
		AppSettings.session.getPreferences().edit().putString("key_xbmc_players", value).commit();
	}

	/**
	 * This reads straight from preferences into a new list and does not touch duneBridgePlayers. A
	 * missing detail level is tolerated here, and bridge is not set.
	 */
	public ArrayList<SearchFilter2> loadDuneBridgePlayers()
	{
		ArrayList<SearchFilter2> retVal = new ArrayList<SearchFilter2>();
		
		String manuallyAddedDuneBridgePlayers = AppSettings.session.getPreferences().getString("key_dune_bridge_players", "");
		if (TextUtils.isEmpty(manuallyAddedDuneBridgePlayers) == false)
		{
			String[] players = manuallyAddedDuneBridgePlayers.split("sEpArAtOr");
			
			for (String s : players)
			{
				SearchFilter2 player = new SearchFilter2();
				String[] items = s.split("iNnEr");
				
				player.setName(items[0]);
				player.setTitle(items[1]);
				if (items.length > 2)
				{
					player.setDetailLevel(items[2]);
				}
				player.setType(SourceType.DUNE);
				
				retVal.add(player);
			}
		}
		
		return retVal;
	}
	
	public List<SearchFilter2> getDunePlayers()
	{
    	// Read-only views of the live lists, so later adds and removes show through them.
    	return Collections.unmodifiableList(manualDunePlayers);
	}
	
	public List<Record> getManualWmcServers()
	{
    	return Collections.unmodifiableList(manualWmcServers);
	}
	
	public List<SearchFilter2> getManualXbmcPlayers()
	{
    	return Collections.unmodifiableList(manualXbmcPlayers);
	}
	
	public void start(Activity activity)
	{
		// The activity is kept for Wi-Fi access and for XBMC connections; discovery opens
		// asynchronously, so the discovered lists are still empty when this returns.
		this.activity = activity;
		
		this.loadPlayers();

		this.initJmdns();
	}
	
	public boolean isUnique(String ipAddress, int port, boolean lookupSearchResults, boolean lookupManualResults)
	{
		if (lookupManualResults == false)
		{
			for (Record server : this.manualWmcServers)
			{
				if (ipAddress.equals(server.getHost()) && port == server.getPort())
				{
					return false;
				}
			}
		}
		
		if (lookupSearchResults == false)
		{
			for (Record server : this.wmcServers)
			{
				if (ipAddress.equals(server.getHost()) && port == server.getPort())
				{
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Listeners, discovered lists and discovery itself are left as they are; stop() clears the
	 * discovered ones.
	 */
	public void reset() 
	{
		for (Map.Entry<MediaSource, RemoteConnection> entry : remotes.entrySet())
		{
			RemoteConnection rc = entry.getValue();
			rc.disconnect();
		}
		remotes.clear();
		
		activity = null;

		manualWmcServers.clear();
		manualDunePlayers.clear();
		manualXbmcPlayers.clear();
		duneBridgePlayers.clear();
	}

	public void removeDuneBridgeByAddress(String address)
	{
		// Matches are gathered first so that duneBridgePlayers is not changed while it is being
		// iterated; each bridge player whose title equals the address goes, together with its
		// connection, and the list is saved even when nothing matched.
		ArrayList<SearchFilter2> matches = new ArrayList<SearchFilter2>();
		
		for (SearchFilter2 player : duneBridgePlayers)
		{
			if (player.getTitle().equals(address))
			{
				matches.add(player);
			}
		}
	
		for (SearchFilter2 player : matches)
		{
			duneBridgePlayers.remove(player);
			
			removeRemote(player);
		}

		saveDuneBridgePlayers();
	}

	public void removeDunePlayer(SearchFilter2 player)
	{
		// Removal goes by equals; the connection is dropped and the list saved even when the
		// player was not in the list.
		if (manualDunePlayers.contains(player))
		{
			manualDunePlayers.remove(player);
		}
		
		removeRemote(player);
		
		this.saveDunePlayers();
	}

	public void removeListener(ChangeListener listener)
	{
		if (listeners != null && listener != null)
		{
			if (listeners.contains(listener))
			{
				listeners.remove(listener);
			}
		}
	}

	public void removeManualWmcServer(Record server)
	{
		// Same steps as removeDunePlayer, applied to manual WMC servers.
		if (manualWmcServers.contains(server))
		{
			manualWmcServers.remove(server);
		}
		
		removeRemote(server);
		
		this.saveManualWmcServers();
	}

	public void removeManualXbmcPlayer(SearchFilter2 player)
	{
		if (manualXbmcPlayers.contains(player))
		{
			manualXbmcPlayers.remove(player);
		}
		
		removeRemote(player);
		
		this.saveManualXbmcPlayers();
	}

	/**
	 * A service that is announced again or withdrawn is dropped by type and name; a resolve adds it back.
	 * The lists are changed on the handler's thread, where the screens read them.
	 */
	@Override
	public void serviceAdded(final ServiceEvent event) 
	{
		// Recording this event as the latest makes any resolve that started earlier find a
		// different event and add nothing; the key is type and name joined with no separator.
		latestEvents.put(event.getType() + event.getName(), event);
		withdrawnServices.remove(event.getType() + event.getName());
		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The service's current entry is dropped, and a later resolve adds it back with
				// fresh details.
				dropService(event);
				notifyTask.run();
			}
		});
	}

	/**
	 * Removes at most one entry: XBMC players match by name alone, servers by name and by the
	 * service type they were found under, so a server of the same name from another type stays.
	 * The break right after the removal keeps the loop from touching the changed list.
	 */
	private void dropService(ServiceEvent event)
	{
		String name = event.getName();
		if ("_xbmc-jsonrpc-h._tcp.local.".equals(event.getType()))
		{
			for (SearchFilter2 player : discoveredXbmcPlayers)
			{
				if (player.getName().equals(name))
				{
					discoveredXbmcPlayers.remove(player);
					break;
				}
			}
		}
		else
		{
			for (Record server: wmcServers)
			{
				if (server.getName().equals(name) && event.getType().equals(serverServices.get(server)))
				{
					wmcServers.remove(server);
					serverServices.remove(server);
					break;
				}
			}
		}
	}

	@Override
	public void serviceRemoved(ServiceEvent event) 
	{
		// a withdrawn service is dropped, the same way as one announced again
		serviceAdded(event);
		// Added after serviceAdded, which clears the flag, so the service ends up withdrawn.
		withdrawnServices.add(event.getType() + event.getName());
	}

	@Override
	public void serviceResolved(final ServiceEvent event) 
	{
		final String service = event.getType() + event.getName();
		// Read on the callback thread before the ping. Example: added as E1, resolve starts with
		// since E1, then withdrawn as E2; latestEvents now holds E2, which differs from E1, so the
		// posted step lists nothing.
		final ServiceEvent since = latestEvents.get(service);
		// the check of a server pings it: it runs on a thread of its own, so that discovery's
		// event thread hands withdrawals over
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// the event holds the resolved service: asking discovery for it again would send
				// queries whose answers (and any other listener's) resolve it again, without end
				ServiceInfo info = event.getInfo();
				if (info == null) return;
				Inet4Address[] addresses = info.getInet4Addresses();
				String host = null;
				// Only the first IPv4 address is used; with none, host stays null.
				if (addresses.length > 0)
				{
					String address = addresses[0].toString();
					if (address.length() > 0)
					{
						// strip the leading '/' of InetAddress.toString()
						host = address.substring(1);
					}
				}
		
				if ("_xbmc-jsonrpc-h._tcp.local.".equals(event.getType()))
				{
					final SearchFilter2 player = new SearchFilter2();
					player.setTitle(host + ":" + info.getPort());
					player.setName(event.getName());
					player.setType(MediaSource.SourceType.XBMC);
			
					if (acceptsPlayer(player))
					{
						// a service resolves again on each of its updates: it replaces its earlier entry
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (withdrawnServices.contains(service) || latestEvents.get(service) != since) return;
								dropService(event);
								discoveredXbmcPlayers.add(player);
								notifyTask.run();
							}
						});
					}
				}
				else
				{
					Record server = new Record();
					server.setHost(host);
					server.setName(event.getName());
					// A server found under the data service is always listed on port 51408; the
					// other service type keeps its advertised port.
					if ("_mymoviesdata._tcp.local.".equals(event.getType()))
					{
						server.setPort(51408);
					}
					else
					{
						server.setPort(info.getPort());
					}
					server.setEnabled(true);
					server.setType(SourceType.WMC);
			
					// This blocks until sendSync returns, on the resolving thread.
					if (verifyWmcServer(server) == true)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (withdrawnServices.contains(service) || latestEvents.get(service) != since) return;
								// With (false, true) only discovered servers are compared, so a
								// host and port found under both service types is listed once.
								if (isUnique(server.getHost(), server.getPort(), false, true) == true)
								{
									wmcServers.add(server);
									serverServices.put(server, event.getType());
									// Only a server from the data service marks the WhsManager
									// instance as having a server available.
									if ("_mymoviesdata._tcp.local.".equals(event.getType())) whs.WhsManager.getInstance().setServerAvailable(true);
								}
								// Listeners are told even when the server was a duplicate and was
								// not added.
								notifyTask.run();
							}
						});
					}
				}
			}
		}, "ResolvingService").start();
	}

	public void addDuneBridgePlayer(SearchFilter2 player)
	{
		// Marks the player as a bridge DUNE player before storing it; no duplicate check is made.
		player.setBridge(true);
		player.setType(SourceType.DUNE);
		
		this.duneBridgePlayers.add(player);
		
		saveDuneBridgePlayers();
	}
	
	public void addDunePlayer(SearchFilter2 player)
	{
		player.setBridge(false);
		player.setType(SourceType.DUNE);
		
		this.manualDunePlayers.add(player);
		
		this.saveDunePlayers();
	}

	public void addListener(ChangeListener listener)
	{
		// A listener equal to one already added is ignored, so each listener is notified once per
		// change.
		for (ChangeListener l : listeners)
		{
			if (l.equals(listener))
			{
				return;
			}
		}	
		listeners.add(listener);
	}

	public void addManualWmcServer(Record server)
	{
		server.setType(SourceType.WMC);
		this.manualWmcServers.add(server);
		
		this.saveManualWmcServers();
	}

	public void addManualXbmcPlayer(SearchFilter2 player)
	{
		player.setType(SourceType.XBMC);
		this.manualXbmcPlayers.add(player);
		
		this.saveManualXbmcPlayers();
	}

	public boolean isAllowed(SearchFilter2 result)
	{
		// Rejects every result.
		return false;
	}

	/**
	 * Discovered results are dropped, so they stay empty until discovery reports services again: a
	 * resolve still running ends after its service's last event and adds nothing.
	 */
	public void stop()
	{
		// an open still under way is closed when it ends, not taken
		this.opening = null;
		// stopLookup releases the lock and closes discovery, so a later resumeLookup opens a new
		// instance.
		this.stopLookup();
		
		this.wmcServers.clear();
		this.discoveredXbmcPlayers.clear();
		// Cleared together with wmcServers so that the identity map keeps no dropped records.
		this.serverServices.clear();
		this.withdrawnServices.clear();
		this.latestEvents.clear();
	}

	public void resumeLookup()
	{
		// If an open is already running, initJmdns returns at once, and that open starts the
		// lookup itself when automatic detection is on.
		if (this.isJmdnsCreated() == false)
		{
			// once open, discovery starts the lookup itself (autodetect path in initJmdns)
			this.initJmdns();
			return;
		}
		
		this.startLookup();
	}

	/**
	 * The order is manual WMC, manual Dune, manual XBMC, bridge players, discovered WMC servers,
	 * then discovered XBMC players that no manual player has the address of.
	 */
	public List getAllPlayers()
	{
		ArrayList retVal = new ArrayList();
		for (MediaSource m : this.manualWmcServers)
		{
			retVal.add(m);
		}
		
		for (MediaSource m : this.manualDunePlayers)
		{
			retVal.add(m);
		}
		
		for (MediaSource m : this.manualXbmcPlayers)
		{
			retVal.add(m);
		}
		
		for (MediaSource m : this.duneBridgePlayers)
		{
			retVal.add(m);
		}
		
		for (Record server: wmcServers)
		{
			// With (true, false) only manual servers are compared, so a discovered server with a
			// manual server's host and port is left out.
			if (isUnique(server.getHost(), server.getPort(), true, false) == true)
			{
				retVal.add(server);
			}
		}
		
		for (SearchFilter2 player : discoveredXbmcPlayers)
		{
			boolean manual = false;
			for (SearchFilter2 m : this.manualXbmcPlayers)
			{
				manual |= player.getTitle().equals(m.getTitle());
			}
			if (!manual)
			{
				retVal.add(player);
			}
		}
		
		return Collections.unmodifiableList(retVal);
	}

	public RemoteConnection getRemote(MediaSource player) 
	{
		// Creates the connection the first time for each player, chosen by type; WMC players must
		// be Records and XBMC or DUNE players SearchFilter2s, or the cast throws. A type with no
		// case gets no entry, and null is returned.
		if (remotes.containsKey(player) == false)
		{
			if (player.getType() == SourceType.WMC)
			{
				remotes.put(player, new MyMoviesRemoteConnection((Record)player));
			}
			else if (player.getType() == SourceType.XBMC)
			{
				// XBMC connections take the activity passed to start.
				remotes.put(player, new XbmcRemoteConnection(this.activity, (SearchFilter2)player));
			}
			else if (player.getType() == SourceType.DUNE)
			{
				remotes.put(player, new BridgeRemoteConnection((SearchFilter2)player));
			}
		}
	
		return remotes.get(player);
	}

	public List<Record> getWmcServers()
	{
    	// Live read-only view that changes on the handler's thread, so read it there.
    	return Collections.unmodifiableList(wmcServers);
	}
	
	public List<SearchFilter2> getDiscoveredXbmcPlayers()
	{
		return Collections.unmodifiableList(discoveredXbmcPlayers);
	}
}
