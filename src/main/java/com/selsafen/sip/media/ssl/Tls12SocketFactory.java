/*
 * Decorates another SSLSocketFactory. Cipher suite queries pass straight through, and every
 * createSocket variant builds the socket through the delegate and then runs it through enableTls12
 * before returning it. Sockets that are not SSLSocket instances come back unchanged.
 */
package com.selsafen.sip.media.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory and enables TLS v1.1/1.2 on the sockets it creates
 * when the platform supports them.
 */
public final class Tls12SocketFactory extends SSLSocketFactory {
    /**
     * The wrapped factory that creates and connects the sockets.
     */
    private SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory baseFactory) {
        this.delegate = baseFactory;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over a socket that is already connected; with autoClose true, closing the TLS
     * socket also closes the one beneath it.
     */
    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTls12(this.delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        return enableTls12(this.delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(this.delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(this.delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * If the socket supports TLSv1.1 or TLSv1.2, its enabled protocols are replaced by exactly
     * those two, so older versions such as TLSv1 are no longer offered. Otherwise the socket keeps
     * its defaults.
     */
    private static Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            System.out.println("__prova__ :: " + sslSocket.getSupportedProtocols().toString());
            String[] supportedProtocols = sslSocket.getSupportedProtocols();
            boolean supported = false;
            for (String protocol : supportedProtocols) {
                if (protocol.equals("TLSv1.1") || protocol.equals("TLSv1.2")) {
                    supported = true;
                    break;
                }
            }
            // Support for either one of the two versions is enough to set both names.
            if (supported) {
                sslSocket.setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            }
        }
        return socket;
    }
}
