/*
 * Implements the management service over the XMPP connection. The constructor fixes the server
 * address and configure enables the service. onCreate registers the ManagementIq provider and
 * builds the reply filter and listener, which onConnect and onDisconnect attach and detach, so
 * onCreate must run before the first onConnect. Requests are ManagementIq packets built by
 * newRequest and sent through AbstractService.sendPacket. A validate-configuration reply turns
 * validConfiguration on and any error reply turns it off; both are relayed to observers on the
 * observer executor.
 */
package org.evroren.device.android.evroren.management;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.ManagementService;
import org.evroren.device.android.evroren.property.ConfigElementList;

/**
 * Management service: validates the application's configuration with the management server and
 * sends it feedback, problem reports and events. Replies come back as ManagementIq with the action
 * of the request prefixed by "on-".
 */
public class ManagementServiceImpl extends AbstractService implements ManagementService {

    /**
     * Ordinal 4 in SERVICE_NAMES, that is "management".
     */
    public static final String managementServiceName = SERVICE_NAMES[BaseService.BaseServiceId.MANAGEMENT_SERVICE_ID.ordinal()];

    /**
     * Fixed at construction from the domain at that time.
     */
    private final String serviceAddress;
    private PacketFilter packetFilter;
    private PacketListener packetListener;
    /**
     * Volatile because the packet listener writes it on the connection's thread while
     * hasValidConfiguration reads it on the caller's.
     */
    private volatile boolean validConfiguration = false;

    public ManagementServiceImpl(EvrorenImpl evroren, Connection connection) {

        super(evroren, connection);

        // Set before configure so getId and getVersion work on a service that is not yet
        // configured.
        setConfiguration(new ManagementServiceConfiguration());
        serviceAddress = managementServiceName + "." + evroren.getDomain();
    }

    public void configure(BaseService.ServiceConfiguration serviceConfiguration) {

        if (serviceConfiguration != null && serviceConfiguration instanceof ManagementServiceConfiguration) {
            // Only serviceOn is taken from the given configuration; the stored one is a new
            // default.
            setConfiguration(new ManagementServiceConfiguration());
            setServiceOn(serviceConfiguration.serviceOn);
            setEnabled(true);

        } else {
            // Any other configuration type, or null, disables the service and leaves its previous
            // configuration in place.
            setEnabled(false);
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        ManagementProvider.register();

        packetFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                // Passes only ManagementIq packets, so the cast in the listener always succeeds.
                return packet instanceof ManagementIq;
            }
        };

        packetListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                ManagementIq iq = (ManagementIq) packet;
                final long requestId = iq.getRequestId();

                // Exact match on the full prefixed action: validate-configuration comes back as
                // "evroren:management:on-validate-configuration".
                if ("evroren:management:on-validate-configuration".equals(iq.getAction())) {
                    // Set before observers are queued, so hasValidConfiguration already returns
                    // true inside onValidateConfiguration.
                    validConfiguration = true;
                    // Every observer on this service must implement
                    // ManagementService.ServiceObserver; any other throws ClassCastException in
                    // its own task.
                    for (final BaseService.ServiceObserver observer : getObservers()) {
                        evroren.getObserverExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                ((ManagementService.ServiceObserver) observer).onValidateConfiguration(requestId);
                            }
                        });
                    }

                } else if ("evroren:management:on-error".equals(iq.getAction())) {
                    // Any error reply clears the flag, including one answering feedback or a
                    // problem report.
                    validConfiguration = false;
                    // Null when the reply has no code, OPERATION_FAILURE when its name is unknown.
                    final EvrorenException.ErrorCode code = iq.getErrorCode("code");
                    final String parameter = iq.getString("parameter");
                    for (final BaseService.ServiceObserver observer : getObservers()) {
                        evroren.getObserverExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                observer.onError(requestId, code, parameter);
                            }
                        });
                    }
                }
                // The replies to feedback, problem reports and events carry nothing.
            }
        };
    }

    @Override
    public void onConnect() {

        super.onConnect();

        // Paired with the removal in onDisconnect, so replies are handled only while connected.
        connection.addPacketListener(packetListener, packetFilter);
    }

    @Override
    public void onDisconnect() {

        super.onDisconnect();

        connection.removePacketListener(packetListener);
    }

    //
    // Implement interface: ManagementService
    //

    @Override
    public void validateConfiguration(long operationId) {

        // The operation id is the request id, so onValidateConfiguration and onError report the
        // same number back.
        sendPacket(operationId, newRequest(operationId, "validate-configuration"));
    }

    @Override
    public boolean hasValidConfiguration() {

        return validConfiguration;
    }

    @Override
    public void sendFeedback(String message) {

        // Request id 0, so a send failure reaches observers as onError with 0, tied to no caller
        // operation.
        ManagementIq iq = newRequest(0, "send-feedback");
        iq.setAttribute("message", message);
        sendPacket(0, iq);
    }

    @Override
    public void sendProblemReport(String message) {

        ManagementIq iq = newRequest(0, "send-problem-report");
        iq.setAttribute("message", message);
        sendPacket(0, iq);
    }

    /**
     * Sends the stack trace. Called from the uncaught-exception handler, so it never throws.
     */
    @Override
    public void sendProblemReport(Throwable throwable) {

        // Everything, Errors included, is swallowed so that nothing escapes back to the handler.
        try {
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));

            ManagementIq iq = newRequest(0, "send-problem-report");
            iq.setAttribute("message", stackTrace.toString());
            if (throwable instanceof EvrorenException && ((EvrorenException) throwable).getErrorCode() != null) {
                // The code goes as the constant name, the form that DirectoryBase.getErrorCode
                // parses back.
                iq.setAttribute("code", ((EvrorenException) throwable).getErrorCode().name());
            }
            sendPacket(0, iq);

        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends the event with its attributes as strings; a null map sends an empty list.
     */
    @Override
    public void logEvent(String logEvent, Map logAttributes) {

        List<BaseService.Attribute> attributes = new ArrayList<BaseService.Attribute>();
        if (logAttributes != null) {
            // Raw map: keys and values go through String.valueOf, so {"screen": "home", "count":
            // 2} gives "screen"="home" and "count"="2", and a null becomes "null". The order
            // follows the map's iteration.
            for (Iterator iterator = logAttributes.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                attributes.add(new BaseService.StringAttribute(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
            }
        }

        // Named "attributes" and added as one child, so the IQ carries the action, the event and
        // this list.
        ConfigElementList list = new ConfigElementList("attributes");
        list.addAttributes(attributes);

        ManagementIq iq = newRequest(0, "log-event");
        iq.setAttribute("event", logEvent);
        iq.addElement(list);
        sendPacket(0, iq);
    }

    //
    // Private methods
    //

    private ManagementIq newRequest(long requestId, String operation) {

        ManagementIq iq = new ManagementIq();
        // A fresh packet id for each request; the listener matches replies by request-id and
        // action, not by this id.
        iq.setPacketID(Packet.nextID());
        iq.setType(IQ.Type.SET);
        iq.setFrom(evroren.getJid());
        iq.setTo(serviceAddress);
        iq.setRequestId(requestId);
        // For example the operation "log-event" gives the action "evroren:management:log-event".
        iq.setAction("evroren:management:" + operation);

        return iq;
    }
}
