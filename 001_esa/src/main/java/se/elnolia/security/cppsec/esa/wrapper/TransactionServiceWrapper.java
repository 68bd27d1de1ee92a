/*
 * Gives TransactionService a local type so the factory can hand out replaceable implementations.
 */
package se.elnolia.security.cppsec.esa.wrapper;

import se.elnolia.cello.transaction.TransactionService;

public interface TransactionServiceWrapper extends TransactionService {

}
