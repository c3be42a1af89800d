/*
 * A thread that reads datagrams from one socket and passes their audio payload to a MediaStream's
 * decodeMedia. It ignores datagrams that are not from remoteAddress. The first datagram it accepts
 * stops the previous receiver in the chain. When a datagram's length is not a multiple of 10, its
 * trailing bytes carry a port, which is stored in the static dynPort for the sender to pick up.
 * After 10 seconds without any datagram, the socket is closed and the thread ends.
 */
package com.selsafen.sip.media.udp;

import android.util.Log;

import com.selsafen.sip.media.MediaStream;
import com.selsafen.ui2.SettingsActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public final class UdpReceiver extends Thread {

	/**
	 * Older receiver that is told to stop once this one receives accepted audio.
	 */
	UdpReceiver previous;
	InetAddress remoteAddress;
	private DatagramSocket socket;
	InetAddress address;
	int sessionIndex;
	/**
	 * The number of leading bytes skipped in each datagram. It is 12 when the default codec config
	 * contains SettingsActivity.nnrrsgCodec.
	 */
	int headerOffset; 
	MediaStream transport;
	boolean receiving = true;
	public static int dynPort = 0 ;
	
	public UdpReceiver(DatagramSocket socket,MediaStream transport, int index){
		this.socket = socket;
		this.sessionIndex = index;
		if(SettingsActivity.defaultCodecConfig.contains(SettingsActivity.nnrrsgCodec)){
			headerOffset = 12;
		}
		else
			headerOffset = 0;
		
		try {
			// Makes receive throw SocketTimeoutException after 10000 ms of silence.
			this.socket.setSoTimeout(10000);
			address = InetAddress.getByName("localhost");
			this.transport = transport;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void run() {
		byte[] buf = new byte[2012 *2];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		
		try { 
		
			while (receiving)
			{
				socket.receive(packet);

				// Only the media peer of this call may feed audio or move the port.
				if (remoteAddress != null && !remoteAddress.equals(packet.getAddress()))
					continue;

				// The older thread sees the cleared flag only after its own receive returns or
				// times out.
				if (previous != null && previous.receiving) { //If there is an older listening socket, close it.
					Log.v("UdpSpMediaTransport", "Old Socket Listner closed");
					previous.receiving = false;
				}

				if(receiving == false)
					break;
				
				// A length not divisible by 10 means the last bytes carry a port number.
				int portLength = packet.getLength() % 10;
				// For example, a length of 173 with headerOffset 12 gives portLength 3 and
				// payloadLength 158.
				int payloadLength = packet.getLength() - portLength - headerOffset;
				if (payloadLength < 0)
					continue;
				if(portLength!=0){
					byte[] bytes = packet.getData();
					int position = packet.getLength() - portLength;
					// The first two suffix bytes form a big-endian port: bytes 0x1F and 0x90 give
					// 8080.
					dynPort = ((bytes[position] << 8) & 0xff00)  | (bytes[position+1] & 0x00ff);
				}
				if(SettingsActivity.debugLogging)
					Log.e("mediaPort","Transport  portlen ="+portLength+"  , recv len = =" +packet.getLength());
				
				// The copy runs to the end of the 4024-byte buffer, minus portLength, so
				// payloadLength tells decodeMedia how many of its bytes are valid.
				transport.decodeMedia(Arrays.copyOfRange(packet.getData(), headerOffset, packet.getData().length-portLength), payloadLength);

			}
		
		} catch (SocketTimeoutException e) {
			this.socket.close();
			System.out.println("Socket Timeout");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
