/*
 * Models a directory node that serves as its own context: the constructor passes its id in both
 * the first and fourth superclass positions and null in the fifth. equals narrows DirectoryNode
 * equality to NodeContext instances, and the nested NodeContextInfo wraps a node snapshot with the
 * same type-narrowed equality plus a multi-line text dump.
 */
package org.evroren.device.android.evroren.directory;

import android.graphics.Bitmap;

import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.ContextSource;

public class NodeContext extends DirectoryNode {

    public NodeContext(UUID id, long modificationDate,long timeStamp, String name, UUID contentId, List<UUID> nodeIds, List<BaseService.Attribute> attributes) {
        super(id,modificationDate,timeStamp, id, null, name, contentId, nodeIds, attributes);
    }

    @Override
    public boolean equals(Object obj) {
        // Only another NodeContext can be equal; a plain DirectoryNode with identical fields is
        // rejected here before the superclass comparison runs.
        if (obj == null || !(obj instanceof NodeContext)) {
            return false;
        }

        return super.equals(obj);
    }

    /**
     * Snapshot of a NodeContext exposed through ContextSource.ContextAccessor; its getters come
     * from DirectoryNode.NodeSnapshot.
     */
    static class NodeContextInfo extends DirectoryNode.NodeSnapshot implements ContextSource.ContextAccessor {

        public NodeContextInfo(NodeContext node) {
            super(node);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || !(obj instanceof NodeContextInfo)) {
                return false;
            }
            return super.equals(obj);
        }

        @Override
        public String toString() {

            StringBuilder stringBuilder = new StringBuilder();

            // Each field goes on its own indented line, with labels padded so the values line up
            // in one column.
            stringBuilder.append(" context\n");
            stringBuilder.append("  nodeId:    ");
            stringBuilder.append(getNodeId());
            stringBuilder.append("\n");
            stringBuilder.append("  contextId: ");
            stringBuilder.append(getContextId());
            stringBuilder.append("\n");
            stringBuilder.append("  parentId:  ");
            stringBuilder.append(getParentId());
            stringBuilder.append("\n");
            stringBuilder.append("  contentId: ");
            stringBuilder.append(getContentId());
            stringBuilder.append("\n");
            stringBuilder.append("  name:      ");
            stringBuilder.append(getName());
            stringBuilder.append("\n");
            stringBuilder.append("  nodeIds:");
            stringBuilder.append("\n");

            // getNodeIds and getAttributes are cast to typed lists before iterating; an empty list
            // prints only its heading line.
            for (UUID id : (List<UUID>) getNodeIds()) {
                stringBuilder.append("   ");
                stringBuilder.append(id);
                stringBuilder.append("\n");
            }

            stringBuilder.append("  attributes:");
            stringBuilder.append("\n");

            for (BaseService.Attribute attribute : (List<BaseService.Attribute>) getAttributes()) {
                stringBuilder.append("   ");
                stringBuilder.append(attribute.name);
                stringBuilder.append(": ");
                // Bitmaps are not printed.
                if (attribute.value instanceof Bitmap) {
                    // A dash keeps one line per attribute even for image values.
                    stringBuilder.append("-");
                } else {
                    stringBuilder.append(attribute.value);
                }
                stringBuilder.append("\n");
            }

            return stringBuilder.toString();
        }
    }
}
