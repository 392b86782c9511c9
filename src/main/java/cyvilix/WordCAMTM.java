/*
 * Runs a cellular automaton over a grid of LetterAtom cells as a multithreaded server that takes
 * text commands from standard input and from TCP connections. Each command goes through interpret
 * onto a synchronous queue read by one server thread, which matches it against the command
 * patterns, parks the state-runner thread with a lock-and-condition handshake, reads or replaces
 * the shared mostRecentGeneration, releases the runner and puts the answer on the command's own
 * result queue. The state runner advances the grid one generation at a time only while run
 * commands are pending. It splits the columns among worker threads that meet it at a cyclic
 * barrier and answers each run when its generation count or timer is due. main parses the command
 * line, loads the transition function by reflection and drives the loop of typed commands.
 */
package cyvilix;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * The constructor starts the server thread and every other instance method forwards to that
 * Server, so a caller builds one, sends commands through interpret and calls shutdown at the end.
 */
@ThreadSafe
public class WordCAMTM
{
	/**
	 * Port number handed to WordCAServer when the TCP listener is built; the port in use is read
	 * back through getPort.
	 */
	private static final int TCP_TRY_PORT = 50000;

	// Assigned once in the constructor.
	private final Server serverObject;
	private final Thread serverThread;

	/**
	 * Building the Server already starts the TCP listener and the state runner; the thread started
	 * here then creates the workers and begins taking commands. An IOException from building the
	 * listener is thrown before the state runner or the server thread starts.
	 */
	public WordCAMTM( TransitionFunction tf, int width, int height, int threadcount, String[] tfargs ) throws IOException
	{
		serverObject = new Server( tf, width, height, threadcount, tfargs );
		serverThread = new Thread( serverObject, "Server" );
		// Non-daemon, so the JVM stays up while the server runs, until shutdown is called.
		serverThread.setDaemon( false );
		serverThread.start();
	}

	/**
	 * Flags and interrupts the server's helper threads first, then interrupts the command thread,
	 * which may be blocked in commandQueue.take and returns once it sees isShutdown.
	 */
	public void shutdown()
	{
		serverObject.shutdown();
		serverThread.interrupt();
	}

	// Queues a command for the server; the answer is put on the command's result queue.
	public void interpret( CommandAndContinuation cc ) throws IllegalArgumentException
	{
		// Throws IllegalArgumentException for a null command, a command string that canInterpret
		// rejects or a missing result queue; otherwise blocks until the server thread takes the
		// command.
		serverObject.interpret( cc );
	}
	/**
	 * main treats a null address or a negative port from these as no listener.
	 */
	public String getIPaddress() { return serverObject.getIPaddress(); }
	public int getPort() { return serverObject.getPort(); }


	/**
	 * Owns all shared state: the current grid in mostRecentGeneration, the pending run queues and
	 * the pause flags. Commands are handled one at a time on its own thread, and every command
	 * handler parks the state runner before it touches the grid or the run queues, so the runner
	 * never computes on a grid that is being replaced.
	 */
	@ThreadSafe
	private static class Server implements Runnable
	{
		/**
		 * The runner replaces this when it parks or answers runs, and the command handlers replace
		 * it while the runner is parked; the constructor sets it to an all-null grid at generation
		 * 0.
		 */
		@GuardedBy("resultsQueues") private volatile WordCAState mostRecentGeneration = null;
		/**
		 * Set by each print command; main uses it to choose toString or toShortString for every
		 * result it prints afterwards, including results of non-print commands.
		 */
		@GuardedBy("resultsQueues") private volatile boolean prtIsLong = true; // last print is long
		/**
		 * A SynchronousQueue: the put in helpInterpret returns only when the server thread takes
		 * the command, so at most one command is handed over at a time.
		 */
		private final BlockingQueue<CommandAndContinuation> commandQueue = new SynchronousQueue<CommandAndContinuation>();
		/**
		 * Daemon timer; one task is scheduled on it per timed run command.
		 */
		private final Timer CArunTimer = new Timer( "CArunTimer", true );
		/**
		 * Set by a timer task when a timed run's delay passes; the state runner clears it and
		 * answers every timed run due by then.
		 */
		@GuardedBy( "CArunTimer" )
		private volatile boolean timedout = false;

		private static final int waitflag = -1; // column index of the work item that releases a worker

		/**
		 * Workers wait here between bursts of work; the runner joins it to start them again.
		 */
		private final CyclicBarrier workBarrier;
		/**
		 * One queue per worker; column x of each generation goes to queue x % threadcount, and a
		 * waitflag item sends that worker back to the barrier.
		 */
		private final CopyOnWriteArrayList<ConcurrentLinkedQueue<StateWorkItem>> workQueues;
		/**
		 * Same index as workQueues; each worker adds its finished columns here and only the runner
		 * polls them.
		 */
		private final CopyOnWriteArrayList<ConcurrentLinkedQueue<StateWorkItem>> resultsQueues;
		private final TransitionFunction tf;
		private final int width;
		private final int height;
		private final int threadcount;
		private final String[] tfargs;

		private final WordCAServer tcpipServer;
		private final Thread tcpipThread;

		/**
		 * The lock and its single condition carry both the pause request from a handler and the
		 * runner's reply.
		 */
		private final ReentrantLock workLock = new ReentrantLock();
		private final Condition workCondition = workLock.newCondition();
		// the pause latch. Volatile because it is changed inside the locked region, but read by the state runner outside it.
		@GuardedBy( "workLock" )
		private volatile boolean pauseRunner = true;
		/**
		 * Set true by the runner once it has published its grid and is waiting; a handler waits on
		 * workCondition until it sees true.
		 */
		@GuardedBy( "workLock" )
		private volatile boolean runnerIsPaused = false;

		// the generation at which the next run-by-states command is due
		@GuardedBy( "workLock" )
		private volatile long nextGeneration = -1;

		/**
		 * The runner answers from the head while its deadline is at or below the current
		 * generation, so the natural ordering of CommandAndContinuation decides which run is
		 * checked first.
		 */
		@GuardedBy( "workLock" )
		private final PriorityBlockingQueue<CommandAndContinuation> runStates
			= new PriorityBlockingQueue<CommandAndContinuation>(); // runs counted in generations
		/**
		 * Deadlines here are wall-clock milliseconds; the runner checks them only after the timer
		 * sets timedout.
		 */
		@GuardedBy( "workLock" )
		private final PriorityBlockingQueue<CommandAndContinuation> runTimes
			= new PriorityBlockingQueue<CommandAndContinuation>(); // runs counted in real time

		private final StateRunner stateRunner;
		private final Thread stateRunnerThread;

		/**
		 * Once true, interrupts and failed puts end a thread or drop the pending item instead of
		 * retrying.
		 */
		private volatile boolean isShutdown = false;

		/**
		 * Records each worker with its thread so shutdown can flag and interrupt all of them.
		 */
		private final ConcurrentHashMap<StateWorker,Thread> workerThreads
			= new ConcurrentHashMap<StateWorker,Thread>();

		private final CnxnHandler cnxnHandler;

		/**
		 * Starts the TCP listener and the state runner here; the workers and the command loop
		 * start in run. The runner begins parked because pauseRunner starts true, and after that
		 * it stays parked whenever no run is pending.
		 */
		private Server( TransitionFunction tf, int width, int height, int threadcount, String[] tfargs ) throws IOException
		{
			this.tf = tf;
			this.width = width;
			this.height = height;
			this.threadcount = threadcount;
			this.tfargs = tfargs;

			// Grids are width columns of height cells, indexed [x][y], everywhere in this class.
			mostRecentGeneration = new WordCAState( new LetterAtom[width][height], 0 );
			// threadcount + 1 parties means the workers leave the barrier only when the runner
			// also arrives.
			workBarrier = new CyclicBarrier( threadcount + 1 ); // that is, the state runner
			workQueues = new CopyOnWriteArrayList<ConcurrentLinkedQueue<StateWorkItem>>();
			resultsQueues = new CopyOnWriteArrayList<ConcurrentLinkedQueue<StateWorkItem>>();

			cnxnHandler = new CnxnHandler();
			tcpipServer = new WordCAServer( cnxnHandler, TCP_TRY_PORT );
			tcpipThread = new Thread( tcpipServer, "TCPServer" );
			tcpipThread.setDaemon( false );
			tcpipThread.start();

			stateRunner = new StateRunner();
			stateRunnerThread = new Thread( stateRunner, "StateRunner" );
			stateRunnerThread.setDaemon( false );
			stateRunnerThread.start();

		}

		/**
		 * Sets every shutdown flag before interrupting, so each thread that wakes from an
		 * interrupt sees its flag and returns instead of logging and retrying; the server's own
		 * thread is interrupted by the outer shutdown.
		 */
		private void shutdown()
		{
			isShutdown = true;
			cnxnHandler.shutdown();
			tcpipServer.shutdown();
			stateRunner.shutdown();
			tcpipThread.interrupt();
			stateRunnerThread.interrupt();
			for( StateWorker worker : workerThreads.keySet() )
			{
				worker.shutdown();
			}
			for( Thread thread : workerThreads.values() )
			{
				thread.interrupt();
			}
		}

		private String getIPaddress() { return tcpipServer.getIPaddress(); }
		private int getPort() { return tcpipServer.getPort(); }

		/**
		 * Creates one work queue, one results queue and one StateWorker thread per threadcount,
		 * then loops taking commands. Each command is matched against the print, zap, add and run
		 * patterns in that order and handled by one helper call before the next take; a run
		 * command is only scheduled there and answered later by the state runner.
		 */
		public void run()
		{
			// make queues, start worker threads
			for( int i=0 ; i < threadcount ; i++ )
			{
				ConcurrentLinkedQueue<StateWorkItem> workQueue
					= new ConcurrentLinkedQueue<StateWorkItem>();
				ConcurrentLinkedQueue<StateWorkItem> resultsQueue
					= new ConcurrentLinkedQueue<StateWorkItem>();
				workQueues.add( workQueue );
				resultsQueues.add( resultsQueue );
				// Workers start and wait at workBarrier at once; the runner releases them when it
				// first has a generation to compute.
				StateWorker worker = new StateWorker( tf, workBarrier, workQueue, resultsQueue );
				Thread t = new Thread( worker, "StateWorker" + i );
				workerThreads.put( worker, t );
				t.setDaemon( false );
				t.start();
			}

			// this is the main loop of the server thread.
			while( ! isShutdown )
			{
				CommandAndContinuation cc = null;
				try
				{
					// The inner loop lets an exception from one command be caught below, reported
					// to its client and followed by the next take without leaving the thread.
					while( ! isShutdown )
					{
						cc = null;
						while( cc == null )
						{
							try
							{
								cc = commandQueue.take(); // stops here
							}
							catch( InterruptedException ie )
							{
								// Interrupts are ignored unless shutdown has begun, and the take
								// is retried.
								if( isShutdown ) return;
								// just resume thread. client shouldn't care and should wait.
								System.err.println( "Unexpected InterruptedException to server ignored." );
							}
						}

						Matcher m = WordCAMTM.prtCommandPattern.matcher( cc.cmd );
						if( m.matches() )
						{
							// Group 1 is the letter after p: 'l' selects long printing and 's'
							// short.
							helpFormatPrint( cc, ( m.group(1).charAt(0) == 'l' ) ); // long
						}
						else if( WordCAMTM.zapCommandPattern.matcher( cc.cmd ).matches() )
						{
							helpZapCommand( cc );
						}
						else if( ( m = WordCAMTM.addCommandPattern.matcher( cc.cmd ) ).matches() )
						{
							// The \d+ groups may still overflow int and throw
							// NumberFormatException; the catch below returns that to the client as
							// trouble.
							int xmatch = Integer.parseInt( m.group(1) );
							int ymatch = Integer.parseInt( m.group(2) );
							char dirMatch = m.group(3).charAt(0);
							String wordMatch = m.group(4);
							// Groups 5 to 9 keep their leading comma and two-letter tag, such as
							// ',rz45' or ',sx-3', and helpAddString strips three characters; the
							// colour groups, such as ',R200', carry a two-character prefix.
							String rotZMatch = m.group(7);
							String shearXMatch = m.group(8);
							String shearYMatch = m.group(9);
							// R,G,B,A
							String redMatch = m.group(10);
							String greenMatch = m.group(11);
							String blueMatch = m.group(12);
							String alphaMatch = m.group(13);

							// each channel defaults to 255
							int red = 255;
							int green = 255;
							int blue = 255;
							int alpha = 255;
							if( redMatch != null )
								red = Integer.parseInt( redMatch.substring( 2 ) ) % 256;
							if( greenMatch != null )
								green = Integer.parseInt( greenMatch.substring( 2 ) ) % 256;
							if( blueMatch != null )
								blue = Integer.parseInt( blueMatch.substring( 2 ) ) % 256;
							if( alphaMatch != null )
								alpha = Integer.parseInt( alphaMatch.substring( 2 ) ) % 256;
							// Packs the channels as R, G, B, A from the top byte down: R=255 with
							// G, B and A at 0 gives 0xFF000000, and all four left at 255 give
							// 0xFFFFFFFF, which reads as -1 in an int.
							int rgba = red << 24 | green << 16 | blue << 8 | alpha;

							helpAddString( cc, xmatch, ymatch, dirMatch, wordMatch,
								m.group(5),
								m.group(6),
								rotZMatch, shearXMatch, shearYMatch,
								rgba );
						}
						else if( ( m = WordCAMTM.runCommandPattern.matcher( cc.cmd ) ).matches() )
						{
							// Group 2 is the unit word and its first two letters, 'se', 'ms' or
							// 'st', select the unit, so 'r 5 secs' becomes delay 5 with units
							// 'se'.
							helpRunCA( cc, Integer.parseInt( m.group(1) ), m.group(2).substring( 0, 2 ) );
						}
					}
				}
				catch( Exception e )
				{
					// During shutdown any exception ends the thread; otherwise it is logged and
					// sent to the client blocked on the command's result queue, so that client
					// still gets an answer.
					if( isShutdown ) return;
					e.printStackTrace();
					System.err.println( "UNEXPECTED ERROR in server thread: type: " + e.getClass().getName() + ", message: " + e.getMessage() );
					// hand the trouble back to the command's client
					if( cc != null ) helpEnqueueClientResult( new CommandAndContinuation( cc, e, cc.deadline ), cc.resultQueue );
				}
			} // end of the server thread
		}

		// Hands a validated command to the server thread.
		private void interpret( CommandAndContinuation cc ) throws IllegalArgumentException
		{
			// Validation runs before the blocking hand-off, so an invalid command fails at once in
			// the caller's thread instead of reaching the server loop.
			IllegalArgumentException iae = null;
			if( cc == null || cc.cmd == null )
				iae = new IllegalArgumentException( "ERROR, Invalid null CA command." );
			else if( ! canInterpret( cc.cmd ) )
				iae = new IllegalArgumentException( "ERROR, Invalid CA command: '"
					+ cc.cmd + "'" );
			else if( cc.resultQueue == null )
				iae = new IllegalArgumentException( "ERROR, CA command: '"
					+ cc.cmd + "'" + " is missing a result queue." );
			if( iae != null ) throw iae;

			helpInterpret( cc );
		}

		/**
		 * Retries the put after each interrupt until the server thread takes the command; once
		 * shutdown has begun the command is dropped without an answer.
		 */
		private void helpInterpret( CommandAndContinuation cc )
		{
			CommandAndContinuation toPutFail = cc;
			while( toPutFail != null )
			{
				try
				{
					commandQueue.put( toPutFail );
					toPutFail = null;
				}
				catch( InterruptedException ie )
				{
					if( isShutdown ) return;
					// just resume thread. client shouldn't care and should wait.
					System.err.println( "Unexpected InterruptedException to server ignored." );
				}
			}
		}

		/**
		 * Parks the runner so that mostRecentGeneration holds its latest grid, records the print
		 * style and answers with that state. Once the lock is held, the answer is built in the
		 * finally block, so the client gets a state even if the wait for the runner is
		 * interrupted.
		 */
		private void helpFormatPrint( CommandAndContinuation cc, boolean longOrShort )
		{
			try
			{
				workLock.lockInterruptibly();
				// the state runner must be paused while printing
				try
				{
					// Pause handshake: runnerIsPaused is cleared before signalling so that only a
					// fresh reply from the runner ends the wait; the runner sets it after
					// publishing its grid and then waits on the same condition.
					pauseRunner = true;
					runnerIsPaused = false;
					workCondition.signalAll();
					while( ! runnerIsPaused )
					{
						workCondition.await();
					}
					prtIsLong = longOrShort; // set print flag
				}
				finally
				{
					// The stamp is the state's own generation, since a print makes no new one.
					CommandAndContinuation ccret = new CommandAndContinuation( cc, mostRecentGeneration, mostRecentGeneration.generation ); // stamp
					// Releases the runner; it computes again only if a run is pending, otherwise
					// it stays parked on the condition.
					pauseRunner = false;
					runnerIsPaused = false;
					workCondition.signalAll();
					// The result is put only after unlocking: the put may block until the client
					// takes it, and a parked runner needs this lock to return from its await.
					workLock.unlock();
					if( ccret != null )
						helpEnqueueClientResult( ccret, cc.resultQueue );
				}
			}
			catch( InterruptedException ie )
			{
				if( isShutdown ) return;
				// just resume thread. client shouldn't care and should wait.
				System.err.println( "Unexpected InterruptedException to server." );
			}
		}

		/**
		 * Uses the same pause handshake as printing and answers with the new empty state.
		 */
		private void helpZapCommand( CommandAndContinuation cc )
		{
			CommandAndContinuation cc_ret = null;
			try
			{
				workLock.lockInterruptibly();
				try
				{
					pauseRunner = true;
					runnerIsPaused = false;
					workCondition.signalAll();
					while( ! runnerIsPaused )
					{
						workCondition.await();
					}
					// The stamp keeps rising: a grid at generation 12 is replaced by an all-null
					// grid at generation 13.
					long gennext = mostRecentGeneration.generation + 1;
					mostRecentGeneration = new WordCAState( new LetterAtom[width][height], gennext );
					cc_ret = new CommandAndContinuation( cc, mostRecentGeneration, gennext ); //stamp
				}
				finally
				{
					pauseRunner = false;
					runnerIsPaused = false;
					workCondition.signalAll();
					workLock.unlock();
					if( cc_ret != null ) helpEnqueueClientResult( cc_ret, cc.resultQueue );
				}
			}
			catch( InterruptedException ie )
			{
				if( isShutdown ) return;
				// just resume thread. client shouldn't care and should wait.
				System.err.println( "Unexpected InterruptedException to server." );
			}
		}

		/**
		 * Writes text one letter per cell from (x,y) into a copy of the current grid, stepping by
		 * the direction and wrapping at every edge, and publishes the copy as the next generation.
		 * The hints are parsed before the lock is taken, so a malformed number throws before the
		 * runner is paused.
		 */
		private void helpAddString( CommandAndContinuation cc, int x, int y, char dir, String text, String reflectx, String reflecty, String rotz,
			String shearx, String sheary, int rgba )
		{
			CommandAndContinuation ccret = null;
			// parse the reflection, rotation and shear hints
			boolean reflectx_bool = false;
			boolean reflecty_bool = false;
			float rotz_float = 0.0f;
			float shearx_float = 0.0f;
			float sheary_float = 0.0f;
			if( reflectx != null )
				reflectx_bool = Integer.parseInt( reflectx.substring( 3 ) ) != 0; // throws NFE
			if( reflecty != null )
				reflecty_bool = Integer.parseInt( reflecty.substring( 3 ) ) != 0; // throws NFE
			if( rotz != null )
				rotz_float = Float.parseFloat( rotz.substring( 3 ) ); // throws NFE
			if( shearx != null )
				shearx_float = Float.parseFloat( shearx.substring( 3 ) ); // throws NFE
			if( sheary != null )
				sheary_float = Float.parseFloat( sheary.substring( 3 ) ); // throws NFE


			try
			{
				workLock.lockInterruptibly();
				try
				{
					pauseRunner = true;
					runnerIsPaused = false;
					workCondition.signalAll();
					while( ! runnerIsPaused )
					{
						workCondition.await();
					}
					// copy-on-write into a new generation
					LetterAtom[][] temp2dArray = mostRecentGeneration.clone2DArray();
					long gennext = mostRecentGeneration.generation + 1;

					// start position and step direction, wrapping around the edges
					int newx = x % temp2dArray.length;
					// x and y are non-negative from the pattern, so a plain remainder wraps them:
					// with width 80, x=85 starts at column 5.
					int newy = y % temp2dArray[0].length;
					int dx = 1;
					int dy = 0;
					// 'd' steps +1 in y, '/' steps +1 in x and -1 in y, '\\' steps +1 in both, and
					// the remaining direction 'a' steps +1 in x only.
					if( dir == 'd' )
					{
						dx = 0; dy = 1;
					}
					else if( dir == '/' )
					{
						dx = 1; dy = -1;
					}
					else if( dir == '\\' )
					{
						dx = 1; dy = 1;
					}
					for( int i=0 ; i < text.length() ; i++ )
					{
						char letter = text.charAt( i );
						temp2dArray[newx][newy]
							= new LetterAtom( letter, rgba,
								reflectx_bool, reflecty_bool, rotz_float,
								shearx_float, sheary_float );

						// Adding the length before the remainder keeps a -1 step in range: with
						// height 24, y=0 and dy=-1 give (0-1+24)%24 = 23. Text longer than the
						// path around the grid overwrites its own earlier letters.
						newx = ( newx + dx + temp2dArray.length ) % temp2dArray.length;
						newy = ( newy + dy + temp2dArray[0].length ) % temp2dArray[0].length;

					}

					// The letters went into the cloned array, so the previous state's array is not
					// written here.
					mostRecentGeneration = new WordCAState( temp2dArray, gennext );
					ccret = new CommandAndContinuation( cc, mostRecentGeneration, gennext );
				}
				finally
				{
					pauseRunner = false;
					runnerIsPaused = false;
					workCondition.signalAll();
					workLock.unlock();
					if( ccret != null ) helpEnqueueClientResult( ccret, cc.resultQueue );
				}
			}
			catch( InterruptedException ie )
			{
				if( isShutdown ) return;
				// just resume thread. client shouldn't care and should wait.
				System.err.println( "Unexpected InterruptedException to server." );
			}
		}

		// Schedules a run either for a number of generations ("st") or for a real time in seconds or milliseconds.
		private void helpRunCA( CommandAndContinuation cc, int delay, String units )
		{
			// Only queues the run and puts no answer; the state runner answers the command when
			// its generation or time is due, so the client stays blocked until then.
			try
			{
				workLock.lockInterruptibly();
				try
				{
					pauseRunner = true;
					runnerIsPaused = false;
					workCondition.signalAll();
					while( ! runnerIsPaused )
					{
						workCondition.await();
					}
					if( "st".equals( units ) )
					{
						// For 'st' the deadline is a target generation: at generation 40, 'r 5 st'
						// is due at 45, and 'r 0 st' is answered before any new generation is
						// computed.
						CommandAndContinuation ccnow = new CommandAndContinuation( cc, cc.result, mostRecentGeneration.generation + delay );
						runStates.add( ccnow );
						// The runner compares Pgen with this value to decide when to check
						// runStates.
						nextGeneration = runStates.peek().deadline;
					}
					else
					{
						// 1000L keeps the product a long, so 'r 3 secs' gives 3000 ms and a large
						// second count cannot overflow int; 'ms' units use the delay as it is.
						long mSecs = delay * ( "se".equals( units ) ? 1000L : 1L );

						// The timer task below only sets timedout; the runner then answers every
						// timed run whose deadline has passed.
						CommandAndContinuation ccnow = new CommandAndContinuation( cc, cc.result, System.currentTimeMillis() + mSecs );
						runTimes.add( ccnow );
						synchronized( CArunTimer )
						{
							CArunTimer.schedule( new TimerTask()
								{
									public void run()
									{
										timedout = true;
									} }, mSecs ); // real time wait
						}
					}
				}
				finally
				{
					pauseRunner = false;
					runnerIsPaused = false;
					workCondition.signalAll();
					workLock.unlock();
				}
			}
			catch( InterruptedException ie )
			{
				if( isShutdown ) return;
				// just resume thread. client shouldn't care and should wait.
				System.err.println( "Unexpected InterruptedException to server." );
			}
		}

		// Advances the CA generation by generation while runs are pending, and answers runs that are due.
		private class StateRunner implements Runnable
		{
			private volatile boolean isShutdown = false;

			/**
			 * Keeps the working grid in odd_state with its generation in Pgen and builds the next
			 * one in even_state. It parks whenever a pause is requested or no run is pending; it
			 * publishes odd_state to mostRecentGeneration first and reloads from it on waking,
			 * since a handler may have replaced it meanwhile.
			 */
			public void run()
			{
				LetterAtom[][] odd_state = mostRecentGeneration.clone2DArray();
				long Pgen = mostRecentGeneration.generation;
				// Only the column references are allocated; each column comes from a worker.
				LetterAtom[][] even_state = new LetterAtom[odd_state.length][];
				int countdown = 1; // 1 when the workers must be started through the barrier
				while( ! isShutdown )
				{
					try
				{
					while( ! isShutdown )
					{
						// The flag and the queue sizes are read here without the lock as a quick
						// check; the loop below tests them again under the lock before each wait.
						if( pauseRunner || ( runStates.size() == 0 && runTimes.size() == 0 ) )
						{
							workLock.lockInterruptibly();
							try
							{
								// Publishing before waiting lets a print or edit see the latest
								// computed generation.
								mostRecentGeneration = new WordCAState( odd_state, Pgen );
								while( pauseRunner || ( runStates.size() == 0 && runTimes.size() == 0 ) )
								{
									if( pauseRunner )
									{
										// Answers a handler's handshake; runnerIsPaused is set
										// only while pauseRunner is true, so a handler's wait ends
										// only after this point.
										runnerIsPaused = true;
										workCondition.signalAll();
									}
									workCondition.await();
								}
								// pick up any change made while paused
								odd_state = mostRecentGeneration.clone2DArray();
								Pgen = mostRecentGeneration.generation;
								even_state = new LetterAtom[odd_state.length][];
							}
							finally
							{
								workLock.unlock();
							}
						}

						// While runStates is empty, nextGeneration is left at a deadline already
						// reached, or at -1, so during a timed run this branch is entered on every
						// generation.
						if( timedout || Pgen >= nextGeneration )
						{
							// Runs are answered with this published state; later steps write only
							// into new arrays, so its grid keeps the contents it had when
							// answered.
							mostRecentGeneration = new WordCAState( odd_state, Pgen );
							// Loops in case the timer sets timedout again while due runs are being
							// answered.
							while( timedout )
							{
								timedout = false;
								// Also answers runs due within the next 10 ms; when the timer
								// later fires for one of them it only sets timedout again, and
								// that pass may find nothing due.
								long dueBy = System.currentTimeMillis() + 10l;
								CommandAndContinuation cc = runTimes.peek();
								while( cc != null && cc.deadline <= dueBy )
								{
									cc = runTimes.poll();
									cc = new CommandAndContinuation( cc, mostRecentGeneration, Pgen );
									helpEnqueueClientResult( cc, cc.resultQueue );
									cc = runTimes.peek();
								}
							}
							CommandAndContinuation cc = runStates.peek();
							// Answers every state run whose target generation has been reached;
							// with two runs both due at 45, both are answered once Pgen is 45.
							while( cc != null && cc.deadline <= Pgen )
							{
								cc = runStates.poll();
								cc = new CommandAndContinuation( cc, mostRecentGeneration, Pgen );
								helpEnqueueClientResult( cc, cc.resultQueue );
								cc = runStates.peek();
							}
							// With no run of either kind left, the workers are sent back to the
							// barrier and the loop returns to its top, where the runner parks.
							if( cc != null ) nextGeneration = cc.deadline;
							else if( runTimes.size() == 0 )
							{
								// nothing left to run: release the workers from their current round
								if( countdown == 0 )
								{
									countdown = 1;
									// One item serves every queue, since workers only read its
									// column index.
									StateWorkItem releaseItem = new StateWorkItem( waitflag, null, null );
									for( int i = 0; i < threadcount; i++ )
									{
										workQueues.get( i ).add( releaseItem );
									}
								}
								continue;
							}
						}
						if( countdown == 1 ) 
						{
							countdown = 0;
							// The runner is the last of threadcount + 1 parties, so this releases
							// every worker waiting at the barrier.
							workBarrier.await();
						}

						// hand out the columns round robin
						for( int x=0 ; x < odd_state.length ; x++ )
						{
							// Each request carries the whole previous grid. With width 80 and 3
							// workers, columns 0, 3, ..., 78 go to queue 0 and columns 1, 4, ...,
							// 79 go to queue 1.
							int queueIndex = x % threadcount;
							StateWorkItem wi = new StateWorkItem( x, odd_state, null );
							workQueues.get( queueIndex ).add( wi );
						}

						// collect the new columns, spinning until each is ready
						for( int x=0 ; x < odd_state.length ; x++ )
						{
							// Each queue is served in order by a single worker, so polling queue x
							// % threadcount gets the result for column x; the result's own x still
							// decides where it is stored.
							int queueIndex = x % threadcount;
							StateWorkItem wi = null;
							do
							{
								// Busy-polls without sleeping; the runner checks pauseRunner only
								// at the top of its loop, so a pause request waits until this
								// generation is finished.
								wi = resultsQueues.get( queueIndex ).poll();
							} while( wi == null );
							even_state[wi.x] = wi.unstableColumn;
						}
						// The finished array becomes the current grid and a fresh array takes its
						// place, so no array already published or handed to workers is written
						// again.
						odd_state = even_state;
						even_state = new LetterAtom[odd_state.length][odd_state[0].length];
						Pgen++;
					}
				}
				catch( InterruptedException ie )
				{
					// Each catch logs the error and restarts the outer loop with the runner's
					// local grid and countdown kept, unless shutdown has begun.
					if( isShutdown ) return;
					System.err.println( "INTERNAL ERROR, StateRunner INT" );
				}
				catch( BrokenBarrierException bbe )
				{
					if( isShutdown ) return;
					bbe.printStackTrace();
					System.err.println( "INTERNAL ERROR: StateRunner BrokenBarrierException: " + bbe.getMessage() );
				}
				catch( Exception e )
				{
					if( isShutdown ) return;
					System.err.println( "INTERNAL ERROR, StateRunner: " + e.getClass().getName() + ": " + e.getMessage() );
				}}
			}

			private void shutdown()
			{
				isShutdown = true;
			}
		}

		/**
		 * Retries the put after each interrupt and drops the result once shutdown has begun. With
		 * the SynchronousQueues that main and the connection helpers pass in, the put blocks until
		 * the client takes the result; the state runner also calls this, so it stops computing
		 * until each answered client takes its result.
		 */
		private void helpEnqueueClientResult( CommandAndContinuation cc_ret,
			BlockingQueue<CommandAndContinuation> resultQueue )
		{
			while( cc_ret != null )
			{
				try
				{
					resultQueue.put( cc_ret );
					cc_ret = null;
				}
				catch( InterruptedException ie )
				{
					if( isShutdown ) return;
					// just resume thread. client shouldn't care and should wait.
					System.err.println( "Unexpected InterruptedException to server ignored." );
				}
			}
		}

		/**
		 * Carries one column between the runner and a worker: a request holds the previous grid
		 * and no column, a result holds the computed column, and an index of waitflag marks a
		 * release item.
		 */
		@Immutable
		private static class StateWorkItem
		{
			private final int x; // column to work on
			private final LetterAtom[][] stableMatrix; // the previous generation
			private final LetterAtom[] unstableColumn; // the computed column, null on requests
			private StateWorkItem( int x, LetterAtom[][] lla, LetterAtom[] unstable )
			{
				this.x = x;
				this.stableMatrix = lla;
				this.unstableColumn = unstable;
			}
		}

		/**
		 * Loops between the barrier and its work queue: after release it computes each requested
		 * column by calling the transition function for every y of that column against the
		 * previous grid, until a waitflag item sends it back to the barrier.
		 */
		@ThreadSafe
		private static class StateWorker implements Runnable
		{
			private final TransitionFunction tf;
			private final CyclicBarrier workBarrier;
			private final ConcurrentLinkedQueue<StateWorkItem> workQueue;
			private final ConcurrentLinkedQueue<StateWorkItem> resultsQueue;
			private volatile boolean isShutdown = false;

			private StateWorker( TransitionFunction t, CyclicBarrier wbarr,
				ConcurrentLinkedQueue<StateWorkItem> workqueue,
				ConcurrentLinkedQueue<StateWorkItem> resultsqueue )
			{
				tf = t;
				workBarrier = wbarr;
				workQueue = workqueue;
				resultsQueue = resultsqueue;
			}

			private void shutdown()
			{
				isShutdown = true;
			}

			public void run()
			{
				while( ! isShutdown )
				{
					try
					{
						// Waits here while the runner is parked; after an interrupt or a broken
						// barrier the worker logs the error and comes back here.
						workBarrier.await();
						boolean isWaitFlagged = false;
						while( ! isWaitFlagged )
						{
							StateWorkItem workItem = null;
							do
							{
								// Busy-polls while waiting for a column, so a released worker
								// keeps using CPU until its waitflag item arrives.
								workItem = workQueue.poll();
							} while( workItem == null );

							if( workItem.x == waitflag )
							{
								isWaitFlagged = true; // back to the barrier
								continue;
							}

							// Work on column number workItem.x against the supplied stable matrix
							int x = workItem.x;
							LetterAtom[][] pgen = workItem.stableMatrix;
							// The length of column 0 is used as the height of every column.
							LetterAtom[] ngen = new LetterAtom[pgen[0].length];

							for( int y=0 ; y < pgen[0].length ; y++ )
							{
								// This worker writes only ngen and never pgen, so the columns of
								// one generation do not depend on each other's results and can be
								// computed in any order.
								ngen[y] = tf.transition( pgen, x, y );
							}

							// send result back to requestor
							StateWorkItem resultItem
								= new StateWorkItem( x, pgen, ngen );
							resultsQueue.add( resultItem );
						}
					}
					catch( InterruptedException ie )
					{
						if( isShutdown ) return;
						System.err.println( "Unexpected InterruptedException to worker ignored." );
					}
					catch( BrokenBarrierException bbe )
					{
						if( isShutdown ) return;
						bbe.printStackTrace();
						System.err.println( "INTERNAL ERROR: worker BrokenBarrierException: " + bbe.getMessage() );
					}
					catch( Exception e )
					{
						if( isShutdown ) return;
						e.printStackTrace();
						System.err.println( "INTERNAL ERROR: worker " + e.getClass().getName() + ": " + e.getMessage() );
					}
				}
			}
		}

		/**
		 * Given to WordCAServer as its connection handler; accept starts one CnxnHelper thread per
		 * socket and keeps it in activeHelpers until that helper finishes.
		 */
		@ThreadSafe
		private class CnxnHandler implements ConnectionHandler
		{
			private final ConcurrentHashMap<CnxnHelper,Thread> activeHelpers
				= new ConcurrentHashMap<CnxnHelper,Thread>();
			private final AtomicInteger accepter = new AtomicInteger( 0 );

			public void accept( Socket acceptedSock )
			{
				CnxnHelper ch = new CnxnHelper( acceptedSock );
				Thread t = new Thread( ch, "CnxnHelper" + accepter.getAndIncrement() );
				// Registered before the thread starts, so shutdown can reach a helper that has not
				// begun running; the helper removes itself when its socket closes.
				activeHelpers.put( ch, t );
				t.setDaemon( false );
				t.start();
			}
			private void shutdown()
			{
				for( CnxnHelper ch : activeHelpers.keySet() )
				{
					ch.shutdown();
				}
				for( Thread t : activeHelpers.values() )
				{
					t.interrupt();
				}
			}

			// Serves one client connection: reads commands, answers with results.
			@ThreadSafe
			private class CnxnHelper implements Runnable
			{
				/**
				 * Each connection has its own queue, so replies to different clients are not
				 * mixed; the server blocks in its put until this helper takes the reply.
				 */
				private final BlockingQueue<CommandAndContinuation> resultQueue
					= new SynchronousQueue<CommandAndContinuation>();
				private final Socket sock;
				private volatile boolean isShutdown = false;

				private CnxnHelper( Socket sock )
				{
					this.sock = sock;
				}

				/**
				 * Each packet must unzip to a String command; any other object throws
				 * ClassCastException, which ends the connection through the generic catch. Replies
				 * go out one per command, in order, and on any exit the socket is closed and the
				 * helper unregistered.
				 */
				public void run()
				{
					SenderRecver sr = null;
					try
					{
						sr = new SenderRecver( sock );
						while( ! isShutdown )
						{
							Object packet_in = SenderRecver.zippedByteArrayToObject( sr.recv() ); // zip/unzip
							// Trimmed before checking, so leading or trailing spaces from the
							// client do not fail the pattern.
							String rawCmd = ((String)packet_in).trim();

							byte[] packet_out = null;
							if( ! WordCAMTM.canInterpret( rawCmd ) )
							{
								packet_out = SenderRecver.objToZippedByteArray( "ERROR, Invalid command string: "
									+ rawCmd );
								sr.send( packet_out );
							}
							else
							{
								CommandAndContinuation reply = null;
									// -1 is the deadline main also uses for a fresh command;
									// helpRunCA gives a run command its real deadline.
									CommandAndContinuation toSendFail = new CommandAndContinuation( -1, rawCmd, resultQueue );
									interpret( toSendFail );
									// A run command keeps this connection blocked here until its
									// deadline has passed.
									while( reply == null )
									{
										reply = resultQueue.take();
									}

									// The result object is zipped as it is; only errors are turned
									// into text.
									if( reply.result != null )
										packet_out = SenderRecver.objToZippedByteArray( reply.result );
									else if( reply.trouble != null )
										packet_out = SenderRecver.objToZippedByteArray( "CA Exception to command '"
											+ rawCmd + "': "
											+ reply.trouble.getClass() + ": "
											+ reply.trouble.getMessage() );
									else
									{
										String errorMsg = "ERROR, networked command without result or error: "
											+ rawCmd;
										System.err.println( errorMsg );
										System.err.flush();
										packet_out = SenderRecver.objToZippedByteArray( errorMsg );
									}
									sr.send( packet_out );
								}
						}
					}
					catch( SocketException se )
					{
						// Each catch only logs unless shutdown has begun; the finally block closes
						// the socket and unregisters this helper either way.
						if( isShutdown ) return;
						System.err.println( "Socket to client closing on SocketException: " + se.getMessage() );
					}
					catch( EOFException eofe )
					{
						if( isShutdown ) return;
						System.err.println( "Socket to client closing on EOFException: " + eofe.getMessage() );
					}
					catch( IOException ioe )
					{
						if( isShutdown ) return;
						System.err.println( "Socket to client closing on IOException: " + ioe.getMessage() );
					}
					catch( Exception e )
					{
						if( isShutdown ) return;
						System.err.println( "Socket to client closing on Exception: "
							+ e.getClass().getName() + ": " + e.getMessage() );
					}
					finally
					{
						System.err.flush();
						try { sock.close(); } catch( IOException ie ) {}
						activeHelpers.remove( this );
					}
				}

				/**
				 * Closing the socket lets a read blocked on it fail, so the helper leaves its
				 * loop.
				 */
				private void shutdown()
				{
					isShutdown = true;
					try { sock.close(); } catch( Exception e )
					{
						System.err.println( "DEBUG CnxnHelper close error: "
							+ e.getClass().getName() + ": " + e.getMessage() );
					}
				}
			}
		}
	}


	/////////////////////////////////////////////////
	// Command string parsing

	public static final String addCommandRegularExpression = "a\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(a|d|/|\\\\)\\s*,([^,]+)(,rx\\d+)?(,ry\\d+)?(,rz\\d+)?(,sx-?\\d+)?(,sy-?\\d+)?(,R\\d+)?(,G\\d+)?(,B\\d+)?(,A\\d+)?\\s*$";
	/**
	 * Add: 'a X,Y,DIR,TEXT' with optional ',rxN', ',ryN', ',rzN', ',sxN', ',syN' hints and ',RN',
	 * ',GN', ',BN', ',AN' channels, in that order and without spaces. TEXT runs up to the next
	 * comma, so it cannot contain one; 'a 3,4,d,HELLO,R200' writes HELLO with dir d from (3,4)
	 * with the R channel at 200.
	 */
	public static final Pattern addCommandPattern = Pattern.compile( addCommandRegularExpression );

	/**
	 * Print: 'p l' or 'p s', with tabs or spaces allowed around the letter.
	 */
	public static final String prtCommandRegularExpression = "^p[\t ]*([ls])[\t ]*$";
	public static final String zapCommandRegularExpression = "^z(ap)?[\t ]*$"; // restart
	public static final Pattern zapCommandPattern = Pattern.compile( zapCommandRegularExpression );
	public static final Pattern prtCommandPattern = Pattern.compile( prtCommandRegularExpression );

	public static final String runCommandRegularExpression = "r\\s*(\\d+)\\s*((se(cs?)?)|(ms(ecs?)?)|(st(ates)?))";
	/**
	 * Run: 'r N' plus a unit of se, sec or secs, ms, msec or msecs, or st or states, for example
	 * 'r10ms' or 'r 5 states'.
	 */
	public static final Pattern runCommandPattern = Pattern.compile( runCommandRegularExpression );

	//  a = add word chunk
	//  p = print
	//  z = zap: clear the CA
	//  r = run
	public static final String allCommandsRegularExpression =
		"(" + addCommandRegularExpression + ")" + "|"
		+ "("+ prtCommandRegularExpression + ")" + "|"
		+ "("+ zapCommandRegularExpression + ")" + "|"
		+ "("+ runCommandRegularExpression + ")";
	/**
	 * Used only to validate whole commands; the server thread dispatches with the individual
	 * patterns.
	 */
	public static final Pattern allCommandsSyntax = Pattern.compile( allCommandsRegularExpression );

	/**
	 * Defaults used by main when an argument is absent or given as '-'.
	 */
	public static final String defaultTfunc = "cyvilix.TFTest1";
	public static final int defaultCAwidth = 80;
	public static final int defaultCAheight = 24;
	public static final int defaultThreads = 1;

	public static final String usage
		= "USAGE: java cyvilix.WordCAMTM TRANSITIONFUNCTIONPATH WIDTH HEIGHT THREADS [TFUNCSTRINGARGS]";

	/**
	 * Trims before matching, and matches() requires the whole string to be one command; a null
	 * string throws NullPointerException at trim.
	 */
	public static boolean canInterpret( String rawCmd )
	{
		return allCommandsSyntax.matcher( rawCmd.trim() ).matches();
	}

	// Command Line Client Interface.

	private static final AtomicBoolean isstarted = new AtomicBoolean( false );

	/**
	 * When this environment variable is set, main also sends a typed command equal to its value to
	 * this server over a local socket and prints the socket reply.
	 */
	public static final String WORDCA_NET_DEBUG = "WORDCA_NET_DEBUG";

	/**
	 * Reads one command per line from standard input, hands each valid one to the server and
	 * blocks until its result arrives, printing results on standard output and errors on standard
	 * error. Arguments are the transition function class, width, height, thread count and extra
	 * strings for the transition function, with '-' keeping a default. A startup error ends with
	 * exit status 1; otherwise main returns after input ends and the server is shut down.
	 */
	public static void main( String[] args )
	{
		int exitvalue = 0;

		// only one thread may run main at a time
		if( isstarted.getAndSet( true ) )
		{
			// getAndSet checks and claims the flag in one atomic step; this throw comes before the
			// try, so a second caller does not clear the running caller's flag.
			throw new IllegalArgumentException( "ERROR, main() entered by concurrent threads!" );
		}

		String tfCpath = defaultTfunc;
		int width = defaultCAwidth;
		int height = defaultCAheight;
		int threadcount = defaultThreads;
		String[] tfargs = null;

		if( args.length > 0 && ( ! args[0].equals( "-" ) ) )
			tfCpath = args[0];

		TransitionFunction tf = null;
		WordCAMTM camtm = null;
		CommandAndContinuation cc = null;
		BlockingQueue<CommandAndContinuation> synchResultQueue
			= new SynchronousQueue<CommandAndContinuation>();

		try
		{
			if( args.length > 1 && ( ! args[1].equals( "-" ) ) )
				width = Integer.parseInt( args[1] );
			if( args.length > 2 && ( ! args[2].equals( "-" ) ) )
				height = Integer.parseInt( args[2] );
			if( args.length > 3 && ( ! args[3].equals( "-" ) ) )
				threadcount = Integer.parseInt( args[3] );
			// Bad sizes are thrown as NumberFormatException so they share the usage message with
			// unparsable numbers; width 2, for example, fails here.
			if( width < 3 || height < 3 || threadcount < 1 )
				throw new NumberFormatException( "ERROR, minimum width,height of 3,3: threadcount >= 1 for a CA: "
					+ width + "," + height + ": " + threadcount );

			// Everything after the fourth argument goes to the transition function; with four or
			// fewer arguments tfargs stays null.
			if( args.length > 4 )
			{
				tfargs = new String[args.length-4];
				for( int i=0 ; i < tfargs.length ; i++ )
				{
					tfargs[i] = args[i+4];
				}
			}

			tf = loadCAandStart( tfCpath, tfargs );

			System.out.println( "\tTransition function class = " + tf.getClass().getName() );
			System.out.println( "\twidth,height = "
				+ width + "," + height );
			System.err.println( "\tTransition function class = " + tf.getClass().getName() );
			System.err.println( "\twidth,height = "
				+ width + "," + height );
			System.err.println( "\tthreadcount = " + threadcount
				+ " from " + Runtime.getRuntime().availableProcessors()
				+ " hardware contexts." );

			System.out.println( "LOADED OK: " + tf.getClass().getName() );

			camtm = new WordCAMTM( tf, width, height, threadcount, tfargs );

			Scanner keyboard = new Scanner( System.in );
			String prompt = "aX,Y,(a|d|/|\\),TEXT or rI(se[c[s]]|ms[ec[s]]st[ates]): ";
			System.out.print( prompt );

			// optionally echo one command over a local socket to test the TCP/IP server
			String debugCommand = System.getenv( WORDCA_NET_DEBUG );
			Socket debugNetSocket = null;
			SenderRecver debugSenderRecver = null;
			String ipaddr = camtm.getIPaddress();
			int port = camtm.getPort();
			// The debug client starts only when the variable is set and the listener reports an
			// address and a non-negative port; it connects to the loopback address on that port.
			if( debugCommand != null && ipaddr != null && port > -1 )
			{
				try
				{
					debugCommand = debugCommand.trim();
					debugNetSocket = new Socket( "127.0.0.1", port );

					debugSenderRecver = new SenderRecver( debugNetSocket );
					System.err.println( "TESTING TCP/IP incoming on machine:port " + ipaddr + ":" + port
						+ " with command: " + debugCommand );
				}
				catch( Exception e )
				{
					System.err.println( "ERROR trying to open client socket to " + ipaddr + ":" + port + ", " + e.getClass().getName() + ", " + e.getMessage() );
					debugNetSocket = null;
					debugSenderRecver = null;
				}
			}

			while( keyboard.hasNextLine() )
			{
				String commandString = keyboard.nextLine().trim(); // get rid of return at end
				if( ! canInterpret( commandString ) )
				{
					System.err.println( "ERROR, Invalid command string: " + commandString );
				}
				else
				{
					cc = null;
					// interpret returns once the server takes the command; the answer is then
					// awaited on synchResultQueue below.
					camtm.interpret( new CommandAndContinuation( -1, commandString, synchResultQueue ) );

					if( debugSenderRecver != null
						&& commandString.equals( debugCommand ) )
					{
						// Sent after the local hand-off, so the server answers the typed copy
						// first; the socket reply is read only after the local result is printed.
						debugSenderRecver.send( SenderRecver.objToZippedByteArray( debugCommand ) );
						System.err.println( "DEBUG sent command on socket." );
					}

					while( cc == null )
					{
						try
						{
							cc = synchResultQueue.take(); // blocks
						}
						catch( InterruptedException ie )
						{
							System.err.println( "Unexpected InterruptedException to main client thread ignored." );
						}
					}

					if( cc.result != null )
					{
						// The style of the last print command, read straight from the server;
						// before any print it is true.
						if( camtm.serverObject.prtIsLong )
							System.out.println( cc.result.toString() );
						else
							System.out.println( cc.result.toShortString() );
					}
					if( cc.trouble != null )
						System.err.println( "CA Exception to command '" + commandString
							+ "': " + cc.trouble.getClass().getName()
							+ ": " + cc.trouble.getMessage() );

					if( debugSenderRecver != null
						&& commandString.equals( debugCommand ) )
					{
						System.err.println( "AWAITING REPLY FROM SERVER" );
						Serializable retobj = SenderRecver.zippedByteArrayToObject( debugSenderRecver.recv() );
						System.err.println( "GOT REPLY FROM SERVER:\n" + retobj.toString() );
					}
				}// end of valid command parse
				System.out.print( prompt );
			}
			if( debugSenderRecver != null ) debugSenderRecver.close();

			System.out.println();
		}
		catch( NumberFormatException nfe )
		{
			// Numbers that fail to parse or fall below the minimums end here with exit status 1.
			System.err.println( "Numeric error on command line: " + nfe.getMessage() );
			System.err.println( usage );

			exitvalue = 1;
		}
		catch( Exception e )
		{
			// Every other failure, including a missing class, a class that is not a
			// TransitionFunction or an error in the command loop, is reported with this loading
			// message.
			e.printStackTrace();
			System.err.println( "Loader error, cannot load class " + tfCpath + ", error class: "
				+ e.getClass().toString() + ", error message: " + e.getMessage() );

			exitvalue = 1;
		}
		finally
		{
			// Shuts the server down on every exit path and clears isstarted so main can be entered
			// again.
			if( camtm != null ) camtm.shutdown();
			isstarted.set( false );
		}

		// Only a failure forces System.exit; on success main simply returns.
		if( exitvalue != 0 ) System.exit( exitvalue );
	}

	// Instantiates the transition function, preferring a String[] constructor over the no-argument one.
	public static TransitionFunction
		loadCAandStart( String arg, String[] tfargs ) throws InstantiationException,
			FileNotFoundException, ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException
	{
		// asSubclass throws ClassCastException when the named class is not a TransitionFunction.
		Class<? extends TransitionFunction> funcc = Class.forName( arg
			).asSubclass( TransitionFunction.class );

		Class<?>[] argTypes = { String[].class };
		// The String[] is the single element of an Object[], so newInstance passes it as one
		// argument instead of spreading its strings; tfargs may be null, and the constructor then
		// receives null.
		Object[] args = { tfargs };
		Constructor<? extends TransitionFunction> tfc = null;
		try
		{
			tfc = funcc.getConstructor( argTypes );
		}
		catch( NoSuchMethodException noConstructorForIt )
		{
			tfc = null;
		}
		// Falls back to a public no-argument constructor; if that is missing too,
		// NoSuchMethodException reaches the caller.
		if( tfc == null )
		{
			Class<?>[] emptyArgTypes = {};
			args = new Object[0];
			tfc = funcc.getConstructor( emptyArgTypes );
		}
		return tfc.newInstance( args );
	}


}
