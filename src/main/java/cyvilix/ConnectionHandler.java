package cyvilix;

import java.net.Socket;

/**
 * Receives the sockets produced by a server accept() loop.
 */
public interface ConnectionHandler {
	
	/**
	 * Takes the result of a server accept().
	 * 
	 * @param sok, an accepted Socket; the handler is responsible for
	 * eventually calling {@link java.net.Socket#close()}.
	 */
	public void accept(Socket sok);
}
