package com.telrinex.sdk.dataModels

/**
 * Responses that may be associated with the driver update call.
 */
enum class UpdateDriverResponse {
  /** When the call succeeds */
  SUCCESS,
  /** When the call fails due to network errors */
  NETWORK_ERROR,
  /** When the call fails due to internal error handling */
  INTERNAL_ERROR,
  /** When the call is failing because the phone number is in use */
  PHONE_NUMBER_IN_USE
}
