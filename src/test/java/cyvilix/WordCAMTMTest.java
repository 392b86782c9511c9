/*
 * Drives WordCAMTM through each way in. Commands go through interpret, which takes a
 * CommandAndContinuation holding a reply queue and answers on that queue with either a state or a
 * trouble. The test also feeds typed lines to main, frames sent over TCP with SenderRecver, and
 * the class loader. Every server is kept in ca so that the AfterEach hook shuts it down, even when
 * a test fails.
 */
package cyvilix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs each test on its own thread, so a server that never answers fails that test instead of
 * stalling the run.
 */
@Timeout( value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
class WordCAMTMTest
{
	private WordCAMTM ca;

	@AfterEach
	void shutdown()
	{
		if( ca != null ) ca.shutdown();
	}

	/**
	 * Posts the command with id -1 and a fresh queue, then waits up to 20 seconds. A null from
	 * poll means no answer came.
	 */
	private static CommandAndContinuation answer( WordCAMTM ca, String cmd ) throws InterruptedException
	{
		BlockingQueue<CommandAndContinuation> resultQueue = new LinkedBlockingQueue<CommandAndContinuation>();
		ca.interpret( new CommandAndContinuation( -1, cmd, resultQueue ) );
		CommandAndContinuation cc = resultQueue.poll( 20, TimeUnit.SECONDS );
		assertNotNull( cc, "no answer to '" + cmd + "'" );
		return cc;
	}

	/**
	 * Also demands that no trouble came back, and returns the state that was answered.
	 */
	private static WordCAState ask( WordCAMTM ca, String cmd ) throws InterruptedException
	{
		CommandAndContinuation cc = answer( ca, cmd );
		assertNull( cc.trouble, "trouble with '" + cmd + "'" );
		return cc.result;
	}

	@Test
	void mainAnswersTypedCommands() throws Exception
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try
		{
			// Two typed lines: add HI across from (1,1), then print the short form.
			System.setIn( new ByteArrayInputStream( "a 1,1,a,HI\np s\n".getBytes() ) );
			System.setOut( new PrintStream( buf, true ) );
			WordCAMTM.main( new String[]{ "-", "5", "3", "2" } );
		}
		finally
		{
			// Restores the real streams even if main throws, so later tests print normally.
			System.setIn( in );
			System.setOut( out );
		}
		// Expects a picture five columns wide and three rows high, with HI starting at column 1 of
		// row 1.
		assertTrue( buf.toString().contains( "V:1,G:1\tPICTURE\n     \n HI  \n     \n" ), buf.toString() );
	}

	@Test
	void addPutsLettersAlongEachDirectionWrapping() throws Exception
	{
		// The grid is 4 wide and 3 high, as the indices checked below show.
		ca = new WordCAMTM( new TFTest1(), 4, 3, 1, null );
		ask( ca, "a 3,1,a,AB" );
		ask( ca, "a 0,2,d,CD" );
		ask( ca, "a 1,0,/,EF" );
		LetterAtom[][] grid = ask( ca, "a 2,1,\\,GH" ).clone2DArray();
		// Each token is a letter, then its x and y. 'a' steps x+1, so B wraps from 3 to 0. 'd'
		// steps y+1, so D wraps from 2 to 0. '/' steps x+1 and y-1, so F lands on (2,2). '\' steps
		// x+1 and y+1, so H lands on (3,2).
		String expected = "A3,1 B0,1 C0,2 D0,0 E1,0 F2,2 G2,1 H3,2";
		for( String at : expected.split( " " ) )
		{
			assertEquals( at.charAt( 0 ), grid[at.charAt( 1 ) - '0'][at.charAt( 3 ) - '0'].letter, at );
		}

		// Options after the letters set both reflections, the rotation, both shears and each
		// colour channel.
		LetterAtom atom = ask( ca, "a 1,1,a,Q,rx1,ry0,rz30,sx-5,sy7,R10,G20,B30,A40" ).clone2DArray()[1][1];
		assertEquals( 'Q', atom.letter );
		assertTrue( atom.reflectx );
		assertFalse( atom.reflecty );
		assertEquals( 30f, atom.rotatez );
		assertEquals( -5f, atom.shearx );
		assertEquals( 7f, atom.sheary );
		assertArrayEquals( new int[]{ 10, 20, 30, 40 },
			new int[]{ atom.getRed(), atom.getGreen(), atom.getBlue(), atom.getAlpha() } );
	}

	@Test
	void printAnswersCurrentStateAndZapClears() throws Exception
	{
		ca = new WordCAMTM( new TFTest1(), 5, 3, 1, null );
		WordCAState added = ask( ca, "a 0,0,a,HI" );
		assertEquals( added.toString(), ask( ca, "p l" ).toString() );
		assertEquals( added.toString(), ask( ca, "p s" ).toString() );

		// A zap counts as one generation and leaves every cell empty.
		WordCAState zapped = ask( ca, "z" );
		assertEquals( added.generation + 1, zapped.generation );
		for( LetterAtom[] column : zapped.clone2DArray() )
		{
			assertArrayEquals( new LetterAtom[3], column );
		}
	}

	@Test
	void runByStatesGivesSameGridOnAnyThreadCount() throws Exception
	{
		String[] grids = new String[2];
		int[] threads = { 1, 3 };
		for( int i=0 ; i < threads.length ; i++ )
		{
			// Only the thread count changes between passes. The same start and four steps must
			// print the same grid.
			ca = new WordCAMTM( new TFTest3(), 7, 5, threads[i], null );
			WordCAState start = ask( ca, "a 1,2,a,WORD,rz100,R90" );
			WordCAState run = ask( ca, "r 4 st" );
			assertEquals( start.generation + 4, run.generation );
			grids[i] = run.toString();
			// Shuts down the first server before ca is reassigned. The last one is left for the
			// AfterEach hook.
			ca.shutdown();
		}
		assertEquals( grids[0], grids[1] );
	}

	@Test
	void runByTimeAnswersNoSooner() throws Exception
	{
		ca = new WordCAMTM( new TFTest1(), 5, 3, 2, null );
		WordCAState start = ask( ca, "a 0,0,a,X" );
		long began = System.currentTimeMillis(); // the clock that the run's timer keeps
		// The 'ms' unit runs by elapsed time, so the answer must take at least 50 ms and advance
		// at least one generation.
		WordCAState run = ask( ca, "r 50 ms" );
		assertTrue( System.currentTimeMillis() - began >= 50 );
		assertTrue( run.generation > start.generation );
	}

	@Test
	void invalidCommandIsRefused() throws Exception
	{
		ca = new WordCAMTM( new TFTest1(), 5, 3, 1, null );
		assertFalse( WordCAMTM.canInterpret( "q 1" ) );
		// An unknown command and a missing reply queue are both refused at once by an exception,
		// not answered on a queue.
		assertThrows( IllegalArgumentException.class, () -> ca.interpret(
			new CommandAndContinuation( -1, "q 1", new LinkedBlockingQueue<CommandAndContinuation>() ) ) );
		assertThrows( IllegalArgumentException.class, () -> ca.interpret(
			new CommandAndContinuation( -1, "p s", null ) ) );
	}

	@Test
	void failingCommandAnswersTroubleAndServerGoesOn() throws Exception
	{
		ca = new WordCAMTM( new TFTest1(), 5, 3, 1, null );
		// The count 99999999999 is beyond int range. The NumberFormatException comes back as
		// trouble, and the next command is still answered.
		CommandAndContinuation cc = answer( ca, "r 99999999999 st" );
		assertTrue( cc.trouble instanceof NumberFormatException );
		assertNull( cc.result );
		assertNotNull( ask( ca, "p s" ) );
	}

	@Test
	void tcpClientGetsStateOrError() throws Exception
	{
		ca = new WordCAMTM( new TFTest1(), 5, 3, 1, null );
		try( Socket sok = new Socket( "127.0.0.1", ca.getPort() ) )
		{
			sok.setSoTimeout( 20000 );
			SenderRecver sr = new SenderRecver( sok );
			// Each frame carries a zipped, serialized object. A command goes out as a String, and
			// a state comes back.
			sr.send( SenderRecver.objToZippedByteArray( "a 0,0,a,NET" ) );
			WordCAState state = (WordCAState)SenderRecver.zippedByteArrayToObject( sr.recv() );
			assertEquals( 'N', state.clone2DArray()[0][0].letter );

			sr.send( SenderRecver.objToZippedByteArray( "bogus" ) );
			// Over TCP, failures are answered with an error String in place of a state.
			assertEquals( "ERROR, Invalid command string: bogus", SenderRecver.zippedByteArrayToObject( sr.recv() ) );

			sr.send( SenderRecver.objToZippedByteArray( "r 99999999999 st" ) );
			String trouble = (String)SenderRecver.zippedByteArrayToObject( sr.recv() );
			assertTrue( trouble.startsWith( "CA Exception to command 'r 99999999999 st'" ), trouble );
		}
		// a frame holding any other class is refused, not built
		assertThrows( InvalidClassException.class, () -> SenderRecver.zippedByteArrayToObject(
			SenderRecver.objToZippedByteArray( new java.util.Date() ) ) );
	}

	/**
	 * Keeps the arguments it was built with, so the loader test can see which constructor was
	 * chosen.
	 */
	public static class ArgsTF extends TFTest1
	{
		final String[] args;
		public ArgsTF( String[] args ) { this.args = args; }
	}

	@Test
	void loaderPrefersStringArrayConstructorAndRefusesOthers() throws Exception
	{
		// With no String[] constructor the no-argument one is used. Otherwise the very same array
		// is passed in, an unknown name throws ClassNotFoundException, and a class that is not a
		// transition function throws ClassCastException.
		assertTrue( WordCAMTM.loadCAandStart( "cyvilix.TFTest1", null ) instanceof TFTest1 );
		String[] tfargs = { "x", "y" };
		assertSame( tfargs, ((ArgsTF)WordCAMTM.loadCAandStart( ArgsTF.class.getName(), tfargs )).args );
		assertThrows( ClassNotFoundException.class, () -> WordCAMTM.loadCAandStart( "cyvilix.NoSuchTF", null ) );
		assertThrows( ClassCastException.class, () -> WordCAMTM.loadCAandStart( "java.lang.String", null ) );
	}
}
