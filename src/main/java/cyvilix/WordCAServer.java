package cyvilix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import net.jcip.annotations.ThreadSafe;

/**
 * Listen to a port or use a default.
 * 
 * Delegate the handling and closing of accepted Sockets to a ConnectionHandler.
 */
@ThreadSafe
public final class WordCAServer implements Runnable {
	
	private final ConnectionHandler handler;
	private final String IPaddress;
	private final int tcpPort;
	private final ServerSocket server;
	
	/**
	 * volatile so that run sees a shutdown requested from another thread.
	 */
	private volatile boolean isShutdown = false;
	
	/**
	 * Open the listening server socket. The accept() loop runs in run().
	 * 
	 * @param port, a TCP port; if it cannot be used, any available port is taken
	 * @param handler, what to do when accept happens
	 */
	public WordCAServer(final ConnectionHandler handler, final int port) throws IOException {
		this.handler = handler;
		
		ServerSocket socket=null;
		
		try{
			// If the requested port is busy or refused, the constructor falls back to a
			// system-chosen port below, so callers must read getPort.
			socket = new ServerSocket(port);
		} // fall back to the default port constructor below
		catch(IOException ioe){
			System.err.println("Server cannot use port "+port+", reason: "+ioe.getMessage()+", trying another.");
			socket = null;
		}
		catch (Exception e) {
			// A port outside 0 to 65535 throws IllegalArgumentException, which lands here and is
			// rethrown instead of falling back.
			e.printStackTrace();
			throw new IOException("Unexpected server exception: "+e.getClass().getName()+
						": "+e.getMessage());
		}
		
		if(socket==null){
			try{
				socket = new ServerSocket(0); // automatic port number
			}
			catch(IOException ioe){
				System.err.println("Server cannot open a default port.");
				throw ioe;
			} 
			catch (Exception e) {
				e.printStackTrace();
				throw new IOException("Unexpected server exception: "+e.getClass().getName()+
							": "+e.getMessage());
			}
		}
		
		server = socket;
		// The real port is read after binding, because port 0 only picks one at that point.
		tcpPort = server.getLocalPort();
		try{
			IPaddress = InetAddress.getLocalHost().getHostName();
		}
		catch(IOException ioe){
			// Closes the bound socket before rethrowing, so a failed constructor does not leave
			// the port held.
			server.close();
			throw ioe;
		}
		System.err.println("CA server listening on IPADDR:PORT "+IPaddress+":"+tcpPort);
		System.err.flush();
	}
	
	/**
	 * The local host name.
	 * 
	 * @return the host name of the local host.
	 */
	public String getIPaddress(){
		return IPaddress;
	}

	/**
	 * AKA the port or tcp port.
	 * @return the working port number.
	 */
	public int getPort(){
		return tcpPort;
	}

	/**
	 * Accept connections until shut down, passing each to the handler.
	 */
	public void run(){
		
		// do the accept() loop
		while(!isShutdown){
			try {
				// The handler runs on this loop thread and owns the socket, so a slow handler
				// delays the next accept.
				handler.accept(server.accept());
			}
			catch (Exception e) {
				// an exception after shutdown() comes from closing the server
				if(isShutdown) return;
				System.err.println("WordCAServer TCP/IP accept() exception: "+
						e.getClass().getName()+": "+e.getMessage());
				System.err.flush();
			} 
		}
		
		// Reached only when the flag is seen at the loop top; closing a ServerSocket that is
		// already closed has no effect.
		try {
			server.close();
		}
		catch (IOException e) {
			System.err.println("Unexpected IOException shutting down TCP server: "+e.getMessage());
		}
	}
	
	/**
	 * Shut down the ServerSocket, any constructed Sockets are unaffected, any
	 * Threads or processes created as a result are unaffected.
	 */
	public void shutdown(){
		// The flag is set before close so that the accept exception caused by close ends run
		// quietly.
		isShutdown = true;
		try {
			server.close();
		} 
		catch (Exception e) {
		} // ignored, the server is being shut down
	}
}
