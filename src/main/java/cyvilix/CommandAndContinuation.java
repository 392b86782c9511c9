package cyvilix;

import java.util.concurrent.BlockingQueue;

import net.jcip.annotations.ThreadSafe;

/**
 * A command string paired with the resultQueue that receives its updated
 * CommandAndContinuation, carrying either a result or the trouble met.
 * 
 * Instances are ordered and compared by deadline.
 */
@ThreadSafe
public class CommandAndContinuation implements Comparable<CommandAndContinuation> {
	/**
	 * Ordering, equality and hashing all use deadline alone, so two commands with the same
	 * deadline are equal and only one survives in a set or map keyed by them.
	 */
	public final long deadline;
	public final String cmd;
	public final WordCAState result;					// null = no result
	public final Exception trouble;						// null = no trouble
	public final BlockingQueue<CommandAndContinuation> resultQueue;

	public CommandAndContinuation(
			long deadline,
			String command, 
			BlockingQueue<CommandAndContinuation> continuationChannel) 
	{
		this.deadline = deadline;
		this.cmd = command;
		this.result = null;
		this.trouble = null;
		this.resultQueue = continuationChannel;
	}

	/**
	 * Copies every field from init except result and deadline, so any trouble already recorded is
	 * carried along.
	 */
	public CommandAndContinuation(
			CommandAndContinuation init, 
			WordCAState wcas, 
			long deadline){
		this.deadline = deadline;
		cmd = init.cmd;
		result = wcas;
		trouble = init.trouble;
		resultQueue = init.resultQueue;
	}

	/**
	 * Copies every field from init except trouble and deadline, so any result already recorded is
	 * kept.
	 */
	public CommandAndContinuation(
			CommandAndContinuation init, 
			Exception ex, 
			long deadline){
		this.deadline = deadline;
		cmd = init.cmd;
		result = init.result;
		trouble = ex;
		resultQueue = init.resultQueue;
	}

	@Override
	public int compareTo(CommandAndContinuation o) {
		if (deadline == o.deadline) return 0;
		if (deadline < o.deadline) return -1;
		return 1;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CommandAndContinuation 
			&& ((CommandAndContinuation)obj).deadline == deadline;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(deadline);
	}

}
