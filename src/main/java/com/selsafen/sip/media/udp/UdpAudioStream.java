/*
 * Streams microphone audio to the media peer over UDP while a UdpReceiver thread feeds datagrams
 * from that peer back into this stream for decoding. start() switches the audio mode, starts the
 * recorder and player, and launches SendRunnable, which starts the sending thread and then marks
 * senderStarted. The send loop reads 160-sample frames, encodes them with RtpPlayer.encode on this
 * stream's handle, and sends one datagram per packetBytes samples. Every jitterBufferMs packets it
 * opens a fresh socket and receiver and adopts the port the receivers last reported. stop() clears
 * running and releases the audio devices, and the send thread closes the codec handle through
 * releaseIfDone once its loop has ended.
 */
package com.selsafen.sip.media.udp;

import android.content.Context;
import android.util.Log;

import com.selsafen.sip.call.CallListener;
import com.selsafen.sip.media.AudioModeManager;
import com.selsafen.sip.media.MediaStream;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public final class UdpAudioStream extends MediaStream
{
	Thread sendThread = null;
	/**
	 * Read by the send loop on its own thread; stop() clears it to end the loop.
	 */
	boolean running = true;
	/**
	 * finished, senderStarted and stopRequested must all be true before releaseIfDone closes the
	 * codec handle.
	 */
	boolean finished = false;
	boolean senderStarted = false;
	/**
	 * Samples per datagram, consumed in steps of 160: 1760 gives 11 encoded frames per packet.
	 */
	int packetBytes = 1760;
	/**
	 * Datagrams sent since the last receiver rotation; it is reset when a new receiver takes over.
	 */
	int sentCount = 0;
	boolean stopRequested = false;

	public UdpAudioStream(Context context, String mediaAddress, int mediaPort, int mediaRtcpPort, CallListener.StreamConfig streamConfig)
	{
		super(context, mediaAddress, mediaPort, mediaRtcpPort, streamConfig);
	}

	@Override
	public final void start()
	{	
		audioMode.enterCallModeFor();

		recorder.startRecording();
		player.play();

		sendThread = new Thread(new SendRunnable());
		sendThread.start();
	}

	@Override
	public final void stop()
	{
		// stopRequested is what lets releaseIfDone close the codec when the send thread finishes.
		// stop() does not close it itself.
		stopRequested = true;
		running = false;
		
		// If one release step throws, the later ones are skipped and the exception is only logged.
		try {
			this.player.stop();
			this.recorder.stop();
			this.recorder.release();
			this.player.release();
			AudioModeManager.restoreAudioMode();
		} catch(Exception e) {
			Log.e("stop",e.toString());
		}
		
		Log.d("Stop streaming....", "-");
	}

	final class SendRunnable implements Runnable {

		@Override
		public final void run() {
			// Both flags are reset so a previous run cannot satisfy releaseIfDone.
			finished = false;
			senderStarted = false;

			//Start the UDP streaming on a thread
			Thread thread =new Thread(new Runnable() { 
				
				@Override
				public final void run()
				{
					DatagramSocket udpSocket = null;
					UdpReceiver udpReceiver = null;
					try {
						
						// For example, a ptimeUdp of 2 gives 320 samples, which is two 160-sample
						// frames per datagram.
						packetBytes = ptimeUdp *  160;

						//Initial packet sent before streaming starts.
						byte[] data = NetworkUtils.buildPacket(); 

						//Open the socket
						udpSocket = new DatagramSocket();

						//Create the listener instance
						udpReceiver = new UdpReceiver(udpSocket, instance, 0);
						// The receiver drops datagrams from any other source address.
						udpReceiver.remoteAddress = mediaAddress;

						//Start listening
						udpReceiver.start();

						//send the data
						if(paused){
							// The initial packet is sent three times, 100 ms apart, only when the
							// stream is paused.
							DatagramPacket packet = new DatagramPacket(data, data.length, mediaAddress, mediaPort);
							udpSocket.send(packet);
							Thread.sleep(100);
							udpSocket.send(packet);
							Thread.sleep(100);
							udpSocket.send(packet);
						}

					} catch (Exception e){
					}

					// A ptimeUdp of 0 would give empty packets, so the 1760-sample default is
					// restored.
					if(packetBytes == 0){
						packetBytes = 1760;
					}

					//Start recording audio and sending to a UDP packet.
					int portCounter = 0 ;
					// Numbers each new receiver, and it also advances with every packet sent.
					int sessionCount = 0;

					while (running)
					{
						// While the mic is disabled nothing is read or sent, and portCounter does
						// not advance.
						if(MediaStream.micEnabled) {

							// Rotation happens every jitterBufferMs packets. With a value of 0 it
							// happens only on the first pass, and a negative value never triggers
							// it.
							if(portCounter == jitterBufferMs){   //Make a new Listener Anyway.

								// dynPort is the static port most recently parsed by any receiver.
								// The sender adopts it only when it is positive.
								if(UdpReceiver.dynPort > 0)
									mediaPort = UdpReceiver.dynPort;

								try {
									// The old receiver keeps its own socket and runs until the new
									// one hears from the peer, so no incoming audio is lost across
									// the switch.
									udpSocket = new DatagramSocket();
									UdpReceiver newReceiver = new UdpReceiver(udpSocket, instance, sessionCount++);
									newReceiver.remoteAddress = mediaAddress;
									// The new listener closes the old one once it receives data.
									newReceiver.previous = udpReceiver;
									newReceiver.start();
									udpReceiver = newReceiver;
									sentCount  = 0;
								} catch (SocketException e) {
									e.printStackTrace();
								}
								portCounter = 0;
							}


							if(SettingsActivity.debugLogging)
								Log.e("mediaPort udpSPaudio", "MediaPort changed="+mediaPort+" spPortcount ="+portCounter+" UdpPortCount = "+jitterBufferMs +" dynPort = " + UdpReceiver.dynPort);

							// The counter restarts at 0 after rotation and is raised to 1 here, so
							// the next rotation comes jitterBufferMs passes later.
							portCounter++;

							//Start creating an audio packet and send to the other side.
							short[] lin = new short[2024*2];
							byte[] encoded = new byte[2024*2];
							int pos = 0;
							//Collects the encoded frames of one packet
							ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
							// The loop runs packetBytes / 160 times, rounded up. The byte count of
							// each encoded frame comes from encode's return value.
							for (; pos <packetBytes ; pos += 160)
							{
								// The number of shorts actually read is passed to the encoder as
								// the input length.
								int i = recorder.read(lin, 0, 160);
								int encoded_length = RtpPlayer.encode(handle, lin, 0, encoded, i, i, 0); 
								out.write(encoded, 0, encoded_length);

							}
							byte[] encodedData= out.toByteArray();
							int size = encodedData.length;
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}

							//try to send the audio on UDP stack.
							DatagramPacket packet = new DatagramPacket(encodedData, size, mediaAddress, mediaPort);
							try 
							{
								// An empty encoding is not sent, but both counters still advance.
								if (size > 0)
								{		
									udpSocket.send(packet);
								} 

								sessionCount++;
								sentCount++;


							} 
							catch (Exception e) { e.printStackTrace(); }
						}
					}

					// cleanup
					udpSocket.close();
					// finished is set before the check, so this call can close the handle if
					// stop() has already been requested.
					finished = true;
					releaseIfDone();
				}
			});
			thread.start();
			senderStarted = true;
		}

	}

	/**
	 * Synchronized, and it clears stopRequested on the first pass, so each stop request closes the
	 * handle at most once.
	 */
	final synchronized void releaseIfDone()
	{

		if (finished && senderStarted && stopRequested)
		{
			stopRequested = false;
			try{
				RtpPlayer.close(this.handle);
			}catch(Exception e){
				Log.e("stop",e.toString());
			}
		}
	}
}
