/*
 * Checks the window against 24-hour times, excludes its end, and rejects a too-short start.
 */
package se.elnolia.security.cppsec.esa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class EsaTimeValidatorTest {

	@Test
	void windowIsReadWith24HourClock() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		assertTrue(EsaTimeValidator.checkTime("20240101120000", "20240101130000", f.parse("20240101123000")));
		assertFalse(EsaTimeValidator.checkTime("20240101120000", "20240101130000", f.parse("20240101003000")));
		assertFalse(EsaTimeValidator.checkTime("20240101120000", "20240101130000", f.parse("20240101130000")));
		assertThrows(SecurityActivationInputException.class,
				() -> EsaTimeValidator.checkTime("2024010112", "20240101130000", f.parse("20240101123000")));
	}
}
