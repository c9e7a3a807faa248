/*
 * Runs the client side of a twincode inbound service over an XMPP connection using Smack packets.
 * Each public request method checks that the service is on, builds a SET TwincodeInboundIq
 * addressed to serviceJid with the caller's requestId and an action string, and sends it. Replies
 * reach the packet listener, which is registered only while connected, and are dispatched by
 * action name to notify methods. Those methods update an in-memory map of twincode entries and the
 * SQLite store, then tell the registered observers. The map is read and written only inside
 * synchronized(this), while database calls and observer callbacks run outside the lock.
 */
package org.evroren.device.android.evroren.storage.inbound;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.TwincodeInboundService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.twincode.TwincodeIqProvider;
import org.evroren.device.android.evroren.property.ConfigElementList;
import org.evroren.device.android.evroren.property.ConfigValue;
import org.evroren.device.android.evroren.property.StringProperty;
import org.evroren.device.android.evroren.property.XmlValue;

//
// Class TwincodeInboundServiceImpl
//

public class TwincodeInboundServiceImpl extends AbstractService  implements TwincodeInboundService {

	//
	// Private Members
	//
	
	public static final String serviceName = SERVICE_NAMES[BaseService.BaseServiceId.TWINCODE_INBOUND_SERVICE_ID.ordinal()];
	
	/**
	 * Built once in the constructor from serviceName and the domain, and used as the destination
	 * of every outgoing IQ.
	 */
	private final String serviceJid;
	/**
	 * Together with packetListener, this is created in the constructor, attached to the connection
	 * in onConnect and detached in onDisconnect.
	 */
	private PacketFilter packetFilter;
	private PacketListener packetListener;
	
	/**
	 * Its table is created, upgraded or ensured from the database lifecycle hooks below. Reads and
	 * writes go through it outside the map lock.
	 */
	private TwincodeInboundStore database;
	/**
	 * Cache keyed by twincode id. Every get, put and remove, and the refresh-timestamp changes
	 * made by touch and evict, happen inside synchronized(this).
	 */
	private HashMap<UUID, TwincodeInboundEntry> twincodes;
	
	//
	// Constructor
	//
	
	public TwincodeInboundServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {
		super(evrorenImpl, connection);
		
		// A default configuration object is installed at construction time. configure later
		// installs a fresh one again.
		setConfiguration(new TwincodeInboundServiceConfiguration());
		database = new TwincodeInboundStore();
		serviceJid = serviceName + "." + evrorenImpl.getDomain();
		twincodes = new HashMap<UUID, TwincodeInboundEntry>();

		// Only TwincodeInboundIq packets pass, which is why the cast in processPacket cannot fail.
		packetFilter = new PacketFilter() {

			@Override
			public boolean accept(Packet packet) {
				return (packet instanceof TwincodeInboundIq);
			}

		};
		
		// Dispatches each reply by its action string. An action that matches none of the branches
		// is ignored, with no callback.
		packetListener = new PacketListener() {
			
			@Override
			public void processPacket(Packet packet) {
				TwincodeInboundIq iq = (TwincodeInboundIq)packet;
				
				String action = iq.getAction();
				final long requestId = iq.getRequestId();
				
				// The error code and parameter are read again for each observer. Each observer
				// then gets its own Runnable on the observer executor. The cache is not touched.
				if ("evroren:twincode:inbound:on-error".equals(action)) {
					for (final BaseService.ServiceObserver observer : getObservers()) {
						final EvrorenException.ErrorCode code = iq.getErrorCode("code");
						final String parameter = iq.getString("parameter");
						evroren.getObserverExecutor().execute(new Runnable() {
							@Override
							public void run() {
								((TwincodeInboundService.ServiceObserver) observer).onError(requestId, code, parameter);
							}
						});
					}
					
				} else if ("evroren:twincode:inbound:on-get-twincode".equals(action)) {
					// With status 2 only the id and modification date are read, and touchTwincode
					// refreshes the cached entry if the dates match. No observer is told in that
					// case, and if nothing is cached the reply has no effect. Any other status
					// carries a full twincode, which is parsed and passed on.
					if (iq.getStatus() == 2) {
						UUID id = iq.getUUID("id");
						long modificationDate = iq.getLong("modification-date");
						
						touchTwincode(id, modificationDate);
						
					} else {
						notifyGetTwincode(requestId, parseTwincode(iq));
					}

				} else if ("evroren:twincode:inbound:on-refresh-twincode".equals(action)) {
					// Same split as the get-twincode reply, but routed to touchRefreshedTwincode
					// and notifyRefreshTwincode.
					if (iq.getStatus() == 2) {
						UUID id = iq.getUUID("id");
						long modificationDate = iq.getLong("modification-date");
						
						touchRefreshedTwincode(id, modificationDate);
						
					} else {
						notifyRefreshTwincode(requestId, parseTwincode(iq));
					}
					
				} else if ("evroren:twincode:inbound:on-deploy-twincode".equals(action)) {
					// Deploy replies carry only the id. The cache is left as is.
					UUID id = iq.getUUID("id");
					
					notifyDeployTwincode(requestId, id);
					
				} else if ("evroren:twincode:inbound:on-undeploy-twincode".equals(action)) {
					// The undeploy handler removes the entry from both the cache and the database
					// before observers are notified.
					UUID id = iq.getUUID("id");
					
					notifyUndeployTwincode(requestId, id);
					
				} else if ("evroren:twincode:inbound:on-update-twincode".equals(action)) {
					// Update replies are always parsed in full, with no status check.
					notifyUpdateTwincode(requestId, parseTwincode(iq));
					
				} else if ("evroren:twincode:inbound:on-bind-twincode".equals(action)) {
					// Unlike most replies, bind notifications reach observers directly on the
					// thread running this listener.
					UUID id = iq.getUUID("id");
					
					notifyBindTwincode(requestId, id);
					
				} else if ("evroren:twincode:inbound:on-unbind-twincode".equals(action)) {
					UUID id = iq.getUUID("id");
					
					notifyUnbindTwincode(requestId, id);
					
				} else if ("evroren:twincode:outbound:on-invoke-twincode".equals(action)) {
					// This branch matches an outbound-prefixed action, and the invoked subject is
					// read from the IQ's "action" attribute.
					UUID twincodeId = iq.getUUID("id");
					UUID invocationId = iq.getUUID("invocation-id");
					String subject = iq.getString("action");
					
					List attributes = new ArrayList();
					XmlValue element = iq.getElement("attributes");
					
					// Attributes are parsed the same way as in parseTwincode. A hidden value
					// becomes a String or Bitmap attribute depending on its type, and other types
					// are dropped. An empty value becomes a name-only ValueAttribute. A value that
					// is neither is skipped.
					if (element != null && element.isReadOnly()) {
				        for (XmlValue value: (List<XmlValue>) ((ConfigElementList) element).getElements()) {
				        	if (value.isHidden()) {
				        		ConfigValue v = (ConfigValue) value;
				        		if ("string".equals(v.getType())) {
				        			attributes.add(new BaseService.StringAttribute(v.getName(), v.getStringValue()));
				        			
				        		} else if ("bitmap".equals(v.getType())) {
					        		attributes.add(new BaseService.BitmapAttribute(v.getName(), v.getBitmap()));
				        		}

				        	} else if (value.isEmpty()) {
				        		attributes.add(new BaseService.ValueAttribute(value.getName()));
				        	}
				        }
					}
					
					notifyInvokeTwincode(requestId, invocationId, twincodeId, subject, attributes);
					
				} else if ("evroren:twincode:inbound:on-acknowledge-invocation".equals(action)) {
					notifyAcknowledgeInvocation(requestId);
					
				} else if ("evroren:twincode:inbound:on-trigger-pending-invocations".equals(action)) {
					notifyTriggerPendingInvocations(requestId);

				}
			}
		};
	}
	
	/**
	 * A TwincodeInboundServiceConfiguration argument enables the service. In that case a new
	 * default configuration is installed, and only serviceOn and cacheExpireTimeout are copied
	 * from the argument. Null or any other configuration type disables the service.
	 */
	public void configure(BaseService.ServiceConfiguration configuration) {
		
		if (configuration != null && configuration instanceof TwincodeInboundServiceConfiguration) {
			setConfiguration(new TwincodeInboundServiceConfiguration());
			
			setServiceOn(configuration.serviceOn);
			setEnabled(true);
			setCacheExpireTimeout(configuration.cacheExpireTimeout);
			
		} else {
			setEnabled(false);
		}
	}

	//
	// Override AbstractService methods
	//
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		TwincodeIqProvider.register();
	}
	
	@Override
	public void onConnect() {
		super.onConnect();
		
		// The listener is registered only between onConnect and onDisconnect. Replies arriving outside
		// that window are not dispatched by this service.
		connection.addPacketListener(packetListener, packetFilter);
	}
	
	@Override
	public void onDisconnect() {
		super.onDisconnect();
		
		// Once the listener is removed, replies that arrive are no longer dispatched to observers
		// or the cache.
		connection.removePacketListener(packetListener);
	}
	
	@Override
	public void onCreateDatabase(SQLiteDatabase db) {
		super.onCreateDatabase(db);
		
		// The twincode table is created alongside whatever the base class creates.
		database.createTable(db);
	}
	
	@Override
	public void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgradeDatabase(db, oldVersion, newVersion);
		
		// The store gets both version numbers and applies its own upgrade steps.
		database.upgrade(db, oldVersion, newVersion);
	}
	
	@Override
	public void onOpenDatabase(SQLiteDatabase db) {
		
		// Runs on every open, so the table is present even when the database already existed
		// without it.
		database.ensureTable(db);
	}
		
	//
	// Implement TwincodeInboundService methods
	//
	
	@Override
	public void getTwincode(final long requestId, final UUID twincodeId) {

        // When the service is off, the call returns without sending anything and without any
        // observer callback for this requestId.
        if (!isServiceOn()) {
            return;
        }
		
		TwincodeInboundEntry entry;
		
		//
		// Look if the Twincode is in our twincodes list. Use it immediately to inform the caller.
		//

		synchronized (this) {
			// A cache hit skips the database read entirely.
			entry = twincodes.get(twincodeId);
		}
		// The database is read outside the lock. An entry stored meanwhile, by another caller or
		// a reply, is newer than the database copy and stays.
		if (entry == null) {
			// Falls back to the stored copy on a cache miss. A stored entry is then put into the
			// map so later calls find it without the database.
			entry = database.getTwincode(twincodeId);
			if (entry != null) {
				synchronized (this) {
					if (twincodes.get(twincodeId) == null) {
						twincodes.put(entry.getId(), entry);
					} else {
						entry = twincodes.get(twincodeId);
					}
				}
			}
		}
		
		// Stays 0 when the twincode is neither cached nor stored. That 0 is sent as the
		// modification date of a plain get-twincode request.
		long modificationDate = 0;
		if (entry != null) {
			modificationDate = entry.getModificationDate();
			// A known entry is reported at once, synchronously on the caller's thread rather than
			// through the observer executor. If a request is still sent afterwards, a changed
			// reply leads to a second onGetTwincode for the same requestId.
			final TwincodeInboundEntry.TwincodeInboundSnapshot snapshot = new TwincodeInboundEntry.TwincodeInboundSnapshot(entry);
			for (final BaseService.ServiceObserver observer : getObservers()) {
				((TwincodeInboundService.ServiceObserver)observer).onGetTwincode(requestId, snapshot);
			}
			
			// Stop now if the entry was refreshed after the last eviction and is still within the cache timeout.
			if (entry.getRefreshTimestamp() >= getEvictTime()) {
				// Both sides are System.nanoTime values, so the cache timeout must be in
				// nanoseconds. Example: the evict time is 100, the refresh timestamp is 150 and
				// the timeout is 50. At now = 180 the checks give 150 >= 100 and 30 < 50, so the
				// method returns without a request. At now = 210 the difference is 60, so a
				// refresh is sent.
				if (System.nanoTime() - entry.getRefreshTimestamp() < getCacheExpireTimeout()) {
					return;
				}
			}
		}

        //
        // Build the get-twincode or refresh-twincode IQ and send it.
        //

        TwincodeInboundIq iq = new TwincodeInboundIq();
        iq.setPacketID(Packet.nextID());
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
        iq.setFrom(evroren.getJid());
        iq.setTo(serviceJid);
        iq.setRequestId(requestId);
        // A known entry triggers a refresh request carrying its modification date. The reply
        // handler compares that date against the cache when the status is 2.
        iq.setAction(entry != null ? "evroren:twincode:inbound:refresh-twincode" :
                "evroren:twincode:inbound:get-twincode");
        iq.setAttribute("id", twincodeId);
        iq.setAttribute("modification-date", Long.valueOf(modificationDate));
        
        sendPacket(requestId, iq);
	}
	
	@Override
	public void refreshTwincode(final long requestId, final UUID twincodeId) {

        if (!isServiceOn()) {
            return;
        }
		
		TwincodeInboundEntry entry;
		
		//
		// Look if the Twincode is in our twincodes list.
		//

		synchronized (this) {
			entry = twincodes.get(twincodeId);
		}
		// Uses the same cache-then-database lookup as getTwincode. It reports nothing up front and
		// skips the freshness check, so a refresh request is always sent while the service is on.
		if (entry == null) {
			entry = database.getTwincode(twincodeId);
			if (entry != null) {
				synchronized (this) {
					if (twincodes.get(twincodeId) == null) {
						twincodes.put(entry.getId(), entry);
					} else {
						entry = twincodes.get(twincodeId);
					}
				}
			}
		}
		
		// An unknown twincode is refreshed with modification date 0.
		long modificationDate = 0;
		if (entry != null) {
			modificationDate = entry.getModificationDate();
		}

        //
        // Build the refresh-twincode IQ and send it.
        //

        TwincodeInboundIq iq = new TwincodeInboundIq();
        iq.setPacketID(Packet.nextID());
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
        iq.setFrom(evroren.getJid());
        iq.setTo(serviceJid);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:inbound:refresh-twincode");
        iq.setAttribute("id", twincodeId);
        iq.setAttribute("modification-date", Long.valueOf(modificationDate));

        sendPacket(requestId, iq);
	}

	@Override
	public void deployTwincode(final long requestId, final UUID twincodeId) {

        if (!isServiceOn()) {
            return;
        }
		
        //
        // Build the deploy-twincode IQ and send it.
        //

        TwincodeInboundIq iq = new TwincodeInboundIq();
        iq.setPacketID(Packet.nextID());
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
        iq.setFrom(evroren.getJid());
        iq.setTo(serviceJid);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:inbound:deploy-twincode");
        iq.setAttribute("id", twincodeId);
        
        sendPacket(requestId, iq);
	}
	
	@Override
	public void undeployTwincode(final long requestId, final UUID twincodeId) {

        if (!isServiceOn()) {
            return;
        }
		
        //
        // Build the undeploy-twincode IQ and send it.
        //

        TwincodeInboundIq iq = new TwincodeInboundIq();
        iq.setPacketID(Packet.nextID());
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
        iq.setFrom(evroren.getJid());
        iq.setTo(serviceJid);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:inbound:undeploy-twincode");
        iq.setAttribute("id", twincodeId);

        sendPacket(requestId, iq);
	}

	@Override
	public void updateTwincode(final long requestId, final UUID twincodeId, List attributes, List removedAttributes) {

        if (!isServiceOn()) {
            return;
        }
		
        //
        // Build the update-twincode IQ and send it.
        //

        TwincodeInboundIq iq = new TwincodeInboundIq();
        iq.setPacketID(Packet.nextID());
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
        iq.setFrom(evroren.getJid());
        iq.setTo(serviceJid);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:inbound:update-twincode");
        iq.setAttribute("id", twincodeId);
        // Every update request carries both elements. With removedAttributes null, the
        // delete-attribute-names element is still added, just empty.
        ConfigElementList element = new ConfigElementList("attributes");
        element.addAttributes(attributes);
        iq.addElement(element);
        ConfigElementList removedElement = new ConfigElementList("delete-attribute-names");
        if (removedAttributes != null) {
            // Each removed item is cast to String, so a list holding anything else throws
            // ClassCastException before any packet is sent.
            for (Iterator iterator = removedAttributes.iterator(); iterator.hasNext(); ) {
                removedElement.add(new StringProperty(null, (String) iterator.next()));
            }
        }
        iq.addElement(removedElement);

        sendPacket(requestId, iq);
	}

	@Override
	public void bindTwincode(final long requestId, final UUID twincodeId) {

        if (!isServiceOn()) {
            return;
        }
		
        //
        // Build the bind-twincode IQ and send it.
        //

        TwincodeInboundIq iq = new TwincodeInboundIq();
        iq.setPacketID(Packet.nextID());
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
        iq.setFrom(evroren.getJid());
        iq.setTo(serviceJid);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:inbound:bind-twincode");
        iq.setAttribute("id", twincodeId);

        sendPacket(requestId, iq);
	}
	
	@Override
	public void unbindTwincode(final long requestId, final UUID twincodeId) {

        if (!isServiceOn()) {
            return;
        }
		
        //
        // Build the unbind-twincode IQ and send it.
        //

        TwincodeInboundIq iq = new TwincodeInboundIq();
        iq.setPacketID(Packet.nextID());
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
        iq.setFrom(evroren.getJid());
        iq.setTo(serviceJid);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:inbound:unbind-twincode");
        iq.setAttribute("id", twincodeId);

        sendPacket(requestId, iq);
	}
	
	@Override
	public void acknowledgeInvocation(final long requestId, final UUID invocationId) {

        if (!isServiceOn()) {
            return;
        }

        //
        // Build the acknowledge-invocation IQ and send it.
        //

        TwincodeInboundIq iq = new TwincodeInboundIq();
        iq.setPacketID(Packet.nextID());
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
        iq.setFrom(evroren.getJid());
        iq.setTo(serviceJid);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:inbound:acknowledge-invocation");
        // This request identifies the invocation, not a twincode, so it has no "id" attribute.
        iq.setAttribute("invocation-id", invocationId);

        sendPacket(requestId, iq);
	}

	@Override
	public void triggerPendingInvocations(final long requestId) {

        if (!isServiceOn()) {
            return;
        }

        //
        // Build the trigger-pending-invocations IQ and send it.
        //

        TwincodeInboundIq iq = new TwincodeInboundIq();
        iq.setPacketID(Packet.nextID());
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
        iq.setFrom(evroren.getJid());
        iq.setTo(serviceJid);
        iq.setRequestId(requestId);
        // This request carries only the requestId and action, with no id of any kind.
        iq.setAction("evroren:twincode:inbound:trigger-pending-invocations");

        sendPacket(requestId, iq);
	}

	@Override
	public void evictTwincode(final UUID twincodeId) {

		synchronized (this) {
			TwincodeInboundEntry entry = twincodes.get(twincodeId);
			if (entry != null) {
				// Only the cached entry's refresh timestamp is cleared. The entry stays in the map
				// and in the database, and an id that is not cached is ignored.
				entry.setRefreshTimestamp(0L);
			}
		}
	}
	
	@Override
	public void evictAll() {
		
		// Records the current nanoTime as the evict time that getTwincode compares refresh
		// timestamps against. An entry last refreshed before this moment fails that comparison, so
		// its next get sends a refresh even though it is still reported from the cache.
		setEvictTime(System.nanoTime());
	}
	
	//
	// Private Methods
	//
	
	private TwincodeInboundEntry parseTwincode(TwincodeInboundIq iq) {
		
		// The reply's id and modification date become the new entry's identity and version.
		UUID twincodeId = iq.getUUID("id");
		long modificationDate = iq.getLong("modification-date");
		
		List attributes = new ArrayList();
		XmlValue element = iq.getElement("attributes");
		// Same attribute filtering as in the invoke branch of the listener. A missing attributes
		// element, or one that fails isReadOnly, yields an empty attribute list.
		if (element != null && element.isReadOnly()) {
	        for (XmlValue value: (List<XmlValue>) ((ConfigElementList) element).getElements()) {
	        	if (value.isHidden()) {
	        		ConfigValue v = (ConfigValue) value;
	        		if ("string".equals(v.getType())) {
	        			attributes.add(new BaseService.StringAttribute(v.getName(), v.getStringValue()));
	        			
	        		} else if ("bitmap".equals(v.getType())) {
		        		attributes.add(new BaseService.BitmapAttribute(v.getName(), v.getBitmap()));
	        		}

	        	} else if (value.isEmpty()) {
	        		attributes.add(new BaseService.ValueAttribute(value.getName()));
	        	}
	        }
		}
		
		// The entry is stamped with System.nanoTime() at parse time, the same clock used by
		// getTwincode's freshness check.
		return new TwincodeInboundEntry(twincodeId, modificationDate, System.nanoTime(), attributes);
	}
	
	private void touchTwincode(UUID twincodeId, long modificationDate) {
				
		synchronized (this) {
			TwincodeInboundEntry entry = twincodes.get(twincodeId);
			if (entry != null) {
				// Only a matching modification date refreshes the timestamp. Example: the cached
				// date is 5 and the reply says 7. The entry is left untouched, so once the timeout
				// passes, the next getTwincode asks the server again.
				if (entry.getModificationDate() == modificationDate) {
					//
					// The entry has not changed.  Update the timestamp to keep it in the cache.
					//
					entry.setRefreshTimestamp(System.nanoTime());
				}
			}
		}
	}
	
	/**
	 * The new entry replaces the cached one unconditionally. The previous entry is kept only to
	 * decide, through equals, whether to save and notify.
	 */
	private void notifyGetTwincode(final long requestId, TwincodeInboundEntry entry) {
				
		TwincodeInboundEntry previousEntry = null;
		synchronized (this) {
			previousEntry = twincodes.get(entry.getId());
			twincodes.put(entry.getId(), entry);
		}
		
		//
		// Only notify the observers if one of the twincode attributes has changed or is new
		//
		if (previousEntry == null || !previousEntry.equals(entry)) {
			// Saving and notifying happen outside the lock, so the map already holds the new entry
			// when observers see its snapshot.
			database.saveTwincode(entry);
			
			final TwincodeInboundEntry.TwincodeInboundSnapshot snapshot = new TwincodeInboundEntry.TwincodeInboundSnapshot(entry);
			for (final BaseService.ServiceObserver observer : getObservers()) {
				evroren.getObserverExecutor().execute(new Runnable() {
					@Override
					public void run() {
						((TwincodeInboundService.ServiceObserver) observer).onGetTwincode(requestId, snapshot);
					}
				});
			}
		} else {
			// For an unchanged entry, observers are not notified. Its refresh timestamp is reset
			// to now, provided the entry just stored still carries this modification date.
			touchTwincode(entry.getId(), entry.getModificationDate());
		}
		
	}
	
	/**
	 * Same body as touchTwincode, reached from refresh-twincode replies with status 2.
	 */
	private void touchRefreshedTwincode(UUID twincodeId, long modificationDate) {
		
		synchronized (this) {
			TwincodeInboundEntry entry = twincodes.get(twincodeId);
			if (entry != null) {
				if (entry.getModificationDate() == modificationDate) {
					//
					// The entry has not changed.  Update the timestamp to keep it in the cache.
					//
					entry.setRefreshTimestamp(System.nanoTime());
				}
			}
		}
	}
	
	/**
	 * Follows the notifyGetTwincode flow, but changed entries are reported through
	 * onRefreshTwincode.
	 */
	private void notifyRefreshTwincode(final long requestId, TwincodeInboundEntry entry) {
				
		TwincodeInboundEntry previousEntry = null;
		synchronized (this) {
			previousEntry = twincodes.get(entry.getId());
			twincodes.put(entry.getId(), entry);
		}
		
		//
		// Only notify the observers if one of the twincode attributes has changed or is new
		//
		if (previousEntry == null || !previousEntry.equals(entry)) {
			database.saveTwincode(entry);
			
			final TwincodeInboundEntry.TwincodeInboundSnapshot snapshot = new TwincodeInboundEntry.TwincodeInboundSnapshot(entry);
			for (final BaseService.ServiceObserver observer : getObservers()) {
				evroren.getObserverExecutor().execute(new Runnable() {
					@Override
					public void run() {
						((TwincodeInboundService.ServiceObserver) observer).onRefreshTwincode(requestId, snapshot);
					}
				});
			}
		} else {
			touchRefreshedTwincode(entry.getId(), entry.getModificationDate());
		}
	}
	
	/**
	 * Deploy changes nothing in the cache or the database. It only relays the id to observers.
	 */
	private void notifyDeployTwincode(final long requestId, final UUID twincodeId) {

		for (final BaseService.ServiceObserver observer : getObservers()) {
			evroren.getObserverExecutor().execute(new Runnable() {
				@Override
				public void run() {
					((TwincodeInboundService.ServiceObserver) observer).onDeployTwincode(requestId, twincodeId);
				}
			});
		}
	}

	/**
	 * The map entry is removed under the lock and the database row is deleted outside it.
	 * Observers are notified only after both steps.
	 */
	private void notifyUndeployTwincode(final long requestId, final UUID twincodeId) {
				
		synchronized (this) {
			twincodes.remove(twincodeId);
		}
		database.deleteTwincode(twincodeId);
		
		for (final BaseService.ServiceObserver observer : getObservers()) {
			evroren.getObserverExecutor().execute(new Runnable() {
				@Override
				public void run() {
					((TwincodeInboundService.ServiceObserver) observer).onUndeployTwincode(requestId, twincodeId);
				}
			});
		}
	}
	
	/**
	 * Differs from notifyGetTwincode in writing through database.updateTwincode instead of
	 * saveTwincode, and in calling onUpdateTwincode.
	 */
	private void notifyUpdateTwincode(final long requestId, TwincodeInboundEntry entry) {
				
		TwincodeInboundEntry previousEntry = null;
		synchronized (this) {
			previousEntry = twincodes.get(entry.getId());
			twincodes.put(entry.getId(), entry);
		}
		
		//
		// Only notify the observers if one of the twincode attributes has changed or is new
		//
		if (previousEntry == null || !previousEntry.equals(entry)) {
			// Runs only when the entry is new or differs from the previous one. An equal update
			// only touches the refresh timestamp below.
			database.updateTwincode(entry);
			
			final TwincodeInboundEntry.TwincodeInboundSnapshot snapshot = new TwincodeInboundEntry.TwincodeInboundSnapshot(entry);
			for (final BaseService.ServiceObserver observer : getObservers()) {
				evroren.getObserverExecutor().execute(new Runnable() {
					@Override
					public void run() {
						((TwincodeInboundService.ServiceObserver) observer).onUpdateTwincode(requestId, snapshot);
					}
				});
			}
		} else {
			touchTwincode(entry.getId(), entry.getModificationDate());
		}
	}
	
	/**
	 * Observers are called in the loop itself, not through the observer executor, so processPacket
	 * does not return until each has finished.
	 */
	private void notifyBindTwincode(final long requestId, final UUID twincodeId) {
		
		for (final BaseService.ServiceObserver observer : getObservers()) {
			((TwincodeInboundService.ServiceObserver) observer).onBindTwincode(requestId, twincodeId);
		}
	}
	
	/**
	 * Unbind does not touch the cache or the database. It only relays the id through the executor.
	 */
	final void notifyUnbindTwincode(final long requestId, final UUID twincodeId) {
				
		for (final BaseService.ServiceObserver observer : getObservers()) {
			evroren.getObserverExecutor().execute(new Runnable() {
				@Override
				public void run() {
					((TwincodeInboundService.ServiceObserver) observer).onUnbindTwincode(requestId, twincodeId);
				}
			});
		}
	}
	
	/**
	 * The same attributes list instance is handed to every observer.
	 */
	final void notifyInvokeTwincode(final long requestId, final UUID invocationId, final UUID twincodeId, final String action, final List attributes) {
		
		for (final BaseService.ServiceObserver observer : getObservers()) {
			evroren.getObserverExecutor().execute(new Runnable() {
				@Override
				public void run() {
					((TwincodeInboundService.ServiceObserver) observer).onInvokeTwincode(requestId, invocationId, twincodeId, action, attributes);
				}
			});
		}
	}
	
	/**
	 * Only the requestId is relayed. The acknowledge reply is not parsed for any other data.
	 */
	final void notifyAcknowledgeInvocation(final long requestId) {
				
		for (final BaseService.ServiceObserver observer : getObservers()) {
			evroren.getObserverExecutor().execute(new Runnable() {
				@Override
				public void run() {
					((TwincodeInboundService.ServiceObserver) observer).onAcknowledgeInvocation(requestId);
				}
			});
		}
	}
	
	/**
	 * Only the requestId is relayed, through the observer executor like the other reply
	 * notifications.
	 */
	final void notifyTriggerPendingInvocations(final long requestId) {
				
		for (final BaseService.ServiceObserver observer : getObservers()) {
			evroren.getObserverExecutor().execute(new Runnable() {
				@Override
				public void run() {
					((TwincodeInboundService.ServiceObserver) observer).onTriggerPendingInvocations(requestId);
				}
			});
		}
	}
}
