package com.dorsafen.nxg.quickmarkview;

/**
 * <p>Errors reported to the {@link QMErrorListener}<p/>
 *
 * <p>The order is part of the interface: a listener may map an error by its ordinal</p>
 */
public enum QMErrorId {
  /** the connection to the backoffice could not be established */
  CANNOT_CONNECT,
  /** the host name of the backoffice URL could not be resolved */
  CANNOT_FIND_HOST,
  /** the certificate of the backoffice is not trusted */
  CERTIFICATE_ERROR,
  /** the request could not be issued, or no blob could be requested */
  NETWORK_ERROR,
  /** HTTP 400 was returned by the backoffice */
  HTTP_CLT_BAD_REQUEST,
  /** HTTP 401 was returned by the backoffice */
  HTTP_CLT_UNAUTHORIZED,
  /** HTTP 403 was returned by the backoffice */
  HTTP_CLT_FORBIDDEN,
  /** any other HTTP error was returned by the backoffice */
  HTTP_OTHER_ERRORS,
  /** the request to the backoffice timed out */
  SERVER_TIMEOUT,
  /** the backoffice answered with an empty body */
  INVALID_SERVER_RESPONSE,
  /** the blob received in pull mode could not be installed */
  PULL_MODE_INVALID_BLOB
}
