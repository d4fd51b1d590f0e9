/*
 * Models an authentication outcome as one of two sealed cases; the lowercase factories widen the
 * result to the trait type.
 */
package best.agently.sdk.types

/**
 * Authentication result
 */
sealed trait AuthResult

object AuthResult {
  case class Success(
    status: Int,
    data: Option[Any] = None,
    sessionId: Option[String] = None
  ) extends AuthResult

  /**
   * Status is optional here, so a failure can be built with no status code; error is the only
   * field without a default.
   */
  case class Failure(
    status: Option[Int] = None,
    error: String,
    data: Option[Any] = None,
    sessionId: Option[String] = None
  ) extends AuthResult

  def success(status: Int, data: Option[Any] = None, sessionId: Option[String] = None): AuthResult =
    Success(status, data, sessionId)

  def failure(status: Option[Int] = None, error: String, data: Option[Any] = None, sessionId: Option[String] = None): AuthResult =
    Failure(status, error, data, sessionId)
}
