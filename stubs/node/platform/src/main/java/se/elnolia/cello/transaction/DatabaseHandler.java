package se.elnolia.cello.transaction;

/**
 * Stand-in for the node transaction service's database handler; nothing in this project uses it.
 */
public class DatabaseHandler {

	DatabaseHandler() {
	}
}
