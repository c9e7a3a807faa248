/*
 * Holds one repository object's fields, with RepositoryObjectSnapshot as a read-only copy of them
 * that serves as the ObjectInfo given to observers. Both classes define identity by objectId plus
 * modificationDate, so two versions of the same object are unequal. The only setter is for the
 * access time, which snapshots and equality leave out.
 */
package org.evroren.device.android.evroren.repository;

import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.RepositoryService.ObjectInfo;

/**
 * Cached copy of a repository object received from the server, keyed by objectId in
 * RepositoryServiceImpl.
 */
public class RepositoryObject {
	
	private UUID objectId;
	private long modificationDate;
	/**
	 * Volatile so a time written by setAccessTime on one thread is visible to readers on other
	 * threads without a lock.
	 */
	private volatile long accessTime;
	private UUID schemaId;
	private int schemaVersion;
	private String serializer;
	private boolean immutable;
	private String content;
	private List exclusiveContents;
	
	public RepositoryObject(UUID objectId, long modificationDate, long accessTime, UUID schemaId, int schemaVersion, String serializer, boolean immutable, String content, List exclusiveContents) {
		this.objectId = objectId;
		this.modificationDate = modificationDate;
		this.accessTime = accessTime;
		this.schemaId = schemaId;
		this.schemaVersion = schemaVersion;
		this.serializer = serializer;
		this.immutable = immutable;
		this.content = content;
		this.exclusiveContents = exclusiveContents;
	}

	public UUID getObjectId() {
		return objectId;
	}

	public long getModificationDate() {
		return modificationDate;
	}
	
	/**
	 * Package-private, so only code in this package can update the access time.
	 */
	void setAccessTime(long now) {
		accessTime = now;
	}

	/**
	 * Identity is objectId plus modificationDate, as for the snapshot.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other == null || !(other instanceof RepositoryObject)) {
			return false;
		}

		RepositoryObject otherObject = (RepositoryObject) other;

		// Requires a non-null objectId on both objects; the date is compared by value.
		return otherObject.objectId.equals(objectId) && otherObject.modificationDate == modificationDate;
	}

	@Override
	public int hashCode() {
		int result = 17;

		result = 31 * result + objectId.hashCode();
		// Folds the 64-bit date into 32 bits. For example, a date of 0x100000002 gives 0x2 ^ 0x1 =
		// 3, so dates that differ only in their upper half still change the hash.
		result = 31 * result + (int) (modificationDate ^ (modificationDate >>> 32));

		return result;
	}
    
    static class RepositoryObjectSnapshot implements ObjectInfo {
        private UUID objectId;
        private long modificationDate;
        private UUID schemaId;
        private int schemaVersion;
        private String serializer;
        private boolean immutable;
        private String content;
        private List exclusiveContents;

        public RepositoryObjectSnapshot(RepositoryObject object) {            
         
            // Copies field values, not the objects they refer to: the snapshot holds the same
            // exclusiveContents list instance as the source object.
            objectId = object.objectId;
            modificationDate = object.modificationDate;
            schemaId = object.schemaId;
            schemaVersion = object.schemaVersion;
            serializer = object.serializer;
            immutable = object.immutable;
            content = object.content;
            exclusiveContents = object.exclusiveContents;
        }

        @Override
        public boolean equals(Object obj) {
            // There is no identity shortcut here. A snapshot never equals a RepositoryObject with
            // the same id and date, because the type check fails.
            if (obj == null || !(obj instanceof RepositoryObjectSnapshot))
                return false;

            RepositoryObjectSnapshot other = (RepositoryObjectSnapshot) obj;
            return other.objectId.equals(objectId) && other.modificationDate == modificationDate;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + objectId.hashCode();
            // Folds the 64-bit date into 32 bits by XOR of its halves.
            result = 31 * result + (int) (modificationDate ^ (modificationDate >>> 32));

            return result;
        }

        @Override
        public String toString() {
            // Shows only the objectId, so two versions of one object print alike.
            StringBuilder str = new StringBuilder();
            str.append("ObjectId: ");
            str.append(objectId);

            return str.toString();
        }
    }
}
