package com.dorsafen.nxg.quickmarkview;

/**
 * <p>Errors raised inside the library<p/>
 *
 * <p>Each value stands at the position of its {@link QMErrorId}, which is how
 * {@link QMErrorListener#onError(Error, String)} translates it</p>
 *
 * @attention This class is not intended to be used by external developer (for internal use only)
 */
enum Error {
  cannotConnect,
  cannotFindHost,
  certificateError,
  networkError,
  httpCltBadRequest,
  httpCltUnauthorized,
  httpCltForbidden,
  httpOtherErrors,
  serverTimeout,
  invalidServerResponse,
  pullModeInvalidBlob
}
