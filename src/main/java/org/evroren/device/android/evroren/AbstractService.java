/*
 * Holds the state every Evroren service shares and the plumbing to reach the server. A subclass's
 * configure stores a ServiceConfiguration and sets the enabled and service-on flags; EvrorenImpl
 * then drives the lifecycle hooks, with onCreate turning started on and destroy turning it off.
 * Requests leave through sendPacket on the engine's sender executor, and failures reach the
 * registered observers on its observer executor. Because several threads touch it, the flags are
 * volatile and the observer list is copy-on-write. The static attribute codec writes a name, a
 * one-byte type tag and a typed payload, and reads them back in the same order.
 */
package org.evroren.device.android.evroren;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;

/**
 * Base of the Evroren services. EvrorenImpl configures each service, then calls its hooks while
 * the service is enabled: onCreate at the end of configure, onConnect and onDisconnect with the
 * connection, onSignIn and onSignOut with the account, the database hooks when evroren.db is
 * opened, and destroy when the Android service ends.
 */
public abstract class AbstractService implements BaseService {

    /**
     * Type tags written after each attribute name. Changing a value makes records already stored
     * read back as another type, and any tag other than 0, 1 or 2 reads back as a value-only
     * attribute.
     */
    private static final int STRING_ATTRIBUTE = 0;
    private static final int LONG_ATTRIBUTE = 1;
    private static final int BITMAP_ATTRIBUTE = 2;
    private static final int VALUE_ATTRIBUTE = 3;

    public final EvrorenImpl evroren;

    public final Connection connection;

    /**
     * Stays null until a subclass calls setConfiguration, so getId and getVersion throw
     * NullPointerException before that.
     */
    private volatile ServiceConfiguration configuration;
    private volatile boolean enabled = false;
    private volatile boolean serviceOn = false;
    private volatile boolean started = false;
    /**
     * In nanoseconds, like ServiceConfiguration.cacheExpireTimeout; it stays 0 until a subclass
     * sets it.
     */
    private volatile long cacheExpireTimeout;
    private volatile long evictTime = 0;
    /**
     * Copy-on-write so sendPacket and subclasses can walk it on executor threads while
     * setServiceObserver adds to it. The same observer added twice is held, and notified, twice.
     */
    private final List<ServiceObserver> observers = new CopyOnWriteArrayList<ServiceObserver>();

    public AbstractService(EvrorenImpl evroren, Connection connection) {

        this.evroren = evroren;
        this.connection = connection;
    }

    /**
     * Applies the configuration; the service is enabled when it is of the service's type.
     */
    public abstract void configure(ServiceConfiguration configuration);

    public ServiceConfiguration getConfiguration() {

        return configuration;
    }

    protected void setConfiguration(ServiceConfiguration configuration) {

        this.configuration = configuration;
    }

    public BaseServiceId getId() {

        return configuration.id;
    }

    public String getVersion() {

        return configuration.version;
    }

    public boolean isEnabled() {

        return enabled;
    }

    protected void setEnabled(boolean enabled) {

        this.enabled = enabled;
    }

    public boolean isServiceOn() {

        return serviceOn;
    }

    protected void setServiceOn(boolean serviceOn) {

        this.serviceOn = serviceOn;
    }

    /**
     * True from onCreate until destroy.
     */
    public boolean isStarted() {

        return started;
    }

    public long getCacheExpireTimeout() {

        return cacheExpireTimeout;
    }

    protected void setCacheExpireTimeout(long cacheExpireTimeout) {

        this.cacheExpireTimeout = cacheExpireTimeout;
    }

    /**
     * Cache entries refreshed before this System.nanoTime() value are stale.
     */
    public long getEvictTime() {

        return evictTime;
    }

    protected void setEvictTime(long evictTime) {

        this.evictTime = evictTime;
    }

    @Override
    public void setServiceObserver(ServiceObserver serviceObserver) {

        // This class offers no way to remove an observer once added.
        observers.add(serviceObserver);
    }

    /**
     * Returns a snapshot of the observers, safe to iterate while observers are added.
     */
    public List<ServiceObserver> getObservers() {

        return new ArrayList<ServiceObserver>(observers);
    }

    /**
     * Sends the packet on the engine's sender thread. When the connection refuses it, every
     * observer hears onError for the request on the observer executor.
     */
    public void sendPacket(final long requestId, final IQ iq) {

        // Sending runs off the caller's thread, so sendPacket returns before the packet leaves and
        // the caller never sees the exception.
        evroren.getSenderExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any Exception from the connection is reported as NOT_CONNECTED whatever its
                    // cause, with a null error parameter.
                    connection.sendPacket(iq);
                } catch (Exception exception) {
                    // Each observer gets its own task, so an observer that throws does not keep
                    // the others from hearing the error.
                    for (final ServiceObserver serviceObserver : getObservers()) {
                        evroren.getObserverExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                serviceObserver.onError(requestId, EvrorenException.ErrorCode.NOT_CONNECTED, null);
                            }
                        });
                    }
                }
            }
        });
    }

    //
    // Hooks called by EvrorenImpl
    //

    protected void onCreate() {

        // An override that skips super.onCreate leaves isStarted false.
        started = true;
    }

    protected void onConnect() {

    }

    protected void onDisconnect() {

    }

    protected void onSignIn() {

    }

    protected void onSignOut() {

    }

    protected void destroy() {

        started = false;
    }

    protected void onCreateDatabase(SQLiteDatabase database) {

    }

    protected void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    protected void onOpenDatabase(SQLiteDatabase database) {

    }

    //
    // Attributes in the records that the stores persist
    //

    public static void serializeAttribute(Attribute attribute, DataOutputStream out) throws IOException {

        // Layout: writeUTF name (2-byte length then modified UTF-8, at most 65535 bytes), then the
        // tag, then the payload. For the name "size" with Long 5 that is 6 + 1 + 8 = 15 bytes.
        out.writeUTF(attribute.name);
        // The branch follows the runtime type of value, not the Attribute subclass, so a plain
        // Attribute holding a String is stored and read back as a StringAttribute.
        if (attribute.value instanceof String) {
            out.writeByte(STRING_ATTRIBUTE);
            out.writeUTF((String) attribute.value);
        } else if (attribute.value instanceof Long) {
            out.writeByte(LONG_ATTRIBUTE);
            out.writeLong((Long) attribute.value);
        } else if (attribute.value instanceof Bitmap) {
            // The PNG is built in a buffer first because its length must be written before its
            // bytes. PNG is lossless, so the quality 100 has no effect.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ((Bitmap) attribute.value).compress(Bitmap.CompressFormat.PNG, 100, png);
            out.writeByte(BITMAP_ATTRIBUTE);
            out.writeInt(png.size());
            out.write(png.toByteArray());
        } else {
            // Any other value, including null and Integer, writes the tag alone and reads back as
            // a ValueAttribute whose value is null.
            out.writeByte(VALUE_ATTRIBUTE);
        }
    }

    public static Attribute deserializeAttribute(DataInputStream in) throws IOException {

        String name = in.readUTF();
        // Reads in exactly the order serializeAttribute wrote. A stream cut short throws
        // EOFException from the read that runs out.
        switch (in.readByte()) {
            case STRING_ATTRIBUTE:
                return new StringAttribute(name, in.readUTF());

            case LONG_ATTRIBUTE:
                return new LongAttribute(name, in.readLong());

            case BITMAP_ATTRIBUTE:
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                // decodeByteArray returns null when the bytes are not an image, giving a
                // BitmapAttribute with a null value.
                return new BitmapAttribute(name, BitmapFactory.decodeByteArray(png, 0, png.length));

            default:
                return new ValueAttribute(name);
        }
    }
}
