/*
 * Holds one directory node record (id, modification date, context, parent, name, content id, child
 * ids and attributes) and writes it in a fixed binary layout that DirectoryStore keeps as a blob.
 * Identity for equals and hashCode is the pair of node id and modification date, so two records of
 * the same node at different dates are distinct. Changes to the child list swap in a new list
 * rather than editing the current one. NodeSnapshot copies a node's fields and lists into a
 * separate object exposed through ContextSource.NodeInfo.
 */
package org.evroren.device.android.evroren.directory;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.ContextSource;

class DirectoryNode {
	
	private UUID nodeId;
	private long modificationDate;
	/**
	 * Set only through setTimeStamp and printed by toString; it takes no part in equals, hashCode
	 * or serialize. Being volatile, a write from one thread is seen by readers on another.
	 */
	private volatile long timeStamp;
	private UUID contextId;
	private UUID parentId;
	private String name;
	private UUID contentId;
	/**
	 * Child node ids as UUID elements; the list is raw, so the element type is only checked by the
	 * casts in serialize and toString.
	 */
	private List nodeIds;
	/**
	 * Holds BaseService.Attribute elements, cast when serialized or printed.
	 */
	private List attributes;
	
	public DirectoryNode(UUID nid, long nodeModificationDate, long nodeTimeStamp, UUID contextUuid, UUID parentUuid, String nodeName, UUID nodeContentUuid, List children, List nodeAttributes){
		
		this.nodeId = nid;
		this.modificationDate = nodeModificationDate;
		this.timeStamp = nodeTimeStamp;
		this.contextId = contextUuid;
		this.parentId = parentUuid;
		this.modificationDate = nodeModificationDate;
		this.name = nodeName;
		this.contentId = nodeContentUuid;
		this.nodeIds = children;
		this.attributes = nodeAttributes;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other){
			return true;
		}
		
		if (other==null || !(other instanceof DirectoryNode)){
			return false;
		}

		DirectoryNode otherNode = (DirectoryNode)other;
		
		// Both methods dereference nodeId, so nodeId must be non-null for equals and hashCode.
		// timeStamp is left out, so re-stamping a node does not change its identity.
		return (otherNode.nodeId.equals(nodeId)) && (otherNode.modificationDate == modificationDate);
	}

	@Override
	public int hashCode() {
		int result = 17;

		result = 31 * result + nodeId.hashCode();
		// Folds the long into an int as high 32 bits XOR low 32 bits, the same value Long.hashCode
		// gives.
		result = 31 * result + (int)(modificationDate ^ (modificationDate >>> 32));

		return result;
	}

	UUID getNodeId() {
		return nodeId;
	}

	long getModificationDate() {
		return modificationDate;
	}

	void setTimeStamp(long ts) {
		this.timeStamp = ts;
	}

	UUID getParentId() {
		return parentId;
	}

	String getName() {
		return name;
	}

	List<UUID> getNodeIds() {
		return nodeIds;
	}

	// A root or a child node: context, name and child list are set.
	boolean isComplete() {
		return isRootNode() || isChildNode();
	}
	
	// A context root: belongs to a context and has no parent.
	boolean isRootNode(){
		return parentId == null && contextId != null && name != null && nodeIds != null;
	}
	
	boolean isChildNode(){
		// Same test as isRootNode except for parentId, so a node is never both root and child; a
		// null contextId, name or nodeIds makes it neither.
		return parentId != null  && contextId != null && name != null && nodeIds != null;
	}
	
	void removeChild(DirectoryNode child){
		
		// Works on a copy and then replaces the reference, so a list passed to the constructor or
		// returned earlier by getNodeIds keeps its contents, and an unmodifiable list is handled
		// too. remove(Object) drops only the first matching id; an id not present leaves the
		// contents as they were.
		final List currentNodeIds = new ArrayList(nodeIds);
		currentNodeIds.remove(child.getNodeId());
		
		this.nodeIds = currentNodeIds;
	}
	
	/**
	 * Layout: node id, modificationDate, context id, parent id, name, content id, child count and
	 * ids, then attribute count and attributes. Null ids are written as two zero longs, so every
	 * id takes 16 bytes. Returns false when the record could not be written whole.
	 */
	public boolean serialize(DataOutputStream out) {
		
		try {
			
			out.writeLong(nodeId.getMostSignificantBits());
			out.writeLong(nodeId.getLeastSignificantBits());
			out.writeLong(modificationDate);
			
			if (contextId != null) {
				out.writeLong(contextId.getMostSignificantBits());
				out.writeLong(contextId.getLeastSignificantBits());
			} 
			else {
				out.writeLong(0);
				out.writeLong(0);
			}
			
			if (parentId != null) {
				out.writeLong(parentId.getMostSignificantBits());
				out.writeLong(parentId.getLeastSignificantBits());
			} 
			else {
				out.writeLong(0);
				out.writeLong(0);
			}
			
			// writeUTF writes a two-byte length then modified UTF-8; a null name or one over 65535
			// encoded bytes throws, which the catch turns into false. Example: name "a", two
			// children and no attributes gives 16+8+16+16+3+16+4+32+4 = 115 bytes.
			out.writeUTF(name);
			
			if (contentId != null) {
				out.writeLong(contentId.getMostSignificantBits());
				out.writeLong(contentId.getLeastSignificantBits());
			} 
			else {
				out.writeLong(0);
				out.writeLong(0);
			}
			
			out.writeInt(nodeIds.size());
			for (Iterator iterator = nodeIds.iterator(); iterator.hasNext();) {
				UUID childId = (UUID) iterator.next();
				
				out.writeLong(childId.getMostSignificantBits());
				out.writeLong(childId.getLeastSignificantBits());
			}
			
			out.writeInt(attributes.size());
			for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
				BaseService.Attribute attribute = (BaseService.Attribute) iterator.next();
				
				AbstractService.serializeAttribute(attribute, out);
			}
			
			return true;
		} 
		catch (Exception e) {
			Log.e("NodeImpl", "serialize exception=" + e);
			return false;
		}
	}
	
	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder();

		sb.append("\n");
		sb.append("nodeImpl:              ");
		sb.append(nodeId);
		sb.append("\n");
		sb.append(" modificationDate: ");
		sb.append(modificationDate);
		sb.append("\n");
		sb.append(" timeStamp:        ");
		sb.append(timeStamp);
		sb.append("\n");
		sb.append(" context:          ");
		sb.append(contextId);
		sb.append("\n");
		sb.append(" parent:           ");
		sb.append(parentId);
		sb.append("\n");
		sb.append(" name:             ");
		sb.append(name);
		sb.append("\n");
		sb.append(" content:          ");
		sb.append(contentId);
		sb.append("\n");
		sb.append(" nodeIds:");
		sb.append("\n");
		for (Iterator iterator = nodeIds.iterator();iterator.hasNext();) {
			UUID childId = (UUID) iterator.next();
			sb.append("  ");
			sb.append(childId);
			sb.append("\n");
		}
		sb.append(" attributes:");
		sb.append("\n");
		for (Iterator iterator = attributes.iterator();iterator.hasNext();) {
			BaseService.Attribute attribute = (BaseService.Attribute) iterator.next();
			sb.append("  ");
			sb.append(attribute.name);
			sb.append(" ");
			// Bitmap values are printed as "-" instead of their contents.
			if (attribute.value instanceof Bitmap) {
				sb.append("-");
			}
			else {
				sb.append(attribute.value);
			}
			sb.append("\n");
		}

		return sb.toString();
	}
	
	/**
	 * Copy of a node taken at construction: later removeChild calls on the source replace its list
	 * and do not reach the snapshot. The list copies are shallow, so the Attribute objects are
	 * shared with the node, and timeStamp is not carried over.
	 */
	static class NodeSnapshot implements ContextSource.NodeInfo {
		
		private UUID nodeId;
		private long modificationDate;
		private UUID contextId;
		private UUID parentId;
		private String name;
		private UUID contentId;
		private volatile List nodeIds;
		private List attributes;
		
		public NodeSnapshot(DirectoryNode node) {
			
			this.nodeId = node.nodeId;
			this.modificationDate = node.modificationDate;
			this.contextId = node.contextId;
			this.parentId = node.parentId;
			this.name = node.name;
			this.contentId = node.contentId;
			this.nodeIds = new ArrayList(node.nodeIds);
			this.attributes = new ArrayList(node.attributes);
		}
		
		public UUID getNodeId() {
			return nodeId;
		}

		public UUID getContextId() {
			return contextId;
		}

		public UUID getParentId() {
			return parentId;
		}

		public String getName() {
			return name;
		}
		
		public UUID getContentId() {
			return contentId;
		}
		
		public List getNodeIds() {
			return nodeIds;
		}

		public List getAttributes() {
			return attributes;
		}
		
		@Override
		public boolean equals(Object other) {
			
			if (this == other){
				return true;
			}
			
			if (other == null || !(other instanceof NodeSnapshot)){
				return false;
			}

			NodeSnapshot otherNode = (NodeSnapshot)other;
			
			// Only equal to another NodeSnapshot, never to a DirectoryNode, even one with the same
			// id and date.
			return (otherNode.nodeId.equals(nodeId)) && (otherNode.modificationDate == modificationDate);
		}

		@Override
		public int hashCode() {
			int result = 17;

			result = 31 * result + nodeId.hashCode();
			result = 31 * result + (int)(modificationDate ^ (modificationDate >>> 32));

			return result;
		}
		
		@Override
		public String toString() {

			final StringBuilder sb = new StringBuilder();

			sb.append(" node\n");
			sb.append("  nodeId:    ");
			sb.append(getNodeId());
			sb.append("\n");
			sb.append("  contextId: ");
			sb.append(getContextId());
			sb.append("\n");
			sb.append("  parentId:  ");
			sb.append(getParentId());
			sb.append("\n");
			sb.append("  contentId: ");
			sb.append(getContentId());
			sb.append("\n");
			sb.append("  name:      ");
			sb.append(getName());
			sb.append("\n");
			sb.append("  nodeIds:\n");
			for (Iterator iterator = getNodeIds().iterator();iterator.hasNext();) {
				UUID childId = (UUID) iterator.next();
				sb.append("   ");
				sb.append(childId);
				sb.append("\n");
			}
			sb.append("  attributes:");
			sb.append("\n");
			for (Iterator iterator = getAttributes().iterator();iterator.hasNext();) {
				BaseService.Attribute attribute = (BaseService.Attribute) iterator.next();
				sb.append("   ");
				sb.append(attribute.name);
				sb.append(": ");
				if (attribute.value instanceof Bitmap) {
					sb.append("-");
				}
				else {
					sb.append(attribute.value);
				}
				sb.append("\n");
			}

			return sb.toString();
		}
	}
}
