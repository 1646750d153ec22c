/*
 * Turns a UDP stream, unicast or multicast, into a byte source. open binds a socket to the URI's
 * host and port, joining the group first when the address is multicast. read hands out one
 * received datagram at a time from a reused 2000-byte buffer, and packetBytesLeft carries progress
 * between calls, so a new packet is received only after the previous one is fully copied out.
 * close leaves the group, closes the socket and reports the end of the transfer once.
 */
package net.altevel;

import android.net.Uri;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.Objects;

public final class UdpDataSource extends AbstractDataSource {
    public final int socketTimeout;
    public final byte[] packetBuffer;
    public final DatagramPacket packet;
    public Uri uri;
    public DatagramSocket socket;
    public MulticastSocket multicastSocket;
    public InetAddress address;
    public boolean opened;
    public int packetBytesLeft;

    public UdpDataSource() {
        super(true);
        socketTimeout = 8_000;
        // One datagram fits here at a time; a longer datagram is truncated by
        // DatagramSocket.receive.
        packetBuffer = new byte[2_000];
        packet = new DatagramPacket(packetBuffer, 0, packetBuffer.length);
    }

    @Override
    public final long open(DataSpec dataSpec) throws DataSourceIoException {
        uri = dataSpec.uri;
        String host = uri.getHost();
        // A URI without a host fails here, before any transfer event is reported.
        Objects.requireNonNull(host);
        int port = uri.getPort();
        // If socket setup throws after this call, opened stays false, so close will not report
        // transferEnded for this failed open.
        transferInitializing();
        try {
            address = InetAddress.getByName(host);
            InetSocketAddress socketAddress = new InetSocketAddress(address, port);
            if (address.isMulticastAddress()) {
                multicastSocket = new MulticastSocket(socketAddress);
                socket = multicastSocket;
                multicastSocket.joinGroup(address);
            } else {
                socket = new DatagramSocket(socketAddress);
            }
            // With the 8000 ms timeout, a receive with no traffic throws SocketTimeoutException,
            // which read maps to 2002.
            socket.setSoTimeout(socketTimeout);
        } catch (SecurityException e) {
            // 2006: no permission
            throw new DataSourceIoException(e, 2006);
        } catch (IOException e) {
            // 2001: network connection failed
            throw new DataSourceIoException(e, 2001);
        }
        opened = true;
        transferStarted(dataSpec);
        return -1;
    }

    @Override
    public final void close() {
        uri = null;
        // The group is left before the socket is closed; a failure to leave is ignored so the
        // socket is still closed and cleared.
        if (multicastSocket != null) {
            try {
                multicastSocket.leaveGroup(Objects.requireNonNull(address));
            } catch (IOException ignored) {
            }
            multicastSocket = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
        address = null;
        packetBytesLeft = 0;
        // The opened flag makes transferEnded fire once per successful open, so calling close
        // twice is harmless.
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    @Override
    public final Uri getUri() {
        return uri;
    }

    @Override
    public final int read(byte[] buffer, int offset, int readLength) throws DataSourceIoException {
        if (readLength == 0) {
            return 0;
        }
        // A new datagram is received only when the last one is used up; this blocks for up to
        // socketTimeout.
        if (packetBytesLeft == 0) {
            try {
                Objects.requireNonNull(socket).receive(packet);
            } catch (SocketTimeoutException e) {
                // 2002: network connection timeout
                throw new DataSourceIoException(e, 2002);
            } catch (IOException e) {
                throw new DataSourceIoException(e, 2001);
            }
            packetBytesLeft = packet.getLength();
            bytesTransferred(packetBytesLeft);
        }
        // For example, a 1316-byte packet with 1000 bytes left gives offset 316; with readLength
        // 500, 500 bytes are copied and 500 remain.
        int packetOffset = packet.getLength() - packetBytesLeft;
        int bytesToRead = Math.min(packetBytesLeft, readLength);
        System.arraycopy(packetBuffer, packetOffset, buffer, offset, bytesToRead);
        packetBytesLeft -= bytesToRead;
        return bytesToRead;
    }
}
