/*
 * Parses BER-TLV bytes into a tree at construction. The public constructor makes an untagged root
 * whose children are the top-level objects. Each constructed child recursively parses its own
 * value. find walks this tree depth first and can resume after a given node, sharing a one-element
 * flag array across the recursion.
 */
package app.core.signing.smartcard.emv.tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BER-TLV data as EMV records carry it: a list of objects, constructed ones holding their own.
 */
public class TlvNode {

    /**
     * Null only for the root.
     */
    private final TlvTag tag;
    private final byte[] value;
    /**
     * Filled only during construction; getChildren hands out this live list.
     */
    private final List<TlvNode> children = new ArrayList<>();

    /** The objects in these bytes, under an untagged root. */
    public TlvNode(byte[] data) {
        // A null input gives a root with no children.
        this(null, data == null ? new byte[0] : data, true);
    }

    private TlvNode(TlvTag tag, byte[] value, boolean constructed) {
        this.tag = tag;
        this.value = value;
        if (constructed) {
            // Primitive objects keep their value unparsed.
            parse(value);
        }
    }

    private void parse(byte[] data) {
        int offset = 0;
        while (offset < data.length) {
            // Bytes 00 and FF between objects are skipped as padding.
            if (data[offset] == 0x00 || data[offset] == (byte) 0xFF) {
                offset++;
                continue;
            }
            int tagEnd = offset + 1;
            // When the low five bits are all set, more tag bytes follow. Each of them has bit 8
            // set except the last, e.g. 9F 02 is a two-byte tag.
            if ((data[offset] & 0x1F) == 0x1F) {
                while (tagEnd < data.length && (data[tagEnd] & 0x80) != 0) {
                    tagEnd++;
                }
                // Moves past the final tag byte, the one without bit 8 set.
                tagEnd++;
            }
            // Without room for a length byte, parsing stops and the remaining bytes are dropped.
            if (tagEnd >= data.length) {
                return;
            }
            TlvTag childTag = new TlvTag(Arrays.copyOfRange(data, offset, tagEnd));
            int length = data[tagEnd] & 0xFF;
            int valueStart = tagEnd + 1;
            // Long form, e.g. 82 01 00 gives length 256.
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[valueStart + i] & 0xFF);
                }
                valueStart += count;
            }
            // A value running past the data is cut at the end rather than raising an error.
            int valueEnd = Math.min(valueStart + length, data.length);
            children.add(new TlvNode(childTag, Arrays.copyOfRange(data, valueStart, valueEnd), childTag.isConstructed()));
            offset = valueEnd;
        }
    }

    public TlvTag getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value.clone();
    }

    public List<TlvNode> getChildren() {
        return children;
    }

    /** The first object with this tag, depth first, after the given one (from the start when null). */
    public TlvNode find(TlvTag wanted, TlvNode after) {
        // A one-element array lets nested calls set the flag so that their callers see it.
        boolean[] passed = {after == null};
        return find(wanted, after, passed);
    }

    private TlvNode find(TlvTag wanted, TlvNode after, boolean[] passed) {
        for (TlvNode child : children) {
            // Tested before the identity check below, so the after node itself is never returned,
            // while its descendants are.
            if (passed[0] && wanted.equals(child.tag)) {
                return child;
            }
            if (child == after) {
                passed[0] = true;
            }
            TlvNode inner = child.find(wanted, after, passed);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
