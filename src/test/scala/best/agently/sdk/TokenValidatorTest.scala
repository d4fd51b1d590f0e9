/*
 * Covers single and batch token validation, the exception each failure throws, and the expiry
 * helpers. The fixtures are a token with an hour left, one expired 100 seconds ago, and one whose
 * name is a single space.
 */
package best.agently.sdk

import best.agently.sdk.TestKeys.token
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TokenValidatorTest {
  private val defaults = TokenValidationOptions()
  private val live = token("live", 3600)
  private val expired = token("old", -100)
  private val blank = token(" ", 3600)

  @Test def validatesLiveExpiredToleratedAndBlankTokens(): Unit = {
    assertEquals(Some(false), validateToken(live, defaults).expired)
    val result = validateToken(expired, defaults)
    assertFalse(result.valid)
    assertEquals(Some(true), result.expired)
    // The message leads with the seconds since expiry, 100 here, or slightly more if a second
    // ticks, so only "10" is fixed.
    assertTrue(result.error.exists(_.startsWith("Token expired 10")), result.error.toString)
    // A 200-second tolerance covers the 100 seconds overdue, so the token passes, yet
    // remainingTime stays negative.
    val tolerated = validateToken(expired, TokenValidationOptions(clockTolerance = 200))
    assertTrue(tolerated.valid)
    assertTrue(tolerated.remainingTime.exists(_ < 0))
    assertTrue(validateToken(expired, TokenValidationOptions(checkExpiration = false)).valid)
    // A whitespace-only name counts as missing.
    assertEquals(Some("Token missing required fields (name or value)"), validateToken(blank, defaults).error)
  }

  @Test def validateTokensNamesEachFailingTokenByIndex(): Unit = {
    val result = validateTokens(Seq(live, expired, blank), defaults)
    assertFalse(result.valid)
    assertEquals(3, result.results.size)
    assertEquals(2, result.errors.size)
    // Errors are indexed from zero and name the token in parentheses, so the expired one, second
    // in the list, is Token 1.
    assertTrue(result.errors(0).startsWith("Token 1 (old): Token expired"), result.errors(0))
    assertEquals("Token 2 ( ): Token missing required fields (name or value)", result.errors(1))
  }

  @Test def assertTokenValidThrowsByKindOfFailure(): Unit = {
    assertTokenValid(live, defaults)
    // Expiry throws TokenExpiredError, while a missing field throws a plain RuntimeException
    // carrying the validation message.
    assertThrows(classOf[TokenExpiredError], () => assertTokenValid(expired, defaults))
    val error = assertThrows(classOf[RuntimeException], () => assertTokenValid(blank, defaults))
    assertEquals("Token missing required fields (name or value)", error.getMessage)
  }

  @Test def expiryHelpersSplitAndOrderTokens(): Unit = {
    val soon = token("soon", 60)
    // With zero tolerance, a token with 60 seconds left is still valid, and input order is kept in
    // both groups.
    val filtered = filterExpiredTokens(Seq(live, expired, soon), 0L)
    assertEquals(Seq(live, soon), filtered.valid)
    assertEquals(Seq(expired), filtered.expired)
    assertEquals(None, getTokenExpiringNext(Seq.empty))
    assertEquals(Some(soon), getTokenExpiringNext(Seq(live, soon)))
    // With a 300-second window, "soon" (60 s) qualifies, "live" (3600 s) does not, and the expired
    // token is left out of the list.
    val expiring = hasTokensExpiringSoon(Seq(expired, soon, live), 300L)
    assertTrue(expiring.expiringSoon)
    assertEquals(Seq(soon), expiring.tokens)
    assertEquals(Some(soon.exp), expiring.earliestExpiry)
  }
}
