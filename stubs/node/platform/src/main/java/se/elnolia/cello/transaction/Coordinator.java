package se.elnolia.cello.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the node transaction service's coordinator. Managed objects change their attributes
 * at once and record here how to undo each change; a rollback undoes them, newest first.
 */
public class Coordinator {

	private Status status = Status.ACTIVE;
	private final List<Runnable> undo = new ArrayList<Runnable>();

	public synchronized Status getStatus() {
		return status;
	}

	/** Records how to undo a change made in this transaction. */
	public synchronized void addUndo(Runnable action) {
		undo.add(action);
	}

	synchronized void end(boolean commit) {
		if (!commit) {
			for (int i = undo.size() - 1; i >= 0; i--) {
				undo.get(i).run();
			}
		}
		undo.clear();
		status = commit ? Status.COMMITTED : Status.ROLLED_BACK;
	}
}
