/*
 * Routes each incoming switch packet to the service by its action string. Errors go straight to
 * the observers. Get and refresh replies either refresh the time stamp of the cached entry or
 * replace it, depending on status. Deploy, undeploy and update replies go to the matching service
 * method, and any other action is dropped without effect.
 */
package org.evroren.device.android.evroren.twincodeswitch;

import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.evroren.device.android.evroren.EvrorenException.ErrorCode;
import org.evroren.device.android.evroren.BaseService.ServiceObserver;
import org.evroren.device.android.evroren.TwincodeSwitchService.SwitchObserver;

class TwincodeSwitchPacketListener implements PacketListener {

	final TwincodeSwitchServiceImpl service;

	TwincodeSwitchPacketListener(TwincodeSwitchServiceImpl service) {
		this.service = service;
	}

	//
	// PacketListener Methods
	//

	@Override
	public void processPacket(Packet packet) {
		// The cast depends on the service's packet filter, which only lets TwincodeSwitchPacket
		// instances reach this listener.
		TwincodeSwitchPacket twincodeSwitchPacket = (TwincodeSwitchPacket) packet;
		String action = twincodeSwitchPacket.getAction();
		final long requestId = twincodeSwitchPacket.getRequestId();

		if ("evroren:twincode:switch:on-error".equals(action)) {
			List<ServiceObserver> serviceObservers = service.getObservers();
			
			// Each observer gets its own task on the observer executor, so observer code does not
			// run on the packet thread. The cast requires every registered observer to be a
			// SwitchObserver.
			for (final ServiceObserver serviceObserver : serviceObservers) {
				// Read inside the loop, so when there are no observers the error fields are never
				// read.
				final ErrorCode errorCode = twincodeSwitchPacket.getErrorCode("code");
				final String errorParameter = twincodeSwitchPacket.getString("parameter");
				service.evroren.getObserverExecutor().execute(new Runnable() {
					@Override
					public void run() {
						((SwitchObserver) serviceObserver).onError(requestId, errorCode, errorParameter);
					}
				});
			}

		} else if ("evroren:twincode:switch:on-get-twincode".equals(action)) {
			// Status 2: only the id and the modification date are sent
			if (twincodeSwitchPacket.getStatus() == 2) {
				UUID switchId = twincodeSwitchPacket.getUUID("id");
				long modificationDate = twincodeSwitchPacket.getLong("modification-date");

				service.touchGotSwitch(switchId, modificationDate);

			} else {
				// The full reply is parsed and passed to the service, which compares it with the
				// cached copy before storing or notifying.
				service.updateGotSwitch(requestId, service.parseTwincodeSwitch(twincodeSwitchPacket));
			}

		}  else if ("evroren:twincode:switch:on-refresh-twincode".equals(action)) {
			// Status 2 is the same short form as for get: the time stamp is refreshed only when
			// the cached modification date matches.
			if (twincodeSwitchPacket.getStatus() == 2) {
				UUID switchId = twincodeSwitchPacket.getUUID("id");
				long modificationDate = twincodeSwitchPacket.getLong("modification-date");

				service.touchRefreshedSwitch(switchId, modificationDate);

			} else {
				TwincodeSwitch twincodeSwitch = service.parseTwincodeSwitch(twincodeSwitchPacket);

				service.updateRefreshedSwitch(requestId, twincodeSwitch);
			}

		} else if ("evroren:twincode:switch:on-deploy-twincode".equals(action)) {
			UUID uuid = twincodeSwitchPacket.getUUID("id");

			// Deploy only forwards the id to observers; the cache and the store are left as they
			// are.
			service.notifyDeployed(requestId, uuid);

		} else if ("evroren:twincode:switch:on-undeploy-twincode".equals(action)) {
			UUID uuid = twincodeSwitchPacket.getUUID("id");

			service.notifyUndeployed(requestId, uuid);

		} else if ("evroren:twincode:switch:on-update-twincode".equals(action)) {
			TwincodeSwitch twincodeSwitch = service.parseTwincodeSwitch(twincodeSwitchPacket);

			service.updateChangedSwitch(requestId, twincodeSwitch);
		}
	}
}
