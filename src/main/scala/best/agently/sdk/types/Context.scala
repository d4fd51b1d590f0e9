package best.agently.sdk.types

/**
 * User context type
 *
 * Contains the user identifier and optional additional fields.
 */
case class Context(
  identifier: String,
  additionalFields: Map[String, Any] = Map.empty
) {
  def get(key: String): Option[Any] = key match {
    case "identifier" => Some(identifier)
    case other => additionalFields.get(other)
  }

  /**
   * An additionalFields "identifier" entry overrides the field here; get returns the field
   * instead.
   */
  def toMap: Map[String, Any] = Map("identifier" -> identifier) ++ additionalFields
}
