/*
 * Decodes a metadata section in one of two ways, chosen by kind. With kind 0 and a first byte of
 * 0x74, it walks a bit-packed table of applications. From each application it takes a control code
 * and builds a URL from a base-URL descriptor (tag 0x02, profile 3) and a location descriptor (tag
 * 0x15), returning only applications that have both. Any nonzero kind instead reads two
 * null-terminated strings, two unsigned ints and a trailing payload into a single EventMessage.
 */
package broadcast.ait;

import bits.BitReader;

import common.Metadata;
import common.MetadataEntry;

import decoder.MetadataDecoderBase;

import emsg.EventMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import metadata.MetadataInputBuffer;

import util.ByteReader;

public final class TableDecoder extends MetadataDecoderBase {
    public final int kind;

    public TableDecoder(int kind) {
        this.kind = kind;
    }

    @Override
    public final Metadata decode(MetadataInputBuffer section, ByteBuffer buffer) {
        // Because of short-circuiting, get() consumes a byte only when kind is 0; kind 0 with any
        // other first byte skips both branches and returns null.
        if (kind == 0 && buffer.get() == 0x74) {
            BitReader data = new BitReader(buffer.array(), buffer.limit());
            data.skipBits(12);
            int sectionLen = data.readBits(12);
            // The last 4 bytes of the section are kept out of the loop: if the length field ends
            // at byte p, parsing stops at p + sectionLen - 4.
            int end = data.getBytePosition() + sectionLen - 4;
            data.skipBits(44);
            // A 12-bit length prefixes a block that is skipped whole.
            data.skipBytes(data.readBits(12));
            data.skipBits(16);

            List<AitEntry> entries = new ArrayList<>();
            while (data.getBytePosition() < end) {
                // Per application: 48 bits skipped, an 8-bit control code, 4 bits skipped, then a
                // 12-bit length of its descriptor loop.
                data.skipBits(48);
                int controlCode = data.readBits(8);
                data.skipBits(4);
                int applicationLoopLength = data.readBits(12);
                int applicationLoopEnd = data.getBytePosition() + applicationLoopLength;
                String baseUrl = null;
                String appLocation = null;
                while (data.getBytePosition() < applicationLoopEnd) {
                    int descriptorTag = data.readBits(8);
                    int descriptorLength = data.readBits(8);
                    int descriptorEnd = data.getBytePosition() + descriptorLength;
                    // If several base URLs appear, only the last one read is kept.
                    if (descriptorTag == 0x02) {
                        int applicationProfile = data.readBits(16);
                        data.skipBits(8);
                        if (applicationProfile == 3) {
                            while (data.getBytePosition() < descriptorEnd) {
                                int urlBaseLength = data.readBits(8);
                                byte[] urlBaseBytes = new byte[urlBaseLength];
                                data.readBytes(urlBaseBytes, urlBaseLength);
                                baseUrl = new String(urlBaseBytes, StandardCharsets.US_ASCII);
                                // Each base URL is followed by a count of length-prefixed entries
                                // that are skipped.
                                int serviceNameCount = data.readBits(8);
                                for (int i = 0; i < serviceNameCount; i++) {
                                    data.skipBytes(data.readBits(8));
                                }
                            }
                        }
                    } else if (descriptorTag == 0x15) {
                        byte[] locationBytes = new byte[descriptorLength];
                        data.readBytes(locationBytes, descriptorLength);
                        appLocation = new String(locationBytes, StandardCharsets.US_ASCII);
                    }
                    // Jumping to descriptorEnd skips unknown tags and unread tail bytes, so the
                    // next tag is read from the right place.
                    data.setPosition(descriptorEnd * 8);
                }
                data.setPosition(applicationLoopEnd * 8);
                if (baseUrl != null && appLocation != null) {
                    String url = baseUrl + appLocation;
                    entries.add(new AitEntry(controlCode, url));
                }
            }
            // null rather than empty Metadata when no application had both parts.
            return entries.isEmpty() ? null : new Metadata(entries);
        } else if (kind != 0) {
            ByteReader reader = new ByteReader(buffer.array(), buffer.limit());
            String schemeIdUri = reader.readNullTerminatedString(); Objects.requireNonNull(schemeIdUri);
            String value = reader.readNullTerminatedString(); Objects.requireNonNull(value);
            long durationMs = reader.readUnsignedInt();
            long id = reader.readUnsignedInt();
            // Whatever follows the two ints, up to the limit, becomes the private payload.
            byte[] messageData = Arrays.copyOfRange(reader.data, reader.position, reader.limit);
            return new Metadata(new MetadataEntry[] {new EventMessage(schemeIdUri, value, durationMs, id, messageData)});
        }
        return null;
    }
}
