package best.agently.sdk.utils

/**
 * Utility functions for reading and checking PEM keys
 */
object KeyHelpers {

  // A BEGIN line, the body, and the END line with the same label.
  private val PemBlock = """(?s)-----BEGIN ([^\n-]+)-----(.*?)-----END \1-----""".r

  /**
   * Normalizes a PEM key. A key kept on one line, as in an environment variable, carries its line
   * breaks as the two characters `\n`; they become newlines. Applying it twice gives the same text.
   * @param pem the PEM text
   * @return the PEM with real line breaks, trimmed at both ends
   */
  def readPem(pem: String): String =
    pem.replace("\\n", "\n").trim

  /**
   * Checks that the key has a BEGIN line, the matching END line and a non-empty body
   * @param pem the PEM text
   * @return true when the PEM is well formed
   */
  def validatePemFormat(pem: String): Boolean =
    PemBlock.findFirstMatchIn(readPem(pem)).exists(_.group(2).trim.nonEmpty)

  /**
   * Tells a public key from a private one by the PEM label
   * @param pem the PEM text
   * @return Public for "PUBLIC KEY", Private for any "... PRIVATE KEY", else Unknown
   */
  def extractPemType(pem: String): PemType =
    PemBlock.findFirstMatchIn(readPem(pem)).map(_.group(1)) match {
      case Some("PUBLIC KEY") => PemType.Public
      case Some(label) if label.endsWith("PRIVATE KEY") => PemType.Private
      case _ => PemType.Unknown
    }
}
