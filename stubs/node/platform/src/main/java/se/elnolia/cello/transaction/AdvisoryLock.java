package se.elnolia.cello.transaction;

/**
 * Stand-in for the node transaction service's advisory lock; nothing in this project takes it.
 */
public class AdvisoryLock {

	AdvisoryLock() {
	}
}
