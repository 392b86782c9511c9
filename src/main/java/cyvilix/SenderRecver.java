/*
 * Carries byte messages over one TCP socket and turns objects into bytes and back, with or without
 * gzip. Each message is framed as a four-byte big-endian length followed by that many bytes. send
 * and recv share the instance lock, so frames from different threads never interleave, but a recv
 * blocked waiting for data also holds off every send on the same object. Reading objects back
 * applies a class filter and, for WordCAState, a version check.
 */
package cyvilix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class SenderRecver {
	@GuardedBy("this") private final Socket socket;
	@GuardedBy("this") private final InputStream istream;
	@GuardedBy("this") private final OutputStream ostream;
	@GuardedBy("this") private boolean isSocketClosed = false;
	
	//byte buffer size of the lengths of messages to send, a 4-byte int length.
	private final static int intbytes = Integer.SIZE/8;
	
	//only the classes that travel between client and server are read back, any other is refused.
	private final static ObjectInputFilter netFilter = ObjectInputFilter.Config.createFilter(
			"java.lang.String;cyvilix.WordCAState;cyvilix.LetterAtom;!*");
	
	/**
	 * No-delay keeps small frames from being held back for batching, and the two streams are taken
	 * once and reused by every send and recv.
	 */
	public SenderRecver(Socket sok) throws SocketException, IOException{
		socket = sok;
		socket.setKeepAlive(true);
		socket.setTcpNoDelay(true);
		istream = sok.getInputStream();
		ostream = sok.getOutputStream();
	}

	/**
	 * The loop writes the length most significant byte first: for 300 bytes, 0x12C, the shifts run
	 * 24, 16, 8, 0 and give 00 00 01 2C.
	 */
	public synchronized void send(byte[] data) throws IOException{
		byte[] length = new byte[intbytes];
		int buf = data.length;
		// big-endian length prefix
		for(int i=0,s=(intbytes-1)<<3;i<intbytes;++i,s-=8){
			length[i] = (byte) ((buf >> s) & 0xff);
		}
		ostream.write(length);
		ostream.write(data);
		// Flushing pushes the whole frame out at once, so the peer's recv is not left waiting for
		// bytes still buffered here.
		ostream.flush();
	}

	/**
	 * A single read may return fewer bytes than asked for, so both the header and the body are
	 * read in loops until full, and a -1 from any read means the peer closed and becomes
	 * EOFException.
	 */
	public synchronized byte[] recv() throws EOFException,IOException{
		int buflen = 0;
		byte[] length = new byte[intbytes];		
		int readlen,bytesread = istream.read(length);
		
		if(bytesread<0){
			throw new EOFException("Socket closed from remote side.");
		}
		while(bytesread<length.length){
			readlen = istream.read(length, bytesread, length.length-bytesread);
			if(readlen<0){
				throw new EOFException("Socket closed from remote side.");
			}
			bytesread += readlen;
		}
		
		// Rebuilds the length in the order send wrote it: bytes 00 00 01 2C give 300.
		for(int i=0,s=(intbytes-1)<<3;i<intbytes;++i,s-=8){
			buflen |= ((length[i]&0xff)<<s);
		}

		byte[] data = new byte[buflen];
		// For a zero-length frame this read returns 0 rather than -1, the loop is skipped and an
		// empty array is returned.
		bytesread = istream.read(data);
		if(bytesread<0){
			throw new EOFException("Socket closed from remote side.");
		}
		while(bytesread<data.length){
			readlen = istream.read(data, bytesread, data.length-bytesread);
			if(readlen<0){
				throw new EOFException("Socket closed from remote side.");
			}
			bytesread += readlen;
		}

		return data;
	}

	/**
	 * Not synchronized, so it can run while another thread sits inside recv holding the lock;
	 * closing the socket makes that blocked read throw.
	 */
	public void close() throws IOException {
		socket.close();
		synchronized(this){isSocketClosed = true;}
	}
	
	public synchronized boolean isClosed(){
		return isSocketClosed;
	}
	
	public synchronized boolean isConnected(){
		return socket.isConnected();
	}

	public static byte[] objToByteArray(Serializable obj) throws IOException{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(buf);
		out.writeObject(obj);
		out.flush();
		byte[] ret = buf.toByteArray();
		out.close();
		return ret;
	}

	public static Serializable byteArrayToObject(byte[] ba) throws IOException,
	ClassNotFoundException, InvalidClassException{
		ByteArrayInputStream buf = new ByteArrayInputStream(ba);
		ObjectInputStream in = new ObjectInputStream(buf);
		// The filter is set before readObject, so any class outside the list is refused while the
		// stream is read.
		in.setObjectInputFilter(netFilter);
		Serializable obj = (Serializable) in.readObject();
		in.close();

		// A WordCAState whose objversion differs from the running classversion is refused.
		if(obj instanceof WordCAState){
			WordCAState aux = (WordCAState)obj;
			if(!(aux.objversion == WordCAState.classversion)){
				throw new InvalidClassException("ERROR, WordCAState object version "+aux.objversion+
						" does not match class version "+WordCAState.classversion+", networking serial number error.");
			}
		}
		return obj;
	}

	public static byte[] objToZippedByteArray(Serializable obj) throws IOException{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		GZIPOutputStream zDataStream = new GZIPOutputStream(buf);
		ObjectOutputStream out = new ObjectOutputStream(zDataStream);
		out.writeObject(obj);
		out.flush();
		// finish writes the gzip trailer before the bytes are taken; without it the reader would
		// meet a truncated stream.
		zDataStream.finish();
		byte[] ret = buf.toByteArray();
		out.close();
		return ret;
	}

	public static Serializable zippedByteArrayToObject(byte[] ba) throws IOException,
	ClassNotFoundException, InvalidClassException{
		ByteArrayInputStream buf = new ByteArrayInputStream(ba);
		ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(buf));
		in.setObjectInputFilter(netFilter);
		Serializable obj = (Serializable) in.readObject();
		in.close();

		if(obj instanceof WordCAState){
			WordCAState aux = (WordCAState)obj;
			if(!(aux.objversion == WordCAState.classversion)){
				throw new InvalidClassException("ERROR, WordCAState object version "+aux.objversion+
						" does not match class version "+WordCAState.classversion+", networking serial number error.");
			}
		}
		return obj;
	}
}
